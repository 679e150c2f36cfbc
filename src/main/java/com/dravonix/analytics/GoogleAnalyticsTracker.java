/*
 * Keeps one analytics tracker for the whole process, built from the global_tracker XML config, and
 * sends screen-view hits through it. Call instantiateDefaultTracker first; until then trackScreen
 * drops hits without error.
 */
package com.dravonix.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dravonix.R;

public class GoogleAnalyticsTracker {

    /**
     * Static and shared by every caller; it stays null until instantiateDefaultTracker first runs.
     */
    private static Tracker mTracker;

    /**
     * Synchronized so that concurrent first calls build only one tracker; later calls keep the
     * existing one.
     */
    synchronized public static void instantiateDefaultTracker(Context context) {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
        }
    }

    public static void trackScreen(String name) {
        if (mTracker != null && name != null) {
            mTracker.setScreenName(name);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
