// Stand-in for Google Play services' GoogleCloudMessaging (the push service can't be had here).
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
