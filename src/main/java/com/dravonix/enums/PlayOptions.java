/*
 * Each playback option is an enum constant whose toString() looks up a localized label in the
 * string resources through SnapApplication.getContext(), so anything that prints or lists a
 * constant shows translated text rather than the constant name.
 */
package com.dravonix.enums;

import com.dravonix.R;
import com.dravonix.activity.SnapApplication;

/**
 * Possible options of play
 */

public enum PlayOptions {

    /**
     * Play photos and videos
     */
    COMPLETE_PLAY {
        @Override
        public String toString() {
            // The resource is read on every call, so the application context must already be
            // available whenever a constant is turned into text.
            return SnapApplication.getContext().getString(R.string.complete_play);
        }
    },
    /**
     * Reproduce all books
     */
    PLAY {
        @Override
        public String toString() {
            return SnapApplication.getContext().getString(R.string.play);
        }
    },

    RESUME {
        @Override
        public String toString() {
            return SnapApplication.getContext().getString(R.string.resume_playing_button);
        }
    },

    ONLY_PHOTOS {
        @Override
        public String toString() {
            return SnapApplication.getContext().getString(R.string.only_photos);
        }
    },

    ONLY_VIDEOS {
        @Override
        public String toString() {
            return SnapApplication.getContext().getString(R.string.only_videos);
        }
    };

}
