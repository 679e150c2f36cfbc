/*
 * Gets the clicked follow box, which MyFriendsAdapter tags with its row position.
 */
package com.dravonix.interfaces;

import android.view.View;

public interface OnFavoriteClickListener {
	void onFavoriteClick(View view);
}
