/*
 * Models a book's cover image as a stored, parcelable record that adds MediaStore and Google
 * Photos details to the file data it inherits from BaseFile. Static helpers query stored covers by
 * book_id or by download status through the inherited find and findWithQuery. The static
 * saveBookCover replaces a book's stored covers with a new one. A cover crosses component
 * boundaries as a Parcel: writeToParcel writes it and the Parcel constructor rebuilds it in the
 * same field order. isPlayable decides whether the local copy can be used, and getImage fetches a
 * MediaStore thumbnail.
 */
package com.dravonix.model;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.dravonix.service.FileStatus;
import com.dravonix.util.Util;

import java.util.List;

public class BookCover extends BaseFile implements Parcelable {

    /**
     * MediaStore image id; getImage passes it to the thumbnail lookup.
     */
    private int fileId;
    /**
     * Dimensions and orientation are kept as strings; writeToParcel writes null as an empty
     * string, so after a parcel round trip they are never null.
     */
    private String width;
    private String height;
    private String orientation;

    /**
     * Within this class it is only carried through the parcel; nothing here reads or sets it
     * otherwise.
     */
    private long bookCoverId;

    /**
     * Google Photos flag and its three variants; like the other strings, a null variant comes back
     * from a parcel as an empty string.
     */
    private boolean isFromGooglePhotos;
    private String googlePhotosHigh;
    private String googlePhotosLow;
    private String googlePhotosThumb;

    public BookCover(String localfileName, String androidPath, String s3FileName, int fileId, String orientation, String width, String height, boolean isFromGooglePhotos, String googlePhotosHigh, String googlePhotosLow, String googlePhotosThumb) {
        super(localfileName, androidPath, s3FileName);
        this.fileId = fileId;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.isFromGooglePhotos = isFromGooglePhotos;

        this.googlePhotosHigh = googlePhotosHigh;
        this.googlePhotosLow = googlePhotosLow;
        this.googlePhotosThumb = googlePhotosThumb;
    }

    public BookCover() {
    }

    /**
     * Reads BaseFile's fields first and then this class's, in exactly the order writeToParcel
     * writes them. A change on either side must be mirrored on the other, or values shift into the
     * wrong fields.
     */
    protected BookCover(Parcel in) {
        androidPath = in.readString();
        fileName = in.readString();
        s3FileName = in.readString();
        localfileName = in.readString();
        bookId = in.readLong();
        fileStatus = in.readInt();
        bookCoverId = in.readLong();
        fileId = in.readInt();
        width = in.readString();
        height = in.readString();
        orientation = in.readString();

        googlePhotosHigh = in.readString();
        googlePhotosLow = in.readString();
        googlePhotosThumb = in.readString();
        // The flag was written as one byte, 1 for true and 0 for false.
        isFromGooglePhotos = in.readByte() != 0;
    }

    /**
     * Stores the given name in fileName, not in the localfileName field, then persists the record
     * with save().
     */
    public void saveBookCover(String localfileName, String androidPath, int fileId) {

        this.fileName = localfileName;
        this.androidPath = androidPath;
        this.fileId = fileId;
        save();
    }

    /**
     * Returns the MINI_KIND thumbnail that MediaStore holds for fileId; any exception is printed
     * and the method returns null instead of throwing.
     */
    public Bitmap getImage(ContentResolver cr) {

        Bitmap bmThumbnail = null;
        try {
            bmThumbnail = MediaStore.Images.Thumbnails
                    .getThumbnail(cr, this.fileId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmThumbnail;
    }

    /**
     * Parcelable factory that Android calls to rebuild covers; it delegates to the Parcel
     * constructor.
     */
    public static final Creator<BookCover> CREATOR = new Creator<BookCover>() {
        @Override
        public BookCover createFromParcel(Parcel in) {
            return new BookCover(in);
        }

        @Override
        public BookCover[] newArray(int size) {
            return new BookCover[size];
        }
    };

    public int getFileId() {
        return fileId;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    /**
     * Binds bookId as the query argument and returns the first matching cover, or null when
     * Util.itemExists reports no element at index 0.
     */
    public static BookCover getBookCover(String bookId) {
        List<BookCover> bookCoverList = BookCover.find(BookCover.class, "book_id = ?", bookId);
        if (Util.itemExists(bookCoverList, 0)) {
            return bookCoverList.get(0);
        } else return null;
    }

    /**
     * Deletes every stored cover with the same book id and then saves the given one; a null
     * argument does nothing.
     */
    public static void saveBookCover(BookCover bookCover) {

        if (Util.isObjectNotNull(bookCover)) {

            long booId = bookCover.getBookId();
            List<BookCover> bookCovers = BookCover.find(BookCover.class, "book_id = " + booId);

            if (Util.isListFilled(bookCovers)) {
                for (BookCover oldBookCover : bookCovers) {
                    oldBookCover.delete();
                }
            }
            // The save comes after the deletes so the new row is not among those removed.
            bookCover.save();
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(androidPath);
        dest.writeString(fileName);
        dest.writeString(s3FileName);
        dest.writeString(localfileName);
        dest.writeLong(bookId);
        dest.writeInt(fileStatus);

        dest.writeLong(bookCoverId);
        dest.writeInt(fileId);
        // Null strings are written as empty strings, and the Parcel constructor reads them back as
        // empty rather than null.
        dest.writeString(width != null ? width : "");
        dest.writeString(height != null ? height : "");
        dest.writeString(orientation != null ? orientation : "");
        dest.writeString(googlePhotosHigh != null ? googlePhotosHigh : "");
        dest.writeString(googlePhotosLow != null ? googlePhotosLow : "");
        dest.writeString(googlePhotosThumb != null ? googlePhotosThumb : "");
        dest.writeByte((byte) (isFromGooglePhotos ? 1 : 0));
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public String getOrientation() {
        return Util.getString(orientation);
    }

    public String getGooglePhotosHigh() {
        return googlePhotosHigh;
    }

    public String getGooglePhotosLow() {
        return googlePhotosLow;
    }

    public String getGooglePhotosThumb() {
        return googlePhotosThumb;
    }

    public void setGooglePhotosThumb(String googlePhotosThumb) {
        this.googlePhotosThumb = googlePhotosThumb;
    }

    public boolean isFromGooglePhotos() {
        return isFromGooglePhotos;
    }

    public String getWidth() {
        return Util.getString(width);
    }

    public String getHeight() {
        return Util.getString(height);
    }

    public static List<BookCover> getBookCoversToDownload() {
        // file_status is stored as the FileStatus ordinal, so reordering that enum changes which
        // stored rows match.
        String needToDownload = String.valueOf(FileStatus.NeedToDownload.ordinal());
        // With LIMIT 1 the returned list holds zero or one cover.
        String query = "SELECT * FROM book_cover WHERE " + "file_status = " + needToDownload + " LIMIT 1";
        return BookCover.findWithQuery(BookCover.class, query);
    }

    public static List<BookCover> getBookCoversToDownloadFromBook(String bookId) {
        String needToDownload = String.valueOf(FileStatus.NeedToDownload.ordinal());
        // Same query restricted to one book, with bookId bound through the ? placeholder.
        String query = "SELECT * FROM book_cover WHERE " + "book_id = ? AND file_status = " + needToDownload + " LIMIT 1";
        return BookCover.findWithQuery(BookCover.class, query, bookId);
    }

    /**
     * Returns false while the status is any of the three pending states; otherwise it returns true
     * only when androidPath is valid and a file exists there. Example: status NeedToDownload gives
     * false even if the file is already on disk.
     */
    public boolean isPlayable() {
        if (fileStatus == FileStatus.NeedToDownload.ordinal()
                || fileStatus == FileStatus.DownloadEventually.ordinal()
                || fileStatus == FileStatus.ProcessingAtServer.ordinal()) {
            return false;
        }
        return (Util.isStringValid(androidPath) && Util.fileExists(androidPath));
    }
}
