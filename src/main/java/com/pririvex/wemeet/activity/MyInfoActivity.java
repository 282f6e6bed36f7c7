/*
 * Shows and edits the signed-in user's profile screen: avatar, nickname, mood, birthday, up to
 * four tags and four photos, and up to two invitation codes. onCreate builds the views and reads
 * the "logmessage" preferences, then may ask the server for a match count and the invitation
 * state. onResume rereads the stored profile values every time the screen comes to the front.
 * Clicks either open other editing screens or start asynchronous multipart POSTs whose success
 * callbacks update the preferences and views. Avatar changes go through a chain of activity
 * results: camera or gallery, then CropPictureActivity, then the upload.
 */
package com.pririvex.wemeet.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.bitmap.ImageCache;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.model.Invitation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示各项信息界面
 */
public class MyInfoActivity extends FragmentActivity implements View.OnClickListener {
	public static final String TAG = "MyInfoActivity";

	private TextView advertisingTv;
	private ImageView delIv;
	private ImageView imageLogoIv;
	public static final int NAME_CODE_RESULT = 2;
	public static final int MOOD_CODE_RESULT = 4;
	private TextView showNimkNameTv;
	private TextView showMoodTv;
	private TextView showBirthdayTv;
	/**
	 * Birth date used to seed the date picker; filled in onResume from the stored "yyyy-MM-dd"
	 * text, with the month kept zero-based as DatePickerDialog expects. The fields stay 0 until a
	 * birthday with at least three parts has been read.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	private TextView label01Tv;
	private TextView label02Tv;
	private TextView label03Tv;
	private TextView label04Tv;
	private ImageView myPhoto01Iv;
	private ImageView myPhoto02Iv;
	private ImageView myPhoto03Iv;
	private ImageView myPhoto04Iv;
	private TextView nolabelTv;// 显示-你还没有设置任何标签

	/**
	 * Set once in onCreate from whether "miniPhoto" was stored then; the avatar upload callback
	 * reads it to decide whether to replace the banner text shown for users without an avatar.
	 */
	private boolean haveIconFrist; // 显示又没有上传了头像，来区分文字显示

	private LinearLayout loading;
	/**
	 * 显示图片设置
	 */
	private static final int IMAGE_SIZE = 300;
	/**
	 * Side length in pixels of each square photo thumbnail, computed in initialView as a fifth of
	 * the screen width.
	 */
	private int width;
	/**
	 * 加载图片相关
	 */
	private static ImageFetcher imageFetcher;

	/**
	 * 获取邀请码
	 */
	private Button getInvitationBtn;
	private TextView invitationTv1;
	private TextView invitationTv2;
	private String InvitationCode1 = null;
	private String InvitationCode2 = null;
	private String InvitationUsed1;
	private String InvitationUsed2;
	/**
	 * How many more invitation codes the user may request. getInviationMode sets it to 0, 1 or 2
	 * from the server reply, and each successful getInvitationCode call lowers it by one.
	 */
	public int Invation_Code_count = 0;
	/**
	 * Filled by Gson from the server's "redeem" array; entries 0 and 1 feed the first and second
	 * code labels.
	 */
	private LinkedList<Invitation> InvitaionList = new LinkedList<Invitation>();

	/**
	 * 存储各项信息的list
	 */
	private ArrayList<String> myPhotosStrs = new ArrayList<String>();
	/**
	 * Both lists are replaced only after their JSON parses, so a preference value that fails to
	 * parse leaves the previous list and its display in place.
	 */
	private ArrayList<String> myTagsStrs = new ArrayList<String>();
	/**
	 * 用来存储数据变量
	 */
	private SharedPreferences logMessage;

	/**
	 * Request codes for the avatar flow: REQUEST_CODE_CAMERA or REQUEST_CODE_PHOTOS returns a
	 * picture path, which goes to CropPictureActivity under REQUEST_CODE_SAVE_PHOTO, whose result
	 * holds the cropped bytes.
	 */
	private static final int REQUEST_CODE_SAVE_PHOTO = 1;
	private static final int REQUEST_CODE_CAMERA = 2;
	private static final int REQUEST_CODE_PHOTOS = 3;

	private static final String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";// temp
																				// file
	Uri imageUri = Uri.parse(IMAGE_FILE_LOCATION);

	private static final int CAMERA_CODE = 102;
	private static final int PHOTOS_CODE = 105;
	private static final int CROP_BIG_PICTURE = 104;
	/**
	 * Folder under external storage where the camera writes its capture; GoToSystemCamera and
	 * onActivityResult must build the same path from this and localTempImgFileName.
	 */
	private static final String localTempImgDir = "/ixinjiekou/";
	private static final String localTempImgFileName = "image.jpg";

	/**
	 * Assigned in onStart, so the click and dialog handlers that send events rely on onStart
	 * having run before any user input arrives.
	 */
	private Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinfo);
		// The thumbnail cache may use up to a quarter of the app's memory. The fetcher is static,
		// so each new instance of this screen replaces the one that earlier instances used.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				this, "thumbs");
		// 分配最大缓存空间为25%
		cacheParams.setMemCacheSizePercent(0.25f);
		// img fetcher
		imageFetcher = new ImageFetcher(this, 0);
		imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		// The views must exist before anything below sets text or visibility, and before the
		// network callbacks touch them.
		initialView();
		// 取值
		logMessage = getSharedPreferences("logmessage", MODE_PRIVATE);
		// A stored small avatar URL means the user has an avatar; only then is the match count
		// requested. Otherwise the banner prompts for an avatar instead.
		String miniPhotoUrl = logMessage.getString("miniPhoto", "");
		if (miniPhotoUrl.length() > 0) {
			haveIconFrist = true;
			initialData();
		} else {
			haveIconFrist = false;
			advertisingTv.setText(R.string.myinfo_title_no_icon);
		}
		// The invitation area is fetched only when the flag in MainActivity is set; otherwise its
		// three views stay hidden.
		if (MainActivity.isNeedInviteCode) {
			getInviationMode();		
		} else {
			getInvitationBtn.setVisibility(View.INVISIBLE);
			invitationTv1.setVisibility(View.INVISIBLE);
			invitationTv2.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 获取邀请码数量和
	 */
	public void getInviationMode() {
		// Posts the phone number with action "getInviteModel". When "module_key" is "open", the
		// "redeem" array decides the state: with one code, label 1 shows it and the button offers
		// one more; with two codes, both labels show and the button stays hidden. A reply of
		// "close" or an empty array changes nothing. Any JSONException in parsing, such as a
		// missing "module_key" or "redeem" key, goes to the catch block, which offers two codes.
		try {
			String phoneNumer = logMessage.getString("phonenum", "");
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("phonenumber",
					new StringBody(phoneNumer, Charset.forName("UTF-8")));
			entity.addPart("action",
					new StringBody("getInviteModel", Charset.forName("UTF-8")));
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(MyInfoActivity.this,
					"https://api.service.example/apis/user/wemeet", entity, null,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							Log.v(TAG, "response-->:" + response);
							if (!TextUtils.isEmpty(response)) {
								try {
									String invitationCount;
									JSONObject obj = new JSONObject(response);
									String module_key = obj
											.getString("module_key");
									if ("open".equals(module_key)) {
										// getString throws when "redeem" is absent, which sends
										// control to the catch block that shows the button with a
										// count of 2.
										invitationCount = obj
												.getString("redeem");
										JSONArray redeemArray = null;
										if (obj.has("redeem")) {
											redeemArray = obj
													.getJSONArray("redeem");
										}
										if (redeemArray != null) {
											// One code already issued: one more can be requested,
											// so the button becomes visible with "(1)".
											if (redeemArray.length() == 1) {
												Invation_Code_count = 1;
												getInvitationBtn
														.setVisibility(View.VISIBLE);
												getInvitationBtn
														.setText("获取邀请码("
																+ Invation_Code_count
																+ ")");
												Gson gson = new Gson();
												InvitaionList = gson
														.fromJson(
																redeemArray
																		.toString(),
																new TypeToken<LinkedList<Invitation>>() {
																}.getType());
												Invitation invations1 = InvitaionList
														.get(0);
												InvitationCode1 = invations1
														.getCode();
												InvitationUsed1 = invations1
														.getUsed();
												// A "used" value of "0" is shown as available; any
												// other value is shown as used.
												if (InvitationUsed1
														.equals("0")) {
													InvitationUsed1 = "(可使用)";
												} else {
													InvitationUsed1 = "(已使用)";
												}
												invitationTv1
														.setVisibility(View.VISIBLE);
												invitationTv1
														.setText("邀请码1："
																+ InvitationCode1
																+ InvitationUsed1);
											} else if (redeemArray.length() == 2) {
												// Both codes already issued, so the count is 0 and
												// the button, hidden in initialView, is left hidden.
												Invation_Code_count = 0;
												Gson gson = new Gson();
												InvitaionList = gson
														.fromJson(
																redeemArray
																		.toString(),
																new TypeToken<LinkedList<Invitation>>() {
																}.getType());
												Invitation invations1 = InvitaionList
														.get(0);
												InvitationCode1 = invations1
														.getCode();
												InvitationUsed1 = invations1
														.getUsed();
												if (InvitationUsed1
														.equals("0")) {
													InvitationUsed1 = "(可使用)";
												} else {
													InvitationUsed1 = "(已使用)";
												}
												invitationTv1
														.setVisibility(View.VISIBLE);
												Invitation invations2 = InvitaionList
														.get(1);
												InvitationCode2 = invations2
														.getCode();
												InvitationUsed2 = invations2
														.getUsed();
												if (InvitationUsed2
														.equals("0")) {
													InvitationUsed2 = "(可使用)";
												} else {
													InvitationUsed2 = "(已使用)";
												}
												invitationTv1
														.setVisibility(View.VISIBLE);
												invitationTv2
														.setVisibility(View.VISIBLE);
												invitationTv1
														.setText("邀请码1："
																+ InvitationCode1
																+ InvitationUsed1);
												invitationTv2
														.setText("邀请码2："
																+ InvitationCode2
																+ InvitationUsed2);
											}
										}

									} else if ("close".equals(module_key)) {

									}

								} catch (JSONException e) {
									// Reached on any parse failure of the reply: two codes are
									// offered, and the code labels are hidden.
									Invation_Code_count = 2;
									getInvitationBtn.setVisibility(View.VISIBLE);
									invitationTv1
											.setVisibility(View.INVISIBLE);
									invitationTv2
											.setVisibility(View.INVISIBLE);
									getInvitationBtn.setText("获取邀请码("
											+ Invation_Code_count + ")");
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(Throwable arg0) {
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Starts the analytics session for this screen and logs a page view; onStop ends the
		// session.
		EasyTracker.getInstance().activityStart(this);
		tracker = EasyTracker.getTracker();
		tracker.sendView("AndroidV1.1.1/i_show/index");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * 初始化一些数据根据网络
	 */
	private void initialData() {
		// Posts action "getDates" with the stored uuid. A reply "code" of "200" sets the banner: a
		// "dateTotal" of "0" gives the no-matches text, and any other total is placed between the
		// before and after text resources.
		String myuuid = logMessage.getString("myuuid", "");
		try {
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("action",
					new StringBody("getDates", Charset.forName("UTF-8")));
			entity.addPart("uuid",
					new StringBody(myuuid, Charset.forName("UTF-8")));
			AsyncHttpClient client = new AsyncHttpClient();
			String urlStr = "https://api.service.example/apis/user/wemeet";
			client.post(MyInfoActivity.this, urlStr, entity, null,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							try {
								JSONObject obj = new JSONObject(response);
								String code = obj.getString("code");
								if ("200".equals(code)) {
									String total = obj.getString("dateTotal");
									if ("0".equals(total)) {
										advertisingTv
												.setText(R.string.myinfo_title_no_person);
									} else {
										advertisingTv
												.setText(getResources()
														.getString(
																R.string.myinfo_title_person_count_before)
														+ total
														+ getResources()
																.getString(
																		R.string.myinfo_title_person_count_after));
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable arg0) {
							super.onFailure(arg0);
							arg0.printStackTrace();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds and wires every view used by this screen and sizes the photo thumbnails; this activity
	 * is the click listener for all clickable views.
	 */
	public void initialView() {
		loading = (LinearLayout) findViewById(R.id.ll_loading);
		Button leftBtn = (Button) findViewById(R.id.btn_header_left);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.tv_header_title);
		title.setText(getResources().getString(R.string.i_show));
		// 下面title
		advertisingTv = (TextView) findViewById(R.id.tv_myinfo_advertising);
		advertisingTv.setOnClickListener(this);
		delIv = (ImageView) findViewById(R.id.iv_myinfo_del);
		delIv.setOnClickListener(this);
		// 头像
		imageLogoIv = (ImageView) findViewById(R.id.iv_myinfo_logo);
		imageLogoIv.setOnClickListener(this);
		// 其他文字的文字textview
		showNimkNameTv = (TextView) findViewById(R.id.tv_myinfo_nickname_txt);
		showMoodTv = (TextView) findViewById(R.id.tv_myinfo_mymood_txt);
		showBirthdayTv = (TextView) findViewById(R.id.tv_myinfo_birthday_txt);
		// 按钮选项的relativelayout
		RelativeLayout nickNameRl = (RelativeLayout) findViewById(R.id.rl_myinfo_nickname);
		nickNameRl.setOnClickListener(this);
		RelativeLayout mood_Rl = (RelativeLayout) findViewById(R.id.rl_myinfo_mymood);
		mood_Rl.setOnClickListener(this);
		RelativeLayout label_Rl = (RelativeLayout) findViewById(R.id.rl_myinfo_mylabel);
		label_Rl.setOnClickListener(this);
		RelativeLayout photos_Rl = (RelativeLayout) findViewById(R.id.rl_myinfo_myphotos);
		photos_Rl.setOnClickListener(this);
		RelativeLayout birthday_Rl = (RelativeLayout) findViewById(R.id.rl_myinfo_birthday);
		birthday_Rl.setOnClickListener(this);
		// 标签
		label01Tv = (TextView) findViewById(R.id.tv_myinfo_mymood1);
		label02Tv = (TextView) findViewById(R.id.tv_myinfo_mymood2);
		label03Tv = (TextView) findViewById(R.id.tv_myinfo_mymood3);
		label04Tv = (TextView) findViewById(R.id.tv_myinfo_mymood4);
		// 照片
		myPhoto01Iv = (ImageView) findViewById(R.id.tv_myinfo_myphoto1);
		myPhoto02Iv = (ImageView) findViewById(R.id.tv_myinfo_myphoto2);
		myPhoto03Iv = (ImageView) findViewById(R.id.tv_myinfo_myphoto3);
		myPhoto04Iv = (ImageView) findViewById(R.id.tv_myinfo_myphoto4);
		nolabelTv = (TextView) findViewById(R.id.tv_myinfo_mylabel_no);
		// 获取屏幕的宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		ViewGroup.LayoutParams lp;
		lp = myPhoto01Iv.getLayoutParams();
		// Integer division: a screen 1080 pixels wide gives 216-pixel thumbnails.
		width = (dm.widthPixels) / 5;
		lp.height = width;
		lp.width = width;
		// One LayoutParams object is shared by all four thumbnails, so they all get the same
		// square size.
		myPhoto01Iv.setLayoutParams(lp);
		myPhoto02Iv.setLayoutParams(lp);
		myPhoto03Iv.setLayoutParams(lp);
		myPhoto04Iv.setLayoutParams(lp);
		// 获取邀请码按钮
		getInvitationBtn = (Button) findViewById(R.id.btn_myinfo_get_invite_code);
		getInvitationBtn.setOnClickListener(this);
		invitationTv1 = (TextView) findViewById(R.id.tv_myinfo_invite_code1);
		invitationTv2 = (TextView) findViewById(R.id.tv_myinfo_invite_code2);
		// The invitation button and labels start hidden and are shown only by the server replies.
		getInvitationBtn.setVisibility(View.INVISIBLE);
		invitationTv1.setVisibility(View.INVISIBLE);
		invitationTv2.setVisibility(View.INVISIBLE);
		
	}

	@Override
	protected void onResume() {
		// 取值
		String name = logMessage.getString("nickname", "");
		String mood = logMessage.getString("moods", "");
		String birthday = logMessage.getString("birthday", "");
		String album = logMessage.getString("tags", "");
		String myphotos = logMessage.getString("album", "");
		String myphotoIconUrl = logMessage.getString("photo", "");
		String miniPhotoUrl = logMessage.getString("miniPhoto", "");
		// Splits "yyyy-MM-dd" on dashes; with fewer than three parts the picker seed from the last
		// read is kept. Example: "1990-03-05" gives mMonth 2.
		String[] parts = birthday.split("-");
		if (parts.length >= 3) {
			mYear = Integer.parseInt(parts[0]);
			mMonth = Integer.parseInt(parts[1]) - 1;
			mDay = Integer.parseInt(parts[2]);
		}
		// The small avatar is preferred; the full "photo" URL is used only when no small one is
		// stored. The bitmap is cleared first so the old image does not stay while the new one
		// loads.
		if (miniPhotoUrl.length() > 0) {
			imageLogoIv.setImageBitmap(null);
			imageFetcher.loadImage(miniPhotoUrl, imageLogoIv);
		} else if (miniPhotoUrl.length() == 0 && myphotoIconUrl.length() > 0) {
			imageLogoIv.setImageBitmap(null);
			imageFetcher.loadImage(myphotoIconUrl, imageLogoIv);
		}
		// 昵称
		if (name.length() > 0) {
			showNimkNameTv.setText(name);
		}
		// 心情
		showMoodTv.setText(mood);
		// 出生日期
		if (birthday.length() > 0) {
			showBirthdayTv.setText(birthday);
		}
		// 标签
		showLabels(album);
		// 照片
		showPhotos(myphotos);

		// The base onResume is called after the fields are refreshed.
		super.onResume();
	}

	/**
	 * 显示照片
	 */
	public void showPhotos(String myphotos) {
		// Reads a JSON array of photo URLs from the "album" preference and fills the four
		// thumbnails in order. A count of four or more shows the first four; a smaller count hides
		// the unused slots.
		try {
			JSONArray photosArray = new JSONArray(myphotos);
			myPhotosStrs = new ArrayList<String>();
			for (int i = 0; i < photosArray.length(); i++) {
				myPhotosStrs.add(photosArray.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Clears all thumbnails before loading, so a slot never keeps a bitmap from an earlier
		// resume.
		myPhoto01Iv.setImageBitmap(null);
		myPhoto02Iv.setImageBitmap(null);
		myPhoto03Iv.setImageBitmap(null);
		myPhoto04Iv.setImageBitmap(null);
		if (myPhotosStrs.size() >= 4) {
			imageFetcher.loadImage(myPhotosStrs.get(0), myPhoto01Iv);
			imageFetcher.loadImage(myPhotosStrs.get(1), myPhoto02Iv);
			imageFetcher.loadImage(myPhotosStrs.get(2), myPhoto03Iv);
			imageFetcher.loadImage(myPhotosStrs.get(3), myPhoto04Iv);
			myPhoto01Iv.setVisibility(View.VISIBLE);
			myPhoto02Iv.setVisibility(View.VISIBLE);
			myPhoto03Iv.setVisibility(View.VISIBLE);
			myPhoto04Iv.setVisibility(View.VISIBLE);
		} else if (myPhotosStrs.size() == 3) {
			imageFetcher.loadImage(myPhotosStrs.get(0), myPhoto01Iv);
			imageFetcher.loadImage(myPhotosStrs.get(1), myPhoto02Iv);
			imageFetcher.loadImage(myPhotosStrs.get(2), myPhoto03Iv);
			myPhoto01Iv.setVisibility(View.VISIBLE);
			myPhoto02Iv.setVisibility(View.VISIBLE);
			myPhoto03Iv.setVisibility(View.VISIBLE);
			myPhoto04Iv.setVisibility(View.INVISIBLE);
		} else if (myPhotosStrs.size() == 2) {
			imageFetcher.loadImage(myPhotosStrs.get(0), myPhoto01Iv);
			imageFetcher.loadImage(myPhotosStrs.get(1), myPhoto02Iv);
			myPhoto01Iv.setVisibility(View.VISIBLE);
			myPhoto02Iv.setVisibility(View.VISIBLE);
			myPhoto03Iv.setVisibility(View.INVISIBLE);
			myPhoto04Iv.setVisibility(View.INVISIBLE);
		} else if (myPhotosStrs.size() == 1) {
			imageFetcher.loadImage(myPhotosStrs.get(0), myPhoto01Iv);
			myPhoto01Iv.setVisibility(View.VISIBLE);
			myPhoto02Iv.setVisibility(View.INVISIBLE);
			myPhoto03Iv.setVisibility(View.INVISIBLE);
			myPhoto04Iv.setVisibility(View.INVISIBLE);
		} else if (myPhotosStrs.size() == 0) {
			myPhoto01Iv.setVisibility(View.INVISIBLE);
			myPhoto02Iv.setVisibility(View.INVISIBLE);
			myPhoto03Iv.setVisibility(View.INVISIBLE);
			myPhoto04Iv.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 显示标签
	 */
	public void showLabels(String album) {
		// 标签
		try {
			// Reads a JSON array of tag strings from the "tags" preference and shows up to four of
			// them. When there are no tags, the "no label" text is shown in their place.
			JSONArray tagsArray;
			tagsArray = new JSONArray(album);
			myTagsStrs = new ArrayList<String>();
			for (int i = 0; i < tagsArray.length(); i++) {
				myTagsStrs.add(tagsArray.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 显示标签-label
		if (myTagsStrs.size() >= 4) {
			// Tags are shown newest-first from the end of the list: with tags [a,b,c,d,e], the
			// labels read e, d, c, b and a is not shown.
			label01Tv.setText(myTagsStrs.get(myTagsStrs.size() - 1));
			label02Tv.setText(myTagsStrs.get(myTagsStrs.size() - 2));
			label03Tv.setText(myTagsStrs.get(myTagsStrs.size() - 3));
			label04Tv.setText(myTagsStrs.get(myTagsStrs.size() - 4));
			label01Tv.setVisibility(View.VISIBLE);
			label02Tv.setVisibility(View.VISIBLE);
			label03Tv.setVisibility(View.VISIBLE);
			label04Tv.setVisibility(View.VISIBLE);
			nolabelTv.setVisibility(View.GONE);
		} else if (myTagsStrs.size() == 3) {
			label01Tv.setText(myTagsStrs.get(2));
			label02Tv.setText(myTagsStrs.get(1));
			label03Tv.setText(myTagsStrs.get(0));
			label01Tv.setVisibility(View.VISIBLE);
			label02Tv.setVisibility(View.VISIBLE);
			label03Tv.setVisibility(View.VISIBLE);
			label04Tv.setVisibility(View.INVISIBLE);
			nolabelTv.setVisibility(View.GONE);
		} else if (myTagsStrs.size() == 2) {
			label01Tv.setText(myTagsStrs.get(1));
			label02Tv.setText(myTagsStrs.get(0));
			label01Tv.setVisibility(View.VISIBLE);
			label02Tv.setVisibility(View.VISIBLE);
			label03Tv.setVisibility(View.INVISIBLE);
			label04Tv.setVisibility(View.INVISIBLE);
			nolabelTv.setVisibility(View.GONE);
		} else if (myTagsStrs.size() == 1) {
			label01Tv.setText(myTagsStrs.get(0));
			label01Tv.setVisibility(View.VISIBLE);
			label02Tv.setVisibility(View.INVISIBLE);
			label03Tv.setVisibility(View.INVISIBLE);
			label04Tv.setVisibility(View.INVISIBLE);
			nolabelTv.setVisibility(View.GONE);
		} else if (myTagsStrs.size() == 0) {
			label01Tv.setVisibility(View.INVISIBLE);
			label02Tv.setVisibility(View.INVISIBLE);
			label03Tv.setVisibility(View.INVISIBLE);
			label04Tv.setVisibility(View.INVISIBLE);
			nolabelTv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows a confirmation message first; only its positive button opens the camera-or-gallery
	 * choice.
	 */
	private void InfosShowSelectDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(MyInfoActivity.this);
		builder.setMessage(getResources().getString(R.string.update_my_photo_info));
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ShowSelectDialog();
				dialog.dismiss();
			}
		});
		builder.create ().show();
	}
	
	@Override
	public void onClick(View v) {
		// Each branch, except the invitation button, logs an analytics event first and then acts.
		switch (v.getId()) {
		case R.id.iv_myinfo_del:
			tracker.sendEvent("AndroidV1.1.1/i_show/delete",
			        "i_show_delete", "i_show_delete", null);
			advertisingTv.setVisibility(View.GONE);
			delIv.setVisibility(View.GONE);
			break;
		case R.id.iv_myinfo_logo:
			tracker.sendEvent("AndroidV1.1.1/i_show/photo",
			        "i_show_photo", "i_show_photo", null);
			InfosShowSelectDialog();
			break;
		case R.id.btn_myinfo_get_invite_code:
			String photo = logMessage.getString("photo", "");
			// An invitation code is requested only when a full avatar URL is stored; otherwise a
			// toast explains that an avatar is needed first.
			if (photo.length()>0) {
				getInvitationCode();				
			} else {
				Toast.makeText(getApplicationContext(),
						"只有上传了头像才能获取邀请码哦！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.rl_myinfo_nickname:
			tracker.sendEvent("AndroidV1.1.1/i_show/name",
			        "i_show_name", "i_show_name", null);
			// The editing screens are started without asking for a result. The new values reach
			// this screen through the preferences that onResume rereads.
			Intent intent = new Intent(this, ModifyNickNameActivity.class);
			intent.putExtra("nick_name", showNimkNameTv.getText().toString());
			startActivity(intent);
			overridePendingTransition(R.anim.left_in, R.anim.left_out);
			break;
		case R.id.rl_myinfo_birthday:
			tracker.sendEvent("AndroidV1.1.1/i_show/birthday",
			        "i_show_birthday", "i_show_birthday", null);
			// The picker opens on the stored birthday, or on the 0 defaults if none was parsed. On
			// confirm it checks the network, formats the date and checks the age before uploading.
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					if (getNetWorkStatus() == false) {
						Toast.makeText(MyInfoActivity.this, "网络异常，请稍后再试",
								Toast.LENGTH_SHORT).show();
					} else {
						int CurrentYear = Calendar.getInstance().get(Calendar.YEAR);
						String dataStr = "";
						// monthOfYear is zero-based, and month and day are padded to two digits:
						// monthOfYear 2 with dayOfMonth 5 gives "-03-05", and monthOfYear 10 with
						// dayOfMonth 21 gives "-11-21".
						if (monthOfYear < 9 && dayOfMonth > 9) {
							dataStr = year + "-0" + (monthOfYear + 1) + "-"
									+ dayOfMonth;
						} else if (monthOfYear >= 9 && dayOfMonth < 10) {
							dataStr = year + "-" + (monthOfYear + 1) + "-0"
									+ dayOfMonth;
						} else if (monthOfYear < 9 && dayOfMonth < 10) {
							dataStr = year + "-0" + (monthOfYear + 1) + "-0"
									+ dayOfMonth;
						} else {
							dataStr = year + "-" + (monthOfYear + 1) + "-"
									+ dayOfMonth;
						}
						// Age counts whole calendar years only, ignoring month and day. A year
						// difference from 18 through 100 is accepted; 17 or 101 gets the toast.
						if ((CurrentYear-year >= 18)&&(CurrentYear-year <= 100)) {
							startModBirthdayIntent(dataStr);
						} else {
							Toast.makeText(MyInfoActivity.this, "请选择18至100之间的年龄", Toast.LENGTH_SHORT)
									.show();
						}
					}
				}
			}, mYear, mMonth, mDay).show();
			break;
		case R.id.rl_myinfo_mymood:
			tracker.sendEvent("AndroidV1.1.1/i_show/signature",
			        "i_show_signature", "i_show_signature", null);
			Intent intent2 = new Intent(this, ModifyMoodActivity.class);
			intent2.putExtra("mood", showMoodTv.getText().toString());
			startActivity(intent2);
			overridePendingTransition(R.anim.left_in, R.anim.left_out);
			break;
		case R.id.rl_myinfo_mylabel:
			tracker.sendEvent("AndroidV1.1.1/i_show/tag",
			        "i_show_tag", "i_show_tag", null);
			Intent intent3 = new Intent(this, ModifyLabelActivity.class);
			startActivity(intent3);
			overridePendingTransition(R.anim.left_in, R.anim.left_out);
			break;
		case R.id.rl_myinfo_myphotos:
			tracker.sendEvent("AndroidV1.1.1/i_show/picture",
			        "i_show_picture", "i_show_picture", null);
			String icon = logMessage.getString("photo", "");
			String uuid = logMessage.getString("myuuid", "");
			// Opens the photo list screen for the user's own uuid and avatar.
			Intent dynamicIntent = new Intent(this, DynamicListActivity.class);
			dynamicIntent.putExtra("page_type", 0);
			dynamicIntent.putExtra("uuid", uuid);
			dynamicIntent.putExtra("icon", icon);
			startActivity(dynamicIntent);
			overridePendingTransition(R.anim.left_in, R.anim.left_out);
			break;
		case R.id.btn_header_left:
			tracker.sendEvent("AndroidV1.1.1/i_show/back",
			        "i_show_back", "i_show_back", null);
			// Closes this screen with the reverse slide animation of the one used to open the
			// editors.
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
			break;
		default:
			break;
		}
	}

	/**
	 * 获取邀请码
	 */
	public void getInvitationCode() {
		// Posts action "getInviteCode". On a "200" reply the count drops by one, and the new count
		// decides where the code goes. Starting from 2, the first code fills label 1 and the
		// button shows "(1)"; the next brings the count to 0, hides the button and fills label 2.
		// Starting from 1, the code goes straight to label 2.
		try {
			String phoneNumer = logMessage.getString("phonenum", "");
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("phonenumber",
					new StringBody(phoneNumer, Charset.forName("UTF-8")));
			entity.addPart("action",
					new StringBody("getInviteCode", Charset.forName("UTF-8")));
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(MyInfoActivity.this, "https://api.service.example/apis/user/wemeet", entity,
					null, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							Log.v(TAG, "response-->:" + response);
							if (!TextUtils.isEmpty(response)) {
								try {
									JSONObject obj = new JSONObject(response);
									String code = obj.getString("code");
									String invite_code = obj
											.getString("invite_code");
									if (code.equals("200")) {
										Invation_Code_count--;
										if (Invation_Code_count == 1) {
											invitationTv1
													.setVisibility(View.VISIBLE);
											invitationTv1.setText("邀请码1："
													+ invite_code + "(可使用)");
											getInvitationBtn
													.setText("获取邀请码("
															+ Invation_Code_count
															+ ")");
										}
										if (Invation_Code_count == 0) {
											getInvitationBtn
													.setVisibility(View.INVISIBLE);
											invitationTv2
													.setVisibility(View.VISIBLE);
											invitationTv2.setText("邀请码2："
													+ invite_code + "(可使用)");
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(Throwable arg0) {
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 修改生日
	 * 
	 * @return
	 */
	private int startModBirthdayIntent(final String birthday) {
		// Posts the new birthday with action "edit", adding the uuid only when one is stored.
		// Success, signalled by reply code "1", saves the text to the preferences and updates the
		// label. The return value is 1 once the request is queued and 0 if building it threw; it
		// does not report the server's answer.
		try {
			String myuuid = logMessage.getString("myuuid", "");
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("birthday",
					new StringBody(birthday, Charset.forName("UTF-8")));
			entity.addPart("action",
					new StringBody("edit", Charset.forName("UTF-8")));
			if (myuuid.length() > 0) {
				entity.addPart("uuid",
						new StringBody(myuuid, Charset.forName("UTF-8")));
			}
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(MyInfoActivity.this, "https://api.service.example/apis/user/wemeet", entity,
					null, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							Log.v(TAG, "response-->:" + response);
							if (!TextUtils.isEmpty(response)) {
								try {
									JSONObject obj = new JSONObject(response);
									String code = obj.getString("code");
									if (code.equals("1")) {
										Toast.makeText(MyInfoActivity.this,
												"出生日期修改成功", Toast.LENGTH_SHORT)
												.show();
										logMessage.edit()
												.putString("birthday", birthday)
												.commit();
										showBirthdayTv.setText(birthday);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(Throwable arg0) {
							super.onFailure(arg0);
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return 1;
	}

	public void GoToSystemCamera() {
		// Only works with mounted external storage. The camera is told to write straight to the
		// fixed file, which onActivityResult reopens under REQUEST_CODE_CAMERA.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			try {
				File dir = new File(Environment.getExternalStorageDirectory()
						+ localTempImgDir);
				if (!dir.exists())
					dir.mkdirs();

				File imgFile = new File(Environment
						.getExternalStorageDirectory()
						+ localTempImgDir
						+ localTempImgFileName);
				// Deletes any earlier capture so the file found after the camera returns is the
				// new one.
				if (imgFile.exists()) {
					imgFile.delete();
				}
				Intent cameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				File file = new File(dir, localTempImgFileName);
				Uri imageUri = Uri.fromFile(file);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(MyInfoActivity.this, "未找到目录dir", Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(MyInfoActivity.this, "未找到SD卡", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Turns a gallery result into a file system path. It returns null when there is no intent, and
	 * an empty string, along with a format toast, when the path cannot be resolved.
	 */
	private String handleData(Intent data) {
		String filePath = null;
		if (data == null) {
			Log.v(TAG, "data is null.");
		} else {
			String imgPath = data.getData().toString();
			filePath = "";
			// Content URIs are resolved through the MediaStore DATA column of the first row; with
			// no row or no cursor the path stays empty.
			if (imgPath.contains("content")) {
				Log.v(TAG, "系统相册过来的  " + data.getData());
				Uri path = Uri.parse(data.getData().toString());
				Cursor cursor = getContentResolver().query(path,
						new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						String file_path = cursor.getString(index);
						filePath = file_path;
					}
					cursor.close();
				}
			} else if (imgPath.contains("file")) {
				if (imgPath.endsWith("jpg") || imgPath.endsWith("JPG")
						|| imgPath.endsWith("PNG") || imgPath.endsWith("png")) {
					Log.v(TAG, "非系统相册过来的  " + data.getData());
					int index = imgPath.indexOf("///");
					String strSDCardPath = imgPath.substring(index + 2);
					filePath = strSDCardPath;
				}
			}
			Log.v(TAG, "图片地址是==" + filePath);
			if ("".equals(filePath)) {
				Toast.makeText(MyInfoActivity.this, "请选择png或jpg格式的图片",
						Toast.LENGTH_SHORT).show();
			}
		}
		return filePath;
	}

	/**
	 * Offers three buttons: the camera, the gallery, and cancel, which only logs an event.
	 */
	private void ShowSelectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				MyInfoActivity.this);
		builder.setMessage("选择图片源");
		builder.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				tracker.sendEvent("AndroidV1.1.1/i_show/photo/camera/index",
				        "i_show_photo_camera_index",
				        "i_show_photo_camera_index", null);
				GoToSystemCamera();
			}
		});
		builder.setNeutralButton("手机相册", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				tracker.sendEvent("AndroidV1.1.1/i_show/photo/albums/index",
				        "i_show_photo_albums_index",
				        "i_show_photo_albums_index", null);
				Intent choosePicture = new Intent();
				choosePicture.setType("image/*");
				choosePicture.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(choosePicture, REQUEST_CODE_PHOTOS);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				tracker.sendEvent("AndroidV1.1.1/i_show/photo/cancel",
				        "i_show_photo_cancel", "i_show_photo_cancel", null);
			}
		});
		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent intent;
		// Results other than RESULT_OK are ignored. The base method is still called for every
		// result.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_CAMERA:
				// The camera returns no path, so it is rebuilt from the same directory and file
				// name given in GoToSystemCamera.
				File file = new File(Environment.getExternalStorageDirectory()
						+ localTempImgDir + localTempImgFileName);
				String filePath = file.getAbsolutePath();
				intent = new Intent(this, CropPictureActivity.class);
				intent.putExtra("headPath", filePath);
				intent.putExtra("come", "MyInfoActivity");
				startActivityForResult(intent, REQUEST_CODE_SAVE_PHOTO);
				break;
			case REQUEST_CODE_PHOTOS:
				// The path may be null or empty when handleData could not resolve it; it is passed
				// to the crop screen unchanged.
				String path = handleData(data);
				intent = new Intent(this, CropPictureActivity.class);
				intent.putExtra("headPath", path);
				intent.putExtra("come", "MyInfoActivity");
				startActivityForResult(intent, REQUEST_CODE_SAVE_PHOTO);
				break;
			case REQUEST_CODE_SAVE_PHOTO:
				// The crop screen returns the cropped image as encoded bytes under "bitmap". They
				// are decoded and uploaded, and any decode error, including running out of memory,
				// is only printed.
				byte[] bmpByte = data.getByteArrayExtra("bitmap");
				if (bmpByte != null) {
					try {
						Bitmap headBitmap = BitmapFactory.decodeByteArray(
								bmpByte, 0, bmpByte.length);
						startModLogoIntent(headBitmap);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 修改头像
	 * 
	 * @return
	 */
	private int startModLogoIntent(Bitmap bitmap) {
		// Posts action "edit" with the avatar as a JPEG file part named "photo" and the uuid when
		// one is stored. On reply code "1" it saves both returned URLs, shows the small one and
		// confirms with a toast. It returns 1 once queued and 0 if building the request threw.
		try {
			String myuuid = logMessage.getString("myuuid", "");
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("action",
					new StringBody("edit", Charset.forName("UTF-8")));
			if (bitmap != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Re-encodes as JPEG at quality 85 out of 100 before the upload.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
				byte[] data = bos.toByteArray();
				ByteArrayBody bab = new ByteArrayBody(data, "hello.jpg");
				entity.addPart("photo", bab);
			}

			if (myuuid.length() > 0) {
				entity.addPart("uuid",
						new StringBody(myuuid, Charset.forName("UTF-8")));
			}
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(MyInfoActivity.this, "https://api.service.example/apis/user/wemeet", entity,
					null, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							Log.v(TAG, "response-->:" + response);
							if (!TextUtils.isEmpty(response)) {
								try {
									JSONObject obj = new JSONObject(response);
									String code = obj.getString("code");
									if (code.equals("1")) {
										String photoUrl = obj
												.getString("photoUrl");
										String miniPhoto = obj
												.getString("miniPhoto");
										// Both URLs are committed so that onResume and the
										// invitation check see the new avatar.
										logMessage.edit()
												.putString("photo", photoUrl)
												.commit();
										logMessage.edit()
												.putString("miniPhoto",
														miniPhoto).commit();
										Toast.makeText(MyInfoActivity.this,
												"头像修改成功", Toast.LENGTH_SHORT)
												.show();
										imageFetcher.loadImage(miniPhoto,
												imageLogoIv);
										// For a user who had no avatar when the screen opened, the
										// avatar-prompt banner is replaced by the no-matches text,
										// since the match count was never fetched.
										if (!haveIconFrist) {
											advertisingTv
													.setText(R.string.myinfo_title_no_person);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(Throwable arg0) {
							super.onFailure(arg0);
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return 1;
	}

	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		// Returns null when the URI cannot be opened; decodeStream itself returns null for data it
		// cannot decode.
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	/**
	 * uri照片裁剪
	 * 
	 * @param uri
	 *            :照片的uri
	 * @param outputX
	 *            :宽度
	 * @param outputY
	 *            :高度
	 * @param requestCode
	 *            :调用系统裁剪功能的请求数值
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
		// Asks the system crop action for a square crop scaled to outputX by outputY and written
		// back over the same URI. Because return-data is false, the image arrives in that file
		// rather than in the result intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");// uri是已经选择的图片Uri
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);// 裁剪框比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);// 输出图片大小
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * 判断网络状态
	 * 
	 * @return
	 */
	private boolean getNetWorkStatus() {
		// Reports true only when there is an active network and it is available; with no active
		// network it returns false.
		boolean netSataus = false;
		ConnectivityManager cwjManager = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		cwjManager.getActiveNetworkInfo();
		if (cwjManager.getActiveNetworkInfo() != null) {
			netSataus = cwjManager.getActiveNetworkInfo().isAvailable();
		}
		return netSataus;
	}

}
