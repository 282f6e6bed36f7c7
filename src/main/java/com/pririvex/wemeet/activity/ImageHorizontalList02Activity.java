/*
 * Shows a full-screen, swipeable pager over every picture in the shared album list
 * WeMeetApplication.picShowList, flattened album by album into one ordered list of ShowPicItem
 * entries. onCreate reads the start index, the clicked album index and the delete flag from the
 * Intent, builds the flat list, then builds one square page per item. Images are fetched through
 * ImageFetcher only for the start page and for each page the user selects. The delete button posts
 * the current item's album id to a remote service; on code "101" the album is removed from the
 * shared list, the application's change flag is set, and the pages are rebuilt.
 */
package com.pririvex.wemeet.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.application.WeMeetApplication;
import com.pririvex.wemeet.bitmap.ImageCache;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.model.Albums;
import com.pririvex.wemeet.model.ShowPicItem;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageHorizontalList02Activity extends FragmentActivity implements View.OnClickListener{
	String TAG = "list02";
	private ImageFetcher imageFetcher;
	private Button backBtn, deleteBtn;
	protected  List<View> views = new ArrayList<View>();
	/**
	 * Static, so every instance of this activity shares it; initialView resets it to true so each
	 * screen starts with the header shown.
	 */
	private static boolean isShowTitleBar = true;
	private ViewPager viewPager;
	private MyAdapter myAdapter;
	private ArrayList<ImageView> imageList = new ArrayList<ImageView>();
	/**
	 * Holds the same LinkedList object as WeMeetApplication.picShowList (a reference assignment),
	 * so removals in onSuccess change the application-wide list directly.
	 */
	private LinkedList<Albums> myAlbums = null;
	private ArrayList<ShowPicItem> myShowItems = new ArrayList<ShowPicItem>();
	/**
	 * currentIdInList is an index into myShowItems; clickedAlbumId is compared against positions
	 * in myAlbums, not against album id strings.
	 */
	private int currentIdInList = 0,clickedAlbumId = 0;
	private Albums albums;
	private boolean isNeedDelete;
	private SharedPreferences logMessage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_horizontal_list );
		
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(ImageHorizontalList02Activity.this, "thumbs");
		
		//内存缓存占可用内存的25%
		cacheParams.setMemCacheSizePercent(0.25f);
		
		imageFetcher = new ImageFetcher(ImageHorizontalList02Activity.this, 0);
		imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		
		logMessage = getSharedPreferences("logmessage", MODE_PRIVATE);
		
		// This start index is replaced in handlePicData when clickedAlbumId matches an album
		// position.
		currentIdInList = getIntent().getIntExtra("id", 0);
		isNeedDelete = getIntent().getBooleanExtra("need_delete", false);
		clickedAlbumId = getIntent().getIntExtra("album_id", 0);
		myAlbums = WeMeetApplication.picShowList;
		System.out.println("--->"+myAlbums);
		System.out.println("-album_id-->"+clickedAlbumId);
		handlePicData();
		initialView();
	}
	
	@Override
	protected void onStop() {
		// Clearing the fetcher's cache on every stop means images are fetched again after
		// returning to this screen.
		imageFetcher.clearCache();
		super.onStop();
	}
	
	/**
	 * Requires myAlbums to be non-null, since size() is called on it directly.
	 */
	private void handlePicData(){
		//把各个相册中的图片展开成一个列表
		for(int i = 0; i < myAlbums.size(); i++){
			// For albums holding 3, 2 and 4 pictures with album_id 2, the first two albums add 5
			// items, so the pager starts at index 5, the first picture of the third album.
			if(i == clickedAlbumId) {
				currentIdInList = myShowItems.size();
			}
			Albums albums = myAlbums.get(i);
			for(int j = 0; j < albums.getUrls().size(); j++){
				ShowPicItem item = new ShowPicItem(albums.getUrls().get(j).getUrl(),
				                                   albums.getUrls().get(j).getPicid(),
				                                   albums.getAlbumid());
				myShowItems.add(item);
			}
		}
		System.out.println("myitems-->"+myShowItems);
	}
	
	public void initialView() {
		backBtn = (Button) findViewById(R.id.btn_header_left);
		backBtn.setVisibility(View.VISIBLE);
		isShowTitleBar = true;
		backBtn.setOnClickListener(this);
		
		deleteBtn = (Button) findViewById(R.id.btn_header_right);
		deleteBtn.setOnClickListener(this);
		if (isNeedDelete) {
			deleteBtn.setVisibility(View.VISIBLE);
		} else {
			deleteBtn.setVisibility(View.GONE);
		}

		viewPager = (ViewPager) findViewById(R.id.view_pager);

		// A page is built for every item, but only the start page gets an image now; the others
		// load when selected.
		for (int i = 0; i < myShowItems.size(); i++) {
			//在list中循环添加每个item中的view
			View pageView = getLayoutInflater().inflate( R.layout.big_imageview_show, null );
			ImageView imageIv = (ImageView) pageView.findViewById(R.id.iv_image_item);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			android.view.ViewGroup.LayoutParams lp = imageIv.getLayoutParams();
			lp.width = dm.widthPixels;
			// Pages are square with the screen width as their side, e.g. 1080 px wide gives 1080 x
			// 1080.
			lp.height = lp.width;
			imageIv.setLayoutParams(lp);
			imageList.add(imageIv);
			 if (i == currentIdInList) {
				 imageFetcher.loadImage(myShowItems.get(i).getUrl(), imageIv);
			 }
			
			// Each pass replaces the previous listener, so only one listener is active once the
			// loop ends.
			viewPager.setOnPageChangeListener(new MyPageChangeListener());

			// 每个item view添加到viewPager中
			views.add(pageView);
		}

		myAdapter = new MyAdapter();
		viewPager.setAdapter(myAdapter);
		// Called after setAdapter, because the pager has no pages to move to before an adapter is
		// set.
		viewPager.setCurrentItem(currentIdInList);//记录当前滑动到的位置
	}

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {//由此函数控制滑动到某一页之后显示图片
			// Loads the image for the newly selected page and records it as the current item that
			// the delete button acts on.
			if (position < myShowItems.size()) {
				ImageView image = imageList.get(position);
				
				imageFetcher.loadImage(myShowItems.get(position).getUrl(), image);
				currentIdInList = position;
				System.out.println("***********"+currentIdInList);
			}
		}

	}

	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// views is rebuilt alongside myShowItems, so the page count follows the flattened item
			// count.
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page object is its own view, so identity comparison is enough.
			return arg0 == arg1;
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public Object instantiateItem(View container, int position) {

			((ViewPager) container).addView(views.get(position));

			// The click listener is attached again each time the page is created by the pager.
			views.get(position).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//点击图片时切换标题栏按钮的显示
					if (isShowTitleBar) {
						backBtn.setVisibility(View.INVISIBLE);
						deleteBtn.setVisibility(View.INVISIBLE);
						isShowTitleBar = false;
					} else {
						backBtn.setVisibility(View.VISIBLE);
						if (isNeedDelete) {
							deleteBtn.setVisibility(View.VISIBLE);
						} else {
							deleteBtn.setVisibility(View.INVISIBLE);
						}
						isShowTitleBar = true;
					}
				}
			});
			return views.get(position);
		}

		@Override
		public void destroyItem(View arg0, int position, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);
			// Relies on imageList and views sharing indexes, so the image at this position belongs
			// to the removed page; dropping its bitmap frees memory for pages off screen.
			ImageView image = imageList.get(position);
			image.setImageBitmap(null);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_header_left:
			
			finish();
			
			break;
		case R.id.btn_header_right:
			ShowSelectDialog();
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns the album-wide prompt if any other item has the same album id as the current one.
	 * For items with album ids A, A, B and current index 0, item 1 matches and the album prompt is
	 * returned; with current index 2 nothing matches and the single-photo prompt is returned.
	 */
	private String deleteConfirmMessage() {//有多于一张照片的相册储存时，提示用户你将删除这一整个相册
		for(int i = 0; i < myShowItems.size(); i++){
			if(i != currentIdInList){
				String currentAlbumidId = myShowItems.get(currentIdInList).getAlbumid();
				String tempAlbumidId = myShowItems.get(i).getAlbumid();
				if(currentAlbumidId.equals(tempAlbumidId)){
					return "确定删除这个相册？";
				}
			}
		}
		return "确定删除这张照片？";
	}
	
	private void ShowSelectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(deleteConfirmMessage());
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				// Guards against a current index that no longer points into the item list.
				if (currentIdInList < myShowItems.size()) {
					startModifyAlbumid(currentIdInList);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				/* 关闭该对话框 */
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Returns 1 once the request is queued and 0 if building it threw; the server's answer arrives
	 * later in onSuccess and does not affect this value.
	 */
	private int startModifyAlbumid(int idInList){
		currentIdInList = idInList;
		try {
			// An empty stored uuid leaves the uuid part out of the request.
			String myuuid = logMessage.getString("myuuid", "");
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("albumid",new StringBody(myShowItems.get(currentIdInList).getAlbumid(),Charset.forName("UTF-8")));
			reqEntity.addPart("action", new StringBody("editAlbum",Charset.forName("UTF-8")));
			if(myuuid.length()>0){
				reqEntity.addPart("uuid",new StringBody(myuuid,Charset.forName("UTF-8")));
			}
			
			AsyncHttpClient client = new AsyncHttpClient();
			String urlStr = "https://service.example/apis/user/wemeet";
			// The post is asynchronous, so the list updates below run after this method has
			// already returned.
			client.post(this, urlStr, reqEntity, null, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(Throwable arg0) {// 链接失败
					super.onFailure(arg0);
				}
				
				@Override
				public void onSuccess(String response) {
					Log.v(TAG, "response-->:"+response);
					if(!TextUtils.isEmpty(response)){
						try {
							 JSONObject jsonObject = new JSONObject(response);
							 String code = jsonObject.getString("code");
							 // The "lastFourPic" value is stored before the code is checked; if
							 // either key is absent, getString throws and the catch below skips
							 // all list changes.
							 String album = jsonObject.getString("lastFourPic");
							 logMessage.edit().putString("album", album).commit();
							 if(code.equals("101")){
								// Removes the album whose id matches the current item's album id
								// from the shared list.
								for(int i = 0; i < myAlbums.size(); i++){
									if(myShowItems.get(currentIdInList).getAlbumid().equals(myAlbums.get(i).getAlbumid()))
										myAlbums.remove(i);
									}
								WeMeetApplication.picShowList = myAlbums;
								WeMeetApplication.isNeedNotifiyChanged = true;//标记相册列表已改变
								// Rebuilds the flat list in the same order as handlePicData,
								// without the clicked-album adjustment.
								myShowItems.clear();
								for(int i = 0; i < myAlbums.size(); i++){
									Albums albums = myAlbums.get(i);
									for(int j = 0; j < albums.getUrls().size(); j++){
										ShowPicItem item = new ShowPicItem(albums.getUrls().get(j).getUrl(),
												                           albums.getUrls().get(j).getPicid(),
												                           albums.getAlbumid());
										myShowItems.add(item);
									}
								}
								// With no items left the screen closes; otherwise the index is
								// clamped. For example, 5 items at index 4, where the deleted
								// album held the last 2, leave 3 items and index 2.
								if (myShowItems.size() == 0) {
									finish();
								} else if (currentIdInList >= myShowItems.size()) {
									currentIdInList = myShowItems.size() - 1;
								}
								views.clear();
								// Counted before new images are appended, so the old entries can
								// be dropped once the pager has been reset.
								int oldCount = imageList.size();
								for(int i=0;i<myShowItems.size();i++){
									//在list中循环添加每个item中的view
									View pageView = getLayoutInflater().inflate( R.layout.big_imageview_show, null );
									ImageView imageIv = (ImageView) pageView.findViewById(R.id.iv_image_item);
									DisplayMetrics dm = new DisplayMetrics();
									getWindowManager().getDefaultDisplay().getMetrics(dm);
									android.view.ViewGroup.LayoutParams lp = imageIv.getLayoutParams();
									lp.width = dm.widthPixels;
									lp.height = lp.width;
									imageIv.setLayoutParams(lp);
									imageList.add(imageIv);
									
									 if (i == currentIdInList) {
										 imageFetcher.loadImage(myShowItems.get(i).getUrl(), imageIv);
									 }
									
									viewPager.setOnPageChangeListener(new MyPageChangeListener());
									
									// 每个item view添加到viewPager中
									views.add(pageView);
								}
								
								// Setting the same adapter again makes the pager reload its count
								// and pages from the rebuilt views list.
								viewPager.setAdapter(myAdapter);
								// The pager has let go of the old pages: keep only the rebuilt images.
								imageList.subList(0, oldCount).clear();
								viewPager.setCurrentItem(currentIdInList);//记录当前滑动到的位置
							}else if(code.equals("101")){
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
			
			
		} catch (Exception e) {
			// Reached if building a request part throws; no request is sent and 0 is returned.
			e.printStackTrace();
			return 0;
		}
		return 1;
	}

}
