/*
 * List request body: the login fields plus a timestamp and an ownerUserId that is separate from
 * the caller's userId.
 */
package com.dravonix.restclient.parameter;

import com.google.gson.annotations.Expose;

public class ListParameter extends LoginInformationParameter {

	@Expose
	String timestamp;
	@Expose
	String ownerUserId;

	public ListParameter(String facebookToken, String timestamp, String userId, String ownerUserId, String token, String imei) {
		super(facebookToken, userId, token, imei);
		this.timestamp = timestamp;
		this.ownerUserId = ownerUserId;
	}
}
