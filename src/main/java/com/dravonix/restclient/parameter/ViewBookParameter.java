/*
 * Book view request body: the login fields plus a long bookId and a pass.
 */
package com.dravonix.restclient.parameter;

import com.google.gson.annotations.Expose;

public class ViewBookParameter extends LoginInformationParameter {

	/**
	 * bookId is the first argument, ahead of facebookToken.
	 */
	public ViewBookParameter(long bookId, String facebookToken, String pass, String userId, String token, String imei) {
		super(facebookToken, userId, token, imei);
		this.bookId = bookId;
		this.pass = pass;
	}

	@Expose
	long bookId;
	@Expose
	String pass;

}
