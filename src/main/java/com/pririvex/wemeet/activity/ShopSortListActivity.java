/*
 * Shows a paged list of shops for one category, picked by the integer "pos" intent extra, loading
 * JSON pages over HTTP and appending them to one shared list behind the adapter. onCreate builds
 * the image cache and fetcher, then initialView reads "pos", sizes rows from the screen width and
 * wires the click and scroll listeners, and only then is page 1 requested. Each successful
 * response is parsed with Gson and appended to sortShopList, and its totalPage is stored. An idle
 * scroll at the bottom asks for the next page, and a failed request rolls the page counter back.
 * Tapping a row passes that Shop to ShopClassifyActivity.
 */
package com.pririvex.wemeet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.adapter.ShopListAdapter;
import com.pririvex.wemeet.bitmap.ImageCache;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.model.Shop;

import java.io.Serializable;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠信息列表
 */
public class ShopSortListActivity extends FragmentActivity implements
		OnClickListener {

	private static final String TAG = "ShopSortListActivity";
	private LinearLayout loading;
	private ImageView ivPreferentialInfo;
	private AsyncHttpClient client = new AsyncHttpClient();
	private int width;// 屏幕宽度
	private int height;
	private ListView shopsList;

	private ShopListAdapter adapter;
	private ImageFetcher imageFetcher;

	/**
	 * Grows across every loaded page in arrival order; the item-click handler indexes it directly
	 * by the clicked list position.
	 */
	private LinkedList<Shop> sortShopList = new LinkedList<Shop>();// 优惠券列表

	/**
	 * Title resources indexed by positon; index 4 is the recommended list, which initialData
	 * requests without a category id.
	 */
	private Integer[] strs = { R.string.shop_food, R.string.shop_movie,
			R.string.shop_entertainment, R.string.shop_hotel,
			R.string.shop_recommend };
	/**
	 * Set from the "pos" extra in initialView, defaulting to 0, and reused by every page request.
	 */
	int positon;
	/**
	 * Starts at 1 because onCreate always loads page "1" first.
	 */
	private int currentPage = 1;// 第几页，初始为第一页
	private String catId = "";// 优惠券分类id
	private String[] sortIds = { "2002002", "2002001", "2002004", "2002003", "" };
	// "美食", "电影", "休闲娱乐", "其它",推荐
	private String totalPage;// 优惠券总共页数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_shop_sort_list);

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				ShopSortListActivity.this, "thumbs");

		// Set memory cache to 25% of app memory
		cacheParams.setMemCacheSizePercent(0.25f);
		imageFetcher = new ImageFetcher(this, 0);
		imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);

		// Must run before initialData, which reads positon and uses the loading view and adapter
		// that initialView assigns.
		initialView();
		initialData(positon, "1");
	}

	/**
	 * 根据美食，电影，休闲，其它获取接口
	 * 
	 */
	private void initialData(int mypositon, String thisPage) {
		String subUrl = "";
		// Position 4 and above request the recommended list, page by page like the categories.
		if (mypositon >= 4) {
			// 推荐
			subUrl = "rec=1" + "&thisPage=" + thisPage;
		} else {
			// Positions 0 to 3 pick a category id; for example pos 1 and page "1" give
			// "cat=2002001&thisPage=1".
			subUrl = "cat=" + sortIds[mypositon]
					+ "&thisPage=" + thisPage;
		}
		loading.setVisibility(View.VISIBLE);

		String urlStr = "https://open.coupons.example/apis/coupon/list?page=index&";

		client.get(urlStr + subUrl + "&version=new",
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						loading.setVisibility(View.GONE);

						Log.v("TAG", "response--->:" + response);
						// A null or empty body leaves the list unchanged, with the loading view
						// already hidden.
						if (!TextUtils.isEmpty(response)) {
							JSONArray jsonArray = null;
							try {
								JSONObject jsonObject = new JSONObject(response);
								// Without "coupon", jsonArray stays null and neither branch below
								// does anything, so no empty-state image appears. If "coupon" is
								// present but "totalPage" is missing, the array is still kept and
								// appended, while totalPage keeps its earlier value.
								if (jsonObject.has("coupon")) {
									jsonArray = jsonObject
											.getJSONArray("coupon");
									// totalPage stays null until a response with "coupon" arrives;
									// until then the scroll listener loads no further page.
									totalPage = jsonObject
											.getString("totalPage");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (jsonArray != null && jsonArray.length() > 0) {
								Gson gson = new Gson();
								LinkedList<Shop> tmpList = gson.fromJson(
										jsonArray.toString(),
										new TypeToken<LinkedList<Shop>>() {
										}.getType());
								// Appends rather than replaces, so setData receives the same
								// growing list on every page.
								sortShopList.addAll(tmpList);
								Log.v("", sortShopList.toString());
								adapter.setImageFetcher(imageFetcher);
								adapter.setData(sortShopList);

								adapter.notifyDataSetChanged();

							} else { // 没有优惠信息
								// The empty-state image shows only when the server sent an empty
								// array and nothing was loaded before, so an empty later page
								// keeps the earlier results visible.
								if (null != jsonArray && jsonArray.length() == 0
										&& sortShopList.size() == 0) {
									ivPreferentialInfo.setVisibility(View.VISIBLE);
								}
							}
						} // if(!TextUtils.isEmpty(response) end
					}// onSuccess end

					@Override
					public void onFailure(Throwable error) {
						loading.setVisibility(View.GONE);
						// the failed page is asked for again on the next scroll-stop
						currentPage = Integer.parseInt(thisPage) - 1;
						super.onFailure(error);
					}
				});

	}

	/**
	 * 初始化各个控件
	 */
	private void initialView() {

		loading = (LinearLayout) findViewById(R.id.ll_loading);
		loading.setVisibility(View.GONE);
		ivPreferentialInfo = (ImageView) findViewById(R.id.iv_shop_list_no_preferential);

		Button backBtn = (Button) findViewById(R.id.btn_header_left);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		TextView titleTv = (TextView) findViewById(R.id.tv_header_title);
		positon = getIntent().getIntExtra("pos", 0);
		titleTv.setText(strs[positon]);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		// Row height is a third of the screen width less 30 px; for example, 720 px wide gives
		// (720 - 30) / 3 = 230.
		height = (width - 30) / 3;

		shopsList = (ListView) findViewById(R.id.lv_shop_list);
		adapter = new ShopListAdapter(this);
		adapter.setHeight(height);
		shopsList.setAdapter(adapter);

		shopsList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ShopSortListActivity.this,
						ShopClassifyActivity.class);
				Bundle bundle = new Bundle();
				// Sends the clicked Shop under the "data" key.
				bundle.putSerializable("data", (Serializable) sortShopList.get(position));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// 滑动到页面底部，再滑动显示更多
		shopsList.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Checked only when scrolling stops; with totalPage "3", stops at the bottom
				// request page 2, then page 3, then nothing more.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					// 滚动停止时，若列表最后一项可见且还有未加载的页，则加载下一页
					if (view.getLastVisiblePosition() == (view.getCount() - 1)
							&& totalPage != null && currentPage < Integer.parseInt(totalPage)) {

						// The counter is raised before the request; a failed load sets it back.
						String thisPage = Integer.toString(++currentPage);
						Log.e("TAG", "thisPage-->:" + thisPage);
						initialData(positon, thisPage);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_header_left:
			finish();
			break;
		}

	}
}
