/*
 * Media upload body: the image upload fields plus mediaFileName, mediaId and an int lastMedia.
 */
package com.dravonix.restclient.parameter;

import com.google.gson.annotations.Expose;

public class UploadMediaParameter extends UploadImageParameter {

	@Expose
	String mediaFileName;
	@Expose
	long mediaId;
	@Expose
	int lastMedia;

	/**
	 * The arguments follow the superclass order through height, then come the media fields, then
	 * userId, token and imei.
	 */
	public UploadMediaParameter(String androidPath, long bookId, String facebookToken, int rotate, String width, String height, String mediaFileName, long mediaId, int lastMedia, String userId, String token, String imei) {
		super(androidPath, bookId, facebookToken, rotate, width, height, userId, token, imei);

		this.mediaFileName = mediaFileName;
		this.mediaId = mediaId;
		this.lastMedia = lastMedia;
	}

}
