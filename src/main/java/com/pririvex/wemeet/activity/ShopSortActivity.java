/*
 * Shows the shop categories in a grid and opens the category list for the tapped cell. Each tap on
 * one of the first five cells sends an analytics event named after its category before starting
 * ShopSortListActivity with the cell position. The tracker is fetched in onStart, which also
 * records a screen view each time the activity becomes visible.
 */
package com.pririvex.wemeet.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.pririvex.wemeet.R;
import com.pririvex.wemeet.adapter.ShopSortAdapter;

public class ShopSortActivity extends Activity implements View.OnClickListener {

    /**
     * Assigned in onStart; grid taps can only arrive after that, so the click listener always
     * finds it set.
     */
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be requested before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_shop_sort);

        Button backBtn = (Button) findViewById(R.id.btn_header_left);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);

        TextView titleTv = (TextView) findViewById(R.id.tv_header_title);
        titleTv.setText(getResources().getString(R.string.shop_sort));

        GridView constellationGv = (GridView) findViewById(R.id.gv_shop_sort);
        constellationGv.setAdapter(new ShopSortAdapter(this));
        constellationGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 4 map to food, film, hotel, amusement and recommend; any later
                // cell sends no event but still opens the list.
                if (position == 0) {
                    tracker.sendEvent("AndroidV1.1.1/discount/classify/food", "discount_classify_food",
                            "discount_classify_food", null);
                } else if (position == 1) {
                    tracker.sendEvent("AndroidV1.1.1/discount/classify/film", "discount_classify_film",
                            "discount_classify_film", null);
                } else if (position == 2) {
                    tracker.sendEvent("AndroidV1.1.1/discount/classify/hotel", "discount_classify_hotel",
                            "discount_classify_hotel", null);
                } else if (position == 3) {
                    tracker.sendEvent("AndroidV1.1.1/discount/classify/amusement", "discount_classify_amusement",
                            "discount_classify_amusement", null);
                } else if (position == 4) {
                    tracker.sendEvent("AndroidV1.1.1/discount/classify/recommend", "discount_classify_recommend",
                            "discount_classify_recommend", null);
                }

                Intent intent = new Intent(ShopSortActivity.this, ShopSortListActivity.class);
                // The grid position itself is the only category data passed to the next screen.
                intent.putExtra("pos", position);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
        tracker = EasyTracker.getTracker();
        // Sent on every start, so returning to this screen from the list records another view.
        tracker.sendView("AndroidV1.1.1/discount/classify");
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_header_left:
            finish();
            break;
        default:
            break;
        }
    }
}
