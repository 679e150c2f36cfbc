/*
 * Picasso transformation that blurs a bitmap with RenderScript's intrinsic blur, at a radius
 * clamped to the range that intrinsic accepts. The blurred pixels are written back into the bitmap
 * passed in, and that same object is returned whether or not blurring succeeded.
 */
package com.velvodor.fenster;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

public class Blur implements Transformation {

    protected static final int UP_LIMIT = 25;
    protected static final int LOW_LIMIT = 1;

    protected final Context context;
    protected final int blurRadius;

    /**
     * Out-of-range radii are clamped: for example, 0 becomes 1 and 40 becomes 25.
     */
    public Blur(Context context, int blurRadius) {
        this.context = context;

        if (blurRadius < LOW_LIMIT) {
            this.blurRadius = LOW_LIMIT;
        } else if (blurRadius > UP_LIMIT) {
            this.blurRadius = UP_LIMIT;
        } else {
            this.blurRadius = blurRadius;
        }
    }

    @Override
    public Bitmap transform(Bitmap bitmap) {
        // If RenderScript cannot be created, rs stays null and the bitmap is returned unchanged.
        RenderScript rs = null;
        try {
            rs = RenderScript.create(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (rs != null) {
            try {
                Allocation inAllocation = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_FULL,
                        Allocation.USAGE_SCRIPT);
                Allocation outAllocation = Allocation.createTyped(rs, inAllocation.getType());
                ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                blurScript.setInput(inAllocation);
                blurScript.setRadius(blurRadius);
                blurScript.forEach(outAllocation);
                // Copies the output over the input, so the caller's bitmap is changed in place.
                outAllocation.copyTo(bitmap);
            }catch (Exception e)
            {
                e.printStackTrace();
            } finally {
                // Releases the RenderScript context after every attempt, even when the blur threw.
                rs.destroy();
            }
        }
        return bitmap;
    }

    /**
     * Each radius reports its own key.
     */
    @Override public String key() {
        // Picasso keys cached results by this string, so different radii produce separate entries.
        return "blurred" + blurRadius;
    }
}
