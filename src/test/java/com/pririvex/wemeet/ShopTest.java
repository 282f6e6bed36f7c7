/*
 * Robolectric tests of the deal screens, checked against the stub server with StubServer.store as
 * the expected data. They cover the deal pager with its one-time guide and loading of later deals,
 * category lists with paging and offline failures, pictures and dialing, booking a deal with a
 * friend, and opening a deal by id. deals(), dealPage() and dealRow() reach a deal's views by
 * moving the pager and taking that page's fragment. Wait.until runs the main looper until the
 * server's results arrive. Some tests change the shared store (the recommended set, a deal's stock
 * and limit) and reset parts of it afterwards.
 */
package com.pririvex.wemeet;

import static com.pririvex.wemeet.LoginTest.click;
import static com.pririvex.wemeet.LoginTest.open;
import static com.pririvex.wemeet.LoginTest.toast;
import static com.pririvex.wemeet.ProfileTest.pressDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvex.wemeet.activity.LoginActivity;
import com.pririvex.wemeet.activity.MainActivity;
import com.pririvex.wemeet.activity.ShopActivity;
import com.pririvex.wemeet.activity.ShopClassifyActivity;
import com.pririvex.wemeet.activity.ShopDetailActivity;
import com.pririvex.wemeet.activity.ShopPicturesListActivity;
import com.pririvex.wemeet.activity.ShopSortActivity;
import com.pririvex.wemeet.activity.ShopSortListActivity;

import com.pririvex.wemeet.viewpager.ShopFragment;

import stubserver.StubServer;
import stubserver.Store;

@RunWith(AppTestRunner.class)
public class ShopTest {
	/**
	 * Opens deals the way a user does, from the main screen's footer. It returns once the first
	 * page of deals has arrived, so callers can index the pager at once. Each call builds a new
	 * main screen and a new deals screen.
	 */
	static ShopActivity deals() {
		MainActivity main = App.startMain();
		click(main, R.id.btn_main_footer_shop);
		ShopActivity shop = open(ShopActivity.class, App.nextStarted(ShopActivity.class));
		Wait.until(() -> pager(shop).getAdapter().getCount() > 0);
		return shop;
	}

	static ViewPager pager(Activity a) {
		return (ViewPager) a.findViewById(R.id.view_pager);
	}

	/**
	 * Wait.until(() -> true) runs pending main-looper work once before the pager is moved.
	 * Selecting page i without animation first means instantiateItem returns the fragment the
	 * pager already holds for that position instead of making a new one.
	 */
	static View dealPage(ShopActivity shop, int i) {
		Wait.until(() -> true);
		ViewPager pager = pager(shop);
		pager.setCurrentItem(i, false);
		return ((Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, i)).getView();
	}

	/** The deal row (the list's first item under the picture header) of page i. */
	static View dealRow(ShopActivity shop, int i) {
		View page = dealPage(shop, i);
		ListView list = (ListView) page.findViewById(R.id.lv_shop_item_list);
		// A null convertView makes the adapter build a fresh row rather than reuse an old one.
		return list.getAdapter().getView(1, null, list);
	}

	/**
	 * Searches the store's deals in order for a matching "id" entry and gives -1 when none
	 * matches. shopId must not be null, because equals is called on it.
	 */
	static int indexOf(String shopId) {
		for (int i = 0; i < StubServer.store.shops.size(); i++) {
			if (shopId.equals(StubServer.store.shops.get(i).get("id"))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Throws if no view with that id exists under v, or if the view is not a TextView.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void thePagerShowsOneDealPerPageLoadsTheNextPageAndGuidesOnce() {
		ShopActivity shop = deals();
		// The guide covers the deals on the first visit and one click hides it; the test's last
		// assert checks that it stays hidden on the next visit.
		assertEquals(View.VISIBLE, shop.findViewById(R.id.iv_guide).getVisibility());
		click(shop, R.id.iv_guide);
		assertEquals(View.GONE, shop.findViewById(R.id.iv_guide).getVisibility());
		// 25 is the first page of deals fetched, which is fewer than the store holds.
		assertEquals(25, pager(shop).getAdapter().getCount());
		Map<String, Object> first = StubServer.store.shops.get(0);
		View row = dealRow(shop, 0);
		assertEquals(first.get("name"), text(row, R.id.tv_shop_discount_name));
		assertEquals(first.get("vendor_name"), text(row, R.id.tv_vendor_name));
		assertEquals(first.get("address"), text(row, R.id.tv_shop_detail_address));
		assertEquals(first.get("telephone"), text(row, R.id.tv_shop_detail_phone));

		// Moving to index 24, the last deal loaded, makes the screen fetch more. The wait then
		// needs the pager to hold every deal in the store, and the store must hold more than 30
		// deals for index 30 to exist.
		dealRow(shop, 24);
		Wait.until(() -> pager(shop).getAdapter().getCount() == StubServer.store.shops.size());
		assertEquals(StubServer.store.shops.get(30).get("name"), text(dealRow(shop, 30), R.id.tv_shop_discount_name));
		// A second visit builds a new deals screen, so the hidden guide must be remembered beyond
		// the first activity.
		ShopActivity again = deals();
		assertEquals(View.GONE, again.findViewById(R.id.iv_guide).getVisibility());
	}

	@Test
	public void categoriesListTheirDealsPageByPageAndOpenOne() {
		ShopActivity shop = deals();
		click(shop, R.id.btn_header_right);
		ShopSortActivity sort = open(ShopSortActivity.class, App.nextStarted(ShopSortActivity.class));
		GridView cells = (GridView) sort.findViewById(R.id.gv_shop_sort);
		assertEquals(5, cells.getAdapter().getCount());
		// A one-element array lets the lambda passed to App.offline hand the opened list back out,
		// since a lambda can only capture effectively final locals.
		ShopSortListActivity[] unreachable = new ShopSortListActivity[1];
		App.offline(() -> {
			cells.performItemClick(null, 0, 0);
			unreachable[0] = open(ShopSortListActivity.class, App.nextStarted(ShopSortListActivity.class));
			// The loading view hides once the failed fetch has been handled.
			Wait.until(() -> unreachable[0].findViewById(R.id.ll_loading).getVisibility() == View.GONE);
		});
		ListView nothing = (ListView) unreachable[0].findViewById(R.id.lv_shop_list);
		// An idle scroll state on the empty list, before any page count is known, must not fail.
		shadowOf(nothing).getOnScrollListener().onScrollStateChanged(nothing, 0); // no page count known yet
		// A copy of the seeded recommended ids, used to restore the set after the last category.
		Set<String> seedRecommended = new HashSet<>(StubServer.store.recommended);
		// Expected rows per category. 0 means the empty-category image shows. The first entry, 27,
		// is the total after paging. The last entry, -1, is never compared, because category 4 has
		// its own branch.
		int[] expected = { 27, 8, 0, 8, -1 };
		for (int pos = 0; pos < 5; pos++) {
			cells.performItemClick(null, pos, pos);
			ShopSortListActivity list = open(ShopSortListActivity.class, App.nextStarted(ShopSortListActivity.class));
			assertEquals(text(cells.getAdapter().getView(pos, null, cells), R.id.tv_constellation_item),
					text(list.getWindow().getDecorView(), R.id.tv_header_title));
			ListView lv = (ListView) list.findViewById(R.id.lv_shop_list);
			if (expected[pos] == 0) {
				Wait.until(() -> list.findViewById(R.id.iv_shop_list_no_preferential).getVisibility() == View.VISIBLE);
				continue;
			}
			Wait.until(() -> lv.getAdapter().getCount() > 0);
			if (pos == 0) {
				assertEquals(25, lv.getAdapter().getCount());
				// The first page holds 25 of 27 deals. Selecting the last row and letting 100 ms
				// pass puts the list at its end, so an idle scroll asks for the next page.
				// Offline, that fetch fails and only hides the loader; the same scroll online then
				// brings in the last 2 rows.
				lv.setSelection(24);
				shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
				App.offline(() -> {
					shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, 0);
					Wait.until(() -> list.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
				});
				shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, 0);
				Wait.until(() -> lv.getAdapter().getCount() == 27);
				// After every deal is made recommended, another scroll at the end must still leave
				// 27 rows. This change also sets up category 4, whose expected count is taken from
				// the store.
				for (Map<String, Object> deal : StubServer.store.shops) { // more deals recommended than a page
					StubServer.store.recommended.add((String) deal.get("id"));
				}
				shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, 0);
				Wait.until(() -> true);
				assertEquals(27, lv.getAdapter().getCount());
			} else if (pos == 4) {
				// This branch depends on the first one having added every deal to recommended. The
				// list grows from 25 rows to all of them, and a second scroll at the end must add
				// no duplicates.
				int recommended = StubServer.store.shops.size();
				assertEquals(25, lv.getAdapter().getCount());
				lv.setSelection(24);
				shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
				shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, 0);
				Wait.until(() -> lv.getAdapter().getCount() >= recommended);
				shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, 0);
				Wait.until(() -> true);
				assertEquals(recommended, lv.getAdapter().getCount());
				// Removes the ids added above, so the recommended set returns to its seed for
				// later tests.
				StubServer.store.recommended.retainAll(seedRecommended);
			} else {
				// Categories 1 and 3 hold 8 deals each. Their third row opens a category deal
				// screen, whose row 1 must name the category's kind of deal.
				assertEquals(expected[pos], lv.getAdapter().getCount());
				lv.performItemClick(null, 2, 2);
				ShopClassifyActivity deal = open(ShopClassifyActivity.class, App.nextStarted(ShopClassifyActivity.class));
				ListView dealList = (ListView) deal.findViewById(R.id.lv_shop_item_list);
				// The adapter is null-checked because it may not be set before the data arrives;
				// more than one item means a deal row exists besides the header.
				Wait.until(() -> dealList.getAdapter() != null && dealList.getAdapter().getCount() > 1);
				String name = text(dealList.getAdapter().getView(1, null, dealList), R.id.tv_shop_discount_name);
				assertTrue(name.contains(pos == 1 ? "电影" : "酒店"));
			}
		}
	}

	@Test
	public void picturesCountWhileSwipingAndThePhoneRowDials() {
		ShopActivity shop = deals();
		ViewPager pager = pager(shop);
		// Page 0's fragment is taken directly, since it is the current page right after deals()
		// opens.
		View page = ((Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, 0)).getView();
		page.findViewById(R.id.iv_shop_pic).performClick();
		ShopPicturesListActivity pictures = open(ShopPicturesListActivity.class, App.nextStarted(ShopPicturesListActivity.class));
		// The counter reads as position over picture count. Deal 0 has three pictures, so moving
		// to the second one changes the text to 2/3.
		assertEquals("1/3", ((TextView) pictures.findViewById(R.id.pagenum_tv_shop)).getText().toString());
		((ViewPager) pictures.findViewById(R.id.view_pager_shop)).setCurrentItem(1);
		assertEquals("2/3", ((TextView) pictures.findViewById(R.id.pagenum_tv_shop)).getText().toString());

		View row = dealRow(shop, 0);
		// The phone row first shows the number in a dialog. Only the positive button starts the
		// call, with a tel: URI built from that same number.
		row.findViewById(R.id.rl_shop_detail_phone).performClick();
		assertEquals(StubServer.store.shops.get(0).get("telephone"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		Intent call = App.nextStarted(null);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + StubServer.store.shops.get(0).get("telephone"), call.getDataString());
	}

	@Test
	public void bookingADealWithAFriend() {
		// isHasContacts is static and survives other tests, so it is cleared before the screen is
		// built.
		ShopActivity.isHasContacts = false;
		// Built without the main screen and before any login, so booking first sends the user to
		// log in.
		ActivityController<ShopActivity> first = Robolectric.buildActivity(ShopActivity.class).setup();
		Wait.until(() -> pager(first.get()).getAdapter().getCount() > 0);
		dealRow(first.get(), 0).findViewById(R.id.btn_shop_make).performClick();
		App.nextStarted(LoginActivity.class);

		Store.User me = App.newUser("订优惠", "male", "1990-01-01", "[]");
		App.login(me);
		first.pause().resume(); // back from logging in
		String noContacts = first.get().getString(R.string.have_no_contacts);
		dealRow(first.get(), 0).findViewById(R.id.btn_shop_make).performClick();
		assertEquals(noContacts, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Clearing the latest dialog makes sure the next assert sees the top button's dialog, not
		// the row's.
		ShadowAlertDialog.reset();
		dealPage(first.get(), 0).findViewById(R.id.btn_item_top_make).performClick();
		assertEquals(noContacts, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		Store.User friend = ChatTest.friendOf(me, "一起去");
		// The resume re-checks contacts now that a friend exists, and the wait holds until the
		// static flag turns true.
		first.pause().resume();
		Wait.until(() -> ShopActivity.isHasContacts);
		first.recreate(); // turning the phone rebuilds the deal pages
		List<String> rebuilt = new ArrayList<>();
		// After recreate, the deal fragments come back from the fragment manager. Only those with
		// views are read, and deal 0's name must be among them.
		for (Fragment f : first.get().getSupportFragmentManager().getFragments()) {
			if (f instanceof ShopFragment && f.getView() != null) {
				rebuilt.add(text(f.getView(), R.id.tv_item_top_name));
			}
		}
		assertTrue(rebuilt.toString(), rebuilt.contains(StubServer.store.shops.get(0).get("name")));
		ShopActivity shop = deals();
		ShopActivity screen = shop;
		// Deals 2 and 3 are seeded so that booking is refused, one as sold out and one for the
		// daily limit, each with its own toast.
		dealRow(screen, 2).findViewById(R.id.btn_shop_make).performClick();
		assertEquals(shop.getString(R.string.this_preferential_over), toast());
		dealRow(screen, 3).findViewById(R.id.btn_shop_make).performClick();
		assertEquals(shop.getString(R.string.daily_limit_book_prompt), toast());

		Map<String, Object> deal = StubServer.store.shops.get(0);
		// Stock and limit are read before booking so each can be checked to drop by exactly one.
		int stock = ((Number) deal.get("inventory_number")).intValue();
		int limit = ((Number) deal.get("limit")).intValue();
		dealRow(screen, 0).findViewById(R.id.btn_shop_make).performClick();
		Dialog friends = ShadowDialog.getLatestDialog();
		ListView list = (ListView) friends.findViewById(R.id.content);
		// The picker lists exactly one contact, the friend made above.
		Wait.until(() -> list.getAdapter().getCount() == 1);
		assertEquals(friend.nickname, text(list.getAdapter().getView(0, null, list), R.id.tv_contact_item_name));
		list.performItemClick(null, 0, 0);
		Wait.until(() -> !friends.isShowing());
		// The booking is sent as the store's newest message, from the user to the friend, and
		// names the deal.
		Store.Message sent = StubServer.store.messages.get(StubServer.store.messages.size() - 1);
		assertEquals(me.uuid, sent.from);
		assertEquals(friend.uuid, sent.to);
		assertEquals(deal.get("id"), sent.shopid);
		assertEquals(stock - 1, ((Number) deal.get("inventory_number")).intValue());
		assertEquals(limit - 1, ((Number) deal.get("limit")).intValue());
		assertEquals("已约TA一起去", toast());

		int sentCount = StubServer.store.messages.size();
		// The first round zeroes the limit. The second also zeroes stock while the limit is still
		// 0, and it expects the sold-out toast, so stock is checked ahead of the limit.
		for (String refused : new String[] { "limit", "inventory_number" }) {
			deal.put(refused, 0);
			dealRow(screen, 0).findViewById(R.id.btn_shop_make).performClick();
			Dialog again = ShadowDialog.getLatestDialog();
			ListView choose = (ListView) again.findViewById(R.id.content);
			Wait.until(() -> choose.getAdapter().getCount() == 1);
			choose.performItemClick(null, 0, 0);
			Wait.until(() -> !again.isShowing());
			assertEquals(shop.getString("limit".equals(refused) ? R.string.daily_limit_book_prompt
					: R.string.this_preferential_over), toast());
		}
		// No refused booking may add a message.
		assertEquals(sentCount, StubServer.store.messages.size());
		// Sets stock and limit back to their values after the successful booking, undoing both
		// zeroings.
		deal.put("inventory_number", stock - 1);
		deal.put("limit", limit - 1);
	}

	@Test
	public void aDealFromAChatOpensAndAnUnknownOneIsReported() {
		// 1010 must be an id in the store; otherwise indexOf gives -1 and get throws.
		Map<String, Object> deal = StubServer.store.shops.get(indexOf("1010"));
		// Opened straight from an intent carrying a shop_id extra, without going through the deals
		// list.
		ShopDetailActivity detail = open(ShopDetailActivity.class, new Intent().putExtra("shop_id", "1010"));
		Wait.until(() -> deal.get("name").equals(((TextView) detail.findViewById(R.id.tv_shop_discount_name)).getText().toString()));
		assertEquals(deal.get("address"), ((TextView) detail.findViewById(R.id.tv_shop_detail_address)).getText().toString());
		ShopDetailActivity unknown = open(ShopDetailActivity.class, new Intent().putExtra("shop_id", "999999"));
		// An id the store lacks gives this toast. Afterwards, tapping the address or the picture
		// must start nothing.
		Wait.until(() -> "商户不存在".equals(toast()));
		click(unknown, R.id.rl_shop_detail_address);
		click(unknown, R.id.iv_shop_pic);
		assertNull(shadowOf(unknown).getNextStartedActivity());
	}
}
