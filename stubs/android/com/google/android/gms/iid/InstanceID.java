// Stand-in for Google Play services' InstanceID (the push service can't be had here): hands out one stand-in
// registration token per process, "standin-gcm-token:<random UUID>".
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final InstanceID INSTANCE = new InstanceID();
    private final String token = "standin-gcm-token:" + UUID.randomUUID();

    public static InstanceID getInstance(Context context) {
        return INSTANCE;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        return token;
    }
}
