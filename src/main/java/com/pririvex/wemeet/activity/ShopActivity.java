/*
 * Shows discount shops as swipeable pages in a ViewPager, loading them page by page from the
 * coupon endpoint. onCreate copies the stored uuid into WeMeetApplication.senderId, builds the
 * views and image fetcher, then requests server page 1. Each successful response appends its shops
 * to shopList, hands the whole list back to the adapter and reattaches it. Swiping onto the last
 * item, while the list size is a multiple of 25 and more server pages remain, requests the next
 * page. Each onResume also posts a listFriends request whose answer sets the static isHasContacts
 * flag.
 */
package com.pririvex.wemeet.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.adapter.ShopFragmentAdapter;
import com.pririvex.wemeet.application.WeMeetApplication;
import com.pririvex.wemeet.bitmap.ImageCache;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.model.Shop;

import java.nio.charset.Charset;
import java.util.LinkedList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopActivity extends FragmentActivity implements View.OnClickListener {

	private ViewPager viewPager;
	private ShopFragmentAdapter shopFragmentAdapter;
	/**
	 * Set only by the listFriends response in initData. It becomes true for a non-empty JSON array
	 * and false for an empty one. An empty body or a parse error leaves it unchanged.
	 */
	public static boolean isHasContacts = false;
	private LinearLayout loading;
	private ImageFetcher imageFetcher;
	private ImageView userGuideIv;
	/**
	 * Holds every shop loaded so far, in server order, and is never cleared. Pager positions
	 * therefore equal indexes into this list.
	 */
	private LinkedList<Shop> shopList = new LinkedList<Shop>();
	/**
	 * Raw totalPage string from the last response that contained "coupon". onPageSelected parses
	 * it.
	 */
	private String totalPage;
	/**
	 * Server page most recently requested, 1-based. It is incremented before the request is sent,
	 * so a failed load does not roll it back.
	 */
	private int currentPage = 1;
	private Tracker tracker;
	private SharedPreferences logMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);
		// The "logmessage" preferences hold the user's uuid under "myuuid" and the guide flag
		// under "show_guide".
		logMessage = getSharedPreferences("logmessage", MODE_PRIVATE);
		// senderId is null when no uuid has been stored.
		WeMeetApplication.senderId = logMessage.getString("myuuid", null);
		initialView();
		initialData();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		tracker = EasyTracker.getTracker();
		tracker.sendView("AndroidV1.1.1/discount/index");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	public void initialView() {

		// The guide overlay stays until it is tapped once; onClick then stores show_guide as true.
		boolean isShowedGuide = logMessage.getBoolean("show_guide", false);
		if (isShowedGuide == false) {
			userGuideIv = (ImageView) findViewById(R.id.iv_guide);
			userGuideIv.setOnClickListener(this);
			userGuideIv.setVisibility(View.VISIBLE);
		}

		loading = (LinearLayout) findViewById(R.id.ll_loading);

		Button backBtn = (Button) findViewById(R.id.btn_header_left);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);

		Button sortBtn = (Button) findViewById(R.id.btn_header_right);
		sortBtn.setVisibility(View.VISIBLE);
		sortBtn.setText(R.string.shop_sort);
		sortBtn.setOnClickListener(this);
		TextView titleTv = (TextView) findViewById(R.id.tv_header_title);
		titleTv.setText(getResources().getString(R.string.shop_title));

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Image height keeps a 76:480 ratio to the screen width. For example, a 1080 px wide
		// screen gives 1080 * 76 / 480 = 171 px.
		int height = dm.widthPixels * 76 / 480;
		int width = dm.widthPixels;

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "thumbs");
		// Up to a quarter of the available memory goes to the in-memory thumbnail cache.
		cacheParams.setMemCacheSizePercent(0.25f);
		imageFetcher = new ImageFetcher(this, 0);
		imageFetcher.addImageCache(this.getSupportFragmentManager(), cacheParams);
		imageFetcher.setImageSize(width, height);

		viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// On reaching the last item of a full page, request the next page
				if (shopList.size() - 1 == position && shopList.size() % 25 == 0
						&& currentPage < Integer.parseInt(totalPage)) {
					currentPage++;
					String page = Integer.toString(currentPage);
					Log.e("TAG", "thisPage-->:" + page);
					// Worked example: with 50 shops loaded, currentPage 2 and totalPage "3",
					// selecting position 49 requests page "3" with page 50. The handler then calls
					// setCurrentItem(49), keeping the user on the same item after the adapter is
					// reset.
					getShopInfoFromServer(position + 1, page);
				}
			}

			@Override
			public void onPageScrolled(int position, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Runs on every scroll-state change, so a single swipe can send several events.
				tracker.sendEvent("AndroidV1.1.1/discount/more", "discount_more", "discount_more", null);
			}
		});
		// The adapter starts with no data until the first response calls setData.
		shopFragmentAdapter = new ShopFragmentAdapter(getSupportFragmentManager());
		viewPager.setAdapter(shopFragmentAdapter);

	}

	private void initialData() {
		// Passes 0 as the position-plus-one value. The success handler therefore asks for item -1,
		// which ViewPager clamps to the first item.
		getShopInfoFromServer(0, "" + 1);
	}

	@Override
	protected void onResume() {
		// Reads the uuid again, picking up one stored while this activity was in the background.
		WeMeetApplication.senderId = logMessage.getString("myuuid", null);
		initData();
		super.onResume();
	}

	/**
	 * Posts a multipart listFriends request for the current senderId; its only effect is
	 * isHasContacts. Any exception while building the request is logged, and the flag keeps its
	 * previous value.
	 */
	private void initData() {
		try {
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("action", new StringBody("listFriends", Charset.forName("UTF-8")));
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_header_left:
			tracker.sendEvent("AndroidV1.1.1/discount/back", "discount_back", "discount_back", null);
			finish();
			// Called after finish() so the right-slide animation replaces the default exit
			// transition.
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
			break;
		case R.id.btn_header_right:
			tracker.sendEvent("AndroidV1.1.1discount/classify/index", "discount_classify_index",
					"discount_classify_index", null);
			Intent intent = new Intent(ShopActivity.this, ShopSortActivity.class);
			startActivity(intent);
			break;
		case R.id.iv_guide:
			// commit() writes synchronously, so the guide is not shown on the next onCreate.
			logMessage.edit().putBoolean("show_guide", true).commit();
			userGuideIv.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * page is the pager index to land on plus one; thisPage is the 1-based server page number, as
	 * text.
	 */
	private void getShopInfoFromServer(final int page, String thisPage) {
		try {
			// The spinner stays visible until onSuccess or onFailure hides it.
			loading.setVisibility(View.VISIBLE);
			AsyncHttpClient client = new AsyncHttpClient();
			String urlStr = "https://open.coupon-service.example/apis/coupon?page=index&thisPage=" + thisPage;
			urlStr = urlStr + "&version=new";
			client.get(this, urlStr, null, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String response) {
					Log.v("TAG", "response--->:" + response);
					loading.setVisibility(View.GONE);
					JSONArray jsonArray = null;
					if (!TextUtils.isEmpty(response)) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							if (jsonObject.has("coupon")) {
								jsonArray = jsonObject.getJSONArray("coupon");
								// totalPage is updated only when the response has a "coupon" key.
								totalPage = jsonObject.getString("totalPage");
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						// A missing or empty coupon array leaves shopList and the pager unchanged.
						if (jsonArray != null && jsonArray.length() > 0) {
							Gson gson = new Gson();
							LinkedList<Shop> tmpList = gson.fromJson(jsonArray.toString(),
									new TypeToken<LinkedList<Shop>>() {
									}.getType());
							// New shops are appended, not replaced, so earlier pages stay
							// swipeable.
							shopList.addAll(tmpList);
							Log.v("", shopList.toString());
							shopFragmentAdapter.setData(shopList);
							shopFragmentAdapter.setTracker(tracker);
							shopFragmentAdapter.setImageFetcher(imageFetcher);
							// Resetting the adapter makes the pager rebuild its pages. The next
							// line restores the position to the first newly loaded item's
							// predecessor.
							viewPager.setAdapter(shopFragmentAdapter);
							viewPager.setCurrentItem(page - 1);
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
	protected void onDestroy() {
		// Releases the image cache opened in initialView.
		imageFetcher.closeCache();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result closes this screen only when a non-empty uuid is stored. With no
		// uuid, the user stays here.
		if (resultCode == RESULT_CANCELED) {
			SharedPreferences sp = getSharedPreferences("logmessage", MODE_PRIVATE);
			String str = sp.getString("myuuid", "");
			if (str.length() > 0) {
				finish();
			}
		}
	}
}
