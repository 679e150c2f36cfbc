package com.dravonix.interfaces;

/**
 * Ranges are base-adapter positions, end inclusive.
 */
public interface OnSelectFollowingItems {
	void onSelectFollowingItems(int startPosition, int endPosition);
	void onDeselectFollowingItems(int startPosition, int endPosition);
}
