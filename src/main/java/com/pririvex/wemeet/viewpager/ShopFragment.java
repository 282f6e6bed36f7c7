/*
 * Shows one shop as a page: a list with the shop's image as its header, the shop's items below,
 * and a booking bar that appears once the header scrolls away. The shop, image fetcher and tracker
 * come from the constructor or, when the page is rebuilt through the empty constructor, from the
 * arguments bundle and fresh defaults in onCreateView. A tap on the booking button rereads the
 * saved login id, then opens login, a no-contacts notice, the friends dialog or a toast, depending
 * on login, ShopActivity.isHasContacts, stock and daily limit. A tap on the header image opens the
 * picture list for the same shop.
 */
package com.pririvex.wemeet.viewpager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.activity.LoginActivity;
import com.pririvex.wemeet.activity.ShopActivity;
import com.pririvex.wemeet.activity.ShopPicturesListActivity;
import com.pririvex.wemeet.adapter.MyShopListAdapter;
import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.component.FriendsListDialog;
import com.pririvex.wemeet.model.Shop;

public class ShopFragment extends Fragment implements View.OnClickListener,
		AbsListView.OnScrollListener {
	private ListView myCollectLv;
	private MyShopListAdapter adapter;

	private Shop shop;
	private ImageView personIv, ivMainImage;
	private WebView mShopDetailWv;
	private TextView nameTv;
	private Button makeBtn;

	private String senderId;

	private FriendsListDialog mFriendsListDialog;

	private Button btnTopItem;
	private RelativeLayout rlTopItem;
	private TextView tvTopItem;

	private ImageFetcher mImageFetcher;
	
	//google analytics
	private Tracker tracker;

	/**
	 * Used when the system rebuilds the page: the shop comes back from the arguments, and a fetcher
	 * and tracker are made in onCreateView.
	 */
	public ShopFragment() {

	}

	/**
	 * Stores the shop in the arguments as well as in the field, so a page rebuilt through the
	 * empty constructor can still find it under "shop".
	 */
	public ShopFragment(Shop shop, int position, ImageFetcher mImageFetcher,Tracker tracker) {
		super();
		this.shop = shop;
		this.mImageFetcher = mImageFetcher;
		this.tracker = tracker;
		Bundle args = new Bundle();
		args.putSerializable("shop", shop);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_shop_item_perfected,
				null);
		// Null only after a rebuild through the empty constructor; setUpViews reads shop, so this
		// must run before it.
		if (shop == null) {
			shop = (Shop) getArguments().getSerializable("shop");
		}
		if (mImageFetcher == null) {
			mImageFetcher = new ImageFetcher(getActivity(), 0);
		}
		if (tracker == null) {
			tracker = EasyTracker.getTracker();
		}
		// setUpViews needs shop, mImageFetcher and tracker, which are all set above by this point.
		setUpViews(view);
		initialData();
		return view;
	}

	private void setUpViews(View view) {
		myCollectLv = (ListView) view.findViewById(R.id.lv_shop_item_list);

		rlTopItem = (RelativeLayout) view.findViewById(R.id.rl_shop_item_top);
		// Hidden at start; onScroll shows it once the header has left the top of the list.
		rlTopItem.setVisibility(View.GONE);

		btnTopItem = (Button) view.findViewById(R.id.btn_item_top_make);
		btnTopItem.setOnClickListener(this);
		tvTopItem = (TextView) view.findViewById(R.id.tv_item_top_name);
		tvTopItem.setText(shop.getName());

		View mHeaderView = LayoutInflater.from(getActivity()).inflate(
				R.layout.shop_item_perfected_header, null);
		ivMainImage = (ImageView) mHeaderView.findViewById(R.id.iv_shop_pic);
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		ViewGroup.LayoutParams lp = ivMainImage.getLayoutParams();
		// Height is three quarters of the screen width, e.g. a 1080 px screen gives an image 810
		// px tall and 1076 px wide.
		lp.height = (int) (dm.widthPixels * 0.75);
		lp.width = dm.widthPixels - 4;
		ivMainImage.setLayoutParams(lp);
		ivMainImage.setOnClickListener(this);
		mImageFetcher.loadImage(shop.getImage(), ivMainImage);

		// Added before setAdapter, so the header takes list position 0, which onScroll relies on.
		myCollectLv.addHeaderView(mHeaderView);
		adapter = new MyShopListAdapter(getActivity(),this.tracker);
		adapter.setImageFetcher(mImageFetcher);
		adapter.setData(shop);
		myCollectLv.setAdapter(adapter);
		myCollectLv.setOnScrollListener(this);
	}

	private void initialData() {
		SharedPreferences sp = getActivity().getSharedPreferences("logmessage",
				Context.MODE_PRIVATE);
		// Null when no id was saved, which onClick treats as not logged in.
		senderId = sp.getString("myuuid", null);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_item_top_make:
			// The event path, category and label all carry the shop id.
			this.tracker.sendEvent("AndroidV1.1.1/discount/booking/"+this.shop.getId(), "discount_booking_"+this.shop.getId(),"discount_booking_"+this.shop.getId(), null);
			initialData(); // the user may have logged in since the page was made
			if (senderId == null) {
				// not logged in: open the login screen.
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			} else {
				if (!ShopActivity.isHasContacts) {
					// show address book prompt.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					String titleStr = getResources().getString(
							R.string.have_no_contacts);
					String buttonStr = getResources().getString(
							R.string.i_have_know_it);
					builder.setMessage(titleStr);
					builder.setPositiveButton(buttonStr,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							});

					builder.create().show();
				} else {
					// Booking needs both stock and remaining daily limit above zero.
					if (shop.getInventory_number() > 0 && shop.getLimit() > 0) {
						mFriendsListDialog = new FriendsListDialog(
								getActivity(), shop.getId());
						mFriendsListDialog.show();
					} else {
						// Stock is checked first, so with both at zero only the promotion-over
						// toast shows; negative values fall through with no message.
						if (shop.getInventory_number() == 0) {
							// promotions over.
							String str = getResources().getString(
									R.string.this_preferential_over);
							Toast toast = Toast.makeText(getActivity(), str,
									Toast.LENGTH_SHORT);
							toast.show();
						} else if (shop.getLimit() == 0) {
							// has reached the daily Limit,can not
							// book.
							String str = getResources().getString(
									R.string.daily_limit_book_prompt);
							Toast toast = Toast.makeText(getActivity(), str,
									Toast.LENGTH_SHORT);
							toast.show();
						}
					}
				}
			}
			break;
		case R.id.iv_shop_pic:
			Intent intent = new Intent(this.getActivity(),
					ShopPicturesListActivity.class);
			Bundle bundle = new Bundle();
			// The picture list receives the whole shop under the key "data".
			bundle.putSerializable("data", this.shop);
			intent.putExtras(bundle);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Position 0 is the header, so the bar shows as soon as the header scrolls off and hides
		// again when it returns.
		if (firstVisibleItem >= 1) {
			rlTopItem.setVisibility(View.VISIBLE);
		} else {
			rlTopItem.setVisibility(View.GONE);
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {

	}

}
