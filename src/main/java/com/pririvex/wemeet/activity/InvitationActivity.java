/*
 * Lets a user enter an invitation code, checks it with the server and, when the server accepts it,
 * opens registration. The start button stays disabled until the field holds at least eight
 * characters. A click on it, with a network present, shows the loading view, sets a busy flag and
 * posts the code. Both response callbacks clear the flag and hide the loading view, and a
 * successful response then branches on the returned code. The click handlers use the tracker
 * fetched in onStart, so they rely on onStart having run.
 */
package com.pririvex.wemeet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.pririvex.wemeet.application.WeMeetApplication;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邀请码班级
 *
 */
public class InvitationActivity extends Activity implements View.OnClickListener {

	private Button beginRegBtn;
	private EditText invitationEdt;
	private Tracker tracker;
	protected static final String TAG = "InvitaionActivity";
	private LinearLayout loading;
	/**
	 * Set while a check request is in flight, so repeated taps send only one request; both
	 * response callbacks clear it again.
	 */
	private boolean isToRegidter = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitation);
		initialView();
	}
	@Override
	protected void onResume() {
		//判断表单中是否有邀请码如果有则填充
		if(WeMeetApplication.robedInviteCode.length()>0){
			invitationEdt.setText(WeMeetApplication.robedInviteCode);
			WeMeetApplication.robedInviteCode="";
		}
		super.onResume();
	}
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		tracker = EasyTracker.getTracker();
		tracker.sendView("AndroidV1.1.1/setting/enter/code_invite/index");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	// 初始化ui
	public void initialView() {
		TextView robInviteCodeTv = (TextView) findViewById(R.id.tv_rob_invite_code);
		robInviteCodeTv.setOnClickListener(this);
		robInviteCodeTv.setText(Html.fromHtml("<u>抢邀请码</u>"));
		Button backBtn = (Button) findViewById(R.id.btn_header_left);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		TextView titleTv = (TextView) findViewById(R.id.tv_header_title);
		titleTv.setText(getResources().getString(R.string.invitation));
		beginRegBtn = (Button) findViewById(R.id.btn_begin_reg);
		beginRegBtn.setOnClickListener(this);
		// Starts disabled because the field is empty; the watcher below is the only place that
		// turns it on.
		beginRegBtn.setEnabled(false);
		loading=(LinearLayout)findViewById(R.id.ll_loading);
		invitationEdt = (EditText) findViewById(R.id.et_invitation_code);
		invitationEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Counts the raw text, spaces included, so 7 characters keep the button off and 8
				// turn it on, although the request sends the trimmed text.
				if (invitationEdt.getText().length() < 8) {
					beginRegBtn.setEnabled(false);
				} else {
					beginRegBtn.setEnabled(true);
				}

			}

		});
	}

	public void onClick(View v) {
		Intent mIntent = null;
		switch (v.getId()) {
		case R.id.btn_begin_reg:
			tracker.sendEvent(
					"AndroidV1.1.1/setting/enter/code_invite/register",
					"setting_enter_code_invite_register",
					"setting_enter_code_invite_register", null);
			// Without an active, available network no request is sent and the busy flag is left
			// unchanged.
			if (!getNetWorkStatus()) {
				Toast.makeText(this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
			} else {
				//按钮的监听事件只处理单次事件
				if(!isToRegidter){
					// The loading view stays visible until one of the response callbacks hides it.
					loading.setVisibility(View.VISIBLE);
					isToRegidter =true;
					checkInvitationCode();
				}

			}

			break;
		case R.id.tv_rob_invite_code:
			mIntent = new Intent(this, RobInvitationCodeActivity.class);
			startActivity(mIntent);

			break;
		case R.id.btn_header_left:

			tracker.sendEvent("AndroidV1.1.1/setting/enter/code_invite/back",
					"setting_enter_code_invite_back",
					"setting_enter_code_invite_back", null);
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
			break;
		}

	}

	public void checkInvitationCode() {

		try {
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);

			reqEntity.addPart("invitecode", new StringBody(invitationEdt
					.getText().toString().trim(), Charset.forName("UTF-8")));
			reqEntity.addPart("action", new StringBody("checkInviteCode",
					Charset.forName("UTF-8")));
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(this, "https://open.api-host.example/apis/user/wemeet",
					reqEntity, null,
					new AsyncHttpResponseHandler() {

						@Override
						public void onFailure(Throwable arg0) {
							// 失败时恢复按钮状态并隐藏加载框，允许重试
							isToRegidter = false;
							loading.setVisibility(View.GONE);
						}

						@Override
						public void onSuccess(String response) {
							// Reset before parsing so an unreadable body or an unlisted code still
							// lets the user try again.
							isToRegidter = false;
							loading.setVisibility(View.GONE);
							Log.v(TAG, "response-->:" + response);
							
							if (!TextUtils.isEmpty(response)) {
								JSONObject responseObj;
								String code = "";
								try {
									responseObj = new JSONObject(response);
									code = responseObj.getString("code");

									// Only 200, 501 and 502 get a reaction; any other code, an
									// empty body or a JSON error leaves the screen as it is with
									// no message.
									if (code.equals("200")) {
										Intent intent = new Intent(
												InvitationActivity.this,
												RegisterActivity.class);
										intent.putExtra("type", "reg");
										// Request code 1 is what onActivityResult checks to close
										// this screen once registration returns.
										startActivityForResult(intent, 1);
										overridePendingTransition(
												R.anim.left_in, R.anim.left_out);

									} else if (code.equals("501")) {
										Toast.makeText(InvitationActivity.this,
												R.string.invation_code_used,
												Toast.LENGTH_SHORT).show();

									} else if (code.equals("502")) {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												InvitationActivity.this);
										// The dialog closes only through its confirm button, which
										// also empties the field and so disables the start button
										// again.
										builder.setCancelable(false);
										builder.setMessage(getResources()
												.getString(
														R.string.invation_code_error));
										builder.setPositiveButton(
												getResources().getString(
														R.string.confirm),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
														invitationEdt
																.setText("");
													}
												});
										builder.show();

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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from the registration screen closes this one, whatever resultCode it carries.
		if (requestCode == 1) { // startRegActivityForResult返回的结果
			finish();
		}
	}
/*
 * 判断网络是否正常
 */
	private boolean getNetWorkStatus() {
		boolean netSataus = false;
		ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		cwjManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which leaves the result
		// false.
		if (cwjManager.getActiveNetworkInfo() != null) {
			netSataus = cwjManager.getActiveNetworkInfo().isAvailable();
		}

		return netSataus;
	}


}
