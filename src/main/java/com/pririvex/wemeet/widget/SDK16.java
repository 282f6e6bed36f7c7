/*
 * Runs a Runnable on a view's next animation frame through View.postOnAnimation, an API 16 call.
 */
package com.pririvex.wemeet.widget;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class SDK16 {
    public static void postOnAnimation(View view, Runnable r) {
        view.postOnAnimation(r);
    }
}
