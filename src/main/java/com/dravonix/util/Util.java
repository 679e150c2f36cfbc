/*
 * Static helpers shared across a media-book app: paging medias into 30-item sections, measuring
 * disk and heap space, copying and moving files, reading MediaStore into BucketFile lists and
 * MediaGallery entries, turning book and file status ordinals into progress figures, button assets
 * and play options, presigning and copying S3 objects, and turning request failures into dialogs
 * or a logout. Most methods are pure functions of their arguments. The gallery builders call
 * getFilesFromBucket, which calls getBucketFilesFromCursor, so each bucket costs two extra
 * queries. Outside state is reached through the User singleton (read for identity and login,
 * written by shouldShowStorageErrorAlert), the filesystem, the ContentResolver and the local
 * tables wiped by logOut.
 */
package com.dravonix.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.HttpMethod;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.dravonix.R;
import com.dravonix.activity.SnapActivity;
import com.dravonix.assyncClasses.PlayClick;
import com.dravonix.billing.util.Purchase;
import com.dravonix.dialog.OnSnapMessageDialogButtonClick;
import com.dravonix.dialog.SnapDialog;
import com.dravonix.enums.BookSuggestionCategory;
import com.dravonix.enums.CachedImageType;
import com.dravonix.enums.PlayOptions;
import com.dravonix.enums.SubscriptionStatus;
import com.dravonix.enums.TypeOfMedias;
import com.dravonix.listener.OnCategoriesListed;
import com.dravonix.listener.OnImageLoadedListener;
import com.dravonix.model.Audio;
import com.dravonix.model.Book;
import com.dravonix.model.BookCover;
import com.dravonix.model.BucketFile;
import com.dravonix.model.ExpandableListItem;
import com.dravonix.model.ExpandableListSection;
import com.dravonix.model.LocalMedia;
import com.dravonix.model.Media;
import com.dravonix.model.MediaGallery;
import com.dravonix.model.Suggestion;
import com.dravonix.model.User;
import com.dravonix.model.UserTimestamp;
import com.dravonix.restclient.response.StatusResponse;
import com.dravonix.service.BookStatus;
import com.dravonix.service.FileStatus;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/**
 * The class declares no fields; every member is static except getAvailableMemoryString, so callers
 * share no state through it.
 */
public class Util {

	/**
	 * Return index 0 - Section Index
	 * Index 1 - Section Start Index
	 * Index 2 - Section End Index
	 *
	 * @param index
	 * @param medias
	 * @return
	 */
	public static int[] getMediaSection(int index, ArrayList<Media> medias) {

        // Sections hold 30 medias each, so 65 medias give ceil(65/30.0) = 3 sections. An empty
        // list gives 0, which is raised to 1 so a single section is still reported.
        int numberOfSections = (int) Math.ceil(medias.size() / 30.0);

        if(numberOfSections <= 0) {
            numberOfSections = 1;
        }

        if(numberOfSections == 1) {
            // With one section the range is fixed at 0..29 whatever the index or list size, so a
            // list of 12 medias still yields {0, 0, 29}.
            return new int[]{0, 0, 30 - 1};
        }

        // Returns the first section whose end reaches the index: index 45 with 65 medias stops at
        // i = 1 and returns {1, 30, 59}. The end bound is not clipped to the list size.
        for(int i = 0; i < numberOfSections; i++) {
            int sectionEndNumber = ((i+1) * 30) - 1;
            if(index <= sectionEndNumber) {
                return new int[]{i, i * 30, sectionEndNumber};
            }
        }

        // Reached only when the index lies past the last section's end, for example index 95 with
        // 3 sections, whose ends are 29, 59 and 89.
        return new int[]{-1, -1, -1};
    }


    /**
	 * Returns true if the list is not null and not empty
	 *
	 * @param items
	 * @return
	 */
	public static boolean isListFilled(List items) {
		return items != null && items.size() > 0;
	}
    /**
     * Returns true if item exists at the list passed
     *
     * @param items
     * @param index
     * @return
     */
    public static boolean itemExists(List items, int index) {
        // A null or empty list short-circuits to false before size() or get() run, and an element
        // that is present but null also counts as missing.
        return isListFilled(items) ?
                (index >= 0 && items.size() > index && items.get(index) != null) :
                false;
    }

    /**
     * Returns the block size in bytes of the volume that holds dir, not a directory size; that
     * value is what the two-argument getDirectorySize expects as blockSize. Versions before
     * JELLY_BEAN_MR2 only offer the int getter.
     */
    public static  long getDirectorySize(File dir) {

        StatFs logFiles = new StatFs(dir.getAbsolutePath());

        long blockSize;

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = logFiles.getBlockSize();
        } else {
            blockSize = logFiles.getBlockSizeLong();
        }

        return blockSize;
    }

    public static boolean appDataExceedsMaxSize(File dir, long blockSize) {

        // dirSizeGB is non-zero only when the measured size lands in the gibibyte unit, so this is
        // true for a directory of at least Constants.APP_SIZE_MAX_GB gibibytes inside that unit.
        return dirSizeGB(dir, blockSize) >= Constants.APP_SIZE_MAX_GB;

    }
    public static  String dirSize(File dir, long blockSize) {


        if (dir.exists()) {
            // Uses the block-rounded recursive total, so the text reflects space taken on disk
            // rather than the sum of file lengths.
            long result = getDirectorySize(dir, blockSize);

            String size;
            if (result < 1024) {
                size =  result + " B";
                return size;
            }
            // The exponent is floor(log base 1024 of the size): 5,000,000 bytes gives about 2.23,
            // so exponent 2, unit "M" and "4.8 MB". Sizes reaching here are at least 1024, so the
            // exponent is at least 1 and charAt(exponent - 1) starts at "K".
            int exponent = (int) (Math.log(result) / Math.log(1024));
            String unit = "" + "KMGTPE".charAt(exponent - 1);
            size = String.format("%.1f %sB", result / Math.pow(1024, exponent), unit);
            return size;
        } else {
            // A missing directory reports "0" with no unit, unlike the "B" suffix used for small
            // sizes.
            return "0";
        }


    }
    /**
     * Depth-first walk that returns only regular files; subdirectories are entered but never added
     * themselves. A directory whose listing is null adds nothing.
     */
    public static ArrayList<File> getDirectoryFiles(String dirPath){
        File dir = new File(dirPath);
        ArrayList<File> files = new ArrayList<File>();
        File[] listFiles = dir.listFiles();
        if( listFiles != null ){
            for( File file : listFiles ){
                if( file.isDirectory() ){
                    files.addAll( getDirectoryFiles(file.getAbsolutePath()) );
                } else {
                    files.add( file );
                }
            }
        }
        return files;
    }
    public static  Double dirSizeGB(File dir, long blockSize) {


        if (dir.exists()) {
            long result = getDirectorySize(dir, blockSize);

            Double sizeGb;
            if (result < 1024) {
                return 0.0;
            }
            // Same floor-log exponent as dirSize. The value is converted only when the unit is
            // "G": 3 GiB gives 3.0, while 500 MiB lands on "M" and gives 0.0.
            int exponent = (int) (Math.log(result) / Math.log(1024));
            String unit = "" + "KMGTPE".charAt(exponent - 1);
            sizeGb = unit.equals("G") ? result / Math.pow(1024, exponent) : 0.0;

            return sizeGb;
        } else {
            return 0.0;
        }


    }

    public static  Double dirSizeMB(File dir, long blockSize) {


        if (dir.exists()) {
            long result = getDirectorySize(dir, blockSize);

            Double sizeMb;
            if (result < 1024) {
                return 0.0;
            }
            int exponent = (int) (Math.log(result) / Math.log(1024));
            String unit = "" + "KMGTPE".charAt(exponent - 1);
            // Mirror of dirSizeGB for the "M" unit: 5,000,000 bytes gives about 4.77, but 2 GiB
            // lands on "G" and gives 0.0.
            sizeMb = unit.equals("M") ? result / Math.pow(1024, exponent) : 0.0;

            return sizeMb;
        } else {
            return 0.0;
        }


    }

    /**
     * Recursive size in bytes. A directory counts its own length plus its children; files are
     * rounded up to whole blocks of blockSize, which must be non-zero.
     */
    public static long getDirectorySize(File dir, long blockSize) {
        long size = 0;

        File[] files = dir.listFiles();

        if(files != null) {
            // The directory's own length is added only when listFiles succeeded, so a plain file
            // or an unreadable path passed as dir yields 0.
            size = dir.length();
            for (File file : files) {
                // With 4096-byte blocks a 5000-byte file counts 5000/4096 + 1 = 2 blocks (8192
                // bytes); a 4096-byte file also counts 2 blocks, because the +1 is applied after
                // integer division.
                if (file.isDirectory()) {
                    size += getDirectorySize(file, blockSize);
                } else {
                    // files take whole blocks on disk
                    size += (file.length() / blockSize + 1)*blockSize;
                }
            }
        }
        return size;
    }

    /**
     * pick one of the medias to be the book cover
     * @param suggestion
     */
	public static LocalMedia getCoverLocalMedia(Suggestion suggestion) {

        ArrayList<LocalMedia> localMedias = new ArrayList<>();

        // The suggestion stores its category as a BookSuggestionCategory ordinal. Yesterday shares
        // the Day query and LastMonth shares the MonthYear query; a category matching no branch
        // leaves the list empty and the method returns null.
        if (suggestion.getSuggestionCategory() == BookSuggestionCategory.Yesterday.ordinal() ||
                suggestion.getSuggestionCategory() == BookSuggestionCategory.Day.ordinal()) {

            localMedias = LocalMedia.getLocalMediasByDay(suggestion.getDay(), suggestion.getMonth(), suggestion.getYear());

        } else if (suggestion.getSuggestionCategory() == BookSuggestionCategory.DayCity.ordinal()) {

            localMedias = LocalMedia.getLocalMediasByCityDay(suggestion.getDay(),
                    suggestion.getMonth(), suggestion.getYear(), suggestion.getCity());

        } else if (suggestion.getSuggestionCategory() == BookSuggestionCategory.CityYear.ordinal()) {

            localMedias = LocalMedia.getLocalMediasByCityYear(suggestion.getYear(), suggestion.getCity());

        } else if (suggestion.getSuggestionCategory() == BookSuggestionCategory.CountryYear.ordinal()) {

            localMedias = LocalMedia.getLocalMediasByCountryYear(suggestion.getYear(), suggestion.getCountry());

        } else if (suggestion.getSuggestionCategory() == BookSuggestionCategory.MonthYear.ordinal() ||
                suggestion.getSuggestionCategory() == BookSuggestionCategory.LastMonth.ordinal()) {

            localMedias = LocalMedia.getLocalMediasByMonthYear(suggestion.getMonth(), suggestion.getYear());

        } else if (suggestion.getSuggestionCategory() == BookSuggestionCategory.City.ordinal()) {

            localMedias = LocalMedia.getLocalMediasByCity(suggestion.getCity());

        } else if (suggestion.getSuggestionCategory() == BookSuggestionCategory.Country.ordinal()) {

            localMedias = LocalMedia.getLocalMediasByCountry(suggestion.getCountry());

        } else if (suggestion.getSuggestionCategory() == BookSuggestionCategory.Year.ordinal()) {

            localMedias = LocalMedia.getLocalMediasByYear(suggestion.getYear());
        }

        if(isListFilled(localMedias)) {
            // Sorted with BucketFile.CompareByDate, so the cover is whichever media that
            // comparator puts first.
            Collections.sort(localMedias, new BucketFile.CompareByDate());
        }

        // null when the chosen query returned null or no rows.
        return isListFilled(localMedias) ?
                localMedias.get(0)
                : null;
	}

	/**
	 * Return if a string is a valid number
	 *
	 * @param number
	 * @return
	 */
	public static boolean isStringValidNumber(String number) {
		// null or empty gives false; otherwise TextUtils.isDigitsOnly decides, so "007" passes
		// while "-5" and "1.5" fail.
		return isStringValid(number) ?
				TextUtils.isDigitsOnly(number)
				: false;
	}

	public static boolean isStringValidDouble(String doubleValue) {
		// The pattern accepts optional leading and trailing characters in the range 0x00 to 0x20,
		// an optional sign, NaN, Infinity, decimal forms such as "12.", ".5" or "1e-3",
		// hexadecimal forms with a p exponent such as "0x1.8p3", and an optional f, F, d or D
		// suffix.
		return Pattern.matches(
				"[\\x00-\\x20]*[+-]?(NaN|Infinity|((((\\p{Digit}+)(\\.)?((\\p{Digit}+)?)([eE][+-]?(\\p{Digit}+))?)|(\\.((\\p{Digit}+))([eE][+-]?(\\p{Digit}+))?)|(((0[xX](\\p{XDigit}+)(\\.)?)|(0[xX](\\p{XDigit}+)?(\\.)(\\p{XDigit}+)))[pP][+-]?(\\p{Digit}+)))[fFdD]?))[\\x00-\\x20]*",
				doubleValue
		);
	}
	/**
	 * Copies a file to another folder
	 *
	 * @param srcFile
	 * @param dstFile
	 * @return
	 */
	public static boolean copyFile(File srcFile, File dstFile) {
		// dstFile is treated as a destination directory: it is created with its parents when
		// missing, and the copy keeps srcFile's name inside it.
		if (!dstFile.exists()) {
			dstFile.mkdirs();
		}

		FileInputStream in = null;
		FileOutputStream out = null;

		try {
			in = new FileInputStream(srcFile);
			File finalFile = new File(dstFile.getAbsolutePath(), srcFile.getName());
			// The false append flag truncates any file already at the destination.
			out = new FileOutputStream(finalFile, false);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream; each pass writes only the len bytes actually read,
			// so a short final chunk is copied exactly.
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}

			// Write the data to the file
			out.flush();

		} catch (IOException e) {
			e.printStackTrace();
			// A read or write failure returns false; the finally block still closes both streams.
			return false;
		} finally {
			// A return inside finally replaces any earlier return, so a close failure turns an
			// otherwise completed copy into false.
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
		}

		return true;
	}

	public static boolean moveFile(File file, File dir) throws IOException {
		// The moved file keeps its name inside dir. The whole source length is handed to one
		// transferTo call, and the source is deleted only after its channel is closed.
		File newFile = new File(dir, file.getName());
		FileChannel outputChannel = null;
		FileChannel inputChannel = null;
		try {
			outputChannel = new FileOutputStream(newFile).getChannel();
			inputChannel = new FileInputStream(file).getChannel();
			inputChannel.transferTo(0, inputChannel.size(), outputChannel);
			inputChannel.close();
			// Reached only when the transfer did not throw, so on any failure the source stays in
			// place and false is returned.
			file.delete();
		} catch (Exception e) {
			// the move did not complete
			return false;
		} finally {
			// On success the input channel was already closed above; closing a FileChannel again
			// has no effect. IOException from these closes escapes, which is why the method
			// declares it.
			if (inputChannel != null) inputChannel.close();
			if (outputChannel != null) outputChannel.close();
		}
		return true;
	}

	public static boolean copyFile(String srcPath, String filename, String dstPath) {
		// The existence check covers srcPath alone; a missing file inside it shows up as the
		// FileNotFoundException below.
		if(!fileExists(srcPath)) {
			return false;
		}

		File dstFile = new File(dstPath);
		if(!dstFile.exists()) {
			dstFile.mkdirs();
		}

		InputStream in = null;
		try
		{
			in = new FileInputStream(srcPath + filename);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return false;
		}

		OutputStream out = null;
		try
		{
			// Opening without the append flag truncates any existing destination file.
			out = new FileOutputStream(dstPath + filename);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			// Each failure path closes whatever is still open before returning false; after
			// in.close() succeeds only out remains to close.
			closeQuietly(in);
			return false;
		}

		byte[] buf = new byte[1024];
		int len;
		try
		{
			while ((len = in.read(buf)) != -1) {
				try
				{
					out.write(buf, 0, len);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					closeQuietly(in);
					closeQuietly(out);
					return false;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			closeQuietly(in);
			closeQuietly(out);
			return false;
		}

		try
		{
			in.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			closeQuietly(out);
			return false;
		}

		try
		{
			out.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			closeQuietly(out);
			return false;
		}
		try
		{
			out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}

		// delete the original file
		new File(srcPath + filename).delete();

		// Reached only when every read, write, flush and close succeeded, so this method moves the
		// file: the source was deleted just above, and the result of that deletion is not checked.
		return true;
	}


	/**
	 * Closes a possibly null stream and only logs a close failure, for error paths that are
	 * already returning false.
	 */
	private static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static Bitmap getFirstFrame(String path) {
		MediaMetadataRetriever m = null;
		try {
			List<Bitmap> mReturnedFrame = new ArrayList<>();
			mReturnedFrame.clear();
			m = new MediaMetadataRetriever();
			m.setDataSource(path);
			// Asks for the frame at time 0 with OPTION_CLOSEST_SYNC, i.e. the nearest sync frame.
			// Any exception, including an unreadable path, makes the method return null.
			mReturnedFrame.add(m.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC));
			return mReturnedFrame.get(0);

		} catch(Exception e) {
			return null;
		} finally {
			// The retriever is released in every case, and a failure while releasing is only
			// logged.
			if (m != null) {
				try {
					m.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns Book Categories and defines which one is expanded in case of duplicates entries on screen
	 *
	 * PARAMS
	 * context, otherwise gettting string from id will not work
	 * listBooks,
	 * onCategoriesListed - Interface that receives the resulting sections
	 * hideRecent, to not display Last Updates Section
	 */
	public static void getBookCategories(Context context, ArrayList<Book> listBooks,
										 OnCategoriesListed onCategoriesListed, boolean hideRecent) {

		// groupPosition and childPosition stay -1 and itemToExpand stays null when listBooks is
		// null or empty; the callback still fires with empty lists.
		int groupPosition = -1;
		int childPosition = -1;
		Book itemToExpand = null;
		final int maxRecentBooks = 3;
		// copy of recent books
		ArrayList<Book> voiceNotesRecent = new ArrayList<Book>();
		ArrayList<ExpandableListSection> extraItems = new ArrayList<ExpandableListSection>();

		if (listBooks != null && listBooks.size() > 0) {

			// Sorting by last update puts the most recently updated books at indices 0 to 2 for
			// the recent section, and index 0 becomes itemToExpand.
			Collections.sort(listBooks, new ExpandableListItem.CompareByLastUpdate());

			if (!hideRecent) {
				for (int i = 0; i < maxRecentBooks; i++) {

					// itemExists guards lists shorter than maxRecentBooks.
					if(itemExists(listBooks, i)) {

						voiceNotesRecent.add(listBooks.get(i));

					}
				}
			}

			/**
			 * Returns categories by year by default, and creates a top section with max 3 last Updates
			 */
			itemToExpand = listBooks.get(0);

			// Re-sorts the caller's list in place by year so that books of one year sit next to
			// each other; the grouping loop below depends on that.
			Collections.sort(listBooks, Book.compareByYear());

			int lastYear = 0;

			ArrayList<Book> listChilds = new ArrayList<Book>();
			extraItems = new ArrayList<ExpandableListSection>();

			if(isListFilled(voiceNotesRecent)) {
				// The recent section goes first, so when it exists every year group's index is one
				// higher; groupPosition is taken from extraItems.size() and includes it.
				extraItems.add(new ExpandableListSection(context.getString(R.string.last_updates), new ArrayList<ExpandableListItem>(voiceNotesRecent)));
			}

			for (Book vn : listBooks) {

				int vnYear = 0;

				// Year 0 stands for an undated book: null date, "0000-00-00" or an empty date
				// string.
				if (vn.getDate() != null && !vn.getStringDate().equals("0000-00-00") && isStringValid(vn.getStringDate())) {
					vnYear = DateUtil.getYearNumber(vn.getDate());
				} else {
					vnYear = 0;
				}

				// lastYear starts at 0, so leading undated books collect in the group that becomes
				// the timeless section.
				if (vnYear == lastYear) {
					listChilds.add(vn);
					if (vn.getBookId() == itemToExpand.getBookId()) {
						// extraItems.size() is the index the open group will get once it is
						// appended.
						groupPosition = extraItems.size();
						childPosition = listChilds.size() - 1;
					}

				} else {

					// A change of year closes the open group: it is deduplicated, sorted and
					// appended under its year label, then a new group starts with vn. For years
					// 2019, 2019, 2020, the 2020 book closes the "2019" group.
					if(lastYear > 0 && listChilds.size() > 0) {

						// here I check and remove duplicates
						listChilds = removeDuplicates(listChilds);

						Collections.sort(listChilds, new ExpandableListItem.CompareByDateAndLastUpdateExpandableItem());
						extraItems.add(new ExpandableListSection(String.valueOf(lastYear), new ArrayList<ExpandableListItem>(listChilds)));
						listChilds.clear();
						listChilds.add(vn);


						if (vn.getBookId() == itemToExpand.getBookId()) {
							groupPosition = extraItems.size();
							childPosition = 0;
						}

					} else if(listChilds.size() > 0) {

						// here I check and remove duplicates
						listChilds = removeDuplicates(listChilds);

						Collections.sort(listChilds, new ExpandableListItem.CompareByDateAndLastUpdateExpandableItem());
						// A group closed while lastYear is 0 holds the undated books and is
						// labelled with the timeless string.
						extraItems.add(new ExpandableListSection(context.getString(R.string.timeless), new ArrayList<ExpandableListItem>(listChilds)));
						listChilds.clear();
						listChilds.add(vn);

						if (vn.getBookId() == itemToExpand.getBookId()) {
							groupPosition = extraItems.size();
							childPosition = 0;
						}

					} else {

						// Reached when no group is open, i.e. the first book has a known year; it
						// just starts the first group.
						listChilds.clear();
						listChilds.add(vn);


						if (vn.getBookId() == itemToExpand.getBookId()) {
							groupPosition = extraItems.size();
							childPosition = listChilds.size() - 1;
						}
					}


					// lastYear is recomputed with the same rule used for vnYear so the next
					// comparison matches.
					if (vn.getDate() != null && !vn.getStringDate().equals("0000-00-00") &&
							isStringValid(vn.getStringDate())) {
						lastYear = DateUtil.getYearNumber(vn.getDate());
					} else {
						lastYear = 0;
					}
				}

			}

			// The loop only closes groups when the year changes, so the last open group is flushed
			// here with the same labelling rule.
			if(lastYear > 0 && listChilds.size() > 0) {

				// here I check and remove duplicates
				listChilds = removeDuplicates(listChilds);

				Collections.sort(listChilds, new ExpandableListItem.CompareByDateAndLastUpdateExpandableItem());

				extraItems.add(new ExpandableListSection(String.valueOf(lastYear), new ArrayList<ExpandableListItem>(listChilds)));

			} else if (listChilds.size() > 0) {

				// here I check and remove duplicates
				listChilds = removeDuplicates(listChilds);

				Collections.sort(listChilds, new ExpandableListItem.CompareByDateAndLastUpdateExpandableItem());

				extraItems.add(new ExpandableListSection(context.getString(R.string.timeless), new ArrayList<ExpandableListItem>(listChilds)));

			}

		}

		// Receives itemToExpand (the most recently updated book), the sections, the positions of
		// that book, and the recent list, which is empty when hideRecent is true.
		onCategoriesListed.onCategoriesListed(itemToExpand, extraItems, groupPosition, childPosition, voiceNotesRecent);

	}

    /**
     * Mutates and returns the same list; afterwards its order follows HashSet iteration, not the
     * input. A null or empty list is returned untouched.
     */
    public static <T> ArrayList<T> removeDuplicates(ArrayList<T> list) {

        // Store unique items in result.
        if (isListFilled(list)) {

            Set<T> result = new HashSet<>();

            // Record encountered items in HashSet.
            result.addAll(list);

            list.clear();
            list.addAll(result);

        }
        return list;
    }

	/**
	 * Keeps the first occurrence of each media id and preserves input order. Medias with id 0 are
	 * all kept, so ids 5, 0, 5, 0 give 5, 0, 0.
	 */
	public static List<Media> removeMediaDuplicates(List<Media> list) {

		// Store unique items in result.
		List<Media> result = new ArrayList<>();

		// Record encountered media ids.
		List<Long> set = new ArrayList<>();


		for (Media vn : list) {

			// contains scans a List, so the cost grows with the square of the list size.
			if (!set.contains(vn.getMediaId()) || vn.getMediaId() == 0) {
				set.add(vn.getMediaId());
				result.add(vn);
			}
		}

		return result;
	}

	/**
	 * Same as the ArrayList overload: in-place, order replaced by HashSet order, null or empty
	 * returned as is.
	 */
	public static <T> List<T> removeDuplicates(List<T> list) {

		// Store unique items in result.
		if (isListFilled(list)) {

			Set<T> result = new HashSet<>();

			// Record encountered items in HashSet.
			result.addAll(list);

			list.clear();
			list.addAll(result);

		}
		return list;
	}

	public static String getValidBookDate(Book book) {
		// "-" and "" both become "". A date shorter than 10 characters is taken as partial and
		// prefixed with "01/" before parsing, so "03/2019" is parsed as "01/03/2019"; longer
		// strings are returned unchanged.
		if (book.getStringDate().equals("-")) {
			return "";
		}

		if (!book.getStringDate().isEmpty()) {

			if (book.getStringDate().length() < 10) {
				return DateUtil.getStringDate(DateUtil.stringToDateLocalTimezone("01" + "/" + book.getStringDate()));

			} else {
				return book.getStringDate();
			}
		} else {
			return "";
		}
	}

    public static String getValidBookDate(String date) {
        // Same rules as the Book overload, applied to a raw string; a null date fails on the first
        // equals call.
        if (date.equals("-")) {
            return "";
        }

        if (!date.isEmpty()) {

            if (date.length() < 10) {
                return DateUtil.getStringDate(DateUtil.stringToDateLocalTimezone("01" + "/" + date));

            } else {
                return date;
            }
        } else {
            return "";
        }
    }

	public static Bitmap decodeFile(String path) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;

		// Each OutOfMemoryError raises the sample size by one, from 1 up to 32, so at most 32
		// decode attempts. An undecodable file returns null on the first pass without retrying.
		while (options.inSampleSize <= 32) {
			try {
				Bitmap pictureBitmap = BitmapFactory.decodeFile(path, options);
				return pictureBitmap;

			} catch (OutOfMemoryError outOfMemoryError) {
				options.inSampleSize++;
			}
		}

		return null;
	}

	/**
	 * Scales the media size to fit the default size.
	 *
	 * @param prevWidth
	 * @param prevHeight
	 * @param defaultWidth
	 * @param defaultHeight
	 * @return new width, new height, larger original side, smaller original side
	 */
	public static int[] getNewMediaWidthNHeight(int prevWidth, int prevHeight, int defaultWidth, int defaultHeight) {
		int[] newWidthNHeight = new int[4];
		// The shorter side is moved into prevWidth; isHorizontal records the swap so the outputs
		// can be swapped back.
		boolean isHorizontal = false;
		if (prevWidth > prevHeight) {
			isHorizontal = true;
			int temp = prevWidth;
			prevWidth = prevHeight;
			prevHeight = temp;
		}

		// Fits the shorter side to defaultWidth: 4000x3000 into 720x1280 is swapped to 3000x4000,
		// height = 720/3000*4000 = 960, which fits, so a horizontal result of {960, 720, 4000,
		// 3000}.
		int height = (int) (Double.valueOf(defaultWidth) / Double.valueOf(prevWidth)
				* Double.valueOf(prevHeight));

		// Slots 2 and 3 keep the original long and short sides, whichever way the input was
		// oriented.
		newWidthNHeight[2] = prevHeight;
		newWidthNHeight[3] = prevWidth;


		if (height <= defaultHeight) {
			if (isHorizontal) {
				newWidthNHeight[0] = height;
				newWidthNHeight[1] = defaultWidth;
			} else {
				newWidthNHeight[0] = defaultWidth;
				newWidthNHeight[1] = height;
			}

		} else {

			// When the fitted height overshoots, the long side is fitted to defaultHeight instead:
			// 1000x3000 into 720x1280 gives 2160 > 1280, then width = 1280/3000*1000 = 426, result
			// {426, 1280, 3000, 1000}.
			int width = (int) (Double.valueOf(defaultHeight) / Double.valueOf(prevHeight)
					* Double.valueOf(prevWidth));

			if (isHorizontal) {
				newWidthNHeight[0] = defaultHeight;
				newWidthNHeight[1] = width;
			} else {
				newWidthNHeight[0] = width;
				newWidthNHeight[1] = defaultHeight;
			}

		}

		return newWidthNHeight;
	}

	/**
	 * Same fitting as getNewMediaWidthNHeight, but the result is placed in horizontal order
	 * whatever the input orientation: 1000x3000 into 720x1280 yields {1280, 426, 3000, 1000}.
	 */
	public static int[] getNewVideoWidthNHeight(int prevWidth, int prevHeight, int defaultWidth, int defaultHeight) {
		int[] newWidthNHeight = new int[4];
		if (prevWidth > prevHeight) {

			int temp = prevWidth;
			prevWidth = prevHeight;
			prevHeight = temp;
		}

		int height = (int) (Double.valueOf(defaultWidth) / Double.valueOf(prevWidth)
				* Double.valueOf(prevHeight));

		newWidthNHeight[2] = prevHeight;
		newWidthNHeight[3] = prevWidth;


		if (height <= defaultHeight) {
			newWidthNHeight[0] = height;
			newWidthNHeight[1] = defaultWidth;


		} else {

			int width = (int) (Double.valueOf(defaultHeight) / Double.valueOf(prevHeight)
					* Double.valueOf(prevWidth));

			newWidthNHeight[0] = defaultHeight;
			newWidthNHeight[1] = width;


		}

		return newWidthNHeight;
	}

	/**
	 * Percentage from 0 to 100. Books not uploading, and NeedToUpdate books with every media
	 * uploaded, report 100.
	 */
	public static int getCurrentProgress(ExpandableListItem book) {

		// uploading
		if (isBookUploading(book) ||
				(book.getStatus() == BookStatus.NeedToUpdate.ordinal() &&
						book.getMediasAlreadyUploaded() < book.getNumberOfMedias())) {

			// processing Google Photos
			if (book.getMediasAlreadyUploadedProcessing() > 0) {
				// The per-media percentage is rounded to two places, multiplied, then rounded up
				// to an integer (rounding mode 0 is ROUND_UP): 1 of 3 gives 33.33, which becomes
				// 34; 3 of 3 gives 99.99, which becomes 100.
				BigDecimal current = new BigDecimal(100);

				BigDecimal divisor = new BigDecimal(book.getNumberOfMedias() > 0 ? book.getMediasAlreadyUploadedProcessing() : 0);
				int currentValueInt = book.getNumberOfMedias() > 0 ? current.divide(new BigDecimal(book.getNumberOfMedias()), 2, RoundingMode.HALF_UP)
						.multiply(divisor)
						.setScale(0, 0)
						.intValue() : new BigDecimal(0).intValue();

				// Clamped so counts above the total still show 100; 4 of 3 gives 134, which
				// becomes 100.
				return currentValueInt > 100 ? 100 : currentValueInt;

			} else if (book.getNumberOfMedias() == 0) {

				// Returning early here keeps BigDecimal.divide from dividing by zero.
				return 0;

			} else {

				BigDecimal current = new BigDecimal(100);

				BigDecimal divisor = new BigDecimal(book.getMediasAlreadyUploaded());
				// Same formula on the uploaded count: 2 of 7 gives 14.29 x 2 = 28.58, rounded up
				// to 29.
				int currentValueInt = current.divide(new BigDecimal(book.getNumberOfMedias()), 2, RoundingMode.HALF_UP)
						.multiply(divisor)
						.setScale(0, 0)
						.intValue();

				return currentValueInt > 100 ? 100 : currentValueInt;

			}

		} else {

			return 100;
		}

	}

	public static boolean isUserMyFriendOrMyself(User user) {

		if(isObjectNotNull(user)) {
			// Ids are compared as strings through getString, so a null id on both sides becomes ""
			// and counts as the same user.
			if(isObjectNotNull(User.getInstance()) && Util.getString(user.getUserIdString()).equals(Util.getString(User.getInstance().getUserIdString()))) {

				return true;

            } else {

                // Anyone other than the logged user counts only when flagged User.FACEBOOK_FRIEND.
                return user.getFacebookFriend() == User.FACEBOOK_FRIEND;
			}
		} else {

			return false;

		}

	}

	/**
	 * Reads every row of a non-null cursor whose columns match the image or video projection; the
	 * caller closes the cursor. Sizes become KB and DATE_ADDED seconds become a milliseconds
	 * string.
	 */
	private static ArrayList<BucketFile> getBucketFilesFromCursor(Cursor cursor, boolean image) {
		ArrayList<BucketFile> bucketFiles = new ArrayList<>();
		if (cursor.moveToFirst()) {

			do {

				if(image)
				{
					int pictureId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
					String fileType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
					String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
					Double fileSizeInBytes = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));

					String dateInSeconds = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
					String latitude = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE));
					String longitude = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE));
					String orientation = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));

					String width = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
					String height = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));

					Double fileSizeInKB = fileSizeInBytes / 1024;

					// DATE_ADDED is in seconds: "1500000000" becomes "1500000000000".
					String date = String.valueOf(Long.parseLong(dateInSeconds) * 1000L);

					// Images get the fixed Constants.MEDIA_DEFAULD_TIME as their duration.
					Double durationInSeconds = Constants.MEDIA_DEFAULD_TIME;

					bucketFiles.add(new BucketFile(fileName, pictureId, fileType, data, fileSizeInKB, date, durationInSeconds, latitude, longitude, orientation, width, height));
				}
				else
				{
					int pictureId = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
					String fileType = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
					String data = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
					String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
					Double fileSizeInBytes = cursor.getDouble(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));

					String dateInSeconds = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
					int durationInMilliSeconds = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
					String latitude = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.LATITUDE));
					String longitude = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.LONGITUDE));

                    String width = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.WIDTH));
                    String height = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT));

					Double fileSizeInKB = fileSizeInBytes / 1024;

					String date = String.valueOf(Long.parseLong(dateInSeconds) * 1000L);

					// DURATION is in milliseconds, so 12345 becomes 12.345 seconds.
					Double durationInSeconds = (double) durationInMilliSeconds / 1000.0;

					bucketFiles.add(new BucketFile(
							fileName,
							pictureId,
							fileType,
							data,
							fileSizeInKB,
							date,
							durationInSeconds,
							latitude,
							longitude,
							"0",
                            width,
                            height));
				}


			} while (cursor.moveToNext());
		}
		return bucketFiles;
	}

	public static ArrayList<BucketFile> getAllMediaFiles(ContentResolver contentResolver, String source) {

		ArrayList<BucketFile> bucketFiles = new ArrayList<>();
		// Images come first, then videos, each newest first; the two lists are concatenated, not
		// merged by date.
		Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				BucketFile.imagesProjection,
				null,
				null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		bucketFiles.addAll(getBucketFilesFromCursor(cursor, true));
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
		if (source != "book_cover")
		{
			cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					BucketFile.videosProjection,
					null,
					null,
					MediaStore.Video.Media.DATE_ADDED + " DESC");
			bucketFiles.addAll(getBucketFilesFromCursor(cursor, false));
		}
		// Closes the video cursor, or again sees the already closed image cursor when no video
		// query ran; the isClosed check avoids closing twice.
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
		return bucketFiles;
	}


	public static ArrayList<BucketFile> getFilesFromBucket(ContentResolver contentResolver, String displayName) {

		ArrayList<BucketFile> bucketFiles = new ArrayList<>();

		// null and "All" yield an empty list. Images precede videos, so element 0, which the
		// gallery builders use as the cover, is the newest image when the bucket has one.
		if (displayName != null && !displayName.equals("All")) {

			Cursor cursor;
			// The bucket name is bound through the ? placeholder instead of being spliced into the
			// SQL.
			String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
			String[] selectionArgs = new String[]{displayName};

			cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					BucketFile.imagesProjection,
					selection,
					selectionArgs,
					MediaStore.Images.Media.DATE_ADDED + " DESC");
			bucketFiles.addAll(getBucketFilesFromCursor(cursor, true));
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}

			cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					BucketFile.videosProjection,
					selection,
					selectionArgs,
					MediaStore.Video.Media.DATE_ADDED + " DESC");
			bucketFiles.addAll(getBucketFilesFromCursor(cursor, false));

			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}

		return bucketFiles;
	}


	public static boolean showDownloadProgress(int bookStatus) {
		return bookStatus == BookStatus.DownloadingFiles.ordinal() ||
				bookStatus == BookStatus.DownloadingAndUploadingFiles.ordinal();
	}

	public static boolean showUploadProgress(int bookStatus) {

		// DownloadingAndUploadingFiles is also in showDownloadProgress, so both bars can show for
		// that status.
		return bookStatus == BookStatus.UploadingFiles.ordinal() ||
				bookStatus == BookStatus.ReadyToPlayDownloadingAndUploading.ordinal() ||
				bookStatus == BookStatus.ReadyToPlayProcessingGooglePhotos.ordinal() ||
				bookStatus == BookStatus.DownloadingAndUploadingFiles.ordinal() ||
				bookStatus == BookStatus.ProcessingGooglePhotos.ordinal();
	}

	// here we set an image to be displayed
    public static void setImage(Context context, ImageFetcher mImageFetcher, ImageView imageView,
                                ExpandableListItem item, int placeHolderResId) {

        // if user selected an image from gallery
        if (isStringValid(item.getLocalPhoto()) && !item.getLocalPhoto().equals(item.getPhoto())) {

            // A gallery photo that differs from the remote photo takes priority. Sources are tried
            // in order: MediaStore file id, local path, thumbnail link, then the placeholder.
            if (item.getFileId() > 0) {

                loadImage(context, mImageFetcher, imageView, String.valueOf(item.getFileId()),
                        item.getOrientation(), placeHolderResId);

            } else {

                if (isStringValid(item.getLocalPhotoPath())) {
                    loadImage(context, mImageFetcher, imageView, item.getLocalPhotoPath(),
                            item.getOrientation(), placeHolderResId);

                } else {

                    if (item.getPhotoThumbLink() != null && !item.getPhotoThumbLink().equals("")) {
                        loadImage(context, mImageFetcher, imageView, item.getPhotoThumbLink(),
                                item.getOrientation(), placeHolderResId);
                    } else {

                        // With no source the placeholder resource is decoded and shown as a
                        // circle.
                        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), placeHolderResId);
                        setRoundedImage(context, imageView, bitmap);
                    }

                }
            }

        } else {

            if (isStringValid(item.getPhotoThumbLink())) {
                // The remote thumbnail path passes orientation "0" rather than the item's
                // orientation.
                Util.loadImage(context, mImageFetcher, imageView, item.getPhotoThumbLink(), "0", placeHolderResId);
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), placeHolderResId);
                setRoundedImage(context, imageView, bitmap);
            }
        }
    }

    public static void setRoundedImage(Context context, ImageView imageView, Bitmap bitmap) {

        int outWidth = bitmap.getWidth();
        int outHeight = bitmap.getHeight();

        // A non-square bitmap is first cropped by BitmapHelper to rounded_thumbnail_size, so
        // setCircular gets a square source.
        if (outWidth != outHeight) {
            int croppedSize = (int) context.getResources().getDimension(R.dimen.rounded_thumbnail_size);

            // center-cropped bitmap
            bitmap = BitmapHelper.getRoundedBitmap(bitmap, croppedSize);

        }

        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        drawable.setAntiAlias(true);
        drawable.setCircular(true);
        drawable.setDither(true);
        imageView.setImageDrawable(drawable);
    }

    public static void loadImage(Context context, ImageFetcher mImageFetcher, ImageView imageView,
                                 String data, String orientation, int placeHolderResId) {
        // With a fetcher the orientation is passed through to it; otherwise a new
        // RoundedImageWorker is built per call, using the decoded placeholder as its loading
        // image.
        if (isObjectNotNull(mImageFetcher)) {
            mImageFetcher.loadImage(data, imageView, true, orientation);

        } else {

            Bitmap decodedBitmap = BitmapFactory.decodeResource(context.getResources(), placeHolderResId);
            RoundedImageWorker mImageWorker = new RoundedImageWorker(context, decodedBitmap, orientation);

            mImageWorker.loadImage(imageView, data, context, CachedImageType.RegularImage.ordinal());
        }
    }

	public static boolean showDarkCover(int bookStatus) {

		// Only DownloadingFiles darkens the cover, not DownloadingAndUploadingFiles.
		return bookStatus == BookStatus.DownloadingFiles.ordinal();

	}

	public static boolean showBookNameOpaque(int bookStatus) {
		return (bookStatus == BookStatus.UploadingFiles.ordinal() ||
				bookStatus == BookStatus.NeedToUpdate.ordinal() ||
				bookStatus == BookStatus.DownloadingAndUploadingFiles.ordinal() ||
				bookStatus == BookStatus.DownloadingFiles.ordinal() ||
				bookStatus == BookStatus.ReadyToPlayDownloadingAndUploading.ordinal());

	}

	/**
	 * @param bookStatus
	 * @param isOwnBook
	 * @return 0 - the asset resource
	 * 1 - 1 if the button plays the book
	 */
	public static int[] getPlayButtonAsset(int bookStatus, boolean isOwnBook) {

		int result[] = new int[2];
		int resID = 0;
		int isPlay = 0;

		// The two downloading statuses are the only ones where isPlay is 0 and a loading asset is
		// shown.
		if (bookStatus == BookStatus.NeedToUpdate.ordinal() || bookStatus == BookStatus.Updated.ordinal()) {

			if (isOwnBook) {

				resID = R.drawable.mybook_play_off;

			} else {
				resID = R.drawable.myfriend_off;
			}

			isPlay = 1;

		} else if (bookStatus == BookStatus.DownloadingFiles.ordinal() ||
				bookStatus == BookStatus.DownloadingAndUploadingFiles.ordinal()) {


			if (isOwnBook) {

				resID = R.drawable.mybook_loading;

			} else {
				resID = R.drawable.play_loading;
			}
			isPlay = 0;

		} else if (bookStatus == BookStatus.ReadyToPlayDownloading.ordinal() ||
				bookStatus == BookStatus.UploadingFiles.ordinal() ||
				bookStatus == BookStatus.ReadyToPlayDownloadingAndUploading.ordinal() ||
				bookStatus == BookStatus.Synchronized.ordinal()) {

			isPlay = 1;

			if (isOwnBook) {

				resID = R.drawable.long_press_play;


			} else {

				resID = R.drawable.friendbook_play;
			}

		} else {

			// Any other status plays, but resID stays 0, so no asset is returned.
			isPlay = 1;
		}

		result[0] = resID;
		result[1] = isPlay;

		return result;

	}

	public static Bitmap getBitmapFromView(View view) {

		Bitmap bitmap = null;
		try {

			int width = 1080;
			int height = 1080;
			int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
			int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
			// Laying out at 1080x1080 first makes getWidth and getHeight return 1080 before
			// measure runs, so the bitmap is 1080 square.
			view.layout(0, 0, width, height);
			width = view.getWidth();
			height = view.getHeight();
			view.measure(widthSpec, heightSpec);
			// Measures with EXACTLY specs and lays out again so the children are positioned for
			// the fixed size.
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

			bitmap = Bitmap.createBitmap(width,
					height, Bitmap.Config.ARGB_8888);


			Canvas canvas = new Canvas(bitmap);
			// Filled with opaque white first, so transparent parts of the view come out white.
			canvas.drawARGB(255, 255, 255, 255);
			view.draw(canvas);

		} catch (OutOfMemoryError e) {
			// not enough memory, return what was created so far
		}
		// null if createBitmap itself ran out of memory; otherwise the bitmap as drawn so far.
		return bitmap;

	}

	public static int getBookStatus(Book book) {

		// all medias already updated
		if (book.getNumberOfMedias() > 0 && book.getMediasAlreadyUploaded() >= book.getNumberOfMedias() &&
				book.getMediasAlreadyDownloaded() >= book.getNumberOfMedias()) {

			return BookStatus.Synchronized.ordinal();

		} else if (book.getMediasAlreadyUploaded() < book.getNumberOfMedias() &&
				book.getMediasAlreadyDownloaded() < book.getNumberOfMedias() &&
				book.getStatus() != BookStatus.UploadingFiles.ordinal()) {

			// Downloaded duration at or above Constants.MIN_TIME_BOOK_DOWNLOADED_TO_PLAY picks the
			// ReadyToPlay variant.
			if (book.getDurationAlreadyDownloaded() >= Constants.MIN_TIME_BOOK_DOWNLOADED_TO_PLAY) {

				return BookStatus.ReadyToPlayDownloadingAndUploading.ordinal();

			} else {

				return BookStatus.DownloadingAndUploadingFiles.ordinal();
			}

		} else if (book.getMediasAlreadyUploaded() < book.getNumberOfMedias()) {

			return BookStatus.UploadingFiles.ordinal();

		} else if (book.getMediasAlreadyDownloaded() > 0 &&
				book.getMediasAlreadyDownloaded() < book.getNumberOfMedias() &&
				book.getStatus() != BookStatus.UploadingFiles.ordinal()) {

			if (book.getDurationAlreadyDownloaded() >= Constants.MIN_TIME_BOOK_DOWNLOADED_TO_PLAY) {

				return BookStatus.ReadyToPlayDownloading.ordinal();

			} else {
				return BookStatus.DownloadingFiles.ordinal();
			}

		} else {

			// Also reached when the book has zero medias, since every comparison against 0 fails.
			return BookStatus.NeedToUpdate.ordinal();
		}

	}

	/**
	 * Calculates the current duration already downloaded
	 */
	public static Double getCurrentDurationDownloaded(List<Media> medias, int mediaCount) {
		if (isListFilled(medias)) {

            // Sorts the caller's list in place by position ascending.
            Collections.sort(medias, Media.compareByPositionCrescent());
			// sums durations until the first media that is not available yet
			Double currentDuration = 0.0;
			if (isListFilled(medias)) {
				for (Media media : medias) {
					if (!isMediaBeingDownloaded(media) &&
							!isMediaBeingProcessedAtGooglePhotos(media) &&
							!isMediaWaitingToBeDownloaded(media)) {
						currentDuration += media.getDuration();
					} else {
						// Summing stops at the first media that is downloading, waiting to
						// download or ProcessingAtServer; durations 3, 4, then a blocked media
						// give 7.0.
						break;
					}
				}
			}
			// When mediaCount equals the list size and anything is playable, the sum is replaced
			// by exactly Constants.MIN_TIME_BOOK_DOWNLOADED_TO_PLAY, the threshold getBookStatus
			// compares with; a sum of 7.0 is replaced too.
			if (currentDuration > 0.0 && mediaCount == medias.size()) {
                currentDuration = Constants.MIN_TIME_BOOK_DOWNLOADED_TO_PLAY;
            }
            return currentDuration;
        } else{
			return 0.0;
        }

    }

    public static boolean fileExists(String filePath) {
        // A null or empty path gives false without touching the filesystem.
        File file = isStringValid(filePath) ?
                new File(filePath) : null;
        return isObjectNotNull(file) && file.exists();
    }

    /**
     * cover of book does not change and has a local file associated, don't need to do again a bitmap
     *
     * @param book
     * @return
     */
    public static boolean shouldCreateShareImageForBook(Book book) {

        File file = isStringValid(book.getShareBookImageLocalPath()) ?
                new File(URI.create(book.getShareBookImageLocalPath()).getPath()) : null;

        // True when there is no stored image, when the cover URL, owner or name differ from those
        // stored with it (null book fields compare as ""), or when the file is gone.
        return !isStringValid(book.getShareBookImageLocalPath()) ||
                !(getString(book.getPhoto()).equals(book.getShareBookCoverUrl()) &&
                        getString(book.getOwnerName()).equals(book.getShareBookImageAuthor()) &&
                        getString(book.getName()).equals(book.getShareBookImageName())) ||
                !isObjectNotNull(file) ||
                !file.exists();

    }

    @NonNull
    public static Intent getShareIntent(Context context, Uri uri, String shareText) {

        List<Intent> targetedShareIntents = new ArrayList<>();
        List<ResolveInfo> resolveInfoList = new ArrayList<>();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                // First pass: image/jpeg targets, skipping any whose package or activity name
                // contains "facebook" in any case; each gets the stream and the text.
                if (!resolveInfo.activityInfo.packageName.toLowerCase().contains("facebook") &&
                        !resolveInfo.activityInfo.name.toLowerCase().contains("facebook")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType(shareIntent.getType());
                    intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                    resolveInfoList.add(resolveInfo);
                    targetedShareIntents.add(intent);
                }
            }
        }

        shareIntent.setType("text/plain");
        List<ResolveInfo> textInfo = packageManager.queryIntentActivities(shareIntent, 0);
        if (!textInfo.isEmpty()) {
            // Second pass: text/plain targets not already listed, matched by package and activity
            // name, get the text only. This pass applies no name filter.
            for (ResolveInfo resolveInfo : textInfo) {
                boolean exists = false;
                for (ResolveInfo info : resolveInfoList) {
                    if (info.activityInfo.packageName.equals(resolveInfo.activityInfo.packageName)
                            && info.activityInfo.name.equals(resolveInfo.activityInfo.name)) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType(shareIntent.getType());
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                    resolveInfoList.add(resolveInfo);
                    targetedShareIntents.add(intent);
                }
            }
        }

        if (targetedShareIntents.size() > 0) {
            // The first targeted intent becomes the chooser's base and the rest go in
            // EXTRA_INITIAL_INTENTS so they appear beside it.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), context.getString(R.string.share_via));
            Intent[] extraIntentsArray = targetedShareIntents.toArray(new Intent[]{});
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntentsArray);
            return chooserIntent;
        } else {
            // When no activity resolved, a plain chooser carries both extras and grants read
            // permission on the URI.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            intent.setType("image/jpeg");

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return Intent.createChooser(intent, context.getString(R.string.share_via));
        }
    }

	public static String generateSignedUrl(Context context, String objectKey) {

		// The generated URL is valid for one hour.
		AmazonS3Client s3 = S3_Util.getS3Client(context);
		Date expiration = new Date();
		long msec = expiration.getTime();
		msec += 1000 * 60 * 60; // 1 hour.
		// The expiry is device time plus 3,600,000 ms, so a skewed device clock shifts when the
		// URL stops working.
		expiration.setTime(msec);

		GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest(Constants.S3_BUCKET, objectKey);
		generatePresignedUrlRequest.setMethod(HttpMethod.GET);
		generatePresignedUrlRequest.setExpiration(expiration);

		URL url = s3.generatePresignedUrl(generatePresignedUrlRequest);

		return url.toString();
	}


	public static void loadImageToImageView(Context context, String url, ImageView imageView, final OnImageLoadedListener onImageLoadedListener) {

		try {
			// Picasso's callbacks are forwarded to the listener, which must be non-null. An
			// exception while building the request is only logged, and the listener is then not
			// notified.
			Picasso.with(context)
					.load(url)
					.into(imageView, new Callback() {
						@Override
						public void onSuccess() {
							onImageLoadedListener.onImageLoadedSuccess();
						}

						@Override
						public void onError() {
							onImageLoadedListener.onImageLoadedFailure();
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * @param bookStatus
	 * @param isOwnBook
	 * @return 0 - the asset resource
	 * 1 - 1 if the button shares the book
	 */
	public static int[] getShareButtonAsset(int bookStatus, boolean isOwnBook) {

		int result[] = new int[2];
		int resID = 0;
		int isShare = 0;

		// Sharing is disabled while any upload is running (three statuses); every other status
		// enables it with an own-book or friend-book asset.
		if (bookStatus == BookStatus.UploadingFiles.ordinal() || bookStatus == BookStatus.ReadyToPlayDownloadingAndUploading.ordinal() ||
				bookStatus == BookStatus.DownloadingAndUploadingFiles.ordinal()) {

			resID = R.drawable.share_disable;
			isShare = 0;

		} else {
			isShare = 1;
			if (isOwnBook) {
				resID = R.drawable.mycloud_share;
			} else {
				resID = R.drawable.myfriend_share;

			}

		}

		result[0] = resID;
		result[1] = isShare;

		return result;

	}

	/**
	 * @param bookStatus
	 * @return 0 - the asset resource
	 * 1 - 1 if the button shares the book
	 */
	public static int[] getShareButton(int bookStatus) {

		int result[] = new int[2];
		int resID = 0;
		int isShare = 0;

		// Same gating as getShareButtonAsset, but a single share asset whoever owns the book.
		if (bookStatus == BookStatus.UploadingFiles.ordinal() || bookStatus == BookStatus.ReadyToPlayDownloadingAndUploading.ordinal() ||
				bookStatus == BookStatus.DownloadingAndUploadingFiles.ordinal()) {

			resID = R.drawable.share_disable;
			isShare = 0;

		} else {
			isShare = 1;
			resID = R.drawable.share;
		}

		result[0] = resID;
		result[1] = isShare;

		return result;

	}

	/**
	 * Get all galleries from sdcard with no bitmap
	 *
	 * @param contentResolver
	 * @param source
	 * @return
	 */

	public static ArrayList<MediaGallery> getGalleriesWithNoPhoto(Context context, ContentResolver contentResolver,
																  String source) {
		ArrayList<MediaGallery> galleries = new ArrayList<>();
		ArrayList<String> galleriesFromImages = new ArrayList<>();
		Cursor cursor;
		// Prefixing "DISTINCT " to the first column yields one row per bucket name; the repeated
		// second column is not read.
		String[] projection = new String[]{
				"DISTINCT " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
		cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC");

		if (cursor.moveToFirst()) {
			int columnDisplayName = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
			do {
				String galleryName = cursor.getString(columnDisplayName);
				// Each bucket costs two more queries and loads all its files; the gallery uses the
				// first file's data path and orientation and gets no bitmap.
				ArrayList<BucketFile> bucketFiles = getFilesFromBucket(contentResolver, galleryName);

				// Buckets named like the google_photos string are dropped here; the video pass
				// below applies no such filter.
				if (isListFilled(bucketFiles) && !galleryName.equals(context.getString(R.string.google_photos))) {
					galleries.add(new MediaGallery(galleryName, bucketFiles.get(0).getData(), bucketFiles, null, false, 3,
							bucketFiles.get(0).getOrientation(), bucketFiles.size()));
					galleriesFromImages.add(galleryName);
				}

			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		if (source != "book_cover") {

			projection = new String[]{
					"DISTINCT " + MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Video.Media.BUCKET_DISPLAY_NAME};
			cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null,
					MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " ASC");

			if (cursor.moveToFirst()) {
				int columnDisplayName = cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME);
				do {

					String galleryName = cursor.getString(columnDisplayName);
					ArrayList<BucketFile> bucketFiles = getFilesFromBucket(contentResolver, galleryName);

					if (isListFilled(bucketFiles)) {
						// Buckets already added by the image pass are skipped, so a folder with
						// both kinds appears once; its entry already lists the videos, since
						// getFilesFromBucket returns both.
						if (!galleriesFromImages.contains(galleryName)) {
							galleries.add(new MediaGallery(galleryName, bucketFiles.get(0).getData(), bucketFiles, null, false, 3,
									bucketFiles.get(0).getOrientation(), bucketFiles.size()));
							galleriesFromImages.add(galleryName);
						}
					}

				} while (cursor.moveToNext());
			}
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return galleries;
	}

	/**
	 * Get all galleries from sdcard
	 *
	 * @param contentResolver
	 * @param source
	 * @return
	 */
	public static ArrayList<MediaGallery> getGalleries(Context context, ContentResolver contentResolver,
													   String source) {


		// Without READ_EXTERNAL_STORAGE an empty list is returned and no query runs.
		if (ContextCompat.checkSelfPermission(context,
				Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			return new ArrayList<>();

		}

		ArrayList<MediaGallery> galleries = new ArrayList<>();
		ArrayList<String> galleriesFromImages = new ArrayList<>();
		Cursor cursor;
		String[] projection = new String[]{
				"DISTINCT " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

		cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC");

		if (cursor.moveToFirst()) {
			int columnDisplayName = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
			do {
				String galleryName = cursor.getString(columnDisplayName);
				ArrayList<BucketFile> bucketFiles = getFilesFromBucket(contentResolver, galleryName);

				if (isListFilled(bucketFiles)) {
					Bitmap bitmap = null;

					try {
						boolean videoFormat = bucketFiles.get(0).getFileType().startsWith("video/");
						if (!videoFormat) {
							// The thumbnail is loaded once to compare its byte count with free
							// heap, then loaded again to keep. Any failure leaves bitmap null, and
							// the gallery is still added.
							if (isThereEnoughAvailableMemory(getBitmapByteCount(MediaStore.Images.Thumbnails.getThumbnail(contentResolver,
									bucketFiles.get(0).getFileId(), MediaStore.Images.Thumbnails.MINI_KIND, null)))) {

								bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver,
										bucketFiles.get(0).getFileId(), MediaStore.Images.Thumbnails.MINI_KIND, null);

							}

						} else {
							if (isThereEnoughAvailableMemory(getBitmapByteCount(MediaStore.Video.Thumbnails.getThumbnail(contentResolver,
									bucketFiles.get(0).getFileId(), MediaStore.Video.Thumbnails.MINI_KIND, null)))) {
								bitmap = MediaStore.Video.Thumbnails.getThumbnail(contentResolver,
										bucketFiles.get(0).getFileId(), MediaStore.Video.Thumbnails.MINI_KIND, null);
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
						bitmap = null;
					}

					if (!(galleriesFromImages.equals(galleryName)) && !galleryName.equals(context.getString(R.string.google_photos))) {
						galleries.add(new MediaGallery(galleryName, bucketFiles.get(0).getData(), bucketFiles, bitmap, false, 3,
								bucketFiles.get(0).getOrientation(), bucketFiles.size()));
						// Recorded so the video pass below skips buckets that already have an
						// entry.
						galleriesFromImages.add(galleryName);
					}
				}

			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		if (source != "book_cover") {

			projection = new String[]{
					"DISTINCT " + MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Video.Media.BUCKET_DISPLAY_NAME};
			cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null,
					MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " ASC");

			if (cursor.moveToFirst()) {
				int columnDisplayName = cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME);
				do {

					String galleryName = cursor.getString(columnDisplayName);
					ArrayList<BucketFile> bucketFiles = getFilesFromBucket(contentResolver, galleryName);

					if (isListFilled(bucketFiles)) {
						Bitmap bitmap;

						try {
							boolean videoFormat = bucketFiles.get(0).getFileType().startsWith("video/");

							// The video pass loads thumbnails without the free-heap check.
							if (videoFormat) {
								bitmap = MediaStore.Video.Thumbnails.getThumbnail(contentResolver,
										bucketFiles.get(0).getFileId(), MediaStore.Video.Thumbnails.MINI_KIND, null);
							} else {
								bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver,
										bucketFiles.get(0).getFileId(), MediaStore.Images.Thumbnails.MINI_KIND, null);
							}

						} catch (Exception e) {
							e.printStackTrace();
							bitmap = null;
						}

						// Skips buckets already listed and those named like the google_photos
						// string.
						if (!galleriesFromImages.contains(galleryName) && !galleryName.equals(context.getString(R.string.google_photos))) {
							galleries.add(new MediaGallery(galleryName, bucketFiles.get(0).getData(), bucketFiles, bitmap, false, 3,
									bucketFiles.get(0).getOrientation(), bucketFiles.size()));
							galleriesFromImages.add(galleryName);
						}
					}

				} while (cursor.moveToNext());
			}
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return galleries;
	}

	public static boolean areStringsEqual(String string1, String string2) {
		// Case-insensitive comparison through toLowerCase in the default locale; a null argument
		// throws.
		return string1.toLowerCase().equals(string2.toLowerCase());
	}

	public static MediaGallery getGallery(Context context, ContentResolver contentResolver,
										  String source, String galleryName) {
		ArrayList<MediaGallery> mediaGalleries = new ArrayList<>();
		ArrayList<String> galleriesFromImages = new ArrayList<>();
		Cursor cursor;
		String[] projection = new String[]{
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

		// The name is quoted by sqlEscapeString. Without DISTINCT every matching image row builds
		// a gallery entry, and only the first entry is returned.
		String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME
				+ " = "
				+ DatabaseUtils.sqlEscapeString(galleryName);

		cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);

		if (cursor.moveToFirst()) {
			int columnDisplayName = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
			do {
				String galleryNameFile = cursor.getString(columnDisplayName);
				ArrayList<BucketFile> bucketFiles = getFilesFromBucket(contentResolver, galleryNameFile);

				Bitmap bitmap;

				try {
					boolean videoFormat = bucketFiles.get(0).getFileType().startsWith("video/");

					if (videoFormat) {
						bitmap = MediaStore.Video.Thumbnails.getThumbnail(contentResolver,
								bucketFiles.get(0).getFileId(), MediaStore.Video.Thumbnails.MINI_KIND, null);
					} else {
						bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver,
								bucketFiles.get(0).getFileId(), MediaStore.Images.Thumbnails.MINI_KIND, null);
					}

				} catch (Exception e) {
					e.printStackTrace();
					bitmap = null;
				}

				//Rotates bitmap if necessary
				bitmap = BitmapHelper.getRotatedBitmap(context, bitmap, bucketFiles.get(0).getOrientation());


				mediaGalleries.add(new MediaGallery(galleryNameFile, bucketFiles.get(0).getData(), bucketFiles, bitmap, false, 3,
						bucketFiles.get(0).getOrientation(), bucketFiles.size()));
				galleriesFromImages.add(galleryNameFile);

			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		if (source != "book_cover") {

			projection = new String[]{
					"DISTINCT " + MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Video.Media.BUCKET_DISPLAY_NAME};
			cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
					MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?", new String[]{galleryName},
					MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " ASC");

			if (cursor.moveToFirst()) {
				int columnDisplayName = cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME);
				do {

					String galleryNameFile = cursor.getString(columnDisplayName);
					ArrayList<BucketFile> bucketFiles = getFilesFromBucket(contentResolver, galleryNameFile);

					Bitmap bitmap;

					try {
						boolean videoFormat = bucketFiles.get(0).getFileType().startsWith("video/");
						if (videoFormat) {
							bitmap = MediaStore.Video.Thumbnails.getThumbnail(contentResolver,
									bucketFiles.get(0).getFileId(), MediaStore.Video.Thumbnails.MINI_KIND, null);
						} else {
							bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver,
									bucketFiles.get(0).getFileId(), MediaStore.Images.Thumbnails.MINI_KIND, null);
						}

					} catch (Exception e) {
						e.printStackTrace();
						bitmap = null;
					}

					if (!galleriesFromImages.contains(galleryNameFile)) {
						mediaGalleries.add(new MediaGallery(galleryNameFile, bucketFiles.get(0).getData(), bucketFiles, bitmap, false, 3,
								bucketFiles.get(0).getOrientation(), bucketFiles.size()));
						galleriesFromImages.add(galleryNameFile);
					}

				} while (cursor.moveToNext());
			}
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		// A name matching no image or video leaves the list empty, and get(0) throws
		// IndexOutOfBoundsException.
		return mediaGalleries.get(0);
	}

	/**
	 * Returns whether the medias are images, videos or both
	 *
	 * @param selectedMedias
	 * @return
	 */
	public static int getMediasType(ArrayList<Media> selectedMedias) {
		// in case book has photos and videos
		boolean hasPhotos = false;
		boolean hasVideos = false;

		for (Media vm : selectedMedias) {

			// File type 1 counts as a photo and 2 as a video. An empty list, or one with other
			// types only, falls through to VIDEOS.
			if (vm.getFileType() == 1) {
				hasPhotos = true;
			} else if (vm.getFileType() == 2) {
				hasVideos = true;
			}
		}

		if (hasPhotos && hasVideos) {

			return TypeOfMedias.IMAGES_AND_VIDEOS.ordinal();

		} else if (hasPhotos) {

			return TypeOfMedias.IMAGES.ordinal();

		} else {

			return TypeOfMedias.VIDEOS.ordinal();

		}

	}

	public static String getFileName(Uri uri, ContentResolver contentResolver) {

		Cursor returnCursor;
		returnCursor = contentResolver.query(uri, new String[]{MediaStore.Audio.AudioColumns.TITLE}, null, null, null);

		String title = "";

		// Reads the TITLE of the first row only; a null or empty cursor leaves "".
		if(returnCursor != null && returnCursor.getCount() != 0) {
			int nameIndex = returnCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE);
			returnCursor.moveToFirst();
			title = returnCursor.getString(nameIndex);
		}


		if (returnCursor != null && !returnCursor.isClosed()) {
			returnCursor.close();
		}

		return title;
	}

	/**
	 * Find audio by title
	 */
	public static Audio getAudioFile(String musicName, ContentResolver contentResolver) {

		String[] projection = {
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.SIZE,
				MediaStore.Audio.Media.DISPLAY_NAME
		};
		String selection = MediaStore.Audio.Media.TITLE
				+ " = "
				+ DatabaseUtils.sqlEscapeString(musicName);
		// The title is quoted by sqlEscapeString. Each matching row overwrites audio, so the last
		// row wins; no match returns null.
		Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
				selection, null, null);
		Audio audio = null;

		if (cursor.moveToFirst()) {
			int colTitle = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
			int colData = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
			int colSize = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
			int colDisplayName = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
			do {
				String name = cursor.getString(colTitle);
				String displayName = cursor.getString(colDisplayName);
				String fileName = cursor.getString(colData);
				Double sizeInBytes = cursor.getDouble(colSize);

				// displayName is passed for two constructor arguments.
				audio = new Audio(fileName, displayName, displayName, name, sizeInBytes);
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return audio;
	}


	public static ArrayList<String> getPlayOptions(Book book, Context context) {

		ArrayList<String> options = new ArrayList<>();

		// "play" ends up first in every case. A book with mixed photos and videos adds only-photos
		// and only-videos after it.
		if (book.getCurrentChapterPlayed() > 1) {
			options.add(context.getString(R.string.play));
		}

		if (book.getTypeOfMedias() == TypeOfMedias.IMAGES_AND_VIDEOS.ordinal()) {
			// add play option
			if (options.size() == 0) {
				options.add(context.getString(R.string.play));
			}


			options.add(context.getString(R.string.only_photos));
			options.add(context.getString(R.string.only_videos));
		} else {
			if (options.size() == 0) {
				options.add(context.getString(R.string.play));
			}
		}

		return options;
	}

	public static int getPlayOption(String playOptionString) {

		int option = 0;

		// Matching uses the enum toString values. PLAY yields the same ordinal as COMPLETE_PLAY,
		// and an unmatched string yields 0.
		if (playOptionString.equals(PlayOptions.COMPLETE_PLAY.toString())) {

			option = PlayOptions.COMPLETE_PLAY.ordinal();

		} else if (playOptionString.equals(PlayOptions.PLAY.toString())) {

			option = PlayOptions.COMPLETE_PLAY.ordinal();

		} else if (playOptionString.equals(PlayOptions.ONLY_PHOTOS.toString())) {

			option = PlayOptions.ONLY_PHOTOS.ordinal();

		} else if (playOptionString.equals(PlayOptions.ONLY_VIDEOS.toString())) {

			option = PlayOptions.ONLY_VIDEOS.ordinal();

		} else if (playOptionString.substring(0, 14)
				.equals(PlayOptions.RESUME.toString().substring(0, 14))) {

			option = PlayOptions.RESUME.ordinal();
		}

		return option;

	}

	/**
	 * Returns the duration already downloaded and the number of files already downloaded
	 */
	public static Double[] currentDurationAndMediasDownloaded(List<Media> list, List<Audio> mList) {
		Double timeDownloaded = 0.0;
		Double downloaded = 0.0;

		for (Media media : list) {

			// not downloaded yet
			if (media.getFileStatus() == FileStatus.DownloadEventually.ordinal() ||
					media.getFileStatus() == FileStatus.NeedToDownload.ordinal()) {

				continue;

			} else {

				if (media.getFileStatus() == FileStatus.NeedToUpload.ordinal() ||
						media.getFileStatus() == FileStatus.NeedToProcess.ordinal()) {

					timeDownloaded += media.getDuration();
					continue;

				} else {

					downloaded++;
					timeDownloaded += media.getDuration();
				}

			}

		}

		for (Audio audio : mList) {

			// Audio adds no duration, and counts only when it is in none of the four pending
			// statuses.
			if (audio.getFileStatus() == FileStatus.DownloadEventually.ordinal() ||
					audio.getFileStatus() == FileStatus.NeedToDownload.ordinal() ||
					audio.getFileStatus() == FileStatus.NeedToUpload.ordinal() ||
					audio.getFileStatus() == FileStatus.NeedToProcess.ordinal()) {

				continue;

			} else {

				downloaded++;

			}

		}

		return new Double[]{timeDownloaded, downloaded};
	}

	public static boolean isBookDownloadingAndBlocked(int bookStatus) {
		return bookStatus == BookStatus.DownloadingFiles.ordinal() ||
				bookStatus == BookStatus.DownloadingAndUploadingFiles.ordinal();
	}

	public static boolean isBookDownloading(Book book) {
		return book.getStatus() == BookStatus.DownloadingFiles.ordinal() ||
				book.getStatus() == BookStatus.DownloadingAndUploadingFiles.ordinal() ||
				book.getStatus() == BookStatus.ReadyToPlayDownloading.ordinal();
	}

	public static boolean isBookNeedingToBeUpdate(Book book) {
		return book.getStatus() == BookStatus.NeedToUpdate.ordinal();
	}

	public static boolean isBookUploading(ExpandableListItem book) {
		return book.getStatus() == BookStatus.UploadingFiles.ordinal() ||
				book.getStatus() == BookStatus.DownloadingAndUploadingFiles.ordinal() ||
				book.getStatus() == BookStatus.ProcessingGooglePhotos.ordinal() ||
				book.getStatus() == BookStatus.ReadyToPlayProcessingGooglePhotos.ordinal() ||
				book.getStatus() == BookStatus.ReadyToPlayDownloadingAndUploading.ordinal();
	}

	public static boolean isBookDownloadingAndUploading(Book book) {
		return book.getStatus() == BookStatus.DownloadingAndUploadingFiles.ordinal();
	}

	public static boolean isBookDownloadingAndUploading(int bookStatus) {
		return bookStatus == BookStatus.DownloadingAndUploadingFiles.ordinal();
	}

	public static boolean isMediaBeingUploaded(Media media) {
		// NeedToPost counts as still uploading alongside NeedToUpload and NeedToProcess.
		return media.getFileStatus() == FileStatus.NeedToUpload.ordinal() ||
				media.getFileStatus() == FileStatus.NeedToProcess.ordinal() ||
				media.getFileStatus() == FileStatus.NeedToPost.ordinal();
	}

	public static boolean isMediaBeingProcessedAtGooglePhotos(Media media) {
		return media.getFileStatus() == FileStatus.ProcessingAtServer.ordinal();
	}

	public static boolean isMediaBeingUploaded(int fileStatus) {
		return fileStatus == FileStatus.NeedToUpload.ordinal() || fileStatus == FileStatus.NeedToProcess.ordinal() ||
				fileStatus == FileStatus.NeedToPost.ordinal();
	}

	public static boolean isMediaWaitingToBeDownloaded(Media media) {
		return media.getFileStatus() == FileStatus.DownloadEventually.ordinal();
	}

	public static boolean isMediaBeingDownloaded(Media media) {
		return media.getFileStatus() == FileStatus.NeedToDownload.ordinal();
	}

	public static boolean isMediaSynchronized(Media media) {
		return media.getFileStatus() == FileStatus.Syncronized.ordinal();
	}


	public static boolean isMediaBeingDownloaded(int fileStatus) {
		return fileStatus == FileStatus.NeedToDownload.ordinal();
	}

	public static boolean mediaWillBeDownloadedEventually(Media media) {
		return media.getFileStatus() == FileStatus.DownloadEventually.ordinal();
	}

	public static boolean mediaWillBeDownloadedEventually(int fileStatus) {
		return fileStatus == FileStatus.DownloadEventually.ordinal();
	}

	public static boolean isStringValid(String string) {
		return string != null && !string.isEmpty();
	}

	public static Double getDouble(Double value) {
		// A null boxed value becomes 0.0.
		return value != null ? value : 0d;
	}


	public static long getLong(long value) {
		return !isObjectNotNull(value) ? 0 : value;
	}

	/**
	 * Looks for an uploaded media of another book with the same file id to copy from
	 */
	public static String getS3ClonePath(Media referenceMedia) {
		List<Media> medias = Media.getMediasByFileIdUploaded(referenceMedia.getFileId());

		if (isListFilled(medias)) {

			for (Media m : medias) {

				// A candidate must be a different media in a different book, have an S3 name and
				// be Syncronized or NeedToPost; the first match wins, and "" means nothing to copy
				// from.
				if (isObjectNotNull(m.getMediaId()) &&
						m.getMediaId() != referenceMedia.getMediaId() &&
						m.getBookId() != referenceMedia.getBookId() &&
						isStringValid(m.getS3FileName()) &&
						(m.getFileStatus() == FileStatus.Syncronized.ordinal() ||
								m.getFileStatus() == FileStatus.NeedToPost.ordinal())) {

					return m.getS3FileName();

				}

			}

			return "";

		} else {

			return "";

		}

	}

	public static String getConvertedFilePath(Media referenceMedia) {
		List<Media> medias = Media.getMediasByFileIdUploaded(referenceMedia.getFileId());

		if (isListFilled(medias)) {

			for (Media m : medias) {

				// Same search as getS3ClonePath, but NeedToUpload also qualifies and the converted
				// file must exist locally.
				if (isObjectNotNull(m.getMediaId()) &&
						m.getMediaId() != referenceMedia.getMediaId() &&
						m.getBookId() != referenceMedia.getBookId() &&
						isStringValid(m.getS3FileName()) &&
						(m.getFileStatus() == FileStatus.Syncronized.ordinal() ||
								m.getFileStatus() == FileStatus.NeedToPost.ordinal() ||
								m.getFileStatus() == FileStatus.NeedToUpload.ordinal()) &&
						fileExists(m.getConvertedFilePath())) {

					return m.getConvertedFilePath();

				}

			}

			return "";

		} else {

			return "";

		}

	}

	/**
	 * Verifies the developer payload against the logged user's email.
	 */
	static boolean verifyDeveloperPayload(Purchase p) {

		String developerPayload = p.getDeveloperPayload();

		// When logged in, the payload must equal the user's email exactly, case included; when
		// logged out, any payload passes.
		if(User.hasLogin()) {

			return User.getInstance().getEmail().equals(developerPayload);

		} else {

			return true;

		}

	}

	public static int getSubscricptionStatus(Purchase purchase) {

		SubscriptionStatus subscriptionStatus = SubscriptionStatus.NOT_ENROLLED;

		// No purchase gives NOT_ENROLLED; logged out gives ENROLLED_NOT_LOGGED; logged in gives
		// ENROLLED or ENROLLED_OTHER_USER depending on the payload.
		if (!isObjectNotNull(purchase)) {

			return SubscriptionStatus.NOT_ENROLLED.ordinal();

		} else {

			if(User.hasLogin()) {

				return verifyDeveloperPayload(purchase) ? SubscriptionStatus.ENROLLED.ordinal() :
						SubscriptionStatus.ENROLLED_OTHER_USER.ordinal();

			} else {

				return SubscriptionStatus.ENROLLED_NOT_LOGGED.ordinal();

			}

		}

	}

	public static String getNewS3FilePath(String oldFilePath, String oldFileName) {

		String tempFilePath = "", tempFileName;
		String newFilePath = "";

		int index = oldFilePath.lastIndexOf("/");
		// Only paths whose last folder is "media" change. "a/b/c/media/x.jpg" with oldFileName
		// "NEW" splits into "a/b/c" and "/media/x.jpg", then becomes "a/b/NEW/media/x.jpg"; any
		// other path yields "".
		if (oldFilePath.length() > index + 1 &&
				oldFilePath.substring(index - 5, index + 1).equals("media/")) {
			// keep the "media" folder in the new path
			if (oldFilePath.length() > index - 6) {
				tempFilePath = oldFilePath.substring(0, index - 6);
				tempFileName = oldFilePath.substring(index - 6);
			} else {
				tempFileName = "";
			}

			index = tempFilePath.lastIndexOf("/");
			// The folder just above "media" is the part replaced by oldFileName.
			if (tempFilePath.length() > index + 1) {
				index += 1;
				newFilePath = tempFilePath.substring(0, index);
				newFilePath = newFilePath + oldFileName + tempFileName;
			}

		}

		return newFilePath;

	}

	public static boolean cloneMedia(Context context, String srcPath, String dstPath) throws IOException{

		AmazonS3Client s3 = S3_Util.getS3Client(context);

		boolean cloned = false;
		try {

			// Copying object
			CopyObjectRequest copyObjRequest = new CopyObjectRequest(
					Constants.S3_BUCKET, srcPath,
					Constants.S3_BUCKET, dstPath);
			System.out.println("Copying object.");
			// Server-side copy within Constants.S3_BUCKET. Service and client exceptions are
			// printed and give false; the object bytes are not downloaded.
			s3.copyObject(copyObjRequest);

			cloned = true;


		} catch (AmazonServiceException ase) {
			System.out.println("Caught an AmazonServiceException, which means your request made it "
					+ "to Amazon S3, but was rejected with an error response for some reason.");
			System.out.println("Error Message:    " + ase.getMessage());
			System.out.println("HTTP Status Code: " + ase.getStatusCode());
			System.out.println("AWS Error Code:   " + ase.getErrorCode());
			System.out.println("Error Type:       " + ase.getErrorType());
			System.out.println("Request ID:       " + ase.getRequestId());
		} catch (AmazonClientException ace) {
			System.out.println("Caught an AmazonClientException, which means the client encountered "
					+ "an internal error while trying to  communicate with S3, "
					+ "such as not being able to access the network.");
			System.out.println("Error Message: " + ace.getMessage());
		}


		return cloned;

	}

	public static boolean isNotAtLowMemory(ActivityManager activityManager) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);
		// Reflects the system's lowMemory flag, not this process's heap.
		return !mi.lowMemory;
	}


	public static boolean isThereEnoughAvailableMemory(long bitmapSize) {

		long spaceAvailable = getAvailableHeapSpace();

		// Compares against heap headroom from getAvailableHeapSpace; a bitmap exactly equal to the
		// headroom fails.
		return spaceAvailable > bitmapSize;

	}

	public static long getAvailableHeapSpace() {

		Runtime runtime = Runtime.getRuntime();
		long used = (runtime.totalMemory() - runtime.freeMemory());
		// Headroom is max heap minus used heap: max 256 MB, total 100 MB, free 20 MB leaves 256 -
		// 80 = 176 MB.
		long avaliable = runtime.maxMemory() - used;
		return avaliable;


	}

	public static int getBitmapByteCount(Bitmap bitmap) {
		int sizeBitmap = 0;
		// Picks the getter each API level offers: rowBytes times height before HONEYCOMB_MR1,
		// getByteCount before KITKAT, then getAllocationByteCount, which covers the whole
		// allocation.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			sizeBitmap = bitmap.getRowBytes() * bitmap.getHeight();
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			sizeBitmap = bitmap.getByteCount();
		} else {
			sizeBitmap = bitmap.getAllocationByteCount();
		}
		return sizeBitmap;
	}

	public static void logOut(Context context, boolean cleanLocalStorage) {

		/**
		 * delete everything related to old user
		 */
		LoginManager.getInstance().logOut();
		// The login SDK session is closed first, then the User logout, then every local table
		// listed below is wiped, User rows included.
		User.logout(context, cleanLocalStorage);

		Media.deleteAll(Media.class);
		Audio.deleteAll(Audio.class);
		Book.deleteAll(Book.class);
		BookCover.deleteAll(BookCover.class);
		User.deleteAll(User.class);
		UserTimestamp.deleteAll(UserTimestamp.class);
	}

	public static String getUserCoverKey(String userId, String filePath) {


		// The extension is taken from the last dot, dot included, so "photo.jpg" for user "42" at
		// timestamp T gives "Production/user/42_T.jpg". A path with no dot makes substring(-1)
		// throw.
		String extension = filePath.substring(filePath.lastIndexOf("."));

		String key = "Production/user/" +
				userId + "_" +
				DateUtil.getCurrentTimeStamp() +
				extension;

		return key;
	}

	public final static boolean isValidEmail(CharSequence target) {
		// Trailing whitespace is removed before matching Patterns.EMAIL_ADDRESS; leading
		// whitespace is kept and makes the match fail.
		return !TextUtils.isEmpty(target) &&
				Patterns.EMAIL_ADDRESS.matcher(removeSpacesAtTheEnd(target.toString())).matches();
	}

	public static String removeSpacesAtTheEnd(String string) {

		return string.replaceAll("\\s+$", "");
	}


	public static void treatRequestFailure(SnapActivity context, RetrofitError retrofitError) {

		// The loading dialog is dismissed first. A missing error, response or body, empty JSON, or
		// JSON that will not parse each ends in the generic error dialog.
		context.dismissLoadingDialog();
		if (!isObjectNotNull(retrofitError)) {
			context.showRequestErrorDialog(null);
			return;
		}

		if (!isObjectNotNull(retrofitError.getResponse())) {
			context.showRequestErrorDialog(null);
			return;
		}

		TypedInput body = retrofitError.getResponse().getBody();
		if (!isObjectNotNull(body)) {
			context.showRequestErrorDialog(null);
			return;
		}

		// The body is cast to TypedByteArray, so any other TypedInput throws ClassCastException.
		// The bytes are decoded with the platform default charset.
		String json = new String(((TypedByteArray) body).getBytes());
		if (!isStringValid(json)) {
			context.showRequestErrorDialog(null);
			return;
		}

		StatusResponse statusResponse = null;
		try {

			statusResponse = new Gson().fromJson(json, StatusResponse.class);
		} catch (Exception e) {
			e.printStackTrace();

		}

		if (isObjectNotNull(statusResponse)) {
			Util.treatStatusNotOk(context, statusResponse);
		} else {
			context.showRequestErrorDialog(null);
		}

	}

	public static void showInvalidAccessCredentialsError(final SnapActivity context, StatusResponse statusResponse) {
		context.showMessageDialog("", statusResponse.getMessage(),
				new OnSnapMessageDialogButtonClick() {
					@Override
					public void onButtonClick(SnapDialog snapDialog, int whichButton) {
						// Button index 2 triggers a full logout that also clears local storage;
						// every button dismisses the dialog.
						if (whichButton == 2) {
							Util.logOut(context, true);
						}
						snapDialog.dismiss();
					}
				});
	}

	public static void treatStatusNotOk(SnapActivity activity, StatusResponse statusResponse) {

		if (!isObjectNotNull(statusResponse)) {
			activity.showRequestErrorDialog(null);
			return;
		}

		// Invalid Access Token
		if (statusResponse.isInvalidAccessToken() ||
				statusResponse.isReceiptInvalid()) {
			Util.showInvalidAccessCredentialsError(activity, statusResponse);

		} else {

			activity.showRequestErrorDialog(null);

		}
	}

	public static String getString(String string) {
		return !isObjectNotNull(string) ? "" : string;
	}

	/**
	 * @param object
	 * @return true if the object is not null
	 */
	public static boolean isObjectNotNull(Object object) {
		return object != null;
	}

	/**
	 * This method verify the firstName and lastName
	 *
	 * @param name
	 * @return true or false
	 */
	public static boolean validateFullName(String name, boolean comesFromFacebook) {

		String fullName = name;

		//string split by "space"
		String arr[] = fullName.split(" ");

		//No Full Name
		if (arr.length < 1) {
			return false;
		}

		String firstName = arr[0];
		String lastName = arr[arr.length - 1];

		//First Name and Last Name could not be null
		if (firstName.replace(" ", "").isEmpty() || lastName.replace(" ", "").isEmpty()) {
			return false;
		}

		//Facebook can accept names with special characters or import through other languages
		if (comesFromFacebook) {
			return true;

		} else {
			//First and last name should have only alphabet characters
			String expression = "^[ a-zA-Z ]*$";
			if (firstName.matches(expression) && lastName.matches(expression)) {

				return true;
			} else {

				return false;
			}
		}


	}

	public static long getAvailableMemoryInBytes(Context context) {

		String absPath = context.getFilesDir().getAbsolutePath();

		StatFs stat = new StatFs(absPath);

		long bytesAvailable;

		// The long cast before multiplying keeps the product from overflowing int: 2,000,000
		// blocks of 4096 bytes exceed 2^31.
		bytesAvailable = (long) stat.getAvailableBlocks() * stat.getBlockSize();


		return bytesAvailable;
	}

	String getAvailableMemoryString(Context context) {
		return formatSize(getAvailableMemoryInBytes(context));
	}

	public static boolean isThereAvailableSpaceToDownloadMusic(Context context) {

		boolean hasSpaceAvailable = true;
		// Free space on the data directory, truncated to whole MB; a value equal to the minimum
		// still passes. The image and video checks below follow the same rule.
		long size = sizeInMB(getAvailableInternalMemorySize());
		if (Constants.MUSIC_DOWNLOAD_MIN_SIZE_MB > size) {
			hasSpaceAvailable = false;
		}

		return hasSpaceAvailable;
	}

	public static boolean isThereAvailableSpaceToDownloadImage(Context context) {

		boolean hasSpaceAvailable = true;
		long size = sizeInMB(getAvailableInternalMemorySize());
		if (Constants.IMAGE_DOWNLOAD_MIN_SIZE_MB > size) {
			hasSpaceAvailable = false;
		}

		return hasSpaceAvailable;
	}

	public static boolean isThereAvailableSpaceToDownloadVideo(Context context) {

		boolean hasSpaceAvailable = true;
		long size = sizeInMB(getAvailableInternalMemorySize());
		if (Constants.VIDEO_DOWNLOAD_MIN_SIZE_MB > size) {
			hasSpaceAvailable = false;
		}

		return hasSpaceAvailable;
	}

	public static long sizeInMB(long sizeInBytes) {

		// Integer division truncates: 1,572,864 bytes is 1.5 MB and gives 1.
		return ((sizeInBytes / 1024) / 1024);
	}

	public static String formatSize(long size) {
		String suffix = "B";

		// Each step divides by 1024 and truncates: 1,536,000 bytes gives 1500 KB, then 1 MB, so
		// "1MB" with no space before the suffix.
		if (size >= 1024) {
			suffix = "KB";
			size /= 1024;
			if (size >= 1024) {
				suffix = "MB";
				size /= 1024;
				if (size >= 1024) {
					suffix = "GB";
					size /= 1024;
				}
			}
		}

		StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

		// Inserts a comma every three digits from the right: 2048 GB becomes "2,048GB".
		int commaOffset = resultBuffer.length() - 3;
		while (commaOffset > 0) {
			resultBuffer.insert(commaOffset, ',');
			commaOffset -= 3;
		}

		resultBuffer.append(suffix);
		return resultBuffer.toString();
	}

    public static boolean shouldShowStorageErrorAlert() {

		// show the alert at most once a minute
		if(User.getInstance().getLastStorageErrorAlertTimeStamp() + 60000L
                < DateUtil.getCurrentTimeStamp()) {

            // Checking also writes the new time into the User singleton, so the first caller in
            // each 60,000 ms window gets true and the others get false until it passes.
            User.getInstance().setLastStorageErrorAlertTimeStamp(DateUtil.getCurrentTimeStamp());

            return true;
        } else {
            return false;
        }

    }

    /**
     * Return a number with maximum 3 Chars
     * @param number
     * @return
     */
    public static String getMaxThreeCharNumber(Long number) {

        if(number < 1000) {

            return  String.valueOf(number);

        } else {

            String prefix = "k";
            int shortNumber;

            if(number < 1000000 && number >= 1000) {

                prefix = "k";

                // Divides with two decimals rounded up, then intValue drops the fraction: 12,345
                // gives 12.35 and "12k"; 3,400,000 gives 3.40 and "3M".
                shortNumber = new BigDecimal(number).divide(new BigDecimal(1000), 2, RoundingMode.UP).intValue();

            } else {

                prefix = "M";

                shortNumber = new BigDecimal(number).divide(new BigDecimal(1000000), 2, RoundingMode.UP).intValue();
            }

            return String.valueOf(shortNumber) + prefix;

        }

    }

    /**
     * Filter cover already available locally
     *
     * @param cover
     * @return
     */
    public static boolean isCoverAlreadyDownloaded(BookCover cover) {

        // These statuses mean the cover file exists locally; Syncronized also counts in
        // isCoverAlreadyUploaded.
        return isObjectNotNull(cover) &&
                (
                        cover.getFileStatus() == FileStatus.NeedToUpload.ordinal() ||
                                cover.getFileStatus() == FileStatus.NeedToPost.ordinal() ||
                                cover.getFileStatus() == FileStatus.Syncronized.ordinal() ||
                                cover.getFileStatus() == FileStatus.ProcessingAtServer.ordinal()

                );

    }

    /**
     * Filter Cover already uploaded
     *
     * @param cover
     * @return
     */
    public static boolean isCoverAlreadyUploaded(BookCover cover) {

        // These statuses mean the cover exists remotely: pending download or Syncronized.
        return isObjectNotNull(cover) &&
                (
                        cover.getFileStatus() == FileStatus.NeedToDownload.ordinal() ||
                                cover.getFileStatus() == FileStatus.DownloadEventually.ordinal() ||
                                cover.getFileStatus() == FileStatus.Syncronized.ordinal()

                );

    }

	public static boolean isBookReadyToBePlayed(Book book) {
		return (book.getStatus() == BookStatus.ReadyToPlayDownloadingAndUploading.ordinal() ||
                book.getStatus() == BookStatus.ReadyToPlayProcessingGooglePhotos.ordinal() ||
				book.getStatus() == BookStatus.ReadyToPlayDownloading.ordinal() ||
                book.getStatus() == BookStatus.Synchronized.ordinal() ||
                book.getStatus() == BookStatus.UploadingFiles.ordinal()
				);
	}

	public static boolean isBookProcessingGooglePhotos(Book book) {
		return book.getStatus() == BookStatus.ProcessingGooglePhotos.ordinal() ||
                book.getStatus() == BookStatus.NeedToUpdate.ordinal();
	}

	public static String getFullLinkNoScape(String imagePath) {

		// Only the upper-case "%2F" escape is turned into "/"; "%2f" and other escapes stay as
		// they are. null or empty input gives "".
		return isStringValid(imagePath) ?
				imagePath.replace("%2F", "/") : "";
	}

	public static boolean isBookReadyToShowPopUp(Book book, String action) {
		// action must be non-null, since equals is called on it.
		return action.equals(PlayClick.SHOW_OPTIONS) &&
				book.getStatus() != BookStatus.NeedToUpdate.ordinal();
	}

    public static boolean externalMemoryAvailable() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only reports false.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    public static String getAvailableInternalMemorySizeString() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // The block size and block count are held as longs before multiplying, so the product does
        // not overflow int on large volumes.
        return formatSize1(availableBlocks * blockSize);
    }

    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return (availableBlocks * blockSize);
    }

    public static String getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return formatSize1(totalBlocks * blockSize);
    }

    public static String getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return formatSize1(availableBlocks * blockSize);
        } else {
            // When external storage is not mounted this and getTotalExternalMemorySize return the
            // literal "error" instead of a size.
            return "error";
        }
    }

    public static String getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return formatSize1(totalBlocks * blockSize);
        } else {
            return "error";
        }
    }

    public static String formatSize1 (long size) {
        String suffix = null;

        // Same truncating steps and comma grouping as formatSize, except sizes below 1024 get no
        // suffix at all.
        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
                if (size >= 1024) {
                    suffix = "GB";
                    size /= 1024;
                }
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }
    private static float exifToDegrees(float exifOrientation) {
        // EXIF orientation codes 6, 3 and 8 become 90, 180 and 270 degrees; any other code returns
        // 0.
        if (exifOrientation == 6 /* ExifInterface.ORIENTATION_ROTATE_90 */) {
            return 90;
        } else if (exifOrientation == 3 /* ExifInterface.ORIENTATION_ROTATE_180 */) {
            return 180;
        } else if (exifOrientation == 8 /* ExifInterface.ORIENTATION_ROTATE_270 */) {
            return 270;
        }
        return 0;
    }
}
