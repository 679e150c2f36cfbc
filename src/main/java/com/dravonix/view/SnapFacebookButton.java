/*
 * Custom Facebook login control. Its inflated layout acts as the button and forwards taps to a
 * LoginButton that is created in code and never added to this view's hierarchy. initView builds
 * the LoginButton with its read permissions and picks the label from the XML attribute.
 * registerCallback must run before a tap can start a login, since it wires both the login callback
 * and the click handler. A FrameLayout overlay disables the control and can report its own clicks.
 */
package com.dravonix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.dravonix.R;
import com.dravonix.activity.SnapActivity;
import com.dravonix.util.Util;

public class SnapFacebookButton extends LinearLayout{

    LinearLayout llFacebookButton;
    FrameLayout flDisableButton;
    LoginButton mLoginButton;
    Context mContext;
    SnapActivity mActivity;
    final String TYPE_CONNECT = "connect";
    final String TYPE_DISCONNECT = "disconnect";

    public SnapFacebookButton(Context context) {
        super(context);
        mContext = context;
        initView(null);
    }

    public SnapFacebookButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView(attrs);
    }

    public SnapFacebookButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView(attrs);
    }

    void initView(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_facebook_button, this);
        flDisableButton = (FrameLayout) findViewById(R.id.flDisableButton);
        llFacebookButton = (LinearLayout) findViewById(R.id.ll_facebook_button);
        mLoginButton = new LoginButton(getContext());
        // Every login started from this control asks for the public_profile, email and
        // user_friends read permissions.
        mLoginButton.setReadPermissions("public_profile", "email", "user_friends");

        if(attrs != null) {
            TypedArray attrsSnapFacebookButton = getContext().obtainStyledAttributes(attrs, R.styleable.SnapFacebookButton);

            SnapTextView mDisconnectTextView = (SnapTextView) findViewById(R.id.stv_facebook);
            // Index 0 picks the label: connect shows the login text and disconnect shows the
            // disconnect text. Any other value, or none, keeps the layout's default text.
            String disconnectString = attrsSnapFacebookButton.getString(0);
            if(disconnectString != null) {
                if(disconnectString.equals(TYPE_CONNECT)) {
                    mDisconnectTextView.setText(mContext.getString(R.string.facebook_login));
                } else if(disconnectString.equals(TYPE_DISCONNECT)){
                    mDisconnectTextView.setText(mContext.getString(R.string.facebook_disconnect));
                }
            }
            attrsSnapFacebookButton.recycle();
        }
    }

    public void enableButton(boolean enable) {
        // Passing true hides the overlay with GONE and passing false shows it. Clicks on the
        // overlay go to the listener given to registerCallback or setOnDisableButtonClick.
        flDisableButton.setVisibility(enable ? GONE : VISIBLE);
    }

    public void registerCallback(SnapActivity activity, CallbackManager mCallbackManager, FacebookCallback<LoginResult> callback, OnClickListener listener) {
        mActivity = activity;
        mLoginButton.registerCallback(mCallbackManager, callback);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out first means the LoginButton click starts a new login flow rather
                // than treating the user as already signed in. The result goes to the callback
                // registered above.
                LoginManager.getInstance().logOut();
                mLoginButton.performClick();
            }
        });
        if(Util.isObjectNotNull(listener)) {
            setOnDisableButtonClick(listener);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Listeners are attached to the inner layout rather than to this view. The null check is
        // needed because llFacebookButton is only assigned in initView.
        if(Util.isObjectNotNull(llFacebookButton)) {
            llFacebookButton.setOnClickListener(l);
        }
    }

    public void setOnDisableButtonClick(final OnClickListener listener) {
        if(Util.isObjectNotNull(flDisableButton)) {
            flDisableButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(v);
                }
            });
        }
    }

}
