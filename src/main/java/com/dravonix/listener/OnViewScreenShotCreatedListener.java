/*
 * Callback that receives a screenshot's image Uri together with a web play URL.
 */
package com.dravonix.listener;

import android.net.Uri;

public interface OnViewScreenShotCreatedListener {
	void onViewScreenShotCreated(Uri imageUri, String webPlayURL);
}
