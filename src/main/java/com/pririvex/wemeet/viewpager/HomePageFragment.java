package com.pririvex.wemeet.viewpager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pririvex.wemeet.R;
import com.pririvex.wemeet.activity.MainActivity;
import com.pririvex.wemeet.application.WeMeetApplication;

/**
 * 首页第0页：显示服务器给出的首页图片，加载成功后记下其地址，下次启动页直接显示缓存的图片
 */
public class HomePageFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.home_page, container, false);
		final String url = MainActivity.homeImage;
		if (url != null && WeMeetApplication.mImageFetcher != null) {
			final Context context = inflater.getContext().getApplicationContext();
			WeMeetApplication.mImageFetcher.loadImage(url, (ImageView) view.findViewById(R.id.iv_home_page),
					new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if (msg.what != 0) {
								context.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putString("image_url", url)
										.commit();
							}
						}
					});
		}
		return view;
	}
}
