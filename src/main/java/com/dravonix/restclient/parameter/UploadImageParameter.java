/*
 * Image upload body that adds a rotation plus width and height strings to the file upload fields;
 * the media and photo upload bodies extend it.
 */
package com.dravonix.restclient.parameter;

import com.google.gson.annotations.Expose;

public class UploadImageParameter extends FileUploadedParameter {

	/**
	 * rotate is an int but width and height are strings, so the JSON holds one number and two
	 * quoted strings.
	 */
	@Expose
	int rotate;
	@Expose
	String width;
	@Expose
	String height;

	public UploadImageParameter(String androidPath, long bookId, String facebookToken, int rotate, String width, String height, String userId, String token, String imei) {
		super(androidPath, bookId, facebookToken, userId, token, imei);
		this.rotate = rotate;
		this.width = width;
		this.height = height;
	}

}
