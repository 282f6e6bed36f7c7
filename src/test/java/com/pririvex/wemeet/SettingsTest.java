/*
 * Robolectric tests of the settings screen: the login row and logout, the update check against
 * StubServer.store.publishedVersion, the help and about pages, and feedback. settings() builds a
 * new SettingActivity through its full lifecycle each time, so a screen built after App.login
 * reflects the new login state. Results are checked through toasts, dialogs, started activities,
 * preferences and the store.
 */
package com.pririvex.wemeet;

import static com.pririvex.wemeet.LoginTest.click;
import static com.pririvex.wemeet.LoginTest.open;
import static com.pririvex.wemeet.LoginTest.toast;
import static com.pririvex.wemeet.LoginTest.type;
import static com.pririvex.wemeet.ProfileTest.pressDialog;
import static com.pririvex.wemeet.ProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import com.pririvex.wemeet.activity.AboutActivity;
import com.pririvex.wemeet.activity.FeedbackActivity;
import com.pririvex.wemeet.activity.HelpActivity;
import com.pririvex.wemeet.activity.HelpInformationActivity;
import com.pririvex.wemeet.activity.LoginActivity;
import com.pririvex.wemeet.activity.MyInfoActivity;
import com.pririvex.wemeet.activity.SettingActivity;

import stubserver.StubServer;
import stubserver.Store;

@RunWith(AppTestRunner.class)
public class SettingsTest {
	static SettingActivity settings() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	@Test
	public void theLoginRowFollowsTheLoginAndLogOutClearsTheProfile() {
		SettingActivity out = settings();
		// Logged out, the row reads login/register, the exit button is gone, and tapping the row
		// opens LoginActivity.
		assertEquals("登录/注册", text(out, R.id.tv_setting_login));
		assertEquals(View.GONE, out.findViewById(R.id.btn_setting_exit).getVisibility());
		click(out, R.id.ll_setting_login);
		App.nextStarted(LoginActivity.class);

		Store.User me = App.newUser("设置者", "male", "1990-01-01", "[]");
		App.login(me);
		SettingActivity in = settings();
		// Logged in, the row shows the nickname and opens the user's own profile.
		assertEquals(me.nickname, text(in, R.id.tv_setting_login));
		click(in, R.id.ll_setting_login);
		App.nextStarted(MyInfoActivity.class);

		click(in, R.id.btn_setting_exit); // the screen is rebuilt while this dialog is open
		SettingActivity rebuilt = settings();
		// Clears the shadow's record of the first dialog, so pressDialog acts on the one the
		// rebuilt screen opens next.
		ShadowAlertDialog.reset();
		click(rebuilt, R.id.btn_setting_exit);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		// Logging out removes the uuid and nickname preferences altogether, since the null default
		// comes back.
		assertNull(App.prefs().getString("myuuid", null));
		assertNull(App.prefs().getString("nickname", null));
		assertEquals("登录/注册", text(rebuilt, R.id.tv_setting_login));
		assertEquals(View.GONE, rebuilt.findViewById(R.id.btn_setting_exit).getVisibility());
	}

	@Test
	public void theUpdateCheckOffersANewerVersionOrSaysItIsCurrent() {
		// The published version equals the one About shows ("版本 1.1.1"), so the check reports the
		// app as current.
		StubServer.store.publishedVersion = "1.1.1";
		SettingActivity s = settings();
		click(s, R.id.ll_setting_version_upgrade);
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("您安装的版本已经是最新的版本。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		ShadowAlertDialog.reset();

		// A newer published version opens the find_new_version dialog and is kept in
		// SettingActivity.latestVersionName.
		StubServer.store.publishedVersion = "1.3.0";
		try {
			click(s, R.id.ll_setting_version_upgrade);
			Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals(s.getString(R.string.find_new_version), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			assertEquals("1.3.0", SettingActivity.latestVersionName);
		} finally {
			// Restores the store's version even if an assertion fails, so later tests still see
			// 1.1.1.
			StubServer.store.publishedVersion = "1.1.1";
		}
	}

	@Test
	public void helpPagesAndAboutShowTheirTexts() {
		SettingActivity s = settings();
		click(s, R.id.ll_setting_help_informations);
		HelpInformationActivity help = open(HelpInformationActivity.class, App.nextStarted(HelpInformationActivity.class));
		WebView page = (WebView) help.findViewById(R.id.show_help_info_webview);
		Wait.until(() -> shadowOf(page).getLastLoadData() != null);
		// The help page must load exactly the store's help document into its WebView.
		assertEquals(StubServer.store.helpDocument, shadowOf(page).getLastLoadData().data);

		click(s, R.id.ll_setting_help);
		HelpActivity howTo = open(HelpActivity.class, App.nextStarted(HelpActivity.class));
		assertEquals(howTo.getString(R.string.use_help), text(howTo, R.id.tv_header_title));
		click(s, R.id.ll_setting_about_us);
		AboutActivity about = open(AboutActivity.class, App.nextStarted(AboutActivity.class));
		assertEquals("版本 1.1.1", text(about, R.id.tv_about_version));
	}

	@Test
	public void feedbackIsCountedRefusedWhenEmptyAndStoredOnAPhoneWithoutSim() {
		SettingActivity s = settings();
		click(s, R.id.ll_setting_feed_back);
		FeedbackActivity feedback = open(FeedbackActivity.class, App.nextStarted(FeedbackActivity.class));
		type(feedback, R.id.et_feedback_suggestion, "希望能多些优惠");
		// The seven characters typed show as "7/200".
		assertEquals("7/200", text(feedback, R.id.tv_feedback_count));
		// Text of only spaces is refused like empty text.
		type(feedback, R.id.et_feedback_suggestion, "   ");
		click(feedback, R.id.btn_header_right);
		assertEquals("反馈意见不能为空", toast());
		int before = StubServer.store.suggestions.size();
		type(feedback, R.id.et_feedback_suggestion, "希望能多些优惠");
		// Offline, submitting shows the upload error and nothing is stored; the next submit
		// succeeds and closes the screen.
		App.offline(() -> {
			click(feedback, R.id.btn_header_right);
			Wait.until(() -> feedback.getString(R.string.feedback_upload_error).equals(toast()));
		});
		click(feedback, R.id.btn_header_right);
		Wait.until(feedback::isFinishing);
		assertEquals(feedback.getString(R.string.setting_feedback_success), toast());
		assertEquals(before + 1, StubServer.store.suggestions.size());
		assertEquals("希望能多些优惠", StubServer.store.suggestions.get(before).get("content"));
		// The suggestion is stored with an empty account id on this device without a SIM.
		assertEquals("", StubServer.store.suggestions.get(before).get("account_id "));
	}
}
