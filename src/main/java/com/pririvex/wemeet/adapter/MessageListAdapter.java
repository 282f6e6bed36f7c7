/*
 * Binds a list of FriendMessage entries to chat rows, where each row holds a left block and a
 * right block and only one of them is shown. Messages whose action is "receive" go on the left
 * with the receiver photo, and all others go on the right with the sender photo. getView reads the
 * image fetcher, the photos and the person on every row, so these must be set before the list
 * draws. Tapping a left bubble that carries a shop id opens that shop's details, tapping the left
 * icon opens the person's profile, and tapping the right icon opens the user's own info screen.
 */
package com.pririvex.wemeet.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririvex.wemeet.R;
import com.pririvex.wemeet.activity.MyInfoActivity;
import com.pririvex.wemeet.activity.PersonInfoActivity;
import com.pririvex.wemeet.activity.ShopDetailActivity;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.model.FriendMessage;
import com.pririvex.wemeet.model.Person;

import java.util.LinkedList;

public class MessageListAdapter extends BaseAdapter 
{
	private LayoutInflater listItemLayout = null;
	/**
	 * Starts empty so getCount returns 0 before setData; setData swaps in the caller's list
	 * reference itself, so later changes to that list show up on the next redraw.
	 */
	private LinkedList<FriendMessage> data = new LinkedList<FriendMessage>();
	private Context mContext;
	private String receiveUuid;
	private String receiverPhoto;
	private String senderPhoto;
	private ImageFetcher mImageFetcher;
	private Person personDetail;

	/**
	 * Static, so every adapter instance shares it. The first tap on a left icon sets it to false,
	 * and nothing in this adapter sets it back to true, so further taps open no second profile
	 * screen.
	 */
	public static boolean clickLeftFlag = true;
	private SharedPreferences logMessage;

	public MessageListAdapter(Context context) 
	{
		this.listItemLayout = LayoutInflater.from(context);
		this.mContext = context;
	}
	public void setPerson(Person person)
	{
		this.personDetail = person;
	}
	public void setImageFetcher(ImageFetcher mImageFetcher) 
	{
		this.mImageFetcher = mImageFetcher;
	}
	public void setReceiveUuid(String uuid)
	{
		this.receiveUuid = uuid;
	}
	public void setReceviePhoto(String recevie_Photo)
	{
		this.receiverPhoto = recevie_Photo;
	}
	public void setSenderPhoto(String sender_Photo)
	{
		this.senderPhoto = sender_Photo;
	}
	public void setData(LinkedList<FriendMessage> messages) 
	{
		this.data = messages;
	}
	
	@Override
	public int getCount() 
	{
		return data.size();
	}

	@Override
	public FriendMessage getItem(int position) 
	{
		return data.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder = null;
		
		// Views are inflated and cached in a ViewHolder tag only for a new row. A recycled row
		// keeps its holder, so every view state below must be set again on each call, or it
		// carries over from the message shown there before.
		if (convertView == null) 
		{
			holder =  new ViewHolder();
			convertView = listItemLayout.inflate(R.layout.message_item, null);
			holder.leftRl = (RelativeLayout) convertView.findViewById(R.id.rl_message_item_left);
			holder.iconLeft = (ImageView) convertView.findViewById(R.id.iv_message_item_left);
			holder.timeLeft = (TextView) convertView.findViewById(R.id.tv_message_item_left_time);
			holder.messageLeft = (TextView) convertView.findViewById(R.id.tv_message_item_left_msg);
					
			holder.rightRl = (RelativeLayout) convertView.findViewById(R.id.rl_message_item_right);
			holder.iconRight = (ImageView) convertView.findViewById(R.id.iv_message_item_right);
			holder.timeRight = (TextView) convertView.findViewById(R.id.tv_message_item_right_time);
			holder.messageRight = (TextView) convertView.findViewById(R.id.tv_message_item_right_msg);
						
			convertView.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// The action must not be null here; e.g. "send" or any other value besides "receive" puts
		// the message on the right.
		if (data.get(position).getAction().equals("receive")) 
		{
			holder.messageLeft.setText(data.get(position).getContent());
			holder.timeLeft.setText(data.get(position).getSend_date());
			mImageFetcher.loadImage(receiverPhoto, holder.iconLeft);
			// Hiding the opposite block is needed because a recycled row may have shown the other
			// side last time.
			holder.rightRl.setVisibility(View.GONE);
			holder.leftRl.setVisibility(View.VISIBLE);
		} 
		else 
		{
			holder.messageRight.setText(data.get(position).getContent());
			holder.timeRight.setText(data.get(position).getSend_date());
			mImageFetcher.loadImage(senderPhoto, holder.iconRight);
			holder.leftRl.setVisibility(View.GONE);
			holder.rightRl.setVisibility(View.VISIBLE);
		}
		
		// This runs for every row, even one showing the right side. An empty shop id gives the
		// plain background and any other value gives the pink one; getShopid must not return null.
		if (!data.get(position).getShopid().equals("")) {
			holder.messageLeft.setBackgroundResource(R.drawable.message_left_pink);
		} else{
			holder.messageLeft.setBackgroundResource(R.drawable.message_left_bg);
		}
		
		// The listener captures the position and reads the list again when tapped, so it acts on
		// whatever message is at that index at click time.
		holder.messageLeft.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				Log.v("Message", "click");
				if (!data.get(position).getShopid().equals("")) {
					Intent intent = new Intent(mContext, ShopDetailActivity.class);
					intent.putExtra("shop_id", data.get(position).getShopid());
					mContext.startActivity(intent);
				}
				
			}
		});
		// Status "3" disables the left icon so its click listener does not fire; any other status
		// enables it again, undoing the state a recycled row may carry.
		if(personDetail.getStatus().equals("3"))
		{
			holder.iconLeft.setEnabled(false);
		}
		else
		{
			holder.iconLeft.setEnabled(true);
		}
		holder.iconLeft.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				if (clickLeftFlag)
				{
					clickLeftFlag = false;
					Intent intent = new Intent(mContext, PersonInfoActivity.class);
					intent.putExtra("person_item", personDetail);
					intent.putExtra("message_type", 1);
					mContext.startActivity(intent);
				}	
			}
		});
		holder.iconRight.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(mContext, MyInfoActivity.class);
				mContext.startActivity(intent);				
			}
		});

		return convertView;
	}
	
	class ViewHolder 
	{
		public ImageView iconLeft = null;
		public TextView timeLeft = null;
		public TextView messageLeft = null;
		
		public ImageView iconRight = null;
		public TextView timeRight = null;
		public TextView messageRight = null;
		
		public RelativeLayout leftRl = null;
		public RelativeLayout rightRl = null;
	}
}
