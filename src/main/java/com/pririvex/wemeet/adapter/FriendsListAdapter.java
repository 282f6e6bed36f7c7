/*
 * Shows a friend list by reusing the contact_item row layout. Each row shows only the nickname and
 * the full photo loaded through mImageFetcher. The count, time and message fields are blanked on
 * every bind. setData stores the caller's list by reference, and setImageFetcher must be called
 * before rows draw, since getView uses the fetcher unchecked.
 */
package com.pririvex.wemeet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririvex.wemeet.R;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.model.Contact;

import java.util.LinkedList;

public class FriendsListAdapter extends BaseAdapter {
	private LinkedList<Contact> data = new LinkedList<Contact>();
	private Context mContext;
	private ImageFetcher mImageFetcher;
	private LayoutInflater layoutInflater = null;

	public FriendsListAdapter(Context context) {
		layoutInflater = LayoutInflater.from(context);
		mContext = context;
	}

	public void setImageFetcher(ImageFetcher f) {
		mImageFetcher = f;
	}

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
		// These three views are cleared on every bind because contact_item rows can be recycled,
		// and would otherwise keep text left over from an earlier binding.
		holder.count.setText("");
		holder.time.setText("");
		holder.message.setText("");
		// Uses getPhoto rather than the mini photo used by the contact list.
		mImageFetcher.loadImage(data.get(position).getPhoto(), holder.icon);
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
}
