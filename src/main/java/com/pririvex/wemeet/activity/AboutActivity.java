/*
 * Shows the about page through TextPageActivity.setUp and fills the version label with the
 * installed versionName; if the package lookup fails, the label keeps its layout text.
 */
package com.pririvex.wemeet.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.pririvex.wemeet.R;

/**
 * 关于我们：显示当前版本
 */
public class AboutActivity extends TextPageActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUp(R.layout.activity_about_us, R.string.about_us);
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.tv_about_version)).setText("版本 " + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
