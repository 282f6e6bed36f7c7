/*
 * Activity with no behavior beyond the platform Activity.
 */
package com.pririvex.wemeet.activity;

import android.app.Activity;

public class GenderActivity extends Activity {
}
