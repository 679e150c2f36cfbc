/*
 * Callback for a short click or a long click on a top book.
 */
package com.dravonix.listener;

import com.dravonix.model.Book;

public interface OnTopBookClick {
	void onTopBookClick(Book book);
	void onTopBookLongClick(Book book);
}
