package com.dravonix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that blurs the source bitmap in place with the RenderScript blur
 * intrinsic.
 */
public class Blur implements Transformation {

    protected static final int LOW_LIMIT = 1;
    protected static final int UP_LIMIT = 25;
    protected final Context context;
    protected final int blurRadius;

    /**
     * Create a new instance of the blur transformation.
     *
     * @param context context
     * @param blurRadius 1-25 border values
     */
    public Blur(Context context, int blurRadius){
        this.context = context;

        // Clamps to the 1 to 25 range the blur intrinsic accepts, e.g. 40 becomes 25 and 0 becomes
        // 1.
        if(blurRadius < LOW_LIMIT)
        {
            blurRadius = LOW_LIMIT;
        } else if(blurRadius > UP_LIMIT) {
            blurRadius = UP_LIMIT;
        }

        this.blurRadius = blurRadius;
    }

    @Override
    public Bitmap transform(final Bitmap source){

        RenderScript rs = null;

        try{

            // Create a RenderScript context.
             rs = RenderScript.create(context);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        try {

            // If RenderScript could not be created, or any step throws, the source is returned
            // unblurred.
            if (rs != null) {

                final Allocation allocation = Allocation.createFromBitmap(rs, source, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                final Allocation output = Allocation.createTyped(rs, allocation.getType());

                // Use RenderScript's predefined blur script.
                final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                // Because we're using the Android's Blur Script we can only
                // define a Radius of up to 25.
                script.setInput(allocation);
                script.setRadius(blurRadius);
                script.forEach(output);

                // Copy to out Bitmap.
                output.copyTo(source);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        } finally {
            if (rs != null) {
                rs.destroy();
            }
        }
        return source;
    }

    @Override
    public String key(){
        return "blurred" + blurRadius;
    }
}
