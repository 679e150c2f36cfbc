/*
 * Comment request body: the comment text, target mediaId and replyToUserId, plus bookId and the
 * login fields inherited through GetLikesParameter.
 */
package com.dravonix.restclient.parameter;

import com.google.gson.annotations.Expose;

public class AddCommentParameter extends GetLikesParameter {

	@Expose
	String mediaId;
	@Expose
	String replyToUserId;
	@Expose
	String comment;

	/**
	 * The comment argument comes first, ahead of mediaId; bookId and the login fields go to the
	 * superclass.
	 */
	public AddCommentParameter(String comment, String mediaId, String replyToUserId, String facebookToken,
							   long bookId, String userId, String token, String imei) {
		super(facebookToken, bookId, userId, token, imei);
		this.comment = comment;
		this.mediaId = mediaId;
		this.replyToUserId = replyToUserId;
	}

}
