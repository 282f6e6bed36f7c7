/*
 * Builds the conversation list: each row shows a contact's nickname, last send date, latest
 * content, message total in parentheses and mini photo, with unread received messages tinted blue.
 * Tapping a row opens MessageActivity for that contact. Long-pressing asks for confirmation, then
 * deleteData posts a deleteFriend request, and on a "200" reply regetData fetches the friend list
 * again and replaces the adapter's data before redrawing. getView uses mImageFetcher without a
 * null check, so setImageFetcher must be called before the list first draws rows.
 */
package com.pririvex.wemeet.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.activity.MessageActivity;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.model.Contact;

import java.nio.charset.Charset;
import java.util.LinkedList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactListAdapter extends BaseAdapter {
	/**
	 * Rows read this list by index; setData swaps in the caller's list itself, and a successful
	 * reload in regetData replaces it with a freshly parsed list.
	 */
	private LinkedList<Contact> data = new LinkedList<Contact>();
	private Context mContext;
	private ImageFetcher mImageFetcher;
	private LayoutInflater layoutInflater = null;
	/**
	 * Only filled in by regetData, which reads the signed-in user's uuid from it into senderId.
	 */
	private SharedPreferences logMessage;
	private String senderId;
	private Tracker mTracker;

	public ContactListAdapter(Context context, Tracker t) {
		layoutInflater = LayoutInflater.from(context);
		mContext = context;
		mTracker = t;
	}

	public void setImageFetcher(ImageFetcher f) {
		mImageFetcher = f;
	}

	/**
	 * Stores the reference without copying, so later changes to the caller's list show up after
	 * notifyDataSetChanged.
	 */
	public void setData(LinkedList<Contact> list) {
		this.data = list;
	}

	public int getCount() {

		return data.size();
	}

	public Contact getItem(int position) {

		return data.get(position);
	}

	public long getItemId(int position) {

		return position;
	}

	/**
	 * Inflates contact_item only when no recycled view is given and caches its child views in a
	 * ViewHolder tag, so reused rows skip the findViewById lookups.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(
					R.layout.contact_item, null);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.iv_contact_item);
			holder.name = (TextView) convertView
					.findViewById(R.id.tv_contact_item_name);
			holder.count = (TextView) convertView
					.findViewById(R.id.tv_contact_item_count);
			holder.time = (TextView) convertView
					.findViewById(R.id.tv_contact_item_time);
			holder.message = (TextView) convertView
					.findViewById(R.id.tv_contact_item_message);
			holder.contactRl = (RelativeLayout) convertView
					.findViewById(R.id.rl_contact);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(data.get(position).getNickname());
		holder.count.setText("");
		holder.time.setText(data.get(position).getSend_date());
		holder.message.setText(data.get(position).getContent());
		holder.count.setText("(" + data.get(position).getMessageTotal() + ")");
		mImageFetcher.loadImage(data.get(position).getMiniPhoto(), holder.icon);

		// 设置未读色彩区分
		if (data.get(position).getStatus().equals("0")
				&& data.get(position).getAction().equals("receive")) {
			holder.message.setTextColor(mContext.getResources().getColor(
					R.color.blue));
			holder.count.setTextColor(mContext.getResources().getColor(
					R.color.blue));
			holder.name.setTextColor(mContext.getResources().getColor(
					R.color.blue));
			holder.time.setTextColor(mContext.getResources().getColor(
					R.color.blue));
		} else {
			holder.message.setTextColor(mContext.getResources().getColor(
					R.color.black));
			holder.count.setTextColor(mContext.getResources().getColor(
					R.color.black));
			holder.name.setTextColor(mContext.getResources().getColor(
					R.color.black));
			holder.time.setTextColor(mContext.getResources().getColor(
					R.color.black));
		}
		// The listener reads data at click time using the captured position, so it reports
		// whatever contact is at that index when tapped.
		holder.contactRl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MessageActivity.class);
				intent.putExtra("uuid", data.get(position).getUuid());
				intent.putExtra("nickname", data.get(position).getNickname());
				intent.putExtra("receiver_photo", data.get(position)
						.getMiniPhoto());
				mContext.startActivity(intent);

			}
		});

		holder.contactRl.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Contacts whose userStatus is "3" get no dialog, and returning false leaves the
				// long press unconsumed; returning true below consumes it.
				if (!data.get(position).getUserStatus().equals("3")) {
					System.out.println("-->" + data.get(position).getStatus());
					mTracker.sendEvent("AndroidV1.1.1/message/edit/delete/index", "message_edit_delete_index", "message_edit_delete_index", null);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setMessage("删除后，您将失去此好友！");
 
					builder.setTitle("删除提示");
 
					builder.setPositiveButton("确认",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									mTracker.sendEvent("AndroidV1.1.1/message/edit/delete/confirm", "message_edit_delete_confirm", "message_edit_delete_confirm", null);
									// Deletion runs only from the confirm button; the cancel
									// button just logs a tracker event and closes the dialog.
									deleteData(position);
									dialog.dismiss();
								}
							});
 
					builder.setNegativeButton("取消",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									mTracker.sendEvent("AndroidV1.1.1/message/edit/delete/confirm", "message_edit_delete_cancel", "message_edit_delete_cancel", null);
									dialog.dismiss();
								}
							});
 
					builder.create().show();
					return true;
				}
				return false;
			}
		});
		return convertView;
	}

	class ViewHolder {
		public ImageView icon = null;
		public TextView name = null;
		public TextView count = null;
		public TextView time = null;
		public TextView message = null;
		public RelativeLayout contactRl = null;
	}

	/**
	 * Sends the row contact's sender and receiver uuids as UTF-8 multipart fields along with the
	 * action name, and handles the reply asynchronously in the callbacks below.
	 */
	private void deleteData(final int position) {

		try {
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("action", new StringBody("deleteFriend",
					Charset.forName("UTF-8")));
			reqEntity.addPart("senduuid",
					new StringBody(data.get(position).getSender_uuid(), Charset
							.forName("UTF-8")));
			reqEntity.addPart("receiveuuid",
					new StringBody(data.get(position).getReceiver_uuid(),
							Charset.forName("UTF-8")));
			AsyncHttpClient client = new AsyncHttpClient();

			String urlStr = "https://service.example/apis/user/wemeet";

			client.post(mContext, urlStr, reqEntity, null,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(String resp) {

							Log.v("Contact", "delete response-->:" + resp);
							if (!TextUtils.isEmpty(resp)) {
								try {
									// "message" is read before the code is checked, so a reply
									// with "code" but no "message" throws JSONException into the
									// catch and shows no toast; codes other than "200" and "500"
									// are ignored silently.
									JSONObject jsonObject = new JSONObject(resp);
									if (jsonObject.has("code")) {
										String code = jsonObject
												.getString("code");
										String message = jsonObject
												.getString("message");
										if (code.equals("200")) {
											// 删除成功
											Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT)
													.show();
											regetData();

										} else if (code.equals("500")) {
											Toast.makeText(mContext, message, Toast.LENGTH_SHORT)
													.show();
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(Throwable arg0) {
							super.onFailure(arg0);
							arg0.printStackTrace();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reloads the whole list for the current user after a deletion, posting action listFriends
	 * with the uuid stored under "myuuid".
	 */
	private void regetData() {
		// 初始化
		logMessage = mContext.getSharedPreferences("logmessage", Context.MODE_PRIVATE);
		// Null when the preference was never saved; that null then goes into the StringBody below.
		senderId = logMessage.getString("myuuid", null);

		try {
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("action", new StringBody("listFriends",
					Charset.forName("UTF-8")));
			reqEntity.addPart("senduuid", new StringBody(senderId, Charset
					.forName("UTF-8")));
			AsyncHttpClient client = new AsyncHttpClient();

			String urlStr = "https://service.example/apis/user/wemeet";

			client.post(mContext, urlStr, reqEntity, null,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(String resp) {

							Log.v("Contact", "Contact response-->:" + resp);
							if (!TextUtils.isEmpty(resp)) {
								JSONArray jsonArray = null;
								try {
									// A reply that is not a JSON array leaves jsonArray null, so
									// data stays as it was.
									jsonArray = new JSONArray(resp);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								if (jsonArray != null) {
									Gson gson = new Gson();
									// Gson maps each array element onto a Contact and builds a new
									// LinkedList, replacing the reference rather than editing the
									// old list.
									data = gson
											.fromJson(
													jsonArray.toString(),
													new TypeToken<LinkedList<Contact>>() {
													}.getType());

								}
								// Runs for any non-empty reply, even when parsing failed, so the
								// list redraws from whatever data holds.
								notifyDataSetChanged();
							}
						}

						@Override
						public void onFailure(Throwable arg0) {
							super.onFailure(arg0);
							arg0.printStackTrace();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
