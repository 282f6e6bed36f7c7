/*
 * Shows one image, named by the "image_url" intent extra, in a zoomable view that closes on a tap.
 * It reuses the fetcher held by WeMeetApplication when one exists, so images already cached there
 * load without a new cache.
 */
package com.pririvex.wemeet.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pririvex.wemeet.R;
import com.pririvex.wemeet.application.WeMeetApplication;
import com.pririvex.wemeet.bitmap.ImageCache;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.imagezoom.GestureImageView;

public class FullScreenImageActivity extends FragmentActivity {
	
	protected GestureImageView imageView;
	private ImageFetcher imageFetcher;
	private String imgUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty);
		imgUrl = this.getIntent().getStringExtra("image_url");
		
		if(WeMeetApplication.mImageFetcher != null){
			imageFetcher = WeMeetApplication.mImageFetcher;
		}else{
			// Only when no shared fetcher exists: builds a local fetcher whose memory cache takes
			// a quarter of the allowed memory.
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "thumbs");
			cacheParams.setMemCacheSizePercent(0.25f);
			imageFetcher = new ImageFetcher(this,0);
			imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		}
		
		imageView = (GestureImageView)findViewById(R.id.ges_imageview);
		imageFetcher.loadImage(imgUrl, imageView);
		
		// Any tap on the image finishes the activity.
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FullScreenImageActivity.this.finish();
				
			}
		});
		
	}

}
