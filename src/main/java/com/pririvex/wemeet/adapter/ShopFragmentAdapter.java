/*
 * Pages through a list of Shop objects, creating a new ShopFragment for each page from the shop,
 * its position, the image fetcher and the tracker. The fetcher and tracker must be set before
 * pages are built, since getItem passes whatever the fields hold at that moment.
 */
package com.pririvex.wemeet.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.google.analytics.tracking.android.Tracker;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.model.Shop;
import com.pririvex.wemeet.viewpager.ShopFragment;

import java.util.LinkedList;

public class ShopFragmentAdapter extends FragmentStatePagerAdapter {
	
	private LinkedList<Shop> list = new LinkedList<Shop>(); 
	private ImageFetcher mImageFetcher;
	private Tracker tracker;
	public  void setImageFetcher(ImageFetcher mImageFetcher) {
		this.mImageFetcher = mImageFetcher;
	}

	public ShopFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// The position indexes the list directly, so it must be below getCount.
		Fragment myFragment = new ShopFragment(list.get(position),position,mImageFetcher,tracker);
		return myFragment;
	}


	@Override
	public int getCount() {
		return list.size();
	}
	public void setData(LinkedList<Shop> list) {
		this.list = list;
	}
	public void addFragment() {
		
	}
	public void setTracker(Tracker tracker) {
		this.tracker = tracker;
	}
}
