/*
 * Delivers one listing: sections for an expandable list, the top books, one recent book and a
 * two-element selection.
 */
package com.dravonix.listener;

import com.dravonix.model.Book;
import com.dravonix.model.ExpandableListSection;

import java.util.ArrayList;

/**
 * selection holds {group open, child clicked}.
 */
public interface OnBooksListedListener {
	void onBooksListed(ArrayList<ExpandableListSection> sections, ArrayList<Book> topBooks, Book recentBook, int[] selection);
}
