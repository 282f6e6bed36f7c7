/*
 * Loads images by URL into ImageViews. A memory hit is shown at once. Otherwise one of three
 * shared pool threads runs fetch, which tries the disk cache, then downloads and stores the raw
 * bytes, then decodes with a power-of-two sample size and puts the bitmap in the memory cache. The
 * result is posted back to the main thread and shown only if the view's tag still holds that URL,
 * and the optional handler gets what=1 for success or 0 for failure. Without addImageCache, every
 * load downloads again.
 */
package com.pririvex.wemeet.bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.ImageView;

/**
 * 在后台线程下载图片，经内存和磁盘缓存后显示到ImageView上
 */
public class ImageFetcher {
	/**
	 * Shared by every ImageFetcher, so at most three images download or decode at a time.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	private ImageCache imageCache;
	private int imageWidth;
	private int imageHeight;

	public ImageFetcher(Context context, int imageSize) {
		setImageSize(imageSize, imageSize);
	}

	public void setImageSize(int width, int height) {
		imageWidth = width;
		imageHeight = height;
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		imageCache = ImageCache.getInstance(cacheParams);
	}

	public void loadImage(String url, ImageView imageView) {
		loadImage(url, imageView, null);
	}

	/**
	 * 加载完成后handler收到what=1，失败时what=0
	 */
	public void loadImage(final String url, final ImageView imageView, final Handler handler) {
		if (TextUtils.isEmpty(url) || imageView == null) {
			return;
		}
		// The tag records the URL the view is waiting for; reusing the view for another URL, or
		// calling cancelWork, makes late results for this one get dropped.
		imageView.setTag(url);
		Bitmap cached = imageCache == null ? null : imageCache.getBitmapFromMemCache(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			// A memory hit shows the bitmap and notifies synchronously on the calling thread.
			notify(handler, 1);
			return;
		}
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetch(url);
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						// The handler is still notified when the view has moved on, so callers
						// waiting on it always get an answer.
						if (bitmap != null && url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
						ImageFetcher.notify(handler, bitmap == null ? 0 : 1);
					}
				});
			}
		});
	}

	private static void notify(Handler handler, int what) {
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}

	private Bitmap fetch(String url) {
		try {
			byte[] data = imageCache == null ? null : imageCache.getBytesFromDiskCache(url);
			if (data == null) {
				data = download(url);
				if (imageCache != null) {
					// Raw bytes are stored, so later loads decode again at the current imageWidth
					// and imageHeight.
					imageCache.addBytesToDiskCache(url, data);
				}
			}
			// BitmapFactory returns null for bytes that are not an image, which is reported as
			// failure.
			Bitmap bitmap = decode(data);
			if (bitmap != null && imageCache != null) {
				imageCache.addBitmapToMemCache(url, bitmap);
			}
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static byte[] download(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// A non-200 reply throws, so error pages never reach the disk cache.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			// The connection is released even when the read fails.
			conn.disconnect();
		}
	}

	private Bitmap decode(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (imageWidth > 0 && imageHeight > 0) {
			// The first pass reads only the dimensions.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sample = 1;
			// The sample size doubles while the halved size still covers the target: 1600x1200
			// with a 300x300 target gives 4 (1600/4=400 and 1200/4=300 both fit, but 1600/8=200
			// does not), decoding to about 400x300.
			while (options.outWidth / (sample * 2) >= imageWidth
					&& options.outHeight / (sample * 2) >= imageHeight) {
				sample *= 2;
			}
			options.inSampleSize = sample;
			options.inJustDecodeBounds = false;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	public static void cancelWork(ImageView imageView) {
		// Clearing the tag stops a pending result from being shown in this view; the download
		// itself still completes.
		imageView.setTag(null);
	}

	public void clearCache() {
		if (imageCache != null) {
			imageCache.clearCache();
		}
	}

	public void closeCache() {
		if (imageCache != null) {
			imageCache.close();
		}
	}
}
