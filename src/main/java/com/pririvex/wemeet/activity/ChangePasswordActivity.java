/*
 * Lets a signed-in user set a new password. The save button checks that the entered text has at
 * least six characters and that a network is up, then rePwdLoader posts it as a multipart form to
 * the user API, together with the username read from the "logmessage" preferences in onCreate. The
 * async response handler hides the loading view and reads the JSON "code"; on 200 it sets the
 * static isPasswordModified flag and closes the screen. The back button closes at once when the
 * field is empty and otherwise asks for confirmation first. onClick uses the tracker that onStart
 * assigns.
 */
package com.pririvex.wemeet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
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

/*
 * 密码修改页面
 */
public class ChangePasswordActivity extends Activity implements View.OnClickListener {
	
	private EditText passwordEt;
	/**
	 * Copied from the field on save; the request itself reads the field again and trims it.
	 */
	String newPassword;
	
	private LinearLayout loading;
	/**
	 * Username sent with the request; onCreate overwrites the empty initial value with the
	 * "phonenum6" preference, or with null when that key was never stored.
	 */
	String phoneNum6 = "";
	
	private SharedPreferences logMessage;
	protected static final String TAG = "ChangePwd";
	private Tracker tracker;

	/**
	 * 密码修改成功的标识，为true的时候表示修改密码成功。
	 */
	public static boolean isPasswordModified = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		
		initialView();
		logMessage = getSharedPreferences("logmessage", MODE_PRIVATE);
		phoneNum6 = logMessage.getString("phonenum6", null);
		
	}
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		// The tracker is fetched only after activityStart, and both click branches depend on this
		// field being set here.
		tracker = EasyTracker.getTracker();
		tracker.sendView("AndroidV1.1.1/setting/enter/password/change/index");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	public void initialView(){
		Button backBtn = (Button) findViewById(R.id.btn_header_left);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		// The password input reuses the et_invitation_code view id from the layout.
		passwordEt = (EditText) findViewById(R.id.et_invitation_code);
		loading = (LinearLayout)findViewById(R.id.ll_loading);
		TextView titleTv = (TextView) findViewById(R.id.tv_header_title);
		titleTv.setText(getResources().getString(R.string.change_password));
		Button beginRegBtn = (Button) findViewById(R.id.btn_begin_reg);
		beginRegBtn.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//确定
		case R.id.btn_begin_reg:
			tracker.sendEvent("AndroidV1.1.1/setting/enter/password/change/save", "setting_enter_password_change_save", "setting_enter_password_change_save", null);
			// Length is counted on the raw text, so spaces count toward the six; for example "
			// abcd  " passes here with length 8, while the request sends the trimmed four
			// characters.
			if (passwordEt.getText().length()<6) {
				Toast.makeText(this, getResources().getString(R.string.password_length_rule), Toast.LENGTH_SHORT).show();
				passwordEt.requestFocus(); // 获取焦点
				return;
			}
			// Checked before the loading view is shown, so an offline tap leaves the screen
			// unchanged apart from the message.
			if (!getNetWorkStatus()) {
				Toast.makeText(this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
				return;
			}
			newPassword = passwordEt.getText().toString();
			// The loading view stays visible until one of the async callbacks hides it.
			loading.setVisibility(View.VISIBLE);
			rePwdLoader();
			break;

		case R.id.btn_header_left:
			tracker.sendEvent("AndroidV1.1.1/setting/enter/password/change/back", "setting_enter_password_change_back", "setting_enter_password_change_back", null);
			// An empty field means nothing typed would be lost, so the screen closes without
			// asking.
			if (passwordEt.getText().length() == 0) {
				this.finish();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Not cancelable, so the dialog can only be left through one of its two buttons.
				builder.setCancelable(false);
				builder.setMessage(getResources().getString(R.string.quit_modify_password));
				builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
			// The slide transition is requested on both branches, including while the dialog is
			// still open.
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
			break;

		default:
			break;
		}
	}
	
	//重置密码
	public void rePwdLoader(){  
        try {  
            // Each field goes in as a UTF-8 text part of a browser-compatible multipart form.
            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            // 参数以UTF-8编码上传
            reqEntity.addPart("password", new StringBody(passwordEt.getText().toString().trim(), Charset.forName("UTF-8")));  
            reqEntity.addPart("username", new StringBody(phoneNum6, Charset.forName("UTF-8")));  
            // The action field selects the server operation, which finds the account through the
            // username part.
            reqEntity.addPart("action", new StringBody("editByUsername", Charset.forName("UTF-8"))); 
            
        	AsyncHttpClient client = new AsyncHttpClient();
        	String urlStr = "https://open.api.example/apis/user/wemeet";
        	// post returns at once; the handler methods run later, after rePwdLoader has returned,
        	// which is why they, and not this method, hide the loading view.
        	client.post(this, urlStr, reqEntity, null, new AsyncHttpResponseHandler() {
        	 
            	 @Override
            	 public void onFailure(Throwable error) {
            		 loading.setVisibility(View.GONE);
            		 Toast.makeText(ChangePasswordActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
            		 super.onFailure(error);
            	 }
                @Override  
                 public void onSuccess(String response) {  
                    Log.v(TAG, "response-->:"+response);
                    loading.setVisibility(View.GONE);
                    try {  
                          JSONObject jsonObj = new JSONObject(response);  
                        // getInt throws JSONException when "code" is missing; any code other than
                        // 200 or 501 keeps the screen open and shows no message.
                        int code = jsonObj.getInt("code");  
                        if (code == 200) {// 修改成功
                            // The static flag is set before finish, so it can be read after this
                            // activity has closed; this class never sets it back to false.
                            isPasswordModified = true;// 重置成功  
                            Toast.makeText(ChangePasswordActivity.this, getResources().getString(R.string.get_password_ok), Toast.LENGTH_SHORT).show(); 
                            finish();
                        } else if (code == 501) {//密码小于六位  
                             Toast.makeText(ChangePasswordActivity.this, getResources().getString(R.string.password_too_short), Toast.LENGTH_SHORT).show();  
                         }  
                      } catch (JSONException e) {  
                          // A malformed body is only logged; the loading view is already hidden,
                          // so the user can tap save again.
                          e.printStackTrace();  
                      } 
                 }  
             });  
         } catch (Exception e) {  
             // Catches failures while building the form parts, such as an encoding error from
             // StringBody.
             e.printStackTrace();  
         }  
             
     }

    //判断是否有网络
	private boolean getNetWorkStatus(){
		// Stays false when there is no active network; otherwise it takes that network's
		// isAvailable state.
		boolean netSataus = false;
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE); 
		manager.getActiveNetworkInfo();
		if (manager.getActiveNetworkInfo() != null) {
			netSataus = manager.getActiveNetworkInfo().isAvailable();
		}
		return netSataus ;
	}
}
