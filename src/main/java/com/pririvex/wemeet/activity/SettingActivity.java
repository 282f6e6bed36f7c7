/*
 * Runs the settings screen. It reads the stored login profile from the "logmessage" preferences to
 * show the nickname and the exit button, and sends each row tap to another screen, guarded by
 * static flags that onResume turns back on. A version check fetches a JSON list of app versions,
 * packs the version strings into longs with loadClientVersion and compares them to the installed
 * build. Logging out clears the stored profile keys after a confirmation dialog. Page views and
 * taps are reported through EasyTracker.
 */
package com.pririvex.wemeet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.model.AppVersion;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置中心界面
 * 
 */
public class SettingActivity extends Activity implements View.OnClickListener {
	// 防止重复点击的按钮标记
	static Boolean versionUpgradeClickFlag = true;

	/**
	 * Each static click flag is true while its row may be tapped; a handler sets it false on tap,
	 * and onResume turns them all back on, so a row opens at most one screen until this activity
	 * is shown again.
	 */
	static Boolean weiboClickFlag = true;
	
	static Boolean loginClickFlag = true;
	
	static Boolean pririvexCardClickFlag = true;
	
	static Boolean codeToolClickFlag = true;
	
	static Boolean feedbackClickFlag = true;
	
	static Boolean helpClickFlag = true;
	
	static Boolean helpTextClickFlag = true;
	
	static Boolean aboutClickFlag = true;
	
	static Boolean exitClickFlag = true;
	
	// 标记是否需要更新
	boolean needUpdateFlag = false;

	boolean isGotOutPuts = false;

	boolean isneedUpGrade = false;

	boolean isCardFirst = true;

	// 返回按钮
	Button backBtn;

	/**
	 * Server's latest version packed by loadClientVersion; stays 0 until a response holds an entry
	 * with the matching app name, and keeps its last value across later checks.
	 */
	long LatestVersion;
	long AllowedVersion;

	// 昵称显示
	TextView nickNameTv;

	Button exitBtn;

	private String point;
	// 手机屏幕宽度
	private int width;
	// 更新管理
	private UpdateManager mUpdateManager;
	// 最新版本名称
	public static String latestVersionName;
	/**
	 * Set from each entry of the version response in turn, so after the loop it holds the name of
	 * the last entry.
	 */
	public static String appName;
	public static String app_update_url;

	// 界面跳转标识
	public static boolean isFinished =false;

	private String nickname;
	private long SuggestedVersion;

	String result_App_InfoString;

	/**
	 * Preferences file holding the logged-in profile; a non-null "nickname" is treated as logged
	 * in.
	 */
	private SharedPreferences logMessage;
	String phoneNum;

	private Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载主页面布局


		setContentView(R.layout.activity_setting);
		// 初始化升级管理对象
		mUpdateManager = new UpdateManager(this, null);
		// Must run before initialData, which writes into nickNameTv and exitBtn that this call
		// looks up.
		initialView();
		// 初始化登录信息
		initialData();

		logMessage = this.getSharedPreferences(
				"logmessage", MODE_PRIVATE);


	}


	/**
	 * 开始统计页面访问
	 */
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		// The tracker is only assigned here, and onClick uses it, so clicks rely on onStart having
		// run first.
		tracker = EasyTracker.getTracker();
		tracker.sendView("AndroidV1.1.1/setting/index");
	}


	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}


	/**
	 * 读取登录信息
	 */
	public void initialData() {


		logMessage = this.getSharedPreferences(
				"logmessage", MODE_PRIVATE);

		nickname = logMessage.getString("nickname", null);
		phoneNum = logMessage.getString("phonenum1", null);
		// Logged in: show the nickname and offer the exit button; logged out: hide it and keep the
		// layout's default text.
		if (nickname != null) {
			nickNameTv.setText(nickname);
			exitBtn.setVisibility(View.VISIBLE);
		} else {
			exitBtn.setVisibility(View.GONE);
		}
	}



	/**
	 * Activity从后台重新回到前台时被调用
	 */
	@Override
	protected void onResume() {

		// Re-enables every row when the user comes back, since most click handlers leave their
		// flag false after opening another screen.
		loginClickFlag = true;
		
		pririvexCardClickFlag = true;
		
		codeToolClickFlag = true;
		
		feedbackClickFlag = true;
		
		helpClickFlag = true;
		
		helpTextClickFlag = true;
		
		aboutClickFlag = true;
		
		weiboClickFlag = true;
		
		versionUpgradeClickFlag = true;

		exitClickFlag = true;

		logMessage.getString("myuuid", null);
		logMessage.getString("moods", null);

		// The preferences are read again here so that a login or logout done in another screen
		// shows on return.
		logMessage = this.getSharedPreferences(
				"logmessage", MODE_PRIVATE);

		nickname = logMessage.getString("nickname", null);
		phoneNum = logMessage.getString("phonenum1", null);
		if (nickname != null) {
			nickNameTv.setText(nickname);
			exitBtn.setVisibility(View.VISIBLE);
		} else {
			exitBtn.setVisibility(View.GONE);
		}
		super.onResume();
	}


	/**
	 * 初始化界面控件
	 */
	public void initialView() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Screen width in pixels, kept only to pass to the update manager when a newer version is
		// found.
		width = dm.widthPixels;

		/**
		 * 返回按钮
		 */
		Button backBtn = (Button) findViewById(R.id.btn_header_left);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);

		/**
		 * 标题
		 */
		TextView tvTitle = (TextView) findViewById(R.id.tv_header_title);
		tvTitle.setText(getResources().getString(R.string.setting));

		/**
		 * 设置反馈
		 */

		RelativeLayout rlFeedBack = (RelativeLayout) findViewById(R.id.ll_setting_feed_back);
		rlFeedBack.setOnClickListener(this);

		/**
		 * 版本升级
		 */
		RelativeLayout rlVersionUpgrade = (RelativeLayout) findViewById(R.id.ll_setting_version_upgrade);
		rlVersionUpgrade.setOnClickListener(this);

		/**
		 * 关于我们
		 */
		RelativeLayout rlAboutUs = (RelativeLayout) findViewById(R.id.ll_setting_about_us);
		rlAboutUs.setOnClickListener(this);

		/**
		 * 登录
		 */
		RelativeLayout rlLogIn = (RelativeLayout) findViewById(R.id.ll_setting_login);
		rlLogIn.setOnClickListener(this);
		nickNameTv = (TextView) findViewById(R.id.tv_setting_login);

		/**
		 * 帮助
		 */
		RelativeLayout rlHelp = (RelativeLayout) findViewById(R.id.ll_setting_help);
		rlHelp.setOnClickListener(this);

		/**
		 * 帮助信息
		 */
		RelativeLayout rlHelpInformation = (RelativeLayout) findViewById(R.id.ll_setting_help_informations);
		rlHelpInformation.setOnClickListener(this);

		/**
		 * 退出
		 */
		exitBtn = (Button) findViewById(R.id.btn_setting_exit);
		exitBtn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// 设置中心-登录
		case R.id.ll_setting_login:
			if(loginClickFlag){
				tracker.sendEvent("AndroidV1.1.1/setting/enter", "setting_enter", "setting_enter", null);
				loginClickFlag =false;
				// The row text equals the login/register string only when no nickname was set, so
				// this choice works as the logged-in test.
				if (!nickNameTv.getText().equals(getResources().getString(R.string.setting_login_reg))) {
					Intent intent = new Intent(this, MyInfoActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.setClass(this, LoginActivity.class);
					// Request code 0; onActivityResult closes this screen if the login screen
					// comes back cancelled after a login was stored.
					startActivityForResult(intent, 0);
					overridePendingTransition(R.anim.left_in, R.anim.left_out);
				}
			}
			break;

		// 设置中心-版本升级
		case R.id.ll_setting_version_upgrade:
			if(versionUpgradeClickFlag){
				versionUpgradeClickFlag=false;
				if (getNetWorkStatus() == false) {
					Toast.makeText(SettingActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
					// With no network the flag is restored at once so the row can be tapped again.
					versionUpgradeClickFlag=true;
				}else{
					tracker.sendEvent("AndroidV1.1.1/setting/updates", "setting_updates", "setting_updates", null);
					settingVersionUpgrade();
					// The flag comes back right after the request is sent, not when the response
					// arrives, so it only blocks taps during this synchronous block.
					versionUpgradeClickFlag=true;
				}
			}
			break;
		// 设置中心-帮助信息
		case R.id.ll_setting_help_informations:
			if(helpTextClickFlag){
				helpTextClickFlag =false;
				Intent intent = new Intent(this, HelpInformationActivity.class);
				startActivity(intent);
			}
			break;
		// 设置中心-反馈信息
		case R.id.ll_setting_feed_back:
			if(feedbackClickFlag){
				tracker.sendEvent("AndroidV1.1.1/setting/feedback", "setting_feedback", "setting_feedback", null);
				Intent intent = new Intent(this, FeedbackActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.left_in, R.anim.left_out);
			}
			break;
		// 设置中心-帮助
		case R.id.ll_setting_help:

			if(helpClickFlag){
				tracker.sendEvent("AndroidV1.1.1/setting/help", "setting_help", "setting_help", null);
				helpClickFlag =false;
				Intent intent = new Intent(this, HelpActivity.class);
				startActivity(intent);
			}
			break;
		// 设置中心-关于我们
		case R.id.ll_setting_about_us:
			tracker.sendEvent("AndroidV1.1.1/setting/about", "setting_about", "setting_about", null);
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.left_in, R.anim.left_out);
			break;
		// 设置中心-退出
		case R.id.btn_setting_exit:
			if(exitClickFlag){
				tracker.sendEvent("AndroidV1.1.1/setting/quit", "setting_quit", "setting_quit", null);
				exitClickFlag=false;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("提示");
				builder.setMessage("您确定要退出吗？");

				builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int i) {
								dialogInterface.dismiss();
								// Each key is written as null and committed on its own; together
								// these clear the profile that initialData and onResume read back.
								logMessage.edit().putString("nickname", null).commit();
								logMessage.edit().putString("myuuid", null).commit();
								logMessage.edit().putString("moods", null).commit();
								logMessage.edit().putString("birthday", null).commit();
								logMessage.edit().putString("tags", null).commit();
								logMessage.edit().putString("sex", null).commit();
								logMessage.edit().putString("photo", null).commit();
								logMessage.edit().putString("phonenum", null).commit();
								logMessage.edit().putString("phonenum2", null).commit();
								logMessage.edit().putString("phonenum4", null).commit();
								logMessage.edit().putString("phonenum6", null).commit();
								nickNameTv.setText("登录/注册");
								exitBtn.setVisibility(View.GONE);
								// All three dialog exits (confirm, cancel button, back-press
								// cancel) set the flag true again so the exit button works next
								// time.
								exitClickFlag=true;

							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int i) {
								dialogInterface.dismiss();
								exitClickFlag=true;
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						exitClickFlag=true;

					}
				});
				AlertDialog ad = builder.create();
				ad.show();
			}
			break;
		case R.id.btn_header_left:
			tracker.sendEvent("AndroidV1.1.1/setting/back", "setting_", "setting_", null);
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
			break;
		default:
			break;
		}

	}

	/**
	 * 获取当前版本Long类型
	 * 
	 */
	public Long getVersionLong() {
		// Packs the installed version name so it can be compared with LatestVersion as plain
		// numbers.
		return loadClientVersion(getVersionName());
	}

	/**
	 * 获取当前版本String类型
	 * 
	 */
	public String getVersionName() {

		String versionName = null;

		try {

			PackageManager pm = getPackageManager();
			// Flag 0 asks only for basic package info, which includes versionName; on any failure
			// the method returns null.
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);

			versionName = pi.versionName;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return versionName;
	}

	/**
	 * 版本号解析成数字
	 * 
	 */

	public final long loadClientVersion(String serverVersionString) {

		// Splits on literal dots; each part must parse as a long, or Long.parseLong throws
		// NumberFormatException.
		String[] splited = serverVersionString.split("\\.");

		long version = 0L; // 用于保存最终版本号

		// Parts fill 16-bit slots from bit 48 down: "1.1.1" gives 2^48 + 2^32 + 2^16 =
		// 281479271743488, and "1.2" beats "1.1.9" because its second slot is larger; missing
		// parts count as 0.
		for (int i = 0; i < splited.length; i++) {
			// 每一段占16位，第一段在最高位
			version += Long.parseLong(splited[i]) << (3 - i) * 16;
		}
		return version;
	}

	/**
	 * 检查新版本
	 */

	public void settingVersionUpgrade() {

		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		String urlStr = "https://api.example/apis/version?alias=wemeet";
		asyncHttpClient.get(urlStr, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String result_Location_InfoString) {
				// An empty body, a JSON parse error or a missing or empty "version" array all end
				// here with no dialog shown; a failed request also shows nothing, since only
				// onSuccess is overridden.
				if (!TextUtils.isEmpty(result_Location_InfoString)) {
					JSONObject jsonObject;
					JSONArray jsonArray = null;
					try {
						jsonObject = new JSONObject(result_Location_InfoString);
						if (jsonObject.has("version")) {
							jsonArray = jsonObject.getJSONArray("version");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (jsonArray != null && jsonArray.length() > 0) {
						Gson gson = new Gson();
						// Gson maps the JSON array onto AppVersion objects through the TypeToken,
						// which keeps the generic LinkedList element type.
						LinkedList<AppVersion> versionList = gson
								.fromJson(
										jsonArray.toString(),
										new TypeToken<LinkedList<AppVersion>>() {
										}.getType());
						for (int i = 0; i < versionList.size(); i++) {
							Log.v("devtag",""+versionList.get(i));
							AppVersion appVersion = versionList.get(i);
							appName = appVersion.getApp_name();
							// Only the entry with this exact app name sets the latest version and
							// download URL; if several match, the last one wins.
							if (appVersion.getApp_name().equals("微觅")) {
								latestVersionName = appVersion.getApp_version();

								LatestVersion = loadClientVersion(appVersion
										.getApp_version());
								app_update_url = appVersion.getApp_update_url();
							}
							Log.v("tag", "" + appVersion.getApp_version());

						}
						// A strictly greater packed number means the server has a newer build;
						// equal versions fall to the up-to-date dialog.
						if (LatestVersion > getVersionLong()) {
							needUpdateFlag = true;
						}
						if (needUpdateFlag) {
							// needUpdateFlag is never cleared, so after one positive result every
							// later check takes this branch.
							mUpdateManager.checkUpdateInfo(width);
						} else {
							// 提醒对话框
							AlertDialog.Builder builder = new AlertDialog.Builder(
									SettingActivity.this);
							builder.setMessage("您安装的版本已经是最新的版本。");
							// Not cancelable, so the notice closes only through its confirm
							// button.
							builder.setCancelable(false);
							builder.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							builder.create().show();
						}
					}
				}
			}

		});
	}

	/**
	 * 获取当前网络状态
	 */
	private boolean getNetWorkStatus() {
		boolean netSataus = false;
		ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		cwjManager.getActiveNetworkInfo();
		// No active network means false; otherwise the result is the active network's isAvailable
		// value.
		if (cwjManager.getActiveNetworkInfo() != null) {
			netSataus = cwjManager.getActiveNetworkInfo().isAvailable();
		}
		return netSataus;
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a cancelled result is handled: the static isFinished flag or a stored non-empty
		// "myuuid" (a login was saved) closes this screen too.
		if (resultCode == RESULT_CANCELED) {
			if(isFinished){
				finish();
			}
			String myuuid = logMessage.getString("myuuid", "");
			if (myuuid.length() > 0) {
				finish();
			}
		}
	}

}
