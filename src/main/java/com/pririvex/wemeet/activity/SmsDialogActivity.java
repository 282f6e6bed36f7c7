/*
 * Shows a small dialog-style screen with three buttons, and each click returns an Intent with a
 * "name" extra to the caller and closes. Get password and SMS login both return RESULT_OK, and
 * cancel returns RESULT_CANCELED. onStart and onStop report the screen to Google Analytics
 * EasyTracker.
 */
package com.pririvex.wemeet.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.pririvex.wemeet.R;

/**
 * 短信登录对话框
 */
public class SmsDialogActivity extends Activity implements OnClickListener {

	private Tracker tracker;
	public static final int CODE_GET_PWD = 99;
	public static final int CODE_SMS_LOGIN = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_short_msg_dialog);

		initView();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Google analytics
		EasyTracker.getInstance().activityStart(this);

		tracker = EasyTracker.getTracker();
		tracker.sendView("AndroidV1.1.1/setting/enter/index");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		Button btnGetPwd = (Button) findViewById(R.id.btn_short_msg_getpwd);
		Button btnMsgLog = (Button) findViewById(R.id.btn_short_msg_msglogin);
		Button btnCancel = (Button) findViewById(R.id.btn_short_msg_cancel);
		btnGetPwd.setOnClickListener(this);
		btnMsgLog.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// The caller can tell the two RESULT_OK buttons apart only by the "name" string.
		Intent data = new Intent();
		switch (v.getId()) {
		case R.id.btn_short_msg_getpwd:
			data.putExtra("name", "找回密码");
			setResult(RESULT_OK, data);
			finish();
			break;

		case R.id.btn_short_msg_msglogin:
			data.putExtra("name", "短信登录");
			setResult(RESULT_OK, data);
			finish();
			break;

		case R.id.btn_short_msg_cancel:
			data.putExtra("name", "取消");
			setResult(RESULT_CANCELED, data);
			finish();
			break;
		}
	}

}
