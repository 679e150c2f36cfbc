package com.dravonix.restclient.response;

import com.google.gson.annotations.Expose;

/**
 * Base of every backend reply: a status literal (OK, UPTODATE, INVALID_ACCESS_TOKEN,
 * RECEIPT_INVALID, ERROR) and a message to show. Subclasses must not declare these names again.
 */
public class StatusResponse {
	public static final String STATUS_OK = "OK";
	public static final String STATUS_INVALID_ACCESS_TOKEN = "INVALID_ACCESS_TOKEN";
	public static final String STATUS_RECEIPT_INVALID = "RECEIPT_INVALID";

	@Expose
	String status;

	@Expose
	String message;

	public boolean isStatusOk() {
		return STATUS_OK.equals(status);
	}

	public boolean isInvalidAccessToken() {
		return STATUS_INVALID_ACCESS_TOKEN.equals(status);
	}

	public boolean isReceiptInvalid() {
		return STATUS_RECEIPT_INVALID.equals(status);
	}

	public String getMessage() {
		return message;
	}
}
