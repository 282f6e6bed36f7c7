/*
 * Supplies ViewPager pages: page 0 is a home page and each later page wraps one Person, so the
 * count is the list size plus one. The first home page requested after setContext(..., true) is
 * the invisible variant, and every later one is the normal variant. The tracker, handler and image
 * fetcher are handed to each person page when it is built.
 */
package com.pririvex.wemeet.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.google.analytics.tracking.android.Tracker;
import com.pririvex.wemeet.application.WeMeetApplication;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.model.Person;
import com.pririvex.wemeet.viewpager.HomePageFragment;
import com.pririvex.wemeet.viewpager.HomePageFragmentInvisible;
import com.pririvex.wemeet.viewpager.MyFragment;

import java.util.LinkedList;

public class MyFragmentAdapter extends FragmentStatePagerAdapter {

	 private Tracker tracker;
	private LinkedList<Person> list = new LinkedList<Person>();
	private ImageFetcher mImageFetcher;
	private boolean isFirstTime = false;
	private Context context;
	private Handler listHandler;
	public MyFragmentAdapter(FragmentManager fm){
		super(fm);
	}
	public void setContext(Context context,boolean isFirstTime){
		this.context = context;
		this.isFirstTime=isFirstTime;
	}
	public void setImageFetcher(ImageFetcher mImageFetcher) 
	{
		this.mImageFetcher = mImageFetcher;
	}
	public void setData(LinkedList<Person> list){
		this.list = list;
	}
	@Override
	public Fragment getItem(int i) {
		Fragment fragment = null;
		// Each page creation writes this adapter's context into the static
		// WeMeetApplication.mContext.
		WeMeetApplication.mContext = context;
		// page 0 is the home page, the rest show one person each
		if(i==0){
			if(isFirstTime){
				fragment = new HomePageFragmentInvisible();
				isFirstTime=false;
			}else
				fragment = new HomePageFragment();
		}else
		{
			// Page i shows person (i-1) modulo the list size; with 3 people, pages 1 to 3 map to
			// indexes 0 to 2. Only page 0 exists when the list is empty, so the modulo never
			// divides by zero here.
			fragment = new MyFragment(list.get((i-1)%list.size()), i,mImageFetcher,context,tracker,listHandler);			
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return list.size()+1;
	}
	public void setTracker(Tracker tracker) {
	    this.tracker = tracker;
	}
	public void setHandler(Handler listHandler) {
		this.listHandler = listHandler;
	}
}
