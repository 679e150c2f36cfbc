/*
 * Holds a month and year as strings for a short month/year label.
 */
package com.dravonix.model;

import com.dravonix.util.Util;

public class BookDate {

    String month;
    String year;

    public BookDate() {
    }

    public BookDate(int monthIndex, int year) {
        this.month = String.format("%02d", monthIndex);
        this.year = String.valueOf(year);
    }

    public String getMonth() {
        return Util.getString(month);
    }

    public String getYear() {
        return Util.getString(year);
    }

    @Override
    public String toString() {
        if (year == null || year.isEmpty()) {
            return month + "/";
        }
        // Month 3 with year 2024 gives "03/24"; year 2005 gives "03/5", because the difference is
        // not padded; an empty year gives "03/".
        return month + "/" + String.valueOf(Integer.valueOf(year) - 2000);
    }
}
