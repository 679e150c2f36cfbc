/*
 * Request body that names the user to follow, along with the login fields.
 */
package com.dravonix.restclient.parameter;

import com.google.gson.annotations.Expose;

public class FollowerParameter extends LoginInformationParameter {

	@Expose
	String followUserId;

	/**
	 * followUserId is the fourth argument, after token, which differs from the field order.
	 */
	public FollowerParameter(String facebookToken, String userId, String token, String followUserId, String imei) {
		super(facebookToken, userId, token, imei);
		this.followUserId = followUserId;
	}

}
