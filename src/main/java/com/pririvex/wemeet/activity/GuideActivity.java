/*
 * First-run guide. Tapping the flipper slides in the next page until the last one. Reaching the
 * last page reveals goPageBtn, and that button closes the guide.
 */
package com.pririvex.wemeet.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.pririvex.wemeet.R;

/**
 * 首次启动的引导页：点击翻到下一张，最后一张显示进入按钮
 */
public class GuideActivity extends Activity implements View.OnClickListener {
	private ViewFlipper flipper;
	private Button goPageBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		flipper = (ViewFlipper) findViewById(R.id.vf_welcome_flipper);
		flipper.setOnClickListener(this);
		goPageBtn = (Button) findViewById(R.id.goPageBtn);
		goPageBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.goPageBtn) {
			finish();
		} else if (flipper.getDisplayedChild() < flipper.getChildCount() - 1) {
			// Animations are set before showNext so the switch uses them.
			flipper.setInAnimation(this, R.anim.left_in);
			flipper.setOutAnimation(this, R.anim.left_out);
			flipper.showNext();
			// Checked after showNext, so the button appears as the last page slides in.
			if (flipper.getDisplayedChild() == flipper.getChildCount() - 1) {
				goPageBtn.setVisibility(View.VISIBLE);
			}
		}
	}
}
