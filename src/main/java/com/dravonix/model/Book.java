/*
 * Models a book row that is stored locally through inherited find, save and delete helpers,
 * serialized with Gson through its @Expose fields, and passed between Android components as a
 * Parcelable. Static queries select rows by book_id, user_id, list owner, name substring or Google
 * Photos processing flag, and return either lists or the first match. saveBook replaces every
 * stored row with the same book_id, first carrying over owner and count values the incoming copy
 * lacks; removeBook deletes a book's medias and audios before its rows. writeToParcel and the
 * Parcel constructor must keep the same field order, and two comparators sort books by top-book
 * date or by views.
 */
package com.dravonix.model;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.google.gson.annotations.Expose;
import com.dravonix.util.DateUtil;
import com.dravonix.util.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Book extends ExpandableListItem implements Parcelable {
    @Expose
    long views;
    @Expose
    long comments;
    @Expose
    long likes;
    /**
     * Starts at -1 and keeps that value until setCurrentChapterPlayed runs;
     * currentMediaIndexPlayed below follows the same rule, and both survive a Parcel round trip.
     */
    int currentChapterPlayed = -1;
    int currentMediaIndexPlayed = -1;
    int currentPlayOptionSelected;
    int typeOfMedias;
    /**
     * Android uses CREATOR to rebuild instances from a Parcel through the protected constructor
     * and to allocate typed arrays.
     */
    public static final Creator<Book> CREATOR = new Creator<Book>() {
        @Override
        public Book createFromParcel(Parcel in) {
            return new Book(in);
        }

        @Override
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };
    String password;
    @Expose
    String trailer;
    @Expose
    String trailerLink;
    @Expose
    String androidPath;
    String lastBookUpdateTimeStamp;
    String lastBookListedTimeStamp;
    int category;
    @Expose
    int topBook;
    @Expose
    int facebookFriend;
    boolean hasGooglePhotosThumbInFirstLoad = false;
    /**
     * Stored as an int flag: isProcessingGooglePhotos treats only 1 as true, and
     * getMyBooksSelectable keeps only rows whose processing_google_photos column is 0.
     */
    @Expose
    int processingGooglePhotos;
    @Expose
    String topBookDate;
    @Expose
    String ownerPhoto;
    @Expose
    String ownerName;
    @Expose
    String webPlayURL;
    String shareBookImageLocalPath;
    String shareBookCoverUrl;
    String shareBookImageName;
    String shareBookImageAuthor;
    @Expose
    String timestamp;

    public String getTopBookDate() {
        return Util.getString(topBookDate);
    }

    /**
     * Only the value 1 counts as true; any other int, including the default 0, returns false.
     */
    public boolean isFromFacebookFriend() { return facebookFriend == 1; }

    public boolean isProcessingGooglePhotos() { return processingGooglePhotos == 1; }

    public void setTopBookDate(String d) {
        topBookDate = d;
    }

    public int getTopBook() {
        return topBook;
    }

    long lastTimeWatched;

    public Book() {
        super();
    }

    /**
     * Passes the shared list-item fields to the superclass and then sets the three counters;
     * fileId starts at -1 here, and userId is assigned again after the super call.
     */
    public Book(long id, long views, long comments, long likes, String name, String photo, String lastUpdate,
                String date, int itemType, final String orientation, String userId) {
        super((long) id, name, photo, lastUpdate, date, itemType, orientation, userId);
        this.views = views;
        this.comments = comments;
        this.likes = likes;
        fileId = -1;
        this.userId = userId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side without the other shifts every later read and produces a wrong Book.
     * Booleans come back from single bytes, where any nonzero value is true.
     */
    protected Book(Parcel in) {
        views = in.readLong();
        comments = in.readLong();
        likes = in.readLong();
        currentChapterPlayed = in.readInt();
        currentMediaIndexPlayed = in.readInt();
        currentPlayOptionSelected = in.readInt();
        typeOfMedias = in.readInt();
        userId = in.readString();
        name = in.readString();
        fileId = in.readInt();
        photo = in.readString();
        itemType = in.readInt();
        lastUpdate = in.readString();
        bookStatus = in.readInt();
        numberOfMedias = in.readInt();
        mediasAlreadyUploaded = in.readInt();
        mediasAlreadyUploadedProcessing = in.readDouble();
        mediasAlreadyDownloaded = in.readInt();
        date = in.readString();
        status = in.readInt();
        numberOfChapters = in.readInt();
        localPhoto = in.readString();
        localPhotoPath = in.readString();
        photoThumbLink = in.readString();
        photoThumb = in.readString();
        photoLink = in.readString();
        password = in.readString();
        trailer = in.readString();
        trailerLink = in.readString();
        androidPath = in.readString();
        lastBookUpdateTimeStamp = in.readString();
        lastBookListedTimeStamp = in.readString();
        category = in.readInt();
        topBook = in.readInt();
        facebookFriend = in.readInt();
        processingGooglePhotos = in.readInt();
        topBookDate = in.readString();
        ownerPhoto = in.readString();
        ownerName = in.readString();
        webPlayURL = in.readString();
        isMyTopBook = in.readByte() != 0;
        isOwnerTopBook = in.readByte() != 0;
        hasGooglePhotosThumbInFirstLoad = in.readByte() != 0;
        bookId = in.readLong();
        shareBookImageLocalPath = in.readString();
        shareBookCoverUrl = in.readString();
        shareBookImageName = in.readString();
        shareBookImageAuthor = in.readString();
        lastTimeWatched = in.readLong();
        orientation = in.readString();
    }


    /**
     * Looks up a thumbnail by fileId, first as a MINI_KIND image and, if that returns null, as a
     * MINI_KIND video; when the image lookup succeeds it is issued twice. Any exception is printed
     * and swallowed, so callers get null both for a missing thumbnail and for a failure.
     */
    public Bitmap getImage(ContentResolver cr) {
        Bitmap outBitmap = null;

        try {
            outBitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, fileId,
                    MediaStore.Images.Thumbnails.MINI_KIND, null) != null ?
                    MediaStore.Images.Thumbnails.getThumbnail(cr, fileId,
                            MediaStore.Images.Thumbnails.MINI_KIND, null)
                    : MediaStore.Video.Thumbnails.getThumbnail(cr, fileId,
                    MediaStore.Video.Thumbnails.MINI_KIND, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return outBitmap;
    }

    /**
     * Drains the inherited iterator over every stored Book into a new list; an empty table yields
     * an empty list, not null.
     */
    public static ArrayList<Book> findAll() {
        ArrayList<Book> books = new ArrayList<>();

        Iterator<Book> allBooks = Book.findAll(Book.class);

        while(allBooks.hasNext()){
            books.add(allBooks.next());
        }

        return books;
    }

    /**
     * Returns the first row whose book_id matches, or null when none does; getBook below follows
     * the same path with a different list check.
     */
    public static Book getBookById(String bookId){
        List<Book> listBook = Book.find(Book.class, "book_id = ?", bookId);
        return Util.isListFilled(listBook) ? listBook.get(0) : null;
    }


    /**
     * The cast assumes the inherited find returns an ArrayList; the other list queries below rely
     * on the same assumption.
     */
    public static ArrayList<Book> getBooksFromUser(String userId){
        return (ArrayList<Book>) Book.find(Book.class, "user_id = ?", userId);
    }

    public static ArrayList<Book> getListOwnerUserIdBooks(String listOwnerUserId){
        return (ArrayList<Book>) Book.find(Book.class, "list_owner_user_id = ?", listOwnerUserId);
    }

    /**
     * Puts the current user's numeric id straight into the where clause instead of binding it, so
     * when User.getInstance() reports 42 the query matches rows with user_id = 42.
     */
    public static ArrayList<Book> getMyBooks(){
        long myUserId = User.getInstance().getUserId();
        return (ArrayList<Book>) Book.find(Book.class, "user_id = " + myUserId);
    }

    /**
     * Same query as getMyBooks, but it also drops rows still flagged in processing_google_photos,
     * so only books whose flag is 0 come back.
     */
    public static ArrayList<Book> getMyBooksSelectable(){
        long myUserId = User.getInstance().getUserId();
        return (ArrayList<Book>) Book.find(Book.class, "user_id = " + myUserId + " AND processing_google_photos = 0");
    }

    public static ArrayList<Book> getGooglePhotosProcessingBooks() {
        return (ArrayList<Book>) Book.find(Book.class, "processing_google_photos = 1");
    }

    /**
     * Wraps caption in % on both sides for a substring LIKE match; for caption "sea" the bound
     * pattern is %sea%, which matches a name such as "Summer seaside". Any % or _ inside caption
     * also acts as a wildcard.
     */
    public static ArrayList<Book> getBooksNameContains(String caption, String userId){
        return (ArrayList<Book>) Book.find(Book.class, "user_id = ? AND name LIKE ?", userId, "%" + caption + "%");
    }

    /**
     * Same substring match without the user filter, so it searches books of every user.
     */
    public static ArrayList<Book> getBooksNameContains(String caption){
        return (ArrayList<Book>) Book.find(Book.class, "name LIKE ?", "%" + caption + "%");
    }

    public long getViews() {
        return views;
    }

    /**
     * Formats the count through Util.getMaxThreeCharNumber to keep the displayed text short;
     * comments and likes use the same helper.
     */
    public String getViewsString() {
        return Util.getMaxThreeCharNumber(views);
    }

    public String getCommentsString() {
        return Util.getMaxThreeCharNumber(comments);
    }

    public String getLikesString() {
        return Util.getMaxThreeCharNumber(likes);
    }

    public long getComments() {
        return comments;
    }

    public void setViews(long views) {
        this.views = views;
    }

    public void setComments(long comments) {
        this.comments = comments;
    }

    public long getLikes() {
        return likes;
    }

    public void setLikes(long likes) {
        this.likes = likes;
    }

    public int getCurrentChapterPlayed() {
        return currentChapterPlayed;
    }

    public void setCurrentChapterPlayed(int currentChapterPlayed) {
        this.currentChapterPlayed = currentChapterPlayed;
    }

    public void setProcessingGooglePhotos(int processingGooglePhotos){
        this.processingGooglePhotos = processingGooglePhotos;
    }

    public int getCurrentMediaIndexPlayed() {
        return currentMediaIndexPlayed;
    }

    public void setCurrentMediaIndexPlayed(int currentMediaIndexPlayed) {
        this.currentMediaIndexPlayed = currentMediaIndexPlayed;
    }

    public int getCurrentPlayOptionSelected() {
        return currentPlayOptionSelected;
    }

    public void setCurrentPlayOptionSelected(int currentPlayOptionSelected) {
        this.currentPlayOptionSelected = currentPlayOptionSelected;
    }

    public int getTypeOfMedias() {
        return typeOfMedias;
    }

    public void setTypeOfMedias(int typeOfMedias) {
        this.typeOfMedias = typeOfMedias;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return Util.getString(password);
    }

    public void setIsOwnerTopBook(boolean b) {
        this.isOwnerTopBook = b;
    }

    public void setHasGooglePhotosThumbInFirstLoad(boolean b) {
        this.hasGooglePhotosThumbInFirstLoad = b;
    }

    public boolean hasGooglePhotosThumbInFirstLoad() {
        return hasGooglePhotosThumbInFirstLoad;
    }

    public void setIsMyTopBook(boolean b) {
        this.isMyTopBook = b;
    }

    public String getWebPlayURL() {
        return Util.getString(webPlayURL);
    }

    public void setWebPlayURL(String webPlayURL) {
        this.webPlayURL = webPlayURL;
    }

    public String getOwnerName() {
        return Util.getString(ownerName);
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setOwnerPhoto(String ownerPhoto) {
        this.ownerPhoto = ownerPhoto;
    }

    public String getOwnerPhoto() {
        return Util.getString(ownerPhoto);
    }

    public String getShareBookCoverUrl() {
        return Util.getString(shareBookCoverUrl);
    }

    public void setShareBookCoverUrl(String shareBookCoverUrl) {
        this.shareBookCoverUrl = shareBookCoverUrl;
    }

    public String getShareBookImageLocalPath() {
        return Util.getString(shareBookImageLocalPath);
    }

    public void setShareBookImageLocalPath(String shareBookImageLocalPath) {
        this.shareBookImageLocalPath = shareBookImageLocalPath;
    }

    public String getShareBookImageName() {
        return Util.getString(shareBookImageName);
    }

    public void setShareBookImageName(String shareBookImageName) {
        this.shareBookImageName = shareBookImageName;
    }

    public String getShareBookImageAuthor() {
        return Util.getString(shareBookImageAuthor);
    }

    public void setShareBookImageAuthor(String shareBookImageAuthor) {
        this.shareBookImageAuthor = shareBookImageAuthor;
    }

    /**
     * Returns the field passed through Util.getLong, while setLastTimeWatched stores the value as
     * given.
     */
    public long getLastTimeWatched() {
        return Util.getLong(lastTimeWatched);
    }

    public void setLastTimeWatched(long lastTimeWatched) {
        this.lastTimeWatched = lastTimeWatched;
    }

    public void setTopBook(int i) {
        this.topBook = i;
    }

    public static Book getBook(String bookId){
        List<Book> listBook = Book.find(Book.class, "book_id = ?", bookId);
        if(Util.itemExists(listBook, 0)){
            return listBook.get(0);
        }

        return null;
    }

    /**
     * Works as an upsert by book_id. For every existing row with the same book_id, owner name,
     * list owner id, user id and owner photo are copied into bookToSave when the incoming value
     * fails Util.isStringValid. Chapter, media and transfer counts are copied when the incoming
     * value is 0 and the old one is positive. Each old row is then deleted and bookToSave is
     * saved. A null argument does nothing.
     */
    public static void saveBook(Book bookToSave){
        if(Util.isObjectNotNull(bookToSave)){
            List<Book> possibleOldBooks = Book.find(Book.class, "book_id = " + bookToSave.getBookId());
            if(Util.isListFilled(possibleOldBooks)){
                // Once a value has been copied, the incoming field is no longer empty, so the
                // first old row that has a value wins over later duplicates; for example, incoming
                // numberOfMedias 0 with old rows holding 12 and then 7 gives 12.
                for(Book oldBook : possibleOldBooks){

                    if(!Util.isStringValid(bookToSave.getOwnerName()) && Util.isStringValid(oldBook.getOwnerName())){
                        bookToSave.setOwnerName(oldBook.getOwnerName());
                    }

                    if(!Util.isStringValid(bookToSave.getListOwnerUserId()) && Util.isStringValid(oldBook.getListOwnerUserId())){
                        bookToSave.setListOwnerUserId(oldBook.getListOwnerUserId());
                    }

                    if(!Util.isStringValid(bookToSave.getUserId()) && Util.isStringValid(oldBook.getUserId())){
                        bookToSave.setUserId(oldBook.getUserId());
                    }

                    if(!Util.isStringValid(bookToSave.getOwnerPhoto()) && Util.isStringValid(oldBook.getOwnerPhoto())){
                        bookToSave.setOwnerPhoto(oldBook.getOwnerPhoto());
                    }

                    if(bookToSave.getNumberOfMedias() == 0 && oldBook.getNumberOfMedias() > 0){
                        bookToSave.setNumberOfMedias(oldBook.getNumberOfMedias());
                    }

                    if(bookToSave.getNumberOfChapters() == 0 && oldBook.getNumberOfChapters() > 0){
                        bookToSave.setNumberOfChapters(oldBook.getNumberOfChapters());
                    }

                    if(bookToSave.getMediasAlreadyDownloaded() == 0 && oldBook.getMediasAlreadyDownloaded() > 0){
                        bookToSave.setMediasAlreadyDownloaded(oldBook.getMediasAlreadyDownloaded());
                    }

                    if(bookToSave.getMediasAlreadyUploaded() == 0 && oldBook.getMediasAlreadyUploaded() > 0){
                        bookToSave.setMediasAlreadyUploaded(oldBook.getMediasAlreadyUploaded());
                    }

                    if(bookToSave.getMediasAlreadyUploadedProcessing() == 0 && oldBook.getMediasAlreadyUploadedProcessing() > 0) {
                        bookToSave.setMediasAlreadyUploadedProcessing(oldBook.getMediasAlreadyUploadedProcessing());
                    }

                    // Deleting old rows before the final save leaves one row per book_id.
                    oldBook.delete();
                }
            }

            bookToSave.save();
        }
    }

    /**
     * No file descriptors are written, so the flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the same order the Parcel constructor reads them; orientation goes through
     * Util.getString, and the processing progress goes through its getter rather than the raw
     * field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(views);
        dest.writeLong(comments);
        dest.writeLong(likes);
        dest.writeInt(currentChapterPlayed);
        dest.writeInt(currentMediaIndexPlayed);
        dest.writeInt(currentPlayOptionSelected);
        dest.writeInt(typeOfMedias);
        dest.writeString(userId);
        dest.writeString(name);
        dest.writeInt(fileId);
        dest.writeString(photo);
        dest.writeInt(itemType);
        dest.writeString(lastUpdate);
        dest.writeInt(bookStatus);
        dest.writeInt(numberOfMedias);
        dest.writeInt(mediasAlreadyUploaded);
        dest.writeDouble(getMediasAlreadyUploadedProcessing());
        dest.writeInt(mediasAlreadyDownloaded);
        dest.writeString(date);
        dest.writeInt(status);
        dest.writeInt(numberOfChapters);
        dest.writeString(localPhoto);
        dest.writeString(localPhotoPath);
        dest.writeString(photoThumbLink);
        dest.writeString(photoThumb);
        dest.writeString(photoLink);
        dest.writeString(password);
        dest.writeString(trailer);
        dest.writeString(trailerLink);
        dest.writeString(androidPath);
        dest.writeString(lastBookUpdateTimeStamp);
        dest.writeString(lastBookListedTimeStamp);
        dest.writeInt(category);
        dest.writeInt(topBook);
        dest.writeInt(facebookFriend);
        dest.writeInt(processingGooglePhotos);
        dest.writeString(topBookDate);
        dest.writeString(ownerPhoto);
        dest.writeString(ownerName);
        dest.writeString(webPlayURL);
        dest.writeByte((byte) (isMyTopBook ? 1 : 0));
        dest.writeByte((byte) (isOwnerTopBook ? 1 : 0));
        dest.writeByte((byte) (hasGooglePhotosThumbInFirstLoad ? 1 : 0));
        dest.writeLong(bookId);
        dest.writeString(shareBookImageLocalPath);
        dest.writeString(shareBookCoverUrl);
        dest.writeString(shareBookImageName);
        dest.writeString(shareBookImageAuthor);
        dest.writeLong(lastTimeWatched);
        dest.writeString(Util.getString(orientation));
    }

    public String getLastBookUpdateTimeStamp() {
        return lastBookUpdateTimeStamp;
    }

    /**
     * Unlike the other setters, this one persists the whole Book at once through save();
     * setLastBookListedTimeStamp below only changes the field in memory.
     */
    public void setLastBookUpdateTimeStamp(String lastBookUpdateTimeStamp) {
        this.lastBookUpdateTimeStamp = lastBookUpdateTimeStamp;

        save();
    }

    public String getLastBookListedTimeStamp() {
        return lastBookListedTimeStamp;
    }

    public void setLastBookListedTimeStamp(String lastBookListedTimeStamp) {
        this.lastBookListedTimeStamp = lastBookListedTimeStamp;
    }

    /**
     * Uses is_my_top_book as a bare truth test, so any nonzero value passes, and excludes rows
     * whose user_id is the current user's id.
     */
    public static ArrayList<Book> getOtherUsersTopBooks() {
        long myUserId = User.getInstance().getUserId();
        return (ArrayList<Book>) Book.find(Book.class, "is_my_top_book AND user_id <> " + myUserId);
    }

    /**
     * Orders books with the newest top-book date first. Each Book's parsed timestamp is cached in
     * lastModifiedMap on first use, so one comparator instance keeps the values it first saw even
     * if a date changes later; a new instance starts with an empty cache.
     */
    public static class CompareByTopBookDate implements java.util.Comparator<Book> {
        Map<Book, Long> lastModifiedMap = new HashMap<>();

        /**
         * Parses getTopBookDate with DateUtil; when parsing gives a null Date the cached value is
         * 0, so such books sort after every dated one.
         */
        Long lastModified(Book f) {
            if (lastModifiedMap.get(f) == null) {
                Date d = DateUtil.stringToDate(Util.getString(f.getTopBookDate()));
                Long longValue = Util.isObjectNotNull(d) ? DateUtil.getDateTimeStamp(d) : 0L;
                lastModifiedMap.put(f, longValue);
            }
            return lastModifiedMap.get(f);
        }

        @Override
        public int compare(Book lhs, Book rhs) {
            // Comparing rhs to lhs reverses natural order, so a book at timestamp 2000 sorts
            // before one at 1000.
            return lastModified(rhs).compareTo(lastModified(lhs));
        }
    }

    /**
     * Sorts by views in descending order by returning rhs minus lhs narrowed to an int: rhs 500
     * and lhs 200 give 300, so lhs moves after rhs, and equal counts give 0.
     */
    public static Comparator<Book> compareByViews() {
        return new Comparator<Book>() {
            @Override
            public int compare(Book lhs, Book rhs) {
                return Long.valueOf(rhs.getViews() - lhs.getViews()).intValue();
            }

        };
    }

    /**
     * Deletes dependent rows first: every Media and then every Audio linked to the book's id, then
     * each Book row that shares that book_id. A null book does nothing.
     */
    public static void removeBook(Book bookItem) {
        if(Util.isObjectNotNull(bookItem)){
            // Remove the book's medias
            List<Media> mediasToRemove = Media.getMediasFromBook(bookItem.getBookId());
            if(Util.isListFilled(mediasToRemove)){
                for(Media m : mediasToRemove){
                    Media.deleteMedia(m);
                }
            }

            // Remove the book's audios
            List<Audio> audiosToRemove = Audio.getAudiosFromBook(bookItem.getBookId());
            if(Util.isListFilled(audiosToRemove)){
                for(Audio a : audiosToRemove){
                    Audio.deleteAudio(a);
                }
            }

            // Remove Book
            List<Book> bookToRemove = Book.find(Book.class, "book_id = " + bookItem.getBookId());
            if(Util.isListFilled(bookToRemove)){
                for(Book b : bookToRemove) {
                    b.delete();
                }
            }
        }
    }

    /**
     * timestamp is an exposed Gson field but is not written to the Parcel, so a Parcel round trip
     * does not carry it.
     */
    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

}
