/*
 * Shows the subscription terms from a static layout, and the top bar's right button leaves the
 * screen through onBackPressed.
 */
package com.dravonix.activity;

import android.os.Bundle;
import android.view.View;

import com.dravonix.R;
import com.dravonix.view.SnapHorizontalBar;

public class SubscriptionTermsActivity extends SnapActivity {
    SnapHorizontalBar horizontalBarTopSubscriptionTermsActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_subscription_terms);
    }

    @Override
    public void setGlobalVariables() {

    }

    @Override
    public void registerIds(View v) {
        horizontalBarTopSubscriptionTermsActivity = (SnapHorizontalBar) findViewById(R.id.horizontalBarTopSubscriptionTermsActivity);
    }

    @Override
    public void registerCallbacks() {

    }

    @Override
    public void populateViews() {

    }

    @Override
    public void setListeners() {
        // Goes through onBackPressed rather than finish, so any back handling of the base activity
        // still runs.
        horizontalBarTopSubscriptionTermsActivity.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
