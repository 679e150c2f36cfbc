/*
 * Gets the medias gathered for one bucket as a single list.
 */
package com.dravonix.listener;

import com.dravonix.model.Media;

import java.util.ArrayList;

public interface OnBucketFilesGotten {
	void onBucketFilesGotten(ArrayList<Media> medias);
}
