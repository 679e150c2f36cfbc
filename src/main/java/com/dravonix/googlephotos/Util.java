/*
 * Helpers for the Google Photos feed: a connectivity check and a shared image loader that signs
 * its requests. getAuthPicasso caches one Picasso whose OkHttp interceptor adds a bearer header.
 * When the token changes, the old Picasso is shut down and a new one is built, so an instance
 * returned earlier stops taking requests.
 */
package com.dravonix.googlephotos;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class Util {
    private static Picasso authPicasso;
    private static String authPicassoToken;

    public static boolean isDeviceOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * A Picasso that sends the Google auth header with every request; one is kept per token.
     */
    public static synchronized Picasso getAuthPicasso(Context context, final String token) {
        // token must not be null, since equals is called on it.
        if (authPicasso == null || !token.equals(authPicassoToken)) {
            if (authPicasso != null) {
                authPicasso.shutdown();
            }
            OkHttpClient client = new OkHttpClient();
            client.interceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    // Rebuilds each request with the header set, replacing any Authorization value
                    // it already had.
                    return chain.proceed(chain.request().newBuilder()
                            .header(Constants.HEADER_NAME_AUTH, Constants.HEADER_AUTH_VAL_PRFX + token).build());
                }
            });
            // Built on the application context, so the cached instance holds no activity.
            authPicasso = new Picasso.Builder(context.getApplicationContext()).downloader(new OkHttpDownloader(client)).build();
            authPicassoToken = token;
        }
        return authPicasso;
    }
}
