package com.dravonix.listener;

import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns gestures into calls: a confirmed single tap, a double tap, a long
 * press and a fling in one of four directions. Subclasses override the hooks they need; the
 * defaults do nothing.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	private static final int SWIPE_THRESHOLD = 100;
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;

	private final GestureDetector gestureDetector;
	private final Context context;

	public OnSwipeTouchListener(Context context) {
		this.context = context;
		gestureDetector = new GestureDetector(context, new GestureListener());
	}

	/**
	 * Every event is consumed so the whole gesture reaches the detector. The event is also handed
	 * to the activity's onTouchEvent, which would not see it otherwise (the player scrubs videos
	 * with horizontal drags there).
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		if (context instanceof Activity) {
			((Activity) context).onTouchEvent(event);
		}
		return true;
	}

	public void onClick() {
	}

	public void onDoubleClick() {
	}

	public void onLongClick() {
	}

	public void onSwipeUp() {
	}

	public void onSwipeDown() {
	}

	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			onClick();
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			onDoubleClick();
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			onLongClick();
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 == null || e2 == null) {
				return false;
			}
			float diffX = e2.getX() - e1.getX();
			float diffY = e2.getY() - e1.getY();
			if (Math.abs(diffX) > Math.abs(diffY)) {
				if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
					if (diffX > 0) onSwipeRight();
					else onSwipeLeft();
					return true;
				}
			} else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
				if (diffY > 0) onSwipeDown();
				else onSwipeUp();
				return true;
			}
			return false;
		}
	}
}
