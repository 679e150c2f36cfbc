/*
 * Book detail request body: the login fields plus a long bookId, pass and a timestamp string.
 */
package com.dravonix.restclient.parameter;

import com.google.gson.annotations.Expose;

public class BookDetailParameter extends LoginInformationParameter {

	/**
	 * The time argument is stored under the JSON key timestamp.
	 */
	public BookDetailParameter(String facebookToken, long bookId, String pass, String time, String userId, String token, String imei) {
		super(facebookToken, userId, token, imei);
		this.bookId = bookId;
		this.pass = pass;
		this.timestamp = time;
	}

	@Expose
	long bookId;
	@Expose
	String pass;
	@Expose
	String timestamp;
}
