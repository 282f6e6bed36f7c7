/*
 * Displays a shop's pictures as a swipeable pager with an "n/total" counter. onCreate takes the
 * Shop from the "data" extra, copies its image URLs, sets up the image fetcher and builds one
 * pre-inflated page per URL. views, imageList and imagesUrl are filled in the same loop, so index
 * i in each refers to the same picture. Images are loaded lazily: the first page at start, then
 * each page as it becomes selected, and a page's bitmap is dropped when the pager destroys it.
 */
package com.pririvex.wemeet.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririvex.wemeet.R;
import com.pririvex.wemeet.bitmap.ImageCache;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.model.Shop;

import java.util.ArrayList;
import java.util.List;

public class ShopPicturesListActivity extends FragmentActivity implements View.OnClickListener{
	
	String TAG="ShopPicturesListActivity";
	private ViewPager viewPager;
	private MyAdapter myAdapter;
	protected List<View> views=new ArrayList<View>();
	private TextView  pictureNumTV;
	private String currentPicNum;
	private ImageFetcher imageFetcher;
	/**
	 * Kept parallel to imagesUrl so the page listener can find the ImageView for a selected index.
	 */
	private ArrayList<ImageView> imageList = new ArrayList<ImageView>();
	private ArrayList<String> imagesUrl= new ArrayList<String>();
	private String[] imagePaths=null;
	/**
	 * Index of the currently selected page, starting at the first picture.
	 */
	private int currentIdInList = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_horizontal_list_shop);
		
      // The caller must put a Shop under "data" with a non-null images array.
      Shop shop = (Shop) getIntent().getSerializableExtra("data");
      imagePaths=shop.getImages();
      
      for(int i=0;i<imagePaths.length;i++){
    	  imagesUrl.add(imagePaths[i]);
      }
      final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "thumbs");
      cacheParams.setMemCacheSizePercent(0.25f); 
		imageFetcher = new ImageFetcher(this, 0);
		imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		initialView();
		
		
		
	}
	
	  @Override
	    protected void onStop() {
	    	// The fetcher's cache is cleared on every stop, so pictures are fetched again when the
	    	// screen returns.
	    	imageFetcher.clearCache();
	        super.onStop();
	    }
	  
	  
	    public void initialView() {
           Button backBtn = (Button)findViewById(R.id.btn_header_left);
           backBtn.setVisibility(View.VISIBLE);
           backBtn.setOnClickListener(this);
           pictureNumTV=(TextView) findViewById(R.id.pagenum_tv_shop);
           DisplayMetrics dm = new DisplayMetrics();
           getWindowManager().getDefaultDisplay().getMetrics(dm);
           
           viewPager=(ViewPager)findViewById(R.id.view_pager_shop);
           ViewGroup.LayoutParams l= viewPager.getLayoutParams();
           l.width=dm.widthPixels;
           // A 720 px wide screen gives a 720 x 540 pager, the same 4:3 shape as each page's
           // image.
           l.height=(int)(l.width*0.75);
           viewPager.setLayoutParams(l);
   	     ViewGroup.LayoutParams lp;
	     for(int i=0;i<imagesUrl.size();i++){	
	        View pageView=getLayoutInflater().inflate(R.layout.big_imageview_show, null);
		    ImageView imageIv=(ImageView) pageView.findViewById(R.id.iv_image_item);
	        lp = imageIv.getLayoutParams();
	        lp.width =dm.widthPixels;
	        lp.height = (int) (lp.width * 0.75);
	        imageIv.setLayoutParams(lp);
	        imageList.add(imageIv);
   	 
	        // only the first visible page is loaded up front; others load on selection
	        if(i==currentIdInList){
		       imageFetcher.loadImage(imagesUrl.get(i), imageIv);
	        }
		    viewPager.setOnPageChangeListener(new MyPageChangeListener());
		    views.add(pageView);
	    }
	    myAdapter=new MyAdapter();	
	    viewPager.setAdapter(myAdapter);
	    // The counter starts at 1 because currentIdInList starts at index 0; with five pictures it
	    // reads "1/5".
	    viewPager.setCurrentItem(currentIdInList);
	    currentPicNum="1"+"/"+imagesUrl.size();
	    pictureNumTV.setText(currentPicNum);
	    
	    }
	    	    
	    @Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_header_left:
				finish();
				break;
			default:
				break;
			}

		}

	    
                   
        private class MyPageChangeListener implements ViewPager.OnPageChangeListener{
	    		
	    	@Override
			public void onPageScrollStateChanged(int arg0) {
	    	}
	    	@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
	    	}
	    	@Override
			public void onPageSelected(int currentPosition) {
	    	     // Selecting position 2 of 5 shows "3/5" and loads imagesUrl[2] into imageList[2].
	    	     // A neighbouring page that the pager has built but not selected stays blank until
	    	     // it is selected.
	    	     if(currentPosition<imagesUrl.size()){
		    	    currentPicNum=(currentPosition+1)+"/"+imagesUrl.size();
		    	    pictureNumTV.setText(currentPicNum);
		    	    
		    	    ImageView image=imageList.get(currentPosition);
		    	    imageFetcher.loadImage(imagesUrl.get(currentPosition), image);
		    	    currentIdInList=currentPosition;
          	        System.out.println("***********"+currentIdInList);
	    		}
	    	}   	    	
	    }   

	/**
	 * Pages are all inflated up front, so the adapter only attaches and detaches them; the view
	 * itself is the key returned by instantiateItem, hence the identity check in isViewFromObject.
	 */
	private class MyAdapter extends PagerAdapter{
		
		@Override
		public int getCount() {
			return views.size();
		}
	
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0==arg1;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) 
		{
			((ViewPager) container).removeView((View) object);
			// Clearing the bitmap releases its memory while the page is off screen; onPageSelected
			// loads it again when the page is revisited.
			ImageView image = imageList.get(position);
			image.setImageBitmap(null);
		}
		
		@Override
		public Object instantiateItem(View container, int position) {

	     ((ViewPager) container).addView(views.get(position));
				return views.get(position);
		}
	
		@Override
		public Parcelable saveState() {
			// Returning null means the adapter keeps no state across a restore.
			return null;
		}
	}   
}
