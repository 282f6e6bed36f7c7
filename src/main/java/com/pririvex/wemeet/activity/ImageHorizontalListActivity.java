/*
 * Previews the bitmaps in the static list DynamicReleaseActivity.bitmaps as full-width square
 * pages in a ViewPager, starting at the "id" Intent extra. Every page gets its bitmap when built,
 * and the selected page gets it set again when it is selected. The right header button asks for
 * confirmation, then removes the current bitmap from that shared list, rebuilds the pages and
 * moves to a neighboring position; once the list is empty the activity finishes. Tapping a page
 * toggles both header buttons through a static flag.
 */
package com.pririvex.wemeet.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pririvex.wemeet.R;

import java.util.ArrayList;
import java.util.List;

public class ImageHorizontalListActivity extends FragmentActivity implements View.OnClickListener{
	
	private Button backBtn, saveBtn;
	protected  List<View> views = new ArrayList<View>();
	/**
	 * Static, so every instance shares it; initialView resets it to true.
	 */
	private static boolean isShowTitleBar = true;
	private ViewPager viewPager;
	private MyAdapter myAdapter;
	private ArrayList<ImageView> imageList = new ArrayList<ImageView>();
	/**
	 * Index of the page on screen, which the delete dialog uses to pick the bitmap to remove.
	 */
	private int currentIdInList = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_horizontal_list );
		currentIdInList = getIntent().getIntExtra("id", 0);

		initialView();
	}
	
	public void initialView() {
		backBtn = (Button) findViewById(R.id.btn_header_left);
		backBtn.setVisibility(View.VISIBLE);
		isShowTitleBar = true;
		backBtn.setOnClickListener(this);
		
		saveBtn = (Button) findViewById(R.id.btn_header_right);
		saveBtn.setVisibility(View.VISIBLE);
		saveBtn.setOnClickListener(this);

		viewPager = (ViewPager) findViewById(R.id.view_pager);
		myAdapter = new MyAdapter();
		System.out.println("------"+DynamicReleaseActivity.bitmaps.size());
		for (int i = 0; i < DynamicReleaseActivity.bitmaps.size(); i++) {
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
			// Bitmaps are already in memory, so each page is filled straight away instead of when
			// it is selected.
			imageIv.setImageBitmap(DynamicReleaseActivity.bitmaps.get(i));
			viewPager.setOnPageChangeListener(new MyPageChangeListener());
			

			// 每个item view添加到viewPager中
			views.add(pageView);
		}

		
		viewPager.setAdapter(myAdapter);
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
			// Sets the bitmap again because destroyItem clears it when the pager drops a page.
			if (position < DynamicReleaseActivity.bitmaps.size()) {
				ImageView image = imageList.get(position);
				image.setImageBitmap(DynamicReleaseActivity.bitmaps.get(position));
				currentIdInList = position;
				System.out.println("***********"+currentIdInList);
			}
		}

	}

	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public Object instantiateItem(View container, int position) {

			((ViewPager) container).addView(views.get(position));

			views.get(position).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//点击图片时切换标题栏按钮的显示
					if (isShowTitleBar) {
						backBtn.setVisibility(View.INVISIBLE);
						saveBtn.setVisibility(View.INVISIBLE);
						isShowTitleBar = false;
					} else {
						backBtn.setVisibility(View.VISIBLE);
						saveBtn.setVisibility(View.VISIBLE);
						isShowTitleBar = true;
					}
				}
			});
			return views.get(position);
		}

		@Override
		public void destroyItem(View arg0, int position, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);
			ImageView image = imageList.get(position);
			// imageList and views share indexes here, so this clears the bitmap of the page the
			// pager has just removed.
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
	
	private void ShowSelectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定删除这张图片？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				// Guards against a current index that has run past the end of the list.
				if (currentIdInList < DynamicReleaseActivity.bitmaps.size()) {
					// An int argument removes by position, shifting later bitmaps one place left.
					DynamicReleaseActivity.bitmaps.remove(currentIdInList);
					
					// After deleting the first of several bitmaps, the next one shifts into index
					// 0, so the position stays at 0.
					if (currentIdInList == 0
							&& DynamicReleaseActivity.bitmaps.size() > 0) {
						views.clear();
						for(int i=0;i<DynamicReleaseActivity.bitmaps.size();i++){
							//在list中循环添加每个item中的view
							LayoutInflater inflater=getLayoutInflater();
							View pageView = inflater.inflate( R.layout.big_imageview_show, null );
							ImageView imageIv = (ImageView) pageView.findViewById(R.id.iv_image_item);
							DisplayMetrics dm = new DisplayMetrics();
							getWindowManager().getDefaultDisplay().getMetrics(dm);
							android.view.ViewGroup.LayoutParams lp = imageIv.getLayoutParams();
							lp.width = dm.widthPixels;
							lp.height = lp.width;
							imageIv.setLayoutParams(lp);
							imageList.add(imageIv);
							imageIv.setImageBitmap(DynamicReleaseActivity.bitmaps.get(i));
							viewPager.setOnPageChangeListener(new MyPageChangeListener());
							// 每个item view添加到viewPager中
							views.add(pageView);
						}
						
						// Setting the adapter again makes the pager reload its count and pages
						// from the rebuilt views list.
						viewPager.setAdapter(myAdapter);
						viewPager.setCurrentItem(currentIdInList);//记录当前滑动到的位置
					} else if (currentIdInList > 0) {
						currentIdInList -= 1;
						views.clear();
						for(int i=0;i<DynamicReleaseActivity.bitmaps.size();i++){
							//在list中循环添加每个item中的view
							LayoutInflater inflater=getLayoutInflater();
							View pageView = inflater.inflate( R.layout.big_imageview_show, null );
							ImageView imageIv = (ImageView) pageView.findViewById(R.id.iv_image_item);
							DisplayMetrics dm = new DisplayMetrics();
							getWindowManager().getDefaultDisplay().getMetrics(dm);
							android.view.ViewGroup.LayoutParams lp = imageIv.getLayoutParams();
							lp.width = dm.widthPixels;
							lp.height = lp.width;
							imageIv.setLayoutParams(lp);
							imageList.add(imageIv);
							imageIv.setImageBitmap(DynamicReleaseActivity.bitmaps.get(i));
							viewPager.setOnPageChangeListener(new MyPageChangeListener());
							// 每个item view添加到viewPager中
							views.add(pageView);
						}
						
						viewPager.setAdapter(myAdapter);
						viewPager.setCurrentItem(currentIdInList);//记录当前滑动到的位置
					} else if (DynamicReleaseActivity.bitmaps.size() == 0) {
						finish();
					}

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

}
