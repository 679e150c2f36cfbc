/*
 * Stand-in for eightbitlab's BlurView library (not served here): a FrameLayout that draws a
 * blurred copy of what lies behind it within the root view, then its own children. Only the
 * setupWith(root).windowBackground(drawable).blurRadius(radius) chain the app calls is offered.
 */
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dravonix.util.Blur;

public class BlurView extends FrameLayout {
	// The picture behind is blurred at an eighth of the size, which also softens it.
	private static final float SCALE = 8f;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private ViewGroup root;
	private Drawable windowBackground;
	private float radius = 16f;
	private boolean capturing;

	public BlurView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public BlurView setupWith(ViewGroup root) {
		this.root = root;
		invalidate();
		return this;
	}

	public BlurView windowBackground(Drawable windowBackground) {
		this.windowBackground = windowBackground;
		return this;
	}

	public BlurView blurRadius(float radius) {
		this.radius = radius;
		invalidate();
		return this;
	}

	@Override
	public void draw(Canvas canvas) {
		// The root is drawing into this view's own picture: leave this view out of it.
		if (capturing) return;
		if (root != null && getWidth() > 0 && getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(getWidth() / SCALE), (int) Math.ceil(getHeight() / SCALE), Bitmap.Config.ARGB_8888);
			Canvas behind = new Canvas(bitmap);
			int[] mine = new int[2], rootLocation = new int[2];
			getLocationInWindow(mine);
			root.getLocationInWindow(rootLocation);
			behind.scale(1 / SCALE, 1 / SCALE);
			behind.translate(rootLocation[0] - mine[0], rootLocation[1] - mine[1]);
			if (windowBackground != null) windowBackground.draw(behind);
			capturing = true;
			try {
				root.draw(behind);
			} finally {
				capturing = false;
			}
			bitmap = new Blur(getContext(), Math.round(radius / SCALE)).transform(bitmap);
			canvas.save();
			canvas.scale(SCALE, SCALE);
			canvas.drawBitmap(bitmap, 0, 0, paint);
			canvas.restore();
			bitmap.recycle();
		}
		super.draw(canvas);
	}
}
