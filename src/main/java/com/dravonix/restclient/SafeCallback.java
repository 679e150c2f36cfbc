/*
 * Wraps a Retrofit callback so that results are dropped after onCancel, until onReactivate clears
 * the flag; subclasses implement onSuccess and onFailure.
 */
package com.dravonix.restclient;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class SafeCallback<T> implements Callback<T>, Cancelable {
	/**
	 * Checked when a result arrives, not when the request starts, so a response that arrives after
	 * cancel is discarded.
	 */
	boolean canceled = false;

	@Override
	public void onCancel() {
		canceled = true;
	}

	public void onReactivate() {
		canceled = false;
	}

	@Override
	public void success(T t, Response response) {
		if (!canceled) {
			onSuccess(t, response);
		}
	}

	@Override
	public void failure(RetrofitError retrofitError) {
		// The stack trace is printed even when canceled; only the subclass call is skipped.
		retrofitError.printStackTrace();
		if (!canceled) {
			onFailure(retrofitError);
		}
	}

	public abstract void onSuccess(T t, Response response);

	public abstract void onFailure(RetrofitError retrofitError);
}
