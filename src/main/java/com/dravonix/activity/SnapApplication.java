/*
 * Application object that sets up crash reporting, analytics, the Sugar ORM, the Facebook SDK and
 * image loading when the process starts, and holds static shared state. mContext gives static code
 * an application context, mReceiver is the PostCompleteReceiver that SnapActivity creates and
 * passes to services, and mCache backs the Picasso singleton. Multidex is installed in
 * attachBaseContext, before onCreate runs.
 */
package com.dravonix.activity;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.orm.SugarApp;
import com.orm.SugarContext;
import com.dravonix.analytics.GoogleAnalyticsTracker;
import com.dravonix.model.User;
import com.dravonix.service.PostCompleteReceiver;
import com.dravonix.util.ImageLoaderHelper;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

public class SnapApplication extends SugarApp {

    /**
     * Null until onCreate assigns it, so getContext returns null before then.
     */
    public static Context mContext;
    public static PostCompleteReceiver mReceiver;
    public static LruCache mCache;

    @Override
    public void onCreate() {
        // Loads and initializes these classes at the very start of onCreate, on the thread running
        // it; a missing class is ignored.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            // ignored
        }
        try {
            Class.forName("com.dravonix.util.AsyncTask");
        } catch (ClassNotFoundException e) {
            // ignored
        }
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // User values are set after Fabric.with so that Crashlytics is already running.
        Crashlytics.setUserEmail(User.getInstance().getEmail());
        Crashlytics.setUserName(User.getInstance().getName());
        Crashlytics.setUserIdentifier(User.getInstance().getUserIdString());
        GoogleAnalyticsTracker.instantiateDefaultTracker(this);
        SugarContext.init(this);
        FacebookSdk.sdkInitialize(this);
        ImageLoaderHelper.initWithDefaultConfiguration(this);
        mContext = this;
        // 1024 * 1024 * 2 = 2,097,152 bytes, a 2 MB memory cache.
        mCache = new LruCache(1024 * 1024 * 2);
        // Relies on mContext being assigned on the line above; Picasso accepts a singleton only
        // once per process.
        Picasso.setSingletonInstance(new Picasso.Builder(getContext()).memoryCache(mCache).build());
    }

    @Override
    public void onTerminate() {
        SugarContext.terminate();
        ImageLoaderHelper.destroy();
        super.onTerminate();
    }

    public static Context getContext() {
        return mContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before any class in them is loaded.
        MultiDex.install(this);
    }
}
