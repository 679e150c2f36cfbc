/*
 * Request body with the login fields plus a bookId held as a String, unlike the long bookId in
 * most other parameters.
 */
package com.dravonix.restclient.parameter;

import com.google.gson.annotations.Expose;

public class AddRemoveTopFilmParameter extends LoginInformationParameter {

	@Expose
	String bookId;

	public AddRemoveTopFilmParameter(String facebookToken, String bookId, String userId, String token, String imei) {
		super(facebookToken, userId, token, imei);
		this.bookId = bookId;
	}

}
