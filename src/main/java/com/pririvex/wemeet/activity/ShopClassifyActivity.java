/*
 * Shows the detail of one shop handed over in the "data" intent extra. It first fetches the full
 * shop from the coupon view endpoint by id. The list, header image and adapter are built only
 * after a response with code "200" replaces data. A pinned top bar with the shop name and a make
 * button appears once the list scrolls past its header. The button sends users with no senderId to
 * login, warns users without contacts, opens the friends dialog while stock and limit remain, and
 * otherwise shows a toast. Each onResume posts listFriends to refresh this class's own
 * isHasContacts flag.
 */
package com.pririvex.wemeet.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.pririvex.wemeet.adapter.MyShopListClassifyAdapter;
import com.pririvex.wemeet.application.WeMeetApplication;
import com.pririvex.wemeet.bitmap.ImageCache;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.component.FriendsListDialog;
import com.pririvex.wemeet.model.Shop;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopClassifyActivity extends FragmentActivity implements View.OnClickListener,
		AbsListView.OnScrollListener {

	/**
	 * Separate from ShopActivity.isHasContacts and set only by this class's initData. The make
	 * button reads it.
	 */
	public static boolean isHasContacts = false;
	private LinearLayout loading;
	private MyShopListClassifyAdapter mAdapter;
	private ListView myCollectLv;
	/**
	 * Starts as the intent extra and is replaced by the server's shop on a "200" response.
	 */
	private Shop data;
	private ImageView ivMainImage;
	private String imagePath;
	/**
	 * Stays null until a successful response runs initialView; onDestroy checks for that.
	 */
	private ImageFetcher imageFetcher;
	private SharedPreferences logMessage;
	private FriendsListDialog mFriendsListDialog;

	private RelativeLayout rlTopItem;
	private Button btnTopItem;
	private TextView tvTopItem;

	private Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_classify);

		loading = (LinearLayout) findViewById(R.id.ll_loading);
		Button backBtn = (Button) findViewById(R.id.btn_header_left);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		TextView titleTv = (TextView) findViewById(R.id.tv_header_title);
		titleTv.setText(getResources().getString(R.string.shop_title));
		logMessage = getSharedPreferences("logmessage", MODE_PRIVATE);
		WeMeetApplication.senderId = logMessage.getString("myuuid", null);
		// The "data" extra is required, because getId() is called on it directly.
		data = (Shop) getIntent().getSerializableExtra("data");
		String shopId = data.getId();
		getShopInfoFromServer(shopId);

		// Assigned here, before any response handler can run initialView and pass the tracker to
		// the adapter.
		EasyTracker.getInstance().activityStart(this);
		tracker = EasyTracker.getTracker();
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Runs from the success handler, not from onCreate. The views it wires therefore exist only
	 * after a "200" response.
	 */
	public void initialView() {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.widthPixels * 76 / 480;
		int width = dm.widthPixels;

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "thumbs");
		cacheParams.setMemCacheSizePercent(0.25f);
		imageFetcher = new ImageFetcher(this, 0);
		imageFetcher.addImageCache(this.getSupportFragmentManager(), cacheParams);
		imageFetcher.setImageSize(width, height);

		myCollectLv = (ListView) findViewById(R.id.lv_shop_item_list);
		rlTopItem = (RelativeLayout) findViewById(R.id.rl_shop_item_top);

		// Hidden at first; onScroll shows it once the header leaves the top.
		rlTopItem.setVisibility(View.GONE);
		btnTopItem = (Button) findViewById(R.id.btn_item_top_make);
		btnTopItem.setOnClickListener(this);
		tvTopItem = (TextView) findViewById(R.id.tv_item_top_name);
		tvTopItem.setText(data.getName());
		View mHeaderView = LayoutInflater.from(getApplication()).inflate(R.layout.shop_item_perfected_header, null);
		ivMainImage = (ImageView) mHeaderView.findViewById(R.id.iv_shop_pic);
		ivMainImage.setOnClickListener(this);

		ViewGroup.LayoutParams lp = ivMainImage.getLayoutParams();
		// The header image is 0.75 of the screen width tall and the width minus 4 px wide. For
		// example, a 720 px screen gives 540 x 716.
		lp.height = (int) (dm.widthPixels * 0.75);
		lp.width = dm.widthPixels - 4;
		ivMainImage.setLayoutParams(lp);

		ivMainImage.setOnClickListener(this);

		// The header is added before setAdapter, which older ListView versions require.
		myCollectLv.addHeaderView(mHeaderView);
		mAdapter = new MyShopListClassifyAdapter(this, tracker);
		mAdapter.setImageFetcher(imageFetcher);
		mAdapter.setData(data);
		myCollectLv.setAdapter(mAdapter);
		myCollectLv.setOnScrollListener(this);
	}

	/**
	 * Must run after initialView, because it uses imageFetcher, ivMainImage and mAdapter created
	 * there.
	 */
	private void initialData() {
		imagePath = data.getImage();
		imageFetcher.loadImage(imagePath, ivMainImage);
		mAdapter.setData(data);
		mAdapter.setImageFetcher(imageFetcher);
		myCollectLv.setAdapter(mAdapter);

	}

	@Override
	protected void onResume() {
		// Refreshes the contacts flag every time the screen returns to the foreground.
		initData();
		super.onResume();
	}

	private void initData() {
		try {
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("action", new StringBody("listFriends", Charset.forName("UTF-8")));
			// senderId may be null when no uuid is stored. Any exception while building the
			// request is caught below and logged.
			reqEntity.addPart("senduuid", new StringBody(WeMeetApplication.senderId, Charset.forName("UTF-8")));
			AsyncHttpClient client = new AsyncHttpClient();
			String urlStr = "https://open.coupon-service.example/apis/user/wemeet";
			client.post(this, urlStr, reqEntity, null, new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(Throwable throwable) {
					super.onFailure(throwable);
					throwable.printStackTrace();
				}

				@Override
				public void onSuccess(String response) {
					if (TextUtils.isEmpty(response) == false) {
						try {
							JSONArray jsonArray = new JSONArray(response);
							if (jsonArray != null && jsonArray.length() > 0) {
								isHasContacts = true;
							} else {
								isHasContacts = false;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getShopInfoFromServer(String shopId) {
		try {
			loading.setVisibility(View.VISIBLE);
			AsyncHttpClient client = new AsyncHttpClient();
			// The shop id goes straight into the query string, followed by version=new.
			String urlStr = "https://open.coupon-service.example/apis/coupon/view?shopid=" + shopId;
			urlStr = urlStr + "&version=new";
			client.get(this, urlStr, null, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String response) {
					loading.setVisibility(View.GONE);
					if (!TextUtils.isEmpty(response)) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							String code = jsonObject.getString("code");
							// The code is compared as a string. Any other code hides the spinner
							// but builds no views.
							if ("200".equals(code)) {
								String shopStr = jsonObject.getString("shop");
								Gson gson = new Gson();
								data = gson.fromJson(shopStr, new TypeToken<Shop>() {
								}.getType());
								// initialView must come before initialData, which loads the header
								// image into the views and fetcher it creates.
								initialView();
								initialData();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFailure(Throwable throwable) {
					super.onFailure(throwable);
					loading.setVisibility(View.GONE);
					throwable.printStackTrace();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_header_left:
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
			break;
		// Passes the current data, which is the server's version once loaded.
		case R.id.iv_shop_pic:
			Intent intent = new Intent(ShopClassifyActivity.this, ShopPicturesListActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("data", data);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.btn_item_top_make:
			// The checks run in order: login, then contacts, then stock and limit. For example,
			// inventory 5 with limit 0 falls through to the daily-limit toast, while inventory 0
			// with limit 3 shows the preferential-over toast.
			if (null == WeMeetApplication.senderId) {
				Intent loginIntent = new Intent(ShopClassifyActivity.this, LoginActivity.class);
				startActivity(loginIntent);
			} else if (isHasContacts == false) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				String titleStr = getResources().getString(R.string.have_no_contacts);
				String buttonStr = getResources().getString(R.string.i_have_know_it);
				builder.setMessage(titleStr);
				builder.setPositiveButton(buttonStr, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			} else if (data.getInventory_number() > 0 && data.getLimit() > 0) {
				mFriendsListDialog = new FriendsListDialog(ShopClassifyActivity.this, data.getId());
				mFriendsListDialog.show();
			} else if (data.getInventory_number() == 0) {
				String str = getResources().getString(R.string.this_preferential_over);
				Toast.makeText(ShopClassifyActivity.this, str, Toast.LENGTH_SHORT).show();
			} else if (data.getLimit() == 0) {
				String str = getResources().getString(R.string.daily_limit_book_prompt);
				Toast.makeText(ShopClassifyActivity.this, str, Toast.LENGTH_SHORT).show();
			}
			break;
		}

	}

	@Override
	protected void onDestroy() {
		// The fetcher only exists once the shop data has been loaded
		if (imageFetcher != null) {
			imageFetcher.closeCache();
		}
		super.onDestroy();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The header view is item 0. A firstVisibleItem of 1 or more means the header has scrolled
		// off, so the pinned bar is shown.
		if (firstVisibleItem >= 1) {
			rlTopItem.setVisibility(View.VISIBLE);
		} else {
			rlTopItem.setVisibility(View.GONE);
		}
	}
}
