/*
 * Copies the device's media library into stored LocalMedia records and reports progress to a
 * shared result receiver. onHandleIntent loads the library files, the stored media and the
 * suggestions, checking memory and playback before each load. It then inserts new records in
 * batches, tagged with date parts and geocoded city and country, and deletes records whose file
 * left the library. The lookups remove each entry they match from the shared lists and count
 * matches in mediasAdded, so the lists shrink as the run goes on. The suggestion methods share
 * four per-media flags that saveOrUpdateSuggestion resets.
 */
package com.dravonix.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;

import com.dravonix.activity.PlayerActivity;
import com.dravonix.activity.SnapApplication;
import com.dravonix.enums.BookSuggestionCategory;
import com.dravonix.enums.SuggestionsProcessStatus;
import com.dravonix.model.BucketFile;
import com.dravonix.model.LocalMedia;
import com.dravonix.model.Location;
import com.dravonix.model.Suggestion;
import com.dravonix.util.DateUtil;
import com.dravonix.util.SuggestionUtils;
import com.dravonix.util.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SuggestionsService extends IntentService
{

    /**
     * Bundle key under which every status update carries a SuggestionsProcessStatus ordinal.
     */
    public static final String SUGGESTIONS_STATUS_EXTRA = "book_extra";
    /**
     * Result code passed to the receiver with each status bundle.
     */
    public static final int STATUS_SUGGESTIONS_UPDATE = 2;

    public static final String TAG = SuggestionsService.class.getSimpleName();
    /**
     * Batch size for saveInTx, so new records are written in transactions of at most 50 rather
     * than one per file.
     */
    private static final int NUMBER_OF_MEDIAS_TO_SAVE_AT_ONCE = 50;

    /**
     * Set false after new media were saved and true at the end of every run that passes the first
     * memory and playback check.
     */
    public static boolean isLoadingDone;

    ArrayList<BucketFile> mBucketFiles = new ArrayList<>();
    ArrayList<LocalMedia> mLocalMedias = new ArrayList<>();
    ArrayList<LocalMedia> mLocalMediasToBeSaved = new ArrayList<>();
    ArrayList<Suggestion> mSuggestions = new ArrayList<>();
    /**
     * Counts both newly created records and stored records matched by getLocalMediaByFileId, which
     * removes them from mLocalMedias; the sum with mLocalMedias.size() is what
     * isThereFilesToDelete compares against the library size.
     */
    int mediasAdded = 0;

    /**
     * One flag per suggestion kind, set once that kind has been matched or created for the current
     * media, so each kind is changed at most once per call to saveOrUpdateSuggestion.
     */
    boolean yearMonthSuggestionCreatedOrUpdated = false;
    boolean yearSuggestionCreatedOrUpdated = false;
    boolean countrySuggestionCreatedOrUpdated = false;
    boolean citySuggestionCreatedOrUpdated = false;


    public SuggestionsService()
    {
        // The name is handed to IntentService, which uses it for its worker thread.
        super(SuggestionsService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {

        Log.d(TAG, "Service Started!");

        // The whole run is skipped under low memory or while the player is playing, and the same
        // check repeats before each load so a run started in a good state stops if playback begins
        // midway.
        if (Util.isNotAtLowMemory((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)) && PlayerActivity.isNotPlaying)
        {

            if (!Util.isNotAtLowMemory((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)) || !PlayerActivity.isNotPlaying)
                return;
            mBucketFiles = getMedias();

            if (!Util.isNotAtLowMemory((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)) || !PlayerActivity.isNotPlaying)
                return;
            mLocalMedias = LocalMedia.getLocalMedias();

            if (!Util.isNotAtLowMemory((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)) || !PlayerActivity.isNotPlaying)
                return;
            mSuggestions = Suggestion.getSuggestions();

            // The status sent here is WORKING or DONE, and JUST_FINALIZED always follows at the
            // end, so a listener sees two updates per run.
            if (isThereNewMedias())
            {

                sendCompleteProccessStatus(SuggestionsProcessStatus.WORKING.ordinal());

                saveLocalMedias();

                isLoadingDone = false;
            } else
            {
                sendCompleteProccessStatus(SuggestionsProcessStatus.DONE.ordinal());

                isLoadingDone = true;
            }

            // Runs after saveLocalMedias because the delete test relies on mediasAdded and on the
            // list entries that saving removed.
            if (isThereFilesToDelete())
            {
                deleteLocalMedias();
            }

            isLoadingDone = true;
            sendCompleteProccessStatus(SuggestionsProcessStatus.JUST_FINALIZED.ordinal());
        }
    }

    private void sendCompleteProccessStatus(int extra)
    {
        Bundle bundle = new Bundle();
        // The status arrives as an ordinal int, so receivers must map it back through
        // SuggestionsProcessStatus.values().
        bundle.putInt(SUGGESTIONS_STATUS_EXTRA, extra);

        // Update UI accordingly
        if (Util.isObjectNotNull(SnapApplication.mReceiver) && Util.isObjectNotNull(SnapApplication.mReceiver.getReceiver()))
        {
            // When no receiver is registered the status is dropped without error.
            SnapApplication.mReceiver.send(STATUS_SUGGESTIONS_UPDATE, bundle);
        }
    }

    void deleteLocalMedias()
    {
        // Removing through the iterator, not the list, keeps the loop valid while records are
        // dropped.
        Iterator<LocalMedia> iterator = mLocalMedias.iterator();

        BucketFile bucketFile;
        if (Util.isObjectNotNull(iterator))
        {
            while (iterator.hasNext()) //Dont throw ConcurrentModificationException
            {
                LocalMedia localMedia = iterator.next();

                // getBucketByFileId removes the matched library file, so each library file can
                // match only one stored record.
                bucketFile = getBucketByFileId(localMedia.getFileId());

                if (!Util.isObjectNotNull(bucketFile))
                {
                    iterator.remove();
                    // The record is removed from the list before it is deleted from storage, so
                    // the in-memory list stays in step with the store.
                    localMedia.delete();
                }
            }
        }
    }

    boolean mediaIsNotOnTheLibrary(BucketFile bucketFile)
    {
        for (BucketFile currentBucketFile : mBucketFiles)
        {
            // Returns true for an empty library, as no file can match.
            if (currentBucketFile.getFileId() == bucketFile.getFileId())
                return false;
        }

        return true;
    }

    boolean isThereFilesToDelete()
    {
        // Example: 10 library files, 8 stored records all matched and 2 new ones saved leave
        // mLocalMedias empty and mediasAdded at 10, so 0 + 10 > 10 is false and nothing is
        // deleted; a record with no library file raises the left side above the right.
        return mLocalMedias.size() + mediasAdded > mBucketFiles.size();
    }

    boolean isThereNewMedias()
    {
        long lastMediaAdded = 0;
        long lastMediaOnGallery = 0;

        if (Util.isListFilled(mLocalMedias) && Util.isListFilled(mBucketFiles))
        {
            // Only the library list is sorted here; the stored list is used in the order
            // LocalMedia.getLocalMedias returned it.
            Collections.sort(mBucketFiles, new BucketFile.CompareByDate());
            // A missing or invalid date string falls back to parsing "0", so the comparison below
            // treats that entry as the oldest possible.
            lastMediaOnGallery = Util.itemExists(mBucketFiles, 0) ? Long.parseLong(Util.isStringValid(mBucketFiles.get(0).getStringDate()) ? mBucketFiles.get(0).getStringDate() : (long) 0 + "") : 0;
            lastMediaAdded = Util.itemExists(mLocalMedias, 0) ? Long.parseLong(Util.isStringValid(mLocalMedias.get(0).getStringDate()) ? mLocalMedias.get(0).getStringDate() : (long) 0 + "") : 0;

            //If there is a media on the library not saved then newLibraryMedia is true
            boolean newLibraryMedia = !(lastMediaOnGallery < lastMediaAdded ||

                    (Util.itemExists(mBucketFiles, 0) && Util.itemExists(mLocalMedias, 0)
                            && mBucketFiles.get(0).getFileId() == mLocalMedias.get(0).getFileId()));

            return newLibraryMedia;

        } else if (Util.isListFilled(mBucketFiles))
        {
            return true;
        } else
        {
            return false;
        }
    }

    void saveLocalMedias()
    {

        Iterator<BucketFile> iterator = mBucketFiles.iterator();

        // Both lists are put in file-id order so that a run of new files is met before the first
        // stored one.
        Collections.sort(mLocalMedias, new BucketFile.CompareByFileId());
        Collections.sort(mBucketFiles, new BucketFile.CompareByFileId());

        for (BucketFile bucketFile : mBucketFiles)
        {

            // isNewMedia has side effects: a match is removed from mLocalMedias and counted in
            // mediasAdded.
            if (isNewMedia(bucketFile))
            {
                LocalMedia localMedia = new LocalMedia(bucketFile.getName(), bucketFile.getFileId(), bucketFile.getFileType(),
                        bucketFile.getData(), bucketFile.getSize(), bucketFile.getStringDate(), bucketFile
                        .getDuration(),
                        bucketFile
                                .getLatitude
                                        (), bucketFile.getLongitude(), bucketFile.getOrientation(), bucketFile.getWidth()
                        , bucketFile
                        .getHeight());

                Date date = localMedia.getDate();
                Location location = null;

                // Geocoding runs only when both coordinates parse as doubles; otherwise city and
                // country stay unset.
                if (Util.isStringValidDouble(localMedia.getLatitude()) && Util.isStringValidDouble(localMedia.getLongitude
                        ()))
                    location = getMediaLocation(localMedia.getLatitude(), localMedia.getLongitude());

                // A record without a parsable date keeps empty day, month and year fields.
                if (Util.isObjectNotNull(date))
                {
                    localMedia.setDay(DateUtil.getDayOfMonth(date));
                    localMedia.setMonth(DateUtil.getMonth(date));
                    localMedia.setYear(DateUtil.getYear(date));
                }

                if (Util.isObjectNotNull(location))
                {
                    localMedia.setCity(location.getCity());
                    localMedia.setCountry(location.getCountry());
                }

                mediasAdded++;
                mLocalMediasToBeSaved.add(localMedia);

                // Once 50 records are queued they are written in one transaction and the queue is
                // cleared, so memory use stays bounded for large libraries.
                if (Util.isListFilled(mLocalMediasToBeSaved) && mLocalMediasToBeSaved.size() >=
                        NUMBER_OF_MEDIAS_TO_SAVE_AT_ONCE)
                {
                    LocalMedia.saveInTx(mLocalMediasToBeSaved);
                    mLocalMediasToBeSaved.clear();
                }
            } else
            {
                // The first file already stored ends the scan: queued records are flushed and the
                // method returns, so later files in id order are not examined.
                if (Util.isListFilled(mLocalMediasToBeSaved))
                {
                    LocalMedia.saveInTx(mLocalMediasToBeSaved);
                    mLocalMediasToBeSaved.clear();
                }

                return;
            }
        }

        // Flushes the final partial batch when the loop ends without meeting a stored file.
        if (Util.isListFilled(mLocalMediasToBeSaved))
        {
            LocalMedia.saveInTx(mLocalMediasToBeSaved);
            mLocalMediasToBeSaved.clear();
        }
    }

    private Location getMediaLocation(String latitude, String longitude)
    {
        // The address names come back in the device's default locale.
        Geocoder geocoder = new Geocoder(SuggestionsService.this, Locale.getDefault());
        List<Address> addresses = null;
        try
        {
            // Asks for one result; any exception, including a network or parse failure, leaves
            // addresses null so the method returns null.
            addresses = geocoder.getFromLocation(new BigDecimal(latitude)
                    .doubleValue(), new BigDecimal(longitude).doubleValue(), 1);

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        if (Util.isListFilled(addresses))
            return new Location(addresses.get(0).getLocality(), addresses.get(0).getCountryName(), new BigDecimal(latitude)
                    .doubleValue(), new BigDecimal(longitude).doubleValue());

        return null;
    }

    /**
     * Resets the flags, then offers the media to each existing suggestion, returning early once
     * all four kinds are matched; kinds still unmatched are then created with a count of one.
     */
    private void saveOrUpdateSuggestion(String day, String month, String year, String city, String country, int fileId, String orientation, boolean isAdded)
    {
        yearMonthSuggestionCreatedOrUpdated = false;
        yearSuggestionCreatedOrUpdated = false;
        countrySuggestionCreatedOrUpdated = false;
        citySuggestionCreatedOrUpdated = false;

        for (Suggestion suggestion : mSuggestions)
        {
            updateDateSuggestions(suggestion, day, month, year, fileId, orientation, isAdded);

            updateLocationSuggestions(suggestion, city, year, month, day, country, fileId, orientation, isAdded);

            if (isAllSuggestionsCreated())
                return;
        }

        createDateSuggestions(day, month, year, fileId, orientation);

        createLocationSuggestions(day, month, year, fileId, orientation, city, country);
    }

    private void createDateSuggestions(String day, String month, String year, int fileId, String orientation)
    {
        // No date suggestion is made without a year; the month-year one also needs a month.
        if (Util.isStringValid(year))
        {
            Suggestion suggestion;

            if (!yearMonthSuggestionCreatedOrUpdated && Util.isStringValid(month))
            {
                suggestion = new Suggestion(SuggestionUtils.getMonthYearSuggestionName(year, month), BookSuggestionCategory.MonthYear
                        .ordinal(), false, "", "", "", day, month, year, 1L, fileId, orientation);
                mSuggestions.add(suggestion);
                suggestion.save();

            }
            if (!yearSuggestionCreatedOrUpdated)
            {
                suggestion = new Suggestion(year, BookSuggestionCategory.Year.ordinal(), false, "", "", "", day, month, year,
                        1L, fileId, orientation);
                mSuggestions.add(suggestion);
                suggestion.save();
            }
        }
    }

    private void createLocationSuggestions(String day, String month, String year, int fileId, String orientation, String city, String country)
    {
        Suggestion suggestion;

        // City and country suggestions are created independently, each only when its own string is
        // valid.
        if (!countrySuggestionCreatedOrUpdated && Util.isStringValid(country))
        {
            suggestion = new Suggestion(country, BookSuggestionCategory.Country.ordinal(), false, "", city, country, day,
                    month, year, 1L, fileId, orientation);
            mSuggestions.add(suggestion);
            suggestion.save();
        }

        if (!citySuggestionCreatedOrUpdated && Util.isStringValid(city))
        {
            suggestion = new Suggestion(city, BookSuggestionCategory.City.ordinal(), false, "", city, country, day, month,
                    year, 1L, fileId, orientation);
            mSuggestions.add(suggestion);
            suggestion.save();
        }
    }

    private void updateLocationSuggestions(Suggestion suggestion, String city, String year, String month, String day, String country, int fileId, String orientation, boolean isAdded)
    {
        updateCitySuggestions(suggestion, city, year, month, day, fileId, orientation, isAdded);

        updateCountrySuggestions(suggestion, country, year, fileId, orientation, isAdded);
    }

    private void updateDateSuggestions(Suggestion suggestion, String day, String month, String year, int fileId, String orientation, boolean isAdded)
    {
        boolean saveSuggestion = false;

        // Match is by exact name "month year", so it depends on that format agreeing with
        // SuggestionUtils.getMonthYearSuggestionName.
        if (!yearMonthSuggestionCreatedOrUpdated && suggestion.getSuggestionName().equals(month + " " + year))
        {
            // Adds one for an added media and subtracts one for a removed one.
            suggestion.setNumberOfMedias(suggestion.getNumberOfMedias() + (isAdded ? 1 : -1));

            if (isAdded)
            {
                suggestion.setFileId(fileId);
                suggestion.setCoverOrientation(orientation);
            } else if (suggestion.getFileId() == fileId)
            {
                // When the removed media was the cover, a replacement cover is chosen; other
                // removals leave the cover as is.
                suggestion = setPreviousMediaAsSuggestionCover(suggestion);
            }

            yearMonthSuggestionCreatedOrUpdated = true;

            saveSuggestion = true;
        }

        if (!yearSuggestionCreatedOrUpdated && suggestion.getSuggestionName().equals(year))
        {
            suggestion.setNumberOfMedias(suggestion.getNumberOfMedias() + (isAdded ? 1 : -1));

            if (isAdded)
            {
                suggestion.setFileId(fileId);
                suggestion.setCoverOrientation(orientation);
            } else if (suggestion.getFileId() == fileId)
            {
                suggestion = setPreviousMediaAsSuggestionCover(suggestion);
            }

            yearSuggestionCreatedOrUpdated = true;

            saveSuggestion = true;
        }

        if (saveSuggestion)
        {
            suggestion.save();
        }

        // Runs for every suggestion visited, matched or not, so any non-Album suggestion with a
        // count of zero or less is deleted here; Album suggestions are never deleted by this step.
        if (suggestion.getSuggestionCategory() != BookSuggestionCategory.Album.ordinal())
        {
            if (suggestion.getNumberOfMedias() > 0)
                suggestion.save();
            else
                suggestion.delete();
        }
    }

    private Suggestion setPreviousMediaAsSuggestionCover(Suggestion suggestion)
    {
        if (Util.isObjectNotNull(suggestion))
        {
            LocalMedia localMedia = Util.getCoverLocalMedia(suggestion);

            if (Util.isObjectNotNull(localMedia))
            {
                suggestion.setFileId(localMedia.getFileId());
                suggestion.setCoverOrientation(localMedia.getOrientation());
            } else
            {
                // With no replacement cover found, the file id is set to 0 and the orientation is
                // left unchanged.
                suggestion.setFileId(0);
            }
        }

        return suggestion;
    }

    private boolean isAllSuggestionsCreated()
    {
        // True only after all four kinds were matched, which lets saveOrUpdateSuggestion stop
        // walking the list.
        return yearMonthSuggestionCreatedOrUpdated && yearSuggestionCreatedOrUpdated && citySuggestionCreatedOrUpdated &&
                countrySuggestionCreatedOrUpdated;
    }

    private void updateCitySuggestions(Suggestion suggestion, String city, String year, String month, String day, int
            fileId, String orientation, boolean isAdded)
    {
        // With no valid city, this method neither changes nor saves or deletes the suggestion.
        if (Util.isStringValid(city))
        {
            boolean saveSuggestion = false;

            if (!citySuggestionCreatedOrUpdated && suggestion.getSuggestionName().equals(city))
            {
                suggestion.setNumberOfMedias(suggestion.getNumberOfMedias() + (isAdded ? 1 : -1));

                if (isAdded)
                {
                    suggestion.setFileId(fileId);
                    suggestion.setCoverOrientation(orientation);
                } else if (suggestion.getFileId() == fileId)
                {
                    suggestion = setPreviousMediaAsSuggestionCover(suggestion);
                }

                saveSuggestion = true;

                citySuggestionCreatedOrUpdated = true;
            }

            if (saveSuggestion)
            {
                suggestion.save();
            }

            if (suggestion.getSuggestionCategory() != BookSuggestionCategory.Album.ordinal())
            {
                if (suggestion.getNumberOfMedias() > 0)
                    suggestion.save();
                else
                    suggestion.delete();
            }
        }
    }

    private void updateCountrySuggestions(Suggestion suggestion, String country, String year, int fileId, String
            orientation, boolean isAdded)
    {
        if (Util.isStringValid(country))
        {
            // Unlike the city and date updates there is no separate save flag; the save or delete
            // below stores the change.
            if (!countrySuggestionCreatedOrUpdated && suggestion.getSuggestionName().equals(country))
            {
                suggestion.setNumberOfMedias(suggestion.getNumberOfMedias() + (isAdded ? 1 : -1));

                countrySuggestionCreatedOrUpdated = true;

                if (isAdded)
                {
                    suggestion.setFileId(fileId);
                    suggestion.setCoverOrientation(orientation);
                } else if (suggestion.getFileId() == fileId)
                {
                    suggestion = setPreviousMediaAsSuggestionCover(suggestion);
                }
            }

            if (suggestion.getSuggestionCategory() != BookSuggestionCategory.Album.ordinal())
            {

                if (suggestion.getNumberOfMedias() > 0)
                    suggestion.save();
                else
                    suggestion.delete();
            }
        }
    }

    private boolean isNewMedia(BucketFile media)
    {
        // Calls getLocalMediaByFileId, so a media found to be stored is removed from mLocalMedias
        // and counted.
        return !Util.isObjectNotNull(getLocalMediaByFileId(media.getFileId()));
    }


    ArrayList<BucketFile> getMedias()
    {

        // Loads every library file through the content resolver into a new list, which replaces
        // mBucketFiles.
        ArrayList<BucketFile> mediasList = Util.getAllMediaFiles(SuggestionsService.this.getContentResolver(), "extra_medias");

        return mediasList;
    }

    private void updateSuggestionsAfterDelete(LocalMedia localMedia)
    {
    }

    private LocalMedia getLocalMediaByFileId(long fileId)
    {
        if (Util.isListFilled(mLocalMedias))
        {
            Iterator<LocalMedia> iterator = mLocalMedias.iterator();

            while (iterator.hasNext())
            {
                LocalMedia localMedia = iterator.next();
                // Ids are compared through their string forms, so an int id and a long id with the
                // same value match.
                if (String.valueOf(localMedia.getFileId()).equals(String.valueOf(fileId)))
                {
                    // Removes the first match and counts it in mediasAdded, so a later search for
                    // the same id returns null.
                    iterator.remove();
                    mediasAdded++;
                    return localMedia;
                }
            }
        }

        return null;
    }

    private BucketFile getBucketByFileId(long fileId)
    {
        if (Util.isListFilled(mBucketFiles))
        {
            Iterator<BucketFile> iterator = mBucketFiles.iterator();

            while (iterator.hasNext())
            {
                BucketFile bucketFile = iterator.next();
                // The first match is removed from mBucketFiles so no second stored record can
                // claim it; an empty list returns null.
                if (String.valueOf(bucketFile.getFileId()).equals(String.valueOf(fileId)))
                {
                    iterator.remove();
                    return bucketFile;
                }
            }
        }

        return null;
    }
}
