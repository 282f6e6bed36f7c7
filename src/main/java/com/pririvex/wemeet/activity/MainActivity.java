/*
 * Home screen that pages through people from the server in a ViewPager, with page 0 used for the
 * home image. loadUsers posts the current filter (type, constellation, tag) and the stored uuid,
 * then rebuilds the adapter through showUsers. It runs on create, on resume when isNeedRefresh is
 * set, when the adapter's handler reports a chosen constellation or tag, and after the filter
 * screen returns OK. A broadcast receiver, registered only between onResume and onPause, shows the
 * unread count. Footer buttons open other screens and send users with no stored uuid to login
 * instead.
 */
package com.pririvex.wemeet.activity;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.adapter.MyFragmentAdapter;
import com.pririvex.wemeet.application.WeMeetApplication;
import com.pririvex.wemeet.model.Person;
import com.pririvex.wemeet.service.PushService;
import com.pririvex.wemeet.utils.OtherHelper;

/**
 * 首页：第0页为首页图片，之后每页一个人；底栏进入优惠、好友、我的资料和设置
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * One endpoint serves both the getUsers and getInviteModel actions, told apart by the "action"
	 * field.
	 */
	private static final String URL = "https://api.service.example/apis/user/wemeet";
	/**
	 * Request code for DialogListActivity; onActivityResult only acts on this code with RESULT_OK.
	 */
	private static final int REQUEST_FILTER = 1;
	/** 登录、注册后置为true，回到首页时重新加载列表 */
	public static boolean isNeedRefresh = false;
	/** 服务器打开了邀请码功能时注册需要邀请码 */
	public static boolean isNeedInviteCode = false;
	/** 首页图片地址 */
	public static String homeImage;
	private ViewPager viewPager;
	private TextView messageCountTv;
	private Tracker tracker;
	/**
	 * True only for the first adapter, the empty one built in onCreate; showUsers clears it.
	 */
	private boolean isFirstTime = true;
	// DialogListActivity中的展示方式：随机、附近、最近登录、人气、最新注册
	private int type = 0;
	/**
	 * After any handler message at most one of constellation and tag is non-null; a new filter
	 * type from DialogListActivity clears both.
	 */
	private String constellation;
	private String tag;

	/**
	 * Given to the adapter. A message with null obj is ignored; what 8 sets constellation, what 9
	 * sets tag, and any other what clears both before reloading.
	 */
	private final Handler listHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				return;
			}
			constellation = msg.what == 8 ? (String) msg.obj : null;
			tag = msg.what == 9 ? (String) msg.obj : null;
			loadUsers();
		}
	};

	private final BroadcastReceiver noReadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as 0, which hides the badge.
			int count = intent.getIntExtra("count", 0);
			messageCountTv.setText(String.valueOf(count));
			messageCountTv.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		tracker = EasyTracker.getTracker();
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		messageCountTv = (TextView) findViewById(R.id.tv_main_footer_message_count);
		findViewById(R.id.iv_main_filter).setOnClickListener(this);
		findViewById(R.id.btn_main_footer_meet).setOnClickListener(this);
		findViewById(R.id.btn_main_footer_shop).setOnClickListener(this);
		findViewById(R.id.rl_main_footer_message).setOnClickListener(this);
		findViewById(R.id.btn_main_footer_me).setOnClickListener(this);
		findViewById(R.id.btn_main_footer_setting).setOnClickListener(this);
		// Shows an empty pager right away so the screen has an adapter before the network reply
		// arrives.
		showUsers(new LinkedList<Person>());
		loadUsers();
		getInviteModel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume and unregistered in onPause, so the badge only updates while
		// this screen is in front.
		registerReceiver(noReadReceiver, new IntentFilter(PushService.ACTION_NO_READ));
		PushService.getNoRead(this, true);
		if (isNeedRefresh) {
			// The flag is cleared before reloading so that each set causes one reload.
			isNeedRefresh = false;
			loadUsers();
		}
	}

	@Override
	protected void onPause() {
		unregisterReceiver(noReadReceiver);
		super.onPause();
	}

	private String myuuid() {
		// An empty string means no stored login; onClick treats that as logged out.
		return getSharedPreferences("logmessage", MODE_PRIVATE).getString("myuuid", "");
	}

	private void showUsers(LinkedList<Person> users) {
		// A new adapter is built for every result instead of updating the old one, so the pager
		// always restarts from the new list.
		MyFragmentAdapter adapter = new MyFragmentAdapter(getSupportFragmentManager());
		adapter.setContext(this, isFirstTime);
		isFirstTime = false;
		adapter.setImageFetcher(WeMeetApplication.mImageFetcher);
		adapter.setTracker(tracker);
		adapter.setHandler(listHandler);
		adapter.setData(users);
		viewPager.setAdapter(adapter);
	}

	private void loadUsers() {
		try {
			new AsyncHttpClient().post(this, URL, OtherHelper.multipart("action", "getUsers", "senduuid", myuuid(), "type",
					String.valueOf(type), "constellation", constellation, "tag", tag), null,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							try {
								JSONObject obj = new JSONObject(response);
								// Any code other than "200" leaves the current pages in place.
								if (!"200".equals(obj.getString("code"))) {
									return;
								}
								// homeImage becomes null when the response has no such field.
								homeImage = obj.optString("homeImage", null);
								LinkedList<Person> users = new Gson().fromJson(obj.getJSONArray("users").toString(),
										new TypeToken<LinkedList<Person>>() {
										}.getType());
								showUsers(users);
								// With any filter active, the pager jumps to page 1, the first
								// person, or stays on page 0 when the list is empty.
								if (constellation != null || tag != null || type != 0) {
									viewPager.setCurrentItem(users.isEmpty() ? 0 : 1);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable error) {
							// On failure only a toast is shown; the existing pages stay.
							Toast.makeText(MainActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getInviteModel() {
		try {
			String phone = getSharedPreferences("logmessage", MODE_PRIVATE).getString("phonenum", "");
			new AsyncHttpClient().post(this, URL, OtherHelper.multipart("action", "getInviteModel", "phonenumber", phone), null,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							try {
								// isNeedInviteCode becomes true only for a module_key of exactly
								// "open"; a failed request or bad JSON leaves the previous value.
								isNeedInviteCode = "open".equals(new JSONObject(response).getString("module_key"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// The login state is read on every click, so a login finished elsewhere takes effect
		// without a restart.
		boolean loggedIn = myuuid().length() > 0;
		switch (v.getId()) {
		case R.id.iv_main_filter:
			startActivityForResult(new Intent(this, DialogListActivity.class), REQUEST_FILTER);
			break;
		case R.id.btn_main_footer_meet:
			viewPager.setCurrentItem(0);
			break;
		case R.id.btn_main_footer_shop:
			startActivity(new Intent(this, ShopActivity.class));
			break;
		case R.id.rl_main_footer_message:
			// The message and "me" tabs need a login; without one, the same click opens
			// LoginActivity.
			startActivity(new Intent(this, loggedIn ? ContactActivity.class : LoginActivity.class));
			break;
		case R.id.btn_main_footer_me:
			startActivity(new Intent(this, loggedIn ? MyInfoActivity.class : LoginActivity.class));
			break;
		case R.id.btn_main_footer_setting:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_FILTER && resultCode == RESULT_OK) {
			// The chosen list position becomes type (for example, position 2 sends type "2"), and
			// the constellation and tag filters are dropped before reloading.
			type = data.getIntExtra("position", 0);
			constellation = null;
			tag = null;
			loadUsers();
		}
	}
}
