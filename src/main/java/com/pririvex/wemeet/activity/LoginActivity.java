/*
 * Signs a user in with a phone number and password, and routes to registration, invitation or
 * SMS-dialog screens. logProcess validates the input in a fixed order and, only when every check
 * passes and no login is in flight, shows the loading view and posts a multipart form through
 * AsyncHttpClient. The response handler clears the in-flight flag, and on a success code saves the
 * returned user profile fields to the "logmessage" preferences, marks MainActivity for refresh and
 * opens MyInfoActivity. Results from the SMS dialog choose between password recovery and SMS
 * login; page views and button taps are sent to Google Analytics through EasyTracker.
 */
package com.pririvex.wemeet.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pririvex.wemeet.R;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	private EditText loginNameEt;
	private EditText loginPwdEt;
	private Button loginBtn;
	private Tracker tracker;
	private LinearLayout loading;
	/**
	 * Request code for the SMS dialog, kept apart from request code 1, which registration and
	 * invitation use.
	 */
	private static final int CODE_REQUEST = 111;
	private static final String TAG = "LoginActivity";
	private SharedPreferences logMessage;
	/*
	 * 是否正在登录中
	 */
	private boolean isInLogin = false;
	/**
	 * Public static flag; onResume closes this activity when it is set.
	 */
	public static boolean isFinishLoginAct = false;

	public LoginActivity() {
		super();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is reset after finishing so the next LoginActivity that resumes is not closed
		// as well.
		if (isFinishLoginAct) {
			finish();
			isFinishLoginAct = false;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initialView();
		initialData();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop; tracker is assigned here and used by every click
		// handler.
		EasyTracker.getInstance().activityStart(this);
		tracker = EasyTracker.getTracker();
		tracker.sendView("AndroidV1.1.1/setting/enter/index");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	public void initialData() {
		// Private preferences file that a successful login fills with the user's profile.
		logMessage = getSharedPreferences("logmessage", MODE_PRIVATE);
	}

	public void initialView() {
		loginNameEt = (EditText) findViewById(R.id.et_login_name);
		loginPwdEt = (EditText) findViewById(R.id.et_login_password);
		loading = (LinearLayout) findViewById(R.id.ll_loading);
		Button backBtn = (Button) findViewById(R.id.btn_header_left);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		TextView titleTv = (TextView) findViewById(R.id.tv_header_title);
		titleTv.setText(this.getResources().getString(R.string.login));
		Button regBtn = (Button) findViewById(R.id.btn_login_reg);
		regBtn.setOnClickListener(this);
		Button getCodeBtn = (Button) findViewById(R.id.btn_get_code);
		getCodeBtn.setOnClickListener(this);
		loginBtn = (Button) findViewById(R.id.btn_login_login);
		loginBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login_reg:
			tracker.sendEvent("AndroidV1.1.1/setting/enter/register",
					"setting_enter_register", "setting_enter_register", null);
			// MainActivity.isNeedInviteCode picks the invitation screen over registration with
			// type "reg"; both use request code 1 so onActivityResult can close this screen
			// afterwards.
			if(MainActivity.isNeedInviteCode){
				new Intent(this, InvitationActivity.class);
				startActivityForResult(new Intent(this, InvitationActivity.class),
						1);
				overridePendingTransition(R.anim.left_in, R.anim.left_out);
				
			}else{
				Intent intent = new Intent(this, RegisterActivity.class);
				intent.putExtra("type", "reg");
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.left_in, R.anim.left_out);
			}
			break;
		case R.id.btn_login_login:
			tracker.sendEvent("AndroidV1.1.1/setting/enter/log_on",
					"setting_enter_log_on", "setting_enter_log_on", null);
			logProcess();
			break;
		case R.id.btn_get_code:
			Intent intent = new Intent(this, SmsDialogActivity.class);
			startActivityForResult(intent, CODE_REQUEST);
			// The zoom transition is applied only on SDK levels above DONUT.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
				overridePendingTransition(R.anim.zoomin_page, R.anim.zoomout_page);
			}
			break;
		case R.id.btn_header_left:
			tracker.sendEvent("AndroidV1.1.1/setting/enter/back",
					"setting_enter_back", "setting_enter_back", null);
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
			break;
		}
	}

	private void logProcess() {
		String phoneTemp = loginNameEt.getText().toString();
		// Checks run in order: empty name, phone format, empty password, password shorter than 6,
		// network, pending login; the first failing check shows its message and stops.
		if (phoneTemp.length() == 0) {
			Toast.makeText(this,
					this.getResources().getString(R.string.please_input_user),
					Toast.LENGTH_SHORT).show();
			loginNameEt.requestFocus();
		} else if (phoneTemp.length() != 11
				|| (!phoneTemp.startsWith("13")
						& !phoneTemp.startsWith("147")
						& !phoneTemp.startsWith("145")
						& !phoneTemp.startsWith("15") & !phoneTemp
							.startsWith("18"))) {
			// The number must be 11 characters and start with 13, 147, 145, 15 or 18. For example
			// 13912345678 passes, while 14612345678 starts with 14 but neither 147 nor 145, so it
			// is rejected and the field is cleared.
			Toast.makeText(
					this,
					this.getResources().getString(
							R.string.please_input_phonenumber),
					Toast.LENGTH_SHORT).show();
			loginNameEt.setText("");
			loginNameEt.requestFocus();
		} else if (loginPwdEt.getText().length() == 0) {
			Toast.makeText(LoginActivity.this, R.string.password_format_error,
					Toast.LENGTH_SHORT).show();
			loginNameEt.requestFocus();
		} else if (loginPwdEt.getText().length() < 6) {
			Toast.makeText(LoginActivity.this, R.string.password_format_error,
					Toast.LENGTH_SHORT).show();
			loginNameEt.requestFocus();
		} else if(!getNetWorkStatus()){
			Toast.makeText(LoginActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
		
		} else if (isInLogin) {
			// A tap while a request is pending is dropped silently.
			return;
		} else {
			loading.setVisibility(View.VISIBLE);
			// Set before the request so quick repeat taps hit the return above; both response
			// callbacks clear it.
			isInLogin = true;
			startLoginIntent();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from registration or invitation, this screen closes only when
		// SettingActivity.isFinished is true; the result code is not checked here.
		if (requestCode == 1 && SettingActivity.isFinished) {
			finish();
		}
		// The SMS dialog returns a "name" extra with one of two recognised values; recovery opens
		// RegisterActivity with type "get", the other opens SmsLoginActivity.
		if (requestCode == CODE_REQUEST && resultCode == Activity.RESULT_OK) {
			String name = data.getStringExtra("name");
			if (name.equals("找回密码")) {
				tracker.sendEvent("AndroidV1.1.1/setting/enter/forget",
						"setting_enter_forget", "setting_enter_forget", null);
				Intent intent = new Intent(this, RegisterActivity.class);
				intent.putExtra("type", "get");
				startActivity(intent);
				overridePendingTransition(R.anim.left_in, R.anim.left_out);
			} else if (name.equals("短信登录")) {
				Intent intent = new Intent(this, SmsLoginActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.left_in, R.anim.left_out);
			}
		}
	}

	/**
	 * Builds three UTF-8 text parts, the trimmed password and username plus action "login", and
	 * posts them. It returns 1 once the post is queued and 0 if building or posting threw; the
	 * outcome arrives later in the callbacks.
	 */
	private int startLoginIntent() {
		try {
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("password", new StringBody(loginPwdEt.getText()
					.toString().trim(), Charset.forName("UTF-8")));
			reqEntity.addPart("username", new StringBody(loginNameEt.getText()
					.toString().trim(), Charset.forName("UTF-8")));
			reqEntity.addPart("action", new StringBody("login", Charset
					.forName("UTF-8")));
			AsyncHttpClient client = new AsyncHttpClient();
				client.post(this, "https://open.api.example/apis/user/wemeet", reqEntity, null,
						new AsyncHttpResponseHandler() {
							@Override
							public void onFailure(Throwable error) {
								// Clears the flag and hides loading so the user can try again; no
								// message is shown for a failed request.
								isInLogin = false;
								loading.setVisibility(View.GONE);
								super.onFailure(error);
							}

							@Override
							public void onSuccess(String response) {
								isInLogin = false;
								loading.setVisibility(View.GONE);
								Log.v(TAG, "response-->:" + response);
								// An empty response only hides the loading view.
								if (!TextUtils.isEmpty(response)) {
									try {
										JSONObject jsonObject = new JSONObject(
												response);
										String code = jsonObject
												.getString("code");
										// Code "1" is success, "-1" shows not-registered and "-2"
										// shows wrong password; any other code, or a "1" without a
										// "User" key, leaves the screen as it is.
										if (code.equals("1")) {
											if (jsonObject.has("User")) {
												// The "User" value is parsed as a second JSON
												// object, and all nine fields are read before
												// anything is written, so a missing field throws
												// JSONException and no profile value is stored.
												String WemeetUser = jsonObject
														.getString("User");
												JSONObject userObject = new JSONObject(
														WemeetUser);
												String uuid = userObject
														.getString("uuid");
												String moods = userObject
														.getString("moods");
												String birthday = userObject
														.getString("birthday");
												String tags = userObject
														.getString("tags");
												String sex = userObject
														.getString("sex");
												String photo = userObject
														.getString("photo");
												String miniPhoto = userObject
														.getString("miniPhoto");
												String album = userObject
														.getString("album");
												String nickname = userObject
														.getString("nickname");
												// it is preparation to page
												// myinfo
												logMessage.edit()
														.putString("nickname",
																nickname)
														.commit();
												logMessage.edit()
														.putString("myuuid",
																uuid).commit();
												logMessage.edit()
														.putString("moods",
																moods).commit();
												logMessage.edit()
														.putString("birthday",
																birthday)
														.commit();
												logMessage.edit()
														.putString("tags", tags)
														.commit();
												logMessage.edit()
														.putString("sex", sex)
														.commit();
												logMessage.edit()
														.putString("photo",
																photo).commit();
												logMessage.edit()
														.putString("miniPhoto",
																miniPhoto)
														.commit();
												logMessage.edit()
														.putString("album",
																album).commit();
												logMessage
														.edit()
														.putString(
																"phonenum",
																loginNameEt.getText()
																		.toString())
														.commit();
												// The refresh flag is set before MyInfoActivity
												// opens, and finish removes the login screen from
												// the back stack.
												MainActivity.isNeedRefresh = true;
												Intent intent = new Intent(
														LoginActivity.this,
														MyInfoActivity.class);
												startActivity(intent);
												finish();
											}
										} else if (code.equals("-1")) {
											Toast.makeText(LoginActivity.this,
													R.string.user_not_registered,
													Toast.LENGTH_SHORT).show();
										} else if (code.equals("-2")) {
											Toast.makeText(LoginActivity.this,
													R.string.user_password_error,
													Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										// A malformed response is only logged; the loading view
										// was already hidden above.
										e.printStackTrace();
									}
								}
							}
						});
				return 1;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}
	
	  /**
	   * Returns true only when there is an active network and it reports itself available; with no
	   * active network the result stays false.
	   */
	  private boolean getNetWorkStatus() {
	        boolean netSataus = false;
	        ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);

	        cwjManager.getActiveNetworkInfo();
	        if (cwjManager.getActiveNetworkInfo() != null) {
	            netSataus = cwjManager.getActiveNetworkInfo().isAvailable();
	        }

	        return netSataus;
	    }
}
