/*
 * Profile update body: device info plus name, a push setting, the login fields and the contact
 * data.
 */
package com.dravonix.restclient.parameter;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.dravonix.util.Util;

public class UpdateProfileParameter extends AndroidInfoParameter {
	@Expose
	String name;
	/**
	 * Declared as an int, so it serializes as a JSON number.
	 */
	@Expose
	int pushFromFollowers;
	@Expose
	String facebookToken;
	@Expose
	String token;
	@Expose
	String userId;
	@Expose
	String email;
	@Expose
	String code;
	@Expose
	String photo;
	@Expose
	String imei;

	/**
	 * token, userId, email, code and photo pass through Util.getString; facebookToken, name and
	 * imei are stored as given.
	 */
	public UpdateProfileParameter(Context context, String facebookToken, String name, int pushFromFollowers, String token, String userId, String email, String code, String photo, String imei) {
		super(context);
		this.facebookToken = facebookToken;
		this.name = name;
		this.pushFromFollowers = pushFromFollowers;
		this.token = Util.getString(token);
		this.userId = Util.getString(userId);
		this.email = Util.getString(email);
		this.code = Util.getString(code);
		this.photo = Util.getString(photo);
		this.imei = imei;
	}
}
