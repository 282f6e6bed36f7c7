/*
 * Crops the centre square out of the image file passed as the "headPath" extra. A file that is
 * missing or fails to decode cancels and closes the screen at once. On confirm, clip produces the
 * square, capped at MAX_SIDE. When "come" is "DynList", the square is handed over through
 * WeMeetApplication.bitmap to DynamicReleaseActivity; otherwise it is returned to the caller as
 * JPEG bytes in the "bitmap" extra. Cancel returns RESULT_CANCELED.
 */
package com.pririvex.wemeet.activity;

import java.io.ByteArrayOutputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.pririvex.wemeet.R;
import com.pririvex.wemeet.application.WeMeetApplication;

/**
 * 截取图片中间的正方形：头像和动态图片都经过这里
 */
public class CropPictureActivity extends Activity implements View.OnClickListener {
	private static final int MAX_SIDE = 640;
	private Bitmap source;
	private String come;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop);
		come = getIntent().getStringExtra("come");
		String headPath = getIntent().getStringExtra("headPath");
		// decodeFile yields null for an unreadable file, so both a missing path and a bad image go
		// to the failure branch below.
		source = headPath == null ? null : BitmapFactory.decodeFile(headPath);
		if (source == null) {
			Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		((ImageView) findViewById(R.id.crop_src_imageview)).setImageBitmap(source);
		findViewById(R.id.crop_ok_btn).setOnClickListener(this);
		findViewById(R.id.crop_cancel_btn).setOnClickListener(this);
	}

	private Bitmap clip() {
		int side = Math.min(source.getWidth(), source.getHeight());
		// Offsets centre the square: for an 800x600 image, side is 600, x starts at 100 and y at
		// 0.
		Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
				(source.getHeight() - side) / 2, side, side);
		// Only larger squares are scaled: a 1200x1600 image gives a 1200 side, scaled down to
		// 640x640, while the 600 side above is kept as is.
		return side > MAX_SIDE ? Bitmap.createScaledBitmap(square, MAX_SIDE, MAX_SIDE, true) : square;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.crop_cancel_btn) {
			setResult(RESULT_CANCELED);
		} else if ("DynList".equals(come)) {
			WeMeetApplication.bitmap = clip();
			startActivity(new Intent(this, DynamicReleaseActivity.class));
		} else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			clip().compress(Bitmap.CompressFormat.JPEG, 85, bos);
			setResult(RESULT_OK, new Intent().putExtra("bitmap", bos.toByteArray()));
		}
		finish();
	}
}
