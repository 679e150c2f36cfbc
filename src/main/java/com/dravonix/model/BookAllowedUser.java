/*
 * Holds a user's id and name, both exposed to Gson.
 */
package com.dravonix.model;

import com.google.gson.annotations.Expose;

public class BookAllowedUser {
    @Expose
    String id;
    @Expose
    String name;
}
