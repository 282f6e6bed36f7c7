/*
 * Shows one person's profile card in a swipeable pager and handles the taps on it. The person
 * arrives through the constructor, or from the fragment arguments when the framework rebuilds the
 * fragment. onCreateView binds the views, then initialData fills them and showTags turns the
 * person's tag JSON into up to four labels. Tapping the photo opens the detail screen. Tapping the
 * meet button posts a date request through startSendMeetIntent and plays a short animation that
 * myHandler stops. Constellation and label taps are forwarded as messages to the owner's
 * listHandler. bitHandler records whether the photo loaded, and the photo tap reads that flag.
 */
package com.pririvex.wemeet.viewpager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.activity.LoginActivity;
import com.pririvex.wemeet.activity.MainActivity;
import com.pririvex.wemeet.activity.PersonInfoActivity;
import com.pririvex.wemeet.application.WeMeetApplication;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.model.Person;
import com.pririvex.wemeet.utils.Constants;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One pager page; the views it binds are listed in setUpViews and filled from the person field by
 * initialData.
 */
public class MyFragment extends Fragment implements View.OnClickListener {

	/**
	 * Read by every callback; it is mutated here (bitmap-empty flag, dated flag), so the owner's
	 * Person object sees those changes too.
	 */
	private Person person;
	private int position;

	private TextView distanceTv;// 距离
	private TextView lastLoginTimeTv;// 最后登录时间

	private ImageView personIv;

	private Button meetBtn;

	private TextView constellationTv;

	private TextView label01Tv;
	private TextView label02Tv;
	private TextView label03Tv;
	private TextView label04Tv;

	/**
	 * Rebuilt by showTags on each initialData; the label click cases read it by index 0 to 3.
	 */
	private ArrayList<String> tagsList;
	private TextView nameTv;
	private TextView countTv;// 该人被约的次数
	private TextView ageTv;
	private TextView moodTv;
	private ImageView genderIv;

	private TextView sheLabelTxtTv;
	private TextView sheMoodTxtTv;
  /**
   * Context, image fetcher and tracker may be null after the no-arg constructor; initialData then
   * takes them from WeMeetApplication statics or EasyTracker.
   */
  private Context context ;
  private ImageFetcher mImageFetcher ;
  private SharedPreferences logMessage  ;
  private Handler listHandler ;
  private String uuid ; // 自己登陆的用户id
  private Tracker tracker ;
	/**
	 * Needed so the framework can re-create the fragment; in that case person is restored from
	 * arguments in initialData, but listHandler stays null.
	 */
	public MyFragment() {
	}

	/**
	 * Besides keeping the references, it publishes the person into the WeMeetApplication static
	 * and stores it in the arguments as a Serializable so a framework re-creation can recover it.
	 */
	public MyFragment(Person person ,int position, ImageFetcher mImageFetcher ,
			Context context ,Tracker tracker, Handler listHandler ) {
		this.person = person;
		this.position = position;
		this.mImageFetcher = mImageFetcher ;
		this.context = context ;
		this.tracker = tracker ;
		this.listHandler = listHandler ;
		  WeMeetApplication.person = person ; 
		Bundle args = new Bundle();
		args.putSerializable("person", person);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    
	/**
	 * Exceptions from initialData are caught and printed, so a view is always returned, possibly
	 * only partly filled.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_main_item, null);

		setUpViews(view);
		try {
			initialData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * Must run before initialData, which writes to every view looked up here.
	 */
	private void setUpViews(View view) {
		distanceTv = (TextView) view.findViewById(R.id.distance_tv);
		lastLoginTimeTv = (TextView) view.findViewById(R.id.last_logintime_tv);

		meetBtn = (Button) view.findViewById(R.id.meet_she_btn);
		meetBtn.setOnClickListener(this);

		personIv = (ImageView) view.findViewById(R.id.iv_main_pic);
		personIv.setOnClickListener(this);

		nameTv = (TextView) view.findViewById(R.id.tv_name);
		countTv = (TextView) view.findViewById(R.id.tv_count);// 多少人想要约
		ageTv = (TextView) view.findViewById(R.id.tv_age);

		moodTv = (TextView) view.findViewById(R.id.tv_xinqing);

		genderIv = (ImageView) view.findViewById(R.id.iv_xingbie);

		constellationTv = (TextView) view.findViewById(R.id.constellation_tv);
		constellationTv.setOnClickListener(this);

		label01Tv = (TextView) view.findViewById(R.id.tv_person_info_label1);
		label01Tv.setOnClickListener(this);

		label02Tv = (TextView) view.findViewById(R.id.tv_person_info_label2);
		label03Tv = (TextView) view.findViewById(R.id.tv_person_info_label3);
		label04Tv = (TextView) view.findViewById(R.id.tv_person_info_label4);
		label01Tv.setOnClickListener(this);
		label02Tv.setOnClickListener(this);
		label03Tv.setOnClickListener(this);
		label04Tv.setOnClickListener(this);

		sheLabelTxtTv = (TextView) view.findViewById(R.id.tv_label);
		sheMoodTxtTv = (TextView) view.findViewById(R.id.tv_mood);

	}
	
	/**
	 * Falls back in order: the application context, the application image fetcher, arguments for
	 * person, then EasyTracker. It throws before touching views if person or nameTv is still null,
	 * and onCreateView swallows that exception.
	 */
	private void initialData() throws Exception {
		if(context ==null){
			context = WeMeetApplication.mContext ;
		}
		
		if(mImageFetcher ==null && WeMeetApplication.mImageFetcher!=null ){
		  mImageFetcher = WeMeetApplication.mImageFetcher ;
		}
		
		// The logged-in user's id is read from the "logmessage" preferences; an empty string means
		// not logged in.
		logMessage = context.getSharedPreferences(
				"logmessage", Context.MODE_PRIVATE);
		uuid = logMessage.getString("myuuid",  "");
		
		if(person ==null && getArguments() !=null ){
		 person = (Person) getArguments().getSerializable("person");
		}
		if(tracker ==null){
		  tracker = EasyTracker.getTracker();
		}
		if (person == null)
			throw new Exception("person内容为null，请检查");
		if (nameTv == null)
			throw new Exception("nameTv内容为null，请检查");

		distanceTv.setText(person.getDistance());// 显示离你的距离
		lastLoginTimeTv.setText(person.getLastLogin());

		nameTv.setText(person.getNickname());

		// Reset before loading; bitHandler sets it to true only if the fetcher reports failure
		// with what == 0.
		person.setBitEmpty(false);
		mImageFetcher.loadImage(person.getPhoto(), personIv, bitHandler);
		ageTv.setText(person.getAge() + "岁");
		constellationTv.setText(person.getConstellation());
		// An empty or null mood gets a placeholder phrased by sex; only exactly "female" gets the
		// feminine wording.
		if (person.getMood() == null || person.getMood().length() == 0) {
			if ("female".equals(person.getSex()))
				moodTv.setText("她还没有发表任何心情哦~");
			else
				moodTv.setText("他还没有发表任何心情哦~");
		} else {
			moodTv.setText(person.getMood());
		}

		// Any sex value other than "female", including null, takes the male branch.
		if ("female".equals(person.getSex())) {// 女生
			genderIv.setBackgroundResource(R.drawable.xb_woman);
			countTv.setText(person.getDateTotal() + "人想约她");// 多少人想要约
			sheLabelTxtTv.setText(getResources().getString(R.string.she_label));
			sheMoodTxtTv.setText(getResources().getString(R.string.she_mood));
			
			// The background must be an animation-list resource, since getBackground is cast to
			// AnimationDrawable; the cast drawable is kept for onClick to start.
			meetBtn.setBackgroundResource(R.anim.meet_animation_female) ;
			 startAnimDrawable = (AnimationDrawable) meetBtn.getBackground(); 
			
		} else {// 男生
			genderIv.setBackgroundResource(R.drawable.xb_man);
			countTv.setText(person.getDateTotal() + "人想约他");// 多少人想要约
			sheLabelTxtTv.setText(getResources().getString(R.string.he_label));
			sheMoodTxtTv.setText(getResources().getString(R.string.he_mood));
			
			meetBtn.setBackgroundResource(R.anim.meet_animation_male) ;
		    startAnimDrawable = (AnimationDrawable) meetBtn.getBackground(); 
			
		}

		showTags();

	}
	/**
	 * Set in initialData, started by the meet tap and stopped by myHandler's CODE_MEET message.
	 */
	private AnimationDrawable startAnimDrawable;

	/**
	 * 是否是推荐标签
	 * @param sex 性别
	 * @param label 标签
	 * @return
	 */
	private boolean isRecommendTag(String sex ,String label ){
		if(sex.equals("male")){
			for(int i = 0 ; i<Constants.manStrs.length ;i++){
				if(label.equals(Constants.manStrs[i]))
					return true ;
			}
		}else{
			for(int i = 0 ; i<Constants.womanStrs.length ;i++){
				if(label.equals(Constants.womanStrs[i]))
					return true ;
			}
		}
		return false ;
	}
	/**
	 * Parses person.getTags() as a JSON array of strings. A parse error is printed and leaves
	 * whatever elements were already added, so the count still picks a branch. With four or more
	 * tags only the first four are shown. Fewer tags hide the unused labels and disable them.
	 * Recommended tags get the clickable background and stay enabled; all others get the pink
	 * background and are disabled. Example: "[\"a\",\"b\"]" gives size 2, so labels 1 and 2 show a
	 * and b and labels 3 and 4 become invisible.
	 */
	private void showTags() {

		String tags = person.getTags();
		tagsList = new ArrayList<String>();
		
		try {
			if(!TextUtils.isEmpty(tags)){
				JSONArray jsonArray = new JSONArray(tags);
				for( int i=0 ; i< jsonArray.length() ; i++ ){
					tagsList.add(jsonArray.getString(i));
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (tagsList.size() >= 4) {
			label01Tv.setText(tagsList.get(0));
			label02Tv.setText(tagsList.get(1));
			label03Tv.setText(tagsList.get(2));
			label04Tv.setText(tagsList.get(3));

			label01Tv.setVisibility(View.VISIBLE);
			label02Tv.setVisibility(View.VISIBLE);
			label03Tv.setVisibility(View.VISIBLE);
			label04Tv.setVisibility(View.VISIBLE);
			if(isRecommendTag(person.getSex() , tagsList.get(0))){
				label01Tv.setBackgroundResource(R.drawable.label_clickable_bg);
				label01Tv.setEnabled(true);
			}else{
				label01Tv.setBackgroundResource(R.drawable.btn_pink_small_btn);
				label01Tv.setEnabled(false);
			}
			if(isRecommendTag(person.getSex() , tagsList.get(1))){
				label02Tv.setBackgroundResource(R.drawable.label_clickable_bg);
				label02Tv.setEnabled(true);
			}else{
				label02Tv.setBackgroundResource(R.drawable.btn_pink_small_btn);
				label02Tv.setEnabled(false);
			}
			if(isRecommendTag(person.getSex() , tagsList.get(2))){
				label03Tv.setBackgroundResource(R.drawable.label_clickable_bg);
				label03Tv.setEnabled(true);
			}else{
				label03Tv.setBackgroundResource(R.drawable.btn_pink_small_btn);
				label03Tv.setEnabled(false);
			}
			if(isRecommendTag(person.getSex() , tagsList.get(3))){
				label04Tv.setBackgroundResource(R.drawable.label_clickable_bg);
				label04Tv.setEnabled(true);
			}else{
				label04Tv.setBackgroundResource(R.drawable.btn_pink_small_btn);
				label04Tv.setEnabled(false);
			}
		} else if (tagsList.size() == 3) {
			label01Tv.setText(tagsList.get(0));
			label02Tv.setText(tagsList.get(1));
			label03Tv.setText(tagsList.get(2));
			label01Tv.setVisibility(View.VISIBLE);
			label02Tv.setVisibility(View.VISIBLE);
			label03Tv.setVisibility(View.VISIBLE);
			label04Tv.setVisibility(View.INVISIBLE);
			if(isRecommendTag(person.getSex() , tagsList.get(0))){
				label01Tv.setBackgroundResource(R.drawable.label_clickable_bg);
				label01Tv.setEnabled(true);
			}else{
				label01Tv.setBackgroundResource(R.drawable.btn_pink_small_btn);
				label01Tv.setEnabled(false);
			}
			if(isRecommendTag(person.getSex() , tagsList.get(1))){
				label02Tv.setBackgroundResource(R.drawable.label_clickable_bg);
				label02Tv.setEnabled(true);
			}else{
				label02Tv.setBackgroundResource(R.drawable.btn_pink_small_btn);
				label02Tv.setEnabled(false);
			}
			if(isRecommendTag(person.getSex() , tagsList.get(2))){
				label03Tv.setBackgroundResource(R.drawable.label_clickable_bg);
				label03Tv.setEnabled(true);
			}else{
				label03Tv.setBackgroundResource(R.drawable.btn_pink_small_btn);
				label03Tv.setEnabled(false);
			}
			label04Tv.setEnabled(false);
		} else if (tagsList.size() == 2) {
			label01Tv.setText(tagsList.get(0));
			label02Tv.setText(tagsList.get(1));
			label01Tv.setVisibility(View.VISIBLE);
			label02Tv.setVisibility(View.VISIBLE);
			label03Tv.setVisibility(View.INVISIBLE);
			label04Tv.setVisibility(View.INVISIBLE);
			if(isRecommendTag(person.getSex() , tagsList.get(0))){
				label01Tv.setBackgroundResource(R.drawable.label_clickable_bg);
				label01Tv.setEnabled(true);
			}else{
				label01Tv.setBackgroundResource(R.drawable.btn_pink_small_btn);
				label01Tv.setEnabled(false);
			}
			if(isRecommendTag(person.getSex() , tagsList.get(1))){
				label02Tv.setBackgroundResource(R.drawable.label_clickable_bg);
				label02Tv.setEnabled(true);
			}else{
				label02Tv.setBackgroundResource(R.drawable.btn_pink_small_btn);
				label02Tv.setEnabled(false);
			}
			label03Tv.setEnabled(false);
			label04Tv.setEnabled(false);
		} else if (tagsList.size() == 1) {
			label01Tv.setText(tagsList.get(0));
			label01Tv.setVisibility(View.VISIBLE);
			label02Tv.setVisibility(View.INVISIBLE);
			label03Tv.setVisibility(View.INVISIBLE);
			label04Tv.setVisibility(View.INVISIBLE);
			if(isRecommendTag(person.getSex() , tagsList.get(0))){
				label01Tv.setBackgroundResource(R.drawable.label_clickable_bg);
				label01Tv.setEnabled(true);
			}else{
				label01Tv.setBackgroundResource(R.drawable.btn_pink_small_btn);
				label01Tv.setEnabled(false);
			}
			label02Tv.setEnabled(false);
			label03Tv.setEnabled(false);
			label04Tv.setEnabled(false);
		} else if (tagsList.size() == 0) {
			label01Tv.setVisibility(View.VISIBLE);
			label02Tv.setVisibility(View.VISIBLE);
			label03Tv.setVisibility(View.VISIBLE);
			label04Tv.setVisibility(View.VISIBLE);
			label01Tv.setEnabled(false);
			label02Tv.setEnabled(false);
			label03Tv.setEnabled(false);
			label04Tv.setEnabled(false);
			label01Tv.setBackgroundResource(R.drawable.btn_gray_small_btn);
			label02Tv.setBackgroundResource(R.drawable.btn_gray_small_btn);
			label03Tv.setBackgroundResource(R.drawable.btn_gray_small_btn);
			label04Tv.setBackgroundResource(R.drawable.btn_gray_small_btn);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {// 保存
		super.onSaveInstanceState(outState);
	}
	

  /**
   * Runs on the main thread. CODE_MEET arrives 1300 ms after a meet tap; it stops the animation
   * and re-enables the button.
   */
  private Handler myHandler = new Handler(){
  
	  @Override
        public void handleMessage(Message msg) {
	      switch(msg.what ){
	      case CODE_MEET :
	      startAnimDrawable.stop() ;
		  meetBtn.setEnabled(true) ;
	      break ;
	      }
        }
  };
  private final static int CODE_MEET = 102;
  
	/**
	 * The Message is created up front and is only sent by the constellation and label cases; a
	 * Message is not reused once sent.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		Message message = new Message();
		switch (v.getId()) {
		case R.id.iv_main_pic:

			// When the photo failed to load, a tap retries the load instead of opening the
			// profile; the pending fetch on the view is cancelled first.
			if (person.isBitEmpty()) {
				ImageFetcher.cancelWork(personIv);
				mImageFetcher.loadImage(person.getPhoto(), personIv, bitHandler);
			} else {

				tracker.sendEvent("AndroidV1.1.1/image/" + person.getUuid(),
						"image_" + person.getUuid(),
						"image_" + person.getUuid(), null);

				intent = new Intent(getActivity(), PersonInfoActivity.class);
				intent.putExtra("person_item", person);
				intent.putExtra("message_type", 0);
				startActivity(intent);

				// The static MainActivity flag is cleared before going to the detail screen.
				MainActivity.isNeedRefresh = false;
			}
			break;

		case R.id.meet_she_btn:
			tracker.sendEvent("AndroidV1.1.1/date/" + person.getUuid(),
					"date_" + person.getUuid(), "date_" + person.getUuid(),
					null);

			// Re-read on every tap, so a login that finished after the view was built is picked
			// up.
			uuid = logMessage.getString("myuuid",
					"");
			// Goes to login instead when the own id is empty or the target id is null or at most
			// one character long.
			if (uuid.length() < 1 || person.getUuid() == null
					|| person.getUuid().length() <= 1) {
				intent = new Intent(context,
						LoginActivity.class);
				startActivity(intent);
				break;
			}
			// Animation and button lock run for 1300 ms whether or not a new request is sent
			// below.
			startAnimDrawable.start() ;
			meetBtn.setEnabled(false) ;
			Message msg = new Message() ;
			msg.what = CODE_MEET ;
			myHandler.sendMessageDelayed(msg, 1300) ;
			
			// "1" means a request was already sent. Otherwise the request is posted and the flag
			// is set to "1" right away; the failure callback sets it back to "0". A null isDated
			// throws NullPointerException here.
			if (person.getIsDated().equals("1")) {// 已发送过约会请求
				Toast.makeText(context, "您已发送过约会请求！",Toast.LENGTH_SHORT).show();
			} else {
				startSendMeetIntent(uuid, person.getUuid());// 发送约会请求
				person.setIsDated("1");
			}
			break;

		// Tells the owner to show the constellation: what 8, text in obj, arg1 1.
		case R.id.constellation_tv:// 显示星座
			message.what =8 ;
			message.obj = person.getConstellation() ;
			message.arg1 = 1 ;
			
			listHandler.sendMessage(message) ;
			break;
		// obj is filled only when the tag is a recommended one for this sex, otherwise it stays
		// null; what 9 and arg1 1 are sent either way. Disabled labels do not receive clicks, so
		// in practice only recommended tags get here.
		case R.id.tv_person_info_label1:
			if(person.getSex().equals("male") ){
				for(int i = 0 ; i<Constants.manStrs.length ;i++){
					if(tagsList.get(0).equals(Constants.manStrs[i]))
						message.obj = tagsList.get(0);
				}
			}else{
				for(int i = 0 ; i<Constants.womanStrs.length ;i++){
					if(tagsList.get(0).equals(Constants.womanStrs[i]))
						message.obj = tagsList.get(0);
				}
			}
			message.what = 9;
			message.arg1 = 1 ;
			listHandler.sendMessage(message) ;
			break;
		case R.id.tv_person_info_label2:
			if(person.getSex().equals("male") ){
				for(int i = 0 ; i<Constants.manStrs.length ;i++){
					if(tagsList.get(1).equals(Constants.manStrs[i]))
						message.obj = tagsList.get(1);
				}
			}else{
				for(int i = 0 ; i<Constants.womanStrs.length ;i++){
					if(tagsList.get(1).equals(Constants.womanStrs[i]))
						message.obj = tagsList.get(1);
				}
			}
			message.what = 9;
			message.arg1 = 1 ;
			listHandler.sendMessage(message) ;
			break;
		case R.id.tv_person_info_label3:
			if(person.getSex().equals("male") ){
				for(int i = 0 ; i<Constants.manStrs.length ;i++){
					if(tagsList.get(2).equals(Constants.manStrs[i]))
						message.obj = tagsList.get(2);
				}
			}else{
				for(int i = 0 ; i<Constants.womanStrs.length ;i++){
					if(tagsList.get(2).equals(Constants.womanStrs[i]))
						message.obj = tagsList.get(2);
				}
			}
			message.what = 9;
			message.arg1 = 1 ;
			listHandler.sendMessage(message) ;
			break;
		case R.id.tv_person_info_label4:
			if(person.getSex().equals("male") ){
				for(int i = 0 ; i<Constants.manStrs.length ;i++){
					if(tagsList.get(3).equals(Constants.manStrs[i]))
						message.obj = tagsList.get(3);
				}
			}else{
				for(int i = 0 ; i<Constants.womanStrs.length ;i++){
					if(tagsList.get(3).equals(Constants.womanStrs[i]))
						message.obj = tagsList.get(3);
				}
			}
			message.what = 9;
			message.arg1 = 1 ;
			listHandler.sendMessage(message) ;
			break;
		}
	}

	/**
	 * post发送约会请求
	 * @param senduuid  当前用户uuid
	 * @param receiveuuid  需要请求约会的用户uuid
	 * @return
	 */
	private int startSendMeetIntent(String senduuid,String receiveuuid){ 
	  int httpGetType = 0; 
	  try{
		  String url ="https://api.service.example/apis/user/wemeet";
		
		  MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		  reqEntity.addPart("senduuid", new StringBody(senduuid,Charset.forName("UTF-8")));
		  reqEntity.addPart("receiveuuid", new StringBody(receiveuuid,Charset.forName("UTF-8")));
		  reqEntity.addPart("action", new StringBody("wedate",Charset.forName("UTF-8")));
		  AsyncHttpClient client = new AsyncHttpClient() ;
		  // The callbacks run later, after this method has returned 1. onFailure undoes the
		  // optimistic dated flag; onSuccess reads the JSON reply.
		  client.post(context, url, reqEntity, null, new AsyncHttpResponseHandler() {
			  @Override
			public void onFailure(Throwable arg0) {
				person.setIsDated("0");
				Toast.makeText(context, "网络异常，请稍后重试" , Toast.LENGTH_SHORT).show();
				super.onFailure(arg0);
			}
  
			@Override
			public void onSuccess(String response) {
				Log.v("tag", "response-->:"+response);
				// An empty body is ignored. A missing "code" or "dateTotal" key throws
				// JSONException and is printed; when only dateTotal is missing, the count is not
				// updated and no toast appears.
				if(!TextUtils.isEmpty(response)){
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(response);
					
				    String code = jsonObject.getString("code");
				   
				    if("female".equals(person.getSex())){// 女生
				    	// The count is updated from the server's dateTotal before any code is
				    	// checked, so every reply that parses refreshes it.
				    	countTv.setText(jsonObject.getString("dateTotal")  +"人想约她");// 多少人想要约
				    }else{ // 男生
				    	countTv.setText(jsonObject.getString("dateTotal") +"人想约他");// 多少人想要约
				    }
				    
				    // Codes 0 to 3 each show a toast: already friends, mutual interest, request
				    // sent, already requested. Any other code shows nothing.
				    if(code.equals("0")){
				    	Toast.makeText(context, "已经是好友", Toast.LENGTH_SHORT).show();
				    }else if(code.equals("1")){
				    if("male".equals(person.getSex())){
				    	Toast.makeText(context, "真巧，他也想约你！给他发条消息吧~", Toast.LENGTH_SHORT).show();
				    }else{
				    	Toast.makeText(context, "真巧，她也想约你！给她发条消息吧~", Toast.LENGTH_SHORT).show();
				    }
				    }else if(code.equals("2")){

						String sRequestSentText = context.getResources().getString(
								R.string.meet_request_sended);
						Toast.makeText(context, sRequestSentText, Toast.LENGTH_SHORT)
								.show();
				    }else if(code.equals("3")){
				    	Toast.makeText(context, "您已发送过约会请求！", Toast.LENGTH_SHORT).show();
				    }
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				}
			}
			});
		  
		  
		  
		  httpGetType = 1 ;
	} catch (Exception e) {
		e.printStackTrace();
	}
	return httpGetType;
   
}

	/**
	 * The image fetcher reports through this handler: what == 0 marks the photo as missing and
	 * shows the reload icon behind it; any other value clears the flag, so the next photo tap
	 * opens the profile.
	 */
	private Handler bitHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				person.setBitEmpty(true);
				personIv.setBackgroundResource(R.drawable.icon_more_reload_img);
			} else {
				person.setBitEmpty(false);
			}
		}

	};
	
}
