/*
 * Shows one shop's discount detail for the shop_id passed in the launching Intent. initialView
 * wires the views and reads the id, then initialData fetches the shop JSON asynchronously and
 * fills the name, picture, HTML description, vendor, address and phone. The parsed Shop is kept in
 * the shop field, which stays null until a successful response arrives; the picture and address
 * click handlers rely on it, while the phone dialog reads the number back from its TextView. Taps
 * open the picture gallery, the route map, a call confirmation dialog, or close the screen.
 */
package com.pririvex.wemeet.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.bitmap.ImageCache;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.model.Shop;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopDetailActivity extends FragmentActivity implements View.OnClickListener {

    private String shopId;
    private String longitude;
    private String latitude;
    private ImageFetcher imageFetcher;

    private TextView shopNameTv;
    private ImageView shopIv;
    private WebView shopDetailWv;
    private LinkedList<Shop> shopDetailList = new LinkedList<Shop>();

    private TextView tvVendorName;
    private TextView tvShowAddress;
    private TextView tvShowPhone;
    private String images;
    private ImageView shopAddressIV;
    private RelativeLayout rlShopAddress;
    private Shop shop;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shop_detail);

        // initialView must run first, because initialData builds its URL from shopId and its
        // callback writes into the views that initialView looks up.
        initialView();
        initialData();

    }

    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so the analytics library can measure how long the
        // screen is visible.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    public void initialView() {

        // The image cache uses the "thumbs" name and may take a quarter of the app's memory for
        // its in-memory layer; it is attached through the support fragment manager, which is why
        // this screen extends FragmentActivity.
        final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "thumbs");
        cacheParams.setMemCacheSizePercent(0.25f);

        imageFetcher = new ImageFetcher(this, 0);
        imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);

        // The caller must supply this extra; it is concatenated directly into the request URL in
        // initialData.
        shopId = getIntent().getStringExtra("shop_id");

        Button backBtn = (Button) findViewById(R.id.btn_header_left);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);

        TextView titleTv = (TextView) findViewById(R.id.tv_header_title);
        titleTv.setText("优惠信息");

        shopNameTv = (TextView) findViewById(R.id.tv_shop_discount_name);
        shopIv = (ImageView) findViewById(R.id.iv_shop_pic);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams lp;

        // 4:3 picture spanning the screen width
        lp = shopIv.getLayoutParams();
        // For example a 1080 px wide screen gives a 1080 x 810 picture.
        lp.height = (int) (dm.widthPixels * 0.75);
        lp.width = dm.widthPixels;
        shopIv.setLayoutParams(lp);
     
        shopIv.setOnClickListener(this);

        shopDetailWv = (WebView) findViewById(R.id.wv_shop_detail);

        shopDetailWv.setVisibility(View.VISIBLE);
        shopDetailWv.setFocusable(false);
        // Scripts inside the server-supplied HTML description can run only with this enabled.
        shopDetailWv.getSettings().setJavaScriptEnabled(true);
        shopDetailWv.setHorizontalScrollBarEnabled(false);
        shopDetailWv.getSettings().setDefaultTextEncodingName("utf-8");
        // Installing any WebViewClient keeps link navigation inside this WebView instead of
        // handing it to a browser; the overrides themselves only call through to the defaults.
        shopDetailWv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        tvVendorName = (TextView) findViewById(R.id.tv_vendor_name);
        tvShowAddress = (TextView) findViewById(R.id.tv_shop_detail_address);
        tvShowPhone = (TextView) findViewById(R.id.tv_shop_detail_phone);

        RelativeLayout rlShopPhone = (RelativeLayout) findViewById(R.id.rl_shop_detail_phone);
        rlShopPhone.setOnClickListener(this);

        shopAddressIV = (ImageView) findViewById(R.id.tv_shop_detail_icon);
        rlShopAddress = (RelativeLayout) findViewById(R.id.rl_shop_detail_address);
        rlShopAddress.setOnClickListener(this);

    }

    public void initialData() {

        final AsyncHttpClient client = new AsyncHttpClient();

        String urlStr = "https://api.example/apis/Coupon/view?shopid=" + shopId + "&version=" + "new";
        // The handler is created on the UI thread, so loopj delivers onSuccess there, which is
        // what lets the callback update views directly.
        client.get(urlStr, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                // An empty body is ignored silently and the views stay blank.
                if (!TextUtils.isEmpty(response)) {
                    Log.v("ShopDetail", "ShopDetail response2-->:" + response);
                    JSONObject jsonObject;

                    try {
                        jsonObject = new JSONObject(response);

                        if (jsonObject.has("code")) {
                            // getString coerces the value, so both "code":"200" and "code":200
                            // match; a response without a code key does nothing and shows no
                            // toast.
                            if (jsonObject.getString("code").equals("200")) {
                                // Reading shop as a string and reparsing it copes with either a
                                // nested object or a JSON-encoded string in that field.
                                String shopStr = jsonObject.getString("shop");
                                JSONObject shopJson = new JSONObject(shopStr);
                                if (shopJson != null) {
                                    Gson gson = new Gson();
                                    // Assigning the field here is what unlocks the picture and
                                    // address taps in onClick.
                                    shop = gson.fromJson(shopJson.toString(), new TypeToken<Shop>() {
                                    }.getType());
                                    shopNameTv.setText((shop.getName()));
                                    imageFetcher.loadImage(shop.getImage(), shopIv);

                                    // The charset in the MIME type makes the WebView treat the
                                    // description as UTF-8 text.
                                    shopDetailWv.loadData(shop.getContent(), "text/html; charset=UTF-8", null);
                                    tvVendorName.setText(shop.getVendor_name());
                                    tvShowAddress.setText(shop.getAddress());
                                    tvShowPhone.setText(shop.getTelephone());
                                    // no usable location: disable the map entry
                                    if(shop.getLongitude()<0.1){
                                        // For instance a longitude of 0.05 is below 0.1, so the
                                        // address row stops responding to taps and its map icon is
                                        // removed from the layout, while the address text remains.
                                        rlShopAddress.setEnabled(false);
                                        shopAddressIV.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                // Any other code, such as "404", only shows this toast; the views
                                // keep their layout defaults.
                                Toast.makeText(ShopDetailActivity.this, "商户不存在", Toast.LENGTH_SHORT).show();
                            }
                        }

                    } catch (JSONException e) {
                        // A malformed body is only logged, leaving shop unchanged.
                        e.printStackTrace();
                    }
                }
            }

        });

    }

    @Override
    public void onClick(View v) {

        // One listener serves the picture, address row, phone row and back button, dispatched by
        // view id.
        switch (v.getId()) {

        case R.id.iv_shop_pic:
            // Taps before the response has arrived are ignored.
            if (shop == null) {
                break;
            }
            Intent localMerchantPicturesIntent = new Intent(ShopDetailActivity.this, ShopPicturesListActivity.class);
            Bundle bundle = new Bundle();
            // The whole Shop is sent under "data"; ShopPicturesListActivity reads it back from
            // that key and uses its image list.
            bundle.putSerializable("data", shop);
            localMerchantPicturesIntent.putExtras(bundle);
            startActivity(localMerchantPicturesIntent);
            break;
        case R.id.rl_shop_detail_address:
        		if (shop == null) {
        			break;
        		}
        		Intent intentLoction = new Intent(ShopDetailActivity.this, LocationRouteActivity.class);
        		// Coordinates, address and vendor name travel as separate extras under these keys.
        		intentLoction.putExtra("longitude", shop.getLongitude());
        		intentLoction.putExtra("latitude", shop.getLatitude());
        		intentLoction.putExtra("address", shop.getAddress());
        		intentLoction.putExtra("shopname", shop.getVendor_name());
        		startActivity(intentLoction);

            break;
        case R.id.rl_shop_detail_phone:
            // No shop check is needed here because the dialog uses whatever number the phone
            // TextView currently displays.
            callDialog();
            break;

        case R.id.btn_header_left:
            finish();
            break;

        default:
            break;
        }
    }

    private void callDialog() {
        // The number is read from the displayed text rather than from shop, so it matches what the
        // user sees.
        String phoneNum = tvShowPhone.getText().toString();
        AlertDialog.Builder customBuilder = new AlertDialog.Builder(this);
        customBuilder.setTitle("提示").setMessage(phoneNum).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton("呼叫", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String phoneNum = tvShowPhone.getText().toString();
                if (phoneNum != null) {
                    // ACTION_CALL places the call directly without the dialer's own confirmation,
                    // which is why this dialog asks first.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
                    startActivity(intent);
                }

            }
        });
        customBuilder.create().show();
    }

}
