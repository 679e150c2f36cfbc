/*
 * Delivers category sections along with the last updated book, a group and child position, and the
 * recent books.
 */
package com.dravonix.listener;

import com.dravonix.model.Book;
import com.dravonix.model.ExpandableListSection;

import java.util.ArrayList;

public interface OnCategoriesListed {
	void onCategoriesListed(Book lastUpdatedBook, ArrayList<ExpandableListSection> sections, int groupPosition, int childPosition, ArrayList<Book> recentBooks);
}
