/*
 * Persists album suggestions through Sugar ORM: each row stores a name, an integer category, a
 * used flag, a creation date, a city and country, separate day, month and year strings, a media
 * count, a file id and a cover orientation. Static finders read the table in three ways: every
 * row, only rows not yet used, or the first row with a given name. The setters change fields in
 * memory only and nothing here calls save, so callers must persist changes themselves.
 */
package com.dravonix.model;

import com.orm.SugarRecord;
import com.dravonix.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Suggestion extends SugarRecord {

    String suggestionName;
    int suggestionCategory;
    boolean suggestionAlreadyUsed;
    String creationDate;
    String city;
    String country;
    /**
     * Date parts are kept as separate strings next to creationDate, and each can be replaced on
     * its own through its setter.
     */
    String day;
    String month;
    String year;
    long numberOfMedias;
    int fileId;
    String coverOrientation;

    public Suggestion() { } // empty constructor required (Sugar ORM)

    public Suggestion(String suggestionName, int suggestionCategory, boolean suggestionAlreadyUsed, String creationDate, String city, String country, String day, String month, String year, long numberOfMedias, int fileId, String coverOrientation) {
        this.suggestionName = suggestionName;
        this.suggestionCategory = suggestionCategory;
        this.suggestionAlreadyUsed = suggestionAlreadyUsed;
        this.creationDate = creationDate;
        this.city = city;
        this.country = country;
        this.day = day;
        this.month = month;
        this.year = year;
        this.numberOfMedias = numberOfMedias;
        this.fileId = fileId;
        this.coverOrientation = coverOrientation;
    }

    /**
     * Drains Sugar's iterator into a new list that callers can index and resize; an empty table
     * gives an empty list.
     */
    public static ArrayList<Suggestion> findAll() {
        ArrayList<Suggestion> all = new ArrayList<>();
        Iterator<Suggestion> suggestion = Suggestion.findAll(Suggestion.class);
        while (suggestion.hasNext()) {
            all.add(suggestion.next());
        }
        return all;
    }

    public static ArrayList<Suggestion> findAllSuggestionAvailable() {
        // Raw SQL WHERE clause on the suggestion_already_used column, the snake_case name Sugar
        // gives the suggestionAlreadyUsed field; the result is cast to ArrayList to match the
        // return type.
        return (ArrayList<Suggestion>) find(Suggestion.class, "NOT(suggestion_already_used)");
    }

    /*
        Return users suggestions still available
     */
    public static ArrayList<Suggestion> getSuggestionsAvailable() {
        return findAllSuggestionAvailable();
    }

    /*
        Return users suggestions
     */
    public static ArrayList<Suggestion> getSuggestions() { return findAll(); }

    public void setNumberOfMedias(long numberOfMedias) {
        this.numberOfMedias = numberOfMedias;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public long getNumberOfMedias() {
        return numberOfMedias;
    }

    public String getSuggestionName() {
        return Util.getString(suggestionName);
    }

    public int getSuggestionCategory() {
        return suggestionCategory;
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

    public String getYear() {
        return Util.getString(year);
    }

    public int getFileId() {
        return fileId;
    }

    public String getCoverOrientation() {
        return Util.getString(coverOrientation);
    }

    public void setCoverOrientation(String coverOrientation) {
        this.coverOrientation = coverOrientation;
    }

    public String getCity() {
        return Util.getString(city);
    }

    public String getCountry() {
        return Util.getString(country);
    }

    public void setSuggestionAlreadyUsed(boolean suggestionAlreadyUsed) { this.suggestionAlreadyUsed = suggestionAlreadyUsed; }

    public boolean isSuggestionAlreadyUsed() {
        return suggestionAlreadyUsed;
    }

    /**
     * Returns null both when Util.isStringValid rejects the name and when no row matches; the name
     * is bound as a query argument, and if several rows share the name only the first returned one
     * is used.
     */
    public static Suggestion getSuggestionByName(String name) {
       if (Util.isStringValid(name)) {
           List<Suggestion> suggestion = find(Suggestion.class, "suggestion_name = ?",  name);
           if (Util.itemExists(suggestion, 0)) {
               return suggestion.get(0);
           } else{
               return null;
           }
       }
        return null;
    }
}
