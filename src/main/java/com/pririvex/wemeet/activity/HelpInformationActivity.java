/*
 * Loads the help page from a remote endpoint and shows the returned HTML in a WebView under a
 * header with a back button. The response must be JSON with "code" and "content"; only code "200"
 * with non-empty content renders, and code "500" shows a toast that the server has no help
 * configured. The loading overlay appears at start and is hidden when either callback runs.
 */
package com.pririvex.wemeet.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pririvex.wemeet.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 展示帮助信息界面
 */
public class HelpInformationActivity extends Activity implements
		View.OnClickListener{

	private LinearLayout loading;

	private WebView showInfoWeb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_help_text);
		// initialView must run first because the callbacks started by initialData use loading and
		// showInfoWeb.
		initialView();
		initialData();
	}

	public void initialView() {
		Button backBtn = (Button) findViewById(R.id.btn_header_left);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		TextView titleTv = (TextView) findViewById(R.id.tv_header_title);
		titleTv.setText(this.getResources().getString(R.string.use_help));
		showInfoWeb = (WebView)findViewById(R.id.show_help_info_webview);
		loading = (LinearLayout) findViewById(R.id.ll_loading);
		loading.setVisibility(View.VISIBLE);
	}

	public void initialData() {
		AsyncHttpClient client = new AsyncHttpClient();
		String urlStr = "https://open.service-host.example/apis/user/wemeet?action=getHelpDocument&alias=wemeet&mode=html";
		client.get(urlStr,new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(Throwable arg0) {
				loading.setVisibility(View.GONE);
				String str = HelpInformationActivity.this.getResources().getString(R.string.network_error);
				Toast.makeText(HelpInformationActivity.this, str, Toast.LENGTH_SHORT).show();
				super.onFailure(arg0);
			}

			@Override
			public void onSuccess(String response) {
				loading.setVisibility(View.GONE);
				// An empty body, missing keys, other codes or a JSON parse error all end with only
				// the overlay hidden and nothing shown.
				if (!TextUtils.isEmpty(response)) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						if(jsonObject.has("code")&&jsonObject.has("content")){
							String code = jsonObject.getString("code");
							String content = jsonObject.getString("content");
							if(code.equals("200")&&content.length()>0){
								// JavaScript is enabled so scripts in the returned HTML can run.
								showInfoWeb.getSettings().setJavaScriptEnabled(true);
								showInfoWeb.getSettings().setDefaultTextEncodingName("utf-8");
								// Setting a WebViewClient keeps link navigation inside this
								// WebView; each override only calls its super method.
								showInfoWeb.setWebViewClient(new WebViewClient(){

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
								// The charset is given in the MIME type and the encoding argument
								// is null, so the content string is not decoded as base64.
								showInfoWeb.loadData(content, "text/html; charset=UTF-8", null);
							}else if(code.equals("500")){
								Toast.makeText(getApplicationContext(), "服务器未配置帮助信息", Toast.LENGTH_SHORT).show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_header_left:
			HelpInformationActivity.this.finish();
			break;
		default:
			break;
		}
	}
}
