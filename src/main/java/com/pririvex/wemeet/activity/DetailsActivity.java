/*
 * Collects a password, nickname, sex and birth date to finish creating an account for a phone
 * number saved earlier in the logmessage preferences, then posts them as a multipart form to a
 * remote service. The done button runs the local checks in userRegister, which fills the shared
 * Person and hands off to RegisterProcess. The response handler writes the returned profile fields
 * back into the same preferences and opens the profile screen. The Person's sex and the mYear
 * string are kept current by the radio group and the date picker, so both must be wired in
 * initialView before a submit can send them.
 */
package com.pririvex.wemeet.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.model.Person;
import com.pririvex.wemeet.utils.OtherHelper;

import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完善信息界面
 */
public class DetailsActivity extends Activity implements View.OnClickListener {
	private EditText nickname, password;
	private Button backBtn, completeBtn, birtbtn;

	private RelativeLayout birthYearRl;
	private String pwd;
	private Person person;
	private RadioGroup genderGroup;
	private RadioButton menBtn, womenBtn;
	private String phoneNum;// 电话号码
	private Calendar c = null;
	private LinearLayout loading;
	private String age,gender="male";
	private String upDateResult;
	private SharedPreferences logMessage;
	private Tracker tracker;
	protected static final String TAG="HeRegister";
	/**
	 * Birth date sent to the server as year-month-day with no zero padding, for example 1990-3-7;
	 * it keeps its default until the picker accepts a year.
	 */
	private String mYear;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		initialView();
	}
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		// The tracker is obtained here rather than in onCreate, so the click handlers that send
		// events depend on onStart having already run.
		tracker = EasyTracker.getTracker();
		tracker.sendView("AndroidV1.1.1/setting/enter/register/detail/index");
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * 页面初始化方法
	 */
	public void initialView() {
		backBtn = (Button) findViewById(R.id.btn_header_left);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		password = (EditText) findViewById(R.id.et_input_password);

		TextView titleTv = (TextView) findViewById(R.id.tv_header_title);
		titleTv.setText(getResources().getString(R.string.perfect_information));

		completeBtn = (Button) findViewById(R.id.btn_details_done);
		completeBtn.setOnClickListener(this);

		birthYearRl = (RelativeLayout) findViewById(R.id.Rl_birth_year);
		birthYearRl.setOnClickListener(this);

		birtbtn = (Button) findViewById(R.id.birth_btn);
		birtbtn.setOnClickListener(this);
		loading = (LinearLayout) findViewById(R.id.ll_loading);

		password = (EditText) findViewById(R.id.et_input_password);
		password.setOnClickListener(this);

		nickname = (EditText) findViewById(R.id.et_input_nickname);
		nickname.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only the last character is tested, so each typed character that
				// OtherHelper.isInputType rejects is removed right after it appears; the delete
				// changes the text again and re-enters this method with the shorter text.
				if (s.length() > 0) {
					int pos = s.length() - 1;
					char c = s.charAt(pos);
					boolean isInputRight = OtherHelper.isInputType(c);
					if (!isInputRight) {
						((Editable) s).delete(pos, pos + 1);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		person = new Person();
		// Sex starts as male and changes only when the radio group reports a newly checked button.
		person.setSex("male");
		genderGroup = (RadioGroup) findViewById(R.id.rg_password_genderGroup);
		menBtn = (RadioButton) findViewById(R.id.menBtn);
		womenBtn = (RadioButton) findViewById(R.id.womenBtn);
		logMessage = getSharedPreferences("logmessage", Context.MODE_PRIVATE);

		// Prefills the saved nickname; the phone number stored under phonenum2 becomes the
		// username sent on registration.
		nickname.setText(logMessage.getString("nickname", null));
		phoneNum = logMessage.getString("phonenum2", null);
		mYear = "1990-01-01";
		
		genderGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == menBtn.getId()) {
							person.setSex("male");
						} else if (checkedId == womenBtn.getId()) {
							person.setSex("female");
						}
					}
				});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_details_done:// 完成按钮点击监听
			
			tracker.sendEvent("AndroidV1.1.1/setting/enter/register/detail/save", "setting_enter_register_detail_save", "setting_enter_register_detail_save", null);
			userRegister();
			break;

		case R.id.btn_header_left:// 返回
			
			tracker.sendEvent("AndroidV1.1.1/setting/enter/register/detail/back", "setting_enter_register_detail_back", "setting_enter_register_detail_back", null);
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
			break;

		case R.id.birth_btn:
			
			tracker.sendEvent("AndroidV1.1.1/setting/enter/register/detail/year", "setting_enter_register_detail_year", "setting_enter_register_detail_year", null);
			// The dialog opens on 1 January 1990, because DatePickerDialog months are zero-based
			// and month 0 is January.
			new DatePickerDialog(DetailsActivity.this,
			// 绑定监听器
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// 获取当前年份
							Calendar c = Calendar.getInstance();
							int CurrentYear = c.get(Calendar.YEAR);
							// Age is judged from the year alone: with a current year Y, years
							// Y-100 through Y-18 are accepted. Any other year only shows a toast
							// and leaves both the button text and the earlier mYear unchanged.
							if (CurrentYear - year >= 18
									&& CurrentYear - year <= 100) {
								birtbtn.setText(new StringBuilder("" + year));
								// monthOfYear is zero-based, hence the +1; month index 2 with day
								// 7 becomes 3-7.
								mYear = new StringBuilder(String.valueOf(year)).append("-").append(monthOfYear + 1).append("-").append(dayOfMonth).toString();
							} else {
								Toast.makeText(DetailsActivity.this, "请选择18至100之间的年龄",
										Toast.LENGTH_SHORT).show();
							}
						}
					}, 1990,// 年
					0,// 月
					1// 日
			).show();
			break;
		}
	}

	/**
	 * 请求网络注册新用户
	 */
	private void userRegister() {

		// Checks run in order and stop at the first failure, showing a toast and focusing the
		// field at fault. The pattern check only runs on non-empty text, so an empty nickname
		// falls through to the empty-nickname message.
		if (password.getText().length() == 0) {// 判断输入的密码是否为空
			Toast.makeText(this,
					getResources().getString(R.string.please_input_password),
					Toast.LENGTH_SHORT).show();
			password.requestFocus();
		} else if (password.getText().length() < 6) {// 判断输入的密码是否少于6位
			Toast.makeText(this,
					getResources().getString(R.string.password_length_rule),
					Toast.LENGTH_SHORT).show();
			password.requestFocus();

		}
		else if (nickname.getText().length() > 0 && !isNickName(nickname.getText().toString())) {// 判断输入的昵称是否符合规则
			Toast.makeText(this,
					getResources().getString(R.string.nickname_regex_rule),
					Toast.LENGTH_SHORT).show();
			nickname.requestFocus();

		}
		else if (nickname.getText().length() == 0) {// 判断输入的昵称是否为空
			Toast.makeText(this,
					getResources().getString(R.string.please_input_nickname),
					Toast.LENGTH_SHORT).show();
			nickname.requestFocus();
		} else if (nickname.getText().length() < 2) {// 判断输入的昵称是否少于2位
			Toast.makeText(this,
					getResources().getString(R.string.nickname_length_rule),
					Toast.LENGTH_SHORT).show();
			nickname.requestFocus();

		} 
		else {
			if (!getNetWorkStatus()) {// 处理网络异常问题
				Toast.makeText(this, "网络异常，请稍后再试", Toast.LENGTH_SHORT)
						.show();
			} else{	
				// Disabled here and re-enabled in both response callbacks, so repeated taps start
				// no further requests while one is pending.
				completeBtn.setEnabled(false);
				person.setPhoneNum(phoneNum);
				person.setNickname(nickname.getText().toString());
				pwd = password.getText().toString();
				person.setPassword(pwd);
				RegisterProcess();
				
			}
		}
	}

	private void RegisterProcess() {
		try {
			loading.setVisibility(View.VISIBLE);
			
			// Each value goes as a UTF-8 text part of a browser-compatible multipart form, with
			// the fixed action value create sent alongside the user fields.
			MultipartEntity mentity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			mentity.addPart("username", new StringBody(person.getPhoneNum(),Charset.forName("UTF-8")));
			mentity.addPart("password", new StringBody(person.getPassword(),Charset.forName("UTF-8")));
			mentity.addPart("gender", new StringBody(person.getSex(),Charset.forName("UTF-8")));
			mentity.addPart("nickname", new StringBody(person.getNickname(),Charset.forName("UTF-8")));
			mentity.addPart("birthday", new StringBody(mYear,Charset.forName("UTF-8")));
			mentity.addPart("action", new StringBody("create",Charset.forName("UTF-8")));
			final AsyncHttpClient client = new AsyncHttpClient();
			String urlStr = "https://open.service.example/apis/user/wemeet";
			// The post is asynchronous, and AsyncHttpResponseHandler delivers its callbacks on the
			// thread that created it, here the UI thread, so the callbacks can update views
			// directly. The null argument is the content type, which the multipart entity supplies
			// itself.
			client.post(this, urlStr, mentity, null,new AsyncHttpResponseHandler(){

				@Override
				public void onFailure(Throwable error) {
					// Restores the form so the user can submit again after a transport failure.
					Toast.makeText(DetailsActivity.this, "网络异常，请稍后再试",Toast.LENGTH_SHORT).show();
					loading.setVisibility(View.GONE);
					completeBtn.setEnabled(true);
					super.onFailure(error);
				}

				@Override
				public void onSuccess(String response) {
					completeBtn.setEnabled(true);
					loading.setVisibility(View.GONE);
					Log.v(TAG,"response-->:"+response);
					// An empty body and a JSONException both end the request with no message,
					// though the loading view is already hidden and the button enabled.
					boolean empty = TextUtils.isEmpty(response);
					try {
						if(!empty){
							JSONObject json = new JSONObject(response);
							int status = json.getInt("code");
							// Code 1 is success. Codes -4, -3 and -1 each show their own toast,
							// and -4 also clears the nickname for re-entry; any other code shows a
							// generic failure message.
							if(status == 1){
								// The User value is read as a string and parsed a second time, and
								// every profile field is taken as a string. A missing key throws
								// before anything is stored.
								String WemeetUser = json.getString("User");
								JSONObject userObject = new JSONObject(WemeetUser);
								String nickname = userObject.getString("nickname");
								String uuid = userObject.getString("uuid");
								String moods = userObject.getString("moods");
								String birthday = userObject.getString("birthday");
								String tags = userObject.getString("tags");
								String sex = userObject.getString("sex");
								String photo = userObject.getString("photo");
								String miniPhoto = userObject.getString("miniPhoto");
								
								// Each field is committed on its own into the same preferences
								// this screen read at start, and album is cleared.
								logMessage.edit().putString("nickname",nickname).commit();
								logMessage.edit().putString("myuuid",uuid).commit();
								logMessage.edit().putString("moods",moods).commit();
								logMessage.edit().putString("birthday",birthday).commit();
								logMessage.edit().putString("tags",tags).commit();
								logMessage.edit().putString("sex",sex).commit();
								logMessage.edit().putString("photo",photo).commit();
								logMessage.edit().putString("miniPhoto",miniPhoto).commit();
								logMessage.edit().putString("album","").commit();
								
								// Static flags on the other screens are raised before this screen
								// opens the profile page and finishes.
								MainActivity.isNeedRefresh = true;
								SettingActivity.isFinished = true;
								Intent intent = new Intent(
										DetailsActivity.this,
										MyInfoActivity.class);
								startActivity(intent);
								finish();
							}else if(status == -4){//昵称不能用
								Toast.makeText(DetailsActivity.this, (getResources().getString(
										R.string.nickname_have_registed)),
										Toast.LENGTH_SHORT).show();
								nickname.setText("");
								nickname.requestFocus();
							}else if(status == -3){//密码过短
								Toast.makeText(
										DetailsActivity.this,
										(getResources().getString(
												R.string.password_length_short)),
										Toast.LENGTH_SHORT).show();
							}
							else if(status == -1){//手机号已被注册
								Toast.makeText(
										DetailsActivity.this,
										"手机已注册",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(DetailsActivity.this, "未注册成功",Toast.LENGTH_SHORT).show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断输入的昵称是否符合规则，由中文、字母、数字和下划线组成
	 * 
	 * @return 判断结果
	 */
	private boolean isNickName(String nickname) {
		// Accepts one or more ASCII letters, digits, underscores or characters from the CJK range
		// U+4E00 to U+9FA5; ab_1 matches, while a-b fails on the hyphen.
		String strPattern = "^[a-zA-Z0-9_\u4e00-\u9fa5]+$";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(nickname);
		return m.matches();
	}

	/**
	 * 判断网络状态，有网络连接则返回true 否则返回false
	 */
	private boolean getNetWorkStatus() {
		boolean netSataus = false;
		ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		cwjManager.getActiveNetworkInfo();
		// Returns true only when an active network exists and reports itself available; with no
		// active network, the default false stands.
		if (cwjManager.getActiveNetworkInfo() != null) {
			netSataus = cwjManager.getActiveNetworkInfo().isAvailable();
		}
		return netSataus;
	}
}
