// Stand-in for Google Play services' GcmPubSub (the push service can't be had here): subscribing is accepted
// and does nothing; messages reach the app through GcmListenerService.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {

    private static final GcmPubSub INSTANCE = new GcmPubSub();

    public static GcmPubSub getInstance(Context context) {
        return INSTANCE;
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
    }
}
