/*
 * Shows another user's profile, taken as a serialized Person from the launching intent, then asks
 * the server for up to four album thumbnails and fills the album slots when the reply arrives.
 * onCreate builds the image fetcher, then initialView binds every view, then initialData reads the
 * Person and fills the views. That order matters, because initialData uses fields that the two
 * earlier steps set. Every click goes through one onClick switch. The meet button posts a date
 * request and locks itself for 1.3 s through myHandler, and two confirm dialogs send report or
 * block requests. The signed-in id is read from the "logmessage" preferences, and when it is
 * missing LoginActivity is opened.
 */
package com.pririvex.wemeet.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.adapter.MessageListAdapter;
import com.pririvex.wemeet.application.WeMeetApplication;
import com.pririvex.wemeet.bitmap.ImageCache;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.model.Person;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 约会用户资料界面
 * 
 */
public class PersonInfoActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * View fields are bound in initialView and are null until it has run.
	 */
	private TextView personInfoMoodTv, personInfoCountTv, personInfoAgeTv,
			reportTv, personInfoNameTv, InfoLabel01Tv, InfoLabel02Tv,
			InfoLabel03Tv, InfoLabel04Tv, titleTv, titleLabelTv, titleAlbumTv,
			personInfoConTv;
	private ImageView personInfoSexIv, infoAlbum01Iv, infoAlbum02Iv,
			infoAlbum03Iv, infoAlbum04Iv, imageLogoIv;
	private Button reportButton, personInfoMeetBtn;
	/**
	 * messageType comes from the "message_type" extra, or -1 when absent; the value 1 switches to
	 * the plain profile title and hides the footer. width is the side length of each square album
	 * thumbnail.
	 */
	private int messageType, width;
	/**
	 * The profile on show. Its isDated and report flags are also changed locally so that repeated
	 * taps do not resend a request.
	 */
	private Person person;
	private RelativeLayout footerRl;
	private static final String TAG = "PersonInfoActivity";
	/**
	 * Preferences that hold "myuuid"; uuid is an empty string when nothing is stored.
	 */
	private SharedPreferences logMessage;
	private String uuid;
	private static final int CODE_ANIM = 101;
	/**
	 * Frame animation used as the meet button background, picked by sex in initialData; onClick
	 * starts it and myHandler stops it.
	 */
	private AnimationDrawable startAnimDrawable;
	private Tracker tracker;

	private ImageFetcher imageFetcher;

	/**
	 * Created on the thread that builds the activity, so messages run on the UI thread; CODE_ANIM
	 * arrives 1300 ms after a meet tap, stops the animation and re-enables the button, so the
	 * button can't be tapped again until then.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CODE_ANIM:
				startAnimDrawable.stop();
				personInfoMeetBtn.setEnabled(true);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_info);

// Thumbnails share a "thumbs" cache that may use a quarter of the app's memory.
ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "thumbs");
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

		// The ImageFetcher takes care of loading images into our ImageView children asynchronously
		imageFetcher = new ImageFetcher(this, 0);
		imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);

		// Read before initialData, which checks it at the end to override the title and footer.
		messageType = getIntent().getIntExtra("message_type", -1);

		// initialView must come first, because initialData writes into the views it binds.
		initialView();

		initialData();
	}

	@Override
	public void onStart() {
		super.onStart();
		// 谷歌统计
		EasyTracker.getInstance().activityStart(this);
		tracker = EasyTracker.getTracker();
		// The screen view is sent each time the activity starts, so coming back to it counts
		// again.
		tracker.sendView("AndroidV1.1.1/date/index");

	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Reads the signed-in id and the Person, fills text and avatar, then starts the tags and album
	 * steps.
	 */
	private void initialData() {
		logMessage = getSharedPreferences("logmessage", MODE_PRIVATE);
		uuid = logMessage.getString("myuuid", "");
		// Every later line dereferences person, so the "person_item" extra must be present.
		person = (Person) getIntent().getSerializableExtra("person_item");

		Log.v(TAG, "*********person infos**********" + person.toString());

		personInfoConTv.setText(person.getConstellation());
		// Age is shown as its number followed by 岁, e.g. 23 becomes "23岁".
		personInfoAgeTv.setText(new StringBuilder(String.valueOf(person
				.getAge())).append("岁").toString());
		personInfoNameTv.setText(person.getNickname());
		personInfoMoodTv.setText(person.getMood());
		imageFetcher.loadImage(person.getPhoto(), imageLogoIv);

		showTags();
		// Runs asynchronously; album slots keep their layout state until showAlbums runs from the
		// reply.
		showAlbumsIntentRequest(person.getUuid());//获取服务器相册

		// Without a stored id the report link is hidden.
		if (uuid.length() == 0) {
			reportTv.setVisibility(View.GONE);
		}

		// Any sex other than "female", including null, takes the male branch; both branches show
		// the footer, set the sex icon, the want-to-date count wrapped in grey text, the section
		// titles and the matching meet animation.
		if ("female".equals(person.getSex())) {
			reportButton.setText(getResources().getString(R.string.not_see_she));
			footerRl.setVisibility(View.VISIBLE);
			personInfoSexIv.setBackgroundResource(R.drawable.xb_woman);
			personInfoCountTv.setText(Html
					.fromHtml("<font color=#999999>已有</font>"
							+ person.getDateTotal()
							+ "<font color=#999999>人想约她</font>"));
			titleLabelTv.setText(R.string.she_label);
			titleAlbumTv.setText(R.string.she_photos);
			titleTv.setText(getResources()
					.getString(R.string.person_show_she));
			personInfoMeetBtn.setBackgroundResource(R.anim.meet_animation_female);
			// getBackground returns the animation-list set on the line above; the cast needs that
			// resource to be an animation list.
			startAnimDrawable = (AnimationDrawable)personInfoMeetBtn.getBackground();
		} else {
			reportButton.setText(getResources().getString(R.string.not_see_he));
			footerRl.setVisibility(View.VISIBLE);
			personInfoSexIv.setBackgroundResource(R.drawable.xb_man);
			personInfoCountTv.setText(Html
					.fromHtml("<font color=#999999>已有</font>"
							+ person.getDateTotal()
							+ "<font color=#999999>人想约他</font>"));
			titleLabelTv.setText(R.string.he_label);
			titleAlbumTv.setText(R.string.he_photos);
			titleTv.setText(getResources().getString(R.string.person_show_he));
			personInfoMeetBtn.setBackgroundResource(R.anim.meet_animation_male);
			startAnimDrawable = (AnimationDrawable)personInfoMeetBtn.getBackground();
		}

		// Must come after the sex branch, because both branches make the footer visible.
		if (messageType == 1) {
			titleTv.setText(getResources().getString(R.string.person_info));
			footerRl.setVisibility(View.GONE);
		}
	}

	/**
	 * 个人资料标签
	 */
	private void showTags() {
		// tags must be a JSON array string such as ["a","b"]. On a parse error the trace is
		// printed and the list stays empty or partly filled, which picks one of the smaller cases
		// below.
		String tags = person.getTags();
		ArrayList<String> tagsList = new ArrayList<String>();

		try {
			JSONArray jsonArray = new JSONArray(tags);
			for (int i = 0; i < jsonArray.length(); i++) {
				tagsList.add(jsonArray.getString(i));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Only four label slots exist, so e.g. six tags show tags 0–3 and drop the rest. With
		// fewer tags, unused slots go INVISIBLE and keep their space in the layout.
		if (tagsList.size() >= 4) {
			InfoLabel01Tv.setText(tagsList.get(0));
			InfoLabel02Tv.setText(tagsList.get(1));
			InfoLabel03Tv.setText(tagsList.get(2));
			InfoLabel04Tv.setText(tagsList.get(3));
			InfoLabel01Tv.setVisibility(View.VISIBLE);
			InfoLabel02Tv.setVisibility(View.VISIBLE);
			InfoLabel03Tv.setVisibility(View.VISIBLE);
			InfoLabel04Tv.setVisibility(View.VISIBLE);
		} else if (tagsList.size() == 3) {
			InfoLabel01Tv.setText(tagsList.get(0));
			InfoLabel02Tv.setText(tagsList.get(1));
			InfoLabel03Tv.setText(tagsList.get(2));
			InfoLabel01Tv.setVisibility(View.VISIBLE);
			InfoLabel02Tv.setVisibility(View.VISIBLE);
			InfoLabel03Tv.setVisibility(View.VISIBLE);
			InfoLabel04Tv.setVisibility(View.INVISIBLE);
		} else if (tagsList.size() == 2) {
			InfoLabel01Tv.setText(tagsList.get(0));
			InfoLabel02Tv.setText(tagsList.get(1));
			InfoLabel01Tv.setVisibility(View.VISIBLE);
			InfoLabel02Tv.setVisibility(View.VISIBLE);
			InfoLabel03Tv.setVisibility(View.INVISIBLE);
			InfoLabel04Tv.setVisibility(View.INVISIBLE);
		} else if (tagsList.size() == 1) {
			InfoLabel01Tv.setText(tagsList.get(0));
			InfoLabel01Tv.setVisibility(View.VISIBLE);
			InfoLabel02Tv.setVisibility(View.INVISIBLE);
			InfoLabel03Tv.setVisibility(View.INVISIBLE);
			InfoLabel04Tv.setVisibility(View.INVISIBLE);
		} else if (tagsList.size() == 0) {
			// With no tags, all four slots stay visible with the grey background and keep whatever
			// text the layout gives them.
			InfoLabel01Tv.setVisibility(View.VISIBLE);
			InfoLabel02Tv.setVisibility(View.VISIBLE);
			InfoLabel03Tv.setVisibility(View.VISIBLE);
			InfoLabel04Tv.setVisibility(View.VISIBLE);
			InfoLabel01Tv.setBackgroundResource(R.drawable.btn_gray_small_btn);
			InfoLabel02Tv.setBackgroundResource(R.drawable.btn_gray_small_btn);
			InfoLabel03Tv.setBackgroundResource(R.drawable.btn_gray_small_btn);
			InfoLabel04Tv.setBackgroundResource(R.drawable.btn_gray_small_btn);
		}
	}
	
	/**
	 *  获取最新4张相册照片
	 */
	private void showAlbumsIntentRequest(String receiveuuid) {
		// Multipart POST naming the profile owner and action "getLast4Albums". The JSON reply must
		// hold both "Albums" and "MiniAlbums", because getString throws if either key is missing,
		// and then nothing is updated.
		try {
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("receiveuuid", new StringBody(receiveuuid, Charset
					.forName("UTF-8")));
			reqEntity.addPart("action", new StringBody("getLast4Albums", Charset
					.forName("UTF-8")));
			
			AsyncHttpClient client = new AsyncHttpClient();
			String strUrl = "https://open.service-host.example/apis/user/wemeet";
			client.post(this, strUrl, reqEntity, null,
					new AsyncHttpResponseHandler() {

						// 成功后回调 String response 是得到的字符串
						@Override
						public void onSuccess(String response) {
							Log.v("tag", "response-->:" + response);

							// A null or empty reply leaves the album slots untouched.
							if (null != response && !TextUtils.isEmpty(response)) {
								JSONObject jsonObject;
								try {
									jsonObject = new JSONObject(response);
									String Albums = jsonObject
											.getString("Albums");
									String MiniAlbums = jsonObject
											.getString("MiniAlbums");
									// Replaces whatever album string the intent's Person carried,
									// then showAlbums renders it.
									person
											.setAlbum(MiniAlbums);
									showAlbums();
									
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(Throwable error) {
							// 访问网络有异常，提示信息
							Toast
									.makeText(
											PersonInfoActivity.this,
											"网络异常，请稍后重试",
											Toast.LENGTH_SHORT).show();
							super.onFailure(error);
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * 个人资料相册
	 */
	private void showAlbums() {
		// Same pattern as showTags, applied to the album ImageViews. The album string is parsed as
		// a JSON array of image URLs, and a parse error leaves the list empty or partly filled.
		String albums = person.getAlbum();

		ArrayList<String> images = new ArrayList<String>();
		try {
			JSONArray jsonArray = new JSONArray(albums);
			for (int i = 0; i < jsonArray.length(); i++) {
				images.add(jsonArray.getString(i));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// E.g. three URLs load slots 1–3 and hide slot 4; slots are only hidden here, never made
		// visible again.
		if (images.size() >= 4) {
			imageFetcher.loadImage(images.get(0), infoAlbum01Iv);
			imageFetcher.loadImage(images.get(1), infoAlbum02Iv);
			imageFetcher.loadImage(images.get(2), infoAlbum03Iv);
			imageFetcher.loadImage(images.get(3), infoAlbum04Iv);
		} else if (images.size() == 3) {
			imageFetcher.loadImage(images.get(0), infoAlbum01Iv);
			imageFetcher.loadImage(images.get(1), infoAlbum02Iv);
			imageFetcher.loadImage(images.get(2), infoAlbum03Iv);
			infoAlbum04Iv.setVisibility(View.INVISIBLE);
		} else if (images.size() == 2) {
			imageFetcher.loadImage(images.get(0), infoAlbum01Iv);
			imageFetcher.loadImage(images.get(1), infoAlbum02Iv);
			infoAlbum03Iv.setVisibility(View.INVISIBLE);
			infoAlbum04Iv.setVisibility(View.INVISIBLE);
		} else if (images.size() == 1) {
			imageFetcher.loadImage(images.get(0), infoAlbum01Iv);
			infoAlbum02Iv.setVisibility(View.INVISIBLE);
			infoAlbum03Iv.setVisibility(View.INVISIBLE);
			infoAlbum04Iv.setVisibility(View.INVISIBLE);
		} else if (images.size() == 0) {
			infoAlbum01Iv.setVisibility(View.INVISIBLE);
			infoAlbum02Iv.setVisibility(View.INVISIBLE);
			infoAlbum03Iv.setVisibility(View.INVISIBLE);
			infoAlbum04Iv.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 界面布局初始化
	 **/
	public void initialView() {

		// 头部标题
		Button backBtn = (Button) findViewById(R.id.btn_header_left);
		// initialView binds views and listeners. The back button and the right header button,
		// later labelled by sex as the block button, are both routed to onClick.
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);

		reportButton = (Button) findViewById(R.id.btn_header_right);
		reportButton.setVisibility(View.VISIBLE);
		reportButton.setOnClickListener(this);

		reportTv = (TextView) findViewById(R.id.tv_person_info_jvbao);
		reportTv.setOnClickListener(this);
		// The report link is underlined through an HTML u tag.
		reportTv.setText(Html.fromHtml("<u>举报</u>"));

		titleTv = (TextView) findViewById(R.id.tv_header_title);

		// 用户资料标题容器
		RelativeLayout picsRl = (RelativeLayout) findViewById(R.id.rl_person_info_pics);
		// The whole pictures container is clickable and opens the dynamic list in onClick.
		picsRl.setOnClickListener(this);

		footerRl = (RelativeLayout) findViewById(R.id.rl_footer);

		// 用户标签
		titleLabelTv = (TextView) findViewById(R.id.tv_person_info_lable);
		InfoLabel01Tv = (TextView) findViewById(R.id.tv_person_info_label1);
		InfoLabel02Tv = (TextView) findViewById(R.id.tv_person_info_label2);
		InfoLabel03Tv = (TextView) findViewById(R.id.tv_person_info_label3);
		InfoLabel04Tv = (TextView) findViewById(R.id.tv_person_info_label4);

		// 用户相册
		titleAlbumTv = (TextView) findViewById(R.id.tv_person_info_photo);
		infoAlbum01Iv = (ImageView) findViewById(R.id.tv_person_info_photo1);
		infoAlbum02Iv = (ImageView) findViewById(R.id.tv_person_info_photo2);
		infoAlbum03Iv = (ImageView) findViewById(R.id.tv_person_info_photo3);
		infoAlbum04Iv = (ImageView) findViewById(R.id.tv_person_info_photo4);

		// Screen metrics give the thumbnail size of a fifth of the width, e.g. 1080 px gives 216
		// px squares.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		ViewGroup.LayoutParams lp = infoAlbum01Iv.getLayoutParams();

		width = dm.widthPixels / 5;
		lp.height = width;
		lp.width = width;
		// One LayoutParams object is shared by all four album views, so a later change to it
		// affects them all.
		infoAlbum01Iv.setLayoutParams(lp);
		infoAlbum02Iv.setLayoutParams(lp);
		infoAlbum03Iv.setLayoutParams(lp);
		infoAlbum04Iv.setLayoutParams(lp);

		// 用户资料内容
		personInfoMoodTv = (TextView) findViewById(R.id.tv_person_info_xinqing);
		personInfoAgeTv = (TextView) findViewById(R.id.tv_person_info_age);
		personInfoNameTv = (TextView) findViewById(R.id.tv_person_info_name);
		personInfoCountTv = (TextView) findViewById(R.id.tv_person_info_count);
		personInfoMeetBtn = (Button) findViewById(R.id.btn_person_info_meet);
		personInfoMeetBtn.setOnClickListener(this);

		personInfoSexIv = (ImageView) findViewById(R.id.iv_person_info_sex);
		imageLogoIv = (ImageView) findViewById(R.id.iv_person_info_icon);
		personInfoConTv = (TextView) findViewById(R.id.tv_person_info_constellation);
	}

	/**
	 * On confirm, the success toast shows before any reply. report is set to "1" locally, and when
	 * messageType is 1 the application-wide reported flag is set too. A GET then carries the
	 * reported user as receiveuuid and the current user as senduuid, and its reply is ignored.
	 */
	private void showReportDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("确认举报？");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Toast.makeText(PersonInfoActivity.this, "举报成功",
								Toast.LENGTH_SHORT).show();
						AsyncHttpClient client = new AsyncHttpClient();
						// Once "1" is set, tapping the report link again shows the
						// already-reported toast instead of this dialog.
						person.setReport("1");
						if (messageType == 1) {
							WeMeetApplication.reported = "1";
						}
						String urlStr = "https://open.service-host.example/apis/user/reported"
								+ "?receiveuuid="
								+ person.getUuid() + "&senduuid=" + uuid;
						client.get(urlStr, new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(String response) {

								if (null != response
										&& !TextUtils.isEmpty(response)) {

								}
							}
						});
					}
				});
		builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * Dispatches every click registered in initialView by view id.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		
		case R.id.btn_person_info_meet:		//发起约会请求
			tracker.sendEvent("AndroidV1.1.1/date/dating", "date_dating", "date_dating", null);
			// Re-read from preferences and shadowing the field, so a login finished after onCreate
			// is seen here.
			String uuid = logMessage.getString("myuuid", "");
			// Both a stored id of at least 1 character and a target id longer than 1 character are
			// required; otherwise LoginActivity is opened with request code 0.
			if (uuid.length() >= 1 && person.getUuid() != null
					&& person.getUuid().length() > 1) {
				// The animation and the button lock start even when the request was already sent.
				startAnimDrawable.start();
				personInfoMeetBtn.setEnabled(false);
				Message msg = new Message();
				msg.what = CODE_ANIM;
				myHandler.sendMessageDelayed(msg, 1300);
				// isDated is set to "1" right after queueing, so taps during a slow reply only
				// toast; the request's onFailure sets it back to "0".
				if (person.getIsDated().equals("1")) {
					Toast.makeText(this, "您已发送过约会请求！", Toast.LENGTH_SHORT)
							.show();
				} else {
					startSendMeetIntent(uuid, person.getUuid());
					person.setIsDated("1");
				}

			} else {
				intent = new Intent(PersonInfoActivity.this,
						LoginActivity.class);
				startActivityForResult(intent, 0);
			}

			break;
		case R.id.tv_person_info_jvbao:
			// report "1" shows a toast, "0" opens the dialog, and any other value does nothing.
			if (person.getReport().equals("1")) {
				Toast.makeText(PersonInfoActivity.this, "您已成功举报此用户",
						Toast.LENGTH_SHORT).show();
			} else if (person.getReport().equals("0")) {
				showReportDialog();
			}

			break;

		case R.id.rl_person_info_pics:
			tracker.sendEvent("AndroidV1.1.1/date/picture", "date_picture", "date_picture", null);
			intent = new Intent(this, DynamicListActivity.class);
			// page_type 1 plus the owner's uuid, icon and nickname are the extras the dynamic list
			// receives.
			intent.putExtra("page_type", 1);
			intent.putExtra("uuid", person.getUuid());
			intent.putExtra("icon", person.getPhoto());
			intent.putExtra("nickname", person.getNickname());
			startActivity(intent);
			overridePendingTransition(R.anim.left_in, R.anim.left_out);
			break;

		case R.id.btn_header_left:
			tracker.sendEvent("AndroidV1.1.1/date/back", "date_back", "date_back", null);
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
			// Sets the static flag on MessageListAdapter; the back key path in onKeyDown sets it
			// too.
			MessageListAdapter.clickLeftFlag = true;
			break;

		case R.id.btn_header_right:
			// The right header button opens the block confirmation.
			showCheckDialog();
			break;

		}
	}

	/**
	 * 隐身按钮弹出对话框
	 */
	private void showCheckDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.not_see_check));
		String confirm = getResources().getString(R.string.confirm);
		String cancel = getResources().getString(R.string.cancel);
		builder.setPositiveButton(confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Here the stored id needs more than 1 character, while the meet path accepts 1,
				// so a one-character id goes to login here but not there.
				String uuid = logMessage.getString("myuuid", "");
				if (uuid.length() > 1 && person.getUuid() != null
						&& person.getUuid().length() > 1) {

					disappearUserIntent(uuid, person
							.getUuid());
				} else {
					Intent intent = new Intent(PersonInfoActivity.this,
							LoginActivity.class);
					startActivityForResult(intent, 0);
				}
			}
		});
		builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * 发送隐身屏蔽请求
	 * 
	 * @param senduuid
	 * @param receiveuuid
	 */
	private void disappearUserIntent(final String senduuid,
			final String receiveuuid) {
		// Multipart POST with both ids and action "disappear". The reply's "code" picks the toast:
		// "200", "201" and "5002" show the same success text, "5001" shows a different one, and
		// other codes show nothing.
		try {
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("senduuid", new StringBody(senduuid, Charset
					.forName("UTF-8")));
			reqEntity.addPart("receiveuuid", new StringBody(receiveuuid,
					Charset.forName("UTF-8")));
			reqEntity.addPart("action", new StringBody("disappear", Charset
					.forName("UTF-8")));

			AsyncHttpClient client = new AsyncHttpClient();
			String urlStr = "https://open.service-host.example/apis/user/wemeet";
			
			client.post(this, urlStr, reqEntity, null,
					new AsyncHttpResponseHandler() {

						// 成功后回调 String response 是得到的字符串
						@Override
						public void onSuccess(String response) {
							Log.v("tag", "response-->:" + response);

							if (null != response && !TextUtils.isEmpty(response)) {
								JSONObject jsonObject;
								try {
									jsonObject = new JSONObject(response);
									String code = jsonObject.getString("code");

									if (code.equals("200")) {
										Toast.makeText(PersonInfoActivity.this,
												"屏蔽成功", Toast.LENGTH_SHORT)
												.show();
									} else if (code.equals("201")) {
										Toast.makeText(PersonInfoActivity.this,
												"屏蔽成功", Toast.LENGTH_SHORT)
												.show();
									} else if (code.equals("5001")) {
										Toast.makeText(PersonInfoActivity.this,
												"用户不存在", Toast.LENGTH_SHORT)
												.show();
									} else if (code.equals("5002")) {
										Toast.makeText(PersonInfoActivity.this,
												"屏蔽成功", Toast.LENGTH_SHORT)
												.show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(Throwable error) {
							// 访问网络有异常，提示信息
							Toast
									.makeText(
											PersonInfoActivity.this,
											"网络异常，请稍后重试",
											Toast.LENGTH_SHORT).show();
							super.onFailure(error);
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 用户面面头约会请求
	 */
	private int startSendMeetIntent(String senduuid,
			final String receiveuuid) {
		// Multipart POST with both ids and action "wedate". It returns 1 as soon as the request is
		// queued, before any reply, and 0 if building the request throws; onClick ignores the
		// value.
		try {
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("senduuid", new StringBody(senduuid, Charset
					.forName("UTF-8")));
			reqEntity.addPart("receiveuuid", new StringBody(receiveuuid,
					Charset.forName("UTF-8")));
			reqEntity.addPart("action", new StringBody("wedate", Charset
					.forName("UTF-8")));

			AsyncHttpClient client = new AsyncHttpClient();
			String urlStr = "https://open.service-host.example/apis/user/wemeet";
			
			client.post(this, urlStr, reqEntity,
					null, new AsyncHttpResponseHandler() {

						// 成功后回调 String response 是得到的字符串
						@Override
						public void onSuccess(String response) {
							Log.v("tag", "response-->:" + response);

							if (null != response && !TextUtils.isEmpty(response)) {
								JSONObject jsonObject;
								try {
									jsonObject = new JSONObject(response);
									// "dateTotal" is read in the same try before the code checks,
									// so a reply without it throws and shows no code toast.
									String code = jsonObject.getString("code");

									// The count line is redrawn from the server's total with the
									// same grey wording as initialData.
									if ("female".equals(person.getSex())) {
										personInfoCountTv.setText(Html
												.fromHtml("<font color=#999999>已有</font>"
														+ jsonObject.getString("dateTotal")
														+ "<font color=#999999>人想约她</font>"));
									}else{
										personInfoCountTv.setText(Html
												.fromHtml("<font color=#999999>已有</font>"
														+ jsonObject.getString("dateTotal")
														+ "<font color=#999999>人想约他</font>"));
									}

									// The code picks the toast: "0", "1", "2" and "3" each have
									// their own text, and other values show nothing.
									if (code.equals("0")) {
										Toast
												.makeText(
														PersonInfoActivity.this,
														"已经是好友",
														Toast.LENGTH_SHORT)
												.show();
									} else if (code.equals("1")) {
										// Here only "male" gets the him wording, so a null sex
										// gets her wording, the opposite of initialData's default.
										if ("male"
												.equals(person.getSex())) {
											Toast
													.makeText(
															PersonInfoActivity.this,
															"真巧，他也想约你！给他发条消息吧~",
															Toast.LENGTH_SHORT)
													.show();
										} else {
											Toast
													.makeText(
															PersonInfoActivity.this,
															"真巧，她也想约你！给她发条消息吧~",
															Toast.LENGTH_SHORT)
													.show();
										}
									} else if (code.equals("2")) {
										Toast
												.makeText(
														PersonInfoActivity.this,
														"约会请求已发出~~",
														Toast.LENGTH_SHORT)
												.show();
									} else if (code.equals("3")) {
										Toast.makeText(PersonInfoActivity.this,
												"您已发送过约会请求！",
												Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						}

						@Override
						public void onFailure(Throwable error) {
							// Resets the flag set in onClick so that the user can retry after a
							// network failure.
							person.setIsDated("0");
							// 访问网络有异常，提示信息
							Toast
									.makeText(
											PersonInfoActivity.this,
											"网络异常，请稍后重试",
											Toast.LENGTH_SHORT).show();
							super.onFailure(error);
						}
					});

			return 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled, with no slide animation; repeats and other keys
		// return false and go to the default handling.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			MessageListAdapter.clickLeftFlag = true;
			finish();
			flag = true;

		}
		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked: any canceled result closes this screen, e.g. when login
		// from either path (code 0) is left.
		if (resultCode == RESULT_CANCELED) {
			finish();
		}
	}
}
