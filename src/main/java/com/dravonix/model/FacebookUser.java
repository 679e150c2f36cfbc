/*
 * A Friend record with one extra Gson-exposed text field, data.
 */
package com.dravonix.model;

import com.google.gson.annotations.Expose;
import com.dravonix.util.Util;

public class FacebookUser extends Friend {

  @Expose
  String data;

  public String getData() {
    return Util.getString(data);
  }

}
