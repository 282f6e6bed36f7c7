/*
 * Shows the start screen while the app starts up: it creates the shared image fetcher, starts the
 * push service, uses the cached picture for the stored image URL as background and reports a login
 * for a stored user id. It also asks the server for version data. If the entry for the app named
 * 微觅 is newer than the installed version, the update manager takes over; otherwise the screen
 * finishes after three seconds. A failed version request also finishes after three seconds, and a
 * tap on the start layout finishes at once. Pausing the screen opens the main screen, plus the
 * guide on first launch, unless updatingFlag is set.
 */
package com.pririvex.wemeet.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.application.WeMeetApplication;
import com.pririvex.wemeet.bitmap.ImageCache;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.model.AppVersion;
import com.pririvex.wemeet.service.PushService;

import java.nio.charset.Charset;
import java.util.LinkedList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends FragmentActivity implements View.OnClickListener {
	private SharedPreferences userInfos;
	private String myuuid;
	private SharedPreferences logMessage;
	private static double longitude = 0;
	private static double latitude = 0;
	/**
	 * Read in onPause: while true, pausing this screen does not open the main or guide screen.
	 */
	public static boolean updatingFlag = false;

	private int width;
	private UpdateManager mUpdateManager;
	boolean needUpdateFlag = false;
	/**
	 * Packed form of the server's newest version, filled by settingVersionUpgrade; it stays 0 when
	 * no entry matches the app name, and 0 never compares as newer than the installed version.
	 */
	long LatestVersion;
	public String app_update_url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);

		// 获取图像缓存信息
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this,
				"thumbs");
		// 内存缓存占用25%最大内存空间
		cacheParams.setMemCacheSizePercent(0.25f);

		// Create the ImageFetcher
		ImageFetcher imageFetcher = new ImageFetcher(this, 0);
		imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		// Stored in a static field on the application class so other screens can reuse this
		// fetcher and its cache.
		WeMeetApplication.mImageFetcher = imageFetcher;

		mUpdateManager = new UpdateManager(this, LoadingActivity.this);
		// 获取屏幕数据
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		// 进入页面首先检测版本信息
		settingVersionUpgrade();

		Intent intent = new Intent();
		intent.setClass(this, PushService.class);
		startService(intent);
		LinearLayout ll_start = (LinearLayout) findViewById(R.id.ll_start);
		ll_start.setOnClickListener(this);
		
		userInfos = getSharedPreferences("user_info", MODE_PRIVATE);
		String picUrl = userInfos.getString("image_url",
				null);
		String bitmapPath = "";
		// The path follows the disk cache layout: cache dir, hashed URL key and a .0 suffix. With
		// no stored URL the path stays empty, decodeFile returns null and the layout keeps its
		// default background.
		if (picUrl != null) {
			bitmapPath = ImageCache.getDiskCacheDir(this,
					"thumbs").getAbsolutePath() + "/"
					+ ImageCache.hashKeyForDisk(picUrl);
			bitmapPath = bitmapPath + ".0";

		}
		Bitmap bitmap = BitmapFactory.decodeFile(bitmapPath);
		if (bitmap != null) {
			ll_start.setBackgroundDrawable(new BitmapDrawable(bitmap));

		}
		logMessage = getSharedPreferences("logmessage", MODE_PRIVATE);
		myuuid = logMessage.getString("myuuid", "");
		// A login is reported only for an already stored id, and it uses the static coordinate
		// fields, which start at 0.
		if (myuuid.length() > 0) {
			updateLoginTime(myuuid, latitude, longitude);
		}
	}
/*
 * 上传登录事件
 */
	private void updateLoginTime(String senduuid, double latitude,
			double longitude) {
		try {
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			// Coordinates are sent only when both are above 0.001, so with the default 0 values
			// only senduuid and action are posted.
			boolean hasLongitude = (longitude - 0) > 0.001;
			boolean hasLatitude = (latitude - 0) > 0.001;
			if (hasLongitude && hasLatitude) {
				reqEntity.addPart("longitude", new StringBody(longitude + "",
						Charset.forName("UTF-8")));
				reqEntity.addPart("latitude", new StringBody(latitude + "",
						Charset.forName("UTF-8")));
			}
			reqEntity.addPart("senduuid",
					new StringBody(senduuid, Charset.forName("UTF-8")));
			reqEntity.addPart("action",
					new StringBody("uLLWOA", Charset.forName("UTF-8")));
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(this, "https://open.api-host.example/apis/user/wemeet",
					reqEntity, null,
					new AsyncHttpResponseHandler() {

						@Override
						public void onFailure(Throwable arg0) {

							super.onFailure(arg0);
						}

						@Override
						public void onSuccess(String response) {
							if (!TextUtils.isEmpty(response)) {
								JSONObject responseObj;
								String code = "";
								try {
									responseObj = new JSONObject(response);
									code = responseObj.getString("code");
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						}

					});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置版本升级
	 */
	public void settingVersionUpgrade() {

		AsyncHttpClient client = new AsyncHttpClient();
		String urlStr = "https://open.api-host.example/apis/version?alias=wemeet";
		client.get(urlStr, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable arg0) {
				// On failure the screen waits three seconds on a background thread and then
				// finishes, which pauses it and so opens the main screen.
				new Thread() {

					public void run() {
						try {
							Thread.sleep(3000); // sleep 3 秒
							finish();
							overridePendingTransition(R.anim.right_in,
									R.anim.right_out);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}.start();

				super.onFailure(arg0);
			}

			@Override
			public void onSuccess(String response) {
				if (!TextUtils.isEmpty(response)) {
					JSONObject obj;
					JSONArray ja = null;
					try {
						obj = new JSONObject(response);
						if (obj.has("version")) {

							ja = obj.getJSONArray("version");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (ja != null && ja.length() > 0) {
						Gson gson = new Gson();
						LinkedList<AppVersion> versionList = gson.fromJson(
								ja.toString(),
								new TypeToken<LinkedList<AppVersion>>() {
								}.getType());
						// appName is overwritten by every entry, so the last entry's name remains;
						// only the entry named 微觅 sets the version name, packed version and update
						// URL.
						for (int i = 0; i < versionList.size(); i++) {

							Log.v("longabao", "" + versionList.get(i));
							AppVersion appVersion = versionList.get(i);
							/**
							 * 获取软件名称
							 */
							SettingActivity.appName = appVersion.getApp_name();
							if (appVersion.getApp_name().equals("微觅")) {
								// 将最新的版本名称存入一个静态变量中
								SettingActivity.latestVersionName = appVersion
										.getApp_version();

								LatestVersion = loadClientVersion(appVersion
										.getApp_version());
								SettingActivity.app_update_url = appVersion
										.getApp_update_url();
							}
							Log.v("tag", appVersion.getApp_version() + "");

						}
						// Example: a server version 1.2.0 packs to a larger number than an
						// installed 1.1.1, so the update manager is shown with the screen width.
						if (LatestVersion > getVersionLong()) {
							needUpdateFlag = true;
						}

						if (needUpdateFlag) {
							mUpdateManager.checkUpdateInfo(width);
						} else {
							new Thread() {
								public void run() {
									try {
										Thread.sleep(3000); // sleep 3 秒
										finish();
										overridePendingTransition(
												R.anim.right_in, R.anim.right_out);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}.start();

						}

					} else {
						// With no version array the screen stays until the user taps it.
						return;
					}
				}

			}

		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_start:
			finish();
			overridePendingTransition(R.anim.right_in,
					R.anim.right_out);
			break;
		}
	}

	@Override
	protected void onPause() {
		boolean isShowedGuideImg = userInfos.getBoolean("show_guide_img",
				false);
		if (!updatingFlag) {
			startActivity(new Intent(this, MainActivity.class));
			// The guide is started after the main screen so it opens on top, and the flag is
			// committed first so the guide is shown only once.
			if (!isShowedGuideImg) {
				userInfos.edit().putBoolean("show_guide_img", true).commit();
				startActivity(new Intent(this, GuideActivity.class));
			}
		}
		super.onPause();
	}
   /*
    * 获取当前安装程序版本号
    * 
    */
	public Long getVersionLong() {
		return loadClientVersion(getVersionName());
	}

	public String getVersionName() {
		String version = null;
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionName;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	public final long loadClientVersion(String param) {

		String[] numbers = param.split("\\.");
		long ret = 0;
		for (int i = 0; i < numbers.length; i++) {
			// Each dotted part fills its own 16-bit field, the first part in the top one: 1.1.1
			// gives 2^48 + 2^32 + 2^16 = 281479271743488. Ordering holds while every part is below
			// 65536; a non-numeric part throws NumberFormatException.
			ret += Long.parseLong(numbers[i]) << ((3 - i) * 16);
		}

		return ret;

	}
}
