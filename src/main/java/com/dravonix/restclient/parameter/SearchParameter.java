/*
 * Search request body: a search string plus the login fields.
 */
package com.dravonix.restclient.parameter;

import com.google.gson.annotations.Expose;

public class SearchParameter extends LoginInformationParameter {

	@Expose
	String search;

	/**
	 * search is the first argument, ahead of the login fields.
	 */
	public SearchParameter(String search, String facebookToken, String userId, String token, String imei) {
		super(facebookToken, userId, token, imei);
		this.search = search;
		this.facebookToken = facebookToken;
	}

}
