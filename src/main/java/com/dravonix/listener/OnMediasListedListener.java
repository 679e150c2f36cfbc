/*
 * Gets a listed set of medias as one list.
 */
package com.dravonix.listener;

import com.dravonix.model.Media;

import java.util.ArrayList;

public interface OnMediasListedListener {
	void onMediasListed(ArrayList<Media> medias);
}
