/*
 * Robolectric tests of the start screen against the stub server. A first start goes to the guide
 * and then home, while later starts show the home picture cached earlier and skip the guide. A
 * newer published version brings an update offer: accepting downloads the package and hands it to
 * the installer, and cancelling lets the start go on. The stub server's publishedVersion picks the
 * path, and LoadingActivity.updatingFlag is static, so both are reset before each test.
 */
package com.pririvex.wemeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ProgressBar;

import com.pririvex.wemeet.activity.GuideActivity;
import com.pririvex.wemeet.activity.LoadingActivity;
import com.pririvex.wemeet.activity.MainActivity;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class StartTest {
	@Before
	public void setUp() {
		// Runs main-looper work left over from earlier tests. Version 1.1.1 brings no update
		// offer; the update tests raise it.
		Wait.until(() -> true);
		LoadingActivity.updatingFlag = false;
		StubServer.store.publishedVersion = "1.1.1";
	}

	/**
	 * Builds the start screen, waits until it finishes itself, then tears it down so it does not
	 * linger into the next start.
	 */
	private ActivityController<LoadingActivity> splash() {
		ActivityController<LoadingActivity> splash = Robolectric.buildActivity(LoadingActivity.class).setup();
		Wait.until(() -> splash.get().isFinishing());
		splash.pause().stop().destroy();
		return splash;
	}

	@Test
	public void firstStartShowsGuideThenHomeAndLaterStartsShowTheCachedHomePicture() {
		splash();
		App.nextStarted(GuideActivity.class);
		Intent main = App.nextStarted(MainActivity.class);
		Robolectric.buildActivity(MainActivity.class, main).setup();
		// The home screen saves the picture's URL in the user_info preferences, and later starts
		// rely on it.
		Wait.until(() -> RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0)
				.getString("image_url", null) != null);

		stubserver.Store.User me = App.newUser("回来了", "male", "1990-01-01", "[]");
		App.login(me);
		ActivityController<LoadingActivity> second = splash();
		// The second start signs the saved user in again, which stamps lastLogin. With the picture
		// cached, the background is a bitmap, and the start goes straight home with nothing else
		// started.
		assertTrue(me.lastLogin > 0);
		assertTrue(second.get().findViewById(R.id.ll_start).getBackground() instanceof BitmapDrawable);
		App.nextStarted(MainActivity.class);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
		StubServer.store.publishedVersion = "1.2.0";
		LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// The offer only appears after the server's version is checked, so the test waits for it.
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until(() -> true);
		assertTrue(LoadingActivity.updatingFlag);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// Each poll removes one intent from the started queue, so the first non-null one is kept
		// in the array for the asserts.
		Intent[] install = new Intent[1];
		Wait.until(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);

		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The progress bar ends at 100, the downloaded file holds the stub server's package text,
		// and the start screen stays open rather than going on.
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progress)).getProgress());
		assertEquals("WeMeet update package",
				new String(Files.readAllBytes(new File(install[0].getData().getPath()).toPath()), "UTF-8"));
		assertFalse(splash.isFinishing());
	}

	@Test
	public void cancellingTheUpdateGoesOnToTheHomeScreen() {
		StubServer.store.publishedVersion = "2.0.0";
		ActivityController<LoadingActivity> splash = Robolectric.buildActivity(LoadingActivity.class).setup();
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Declining the offer finishes the start screen, which then goes to the guide and home as
		// on a first start.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Wait.until(() -> true);
		assertTrue(splash.get().isFinishing());
		splash.pause();
		App.nextStarted(GuideActivity.class);
		App.nextStarted(MainActivity.class);
	}
}
