/*
 * Shared constants: backend and web addresses, storage bucket folder prefixes, billing product
 * ids, media timing and volume limits, video and image output sizes, cache sizes, download size
 * thresholds, and keys for extras. Other classes read them directly, for example BitmapHelper
 * through imageHeight and thumbSize.
 */
package com.dravonix.util;

public class Constants {

    public static final String IDENTITY_POOL = "YOUR_IDENTITY_POOL_ID";

    public static final String IMAGE_CACHE_DIR = "thumbs";
    public static final String IMAGES_CACHE_DIR = "images";

    public static final int MEDIA_MIN_TIME = 1;
    public static final int MEDIA_MAX_TIME = 10;

    public static final int CHAPTER_DEFAULT_TIME = 2000;

    /**
     * 25 matches Blur's UP_LIMIT, the largest radius its RenderScript blur accepts.
     */
    public static final int BLUR_MAX = 25;
    /**
     * The default blur radius lies inside Blur's accepted 1 to 25 range.
     */
    public static final int BLUR = 15;

    public static final int MAX_VOLUME = 10;

    public static final int VIDEO_VOLUME = 5;

    public static final String SKU_DEFAULT =  "com.storycloudapp.subscription";

    public static final String URL_BASE = "http://api.app.example/webservice/";

    public static final String URL_USER = "user";
    public static final String URL_BOOK = "book";
    public static final String URL_APPLE = "https://itunes.apple.com/br/app/sample-app/id0000000000?l=en&mt=8";

    public static final String URL_TERMS = "http://app.example/terms-of-use";
    public static final String URL_STORY = "http://app.example";

    public static final String S3_BUCKET = "app-bucket";
    public static final String PHOTO_FOLDER = "photo/";
    public static final String USER_FOLDER = "user/";
    public static final String S3_FILES_PATH = "Production/";
    public static final String AUDIO_FOLDER = "audio/";
    public static final String MEDIA_FOLDER = "media/";
    public static final String MONEY_CURRENCY = "$";

	/*
	Video creation
	 */
    public static final int videoWidth = 1280;
    public static final int videoHeight = 720;
    public static final int videoWidthLow = 640;
    public static final int videoHeightLow = 360;
    public static final int imageWidth = 1920;
    /**
     * BitmapHelper.getBitmapFile scales covers taller than this down to 1080 pixels high.
     */
    public static final int imageHeight = 1080;

	/*
	Thumb Configuration
	 */
    public static final int    thumbSize            = 220; /* high quality thumbs */

    public static final Double MEDIA_DEFAULD_TIME       = 2.0;
    public static final Double MIN_TIME_BOOK_DOWNLOADED_TO_PLAY = 10.0;
    public static final Double APP_SIZE_MAX_GB = 1.8;

    public static final Double MUSIC_DOWNLOAD_MIN_SIZE_MB = 10.0;
    public static final Double IMAGE_DOWNLOAD_MIN_SIZE_MB = 2.0;
    public static final Double VIDEO_DOWNLOAD_MIN_SIZE_MB = 50.0;

    public static final String VIDEO_COMPRESSOR_TEMP_DIR = "/Temp/";
    public static final float MEM_CACHE_SIZE_PERCENT = 0.08f;
    /**
     * This is 2 * 1024 * 1024 = 2097152, which is 2 MiB when read as bytes.
     */
    public static final int MEMORY_CACHE_SIZE   = 2 * 1024 * 1024;
    /**
     * 7 * 1024 = 7168. The unit is set by whatever code reads the value.
     */
    public static final int MEDIA_CACHE_SIZE    = 7 * 1024;

    /**
     * These are Google Play billing's reserved static test product ids, which return fixed
     * refunded, unavailable, purchased or canceled responses.
     */
    static final String SKU_REFUNDED = "android.test.refunded";
    static final String SKU_ITEM_UNAVAILABLE = "android.test.item_unavailable";
    static final String SKU_PURCHASED = "android.test.purchased";
    static final String SKU_CANCELED = "android.test.canceled";
    static final String SKU_SUBSCRIPTION = "com.storycloudapp.subscription";

    /**
     * 60000 ms is one minute, and TEN_MIN_MILISECONDS below is ten times that.
     */
    public static final long ONE_MIN_MILISECONDS = 60000;

    public static final long TEN_MIN_MILISECONDS = 600000;

    /**
     * These nested classes hold only constants, so the fact that they are inner rather than static
     * does not affect reading their fields.
     */
    public class Extras{
        public static final String USER = "USER";
        public static final String IS_LOGIN = "IS_LOGIN";
        public static final String IS_STORY_TV = "IS_STORY_TV";

    }

    public class StoryTV{

        public static final int MAX_CHECK_ATTEMPTS = 6;
        public static final int POLLING_TIME = 4;

    }

    public static final String RECEIVER = "receiver";
}
