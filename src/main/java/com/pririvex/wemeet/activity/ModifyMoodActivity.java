/*
 * Lets the user edit a one-line mood text received as the "mood" intent extra and posts the new
 * value to the server. initialView wires the views and a text watcher, which keeps the save button
 * enabled and isChange set only while the text differs from the original. initialData must run
 * after initialView because it fills the EditText, and that fires the watcher. Save posts
 * asynchronously; on server code "1" the mood is stored under "moods" in shared preferences and
 * the screen closes. Back, from the header button or the hardware key, asks for confirmation only
 * when isChange is set.
 */
package com.pririvex.wemeet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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

public class ModifyMoodActivity extends Activity implements View.OnClickListener{
	String TAG = "ModifyMoodActivity";
	private LinearLayout loading;
	private Button saveBtn;
	private EditText inputMoodEt;
	private TextView countTv = null;
	private String inputStr;
	/**
	 * Baseline for change detection, taken from the launching intent.
	 */
	private String preMoodStr;
	/**
	 * True while the edited text differs from preMoodStr; both back paths read it to decide
	 * whether to confirm.
	 */
	private boolean isChange = false;
	private SharedPreferences logMessage;
	private Tracker tracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_mood);
		// initialView must come first, because initialData writes into inputMoodEt and relies on
		// its watcher being attached.
		initialView();
		initialData();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		// tracker is only assigned here, so onClick depends on onStart having run before any
		// click.
		tracker = EasyTracker.getTracker();
		tracker.sendView("AndroidV1.1.1/i_show/signature/index");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	public void initialData(){
		// These preferences supply "myuuid" for the request and receive the saved "moods" value.
		logMessage = getSharedPreferences("logmessage", Activity.MODE_PRIVATE);
		
		Intent intent = getIntent();
		preMoodStr = intent.getStringExtra("mood");
		// setText fires the watcher, which sets the counter and leaves save disabled because the
		// text equals preMoodStr; with no extra the text becomes empty, which does not equal null,
		// so save starts enabled.
		inputMoodEt.setText(preMoodStr);
	}
	
	public void initialView(){
		loading = (LinearLayout) findViewById(R.id.ll_loading);
		Button backBtn = (Button)findViewById(R.id.btn_header_left);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		TextView titleTv = (TextView)findViewById(R.id.tv_header_title);
		titleTv.setText(getResources().getString(R.string.modify_mood));
		
		saveBtn = (Button)findViewById(R.id.btn_modify_mood);
		saveBtn.setOnClickListener(this);
		saveBtn.setEnabled(false);
		
		countTv = (TextView)findViewById(R.id.tv_modify_mood_count);
		inputMoodEt = (EditText)findViewById(R.id.et_modify_mood);
		inputMoodEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// the mood is a single line, so line breaks are stripped
				if (inputMoodEt.getText().toString().contains("\n")) {
					// Replacing the text fires afterTextChanged again, but that pass finds no
					// newline and does not recurse further; the cursor is then moved to the end
					// because setText resets it.
					inputMoodEt.setText(inputMoodEt.getText().toString().replace("\n", ""));
					Editable etext = inputMoodEt.getText();
					Selection.setSelection(etext, etext.length());
				}
				
				int textCount = inputMoodEt.getText().length();
				if(textCount >= 0){
					// Shows the remaining characters out of 30, e.g. 12 typed shows 18; nothing
					// here caps the length, so the count can go negative.
					countTv.setText(new StringBuilder().append(30 - textCount).toString());
				}
				// The comparison uses the untrimmed text, so adding a trailing space counts as a
				// change even though the trimmed value is sent.
				if(!inputMoodEt.getText().toString().equals(preMoodStr)){
					saveBtn.setEnabled(true);
					isChange = true;
				} else {
					saveBtn.setEnabled(false);
					isChange = false;
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_modify_mood:
			tracker.sendEvent("AndroidV1.1.1/i_show/signature/save", "i_show_signature_save", "i_show_signature_save", null);
			inputStr = inputMoodEt.getText().toString().trim();
			if(getNetWorkStatus()){
				loading.setVisibility(View.VISIBLE);
				// Returns as soon as the request is queued; the value only says whether building
				// it succeeded, and the response handlers hide the spinner.
				int result = startModifyMoodIntent(inputStr);
				if (result == 1) {
					
				} else {
					
				}
			} else {
				Toast.makeText(ModifyMoodActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_header_left:
			tracker.sendEvent("AndroidV1.1.1/i_show/signature/back", "i_show_signature_back", "i_show_signature_back", null);
			inputStr = inputMoodEt.getText().toString().trim();
			if (isChange) {
				confirmDialog();
			} else {
				finish();
			}
			// The transition is applied even when the dialog is shown and the activity stays open.
			this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
			break;
		default:
			break;
		}
	}

	/**
	 * Sends mood, action "edit" and, when stored, uuid as UTF-8 multipart parts; returns 1 once
	 * the post is queued and 0 if building it throws.
	 */
	private int startModifyMoodIntent(final String moodStr) {
		try{
			MultipartEntity reqEntity = new MultipartEntity( HttpMultipartMode.BROWSER_COMPATIBLE);
            reqEntity.addPart("mood", new StringBody(moodStr, Charset.forName( "UTF-8")));
            reqEntity.addPart("action", new StringBody("edit", Charset.forName( "UTF-8")));  
            String myuuid = logMessage.getString("myuuid", "");
            if (myuuid.length() > 0) {
            	reqEntity.addPart("uuid", new StringBody(myuuid, Charset.forName( "UTF-8"))); 
			}
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(this, "https://api.example/apis/user/wemeet" , reqEntity, null, new AsyncHttpResponseHandler() {
						
						@Override
						public void onFailure(Throwable error) {
							// Failure only hides the spinner, leaving the user on the screen with
							// the edit intact.
							loading.setVisibility(View.GONE);
							super.onFailure(error);
						}

						@Override
						public void onSuccess(String result) {
							loading.setVisibility(View.GONE);
							Log.v(TAG, "response-->:" + result);
							// Only code "1" acts; any other code, an empty body or invalid JSON
							// just leaves the screen open.
							if (!TextUtils.isEmpty(result)) {
								try {
									JSONObject jb = new JSONObject(result);
									String code = jb.getString("code");
									if (code.equals("1")) {
										Toast.makeText(ModifyMoodActivity.this, "心情修改成功", Toast.LENGTH_SHORT).show();
										// moodStr is the trimmed text captured at click time.
										logMessage.edit().putString("moods", moodStr).commit();
										ModifyMoodActivity.this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
										finish();
									} 
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} 

						}
					});
			return 1;
		} catch (Exception e){
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * 网络连接是否开启
	 * 
	 * @return true-可以连接,false-无法连接
	 */
	private boolean getNetWorkStatus() {
		boolean netSataus = false;
		ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
		cwjManager.getActiveNetworkInfo();
		// Returns true only when there is an active network and it reports itself available.
		if (cwjManager.getActiveNetworkInfo() != null) {
			netSataus = cwjManager.getActiveNetworkInfo().isAvailable();
		}
		return netSataus;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled, and returning true consumes it so the default back
		// action does not also finish the activity; other keys return false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (isChange) {
				confirmDialog();
			} else {
				finish();
			}
			return true;
		}
		return false;
	}
	
	private void confirmDialog() {
		// Confirm discards the edit and finishes; cancel only dismisses, so editing continues.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.quit_submit_suggestion));
		builder.setTitle("提示");

		builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}
}
