/*
 * Lets the user claim an invite code with a single GET to the getInviteCode endpoint (platform=3),
 * after first checking that a network is available. A loading overlay covers the request. The JSON
 * reply's "returncode" then picks one of four branches: "R00" stores the code in the static
 * WeMeetApplication.robedInviteCode, shows it and locks the button; "R02" shows a retry toast;
 * "E00" and "E01" lock the button and show a message.
 */
package com.pririvex.wemeet.activity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.application.WeMeetApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class RobInvitationCodeActivity extends Activity implements View.OnClickListener{
	private Button robCodeBtn;
	private TextView showInfoTv;
	private LinearLayout loading;
	protected static final String TAG = "robCode";
	private Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rob_code);
		initialView();
	}
	@Override
	public void onStart() {
	  super.onStart();
	  EasyTracker.getInstance().activityStart(this);
	  // tracker is assigned in onStart, before any click can reach the handlers.
	  tracker = EasyTracker.getTracker();
	  tracker.sendView("AndroidV1.1.1/setting/enter/code_invite/index");
	}
	
	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance().activityStop(this);
	}
	public void initialView(){
		loading=(LinearLayout) findViewById(R.id.ll_loading);
		Button returnBtn=(Button) findViewById(R.id.btn_header_left);
		returnBtn.setVisibility(View.VISIBLE);
		returnBtn.setOnClickListener(this);
		TextView titleTv=(TextView) findViewById(R.id.tv_header_title);
		titleTv.setText(getResources().getString(R.string.rob_invite_code));
		showInfoTv=(TextView) findViewById(R.id.tv_show_informations);
		// The info line stays hidden until a reply branch makes it visible.
		showInfoTv.setVisibility(View.INVISIBLE);
		robCodeBtn=(Button) findViewById(R.id.btn_begin_rob);
		robCodeBtn.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_header_left:
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
			break;
		case R.id.btn_begin_rob:
			// Without an active network, only a toast shows and no request is sent.
			boolean netWorkStatus = getNetWorkStatus();
			if(!netWorkStatus){
				Toast.makeText(RobInvitationCodeActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
			}else{
				robInvitationCode();
			}
			break;
		default:
			break;
		}

	}
	public void robInvitationCode() {
		AsyncHttpClient client = new AsyncHttpClient();
		// The overlay is hidden in both callbacks, including a success with an empty body.
		loading.setVisibility(View.VISIBLE);
		String urlStr = "https://api.service.example/apis/redeem/getInviteCode?platform=3";
		client.get(urlStr,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(Throwable arg0) {
						loading.setVisibility(View.GONE);
						super.onFailure(arg0);
					}

					@Override
					public void onSuccess(String response) {
						loading.setVisibility(View.GONE);
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								String returnCode=jsonObject.getString("returncode");
								// "data" is read before the code is compared, so a reply lacking
								// "data" throws JSONException and none of the branches below runs.
								String inviteCode=jsonObject.getString("data");
								if("R00".equals(returnCode)){
									// Stored in a static field on the application class, so the
									// code outlives this activity.
									WeMeetApplication.robedInviteCode=inviteCode;
									robCodeBtn.setEnabled(false);
									showInfoTv.setVisibility(View.VISIBLE);
									showInfoTv.setText(Html.fromHtml("<font color=#666666>恭喜！您的邀请码为</font>"+inviteCode
											+"<font color=#666666>，</font>\n<font color=#666666>请返回上一级页面注册。</font>"));
								}else if("R02".equals(returnCode)){
									// Server-side error: the button stays enabled so the user can
									// try again.
									robCodeBtn.setEnabled(true);
									Toast.makeText(RobInvitationCodeActivity.this, "服务器出现异常，请稍后重试", Toast.LENGTH_SHORT).show();
								}else if("E00".equals(returnCode)){
									// The button stays disabled and a gray explanatory message
									// replaces the code display.
									robCodeBtn.setEnabled(false);
									showInfoTv.setVisibility(View.VISIBLE);
									showInfoTv.setTextColor(getResources().getColor(R.color.gray));
									showInfoTv.setText(getResources().getString(R.string.rob_code_overd_info));
								}else if("E01".equals(returnCode)){
									// The button is locked and a fixed text is shown; return codes
									// other than these four leave the screen unchanged.
									robCodeBtn.setEnabled(false);
									showInfoTv.setVisibility(View.VISIBLE);
									showInfoTv.setText("抢邀请码功能已关闭");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}
				});
	}
	/**
	 * Returns false when there is no active network; otherwise it returns that network's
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
