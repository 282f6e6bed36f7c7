/*
 * Two-level image cache: decoded bitmaps in a memory LruCache sized in bytes, and raw image bytes
 * in a DiskLruCache. Disk file names are the MD5 hex of the URL. getInstance gives one instance
 * per cache directory. The disk cache opens lazily through disk() and reopens after clearCache or
 * close, so callers can keep using an instance after either.
 */
package com.pririvex.wemeet.bitmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

/**
 * 图片的内存缓存（LruCache）和磁盘缓存（DiskLruCache，文件名为 key.0）
 */
public class ImageCache {
	/**
	 * 10 MiB disk budget; DiskLruCache evicts the least recently used files past this size.
	 */
	private static final int DISK_CACHE_SIZE = 10 * 1024 * 1024;
	// 同一目录只打开一个DiskLruCache
	private static final Map<String, ImageCache> CACHES = new HashMap<String, ImageCache>();

	/**
	 * Sized in bytes because sizeOf below returns bytes; the default 1 MiB limit holds, for
	 * example, one 512x512 bitmap at 4 bytes per pixel.
	 */
	private final LruCache<String, Bitmap> memoryCache;
	private final File diskCacheDir;
	private DiskLruCache diskCache;

	public static class ImageCacheParams {
		File diskCacheDir;
		int memCacheSize = 1024 * 1024;

		public ImageCacheParams(Context context, String uniqueName) {
			diskCacheDir = getDiskCacheDir(context, uniqueName);
		}

		public void setMemCacheSizePercent(float percent) {
			// Fraction of the VM heap: 0.25 with a 64 MiB maximum gives about 16 MiB.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory());
		}
	}

	/**
	 * Synchronized on the class so two callers with the same directory get the same instance;
	 * later params for an existing directory are ignored.
	 */
	static synchronized ImageCache getInstance(ImageCacheParams params) {
		String path = params.diskCacheDir.getAbsolutePath();
		ImageCache cache = CACHES.get(path);
		if (cache == null) {
			cache = new ImageCache(params);
			CACHES.put(path, cache);
		}
		return cache;
	}

	private ImageCache(ImageCacheParams params) {
		diskCacheDir = params.diskCacheDir;
		memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Bytes per row times rows: a 100x100 bitmap at 4 bytes per pixel counts 40,000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	private DiskLruCache disk() throws IOException {
		if (diskCache == null || diskCache.isClosed()) {
			diskCacheDir.mkdirs();
			// App version 1 and one value per entry, so every entry is read and written at index
			// 0.
			diskCache = DiskLruCache.open(diskCacheDir, 1, 1, DISK_CACHE_SIZE);
		}
		return diskCache;
	}

	public Bitmap getBitmapFromMemCache(String url) {
		return memoryCache.get(url);
	}

	public void addBitmapToMemCache(String url, Bitmap bitmap) {
		memoryCache.put(url, bitmap);
	}

	/**
	 * 磁盘缓存中图片的原始数据，没有时返回null
	 */
	public synchronized byte[] getBytesFromDiskCache(String url) throws IOException {
		DiskLruCache.Snapshot snapshot = disk().get(hashKeyForDisk(url));
		if (snapshot == null) {
			return null;
		}
		try {
			InputStream in = snapshot.getInputStream(0);
			// The array is sized from the stored length, and the loop handles reads that return
			// fewer bytes than asked for.
			byte[] data = new byte[(int) snapshot.getLength(0)];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return data;
		} finally {
			snapshot.close();
		}
	}

	public synchronized void addBytesToDiskCache(String url, byte[] data) throws IOException {
		DiskLruCache.Editor editor = disk().edit(hashKeyForDisk(url));
		// edit() returns null while another edit of the same key is open; the write is then
		// skipped.
		if (editor == null) {
			return;
		}
		OutputStream out = editor.newOutputStream(0);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		// Committing makes the entry visible to get(); flush then writes the journal.
		editor.commit();
		diskCache.flush();
	}

	public synchronized void clearCache() {
		memoryCache.evictAll();
		try {
			if (diskCache != null && !diskCache.isClosed()) {
				// delete() removes the directory contents and closes the cache; disk() later
				// recreates both.
				diskCache.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Cleared so the next disk() call reopens the cache.
		diskCache = null;
	}

	public synchronized void close() {
		try {
			if (diskCache != null && !diskCache.isClosed()) {
				diskCache.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		diskCache = null;
	}

	public static File getDiskCacheDir(Context context, String uniqueName) {
		return new File(context.getCacheDir(), uniqueName);
	}

	/**
	 * url的MD5，用作磁盘缓存的文件名
	 */
	public static String hashKeyForDisk(String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest(key.getBytes("UTF-8"))) {
				// Masking with 0xff turns the signed byte into 0..255, so each byte gives exactly
				// two hex digits (-1 becomes "ff").
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Without MD5 or UTF-8, the decimal hashCode is used instead; different URLs can then
			// share a file name.
			return String.valueOf(key.hashCode());
		} catch (IOException e) {
			return String.valueOf(key.hashCode());
		}
	}
}
