/*
 * Lets the user compose a post of up to four pictures plus optional text and upload it as one
 * multipart request. Pictures live in the static bitmaps list. Entries come from the
 * application-wide bitmap handed over in onCreate, or from the camera or gallery after a round
 * trip through CropPictureActivity, which returns JPEG bytes. onResume redraws the four thumbnail
 * slots and the add button from the list's size, so every change shows once the activity resumes.
 * Publishing needs at least one picture and an active network. A server code of "100" clears the
 * list and closes the screen.
 */
package com.pririvex.wemeet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.application.WeMeetApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicReleaseActivity extends Activity implements View.OnClickListener {
    public static final String TAG = "DynRelAct";

    private final static String IMAGE_FILE_LOCATION   = "file:///sdcard/temp.jpg";// 用于保存拍照图片的uri

    Uri                        imageUri               = Uri.parse(IMAGE_FILE_LOCATION);

    private ImageView          showImage00, showImage01, showImage02, showImage03,
                               ivAddMorePhoto;
    private EditText           inputContentEt;
    private SharedPreferences  logMessage;

    private Tracker            tracker;

    private static final int   CROP_BIG_PICTURE       = 104;              // 剪切拍照
    private static final int   CAMERA_CODE            = 102;              // 相机
    private static final int   PHOTOS_CODE            = 105;              // 图库

    /**
     * Request codes for the three result round trips handled in onActivityResult: the crop
     * screen's result, the camera, and the gallery picker.
     */
    private static final int   REQUEST_CODE_SAVE_PHOTO_REL   = 31;
    private static final int   REQUEST_CODE_CAMERA_REL       = 32;
    private static final int   REQUEST_CODE_PHOTOS_REL       = 33;

    private static int         screenWidth            = 480;
    /**
     * Directory under external storage where the camera writes its full-size shot, together with
     * localTempImgFileName; GoToSystemCamera and the camera branch of onActivityResult must build
     * the same path.
     */
    private static final String localTempImgDir       = "/examplecorp/";
    private static final String localTempImgFileName  = "image.jpg";

    /**
     * Static, so the list outlives any one activity instance and is reachable without a reference
     * to it; every path that closes the screen for good clears it, otherwise old pictures would
     * reappear on the next visit.
     */
    public static ArrayList<Bitmap> bitmaps             = new ArrayList<Bitmap>();

    /**
     * Set when an upload is queued and reset by either network callback; while true, further taps
     * on publish do nothing.
     */
    private boolean            isInSendingDynamic     = false;
    /**
     * Side length in pixels of each square thumbnail, set in initialView to a fifth of the screen
     * width.
     */
    private int                width;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_release);

        // Private preferences read later for the stored user id that goes into the upload.
        logMessage = this.getSharedPreferences("logmessage", Context.MODE_PRIVATE);
        // A picture left in the application object by the previous screen becomes the first entry
        // of the list.
        if (WeMeetApplication.bitmap != null) {
            bitmaps.add(WeMeetApplication.bitmap);
        }
        initialView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts the analytics session here so that tracker is set before any click handler uses
        // it to send events.
        EasyTracker.getInstance().activityStart(this);
        tracker = EasyTracker.getTracker();
        tracker.sendView("AndroidV1.1.1/i_show/picture/print/index");
    }

    @Override
    protected void onDestroy() {
        // Only a screen closed for good gives up the handed-over bitmap; a rebuilt one still shows it.
        if (isFinishing() && WeMeetApplication.bitmap != null) {
            WeMeetApplication.bitmap.recycle();
        }
        // Cleared even when the activity is only being rebuilt: the static list already holds this
        // bitmap, so the new instance's onCreate does not append it a second time.
        WeMeetApplication.bitmap = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onResume() {
        // Slots are shown left to right as many as there are pictures, and the add button hides
        // once all four are filled, which keeps the list from growing past four through this
        // screen; for example three pictures show slots 0 to 2 and the add button. A size above
        // four matches no branch and leaves the views as they were.
        if (bitmaps.size() == 0) {
            showImage00.setVisibility(View.GONE);
            showImage01.setVisibility(View.GONE);
            showImage02.setVisibility(View.GONE);
            showImage03.setVisibility(View.GONE);
            ivAddMorePhoto.setVisibility(View.VISIBLE);
        } else if (bitmaps.size() == 1) {
            showImage00.setVisibility(View.VISIBLE);
            showImage01.setVisibility(View.GONE);
            showImage02.setVisibility(View.GONE);
            showImage03.setVisibility(View.GONE);
            ivAddMorePhoto.setVisibility(View.VISIBLE);

            showImage00.setImageBitmap(bitmaps.get(0));

        } else if (bitmaps.size() == 2) {
            showImage00.setVisibility(View.VISIBLE);
            showImage01.setVisibility(View.VISIBLE);
            showImage02.setVisibility(View.GONE);
            showImage03.setVisibility(View.GONE);
            ivAddMorePhoto.setVisibility(View.VISIBLE);

            showImage00.setImageBitmap(bitmaps.get(0));
            showImage01.setImageBitmap(bitmaps.get(1));
        } else if (bitmaps.size() == 3) {
            showImage00.setVisibility(View.VISIBLE);
            showImage01.setVisibility(View.VISIBLE);
            showImage02.setVisibility(View.VISIBLE);
            showImage03.setVisibility(View.GONE);
            ivAddMorePhoto.setVisibility(View.VISIBLE);

            showImage00.setImageBitmap(bitmaps.get(0));
            showImage01.setImageBitmap(bitmaps.get(1));
            showImage02.setImageBitmap(bitmaps.get(2));
        } else if (bitmaps.size() == 4) {
            showImage00.setVisibility(View.VISIBLE);
            showImage01.setVisibility(View.VISIBLE);
            showImage02.setVisibility(View.VISIBLE);
            showImage03.setVisibility(View.VISIBLE);
            ivAddMorePhoto.setVisibility(View.GONE);

            showImage00.setImageBitmap(bitmaps.get(0));
            showImage01.setImageBitmap(bitmaps.get(1));
            showImage02.setImageBitmap(bitmaps.get(2));
            showImage03.setImageBitmap(bitmaps.get(3));
        }
        // onActivityResult runs before onResume, so a picture just appended from the crop screen
        // is already in the list when this redraw happens.
        super.onResume();
    }

    /**
     * 功能描述:初始化界面
     */
    private void initialView() {
        // Both header buttons route to onClick, which tells them apart by view id.
        Button backBtn = (Button) findViewById(R.id.btn_header_left);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);

        TextView titleTv = (TextView) findViewById(R.id.tv_header_title);
        titleTv.setText("发布动态");

        Button releaseBtn = (Button) findViewById(R.id.btn_header_right);
        releaseBtn.setVisibility(View.VISIBLE);
        releaseBtn.setText("发布");
        releaseBtn.setOnClickListener(this);

        showImage00 = (ImageView) findViewById(R.id.iv_dynamic_release_icon00);
        showImage01 = (ImageView) findViewById(R.id.iv_dynamic_release_icon01);
        showImage02 = (ImageView) findViewById(R.id.iv_dynamic_release_icon02);
        showImage03 = (ImageView) findViewById(R.id.iv_dynamic_release_icon03);

        showImage00.setOnClickListener(this);
        showImage01.setOnClickListener(this);
        showImage02.setOnClickListener(this);
        showImage03.setOnClickListener(this);

        ivAddMorePhoto = (ImageView) findViewById(R.id.iv_dynamic_release_add);
        ivAddMorePhoto.setOnClickListener(this);

        inputContentEt = (EditText) findViewById(R.id.et_dynamic_release_input);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams lp = showImage00.getLayoutParams();
        // For example a 1080-pixel-wide screen gives 216-pixel squares, so five of them span the
        // full width.
        width = dm.widthPixels / 5;
        lp.height = width;
        lp.width = width;
        // One LayoutParams object is shared by all five views, so they all take the same size.
        showImage00.setLayoutParams(lp);
        showImage01.setLayoutParams(lp);
        showImage02.setLayoutParams(lp);
        showImage03.setLayoutParams(lp);
        ivAddMorePhoto.setLayoutParams(lp);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();

        switch (v.getId()) {
        case R.id.iv_dynamic_release_icon00:// 查看大图
            // Each thumbnail opens the large-image viewer with its slot position, 0 to 3, as the
            // extra "id".
            intent = new Intent(DynamicReleaseActivity.this, ImageHorizontalListActivity.class);
            intent.putExtra("id", 0);
            startActivity(intent);
            break;
        case R.id.iv_dynamic_release_icon01:// 查大图
            intent = new Intent(DynamicReleaseActivity.this, ImageHorizontalListActivity.class);
            intent.putExtra("id", 1);
            startActivity(intent);
            break;
        case R.id.iv_dynamic_release_icon02:// 大图
            intent = new Intent(DynamicReleaseActivity.this, ImageHorizontalListActivity.class);
            intent.putExtra("id", 2);
            startActivity(intent);
            break;
        case R.id.iv_dynamic_release_icon03:// 大图
            intent = new Intent(DynamicReleaseActivity.this, ImageHorizontalListActivity.class);
            intent.putExtra("id", 3);
            startActivity(intent);
            break;
        case R.id.iv_dynamic_release_add:// 添加图片
            ShowSelectDialog();
            break;
        case R.id.btn_header_left:// 返回
            tracker.sendEvent("AndroidV1.1.1/i_show/picture/print/back", "i_show_picture_print_back",
                    "i_show_picture_print_back", null);
            // Nothing to lose means no text after trimming and no pictures, so the screen closes
            // at once; otherwise the user confirms first. The same test is in onKeyDown so the
            // hardware back key behaves the same.
            if (inputContentEt.getText().toString().trim().length() <= 0 && bitmaps.size() <= 0) {
                bitmaps.clear();
                finish();
            } else {
                backDialog();
            }
            // Applies the slide animation whether the screen closed or only the dialog opened.
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
            break;
        case R.id.btn_header_right:// 发布动态
            Log.v(TAG, "Right button publish");
            String inputContentString = inputContentEt.getText().toString().trim();
            // Checks run in this order: pictures are required, then a network; the text may be
            // empty.
            if (bitmaps.size() == 0) {
                Toast.makeText(this, "请添加图片", Toast.LENGTH_LONG).show();
            } else if (!getNetWorkStatus()) {
                Toast.makeText(this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
            } else {
                tracker.sendEvent("AndroidV1.1.1/i_show/picture/print/save", "i_show_picture_print_save",
                        "i_show_picture_print_save", null);
                if (!isInSendingDynamic) { // 防止短时间内重复提交
                    isInSendingDynamic = true;
                    // The flag is set before the request is built so a second tap during the
                    // upload is ignored.
                    startModifyPicsIntent(inputContentString);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * 
     * 功能描述:重写返回键事件，只需保持和返回按钮的一致性。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // A repeat count of 0 means only the first press counts, so holding the key does not open
        // a stack of dialogs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (inputContentEt.getText().toString().trim().length() <= 0 && bitmaps.size() <= 0) {
                bitmaps.clear();
                finish();
            } else {
                backDialog();
            }
            ret = true;
        } else {
            // Keys other than back are reported as not handled by this activity.
            ret = false;
        }
        return ret;
    }

    // 返回判断,
    protected void backDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("您确定要放弃上传图片？");
        builder.setTitle("提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming drops the chosen pictures before closing so they do not carry over to
                // the next post through the static list.
                bitmaps.clear();
                finish();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 
     * 方法名：startModifyPicsIntent [描    述]：请求网络 json
     */
    private int startModifyPicsIntent(String mStr) {

        try {

            // Browser-compatible mode is used for the form that carries the text fields and the
            // picture files.
            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            reqEntity.addPart("action", new StringBody("editAlbum", Charset.forName("UTF-8")));
            // The text and uuid parts are omitted entirely when empty rather than sent as empty
            // values.
            if (mStr.length() > 0) {
                reqEntity.addPart("albumcontent", new StringBody(mStr, Charset.forName("UTF-8")));
            }
            String myuuid = logMessage.getString("myuuid", "");
            if (myuuid.length() > 0) {
                reqEntity.addPart("uuid", new StringBody(myuuid, Charset.forName("UTF-8")));
            }
            ByteArrayOutputStream bos;

            // Pictures become parts album1 to album4 numbered from the list index plus one, with
            // file names 0hello.jpg, 1hello.jpg and so on. A null entry is skipped and leaves a
            // gap; for example a null at index 1 sends album1 and album3 only.
            for (int i = 0; i < bitmaps.size(); i++) {
                Bitmap mybitmap = bitmaps.get(i);
                if (mybitmap != null) {
                    bos = new ByteArrayOutputStream();
                    // Each bitmap is re-encoded as JPEG at quality 85 into memory, and the bytes
                    // are sent without touching storage.
                    mybitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
                    byte[] data = bos.toByteArray();
                    ByteArrayBody bab = new ByteArrayBody(data, i + "hello.jpg");

                    reqEntity.addPart("album" + (i + 1), bab);
                }
            }

            AsyncHttpClient client = new AsyncHttpClient();
            // The request is queued and runs in the background; this method returns before any
            // reply arrives, and the outcome is handled only in the two callbacks below.
            client.post(DynamicReleaseActivity.this, "https://open.examplecorp.example/apis/user/wemeet", reqEntity, null,
                    new AsyncHttpResponseHandler() {
                            @Override
                            public void onFailure(Throwable arg0) {
                                // Resets the guard so the user can tap publish again after a
                                // network failure.
                                isInSendingDynamic = false;
                                super.onFailure(arg0);
                            }

                            @Override
                            public void onSuccess(String response) {
                                Log.v(TAG, "response-->:" + response);
                                // Any answer clears the flag, so publish can be tapped again.
                                isInSendingDynamic = false;
                                // An empty reply produces no message, and the pictures stay so the
                                // user can retry.
                                if (!TextUtils.isEmpty(response)) {

                                    String code;
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        code = jsonObject.getString("code");
                                        // "100" is the success code; success also sets the
                                        // application flag asking other screens to reload their
                                        // data, then clears the static list and closes.
                                        if (code.equals("100")) {
                                            WeMeetApplication.isNeedReloadData = true;
                                            Toast
                                                    .makeText(DynamicReleaseActivity.this, "动态发布成功", Toast.LENGTH_SHORT)
                                                    .show();
                                           
                                            bitmaps.clear();
                                            finish();
                                        } else {
                                            Toast.makeText(DynamicReleaseActivity.this, "动态发布失败",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        // A reply that is not valid JSON, or lacks "code", is only
                                        // logged and the user sees no message.
                                        e.printStackTrace();
                                    }
                                }
                            }

                        });
            // 1 means the request was queued; 0 means building it threw, for example while
            // compressing or adding a part.
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 
     * 功能描述:系统相机
     */
    public void GoToSystemCamera() {
        //先验证手机是否有sdcard
        String status = Environment.getExternalStorageState();
        // The camera writes to external storage, so nothing is launched unless it is mounted.
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            try {
                File dir = new File(Environment.getExternalStorageDirectory() + localTempImgDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                //拍照前先删除上一次生成的临时照片
                File jpgDir = new File(Environment.getExternalStorageDirectory() + localTempImgDir + localTempImgFileName);
                // Removing the previous shot first ensures the file read back after the camera
                // returns comes from this capture.
                if(jpgDir.exists()){
                    jpgDir.delete();
                }
                
                // EXTRA_OUTPUT makes the camera write the full image to the fixed file instead of
                // returning a thumbnail; onActivityResult rebuilds the same path to find it.
                Intent it = new Intent("android.media.action.IMAGE_CAPTURE");
                File file = new File(dir, localTempImgFileName);
                Uri u = Uri.fromFile(file);
                it.putExtra(MediaStore.EXTRA_OUTPUT, u);
                startActivityForResult(it, REQUEST_CODE_CAMERA_REL);

            } catch (ActivityNotFoundException e) {
                // Reached when no installed app handles the capture action.
                Toast.makeText(this, "未找到目录dir", Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, "未找到SD卡", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * 
     * 功能描述:上传图片
     */
    private void ShowSelectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("选择图片源");
        builder.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                GoToSystemCamera();
            }
        });

        builder.setNeutralButton("手机相册", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Any app that can return an image may answer; its Intent is turned into a file
                // path by handleData.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, REQUEST_CODE_PHOTOS_REL);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        });
        builder.create().show();

    }

    /**
     * 处理链接
     * 
     * @param data
     * @return
     */
    private String handleData(Intent data) {
        // Returns null when the picker sent no Intent, an empty string when no usable path was
        // found, and otherwise the file path.
        String imageFilePath = null;
        if (data == null) {
            Log.v(TAG, "data is null.");
        } else {
            // A content URI is resolved through the media store, while a file URI already carries
            // the path in its text.
            String dataToString = data.getData().toString();
            imageFilePath = "";
            if (dataToString.contains("content")) {
                Log.v(TAG, "系统相册过来的  " + data.getData());
                Uri uriTemp = Uri.parse(data.getData().toString());
                Cursor cursor = getContentResolver().query(uriTemp,
                        new String[] { MediaStore.Images.Media.DATA }, null, null, null);
                if (cursor != null) {
                    // The path is read from the data column of the first row.
                    if (cursor.moveToFirst()) {
                        imageFilePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    }
                    cursor.close();
                }
            } else if (dataToString.contains("file")) {
                // Only names ending in jpg or png, in lower or upper case, are accepted; any other
                // file leaves the path empty and triggers the format message below.
                if (dataToString.endsWith("jpg") || dataToString.endsWith("JPG")
                        || dataToString.endsWith("PNG") || dataToString.endsWith("png")) {
                    Log.v(TAG, "非系统相册过来的  " + data.getData());
                    int start = dataToString.indexOf("///");
                    imageFilePath = dataToString.substring(start + 2);
                }
            }
            Log.v(TAG, "图片地址是==" + imageFilePath);
            // The format message is shown only for the empty-string case, not when the Intent
            // itself was null.
            if ("".equals(imageFilePath)) {
                Toast.makeText(this, "请选择png或jpg格式的图片", Toast.LENGTH_SHORT).show();
            }
        }
        return imageFilePath;
    }

    /**
     * 剪切后的回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // Camera and gallery results are both sent on to the crop screen with the original path;
        // only the crop screen's result, returned under REQUEST_CODE_SAVE_PHOTO_REL, adds a
        // picture to the list. Cancelled results are ignored.
        Intent intent;
        String path;
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CODE_SAVE_PHOTO_REL: { //剪切后返回回来
                // The cropped image arrives as encoded bytes under the extra "bitmap".
                byte[] bmpByte = data.getByteArrayExtra("bitmap");
                if (bmpByte != null) {
                    try {
                        // Decoding is wrapped in a catch of Throwable, so a failure such as
                        // running out of memory is logged and no picture is added.
                        Bitmap headBitmap = BitmapFactory.decodeByteArray(bmpByte, 0,
                                bmpByte.length);
                        bitmaps.add(headBitmap);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                break;
            }

            case REQUEST_CODE_CAMERA_REL: //启动手机相机得到返回
                // The camera returns no data here; the image is the fixed file that
                // GoToSystemCamera asked it to write.
                File file = new File(Environment.getExternalStorageDirectory() + localTempImgDir + localTempImgFileName);
                String imagePath = file.getAbsolutePath();

                intent = new Intent(DynamicReleaseActivity.this, CropPictureActivity.class);
                intent.putExtra("headPath", imagePath); // 原始图片路径，不一定就存在
                intent.putExtra("come", "DynRelAct");
                startActivityForResult(intent, REQUEST_CODE_SAVE_PHOTO_REL); // 启动截图activity
                break;
            case REQUEST_CODE_PHOTOS_REL: // 从手机相册中得到图片
                // Whatever handleData returns, null or empty included, is passed on unchanged as
                // "headPath".
                path = handleData(data);// 得到原始图片路径
                intent = new Intent(DynamicReleaseActivity.this, CropPictureActivity.class);
                intent.putExtra("headPath", path); // 原始图片路径，不一定就存在
                intent.putExtra("come", "DynRelAct");
                startActivityForResult(intent, REQUEST_CODE_SAVE_PHOTO_REL); // 启动截图activity
                break;
            default:
                break;
            }
        }
        // Passed to the superclass for every result, including cancelled ones and codes this
        // screen does not use.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private Bitmap decodeUriAsBitmap(Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, requestCode);
    }

    /**
     * 
     * 功能描述:判断网络状况
     * 
     * @return true：网络连接 false:网络未连接
     */
    private boolean getNetWorkStatus() {
        // Defaults to false, so no active network counts as offline.
        boolean netSataus = false;
        ConnectivityManager cwjManager = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        cwjManager.getActiveNetworkInfo();
        // Connected means an active network exists and reports itself available.
        if (cwjManager.getActiveNetworkInfo() != null) {
            netSataus = cwjManager.getActiveNetworkInfo().isAvailable();
        }
        return netSataus;
    }

}
