/*
 * Shows a list of five browse modes over a tappable background and reports the chosen one to the
 * calling activity. Tapping a row sends an analytics event for that position and returns RESULT_OK
 * with the mode's label and index as extras. Tapping the background or pressing back closes the
 * screen without setting a result, and the list zooms in when the screen is created.
 */
package com.pririvex.wemeet.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.adapter.DialogListAdapter;

/**
 * 切换更多功能界面
 */
public class DialogListActivity extends Activity implements View.OnClickListener {
	private ListView dialogLv;
	private RelativeLayout bgRl;
	private Tracker tracker;
	private static final int HANDLER_CODE = 1;
	/**
	 * Row positions 0 to 4 map to the label at the same index, which is returned as the photoStr
	 * extra.
	 */
	private String[] typeNames = { "随机展示", "附近的人", "最近登录", "人气用户", "最新注册", };
	
	/**
	 * Finishes the screen when it receives a message whose what equals HANDLER_CODE and ignores
	 * every other code.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_CODE:
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_list);
		initialView();
	}

	public void initialView() {
		bgRl = (RelativeLayout) findViewById(R.id.rl_dialog_list_bg);
		bgRl.setOnClickListener(this);
		dialogLv = (ListView) findViewById(R.id.lv_dialog_list);
		DialogListAdapter adapter = new DialogListAdapter(this);
		dialogLv.setAdapter(adapter);
		dialogLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions 0 to 4 each send their own event, and any other position sends none.
				if (position == 0) {
					tracker.sendEvent("AndroidV1.1.1/random/random", "random_random", "random_random", null);
				}else if (position == 1) {
					tracker.sendEvent("AndroidV1.1.1/random/nearby", "random_nearby", "random_nearby", null);
				}else if (position == 2) {
					tracker.sendEvent("AndroidV1.1.1/random/timing", "random_timing", "random_timing", null);
				}else if (position == 3) {
					tracker.sendEvent("AndroidV1.1.1/random/be_dated", "random_be_dated", "random_be_dated", null);
				}else if (position == 4) {
					tracker.sendEvent("AndroidV1.1.1/random/register", "random_register", "random_register", null);
				}
				System.out.println("******" + typeNames[position]);
				Intent intent = new Intent();
				intent.putExtra("photoStr", typeNames[position]);
				intent.putExtra("position", position);
				// The result must be set before finish for the caller to receive the label and
				// position.
				DialogListActivity.this.setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		Animation animation = AnimationUtils.loadAnimation(this,R.anim.zoomin);
		dialogLv.startAnimation(animation);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		// Fetched in onStart, so the row handler's events rely on the screen having started.
		tracker = EasyTracker.getTracker();
		tracker.sendView("AndroidV1.1.1/random");
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_dialog_list_bg:
			
			
			// Finishing without setResult gives the caller RESULT_CANCELED and no data.
			finish();
			break;
		default:
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled, and it closes the screen the same way a background
		// tap does. Repeats and other keys return false and are left unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return false;
	}
}
