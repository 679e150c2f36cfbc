// Stand-in for the Facebook SDK's FacebookSdk (the SDK and its sign-in service can't be had here): initialising does nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
