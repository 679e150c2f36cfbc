/*
 * Audio upload body: the file upload fields plus audioFileName and audioId.
 */
package com.dravonix.restclient.parameter;

import com.google.gson.annotations.Expose;

public class UploadAudioParameter extends FileUploadedParameter {

	@Expose
	String audioFileName;
	@Expose
	long audioId;

	/**
	 * facebookToken is the third argument, between bookId and audioFileName.
	 */
	public UploadAudioParameter(String androidPath, long bookId, String facebookToken, String audioFileName, long audioId, String userId, String token, String imei) {
		super(androidPath, bookId, facebookToken, userId, token, imei);
		this.audioFileName = audioFileName;
		this.audioId = audioId;
	}

}
