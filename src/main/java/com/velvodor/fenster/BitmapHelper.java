/*
 * Static helpers for the device media store and for bitmaps. Decoding reads a file's bounds first,
 * then decodes it downsampled by a power-of-two factor. Rounding scales an image so its height
 * equals a given size, crops the centred square and paints it through a circle. The two lookups
 * query the external images table and wrap the last matching row's ID and path in a BucketFile
 * whose other fields are blank or zero, while thumbnails and deletion also go through a
 * ContentResolver.
 */
package com.velvodor.fenster;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public abstract class BitmapHelper {
    /**
     * Decodes twice with the same options: the bounds-only pass fills outWidth and outHeight
     * without allocating pixels, and those values pick the sample size for the real pass. The
     * height parameter comes before the width.
     */
    public static Bitmap decodeBitmapFromFile(String location, int REQ_HEIGHT, int REQ_WIDTH) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(location, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateSampleSize(options, REQ_HEIGHT, REQ_WIDTH);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(location, options);
    }
    /**
     * Matches rows whose display name equals the given string. If several match, the loop
     * overwrites the values, so the last row wins; with no match the result has ID 0 and an empty
     * path.
     */
    public static BucketFile getFileId(ContentResolver resolver,String fullPath)
    {
        final String[] proj = { MediaStore.Video.Media._ID,MediaStore.Video.Media.DISPLAY_NAME,MediaStore.Video.Media.DATA };
        String selection = MediaStore.Video.Media.DISPLAY_NAME + " = ?";
        String[] selectionArgs = new String[] { fullPath };
        Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, selection, selectionArgs, null);
        String data="";
        int id=0;
        if (c.moveToFirst()) {
            do {
                id = c.getInt(c.getColumnIndex(MediaStore.Video.Media._ID));
                data = c.getString(c.getColumnIndex(MediaStore.Video.Media.DATA));
            } while (c.moveToNext());
        }
        c.close();
        // Only the ID and path are filled; name, type and date are empty strings and size and
        // duration are 0.
        return new BucketFile("",id,"",data,(double)0,"",(double)0);
    }

    /**
     * Same lookup as getFileId, but it matches on the ID column, with the string ID bound as a
     * selection argument.
     */
    public static BucketFile getMediaFromId(ContentResolver resolver, String id)
    {
        final String[] proj = { MediaStore.Video.Media._ID,MediaStore.Video.Media.DISPLAY_NAME,MediaStore.Video.Media.DATA };
        String selection = MediaStore.Video.Media._ID + " = ?";
        String[] selectionArgs = new String[] { id };
        Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, selection, selectionArgs, null);
        String d="";
        int x=0;
        if (c.moveToFirst()) {
            do {
                x = c.getInt(c.getColumnIndex(MediaStore.Video.Media._ID));
                d = c.getString(c.getColumnIndex(MediaStore.Video.Media.DATA));
            } while (c.moveToNext());
        }
        c.close();
        return new BucketFile("",x,"",d,(double)0,"",(double)0);
    }
    /**
     * Worked example: a 2000x1500 image with a 500x500 request gives halves of 1000 and 750. Both
     * exceed 500 at factor 1, so the factor doubles to 2; then 1000/2 = 500 is not above 500, so 2
     * is returned and the decode is 1000x750.
     */
    private static int calculateSampleSize(BitmapFactory.Options optionss,int REQ_HEIGHT,int REQ_WIDTH){
        final int height = optionss.outHeight;
        final int width = optionss.outWidth;
        int inSampleSize = 1;
        if (height > REQ_HEIGHT || width > REQ_WIDTH) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > REQ_HEIGHT
                    && (halfWidth / inSampleSize) > REQ_WIDTH) {
                // Doubling keeps the factor a power of two.
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Scales so that the new height equals the width argument and the aspect ratio is kept. For
     * example, a width of 200 and a 400x800 original give a ratio of 200/800 = 0.25, so the new
     * size is 100x200.
     */
    static int[] getNewImageWidthNHeight(int width, int originalImgWidth,
                                         int originalImgHeight) {
        Double a = Double.valueOf(width);
        Double b = Double.valueOf(originalImgHeight);
        Double aspectRatio = a / b;
        int newHeight = width;
        Double c=Double.valueOf(originalImgWidth);
        Double newWidth = aspectRatio * c;
        return new int[] { newWidth.intValue(), newHeight };
    }

    /**
     * Returns null for a null input. Otherwise it returns a square whose side is the scaled
     * height, which equals the width argument, with everything outside the inscribed circle
     * transparent.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap,int width) {
        Bitmap roundedBitmap = null;
        if (bitmap != null) {
            int resizedImageWidth;
            int resizedImageHeight;
            int[] newImageWidthNHeight = getNewImageWidthNHeight(width,
                    bitmap.getWidth(), bitmap.getHeight());
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                    newImageWidthNHeight[0], newImageWidthNHeight[1], false);
            Bitmap croppedBitmap = null;
            try {
                // For a landscape or square image, it takes a height-sized square from the
                // horizontal middle. For example, 300x200 gives x = 150 - 100 = 50.
                if (scaledBitmap.getWidth() >= scaledBitmap.getHeight()) {

                    croppedBitmap = Bitmap
                            .createBitmap(
                                    scaledBitmap,
                                    scaledBitmap.getWidth() / 2 - scaledBitmap.getHeight()
                                            / 2,
                                    0,
                                    scaledBitmap.getHeight(),
                                    scaledBitmap.getHeight()
                            );

                } else {

                    // For a portrait image, it takes a width-sized square from the vertical
                    // middle. For example, 100x200 gives y = 100 - 50 = 50 and a 100x100 crop.
                    croppedBitmap = Bitmap.createBitmap(
                            scaledBitmap,
                            0,
                            scaledBitmap.getHeight() / 2 - scaledBitmap.getWidth() / 2,
                            scaledBitmap.getWidth(),
                            scaledBitmap.getWidth()
                    );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The crop is square, so its height serves as both sides of the output.
            roundedBitmap = Bitmap.createBitmap(resizedImageWidth = croppedBitmap
                    .getHeight(), resizedImageHeight = croppedBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(roundedBitmap);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, resizedImageWidth, resizedImageHeight);

            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            // Starts from a fully transparent canvas, so pixels outside the circle end up with
            // zero alpha.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.parseColor("#BAB399"));
            canvas.drawCircle(resizedImageWidth / 2 + 0.7F, resizedImageHeight
                    / 2 + 0.7F, resizedImageWidth / 2 + 0.1F, paint);
            // With SRC_IN the bitmap's pixels are kept only where the circle was drawn, so the
            // circle's colour never shows; only its coverage matters.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(croppedBitmap, rect, rect, paint);

            return roundedBitmap;

        }
        return roundedBitmap;
    }

    /**
     * Tries the image thumbnail for the ID first and falls back to the video thumbnail when that
     * is null. If an exception is thrown before a thumbnail is assigned, null is returned.
     */
    public static Bitmap getImage(ContentResolver cr, int id) {
        Bitmap resized=null;
        try {
            if (MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null) != null) {
                resized = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            } else {
                resized = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return resized;
    }

    /**
     * Deletes only the first media-store row whose stored path equals the file's absolute path;
     * with no match nothing is deleted.
     */
    public static void deleteFileFromMediaLibrary(ContentResolver database,File file) {
        String[] projection = new String[] { MediaStore.Images.Media._ID };
        String selection = MediaStore.Images.Media.DATA + " = ?";
        String[] selectionArgs = new String[] { file.getAbsolutePath() };

        final Cursor cursor = database.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursor.moveToFirst()) {
            // We found the ID; delete the item via the content provider
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            database.delete(deleteUri, null, null);
        }
        cursor.close();
    }
}
