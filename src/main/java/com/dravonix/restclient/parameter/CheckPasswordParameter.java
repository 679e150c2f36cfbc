/*
 * Request body that pairs a bookId with a pass and has no login fields.
 */
package com.dravonix.restclient.parameter;

import com.google.gson.annotations.Expose;

public class CheckPasswordParameter {

	/**
	 * The boxed Long allows a null id, which a Gson built with serializeNulls writes as null.
	 */
	public CheckPasswordParameter(Long bookId, String pass) {
		this.bookId = bookId;
		this.pass = pass;
	}

	@Expose
	Long bookId;
	@Expose
	String pass;

}
