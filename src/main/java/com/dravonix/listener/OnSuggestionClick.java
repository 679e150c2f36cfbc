package com.dravonix.listener;

import com.dravonix.model.ExpandableListItem;

/**
 * Gets the expandable list item that was chosen as a suggestion.
 */
public interface OnSuggestionClick {
	void onSuggestionClick(ExpandableListItem suggestion);
}
