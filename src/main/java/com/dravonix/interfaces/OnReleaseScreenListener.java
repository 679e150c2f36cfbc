/*
 * A single callback that takes no arguments and returns nothing.
 */
package com.dravonix.interfaces;

public interface OnReleaseScreenListener {
	void onReleaseScreenListener();
}
