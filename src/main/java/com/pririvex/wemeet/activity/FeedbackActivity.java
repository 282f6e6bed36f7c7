/*
 * Lets the user type feedback and post it as a multipart form to a remote suggestion endpoint,
 * then closes the screen once the server confirms. A submit tap runs three checks in order
 * (non-blank text, an available network, non-empty trimmed content) before startSubmitIntent
 * builds the request from the trimmed text, device and app details and a phone number from the
 * "logmessage" preferences. The loading overlay and feedbackSubmitFlag are shared with the async
 * response callbacks, which hide the overlay and reopen submission. Leaving with unsent text, by
 * the header button or the hardware back key, goes through a confirm dialog.
 */
package com.pririvex.wemeet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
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

public class FeedbackActivity extends Activity implements View.OnClickListener {

	private EditText feedbackEt = null;
	private String feedbackContent;
	private LinearLayout loading;
	private SharedPreferences logMessage;
	/**
	 * Guards against duplicate posts: onClick clears it before sending, and only the two response
	 * callbacks set it back to true.
	 */
	private Boolean feedbackSubmitFlag = true;
	/**
	 * user_id sent when the stored phone number is not exactly 11 characters long.
	 */
	private String phoneNumber = "13000000000";
	private Button submitButton = null;
	private TextView countTv = null;
	
	// google analytics
	private Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		// startSubmitIntent reads the "phonenum" entry from these preferences.
		logMessage = getSharedPreferences("logmessage", MODE_PRIVATE);
		initialView();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		// The tracker is assigned here, and onClick uses it for its events, so onStart must have
		// run before any click is handled.
		tracker = EasyTracker.getTracker();
		tracker.sendView("AndroidV1.1.1/setting/feedback/index");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	public void initialView() {
		loading = (LinearLayout) findViewById(R.id.ll_loading);
		Button backBtn = (Button)findViewById(R.id.btn_header_left);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		TextView titleTv = (TextView)findViewById(R.id.tv_header_title);
		titleTv.setText(this.getResources().getString(R.string.feedback));
		submitButton = (Button)findViewById(R.id.btn_header_right);
		submitButton.setVisibility(View.VISIBLE);
		submitButton.setText(R.string.submit);
		submitButton.setOnClickListener(this);
		countTv = (TextView)findViewById(R.id.tv_feedback_count);
		feedbackEt = (EditText) findViewById(R.id.et_feedback_suggestion);
		feedbackEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the current length against 200 after every edit, for example 12 characters
				// gives "12/200"; the counter only displays the length and does not cut the text.
				int  textCount = feedbackEt.getText().length();
				if(textCount >= 0) {
					countTv.setText(textCount+"/200");
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_header_left:
			tracker.sendEvent("AndroidV1.1.1/setting/feedback/back",
					"setting_feedback_back", "setting_feedback_back", null);
			// Any text, even whitespace, triggers the confirm dialog; an empty field closes at
			// once.
			if (feedbackEt.getText().length() > 0)
				backDialog();
			else
				this.finish();
			// Runs in both branches, so the slide animation is set even when only the dialog was
			// shown.
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
			break;
		case R.id.btn_header_right:
			tracker.sendEvent("AndroidV1.1.1/setting/feedback/submit",
					"setting_feedback_submit", "setting_feedback_submit", null);
			// isEditTextNull returns true when the trimmed text is non-empty, and shows its own
			// toast otherwise.
			if (isEditTextNull()) {
				if (!getNetWorkStatus()) {
					Toast.makeText(this, R.string.ugc_err_upload_again,
							Toast.LENGTH_SHORT).show();
				} else {
					Boolean checkInput = checkInput();
					if (checkInput && feedbackSubmitFlag) {
						// Cleared before the call, so a second tap while the request is in flight
						// does nothing.
						feedbackSubmitFlag = false;
						startSubmitIntent();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a first, non-repeated back press is consumed; every other key returns false and is
		// left to the default handling.
		boolean back = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0)
		{
			if(feedbackEt.getText().length() > 0)
				backDialog();
			else
				this.finish();
			back =  true;
		}
		return back;
	}
	
	protected void backDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				this.getResources().getString(R.string.quit_submit_suggestion));
		builder.setTitle("提示");
		builder.setPositiveButton(
				this.getResources().getString(R.string.confirm),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Finishing the activity also closes the dialog it owns; dismiss is then
						// called on it as well.
						FeedbackActivity.this.finish();
						dialog.dismiss();

					}
				});

		builder.setNegativeButton(
				this.getResources().getString(R.string.cancel),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	private Boolean checkInput() {
		// Stores the trimmed text in feedbackContent, which startSubmitIntent sends, so this must
		// run before that method.
		feedbackContent = feedbackEt.getText().toString().trim();
		Boolean flag = true;
		if (feedbackContent.length() == 0) {
			Toast toast = Toast.makeText(
					FeedbackActivity.this,
					this.getResources().getString(
							R.string.please_input_feedback_content),
					Toast.LENGTH_SHORT);
			toast.show();
			toast.setGravity(Gravity.CENTER, 0, 0);
			feedbackEt.requestFocus();
			flag = false;
		}
		return flag;
	}
	
	private boolean isEditTextNull() {
		// 去除前后的空字符串
		boolean hasContent = false;
		// Trimming means input of only spaces counts as empty.
		String feedBack = feedbackEt.getText().toString().trim();
		if (feedBack.equals("")) {
			Toast.makeText(this, "反馈意见不能为空", Toast.LENGTH_SHORT).show();
			feedbackEt.requestFocus();
		} else {
			hasContent = true;
		}
		return hasContent;
	}
	
	private boolean getNetWorkStatus()  {
		 boolean netSataus = false;
		 ConnectivityManager cwjManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);    
		   
	     cwjManager.getActiveNetworkInfo();
	     // true only when an active network exists and reports itself available; with no active
	     // network the result stays false.
	     if (cwjManager.getActiveNetworkInfo() != null)
	     {
	    	 netSataus = cwjManager.getActiveNetworkInfo().isAvailable();     
	     }
	     return netSataus;
	}

	private int startSubmitIntent() {
        String product_model = Build.MODEL;
        String os_version = Build.VERSION.RELEASE;
        String app_version = getVersion();
        String platform = "android";
        TelephonyManager mTelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE );       
        String account_id = mTelephonyMgr.getSubscriberId();
        String tempPhoneNum = logMessage.getString("phonenum", "");        
		// An empty or malformed stored value, for example "" of length 0, leaves the default
		// phoneNumber in place.
		if(tempPhoneNum.length() == 11) {
			phoneNumber = tempPhoneNum;
		} 
		// Hidden again by whichever response callback runs.
		loading.setVisibility(View.VISIBLE);
		int result;
		try {
			// All seven fields are sent as UTF-8 string parts so Chinese text and the prefixed app
			// version survive encoding.
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);   
			reqEntity.addPart("content", new StringBody(feedbackContent,Charset.forName("UTF-8")));       
			reqEntity.addPart("user_id", new StringBody(phoneNumber,Charset.forName("UTF-8")));
			reqEntity.addPart("product_model", new StringBody(product_model,Charset.forName("UTF-8")));
			reqEntity.addPart("os_version", new StringBody(os_version,Charset.forName("UTF-8")));
			reqEntity.addPart("app_version", new StringBody("微觅："+app_version,Charset.forName("UTF-8")));
			reqEntity.addPart("platform", new StringBody(platform,Charset.forName("UTF-8")));
			// The subscriber ID may be null, so an empty string is sent in its place.
			reqEntity.addPart("account_id ", new StringBody(account_id == null ? "" : account_id,Charset.forName("UTF-8")));
			AsyncHttpClient client = new AsyncHttpClient();
			String strURL = "https://open.service-host.example/apis/suggestion";
			client.post(this,strURL,reqEntity,null,new AsyncHttpResponseHandler(){

				@Override
				public void onFailure(Throwable arg0) {
					loading.setVisibility(View.GONE);
					feedbackSubmitFlag = true;
					Toast.makeText(FeedbackActivity.this,
							R.string.feedback_upload_error,
							Toast.LENGTH_LONG).show();
					super.onFailure(arg0);
				}

				@Override
				public void onSuccess(String response) {
					loading.setVisibility(View.GONE);
					feedbackSubmitFlag = true;
						 // An empty body hides the overlay and reopens submission but shows no
						 // message and keeps the screen open.
						 if (!TextUtils.isEmpty(response)) { 
							JSONObject jsonObject = null;
							try {
								jsonObject = new JSONObject(response);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Success needs a JSON object with an "id" key; unparsable JSON leaves
							// jsonObject null and falls to the error toast.
							if (jsonObject != null && jsonObject.has("id")) {
								Toast.makeText(FeedbackActivity.this,
										R.string.setting_feedback_success,
										Toast.LENGTH_LONG).show();
								FeedbackActivity.this.finish();
								overridePendingTransition(R.anim.right_in, R.anim.right_out);
							} else {
								Toast.makeText(FeedbackActivity.this,
										R.string.feedback_upload_error,
										Toast.LENGTH_LONG).show();
							}
						}
				}});	
			// 1 means the request was queued, not that it succeeded; 0 means building the request
			// threw.
			result = 1;
		} catch (Exception e) {
			e.printStackTrace();
			result = 0;
		}
		return result;
	}
	
	public String getVersion() {
		// Stays null if the package lookup fails.
		String versionName = null;
		
        try {
            PackageManager pManager = this.getPackageManager();
            PackageInfo pInfo = pManager.getPackageInfo(this.getPackageName(), 0);

            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        return versionName;
	}

}
