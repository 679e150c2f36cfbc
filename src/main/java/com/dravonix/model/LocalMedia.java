/*
 * A device media file stored by Sugar ORM in the local_media table, with day, month, year, album,
 * city and country used for grouping. Static helpers query that table for full lists, for one row
 * per distinct month, year, city or country, for counts of a given value, and for filters by date
 * parts, place or album. Equality and hashing use only the file id, so objects with the same
 * fileId count as one media in collections. getSnapWeekLocalMedias picks album media whose numeric
 * date lies between two DateUtil week stamps.
 */
package com.dravonix.model;

import android.content.Context;

import com.dravonix.R;
import com.dravonix.util.DateUtil;
import com.dravonix.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocalMedia extends BucketFile {
  String day;
  String month;
  String year;
  String album;
  String city;
  String country;

  public LocalMedia() {
  }

  public LocalMedia(String name, int fileId, String path, String photoThumb, Double latitude, String localPhoto, Double duration, String mimeType, String date, String album, String city, String country) {
    // Every argument goes to BucketFile's constructor; the day, month, year, album, city and
    // country fields declared in this class are assigned only through their setters.
    super(name, fileId, path, photoThumb, latitude, localPhoto, duration, mimeType, date, album, city, country);
  }

  /**
   * Copies Sugar's iterator over every row into a list, loading all rows at once.
   */
  public static ArrayList<LocalMedia> findAll() {
    ArrayList<LocalMedia> localMedias = new ArrayList<>();
    Iterator<LocalMedia> iterator = LocalMedia.findAll(LocalMedia.class);
    while (iterator.hasNext()) {
      localMedias.add(iterator.next());
    }
    return localMedias;
  }

  public static ArrayList<LocalMedia> getLocalMedias() {
    // Ordered by the date column, highest first; an empty result gives a new empty list rather
    // than null.
    List<LocalMedia> resultList = LocalMedia.findWithQuery(LocalMedia.class, "SELECT * FROM local_media ORDER BY date DESC");
    return Util.isListFilled(resultList) ? (ArrayList<LocalMedia>) resultList : new ArrayList<LocalMedia>();
  }

  public static long getLocalMediasByMonthCount(String month, String year) {
    // Counts rows whose month and year match exactly, with both values bound as query parameters.
    return LocalMedia.count(LocalMedia.class, "month = ? AND year = ?", new String[]{month, year});
  }

  public static long getLocalMediasByYearCount(String year) {
    return LocalMedia.count(LocalMedia.class, "year = ?", new String[]{year});
  }

  public static long getLocalMediasByCityCount(String city) {
    return LocalMedia.count(LocalMedia.class, "city = ?", new String[]{city});
  }

  public static long getLocalMediasByCountryCount(String country) {
    return LocalMedia.count(LocalMedia.class, "country = ?", new String[]{country});
  }

  public static ArrayList<LocalMedia> getLocalMediasByMonth() {
    // GROUP BY keeps one row per distinct month, taken from whichever row SQLite picks in that
    // group; the same month from different years falls into one group.
    List<LocalMedia> resultList = LocalMedia.findWithQuery(LocalMedia.class, "SELECT * FROM local_media GROUP BY month");
    return Util.isListFilled(resultList) ? (ArrayList<LocalMedia>) resultList : new ArrayList<LocalMedia>();
  }


  public static ArrayList<LocalMedia> getLocalMediasByYear() {
    List<LocalMedia> resultList = LocalMedia.findWithQuery(LocalMedia.class, "SELECT * FROM local_media GROUP BY year");
    return Util.isListFilled(resultList) ? (ArrayList<LocalMedia>) resultList : new ArrayList<LocalMedia>();
  }

  public static ArrayList<LocalMedia> getLocalMediasByCity() {
    List<LocalMedia> resultList = LocalMedia.findWithQuery(LocalMedia.class, "SELECT * FROM local_media GROUP BY city");
    return Util.isListFilled(resultList) ? (ArrayList<LocalMedia>) resultList : new ArrayList<LocalMedia>();
  }

  public static ArrayList<LocalMedia> getLocalMediasByCountry() {
    List<LocalMedia> resultList = LocalMedia.findWithQuery(LocalMedia.class, "SELECT * FROM local_media GROUP BY country");
    return Util.isListFilled(resultList) ? (ArrayList<LocalMedia>) resultList : new ArrayList<LocalMedia>();
  }

  public static LocalMedia getMediasToPlay() {
    // The row with the highest file_id, or null when the table is empty.
    List<LocalMedia> resultList = LocalMedia.findWithQuery(LocalMedia.class, "SELECT * FROM local_media ORDER BY file_id DESC");
    return Util.isListFilled(resultList) ? resultList.get(0) : null;
  }

  public static ArrayList<LocalMedia> getLocalMediasByMonthYear(String month, String year) {
    // Returns every matching row; both arguments pass through Util.getString before binding.
    return (ArrayList<LocalMedia>) LocalMedia.find(LocalMedia.class, "month = ? AND year = ?", Util.getString(month), Util.getString(year));
  }

  public static ArrayList<LocalMedia> getLocalMediasByMonth(String month) {
    return (ArrayList<LocalMedia>) LocalMedia.find(LocalMedia.class, "month = ?", Util.getString(month));
  }

  public static ArrayList<LocalMedia> getLocalMediasByYear(String year) {
    return (ArrayList<LocalMedia>) LocalMedia.find(LocalMedia.class, "year = ?", Util.getString(year));
  }

  /**
   * This overload filters by year only, giving the same rows as getLocalMediasByYear.
   */
  public static ArrayList<LocalMedia> getLocalMediasByMonthYear(String year) {
    return (ArrayList<LocalMedia>) LocalMedia.find(LocalMedia.class, "year = ?", Util.getString(year));
  }

  public static ArrayList<LocalMedia> getLocalMediasByCity(String city) {
    return (ArrayList<LocalMedia>) LocalMedia.find(LocalMedia.class, "city = ?", Util.getString(city));
  }

  public static ArrayList<LocalMedia> getLocalMediasByCityYear(String year, String city) {
    return (ArrayList<LocalMedia>) LocalMedia.find(LocalMedia.class, "year = ? AND city = ?", Util.getString(year), Util.getString(city));
  }

  public static ArrayList<LocalMedia> getLocalMediasByCountry(String country) {
    return (ArrayList<LocalMedia>) LocalMedia.find(LocalMedia.class, "country = ?", Util.getString(country));
  }

  public static ArrayList<LocalMedia> getLocalMediasByCountryYear(String year, String country) {
    return (ArrayList<LocalMedia>) LocalMedia.find(LocalMedia.class, "year = ? AND country = ?", Util.getString(year), Util.getString(country));
  }

  public static ArrayList<LocalMedia> getLocalMediasByDay(String day, String month, String year) {
    return (ArrayList<LocalMedia>) LocalMedia.find(LocalMedia.class, "month = ? AND year = ? AND day = ?", Util.getString(month), Util.getString(year), Util.getString(day));
  }

  public static ArrayList<LocalMedia> getLocalMediasByCityDay(String day, String month, String year, String city) {
    return (ArrayList<LocalMedia>) LocalMedia.find(LocalMedia.class, "month = ? AND year = ? AND day = ? AND city = ?", Util.getString(month), Util.getString(year), Util.getString(day), Util.getString(city));
  }

  public static ArrayList<LocalMedia> getLocalMediasByAlbum(String album) {
    return (ArrayList<LocalMedia>) LocalMedia.find(LocalMedia.class, "album = ?", Util.getString(album));
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    // Matches any BucketFile, not only LocalMedia, and compares fileId alone, ignoring path, date
    // and every other field.
    if (!(other instanceof BucketFile)) return false;

    BucketFile otherMedia = (BucketFile) other;
    LocalMedia currentMedia = this;

    return (currentMedia.getFileId() == otherMedia.getFileId());
  }

  @Override
  public int hashCode() {
    // Uses fileId so that objects equal under equals hash alike, as HashMap and HashSet require.
    int result = getFileId();
    return result;
  }

  public static ArrayList<LocalMedia> getSnapWeekLocalMedias(Context context) {
    // The album name is read from string resources.
    ArrayList<LocalMedia> medias = (ArrayList<LocalMedia>) LocalMedia.find(LocalMedia.class, "album = ?", context.getString(R.string.snap_chat_album));
    ArrayList<LocalMedia> finalMedias = new ArrayList<>();
    if (Util.isListFilled(medias)) {
      for (LocalMedia media : medias) {
        // Only numeric date text counts, and the stamp must lie strictly between the two bounds.
        // Example: with bounds 100 and 200, 150 is kept, while 100, 200 and any non-numeric date
        // are dropped.
        if (Util.isStringValidNumber(media.getStringDate()) &&
            DateUtil.sundayAWeekAgoStamp() < Long.parseLong(media.getStringDate()) &&
            Long.parseLong(media.getStringDate()) < DateUtil.lastSaturdayStamp())
          finalMedias.add(media);
      }
    }
    return finalMedias;
  }

  public static LocalMedia getLocalMediaById(String fileId) {
    List<LocalMedia> localMedias = LocalMedia.find(LocalMedia.class, "file_id = ?", fileId);
    // First row with that file id, or null when none matches.
    return Util.itemExists(localMedias, 0) ? localMedias.get(0) : null;
  }

  public void setDay(String day) {
    this.day = day;
  }

  public String getDay() {
    return Util.getString(day);
  }

  public void setMonth(String month) {
    this.month = month;
  }

  public String getMonth() {
    return Util.getString(month);
  }

  public void setYear(String year) {
    this.year = year;
  }

  public void setAlbum(String album) {
    this.album = album;
  }

  public String getYear() {
    return Util.getString(year);
  }

  @Override
  public String getStringDate() {
    return super.getStringDate();
  }

  public String getCity() {
    return Util.getString(city);
  }

  public String getCountry() {
    return Util.getString(country);
  }

  public void setCity(String city) {
    this.city = city;
  }

  public void setCountry(String country) {
    this.country = country;
  }
}
