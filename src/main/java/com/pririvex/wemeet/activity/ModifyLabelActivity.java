/*
 * Lets the user edit up to eight profile tags, kept in an in-memory list shown in one grid, and
 * offers eight randomly chosen suggestions in a second grid. The stored tags are a JSON array
 * string in the "logmessage" preferences, and onResume reloads that string into the list. Grid
 * taps, the add button and the suggestion grid change the list and raise a dirty flag. The flag
 * enables Save and makes leaving the screen ask for confirmation. Save serialises the list and
 * posts it as a multipart form; only a reply with code "1" writes the new array back to
 * preferences and closes the screen. initialView must run before initialData because initialData
 * uses the adapter that initialView creates, and the onCreate-then-onResume order provides this.
 */
package com.pririvex.wemeet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.adapter.MyLableAdapter;
import com.pririvex.wemeet.adapter.RecommendLableAdapter;
import com.pririvex.wemeet.utils.JsonWriter;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyLabelActivity extends Activity implements View.OnClickListener {
	String TAG = "label";
	private SharedPreferences logMessage;
	private String sex;
	/**
	 * Both suggestion pools hold exactly 30 entries, matching the 0 to 29 indices produced by
	 * random(); a shorter pool would make onCreate index out of bounds.
	 */
	private String manStrs[] = { "足球", "篮球", "技术宅", "努力加班", "阳光", "90后", "热情", "直爽",
			"85后", "单身", "等待缘分", "失恋中", "寂寞中", "奋斗中", "学生", "IT民工", "南京漂", "上班族",
			"自由职业", "小时代", "致青春", "外貌协会", "月光族", "相信缘分", "靠谱青年", "台球", "起床困难",
			"夜店族", "手机控", "动漫" };
	private String womanStrs[] = { "腐女", "宅女", "温柔", "处女座", "瑜伽", "跳舞", "购物狂",
			"90后", "热情", "萌", "85后", "单身", "等待缘分", "缺爱中", "失恋中", "寂寞中", "学生",
			"南京漂", "上班族", "自由职业", "小时代", "致青春", "外貌协会", "月光族", "小清新", "相信缘分",
			"起床困难", "夜店族", "手机控", "电视剧" };
	/**
	 * onCreate replaces this with one of the two pools before it is read.
	 */
	private String recommendStrs[] = {};
	private ArrayList<String> myLableStrs;
	private ArrayList<String> recommendLableStrs;
	private GridView myGv;
	private MyLableAdapter myLableAdapter;
	private RecommendLableAdapter recommendLableAdapter;
	private EditText addLableEt;
	private Button releaseBtn;
	/**
	 * Set by every successful add or removal and never cleared; it decides whether leaving the
	 * screen asks for confirmation.
	 */
	private boolean isChange = false;
	/**
	 * random() fills only the first eight entries; the remaining 22 stay zero and are not read.
	 */
	int[] sexRandom;
	private Tracker tracker;

	public ModifyLabelActivity() {
		super();
		myLableStrs = new ArrayList<String>();
		recommendLableStrs = new ArrayList<String>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_label);

		logMessage = getSharedPreferences("logmessage", Context.MODE_PRIVATE);
		// A missing sex, or any value other than "female", falls back to the male pool.
		sex = logMessage.getString("sex", "");
		sexRandom = random();
		if ("female".equals(sex)) {
			recommendStrs = womanStrs;
		} else {
			recommendStrs = manStrs;
		}
		// Takes eight distinct pool entries, so the suggestion grid never shows the same tag
		// twice.
		for (int i = 0; i < 8; i++) {
			recommendLableStrs.add(recommendStrs[sexRandom[i]]);
		}
		initialView();
	}

	/**
	 * Returns eight distinct indices from 0 to 29 by a partial shuffle. Each pick takes a random
	 * slot from the still-unused front of seed, then overwrites that slot with the last unused
	 * value, so the range shrinks by one without losing any value.
	 */
	private int[] random() {
		int seed[] = new int[30]; // 存放0到29的自然数，作为候选下标
		seed[0] = 0;
		seed[1] = 1;
		seed[2] = 2;
		seed[3] = 3;
		seed[4] = 4;
		seed[5] = 5;
		seed[6] = 6;
		seed[7] = 7;
		seed[8] = 8;
		seed[9] = 9;
		seed[10] = 10;
		seed[11] = 11;
		seed[12] = 12;
		seed[13] = 13;
		seed[14] = 14;
		seed[15] = 15;
		seed[16] = 16;
		seed[17] = 17;
		seed[18] = 18;
		seed[19] = 19;
		seed[20] = 20;
		seed[21] = 21;
		seed[22] = 22;
		seed[23] = 23;
		seed[24] = 24;
		seed[25] = 25;
		seed[26] = 26;
		seed[27] = 27;
		seed[28] = 28;
		seed[29] = 29;
		int ranArr[] = new int[30]; // 前8个位置存放不重复的随机下标
		int n, j;// 辅助变量
		Random ran = new Random(); // 创建一个Random类对象实例

		for (int i = 0; i < 8; i++) {
			// Example: with i = 0 the bound is 30; if j = 5, ranArr[0] = 5 and seed[5] becomes
			// seed[29] = 29. With i = 1 the bound is 29, so index 29 is out of reach, and a
			// repeated j = 5 now yields 29 instead of 5 again.
			j = ran.nextInt(seed.length - i); // 生成一个[0,length-i-1]的整数
			ranArr[i] = seed[j]; // 取出下标为j的元素存放在数组中
			n = seed[seed.length - 1 - i]; // 取出当前候选范围内最后一个元素
			seed[j] = n; // 用它覆盖已取出的seed[j]，避免重复抽取
		}

		return ranArr;
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		// The tracker is obtained here and used by every click handler, which relies on onStart
		// having run before any user input.
		tracker = EasyTracker.getTracker();
		tracker.sendView("AndroidV1.1.1/i_show/tag/index");

	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so the list is rebuilt from stored preferences each time the
		// screen returns to the foreground.
		initialData();
		super.onResume();
	}

	public void initialData() {
		myLableStrs.clear();
		String tags = logMessage.getString("tags", "");
		try {
			// With no stored tags the empty default fails to parse, the exception is only printed,
			// and the list stays empty.
			JSONArray jsonArray = new JSONArray(tags);
			for (int i = 0; i < jsonArray.length(); i++) {
				myLableStrs.add(jsonArray.getString(i));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		myLableAdapter.setData(myLableStrs);
		myLableAdapter.notifyDataSetChanged();
	}

	public void initialView() {
		Button backBtn = (Button) findViewById(R.id.btn_header_left);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		TextView titleTv = (TextView) findViewById(R.id.tv_header_title);
		titleTv.setText(getResources().getString(R.string.modify_label));
		releaseBtn = (Button) findViewById(R.id.btn_header_right);
		releaseBtn.setVisibility(View.VISIBLE);
		releaseBtn.setText(R.string.save);
		// Save stays disabled until the list is first changed.
		releaseBtn.setEnabled(false);
		releaseBtn.setOnClickListener(this);
		Button addLableBtn = (Button) findViewById(R.id.btn_modify_label_add);
		addLableBtn.setOnClickListener(this);
		addLableEt = (EditText) findViewById(R.id.et_modify_label);
		myGv = (GridView) findViewById(R.id.gv_modify_label_my);
		myLableAdapter = new MyLableAdapter(this);
		myLableAdapter.setData(myLableStrs);
		myGv.setAdapter(myLableAdapter);
		myGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				tracker.sendEvent("AndroidV1.1.1/i_show/tag/"+position+"/delete", 
						"i_show_tag_"+position+"_delete",
						"i_show_tag_"+position+"_delete", null);
				// Tapping one of the user's own tags removes it at once, without confirmation.
				myLableStrs.remove(position);
				myLableAdapter.setData(myLableStrs);
				myLableAdapter.notifyDataSetChanged();
				releaseBtn.setEnabled(true);
				isChange = true;
			}
		});
		GridView recommendGv = (GridView) findViewById(R.id.gv_modify_label_recommend);
		recommendLableAdapter = new RecommendLableAdapter(this);
		recommendLableAdapter.setData(recommendLableStrs);
		recommendGv.setAdapter(recommendLableAdapter);
		recommendGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				// The tag text is read from the tapped cell's view rather than looked up by
				// position in recommendLableStrs.
				TextView content = (TextView) view
						.findViewById(R.id.tv_my_lable_item);
				// Eight is the cap; at the cap the tap only shows a toast.
				if (myLableStrs.size() == 8) {
					Toast toast = Toast.makeText(ModifyLabelActivity.this,
							getResources().getString(R.string.label_max),
							Toast.LENGTH_SHORT);
					toast.show();
					toast.setGravity(Gravity.CENTER, 0, 0);
				} else {
					// isHave shows its own duplicate toast, so a repeated tag gives feedback but
					// leaves the list unchanged.
					if (isHave(content.getText().toString()) == false) {
						tracker.sendEvent("AndroidV1.1.1/i_show/tag/"+position, 
								"i_show_tag_"+position,
								"i_show_tag_"+position, null);
						myLableStrs.add(content.getText().toString());
						myLableAdapter.setData(myLableStrs);
						myLableAdapter.notifyDataSetChanged();
						releaseBtn.setEnabled(true);
						isChange = true;
					}
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press is handled, so auto-repeat events are ignored. Returning true
		// consumes the key so the default finish does not also run.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			if (isChange == true) {
				backDialog();
			} else {
				this.finish();
			}
			return true;
		}
		return false;
	}

	protected void backDialog() {
		// Re-checks the flag, so callers may invoke it unconditionally.
		if (isChange == true) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(
					R.string.quit_submit_suggestion));
			builder.setTitle("提示");
			builder.setPositiveButton(
					getResources().getString(R.string.confirm),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Confirming discards unsaved edits; stored tags are written only
							// after a successful save.
							ModifyLabelActivity.this.finish();
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(
					getResources().getString(R.string.cancel),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		} else {
			this.finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_modify_label_add:
			// Blank or whitespace-only input is rejected and the field is cleared.
			if (addLableEt.getText().toString().trim().length() == 0) {
				Toast toast = Toast
						.makeText(
								this,
								getResources().getString(
										R.string.add_label_null),
								Toast.LENGTH_SHORT);
				toast.show();
				toast.setGravity(Gravity.CENTER, 0, 0);
				addLableEt.setText("");
			} else if (myLableStrs.size() == 8) {
				Toast toast = Toast.makeText(this,
						getResources().getString(R.string.label_max),
						Toast.LENGTH_SHORT);
				toast.show();
				toast.setGravity(Gravity.CENTER, 0, 0);
				addLableEt.setText("");
			} else {
				if (isHave(addLableEt.getText().toString()) == false) {
					myLableStrs.add(addLableEt.getText().toString());
					myLableAdapter.setData(myLableStrs);
					myLableAdapter.notifyDataSetChanged();
					addLableEt.setText("");
					tracker.sendEvent("AndroidV1.1.1/i_show/tag/add", 
							"i_show_tag_add",
							"i_show_tag_add", null);
					releaseBtn.setEnabled(true);
					isChange = true;
				}
			}
			break;
		case R.id.btn_header_left:
			tracker.sendEvent("AndroidV1.1.1/i_show/tag/back", 
					"i_show_tag_back",
					"i_show_tag_back", null);
			if (isChange == true) {
				backDialog();
			} else {
				this.finish();
			}
			// Runs on both paths, including when the dialog is shown and the activity has not
			// finished.
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
			break;
		case R.id.btn_header_right:
			tracker.sendEvent("AndroidV1.1.1/i_show/tag/save", 
					"i_show_tag_save",
					"i_show_tag_save", null);
			// With no active network the request is not attempted, and the edits remain unsaved in
			// memory.
			boolean netWorkStatus = getNetWorkStatus();
			if (netWorkStatus == false) {
				Toast.makeText(this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
			} else {
				final String tags = Array2JsonArray();
				startModifyLabelIntent(tags);
			}
			break;
		}
	}

	/**
	 * Builds a multipart form with the JSON tag array, action "edit" and, when a non-empty uuid is
	 * stored, the uuid, then posts it asynchronously. It returns 1 once the request is queued and
	 * 0 if building the form throws; the response is handled later in the callback.
	 */
	private int startModifyLabelIntent(final String tags) {
		try {
			String myuuid = logMessage.getString("myuuid", "");

			MultipartEntity requestEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			requestEntity.addPart("tags", new StringBody(tags, Charset
					.forName("UTF-8")));
			requestEntity.addPart("action", new StringBody("edit", Charset
					.forName("UTF-8")));
			if (myuuid.length() > 0) {
				requestEntity.addPart("uuid", new StringBody(myuuid, Charset
						.forName("UTF-8")));
			}
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(ModifyLabelActivity.this,
					"https://server.example/apis/user/wemeet", requestEntity, null,
					new AsyncHttpResponseHandler() {
						@Override
						public void onFailure(Throwable arg0) {
							super.onFailure(arg0);
						}

						@Override
						public void onSuccess(String response) {
							Log.v(TAG, "response-->:" + response);
							if (TextUtils.isEmpty(response)) {
								return;
							}
							try {
								JSONObject resultObject = new JSONObject(
										response);
								// A missing code throws JSONException, which is only printed. Any
								// code other than "1", an empty reply or a failure leaves
								// preferences and the screen unchanged, with no message to the
								// user.
								if (resultObject.getString("code").equals("1")) {
									Toast.makeText(ModifyLabelActivity.this,
											"标签修改成功", Toast.LENGTH_SHORT).show();
									// The captured tags string, not the live list, is stored, so
									// it matches exactly what was sent to the server.
									logMessage.edit()
											.putString("tags", tags).commit();
									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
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
	 * Emits the labels as a JSON array in list order, the same form that initialData parses back
	 * from preferences.
	 */
	public String Array2JsonArray() {
		JsonWriter jsonWriter = new JsonWriter();
		jsonWriter.writeStartArray();
		for (int i = 0; i < myLableStrs.size(); i++) {
			jsonWriter.writeValue(myLableStrs.get(i));
		}
		jsonWriter.writeEndArray();
		return jsonWriter.toString();
	}

	// 已包含时提示并返回true，不包含时返回false
	private boolean isHave(String ss) {
		// Exact, case-sensitive match against each current label; the toast is shown here, so
		// callers need not report duplicates themselves.
		for (int i = 0; i < myLableStrs.size(); i++) {
			if (ss.equals(myLableStrs.get(i).toString())) {
				Toast.makeText(ModifyLabelActivity.this, "标签已存在，请输入其它标签",
						Toast.LENGTH_SHORT).show();
				return true;
			}
		}
		return false;
	}

	private boolean getNetWorkStatus() {
		// Stays false when there is no active network, because getActiveNetworkInfo() then returns
		// null.
		boolean netSataus = false;
		// 1.获得连接管理器对象
		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 2.判断不为null才能真正获取到是否连接的方法
		if (null != connectivityManager.getActiveNetworkInfo()) {
			// 3.检测网络连接是否可用
			netSataus = connectivityManager.getActiveNetworkInfo()
					.isAvailable();
		}
		return netSataus;
	}
}
