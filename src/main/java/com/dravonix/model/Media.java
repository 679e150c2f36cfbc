/*
 * Media is a stored record of one photo, video or other typed item that belongs to a book, and it
 * also travels between Android components as a Parcelable. Its state is read and written through
 * the inherited find, findWithQuery, count, save and delete calls, using snake_case column names
 * such as book_id, file_status and date_added_to_download. Most static queries pick rows by
 * file_status, which holds a FileStatus ordinal, so each query acts as one step of the upload,
 * processing, download or playback pipelines. Callers move a record between steps by changing its
 * status with the queue helpers and then persisting it through saveMedia. The comparators and
 * equals/hashCode define orderings and identity over mediaId, fileId and position.
 */
package com.dravonix.model;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.google.gson.annotations.Expose;
import com.dravonix.enums.DownloadPriority;
import com.dravonix.enums.PlayOptions;
import com.dravonix.service.FileStatus;
import com.dravonix.util.BitmapHelper;
import com.dravonix.util.DateUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static com.dravonix.util.Util.fileExists;
import static com.dravonix.util.Util.getDouble;
import static com.dravonix.util.Util.getFullLinkNoScape;
import static com.dravonix.util.Util.getString;
import static com.dravonix.util.Util.isListFilled;
import static com.dravonix.util.Util.isObjectNotNull;
import static com.dravonix.util.Util.isStringValid;
import static com.dravonix.util.Util.removeMediaDuplicates;

public class Media extends BaseFile implements Parcelable {

    /**
     * Android rebuilds instances through this static field, so its name and type must stay as they
     * are; newArray only allocates the array for the framework to fill.
     */
    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel in) {
            return new Media(in);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };

    /**
     * The TYPE_ values are stored as plain integers in the type column and placed directly into
     * several queries, so changing a number changes which stored rows match.
     */
    public static final int TYPE_IMAGE = 1;

    public static final int TYPE_VIDEO = 2;

    public static final int TYPE_FOLDER = 3;

    public static final int TYPE_GP_ALBUM = 4;


    /**
     * Identifies the record across saveMedia, deleteMedia and getMediaById, which all match on
     * media_id; it is also one of the three fields in equals and hashCode.
     */
    @Expose
    private long mediaId;
    /**
     * Used as the MediaStore row id when thumbnails are fetched, and also takes part in equality.
     */
    private int fileId;
    @Expose
    private Double duration;

    /**
     * Holds one of the TYPE_ constants; isVideo, getImage and getBiggerImage only check whether it
     * equals TYPE_VIDEO.
     */
    @Expose
    private int type;

    /**
     * Every constructor that takes a size divides it by 1024 before storing it, while setSize
     * stores its argument unchanged.
     */
    @Expose
    private Double size;

    @Expose
    private int backgroundSound;

    @Expose
    private String date;

    private boolean isSelected = false;
    private String convertedFilePath;

    @Expose
    private String googlePhotosHigh;

    @Expose
    private String googlePhotosLow;

    @Expose
    private String mediaThumbLink;

    private String mediaFullLink;

    private int position;

    private int currentProgress;
    /**
     * Holds a DownloadPriority ordinal, which the priority download queries compare against.
     */
    private int downloadPriority;

    /**
     * Sort key for the download queries: the row with the earliest value is picked first.
     */
    private String dateAddedToDownload;

    @Expose
    private String orientation;

    private String width;

    private String height;

    /**
     * Read by hasNewMedias through the already_played column; a record that is not yet played and
     * not waiting for download counts as new.
     */
    private boolean alreadyPlayed;

    private boolean isFromGooglePhotos = false;

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or moving a field
     * means changing both methods at the same position. googlePhotosHigh and googlePhotosLow are
     * read twice, and the second copy wins. Because writeToParcel writes "" for those values when
     * they are null, a null becomes "" after one round trip, and so do null orientation, width and
     * height. A null duration or size comes back as 0.0.
     */
    protected Media(Parcel in) {
        mediaId = in.readLong();
        fileId = in.readInt();
        duration = in.readDouble();
        type = in.readInt();
        size = in.readDouble();
        backgroundSound = in.readInt();
        date = in.readString();
        isSelected = in.readByte() != 0;
        convertedFilePath = in.readString();
        googlePhotosHigh = in.readString();
        googlePhotosLow = in.readString();
        mediaThumbLink = in.readString();
        mediaFullLink = in.readString();
        androidPath = in.readString();
        fileName = in.readString();
        localfileName = in.readString();
        bookId = in.readLong();
        fileStatus = in.readInt();
        position = in.readInt();
        lastUpdate = in.readString();
        currentProgress = in.readInt();
        downloadPriority = in.readInt();
        dateAddedToDownload = in.readString();
        dateAddedToUpload = in.readString();
        orientation = in.readString();
        googlePhotosHigh = in.readString();
        googlePhotosLow = in.readString();
        width = in.readString();
        height = in.readString();
        alreadyPlayed = in.readByte() != 0;
        isFromGooglePhotos = in.readByte() != 0;
    }

    public Media() {
    }

    /**
     * The size argument is unboxed for the division, so passing a null size throws a
     * NullPointerException; the same holds for every constructor below.
     */
    public Media(String androidPath, String fileName, String localfileName, int fileId, Double duration,
                 int type, Double size, int backgroundSound, String date,
                 boolean isSelected, boolean copyFilesToBooks, Long bookId,
                 String orientation, String width, String height) {
        super(androidPath, fileName, localfileName);
        this.fileId = fileId;
        this.duration = duration;
        this.type = type;
        // Worked example: a size of 5120.0 is stored as 5.0.
        this.size = size / 1024.0;
        this.backgroundSound = backgroundSound;
        this.date = date;
        this.isSelected = isSelected;
        this.bookId = bookId;
        this.orientation = orientation;
        this.width = width;
        this.height = height;
    }

    public Media(String androidPath, String fileName, String localfileName, int fileId, Double duration,
                 int type, Double size, int backgroundSound, String date,
                 boolean isSelected, boolean copyFilesToBooks, String orientation, String width, String height) {
        super(androidPath, fileName, localfileName);
        this.fileId = fileId;
        this.duration = duration;
        this.type = type;
        this.size = size / 1024.0;
        this.backgroundSound = backgroundSound;
        this.date = date;
        this.isSelected = isSelected;
        this.orientation = orientation;
        this.width = width;
        this.height = height;
    }

    /**
     * Only the fields assigned below are set; mediaThumbLink and mediaFullLink stay null after
     * this constructor.
     */
    public Media(String androidPath, String fileName, String localfileName, int fileId, Double duration,
                 int type, Double size, int backgroundSound, String date,
                 boolean isSelected, boolean copyFilesToBooks, String mediaThumbLink,
                 String mediaFullLink, String orientation, String width, String height) {
        super(androidPath, fileName, localfileName);
        this.fileId = fileId;
        this.duration = duration;
        this.type = type;
        this.size = size / 1024.0;
        this.backgroundSound = backgroundSound;
        this.date = date;
        this.isSelected = isSelected;
        this.orientation = orientation;
        this.width = width;
        this.height = height;
    }

    /**
     * Fills the link, Google Photos and mediaId fields from the later parameters; the int mediaId
     * is widened to the long field.
     */
    public Media(String androidPath, String fileName, String localfileName, int fileId, Double duration,
                 int type, Double size, int backgroundSound, String date, boolean isSelected, boolean copyFilesToBooks,
                 String unusedThumbLink, String unusedFullLink, String orientation, String width, String height,
                 String mediaThumbLink, String mediaFullLink, String googlePhotosLow, String googlePhotosHigh,
                 boolean isFromGooglePhotos, int mediaId) {
        super(androidPath, fileName, localfileName);
        this.fileId = fileId;
        this.duration = duration;
        this.type = type;
        this.size = size / 1024.0;
        this.backgroundSound = backgroundSound;
        this.date = date;
        this.isSelected = isSelected;
        this.orientation = orientation;
        this.width = width;
        this.height = height;
        this.mediaThumbLink = mediaThumbLink;
        this.mediaFullLink = mediaFullLink;
        this.isFromGooglePhotos = isFromGooglePhotos;
        this.mediaId = mediaId;
        this.googlePhotosHigh = googlePhotosHigh;
        this.googlePhotosLow = googlePhotosLow;
    }

    public String getOrientation() {
        return getString(this.orientation);
    }

    public boolean isAlreadyPlayed() {
        return alreadyPlayed;
    }

    public boolean isFromGooglePhotos() {
        return isFromGooglePhotos;
    }

    public void setFromGooglePhotos(boolean fromGooglePhotos) {
        isFromGooglePhotos = fromGooglePhotos;
    }

    public void setAlreadyPlayed(boolean alreadyPlayed) {
        this.alreadyPlayed = alreadyPlayed;
    }

    public String getWidth() {
        return getString(this.width);
    }

    public String getGooglePhotosLow() {
        return googlePhotosLow;
    }

    public String getGooglePhotosHigh() {
        return googlePhotosHigh;
    }

    public String getHeight() {
        return getString(this.height);
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public int getFileType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The write order here is the contract that the Parcel constructor reads back;
     * googlePhotosHigh and googlePhotosLow are written twice to match.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mediaId);
        out.writeInt(this.fileId);
        // A Parcel cannot hold a null double here, so a null duration or size is written as 0.0.
        out.writeDouble(this.duration == null ? 0.0 : this.duration);
        out.writeInt(this.type);
        out.writeDouble(this.size == null ? 0.0 : this.size);
        out.writeInt(this.backgroundSound);
        out.writeString(this.date);
        out.writeByte((byte) (isSelected ? 1 : 0));
        out.writeString(convertedFilePath);
        out.writeString(googlePhotosHigh);
        out.writeString(googlePhotosLow);
        out.writeString(mediaThumbLink);
        out.writeString(mediaFullLink);
        out.writeString(androidPath);
        out.writeString(fileName);
        out.writeString(localfileName);
        out.writeLong(bookId);
        out.writeInt(fileStatus);
        out.writeInt(position);
        out.writeString(lastUpdate);
        out.writeInt(currentProgress);
        out.writeInt(downloadPriority);
        out.writeString(dateAddedToDownload);
        out.writeString(dateAddedToUpload);
        // Null strings in this tail section are written as "", so the reader never sees null for
        // these fields.
        out.writeString(orientation == null ? "" : orientation);
        out.writeString(googlePhotosHigh == null ? "" : googlePhotosHigh);
        out.writeString(googlePhotosLow == null ? "" : googlePhotosLow);
        out.writeString(width == null ? "" : width);
        out.writeString(height == null ? "" : height);
        out.writeByte((byte) (alreadyPlayed ? 1 : 0));
        out.writeByte((byte) (isFromGooglePhotos ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Looks up the small (MICRO_KIND) MediaStore thumbnail for fileId, choosing the video or image
     * table by type, then passes it to BitmapHelper with the stored orientation.
     */
    public Bitmap getImage(Context context, ContentResolver cr) {

        boolean isVideo = type == TYPE_VIDEO;

        Bitmap bitmap = null;
        try {
            if (isVideo) {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, fileId,
                        MediaStore.Video.Thumbnails.MICRO_KIND, null);
            } else {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, fileId,
                        MediaStore.Images.Thumbnails.MICRO_KIND, null);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return BitmapHelper.getRotatedBitmap(context, bitmap, orientation);
    }

    /**
     * Same as getImage but requests the larger MINI_KIND thumbnail.
     */
    public Bitmap getBiggerImage(Context context, ContentResolver cr) {

        boolean isVideo = type == TYPE_VIDEO;

        Bitmap bitmap = null;
        try {
            if (isVideo) {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, fileId,
                        MediaStore.Video.Thumbnails.MINI_KIND, null);
            } else {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, fileId,
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return BitmapHelper.getRotatedBitmap(context, bitmap, orientation);
    }

    public int getFileId() {
        return fileId;
    }

    /**
     * Copies every stored Media row from the inherited iterator into a new list; the list is empty
     * when the table has no rows.
     */
    public static ArrayList<Media> findAll() {
        ArrayList<Media> mediaFound = new ArrayList<>();
        Iterator<Media> medias = findAll(Media.class);
        while (medias.hasNext()) {
            mediaFound.add(medias.next());
        }
        return mediaFound;
    }

    public void setConvertedFilePath(String convertedFilePath) {
        this.convertedFilePath = convertedFilePath;
    }

    public String getConvertedFilePath() {
        return getFullLinkNoScape(this.convertedFilePath);
    }

    public long getMediaId() {
        return mediaId;
    }

    public String getMediaIdString() {
        return String.valueOf(mediaId);
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public void setBackgroundSound(int backgroundSound) {
        this.backgroundSound = backgroundSound;
    }

    public String getMediaThumbLink() {
        return getFullLinkNoScape(this.mediaThumbLink);
    }

    public String getMediaFullLink() {
        return getFullLinkNoScape(this.mediaFullLink);
    }

    public void setMediaThumbLink(String mediaThumbLink) {
        this.mediaThumbLink = mediaThumbLink;
    }

    public String getStringDate() {
        return getString(this.date);
    }

    public Date getDate() {
        return DateUtil.stringToDate(this.date);
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Double getDuration() {
        return getDouble(this.duration);
    }

    public void setDuration(Double duration) {
        this.duration = duration;
    }

    public int getBackgroundSound() {
        return backgroundSound;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    /**
     * Orders by descending position: comparing positions 3 and 5 gives 5 − 3 = 2, so the item at 5
     * sorts first.
     */
    public static Comparator<Media> compareByPosition() {
        return new Comparator<Media>() {
            public int compare(Media p1, Media p2) {
                return p2.getPosition() - p1.getPosition();
            }
        };
    }

    /**
     * Orders by ascending position: comparing positions 3 and 5 gives −2, so the item at 3 sorts
     * first.
     */
    public static Comparator<Media> compareByPositionCrescent() {
        return new Comparator<Media>() {
            public int compare(Media p1, Media p2) {
                return p1.getPosition() - p2.getPosition();
            }
        };
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
    }

    public void setDownloadPriority(int downloadPriority) {
        this.downloadPriority = downloadPriority;
    }

    public int getDownloadPriority() {
        return downloadPriority;
    }

    public void setDateAddedToDownload(String dateAddedToDownload) {
        this.dateAddedToDownload = dateAddedToDownload;
    }

    /**
     * Marks the record as waiting for upload and stamps dateAddedToUpload, which getMediasToUpload
     * orders by. Only the object is changed; the caller still has to persist it, for example
     * through saveMedia.
     */
    public static Media addMediaToUploadQueue(Media media) {
        media.setFileStatus(FileStatus.NeedToUpload.ordinal());
        media.setDateAddedToUpload(DateUtil.getTimestamp());
        return media;
    }

    /**
     * Sets only the status and leaves dateAddedToUpload unchanged;
     * getProcessingAtServerMediasCount counts records in this state.
     */
    public static Media addMediaToProcessingAtServerQueue(Media media) {
        media.setFileStatus(FileStatus.ProcessingAtServer.ordinal());
        return media;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public boolean isVideo() {
        return type == TYPE_VIDEO;
    }

    public String getDateAddedToDownloadString() {
        return getString(this.dateAddedToDownload);
    }

    public static ArrayList<Media> getMediasFromBook(Long bookId) {
        return getMediasFromBook(String.valueOf(bookId));
    }

    /**
     * Returns the book's rows ordered by position after passing them through
     * removeMediaDuplicates. The cast below requires that helper to return an ArrayList, or a
     * ClassCastException is thrown.
     */
    public static ArrayList<Media> getMediasFromBook(String bookId) {
        List<Media> found = findWithQuery(Media.class, "SELECT * FROM Media WHERE" + " book_id = ?" + " ORDER BY position", String.valueOf(bookId));
        ArrayList<Media> medias = (ArrayList<Media>) removeMediaDuplicates(found);
        return medias;
    }

    /**
     * type is compared as text against the stored integer, so a caller passes, for example, "2"
     * for TYPE_VIDEO.
     */
    public static ArrayList<Media> getSpecificTypeOfMediaFromBook(String bookId, String type){
        return (ArrayList<Media>) find(Media.class, "book_id = ? AND type = ?", bookId, type);
    }

    public Double getSize() {
        return this.size;
    }

    public void setSize(Double size) {
        this.size = size;
    }

    /**
     * Returns at most one row: the high-priority pending download with the earliest
     * date_added_to_download, across all books. Status and priority are compared as enum ordinals,
     * so reordering FileStatus or DownloadPriority constants changes the meaning of stored values.
     */
    public static List<Media> getHighPriorityDownloadMedias() {
        String fileStatus = String.valueOf(FileStatus.NeedToDownload.ordinal());
        String priority = String.valueOf(DownloadPriority.HIGH.ordinal());
        return findWithQuery(Media.class, "SELECT * FROM Media WHERE file_status = " + fileStatus + " AND download_priority = " + priority + " ORDER BY" +" date_added_to_download LIMIT 1");
    }

    /**
     * Same selection as getHighPriorityDownloadMedias, limited to one book through the bound
     * book_id parameter.
     */
    public static List<Media> getHighPriorityDownloadMediasByBook(String bookId) {
        String fileStatus = String.valueOf(FileStatus.NeedToDownload.ordinal());
        String priority = String.valueOf(DownloadPriority.HIGH.ordinal());
        return findWithQuery(Media.class, "SELECT * FROM Media WHERE book_id = ?" + " AND file_status = " + fileStatus + " AND download_priority = " + priority + " ORDER BY" +
                " date_added_to_download LIMIT 1", String.valueOf(bookId));
    }

    /**
     * Low-priority counterpart of getHighPriorityDownloadMedias, again returning at most one row.
     */
    public static List<Media> getLowPriorityDownloadMedias() {
        String fileStatus = String.valueOf(FileStatus.NeedToDownload.ordinal());
        String priority = String.valueOf(DownloadPriority.LOW.ordinal());
        return findWithQuery(Media.class, "SELECT * FROM Media WHERE file_status = " + fileStatus + " AND download_priority = " + priority + " ORDER BY" +" date_added_to_download LIMIT 1");
    }

    /**
     * Returns up to 10 of the book's rows by ascending position, skipping rows that are
     * NeedToDownload or DownloadEventually; rows in any other status, including
     * ProcessingAtServer, are included.
     */
    public static List<Media> getMediasToPlayForDuration(String bookId){
        int fileStatusNeedDownload = FileStatus.NeedToDownload.ordinal();
        int fileStatusDownloadEventually = FileStatus.DownloadEventually.ordinal();
        return findWithQuery(Media.class, "SELECT * FROM Media WHERE" +
                " book_id = ?" +
                " AND file_status <> " + fileStatusNeedDownload +
                " AND file_status <> " + fileStatusDownloadEventually +
                " ORDER BY position ASC LIMIT 10", String.valueOf(bookId));
    }

    /**
     * Returns up to 100 video rows for the book by position, excluding only NeedToDownload, so
     * DownloadEventually rows are included. The limit is applied before duplicates are removed, so
     * fewer than 100 may come back.
     */
    public static List<Media> getVideoMediasToPlay(String bookId){
        int fileStatus = FileStatus.NeedToDownload.ordinal();
        List<Media> medias = findWithQuery(Media.class, "SELECT * FROM Media WHERE" +
                " book_id = ?" +
                " AND file_status <> " + fileStatus +
                " AND type = " + TYPE_VIDEO +
                " ORDER BY position ASC LIMIT 100", String.valueOf(bookId));

        medias = removeMediaDuplicates(medias);

        return medias;
    }

    /**
     * Image counterpart of getVideoMediasToPlay, with the same status filter, limit and duplicate
     * removal.
     */
    public static List<Media> getImageMediasToPlay(String bookId){
        int fileStatus = FileStatus.NeedToDownload.ordinal();
        List<Media> medias = findWithQuery(Media.class, "SELECT * FROM Media WHERE" +
                " book_id = ?" +
                " AND file_status <> " + fileStatus +
                " AND type = " + TYPE_IMAGE +
                " ORDER BY position ASC LIMIT 100", String.valueOf(bookId));

        medias = removeMediaDuplicates(medias);

        return medias;
    }

    /**
     * Returns up to 100 image rows of the book that are still NeedToDownload; a non-empty result
     * means images are still missing.
     */
    public static List<Media> getImageMediasStillUnavailable(String bookId){
        int fileStatus = FileStatus.NeedToDownload.ordinal();
        return findWithQuery(Media.class, "SELECT * FROM Media WHERE" +
                " book_id = ?" +
                " AND file_status = " + fileStatus +
                " AND type = " + TYPE_IMAGE +
                " ORDER BY position ASC LIMIT 100", String.valueOf(bookId));
    }

    /**
     * Returns at most one row of any type still NeedToDownload, which is enough for callers that
     * only test whether one exists.
     */
    public static List<Media> getMediasStillUnavailable(String bookId){
        int fileStatus = FileStatus.NeedToDownload.ordinal();
        return findWithQuery(Media.class, "SELECT * FROM Media WHERE" +
                " book_id = ?" +
                " AND file_status = " + fileStatus +
                " ORDER BY position ASC LIMIT 1", String.valueOf(bookId));
    }

    /**
     * Video counterpart of getImageMediasStillUnavailable.
     */
    public static List<Media> getVideoMediasStillUnavailable(String bookId){
        int fileStatus = FileStatus.NeedToDownload.ordinal();
        return findWithQuery(Media.class, "SELECT * FROM Media WHERE" +
                " book_id = ?" +
                " AND file_status = " + fileStatus +
                " AND type = " + TYPE_VIDEO +
                " ORDER BY position ASC LIMIT 100", String.valueOf(bookId));
    }

    /**
     * Treats Syncronized, NeedToDownload and DownloadEventually as uploaded: these are the
     * statuses in which the item is already on the server side. The count method below uses the
     * same set.
     */
    public static List<Media> getMediasAlreadyUploaded(String bookId){
        return find(Media.class, "book_id = ? AND (file_status = ? OR file_status = ? OR file_status = ?)", bookId,
                String.valueOf(FileStatus.Syncronized.ordinal()), String.valueOf(FileStatus.NeedToDownload.ordinal()), String.valueOf(FileStatus.DownloadEventually.ordinal()));
    }

    /**
     * Counts the book's rows in ProcessingAtServer, the status set by
     * addMediaToProcessingAtServerQueue.
     */
    public static long getProcessingAtServerMediasCount(String bookId){
        return count(Media.class, "book_id = ? AND (file_status = ?)", new String[]{bookId,
                String.valueOf(FileStatus.ProcessingAtServer.ordinal())});
    }

    public static long getMediasAlreadyUploadedCount(String bookId){
        return count(Media.class, "book_id = ? AND (file_status = ? OR file_status = ? OR file_status = ?)", new String[]{bookId,
                String.valueOf(FileStatus.Syncronized.ordinal()), String.valueOf(FileStatus.NeedToDownload.ordinal()), String.valueOf(FileStatus.DownloadEventually.ordinal())});
    }

    /**
     * Treats as downloaded every row that has a local file: already synced, or still waiting to be
     * processed, uploaded or posted.
     */
    public static long getMediasAlreadyDownloadedCount(String bookId){
        return count(Media.class, "book_id = ? AND (file_status = ? OR file_status = ? OR file_status = ? OR file_status = ?)", new String[]{bookId,
                String.valueOf(FileStatus.Syncronized.ordinal()), String.valueOf(FileStatus.NeedToProcess.ordinal()), String.valueOf(FileStatus.NeedToUpload.ordinal()), String.valueOf(FileStatus.NeedToPost.ordinal())});
    }

    /**
     * Returns the first row with this media_id, or null when there is none.
     */
    public static Media getMediaById(long mediaId){
        List<Media> medias = find(Media.class, "media_id = " + mediaId);
        if(isListFilled(medias)){
            return medias.get(0);
        } else{
            return null;
        }
    }

    /**
     * Returns rows for a MediaStore file id whose status is Syncronized or NeedToPost.
     */
    public static List<Media> getMediasByFileIdUploaded(int fileId){
        return find(Media.class, "file_id = ? AND (file_status = ? OR file_status = ?)", String.valueOf(fileId),
                String.valueOf(FileStatus.Syncronized.ordinal()), String.valueOf(FileStatus.NeedToPost.ordinal()));
    }


    /**
     * Both values are bound as text; the first match is returned, or null when none exists.
     */
    public static Media getMediaByBookAndPosition(String bookId, String position) {
        List<Media> mediaFound = find(Media.class, "book_id = ? AND position = ?", bookId,
                position);

        if (isListFilled(mediaFound)) {
            return mediaFound.get(0);
        } else {
            return null;
        }
    }

    /**
     * Deletes every stored row sharing this media's media_id, not only the row behind this
     * instance. A null argument does nothing.
     */
    public static void deleteMedia(Media media) {
        if (isObjectNotNull(media)) {
            long mediaId = media.getMediaId();
            List<Media> medias = find(Media.class, "media_id = " + mediaId);
            if (isListFilled(medias)) {
                for (Media mediaToStore : medias) {
                    mediaToStore.delete();
                }
            }
        }
    }

    /**
     * Returns true as soon as any compared field differs between the local and server copies; once
     * the flag is true, the || operators skip the remaining comparisons. Example: two records
     * equal in every field except position, 2 locally and 3 on the server, give true at the last
     * step.
     */
    public static boolean isLocalMediaOutDated(Media mediaLocal, Media mediaFromServer){

        boolean isLocalMediaOutDated;

        // mediaId and bookId are compared through their string forms.
        isLocalMediaOutDated = !String.valueOf(mediaLocal.getMediaId()).equals(String.valueOf(mediaFromServer.getMediaId()));
        isLocalMediaOutDated = isLocalMediaOutDated || (mediaLocal.getBackgroundSound() != mediaFromServer.getBackgroundSound());
        isLocalMediaOutDated = isLocalMediaOutDated || !String.valueOf(mediaLocal.getBookId()).equals(String.valueOf(mediaFromServer.getBookId()));
        // The local fileName is compared against the server copy's S3 file name rather than its
        // fileName.
        isLocalMediaOutDated = isLocalMediaOutDated || !mediaLocal.getFileName().equals(mediaFromServer.getS3FileName());
        isLocalMediaOutDated = isLocalMediaOutDated || !mediaLocal.getMediaThumbLink().equals(mediaFromServer.getMediaThumbLink());
        isLocalMediaOutDated = isLocalMediaOutDated || !mediaLocal.getStringDate().equals(mediaFromServer.getStringDate());
        // Objects.equals lets two null sizes count as equal; a null on only one side counts as
        // different.
        isLocalMediaOutDated = isLocalMediaOutDated  || !Objects.equals(mediaLocal.getSize(), mediaFromServer.getSize());
        isLocalMediaOutDated = isLocalMediaOutDated  || !(mediaLocal.getFileType() == mediaFromServer.getFileType());
        isLocalMediaOutDated = isLocalMediaOutDated  || !(mediaLocal.getPosition() == mediaFromServer.getPosition());


        return isLocalMediaOutDated;
    }

    /**
     * Picks one pending download for the book regardless of priority: the earliest
     * date_added_to_download, with position breaking ties.
     */
    public static List<Media> getMediasToDownloadFromBook(String bookId){
       String fileStatus = String.valueOf(FileStatus.NeedToDownload.ordinal());
       return findWithQuery(Media.class, "Select * from Media Where file_status = " + fileStatus + " AND book_id = ?" + " ORDER BY date_added_to_download, position LIMIT 1", String.valueOf(bookId));
    }

    /**
     * Each of these three queues returns at most one row, the one with the oldest
     * date_added_to_upload, so callers handle one item per call.
     */
    public static List<Media> getMediasToUpload(){
        String fileStatus = String.valueOf(FileStatus.NeedToUpload.ordinal());
        return findWithQuery(Media.class, "SELECT * FROM media WHERE file_status = " + fileStatus +" ORDER BY date_added_to_upload LIMIT 1");
    }

    public static List<Media> getMediasToPost(){
        String fileStatus = String.valueOf(FileStatus.NeedToPost.ordinal());
        return findWithQuery(Media.class, "SELECT * FROM media WHERE file_status = " + fileStatus +" ORDER BY date_added_to_upload LIMIT 1");
    }

    /**
     * Selects records in NeedToProcess, the status that getMediasToConvert treats as waiting for
     * conversion.
     */
    public static List<Media> getMediasToConvert(){
        String fileStatus = String.valueOf(FileStatus.NeedToProcess.ordinal());
        return findWithQuery(Media.class, "SELECT * FROM media WHERE file_status = " + fileStatus +" ORDER BY date_added_to_upload LIMIT 1");
    }

    /**
     * Returns the next low-priority image download for the book, ordered like
     * getMediasToDownloadFromBook; the video version below differs only in type.
     */
    public static List<Media> getImageMediasToDownloadFromBookPriorityLow(String bookId){
        String fileStatus = String.valueOf(FileStatus.NeedToDownload.ordinal());
        String priority = String.valueOf(DownloadPriority.LOW.ordinal());
        String type = String.valueOf(TYPE_IMAGE);
        return findWithQuery(Media.class, "Select * from Media Where file_status = " + fileStatus + " AND download_priority = " + priority + " AND type = "+ type +
                " AND book_id = ?" + " ORDER BY date_added_to_download, position LIMIT 1", String.valueOf(bookId));
    }

    public static List<Media> getVideoMediasToDownloadFromBookPriorityLow(String bookId){
        String fileStatus = String.valueOf(FileStatus.NeedToDownload.ordinal());
        String priority = String.valueOf(DownloadPriority.LOW.ordinal());
        String type = String.valueOf(TYPE_VIDEO);
        return findWithQuery(Media.class, "Select * from Media Where file_status = " + fileStatus + " AND download_priority = " + priority + " AND type = "+ type +
                " AND book_id = ?" + " ORDER BY date_added_to_download, position LIMIT 1", String.valueOf(bookId));
    }

    /**
     * Counts the book's rows that are not marked already played and are not waiting for download;
     * a single such row makes the result true.
     */
    public static boolean hasNewMedias(String bookId){

        long countAlreadyPlayed = count(Media.class, "book_id = ? AND NOT(already_played) AND file_status <> ?", new String[]{bookId,
                String.valueOf(FileStatus.NeedToDownload.ordinal())});

        return countAlreadyPlayed > 0;

    }

    public static List<Media> getMediasOnRange(){
        return null;
    }

    /**
     * Playable means the status is not NeedToDownload, DownloadEventually or ProcessingAtServer,
     * and androidPath is a valid string pointing to a file that exists on disk.
     */
    public boolean isPlayable(){
        return fileStatus != FileStatus.NeedToDownload.ordinal() && fileStatus != FileStatus.DownloadEventually.ordinal() && fileStatus != FileStatus.ProcessingAtServer.ordinal() &&
                isStringValid(androidPath) && fileExists(androidPath);
    }

    /**
     * Fetches at most one row and reports whether any exists.
     */
    public static boolean bookHasMedias(String bookId){
        return isListFilled(findWithQuery(Media.class, "SELECT * FROM Media WHERE book_id = ?" + " LIMIT 1", String.valueOf(bookId)));
    }

    /**
     * COMPLETE_PLAY and ONLY_PHOTOS both check only pending images, ONLY_VIDEOS checks pending
     * videos, and any other option returns false.
     */
    public static boolean isThereAnyMediaBeingDownloaded(String bookId, int selectedOption){

        if(selectedOption == PlayOptions.COMPLETE_PLAY.ordinal()){
            return isListFilled(getImageMediasStillUnavailable(bookId));
        } else if (selectedOption == PlayOptions.ONLY_PHOTOS.ordinal()){
            return isListFilled(getImageMediasStillUnavailable(bookId));
        } else if (selectedOption == PlayOptions.ONLY_VIDEOS.ordinal()){
            return isListFilled(getVideoMediasStillUnavailable(bookId));
        }

        return false;
    }

    /**
     * Sorts by dateAddedToUpload, newest first. Timestamps are cached per Media in a HashMap, so
     * records that are equal under equals share one cached value, and a record's mediaId, fileId
     * and position must not change while it is cached. A missing date counts as 0, so undated
     * records sort last.
     */
    public static class CompareByDateAddedToUpload implements Comparator<Media> {

        Map<Media, Long> lastModifiedMap = new HashMap<Media, Long>();

        /**
         * Computes the timestamp on first request and then serves it from the map, so each
         * record's date is converted only once during a sort.
         */
        Long lastModified(Media media) {
            if (lastModifiedMap.get(media) == null) {
                Date dateAddedToUpload = media.getDateAddedToUpload();
                Long dateInMillis = 0L;

                if(isObjectNotNull(dateAddedToUpload)){
                    dateInMillis = DateUtil.getDateTimeStamp(dateAddedToUpload);
                }
                lastModifiedMap.put(media, dateInMillis);
            }
            return lastModifiedMap.get(media);
        }

        @Override
        public int compare(Media p1, Media p2) {
            return lastModified(p2).compareTo(lastModified(p1));
        }

    }

    /**
     * Sorts by the creation date parsed from date, oldest first; an unparseable or missing date
     * counts as 0 and sorts first. Caching works as in CompareByDateAddedToUpload.
     */
    public static class CompareByDateReverse implements Comparator<Media> {

        Map<Media, Long> lastModifiedMap = new HashMap<Media, Long>();

        Long lastModified(Media media) {
            if (lastModifiedMap.get(media) == null) {
                Date creationDate = media.getDate();
                Long dateInMillis = 0L;

                if(isObjectNotNull(creationDate)){
                    dateInMillis = DateUtil.getDateTimeStamp(creationDate);
                }
                lastModifiedMap.put(media, dateInMillis);
            }
            return lastModifiedMap.get(media);
        }

        @Override
        public int compare(Media p1, Media p2) {
            return lastModified(p1).compareTo(lastModified(p2));
        }

    }

    /**
     * Same caching and date as CompareByDateReverse, but with the arguments swapped in compare so
     * the newest comes first.
     */
    public static class CompareByDate implements Comparator<Media> {

        Map<Media, Long> lastModifiedMap = new HashMap<Media, Long>();

        Long lastModified(Media media) {
            if (lastModifiedMap.get(media) == null) {
                Date creationDate = media.getDate();
                Long dateInMillis = 0L;

                if(isObjectNotNull(creationDate)){
                    dateInMillis = DateUtil.getDateTimeStamp(creationDate);
                }
                lastModifiedMap.put(media, dateInMillis);
            }
            return lastModifiedMap.get(media);
        }

        @Override
        public int compare(Media p1, Media p2) {
            return lastModified(p2).compareTo(lastModified(p1));
        }

    }

    /**
     * Replaces the stored record with this one: every row with the same media_id is deleted, and
     * this object is then saved. If this object has no positive bookId or mediaId, the values from
     * the first deleted row are used instead; if no row was found, the fallback is -1.
     */
    public static void saveMedia(Media mediaToStore) {

        if (isObjectNotNull(mediaToStore)) {
            long mediaId = mediaToStore.getMediaId();
            List<Media> media = find(Media.class, "media_id = " + mediaId);
            Long bookIdBackup = -1L;
            Long mediaIdBackup = -1L;

            if (isListFilled(media)) {

                // The < 0 checks keep only the values from the first row found; later duplicates
                // are deleted without being read.
                for (Media mediaFound : media) {
                    if (bookIdBackup < 0) {
                        bookIdBackup = mediaFound.getBookId();
                    }
                    if (mediaIdBackup < 0) {
                        mediaIdBackup = mediaFound.getMediaId();
                    }
                    mediaFound.delete();
                }
            }
            // Clears the inherited id, so the save does not carry over the id of a row deleted
            // above.
            mediaToStore.setId(null);

            // Example: a server copy with bookId 0 that replaces a row stored with bookId 42 keeps
            // 42.
            if (mediaToStore.getBookId() <= 0) {
                mediaToStore.setBookId(bookIdBackup);
            }

            if (mediaToStore.getMediaId() <= 0) {
                mediaToStore.setMediaId(mediaIdBackup);
            }

            mediaToStore.save();
        }
    }

    /**
     * Identity uses only mediaId, fileId and position, matching hashCode; two records that differ
     * only in links or status are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Media)) return false;

        Media media = (Media) o;

        if (getMediaId() != media.getMediaId()) return false;
        if (getFileId() != media.getFileId()) return false;
        return getPosition() == media.getPosition();
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit mediaId into 32 bits by XOR-ing its high and low halves, then mixes in
        // fileId and position with the usual 31 multiplier, so equal records always hash alike.
        int result = (int) (getMediaId() ^ (getMediaId() >>> 32));
        result = 31 * result + getFileId();
        result = 31 * result + getPosition();
        return result;
    }

}
