package com.dravonix.googlephotos;

import com.dravonix.activity.SnapApplication;
import com.dravonix.storage.Settings;

/**
 * Addresses and parameters of the Google Photos (Picasa Web Albums) feed. The feed is reached
 * through the backend's address setting.
 */
public class Constants {
    public static final String URL_FILES_FIELDS = "?kind=album&access=all";
    public static final String URL_EXTN_API_KEY = "&v=2";
    public static final String URL_MEDIA_FIELDS = "?kind=photo";
    public static final int URL_MAX_NUMBER_OF_RESULTS = 50;
    public static final String URL_MEDIA_MAX_RESULTS = "max-results=" + URL_MAX_NUMBER_OF_RESULTS;
    public static final String URL_MEDIA_INDEX = "start-index=";
    public static final String HEADER_NAME_AUTH = "Authorization";
    public static final String HEADER_AUTH_VAL_PRFX = "Bearer ";

    /**
     * The album list address, up to the user id.
     */
    public static String getUrlFiles() {
        return Settings.getServerUrl(SnapApplication.getContext()) + "/data/feed/api/user/";
    }
}
