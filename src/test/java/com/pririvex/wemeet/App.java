package com.pririvex.wemeet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pririvex.wemeet.activity.LoadingActivity;
import com.pririvex.wemeet.activity.MainActivity;

import stubserver.StubServer;
import stubserver.Store;

/** Test helper: the splash's set-up, a login as the login screens store it, the started activities. */
public final class App {
	/** The home screen startMain reached. */
	public static ActivityController<MainActivity> main;

	/** Starts the app from its splash and returns the home screen the splash goes on to. */
	public static MainActivity startMain() {
		// The flag is static, so it is set here on every start instead of relying on what an
		// earlier start left in it.
		LoadingActivity.updatingFlag = false;
		// commit() writes synchronously, so the splash built on the next line already reads the
		// value.
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0).edit()
				.putBoolean("show_guide_img", true).commit();
		ActivityController<LoadingActivity> splash = Robolectric.buildActivity(LoadingActivity.class).setup();
		// Once the splash is finishing, its start of MainActivity has been recorded and
		// nextStarted below can read it.
		Wait.until(() -> splash.get().isFinishing());
		// The splash is taken through its whole teardown so it does not stay a live activity
		// during later steps.
		splash.pause().stop().destroy();
		// Building from the splash's own intent keeps its extras. The controller is kept in `main`
		// so tests can pause, resume or recreate it.
		main = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup();
		return main.get();
	}

	/**
	 * The phone is "1390" plus the store's user count padded to seven digits, e.g. 12 users gives
	 * "13900000012". Each call gets a new number as long as users only grows. Every user's
	 * password is "123456".
	 */
	public static Store.User newUser(String nickname, String sex, String birthday, String tags) {
		Store.User u = StubServer.store.newUser(String.format("1390%07d", StubServer.store.users.size()), "123456",
				nickname, sex, birthday);
		u.tags = tags;
		return u;
	}

	/** Stores the profile the way LoginActivity does after a successful login. */
	public static void login(Store.User u) {
		// Writes to the "logmessage" file, the same one prefs() reads. The album is always stored
		// empty.
		prefs().edit().putString("nickname", u.nickname).putString("myuuid", u.uuid).putString("moods", u.moods)
				.putString("birthday", u.birthday).putString("tags", u.tags).putString("sex", u.sex)
				.putString("photo", u.photo).putString("miniPhoto", u.miniPhoto).putString("album", "[]")
				.putString("phonenum", u.phone).commit();
	}

	/** Runs `step` while the server is down, as on a broken network. */
	public static void offline(Runnable step) {
		StubServer.down = true;
		try {
			step.run();
		} finally {
			StubServer.down = false;
		}
	}

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("logmessage", 0);
	}

	/** Waits until `from` has started `expected` for a result (skipping what it started before). */
	public static Intent awaitStartedForResult(Activity from, Class<? extends Activity> expected) {
		// A one-element array lets the lambda hand its result out, since captured locals must be
		// effectively final.
		Intent[] found = new Intent[1];
		Wait.until(() -> {
			org.robolectric.shadows.ShadowActivity.IntentForResult next;
			// Every entry read before the match is discarded. Entries started after the match stay
			// queued for later calls.
			while (found[0] == null && (next = shadowOf(from).getNextStartedActivityForResult()) != null) {
				if (expected.getName().equals(next.intent.getComponent().getClassName())) {
					found[0] = next.intent;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	public static Intent nextStarted(Class<? extends Activity> expected) {
		// When nothing was started this is null. With `expected` given that throws; with null it
		// is returned as is.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (expected != null) {
			assertEquals(expected.getName(), intent.getComponent().getClassName());
		}
		return intent;
	}
}
