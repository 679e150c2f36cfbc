// Stand-in for the Facebook SDK's CallbackManager (the SDK can't be had here). The stand-in LoginButton reports
// its result at once, so no activity result is ever waiting here.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
