/*
 * Static bitmap helpers that decode image files at reduced sample sizes, find and delete
 * MediaStore image rows by name, id or path, rotate and scale through the native JniBitmapHolder,
 * crop to centred squares and circles, and write bitmaps out as PNG files, JPEG files or
 * MediaStore entries. Most flows start from a path, URI or media id and produce a Bitmap. They
 * then reshape it through getNewImageWidthNHeight and a square crop, and end as a returned Bitmap
 * or a written File. saveFile needs getMediaFromId to turn the URI from insertImage into a file
 * path, and getBitmapFile(BookCover, ...) chains getFileId, decodeFile, getNewBitmap and the
 * Bitmap overload of getBitmapFile. Failures are mostly logged and reported as null, or replaced
 * by a placeholder drawable when the native copy runs out of memory.
 */
package com.dravonix.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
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
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.dravonix.R;
import com.dravonix.model.BookCover;
import com.dravonix.model.BucketFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

public abstract class BitmapHelper {

	private static LruCache<String,Bitmap> mMemoryCache;

	/**
	 * Use this method to decode a smaller bitmap from given file, sampled
	 * down to the required size.
	 *
	 * @param reqWidth  required width
	 * @param reqHeight required height
	 * @param path      file
	 * @return processed bitmap
	 */
	public static Bitmap decodeBitmapFromFile(String path, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();

		// The first pass fills only outWidth and outHeight without allocating pixels, so
		// calculateSampleSize can work from the real image size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
		// This must be reset before the second decode, or that call would again return bounds only
		// and no pixels.
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * filePath is matched against DISPLAY_NAME, so callers pass a bare file name. If several rows
	 * match, the last one wins. With no match the id stays 0 and the path stays empty, which
	 * getBitmapFile reads as not found through getFileId() <= 0.
	 */
	public static BucketFile getFileId(ContentResolver contentResolver, String filePath){
		String[] projection = {
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATA};

		String selection = MediaStore.Images.Media.DISPLAY_NAME + " = ?";
		String[] selectionArgs = {filePath};

		Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

		String image_path = "";
		int bitmapId = 0;
		if (cursor.moveToFirst()) {
			do {
				bitmapId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
				image_path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

			} while (cursor.moveToNext());
		}
		cursor.close();

		// Only the id and the DATA path carry information here; every other constructor argument
		// is an empty string or a zero.
		return new BucketFile("",bitmapId,"",image_path,0.0,"",0.0,"0","","");
	}

	/**
	 * This works like getFileId but matches the _ID column. saveFile uses it to resolve the id
	 * taken from the last segment of an inserted image URI into its file path.
	 */
	public static BucketFile getMediaFromId(ContentResolver contentResolver, String fileId){
		String[] projection = {
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATA};

		String selection = MediaStore.Images.Media._ID + " = ?";
		String[] selectionArgs = {fileId};

		Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

		String image_path = "";
		int bitmapId = 0;
		if (cursor.moveToFirst()) {
			do {
				bitmapId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
				image_path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

			} while (cursor.moveToNext());
		}
		cursor.close();

		return new BucketFile("",bitmapId,"",image_path,0.0,"",0.0,"0","","");
	}

	/**
	 * Only "90", "180" and "270" rotate the image. Any other non-"0" value still goes through the
	 * native holder and comes back unrotated as a new bitmap. When rotation fails
	 * Util.isStringValid or equals "0", the input instance itself is returned.
	 */
	public static Bitmap getRotatedBitmap(Context  context, Bitmap originalImagem, String rotation){
		Bitmap newImage = originalImagem;
        
        if (Util.isStringValid(rotation) && !rotation.equals("0")){
			JniBitmapHolder tempBitmapHolder = new JniBitmapHolder();
			tempBitmapHolder.storeBitmap(originalImagem);
        	if (rotation.equals("90")){
				tempBitmapHolder.rotateBitmapCw90();
            }
            else if (rotation.equals("180")){
				tempBitmapHolder.rotateBitmap180();
            }
            else if (rotation.equals("270")){
				tempBitmapHolder.rotateBitmapCcw90();
			}
			try{
				// If building the result bitmap throws OutOfMemoryError, the story placeholder
				// drawable is returned instead of the rotated image.
				newImage = tempBitmapHolder.getBitmapAndFree();
			}catch (OutOfMemoryError ex) {
				ex.printStackTrace();
				newImage = BitmapFactory.decodeResource(  context.getResources(),R.drawable.story_placeholder );
			}
		}
		return newImage;
	}
	/**
	 * Calculate the sample size to reduce the image size.
	 *
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth,
										   int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// The sample size doubles while both halved dimensions stay above the target. For example,
		// 4000x3000 with a 800x600 target gives halves of 2000x1500. At size 1, 1500>600 and
		// 2000>800, so it becomes 2. At 2, 750>600 and 1000>800, so it becomes 4. At 4, 375 is not
		// above 600, so it stops at 4, and the decode yields 1000x750.
		if (height > reqHeight || width > reqWidth) {
			final int halfWidth = width / 2;
			final int halfHeight = height / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}


	/**
	 * The height becomes inSquareEdge and the width keeps the aspect ratio, truncated by the int
	 * cast. For example, an edge of 300 on a 600x400 image gives a ratio of 0.75 and a result of
	 * {450, 300}.
	 */
	static int[] getNewImageWidthNHeight(int inSquareEdge,int inImageWidth, int inImageHeight) {
		/*
		 * The new height is the square edge; the width keeps the aspect ratio.
		 */
		double mRatio = (Double.valueOf(inSquareEdge)) / inImageHeight;
		double mWidth = mRatio * inImageWidth;
		return new int[] { (int) mWidth, inSquareEdge };
	}


	/**
	 * Return a circle-cropped bitmap from a bitmap.
	 *
	 * @param inBitmap
	 * @param diameter
	 * @return
	 */
	public static Bitmap getRoundedBitmap(Bitmap inBitmap, int diameter) {
		Bitmap mNewBtpmap = null;

		if (inBitmap != null) {
			// The image is scaled so its height equals its longer side, so the shorter side of the
			// scaled copy is at least the original longer side. For example, 400x200 becomes
			// 800x400 and is cropped at x=400-200=200 to 400x400. A 200x400 image keeps its size
			// and is cropped at y=200-100=100 to 200x200.
			int mWidthRef = inBitmap.getWidth() > inBitmap.getHeight() ? inBitmap
					.getWidth() : inBitmap.getHeight();
			int newDimensions[] = getNewImageWidthNHeight(mWidthRef,
					inBitmap.getWidth(), inBitmap.getHeight());
			// The final false turns off filtering, so this scale uses nearest-neighbour sampling.
			Bitmap inImageCopy = Bitmap.createScaledBitmap(inBitmap,
					newDimensions[0], newDimensions[1], false);
			// Crop to a centered square.
			try {
				if (inImageCopy.getWidth() >= inImageCopy.getHeight()) {
					mNewBtpmap = Bitmap.createBitmap(inImageCopy,
							inImageCopy.getWidth() / 2
									- inImageCopy.getHeight() / 2, 0,
							inImageCopy.getHeight(), inImageCopy.getHeight());
				} else {
					mNewBtpmap = Bitmap.createBitmap(inImageCopy, 0,
							inImageCopy.getHeight() / 2
									- inImageCopy.getWidth() / 2,
							inImageCopy.getWidth(), inImageCopy.getWidth());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Use the smallest available edge

			int mEdgeLength = mNewBtpmap.getHeight();

			// ARGB_8888 keeps an alpha channel, so the corners outside the circle stay transparent
			// in the result.
			Bitmap output = Bitmap.createBitmap(mEdgeLength, mEdgeLength,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, mEdgeLength, mEdgeLength);

			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);
			canvas.drawARGB(0, 0, 0, 0);


			// Only the opacity of this fill matters. Under SRC_IN the later bitmap draw keeps
			// source pixels only where the circle left destination alpha, so the colour itself
			// never shows.
			paint.setColor(Color.parseColor("#BAB399"));
			// The centre is offset by 0.7 and the radius grows by 0.1 past half the edge.
			canvas.drawCircle((float) (mEdgeLength / 2) + 0.7f,
					(float) (mEdgeLength / 2) + 0.7f,
					(float) (mEdgeLength / 2) + 0.1f, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(mNewBtpmap, rect, rect, paint);

			return output;

		}
		// This is reached only when inBitmap is null, so the method returns null.
		return mNewBtpmap;
	}

	/**
	 * This method loads a bitmap from the given source and crops it to a
	 * centered square.
	 *
	 * @param imgSrc
	 * @param cxt
	 * @param imageWidth
	 * @return
	 */

	public static Bitmap getRoundedBitmap(String imgSrc, Context cxt,int imageWidth) {
		Bitmap mProfBitmap = null;


		Bitmap mMainBitmap = null;

		// An invalid source gives the empty_photo drawable, or null when no context is available
		// to load it.
		if (!Util.isStringValid(imgSrc)){
			if (Util.isObjectNotNull(cxt)){
				return BitmapFactory.decodeResource(  cxt.getResources(),R.drawable.empty_photo );
			}
			else
				return null;
		}
		// The image is loaded synchronously through ImageLoaderHelper with a thumbSize-square
		// target before any reshaping.
		ImageSize imageSize =new ImageSize(Constants.thumbSize,Constants.thumbSize);
		mMainBitmap = ImageLoaderHelper.getInstance(cxt).loadImageSync(imgSrc,imageSize);
		if (mMainBitmap == null) {
			return null;
		}

		if (mMainBitmap != null) {

			// This uses the same scale-up as the Bitmap overload, so the height matches the longer
			// side. Here it runs natively with nearest-neighbour scaling.
			int mWidthRef = mMainBitmap.getWidth() > mMainBitmap.getHeight() ? mMainBitmap
					.getWidth() : mMainBitmap.getHeight();
			int newDimensions[] = getNewImageWidthNHeight(mWidthRef,
					mMainBitmap.getWidth(), mMainBitmap.getHeight());
			JniBitmapHolder tempBitmapHolder = new JniBitmapHolder();
			tempBitmapHolder.storeBitmap(mMainBitmap);

			tempBitmapHolder.scaleBitmap(newDimensions[0], newDimensions[1], JniBitmapHolder.ScaleMethod.NearestNeighbour);

			try{
				mProfBitmap = tempBitmapHolder.getBitmapAndFree();
			}catch (OutOfMemoryError ex) {
				ex.printStackTrace();
				mProfBitmap = BitmapFactory.decodeResource(  cxt.getResources(),R.drawable.story_placeholder );
			}


			// The crop runs only when the scaled bitmap is not already square. This overload
			// returns that square without masking it to a circle.
			if (!Util.isObjectNotNull(mProfBitmap) || mProfBitmap.getWidth() != mProfBitmap.getHeight()) {
				// Crop to a centered square.
				try {
					if (Util.isObjectNotNull(mProfBitmap)  && mProfBitmap.getWidth() >= mProfBitmap.getHeight()) {
						mProfBitmap = Bitmap.createBitmap(mProfBitmap,
								mProfBitmap.getWidth() / 2
										- mProfBitmap.getHeight() / 2, 0,
								mProfBitmap.getHeight(),
								mProfBitmap.getHeight());
					} else {
						mProfBitmap = Bitmap.createBitmap(mProfBitmap, 0,
								mProfBitmap.getHeight() / 2
										- mProfBitmap.getWidth() / 2,
								mProfBitmap.getWidth(),
								mProfBitmap.getWidth());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					// A failed crop makes the method return null rather than the uncropped image.
					mProfBitmap = null;
				}
			}

			if (mProfBitmap == null) {
				return null;
			}

		}
		return mProfBitmap;
	}


	/**
	 * This method loads a bitmap, scales it to the given width reference and
	 * crops it to a circle.
	 *
	 * @param imgSrc
	 * @param cxt
	 * @return
	 */
	public static Bitmap getRoundedBitmap(String imgSrc, Context cxt,
										  int imageWidth, String theInCaseOfNoneExistenceReqSrc) {
		Bitmap mProfBitmap = null;

		Bitmap mMainBitmap = null;

		// The image is loaded at a 100x100 target. Unlike the overload above, it gives no fallback
		// image for an empty source.
		ImageSize imageSize =new ImageSize(100,100);
		mMainBitmap = ImageLoaderHelper.getInstance(cxt).loadImageSync(imgSrc,imageSize);
		if (mMainBitmap == null) {
			return null;
		}

		// The height is scaled to imageWidth. For example, imageWidth 120 on a 100x80 load gives a
		// ratio of 1.5 and a 150x120 image. It is cropped at x=75-60=15 to 120x120 and then masked
		// to a circle 120 across.
		int mWidthRef = imageWidth;
		int newDimensions[] = getNewImageWidthNHeight(mWidthRef,
				mMainBitmap.getWidth(), mMainBitmap.getHeight());
		JniBitmapHolder tempBitmapHolder = new JniBitmapHolder();
		tempBitmapHolder.storeBitmap(mMainBitmap);

		tempBitmapHolder.scaleBitmap(newDimensions[0], newDimensions[1], JniBitmapHolder.ScaleMethod.NearestNeighbour);

		try{
			mProfBitmap = tempBitmapHolder.getBitmapAndFree();
		}catch (OutOfMemoryError ex) {
			ex.printStackTrace();
			mProfBitmap = BitmapFactory.decodeResource(  cxt.getResources(),R.drawable.story_placeholder );
		}

		if (mProfBitmap.getWidth() != mProfBitmap.getHeight()) {
			// Crop to a centered square.
			try {
				if (mProfBitmap.getWidth() >= mProfBitmap.getHeight()) {
					mProfBitmap = Bitmap.createBitmap(mProfBitmap,
							mProfBitmap.getWidth() / 2
									- mProfBitmap.getHeight() / 2, 0,
							mProfBitmap.getHeight(), mProfBitmap.getHeight());
				} else {
					mProfBitmap = Bitmap.createBitmap(mProfBitmap, 0,
							mProfBitmap.getHeight() / 2
									- mProfBitmap.getWidth() / 2,
							mProfBitmap.getWidth(), mProfBitmap.getWidth());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				mProfBitmap = null;
			}
		}

		if (mProfBitmap == null) {
			return null;
		}

		// After the crop the bitmap is square, so its height is the circle's diameter.
		int mEdgeLength = mProfBitmap.getHeight();


		Bitmap output = Bitmap.createBitmap(mEdgeLength, mEdgeLength,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, mEdgeLength, mEdgeLength);

		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		canvas.drawARGB(0, 0, 0, 0);

		// This draws the same fill circle and SRC_IN mask as the Bitmap overload.
		paint.setColor(Color.parseColor("#BAB399"));
		canvas.drawCircle((float) (mEdgeLength / 2) + 0.7f,
				(float) (mEdgeLength / 2) + 0.7f,
				(float) (mEdgeLength / 2) + 0.1f, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(mProfBitmap, rect, rect, paint);
		return output;
	}

	/**
	 * The id is first tried as an image and, when that yields null, as a video. Both ask for a
	 * MINI_KIND thumbnail. Any exception is logged and null is returned.
	 */
	public static Bitmap getImage(ContentResolver cr,int imgId) {

		Bitmap mThumb = null;

		try {
			long id = imgId;
			mThumb = MediaStore.Images.Thumbnails.getThumbnail(cr, id,
					MediaStore.Images.Thumbnails.MINI_KIND, null);

			if (mThumb == null){
				mThumb = MediaStore.Video.Thumbnails.getThumbnail(cr, id,
						MediaStore.Images.Thumbnails.MINI_KIND, null);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return mThumb;
	}

	/**
	 * The row is matched by the DATA column against the file's absolute path. Only the first
	 * matching row is deleted, and no match leaves the library unchanged.
	 */
	public static void deleteFileFromMediaLibrary(ContentResolver cResolver, File aboutToDelete){

		String[] proj = {MediaStore.Images.Media._ID};
		String[] args = {aboutToDelete.getAbsolutePath()};
		Cursor cursor = cResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.Media.DATA + " = ?", args, null);
		if(cursor.moveToFirst()) {
			long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
			Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
			cResolver.delete(deleteUri, null, null);
		}
		cursor.close();
	}

	/**
	 * This is the same as the File overload, but the string is compared against DATA exactly as
	 * given.
	 */
	public static void deleteFileFromMediaLibrary(ContentResolver cResolver, String aboutToDelete){
		String[] proj = {MediaStore.Images.Media._ID};
		String[] args = {aboutToDelete};
		Cursor cursor = cResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.Media.DATA + " = ?", args, null);
		if(cursor.moveToFirst()) {
			long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
			Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
			cResolver.delete(deleteUri, null, null);
		}
		cursor.close();
	}

	public static File saveFile(Bitmap bitmap, String fileName, ContentResolver cResolver) {
		// The name gets a prefix of whole seconds since the epoch and a "-", so "cover.png"
		// becomes "<seconds>-cover.png". getBitmapFile later strips this prefix when it searches
		// by name.
		String timeStamp = Long.valueOf(System.currentTimeMillis() / 1000).toString();
		String newFileName = timeStamp + "-" + fileName;

		String storedImageURL = "";



		try {
			// newFileName serves as both the title and the description of the new MediaStore
			// image.
			storedImageURL = MediaStore.Images.Media.insertImage(cResolver, bitmap, newFileName, newFileName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (!Util.isStringValid(storedImageURL)) {
			return null;
		}

		// The last path segment of the returned content URI is the row id, which getMediaFromId
		// resolves to the stored file path.
		String mediaId = storedImageURL.substring(storedImageURL.lastIndexOf("/") + 1);

		BucketFile storedMedia = getMediaFromId(cResolver, String.valueOf(mediaId));

		File returningFile = new File(storedMedia.getData());

		return returningFile;


	}

	public static Uri saveBitmapFromView(Context context, Bitmap bmpView){
		String root = Environment.getExternalStorageDirectory().toString();
		Calendar cal = Calendar.getInstance();
		File myDir = new File(root + "/.shareImage/");

		if (!myDir.exists())
		{
			// mkdir creates only this one level, which is enough because the storage root already
			// exists.
			myDir.mkdir();
		}
		String fname = "/.shareImage/" + String.valueOf(cal.getTimeInMillis()) + ".jpeg";
		File file = new File(root + fname);
		OutputStream out;
		try {
			out = new FileOutputStream(file);
			try {
				bmpView.compress(Bitmap.CompressFormat.JPEG, 100, out);

				out.flush();
			} finally {
				// The stream is closed in finally so the file handle is released even when
				// compress or flush throws.
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		Uri uri = Uri.fromFile(file);
		    return uri;
	}

	// decodes image, raising the sample size while memory runs out
	public static Bitmap decodeFile(String path){
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inSampleSize=1;

		// Sample sizes 1, 2, 3 and so on up to 32 are tried in turn, retrying only on
		// OutOfMemoryError. A decode that returns null is returned at once. If memory runs out at
		// every size, the result is null.
		while (o.inSampleSize <= 32) {
			try {
				return BitmapFactory.decodeFile(path, o);
			}catch (OutOfMemoryError meE) {
				o.inSampleSize++;
			}
		}
		return null;
	}

	/**
	 * The height is fixed at 1080 and the width keeps the aspect ratio. For example, 3000x2000
	 * gives a ratio of 0.54 and a result of {1620, 1080}.
	 */
	public static int[] getNewImageWidthNHeight(int inImageWidth, int inImageHeight) {

		double mRatio = (Double.valueOf(1080)) / inImageHeight;
		double mWidth = mRatio * inImageWidth;
		return new int[] { (int) mWidth, 1080 };
	}
	
	public static File getBitmapFile(BookCover cover, ContentResolver cResolver, File filesDir) {

		Bitmap bitmap;

		// A cover with a stored positive media id loads straight through that id.
		if (cover.getFileId() > 0){
			bitmap = cover.getImage(cResolver);
		}
		else {
			// Look the file up in the media library by its name
			String fileName = cover.getFileName().substring(cover.getFileName().lastIndexOf("/") + 1);
			int fileId = BitmapHelper.getFileId(cResolver,fileName).getFileId();

			// The search is retried with the text after the first "-", so "<seconds>-photo.jpg"
			// becomes "photo.jpg". A name with no "-" gives indexOf -1 and position 0, so the same
			// name is queried again.
			if (fileId <= 0) {
				String shorterFileName = fileName.substring(fileName.indexOf("-") + 1);
				fileId = BitmapHelper.getFileId(cResolver, shorterFileName).getFileId();
			}

			// We found the file id: store it on the cover and load the image
			if (fileId > 0) {
				// The found id is saved on the cover so later calls take the direct branch above.
				cover.setFileId(fileId);
				BookCover.saveBookCover(cover);
				bitmap = cover.getImage(cResolver);
			} else {
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				// With no media row found, the cover's Android path is decoded directly, using
				// decodeFile's growing sample size.
				bitmap = decodeFile(cover.getAndroidPath());
			}
		}

		if (bitmap != null) {
			int bitmapHeight = bitmap.getHeight();
			int bitmapWidth = bitmap.getWidth();

			// Covers taller than Constants.imageHeight are scaled down to 1080 high first. Both
			// branches then write the bitmap as a PNG into filesDir under the cover's local file
			// name.
			if (bitmapHeight > Constants.imageHeight) {
				int[] newDimensions = BitmapHelper.getNewImageWidthNHeight(bitmapWidth, bitmapHeight);

				// The log prints height before width on both sides.
				Log.d("Assync", "Converting image from " + bitmapHeight + "x" + bitmapWidth + " to " + newDimensions[1] + "x" + newDimensions[0]);
				bitmap = BitmapHelper.getNewBitmap(bitmap, newDimensions[0], newDimensions[1]);
				return getBitmapFile(bitmap,cover.getLocalfileName(), filesDir);
			} else {
				return  getBitmapFile(bitmap,cover.getLocalfileName(), filesDir);
			}
		}
		else
			return null;
	}

	/**
	 * The whole PNG is built in memory before anything is written, and any existing file of that
	 * name is overwritten. IO errors are only logged, and the File is returned whether or not the
	 * write succeeded.
	 */
	public static File getBitmapFile(Bitmap bitmap, String filename, File dir) {
		Bitmap bitmapFinal = bitmap;

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmapFinal.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bytes);
		byte[] bitmapdata = bytes.toByteArray();

		//create a file to write bitmap data
		File f = new File(dir, filename);
		try {
			// The return value is ignored, so an existing file is simply reused.
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		//write the bytes in file
		try {
			FileOutputStream fos = new FileOutputStream(f);
			try {
				fos.write(bitmapdata);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return f;
	}

	/**
	 * Filtering is on here, unlike the nearest-neighbour scaling used for the rounded bitmaps.
	 */
	public static Bitmap getNewBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		// Resize the bitmap to newWidth x newHeight pixels
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}


}
