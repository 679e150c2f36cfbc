/*
 * Describes one chapter as an index, a media type, a position in the media and a tag. Instances
 * are Serializable, and compareByPosition orders them by mediaPosition.
 */
package com.dravonix.model;

import java.io.Serializable;
import java.util.Comparator;

public class Chapter implements Serializable {

    int index;
    // Media type of this chapter; 2 means video
    int type;

    int mediaPosition;
    String tag;

    public Chapter(int index, int type, int mediaPosition, String tag) {
        this.index = index;
        this.type = type;
        this.mediaPosition = mediaPosition;

        this.tag = tag;
    }

    public boolean isVideo() {
        return type == 2;
    }

    public String getTag() {
        return tag;
    }

    public int getIndex() {
        return index;
    }

    public int getMediaPosition() {
        return mediaPosition;
    }

    /**
     * Sorts ascending by mediaPosition: positions 10 and 25 give 10 - 25 = -15, so the chapter at
     * 10 comes first.
     */
    public static Comparator<Chapter> compareByPosition() {
        return new Comparator<Chapter>() {
            @Override
            public int compare(Chapter chapter1, Chapter chapter2) {
                return chapter1.getMediaPosition() - chapter2.getMediaPosition();
            }
        };
    }
}
