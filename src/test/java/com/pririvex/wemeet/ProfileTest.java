/*
 * Robolectric tests of the signed-in user's own profile screens: changing the avatar through
 * gallery and cropper, the birthday range, the nickname and mood editors, labels, invite codes and
 * the banner counting date requests. Each test creates a user in StubServer.store with loggedIn,
 * drives MyInfoActivity or an editor it opens, then compares the toasts, the shared preferences
 * from App.prefs() and the user record in the store. The helpers text, pressDialog and pictureFile
 * are also imported by PersonTest and SettingsTest.
 */
package com.pririvex.wemeet;

import static com.pririvex.wemeet.LoginTest.click;
import static com.pririvex.wemeet.LoginTest.open;
import static com.pririvex.wemeet.LoginTest.toast;
import static com.pririvex.wemeet.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririvex.wemeet.activity.CropPictureActivity;
import com.pririvex.wemeet.activity.ModifyLabelActivity;
import com.pririvex.wemeet.activity.ModifyMoodActivity;
import com.pririvex.wemeet.activity.ModifyNickNameActivity;
import com.pririvex.wemeet.activity.MyInfoActivity;

import stubserver.StubServer;
import stubserver.Store;

@RunWith(AppTestRunner.class)
public class ProfileTest {
	/**
	 * Every user made here is female, born 1992-02-02, with an empty tag array. The birthday test
	 * relies on that date still being stored after a rejected change.
	 */
	static Store.User loggedIn(String nickname, boolean withPhoto) {
		Store.User u = App.newUser(nickname, "female", "1992-02-02", "[]");
		if (withPhoto) {
			// With a photo, photo and miniPhoto are the same stored image url.
			u.photo = StubServer.store.addImage(0x8899AA);
			u.miniPhoto = u.photo;
		}
		App.login(u);
		return u;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void pressDialog(int button) {
		// Always presses a button on the most recently shown alert dialog, so callers must trigger
		// the dialog first.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Wait.until(() -> true);
	}

	/** A picture file such as the camera or the gallery hands back. */
	static File pictureFile() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		// Writes the bytes of a newly added store image into picked.png in the app cache dir, so
		// the file has real image content for the cropper and upload.
		Files.write(f.toPath(), StubServer.store.image(StubServer.store.addImage(0x4CAF50)));
		return f;
	}

	@Test
	public void aGalleryPictureIsCroppedUploadedAndShownAsTheAvatar() throws Exception {
		Store.User me = loggedIn("换头像", false);
		MyInfoActivity my = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		ImageView logo = (ImageView) my.findViewById(R.id.iv_myinfo_logo);
		Drawable before = logo.getDrawable();
		click(my, R.id.iv_myinfo_logo);
		// The first dialog's positive button opens a second dialog, whose neutral button leads to
		// the gallery pick checked next.
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		pressDialog(DialogInterface.BUTTON_NEUTRAL);
		Intent pick = shadowOf(my).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File picture = pictureFile();
		// Answers the pick with a content uri for the picture file, as a gallery would.
		shadowOf(my).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Gallery.pick(picture)));

		// The cropper must receive the picked file's absolute path as headPath.
		Intent crop = App.awaitStartedForResult(my, CropPictureActivity.class);
		assertEquals(picture.getAbsolutePath(), crop.getStringExtra("headPath"));
		CropPictureActivity cropper = open(CropPictureActivity.class, crop);
		click(cropper, R.id.crop_ok_btn);
		// Hands the cropper's result code and intent back to MyInfoActivity, as the system would
		// on return.
		shadowOf(my).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		// A non-empty photo preference marks the upload as done; both urls must then match what
		// the store saved.
		Wait.until(() -> !App.prefs().getString("photo", "").isEmpty());
		assertEquals(StubServer.store.users.get(me.uuid).photo, App.prefs().getString("photo", ""));
		assertEquals(StubServer.store.users.get(me.uuid).miniPhoto, App.prefs().getString("miniPhoto", ""));
		// Compares by identity: the logo must hold a new Drawable object, not the one it had
		// before the change.
		Wait.until(() -> logo.getDrawable() != before);
	}

	@Test
	public void theBirthdayMustBe18To100YearsBack() {
		Store.User me = loggedIn("过生日", false);
		MyInfoActivity my = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		click(my, R.id.rl_myinfo_birthday);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so (2015, 5, 1) is 1 June 2015, under 18 years back,
		// and is refused with the store left unchanged.
		picker.updateDate(2015, 5, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until(() -> true);
		assertEquals("请选择18至100之间的年龄", toast());
		assertEquals("1992-02-02", StubServer.store.users.get(me.uuid).birthday);

		click(my, R.id.rl_myinfo_birthday);
		picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month index 7 is August, giving "1990-08-25" in the preferences, the label and the
		// store.
		picker.updateDate(1990, 7, 25);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until(() -> "1990-08-25".equals(App.prefs().getString("birthday", "")));
		assertEquals("1990-08-25", text(my, R.id.tv_myinfo_birthday_txt));
		assertEquals("1990-08-25", StubServer.store.users.get(me.uuid).birthday);
	}

	@Test
	public void nicknameAndMoodEditorsSaveThroughTheServer() {
		Store.User me = loggedIn("旧昵称", false);
		ActivityController<MyInfoActivity> screen = Robolectric.buildActivity(MyInfoActivity.class).setup();
		MyInfoActivity my = screen.get();
		click(my, R.id.rl_myinfo_nickname);
		ModifyNickNameActivity nick = open(ModifyNickNameActivity.class, App.nextStarted(ModifyNickNameActivity.class));
		// An empty nickname is refused locally with the prompt toast.
		type(nick, R.id.et_modify_nickname, "");
		click(nick, R.id.btn_modify_nickname);
		assertEquals("请输入昵称", toast());
		type(nick, R.id.et_modify_nickname, "小美");
		click(nick, R.id.btn_modify_nickname);
		// The second nickname is refused by the server as already taken.
		Wait.until(() -> "亲！这个名字很受欢迎，已经被注册了哦！".equals(toast()));
		// The tail of the phone from index 8 makes the accepted nickname differ per run.
		type(nick, R.id.et_modify_nickname, "新昵称" + me.phone.substring(8));
		click(nick, R.id.btn_modify_nickname);
		// The editor finishing is the sign that the save went through.
		Wait.until(nick::isFinishing);

		click(my, R.id.rl_myinfo_mymood);
		ModifyMoodActivity mood = open(ModifyMoodActivity.class, App.nextStarted(ModifyMoodActivity.class));
		type(mood, R.id.et_modify_mood, "今天很开心");
		// After five characters the counter shows 25, so it reports something other than the
		// number typed.
		assertEquals("25", text(mood, R.id.tv_modify_mood_count));
		click(mood, R.id.btn_modify_mood);
		Wait.until(mood::isFinishing);

		// The new values are expected to show on MyInfoActivity after a pause and resume cycle.
		screen.pause().resume();
		assertEquals("新昵称" + me.phone.substring(8), text(my, R.id.tv_myinfo_nickname_txt));
		assertEquals("今天很开心", text(my, R.id.tv_myinfo_mymood_txt));
		assertEquals("新昵称" + me.phone.substring(8), StubServer.store.users.get(me.uuid).nickname);
		assertEquals("今天很开心", StubServer.store.users.get(me.uuid).moods);
	}

	@Test
	public void labelsAreAddedRemovedCappedAtEightAndSavedAsAJsonArray() {
		Store.User me = loggedIn("贴标签", false);
		// The label editor is opened directly with a null intent rather than from MyInfoActivity.
		ModifyLabelActivity labels = open(ModifyLabelActivity.class, null);
		GridView mine = (GridView) labels.findViewById(R.id.gv_modify_label_my);
		GridView recommended = (GridView) labels.findViewById(R.id.gv_modify_label_recommend);
		type(labels, R.id.et_modify_label, "爱猫");
		click(labels, R.id.btn_modify_label_add);
		type(labels, R.id.et_modify_label, "爱猫");
		click(labels, R.id.btn_modify_label_add);
		// Adding a label a second time is refused with the duplicate toast.
		assertEquals("标签已存在，请输入其它标签", toast());
		List<String> expected = new ArrayList<>();
		expected.add("爱猫");
		// Clicks eight recommended labels. With one label already added, only seven fit under the
		// cap of eight, so expected stops growing and the last click shows the label_max toast.
		for (int i = 0; i < 8; i++) {
			android.view.View cell = recommended.getAdapter().getView(i, null, recommended);
			recommended.performItemClick(cell, i, i);
			if (expected.size() < 8) {
				expected.add(((TextView) cell.findViewById(R.id.tv_my_lable_item)).getText().toString());
			}
		}
		assertEquals(labels.getString(R.string.label_max), toast());
		assertEquals(8, mine.getAdapter().getCount());
		// Clicking the first of the user's own labels removes it, which drops the first label
		// added from expected.
		mine.performItemClick(null, 0, 0);
		expected.remove(0);
		assertEquals(7, mine.getAdapter().getCount());

		click(labels, R.id.btn_header_right);
		Wait.until(labels::isFinishing);
		// The expected value is the JSON array of the seven remaining labels, in order, and must
		// match both the preference and the store user.
		String saved = new org.json.JSONArray(expected).toString();
		assertEquals(saved, App.prefs().getString("tags", ""));
		assertEquals(saved, StubServer.store.users.get(me.uuid).tags);
	}

	@Test
	public void inviteCodesAreHandedOutTwoAtMost() {
		// Opens invite codes on the stub server before the screen loads.
		StubServer.store.inviteOpen = true;
		App.startMain();
		Store.User me = loggedIn("邀请人", true);
		MyInfoActivity my = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		// The button label shows the codes still available, starting at 2.
		Wait.until(() -> text(my, R.id.btn_myinfo_get_invite_code).equals("获取邀请码(2)"));
		click(my, R.id.btn_myinfo_get_invite_code);
		Wait.until(() -> text(my, R.id.btn_myinfo_get_invite_code).equals("获取邀请码(1)"));
		assertTrue(text(my, R.id.tv_myinfo_invite_code1).endsWith("(可使用)"));
		click(my, R.id.btn_myinfo_get_invite_code);
		Wait.until(() -> my.findViewById(R.id.btn_myinfo_get_invite_code).getVisibility() != android.view.View.VISIBLE);
		String second = text(my, R.id.tv_myinfo_invite_code2);
		// Takes the code between the full-width colon and the first "("; "邀请码2：ABC(可使用)" gives
		// "ABC".
		String code = second.substring(second.indexOf('：') + 1, second.indexOf('('));
		// Marks the second code as used directly in the store, through element 1 of its entry.
		StubServer.store.inviteCodes.get(code)[1] = "1";

		// A fresh screen reloads the codes: the second now shows as used, the first as usable, and
		// the button stays hidden once both codes are handed out.
		MyInfoActivity again = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		Wait.until(() -> text(again, R.id.tv_myinfo_invite_code2).equals("邀请码2：" + code + "(已使用)"));
		assertTrue(text(again, R.id.tv_myinfo_invite_code1).endsWith("(可使用)"));
		assertNotSame(android.view.View.VISIBLE, again.findViewById(R.id.btn_myinfo_get_invite_code).getVisibility());
		assertEquals(me.phone, App.prefs().getString("phonenum", ""));
	}

	@Test
	public void theBannerCountsThePeopleWhoAskedForADate() {
		Store.User me = loggedIn("被约的人", true);
		for (String asker : new String[] { "约人甲", "约人乙" }) {
			// Date requests are "asker>target" uuid pairs, so these two asks make the banner read
			// 2.
			StubServer.store.dateRequests.add(App.newUser(asker, "male", "1990-01-01", "[]").uuid + ">" + me.uuid);
		}
		MyInfoActivity my = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		Wait.until(() -> text(my, R.id.tv_myinfo_advertising).equals("已有2人想约你"));
	}
}
