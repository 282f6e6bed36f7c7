package com.pririvex.wemeet.viewpager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pririvex.wemeet.R;

/**
 * 首次打开首页、人员列表还在加载时的第0页
 */
public class HomePageFragmentInvisible extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_page_loading, container, false);
	}
}
