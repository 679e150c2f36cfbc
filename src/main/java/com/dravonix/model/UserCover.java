/*
 * Book cover chosen by the user, stored through its BookCover parent. saveUserCover replaces every
 * stored cover with the given one, findAll loads all rows into a list, and getUserCoversToPost
 * selects rows whose file_status equals the NeedToPost ordinal.
 */
package com.dravonix.model;

import com.dravonix.service.FileStatus;
import com.dravonix.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// cover for a book from the user
@SuppressWarnings("unused")
public class UserCover extends BookCover {

    public UserCover() {
    }

    public UserCover(String title, String subtitle, String creationDate, int fileId, String fileName, String path, String coverOrientation,
                     String s3FileName, boolean isSelected, String city, String country, String countryCode) {

        super(title, subtitle, creationDate, fileId, fileName, path, coverOrientation, isSelected, city, country, countryCode);
        // s3FileName is set here rather than passed to the BookCover constructor.
        this.s3FileName = s3FileName;
    }

    /*
        Save a userCover in the database after first deleting all stored user covers
     */
    public static void saveUserCover(UserCover userCover) {
        // A null cover is ignored and the stored covers remain.
        if (Util.isObjectNotNull(userCover)) {
            List<UserCover> userCovers = findAll();
            if (Util.isListFilled(userCovers)) {
                for (UserCover uc : userCovers) {
                    uc.delete();
                }
            }
            userCover.save();
        }
    }

    public static ArrayList<UserCover> findAll() {
        ArrayList<UserCover> userCoverList = new ArrayList<>();
        Iterator<UserCover> userCovers = UserCover.findAll(UserCover.class);
        while (userCovers.hasNext()) {
            userCoverList.add(userCovers.next());
        }
        return userCoverList;
    }

    public static List<UserCover> getUserCoversToPost() {
        // Matches on the enum ordinal stored as a number, so reordering FileStatus constants
        // changes which rows match.
        return find(UserCover.class, "file_status = ?", String.valueOf(FileStatus.NeedToPost.ordinal()));
    }
}
