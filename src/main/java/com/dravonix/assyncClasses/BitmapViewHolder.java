/*
 * Wraps a single ImageView so it can be kept and swapped as one object, through the public field
 * or the accessors.
 */
package com.dravonix.assyncClasses;

import android.widget.ImageView;

public class BitmapViewHolder {

    public ImageView ivBitmap;

    public BitmapViewHolder(ImageView ivBitmap) {
        this.ivBitmap = ivBitmap;
    }

    public ImageView getIvBitmap() {
        return ivBitmap;
    }

    public void setIvBitmap(ImageView ivBitmap) {
        this.ivBitmap = ivBitmap;
    }
}
