package com.dravonix.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.dravonix.R;
import com.dravonix.storage.Settings;

import java.io.IOException;

/**
 * Intent service that actually handles Google Cloud Messaging registration.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    private static final String[] TOPICS = {"global"};
    
    public RegistrationIntentService() {
        super(TAG);
    }

    /**
     * This runs on the IntentService worker thread, so the blocking token and subscribe calls are
     * allowed here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            // The token is stored before any network step, so it is kept even if sending or
            // subscribing fails afterwards.
            Settings.setGCMToken(this, token);
            Log.i(TAG, "GCM Registration Token received");

            sendRegistrationToServer(token);

            // Subscribe to topic channels
            subscribeTopics(token);

            // This is set to true only when fetching, sending and every topic subscription all
            // succeed. Any exception goes to the catch block, which stores false.
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        // Notify UI that registration has completed.
        Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
        // The broadcast is sent on both success and failure, and receivers read
        // SENT_TOKEN_TO_SERVER to tell them apart.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Hook for sending the registration token to the app's server; currently does nothing.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if a subscription fails
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            // The /topics/ prefix is the same one MyGcmListenerService checks on incoming senders.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
