/*
 * Request body that carries only userId and imei, not the full set of login fields.
 */
package com.dravonix.restclient.parameter;

import com.google.gson.annotations.Expose;

public class StoryTVStatusParameter {
	@Expose
	String userId;
	@Expose
	String imei;

	/**
	 * The argument order is imei then userId, the reverse of the field order.
	 */
	public StoryTVStatusParameter(String imei, String userId) {
		this.imei = imei;
		this.userId = userId;
	}
}
