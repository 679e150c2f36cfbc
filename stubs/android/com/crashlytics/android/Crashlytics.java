// Stand-in for Crashlytics (the crash-reporting SDK can't be had here): reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void setUserEmail(String email) {
    }

    public static void setUserName(String name) {
    }

    public static void setUserIdentifier(String identifier) {
    }
}
