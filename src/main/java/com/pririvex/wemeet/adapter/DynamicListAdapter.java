/*
 * Renders an album feed: each row shows a day/month label, the album text, and up to four
 * thumbnails placed in a left and a right column. Consecutive rows with the same date show the
 * label only once. The label's two font sizes derive from the width passed to the constructor.
 * getView calls mImageFetcher without a null check, so setImageFetcher must be called before rows
 * draw.
 */
package com.pririvex.wemeet.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririvex.wemeet.R;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.model.Albums;
import com.pririvex.wemeet.model.Picture;
import com.pririvex.wemeet.utils.OtherHelper;

import java.util.LinkedList;

public class DynamicListAdapter extends BaseAdapter {

	private LinkedList<Albums> data = new LinkedList<Albums>();
	/**
	 * Scratch field reassigned to the current row's picture list on every getView call.
	 */
	private LinkedList<Picture> pics = new LinkedList<Picture>();
	private Context mContext;
	private LayoutInflater layoutInflater = null;
	private ImageFetcher mImageFetcher;
	private int width, sizeMax, sizeMin;

	public DynamicListAdapter(Context context, int width) {
		layoutInflater = LayoutInflater.from(context);
		mContext = context;
		this.width = width;
		// Both sizes scale with the width; e.g. width 720 gives sizeMax 52 (720 / 13.7 = 52.55,
		// truncated) and sizeMin 30 (720 / 24).
		sizeMax = (int) (width / 13.7);
		sizeMin = width / 24;
	}

	public void setImageFetcher(ImageFetcher f) {
		mImageFetcher = f;
	}

	public void setData(LinkedList<Albums> list) {
		this.data = list;
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position, not the album, so callers index data themselves.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.dynamic_item, null);
			holder.photoLeftLl = (LinearLayout) convertView
					.findViewById(R.id.ll_dynamic_item_iv_left);
			holder.photoRightLl = (LinearLayout) convertView
					.findViewById(R.id.ll_dynamic_item_iv_right);
			holder.photoLeft1 = (ImageView) convertView
					.findViewById(R.id.iv_dynamic_item_left1);
			holder.photoLeft2 = (ImageView) convertView
					.findViewById(R.id.iv_dynamic_item_left2);
			holder.photoRight1 = (ImageView) convertView
					.findViewById(R.id.iv_dynamic_item_right1);
			holder.photoRight2 = (ImageView) convertView
					.findViewById(R.id.iv_dynamic_item_right2);
			holder.date = (TextView) convertView
					.findViewById(R.id.tv_dynamic_item_date);

			holder.description = (TextView) convertView
					.findViewById(R.id.tv_dynamic_item_des);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 设置日期显示
		if (position > 0) {
			if (data.get(position).getDate()
					.equals(data.get(position - 1).getDate())) {
				holder.date.setVisibility(View.INVISIBLE);
			} else {
				holder.date.setVisibility(View.VISIBLE);
			}
		} else {
			holder.date.setVisibility(View.VISIBLE);
		}
		// Assumes text shaped like a year-month-day string. Characters 5–6 hold the month, which
		// gets the month character appended. Characters 8–9 hold the day, which gets "/" appended;
		// "07" and "15" become a month part and "15/". OtherHelper styles these with sizeMax and
		// sizeMin. Shorter dates are shown raw.
		if (data.get(position).getDate().length() >= 10) {
			String fCreatedStr = data.get(position).getDate();
			String monStr = new StringBuilder(fCreatedStr.substring(5, 7))
					.append("月").toString();
			String dayStr = new StringBuilder(fCreatedStr.substring(8, 10))
					.append("/").toString();
			SpannableStringBuilder stringBuilder = OtherHelper
					.HandlerTextSizeMethod(dayStr, monStr, sizeMax, sizeMin);

			holder.date.setText(stringBuilder);
		} else {
			holder.date.setText(data.get(position).getDate());
		}

		holder.description.setText(data.get(position).getContent());

		pics = data.get(position).getUrls();
		// Each handled count sets every image view's visibility, because recycled rows keep the
		// layout of their previous album. Any count other than 1 to 4 changes no image view, so
		// those rows keep the recycled state.
		if (pics.size() == 1) {
			mImageFetcher.loadImage(pics.get(0).getMiniPhoto(),
					holder.photoLeft1);
			holder.photoLeft1.setVisibility(View.VISIBLE);
			holder.photoLeft2.setVisibility(View.GONE);
			holder.photoRightLl.setVisibility(View.GONE);
			holder.photoRight1.setVisibility(View.GONE);
			holder.photoRight2.setVisibility(View.GONE);
		} else if (pics.size() == 2) {
			mImageFetcher.loadImage(pics.get(0).getMiniPhoto(),
					holder.photoLeft1);
			mImageFetcher.loadImage(pics.get(1).getMiniPhoto(),
					holder.photoRight1);
			holder.photoLeft1.setVisibility(View.VISIBLE);
			holder.photoRight1.setVisibility(View.VISIBLE);
			holder.photoRightLl.setVisibility(View.VISIBLE);
			holder.photoLeft2.setVisibility(View.GONE);
			holder.photoRight2.setVisibility(View.GONE);
		} else if (pics.size() == 3) {
			mImageFetcher.loadImage(pics.get(0).getMiniPhoto(),
					holder.photoLeft1);
			mImageFetcher.loadImage(pics.get(1).getMiniPhoto(),
					holder.photoRight1);
			mImageFetcher.loadImage(pics.get(2).getMiniPhoto(),
					holder.photoRight2);
			holder.photoLeft1.setVisibility(View.VISIBLE);
			holder.photoRight1.setVisibility(View.VISIBLE);
			holder.photoLeft2.setVisibility(View.GONE);
			holder.photoRightLl.setVisibility(View.VISIBLE);
			holder.photoRight2.setVisibility(View.VISIBLE);
		} else if (pics.size() == 4) {
			mImageFetcher.loadImage(pics.get(0).getMiniPhoto(),
					holder.photoLeft1);
			mImageFetcher.loadImage(pics.get(1).getMiniPhoto(),
					holder.photoRight1);
			mImageFetcher.loadImage(pics.get(2).getMiniPhoto(),
					holder.photoLeft2);
			mImageFetcher.loadImage(pics.get(3).getMiniPhoto(),
					holder.photoRight2);
			holder.photoLeft1.setVisibility(View.VISIBLE);
			holder.photoRight1.setVisibility(View.VISIBLE);
			holder.photoLeft2.setVisibility(View.VISIBLE);
			holder.photoRight2.setVisibility(View.VISIBLE);
			holder.photoRightLl.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	class ViewHolder {
		public LinearLayout photoLeftLl = null, photoRightLl = null;
		public ImageView photoLeft1 = null, photoLeft2 = null,
				photoRight1 = null, photoRight2 = null;
		public TextView date = null, description = null;
	}
}
