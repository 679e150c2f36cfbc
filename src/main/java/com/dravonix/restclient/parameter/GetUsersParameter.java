/*
 * Request body that holds only the inherited login fields and adds no data of its own.
 */
package com.dravonix.restclient.parameter;

public class GetUsersParameter extends LoginInformationParameter {

	public GetUsersParameter(String facebookToken, String userId, String token, String imei) {
		super(facebookToken, userId, token, imei);
	}
}
