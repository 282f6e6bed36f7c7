/*
 * Lets the user edit their nickname, received as the "nick_name" intent extra, and posts it to the
 * server. A text watcher drops a rejected last character using OtherHelper.isInputType, then
 * toggles the save button and isChange by comparing with the original. Save validates the trimmed
 * length, checks the network, closes without a request if nothing changed, and otherwise posts
 * asynchronously. Server code "1" stores "nickname" in shared preferences and closes; "-4" shows a
 * name-already-taken toast. Back asks for confirmation only while unsaved changes exist.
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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
import com.pririvex.wemeet.utils.OtherHelper;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyNickNameActivity extends Activity implements
		View.OnClickListener {
	private static final String TAG = "nickName";
	private Button saveBtn;
	private EditText inputNickNameET;
	private String inputStr;
	/**
	 * May be null when the extra is absent; then any text differs from it, so the first edit
	 * enables save.
	 */
	private String preNickName;
	/**
	 * Set by the watcher and read by both back paths to decide between the dialog and finishing.
	 */
	private boolean isChange = false;
	private SharedPreferences logMessage;
	private LinearLayout loading;
	private Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_nickname);
		initialView();
		// Order matters: initialData fills the EditText created and watched in initialView.
		initialData();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		// tracker is only assigned here, so onClick relies on onStart having run.
		tracker = EasyTracker.getTracker();
		tracker.sendView("AndroidV1.1.1/i_show/name/index");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	private void initialData() {
		logMessage = getSharedPreferences("logmessage",
				Activity.MODE_PRIVATE);

		Intent intent = getIntent();
		preNickName = intent.getStringExtra("nick_name");
		if (preNickName != null) {
			// setText fires the watcher, which sees the text equal to preNickName and keeps save
			// disabled.
			inputNickNameET.setText(preNickName);
		}
	}

	public void initialView() {
		loading = (LinearLayout) findViewById(R.id.ll_loading);
		Button backBtn = (Button) findViewById(R.id.btn_header_left);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		TextView titleTv = (TextView) findViewById(R.id.tv_header_title);
		titleTv.setText(getResources().getString(R.string.modify_nickname));
		
		saveBtn = (Button) findViewById(R.id.btn_modify_nickname);
		saveBtn.setOnClickListener(this);
		saveBtn.setEnabled(false);
		inputNickNameET = (EditText) findViewById(R.id.et_modify_nickname);
		inputNickNameET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only the final character of the whole text is checked, e.g. typing "#" at the
				// end removes it if isInputType rejects it, while a character inserted mid-text is
				// not examined.
				if (s.length() > 0) {
					int position = s.length() - 1;
					char charOfEdittext = s.charAt(position);
					boolean isInputRight = OtherHelper
							.isInputType(charOfEdittext);
					if (!isInputRight) {
						((Editable) s).delete(position, position + 1);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Compares untrimmed text, so a trailing space enables save even though the
				// trimmed value is what gets checked and sent.
				if (!inputNickNameET.getText().toString().equals(preNickName)) {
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
		case R.id.btn_modify_nickname:
			tracker.sendEvent("AndroidV1.1.1/i_show/name/save", "i_show_name_save", "i_show_name_save", null);
			// checkInput also assigns inputStr, which the branches below use.
			Boolean checkInput = checkInput();
			if (checkInput) {
				if (getNetWorkStatus()) {
					// A trimmed value equal to the original closes without a request, e.g.
					// original "Tom" and text "Tom " with its trailing space.
					if (inputStr.equals(preNickName)) {
						finish();
					} else {
						loading.setVisibility(View.VISIBLE);
						// Returns once the request is queued; the response handlers hide the
						// spinner and decide whether to close.
						int result = startModifyNickNameIntent(inputStr);
						if (result == 1) {

						} else {

						}
					}
				} else {
					Toast.makeText(ModifyNickNameActivity.this, "网络异常，请稍后再试",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.btn_header_left:
			tracker.sendEvent("AndroidV1.1.1/i_show/name/back", "i_show_name_back", "i_show_name_back", null);
			inputStr = inputNickNameET.getText().toString().trim();
			// Unsaved edits go through confirmDialog; otherwise the activity finishes directly.
			if (isChange) {
				confirmDialog();
			} else {
				finish();
			}
			// Applied even when the dialog is shown and the activity stays open.
			this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
			break;
		default:
			break;
		}
	}

	/**
	 * Trims the text into inputStr and rejects it when empty or shorter than 2 characters, e.g. "
	 * a " trims to "a" and fails; each rejection shows a centred toast.
	 */
	private Boolean checkInput() {
		inputStr = inputNickNameET.getText().toString().trim();
		if (inputStr.length() == 0) {
			Toast toast = Toast.makeText(ModifyNickNameActivity.this, "请输入昵称",
					Toast.LENGTH_SHORT);
			toast.show();
			toast.setGravity(Gravity.CENTER, 0, 0);
			return false;
		} else if (inputStr.length() < 2) {
			Toast toast = Toast.makeText(ModifyNickNameActivity.this, "昵称至少2个字符",
					Toast.LENGTH_SHORT);
			toast.show();
			toast.setGravity(Gravity.CENTER, 0, 0);
			return false;
		}
		return true;
	}

	/**
	 * Posts a nickname edit: nickname, action "edit" and an optional uuid, as UTF-8 multipart. It
	 * returns 1 when the request is queued and 0 if building it fails.
	 */
	private int startModifyNickNameIntent(final String nickname) {
		try {
			// The uuid part is added only when a non-empty value is stored under "myuuid".
			String myuuid = logMessage.getString("myuuid", "");
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("nickname", new StringBody(nickname, Charset
					.forName("UTF-8")));
			reqEntity.addPart("action", new StringBody("edit", Charset
					.forName("UTF-8")));
			if (myuuid.length() > 0) {
				reqEntity.addPart("uuid",
						new StringBody(myuuid, Charset.forName("UTF-8")));
			}
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(this, "https://api.example/apis/user/wemeet",
					reqEntity, null, new AsyncHttpResponseHandler() {

						@Override
						public void onFailure(Throwable error) {
							// Failure only hides the spinner; the user stays on the screen.
							loading.setVisibility(View.GONE);
							super.onFailure(error);
						}

						@Override
						public void onSuccess(String result) {
							loading.setVisibility(View.GONE);
							Log.v(TAG, "response-->:" + result);
							if (!TextUtils.isEmpty(result)) {
								try {
									JSONObject jb = new JSONObject(result);
									String code = jb.getString("code");
									// "1" means saved and "-4" means the name is taken; any other
									// code, empty body or invalid JSON leaves the screen open with
									// no message.
									if (code.equals("1")) {
										Toast.makeText(
												ModifyNickNameActivity.this,
												"昵称修改成功", Toast.LENGTH_SHORT).show();
										// Stores the trimmed nickname that was sent, so other
										// screens reading "nickname" see the new value.
										logMessage.edit()
												.putString("nickname", nickname)
												.commit();
										ModifyNickNameActivity.this
												.overridePendingTransition(
														R.anim.right_in,
														R.anim.right_out);
										finish();
									} else if (code.equals("-4")) {
										Toast.makeText(
												ModifyNickNameActivity.this,
												"亲！这个名字很受欢迎，已经被注册了哦！",
												Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

						}
					});
			return 1;
		} catch (Exception e) {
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
		// Returns true only when an active network exists and reports itself available.
		ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
		cwjManager.getActiveNetworkInfo();
		if (cwjManager.getActiveNetworkInfo() != null) {
			netSataus = cwjManager.getActiveNetworkInfo().isAvailable();
		}
		return netSataus;
	}

	/* 监听手机物理键 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles only the first back press, returning true so the default back action does not
		// also run; other keys return false without calling super.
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
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(
				R.string.quit_submit_suggestion));
		builder.setTitle("提示");

		// Confirm discards the edit and finishes; cancel only dismisses, so editing continues.
		builder.setPositiveButton(
				getResources().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});

		builder.setNegativeButton(
				getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}
}
