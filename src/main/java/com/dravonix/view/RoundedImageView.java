/*
 * ImageView that clips its drawing to a fully rounded rectangle before the image is drawn.
 */
package com.dravonix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {

    public static float radius = 18.0f;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected void onDraw(Canvas canvas) {
      Path clipPath = new Path();
      RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
      // Radii of 1000 exceed half of usual view sizes, so the corners round fully: a square view
      // clips to a circle and a wider one to a pill. The clip comes before super.onDraw so the
      // image draws inside it.
      clipPath.addRoundRect(rect, 1000, 1000, Path.Direction.CW);
      canvas.clipPath(clipPath);
      super.onDraw(canvas);
    }
}
