/*
 * Shows the signed-in user's friend list with photos. onCreate starts analytics and builds the
 * views, including an ImageFetcher with an image cache that the list adapter uses for pictures.
 * Each onResume calls initData, which posts a listFriends request with the user's uuid from the
 * "logmessage" preferences. The async success handler saves the raw response in those preferences,
 * parses it with Gson as a JSON array of Contact objects and hands the list to the adapter.
 * Because the request is sent again on every resume, coming back to the screen reloads the list.
 */
package com.pririvex.wemeet.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.adapter.ContactListAdapter;
import com.pririvex.wemeet.bitmap.ImageCache;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.model.Contact;

import java.nio.charset.Charset;
import java.util.LinkedList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;

/*
 * 联系人页面  
 */
public class ContactActivity extends FragmentActivity implements View.OnClickListener {

	private LinearLayout loading;
	private ListView contactLv;
	private ContactListAdapter adapter;
	/**
	 * Starts empty and is replaced by the parsed list after each successful parse; when parsing
	 * fails, the previous list is given to the adapter again.
	 */
	private LinkedList<Contact> contactList = new LinkedList<Contact>();
	private ImageFetcher imageFetcher;
	private SharedPreferences logMessage;
	/**
	 * uuid of the signed-in user, read in initialView; null when "myuuid" was never stored.
	 */
	private String senderId;
	private Tracker tracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		EasyTracker.getInstance().activityStart(ContactActivity.this);
		// The tracker is set before initialView runs, because the adapter is built with it there.
		tracker = EasyTracker.getTracker();
		tracker.sendView("AndroidV1.1.1/message/index");
		initialView();
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	public void initialView(){
		loading = (LinearLayout) findViewById(R.id.ll_loading);
		Button backBtn = (Button) findViewById(R.id.btn_header_left);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		TextView titleTv = (TextView) findViewById(R.id.tv_header_title);
		titleTv.setText(getResources().getString(R.string.contact));
        
		//用来展示Contact的照片
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "thumbs");
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
        imageFetcher = new ImageFetcher(this, 0);
        // The image cache is registered through the support fragment manager, which this
        // FragmentActivity provides.
        imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        
		contactLv = (ListView) findViewById(R.id.lv_contact_list);
		// The adapter shares this screen's tracker and image fetcher.
		adapter = new ContactListAdapter(this,tracker);
		adapter.setImageFetcher(imageFetcher);
		contactLv.setAdapter(adapter);
		
		logMessage = getSharedPreferences("logmessage", MODE_PRIVATE);
		senderId = logMessage.getString("myuuid", null);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_header_left:
			tracker.sendEvent("AndroidV1.1.1/message/edit/back", "message_edit_back", "message_edit_back", null);
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
			break;

		default:
			break;
		}
	}

    @Override
    protected void onResume() {
     	// initData runs before super.onResume on every resume, so the list is fetched again each
     	// time the screen returns.
     	initData();
     	super.onResume();
    }
    
	private void initData() {
	    try {  
	    	// Shown first and hidden again by either callback.
	    	loading.setVisibility(View.VISIBLE);
           
           MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
           // 参数以UTF-8编码上传
           reqEntity.addPart("action", new StringBody("listFriends", Charset.forName("UTF-8")));  
           // senderId comes from initialView, which onCreate runs before the first onResume.
           reqEntity.addPart("senduuid", new StringBody(senderId, Charset.forName("UTF-8")));  
           AsyncHttpClient client = new AsyncHttpClient();
           String urlStr = "https://open.api.example/apis/user/wemeet";
           client.post(this, urlStr, reqEntity, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
            	Log.v("Contact", "Contact response-->:"+response);
            	// The raw response is saved under "contactList" before any check, so even an empty
            	// or malformed body replaces the stored copy; commit writes synchronously.
            	logMessage.edit().putString("contactList", response).commit(); // 存入数据
            	loading.setVisibility(View.GONE);
            	// An empty body skips parsing and leaves the adapter's data unchanged.
            	if (!TextUtils.isEmpty(response)) {
            		JSONArray jsonArray = null;
					try {
						// A body that is not a JSON array leaves jsonArray null, which skips Gson
						// but still gives the current contactList to the adapter.
						jsonArray = new JSONArray(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
            		if (jsonArray!=null) {
            			Gson gson = new Gson();
        			   	// The array is turned back into a string so that Gson maps each element to
        			   	// a Contact; the TypeToken keeps the LinkedList<Contact> element type at
        			   	// runtime.
        			   	contactList = gson.fromJson(jsonArray.toString(), new TypeToken<LinkedList<Contact>>(){}.getType());
        			}
            		adapter.setData(contactList);
            		adapter.notifyDataSetChanged();
				}
           	}
            @Override
            public void onFailure(Throwable error) {
            	// On failure the current list stays as it is and only the loading view is hidden.
            	super.onFailure(error);
            	loading.setVisibility(View.GONE);
            	error.printStackTrace();
            }
          });
        } catch (Exception e) {  
            // Catches failures while building the form, such as a StringBody encoding error.
            e.printStackTrace();  
        }
	 }
}
