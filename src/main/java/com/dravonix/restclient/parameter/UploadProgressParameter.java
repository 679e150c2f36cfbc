/*
 * Request body that holds only a bookId, stored as a String.
 */
package com.dravonix.restclient.parameter;

import com.google.gson.annotations.Expose;

public class UploadProgressParameter {
	@Expose
	String bookId;

	public UploadProgressParameter(String bookId) {
		this.bookId = bookId;
	}
}
