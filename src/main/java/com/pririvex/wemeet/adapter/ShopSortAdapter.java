/*
 * Adapter for a fixed set of five shop categories, built from two parallel arrays of images and
 * names.
 */
package com.pririvex.wemeet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririvex.wemeet.R;

/**
 * 优惠分类：美食、电影、娱乐、酒店、推荐，与 ShopSortListActivity 的顺序一致
 */
public class ShopSortAdapter extends BaseAdapter {
	/**
	 * IMAGES and NAMES pair up by index (position 3 shows shop_sort03 with the hotel name), so
	 * both arrays must keep the same length and order.
	 */
	private static final int[] IMAGES = { R.drawable.shop_sort01, R.drawable.shop_sort02,
			R.drawable.shop_sort04, R.drawable.shop_sort03, R.drawable.shop_sort05 };
	private static final int[] NAMES = { R.string.shop_food, R.string.shop_movie,
			R.string.shop_entertainment, R.string.shop_hotel, R.string.shop_recommend };
	private final Context context;

	public ShopSortAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// The count comes from IMAGES alone, so NAMES must be at least as long.
		return IMAGES.length;
	}

	@Override
	public Object getItem(int position) {
		// The item is the localized category name, resolved through context.
		return context.getString(NAMES[position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.constellation_item, null);
		}
		((ImageView) convertView.findViewById(R.id.iv_constellation_item)).setImageResource(IMAGES[position]);
		((TextView) convertView.findViewById(R.id.tv_constellation_item)).setText(NAMES[position]);
		return convertView;
	}
}
