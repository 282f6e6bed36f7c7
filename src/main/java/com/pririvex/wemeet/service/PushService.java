package com.pririvex.wemeet.service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.activity.ContactActivity;
import com.pririvex.wemeet.application.WeMeetApplication;
import com.pririvex.wemeet.utils.OtherHelper;

/**
 * 定时查询登录用户的未读消息：数量广播给首页底栏，有未读消息时发通知（聊天界面打开时不通知）
 */
public class PushService extends Service {
	public static final String ACTION_NO_READ = "com.pririvex.wemeet.NO_READ";
	private static final long PERIOD = 30 * 1000;
	private final Handler handler = new Handler();
	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			getNoRead(PushService.this, false);
			handler.postDelayed(this, PERIOD);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handler.removeCallbacks(poll);
		handler.post(poll);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(poll);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 立即查询未读消息数；silent为true时只更新数量，不发通知
	 */
	public static void getNoRead(final Context context, final boolean silent) {
		String myuuid = context.getSharedPreferences("logmessage", MODE_PRIVATE).getString("myuuid", "");
		if (TextUtils.isEmpty(myuuid)) {
			return;
		}
		try {
			new AsyncHttpClient().post(context, "https://open.api.example/apis/user/wemeet",
					OtherHelper.multipart("action", "listFriends", "senduuid", myuuid),
					null, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							try {
								onNoRead(context, countNoRead(new JSONArray(response)), silent);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static int countNoRead(JSONArray friends) throws JSONException {
		int count = 0;
		for (int i = 0; i < friends.length(); i++) {
			JSONObject friend = friends.getJSONObject(i);
			if ("0".equals(friend.optString("status")) && "receive".equals(friend.optString("action"))) {
				count += friend.optInt("messageTotal");
			}
		}
		return count;
	}

	private static void onNoRead(Context context, int count, boolean silent) {
		context.sendBroadcast(new Intent(ACTION_NO_READ).putExtra("count", count)
				.setPackage(context.getPackageName()));
		boolean inChat = ((WeMeetApplication) context.getApplicationContext()).isInMessagePage;
		if (!silent && !inChat && count > 0) {
			PendingIntent open = PendingIntent.getActivity(context, 0,
					new Intent(context, ContactActivity.class), PendingIntent.FLAG_IMMUTABLE);
			Notification notification = new Notification.Builder(context)
					.setSmallIcon(R.drawable.ic_launcher).setContentTitle(context.getString(R.string.app_name))
					.setContentText("您有" + count + "条未读消息").setContentIntent(open).setAutoCancel(true)
					.build();
			((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).notify(1, notification);
		}
	}
}
