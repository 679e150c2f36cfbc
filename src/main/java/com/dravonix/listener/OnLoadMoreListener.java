/*
 * A single no-argument callback that asks for more items.
 */
package com.dravonix.listener;

public interface OnLoadMoreListener {
	void onLoadMore();
}
