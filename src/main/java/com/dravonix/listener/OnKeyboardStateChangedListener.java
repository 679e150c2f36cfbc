package com.dravonix.listener;

/**
 * state is 1 when the keyboard shows and 0 when it hides.
 */
public interface OnKeyboardStateChangedListener {
	void onKeyboardStateChanged(int state);
}
