/*
 * ListView with a pull-to-refresh header. A drag that starts while the first row is visible and
 * goes down more than PULL_DISTANCE switches the hint text. Releasing past that distance enters
 * the refreshing state and calls the listener. refreshing blocks new triggers until the owner
 * calls onRefreshComplete, which restores the header and stamps the time. Every touch event still
 * reaches ListView's own handling.
 */
package com.pririvex.wemeet.activity;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririvex.wemeet.R;

/**
 * 下拉刷新的ListView：在列表顶部下拉超过一定距离后松开，调用OnRefreshListener.onRefresh()
 */
public class MyListView extends ListView {
	/**
	 * Raw pixels from MotionEvent.getY, not dp: a press at y=100 released at 185 refreshes (85 >
	 * 80), while a release at 180 does not.
	 */
	private static final int PULL_DISTANCE = 80;

	public interface OnRefreshListener {
		void onRefresh();
	}

	private final View headView;
	private final TextView tipsTv;
	private final TextView lastUpdatedTv;
	private final ProgressBar progressBar;
	private final View arrowIv;
	private OnRefreshListener refreshListener;
	private boolean refreshing;
	/**
	 * -1 marks a gesture that did not start with the top row visible; such gestures never change
	 * the header.
	 */
	private float startY = -1;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.head, null);
		tipsTv = (TextView) headView.findViewById(R.id.tv_head_tips);
		lastUpdatedTv = (TextView) headView.findViewById(R.id.tv_head_lastUpdated);
		progressBar = (ProgressBar) headView.findViewById(R.id.pb_head);
		arrowIv = headView.findViewById(R.id.iv_head_arrow);
		// Added as a non-selectable header, so the header is position 0 and
		// getFirstVisiblePosition() == 0 means it is on screen.
		addHeaderView(headView, null, false);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// While a refresh runs, the hint stays on the refreshing text.
			if (startY >= 0 && !refreshing) {
				tipsTv.setText(ev.getY() - startY > PULL_DISTANCE ? R.string.head_unfix_refresh
						: R.string.head_down_refresh);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (startY >= 0 && !refreshing && ev.getY() - startY > PULL_DISTANCE) {
				refreshing = true;
				tipsTv.setText(R.string.head_refreshing);
				arrowIv.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			}
			// Reset on every release, so the next gesture must start again from a press.
			startY = -1;
			break;
		}
		// Always passed on to ListView so normal scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}

	/**
	 * Must be called by the owner after onRefresh finishes; until then no further pull can trigger
	 * a refresh.
	 */
	public void onRefreshComplete() {
		refreshing = false;
		tipsTv.setText(R.string.head_down_refresh);
		arrowIv.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		// Stamps the current time as 24-hour HH:mm.
		lastUpdatedTv.setText(getResources().getString(R.string.head_last_updated) + " "
				+ new SimpleDateFormat("HH:mm").format(new Date()));
	}
}
