/*
 * Shows a non-cancelable dialog announcing SettingActivity.latestVersionName. Cancel calls goOn,
 * which clears LoadingActivity.updatingFlag and finishes the loading activity if one was passed.
 * Update opens a progress dialog, sets updatingFlag and downloads SettingActivity.app_update_url
 * on a new thread into a cache file. The worker thread makes every UI change through a main-looper
 * handler. When the download finishes it hands the file to the system installer; on any exception
 * it dismisses the dialog, shows a toast and calls goOn.
 */
package com.pririvex.wemeet.activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pririvex.wemeet.R;

/**
 * 提示新版本；用户同意后下载安装包（显示进度），下载完交给系统安装
 */
public class UpdateManager {
	private final Context context;
	// 启动页传入自身：取消更新后关闭启动页进入首页
	private final Activity loadingActivity;
	/**
	 * Bound to the main looper so the download thread can post view updates safely.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Both fields are created in showDownloadDialog and used by download's posted runnables, so
	 * the download must start only after them.
	 */
	private ProgressBar progressBar;
	private AlertDialog downloadDialog;

	public UpdateManager(Context context, Activity loadingActivity) {
		this.context = context;
		this.loadingActivity = loadingActivity;
	}

	public void checkUpdateInfo(int screenWidth) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.find_new_version)
				.setMessage("最新版本：" + SettingActivity.latestVersionName)
				.setCancelable(false)
				.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						goOn();
					}
				}).create();
		dialog.show();
		// The width is set after show(), to 4/5 of the given screen width; a 1080 screen gives
		// 864.
		dialog.getWindow().setLayout(screenWidth * 4 / 5, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	private void goOn() {
		LoadingActivity.updatingFlag = false;
		if (loadingActivity != null) {
			loadingActivity.finish();
		}
	}

	private void showDownloadDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_update, null);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		downloadDialog = new AlertDialog.Builder(context).setTitle(R.string.update).setView(view)
				.setCancelable(false).create();
		downloadDialog.show();
		LoadingActivity.updatingFlag = true;
		// The URL is read on the UI thread before the worker starts.
		final String url = SettingActivity.app_update_url;
		new Thread() {
			@Override
			public void run() {
				download(url);
			}
		}.start();
	}

	private void download(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// -1 when the server sends no length; progress then stays at 0.
			final int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			// Uses the external cache directory when there is one, else the internal one; the
			// fixed file name means each download overwrites the last.
			final File apk = new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir()
					: context.getCacheDir(), "wemeet.apk");
			FileOutputStream out = new FileOutputStream(apk);
			byte[] buf = new byte[8192];
			int total = 0;
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				total += n;
				// With length 2,000,000 and 500,000 bytes read, progress is 25.
				final int progress = length > 0 ? total * 100 / length : 0;
				// Posts one update per buffer read, since progressBar may only be touched on the
				// main thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressBar.setProgress(progress);
					}
				});
			}
			// The streams are closed before the installer is launched, so the file is complete
			// when it opens.
			out.close();
			in.close();
			handler.post(new Runnable() {
				@Override
				public void run() {
					downloadDialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					// NEW_TASK is added because context may not be an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			});
		} catch (final Exception e) {
			e.printStackTrace();
			handler.post(new Runnable() {
				@Override
				public void run() {
					downloadDialog.dismiss();
					Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
					goOn();
				}
			});
		}
	}
}
