/*
 * Base body for file uploads: a device path and a long bookId plus the login fields; the image and
 * audio upload bodies extend it.
 */
package com.dravonix.restclient.parameter;

import com.google.gson.annotations.Expose;

public class FileUploadedParameter extends LoginInformationParameter {

	@Expose
	String androidPath;
	@Expose
	long bookId;

	public FileUploadedParameter(String androidPath, long bookId, String facebookToken, String userId, String token, String imei) {
		super(facebookToken, userId, token, imei);
		this.androidPath = androidPath;
		this.bookId = bookId;
	}

}
