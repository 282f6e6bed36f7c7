/*
 * Loads one stored image through ImageFetcher with a "thumbs" cache and waits until the ImageView
 * shows it. It then checks that the disk cache holds exactly the server's bytes, in the file named
 * by the URL's disk key.
 */
package com.pririvex.wemeet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.pririvex.wemeet.bitmap.ImageCache;
import com.pririvex.wemeet.bitmap.ImageFetcher;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class ImageFetcherTest {
	@Test
	public void fetchedPictureIsShownAndCachedWhereTheSplashReadsIt() throws Exception {
		Wait.until(() -> true);
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		String url = StubServer.store.addImage(0x336699);
		ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(activity, "thumbs");
		ImageFetcher fetcher = new ImageFetcher(activity, 0);
		fetcher.addImageCache(activity.getSupportFragmentManager(), params);
		ImageView view = new ImageView(activity);

		fetcher.loadImage(url, view);
		Wait.until(() -> view.getDrawable() != null);

		// The file name is ImageCache.hashKeyForDisk of the URL with ".0" appended, inside the
		// "thumbs" cache folder.
		File cached = new File(ImageCache.getDiskCacheDir(activity, "thumbs"), ImageCache.hashKeyForDisk(url) + ".0");
		assertNotNull(view.getDrawable());
		assertArrayEquals(StubServer.store.image(url), Files.readAllBytes(cached.toPath()));
	}
}
