/*
 * Fills a list with one row per shop, showing the vendor name, the shop's name and its image.
 * setData swaps in the list to show, and getView reads the shop at each position and loads its
 * image into the row's logo through the image fetcher. setImageFetcher must be called before the
 * first row is drawn, because getView uses the fetcher without a check.
 */
package com.pririvex.wemeet.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.Tracker;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.model.Contact;
import com.pririvex.wemeet.model.Shop;

import java.util.LinkedList;

public class ShopListAdapter extends BaseAdapter {

	private LinkedList<Shop> data = new LinkedList<Shop>();
	private LayoutInflater layoutInflater = null;
	private ImageFetcher mImageFetcher;
	private int mHeight;
	private SharedPreferences logMessage;
	private String senderId;
	private Context mContext;
	private Tracker mTracker;
	private Integer[] strs = { R.string.shop_food, R.string.shop_movie,
			R.string.shop_entertainment, R.string.shop_hotel,
			R.string.shop_recommend };

	public ShopListAdapter(Context context) {
		layoutInflater = LayoutInflater.from(context);
		mContext = context;
	}

	public void setImageFetcher(ImageFetcher mImageFetcher) {
		this.mImageFetcher = mImageFetcher;
	}

	public void setHeight(int height) {
		this.mHeight = height;
	}

	/**
	 * Keeps the caller's list itself, so later changes to it appear on the next redraw.
	 */
	public void setData(LinkedList<Shop> list) {
		data = list;

	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Contact getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {

		ViewHolder holder = null;
		// A new row is inflated and its views cached in a holder saved as the tag; a recycled row
		// reuses the holder from its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.shop_list_item, null);
			// 界面的设配器，绑定项
			holder.item = (RelativeLayout) convertView.findViewById(R.id.rl_shop);
			holder.logo = (ImageView) convertView.findViewById(R.id.iv_shop_logo);
			holder.name = (TextView) convertView
					.findViewById(R.id.tv_shop_item_name);
			holder.infos = (TextView) convertView
					.findViewById(R.id.tv_shop_item_infos);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(data.get(position).getVendor_name());
		holder.infos.setText(data.get(position).getName());
		// The image is requested on every bind, so a recycled row's logo is pointed at the image
		// of the shop now at this position.
		mImageFetcher.loadImage(data.get(position).getImage(), holder.logo);

		return convertView;
	}

	class ViewHolder {
		public RelativeLayout item = null;
		public ImageView logo = null;
		public TextView name = null;
		public TextView infos = null;
	}
}
