/*
 * Help page: TextPageActivity.setUp loads the help layout and title with a working back button.
 */
package com.pririvex.wemeet.activity;

import android.os.Bundle;

import com.pririvex.wemeet.R;

/**
 * 使用帮助
 */
public class HelpActivity extends TextPageActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUp(R.layout.setting_help, R.string.use_help);
	}
}
