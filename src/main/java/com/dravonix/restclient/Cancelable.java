/*
 * Declares one hook, onCancel, which SafeCallback implements to stop later results from reaching
 * subclasses.
 */
package com.dravonix.restclient;

public interface Cancelable {
	public void onCancel();
}
