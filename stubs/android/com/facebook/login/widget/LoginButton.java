// Stand-in for the Facebook SDK's LoginButton (the SDK and its sign-in service can't be had here). A click
// reports success at once to the registered callbacks with a new access token of the form
// "standin-facebook-user:<random UUID>", which names one fixed stand-in user; the app then sends it to /user/register.
package com.facebook.login.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LoginButton extends Button {

    static final String STANDIN_USER = "standin-facebook-user";

    private final List<FacebookCallback<LoginResult>> callbacks = new ArrayList<>();

    public LoginButton(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginResult result = new LoginResult(new AccessToken(STANDIN_USER + ":" + UUID.randomUUID()));
                for (FacebookCallback<LoginResult> callback : new ArrayList<>(callbacks))
                    callback.onSuccess(result);
            }
        });
    }

    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.add(callback);
    }
}
