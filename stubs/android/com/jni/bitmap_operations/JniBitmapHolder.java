// Replacement in plain Java for the native (JNI) bitmap library JniBitmapHolder, which can't be had here.
// It keeps a copy of the stored bitmap's pixels, rotates and scales (nearest neighbour) that copy, and hands
// back a new mutable ARGB_8888 bitmap.
package com.jni.bitmap_operations;

import android.graphics.Bitmap;

public class JniBitmapHolder {

    public enum ScaleMethod {
        NearestNeighbour
    }

    private int[] pixels;
    private int width;
    private int height;

    public void storeBitmap(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void rotateBitmapCw90() {
        int[] rotated = new int[pixels.length];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                rotated[x * height + (height - 1 - y)] = pixels[y * width + x];
        swap(rotated);
    }

    public void rotateBitmapCcw90() {
        int[] rotated = new int[pixels.length];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                rotated[(width - 1 - x) * height + y] = pixels[y * width + x];
        swap(rotated);
    }

    public void rotateBitmap180() {
        int[] rotated = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++)
            rotated[pixels.length - 1 - i] = pixels[i];
        pixels = rotated;
    }

    /**
     * The scaleMethod argument is ignored in this stub, so every scale takes the nearest source
     * pixel, while the native library also has a bilinear interpolation ScaleMethod value.
     */
    public void scaleBitmap(int newWidth, int newHeight, ScaleMethod scaleMethod) {
        int[] scaled = new int[newWidth * newHeight];
        for (int y = 0; y < newHeight; y++)
            for (int x = 0; x < newWidth; x++)
                scaled[y * newWidth + x] = pixels[(int) ((long) y * height / newHeight) * width + (int) ((long) x * width / newWidth)];
        pixels = scaled;
        width = newWidth;
        height = newHeight;
    }

    public Bitmap getBitmap() {
        if (pixels == null)
            return null;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public Bitmap getBitmapAndFree() {
        Bitmap bitmap = getBitmap();
        pixels = null;
        return bitmap;
    }

    private void swap(int[] rotated) {
        pixels = rotated;
        int w = width;
        width = height;
        height = w;
    }
}
