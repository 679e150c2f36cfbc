/*
 * A Sugar-persisted, Gson-mapped row for an expandable list. It holds either a server-side book
 * (ids, status, cover links, dates) or a locally built suggestion (file id, media count, date
 * parts, place). Getters mostly pass raw fields through Util helpers. Date getters parse the
 * stored strings and fall back to 1 January 1800, so blank dates land at the old end of
 * newest-first sorts. The upload-progress setters only move forward, and the static comparators
 * and nested comparator classes sort these items (and Book objects) by date, media count or
 * category, most of them largest or newest first.
 */
package com.dravonix.model;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.dravonix.enums.ExpandableListItemType;
import com.dravonix.util.DateUtil;
import com.dravonix.util.Util;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ExpandableListItem extends SugarRecord {
  @Expose
  String photo;
  @Expose
  String photoLink;
  @Expose
  String photoThumb;
  @Expose
  String photoThumbLink;
  @Expose
  Long bookId;
  @Expose
  String userId;
  /**
   * Kept as text; getLastUpdate parses it, and the last-update comparators sort on the parsed
   * value.
   */
  @Expose
  String lastUpdate;
  @Expose
  int bookStatus;
  @Expose
  String name;
  /**
   * Raw date text: getDate parses it whole, while getDateToCompare cuts it down to month and year
   * first.
   */
  @Expose
  String date;
  String orientation;
  int status;
  int mediasAlreadyUploaded;
  int mediasAlreadyDownloaded;
  Double mediasAlreadyUploadedProcessing;
  Double durationAlreadyDownloaded;
  int numberOfChapters;
  int suggestionCategory;
  boolean isMyTopBook; // FOR TOP BOOK
  boolean isOwnerTopBook; // FOR TOP BOOK
  String listOwnerUserId;
  /**
   * Holds an ExpandableListItemType ordinal; isMyBook treats the SUGGESTION ordinal as never
   * owned.
   */
  int itemType;
  String localPhoto;
  int fileId;
  int numberOfMedias;
  String localPhotoPath;
  String country;
  String city;
  String day;
  String month;
  String year;

  public ExpandableListItem() {
  }

  /**
   * Builds a local suggestion item from media metadata; book fields such as bookId, userId and the
   * photo links stay null.
   */
  public ExpandableListItem(String name, int fileId, int itemType, int numberOfMedias, String localPhoto, int suggestionCategory, String day, String month, String year, String orientation, String city, String country) {
    this.name = name;
    this.fileId = fileId;
    this.itemType = itemType;
    this.numberOfMedias = numberOfMedias;
    this.localPhoto = localPhoto;
    this.suggestionCategory = suggestionCategory;
    this.day = day;
    this.month = month;
    this.year = year;
    this.orientation = orientation;
    this.city = city;
    this.country = country;
  }

  /**
   * Builds a book item as listed by the server; the suggestion fields keep their defaults of 0 and
   * null.
   */
  public ExpandableListItem(Long bookId, String name, String photoThumb, String photoThumbLink, String date, int bookStatus, String lastUpdate, String userId) {
    this.bookId = bookId;
    this.name = name;
    this.photoThumb = photoThumb;
    this.photoThumbLink = photoThumbLink;
    this.date = date;
    this.bookStatus = bookStatus;
    this.lastUpdate = lastUpdate;
    this.userId = userId;
  }

  public String getPhotoThumb() {
    return Util.getFullLinkNoScape(photoThumb);
  }

  public void setPhotoThumb(String photoThumb) {
    this.photoThumb = photoThumb;
  }


  public String getPhotoLink() {
    return Util.getFullLinkNoScape(photoLink);
  }

  public void setPhotoLink(String photoLink) {
    this.photoLink = photoLink;
  }

  public String getPhotoThumbLink() {
    return Util.getFullLinkNoScape(photoThumbLink);
  }

  public void setPhotoThumbLink(String photoThumbLink) {
    this.photoThumbLink = photoThumbLink;
  }

  public String getName() {
    return Util.getString(name);
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getFileId() {
    return fileId;
  }

  public void setFileId(int fileId) {
    this.fileId = fileId;
  }

  public void setOrientation(String orientation) {
    this.orientation = orientation;
  }

  public String getPhoto() {
    return Util.getFullLinkNoScape(photo);
  }

  public void setPhoto(String photo) {
    this.photo = photo;
  }

  public int getItemType() {
    return itemType;
  }

  public void setItemType(int itemType) {
    this.itemType = itemType;
  }

  public Long getBookId() {
    return bookId;
  }

  /**
   * A null bookId yields the text "null", since String.valueOf receives the boxed Long as an
   * object.
   */
  public String getBookIdString() {
    return String.valueOf(bookId);
  }

  public void setBookId(Long bookId) {
    this.bookId = bookId;
  }

  public Date getLastUpdate() {
    // A blank lastUpdate becomes 1 January 1800, so the item comes last in the newest-first
    // last-update comparators; the valid path uses stringToDate while the fallback uses the
    // local-timezone parser.
    return Util.isStringValid(lastUpdate) ? DateUtil.stringToDate(lastUpdate) : DateUtil.stringToDateLocalTimezone("01/01/1800");
  }

  public String getLastUpdateString() {
    return Util.getString(lastUpdate);
  }

  public void setLastUpdate(String lastUpdate) {
    this.lastUpdate = lastUpdate;
  }

  public int getBookStatus() {
    return bookStatus;
  }

  public void setBookStatus(int bookStatus) {
    this.bookStatus = bookStatus;
  }

  public int getNumberOfMedias() {
    return numberOfMedias;
  }

  public void setNumberOfMedias(int numberOfMedias) {
    this.numberOfMedias = numberOfMedias;
  }

  public int getMediasAlreadyUploaded() {
    return mediasAlreadyUploaded;
  }

  public Double getMediasAlreadyUploadedProcessing() {
    // Gives 0.0 instead of null: the mixed Double/int ternary unboxes the field, so the result is
    // a non-null Double.
    return Util.isObjectNotNull(mediasAlreadyUploadedProcessing) ? mediasAlreadyUploadedProcessing : 0;
  }

  public void setMediasAlreadyUploaded(int mediasAlreadyUploaded) {
    // Values that are not larger are ignored, so the count only moves forward: stored 5, set 3
    // keeps 5, set 7 stores 7.
    if (mediasAlreadyUploaded > this.mediasAlreadyUploaded)
      this.mediasAlreadyUploaded = mediasAlreadyUploaded;
  }

  public void setMediasAlreadyUploadedProcessing(Double mediasAlreadyUploadedProcessing) {
    // Null input is ignored; the first non-null value is taken, then only larger ones: stored
    // null, set 0.4 stores 0.4, set 0.2 keeps 0.4, set 0.9 stores 0.9.
    if (Util.isObjectNotNull(mediasAlreadyUploadedProcessing) && (!Util.isObjectNotNull(this.mediasAlreadyUploadedProcessing) || mediasAlreadyUploadedProcessing > this.mediasAlreadyUploadedProcessing))
      this.mediasAlreadyUploadedProcessing = mediasAlreadyUploadedProcessing;
  }

  public String getOrientation() {
    return Util.getString(orientation);
  }

  public int getMediasAlreadyDownloaded() {
    return mediasAlreadyDownloaded;
  }

  public void setMediasAlreadyDownloaded(int mediasAlreadyDownloaded) {
    this.mediasAlreadyDownloaded = mediasAlreadyDownloaded;
  }

  public boolean isMyBook() {
    // Suggestion items are never counted as mine; otherwise userId must equal the signed-in user's
    // id, compared against "" when no User instance exists.
    return itemType != ExpandableListItemType.SUGGESTION.ordinal() && Util.getString(userId).equals(Util.isObjectNotNull(User.getInstance()) ? User.getInstance().getUserIdString() : "");
  }

  public Double getDurationAlreadyDownloaded() {
    return Util.getDouble(durationAlreadyDownloaded);
  }

  public void setDurationAlreadyDownloaded(Double durationAlreadyDownloaded) {
    this.durationAlreadyDownloaded = durationAlreadyDownloaded;
  }

  public String getUserId() {
    return userId;
  }

  public String getListOwnerUserId() {
    return listOwnerUserId;
  }

  public void setListOwnerUserId(String listOwnerUserId) {
    this.listOwnerUserId = listOwnerUserId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public Date getDate() {
    // An invalid date string is swapped for 1 January 1800 before parsing.
    return DateUtil.stringToDateLocalTimezone(Util.isStringValid(date) ? date : "01/01/1800");
  }

  public Date getDateToCompare() {
    // Reduces the date to month and year. Text shorter than 10 characters is used as it is; longer
    // text goes through DateUtil.getMonthYearString; empty text or "0000-00-00" becomes "01/1800".
    // Example: "" has length 0, so past is "01/1800" and the parsed text is "01/01/1800".
    String past = getStringDate().length() < 10 ? (getStringDate() != null && !getStringDate().equals("") && !getStringDate().equals("0000-00-00") ? getStringDate() : "01/1800") : (getStringDate() != null && !getStringDate().equals("") && !getStringDate().equals("0000-00-00") ? DateUtil.getMonthYearString(getStringDate()) : "01/1800");

    // Prefixing "01/" gives the first day of that month, so items from the same month compare
    // equal and CompareByDateAndLastUpdateExpandableItem then decides by lastUpdate.
    return DateUtil.stringToDateLocalTimezone(Util.isStringValid("01/" + past) ? "01/" + past : "01/01/1800");
  }

  public String getStringDate() {
    return Util.getString(date);
  }

  public void setDate(String date) {
    this.date = date;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public int getNumberOfChapters() {
    return numberOfChapters;
  }

  public void setNumberOfChapters(int numberOfChapters) {
    this.numberOfChapters = numberOfChapters;
  }

  public String getLocalPhoto() {
    return Util.getString(localPhoto);
  }

  public String getLocalPhotoPath() {
    return localPhotoPath;
  }

  public void setLocalPhoto(String localPhoto) {
    this.localPhoto = localPhoto;
  }

  public void setLocalPhotoPath(String localPhotoPath) {
    this.localPhotoPath = localPhotoPath;
  }

  public int getSuggestionCategory() {
    return suggestionCategory;
  }

  public String getDay() {
    return Util.getString(day);
  }

  public String getMonth() {
    return Util.getString(month);
  }

  public String getYear() {
    return Util.getString(year);
  }

  public String getCity() {
    return Util.getString(city);
  }

  public String getCountry() {
    return Util.getString(country);
  }

  public boolean isMyTopBook() {
    return isMyTopBook;
  }

  public boolean isOwnerTopBook() {
    return isOwnerTopBook;
  }

  public static Comparator<ExpandableListItem> compareByYear() {
    // Newest year first: for 2021 against 2019, 2019 - 2021 = -2, so the 2021 item comes first. A
    // null date counts as year 0, and month and day are ignored.
    return new Comparator<ExpandableListItem>() {
      @Override
      public int compare(ExpandableListItem item1, ExpandableListItem item2) {
        int itemYear = item1.getDate() != null ? DateUtil.getYearNumber(item1.getDate()) : 0;
        int itemYear2 = item2.getDate() != null ? DateUtil.getYearNumber(item2.getDate()) : 0;
        return itemYear2 - itemYear;
      }
    };
  }

  public static Comparator<ExpandableListItem> compareByMonthAndDay() {
    // Sorts by month, then by day, both descending, with the year ignored, so 15 March of any year
    // precedes 2 March; BigDecimal.intValue returns the same int difference.
    return new Comparator<ExpandableListItem>() {
      @Override
      public int compare(ExpandableListItem item1, ExpandableListItem item2) {
        int itemMonth = item1.getDate() != null ? DateUtil.getMonthNumber(item1.getDate()) : 0;
        int itemMonth2 = item2.getDate() != null ? DateUtil.getMonthNumber(item2.getDate()) : 0;

        if (itemMonth == itemMonth2) {
          int itemDay = item1.getDate() != null ? DateUtil.getDayNumber(item1.getDate()) : 0;
          int itemDay2 = item2.getDate() != null ? DateUtil.getDayNumber(item2.getDate()) : 0;

          return new BigDecimal(itemDay2 - itemDay).intValue();
        } else {
          return new BigDecimal(itemMonth2 - itemMonth).intValue();
        }
      }
    };
  }

  public static Comparator<ExpandableListItem> compareByNumberOfMedias() {
    // Most media first, since item2's count is subtracted from item1's.
    return new Comparator<ExpandableListItem>() {
      @Override
      public int compare(ExpandableListItem item1, ExpandableListItem item2) {
        return item2.getNumberOfMedias() - item1.getNumberOfMedias();
      }
    };
  }

  public static Comparator<ExpandableListItem> compareBySuggestionCategoryCrescent() {
    // Ascending by suggestion category, lowest value first.
    return new Comparator<ExpandableListItem>() {
      @Override
      public int compare(ExpandableListItem item1, ExpandableListItem item2) {
        return item1.getSuggestionCategory() - item2.getSuggestionCategory();
      }
    };
  }

  /**
   * Newest month first by getDateToCompare, with ties broken by newest lastUpdate. Each item's two
   * stamps are worked out once and kept in maps for the life of this comparator, so a sort does
   * not reparse dates at every comparison. A reused instance keeps the old values even after an
   * item's dates change.
   */
  public static class CompareByDateAndLastUpdateExpandableItem implements Comparator<ExpandableListItem> {
    Map<ExpandableListItem, Long> dateMap = new HashMap<ExpandableListItem, Long>();
    Map<ExpandableListItem, Long> lastModifiedMap = new HashMap<ExpandableListItem, Long>();

    Long date(ExpandableListItem item) {
      if (dateMap.get(item) == null) {
        // The stamp is divided by 1000 before caching, as is the lastUpdate stamp below, so stamps
        // within the same block of 1000 compare equal.
        dateMap.put(item, DateUtil.getDateTimeStamp(item.getDateToCompare()) / 1000);
      }
      return dateMap.get(item);
    }

    Long lastModified(ExpandableListItem item) {
      if (lastModifiedMap.get(item) == null) {
        lastModifiedMap.put(item, DateUtil.getDateTimeStamp(item.getLastUpdate()) / 1000);
      }
      return lastModifiedMap.get(item);
    }

    @Override
    public int compare(ExpandableListItem c1, ExpandableListItem c2) {
      // c2 is placed before c1 to get descending order; both lastModified values are computed even
      // when val1 already decides the result.
      int val1 = date(c2).compareTo(date(c1));
      int val2 = lastModified(c2).compareTo(lastModified(c1));
      return val1 != 0 ? val1 : val2;
    }
  }

  /**
   * Sorts Book objects, not ExpandableListItem, newest lastUpdate first, caching each book's stamp
   * without dividing it.
   */
  public static class CompareByLastUpdate implements Comparator<Book> {
    Map<Book, Long> lastModifiedMap = new HashMap<Book, Long>();

    Long lastModified(Book book) {
      if (lastModifiedMap.get(book) == null) {
        lastModifiedMap.put(book, DateUtil.getDateTimeStamp(book.getLastUpdate()));
      }
      return lastModifiedMap.get(book);
    }

    @Override
    public int compare(Book c1, Book c2) {
      return lastModified(c2).compareTo(lastModified(c1));
    }
  }

  /**
   * Same newest-first lastUpdate order for ExpandableListItem, with a per-item cache and no
   * division by 1000.
   */
  public static class CompareByLastUpdateExpandableItem implements Comparator<ExpandableListItem> {
    Map<ExpandableListItem, Long> lastModifiedMap = new HashMap<ExpandableListItem, Long>();

    Long lastModified(ExpandableListItem book) {
      if (lastModifiedMap.get(book) == null) {
        lastModifiedMap.put(book, DateUtil.getDateTimeStamp(book.getLastUpdate()));
      }
      return lastModifiedMap.get(book);
    }

    @Override
    public int compare(ExpandableListItem c1, ExpandableListItem c2) {
      return lastModified(c2).compareTo(lastModified(c1));
    }
  }
}
