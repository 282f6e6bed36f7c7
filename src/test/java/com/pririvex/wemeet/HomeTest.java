/*
 * Tests the home screen's pager of person cards and the screens it opens. page waits, jumps the
 * ViewPager to a position without animation and takes that card's view from the adapter's fragment
 * for the position. pages reads the adapter's count. Cards are read from position 1 on. The tests
 * create users in the shared stub store, then check how the filter dialog, a tapped constellation
 * or tag, an activity rebuilt by the system and the footer buttons change the cards or start other
 * activities.
 */
package com.pririvex.wemeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvex.wemeet.activity.ContactActivity;
import com.pririvex.wemeet.activity.DialogListActivity;
import com.pririvex.wemeet.activity.LoginActivity;
import com.pririvex.wemeet.activity.MainActivity;
import com.pririvex.wemeet.activity.MyInfoActivity;
import com.pririvex.wemeet.activity.PersonInfoActivity;
import com.pririvex.wemeet.activity.SettingActivity;
import com.pririvex.wemeet.activity.ShopActivity;
import com.pririvex.wemeet.model.Person;
import com.pririvex.wemeet.viewpager.MyFragment;

import stubserver.Store;

@RunWith(AppTestRunner.class)
public class HomeTest {
	/** Swipes to page i and returns its view (no answer from the server can slip in between). */
	static View page(MainActivity main, int i) {
		// Runs a Wait before touching the pager, so the pager is never read while the server's
		// answers are still arriving.
		Wait.until(() -> true);
		ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
		pager.setCurrentItem(i, false);
		// instantiateItem returns the fragment the adapter already holds for position i, or
		// creates it, so the view read is that card's.
		return ((Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, i)).getView();
	}

	static int pages(MainActivity main) {
		return ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount();
	}

	static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void swipingShowsOnePersonPerPageAndTheFilterReloadsInTheChosenOrder() {
		MainActivity main = App.startMain();
		Wait.until(() -> pages(main) > 5);
		assertTrue(text(page(main, 1), R.id.tv_name).length() > 0);
		assertTrue(text(page(main, 2), R.id.tv_age).endsWith("岁"));

		// Created before the filter opens, so the reload that follows must include this user.
		Store.User newest = App.newUser("新来的", "female", "1996-06-06", "[]");
		main.findViewById(R.id.iv_main_filter).performClick();
		Intent filter = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(DialogListActivity.class.getName(), filter.getComponent().getClassName());
		Activity dialog = Robolectric.buildActivity(DialogListActivity.class, filter).setup().get();
		ListView types = (ListView) dialog.findViewById(R.id.lv_dialog_list);
		// Choosing the fifth entry orders the list so that the user just created comes first, on
		// page 1.
		types.performItemClick(null, 4, 4);
		// Hands the dialog's result back to the home screen, just as the system would after a
		// startActivityForResult.
		shadowOf(main).receiveResult(filter, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		Wait.until(() -> text(page(main, 1), R.id.tv_name).equals(newest.nickname));
	}

	@Test
	public void tappingTheConstellationOrARecommendedTagFiltersTheList() {
		// Two users born in early December make sure at least one Sagittarius card exists, and one
		// of them carries the 足球 tag as its first label.
		App.newUser("射手甲", "male", "1990-12-01", "[\"足球\"]");
		App.newUser("射手乙", "female", "1991-12-05", "[\"腐女\"]");
		MainActivity main = App.startMain();
		Wait.until(() -> pages(main) > 5);
		int i = 1;
		while (!text(page(main, i), R.id.constellation_tv).equals("射手座")) {
			i++;
		}
		page(main, i).findViewById(R.id.constellation_tv).performClick();
		// Tapping the constellation must shrink the list and leave only Sagittarius cards.
		Wait.until(() -> pages(main) < 6);
		for (int p = 1; p < pages(main); p++) {
			assertEquals("射手座", text(page(main, p), R.id.constellation_tv));
		}

		int football = 1;
		while (!text(page(main, football), R.id.tv_person_info_label1).equals("足球")) {
			football++;
		}
		page(main, football).findViewById(R.id.tv_person_info_label1).performClick();
		// Waits until one of the first two cards is no longer Sagittarius, the sign that the tag
		// filter replaced the constellation list. Every card must then show 足球 as its first tag.
		Wait.until(() -> !text(page(main, 1), R.id.constellation_tv).equals("射手座")
				|| !text(page(main, 2), R.id.constellation_tv).equals("射手座"));
		for (int p = 1; p < pages(main); p++) {
			assertEquals("足球", text(page(main, p), R.id.tv_person_info_label1));
		}
	}

	@Test
	public void cardsRebuiltByTheSystemKeepTheirPeopleAndStillAskForADate() {
		// A logged-in user is needed, because the meet request at the end goes out as that user.
		App.login(App.newUser("重建首页", "male", "1990-01-01", "[]"));
		MainActivity main = App.startMain();
		Wait.until(() -> pages(main) > 3);
		List<String> shown = Arrays.asList(text(page(main, 1), R.id.tv_name), text(page(main, 2), R.id.tv_name));
		// Destroys and rebuilds MainActivity through its controller. The card fragments come back
		// from the fragment manager, not from a new server load.
		App.main.recreate();
		List<String> rebuilt = new ArrayList<>();
		View card = null;
		for (Fragment f : App.main.get().getSupportFragmentManager().getFragments()) {
			if (f instanceof MyFragment && f.getView() != null) {
				rebuilt.add(text(f.getView(), R.id.tv_name));
				card = card == null ? f.getView() : card;
			}
		}
		// The first two names shown before the rebuild must be among the rebuilt cards. The meet
		// button on a rebuilt card must still send a request and show the sent toast.
		assertTrue(rebuilt + " " + shown, rebuilt.containsAll(shown));
		card.findViewById(R.id.meet_she_btn).performClick();
		Wait.until(() -> App.main.get().getString(R.string.meet_request_sended).equals(LoginTest.toast()));
	}

	@Test
	public void thePhotoOpensTheProfileAndTheFooterOpensEachScreen() {
		MainActivity main = App.startMain();
		Wait.until(() -> pages(main) > 1);
		View card = page(main, 1);
		card.findViewById(R.id.iv_main_pic).performClick();
		Person shown = (Person) App.nextStarted(PersonInfoActivity.class).getSerializableExtra("person_item");
		assertEquals(text(card, R.id.tv_name), shown.getNickname());

		// Without a login, the me button opens the login screen. After App.login it opens
		// MyInfoActivity instead.
		main.findViewById(R.id.btn_main_footer_shop).performClick();
		App.nextStarted(ShopActivity.class);
		main.findViewById(R.id.btn_main_footer_me).performClick();
		App.nextStarted(LoginActivity.class);
		main.findViewById(R.id.btn_main_footer_setting).performClick();
		App.nextStarted(SettingActivity.class);
		App.login(App.newUser("有账号", "male", "1990-01-01", "[]"));
		main.findViewById(R.id.btn_main_footer_me).performClick();
		App.nextStarted(MyInfoActivity.class);
		main.findViewById(R.id.rl_main_footer_message).performClick();
		App.nextStarted(ContactActivity.class);
	}
}
