/*
 * Walks the app's start as a user would see it: each activity is built from the intent the
 * previous one started and given time for background work. Its visible screen is then printed as
 * an indented tree, with every page of a ViewPager printed in turn. The walk ends when a screen
 * starts nothing.
 */
package com.pririvex.wemeet;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The app's start, with Robolectric as the host: launches the manifest's launcher activity, follows
 * the activities the app starts and prints what each screen shows. Run: mvn test -Dtest=WeMeetStart
 */
@RunWith(AppTestRunner.class)
public class WeMeetStart {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Resolving through the package manager turns the launcher filter into a class name, so
		// getComponent is set on the loop's first pass.
		intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		while (intent != null) {
			ActivityController<? extends Activity> controller = Robolectric
					.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup();
			Activity activity = controller.get();
			Wait.until(() -> true);
			// Idles once, pauses 1.5 s for work on other threads, then idles again to run what
			// that work posted.
			Thread.sleep(1500);
			Wait.until(() -> true);
			print(activity);
			if (activity.getClass().getSimpleName().equals("LoadingActivity")) {
				// The start screen finishes itself, and once it has, it is torn down.
				Wait.until(activity::isFinishing);
				controller.pause().stop().destroy();
			}
			// Takes one started intent per pass. Any others stay queued for later passes, and null
			// ends the walk.
			intent = shadowOf(app).getNextStartedActivity();
		}
	}

	static void print(Activity activity) {
		System.out.println("==== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "  ");
	}

	static void print(View view, String indent) {
		// A view that is invisible or gone is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			System.out.println(indent + "[image]");
		}
		// Pages are reached through a FragmentStatePagerAdapter, so any other adapter throws here.
		// Each page is selected and idled before its fragment's view is read. The return keeps the
		// pager's children from being printed twice, and the pager is left on its last page.
		if (view instanceof ViewPager) {
			ViewPager pager = (ViewPager) view;
			System.out.println(indent + "pages: " + pager.getAdapter().getCount());
			for (int i = 0; i < pager.getAdapter().getCount(); i++) {
				pager.setCurrentItem(i, false);
				Wait.until(() -> true);
				System.out.println(indent + "-- page " + i);
				print(((Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, i)).getView(),
						indent + "  ");
			}
			return;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
