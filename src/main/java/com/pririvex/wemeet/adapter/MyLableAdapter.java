/*
 * Grid adapter that shows one label string per cell, using the text of the current list.
 */
package com.pririvex.wemeet.adapter;

import java.util.ArrayList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pririvex.wemeet.R;

/**
 * 我的标签，每个格子一个标签
 */
public class MyLableAdapter extends BaseAdapter {
	private final Context context;
	private ArrayList<String> data = new ArrayList<String>();

	public MyLableAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Only swaps the list reference; the caller must call notifyDataSetChanged for the grid to
	 * redraw.
	 */
	public void setData(ArrayList<String> data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Cells are inflated once and reused; the text is reset on every call, so reused cells
		// never show a stale label.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.my_lable_item, null);
		}
		TextView lable = (TextView) convertView.findViewById(R.id.tv_my_lable_item);
		lable.setText(data.get(position));
		return convertView;
	}
}
