/*
 * Photo upload body: the image upload fields plus a photo string.
 */
package com.dravonix.restclient.parameter;

import com.google.gson.annotations.Expose;

public class UploadPhotoParameter extends UploadImageParameter {

	@Expose
	String photo;

	/**
	 * photo comes right after height and before the login arguments.
	 */
	public UploadPhotoParameter(String androidPath, long bookId, String facebookToken, int rotate, String width, String height, String photo, String userId, String token, String imei) {
		super(androidPath, bookId, facebookToken, rotate, width, height, userId, token, imei);
		this.photo = photo;
	}

}
