/*
 * Entry screen for users without a login that offers two buttons and chains screens that return
 * results. Yes opens LoginActivity, and a successful login returns a UserInfoResponse that is
 * forwarded to StoryTVCodeActivity. No opens PresentationActivity. A RESULT_OK from the
 * presentation or code screen opens MainActivity and finishes this one; any other result leaves
 * this screen showing.
 */
package com.dravonix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.dravonix.R;
import com.dravonix.analytics.GoogleAnalyticsTracker;
import com.dravonix.restclient.response.UserInfoResponse;
import com.dravonix.view.SnapTextView;

public class StoryTVActivity extends SnapActivity {

    /**
     * The distinct codes let onActivityResult tell which child screen returned.
     */
    private static final int LOGIN_REQUEST = 105;
    private static final int PRESENTATION_REQUEST = 106;
    private static final int TV_CODE_REQUEST = 107;

    private SnapTextView yesButton;
    private SnapTextView noButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, which super.onCreate calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState, R.layout.activity_story_tv);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracked on every resume, including returns from child screens.
        GoogleAnalyticsTracker.trackScreen("StoryTV");
    }

    //*******************************************************************************
    // Overrides
    //*******************************************************************************

    @Override
    public void setGlobalVariables() {

    }

    @Override
    public void registerIds(View rootView) {
        // Runs from SnapActivity.onCreate after the layout is set, so both buttons exist before
        // setListeners uses them.
        yesButton = (SnapTextView) findViewById(R.id.yes_button);
        noButton = (SnapTextView) findViewById(R.id.no_button);
    }

    @Override
    public void registerCallbacks() {

    }

    @Override
    public void setListeners() {
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginScreen();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresentationScreen();
            }
        });
    }

    @Override
    public void populateViews() {

    }

    /**
     * to LOGIN_REQUEST
     */
    private void showLoginScreen() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("IS_STORY_TV", true);
        // onActivityResult expects LoginActivity to return RESULT_OK with a USER parcelable extra,
        // which it forwards to the code screen.
        startActivityForResult(intent, LOGIN_REQUEST);
    }

    /**
     * to PRESENTATION_REQUEST
     */
    private void showPresentationScreen() {
        Intent intent = new Intent(this, PresentationActivity.class);
        startActivityForResult(intent, PRESENTATION_REQUEST);
    }

    /**
     * to TV_CODE_REQUEST
     *
     * @param user UserInfoResponse
     */
    private void showStoryTVCodeScreen(UserInfoResponse user) {
        Intent intent = new Intent(this, StoryTVCodeActivity.class);
        intent.putExtra("IS_LOGIN", true);
        // user travels as a parcelable extra under the same "USER" key the login result used.
        intent.putExtra("USER", user);
        startActivityForResult(intent, TV_CODE_REQUEST);
    }

    /**
     * to MainActivity
     */
    private void showMainScreen() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing here removes this screen, so Back from MainActivity does not return to it.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored and this screen stays as it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case LOGIN_REQUEST:
                    // data must be non-null on an OK login result; a missing USER extra forwards
                    // null to the code screen.
                    UserInfoResponse response = (UserInfoResponse) data.getParcelableExtra("USER");
                    showStoryTVCodeScreen(response);
                    break;
                case PRESENTATION_REQUEST:
                // Falls through from PRESENTATION_REQUEST, so both requests lead to the main
                // screen.
                case TV_CODE_REQUEST:
                    showMainScreen();
            }
        }
    }
}
