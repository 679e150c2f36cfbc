package com.dravonix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress indicator. The value runs from 0 (empty) to 1 (full) and is drawn clockwise
 * from the top, as a filled slice (pie style) or as a ring, over a full circle in the background
 * colour. setBackgroundColor colours that circle, not the view.
 */
public class SnapProgressIndicator extends View {

	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private float value;
	private boolean pieStyle;

	public SnapProgressIndicator(Context context) {
		this(context, null);
	}

	public SnapProgressIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		backgroundPaint.setColor(Color.TRANSPARENT);
		foregroundPaint.setColor(Color.WHITE);
		setPieStyle(false);
	}

	/**
	 * The value is stored as given (callers step it past 1 in loops); drawing clamps it to 0..1.
	 */
	public void setValue(float value) {
		this.value = value;
		invalidate();
	}

	public float getValue() {
		return value;
	}

	@Override
	public void setBackgroundColor(int color) {
		backgroundPaint.setColor(color);
		invalidate();
	}

	public void setForegroundColor(int color) {
		foregroundPaint.setColor(color);
		invalidate();
	}

	public void setPieStyle(boolean pieStyle) {
		this.pieStyle = pieStyle;
		float stroke = 4 * getResources().getDisplayMetrics().density;
		foregroundPaint.setStyle(pieStyle ? Paint.Style.FILL : Paint.Style.STROKE);
		foregroundPaint.setStrokeWidth(pieStyle ? 0 : stroke);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float inset = pieStyle ? 0 : foregroundPaint.getStrokeWidth() / 2;
		bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
				getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
		canvas.drawOval(bounds, backgroundPaint);
		float sweep = 360f * Math.max(0f, Math.min(1f, value));
		canvas.drawArc(bounds, -90f, sweep, pieStyle, foregroundPaint);
	}
}
