/*
 * Shows a paged list of one user's photo albums under a header with that user's avatar and a
 * camera button. The user is either the signed-in user (page_type 0) or another user whose uuid,
 * nickname and icon come from the intent. Pages are fetched with a multipart POST, appended to
 * albumList and handed to DynamicListAdapter; reaching the bottom while scrolling requests the
 * next page, and a loading flag blocks a second request while one is running. For the user's own
 * page the last raw response is cached in SharedPreferences and replayed when a request fails.
 * Static fields of WeMeetApplication carry state to and from other screens: item clicks publish
 * the album list as picShowList, and onResume reads two flags to reload or refresh. The camera
 * button opens a dialog for the camera or the gallery, and the resulting file path is forwarded to
 * CropPictureActivity.
 */
package com.pririvex.wemeet.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.adapter.DynamicListAdapter;
import com.pririvex.wemeet.application.WeMeetApplication;
import com.pririvex.wemeet.bitmap.ImageCache.ImageCacheParams;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.model.Albums;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicListActivity extends FragmentActivity implements OnClickListener{
	/**
	 * Static, so it outlives a single activity instance; each onCreate replaces it with a new
	 * fetcher, and the adapter and the full-screen viewer keep the instance they were handed.
	 */
	private static ImageFetcher imageFetcher;
	public static final String TAG = "DynList";
	private static final String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";
	Uri imageUri = Uri.parse(IMAGE_FILE_LOCATION);
	
	private static final int CROP_BIG_PICTURE = 104;
	/**
	 * 从手机相册选择图片的请求码
	 */
	private static final int REQUEST_CODE_PHOTOS_LIST = 31;
	/**
	 * 系统相机拍照的请求码
	 */
	private static final int REQUEST_CODE_CAMERA_LIST = 21;
	/**
	 * Handled in onActivityResult with no action.
	 */
	private static final int REQUEST_CODE_SAVE_PHOTO_LIST = 11;

	/**
	 * 相册数据分页，总页数
	 */
	private int albumAllPages = 0;

	/**
	 * 相册列表数据
	 */
	private LinkedList<Albums> albumList = new LinkedList<Albums>();

	/**
	 * 相册数据分页，当前页数
	 */
	private int albumThisPages = 0;

	/**
	 * 是否正在请求数据中
	 */
	private boolean isInLoadingData;
	
	/**
	 * Opened only on the user's own page (pageType 0); on other pages it stays null, and every use
	 * of it is guarded by pageType == 0.
	 */
	private SharedPreferences logMessage;
	/**
	 * Uuid whose albums are requested: read from preferences on the own page, or from the intent
	 * extra "uuid" otherwise.
	 */
	private String senderId;
	private ListView dynamicListlv;
	private DynamicListAdapter adapter;
	private TextView titleTv;
	/**
	 * 0 means the signed-in user's own page; any other value, including the default -1, is treated
	 * as another user's page.
	 */
	private int pageType;
	/**
	 * Holds the full screen width when the adapter is created; onStart and onResume later
	 * overwrite it with a quarter width for the avatar, which does not affect the value the
	 * adapter already received.
	 */
	private int width ;
	private String nickname;
	private String icon;
	ImageView ivUserLogo;
	private ArrayList<String> images = new ArrayList<String>();
	private Tracker tracker;
	private String uuid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dynamic_list);
		// The memory cache is sized by the 0.25 fraction passed on the next line.
		ImageCacheParams cacheParams = new ImageCacheParams(this, "thumbs");
		cacheParams.setMemCacheSizePercent(0.25f);
		
		imageFetcher = new ImageFetcher(this, 0);
		imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		pageType = getIntent().getIntExtra("page_type", -1);
		
		// initialView must run first because it sets senderId, logMessage and adapter, which
		// initialData and its callbacks use.
		initialView();
		// Passes 0 and leaves the counter at 1; initialData then increments it again when building
		// the request.
		initialData(albumThisPages++);
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		tracker = EasyTracker.getTracker();
		if (pageType == 0) {
			// 我的动态初始化
			tracker.sendView("AndroidV1.1.1/i_show/picture/index");
		}else {
			tracker.sendView("AndroidV1.1.1/date/trending/index");
		}
		
		// The avatar is resized to a square of a quarter of the screen width, e.g. 1080 px wide
		// gives 270 x 270, before the icon is loaded.
		if (icon!= null&&icon.length()>0) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			LayoutParams lp = ivUserLogo.getLayoutParams();
			width = dm.widthPixels/4;
			lp.height = width;
			lp.width = width;
			ivUserLogo.setLayoutParams(lp);
			
			imageFetcher.loadImage(icon, ivUserLogo);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onResume() {
		// Another screen asked for a full reload: paging state and the list are reset and the
		// first page is requested again.
		if (WeMeetApplication.isNeedReloadData) {
			albumAllPages = 0;
			albumThisPages = 0;
			albumList.clear();
			initialData(albumThisPages++);
			WeMeetApplication.isNeedReloadData = false;
		}else if (WeMeetApplication.isNeedNotifiyChanged) {
			// Only a redraw is requested: the adapter gets picShowList, but albumList is not
			// reassigned, so later item clicks still index albumList.
			adapter.setData(WeMeetApplication.picShowList);
			adapter.notifyDataSetChanged();
			WeMeetApplication.isNeedNotifiyChanged = false;
		}
		if (icon!= null&&icon.length()>0) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			LayoutParams lp = ivUserLogo.getLayoutParams();
			width = dm.widthPixels/4;
			lp.height = width;
			lp.width = width;
			ivUserLogo.setLayoutParams(lp);
			
			imageFetcher.loadImage(icon, ivUserLogo);
		}
		super.onResume();
	}


	/**
	 * 初始化数据
	 * @param nowPage
	 */
	private void initialData(int nowPage) {
		try {
			isInLoadingData = true;
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			
			reqEntity.addPart("action", new StringBody("getAllAlbum",Charset.forName("UTF-8")));
			reqEntity.addPart("receiveuuid", new StringBody(senderId,Charset.forName("UTF-8")));
			// Sends the counter after the caller's increment, e.g. the first load from onCreate
			// passes nowPage 0 but sends "1", leaving the counter at 2 until the response
			// overwrites it.
			reqEntity.addPart("albumx", new StringBody(albumThisPages++ + "",Charset.forName("UTF-8")));
			
			AsyncHttpClient client = new AsyncHttpClient();
			String urlStr = "https://open.service.example/apis/user/wemeet";
			client.post(DynamicListActivity.this, urlStr, reqEntity, null, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String Response) {
					if (pageType == 0) {
						// The raw body is cached before parsing, so it is stored even if parsing
						// fails; onFailure replays it.
						logMessage.edit().putString("my_photos", Response).commit();
					}
					Log.v("Contact", "Contact response-->:" + Response);
					if (!TextUtils.isEmpty(Response)) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(Response);
							// The server's page counters replace the local ones, so the next
							// scroll decides from the server's albumThisPages and albumAllPages.
							String albumAllStr = jsonObject.getString("albumAllPages");
							String albumThisStr = jsonObject.getString("albumThisPages");
							albumAllPages = Integer.parseInt(albumAllStr);
							albumThisPages = Integer.parseInt(albumThisStr);

							if (jsonObject.has("albums")) {
								JSONArray jsonArray = jsonObject.getJSONArray("albums");
								if (jsonArray != null && jsonArray.length() > 0) {
									Gson gson = new Gson();
									LinkedList<Albums> tempList = gson.fromJson(jsonArray.toString(),
											new TypeToken<LinkedList<Albums>>() {
											}.getType());
									// New albums are appended, so pages accumulate in albumList
									// in the order responses arrive.
									for (int i = 0; i < tempList.size(); i++) {
										albumList.add(tempList.get(i));
									}
								}else if (jsonArray.length() == 0) {
									// An empty album array replaces the list with a new empty one,
									// dropping pages loaded earlier.
									albumList = new LinkedList<Albums>();
								}
							}
							if (pageType == 0 && jsonObject.has("lastFourAlbums")) {
								// On the own page the "lastFourAlbums" string is kept under the
								// preference key "album".
								logMessage.edit().putString("album", jsonObject.getString("lastFourAlbums")).commit();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Runs even after a JSONException, so the adapter always shows the current
					// list and the loading flag is always released.
					adapter.setData(albumList);
					adapter.notifyDataSetChanged();
					
					isInLoadingData = false;
				}

				@Override
				public void onFailure(Throwable arg0) {
					super.onFailure(arg0);
					arg0.printStackTrace();
					
					// The failed page is asked for again on the next scroll. Only the user's own page
					// has a cached response to fall back on; for every page the loading flag is
					// released, so scrolling can request a page again.
					albumThisPages = nowPage;
					if (pageType == 0) {
						// The cached body is parsed the same way as in onSuccess: its albums are
						// appended to albumList again and its page counters replace the nowPage
						// value restored above.
						String Response = logMessage.getString("my_photos", "");
						if (!TextUtils.isEmpty(Response)) {
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(Response);
								String albumAllStr = jsonObject.getString("albumAllPages");
								String albumThisStr = jsonObject.getString("albumThisPages");
								albumAllPages = Integer.parseInt(albumAllStr);
								albumThisPages = Integer.parseInt(albumThisStr);

								if (jsonObject.has("albums")) {
									JSONArray jsonArray = jsonObject.getJSONArray("albums");
									if (jsonArray != null && jsonArray.length() > 0) {
										Gson gson = new Gson();
										LinkedList<Albums> tempList = gson.fromJson(jsonArray.toString(),
												new TypeToken<LinkedList<Albums>>() {
												}.getType());
										for (int i = 0; i < tempList.size(); i++) {
											albumList.add(tempList.get(i));
										}
									}else if (jsonArray.length() == 0) {
										albumList = new LinkedList<Albums>();
									}
								}
								if (pageType == 0 && jsonObject.has("lastFourAlbums")) {
									logMessage.edit().putString("album", jsonObject.getString("lastFourAlbums")).commit();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// Only the own page redraws here; on other pages the list is left as it
						// was shown.
						adapter.setData(albumList);
						adapter.notifyDataSetChanged();
					}
					isInLoadingData = false;
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void initialView() {
		Button backBtn = (Button)findViewById(R.id.btn_header_left);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		titleTv = (TextView)findViewById(R.id.tv_header_title);
		
		dynamicListlv = (ListView)findViewById(R.id.lv_dynamic_list);
		View mHeaderView = LayoutInflater.from(this).inflate(R.layout.dynamic_list_header, null);
		// The header is added before setAdapter, which older ListView versions require; it
		// occupies position 0 in every callback.
		dynamicListlv.addHeaderView(mHeaderView);
		adapter = new DynamicListAdapter(this,width);
		adapter.setImageFetcher(imageFetcher);
		dynamicListlv.setAdapter(adapter);
		dynamicListlv.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

					int lastVisibleIndex = view.getLastVisiblePosition();
					// The count includes the header, e.g. header plus 10 albums gives 11, so the
					// check fires when position 10 is the last visible row.
					int totalItemCount = view.getCount();

					// 滑到底部且还有未加载的页时加载下一页
					if (lastVisibleIndex == totalItemCount - 1 && !isInLoadingData) {
						// Example: after a response with albumThisPages 1 and albumAllPages 3, the
						// call passes 1, sends "2" and leaves the counter at 3 until the reply
						// arrives.
						if (albumThisPages < albumAllPages) {
							initialData(albumThisPages++);
						} else {
							return;
						}
					}

				}

			}
			
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
				
			}
		});
		
		dynamicListlv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				if (position != 0) {
					// Position 0 is the header view added in initialView, so list row n maps to
					// albumList index n - 1; the same offset is sent as "album_id".
					Albums albums = albumList.get(position - 1);
					if (pageType == 0) {
						tracker.sendEvent("AndroidV1.1.1/i_show/picture/"
								+ albums.getAlbumid(), "i_show_picture"
								+ albums.getAlbumid(), "i_show_picture"
								+ albums.getAlbumid(), null);
					} else {
						tracker.sendEvent("AndroidV1.1.1/date/trending/"
								+ albums.getAlbumid(), "date_trending"
								+ albums.getAlbumid(), "date_trending"
								+ albums.getAlbumid(), null);
					}
					Intent intent = new Intent(DynamicListActivity.this,ImageHorizontalList02Activity.class);
					boolean isNeedDelete;
					// Only the own page's viewer is told that pictures may be deleted.
					if (pageType == 0) {
						isNeedDelete = true;
					}else {
						isNeedDelete = false;
					}
					intent.putExtra("need_delete", isNeedDelete);
					intent.putExtra("album_id", position - 1);
					// The viewer receives the same list object, not a copy, so changes it makes to
					// picShowList are seen in albumList until albumList is replaced.
					WeMeetApplication.picShowList = albumList;
					startActivity(intent);
				}
			}
		});
		
		ivUserLogo = (ImageView)mHeaderView.findViewById(R.id.iv_dynamic_header_logo);
		ivUserLogo.setOnClickListener(this);
		
		ImageView ivCamera = (ImageView)mHeaderView.findViewById(R.id.iv_dynamic_header_camera);
		ivCamera.setOnClickListener(this);
		if (pageType == 0) {
			ivCamera.setVisibility(View.VISIBLE);
			// The own page takes its uuid from the "logmessage" preferences under "myuuid";
			// without it senderId is null.
			logMessage = getSharedPreferences("logmessage", MODE_PRIVATE);
			senderId = logMessage.getString("myuuid", null);
			
			icon = getIntent().getStringExtra("icon");
			
			imageFetcher.loadImage(icon, ivUserLogo);
			titleTv.setText("我的动态");
		}else {
			
			ivCamera.setVisibility(View.GONE);
			
			// Any non-zero page type reads the uuid, icon and nickname from the intent and hides
			// the camera button.
			senderId = getIntent().getStringExtra("uuid");
			icon = getIntent().getStringExtra("icon");
			nickname = getIntent().getStringExtra("nickname");
			titleTv.setText(nickname);
			
			imageFetcher.loadImage(icon, ivUserLogo);
		}
		
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_dynamic_header_logo:
			// 点击头像
			if (pageType == 0) {
				tracker.sendEvent("AndroidV1.1.1/i_show/picture/photo",
						"i_show_picture_photo", "i_show_picture_photo", null);
			} else {
				tracker.sendEvent("AndroidV1.1.1/date/trending/"
						+ senderId, "date_trending_" + senderId,
						"date_trending_" + senderId, null);
			}
			// The full-screen viewer is opened only when an icon URL exists; the fetcher is passed
			// through the application's static field.
			if (icon != null && icon.length()>0) {
				Intent intent = new Intent(DynamicListActivity.this,FullScreenImageActivity.class);
				intent.putExtra("image_url", icon);
				WeMeetApplication.mImageFetcher = imageFetcher;
				startActivity(intent);
				overridePendingTransition(R.anim.left_in, R.anim.left_out);
			}
			break;
		case R.id.iv_dynamic_header_camera:
			// 点击相机
			if (pageType == 0) {
				tracker.sendEvent("AndroidV1.1.1/i_show/picture/photoing/index",
						"i_show_picture_photoing_index",
						"i_show_picture_photoing_index", null);
			}

			// The camera button is visible only on the own page, so the dialog can only be reached
			// from there.
			ShowSelectDialog();
			break;
		case R.id.btn_header_left:
			if (pageType == 0) {
				tracker.sendEvent("AndroidV1.1.1/i_show/picture/back",
						"i_show_picture_back", "i_show_picture_back", null);
			} else {
				tracker.sendEvent("AndroidV1.1.1/date/trending/back",
						"date_trending_back", "date_trending_back", null);
			}

			finish();
			// The slide animation is set right after finish so that it applies to leaving this
			// screen.
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * GoToSystemCamera and the camera branch of onActivityResult build the same path from these
	 * two constants, so changing one changes where both write and read.
	 */
	private static final String localTempImgDir = "/tempimages/";
	private static final String localTempImgFileName = "image.jpg";
	private static final int CAMERA_CODE = 102;
	private static final int IMAGE_SIZE = 300;
	private static final int PHOTOS_CODE = 105;
	
	/**
	 * 从系统相机获取图片
	 */
	public void GoToSystemCamera() {
		// The camera writes to external storage, so nothing is launched unless it is mounted;
		// otherwise a toast reports that no SD card was found.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){

			try {
				File dir = new File(Environment.getExternalStorageDirectory() + localTempImgDir);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File jpgDir = new File(Environment.getExternalStorageDirectory() + localTempImgDir+localTempImgFileName);
				// The old capture is deleted so that the file read back after the camera returns
				// is the new photo.
				if (jpgDir.exists()) {
					jpgDir.delete();
				}
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File file = new File(dir ,localTempImgFileName);
				Uri uri = Uri.fromFile(file);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri); // 设置拍照保存地址
				// The result comes back in onActivityResult with REQUEST_CODE_CAMERA_LIST; the
				// photo is in the file, not in the result intent.
				startActivityForResult(intent, REQUEST_CODE_CAMERA_LIST);
				
			} catch (android.content.ActivityNotFoundException e) {
				Toast.makeText(DynamicListActivity.this, "未找到目录dir", Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(DynamicListActivity.this,"未找到SD卡", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Offers camera, gallery or cancel; the cancel handler is empty because pressing any dialog
	 * button already dismisses it.
	 */
	private void ShowSelectDialog() {

		AlertDialog.Builder build = new AlertDialog.Builder(this);

		build.setMessage("选择图片源");
		build.setPositiveButton("拍照", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				GoToSystemCamera();
			}
		});

		build.setNeutralButton("手机相册", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// The gallery result arrives under REQUEST_CODE_PHOTOS_LIST and is turned into a
				// file path by handleData.
				Intent intent = new Intent();
				/* 开启Pictures画面Type设定为image */
				intent.setType("image/*");
				/* 使用Intent.ACTION_GET_CONTENT这个Action */
				intent.setAction(Intent.ACTION_GET_CONTENT);
				/* 取得相片后返回本画面 */
				startActivityForResult(intent, REQUEST_CODE_PHOTOS_LIST);
			}
		});

		build.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		AlertDialog selectphoto = build.create();
		selectphoto.show();
	}

	/**
	 * Returns null when no intent came back, an empty string when the URI could not be resolved to
	 * a jpg/png path, or the file path otherwise.
	 */
	private String handleData(Intent data){
		String image_file_path = null;
		if (data == null) {
			Log.v(TAG, "data is null.");
		} else {
			Uri uri = data.getData();
			String string = uri.toString();
			image_file_path = "";
			// content URIs are resolved through the content resolver, and the data column of the
			// first row is taken as the file path.
			if(string.contains("content")){
				Log.v(TAG, "系统相册过来的  "+data.getData());
				Uri uriTemp = Uri.parse(data.getData().toString());
				Cursor cursor = getContentResolver().query(uriTemp,
						new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						image_file_path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
					}
					cursor.close();
				}
			}else if (string.contains("file")) {
				if(string.endsWith("jpg")||string.endsWith("JPG")||string.endsWith("PNG")||string.endsWith("png")){
					Log.v(TAG, "非系统相册过来的  "+data.getData());
					int index = string.indexOf("///");
					image_file_path = string.substring(index+2);
				}
				
				
			}

			Log.v(TAG, "图片地址是==" + image_file_path);
			
			// An empty result means either a file URI with another extension or a content query
			// that gave no row; the user is told to pick png or jpg.
			if ("".equals(image_file_path)) {
				Toast.makeText(this, "请选择png或jpg格式的图片", Toast.LENGTH_SHORT).show();
			}

		}
		return image_file_path;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored for every request code.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_SAVE_PHOTO_LIST:
				
				break;
			case REQUEST_CODE_CAMERA_LIST:
				
				// The captured photo is read back from the fixed temp path that GoToSystemCamera
				// passed as EXTRA_OUTPUT.
				File file = new File(Environment.getExternalStorageDirectory() + localTempImgDir + localTempImgFileName);
				String imagePath = file.getAbsolutePath();
				Intent intent = new Intent(this, CropPictureActivity.class);
				intent.putExtra("headPath", imagePath);
				// The "come" value equals TAG, which identifies this screen to the crop activity.
				intent.putExtra("come", "DynList");
				startActivity(intent);
				break;
			case REQUEST_CODE_PHOTOS_LIST:
				// The path is forwarded even when handleData returned null or an empty string.
				String path = handleData(data);
				Intent intent01 = new Intent(this, CropPictureActivity.class);
				intent01.putExtra("headPath", path);
				intent01.putExtra("come", "DynList");
				startActivity(intent01);
				break;

			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private Bitmap bitmap;
	/**
	 * Returns null when the URI cannot be opened; BitmapFactory also returns null for data it
	 * cannot decode.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}
	
	/**
	 * Asks the system crop activity for a square (1:1) crop scaled to outputX by outputY,
	 * delivered under the given request code.
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY,
			int requestCode) {  
	    Intent intent = new Intent("com.android.camera.action.CROP");  
	    intent.setDataAndType(uri, "image/*");  
	    intent.putExtra("crop", "true");  
	    intent.putExtra("aspectX", 1);// 输出是X方向的比例  
	    intent.putExtra("aspectY", 1);  
	    intent.putExtra("outputX", outputX);// 输出宽度  
	    intent.putExtra("outputY", outputY);  
	    intent.putExtra("scale", true);  
	    // The cropped JPEG is written back to the same URI it was read from.
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);  
	    // With return-data false the result intent carries no bitmap; the caller must read the
	    // image from the URI.
	    intent.putExtra("return-data", false);  
	    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());  
	    intent.putExtra("noFaceDetection", true); // no face detection  
	    startActivityForResult(intent, requestCode);  
	}
	
		
}
