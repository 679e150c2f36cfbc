/*
 * Reports whether an image load succeeded or failed, with no further detail.
 */
package com.dravonix.listener;

public interface OnImageLoadedListener {
	void onImageLoadedSuccess();
	void onImageLoadedFailure();
}
