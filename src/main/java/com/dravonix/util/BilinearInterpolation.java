/*
 * Scales one bitmap into another by bilinear interpolation, walking the target column by column
 * and then row by row. Each target pixel is mapped back to a fractional source coordinate. The two
 * neighbouring source pixels in the upper and lower rows are blended horizontally, and those two
 * results are then blended vertically. Within a column, the horizontally blended row colors carry
 * over from one target row to the next, so repeated source rows are not fetched again.
 */
package com.dravonix.util;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * a simple bilinear interpolation
 */
public class BilinearInterpolation {
	/**
	 * Scale original into target, filling every pixel of target
	 * @param original source bitmap
	 * @param target bitmap receiving the scaled image
	 */
	public static void resize(Bitmap original, Bitmap target) {
    	int sourceHeight = original.getHeight();
    	int sourceWidth = original.getWidth();
    	int destHeight = target.getHeight();
    	int destWidth = target.getWidth();
    	// Ratios are target size over source size, so dividing a target index by them maps back to
    	// the source: width 4 scaled to 8 gives ratio 2, and target column 5 reads source x 2.5.
    	float x_ratio = ((float) destWidth) / sourceWidth;
    	float y_ratio = ((float) destHeight) / sourceHeight;
    	float x_inv = 0, x_diff = 0;
    	float y_inv = 0, y_diff = 0;
    	int colorRectTop = 0, colorRectBottom = 0;
	    for (int i = 0; i < destWidth; ++i) {
	    	float srcXf = i / x_ratio;
    		int srcX = (int) srcXf;
    		// Clamp so srcXNext stays inside the source. A source narrower than two pixels uses
    		// its single column for both samples.
    		if (srcX >= sourceWidth - 1) {
    			srcX = Math.max(0, sourceWidth - 2);
    		}
    		int srcXNext = Math.min(srcX + 1, sourceWidth - 1);
    		// Only a clamped srcX can fall short of srcXf, which happens past the last column. For
    		// example, i=7 gives 3.5, clamped srcX 2 and next 3, so all weight goes to column 3
    		// and the edge is repeated.
    		if (srcXf <= srcXNext) {
    			x_diff = srcXf - srcX;
    			x_inv = 1.0F - x_diff;
    		} else {
    			x_diff = 1.0F;
    			x_inv = 0.0F;
    		}
   			// Reset for every column because the cached colors depend on srcX; srcY is never
   			// negative, so MIN_VALUE forces the first row through the full fetch.
   			int lastSrcY = Integer.MIN_VALUE;
	    	for (int j = 0; j < destHeight; ++j) {
	    		float srcYf = j / y_ratio;
	    		int srcY = (int) srcYf;
				if (srcY >= sourceHeight - 1) {
					srcY = Math.max(0, sourceHeight - 2);
				}
				int srcYNext = Math.min(srcY + 1, sourceHeight - 1);
				// One row further down reuses the old bottom color, the same row reuses both
				// colors, and any other jump fetches both rows again.
				if (lastSrcY == srcY - 1) {
					// moved down one source row: the previous bottom row becomes the top row
					int bottomLeft = original.getPixel(srcX, srcYNext);
					int bottomRight = original.getPixel(srcXNext, srcYNext);
					colorRectTop = colorRectBottom;
					colorRectBottom = Color.argb(
							(int) (Color.alpha(bottomLeft) * x_inv + Color.alpha(bottomRight) * x_diff),
							(int) (Color.red(bottomLeft) * x_inv + Color.red(bottomRight) * x_diff),
							(int) (Color.green(bottomLeft) * x_inv + Color.green(bottomRight) * x_diff),
							(int) (Color.blue(bottomLeft) * x_inv + Color.blue(bottomRight) * x_diff)
							);
				} else if (lastSrcY != srcY) {
					int topLeft = original.getPixel(srcX, srcY);
					int topRight = original.getPixel(srcXNext, srcY);
					colorRectTop = Color.argb(
							(int) (Color.alpha(topLeft) * x_inv + Color.alpha(topRight) * x_diff),
							(int) (Color.red(topLeft) * x_inv + Color.red(topRight) * x_diff),
							(int) (Color.green(topLeft) * x_inv + Color.green(topRight) * x_diff),
							(int) (Color.blue(topLeft) * x_inv + Color.blue(topRight) * x_diff)
							);
					int bottomLeft = original.getPixel(srcX, srcYNext);
					int bottomRight = original.getPixel(srcXNext, srcYNext);
					colorRectBottom = Color.argb(
							(int) (Color.alpha(bottomLeft) * x_inv + Color.alpha(bottomRight) * x_diff),
							(int) (Color.red(bottomLeft) * x_inv + Color.red(bottomRight) * x_diff),
							(int) (Color.green(bottomLeft) * x_inv + Color.green(bottomRight) * x_diff),
							(int) (Color.blue(bottomLeft) * x_inv + Color.blue(bottomRight) * x_diff)
							);
				}
	    		
	    		// Same edge rule as for x: beyond the last source row the lower row gets full
	    		// weight.
	    		if (srcYf <= srcY + 1) {
		    		y_diff = srcYf - srcY;
		    		y_inv = 1.0F - y_diff;
	    		} else {
		    		y_diff = 1.0F;
		    		y_inv = 0.0F;
	    		}
	    		// Each pair of weights sums to 1, so every channel stays within 0..255; the int
	    		// casts truncate, so fractional results round down.
	    		int finalColor = Color.argb(
	    				(int) (Color.alpha(colorRectTop) * y_inv + Color.alpha(colorRectBottom) * y_diff),
	    				(int) (Color.red(colorRectTop) * y_inv + Color.red(colorRectBottom) * y_diff),
	    				(int) (Color.green(colorRectTop) * y_inv + Color.green(colorRectBottom) * y_diff),
	    				(int) (Color.blue(colorRectTop) * y_inv + Color.blue(colorRectBottom) * y_diff)
	    				);
				
				target.setPixel(i, j, finalColor);
	    		// Remembered so the next row can decide which cached colors still apply.
	    		lastSrcY = srcY;
	    	}
    	}
    }
}
