/*
 * Base of most request bodies: four exposed credential fields, set once by the constructor and
 * read through getters.
 */
package com.dravonix.restclient.parameter;

import com.google.gson.annotations.Expose;
import com.dravonix.util.Util;

public class LoginInformationParameter {
	@Expose
	String facebookToken;
	@Expose
	String userId;
	@Expose
	String token;
	@Expose
	String imei;

	public LoginInformationParameter(String facebookToken, String userId, String token, String imei) {
		this.facebookToken = facebookToken;
		this.userId = userId;
		this.token = token;
		this.imei = imei;
	}

	/**
	 * The getters do not affect the JSON, since Gson builds it from the fields directly; three of
	 * them pass through Util.getString, but getImei returns the raw field.
	 */
	public String getFacebookToken() {
		return Util.getString(facebookToken);
	}

	public String getUserId() {
		return Util.getString(userId);
	}

	public String getToken() {
		return Util.getString(token);
	}

	public String getImei() {
		return imei;
	}
}
