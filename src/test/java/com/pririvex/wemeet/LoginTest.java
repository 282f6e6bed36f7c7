/*
 * Covers registration with an invite code, login, password reset and SMS login against the stub
 * server. Small helpers type text, click and then wait, read the latest toast, start activities
 * and pass results back. Tests change the stub store's state directly: they toggle inviteOpen,
 * read the codes from smsCodes and move smsTimes back to make a code expire. A successful login
 * shows up as a stored uuid and profile in the "logmessage" preferences read by App.prefs. Most
 * failure checks compare texts with the app's own string resources.
 */
package com.pririvex.wemeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pririvex.wemeet.activity.ChangePasswordActivity;
import com.pririvex.wemeet.activity.DetailsActivity;
import com.pririvex.wemeet.activity.InvitationActivity;
import com.pririvex.wemeet.activity.LoginActivity;
import com.pririvex.wemeet.activity.MainActivity;
import com.pririvex.wemeet.activity.MyInfoActivity;
import com.pririvex.wemeet.activity.RegisterActivity;
import com.pririvex.wemeet.activity.RobInvitationCodeActivity;
import com.pririvex.wemeet.activity.SmsDialogActivity;
import com.pririvex.wemeet.activity.SmsLoginActivity;
import com.pririvex.wemeet.activity.UsePolicyActivity;

import stubserver.StubServer;
import stubserver.Store;

@RunWith(AppTestRunner.class)
public class LoginTest {
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Each click ends with a Wait.until call, so callers only read the screen after that call
	 * returns.
	 */
	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		Wait.until(() -> true);
	}

	/**
	 * Only the latest toast is returned, so each check has to follow the action that shows it.
	 * Checks on server answers wrap the comparison in Wait.until, because the toast appears later.
	 */
	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String string(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the activity that `from` started for a result and hands the result back. */
	static void answer(Activity from, Activity started) {
		shadowOf(from).receiveResult(App.awaitStartedForResult(from, started.getClass()),
				shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
		Wait.until(() -> true);
	}

	/**
	 * Creates a placeholder user only to take the next number in the store's sequence, then swaps
	 * the 1390 prefix for 1580. Every newUser phone starts with 1390, so the number returned
	 * belongs to no account. The nanoTime suffix keeps the placeholder nicknames apart.
	 */
	static String freePhone() {
		return App.newUser("占位" + System.nanoTime() % 100000, "male", "1990-01-01", "[]").phone.replace("1390",
				"1580");
	}

	@Test
	public void registerWithAnInviteCodeCreatesTheAccount() {
		StubServer.store.inviteOpen = true;
		App.startMain();
		Wait.until(() -> MainActivity.isNeedInviteCode);
		LoginActivity login = open(LoginActivity.class, null);
		click(login, R.id.btn_login_reg);
		ActivityController<InvitationActivity> invitationScreen = Robolectric.buildActivity(InvitationActivity.class,
				App.nextStarted(InvitationActivity.class)).setup();
		InvitationActivity invitation = invitationScreen.get();
		Button begin = (Button) invitation.findViewById(R.id.btn_begin_reg);
		// An unknown code must be answered with the error alert.
		type(invitation, R.id.et_invitation_code, "NOSUCH00");
		click(invitation, R.id.btn_begin_reg);
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(string(R.string.invation_code_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		click(invitation, R.id.tv_rob_invite_code);
		RobInvitationCodeActivity rob = open(RobInvitationCodeActivity.class, App.nextStarted(RobInvitationCodeActivity.class));
		click(rob, R.id.btn_begin_rob);
		Wait.until(() -> !rob.findViewById(R.id.btn_begin_rob).isEnabled());
		// Pausing and resuming the invitation screen fills in the code that was just robbed and
		// enables the begin button.
		invitationScreen.pause().resume();
		String robbed = ((EditText) invitation.findViewById(R.id.et_invitation_code)).getText().toString();
		assertTrue(begin.isEnabled());
		click(invitation, R.id.btn_begin_reg);
		// The robbed code leads to the register step. Using the same code a second time must be
		// refused as already used, so the first use consumed it.
		Intent register = App.awaitStartedForResult(invitation, RegisterActivity.class);
		type(invitation, R.id.et_invitation_code, robbed);
		click(invitation, R.id.btn_begin_reg);
		Wait.until(() -> string(R.string.invation_code_used).equals(toast()));

		RegisterActivity reg = open(RegisterActivity.class, register);
		String phone = freePhone();
		type(reg, R.id.et_register_phonenum, phone);
		click(reg, R.id.btn_register_get_verification_code);
		Button getCode = (Button) reg.findViewById(R.id.btn_register_get_verification_code);
		// Asking for a code disables the button, and its text starts a countdown in brackets after
		// the usual label.
		assertFalse(getCode.isEnabled());
		assertTrue(getCode.getText().toString().startsWith(string(R.string.setting_get_verification_code) + "("));
		Wait.until(() -> StubServer.store.smsCodes.containsKey(phone));
		((CheckBox) reg.findViewById(R.id.cb_register_new_connect_accept)).setChecked(true);
		String sent = StubServer.store.smsCodes.get(phone);
		// Picks a code that can never equal the one sent: "000000", or "111111" when the sent code
		// is "000000".
		type(reg, R.id.et_register_verification_code, sent.equals("000000") ? "111111" : "000000");
		click(reg, R.id.btn_register_next_step);
		Wait.until(() -> string(R.string.code_error).equals(toast()));
		click(reg, R.id.btn_register_new_connect_use_policy);
		App.nextStarted(UsePolicyActivity.class);
		type(reg, R.id.et_register_verification_code, sent);
		click(reg, R.id.btn_register_next_step);
		DetailsActivity details = open(DetailsActivity.class, App.awaitStartedForResult(reg, DetailsActivity.class));
		// The last four digits of the 11-digit phone make the nickname differ for each new phone.
		type(details, R.id.et_input_nickname, "新用户" + phone.substring(7));
		type(details, R.id.et_input_password, "123");
		click(details, R.id.btn_details_done);
		// The password length rule is checked first, then the nickname pattern, which rejects the
		// space. The test expects 小美 to be an existing nickname on the server.
		assertEquals(string(R.string.password_length_rule), toast());
		type(details, R.id.et_input_password, "secret1");
		type(details, R.id.et_input_nickname, "坏 名字");
		click(details, R.id.btn_details_done);
		assertEquals(string(R.string.nickname_regex_rule), toast());
		type(details, R.id.et_input_nickname, "小美");
		click(details, R.id.btn_details_done);
		Wait.until(() -> string(R.string.nickname_have_registed).equals(toast()));
		type(details, R.id.et_input_nickname, "新用户" + phone.substring(7));
		click(details, R.id.btn_details_done);
		// Success stores the new uuid, opens MyInfoActivity and flags the home screen for a
		// refresh.
		Wait.until(() -> App.prefs().getString("myuuid", null) != null);
		App.nextStarted(MyInfoActivity.class);
		Store.User created = StubServer.store.byPhone(phone);
		assertEquals(created.uuid, App.prefs().getString("myuuid", null));
		assertEquals("新用户" + phone.substring(7), App.prefs().getString("nickname", null));
		assertTrue(MainActivity.isNeedRefresh);
	}

	@Test
	public void withTheInviteSwitchClosedRegisterGoesStraightToTheSmsStep() {
		// The store is shared with the other tests, so the finally block puts the invite switch
		// back on.
		StubServer.store.inviteOpen = false;
		try {
			App.startMain();
			Wait.until(() -> !MainActivity.isNeedInviteCode);
			LoginActivity login = open(LoginActivity.class, null);
			click(login, R.id.btn_login_reg);
			assertEquals("reg", App.nextStarted(RegisterActivity.class).getStringExtra("type"));
		} finally {
			StubServer.store.inviteOpen = true;
		}
	}

	@Test
	public void loginChecksTheFormatThenThePasswordAndStoresTheProfile() {
		Store.User user = App.newUser("登录者", "female", "1994-04-04", "[\"瑜伽\"]");
		MainActivity main = App.startMain();
		LoginActivity login = open(LoginActivity.class, null);
		// "12345" is rejected as a phone number, and "123" is then rejected as a password format.
		type(login, R.id.et_login_name, "12345");
		type(login, R.id.et_login_password, "123456");
		click(login, R.id.btn_login_login);
		assertEquals(string(R.string.please_input_phonenumber), toast());
		type(login, R.id.et_login_name, user.phone);
		type(login, R.id.et_login_password, "123");
		click(login, R.id.btn_login_login);
		assertEquals(string(R.string.password_format_error), toast());

		// A number that is not registered, then a wrong password, each give their own error toast.
		type(login, R.id.et_login_name, "18999999999");
		type(login, R.id.et_login_password, "123456");
		click(login, R.id.btn_login_login);
		Wait.until(() -> string(R.string.user_not_registered).equals(toast()));
		type(login, R.id.et_login_name, user.phone);
		type(login, R.id.et_login_password, "654321");
		click(login, R.id.btn_login_login);
		Wait.until(() -> string(R.string.user_password_error).equals(toast()));
		type(login, R.id.et_login_password, "123456");
		click(login, R.id.btn_login_login);
		Wait.until(login::isFinishing);
		App.nextStarted(MyInfoActivity.class);
		assertEquals(user.uuid, App.prefs().getString("myuuid", null));
		assertEquals("[\"瑜伽\"]", App.prefs().getString("tags", null));

		// After resuming, the home screen must reload without the user's own card, and the refresh
		// flag must be cleared.
		App.main.pause().resume();
		Wait.until(() -> {
			for (int p = 1; p < HomeTest.pages(main); p++) {
				if (user.nickname.equals(HomeTest.text(HomeTest.page(main, p), R.id.tv_name))) {
					return false;
				}
			}
			return true;
		});
		assertFalse(MainActivity.isNeedRefresh);
	}

	@Test
	public void resetThePasswordWithAnSmsCode() {
		Store.User user = App.newUser("忘密码", "male", "1991-01-01", "[]");
		LoginActivity login = open(LoginActivity.class, null);
		click(login, R.id.btn_get_code);
		SmsDialogActivity dialog = open(SmsDialogActivity.class, null);
		click(dialog, R.id.btn_short_msg_getpwd);
		answer(login, dialog);
		RegisterActivity reg = open(RegisterActivity.class, App.nextStarted(RegisterActivity.class));
		type(reg, R.id.et_register_phonenum, user.phone);
		click(reg, R.id.btn_register_get_verification_code);
		Wait.until(() -> StubServer.store.smsCodes.containsKey(user.phone));
		type(reg, R.id.et_register_verification_code, StubServer.store.smsCodes.get(user.phone));
		click(reg, R.id.btn_register_next_step);
		ChangePasswordActivity change = open(ChangePasswordActivity.class,
				App.awaitStartedForResult(reg, ChangePasswordActivity.class));
		// The new password goes into et_invitation_code, the field this screen uses for it. Five
		// characters fail the length rule.
		type(change, R.id.et_invitation_code, "12345");
		click(change, R.id.btn_begin_reg);
		assertEquals(string(R.string.password_length_rule), toast());
		type(change, R.id.et_invitation_code, "newpass1");
		// While the server is down the app shows the network error toast and hides its loading
		// view. The next click, with the server back up, then succeeds.
		App.offline(() -> {
			click(change, R.id.btn_begin_reg);
			Wait.until(() -> "网络异常，请稍后再试".equals(toast()));
		});
		assertEquals(View.GONE, change.findViewById(R.id.ll_loading).getVisibility());
		click(change, R.id.btn_begin_reg);
		Wait.until(change::isFinishing);
		assertEquals(string(R.string.get_password_ok), toast());

		// Only the new password may now log in; the old one is rejected.
		LoginActivity again = open(LoginActivity.class, null);
		type(again, R.id.et_login_name, user.phone);
		type(again, R.id.et_login_password, "123456");
		click(again, R.id.btn_login_login);
		Wait.until(() -> string(R.string.user_password_error).equals(toast()));
		type(again, R.id.et_login_password, "newpass1");
		click(again, R.id.btn_login_login);
		Wait.until(again::isFinishing);
		assertEquals(user.uuid, App.prefs().getString("myuuid", null));
	}

	@Test
	public void smsLoginWithTheSentCodeAndItsErrors() throws Exception {
		Store.User user = App.newUser("短信者", "female", "1995-05-05", "[]");
		LoginActivity login = open(LoginActivity.class, null);
		click(login, R.id.btn_get_code);
		SmsDialogActivity dialog = open(SmsDialogActivity.class, null);
		click(dialog, R.id.btn_short_msg_msglogin);
		answer(login, dialog);
		SmsLoginActivity sms = open(SmsLoginActivity.class, App.nextStarted(SmsLoginActivity.class));

		type(sms, R.id.et_sms_input_phonenum, "18888888888");
		click(sms, R.id.btn_sms_get_verification_code);
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("您的手机号还未注册，请先注册", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clears the recorded dialogs, so later checks of the latest dialog can only see dialogs
		// shown after this point.
		ShadowAlertDialog.reset();

		type(sms, R.id.et_sms_input_phonenum, user.phone);
		click(sms, R.id.btn_sms_get_verification_code);
		Wait.until(() -> StubServer.store.smsCodes.containsKey(user.phone));
		String sent = StubServer.store.smsCodes.get(user.phone);
		type(sms, R.id.et_sms_verification_code, sent.equals("000000") ? "111111" : "000000");
		click(sms, R.id.btn_sms_next_step);
		Wait.until(() -> "验证码错误，请重新获取".equals(toast()));
		// Moves the code's send time back one hour, so the correct code is refused as timed out.
		// The next line resets the time for the login below.
		StubServer.store.smsTimes.put(user.phone, System.currentTimeMillis() - 3600 * 1000);
		type(sms, R.id.et_sms_verification_code, sent);
		click(sms, R.id.btn_sms_next_step);
		Wait.until(() -> "验证码超时，请重新获取".equals(toast()));
		StubServer.store.smsTimes.put(user.phone, System.currentTimeMillis());

		// A received SMS that contains the code leads the screen to offer a direct login.
		sms.sendBroadcast(Sms.received("【微觅】您的验证码是" + sent + "，请勿告诉他人"));
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog direct = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否直接登录", shadowOf(direct).getMessage());
		direct.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until(sms::isFinishing);
		App.nextStarted(MyInfoActivity.class);
		assertEquals(user.uuid, App.prefs().getString("myuuid", null));
		// The login flag for the login screen is set, and the store has removed the code, so it
		// cannot be used a second time.
		assertTrue(LoginActivity.isFinishLoginAct);
		assertNull(StubServer.store.smsCodes.get(user.phone));
	}

	/**
	 * A code asked for on one screen is accepted when typed into a fresh one, since the code is
	 * stored on the server under the phone number.
	 */
	@Test
	public void smsLoginOnAFreshScreenWithACodeAskedForBefore() {
		Store.User user = App.newUser("换屏登录", "male", "1993-03-03", "[]");
		SmsLoginActivity first = open(SmsLoginActivity.class, null);
		type(first, R.id.et_sms_input_phonenum, user.phone);
		click(first, R.id.btn_sms_get_verification_code);
		Wait.until(() -> StubServer.store.smsCodes.containsKey(user.phone));
		SmsLoginActivity fresh = open(SmsLoginActivity.class, null);
		type(fresh, R.id.et_sms_input_phonenum, user.phone);
		type(fresh, R.id.et_sms_verification_code, StubServer.store.smsCodes.get(user.phone));
		click(fresh, R.id.btn_sms_next_step);
		Wait.until(fresh::isFinishing);
		assertEquals(user.uuid, App.prefs().getString("myuuid", null));
	}
}
