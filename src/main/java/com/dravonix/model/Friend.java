/*
 * A Sugar-persisted friend as received through Gson: user id, name, photo link, facebookId, book
 * count, last-modified text and a favourite flag. The flag is stored as an int, and isFavorite is
 * true only for 1, so 2 or -1 read as not favourite.
 */
package com.dravonix.model;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.dravonix.util.Util;

public class Friend extends SugarRecord {
  @Expose
  private String userId;
  @Expose
  private String name;
  @Expose
  private String photo;
  @Expose
  private String facebookId;
  @Expose
  private int books;
  @Expose
  private String lastModified;
  @Expose
  private int favorite;

  public String getPhoto() {
    return Util.getFullLinkNoScape(photo);
  }

  public int getFavorite() {
    return favorite;
  }

  public boolean isFavorite() {
    return favorite == 1;
  }

  public String getUserId() {
    return Util.getString(userId);
  }

  public String getName() {
    return Util.getString(name);
  }

  public String getLastModified() {
    return Util.getString(lastModified);
  }

  public int getBooks() {
    return books;
  }

  public void setFavorite(int favorite) {
    this.favorite = favorite;
  }
}
