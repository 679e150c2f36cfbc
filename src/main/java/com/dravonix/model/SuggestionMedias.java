/*
 * Sugar ORM row linking one Suggestion to one LocalMedia.
 */
package com.dravonix.model;

import com.orm.SugarRecord;

import java.util.ArrayList;

/*
    Model class storing all the medias for suggestions
 */
public class SuggestionMedias extends SugarRecord {

    Suggestion suggestion;
    LocalMedia localMedia;

    /**
     * Concatenates the suggestion's database id into the WHERE clause, so the suggestion should be
     * a saved record.
     */
    ArrayList<SuggestionMedias> getSuggestionMedias(Suggestion suggestion) {
        String id = String.valueOf(suggestion.getId());
        return (ArrayList<SuggestionMedias>) SuggestionMedias.find(SuggestionMedias.class, "suggestion = " + id);
    }
}
