// Stand-in for Google Play services' GoogleAuthUtil (Play services and Google sign-in can't be had here):
// hands out a stand-in OAuth token "standin-google-token:<account>:<random UUID>" for any account and scope.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return "standin-google-token:" + accountName + ":" + UUID.randomUUID();
    }
}
