/*
 * Runs a one-to-one chat screen between the logged-in user and another person, whose uuid,
 * nickname and photo come from the launching intent. Every server call is a multipart POST to one
 * endpoint, where the "handle" part picks adding a message or listing a page. On creation it
 * builds the views and loads page 1, which also returns the other person's profile. A Timer then
 * reloads page 1 every five minutes through the main-thread Handler. Sending posts the typed text
 * and reloads on success, and pulling the list down fetches the next page and puts older messages
 * in front. messageList, currentPage, sendFlag and personDetail are shared across these
 * asynchronous callbacks, and the adapter is rebuilt after each response.
 */
package com.pririvex.wemeet.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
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
import com.pririvex.wemeet.adapter.MessageListAdapter;
import com.pririvex.wemeet.application.WeMeetApplication;
import com.pririvex.wemeet.bitmap.ImageCache;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.model.FriendMessage;
import com.pririvex.wemeet.model.Person;
import com.pririvex.wemeet.service.PushService;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick method serves the send button, the back button and the header info button,
 * dispatched by view id.
 */
public class MessageActivity extends FragmentActivity implements
		View.OnClickListener {
	private MyListView messageLv;
	private String uuid;
	private String nickname;
	private Person personDetail;

	private String myuuid;
	/**
	 * Kept in display order: initData refills it as the reverse of the server array, and
	 * refreshData inserts each later page in front of it.
	 */
	private LinkedList<FriendMessage> messageList = new LinkedList<FriendMessage>();
	MessageListAdapter adapter;

	private SharedPreferences logMessage;
	private String receiverPhoto;
	private String senderPhoto;
	private ImageFetcher imageFetcher;
	private Button rightBtn;
	private LinearLayout loading;
	/**
	 * Page number of the most recent list request; full reloads reset it to 1, and refreshData
	 * increments it before asking for the next page.
	 */
	private int currentPage = 1;
	private EditText contentEt;
	private String content;
	private Tracker tracker;
	private final Timer timer = new Timer();
	private TimerTask task;
	/**
	 * False while a send request is in flight; onClick ignores the send button until onSuccess or
	 * onFailure sets it back to true.
	 */
	private boolean sendFlag = true;

	/**
	 * The Timer runs its task on a background thread, so it posts here to run initData on the main
	 * thread, where the views may be touched; msg.what is not inspected.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			initData();
			currentPage = 1;
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		initialView();
		initData();
		PushService.getNoRead(this, true);

		task = new TimerTask() {
			@Override
			public void run() {
				// 需要做的事:发送消息
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		// The first reload happens 2000 ms after creation and then every 300000 ms (5 * 60 *
		// 1000); the timer thread runs until timer.cancel() in the back button handler or
		// onDestroy.
		timer.schedule(task, 2000, 5 * 60 * 1000);

	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		tracker = EasyTracker.getTracker();
		tracker.sendView("AndroidV1.1.1/message/chatting/index");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	public void initialView() {
		loading = (LinearLayout) findViewById(R.id.ll_loading);

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "thumbs");
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of
													// app memory
		imageFetcher = new ImageFetcher(this, 0);
		imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);

		Button backBtn = (Button) findViewById(R.id.btn_header_left);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);

		rightBtn = (Button) findViewById(R.id.btn_header_right);
		// Stays hidden until initData reads the person's status and decides whether to show it.
		rightBtn.setVisibility(View.GONE);
		rightBtn.setOnClickListener(this);
		rightBtn.setText(R.string.information);

		Button sendBtn = (Button) findViewById(R.id.btn_message_send);
		sendBtn.setOnClickListener(this);
		contentEt = (EditText) findViewById(R.id.et_message_send);
		RelativeLayout footerRl = (RelativeLayout) findViewById(R.id.rl_message_footer);
		footerRl.setVisibility(View.VISIBLE);
		TextView titleTv = (TextView) findViewById(R.id.tv_header_title);

		messageLv = (MyListView) findViewById(R.id.lv_message_list); // 信息列表
		// ALWAYS_SCROLL makes the list jump to its bottom whenever its data changes, so the newest
		// messages stay in view.
		messageLv.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		adapter = new MessageListAdapter(MessageActivity.this);
		messageLv.setAdapter(adapter);
		uuid = getIntent().getStringExtra("uuid"); // 聊天对象
		nickname = getIntent().getStringExtra("nickname"); // 聊天对象昵称
		receiverPhoto = getIntent().getStringExtra("receiver_photo");
		logMessage = getSharedPreferences("logmessage", MODE_PRIVATE); // 读取登录信息
		// Both values default to null when the preferences hold no login data; myuuid becomes the
		// "senduuid" part of every request.
		myuuid = logMessage.getString("myuuid", null);
		senderPhoto = logMessage.getString("miniPhoto", null);

		titleTv.setText(nickname);

		messageLv.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshData();
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_message_send: // 发送按钮

			// 统计
			if (sendFlag) {

				// Only "female" and "male" send an analytics event; any other stored value skips
				// tracking, but the message is still checked and sent.
				if ("female".equals(logMessage.getString("sex", ""))) {
					tracker.sendEvent(
							"AndroidV1.1.1/message/chatting/female/send",
							"message_chatting_female_send",
							"message_chatting_female_send", null);
				} else if ("male".equals(logMessage.getString("sex", ""))) {
					tracker.sendEvent(
							"AndroidV1.1.1/message/chatting/male/send",
							"message_chatting_male_send",
							"message_chatting_male_send", null);
				}
				// checkInput also stores the text in the content field, which sendData reads, so
				// it must run first.
				Boolean checkInput = checkInput();
				if (checkInput) {
					// Cleared before the request starts so that repeated taps cannot post the same
					// text twice.
					sendFlag = false;
					sendData();
				}
			}

			break;
		case R.id.btn_header_left:
			// Cancelling the timer stops further background reloads after the screen closes.
			timer.cancel();
			this.finish();
			this.overridePendingTransition(R.anim.right_in,
					R.anim.right_out);
			break;
		case R.id.btn_header_right:
			// personDetail is set only by a successful initData response, so before then this
			// button does nothing.
			if (personDetail != null) {
				Intent intent = new Intent(this, PersonInfoActivity.class);
				intent.putExtra("person_item", personDetail);
				intent.putExtra("message_type", 1);
				startActivity(intent);
				this.overridePendingTransition(R.anim.left_in,
						R.anim.left_out);
			}
			break;
		default:
			break;
		}

	}

	// 发送数据
	private void sendData() {
		try {
			// The field is cleared here because its text has already been copied into content by
			// checkInput.
			contentEt.setText("");
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("action", new StringBody("message",
					Charset.forName("UTF-8")));
			reqEntity.addPart("senduuid", new StringBody(myuuid, Charset
					.forName("UTF-8")));
			reqEntity.addPart("handle", new StringBody("add", Charset
					.forName("UTF-8")));
			reqEntity.addPart("receiveuuid", new StringBody(uuid, Charset
					.forName("UTF-8")));
			reqEntity.addPart("content", new StringBody(content, Charset
					.forName("UTF-8")));
			AsyncHttpClient client = new AsyncHttpClient();
			String urlStr = "https://open.service.example/apis/user/wemeet";
			client.post(this, urlStr, reqEntity, null,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							Log.v("Contact", "send response-->:" + response);
							// Re-enabled whatever the response body contains, so a malformed reply
							// does not block later sends.
							sendFlag = true;
							if (!TextUtils.isEmpty(response)) {
								try {
									JSONObject jsonObject = new JSONObject(
											response);

									// A send counts as successful only when the reply has an "id"
									// key; page 1 is then reloaded and currentPage reset so the
									// new message shows.
									if (jsonObject.has("id")) {
										jsonObject.getString("id");
										Toast.makeText(MessageActivity.this,
												"发送成功", Toast.LENGTH_SHORT)
												.show();
										currentPage = 1;
										initData();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(Throwable error) {
							super.onFailure(error);
							sendFlag = true;
							Toast.makeText(MessageActivity.this, "发送失败",
									Toast.LENGTH_SHORT).show();
							error.printStackTrace();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private Boolean checkInput() {

		content = contentEt.getText().toString();
		Log.v("message", "content.length" + content.length());

		Boolean flag = true;
		Toast toast;
		// Only an empty string is rejected; text made only of spaces passes.
		if (content.length() == 0) {
			toast = Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT);
			toast.show();
			toast.setGravity(Gravity.CENTER, 0, 0);
			flag = false;
		}

		return flag;
	}

	/**
	 * Shows the loading bar, fetches page 1 with the person's profile, replaces messageList with
	 * it and rebuilds the adapter; called from onCreate, the timer Handler and after a successful
	 * send.
	 */
	private void initData() {
		try {
			loading.setVisibility(View.VISIBLE);
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("action", new StringBody("message",
					Charset.forName("UTF-8")));
			reqEntity.addPart("senduuid", new StringBody(myuuid, Charset
					.forName("UTF-8")));
			reqEntity.addPart("handle", new StringBody("list", Charset
					.forName("UTF-8")));
			reqEntity.addPart("receiveuuid", new StringBody(uuid, Charset
					.forName("UTF-8")));
			// Always asks for page "1" regardless of currentPage; the callers reset currentPage to
			// 1 to match.
			reqEntity.addPart("page", new StringBody("1", Charset
					.forName("UTF-8")));
			AsyncHttpClient client = new AsyncHttpClient();
			String urlStr = "https://open.service.example/apis/user/wemeet";
			client.post(this, urlStr, reqEntity, null,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							Log.v("Message", "Message response111-->:"
									+ response);
							loading.setVisibility(View.GONE);
							if (!TextUtils.isEmpty(response)) {
								JSONArray jsonArray = null;
								try {
									JSONObject jsonObject = new JSONObject(
											response);

									// 获取个人信息
									String mood = jsonObject.getString("mood");
									String nickname = jsonObject
											.getString("nickname");
									String photo = jsonObject
											.getString("photo");
									String tags = jsonObject.getString("tags");

									String age = jsonObject.getString("age");
									String album = jsonObject.getString("album");
									String gender = jsonObject
											.getString("gender");
									String constellation = jsonObject
											.getString("constellation");
									String status = jsonObject.getString("status");
									String report = jsonObject.getString("report");
									

									 personDetail = new Person();
									 personDetail.setReport(report);
									 personDetail.setStatus(status);
									personDetail.setMood(mood);
									personDetail.setNickname(nickname);
									personDetail.setPhoto(photo);
									personDetail.setTags(tags);
									personDetail.setAge(age);
									personDetail.setAlbum(album);
									personDetail.setSex(gender);
									personDetail.setConstellation(constellation);
									personDetail.setUuid(uuid);

									// A status of "3" hides and disables the header info button;
									// any other status shows it.
									if (status.equals("3")) {// 状态为3时隐藏聊天页设置按钮
										rightBtn.setEnabled(false);
										rightBtn.setVisibility(View.GONE);
									} else {
										rightBtn.setEnabled(true);
										rightBtn.setVisibility(View.VISIBLE);
									}

									if (jsonObject.has("message")) {
										jsonArray = jsonObject
												.getJSONArray("message");
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}

								// An absent or empty "message" array leaves messageList as it was
								// instead of clearing it.
								if (jsonArray != null && jsonArray.length() > 0) {
									Gson gson = new Gson();

									LinkedList<FriendMessage> tempList = gson
											.fromJson(
													jsonArray.toString(),
													new TypeToken<LinkedList<FriendMessage>>() {
													}.getType());
									Log.v("Message", "Message.size()1"
											+ tempList.size());
									messageList.clear();

									// Copied in reverse order: a server array [A, B, C] becomes
									// the list [C, B, A].
									for (int i = tempList.size() - 1; i >= 0; i--) {
										messageList.add(tempList.get(i));
									}
								}
								// A fresh adapter is built and attached on every response rather
								// than updating the old one.
								adapter = new MessageListAdapter(
										MessageActivity.this);
								adapter.setImageFetcher(imageFetcher);
								adapter.setPerson(personDetail);
								adapter.setData(messageList);
								adapter.setReceiveUuid(uuid);
								adapter.setReceviePhoto(receiverPhoto);
								adapter.setSenderPhoto(senderPhoto);

								adapter.notifyDataSetChanged();
								messageLv.setAdapter(adapter);

								// Selecting position size() moves the list to its last row.
								messageLv.setSelection(messageList.size());

							}
						}

						@Override
						public void onFailure(Throwable error) {
							super.onFailure(error);
							loading.setVisibility(View.GONE);
							error.printStackTrace();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Triggered by pull-to-refresh; requests the page after currentPage and puts its messages in
	 * front of the ones already shown.
	 */
	private void refreshData() {
		// After page 1 is loaded, the first pull asks for page 2; the counter is not rolled back
		// if the request fails.
		currentPage = currentPage + 1;
		String page = Integer.toString(currentPage);
		Log.v("Message", "page" + page);
		try {
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("action", new StringBody("message",
					Charset.forName("UTF-8")));
			reqEntity.addPart("senduuid", new StringBody(myuuid, Charset
					.forName("UTF-8")));
			reqEntity.addPart("handle", new StringBody("list", Charset
					.forName("UTF-8")));
			reqEntity.addPart("receiveuuid", new StringBody(uuid, Charset
					.forName("UTF-8")));
			reqEntity.addPart("page", new StringBody(page, Charset
					.forName("UTF-8")));
			AsyncHttpClient client = new AsyncHttpClient();
			String urlStr = "https://open.service.example/apis/user/wemeet";
			client.post(this, urlStr, reqEntity, null,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							Log.v("Message", "Message response222-->:"
									+ response);
							// The refresh indicator is ended first in both callbacks, so it stops
							// even when the body is empty or cannot be parsed.
							messageLv.onRefreshComplete();
							if (!TextUtils.isEmpty(response)) {
								JSONArray jsonArray = null;
								try {
									JSONObject jsonObject = new JSONObject(
											response);

									if (jsonObject.has("message")) {
										jsonArray = jsonObject
												.getJSONArray("message");
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
								if (jsonArray != null && jsonArray.length() > 0) {
									Gson gson = new Gson();

									LinkedList<FriendMessage> tempList = gson
											.fromJson(
													jsonArray.toString(),
													new TypeToken<LinkedList<FriendMessage>>() {
													}.getType());
									Log.v("Message", "Message2.size()2"
											+ tempList.size());
									// addFirst in forward order reverses the page: [D, E] placed
									// before [C, B, A] gives [E, D, C, B, A], the same order
									// initData produces.
									for (int i = 0; i < tempList.size(); i++) {
										messageList.addFirst(tempList.get(i));
									}

								}

								adapter = new MessageListAdapter(
										MessageActivity.this);
								adapter.setImageFetcher(imageFetcher);
								adapter.setData(messageList);
								adapter.setPerson(personDetail);
								adapter.setReceiveUuid(uuid);
								adapter.setSenderPhoto(senderPhoto);
								adapter.setReceviePhoto(receiverPhoto);
								adapter.notifyDataSetChanged();
								messageLv.setAdapter(adapter);

							}
						}

						@Override
						public void onFailure(Throwable error) {
							super.onFailure(error);
							messageLv.onRefreshComplete();
							error.printStackTrace();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		((WeMeetApplication) getApplication()).isInMessagePage = true;
		// A report flag of "1" held by the application is copied onto personDetail once and then
		// reset to "0", so it is applied a single time.
		if (WeMeetApplication.reported.equals("1")) {
			personDetail.setReport("1");
			WeMeetApplication.reported = "0";
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelled before destruction so the timer thread stops posting reloads to the Handler of
		// a finished activity.
		timer.cancel();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		((WeMeetApplication) getApplication()).isInMessagePage = false;

	}

}
