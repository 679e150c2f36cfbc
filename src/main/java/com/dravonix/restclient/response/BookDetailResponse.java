/*
 * Gson-mapped book detail reply holding counters, a status code, media and friend lists and image
 * paths as the server sent them. Image getters resolve the raw path through
 * Util.getFullLinkNoScape, while the other getters return fields as stored. getBook copies a
 * subset of the fields into a Book model, and isBookUpdated reads the inherited status.
 */
package com.dravonix.restclient.response;

import com.google.gson.annotations.Expose;
import com.dravonix.model.Audio;
import com.dravonix.model.Book;
import com.dravonix.model.BookAllowedUser;
import com.dravonix.model.Media;
import com.dravonix.util.Util;

import java.util.ArrayList;

public class BookDetailResponse extends StatusResponse {

    /**
     * Server id of the book, passed as the first argument when getBook builds a Book.
     */
    @Expose
    long bookId;

    @Expose
    long views;

    @Expose
    long likes;

    @Expose
    long comments;

    @Expose
    int bookStatus;

    @Expose
    String lastUpdate;

    @Expose
    String name;

    @Expose
    String photo;

    @Expose
    String androidPath;

    @Expose
    String photoThumb;

    @Expose
    String photoLink;

    @Expose
    String photoThumbLink;

    @Expose
    String date;

    @Expose
    String trailer;

    @Expose
    String trailerLink;

    @Expose
    String webPlayURL;

    @Expose
    String topBook;

    @Expose
    String topBookDate;

    @Expose
    ArrayList<Audio> audios;

    @Expose
    ArrayList<Media> medias;

    @Expose
    ArrayList<BookAllowedUser> friends;

    @Expose
    int allFriends;

    @Expose
    String timestamp;

    /**
     * Only the value 1 counts as processing in isProcessingGooglePhotos, so 0 or any other number
     * reads as not processing.
     */
    @Expose
    int processingGooglePhotos;

    @Expose
    String googlePhotosHigh;

    @Expose
    String googlePhotosLow;

    public String getWebPlayURL() {
        return webPlayURL;
    }

    public long getBookId() {
        return bookId;
    }

    public long getViews() {
        return views;
    }

    public long getLikes() {
        return likes;
    }

    public long getComments() {
        return comments;
    }

    public int getBookStatus() {
        return bookStatus;
    }

    public String getName() {
        return name;
    }

    /**
     * Resolved on every call, while the stored field stays raw.
     */
    public String getPhoto() {
        return Util.getFullLinkNoScape(photo);
    }

    public String getAndroidPath() {
        return Util.getFullLinkNoScape(androidPath);
    }

    public String getPhotoThumb() {
        return Util.getFullLinkNoScape(photoThumb);
    }

    public String getPhotoLink() {
        return Util.getFullLinkNoScape(photoLink);
    }

    public String getPhotoThumbLink() {
        return Util.getFullLinkNoScape(photoThumbLink);
    }

    public String getDate() {
        return date;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public ArrayList<Audio> getAudios() {
        return audios;
    }

    public ArrayList<Media> getMedias() {
        return medias;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Builds a fresh Book on each call. It passes photoThumb and photoThumbLink raw rather than
     * resolved as their getters do, puts comments before likes in the argument order, and passes
     * an empty string last.
     */
    public Book getBook(){
        return new Book(bookId, views, comments,
                likes, name, photoThumb, photoThumbLink,
                date, bookStatus, lastUpdate, "");
    }

    /**
     * Calling equals on the literal "UPTODATE" makes a null status return false instead of
     * throwing.
     */
    public boolean isBookUpdated() {
        return "UPTODATE".equals(status);
    }

    public boolean isProcessingGooglePhotos() {
        return processingGooglePhotos == 1;
    }

    public String getGooglePhotosHigh() {
        return googlePhotosHigh;
    }

    public String getGooglePhotosLow() {
        return googlePhotosLow;
    }
}
