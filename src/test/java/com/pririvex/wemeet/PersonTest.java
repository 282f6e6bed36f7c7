/*
 * Robolectric tests of what a user can do from someone else's home card and profile: ask for a
 * date, view their details and album, report them, and hide from them. The card helper swipes the
 * home pager to find a user's card by nickname. The profile helper taps that card's picture and
 * opens the PersonInfoActivity it starts. Each test seeds users in StubServer.store, logs in as
 * needed, and checks toasts, views and the store's sets. Several tests first try an action while
 * logged out, to check that it leads to LoginActivity.
 */
package com.pririvex.wemeet;

import static com.pririvex.wemeet.LoginTest.click;
import static com.pririvex.wemeet.LoginTest.open;
import static com.pririvex.wemeet.LoginTest.toast;
import static com.pririvex.wemeet.ProfileTest.pressDialog;
import static com.pririvex.wemeet.ProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.pririvex.wemeet.activity.DynamicListActivity;
import com.pririvex.wemeet.activity.LoginActivity;
import com.pririvex.wemeet.activity.MainActivity;
import com.pririvex.wemeet.activity.PersonInfoActivity;

import stubserver.StubServer;
import stubserver.Store;

@RunWith(AppTestRunner.class)
public class PersonTest {
	/** The home card of `who`, found by swiping. */
	static View card(MainActivity main, Store.User who) {
		// The loop below starts at page 1, so page 0 is never matched; waiting for more than one
		// page means at least one candidate card has loaded.
		Wait.until(() -> HomeTest.pages(main) > 1);
		for (int p = 1; p < HomeTest.pages(main); p++) {
			View page = HomeTest.page(main, p);
			if (who.nickname.equals(HomeTest.text(page, R.id.tv_name))) {
				return page;
			}
		}
		// Fails the test instead of returning null, so callers can chain findViewById on the
		// result.
		throw new AssertionError(who.nickname + " is not on the home screen");
	}

	static PersonInfoActivity profile(MainActivity main, Store.User who) {
		card(main, who).findViewById(R.id.iv_main_pic).performClick();
		return open(PersonInfoActivity.class, App.nextStarted(PersonInfoActivity.class));
	}

	static boolean friends(Store.User a, Store.User b) {
		// The friendship key joins both uuids with "|", the lesser by String.compareTo first, so
		// friends(a, b) and friends(b, a) look up the same entry; uuids "u2" and "u1" give
		// "u1|u2".
		return StubServer.store.friends.contains(a.uuid.compareTo(b.uuid) < 0 ? a.uuid + "|" + b.uuid
				: b.uuid + "|" + a.uuid);
	}

	@Test
	public void askingForADateFromTheCardAndFromTheProfile() {
		// The nanoTime remainder adds 0 to 999 to the nickname, so this user is unlikely to share
		// a name with one from another test, which the card lookup by nickname would confuse.
		Store.User her = App.newUser("约会对象" + System.nanoTime() % 1000, "female", "1996-01-20", "[]");
		MainActivity main = App.startMain();
		// No one is logged in yet, so asking for a date is expected to start LoginActivity instead
		// of sending a request.
		card(main, her).findViewById(R.id.meet_she_btn).performClick();
		App.nextStarted(LoginActivity.class);

		Store.User me = App.newUser("主动者", "male", "1990-01-01", "[]");
		App.login(me);
		MainActivity home = App.startMain();
		View herCard = card(home, her);
		// The first attempt runs offline, so the request fails with the network-error toast and
		// nothing is recorded.
		App.offline(() -> {
			herCard.findViewById(R.id.meet_she_btn).performClick();
			Wait.until(() -> "网络异常，请稍后重试".equals(toast()));
		});
		// Advances the main looper clock 1.3 s so the date button, which is disabled briefly after
		// a click (see the isEnabled check below), can be clicked again.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1300));
		herCard.findViewById(R.id.meet_she_btn).performClick();
		ViewPager pager = (ViewPager) home.findViewById(R.id.view_pager);
		int p = pager.getCurrentItem(); // the answer finds the card already swiped away
		// Jumps two pages forward, or back when there is no room, before the reply arrives; with 5
		// pages, p = 1 goes to 3 and p = 4 goes to 2.
		pager.setCurrentItem(p + 2 < HomeTest.pages(home) ? p + 2 : p - 2, false);
		// Flushes pending fragment transactions so the page change has taken effect before the
		// reply is awaited.
		home.getSupportFragmentManager().executePendingTransactions();
		Wait.until(() -> home.getString(R.string.meet_request_sended).equals(toast()));
		assertEquals("1人想约她", HomeTest.text(herCard, R.id.tv_count));
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1300));
		assertTrue(herCard.findViewById(R.id.meet_she_btn).isEnabled());
		herCard.findViewById(R.id.meet_she_btn).performClick();
		// A repeated request is turned away with the already-sent toast.
		assertEquals("您已发送过约会请求！", toast());

		// She now asks him from his profile. Because he already asked her, this is a match: the
		// match toast, a count of 1 and a friendship entry in the store.
		App.login(her);
		MainActivity hers = App.startMain();
		PersonInfoActivity mine = profile(hers, me);
		click(mine, R.id.btn_person_info_meet);
		Wait.until(() -> "真巧，他也想约你！给他发条消息吧~".equals(toast()));
		assertTrue(text(mine, R.id.tv_person_info_count).contains("1"));
		assertTrue(friends(me, her));
	}

	@Test
	public void theProfileShowsThePersonAndTheLastFourPictures() {
		// Tags are passed as a JSON array string, and the first two fill the two label views
		// below.
		Store.User her = App.newUser("有相册" + System.nanoTime() % 1000, "female", "1995-07-30", "[\"瑜伽\",\"萌\"]");
		her.moods = "想去海边";
		Store.Album album = new Store.Album();
		album.albumid = "a" + her.uuid;
		album.content = "";
		// Five pictures, one more than the profile shows; each index passes a different argument
		// to addImage.
		for (int i = 0; i < 5; i++) {
			String url = StubServer.store.addImage(0x102030 * (i + 1));
			album.urls.add(Map.of("picid", "p" + i, "url", url, "miniPhoto", url));
		}
		StubServer.store.albums.put(her.uuid, new ArrayList<>(java.util.List.of(album)));
		PersonInfoActivity info = profile(App.startMain(), her);
		// The expected age is computed from today's date with Period, so the assertion holds
		// whatever day the test runs.
		assertEquals(Integer.toString(java.time.Period.between(java.time.LocalDate.of(1995, 7, 30),
				java.time.LocalDate.now()).getYears()) + "岁", text(info, R.id.tv_person_info_age));
		assertEquals("狮子座", text(info, R.id.tv_person_info_constellation));
		assertEquals("想去海边", text(info, R.id.tv_person_info_xinqing));
		assertEquals("瑜伽", text(info, R.id.tv_person_info_label1));
		assertEquals("萌", text(info, R.id.tv_person_info_label2));
		assertEquals("已有0人想约她", text(info, R.id.tv_person_info_count));
		for (int id : new int[] { R.id.tv_person_info_photo1, R.id.tv_person_info_photo4 }) {
			ImageView photo = (ImageView) info.findViewById(id);
			// Waits until photo slots 1 and 4 are loaded and neither shows the first url, so the
			// oldest of the five is the one left out.
			Wait.until(() -> photo.getTag() != null && !photo.getTag().equals(album.urls.get(0).get("url")));
		}
		// Slot 1 holds the fifth (newest) url, so the pictures run newest first.
		assertEquals(album.urls.get(4).get("url"), info.findViewById(R.id.tv_person_info_photo1).getTag());

		click(info, R.id.rl_person_info_pics);
		Intent list = App.nextStarted(DynamicListActivity.class);
		assertEquals(her.uuid, list.getStringExtra("uuid"));
		// Tapping the pictures row opens the dynamic list for her uuid with page_type 1.
		assertEquals(1, list.getIntExtra("page_type", 0));
	}

	@Test
	public void aReportIsRecordedOnce() {
		Store.User bad = App.newUser("被举报" + System.nanoTime() % 1000, "male", "1989-09-09", "[]");
		Store.User me = App.newUser("举报人", "female", "1990-01-01", "[]");
		App.login(me);
		PersonInfoActivity info = profile(App.startMain(), bad);
		click(info, R.id.tv_person_info_jvbao);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("举报成功", toast());
		// Reports are stored as "reporter>reported" uuid pairs.
		Wait.until(() -> StubServer.store.reports.contains(me.uuid + ">" + bad.uuid));
		click(info, R.id.tv_person_info_jvbao);
		// The second tap goes straight to the already-reported toast with no confirmation dialog.
		assertEquals("您已成功举报此用户", toast());
	}

	@Test
	public void hidingFromSomeoneTakesThemOffTheList() {
		Store.User other = App.newUser("不想见" + System.nanoTime() % 1000, "female", "1993-03-03", "[]");
		PersonInfoActivity info = profile(App.startMain(), other);
		// Logged out, confirming the hide leads to the login screen.
		click(info, R.id.btn_header_right);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		App.nextStarted(LoginActivity.class);

		Store.User me = App.newUser("隐身者", "male", "1990-01-01", "[]");
		App.login(me);
		info = profile(App.startMain(), other);
		click(info, R.id.btn_header_right);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		Wait.until(() -> "屏蔽成功".equals(toast()));
		// A fresh home screen must not show the hidden user on any page.
		MainActivity main = App.startMain();
		Wait.until(() -> HomeTest.pages(main) > 1);
		for (int p = 1; p < HomeTest.pages(main); p++) {
			assertNotEquals(other.nickname, HomeTest.text(HomeTest.page(main, p), R.id.tv_name));
		}
		assertFalse(StubServer.store.hidden.isEmpty());
	}
}
