/*
 * Callback reporting a dragged item's move from one position to another.
 */
package com.mobeta.android.dslv;

public interface OnItemDroped
{
	void onItemDroped(int from, int to);
}
