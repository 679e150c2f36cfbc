package com.dravonix.model;

import com.orm.SugarRecord;
import com.dravonix.util.Util;

import java.util.List;

// specific timestamp for a user
public class UserTimestamp extends SugarRecord {
    long userId;
    String timestamp;

    public UserTimestamp() {
    }

    public UserTimestamp(long userId, String timestamp) {
        this.userId = userId;
        this.timestamp = timestamp;

    }

    public long getUserId() {
        return userId;
    }

    public String getTimestamp() {
        return Util.getString(timestamp);
    }

    /*
        Save a userTimestamp in the database, deleting the other records of the same user
     */
    public static void saveUserTimestamp(UserTimestamp userTimestamp) {
        if (Util.isObjectNotNull(userTimestamp)) {
          long userId = userTimestamp.getUserId();
            // userId is a long, so concatenating it into the clause yields a plain number.
            List<UserTimestamp> userTimestamps = find(UserTimestamp.class, "user_id = " + userId);
            if (Util.isListFilled(userTimestamps)) {
                for (UserTimestamp ut : userTimestamps) {
                    ut.delete();
                }
            }
            userTimestamp.setId(null); // resetting the id so it is saved as a new record
            userTimestamp.save();
        }
    }

    /**
     * Takes the id as a string. Returns the first match, or null when the id fails
     * Util.isStringValid or no row exists.
     */
    public static UserTimestamp getUserTimestampByUserId(String userId) {
        if (Util.isStringValid(userId)) {
            List<UserTimestamp> userTimestamp = find(UserTimestamp.class, "user_id = ?", userId);
            return Util.isListFilled(userTimestamp) ? userTimestamp.get(0) : null;
        }
        return null;
    }
}
