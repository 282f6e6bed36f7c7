/*
 * Runs an SMS-code login: the user enters a phone number, requests a code, then submits the number
 * and code to a remote endpoint. On success the user profile is stored in shared preferences and
 * the profile screen opens. Requesting a code starts two clocks: a 30-second Timer that posts
 * CODE_TIME_OUT to myHandler, and a 60-second MyCount that disables the request button and shows
 * the seconds left. SmsHandlerTool is registered in onStart and unregistered in onStop, and it
 * reports codes to myHandler. A code that arrives while isNeedAutoLogin is still true opens a
 * dialog offering to log in with it directly.
 */
package com.pririvex.wemeet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.utils.SmsHandlerTool;

import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsLoginActivity extends Activity implements View.OnClickListener {

	private final static String TAG = "SmsLoginActivity";
	private EditText phoneNumInputEt, verificationCodeEt;
	private Button getVerCodeBtn, loginBtn;
	/**
	 * Preferences file "logmessage", written only after a successful login with the profile fields
	 * from the response.
	 */
	private SharedPreferences logMessage;
	private MyCount mCount;
	private LinearLayout loading;
	private SmsHandlerTool smsTool;
	/**
	 * Holds the Timer for the 30-second auto-login window; a new Timer replaces it on every code
	 * request.
	 */
	private Timer timer2SecondDelay;
	private TimerTask task2SecondDelay;
	/**
	 * Message id for the timeout; it shares myHandler's switch with SmsHandlerTool.CODE_SMS.
	 */
	private final static int CODE_TIME_OUT = 213;
	/**
	 * True from a code request until the CODE_TIME_OUT message arrives; it decides whether an
	 * incoming SMS code opens the auto-login dialog.
	 */
	private boolean isNeedAutoLogin = false;
	/**
	 * The number codeCheck sends. It is set on a code request and on a manual login, so the
	 * auto-login dialog submits the number the code was requested for.
	 */
	private String phoneTempStr = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms_login);
		// myHandler is an instance field initializer, so it already exists when the tool is built
		// here.
		smsTool = new SmsHandlerTool(SmsLoginActivity.this, myHandler);
		logMessage = getSharedPreferences("logmessage", MODE_PRIVATE);
		initialView();
	}
	
	/**
	 * Created while the Activity is constructed on the main thread, so the Timer's background
	 * message and the SMS results are handled on the UI thread and can show dialogs.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// verification code delivered by SmsHandlerTool
			case SmsHandlerTool.CODE_SMS:
				String verCode = (String) msg.obj;
				// Example: a code requested at 0s that arrives at 20s opens the dialog; one that
				// arrives at 35s, after the timeout message, is only logged.
				if (isNeedAutoLogin) {
					Log.v(TAG, "30s内 自动登录！");
					showAutoLoginDialog(verCode);
				} else {
					Log.v(TAG, "30s过了   超时了哦！");
				}

				break;
			case CODE_TIME_OUT:
				Log.v(TAG, "30s 超时了！");
				isNeedAutoLogin = false;
				break;
			}
		};
	};
	
	/**
	 * The dialog cannot be dismissed by back or an outside touch. "Login" submits the code from
	 * the SMS rather than the text field, and the number comes from phoneTempStr.
	 */
	private void showAutoLoginDialog(final String verCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("提示");
		builder.setMessage("是否直接登录");
		builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				codeCheck(verCode);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void initialView() {
		loading = (LinearLayout) findViewById(R.id.ll_loading);
		Button backBtn = (Button) findViewById(R.id.btn_header_left);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		TextView titleTv = (TextView) findViewById(R.id.tv_header_title);
		titleTv.setText(getResources().getString(R.string.sms_login));

		phoneNumInputEt = (EditText) findViewById(R.id.et_sms_input_phonenum);
		verificationCodeEt = (EditText) findViewById(R.id.et_sms_verification_code);
		getVerCodeBtn = (Button) findViewById(R.id.btn_sms_get_verification_code);
		loginBtn = (Button) findViewById(R.id.btn_sms_next_step);

		getVerCodeBtn.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String phoneTemp;
		switch (v.getId()) {
		case R.id.btn_sms_get_verification_code:
			// auto login is only offered for 30s after requesting a code
			isNeedAutoLogin = true;
			// Cancels the previous window first. Example: requests at 0s and 20s; without the
			// cancel, the first timer fires at 30s and ends the second window after only 10s.
			if (timer2SecondDelay != null) {
				timer2SecondDelay.cancel();
			}
			timer2SecondDelay = new Timer();
			task2SecondDelay = new TimerTask() {
				
				@Override
				public void run() {
					Message message = new Message();
					message.what = CODE_TIME_OUT;
					myHandler.sendMessage(message);
				}
			};
			timer2SecondDelay.schedule(task2SecondDelay, 30*1000);
			
			Log.v(TAG, "获取验证码");
			// A valid number is exactly 11 characters after trimming and starts with 13, 145, 147,
			// 15 or 18. Example: "13812345678" passes, while "17012345678" is rejected and the
			// field is cleared.
			phoneTemp = phoneNumInputEt.getText().toString().trim();
			if (phoneTemp.length() == 0) {
				Toast.makeText(this,
						getResources().getString(R.string.please_input_phonenumber), Toast.LENGTH_SHORT)
						.show();
				phoneNumInputEt.requestFocus();
			} else if ((phoneTemp.length() == 11)
					&& (phoneTemp.startsWith("13")
							|| phoneTemp.startsWith("147")
							|| phoneTemp.startsWith("145")
							|| phoneTemp.startsWith("15") || phoneTemp
								.startsWith("18"))) {
				if (!getNetWorkStatus()) {
					Toast.makeText(SmsLoginActivity.this,
							"网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
				} else {
					// Counts down 60 s in 1 s ticks. The button stays disabled until onFinish or a
					// getVecode failure restores it.
					mCount = new MyCount(60000, 1000);
					getVerCodeBtn.setEnabled(false);
					mCount.start();
					phoneTempStr = phoneTemp;
					getVecode(phoneTemp);
				}
			} else {
				Toast.makeText(this, getResources().getString(R.string.phonenumber_wrong_please_angin), Toast.LENGTH_SHORT)
						.show();
				phoneNumInputEt.setText("");
				phoneNumInputEt.requestFocus();
			}
			break;
		case R.id.btn_sms_next_step:
			Log.v(TAG, "登录");
			phoneTemp = phoneNumInputEt.getText().toString().trim();
			if (phoneTemp.length() == 0) {
				Toast.makeText(this,
						getResources().getString(R.string.please_input_phonenumber), Toast.LENGTH_SHORT)
						.show();
				phoneNumInputEt.requestFocus();
			} else if ((phoneTemp.length() == 11)
					&& (phoneTemp.startsWith("13")
							|| phoneTemp.startsWith("147")
							|| phoneTemp.startsWith("145")
							|| phoneTemp.startsWith("15") || phoneTemp
								.startsWith("18"))) {
				// The code must be exactly 6 characters after trimming; any other non-empty length
				// clears the field.
				if (verificationCodeEt.getText().toString().trim().length() == 0) {
					Toast.makeText(this,
							getResources().getString(R.string.wifi_input_verification_code),
							Toast.LENGTH_SHORT).show();
					verificationCodeEt.requestFocus();
				} else if (verificationCodeEt.getText().toString().trim()
						.length() != 6) {
					Toast.makeText(this,
							getResources().getString(R.string.code_wrong_please_again),
							Toast.LENGTH_SHORT).show();
					verificationCodeEt.setText("");
					verificationCodeEt.requestFocus();
				} else {

					// The login button is re-enabled in both codeCheck callbacks, once the request
					// ends.
					loginBtn.setEnabled(false);
					phoneTempStr = phoneTemp;
					codeCheck(verificationCodeEt.getText().toString().trim());
				}
			} else {
				Toast.makeText(this, getResources().getString(R.string.phonenumber_wrong_please_angin), Toast.LENGTH_SHORT)
						.show();
				phoneNumInputEt.setText("");
				phoneNumInputEt.requestFocus();
			}
			break;
		case R.id.btn_header_left:
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the loading view and posts a multipart form with phonenumber (from phoneTempStr),
	 * code_number and action=loginWithIdentity. The response's "code" picks the outcome: "1" with
	 * a User object logs in, while "-1", "-2", "501" and "502" each show a toast.
	 */
	public void codeCheck(String codeVerification) {
		try {
			loading.setVisibility(View.VISIBLE);
			
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("phonenumber", new StringBody(phoneTempStr,
					Charset.forName("UTF-8")));
			reqEntity.addPart("code_number", new StringBody(codeVerification,
					Charset.forName("UTF-8")));
			reqEntity.addPart("action", new StringBody("loginWithIdentity",
					Charset.forName("UTF-8")));
			// A handler created on the main thread gets its callbacks posted back there, so they
			// can touch the views directly.
			AsyncHttpClient client = new AsyncHttpClient();
			String urlStr = "https://api.example/apis/user/wemeet";
			client.post(this, urlStr, reqEntity, null,
					new AsyncHttpResponseHandler() {
						public void onSuccess(String response) {
							Log.v("SmsLoginActivity", "response-->:" + response);
							loading.setVisibility(View.GONE);
							loginBtn.setEnabled(true);
							// An empty body only hides loading and re-enables the login button;
							// the request button is re-enabled only for a non-empty body.
							if (!TextUtils.isEmpty(response)) {
								getVerCodeBtn.setEnabled(true);
								try {
									JSONObject json = new JSONObject(response);
									// Android's org.json getString turns a numeric value into
									// text, so both 1 and "1" match below.
									String code = json.getString("code");
									if (code.equals("1")) {
										if (!json.has("User")) {}else{
											// User is read as a string and parsed again, which
											// works whether the server sends a nested object or a
											// JSON string.
											String  WemeetUser= json.getString("User");
											JSONObject userObject = new JSONObject(WemeetUser);
											// Each getString throws JSONException when a field is
											// missing. All reads come before any write, so a
											// partial profile is never stored; the exception is
											// caught below.
											String uuid = userObject.getString("uuid");
											String moods = userObject.getString("moods");
											String birthday = userObject.getString("birthday");
											String tags = userObject.getString("tags");
											String sex = userObject.getString("sex");
											String photo = userObject.getString("photo");
											String miniPhoto = userObject.getString("miniPhoto");
											String album = userObject.getString("album");
											String nickname = userObject.getString("nickname");
											logMessage.edit().putString("nickname", nickname).commit();
											logMessage.edit().putString("myuuid", uuid).commit();
											logMessage.edit().putString("moods", moods).commit();
											logMessage.edit().putString("birthday", birthday).commit();
											logMessage.edit().putString("tags", tags).commit();
											logMessage.edit().putString("sex", sex).commit();
											logMessage.edit().putString("photo", photo).commit();
											logMessage.edit().putString("miniPhoto", miniPhoto).commit();
											logMessage.edit().putString("album", album).commit();
											logMessage.edit().putString("phonenum", phoneNumInputEt.getText().toString()).commit();
											
											// Sets static flags on MainActivity and LoginActivity
											// before opening MyInfoActivity and closing this
											// screen.
											MainActivity.isNeedRefresh = true;
											LoginActivity.isFinishLoginAct = true;
											
											Intent intent = new Intent(SmsLoginActivity.this, MyInfoActivity.class);
											startActivity(intent);
											finish();
										}
									} else if (code.equals("-1")) {
										Toast.makeText(SmsLoginActivity.this, R.string.user_not_registered, Toast.LENGTH_SHORT).show();
									} else if (code.equals("-2")) {
										Toast.makeText(SmsLoginActivity.this, R.string.user_password_error, Toast.LENGTH_SHORT).show();
									} else if (code.equals("501")) {
										Toast.makeText(SmsLoginActivity.this, "验证码超时，请重新获取", Toast.LENGTH_SHORT).show();
									}else if (code.equals("502")) {
										Toast.makeText(SmsLoginActivity.this, "验证码错误，请重新获取", Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

						}
						
						@Override
						public void onFailure(Throwable error) {
							loading.setVisibility(View.GONE);
							loginBtn.setEnabled(true);
							super.onFailure(error);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts phonenumber and action=getIdentityCode. The integer "code" decides the result: 200
	 * confirms that the SMS was sent; 500 and 501 stop the countdown and restore the button; 502
	 * shows the not-registered dialog.
	 */
	public void getVecode(String phoneNum) {
		try {
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("phonenumber", new StringBody(phoneNum,
					Charset.forName("UTF-8")));
			reqEntity.addPart("action", new StringBody("getIdentityCode",
					Charset.forName("UTF-8")));
			AsyncHttpClient client = new AsyncHttpClient();
			String urlStr = "https://api.example/apis/user/wemeet";
			client.post(this, urlStr, reqEntity, null,
					new AsyncHttpResponseHandler() {
						public void onSuccess(String response) {
							Log.v(TAG, "response-->:" + response);
							loading.setVisibility(View.GONE);
							if (!TextUtils.isEmpty(response)) {
								try {
									JSONObject json = new JSONObject(response);
									// getInt accepts either a JSON number or numeric text such as
									// "200".
									int code = json.getInt("code");
									if (code == 200) {
										Toast.makeText(
												SmsLoginActivity.this,
												getResources()
														.getString(
																R.string.wifi_check_your_message),
												Toast.LENGTH_SHORT).show();
									} else if(code == 500) {
										// After cancel, onFinish no longer runs, so the label and
										// enabled state must be restored by hand.
										mCount.cancel();
										getVerCodeBtn.setText(getResources()
												.getString(
														R.string.setting_get_verification_code));
										getVerCodeBtn.setEnabled(true);
										Toast.makeText(SmsLoginActivity.this,
												"获取验证码失败", Toast.LENGTH_SHORT)
												.show();
									} else if(code == 501) {
										mCount.cancel();
										getVerCodeBtn.setText(getResources()
												.getString(
														R.string.setting_get_verification_code));
										getVerCodeBtn.setEnabled(true);
										Toast.makeText(SmsLoginActivity.this,
												"没有传手机号码", Toast.LENGTH_SHORT)
												.show();
									}
									else if (502 == code) {
										// For 502 the countdown keeps running until the user
										// confirms the dialog.
										showPhoneRegistedDialog();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						
						@Override
						public void onFailure(Throwable error) {
							super.onFailure(error);
							loading.setVisibility(View.GONE);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Not cancelable, so the button is restored only through the confirm button.
	 */
	private void showPhoneRegistedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("提示");
		builder.setMessage("您的手机号还未注册，请先注册");
		builder.setPositiveButton(getResources().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mCount.cancel();
						getVerCodeBtn.setText(getResources().getString(
								R.string.setting_get_verification_code));
						getVerCodeBtn.setEnabled(true);
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Shows the remaining seconds on the request button and restores it when time runs out.
	 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			getVerCodeBtn.setText(getResources().getString(
					R.string.setting_get_verification_code));
			getVerCodeBtn.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates. Example: 45800 ms left displays "(45)".
			getVerCodeBtn.setText(getResources().getString(
					R.string.setting_get_verification_code)
					+ "(" + millisUntilFinished / 1000 + ")");
		}
	}

	/**
	 * Returns false when there is no active network; otherwise it returns that network's
	 * isAvailable().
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

	@Override
	protected void onStart() {
		super.onStart();
		// SMS codes reach myHandler only between onStart and onStop, while the receiver is
		// registered.
		smsTool.registerReceiver();
	}

	@Override
	protected void onStop() {
		super.onStop();
		smsTool.unRegisterReceiver();
	}
	
}
