/*
 * Shows a shop's images in a horizontal pager, one square, screen-wide page per image URL taken
 * from the Shop passed in the "data" extra. onCreate copies the URLs and sets up an ImageFetcher
 * with a cache. initialView then builds every page view up front. Images load lazily: the starting
 * page loads at creation and each other page loads when it is selected. destroyItem blanks a
 * page's bitmap when the pager drops it. imagesUrl, imageList and views share indices, so position
 * i refers to the same image in all three.
 */
package com.pririvex.wemeet.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.pririvex.wemeet.R;
import com.pririvex.wemeet.bitmap.ImageCache;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.model.Shop;

import java.util.ArrayList;
import java.util.List;

public class SortShopPicturesListActivity
    extends FragmentActivity
	implements View.OnClickListener{
	String TAG = "ShopPicturesListActivity";
	private ViewPager viewPager;
	protected List<View> views = new ArrayList<View>();
	private MyAdapter myAdapter;
	
	private ArrayList<ImageView> imageList = new ArrayList<ImageView>();
	private ArrayList<String> imagesUrl = new ArrayList<String>();
	private String[] imagePaths = null;
	private  ImageFetcher imageFetcher;
	/**
	 * Index of the starting page; it is updated to the last selected page.
	 */
	private int currentIdInList = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_horizontal_list);
		Shop shop = (Shop)getIntent().getSerializableExtra("data");
		imagePaths = shop.getImages();
		for (int i = 0; i < imagePaths.length; i++) {
			imagesUrl.add(imagePaths[i]);
		}
		//加载缓存
 		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "thumbs");
 		//设置内存的百分比
 		cacheParams.setMemCacheSizePercent(0.25f);

         imageFetcher = new ImageFetcher(this, 0);
        
         imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		initialView();
	}
	
	@Override
	protected void onStop() {
		// Clears the image cache every time the screen stops.
		imageFetcher.clearCache();
		super.onStop();
	}
	
	public void initialView() {
		Button backBtn = (Button)findViewById(R.id.btn_header_left);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		viewPager = (ViewPager)findViewById(R.id.view_pager);
		for (int i = 0; i < imagesUrl.size(); i++) {
			View pageView = getLayoutInflater().inflate(R.layout.big_imageview_show, null);
			ImageView imageIv = (ImageView)pageView.findViewById(R.id.iv_image_item);
			
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			ViewGroup.LayoutParams lp = imageIv.getLayoutParams();
			lp.width = dm.widthPixels;
			// Height equals width, so each image is a square the width of the screen, e.g.
			// 1080×1080.
			lp.height = lp.width;
			imageIv.setLayoutParams(lp);
			imageList.add(imageIv);
			// Only the starting page loads here; the others wait for onPageSelected.
			if (i == currentIdInList) {
				imageFetcher.loadImage(imagesUrl.get(i), imageIv);
			}
			
			viewPager.setOnPageChangeListener(new MyPageChangeListener());
			views.add(pageView);
		}
		myAdapter = new MyAdapter();
		viewPager.setAdapter(myAdapter);
        viewPager.setCurrentItem(currentIdInList);
	}
	
	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position));
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
			// A page that is re-added later stays blank until selecting it loads the image again.
			imageList.get(position).setImageBitmap(null);
		}
	}
	
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int arg0) {
			// Bounds check so that a selected index outside imagesUrl loads nothing.
			if (arg0 < imagesUrl.size()) {
				ImageView image = imageList.get(arg0);
				imageFetcher.loadImage(imagesUrl.get(arg0), image);
				currentIdInList = arg0;
				System.out.println("***********"+currentIdInList);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_header_left:
			finish();
			break;
		default:
			break;
		}
	}
}
