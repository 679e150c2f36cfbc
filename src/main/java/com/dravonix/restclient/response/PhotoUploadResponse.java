/*
 * Photo upload reply adding four image path fields to the inherited last-update value. Each getter
 * resolves its raw path through Util.getFullLinkNoScape on every call.
 */
package com.dravonix.restclient.response;

import com.google.gson.annotations.Expose;
import com.dravonix.util.Util;

public class PhotoUploadResponse extends MediaUploadResponse {

	@Expose
	String photo;

	@Expose
	String photoThumb;

	@Expose
	String photoLink;

	@Expose
	String photoThumbLink;

	public String getPhoto() {
		return Util.getFullLinkNoScape(photo);
	}

	public String getPhotoThumb() {
		return Util.getFullLinkNoScape(photoThumb);
	}

	public String getPhotoLink() {
		return Util.getFullLinkNoScape(photoLink);
	}

	public String getGetPhotoThumbLink() {
		return Util.getFullLinkNoScape(photoThumbLink);
	}
}
