/*
 * Forwards results sent through this ResultReceiver to a listener that can be set or replaced at
 * any time; when a Handler is given, delivery runs on that Handler's thread.
 */
package com.dravonix.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class PostCompleteReceiver extends ResultReceiver {
    private Receiver mReceiver;

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    public Receiver getReceiver() {
        return mReceiver;
    }

    public PostCompleteReceiver(Handler handler) {
        super(handler);
    }
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive while no listener is set are dropped.
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
