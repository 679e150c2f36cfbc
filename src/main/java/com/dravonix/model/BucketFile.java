/*
 * Describes one media file with the fields that the projection arrays request from MediaStore, and
 * persists it as a Sugar ORM record. The three projections list the columns to ask for with
 * images, with videos, and with a shared subset. The date is kept as a raw string and parsed on
 * demand by getDate and by the comparators. Several comparators sort files newest first, oldest
 * first or by descending file id. equals and hashCode cover every stored field, so files can serve
 * as HashMap keys, as the caching comparators use them.
 */
package com.dravonix.model;

import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import com.orm.SugarRecord;
import com.dravonix.util.DateUtil;
import com.dravonix.util.Util;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BucketFile extends SugarRecord {

    /**
     * Columns for image queries; unlike the video projection it includes ORIENTATION and has no
     * DURATION.
     */
    public static final String[] imagesProjection = new String[]{
            Images.ImageColumns._ID,
            Images.ImageColumns.MIME_TYPE,
            Images.ImageColumns.DATA,
            Images.ImageColumns.DISPLAY_NAME,
            Images.ImageColumns.SIZE,
            Images.ImageColumns.DATE_ADDED,
            Images.ImageColumns.LATITUDE,
            Images.ImageColumns.LONGITUDE,
            Images.ImageColumns.ORIENTATION,
            Images.ImageColumns.WIDTH,
            Images.ImageColumns.HEIGHT
    };

    /**
     * Columns for video queries, with DURATION in place of ORIENTATION.
     */
    public static final String[] videosProjection = new String[]{
            Video.VideoColumns._ID,
            Video.VideoColumns.MIME_TYPE,
            Video.VideoColumns.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            Video.VideoColumns.SIZE,
            Video.VideoColumns.DATE_ADDED,
            Video.VideoColumns.DURATION,
            Video.VideoColumns.LATITUDE,
            Video.VideoColumns.LONGITUDE,
            Video.VideoColumns.WIDTH,
            Video.VideoColumns.HEIGHT
    };

    /**
     * The first six columns that the image and video projections both request.
     */
    public static final String[] mediaProjection = new String[]{
            Video.VideoColumns._ID,
            Video.VideoColumns.MIME_TYPE,
            Video.VideoColumns.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            Video.VideoColumns.SIZE,
            Video.VideoColumns.DATE_ADDED
    };

    /**
     * MediaStore _ID of the file, and also the sort key for CompareByFileId.
     */
    private int fileId;
    private String fileType;
    private String name;
    private String data;
    /**
     * Size and duration are boxed Doubles and may be null; equals and hashCode treat null as a
     * value of its own.
     */
    private Double size;
    /**
     * Raw date string as given to the constructor; getDate reads it as a timestamp, and
     * compareByDate parses it through DateUtil.stringToDate.
     */
    private String date;

    private String orientation;
    private String width;
    private String height;

    private Double duration;
    private String latitude;
    private String longitude;

    /**
     * Builds a file without location, so latitude and longitude stay null.
     */
    public BucketFile(String name, int fileId, String type, String data, Double size, String stringDate,
                      Double duration, String orientation, String width, String height) {
        this.name = name;
        this.fileId = fileId;
        this.fileType = type;
        this.data = data;
        this.size = size;
        this.date = stringDate;
        this.duration = duration;
        this.orientation = orientation;
        this.width = width;
        this.height = height;
    }

    public BucketFile(String name, int fileId, String type, String data, Double size, String stringDate,
                      Double duration, String latitude, String longitude, String orientation, String width, String height) {
        this.name = name;
        this.fileId = fileId;
        this.fileType = type;
        this.data = data;
        this.size = size;
        this.date = stringDate;
        this.duration = duration;
        this.latitude = latitude;
        this.longitude = longitude;
        this.orientation = orientation;
        this.width = width;
        this.height = height;
    }

    /**
     * No-arg constructor that Sugar ORM needs to create objects from stored rows.
     */
    public BucketFile() {
    }

    public int getFileId() {
        return fileId;
    }

    public String getFileType() {
        return Util.getString(fileType);
    }

    public String getData() {
        return Util.getString(data);
    }

    public String getName() {
        return Util.getString(name);
    }

    public Double getSize() {
        return size;
    }

    public String getStringDate() {
        return Util.getString(date);
    }

    /**
     * Passes the date to DateUtil.timestampToDate when Util judges it a valid number, and passes
     * "0" otherwise.
     */
    public Date getDate() {
        return DateUtil.timestampToDate(Util.isStringValidNumber(Util.getString(date)) ? Util.getString(date) : "0");
    }

    public String getWidth() {
        return Util.getString(width);
    }

    public String getHeight() {
        return Util.getString(height);
    }

    public Double getDuration() {
        return duration;
    }

    public String getLatitude() {
        return Util.getString(latitude);
    }

    public String getLongitude() {
        return Util.getString(longitude);
    }

    public String getOrientation() {
        return Util.getString(orientation);
    }

    /**
     * Sorts newest first, comparing part by part: year, then month, day, hour and minute, each
     * time taking the second file's value minus the first's. Example: for files from 2023 and 2024
     * the result is 2024 - 2023 = 1, so the 2024 file sorts first. A null result from stringToDate
     * counts as 0 in every part, and seconds are ignored, so files from the same minute compare
     * equal.
     */
    public static Comparator<BucketFile> compareByDate() {
        return new Comparator<BucketFile>() {
            @Override
            public int compare(BucketFile bucketFile, BucketFile bucketFile2) {

                Date date1 = DateUtil.stringToDate(bucketFile.getStringDate());
                Date date2 = DateUtil.stringToDate(bucketFile2.getStringDate());

                int year1 = date1 != null ? DateUtil.getYearNumber(date1) : 0;
                int year2 = date2 != null ? DateUtil.getYearNumber(date2) : 0;

                if (year1 == year2) {

                    int month1 = date1 != null ? DateUtil.getMonthNumber(date1) : 0;
                    int month2 = date2 != null ? DateUtil.getMonthNumber(date2) : 0;

                    if (month1 == month2) {

                        int day1 = date1 != null ? DateUtil.getDayNumber(date1) : 0;
                        int day2 = date2 != null ? DateUtil.getDayNumber(date2) : 0;

                        if (day1 == day2) {

                            int hour1 = date1 != null ? DateUtil.getHourNumber(date1) : 0;
                            int hour2 = date2 != null ? DateUtil.getHourNumber(date2) : 0;

                            if (hour1 == hour2) {

                                int minutes1 = date1 != null ? DateUtil.getMinuteNumber(date1) : 0;
                                int minutes2 = date2 != null ? DateUtil.getMinuteNumber(date2) : 0;

                                // BigDecimal only wraps the int difference, and intValue returns
                                // it unchanged.
                                return new BigDecimal(minutes2 - minutes1).intValue();
                            } else {
                                return new BigDecimal(hour2 - hour1).intValue();
                            }
                        } else {
                            return new BigDecimal(day2 - day1).intValue();
                        }
                    } else {
                        return new BigDecimal(month2 - month1).intValue();
                    }
                } else {
                    return new BigDecimal(year2 - year1).intValue();
                }
            }
        };
    }

    /**
     * Newest-first comparator that caches each file's timestamp in a map, so getDate runs once per
     * file. The key is the file itself, so its equals and hashCode decide cache hits, and files
     * must not change while a sort runs.
     */
    public static class CompareByDate implements Comparator<BucketFile> {
        Map<BucketFile, Long> lastModifiedMap = new HashMap<>();

        Long lastModified(BucketFile file) {

            // A missing or null cached value triggers a fresh computation.
            if (lastModifiedMap.get(file) == null) {
                lastModifiedMap.put(file, DateUtil.getDateTimeStamp(file.getDate()));
            }
            return lastModifiedMap.get(file);
        }

        @Override
        public int compare(BucketFile o1, BucketFile o2) {
            // The arguments are swapped, so larger timestamps come first.
            return lastModified(o2).compareTo(lastModified(o1));
        }
    }

    /**
     * Same caching as CompareByDate, but ascending, so the oldest file comes first.
     */
    public static class CompareByDateReverse implements Comparator<BucketFile> {
        Map<BucketFile, Long> lastModifiedMap = new HashMap<>();

        Long lastModified(BucketFile file) {

            if (lastModifiedMap.get(file) == null) {
                lastModifiedMap.put(file, DateUtil.getDateTimeStamp(file.getDate()));
            }
            return lastModifiedMap.get(file);
        }

        @Override
        public int compare(BucketFile o1, BucketFile o2) {
            return lastModified(o1).compareTo(lastModified(o2));
        }
    }

    /**
     * Descending by fileId: ids 5 and 9 give 9 - 5 = 4, so 9 sorts before 5.
     */
    public static class CompareByFileId implements Comparator<BucketFile> {
        @Override
        public int compare(BucketFile o1, BucketFile o2) {
            return o2.getFileId() - o1.getFileId();
        }
    }

    /**
     * Two files are equal only when all twelve fields match, with the date compared as its parsed
     * Date rather than as the raw string. The record id inherited from SugarRecord is not
     * compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BucketFile)) return false;

        BucketFile that = (BucketFile) o;

        if (getFileId() != that.getFileId()) return false;
        if (getName() != null ? !getName().equals(that.getName()) : that.getName() != null)
            return false;
        if (getFileType() != null ? !getFileType().equals(that.getFileType()) : that.getFileType() != null)
            return false;
        if (getData() != null ? !getData().equals(that.getData()) : that.getData() != null)
            return false;
        if (getSize() != null ? !getSize().equals(that.getSize()) : that.getSize() != null)
            return false;
        if (getDate() != null ? !getDate().equals(that.getDate()) : that.getDate() != null)
            return false;
        if (getDuration() != null ? !getDuration().equals(that.getDuration()) : that.getDuration() != null)
            return false;
        if (getLatitude() != null ? !getLatitude().equals(that.getLatitude()) : that.getLatitude() != null)
            return false;
        if (getLongitude() != null ? !getLongitude().equals(that.getLongitude()) : that.getLongitude() != null)
            return false;
        if (getOrientation() != null ? !getOrientation().equals(that.getOrientation()) : that.getOrientation() != null)
            return false;
        if (getWidth() != null ? !getWidth().equals(that.getWidth()) : that.getWidth() != null)
            return false;
        return !(getHeight() != null ? !getHeight().equals(that.getHeight()) : that.getHeight() != null);

    }

    /**
     * Combines the same twelve values as equals with the usual multiply-by-31 scheme, so equal
     * files get equal hashes. Changing a field changes the hash and strands any map entry keyed by
     * the old value.
     */
    @Override
    public int hashCode() {
        int result = getName() != null ? getName().hashCode() : 0;
        result = 31 * result + getFileId();
        result = 31 * result + (getFileType() != null ? getFileType().hashCode() : 0);
        result = 31 * result + (getData() != null ? getData().hashCode() : 0);
        result = 31 * result + (getSize() != null ? getSize().hashCode() : 0);
        result = 31 * result + (getDate() != null ? getDate().hashCode() : 0);
        result = 31 * result + (getDuration() != null ? getDuration().hashCode() : 0);
        result = 31 * result + (getLatitude() != null ? getLatitude().hashCode() : 0);
        result = 31 * result + (getLongitude() != null ? getLongitude().hashCode() : 0);
        result = 31 * result + (getOrientation() != null ? getOrientation().hashCode() : 0);
        result = 31 * result + (getWidth() != null ? getWidth().hashCode() : 0);
        result = 31 * result + (getHeight() != null ? getHeight().hashCode() : 0);
        return result;
    }
}
