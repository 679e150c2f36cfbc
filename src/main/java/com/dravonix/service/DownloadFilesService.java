/*
 * Downloads a book's files from an S3 bucket one at a time, taking pending book covers first, then
 * audio, then media, and picking media by priority and by the book now playing. A static slot,
 * currentDownloadingFile, holds the key of the item being fetched and is shared by every instance
 * of the service. startDownloading claims the slot and works out the local destination;
 * downloadFile then starts a transfer or reuses a local copy, and setTransferObserver attaches the
 * listener. On completion, onDownloadCompleted updates the book and file records on a worker
 * thread, and downloadFinished empties the slot and calls startDownloading again, so each finished
 * file starts the next one. Each completion also sends the receiver held by SnapApplication a
 * status code and the book id.
 */
package com.dravonix.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.dravonix.R;
import com.dravonix.activity.DialogActivity;
import com.dravonix.activity.PlayerActivity;
import com.dravonix.activity.SnapActivity;
import com.dravonix.activity.SnapApplication;
import com.dravonix.enums.DownloadPriority;
import com.dravonix.enums.PlayOptions;
import com.dravonix.model.Audio;
import com.dravonix.model.BaseFile;
import com.dravonix.model.Book;
import com.dravonix.model.BookCover;
import com.dravonix.model.Media;
import com.dravonix.util.Blur;
import com.dravonix.util.Constants;
import com.dravonix.util.S3_Util;
import com.dravonix.util.Util;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An IntentService, so onHandleIntent runs on one worker thread and queued intents run in turn.
 * Transfer callbacks and the completion executor can still re-enter startDownloading from other
 * threads, so the static slot is the only guard against parallel downloads.
 */
public class DownloadFilesService extends IntentService {

    public static final String TAG = "DownloadFilesService";

    /**
     * Bundle key for the book id sent with STATUS_NEW_MEDIA_DOWNLOADED through
     * SnapApplication.mReceiver.
     */
    public static final String BOOK_ID_EXTRA = "book_id_extra";
    /**
     * Result code passed to the receiver's send each time a completion is reported.
     */
    public static final int STATUS_NEW_MEDIA_DOWNLOADED = 1;

    /**
     * Local destination. startDownloading sets it before each call to downloadFile, which
     * downloads into it. onDownloadCompleted reads it for a cover's path, so it holds whatever
     * path the most recent selection computed.
     */
    File file = null;
    /**
     * An empty string means no download holds the slot. Otherwise it holds a cover's file name
     * plus "cover", an audio's file name, or a media id string.
     */
    static String currentDownloadingFile = "";
    /**
     * One-shot flag set by onError when the key is missing or access is denied. The next media
     * passed to downloadFile requests the name without the "low_" prefix and clears the flag.
     */
    static boolean getHighResolutionFile;
    /**
     * "-1" means no book is playing. Any other value makes media of that book download first and
     * lets completions refresh the player list.
     */
    public static String playingBookId = "-1";
    /**
     * Fetched again on every intent, before startDownloading runs, because every resume and
     * download call uses it.
     */
    TransferUtility transferUtility;

    public DownloadFilesService() {
        // The name passed to IntentService is used for its worker thread.
        super(DownloadFilesService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Service Started!");
        Log.d(TAG, "Handler, Currently downloading: " + currentDownloadingFile);
        // Must be set before startDownloading, whose resume branches check it and whose
        // downloadFile path calls download on it.
        transferUtility = S3_Util.getTransferUtility(this);
        SnapActivity.startCheckAppDataSizeService(this);
        startDownloading();
    }

    /**
     * Empties the slot first, so a later intent can pick the same item once space is freed. The
     * alert goes through a main-looper Handler 5000 ms later, and only when Util allows it.
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context, not
     * an activity.
     */
    private void showStorageError() {
        Log.d(TAG, "Not enough space to complete download");
        cleanCurrentDownloadingFileName("Storage Error");
        if(Util.shouldShowStorageErrorAlert()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(DownloadFilesService.this, DialogActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(DialogActivity.MESSAGE_EXTRA, getString(R.string.storage_error_message));
                    intent.putExtra(DialogActivity.TITLE_EXTRA, getString(R.string.storage_error_title));
                    startActivity(intent);
                }
            }, 5000);
        }
    }

    /**
     * Picks at most one item per call and does nothing while PlayerActivity.isListingMedias is
     * set. Covers win over audio, and audio wins over media; each category is examined only when
     * the ones before it have nothing pending.
     */
    void startDownloading(){
        if(!PlayerActivity.isListingMedias) {

            List<BookCover> bookCovers = BookCover.getBookCoversToDownload();
            Log.d(TAG, "Start, Currently downloading: " + currentDownloadingFile);

            //Force only one book cover download at same time;
            if (bookCovers != null && bookCovers.size() > 0) {
                BookCover bookCover = bookCovers.get(0);

                // The second test alone requires an empty slot, so a new cover starts only when
                // nothing else is downloading. The "cover" suffix keeps a cover's key apart from
                // an audio item with the same file name.
                if (!currentDownloadingFile.equals(bookCover.getFileName() + "cover") && currentDownloadingFile.equals("")) {
                    currentDownloadingFile = bookCover.getFileName() + "cover";

                    // A cover with no usable file name is completed at once without a transfer, so
                    // it is marked synchronized and the chain moves on.
                    if (!Util.isStringValid(bookCover.getFileName())) {
                        onDownloadCompleted(bookCover, null);
                        return;
                    }

                    // A stored transfer id of 0 or more means a transfer was already created for
                    // this cover, so it is resumed rather than downloaded again; -1 is the reset
                    // value written on errors and completions.
                    if (bookCover.getDownloadTransferId() >= 0 && Util.isObjectNotNull(transferUtility)) {
                        setTransferObserver(bookCover, null, transferUtility.resume(bookCover.getDownloadTransferId()));
                    } else {
                        String origFilename = bookCover.getFileName();
                        if(Util.isStringValid(origFilename)) {
                            // Drops the five characters before the last slash and puts ".photo/"
                            // in their place. For example, "books/12345/cover.jpg" has its last
                            // slash at 11, so the cut is at 6, giving "books/.photo/cover.jpg"
                            // under the app files directory.
                            int s3SlashCharIndex = origFilename.lastIndexOf("/");
                            int replaceFolderNameStringIndex = s3SlashCharIndex - 5;

                            // Requires a slash at index 6 or later. With no slash, lastIndexOf
                            // gives -1 and the index -6, so the plain "/.photo/" folder path is
                            // used.
                            if (replaceFolderNameStringIndex > 0 && origFilename.length() >= replaceFolderNameStringIndex) {
                                String withoutBookIdString = origFilename.substring(0, replaceFolderNameStringIndex);
                                String AWSBookCoverFilename = null;
                                if (origFilename.length() >= s3SlashCharIndex + 1) {
                                    AWSBookCoverFilename = withoutBookIdString + ".photo/" + origFilename.substring(s3SlashCharIndex + 1);
                                    file = new File(getFilesDir().getAbsolutePath() + "/" + AWSBookCoverFilename);
                                } else {
                                    file = new File(getFilesDir().getAbsolutePath() + "/.photo/");
                                }
                            } else {
                                file = new File(getFilesDir().getAbsolutePath() + "/.photo/");
                            }
                        } else {
                            file = new File(getFilesDir().getAbsolutePath() + "/.photo/");
                        }

                        // Space is checked before a transfer is created. On shortage,
                        // showStorageError empties the slot that was just claimed.
                        if(Util.isThereAvailableSpaceToDownloadImage(this)) {
                            downloadFile(bookCover, 0.0, null);
                        } else {
                            showStorageError();
                        }
                    }
                } else {
                    // The slot is taken, so this only rebinds a listener if this cover already has
                    // a transfer, so its completion is still reported. A cover holding the slot is
                    // in flight and its listener, kept by the transfer utility, reports it.
                    if (!currentDownloadingFile.equals(bookCover.getFileName() + "cover") && bookCover.getDownloadTransferId() >= 0 && Util.isObjectNotNull(transferUtility)) {
                        setTransferObserver(bookCover, null, transferUtility.resume(bookCover.getDownloadTransferId()));
                    }
                }
            } else {
                Log.d(TAG, "No covers");

                //Force only one audio download at same time;
                List<Audio> audios = Audio.getAudiosToDownload();
                if (audios != null && audios.size() > 0) {
                    Audio audio = audios.get(0);

                    // Same single-slot claim as for covers, keyed by the audio's file name.
                    if (!currentDownloadingFile.equals(audio.getFileName()) && currentDownloadingFile.equals("")) {
                        currentDownloadingFile = audio.getFileName();
                        if (audio.getDownloadTransferId() >= 0 && Util.isObjectNotNull(transferUtility)) {
                            setTransferObserver(audio, null, transferUtility.resume(audio.getDownloadTransferId()));
                        } else {
                            // Unlike covers, the audio path is derived from the S3 file name, with
                            // ".audio/" in place of the five characters before the last slash.
                            String origFilename = audio.getS3FileName();
                            if (Util.isStringValid(origFilename)) {
                                int s3SlashCharIndex = origFilename.lastIndexOf("/");
                                int replaceFolderNameStringIndex = s3SlashCharIndex - 5;

                                if (replaceFolderNameStringIndex > 0 && origFilename.length() >= replaceFolderNameStringIndex) {
                                    String withoutBookIdString = origFilename.substring(0, replaceFolderNameStringIndex);
                                    String AWSAudioFilename = null;
                                    if (origFilename.length() >= s3SlashCharIndex + 1) {
                                        AWSAudioFilename = withoutBookIdString + ".audio/" + origFilename.substring(s3SlashCharIndex + 1);
                                        file = new File(getFilesDir().getAbsolutePath() + "/" + AWSAudioFilename);
                                    } else {
                                        file = new File(getFilesDir().getAbsolutePath() + "/.audio/");
                                    }
                                } else {
                                    file = new File(getFilesDir().getAbsolutePath() + "/.audio/");
                                }
                            } else {
                                file = new File(getFilesDir().getAbsolutePath() + "/.audio/");
                            }

                            // Audio uses its own space check, and a shortage empties the slot
                            // through showStorageError.
                            if(Util.isThereAvailableSpaceToDownloadMusic(this)) {
                                downloadFile(audio, 0.0, null);
                            } else {
                                showStorageError();
                            }
                        }
                    } else {
                        // With the slot held by something else, only a listener is reattached to
                        // this audio's earlier transfer so its completion is still reported; no
                        // new transfer is started.
                        if (!currentDownloadingFile.equals(audio.getFileName()) && audio.getDownloadTransferId() >= 0 && Util.isObjectNotNull(transferUtility))
                            setTransferObserver(audio, null, transferUtility.resume(audio.getDownloadTransferId()));
                    }
                } else {
                    Log.d(TAG, "No audios");
                    List<Media> medias = null;
                    Media media = null;

                    // With no book playing, the first high-priority media is taken; only when that
                    // list is empty is the low-priority list tried.
                    if (playingBookId.equals("-1")) {
                        medias = Media.getHighPriorityDownloadMedias();

                        if (Util.isListFilled(medias)) {
                            media = medias.get(0);
                        } else {
                            medias = Media.getLowPriorityDownloadMedias();
                            if (medias != null && medias.size() > 0) {
                                media = medias.get(0);
                            }
                        }
                    } else {
                        // For the playing book, the order is its high-priority media, then any of
                        // its media still to download, then the global high-priority list, then
                        // the global low-priority list.
                        Log.d(TAG, "Giving priority to book id: " + playingBookId);

                        medias = Media.getHighPriorityDownloadMediasByBook(playingBookId);

                        if (!Util.isListFilled(medias)) {
                            //If there is none, get all medias from the book
                            medias = Media.getMediasToDownloadFromBook(playingBookId);
                        }

                        if (Util.isListFilled(medias)) {
                            media = medias.get(0);
                        } else {
                            Log.d(TAG, "No medias found for this book, going to normal download priority ");
                            medias = Media.getHighPriorityDownloadMedias();

                            if (Util.isListFilled(medias)) {
                                media = medias.get(0);
                            } else {
                                medias = Media.getLowPriorityDownloadMedias();
                                if (medias != null && medias.size() > 0) {
                                    media = medias.get(0);
                                }
                            }
                        }
                    }

                    // media stays null when every list was empty, so nothing is claimed and the
                    // slot is left as it was.
                    if (media != null && media instanceof Media) {

                        //force only one download at same time;
                        Log.d(TAG, "Media found");
                        // Media hold the slot by id string, not by file name.
                        if (!currentDownloadingFile.equals(media.getMediaIdString()) && currentDownloadingFile.equals("")) {
                            currentDownloadingFile = media.getMediaIdString();

                            if (media.getDownloadTransferId() >= 0 && Util.isObjectNotNull(transferUtility)) {
                                Log.d(TAG, "Resume transfer for " + media.getFileName());
                                TransferObserver observer = null;
                                // getTransferById is wrapped so that a failed lookup leaves
                                // observer null instead of ending the selection.
                                try {
                                    observer = transferUtility.getTransferById(media.getDownloadTransferId());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The transfer is resumed only if it exists and is not already
                                // complete with its file on disk. A missing transfer empties the
                                // slot and starts a new selection, while a finished one is
                                // completed directly.
                                if (Util.isObjectNotNull(observer) && !isMediaAlreadyDowloaded(media, observer)) {
                                    setTransferObserver(media, media, transferUtility.resume(media.getDownloadTransferId()));
                                    Log.d(TAG, "Resume transfer for " + media.getFileName() + " started");
                                } else {
                                    cleanCurrentDownloadingFileName("Cancelled");

                                    if (!Util.isObjectNotNull(observer)) {
                                        startDownloading();
                                    } else {
                                        onDownloadCompleted(media, media);
                                        Log.d(TAG, "Resume transfer for " + media.getFileName() + " cancelled");

                                    }
                                }
                            } else {
                                // A new download follows the book's play option. ONLY_PHOTOS swaps
                                // a non-image item for the first low-priority image of the same
                                // book, and ONLY_VIDEOS swaps a non-video for a video. The swap
                                // happens only when such an item exists.
                                Book book = Book.getBook(String.valueOf(media.getBookId()));
                                if (Util.isObjectNotNull(book) && book != null) {
                                    if (book.getCurrentPlayOptionSelected() == PlayOptions.ONLY_PHOTOS.ordinal()) {
                                        Log.d(TAG, "Giving priority to images at book: " + media.getBookId());

                                        // file type 1 = image
                                        if (media.getFileType() != 1) {
                                            medias = Media.getImageMediasToDownloadFromBookPriorityLow(String.valueOf(media.getBookId()));

                                            if (medias != null && medias.size() > 0) {
                                                media = medias.get(0);
                                            }
                                        }
                                    } else if (book.getCurrentPlayOptionSelected() == PlayOptions.ONLY_VIDEOS.ordinal()) {
                                        // file type 2 = video
                                        if (media.getFileType() != 2) {
                                            Log.d(TAG, "Giving priority to videos at book: " + media.getBookId());
                                            medias = Media.getVideoMediasToDownloadFromBookPriorityLow(String.valueOf(media.getBookId()));
                                            if (medias != null && medias.size() > 0) {
                                                media = medias.get(0);
                                            }
                                        }
                                    }
                                }

                                // Same path rule as covers and audio, with ".media/" as the
                                // folder; for example, "books/12345/clip.mp4" becomes
                                // "books/.media/clip.mp4".
                                String origFilename = media.getS3FileName();
                                if (Util.isStringValid(origFilename)) {
                                    int s3SlashCharIndex = origFilename.lastIndexOf("/");
                                    int replaceFolderNameStringIndex = s3SlashCharIndex - 5;

                                    if (replaceFolderNameStringIndex > 0 && origFilename.length() >= replaceFolderNameStringIndex) {
                                        String withoutBookIdString = origFilename.substring(0, replaceFolderNameStringIndex);
                                        String AWSMediaFilename = null;
                                        if (origFilename.length() >= s3SlashCharIndex + 1) {
                                            AWSMediaFilename = withoutBookIdString + ".media/" + origFilename.substring(s3SlashCharIndex + 1);
                                            file = new File(getFilesDir().getAbsolutePath() + "/" + AWSMediaFilename);
                                        } else {
                                            file = new File(getFilesDir().getAbsolutePath() + "/.media/");
                                        }
                                    } else {
                                        file = new File(getFilesDir().getAbsolutePath() + "/.media/");
                                    }
                                } else {
                                    file = new File(getFilesDir().getAbsolutePath() + "/.media/");
                                }

                                // Images need image space and videos need video space. A file type
                                // other than 1 or 2 also leads to showStorageError and an empty
                                // slot.
                                if((media.getFileType() == 1 && Util.isThereAvailableSpaceToDownloadImage(this)) || (media.getFileType() == 2 && Util.isThereAvailableSpaceToDownloadVideo(this))) {
                                    // Passing the media as the third argument makes downloadFile
                                    // request a resolution-specific key and save the media row.
                                    downloadFile(media, media.getDuration(), media);
                                } else {
                                    showStorageError();
                                }
                            }
                        } else {
                            // The slot is held. When it holds this media's id and a transfer
                            // exists, the transfer is in flight and its listener, kept by the
                            // transfer utility, reports it; a second one would complete it twice.
                            if (currentDownloadingFile.equals(media.getMediaIdString()) && media.getDownloadTransferId() >= 0 && Util.isObjectNotNull(transferUtility)) {
                                Log.d(TAG, "Resume transfer for " + media.getFileName());
                                //check if media is not downloaded yet
                                if (!isMediaAlreadyDowloaded(media, transferUtility.getTransferById(media.getDownloadTransferId()))) {
                                    Log.d(TAG, "Transfer for " + media.getFileName() + " in flight");
                                } else {
                                    // The transfer finished and its file is present, so the slot
                                    // is emptied and completion is run here, which also chains the
                                    // next download.
                                    cleanCurrentDownloadingFileName("Cancelled");
                                    onDownloadCompleted(media, media);
                                    Log.d(TAG, "Resume transfer for " + media.getFileName() + " cancelled");
                                    Log.d(TAG, "No medias");
                                }
                            } else {
                                // In every other case, including the slot being held by a
                                // different key, the slot is emptied so a later call can claim it.
                                cleanCurrentDownloadingFileName("Selecting media");
                            }
                        }
                    } else {
                        Log.d(TAG, "No medias");
                    }
                }
            }
        }
    }

    /**
     * The label is only logged; every caller ends up with an empty slot.
     */
    private void cleanCurrentDownloadingFileName(String from) {
        Log.d(TAG, "Cleaning current file name from " + from);
        currentDownloadingFile = "";
    }

    /**
     * True only when the transfer state is COMPLETED, the media has a path and that file exists; a
     * completed transfer whose file was deleted counts as not downloaded. observer must be
     * non-null.
     */
    private boolean isMediaAlreadyDowloaded(Media media, TransferObserver observer) {
        Log.d(TAG, media.getFileName() + " " + observer.getState().toString());
        return observer.getState().ordinal() == TransferState.COMPLETED.ordinal() && Util.isStringValid(media.getAndroidPath()) && Util.fileExists(media.getAndroidPath());
    }

    /**
     * Adds up the durations of the given media, giving 0.0 for an empty list; for example,
     * durations 30.0 and 45.5 give 75.5.
     */
    Double getDurationAlreadyDownloaded(List<Media> medias) {
        Double total = 0.0;
        for(Media media: medias) {
            total = total + media.getDuration();
        }
        return total;
    }

    /**
     * The S3 key is the S3 file name, or the plain file name when that is empty. Only media (m
     * non-null) have their key rewritten for resolution, and the destination is always this.file
     * from the preceding selection.
     */
    void downloadFile(BaseFile file, Double duration, Media m) {
        if(!PlayerActivity.isListingMedias) {
            String fileToDownloadName = file.getS3FileName();
            if(fileToDownloadName == null || fileToDownloadName.isEmpty()) {
                //Fall back to the plain file name
                fileToDownloadName = file.getFileName();
            }

            // With no slash, lastIndexOf gives -1, so originalLink becomes "" and originalFileName
            // the whole name.
            int lastSlashCharIndex = fileToDownloadName.lastIndexOf("/");
            if (Util.isObjectNotNull(m)) {
                String originalLink = fileToDownloadName.substring(0, lastSlashCharIndex + 1);
                String originalFileName = fileToDownloadName.substring(lastSlashCharIndex + 1);

                // By default "low_" goes before the last segment, so "books/12345/img.jpg" becomes
                // "books/12345/low_img.jpg". The high-resolution flag skips the prefix once and is
                // then cleared.
                if (getHighResolutionFile) {
                    fileToDownloadName = originalLink + originalFileName;
                    getHighResolutionFile = false;
                    Log.d(TAG, "Gettting high resolution file");
                } else {
                    Log.d(TAG, "Gettting low resolution file");
                    fileToDownloadName = originalLink + "low_" + originalFileName;
                }
            }

            TransferObserver observer;
            // An existing local file counts as downloaded. Its path is recorded on the media, or
            // else on the base file, and completion runs with no transfer.
            if (Util.fileExists(this.file.getAbsolutePath())) {
                if (Util.isObjectNotNull(m) && m instanceof Media) {
                    m.setAndroidPath(this.file.getAbsolutePath());
                } else if (Util.isObjectNotNull(file)) {
                    file.setAndroidPath(this.file.getAbsolutePath());
                }

                onDownloadCompleted(file, m);
            } else {
                // Downloads the key from Constants.S3_BUCKET into this.file and returns an
                // observer whose id identifies the transfer.
                observer = transferUtility.download(Constants.S3_BUCKET, fileToDownloadName, this.file);
                if (Util.isObjectNotNull(m)) {
                    if (Util.isObjectNotNull(this.file)) {
                        m.setAndroidPath(this.file.getAbsolutePath());
                    }
                    // Storing the transfer id lets a later startDownloading resume this transfer
                    // instead of creating a second one; progress restarts at 0.
                    m.setDownloadTransferId(observer.getId());
                    m.setCurrentProgress(0);
                    Media.saveMedia(m);
                } else if (Util.isObjectNotNull(file)) {
                    if (Util.isObjectNotNull(this.file)) {
                        file.setAndroidPath(this.file.getAbsolutePath());
                    }
                    file.setDownloadTransferId(observer.getId());
                    file.save();
                }
                Log.d(TAG, "Downloading... " + fileToDownloadName + " from book: " + file.getBookId() + (m != null ? "Pos: " + m.getPosition() + " priority: " + (m.getDownloadPriority() == DownloadPriority.HIGH.ordinal() ? "High" : "Low") : ""));
                // The listener is attached after the record is saved, so completion and error
                // handlers see the stored transfer id.
                setTransferObserver(file, m, observer);
            }
        } else {
            // While media are being listed, no transfer starts and the slot claimed by
            // startDownloading is emptied.
            cleanCurrentDownloadingFileName("ListingMedias");
        }
    }



    private void setTransferObserver(final BaseFile baseFile, final Media m, TransferObserver observer) {
        // Only COMPLETED triggers completion here; other state changes are ignored, and failures
        // are handled in onError.
        observer.setTransferListener(new TransferListener() {
            public void onStateChanged(int id, TransferState state) {
                if(state == TransferState.COMPLETED) {
                    onDownloadCompleted(baseFile, m);
                }
            }

            public void onProgressChanged(int id, long current, long total) {
                BigDecimal assumeCurrent, assumeTotal;
                // Only feeds a log line. The value is current times 100 over total, rounded
                // half-up to two decimals, then setScale(0, 0) rounds up. For example, 333 of 1000
                // gives 33.30 and then 34. A total of 0 or less skips the division.
                assumeCurrent = new BigDecimal(current).multiply(new BigDecimal(100));
                if (total > 0) {
                    assumeTotal = new BigDecimal(total);
                    int percentage = assumeCurrent.divide(assumeTotal, 2, BigDecimal.ROUND_HALF_UP).setScale(0, 0).intValue();

                    Log.d(TAG, "Downloading " + baseFile.getFileName() + " - " + percentage + "%");
                }
            }

            // The transfer id is reset to -1 so the next attempt creates a fresh download instead
            // of resuming the failed one. A media row is written back only if a row with its
            // media_id still exists.
            public void onError(int id, Exception ex) {
                String message = ex.getMessage();
                Log.d(TAG, String.valueOf(message));

                if(Util.isObjectNotNull(m)) {
                    m.setDownloadTransferId(-1);
                    m.setCurrentProgress(0);

                    if(Media.count(Media.class, "media_id = ?", new String[]{String.valueOf(m.getMediaId())}) > 0) {
                        Media.saveMedia(m);
                    }
                } else if(Util.isObjectNotNull(baseFile)) {
                    baseFile.setDownloadTransferId(-1);
                    baseFile.save();
                }

                // Emptying the slot is needed before any new selection, since startDownloading
                // claims only an empty slot.
                cleanCurrentDownloadingFileName("Error");

                // Only a missing key or access denied retries at once, with the high-resolution
                // flag set so the next media drops the "low_" prefix. Other errors leave the chain
                // idle until another intent or completion calls startDownloading.
                if (message != null && (message.contains("The specified key does not exist.") || message.contains("Access Denied"))) {
                    getHighResolutionFile = true;
                    startDownloading();
                }
            }
        });
    }

    /**
     * The record updates run on a new one-thread pool that is shut down after the task is queued,
     * so its thread ends when the task does. Under low memory the updates are skipped, but
     * downloadFinished still runs so the chain continues.
     */
    private void onDownloadCompleted(final BaseFile baseFile, final Media m) {

        ExecutorService singleThread = Executors.newFixedThreadPool(1);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                Book book = null;

                long bookId = baseFile.getBookId();
                // The first book whose book_id matches the file's book id is used; with none, book
                // stays null and no book fields are updated.
                List<Book> books = Book.find(Book.class, "book_id = " + bookId);
                if(books != null && books.size() > 0) {
                    book = books.get(0);
                }

                List<Media> medias = new ArrayList<>();
                if(Util.isObjectNotNull(book)) {
                    medias = Media.getMediasToPlayForDuration(String.valueOf(book.getBookId()));
                    // Counts this completion for the book whether the file was a media item or a
                    // cover.
                    book.setMediasAlreadyDownloaded(book.getMediasAlreadyDownloaded() + 1);

                    // Starts from Util's downloaded-duration figure for the book's media and adds
                    // this media's duration. For example, 120.0 plus a 30.0 item gives 150.0,
                    // while a cover with no media gives 0.0.
                    double total = 0.0;
                    if(Util.isListFilled(medias)) {
                        total = Util.getCurrentDurationDownloaded(medias, book.getNumberOfChapters());
                        if(Util.isObjectNotNull(m)) {
                            total += m.getDuration();
                        }
                    } else if(Util.isObjectNotNull(m)) {
                        total += m.getDuration();
                    }
                    book.setDurationAlreadyDownloaded(total);
                    // The status is derived only after the new duration is set, since it is
                    // computed from the book itself.
                    book.setStatus(Util.getBookStatus(book));
                    Log.d(TAG, "Book " + book.getBookId() + " already downloaded " + book.getDurationAlreadyDownloaded() + " seconds");
                } else {
                    Log.d(TAG, "Book not found");
                }


                if (m != null) {
                    //If resource is media update entity values
                    m.setFileStatus(FileStatus.Syncronized.ordinal());
                    m.setDownloadTransferId(-1);
                    m.setCurrentProgress(100);
                    if(!PlayerActivity.isListingMedias) {
                        Media.save(m);
                    }

                    // For non-video media, the image is fetched into Picasso's cache, preferring
                    // the thumbnail link over the local file.
                    if(!m.isVideo()) {

                        String path = "file://" + m.getAndroidPath();

                        if(Util.isStringValid(m.getMediaThumbLink())) {
                            path = m.getMediaThumbLink();
                        }
                        Picasso.with(DownloadFilesService.this).load(Uri.parse(path)).noFade().noPlaceholder()
                                .fetch();
                    }

                    if(Util.isObjectNotNull(book)) {
                        Book.saveBook(book);
                    }

                    // The player list is refreshed only while some book is playing;
                    // updatePlayerListIfNeeded also checks that it is this media's book.
                    if(!playingBookId.equals("-1")) {
                        updatePlayerListIfNeeded(m);
                    }
                    Log.d(TAG, "Media Downloaded " + "media id: " + m.getMediaId() + " position: " + m.getPosition());
                    // This runs on the executor thread, so the next selection starts there after
                    // the slot is emptied.
                    downloadFinished(m.getFileName());
                } else {
                    if(PlayerActivity.isNotPlaying) {
                        //If resource is book cover update entity values
                        List<BookCover> bookCovers = BookCover.getBookCoversToDownloadFromBook(String.valueOf(baseFile.getBookId()));
                        if(bookCovers != null && bookCovers.size() > 0) {
                            BookCover bookCover = bookCovers.get(0);
                            if (bookCover != null) {

                                bookCover.setFileStatus(FileStatus.Syncronized.ordinal());

                                if (Util.isObjectNotNull(file)) {
                                    bookCover.setAndroidPath(file.getAbsolutePath());
                                }

                                BookCover.saveBookCover(bookCover);

                                // The book is saved before the next download starts, whose
                                // completion reads and counts on the stored book.
                                if (Util.isObjectNotNull(book)) {
                                    Book.saveBook(book);
                                }

                                // Called before the blurred image is fetched, so the next download
                                // starts while Picasso works.
                                downloadFinished(bookCover.getFileName());

                                String uri = "file://" + bookCover.getAndroidPath();
                                // The local cover is blurred with radius 25, and a book thumbnail
                                // link, when present, with 15.
                                int blurRadius = 25;

                                if (Util.isObjectNotNull(book) && Util.isStringValid(book.getPhotoThumbLink())) {
                                    uri = book.getPhotoThumbLink();
                                    blurRadius = 15;
                                }

                                Picasso.with(DownloadFilesService.this).load(Uri.parse(uri)).noFade()
                                        .noPlaceholder().transform(new Blur(DownloadFilesService.this, blurRadius)).fetch();
                            }
                        } else {
                            // No pending cover was found, so the completed file itself is marked
                            // synchronized; the next download is chained only when the book
                            // exists.
                            baseFile.setFileStatus(FileStatus.Syncronized.ordinal());
                            baseFile.setDownloadTransferId(-1);
                            baseFile.save();

                            if(Util.isObjectNotNull(book)) {
                                Book.saveBook(book);
                                downloadFinished(baseFile.getFileName());
                            }
                        }
                    } else {
                        //While the player is on, update just basic info
                        baseFile.setFileStatus(FileStatus.Syncronized.ordinal());
                        // Same as the branch with no pending cover: the file is marked
                        // synchronized and the chain continues only when the book was found.
                        baseFile.setDownloadTransferId(-1);
                        baseFile.save();

                        if(Util.isObjectNotNull(book)) {
                            Book.saveBook(book);
                            downloadFinished(baseFile.getFileName());
                        }
                    }
                }


                // The book id is sent only when the application holds a receiver that has a
                // target; otherwise the completion is only logged.
                if ((Util.isObjectNotNull(SnapApplication.mReceiver) && Util.isObjectNotNull(SnapApplication.mReceiver.getReceiver()))) {
                    if(Util.isObjectNotNull(book)) {
                        Log.d(TAG, "Book " + book.getBookId() + " download completed sent");
                    } else {
                        Log.d(TAG, "Book  download completed sent");
                    }
                    bundle.putString(BOOK_ID_EXTRA, String.valueOf(baseFile.getBookId()));
                    SnapApplication.mReceiver.send(STATUS_NEW_MEDIA_DOWNLOADED, bundle);
                } else {
                    if(Util.isObjectNotNull(book)) {
                        Log.d(TAG, "Book " + book.getBookId() + " download completed sent, but receiver is null");
                    } else {
                        Log.d(TAG, "Book download completed sent, but receiver is null");
                    }
                }


            }
        };

        // Only the memory check gates the task. Under low memory, no records are updated and the
        // slot is emptied before the next selection.
        if(Util.isNotAtLowMemory((ActivityManager) getSystemService(ACTIVITY_SERVICE))) {

            try {
                singleThread.execute(task);
                // shutdown still lets the queued task finish; it only stops new tasks and lets the
                // thread exit afterwards.
                singleThread.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Stopped because of low memory or player is on");
            downloadFinished(Util.isObjectNotNull(baseFile) ? baseFile.getFileName() : "");
        }
    }

    private void updatePlayerListIfNeeded(Media m) {
        // Acts only for the book now playing, and only when the player's DataHolder has data to
        // refresh.
        if(Util.isObjectNotNull(m) && m.getBookIdString().equals(playingBookId)) {
            if(PlayerActivity.DataHolder.hasData()) {
                PlayerActivity.DataHolder.refreshPlayerMediaList(m);
            }
        }
    }

    /**
     * The slot must be emptied before startDownloading, which claims only an empty slot; reversing
     * the two calls would stop the chain.
     */
    private void downloadFinished(String fileName) {
        Log.d(TAG, "Download " + fileName + " Completed");
        cleanCurrentDownloadingFileName("Completed");
        startDownloading();
    }

}
