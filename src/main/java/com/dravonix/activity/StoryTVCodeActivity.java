/*
 * Pairs the user's account with a StoryTV device using a code the user types or, when the
 * passed-in user already has one, the IMEI from that user. In onStart an already associated user
 * finishes the screen at once, a pending one resumes polling, and otherwise the code field gets
 * focus. Pressing Enter sends a status check: NotAssociated leads to associateUser,
 * PendingApproval starts a poll of up to six status requests four seconds apart on the handler,
 * and Associated saves the user to the shared User and finishes with RESULT_OK. The callbacks and
 * the poll share the code, userInfo and attemptsLeft fields, and the sync view is shown when a
 * request starts and hidden on errors.
 */
package com.dravonix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.dravonix.R;
import com.dravonix.analytics.GoogleAnalyticsTracker;
import com.dravonix.enums.StoryTVStatus;
import com.dravonix.model.User;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.SafeCallback;
import com.dravonix.restclient.parameter.LoginInformationParameter;
import com.dravonix.restclient.parameter.StoryTVStatusParameter;
import com.dravonix.restclient.response.StoryTVStatusResponse;
import com.dravonix.restclient.response.UserInfoResponse;
import com.dravonix.restclient.service.UserService;
import com.dravonix.view.SnapEditText;
import com.dravonix.view.SnapTextView;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class StoryTVCodeActivity extends SnapActivity {

    /**
     * Defaults to true when the intent has no IS_LOGIN extra; while true, back is blocked during
     * syncing and a successful pairing starts the upload service.
     */
    private boolean isLogin = true;

    private View syncView;
    private SnapEditText codeEditText;
    private SnapTextView helpButton;

    private UserInfoResponse userInfo;
    /**
     * Remaining status polls. Set to 6 when approval is pending, and each checkStatus call
     * decrements it, so a chain ends after six requests: 6 becomes 5 on the first request, and
     * after the sixth it is 0 and scheduleStatusRequest reports the error.
     */
    private int attemptsLeft = 0;
    /**
     * Trimmed, uppercased code from the field, or the stored IMEI; sent with every status and
     * associate request.
     */
    private String code;
    private UserService userService = HttpClientController.getInstance().provideUserService();
    /**
     * Built during construction on the main thread, so the delayed poll runs on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Posted only by scheduleStatusRequest. It is removed in onStop and onDestroy so no poll starts
     * while the activity is stopped or after it is gone.
     */
    private Runnable checkStatusRunnable = new Runnable() {
        @Override
        public void run() {
            checkStatus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_story_tv_code);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleAnalyticsTracker.trackScreen("StoryTV Code");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Statuses are compared with enum ordinals, so the server's numbers must follow
        // StoryTVStatus declaration order. userInfo comes from the USER extra and is used here
        // without a null check.
        if (!TextUtils.isEmpty(userInfo.getImei()) && userInfo.getStoryTvStatus() == StoryTVStatus.Associated.ordinal()){
            saveUser();
            onAssociationSuccess();
        } else if (!TextUtils.isEmpty(userInfo.getImei()) && userInfo.getStoryTvStatus() == StoryTVStatus.PendingApproval.ordinal()){
            codeEditText.setText(userInfo.getImei());
            // onStop drops queued polls, so coming back to a pending user restarts a fresh chain
            // of six attempts and sends one request right away.
            attemptsLeft = 6;
            code = userInfo.getImei();
            // Clears any poll still queued so only one chain runs.
            handler.removeCallbacks(checkStatusRunnable);
            checkStatus();
        } else {
            codeEditText.getEditText().requestFocus();
            showKeyboard();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(checkStatusRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(checkStatusRunnable);
    }

    @Override
    public void setGlobalVariables() {
        // Missing extra means true, which treats the screen as part of login.
        isLogin = getIntent().getBooleanExtra("IS_LOGIN", true);

        userInfo = getIntent().getParcelableExtra("USER");
    }

    @Override
    public void registerIds(View v) {
        codeEditText = (SnapEditText) findViewById(R.id.code_edit_text);
        helpButton = (SnapTextView) findViewById(R.id.help_button);
        syncView = findViewById(R.id.syncing_view);

        codeEditText.getEditText().setTextColor(ContextCompat.getColor(this, R.color.white));
        // The keyboard suggests capitals; the Enter handler also uppercases, so lowercase input is
        // still sent in capitals.
        codeEditText.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    }

    @Override
    public void populateViews() {

    }

    @Override
    public void setListeners() {
        codeEditText.getEditText().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the key-down of Enter acts, so the matching key-up does not send twice;
                // empty or whitespace-only input returns false and leaves the key to default
                // handling.
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    String enteredCode = codeEditText.getEditText().getText().toString().trim();
                    if (enteredCode.length() > 0) {
                        code = enteredCode.toUpperCase();
                        checkStatusBeforeAssociate();
                        hideKeyboard();
                        return true;
                    }
                }
                return false;
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Help dialog with an empty title.
                showMessageDialog("", getString(R.string.storytv_help));
            }
        });
    }

    @Override
    public void registerCallbacks() {
        // On Associated or PendingApproval the response replaces userInfo as a whole; a non-ok
        // response or any other status hides the sync view and shows the server's message.
        associateUserCallback = new SafeCallback<UserInfoResponse>() {
            @Override
            public void onSuccess(UserInfoResponse userInfoResponse, Response response) {
                if (userInfoResponse.isStatusOk()) {
                    if (userInfoResponse.getStoryTvStatus() == StoryTVStatus.Associated.ordinal()) {
                        userInfo = userInfoResponse;
                        saveUser();
                        onAssociationSuccess();
                        return;
                    } else if (userInfoResponse.getStoryTvStatus() == StoryTVStatus.PendingApproval.ordinal()) {
                        userInfo = userInfoResponse;
                        // No request is sent now; the first status check comes four seconds later.
                        attemptsLeft = 6;
                        scheduleStatusRequest();
                        return;
                    }
                }
                toggleSyncView(false);
                showRequestErrorDialog(userInfoResponse.getMessage());
            }

            @Override
            public void onFailure(RetrofitError error) {
                toggleSyncView(false);
                showRequestErrorDialog(getString(R.string.error_pairing_storytv));
            }
        };

        // Decides whether an association request is needed. Associated and PendingApproval store
        // the code as the IMEI on the local userInfo instead of replacing it.
        checkStatusBeforeAssociateCallback = new SafeCallback<StoryTVStatusResponse>() {
            @Override
            public void onSuccess(StoryTVStatusResponse statusResponse, Response response) {
                if (statusResponse.isStatusOk()) {
                    if (statusResponse.getStoryTvStatus() == StoryTVStatus.Associated.ordinal()) {
                        userInfo.setImei(code);
                        userInfo.setStoryTvStatus(statusResponse.getStoryTvStatus());
                        saveUser();
                        onAssociationSuccess();
                        return;
                    } else if (statusResponse.getStoryTvStatus() == StoryTVStatus.NotAssociated.ordinal()) {
                        // The sync view stays shown while the associate request runs.
                        associateUser();
                        return;
                    } else if (statusResponse.getStoryTvStatus() == StoryTVStatus.PendingApproval.ordinal()) {
                        userInfo.setImei(code);
                        userInfo.setStoryTvStatus(statusResponse.getStoryTvStatus());
                        attemptsLeft = 6;
                        scheduleStatusRequest();
                        return;
                    }
                }
                toggleSyncView(false);
                showRequestErrorDialog(statusResponse.getMessage());
            }

            @Override
            public void onFailure(RetrofitError error) {
                toggleSyncView(false);
                showRequestErrorDialog(getString(R.string.error_pairing_storytv));
            }
        };

        // Handles each poll result. Only Associated and NotAssociated end the chain; a non-ok
        // response, another status or a network failure schedules the next poll, which uses up one
        // attempt.
        checkStatusCallback = new SafeCallback<StoryTVStatusResponse>() {
            @Override
            public void onSuccess(StoryTVStatusResponse statusResponse, Response response) {
                if (statusResponse.isStatusOk()) {
                    if (statusResponse.getStoryTvStatus() == StoryTVStatus.Associated.ordinal()) {
                        userInfo.setImei(code);
                        userInfo.setStoryTvStatus(statusResponse.getStoryTvStatus());
                        saveUser();
                        onAssociationSuccess();
                        return;
                    } else if (statusResponse.getStoryTvStatus() == StoryTVStatus.NotAssociated.ordinal()) {
                        showRequestErrorDialog(getString(R.string.error_pairing_storytv));
                        toggleSyncView(false);
                        return;
                    }
                }
                scheduleStatusRequest();
            }

            @Override
            public void onFailure(RetrofitError error) {
                scheduleStatusRequest();
            }
        };

        registerCallback(associateUserCallback);
        registerCallback(checkStatusBeforeAssociateCallback);
        registerCallback(checkStatusCallback);
    }

    /**
     * Created in registerCallbacks and handed to registerCallback there; the request methods use
     * these fields.
     */
    private SafeCallback<UserInfoResponse> associateUserCallback;
    private SafeCallback<StoryTVStatusResponse> checkStatusBeforeAssociateCallback;
    private SafeCallback<StoryTVStatusResponse> checkStatusCallback;

    @Override
    public void onBackPressed() {
        // Back is ignored only while logging in and the sync view is visible; otherwise the
        // default back applies.
        if (!isLogin || syncView.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
        }
    }

    private void toggleSyncView(boolean show) {
        syncView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Removing before posting keeps at most one queued poll; the delay is 4 * 1000 = 4000 ms.
     */
    private void scheduleStatusRequest() {
        if (attemptsLeft > 0) {
            handler.removeCallbacks(checkStatusRunnable);
            handler.postDelayed(checkStatusRunnable, 4 * 1000);
        } else {
            // All attempts used: the chain stops with the pairing error.
            showRequestErrorDialog(getString(R.string.error_pairing_storytv));
            toggleSyncView(false);
        }
    }

    private void checkStatusBeforeAssociate() {
        toggleSyncView(true);
        StoryTVStatusParameter parameter = new StoryTVStatusParameter(code, String.valueOf(userInfo.getUserId()));
        userService.storyTVStatus(parameter, checkStatusBeforeAssociateCallback);
    }

    private void checkStatus() {
        // Decremented before the request, so a failed request still counts as an attempt.
        attemptsLeft--;
        toggleSyncView(true);
        StoryTVStatusParameter parameter = new StoryTVStatusParameter(code, String.valueOf(userInfo.getUserId()));
        userService.storyTVStatus(parameter, checkStatusCallback);
    }

    private void associateUser() {
        // Sends the Facebook token, the user id as a string, the session token and the entered
        // code.
        LoginInformationParameter loginInformationParameter = new LoginInformationParameter(userInfo.getFacebookToken(),
                String.valueOf(userInfo.getUserId()), userInfo.getToken(), code);
        userService.associateUser(loginInformationParameter, associateUserCallback);
    }

    private void saveUser() {
        // Copies the pairing result into the app-wide User instance.
        User.getInstance().updateUser(userInfo);
    }

    private void onAssociationSuccess() {
        // Upload service starts only in the login flow; both flows return RESULT_OK to the caller.
        if (isLogin) {
            startUploadService(this);
        }
        setResult(Activity.RESULT_OK);
        finish();
    }
}
