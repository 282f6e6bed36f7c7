/*
 * Recommended labels use the same cells as MyLableAdapter but with a clickable background.
 */
package com.pririvex.wemeet.adapter;

import android.content.Context;

import com.pririvex.wemeet.R;

/**
 * 推荐标签，格子与我的标签相同，底色表示可点击添加
 */
public class RecommendLableAdapter extends MyLableAdapter {
	public RecommendLableAdapter(Context context) {
		super(context);
	}

	@Override
	public android.view.View getView(int position, android.view.View convertView,
			android.view.ViewGroup parent) {
		android.view.View view = super.getView(position, convertView, parent);
		// Set on every call, including reused views, so each cell keeps the clickable look.
		view.findViewById(R.id.tv_my_lable_item).setBackgroundResource(R.drawable.label_clickable_bg);
		return view;
	}
}
