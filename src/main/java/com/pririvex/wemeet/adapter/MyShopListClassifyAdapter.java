/*
 * Shows one Shop as a single list row and handles clicks on its book button, address row and phone
 * row. setData supplies the shop, and getView binds its name, vendor, address and phone and
 * renders its content as HTML in a WebView. Every click goes to onClick, which sends an analytics
 * event and then opens login, a notice, the friends dialog, a route screen or a call confirmation.
 * setData must be called before the list draws, because getView and onClick use the shop without a
 * null check.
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
import com.pririvex.wemeet.activity.ShopClassifyActivity;
import com.pririvex.wemeet.application.WeMeetApplication;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.component.FriendsListDialog;
import com.pririvex.wemeet.model.Shop;

public class MyShopListClassifyAdapter extends BaseAdapter implements
		View.OnClickListener {

	private LayoutInflater listItemLayout = null;
	private Shop shop;
	/**
	 * Kept as a field because callDialog reads the phone text from the holder bound by the last
	 * getView call.
	 */
	ViewHolder holder = null;
	private FriendsListDialog mFriendsListDialog = null;
	/**
	 * Looked up again on every getView call rather than kept in the holder; getView hides or
	 * disables them based on the shop's coordinates and phone.
	 */
	private ImageView shopAddressIV;
	private ImageView shopPhoneIv;
	private RelativeLayout shopAddressRL, shopDetailPhone;
	private Context mContext;
	private int width, height;
	private ImageFetcher mImageFetcher;
	private Tracker mTracker;
	public String total;

	public MyShopListClassifyAdapter(Context context, Tracker track) {
		mTracker = track;
		mContext = context;
		listItemLayout = LayoutInflater.from(context);
	}

	public void setData(Shop shop) {
		this.shop = shop;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public void setImageFetcher(ImageFetcher fetcher) {
		mImageFetcher = fetcher;
	}

	@Override
	public int getCount() {
		// The adapter holds at most one shop, so the count is 0 or 1.
		return shop != null ? 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		return shop;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		// A new row is inflated and its views cached in a holder saved as the tag; a recycled row
		// gets its holder back from the tag, which also replaces the shared holder field.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = listItemLayout.inflate(R.layout.shop_item, null);
			holder.btnBook = (Button) convertView
					.findViewById(R.id.btn_shop_make);
			holder.tvShopName = (TextView) convertView
					.findViewById(R.id.tv_shop_discount_name);
			holder.tvVendorName = (TextView) convertView
					.findViewById(R.id.tv_vendor_name);
			holder.myWebView = (WebView) convertView
					.findViewById(R.id.wv_shop_detail);
			holder.myWebView.setHorizontalScrollBarEnabled(false);
			holder.tvAddress = (TextView) convertView
					.findViewById(R.id.tv_shop_detail_address);
			holder.tvPhone = (TextView) convertView
					.findViewById(R.id.tv_shop_detail_phone);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Listeners are set on every bind, not just on inflate, and all route to this adapter's
		// onClick.
		holder.btnBook.setOnClickListener(this);
		shopAddressIV = (ImageView) convertView
				.findViewById(R.id.tv_shop_detail_icon);
		shopPhoneIv = (ImageView) convertView
				.findViewById(R.id.tv_shop_detail_icon_phone);
		shopAddressRL = (RelativeLayout) convertView
				.findViewById(R.id.rl_shop_detail_address);
		shopDetailPhone = (RelativeLayout) convertView
				.findViewById(R.id.rl_shop_detail_phone);
		shopDetailPhone.setOnClickListener(this);
		shopAddressRL.setOnClickListener(this);
		holder.tvShopName.setText(shop.getName());
		holder.myWebView.getSettings().setJavaScriptEnabled(true);
		holder.myWebView.getSettings().setDefaultTextEncodingName("utf-8");
		// Each override only calls the base class, so the client adds no handling of its own.
		holder.myWebView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		// A null encoding means the content string is not treated as base64.
		holder.myWebView.loadData(shop.getContent(), "text/html; charset=UTF-8",
				null);

		holder.tvAddress.setText(shop.getAddress());
		holder.tvVendorName.setText(shop.getVendor_name());
		holder.tvPhone.setText(shop.getTelephone());
		// A longitude within 0.001 of 0.0001, that is between -0.0009 and 0.0011, disables the
		// address row and hides its icon. For example 0.0005 gives 0.0004 < 0.001 and is disabled,
		// while 116.4 is not.
		if(Math.abs(shop.getLongitude()-0.0001)<0.001)
		{
			shopAddressRL.setEnabled(false);
			shopAddressIV.setVisibility(View.GONE);
		}
		// The null test comes first so length() is never called on null; a phone such as "12"
		// hides the icon and disables the call row, while "123" keeps it active.
		if(shop.getTelephone()==null||shop.getTelephone().length()<3)
		{
			shopPhoneIv.setVisibility(View.GONE);
			shopDetailPhone.setEnabled(false);
		}	
	return convertView;
	}

	@Override
	public void onClick(View v) {

		// Only the book button and the two detail rows are handled; each case first sends an event
		// whose category, action and label all carry the shop id.
		switch (v.getId()) {
		case R.id.btn_shop_make:
			mTracker.sendEvent("AndroidV1.1.1/discount/booking/" + shop.getId(),
					"discount_booking_" + shop.getId(), "discount_booking_"
							+ shop.getId(), null);
			if (WeMeetApplication.senderId == null) {
				Intent intent = new Intent(mContext, LoginActivity.class);
				
				mContext.startActivity(intent);
			} else {
				// Without contacts the user only sees this notice, and the inventory and limit
				// checks are not reached.
				if(ShopClassifyActivity.isHasContacts==false)
				{
					 AlertDialog.Builder builder=new AlertDialog.Builder(mContext);  
					 String titleStr =mContext.getResources().getString(R.string.have_no_contacts);  
					 String buttonStr=mContext.getResources().getString(R.string.i_have_know_it);
				        builder.setMessage(titleStr);  
				        builder.setPositiveButton(buttonStr ,new DialogInterface.OnClickListener() {  
				  
				            public void onClick(DialogInterface dialog, int whichButton) {  
				                dialog.dismiss();  
				            }  
				        });  
				        builder.create().show();
				}
				else if (shop.getInventory_number() > 0
						&& shop.getLimit() > 0) {
					mFriendsListDialog = new FriendsListDialog(mContext,
							shop.getId());
					mFriendsListDialog.show();
				} else if (shop.getInventory_number() == 0)
				{
					 String str =mContext.getResources().getString(R.string.this_preferential_over);
					Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
				}
				else if (shop.getLimit() == 0)
				{
					String str=mContext.getString(R.string.daily_limit_book_prompt);
					Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
				}
					

			}
			break;
		case R.id.rl_shop_detail_address:
			mTracker.sendEvent("AndroidV1.1.1/discount/address/" + shop.getId(),
					"discount_address_" + shop.getId(), "discount_address_"
							+ shop.getId(), null);
			Intent intent1 = new Intent(mContext, LocationRouteActivity.class);
			intent1.putExtra("longitude", shop.getLongitude());
			intent1.putExtra("latitude", shop.getLatitude());
			intent1.putExtra("address", shop.getAddress());
			intent1.putExtra("shopname", shop.getVendor_name());
			mContext.startActivity(intent1);
			break;
		case R.id.rl_shop_detail_phone:
			mTracker.sendEvent("AndroidV1.1.1/discount/call/" + shop.getId(),
					"discount_call_" + shop.getId(), "discount_call_"
							+ shop.getId(), null);
			callDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * The holder's phone text is read when the dialog is built and again when the call button is
	 * pressed.
	 */
	private void callDialog() {
		AlertDialog.Builder customBuilder = new AlertDialog.Builder(mContext);
		customBuilder
				.setTitle("提示")
				.setMessage(holder.tvPhone.getText().toString())
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("呼叫", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String phoneNum = holder.tvPhone.getText().toString(); // 拨打电话
						if (null != phoneNum) {
							// ACTION_CALL with a tel: URI places the call directly rather than
							// opening the dialer, and needs the CALL_PHONE permission.
							Intent phoneIntent = new Intent(
									"android.intent.action.CALL",
									Uri.parse("tel:" + phoneNum));
							mContext.startActivity(phoneIntent);
						}
					}
				});
		customBuilder.create().show();
	}

	class ViewHolder {
		public Button btnBook = null;
		public TextView tvShopName = null;
		public TextView tvVendorName = null;
		public WebView myWebView = null;
		public TextView tvAddress = null;
		public TextView tvPhone = null;
	}
}
