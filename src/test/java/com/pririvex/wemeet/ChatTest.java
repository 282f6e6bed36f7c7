/*
 * Drives the contact list and chat screens against the stub server's store, which the test runner
 * shares across the JVM. friendOf and message write friends and messages straight into that store.
 * Each test then logs a fresh user in, opens ContactActivity or MessageActivity through
 * Robolectric and waits for the list adapters to fill from the server's answers. row and count
 * read through any HeaderViewListAdapter to the adapter underneath, so index 0 is always the first
 * message or contact. pullDown and longPress build raw touch events and advance the main looper,
 * so the lists' own gesture handling runs as it would on a device.
 */
package com.pririvex.wemeet;

import static com.pririvex.wemeet.LoginTest.click;
import static com.pririvex.wemeet.LoginTest.open;
import static com.pririvex.wemeet.LoginTest.toast;
import static com.pririvex.wemeet.LoginTest.type;
import static com.pririvex.wemeet.ProfileTest.pressDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvex.wemeet.activity.ContactActivity;
import com.pririvex.wemeet.activity.MainActivity;
import com.pririvex.wemeet.activity.MessageActivity;
import com.pririvex.wemeet.activity.PersonInfoActivity;
import com.pririvex.wemeet.activity.ShopDetailActivity;
import com.pririvex.wemeet.service.PushService;

import stubserver.StubServer;
import stubserver.Store;

@RunWith(AppTestRunner.class)
public class ChatTest {
	/**
	 * Makes a new user and records the friendship as one key joining both uuids, with the smaller
	 * first by String.compareTo. The key is the same whichever user is passed as me; uuids "b" and
	 * "a" both give "a|b". The mini photo reuses the full photo's URL, so a single stored image
	 * serves both.
	 */
	static Store.User friendOf(Store.User me, String nickname) {
		Store.User friend = App.newUser(nickname, "female", "1994-04-04", "[]");
		friend.photo = StubServer.store.addImage(0x556677);
		friend.miniPhoto = friend.photo;
		StubServer.store.friends.add(me.uuid.compareTo(friend.uuid) < 0 ? me.uuid + "|" + friend.uuid
				: friend.uuid + "|" + me.uuid);
		return friend;
	}

	/**
	 * The time is the current clock plus the number of stored messages, so two messages added in
	 * the same millisecond still get different times and keep their insertion order. For example,
	 * with 7 stored messages at clock T, the message gets T+7 and the next one at least T+8.
	 */
	static void message(Store.User from, Store.User to, String content, String shopid) {
		Store.Message m = new Store.Message();
		m.from = from.uuid;
		m.to = to.uuid;
		m.content = content;
		m.shopid = shopid;
		m.time = System.currentTimeMillis() + StubServer.store.messages.size();
		StubServer.store.messages.add(m);
	}

	/**
	 * Asks the adapter for a brand-new view (convertView is null), not the one on screen. Its
	 * texts match the row's data, but clicks on it act on that fresh view.
	 */
	static View row(ListView list, int i) {
		ListAdapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter.getView(i, null, list);
	}

	/**
	 * Counts data rows only, leaving out any header or footer views the list wraps around its
	 * adapter.
	 */
	static int count(ListView list) {
		ListAdapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter().getCount()
				: adapter.getCount();
	}

	/** Scrolls the list to its top and pulls it down to load older messages. */
	static void pullDown(ListView list) {
		// Scrolls back by half a screen at a time until the first row sits fully at the top,
		// idling the looper 20 ms between steps so each scroll lays out. The cap of 20 steps ends
		// the loop even if the list never reaches position 0.
		for (int i = 0; i < 20 && (list.getChildAt(0).getTop() < 0 || list.getFirstVisiblePosition() > 0); i++) {
			list.scrollListBy(-list.getHeight() / 2);
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
		// Then drags from y=10 down to y=300 over 200 ms, a 290-pixel pull that starts at the
		// list's top, and lifts the finger there.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 300, 0));
	}

	/** A finger held on the view until its long press fires, then lifted. */
	static void longPress(View v) {
		// Holds the finger down while the main looper idles one second, which lets the view's
		// delayed long-press callback fire before the up event arrives.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void theFriendsListShowsLastMessagesUnreadCountsAndDeletes() {
		Store.User me = App.newUser("有好友", "male", "1990-01-01", "[]");
		Store.User a = friendOf(me, "好友甲");
		Store.User b = friendOf(me, "好友乙");
		message(a, me, "在吗", "");
		message(a, me, "周末有空吗", "");
		message(me, b, "下次见", "");
		App.login(me);
		MainActivity main = App.startMain();
		click(main, R.id.rl_main_footer_message);
		ContactActivity contacts = open(ContactActivity.class, App.nextStarted(ContactActivity.class));
		ListView list = (ListView) contacts.findViewById(R.id.lv_contact_list);
		Wait.until(() -> count(list) == 2);
		// The order of the rows is not assumed; each row is matched by its name.
		View rowA = null;
		View rowB = null;
		for (int i = 0; i < 2; i++) {
			View row = row(list, i);
			if (text(row, R.id.tv_contact_item_name).equals(a.nickname)) {
				rowA = row;
			} else {
				rowB = row;
			}
		}
		// a's last message is unread and is shown blue with a count of "(2)". b's last message is
		// my own, so it must not be blue. The time must have the form "yyyy-MM-dd HH:mm".
		int blue = contacts.getResources().getColor(R.color.blue);
		assertEquals("周末有空吗", text(rowA, R.id.tv_contact_item_message));
		assertEquals("(2)", text(rowA, R.id.tv_contact_item_count));
		assertEquals(blue, ((TextView) rowA.findViewById(R.id.tv_contact_item_message)).getCurrentTextColor());
		assertTrue(text(rowA, R.id.tv_contact_item_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals("下次见", text(rowB, R.id.tv_contact_item_message));
		assertTrue(blue != ((TextView) rowB.findViewById(R.id.tv_contact_item_message)).getCurrentTextColor());

		rowA.findViewById(R.id.rl_contact).performClick();
		assertEquals(a.uuid, App.nextStarted(MessageActivity.class).getStringExtra("uuid"));

		// Deletes both contacts one at a time, always pressing the row on screen at position 0.
		// Each pass checks that the long press started no chat, confirms the dialog, then waits
		// for the count to drop by one.
		for (int left = 1; left >= 0; left--) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			longPress(list.getChildAt(0).findViewById(R.id.rl_contact));
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			pressDialog(DialogInterface.BUTTON_POSITIVE);
			// Copied because the lambda can only capture an effectively final variable, and left
			// changes on each pass.
			int remaining = left;
			Wait.until(() -> count(list) == remaining);
		}
		assertEquals("删除成功", toast());
	}

	/**
	 * Seeds twelve messages: a shop deal first, then 消息1 to 消息11, with odd ones from her and even
	 * ones from me. The first page shows the latest ten, 消息2 to 消息11, so row 9 is her 消息11 on the
	 * left and row 8 is my 消息10 on the right.
	 */
	@Test
	public void chattingBothWaysWithOlderPagesTheProfileAndADeal() throws Exception {
		Store.User me = App.newUser("聊天者", "male", "1990-01-01", "[]");
		Store.User her = friendOf(me, "聊天对象");
		message(her, me, "请你吃饭", "1001");
		for (int i = 1; i <= 11; i++) {
			message(i % 2 == 0 ? me : her, i % 2 == 0 ? her : me, "消息" + i, "");
		}
		App.login(me);
		Intent chat = new Intent().putExtra("uuid", her.uuid).putExtra("nickname", her.nickname)
				.putExtra("receiver_photo", her.miniPhoto);
		MessageActivity talk = open(MessageActivity.class, chat);
		ListView list = (ListView) talk.findViewById(R.id.lv_message_list);
		Wait.until(() -> count(list) == 10);
		View last = row(list, 9);
		assertEquals("消息11", text(last, R.id.tv_message_item_left_msg));
		assertEquals(View.VISIBLE, last.findViewById(R.id.rl_message_item_left).getVisibility());
		assertEquals(View.GONE, last.findViewById(R.id.rl_message_item_right).getVisibility());
		assertEquals(View.VISIBLE, row(list, 8).findViewById(R.id.rl_message_item_right).getVisibility());

		// Also waits for the loading view to hide, so the pull below runs after that reload has
		// ended.
		Thread.sleep(2500); // the chat reloads itself once, two seconds after it opens
		Wait.until(() -> talk.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
		pullDown(list);
		// The pull adds the two oldest messages, so the deal becomes row 0. Tapping it opens the
		// shop with the id stored on the message.
		Wait.until(() -> count(list) == 12);
		View deal = row(list, 0);
		assertEquals("请你吃饭", text(deal, R.id.tv_message_item_left_msg));
		deal.findViewById(R.id.tv_message_item_left_msg).performClick();
		assertEquals("1001", App.nextStarted(ShopDetailActivity.class).getStringExtra("shop_id"));

		// An empty text is refused with a toast and sends nothing.
		type(talk, R.id.et_message_send, "");
		click(talk, R.id.btn_message_send);
		assertEquals("请输入内容", toast());
		type(talk, R.id.et_message_send, "明天见");
		click(talk, R.id.btn_message_send);
		// After a send the list shows the latest ten again, with the new message last on my side.
		Wait.until(() -> count(list) == 10 && text(row(list, 9), R.id.tv_message_item_right_msg).equals("明天见"));
		pullDown(list); // after a send the older pages start again from the second
		// Thirteen is every message in this chat now: the deal, the eleven numbered ones and the
		// one just sent.
		Wait.until(() -> count(list) == 13);

		// The header's right button opens the friend's profile with message_type 1.
		click(talk, R.id.btn_header_right);
		Intent profile = App.nextStarted(PersonInfoActivity.class);
		assertEquals(1, profile.getIntExtra("message_type", 0));

		// Logging in as her checks that the server delivered the message: it appears on the left
		// side of her own chat with me.
		App.login(her);
		MessageActivity hers = open(MessageActivity.class, new Intent().putExtra("uuid", me.uuid)
				.putExtra("nickname", me.nickname));
		ListView herList = (ListView) hers.findViewById(R.id.lv_message_list);
		Wait.until(() -> count(herList) == 10);
		assertEquals("明天见", text(row(herList, 9), R.id.tv_message_item_left_msg));
	}

	/**
	 * The new message is stored only after the chat is destroyed. A delayed reload that still ran
	 * after the close is the only thing that could fetch it and mark it read.
	 */
	@Test
	public void aClosedChatNoLongerReloadsItself() throws Exception {
		Store.User me = App.newUser("关掉聊天", "male", "1990-01-01", "[]");
		Store.User her = friendOf(me, "还在发消息");
		App.login(me);
		ActivityController<MessageActivity> chat = Robolectric.buildActivity(MessageActivity.class,
				new Intent().putExtra("uuid", her.uuid).putExtra("nickname", her.nickname)).setup();
		Wait.until(() -> chat.get().findViewById(R.id.ll_loading).getVisibility() == View.GONE);
		chat.pause().stop().destroy();
		message(her, me, "你走了吗", "");
		Store.Message unread = StubServer.store.messages.get(StubServer.store.messages.size() - 1);
		Thread.sleep(2500); // past the moment the chat would reload itself
		Wait.until(() -> true);
		Thread.sleep(500);
		assertFalse(unread.read);
	}

	/**
	 * The random suffix keeps this nickname distinct in the shared store across runs.
	 */
	@Test
	public void aReportFromAHomeCardLeavesChatsAloneAndOneFromAChatMarksItsPerson() {
		Store.User bad = App.newUser("首页举报" + System.nanoTime() % 1000, "male", "1989-09-09", "[]");
		Store.User me = App.newUser("举报后聊天", "female", "1990-01-01", "[]");
		Store.User friend = friendOf(me, "举报后好友");
		message(friend, me, "你好", "");
		App.login(me);
		PersonInfoActivity info = PersonTest.profile(App.startMain(), bad);
		click(info, R.id.tv_person_info_jvbao);
		pressDialog(DialogInterface.BUTTON_POSITIVE);

		// Reporting a stranger from the home card must not hide the existing chat with a friend.
		ActivityController<MessageActivity> chat = Robolectric.buildActivity(MessageActivity.class,
				new Intent().putExtra("uuid", friend.uuid).putExtra("nickname", friend.nickname)).setup();
		ListView list = (ListView) chat.get().findViewById(R.id.lv_message_list);
		Wait.until(() -> count(list) == 1);
		assertEquals("你好", text(row(list, 0), R.id.tv_message_item_left_msg));

		// Reports the friend from the chat's profile. After a pause and resume, a second report
		// must be answered with the already-reported toast, which shows the report was recorded
		// for this person.
		click(chat.get(), R.id.btn_header_right);
		click(open(PersonInfoActivity.class, App.nextStarted(PersonInfoActivity.class)), R.id.tv_person_info_jvbao);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		chat.pause().resume();
		click(chat.get(), R.id.btn_header_right);
		click(open(PersonInfoActivity.class, App.nextStarted(PersonInfoActivity.class)), R.id.tv_person_info_jvbao);
		assertEquals("您已成功举报此用户", toast());
	}

	@Test
	public void unreadMessagesShowOnTheBadgeAndNotifyButNotWhileChatting() {
		Store.User me = App.newUser("收消息", "male", "1990-01-01", "[]");
		Store.User her = friendOf(me, "发消息");
		Store.User other = friendOf(me, "另一个好友");
		message(her, me, "一", "");
		message(her, me, "二", "");
		message(her, me, "三", "");
		App.login(me);
		List<Integer> counts = new ArrayList<>();
		// Collects the count sent with each unread broadcast, so the test can tell how many
		// broadcasts arrived and what each one said.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				counts.add(intent.getIntExtra("count", -1));
			}
		}, new IntentFilter(PushService.ACTION_NO_READ));
		MainActivity main = App.startMain();
		Robolectric.buildService(PushService.class).create().startCommand(0, 1);
		TextView badge = (TextView) main.findViewById(R.id.tv_main_footer_message_count);
		// The service's first poll must show all three unread messages on the footer badge and
		// post exactly one notification. That notification is then cleared so the count below
		// starts from zero.
		Wait.until(() -> "3".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Wait.until(() -> shadowOf(notifications).size() == 1);
		notifications.cancelAll();

		ActivityController<MessageActivity> chat = Robolectric.buildActivity(MessageActivity.class,
				new Intent().putExtra("uuid", her.uuid).putExtra("nickname", her.nickname)).setup();
		// Opening her chat reads her three messages. The wait also lets the broadcasts sent up to
		// that point arrive, three in total.
		Wait.until(() -> chat.get().findViewById(R.id.ll_loading).getVisibility() == View.GONE && counts.size() == 3);
		// While her chat is open, a message from another friend gives an unread count of 1,
		// because her three were read. The badge follows that count, and no notification is
		// posted.
		message(other, me, "四", "");
		PushService.getNoRead(chat.get(), false);
		Wait.until(() -> counts.size() == 4);
		assertEquals(1, (int) counts.get(3));
		assertEquals("1", badge.getText().toString());
		assertEquals(0, shadowOf(notifications).size());
		chat.pause();
		assertTrue(chat.get() instanceof Activity);
	}
}
