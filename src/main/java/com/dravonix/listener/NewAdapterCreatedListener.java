/*
 * Hands over a BookMediasAdapter; the host activity of DNDListFragment must implement this.
 */
package com.dravonix.listener;

import com.dravonix.adapter.BookMediasAdapter;

public interface NewAdapterCreatedListener {
	void receiveAdapter(BookMediasAdapter adapter);
}
