/*
 * Shows one Shop as a single-row list: name, vendor, address, phone and an HTML description drawn
 * in a WebView. The adapter itself listens for clicks on the booking button, the address row and
 * the phone row. It tells them apart by view id, logs a tracker event for each, and then opens a
 * map route screen, a call dialog or the booking flow. Booking first checks login state and
 * whether contacts exist, then either opens a friend picker for the shop or shows why booking
 * can't go ahead. setData must supply a shop before getView runs, and the tracker passed in is
 * used on every click.
 */
package com.pririvex.wemeet.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Tracker;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.activity.LocationRouteActivity;
import com.pririvex.wemeet.activity.LoginActivity;
import com.pririvex.wemeet.activity.ShopActivity;
import com.pririvex.wemeet.application.WeMeetApplication;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.component.FriendsListDialog;
import com.pririvex.wemeet.model.Shop;

public class MyShopListAdapter extends BaseAdapter implements View.OnClickListener
{
	private Shop shop;
	private LayoutInflater listItemLayout = null;
	private Context mContext;
	private Tracker mTracker;
	private ImageView shopAddressIV;
	private ImageView shopPhoneIv;
	private RelativeLayout shopAddressRL;
	private RelativeLayout shopDetailPhone;
	private FriendsListDialog mFriendsListDialog;
	private ImageFetcher mImageFetcher;
	
	public String total;
	private int height;
	private int width;
	
	/**
	 * Kept as a field so callDialog reads the phone of the last row bound.
	 */
	ViewHolder holder = null;
	
	public MyShopListAdapter(Context context,Tracker tracker) 
	{
		this.mTracker=tracker;
		this.mContext = context;
		listItemLayout = LayoutInflater.from(context);
	}
	public void setData(Shop shop)
	{
		this.shop = shop;
	}
	public void setTotal(String total)
	{
		this.total = total;
	}
	public void setImageFetcher(ImageFetcher mImageFetcher) 
	{
		this.mImageFetcher = mImageFetcher;
	}
	
	@Override
	public int getCount() 
	{
		// At most one row: one when a shop is set and none otherwise; getItem returns that same
		// shop for any position.
		return shop!=null?1:0;
	}

	@Override
	public Object getItem(int position) 
	{
		return shop;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// On the first inflation the views are cached in a new holder, which is also written to
		// the shared holder field, replacing any earlier one.
		if (convertView == null ) 
		{
			holder = new ViewHolder();
			convertView = listItemLayout.inflate(R.layout.shop_item, null);

			holder.btnBook = (Button) convertView.findViewById(R.id.btn_shop_make);
			holder.tvShopName = (TextView) convertView.findViewById(R.id.tv_shop_discount_name);
			holder.tvVendorName = (TextView) convertView.findViewById(R.id.tv_vendor_name);
			holder.myWebView = (WebView) convertView.findViewById(R.id.wv_shop_detail);
			holder.myWebView.setHorizontalScrollBarEnabled(false);
			holder.tvAddress=(TextView) convertView.findViewById(R.id.tv_shop_detail_address);
			holder.tvPhone=(TextView) convertView.findViewById(R.id.tv_shop_detail_phone);
			
			convertView.setTag(holder);
		} else 
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// All listeners point at this adapter, so onClick must route by view id; they are attached
		// again on every bind.
		holder.btnBook.setOnClickListener(this);
		
		// These four views are looked up again on each call and kept in fields, not in the holder.
		shopAddressIV = (ImageView) convertView.findViewById(R.id.tv_shop_detail_icon);
		shopPhoneIv = (ImageView) convertView.findViewById(R.id.tv_shop_detail_icon_phone);
		shopAddressRL = (RelativeLayout) convertView.findViewById(R.id.rl_shop_detail_address);
		shopDetailPhone = (RelativeLayout) convertView.findViewById(R.id.rl_shop_detail_phone);
		shopDetailPhone.setOnClickListener(this);
		shopAddressRL.setOnClickListener(this);
		
		holder.tvShopName.setText(shop.getName());
		// JavaScript is on, and a new WebViewClient is set on each bind. Its overrides only pass
		// through to the superclass, but having a client set keeps link loads inside this WebView
		// instead of handing them to another app.
		holder.myWebView.getSettings().setJavaScriptEnabled(true);
		holder.myWebView.getSettings().setDefaultTextEncodingName("utf-8");
		holder.myWebView.setWebViewClient(new WebViewClient() {

		    @Override
		    public void onPageFinished(WebView view, String url)
		    {
		        super.onPageFinished(view, url);
		    }

		    @Override
		    public void onPageStarted(WebView view, String url,Bitmap favicon) 	
		    {
		        super.onPageStarted(view, url, favicon);
		    }

		    @Override
		    public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
		        super.onReceivedError(view, errorCode, description, failingUrl);
		    }
		});
		// A null encoding means the content is plain, not base64, text; the charset is carried in
		// the MIME type string.
		holder.myWebView.loadData(shop.getContent(), "text/html; charset=UTF-8", null);
		holder.tvAddress.setText(shop.getAddress());
		holder.tvVendorName.setText(shop.getVendor_name());	
		
		holder.tvPhone.setText(shop.getTelephone());
		
		// no usable coordinates: disable the map link
		if (Math.abs(shop.getLongitude()-0.0001)<0.001) {
			shopAddressRL.setEnabled(false);
			shopAddressIV.setVisibility(View.GONE);
		}
		
		// The phone row is hidden and disabled when the telephone is null or shorter than 3
		// characters, e.g. "12".
		if (shop.getTelephone() == null || shop.getTelephone().length()<3) {
			shopPhoneIv.setVisibility(View.GONE);
			shopDetailPhone.setEnabled(false);
		} 
	
		return convertView;
	}
		
	class ViewHolder 
	{
		public Button btnBook = null;
		public TextView tvShopName = null;
		public TextView tvVendorName = null;
		public WebView myWebView = null;
		public TextView tvAddress = null;
		public TextView tvPhone = null;
	}
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		
			case R.id.rl_shop_detail_address:
				
				// Category, action and label are all built from the shop id; the value is null.
				mTracker.sendEvent("AndroidV1.1.1/discount/address/"+shop.getId(),
						"discount_address_"+shop.getId(), "discount_address_"+shop.getId(), null);
				
				Intent it = new Intent(mContext, LocationRouteActivity.class);
				it.putExtra("longitude", shop.getLongitude());
				it.putExtra("latitude", shop.getLatitude());
				it.putExtra("address", shop.getAddress());
				it.putExtra("shopname", shop.getVendor_name());
				mContext.startActivity(it);
				break;
			case R.id.rl_shop_detail_phone:
			
				mTracker.sendEvent("AndroidV1.1.1/discount/call/"+shop.getId(),
						"discount_call_"+shop.getId(), "discount_call_"+shop.getId(), null);
				
				callDialog();
				break;
			
			case R.id.btn_shop_make:
				mTracker.sendEvent("AndroidV1.1.1/discount/booking/"+shop.getId(),
						"discount_booking_"+shop.getId(), "discount_booking_"+shop.getId(), null);
				// 如果没有登录则跳转到登录页面
				if (WeMeetApplication.senderId == null)
				{
					Intent i = new Intent(mContext, LoginActivity.class);
					mContext.startActivity(i);
					// The break leaves the switch, so none of the checks below run for a user who
					// is not logged in.
					break;
				}
				// 没有通讯录的话要出提示
				if (!ShopActivity.isHasContacts)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					String titleStr = mContext.getResources().getString(R.string.have_no_contacts);
					String buttonStr = mContext.getResources().getString(R.string.i_have_know_it);
					builder.setMessage(titleStr);
					builder.setPositiveButton(buttonStr, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
						}
					});
					builder.create().show();
					break;
				}

				// Booking opens only when both stock and daily limit are positive. Stock 0 is
				// checked first, so stock 0 with limit 0 shows the sold-out toast, and stock 5
				// with limit 0 shows the limit prompt. Negative values that are not zero in either
				// field show nothing.
				if (shop.getInventory_number()>0&&shop.getLimit()>0) 
				{
					// A new dialog is built for each tap, keyed by the shop id.
					mFriendsListDialog = new FriendsListDialog(mContext,shop.getId());
					mFriendsListDialog.show();		
				} else if (shop.getInventory_number()==0) {

					String soldOutMsg = mContext.getResources().getString(R.string.this_preferential_over);
					Toast.makeText(mContext, soldOutMsg, Toast.LENGTH_SHORT).show();
					break;		
					
				} else if (shop.getLimit()==0) {
					
					String limitMsg = mContext.getString(R.string.daily_limit_book_prompt);
					Toast.makeText(mContext, limitMsg, Toast.LENGTH_SHORT).show();	
				}
				break;
			default:
				break;
		}
	}
	/**
	 * Shows a confirm dialog with the phone number as its message. The negative button only
	 * dismisses it. The positive button starts ACTION_CALL with a tel: URI, which places the call
	 * without a further prompt and needs the CALL_PHONE permission.
	 */
	private void callDialog(){
		AlertDialog.Builder customBuilder = new AlertDialog.Builder(mContext);
        customBuilder.setTitle("提示").setMessage(holder.tvPhone.getText().toString()).setNegativeButton("取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                dialog.dismiss();
            }
        }).setPositiveButton("呼叫",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                // The number is read again when the call button is tapped, so it reflects whatever
                // the holder field points to at that moment.
                String phoneNum = holder.tvPhone.getText().toString();
                if(phoneNum!=null){
                	Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+phoneNum));
          		  mContext.startActivity(intent);
                }
            }
        });
        customBuilder.create().show();
	}
}
