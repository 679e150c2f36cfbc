/*
 * Launch screen that starts the suggestions and data-size services, then forwards at once to
 * MainActivity when User.hasLogin is true and to StoryTVActivity otherwise. Both routes call
 * finish, so this screen is not returned to. The ScreenInterface hooks are empty because the
 * splash layout needs no lookups, listeners or data.
 */
package com.dravonix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dravonix.R;
import com.dravonix.model.User;

public class SplashActivity extends SnapActivity {

    /**
     * Constructor
     */
    public SplashActivity() {
    }

    //*******************************************************************************
    // Overrides
    //*******************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, which super.onCreate calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState, R.layout.activity_splash);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Each starter does nothing if its service is already running.
        SnapActivity.startSuggestionsService(this);
        SnapActivity.startCheckAppDataSizeService(this);
        if (User.hasLogin()) {
            goToMainScreen();
        } else {
            goToStoryTVScreen();
        }
    }

    @Override
    public void setGlobalVariables() {

    }

    @Override
    public void registerIds(View rootView) {

    }

    @Override
    public void registerCallbacks() {

    }

    @Override
    public void setListeners() {

    }

    @Override
    public void populateViews() {

    }

    /**
     * Goes to {@link com.dravonix.activity.MainActivity}
     */
    private void goToMainScreen() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Closes the splash so Back from the next screen does not return to it.
        finish();
    }

    /**
     * Goes to {@link StoryTVActivity}
     */
    private void goToStoryTVScreen() {
        Intent intent = new Intent(this, StoryTVActivity.class);
        startActivity(intent);
        finish();
    }
}
