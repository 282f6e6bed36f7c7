/*
 * Base for text-only pages. A subclass calls setUp after super.onCreate to load its layout, set
 * the header title and reveal the back button. Any click this activity handles closes the page
 * with a right-slide animation.
 */
package com.pririvex.wemeet.activity;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pririvex.wemeet.R;

/**
 * 只显示文字的页面：标题栏带返回按钮
 */
public abstract class TextPageActivity extends Activity implements View.OnClickListener {
	/**
	 * Expects the layout to contain btn_header_left and tv_header_title.
	 */
	protected void setUp(int layout, int title) {
		setContentView(layout);
		Button backBtn = (Button) findViewById(R.id.btn_header_left);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_header_title)).setText(title);
	}

	@Override
	public void onClick(View v) {
		finish();
		// Called right after finish so the closing transition uses these animations.
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
}
