/*
 * Draws up to seven adapter rows around currentItem, with the centre row framed by centerDrawable.
 * Drags call scrollBy directly, while flings drive the Scroller, whose values scrollStep passes to
 * scrollBy frame by frame. scrollBy keeps currentItem as the row nearest the centre and offset as
 * the remainder, and notifies listeners whenever the item changes. When a drag or fling stops
 * off-centre, justify animates the remaining offset back to zero through the same scrollStep.
 */
package com.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.example.datepicker.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel showing the items around the current one, which sits in the highlighted centre
 * row. Dragging or flinging moves it; a disabled wheel ignores touches.
 */
public class WheelView extends View {
	/**
	 * The content height is split into this many rows, two above and two below the centre.
	 */
	private static final int VISIBLE_ITEMS = 5;

	private AbstractWheelTextAdapter adapter;
	private int currentItem;
	// Pixels the items are drawn below their resting place while scrolling, at most half a row.
	private int offset;
	/**
	 * The scroller Y already consumed, so that scrollStep passes only the change since the last
	 * frame.
	 */
	private int lastScrollY;
	/**
	 * Two more slots than visible rows, so the partly shown rows above and below are drawn while
	 * offset is non-zero; each slot's view is handed back to the adapter for reuse.
	 */
	private final View[] rows = new View[VISIBLE_ITEMS + 2];
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final Drawable centerDrawable;
	private final Scroller scroller;
	private final GestureDetector gestures;

	private final Runnable scrollStep = new Runnable() {
		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			scrollBy(scroller.getCurrY() - lastScrollY);
			lastScrollY = scroller.getCurrY();
			// The frame loop ends when the scroller finishes, including when scrollBy forces it to
			// finish at either end, and the wheel is then snapped into place.
			if (more && !scroller.isFinished()) postOnAnimation(this);
			else justify();
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The default background is only applied when none came from the layout attributes.
		if (getBackground() == null) setBackgroundResource(R.drawable.wheel_bg);
		centerDrawable = context.getResources().getDrawable(R.drawable.wheel_val);
		scroller = new Scroller(context);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops any fling or justify animation that is still running.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceY is the previous Y minus the current Y, so dragging the finger down
				// gives a positive dy.
				scrollBy((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				lastScrollY = 0;
				// Starts from 0 with practically unbounded Y limits; scrollBy clamps to the item
				// range and stops the scroller at either end.
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -0x7fffffff, 0x7fffffff);
				postOnAnimation(scrollStep);
				return true;
			}
		});
	}

	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		this.adapter = adapter;
		// Clamps the current item to the new count. An empty adapter gives min(item, -1) = -1, and
		// then max(0, -1) = 0.
		currentItem = Math.max(0, Math.min(currentItem, getCount() - 1));
		offset = 0;
		// The cached rows came from the old adapter, so they are dropped.
		for (int i = 0; i < rows.length; i++) rows[i] = null;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		scroller.forceFinished(true);
		offset = 0;
		// Without an adapter the index is stored unclamped.
		changeItem(adapter == null ? index : Math.max(0, Math.min(index, getCount() - 1)));
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private void changeItem(int item) {
		int old = currentItem;
		if (item == old) return;
		currentItem = item;
		for (OnWheelChangedListener listener : changingListeners) listener.onChanged(this, old, item);
	}

	private int getCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private int getItemHeight() {
		// The minimum of 1 keeps scrollBy's division from failing before layout, when the height
		// is 0.
		return Math.max(1, (getHeight() - getPaddingTop() - getPaddingBottom()) / VISIBLE_ITEMS);
	}

	// dy > 0 moves the items down, towards the first one.
	private void scrollBy(int dy) {
		int h = getItemHeight();
		int max = Math.max(0, getCount() - 1) * h;
		int pos = Math.max(0, Math.min(max, currentItem * h - offset - dy));
		int item = (pos + h / 2) / h;
		// pos is the scroll position in pixels, clamped to the item range. Example: h=40,
		// currentItem=3, offset=0, dy=25: pos=120-25=95; item=(95+20)/40=2; offset=80-95=-15, so
		// item 2 is drawn 15 px above centre. offset always stays in (-h/2, h/2].
		offset = item * h - pos;
		// Stopping at an end lets scrollStep justify instead of pushing against the limit.
		if (pos == 0 || pos == max) scroller.forceFinished(true);
		changeItem(item);
		invalidate();
	}

	private void justify() {
		if (offset == 0) return;
		lastScrollY = 0;
		// Scrolls by -offset over 200 ms. With offset -15 on item 2, the total dy is 15 and pos
		// ends at 80, which is item 2's resting place.
		scroller.startScroll(0, 0, 0, -offset, 200);
		postOnAnimation(scrollStep);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the gesture to other views.
		if (!isEnabled() || adapter == null) return false;
		// Keeps a scrolling parent from taking over the vertical drag.
		if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
		gestures.onTouchEvent(event);
		int action = event.getAction();
		// While a fling is running, its scrollStep justifies at the end instead.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) justify();
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0, height = 0;
		for (int i = 0; i < getCount(); i++) {
			View row = adapter.getItem(i, rows[0], null);
			rows[0] = row;
			row.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			width = Math.max(width, row.getMeasuredWidth());
			// Slot 0 serves as scratch for measuring every item: the width is the widest row and
			// the height is five times the tallest.
			height = Math.max(height, row.getMeasuredHeight() * VISIBLE_ITEMS);
		}
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int h = getItemHeight(), width = getWidth() - getPaddingLeft() - getPaddingRight();
		// The y of the centre row, two rows below the top padding.
		int top = getPaddingTop() + (VISIBLE_ITEMS / 2) * h;
		for (int i = 0; i < rows.length; i++) {
			// rows.length/2 is 3, so the slots cover currentItem-3 to currentItem+3.
			int index = currentItem + i - rows.length / 2;
			if (index < 0 || index >= getCount()) continue;
			View row = rows[i] = adapter.getItem(index, rows[i], null);
			// Each row is forced to the content width and exactly one row height.
			row.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			row.layout(0, 0, width, h);
			canvas.save();
			canvas.translate(getPaddingLeft(), top + (i - rows.length / 2) * h + offset);
			row.draw(canvas);
			canvas.restore();
		}
		// Drawn after the rows so the frame sits over the centre row.
		centerDrawable.setBounds(getPaddingLeft(), top, getPaddingLeft() + width, top + h);
		centerDrawable.draw(canvas);
	}
}
