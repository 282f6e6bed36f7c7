package com.pririvex.wemeet.component;

import java.util.LinkedList;


import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.adapter.FriendsListAdapter;
import com.pririvex.wemeet.application.WeMeetApplication;
import com.pririvex.wemeet.model.Contact;
import com.pririvex.wemeet.utils.OtherHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择好友一起预订优惠：选中的好友会在聊天中收到带有该优惠的消息
 */
public class FriendsListDialog extends Dialog {
	private static final String URL = "https://open.service.example/apis/user/wemeet";
	private final String shopId;
	private final FriendsListAdapter adapter;

	public FriendsListDialog(Context context, String shopId) {
		super(context);
		this.shopId = shopId;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_friendslist);
		adapter = new FriendsListAdapter(context);
		adapter.setImageFetcher(WeMeetApplication.mImageFetcher);
		ListView friendsLv = (ListView) findViewById(R.id.content);
		friendsLv.setAdapter(adapter);
		friendsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				book(adapter.getItem(position));
			}
		});
		loadFriends();
	}

	private void loadFriends() {
		try {
			new AsyncHttpClient().post(getContext(), URL,
					OtherHelper.multipart("action", "listFriends", "senduuid", WeMeetApplication.senderId), null,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							if (TextUtils.isEmpty(response)) {
								return;
							}
							LinkedList<Contact> friends = new Gson().fromJson(response,
									new TypeToken<LinkedList<Contact>>() {
									}.getType());
							adapter.setData(friends);
							adapter.notifyDataSetChanged();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void book(Contact friend) {
		try {
			new AsyncHttpClient().post(getContext(), URL,
					OtherHelper.multipart("action", "message", "handle", "add", "senduuid", WeMeetApplication.senderId,
							"receiveuuid", friend.getUuid(), "content", "约你一起去这里！", "shopid", shopId),
					null, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							String code = "";
							try {
								code = new JSONObject(response).optString("code");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if ("501".equals(code)) {
								Toast.makeText(getContext(), R.string.this_preferential_over, Toast.LENGTH_SHORT).show();
							} else if ("502".equals(code)) {
								Toast.makeText(getContext(), R.string.daily_limit_book_prompt, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getContext(), "已约TA一起去", Toast.LENGTH_SHORT).show();
							}
							dismiss();
						}

						@Override
						public void onFailure(Throwable error) {
							Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
