/*
 * Supplies a fixed five-entry menu: row i takes its text from myString[i] and its whole-row
 * background drawable from myIds[i]. getCount uses myString's length, so both arrays must keep the
 * same length and order, or getView indexes past myIds.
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

public class DialogListAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater = null;
	private String[] myString = { "随机展示", "附近的人", "最近登录", "人气用户", "最新注册" };
	private int[] myIds = { R.drawable.dialog_item_01, R.drawable.dialog_item_02, R.drawable.dialog_item_03, R.drawable.dialog_item_04, R.drawable.dialog_item_05 };
	private Context mContext;

	public DialogListAdapter(Context context) {
		this.mContext = context;
		layoutInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return myString.length;
	}

	public Object getItem(int position) {
		// Returns the position itself, so callers identify the chosen entry by index.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.dialog_item, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_dialog_item);
			holder.content = (TextView) convertView.findViewById(R.id.tv_dialog_item);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The background is applied to the whole row, not to the cached icon view.
		convertView.setBackgroundResource(myIds[position]);
		holder.content.setText(myString[position]);
		return convertView;
	}

	class ViewHolder {
		public ImageView icon = null;
		public TextView content = null;
	}
}
