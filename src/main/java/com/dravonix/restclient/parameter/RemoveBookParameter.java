/*
 * Request body that names one book by its long id, along with the login fields.
 */
package com.dravonix.restclient.parameter;

import com.google.gson.annotations.Expose;

public class RemoveBookParameter extends LoginInformationParameter {

	/**
	 * bookId follows the login arguments here, unlike in GetLikesParameter.
	 */
	public RemoveBookParameter(String facebookToken, String userId, String token, long bookId, String imei) {
		super(facebookToken, userId, token, imei);
		this.bookId = bookId;
	}

	@Expose
	long bookId;

}
