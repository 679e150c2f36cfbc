/*
 * Profile request body: device info from AndroidInfoParameter plus its own login fields and an
 * androidReceipt string.
 */
package com.dravonix.restclient.parameter;

import android.content.Context;

import com.google.gson.annotations.Expose;

public class GetProfileParameter extends AndroidInfoParameter {

	@Expose
	String facebookToken;
	@Expose
	String token;
	@Expose
	String userId;
	@Expose
	String imei;
	@Expose
	String androidReceipt;

	/**
	 * Sends only device info; every login field and androidReceipt stays null.
	 */
	public GetProfileParameter(Context context) {
		super(context);
	}

	/**
	 * Leaves androidReceipt null; the six-argument form sets it as well.
	 */
	public GetProfileParameter(Context context, String facebook, String token, String userId, String imei) {
		super(context);
		facebookToken = facebook;
		this.token = token;
		this.userId = userId;
		this.imei = imei;
	}

	public GetProfileParameter(Context context, String facebook, String token, String userId, String receipt, String imei) {
		super(context);
		facebookToken = facebook;
		this.token = token;
		this.userId = userId;
		androidReceipt = receipt;
		this.imei = imei;
	}
}
