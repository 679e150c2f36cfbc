/*
 * Signs the user in by e-mail or by Facebook token against the user service, and ties that login
 * to a Google Play subscription. setGlobalVariables creates the service and starts billing setup.
 * The inventory query fills subscriptionStatus, mPayload and mPurchaseToken, and each register
 * request carries that purchase token. mUserInfoCallback then either hands the user back to the
 * caller, runs the subscription check in onRegistrationSuccess, or starts the purchase flow. A
 * finished purchase stores the new token and re-sends the same kind of login, chosen by whether
 * facebookToken is non-empty. onActivityResult routes billing, Facebook and sign-up results to
 * their handlers by request code.
 */
package com.dravonix.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.dravonix.R;
import com.dravonix.analytics.GoogleAnalyticsTracker;
import com.dravonix.billing.util.IabBroadcastReceiver;
import com.dravonix.billing.util.IabHelper;
import com.dravonix.billing.util.IabResult;
import com.dravonix.billing.util.Inventory;
import com.dravonix.billing.util.Purchase;
import com.dravonix.dialog.OnSnapMessageDialogButtonClick;
import com.dravonix.dialog.SnapDialog;
import com.dravonix.enums.SubscriptionStatus;
import com.dravonix.gcm.RegistrationIntentService;
import com.dravonix.model.User;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.SafeCallback;
import com.dravonix.restclient.parameter.RegisterParameter;
import com.dravonix.restclient.response.StatusResponse;
import com.dravonix.restclient.response.UserInfoResponse;
import com.dravonix.util.Util;
import com.dravonix.view.SnapEditText;
import com.dravonix.view.SnapFacebookButton;
import com.dravonix.view.SnapTextView;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/**
 * Activity responsible for:
 * Making login by e-mail or Facebook, including the in-app subscription
 * Tracking the screen at googleAnalytics
 */
public class LoginActivity extends SnapActivity implements IabBroadcastReceiver.IabBroadcastListener {

    /**
     * Also gives the analytics screen name: "LoginActivity" with "Activity" removed becomes
     * "Login".
     */
    private static final String TAG = "LoginActivity";
    /**
     * Request code for SignUpActivity; onActivityResult acts on it only together with result code
     * 110.
     */
    private static final int SIGN_UP_REQUEST = 115;
    /**
     * Request code for the purchase flow; onActivityResult offers results to the billing helper
     * only when they carry this code.
     */
    private static final int RC_REQUEST = 10001; // arbitrary

    private CallbackManager mFacebookCallbackManager;
    private SafeCallback<UserInfoResponse> mUserInfoCallback;
    private SnapFacebookButton mFacebookButton;
    /**
     * Non-empty after a Facebook login, which makes a completed purchase re-send the Facebook
     * registration; loginWithEmail resets it to "".
     */
    private String facebookToken;
    private SnapTextView stvTerms, stvSignUp, stvSignIn;
    private SnapEditText setEmail, setPassword;
    private CheckBox cbTerms;
    private Animation customAnimation;
    /**
     * Read from the IS_STORY_TV extra; when true, a successful response is returned to the caller
     * as the "USER" extra instead of going through the subscription check, and it is sent to the
     * server as "1" or "0".
     */
    private boolean isStoryTv;
    /**
     * Recomputed before every register request as "no purchase token was sent"; onFailure starts
     * the purchase flow on an invalid receipt only while this is true.
     */
    private boolean registeredWithoutReceipt = true;
    /**
     * Ordinal of SubscriptionStatus checked by onRegistrationSuccess; set from the inventory query
     * and from a completed purchase.
     */
    private int subscriptionStatus = SubscriptionStatus.NOT_ENROLLED.ordinal();


    private IabHelper mHelper;
    /**
     * Developer payload of the owned subscription, or "" when not enrolled; compared with the
     * registered e-mail in the ENROLLED_NOT_LOGGED case.
     */
    private String mPayload = "";
    private int mIsEnrolled = SubscriptionStatus.NOT_ENROLLED.ordinal();
    /**
     * Empty means no receipt; sent with every register request, and set by the inventory query or
     * a completed purchase.
     */
    private String mPurchaseToken = "";
    /**
     * E-mail given to the last purchase flow, used as the expected payload when no user is logged
     * in.
     */
    private String mPendingPayload = "";

    /**
     * Google Play public key of the app, used to verify purchase signatures
     */
    final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgxT92opBnlmqERtc2dUw6QLYw/p4E8JYFyE8XaI2pSROFy7IFnUb7MtDuztMZMbe/7f+YJqmDomfm9j1PTqXjc1WoV2F/t3ltfkIH3TldWVAhLOrzN9j922Ouw5PdPTqXw0p7WNzPpx8bE6sIYgk2FaTY48U8mJQJPo0C1Q9mkCxUyoYm8HrhTbgLadDrWp9uzM9VON+JoVeD6jzgj5sSwcnLmI4ViKfBr/18L4L3rEWXuBM8k7ETbqRvQ0HLYE+eLUyMXN9oZm4f4oTG41qsoL8kLOV2gr6g1iIuI7FpckRjd+MUmhlDwlAh7S/DNLA8C//k+HcrnpqO22Pspl7UQIDAQAB";

    /**
     * Only created once billing setup succeeds, so it stays null after a failed setup and
     * onDestroy checks for that.
     */
    private IabBroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_login);

        // GCM registration only starts when Play services are available; otherwise
        // checkPlayServices may already have shown a resolution dialog and the failure is just
        // logged.
        if(checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        } else {
            Log.e(TAG, "Failure check play services");
        }

        // Pans the window instead of resizing it when the soft keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected void onResume() {
        super.onResume();

        GoogleAnalyticsTracker.trackScreen(TAG.replace("Activity", ""));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // very important:
        if (mBroadcastReceiver != null) {
            // Unregisters the receiver that the billing setup callback registered.
            unregisterReceiver(mBroadcastReceiver);
        }

        // very important:
        if (mHelper != null) {
            // Setting mHelper to null right after disposing makes any pending setup, inventory or
            // purchase listener return early through its mHelper null check.
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

    @Override

    public void setGlobalVariables() {
        // Service used by both loginWithEmail and loginWithFacebook.
        mUserService = HttpClientController.getInstance().provideUserService();
        // The Facebook button callback only fires if activity results are forwarded to this
        // manager, which onActivityResult does.
        mFacebookCallbackManager = CallbackManager.Factory.create();

        customAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_alpha);
        if (Util.isObjectNotNull(getIntent()))
        {
            // Defaults to false when the extra is absent.
            isStoryTv = getIntent().getBooleanExtra("IS_STORY_TV", false);
        }

        // Setup is asynchronous, so a login made before the inventory arrives still sees
        // NOT_ENROLLED and an empty purchase token.
        setUpBilling();

    }

    @Override
    public void registerCallbacks() {

        mUserInfoCallback = new SafeCallback<UserInfoResponse>() {
            @Override
            public void onSuccess(UserInfoResponse response, Response response2) {
                dismissLoadingDialog();
                if (response.isStatusOk()) {

                    // Copies the current facebookToken into the response; after an e-mail login it
                    // is "".
                    response.setFacebookToken(facebookToken);
                    if (!isStoryTv)
                        onRegistrationSuccess(response);
                    else {
                        Intent result = new Intent();
                        result.putExtra("USER", response);
                        setResult(RESULT_OK, result);
                        finish();
                    }

                } else {

                    // A receipt-invalid status inside a successful response re-sends the Facebook
                    // registration with whatever purchase token is held now.
                    if (response.isReceiptInvalid()) loginWithFacebook();
                    else if (response.isInvalidAccessToken()) {
                        showMessageDialog("", response.getMessage(), new OnSnapMessageDialogButtonClick() {
                            @Override
                            public void onButtonClick(SnapDialog dialog, int index) {
                                // Button index 2 is the OK button; only that choice logs the user
                                // out before the dialog closes.
                                if (index == 2) {
                                    /** logout if click OK **/
                                    Util.logOut(LoginActivity.this, true);
                                }
                                dialog.dismiss();

                            }
                        });
                    }
                    else {
                        // An empty server message is passed on as null.
                        showRequestErrorDialog(!"".equals(response.getMessage()) ? response.getMessage() : null);
                    }
                }

            }

            @Override
            public void onFailure(RetrofitError error) {
                // Tries to read the error body as a StatusResponse; the body is cast to
                // TypedByteArray to get its raw bytes.
                if (Util.isObjectNotNull(error) && Util.isObjectNotNull(error.getResponse())) {
                    TypedInput body = error.getResponse().getBody();
                    if (Util.isObjectNotNull(body)) {
                        String responseBodyStr = new String(((TypedByteArray)body).getBytes());
                        if (Util.isStringValid(responseBodyStr)) {
                            StatusResponse response = null;
                            try {
                                // A parse error is only printed and leaves response null, which
                                // falls through to the generic error below.
                                response = new Gson().fromJson(responseBodyStr, StatusResponse.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (Util.isObjectNotNull(response)) {
                                // An invalid receipt on a request sent without a token starts the
                                // purchase flow with the e-mail field text as payload; any other
                                // parsed status shows its message.
                                if (response.isReceiptInvalid() && registeredWithoutReceipt) {
                                    subscribe(setEmail.getText());
                                }
                                else {
                                    showRequestErrorDialog(response.getMessage());
                                }
                                // Dismisses and returns here so the generic error below is not
                                // shown as well.
                                dismissLoadingDialog();
                                return;

                            }
                        }
                    }
                }
                // Reached when there is no error, no response, no body, an empty body or an
                // unparsable body.
                showRequestErrorDialog(null);
                dismissLoadingDialog();
            }
        };
        registerCallback(mUserInfoCallback);
    }

    @Override
    public void registerIds(View mainView) {
        mFacebookButton = (SnapFacebookButton) findViewById(R.id.facebookButtonLoginActivity);
        stvTerms = (SnapTextView) findViewById(R.id.stvTermsLink);
        cbTerms = (CheckBox) findViewById(R.id.cbTerms);
        stvSignUp = (SnapTextView) findViewById(R.id.stvSignUpLoginActivity);
        stvSignIn = (SnapTextView) findViewById(R.id.stvSignInLoginActivity);
        setEmail = (SnapEditText) findViewById(R.id.setEmailLoginActivity);
        setPassword = (SnapEditText) findViewById(R.id.setPasswordLoginActivity);
    }

    @Override
    public void setListeners() {


        cbTerms.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The Facebook button is enabled only while the terms box is checked.
                mFacebookButton.enableButton(isChecked);
            }
        });

        stvTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if (customAnimation != null)
                    v.startAnimation(customAnimation);

                // Waits 500 ms so the alpha animation can play before the web view opens.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
                        intent.putExtra(WebViewActivity.EXTRA_TITLE, getString(R.string.terms));
                        intent.putExtra(WebViewActivity.EXTRA_URL, "http://app.example/terms-of-use");
                        startActivity(intent);
                    }
                }, 500);

            }
        });


        FacebookCallback<LoginResult> mCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                showLoadingDialog();

                // Kept so later retries, after an invalid receipt or a completed purchase, reuse
                // the same Facebook token.
                facebookToken = loginResult.getAccessToken().getToken();
                loginWithFacebook();
                Log.d("Facebook Login", "Logged");
            }

            @Override
            public void onCancel() {
                dismissLoadingDialog();
                Log.d("Facebook Login", "Cancelled");
            }

            @Override
            public void onError(FacebookException exception) {
                dismissLoadingDialog();
                Log.d("Facebook Login", "Failed");
            }
        };


        mFacebookButton.registerCallback(this, mFacebookCallbackManager, mCallback, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra click listener shows the terms-not-selected message.
                showInfoMessage(getString(R.string.terms_not_selected_error));
            }
        });

        stvSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (customAnimation != null)
                    v.startAnimation(customAnimation);

                Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);
                intent.putExtra("IS_STORY_TV", isStoryTv);
                // The result comes back to onActivityResult under SIGN_UP_REQUEST.
                startActivityForResult(intent, SIGN_UP_REQUEST);
            }
        });

        stvSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (customAnimation != null)
                    v.startAnimation(customAnimation);


                // Fields are checked first and the && short-circuits, so the terms message appears
                // only once e-mail and password pass.
                if (validateFields() && userAgreedWithTerms())  loginWithEmail();

            }
        });
    }

    @Override
    public void populateViews() {

        // Turns focusability off and then on again for both the wrapper and its inner edit text;
        // all four flags end up true.
        setEmail.getEditText().setFocusableInTouchMode(false);
        setEmail.setFocusableInTouchMode(false);
        setEmail.getEditText().setFocusable(false);
        setEmail.setFocusable(false);
        setEmail.getEditText().setFocusableInTouchMode(true);
        setEmail.setFocusableInTouchMode(true);
        setEmail.getEditText().setFocusable(true);
        setEmail.setFocusable(true);

        // Shows the e-mail keyboard variant for the address field.
        setEmail.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    private void complain(String message) {
        // Billing problems are only logged; the user sees no message from here.
        Log.e(TAG, "In app purchase: " + message);
    }


    private void setUpBilling() {

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        // The helper uses the public key constant to check purchase signatures.
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // debug logging stays off
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // After a failed setup no receiver is registered and no inventory is queried, so
                // the status stays NOT_ENROLLED.
                if (!result.isSuccess()) {
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // Dynamically register for broadcast messages about updated purchases.
                // The receiver must be registered after IabHelper is set up,
                // but before the first inventory query.
                mBroadcastReceiver = new IabBroadcastReceiver(LoginActivity.this);
                // The receiver calls receivedBroadcast when Play reports changed purchases, which
                // queries the inventory again.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(mBroadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                try {
                    // Runs asynchronously; mGotInventoryListener fills the subscription fields
                    // when it ends.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    complain("Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    /**
     * Maps the subscription purchase to a status through Util.getSubscricptionStatus and copies it
     * into both status fields.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            Purchase purchase = inventory.getPurchase("com.storycloudapp.subscription");
            mIsEnrolled = Util.getSubscricptionStatus(purchase);
            subscriptionStatus = mIsEnrolled;
            // Payload and token are read only when the status is not NOT_ENROLLED; otherwise both
            // become "", so later requests go without a receipt.
            mPayload = mIsEnrolled != SubscriptionStatus.NOT_ENROLLED.ordinal() ? purchase.getDeveloperPayload() : "";
            mPurchaseToken = mIsEnrolled != SubscriptionStatus.NOT_ENROLLED.ordinal() ? purchase.getToken() : "";

            Log.d(TAG, "User is " + (mIsEnrolled != SubscriptionStatus.NOT_ENROLLED.ordinal() ? "Enrolled" : "not Enrolled"));

            if (Util.isObjectNotNull(purchase))
                Log.d(TAG, "Purchase token: "+purchase.getToken()+" payload: "+purchase.getDeveloperPayload());
            else Log.d(TAG, "No subscription found");


            Log.d(TAG, "subscription status: " + mIsEnrolled);

        }
    };


    private boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        // Without a logged-in user the payload must match the one sent with the purchase flow
        String expected = User.hasLogin() ? User.getInstance().getEmail() : mPendingPayload;
        return expected != null && !expected.equals("") && expected.equals(payload);
    }

	/**
	 * A failed or unverified purchase is only logged, and the status is left unchanged.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}

			Log.d(TAG, "Purchase successful.");

			// Only the subscription SKU changes status; mPayload is not updated here.
			if (purchase.getSku().equals("com.storycloudapp.subscription")) {
				// bought the subscription
				Log.d(TAG, "Subscription purchased.");
				mIsEnrolled = SubscriptionStatus.ENROLLED.ordinal();
				subscriptionStatus = SubscriptionStatus.ENROLLED.ordinal();
                // Storing the token first makes the repeated login below carry the new receipt.
                mPurchaseToken = purchase.getToken();
                // A non-empty facebookToken repeats the Facebook registration; otherwise the
                // e-mail login reads the current field texts again.
                if (Util.isStringValid(facebookToken)) {
                    loginWithFacebook();
                } else {
                    loginWithEmail();
                }


			}
	}
	};


    /**
     * Recreates the helper if onDestroy has cleared it, then launches the purchase flow with the
     * e-mail as developer payload.
     */
    private void subscribe(String email) {
        try {
            if (!Util.isObjectNotNull(mHelper))
            {
                mHelper = new IabHelper(LoginActivity.this, base64EncodedPublicKey);

            }
            // Stored before launching, so verifyDeveloperPayload can compare against it when no
            // user is logged in.
            mPendingPayload = email;
            mHelper.launchSubscriptionPurchaseFlow(LoginActivity.this, "com.storycloudapp.subscription",
                    RC_REQUEST, mPurchaseFinishedListener, email);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error launching purchase flow. Another async operation in progress.");
        }
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS returns false; only user-resolvable errors show Play's
        // dialog, which uses request code 9000.
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000)
                        .show();
            }
            return false;
        }
        return true;
    }

    private void onRegistrationSuccess(UserInfoResponse response) {

        if (subscriptionStatus == SubscriptionStatus.ENROLLED.ordinal()
                || (subscriptionStatus == SubscriptionStatus.ENROLLED_NOT_LOGGED.ordinal() && mPayload.equals(response.getEmail() )) ) {
            // The user is updated before onLoginSucceed finishes the activity.
            User.getInstance().updateUser(response);
            onLoginSucceed();

		} else if (subscriptionStatus == SubscriptionStatus.ENROLLED_NOT_LOGGED.ordinal() && !mPayload.equals(response.getEmail() ))
        {
            showRequestErrorDialog(getString(R.string.email_subscription_error));
        }
        else if (subscriptionStatus == SubscriptionStatus.ENROLLED_OTHER_USER.ordinal() )
        {
            showRequestErrorDialog(getString(R.string.email_subscription_error));
        }
        else subscribe(response.getEmail());
    }


    boolean validateFields() {
        // Lower-casing applies only to this check; loginWithEmail sends the typed text with
        // trailing spaces removed.
        String email = setEmail.getEditText().getText().toString().toLowerCase();

        /** Verify if email is valid**/
        if (!Util.isValidEmail(email)) {
            showInfoMessage(getString(R.string.user_email_error));
            return false;
        }

        /** Verify if password is empty **/
        String password = setPassword.getEditText().getText().toString();
        // Only a fully empty password is rejected; one made of spaces passes.
        if (password.equals("")) {
            showInfoMessage(getString(R.string.blank_password_error));
            return false;
        }
        return true;
    }


    private boolean userAgreedWithTerms() {
        if (!cbTerms.isChecked()) {
            showInfoMessage(getString(R.string.terms_not_selected_error));
            return false;
        }

        return true;
    }

    private void loginWithEmail() {

        showLoadingDialog();

        // Set for each request, so a purchase token obtained later turns off the purchase retry in
        // onFailure.
        registeredWithoutReceipt = mPurchaseToken.equals("");

        // Clearing the token makes a purchase that completes later re-send the e-mail login, not
        // the Facebook one.
        facebookToken = "";

        RegisterParameter parameter = null;

        // The e-mail variant sends an empty Facebook token and an empty fourth field, the held
        // purchase token, and "1" or "0" for isStoryTv.
        parameter = new RegisterParameter(this, "",

                Util.removeSpacesAtTheEnd(
                        setEmail.getEditText().getText().toString()),
                        Util.removeSpacesAtTheEnd(
                                setPassword.getEditText().getText().toString()),
                                "",
                                mPurchaseToken, isStoryTv ? "1":"0");

        mUserService.register(parameter, mUserInfoCallback);
    }
    private void loginWithFacebook() {

        showLoadingDialog();

        registeredWithoutReceipt = mPurchaseToken.equals("");

        // The Facebook variant sends only the token, the purchase token and the story flag.
        RegisterParameter parameter = new RegisterParameter(this, facebookToken,
                mPurchaseToken, isStoryTv ? "1":"0");

        mUserService.register(parameter, mUserInfoCallback);
    }

    public void onLoginSucceed() {
        Activity activity = LoginActivity.this;
        // RESULT_OK is set without data, unlike the isStoryTv path, which attaches the "USER"
        // extra.
        activity.setResult(RESULT_OK);
        activity.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        if (Util.isObjectNotNull(mHelper) && (requestCode == RC_REQUEST)) {
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled by the billing helper, so handle it ourselves
                super.onActivityResult(requestCode, resultCode, data);
                mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        } else {
            // All other results go to the base class and to the Facebook manager before the
            // sign-up check; sign-up success is recognised by result code 110.
            super.onActivityResult(requestCode, resultCode, data);
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            if (requestCode == SIGN_UP_REQUEST && resultCode == 110) {
                UserInfoResponse userInfoResponse = null;
                String userEmail = "";
                String userPassword = "";
                if (Util.isObjectNotNull(data)) {
                    // Sign-up returns the user under "user" and the password under
                    // "user_password".
                    userInfoResponse = (UserInfoResponse) data.getParcelableExtra("user");
                    userEmail = userInfoResponse.getEmail();
                    userPassword = data.getStringExtra("user_password");
                }
                // For isStoryTv the signed-up user is returned straight to the caller, skipping
                // the subscription check.
                if (isStoryTv)
                {
                    Intent result = new Intent();
                    result.putExtra("USER", userInfoResponse);
                    setResult(RESULT_OK, result);
                    finish();
                }
                else if (userInfoResponse != null){
                    // Filling the fields matters because a purchase started from
                    // onRegistrationSuccess ends in loginWithEmail, which reads them.
                    setEmail.setText(userEmail);
                    setPassword.setText(userPassword);
                    onRegistrationSuccess(userInfoResponse);
                }

            }
        }

    }

    /**
     * Recreates the helper if onDestroy has cleared it, then queries the inventory again so the
     * status fields follow the broadcast.
     */
    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        try {
            if (!Util.isObjectNotNull(mHelper))
            {
                mHelper = new IabHelper(LoginActivity.this, base64EncodedPublicKey);
            }
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
        }
    }
}
