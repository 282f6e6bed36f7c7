package com.pririvex.wemeet;

import static com.pririvex.wemeet.LoginTest.click;
import static com.pririvex.wemeet.LoginTest.open;
import static com.pririvex.wemeet.LoginTest.toast;
import static com.pririvex.wemeet.LoginTest.type;
import static com.pririvex.wemeet.ProfileTest.pictureFile;
import static com.pririvex.wemeet.ProfileTest.pressDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvex.wemeet.activity.CropPictureActivity;
import com.pririvex.wemeet.activity.DynamicListActivity;
import com.pririvex.wemeet.activity.DynamicReleaseActivity;
import com.pririvex.wemeet.activity.FullScreenImageActivity;
import com.pririvex.wemeet.activity.ImageHorizontalList02Activity;
import com.pririvex.wemeet.activity.ImageHorizontalListActivity;
import com.pririvex.wemeet.activity.MyInfoActivity;
import com.pririvex.wemeet.imagezoom.GestureImageView;

import stubserver.StubServer;
import stubserver.Store;

@RunWith(AppTestRunner.class)
public class AlbumTest {
	static Store.Album album(Store.User owner, String content, int pictures) {
		Store.Album album = new Store.Album();
		album.albumid = "a" + System.nanoTime();
		album.content = content;
		album.time = System.currentTimeMillis();
		for (int i = 0; i < pictures; i++) {
			String url = StubServer.store.addImage(0x203040 + i * 0x101010);
			album.urls.add(Map.of("picid", album.albumid + i, "url", url, "miniPhoto", url));
		}
		StubServer.store.albums.computeIfAbsent(owner.uuid, k -> new ArrayList<>()).add(album);
		return album;
	}

	/** My album list, opened the way my profile opens it. */
	static ActivityController<DynamicListActivity> myAlbums() {
		MyInfoActivity my = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		click(my, R.id.rl_myinfo_myphotos);
		return Robolectric.buildActivity(DynamicListActivity.class, App.nextStarted(DynamicListActivity.class)).setup();
	}

	static int rows(Activity list) {
		return ((ListView) list.findViewById(R.id.lv_dynamic_list)).getAdapter().getCount() - 1;
	}

	static void cropAndReturn(Activity from, Intent crop) {
		CropPictureActivity cropper = open(CropPictureActivity.class, crop);
		click(cropper, R.id.crop_ok_btn);
		shadowOf(from).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
	}

	@Test
	public void publishingPicturesFromTheCameraAndTheGallery() throws Exception {
		Store.User me = App.newUser("发动态", "female", "1992-02-02", "[]");
		App.login(me);
		DynamicReleaseActivity.bitmaps.clear();
		ActivityController<DynamicListActivity> listScreen = myAlbums();
		DynamicListActivity list = listScreen.get();
		Wait.until(() -> rows(list) == 0);
		click(list, R.id.iv_dynamic_header_camera);
		pressDialog(DialogInterface.BUTTON_NEUTRAL);
		Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
		File picked = pictureFile();
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Gallery.pick(picked)));
		Intent crop = App.nextStarted(CropPictureActivity.class);
		assertEquals(picked.getAbsolutePath(), crop.getStringExtra("headPath"));
		CropPictureActivity cropper = open(CropPictureActivity.class, crop);
		assertEquals("DynList", cropper.getIntent().getStringExtra("come"));
		click(cropper, R.id.crop_ok_btn);
		ActivityController<DynamicReleaseActivity> releaseScreen = Robolectric.buildActivity(DynamicReleaseActivity.class,
				App.nextStarted(DynamicReleaseActivity.class)).setup();
		releaseScreen.recreate(); // turning the phone keeps the handed-over picture
		assertFalse(DynamicReleaseActivity.bitmaps.get(0).isRecycled());
		DynamicReleaseActivity release = releaseScreen.get();
		assertEquals(View.VISIBLE, release.findViewById(R.id.iv_dynamic_release_icon00).getVisibility());

		for (int i = 0; i < 2; i++) {
			click(release, R.id.iv_dynamic_release_add);
			pressDialog(DialogInterface.BUTTON_NEUTRAL);
			Intent gallery = shadowOf(release).getNextStartedActivityForResult().intent;
			File file = pictureFile();
			shadowOf(release).receiveResult(gallery, Activity.RESULT_OK,
					new Intent().setData(i == 0 ? Uri.fromFile(file) : Gallery.pick(file)));
			Intent cropFile = App.awaitStartedForResult(release, CropPictureActivity.class);
			assertEquals(file.getAbsolutePath(), cropFile.getStringExtra("headPath"));
			cropAndReturn(release, cropFile);
			releaseScreen.pause().resume();
		}
		assertEquals(View.VISIBLE, release.findViewById(R.id.iv_dynamic_release_icon02).getVisibility());

		click(release, R.id.iv_dynamic_release_icon01);
		ImageHorizontalListActivity preview = open(ImageHorizontalListActivity.class,
				App.nextStarted(ImageHorizontalListActivity.class));
		assertEquals(1, ((ViewPager) preview.findViewById(R.id.view_pager)).getCurrentItem());
		click(preview, R.id.btn_header_right);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		releaseScreen.pause().resume();
		assertEquals(2, DynamicReleaseActivity.bitmaps.size());
		assertEquals(View.GONE, release.findViewById(R.id.iv_dynamic_release_icon02).getVisibility());

		type(release, R.id.et_dynamic_release_input, "周末的海边");
		click(release, R.id.btn_header_right);
		Wait.until(release::isFinishing);
		assertEquals("动态发布成功", toast());
		List<Store.Album> stored = StubServer.store.albums.get(me.uuid);
		assertEquals("周末的海边", stored.get(0).content);
		assertEquals(2, stored.get(0).urls.size());
		listScreen.pause().resume();
		Wait.until(() -> rows(list) == 1);

		releaseScreen.pause().stop().destroy();
		DynamicReleaseActivity empty = open(DynamicReleaseActivity.class, null);
		click(empty, R.id.btn_header_right);
		assertEquals("请添加图片", toast());
	}

	@Test
	public void browsingAnotherPersonsAlbumsPageByPageAndTheAvatarFullScreen() {
		Store.User her = App.newUser("爱拍照", "female", "1994-04-04", "[]");
		her.photo = StubServer.store.addImage(0x778899);
		for (int i = 1; i <= 7; i++) {
			album(her, "第" + i + "条", 1 + i % 4);
		}
		Intent intent = new Intent().putExtra("page_type", 1).putExtra("uuid", her.uuid)
				.putExtra("icon", her.photo).putExtra("nickname", her.nickname);
		DynamicListActivity list = Robolectric.buildActivity(DynamicListActivity.class, intent).setup().get();
		Wait.until(() -> rows(list) == 5);
		ListView lv = (ListView) list.findViewById(R.id.lv_dynamic_list);
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("第7条", ((TextView) row.findViewById(R.id.tv_dynamic_item_des)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.tv_dynamic_item_date)).getText().toString().endsWith("月"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_dynamic_item_right2).getVisibility());
		lv.setSelection(lv.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		App.offline(() -> {
			shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			try {
				Thread.sleep(1000); // the refusal arrives
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			Wait.until(() -> true);
		});
		shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Wait.until(() -> rows(list) == 7);

		click(list, R.id.iv_dynamic_header_logo);
		FullScreenImageActivity full = open(FullScreenImageActivity.class, App.nextStarted(FullScreenImageActivity.class));
		GestureImageView image = (GestureImageView) full.findViewById(R.id.ges_imageview);
		Wait.until(() -> image.getDrawable() != null);
		tap(image, 100, 100);
		tap(image, 100, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(2f, image.getScale(), 0.01);
		pinch(image, 800, 400);
		assertTrue(image.getScale() < 2f);
		tap(image, 100, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(full.isFinishing());
	}

	static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Two fingers moving from `from` to `to` pixels apart. */
	static void pinch(View view, float from, float to) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[1].id = 1;
		float[] gaps = { from, (from + to) / 2, to };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) };
		for (int i = 0; i < actions.length; i++) {
			float gap = gaps[Math.min(2, Math.max(0, i - 1))];
			MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			coords[0].x = 150 - gap / 2;
			coords[1].x = 150 + gap / 2;
			coords[0].y = coords[1].y = 150;
			int count = i == 0 ? 1 : 2;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	@Test
	public void anAlbumOpensAtItsFirstPictureAndCanBeDeletedFromMyList() {
		Store.User me = App.newUser("删相册", "male", "1990-01-01", "[]");
		App.login(me);
		album(me, "旧的", 1);
		Store.Album newest = album(me, "新的", 3);
		ActivityController<DynamicListActivity> listScreen = myAlbums();
		DynamicListActivity list = listScreen.get();
		Wait.until(() -> rows(list) == 2);
		ListView lv = (ListView) list.findViewById(R.id.lv_dynamic_list);
		lv.performItemClick(null, 1, 1);
		Intent viewer = App.nextStarted(ImageHorizontalList02Activity.class);
		assertTrue(viewer.getBooleanExtra("need_delete", false));
		ImageHorizontalList02Activity pictures = open(ImageHorizontalList02Activity.class, viewer);
		ViewPager pager = (ViewPager) pictures.findViewById(R.id.view_pager);
		assertEquals(0, pager.getCurrentItem());
		ImageView first = (ImageView) pager.getChildAt(0).findViewById(R.id.iv_image_item);
		Wait.until(() -> newest.urls.get(0).get("url").equals(first.getTag()) && first.getDrawable() != null);
		pager.setCurrentItem(1);
		Wait.until(() -> newest.urls.get(1).get("url").equals(((ImageView) pager.findViewWithTag(newest.urls.get(1).get("url"))).getTag()));

		click(pictures, R.id.btn_header_right);
		assertEquals("确定删除这个相册？", org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() == null ? ""
				: shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		Wait.until(() -> StubServer.store.albums.get(me.uuid).size() == 1);
		Wait.until(() -> ((ViewPager) pictures.findViewById(R.id.view_pager)).getAdapter().getCount() == 1);
		String left = StubServer.store.albums.get(me.uuid).get(0).urls.get(0).get("url");
		Wait.until(() -> pager.findViewWithTag(left) != null);
		listScreen.pause().resume();
		assertEquals(1, rows(list));
		String remaining = StubServer.store.albums.get(me.uuid).get(0).urls.get(0).get("miniPhoto");
		assertEquals("[\"" + remaining + "\"]", App.prefs().getString("album", ""));
	}
}
