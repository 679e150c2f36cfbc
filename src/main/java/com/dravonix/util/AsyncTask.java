package com.dravonix.util;

/**
 * The app's AsyncTask: Android's, under the app's own name so the bitmap tasks share one base.
 * SnapApplication loads it on the main thread before any worker starts.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
