/*
 * Holds one media gallery entry for display: a name, a cover bitmap, a selection flag, a file
 * type, a path, an orientation, a media count, and for remote albums an album URL plus a flag
 * marking Google Photos albums. The three constructors fill different subsets, and fields a
 * constructor leaves out keep Java defaults (null, 0, false). Several string getters pass their
 * field through Util.getString, while getAlbumUrl returns its field unchanged.
 */
package com.dravonix.model;

import android.graphics.Bitmap;

import com.dravonix.util.Util;

import java.util.ArrayList;

public class MediaGallery {

    String galleryName;
    ArrayList<BucketFile> bucketFiles;
    private Bitmap image;
    private boolean isSelected = false;
    private int fileType;
    private String path;
    private String orientation;
    private String albumUrl;
    private int numberOfMedias;
    boolean isGooglePhotosAlbum;

    /**
     * Local gallery form: albumUrl stays null and isGooglePhotosAlbum stays false.
     */
    public MediaGallery(String galleryName, String path, ArrayList<BucketFile> bucketFiles, Bitmap image, boolean isSelected, int fileType, String orientation, int numberOfMedias) {
        this.galleryName = galleryName;
        this.bucketFiles = bucketFiles;
        this.image = image;
        this.isSelected = isSelected;
        this.fileType = fileType;
        this.path = path;
        this.orientation = orientation;
        this.numberOfMedias = numberOfMedias;
    }

    /**
     * Same as the eight-argument form plus album URL and Google Photos flag; note numberOfMedias
     * comes before albumUrl in the argument order.
     */
    public MediaGallery(String galleryName, String path, ArrayList<BucketFile> bucketFiles, Bitmap image, boolean isSelected, int fileType, String orientation, int numberOfMedias, String albumUrl, boolean isGooglePhotosAlbum) {
        this.galleryName = galleryName;
        this.bucketFiles = bucketFiles;
        this.image = image;
        this.isSelected = isSelected;
        this.fileType = fileType;
        this.path = path;
        this.orientation = orientation;
        this.albumUrl = albumUrl;
        this.numberOfMedias = numberOfMedias;
        this.isGooglePhotosAlbum = isGooglePhotosAlbum;
    }

    /**
     * Minimal name-and-cover form: bucketFiles, path and orientation stay null, while fileType and
     * numberOfMedias stay 0, so getGallerySize returns 0.
     */
    public MediaGallery(String galleryName, Bitmap image) {
        this.galleryName = galleryName;
        this.image = image;
    }

    /**
     * Returns the same count as getNumberOfMedias, taken from the constructor argument rather than
     * from bucketFiles.size().
     */
    public int getGallerySize() {
        return numberOfMedias;
    }

    public String getGalleryName() {
        return Util.getString(galleryName);
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * Returns the stored list itself, so changes made by the caller reach this gallery; it is null
     * after the two-argument constructor unless setBucketFiles was called.
     */
    public ArrayList<BucketFile> getBucketFiles() {
        return bucketFiles;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public int getFileType() {
        return fileType;
    }

    public String getPath() {
        return Util.getString(path);
    }

    public void setBucketFiles(ArrayList<BucketFile> bucketFiles) {
        this.bucketFiles = bucketFiles;
    }

    public String getOrientation() {
        return Util.getString(orientation);
    }

    public String getAlbumUrl() {
        return albumUrl;
    }

    public int getNumberOfMedias() {
        return numberOfMedias;
    }

    public boolean isGooglePhotosAlbum() {
        return isGooglePhotosAlbum;
    }
}
