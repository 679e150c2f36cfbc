/*
 * Login fields plus a long bookId; AddCommentParameter extends it, so its bookId is serialized
 * there too.
 */
package com.dravonix.restclient.parameter;

import com.google.gson.annotations.Expose;

public class GetLikesParameter extends LoginInformationParameter {
	@Expose
	long bookId;

	public GetLikesParameter(String facebookToken, long bookId, String userId, String token, String imei) {
		super(facebookToken, userId, token, imei);

		this.bookId = bookId;
	}

}
