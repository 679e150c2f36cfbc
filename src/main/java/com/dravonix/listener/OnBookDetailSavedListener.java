/*
 * Reports a saved book together with its media list and the kind of operation that produced it.
 */
package com.dravonix.listener;

import com.dravonix.model.Book;
import com.dravonix.model.Media;

import java.util.ArrayList;

/**
 * operation is "detail" or "update".
 */
public interface OnBookDetailSavedListener {
	void onBookDetailSavedListener(Book book, String operation, ArrayList<Media> medias);
}
