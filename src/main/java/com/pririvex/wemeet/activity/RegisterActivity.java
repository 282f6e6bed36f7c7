/*
 * Runs a phone verification screen in one of two modes, chosen by the "type" intent extra: "reg"
 * for registration and "get" for password recovery. The mode sets the title, whether the policy
 * row shows, the analytics paths, the "handle" sent with the code request and which preference key
 * stores the number. Requesting a code checks the number and the network, locks the button behind
 * a 60-second countdown, saves the number to the "logmessage" preferences and posts getRedeem. The
 * next step checks the number, the code and (in "reg") the policy box, then posts checkRedeem. A
 * good reply opens a child screen for a result, and onActivityResult closes this screen when a
 * static flag on another activity is set.
 */
package com.pririvex.wemeet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class RegisterActivity extends Activity implements View.OnClickListener {
	private EditText phoneNumEt, veriCodeEt;
	private Button nextBtn, policyBtn, getVerificationCodeBtn;
	private CheckBox wifiPolicyCb;
	private TextView titleTv;
	/**
	 * Preferences file "logmessage", using keys "phonenum2" (registration number), "phonenum6"
	 * (recovery number) and "phonenum" (set after a successful registration check).
	 */
	private SharedPreferences logMessage;
	/**
	 * Replaced by a new 60-second timer on each code request; onResume and server error replies
	 * cancel whichever instance is current.
	 */
	private MyCount mCount;
	private LinearLayout myloading;
	protected static final String TAG = "LongBao";
	/**
	 * type is "reg" or "get"; handle becomes "register" or "repwd" and is posted with getRedeem;
	 * code receives the server's "redeem_code" after a status-200 reply.
	 */
	private String type, handle, phoneNum, phoneNum2, phoneNum6, code;
	private Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// 设置传过来的参数：reg：注册；get：忘记密码
		type = getIntent().getStringExtra("type");
		initialView();
		initialData();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		// tracker is first assigned here, so the click handlers that send events rely on onStart
		// having run before any click.
		tracker = EasyTracker.getTracker();
		if (type.equals("reg")) {
			tracker.sendView("AndroidV1.1.1/setting/enter/register/index/");
		} else if (type.equals("get")) {
			tracker.sendView("AndroidV1.1.1/setting/enter/password/index");

		}
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	public void initialView() {
		Button returnBtn = (Button) findViewById(R.id.btn_header_left);
		returnBtn.setVisibility(View.VISIBLE);
		returnBtn.setOnClickListener(this);
		// A timer exists from creation so that onResume can call onFinish and cancel on it before
		// any code has been requested.
		mCount = new MyCount(60000, 1000);
		titleTv = (TextView) findViewById(R.id.tv_header_title);
		phoneNumEt = (EditText) findViewById(R.id.et_register_phonenum);
		logMessage = getSharedPreferences("logmessage", MODE_PRIVATE);
		// 手机号
		phoneNum2 = logMessage.getString("phonenum2", null);
		veriCodeEt = (EditText) findViewById(R.id.et_register_verification_code);
		getVerificationCodeBtn = (Button) findViewById(R.id.btn_register_get_verification_code);
		getVerificationCodeBtn.setOnClickListener(this);
		policyBtn = (Button) findViewById(R.id.btn_register_new_connect_use_policy);
		policyBtn.setOnClickListener(this);
		wifiPolicyCb = (CheckBox) findViewById(R.id.cb_register_new_connect_accept);
		nextBtn = (Button) findViewById(R.id.btn_register_next_step);
		nextBtn.setOnClickListener(this);
		myloading = (LinearLayout) findViewById(R.id.ll_loading);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl_register_new_connect_accept);
		// The policy row shows only when registering; INVISIBLE in recovery mode still keeps its
		// layout space.
		if (type.equals("reg")) {
			layout.setVisibility(View.VISIBLE);
		} else if (type.equals("get")) {
			layout.setVisibility(View.INVISIBLE);
		}
	}

	public void initialData() {
		if (type.equals("reg")) {
			titleTv.setText(getResources().getString(R.string.new_reg));
			if (phoneNum2 != null) {
				phoneNumEt.setText(phoneNum2);
			}
		} else if (type.equals("get")) {
			titleTv.setText(getResources().getString(
					R.string.setting_forget_password));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_header_left:
			if (type.equals("reg")) {
				tracker.sendEvent(
						"AndroidV1.1.1/setting/enter/register/back",
						"setting_enter_register_back",
						"setting_enter_register_back", null);
			} else if (type.equals("get")) {
				tracker.sendEvent(
						"AndroidV1.1.1/setting/enter/password/back",
						"setting_enter_password_back",
						"setting_enter_password_back", null);
			}
			// Back closes the screen and then applies the slide-out animation for the exit.
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
			break;
		case R.id.btn_register_new_connect_use_policy:
			if (type.equals("reg")) {
				tracker.sendEvent(
						"AndroidV1.1.1/setting/enter/register/clause",
						"setting_enter_register_clause",
						"setting_enter_register_clause", null);
			}
			Intent useProtocalIntent = new Intent(RegisterActivity.this,
					UsePolicyActivity.class);
			startActivity(useProtocalIntent);
			overridePendingTransition(R.anim.left_in, R.anim.left_out);
			break;
		case R.id.btn_register_get_verification_code:
			if (type.equals("reg")) {
				tracker.sendEvent(
						"AndroidV1.1.1/setting/enter/register/code",
						"setting_enter_register_code",
						"setting_enter_register_code", null);
			} else if (type.equals("get")) {
				tracker.sendEvent(
						"AndroidV1.1.1/setting/enter/password/code",
						"setting_enter_password_code",
						"setting_enter_password_code", null);
			}

			// A blank field returns before the format check, so the user gets the "please input"
			// message rather than the "wrong number" one.
			String phoneTemp = phoneNumEt.getText().toString();
			if (phoneTemp.length() == 0) {
				Toast.makeText(RegisterActivity.this,
						getResources().getString(R.string.please_input_phonenumber), Toast.LENGTH_SHORT).show();
				phoneNumEt.requestFocus();
				return;
			}
			// A number passes only if it is exactly 11 characters long and starts with 13, 145,
			// 147, 15 or 18. For example "13812345678" passes, "14612345678" fails because it
			// starts with 14 but not 145 or 147, and the 10-character "1381234567" fails on
			// length.
			if (phoneTemp.length() != 11
					|| (!phoneTemp.startsWith("13")
							& !phoneTemp.startsWith("147")
							& !phoneTemp.startsWith("145")
							& !phoneTemp.startsWith("15") & !phoneTemp
								.startsWith("18"))) {
				Toast.makeText(RegisterActivity.this,
						getResources().getString(R.string.phonenumber_wrong_please_angin), Toast.LENGTH_SHORT)
						.show();
				phoneNumEt.setText("");
				phoneNumEt.requestFocus();
			} else {
				// Connectivity is checked only before sending; when there is no active network,
				// only a toast shows and the button stays enabled.
				boolean netWorkStatus = getNetWorkStatus();
				if(!netWorkStatus){
					Toast.makeText(RegisterActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
				}else{

				// 60000 ms total with 1000 ms ticks, so the button label counts down in whole
				// seconds and the button unlocks in onFinish.
				mCount = new MyCount(60000, 1000);
				getVerificationCodeBtn.setEnabled(false);
				if (type.equals("get")) {
					phoneNum6 = phoneNumEt.getText().toString();
					// The number is saved before the request goes out, under the key that matches
					// the mode, and handle is set before getVecode reads it.
					logMessage.edit().putString("phonenum6", phoneNum6).commit();
					mCount.start();
					handle = "repwd";
					getVecode();
				} else if (type.equals("reg")) {
					phoneNum2 = phoneNumEt.getText().toString();
					logMessage.edit().putString("phonenum2", phoneNum2).commit();
					handle = "register";
					mCount.start();
					getVecode();
				}
			}
			}
			break;
		case R.id.btn_register_next_step:
			if (type.equals("reg")) {
				tracker.sendEvent(
						"AndroidV1.1.1/setting/enter/register/next",
						"setting_enter_register_next",
						"setting_enter_register_next", null);
			} else if (type.equals("get")) {
				tracker.sendEvent(
						"AndroidV1.1.1/setting/enter/password/next",
						"setting_enter_password_next",
						"setting_enter_password_next", null);
			}
			 // Same number rules as the code request, but here an invalid number returns at once,
			 // so the code and policy checks do not run.
			 String phoneTemp2 = phoneNumEt.getText().toString();
			if (phoneTemp2.length() == 0) {
				Toast.makeText(RegisterActivity.this, getResources().getString(R.string.please_input_phonenumber),
						Toast.LENGTH_SHORT).show();
				phoneNumEt.requestFocus();
				return;
			}
			if (phoneTemp2.length() != 11
					|| (!phoneTemp2.startsWith("13")
							& !phoneTemp2.startsWith("147")
							& !phoneTemp2.startsWith("145")
							& !phoneTemp2.startsWith("15") & !phoneTemp2
								.startsWith("18"))) {
				Toast.makeText(RegisterActivity.this,
						getResources().getString(R.string.phonenumber_wrong_please_angin),
						Toast.LENGTH_SHORT).show();
				phoneNumEt.setText("");
				phoneNumEt.requestFocus();
				return;
			}
			// The code must be exactly 6 characters long; its content is not checked locally and
			// is sent as typed, trimmed, to the server.
			if (veriCodeEt.getText().length() == 0) {
				Toast.makeText(RegisterActivity.this, getResources().getString(R.string.wifi_input_verification_code),
						Toast.LENGTH_SHORT).show();
				veriCodeEt.requestFocus();
			} else if (veriCodeEt.getText().length() != 6) {
				Toast.makeText(RegisterActivity.this, getResources().getString(R.string.code_wrong_please_again),
						Toast.LENGTH_SHORT).show();
				veriCodeEt.setText("");
				veriCodeEt.requestFocus();
			} else if (type.equals("reg") && !wifiPolicyCb.isChecked()) {
				Toast.makeText(RegisterActivity.this, getResources().getString(R.string.wifi_connect_policy_unaccept),
						Toast.LENGTH_SHORT).show();
			} else {
				// The loading overlay and the disabled Next button stay in place until codeCheck's
				// failure handler, or a non-empty success reply, restores them.
				myloading.setVisibility(View.VISIBLE);
				nextBtn.setEnabled(false);
				codeCheck();
			}
			break;

		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		// Each time the screen comes back to the front, for example after the policy page, the
		// typed code is cleared, and calling onFinish directly restores the button label and
		// enables it. cancel then stops any pending ticks, so a new code must be requested.
		veriCodeEt.setText("");
		mCount.onFinish();
		mCount.cancel();
		super.onResume();
	}

	/**
	 * Drives the get-code button: each tick appends the whole seconds left, for example 42500 ms
	 * shows the label followed by "(42)", and finishing restores the plain label and enables the
	 * button.
	 */
	class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			getVerificationCodeBtn.setText(getResources().getString(
					R.string.setting_get_verification_code));
			getVerificationCodeBtn.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			getVerificationCodeBtn.setText(getResources().getString(
					R.string.setting_get_verification_code)
					+ "(" + millisUntilFinished / 1000 + ")");

		}
	}

	/**
	 * Posts a multipart form with the trimmed phone number, the trimmed code and action
	 * "checkRedeem". The JSON "code" field decides the result: 1 opens the next screen for the
	 * current mode, 0 resets the countdown and reports a wrong code, and any other value only
	 * hides the loading overlay and enables the get-code button.
	 */
	public void codeCheck() {
		try {
			MultipartEntity multipartEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			multipartEntity.addPart("phonenumber", new StringBody(phoneNumEt
					.getText().toString().trim(), Charset.forName("UTF-8")));
			multipartEntity.addPart("code_number", new StringBody(veriCodeEt
					.getText().toString().trim(), Charset.forName("UTF-8")));
			multipartEntity.addPart("action", new StringBody("checkRedeem",
					Charset.forName("UTF-8")));
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(this, "https://api.service.example/apis/user/wemeet", multipartEntity, null,
					new AsyncHttpResponseHandler() {

						@Override
						public void onFailure(Throwable arg0) {
							// On a transport failure the overlay is hidden and Next is enabled
							// again so the user can retry.
							myloading.setVisibility(View.GONE);
							nextBtn.setEnabled(true);
							super.onFailure(arg0);
						}

						@Override
						public void onSuccess(String response) {
							Log.v(TAG, "response-->:" + response);
							// The overlay is hidden and the get-code button enabled only for a
							// non-empty body.
							if (!TextUtils.isEmpty(response)) {
								myloading.setVisibility(View.GONE);
								getVerificationCodeBtn.setEnabled(true);
								try {
									JSONObject jsonObject = new JSONObject(
											response);
									int returnCode = jsonObject.getInt("code");
									// Registration: the number is stored again under "phonenum2"
									// and also under "phonenum", then DetailsActivity is started
									// with request code 1, which onActivityResult checks.
									if (returnCode == 1) {
										if (type.equals("reg")) {
											nextBtn.setEnabled(true);
											logMessage.edit()
													.putString("phonenum2",
															phoneNum2).commit();
											phoneNum = phoneNum2;
											logMessage.edit()
													.putString("phonenum",
															phoneNum).commit();
											Intent detailIntent = new Intent(
													RegisterActivity.this,
													DetailsActivity.class);

											startActivityForResult(
													detailIntent, 1);
											overridePendingTransition(
													R.anim.left_in,
													R.anim.left_out);
										} else if (("get").equals(type)) {
											// Recovery: the number is stored under "phonenum6" and
											// ChangePasswordActivity is started with request code
											// 2.
											nextBtn.setEnabled(true);
											logMessage.edit()
													.putString("phonenum6",
															phoneNum6).commit();
											phoneNum = phoneNum6;
											Intent changePassWordIntent = new Intent(
													RegisterActivity.this,
													ChangePasswordActivity.class);
											startActivityForResult(
													changePassWordIntent, 2);
										}
									} else if (returnCode == 0) {
										// A wrong code also stops the countdown and unlocks the
										// get-code button, so a fresh code can be requested at
										// once.
										nextBtn.setEnabled(true);
										mCount.cancel();
										getVerificationCodeBtn
												.setText(getResources()
														.getString(
																R.string.setting_get_verification_code));
										getVerificationCodeBtn.setEnabled(true);
										Toast.makeText(
												RegisterActivity.this,
												getResources().getString(
														R.string.code_error),
												Toast.LENGTH_SHORT).show();

									}
								} catch (JSONException e) {
									// Malformed JSON or a missing "code" key is only printed, and
									// Next stays disabled in that case.
									e.printStackTrace();
								}
							}
						}
					});
		} catch (Exception e) {
			// Failures while building the form are printed and no request is sent; the caller has
			// already shown the overlay and disabled Next.
			e.printStackTrace();
		}
	}

	// 获取验证码（注册或找回密码）
	public void getVecode() {
		// Posts the trimmed phone number, handle and action "getRedeem". The JSON "status" field
		// decides the result: 200 confirms the code was sent, while 500 and 503 cancel the
		// countdown, unlock the button and show the R.string.user_registered or
		// R.string.user_unregistered message.
		try {
			MultipartEntity multipartEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			multipartEntity.addPart("phonenumber", new StringBody(phoneNumEt
					.getText().toString().trim(), Charset.forName("UTF-8")));
			multipartEntity.addPart("handle", new StringBody(handle, Charset
					.forName("UTF-8")));
			multipartEntity.addPart("action", new StringBody("getRedeem",
					Charset.forName("UTF-8")));
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(this, "https://api.service.example/apis/user/wemeet", multipartEntity, null, new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(Throwable arg0) {
					// On a transport failure nothing is reset, so the get-code button stays locked
					// until the countdown finishes.
					super.onFailure(arg0);
				}

				@Override
				public void onSuccess(String response) {
					// the response carries the verification code, so it is not logged
					Log.v(TAG, "getRedeem response received");
					if (!TextUtils.isEmpty(response)) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							int returncode = jsonObject.getInt("status");
							// The number is saved again under the mode's key and mirrored into
							// phoneNum before the toast asks the user to check their messages.
							if (returncode == 200) {
								if (type.equals("reg")) {
									logMessage.edit()
											.putString("phonenum2", phoneNum2)
											.commit();
									phoneNum = phoneNum2;
								} else if (("get").equals(type)) {
									logMessage.edit()
											.putString("phonenum6", phoneNum6)
											.commit();
									phoneNum = phoneNum6;
								}
								code = jsonObject.getString("redeem_code");
								Toast.makeText(
										RegisterActivity.this,
										getResources().getString(
												R.string.wifi_check_your_message),
										Toast.LENGTH_SHORT).show();
							} else if (returncode == 500) {
								// Status 500 shows the user_registered message and restores the
								// button immediately instead of waiting out the countdown.
								mCount.cancel();
								getVerificationCodeBtn.setText(getResources()
										.getString(
												R.string.setting_get_verification_code));
								getVerificationCodeBtn.setEnabled(true);
								Toast.makeText(
										RegisterActivity.this,
										getResources().getString(
												R.string.user_registered),
										Toast.LENGTH_SHORT).show();
							} else if (returncode == 503) {
								// Status 503 does the same reset but shows the user_unregistered
								// message.
								mCount.cancel();
								getVerificationCodeBtn.setText(getResources()
										.getString(
												R.string.setting_get_verification_code));
								getVerificationCodeBtn.setEnabled(true);
								Toast.makeText(
										RegisterActivity.this,
										getResources().getString(
												R.string.user_unregistered),
										Toast.LENGTH_SHORT).show();
							}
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
	 * Returns the "status" field as a string. The result is null for an empty response, for
	 * unparsable JSON and for a missing key, because getString throws and the catch leaves the
	 * initial null.
	 */
	protected String getReturnStatus(String response) {
		String returnCode = null;
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				returnCode = jsonObject.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return returnCode;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode and data are not read; the decision comes from static flags. Request 1 closes
		// this screen only when SettingActivity.isFinished is true.
		if (requestCode == 1) {
			if (SettingActivity.isFinished) {
				finish();
			}
		}
		if (requestCode == 2) {
			if (ChangePasswordActivity.isPasswordModified) {
				// The flag is reset before finishing so that a later password change starts from
				// false.
				ChangePasswordActivity.isPasswordModified = false;
				finish();
			}
		}
	}

	/**
	 * Returns false when there is no active network at all; otherwise it returns that network's
	 * isAvailable value.
	 */
	private boolean getNetWorkStatus() {
		boolean netSataus = false;
		ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		cwjManager.getActiveNetworkInfo();
		if (cwjManager.getActiveNetworkInfo() != null) {
			netSataus = cwjManager.getActiveNetworkInfo().isAvailable();
		}
		return netSataus;
	}
}
