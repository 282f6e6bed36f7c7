/*
 * Terms-of-use page: TextPageActivity.setUp loads its layout and title with a working back button.
 */
package com.pririvex.wemeet.activity;

import android.os.Bundle;

import com.pririvex.wemeet.R;

/**
 * 使用条款
 */
public class UsePolicyActivity extends TextPageActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUp(R.layout.activity_usepolicy, R.string.use_policy);
	}
}
