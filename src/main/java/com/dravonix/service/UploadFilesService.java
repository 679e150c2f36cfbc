/*
 * Uploads pending files to S3 one at a time, checking the database in a fixed order: user covers,
 * then book covers, then audio, then media. Each pass takes the first pending record of the first
 * non-empty group and either resumes its stored S3 transfer or starts a new one; images are first
 * decoded, scaled, rotated and saved to the media library. When a transfer completes, the record
 * is marked NeedToPost, its transfer id is reset to -1, the post-complete service is started and
 * another pass runs, so one upload chains to the next until nothing is left. The static
 * currentUploadingFileName key guards against starting the same record twice, and the bitmapFile
 * field carries the saved image from uploadImage to onMediaUploaded. Passes blocked by low memory,
 * active playback or a failed decode are retried after 5 seconds.
 */
package com.dravonix.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.jni.bitmap_operations.JniBitmapHolder;
import com.dravonix.activity.PlayerActivity;
import com.dravonix.activity.SnapActivity;
import com.dravonix.activity.SnapApplication;
import com.dravonix.model.Audio;
import com.dravonix.model.BaseFile;
import com.dravonix.model.BookCover;
import com.dravonix.model.BucketFile;
import com.dravonix.model.Media;
import com.dravonix.model.UserCover;
import com.dravonix.util.BitmapHelper;
import com.dravonix.util.Constants;
import com.dravonix.util.S3_Util;
import com.dravonix.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadFilesService extends IntentService {

    public static final String TAG = "UploadService";

    /**
     * Bundle keys for the progress messages sent to SnapApplication.mReceiver.
     */
    public static final String MEDIA_EXTRA = "media_extra";
    public static final String PROGRESS_EXTRA = "progress_extra";
    public static final String BOOK_ID = "book_id";
    /**
     * Result codes for SnapApplication.mReceiver.send: 101 when the transfer belongs to a Media
     * record, and 102 for any other file type that has progress to report.
     */
    public static final int STATUS_UPLOAD_MEDIA_PROGRESS_CHANGED = 101;
    public static final int STATUS_UPLOAD_BASE_FILE_PROGRESS_CHANGED = 102;
    /**
     * Key of the record this pass has claimed, built as file name plus a type suffix or id. It is
     * static so every service instance shares it, and volatile because it is written from the
     * worker thread, the callback executor and the retry path. An empty string means nothing is
     * claimed.
     */
    static volatile String currentUploadingFileName = "";
    /**
     * A single thread, so transfer callbacks and retry passes run one at a time and never overlap
     * each other's database writes or startUploadProcess calls.
     */
    private static final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set at the start of each intent and fetched again in uploadFile before each new upload.
     * startUploadProcess resumes stored transfers only when this passes the isObjectNotNull check.
     */
    TransferUtility transferUtility;
    /**
     * Native holder that scaling and rotation run on after the Java bitmap has been recycled.
     */
    JniBitmapHolder bitmapHolder = new JniBitmapHolder();
    /**
     * Image that uploadImage saved to the media library for the current upload. onMediaUploaded
     * reads it to move the image into app storage and sets it back to null afterwards.
     */
    File bitmapFile;

    /**
     * IntentService uses the name passed here for its worker thread.
     */
    public UploadFilesService() {
        super(UploadFilesService.class.getName());
    }

    /**
     * The check and the set happen together under the class lock, so two callers with the same key
     * cannot both get true. Example: after "a.jpg12" is claimed, a second claim of "a.jpg12"
     * returns false, while "b.jpg13" is claimed and replaces it. Only one key is held at a time,
     * and any non-empty key succeeds after a reset to "".
     */
    private static synchronized boolean claimFile(String key) {
        if (currentUploadingFileName.equals(key)) {
            return false;
        }
        currentUploadingFileName = key;
        return true;
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Log.d(TAG, "Service Started!");

        transferUtility = S3_Util.getTransferUtility(this);

        startUploadProcess();
    }

    /**
     * Handles only the first pending record of the first non-empty group; later records wait for
     * the next pass. For each group the claim decides the branch. A successful claim resumes the
     * transfer if one is stored, or else starts a new upload. A failed claim means the key is
     * already being worked on, so it only resumes an existing transfer and never starts a second
     * upload of the same file. A resumed transfer that is already COMPLETED is finished at once
     * through onMediaUploaded.
     */
    public void startUploadProcess() {
        //verify if any userCover
        List<UserCover> userCovers = UserCover.find(UserCover.class, "file_status = ?", String.valueOf(FileStatus.NeedToUpload.ordinal()));
        if (Util.isListFilled(userCovers)) {
            UserCover cover = userCovers.get(0);
            if (claimFile(cover.getFileName() + "UserCover")) {
                // A transfer id of 0 or more means an upload was started earlier. onMediaUploaded
                // and cloneMedia reset it to -1 when they finish.
                if (cover.getTransferId() >= 0 && Util.isObjectNotNull(transferUtility)) {
                    TransferObserver observer = transferUtility.resume(cover.getTransferId());
                    // Comparing ordinals gives the same result as comparing the enum values
                    // directly.
                    if (observer.getState().ordinal() == TransferState.COMPLETED.ordinal()) {
                        // The argument order of onMediaUploaded is id, file, userCover, media,
                        // bookCover, which differs from the order of setTransferObserver, so the
                        // cover is passed in the userCover slot.
                        onMediaUploaded(cover.getTransferId(), cover, cover, null, null);
                    } else {
                        setTransferObserver(cover, null, null, cover, observer);
                    }
                } else {
                    File file = new File(cover.getAndroidPath());
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;

                    // decodeFile returns null if the file cannot be decoded even at the coarsest
                    // sample size. That case goes to the 5-second retry instead of failing the
                    // record.
                    Bitmap bitmap = decodeFile(file.getAbsolutePath());
                    if (bitmap != null) {
                        // isBookCover is true here as well, but uploadImage checks userCoverParam
                        // first, so user covers still get the 220x220 box and the "user/" folder.
                        uploadImage(bitmap, cover.getBookId(), true, cover, null, null, cover, cover.getOrientation());
                    } else {
                        onLowMemoryAvailable();
                    }
                }
            } else {
                // The key is already claimed, so only an existing transfer is picked up again. A
                // record without a transfer id is left for a later pass.
                if (cover.getTransferId() >= 0 && Util.isObjectNotNull(transferUtility)) {
                    TransferObserver observer = transferUtility.resume(cover.getTransferId());
                    if (observer.getState().ordinal() == TransferState.COMPLETED.ordinal()) {
                        onMediaUploaded(cover.getTransferId(), cover, cover, null, null);
                    } else {
                        setTransferObserver(cover, null, null, cover, observer);
                    }
                }
            }
        } else {
            // verify if any bookCover
            List<BookCover> bookCoverFiles = BookCover.find(BookCover.class, "file_status = ?", String.valueOf(FileStatus.NeedToUpload.ordinal()));
            if (bookCoverFiles != null && bookCoverFiles.size() > 0) {
                BookCover cover = bookCoverFiles.get(0);
                // The suffix "cover" keeps book cover keys apart from user cover keys that share a
                // file name.
                if (claimFile(cover.getFileName() + "cover")) {
                    if (cover.getTransferId() >= 0 && Util.isObjectNotNull(transferUtility)) {
                        TransferObserver observer = transferUtility.resume(cover.getTransferId());
                        if (observer.getState().ordinal() == TransferState.COMPLETED.ordinal()) {
                            onMediaUploaded(cover.getTransferId(), cover, null, null, cover);
                        } else {
                            setTransferObserver(cover, null, cover, null, observer);
                        }
                    } else {
                        File file = new File(cover.getAndroidPath());
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;

                        Bitmap bitmap = decodeFile(file.getAbsolutePath());
                        if (bitmap != null) {
                            // The book cover goes in the bookCover slot, so uploadFile saves its
                            // transfer id through BookCover.saveBookCover.
                            uploadImage(bitmap, cover.getBookId(), true, cover, null, cover, null, cover.getOrientation());
                        } else {
                            onLowMemoryAvailable();
                        }
                    }
                } else {
                    if (cover.getTransferId() >= 0 && Util.isObjectNotNull(transferUtility)) {
                        TransferObserver observer = transferUtility.resume(cover.getTransferId());
                        if (observer.getState().ordinal() == TransferState.COMPLETED.ordinal()) {
                            onMediaUploaded(cover.getTransferId(), cover, null, null, cover);
                        } else {
                            setTransferObserver(cover, null, cover, null, observer);
                        }
                    }
                }
            } else {
                // verify if any audio
                List<Audio> audios = Audio.find(Audio.class, "file_status = ?", String.valueOf(FileStatus.NeedToUpload.ordinal()));
                if (audios != null && audios.size() > 0) {
                    Audio audio = audios.get(0);
                    // The audio id is appended so that two audio records with the same file name
                    // get different keys.
                    if (claimFile(audio.getFileName() + audio.getAudioId())) {
                        if (audio.getTransferId() >= 0 && Util.isObjectNotNull(transferUtility)) {
                            TransferObserver observer = transferUtility.resume(audio.getTransferId());
                            if (observer.getState().ordinal() == TransferState.COMPLETED.ordinal()) {
                                onMediaUploaded(audio.getTransferId(), audio, null, null, null);
                            } else {
                                setTransferObserver(audio, null, null, null, observer);
                            }
                        } else {
                            File audioFile = new File(audio.getAndroidPath());
                            // Audio is uploaded unchanged under the "audio/" folder. No Media,
                            // BookCover or UserCover is passed, so uploadFile stores the transfer
                            // id through baseFile.save.
                            uploadFile(audioFile, audio, false, "audio/", null, null, null);
                        }
                    } else {
                        if (audio.getTransferId() >= 0 && Util.isObjectNotNull(transferUtility)) {
                            TransferObserver observer = transferUtility.resume(audio.getTransferId());
                            if (observer.getState().ordinal() == TransferState.COMPLETED.ordinal()) {
                                onMediaUploaded(audio.getTransferId(), audio, null, null, null);
                            } else {
                                setTransferObserver(audio, null, null, null, observer);
                            }
                        }
                    }
                } else {
                    // verify if any media
                    List<Media> mediasToUpload = Media.getMediasToUpload();
                    if ((mediasToUpload != null && mediasToUpload.size() > 0)) {
                        Log.d(TAG, "Still " + mediasToUpload.size() + " to be uploaded");
                        // After sorting with CompareByDateAddedToUpload, the record at index 0 is
                        // the one uploaded in this pass.
                        Collections.sort(mediasToUpload, new Media.CompareByDateAddedToUpload());
                        Media mediaToUpload = mediasToUpload.get(0);
                        if (claimFile("" + mediaToUpload.getFileName() + mediaToUpload.getMediaId())) {
                            if (mediaToUpload.getTransferId() >= 0 && Util.isObjectNotNull(transferUtility)) {
                                TransferObserver observer = transferUtility.resume(mediaToUpload.getTransferId());
                                if (observer.getState().ordinal() == TransferState.COMPLETED.ordinal()) {
                                    onMediaUploaded(mediaToUpload.getTransferId(), mediaToUpload, null, mediaToUpload, null);
                                } else {
                                    setTransferObserver(mediaToUpload, mediaToUpload, null, null, observer);
                                }
                            } else {
                                // When getS3ClonePath gives a valid path, the file is copied to
                                // its new S3 path instead of being uploaded again.
                                String cloneFileName = Util.getS3ClonePath(mediaToUpload);
                                if (Util.isStringValid(cloneFileName)) {
                                    cloneMedia(mediaToUpload, cloneFileName);
                                } else {
                                    uploadMedia(mediaToUpload);
                                }
                            }
                        } else {
                            // The media record keeps its NeedToUpload status. It is resumed here
                            // if a transfer exists; otherwise it waits until the claimed key is
                            // released or changed.
                            Log.d(TAG, "Already working on " + currentUploadingFileName);
                            if (mediaToUpload.getTransferId() >= 0 && Util.isObjectNotNull(transferUtility)) {
                                TransferObserver observer = transferUtility.resume(mediaToUpload.getTransferId());
                                if (observer.getState().ordinal() == TransferState.COMPLETED.ordinal()) {
                                    onMediaUploaded(mediaToUpload.getTransferId(), mediaToUpload, null, mediaToUpload, null);
                                } else {
                                    setTransferObserver(mediaToUpload, mediaToUpload, null, null, observer);
                                }
                            }
                        }
                    } else {
                        // launch posting media
                        SnapActivity.startPostCompleteMediaService(this);
                    }
                }
            }

        }
    }

    /**
     * On success the record goes straight to NeedToPost with progress 100 and no transfer, and the
     * next pass starts at once. If the clone fails or throws, images (file type 1) fall back to a
     * normal upload. Other types are set to NeedToProcess and the convert service is started, so
     * they are uploaded later from a converted file.
     */
    private void cloneMedia(Media mediaToUpload, String cloneFileName) {

        String newFileName = Util.getNewS3FilePath(cloneFileName, String.valueOf(mediaToUpload.getBookId()));
        try {
            Log.d(TAG, "Cloning " + cloneFileName + " to " + newFileName);
            if (Util.cloneMedia(this, cloneFileName, newFileName)) {
                Log.d(TAG, "Cloning " + cloneFileName + " to " + newFileName + " Completed");
                mediaToUpload.setFileStatus(FileStatus.NeedToPost.ordinal());
                mediaToUpload.setCurrentProgress(100);
                mediaToUpload.setTransferId(-1);
                // Keeps only the last path segment. Example: "a/b/c.mp4" becomes "c.mp4".
                mediaToUpload.setFileName(newFileName.substring(newFileName.lastIndexOf("/") + 1));
                Log.d(TAG, "Media " + mediaToUpload.getMediaId() + " saved clone");
                Media.saveMedia(mediaToUpload);

                SnapActivity.startPostCompleteMediaService(this);

                // The pass recurses on the same thread. The key still holds this media's claim,
                // which does not block the next record because its key differs.
                startUploadProcess();
            } else {
                Log.d(TAG, "Cloning " + cloneFileName + " to " + newFileName + " Fail");
                // file type 1 is an image
                if (mediaToUpload.getFileType() == 1) {
                    uploadMedia(mediaToUpload);
                } else {
                    mediaToUpload.setFileStatus(FileStatus.NeedToProcess.ordinal());
                    Log.d(TAG, "Media " + mediaToUpload.getMediaId() + " saved clone");
                    Media.saveMedia(mediaToUpload);
                    SnapActivity.startConvertFilesService(this);
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "Fail cloning " + cloneFileName);
            if (mediaToUpload.getFileType() == 1) {
                uploadMedia(mediaToUpload);
            } else {
                mediaToUpload.setFileStatus(FileStatus.NeedToProcess.ordinal());
                Log.d(TAG, "Media " + mediaToUpload.getMediaId() + " saved clone");
                Media.saveMedia(mediaToUpload);
                SnapActivity.startConvertFilesService(this);
            }
            // The stack trace is printed after the fallback has already been chosen and started.
            e.printStackTrace();
        }
    }

    /**
     * Images (file type 1) always read the original Android path and go through decoding and
     * scaling. Other types use the converted file when its path is valid, or the original
     * otherwise, and are uploaded as they are under "media/". A null decode result is passed on,
     * and uploadImage turns it into a retry.
     */
    private void uploadMedia(Media mediaToUpload) {
        File file = null;
        if (mediaToUpload.getFileType() == 1) {
            file = new File(mediaToUpload.getAndroidPath());
        } else {
            if (Util.isStringValid(mediaToUpload.getConvertedFilePath())) {
                file = new File(mediaToUpload.getConvertedFilePath());
            } else {
                file = new File(mediaToUpload.getAndroidPath());
            }
        }
        if (mediaToUpload.getFileType() == 1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            Bitmap bitmap = decodeFile(file.getAbsolutePath());
            uploadImage(bitmap, mediaToUpload.getBookId(), false, mediaToUpload, mediaToUpload, null, null, mediaToUpload.getOrientation());
        } else {
            uploadFile(file, mediaToUpload, false, "media/", mediaToUpload, null, null);
        }
    }

    /**
     * Fits the bitmap into a 220x220 box for user covers or 1080x1920 otherwise, then saves it and
     * uploads it. Any gate that fails (no ActivityManager, low memory, playback active, null
     * bitmap) sends the pass to the 5-second retry without changing the record.
     */
    void uploadImage(Bitmap bitmap, long cloudBookId, boolean isBookCover, BaseFile baseFile, Media mediaParam, BookCover bookCoverParam, UserCover userCoverParam, String orientation) {

        Bitmap mutableBitmap = null;
        if (!Util.isObjectNotNull(getSystemService(ACTIVITY_SERVICE)) || !Util.isNotAtLowMemory((ActivityManager) getSystemService(ACTIVITY_SERVICE)) || !PlayerActivity.isNotPlaying || !Util.isObjectNotNull(bitmap)) {
            onLowMemoryAvailable();
            return;
        }

        int oHeight = bitmap.getHeight();
        int oWidth = bitmap.getWidth();

        int bitmapWidth, bitmapHeight;

        int[] newWidthNHeight;
        if (Util.isObjectNotNull(userCoverParam)) {
            newWidthNHeight = Util.getNewMediaWidthNHeight(oWidth, oHeight, 220, 220);
        } else {
            newWidthNHeight = Util.getNewMediaWidthNHeight(oWidth, oHeight, 1080, 1920);
        }

        // From the indices used here: entries 0 and 1 are the target size, and entries 2 and 3 are
        // the size it is compared with and logged as the old size.
        bitmapWidth = newWidthNHeight[0];
        bitmapHeight = newWidthNHeight[1];
        int oldWidth = newWidthNHeight[2];
        int oldHeight = newWidthNHeight[3];

        // When no resize is needed the bitmap is used as decoded. Scaling and rotation, including
        // the orientation rotation, happen only in the else branch.
        if (bitmapWidth == oldWidth && bitmapHeight == oldHeight) {
            mutableBitmap = bitmap;
            Log.d(TAG, "Image " + baseFile.getLocalfileName() + " already in right size: " + oldWidth + "x" + oldHeight);
        } else {
            // The memory and playback checks are repeated before the native copy, because copying
            // and scaling need extra memory.
            if (!Util.isObjectNotNull(getSystemService(ACTIVITY_SERVICE)) || !Util.isNotAtLowMemory((ActivityManager) getSystemService(ACTIVITY_SERVICE)) || !PlayerActivity.isNotPlaying) {
                onLowMemoryAvailable();
                mutableBitmap = null;
                return;
            } else {
                mutableBitmap = bitmap;
                // The pixels are copied into the native holder, and the Java bitmap is recycled so
                // that its memory can be reused during scaling.
                bitmapHolder.storeBitmap(bitmap);
                bitmap.recycle();

                Log.d(TAG, "Scaling image " + baseFile.getLocalfileName() + " from " + oldWidth + "x" + oldHeight + " to " + bitmapWidth + "x" + bitmapHeight);
                try {
                    // Nearest-neighbour scaling comes first, then rotation for "90" (clockwise),
                    // "180" or "270" (counter-clockwise). Any other value leaves the image
                    // unrotated. A null orientation throws inside this try and ends in the failure
                    // branch below.
                    bitmapHolder.scaleBitmap(bitmapWidth, bitmapHeight, JniBitmapHolder.ScaleMethod.NearestNeighbour);
                    if (orientation.equals("90")) {
                        Log.d(TAG, "Rotating image " + baseFile.getLocalfileName() + " 90 degrees");
                        bitmapHolder.rotateBitmapCw90();
                    } else if (orientation.equals("180")) {
                        Log.d(TAG, "Rotating image " + baseFile.getLocalfileName() + " 180 degrees");
                        bitmapHolder.rotateBitmap180();
                    } else if (orientation.equals("270")) {
                        Log.d(TAG, "Rotating image " + baseFile.getLocalfileName() + " 270 degrees");
                        bitmapHolder.rotateBitmapCcw90();
                    }
                    Bitmap modifiedBitmap = bitmapHolder.getBitmap();

                    // The result is taken out of native memory only if the memory check for its
                    // byte count passes; otherwise the pass is deferred to the retry.
                    if (Util.isThereEnoughAvailableMemory(Util.getBitmapByteCount(Util.isObjectNotNull(modifiedBitmap) ? modifiedBitmap : mutableBitmap))) {
                        if (Util.isObjectNotNull(modifiedBitmap)) {
                            mutableBitmap = bitmapHolder.getBitmapAndFree();
                        }
                    } else {
                        onLowMemoryAvailable();
                        mutableBitmap = null;
                        return;
                    }
                } catch (Exception e) {
                    mutableBitmap = null;
                    e.printStackTrace();
                }
            }

        }


        if (Util.isObjectNotNull(mutableBitmap)) {
            bitmapFile = null;
            // Names starting with "cover-" take the last segment of the Android path; all others
            // use the stored file name.
            String fileName = baseFile.getLocalfileName().startsWith("cover-") ? baseFile.getAndroidPath().substring(baseFile.getAndroidPath().lastIndexOf("/") + 1) : baseFile.getFileName();

            // If saving to the media library fails, the original file at the Android path is
            // uploaded instead; bitmapFile stays null then, so the original is not moved or deleted.
            bitmapFile = saveFile(mutableBitmap, fileName);
            File fileToUpload = Util.isObjectNotNull(bitmapFile) ? bitmapFile : new File(baseFile.getAndroidPath());
            // For "cover-" names, uploadFile takes the S3 file name from the last segment of the
            // Android path. Updating the path here makes that name match the file actually
            // uploaded.
            if (baseFile.getLocalfileName().startsWith("cover-")) {
                baseFile.setAndroidPath(fileToUpload.getAbsolutePath());
            }
            Log.d(TAG, "Image " + baseFile.getLocalfileName() + " converted");
            // The folder is chosen in this order: a user cover gets "user/" (uploadFile then uses
            // the cover's stored S3 name anyway), a book cover gets "photo/", and anything else
            // gets "media/".
            uploadFile(fileToUpload, baseFile, isBookCover, Util.isObjectNotNull(userCoverParam) ? "user/" : isBookCover ? "photo/" : "media/", mediaParam, bookCoverParam, userCoverParam);
        } else {
            Log.d(TAG, "Fail converting image");
            // The key is cleared so the retry pass can claim the same record again.
            currentUploadingFileName = "";
            onLowMemoryAvailable();
        }

    }

    /**
     * Clears the key and posts another pass to the main looper after 5000 ms. That retry pass runs
     * on the shared callback executor.
     */
    private void onLowMemoryAvailable() {
        // Without this reset the retry would fail claimFile for the same record and could only
        // resume, never start, its upload.
        currentUploadingFileName = "";
        Log.d(TAG, "Stopped because of low memory or player is on");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                callbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        startUploadProcess();
                    }
                });
            }

        }, 5000);
    }

    /**
     * Starts at inSampleSize 1 and raises it by one after each OutOfMemoryError, up to 32, which
     * is 32 attempts in all. The first attempt that does not run out of memory ends the loop, even
     * when BitmapFactory returns null for an unreadable file. If every attempt runs out of memory,
     * the method returns null.
     */
    public static Bitmap decodeFile(String filePath) {

        Bitmap mutableBitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        int scale = 1;
        options.inSampleSize = scale;

        // retry with a bigger sample size until it reaches 32
        while (options.inSampleSize <= 32) {
            // try to decode bitmap otherwise start over
            try {
                mutableBitmap = BitmapFactory.decodeFile(filePath, options);
                break;
            } catch (OutOfMemoryError e) {
                // increase scale
                options.inSampleSize++;
                continue;
            }

        }

        return mutableBitmap;
    }

    /**
     * The S3 name is the last segment of the Android path for "cover-" names and the stored file
     * name otherwise. User covers upload to their stored S3 name with public-read access; every
     * other file goes to "Production/<bookId>/<folder><name>" with private access. Example: book
     * 42, folder "media/", name "a.jpg" gives "Production/42/media/a.jpg".
     */
    void uploadFile(File file, BaseFile baseFile, boolean isBookCover, String folderName, Media mediaParam, BookCover bookCoverParam, UserCover userCoverParam) {
        transferUtility = S3_Util.getTransferUtility(UploadFilesService.this);

        String fileName = baseFile.getLocalfileName().startsWith("cover-") ? baseFile.getAndroidPath().substring(baseFile.getAndroidPath().lastIndexOf("/") + 1) : baseFile.getFileName();
        String filePath;
        if (Util.isObjectNotNull(userCoverParam)) {
            filePath = userCoverParam.getS3FileName();
        } else {
            filePath = "Production/" + baseFile.getBookId() + "/" + folderName + fileName;
        }
        String bucketName = Constants.S3_BUCKET;

        TransferObserver uploadObserver =
                transferUtility.upload(bucketName, filePath, file, Util.isObjectNotNull(userCoverParam) ? CannedAccessControlList.PublicRead : CannedAccessControlList.Private);

        // The transfer id is saved before the listener is attached, so a later pass resumes this
        // transfer instead of starting a duplicate. The first non-null typed record decides which
        // save method is used.
        if (Util.isObjectNotNull(mediaParam)) {
            mediaParam.setTransferId(uploadObserver.getId());
            Log.d(TAG, "Media " + mediaParam.getMediaId() + " added transfer id");
            Media.saveMedia(mediaParam);
        } else {
            if (Util.isObjectNotNull(bookCoverParam)) {
                bookCoverParam.setTransferId(uploadObserver.getId());
                BookCover.saveBookCover(bookCoverParam);
            } else {
                if (Util.isObjectNotNull(userCoverParam)) {
                    userCoverParam.setS3FileName(filePath);
                    userCoverParam.setTransferId(uploadObserver.getId());
                    UserCover.saveBookCover(userCoverParam);
                } else {
                    if (Util.isObjectNotNull(baseFile)) {
                        baseFile.setTransferId(uploadObserver.getId());
                        baseFile.save();
                    }

                }
            }
        }

        Log.d(TAG, "Uploading... " + filePath);

        // The typed records are passed along so that progress and completion update the same
        // objects whose transfer id was just stored.
        setTransferObserver(baseFile, mediaParam, bookCoverParam, userCoverParam, uploadObserver);
    }

    /**
     * Each callback hands its work to a shared single-thread executor, so database writes and the
     * next pass run off the callback thread, one at a time.
     */
    private void setTransferObserver(final BaseFile baseFile, final Media mediaParam, final BookCover bookCoverParam, final UserCover userCoverParam, final TransferObserver uploadObserver) {
        // Attach a listener to the observer to get progress state
        uploadObserver.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {

                // Only COMPLETED starts further work. Other states change nothing here, so the
                // record keeps its transfer id and status.
                if (state == TransferState.COMPLETED) {

                    callbackExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            onMediaUploaded(id, baseFile, userCoverParam, mediaParam, bookCoverParam);
                        }
                    });


                }
            }

            @Override
            public void onProgressChanged(final int id, final long current, final long total) {

                callbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (Util.isObjectNotNull(mediaParam) || Util.isObjectNotNull(baseFile)) {
                            BigDecimal cur = new BigDecimal(current);
                            if (total > 0) {
                                // Computes current*100/total, rounded half-up to two decimals,
                                // then rounded to a whole number with mode 0 (ROUND_UP, away from
                                // zero). Example: 1 of 3 gives 33.33, then 34; 50 of 200 gives 25.
                                // A total of 0 is skipped, so there is no division by zero.
                                BigDecimal newCur = cur.multiply(new BigDecimal(100)).divide(new BigDecimal(total), 2, BigDecimal.ROUND_HALF_UP).setScale(0, 0);
                                Bundle bundle = new Bundle();
                                int progress = newCur.intValue();

                                // Only Media progress is written to the database and sent with the
                                // record itself. Other files send only the progress and book id.
                                if (Util.isObjectNotNull(mediaParam)) {
                                    mediaParam.setCurrentProgress(progress);
                                    Log.d(TAG, "Media " + mediaParam.getMediaId() + " saved progress change");
                                    Media.saveMedia(mediaParam);

                                    // Sending message to the receiver about
                                    // the state of upload process
                                    bundle.putParcelable(MEDIA_EXTRA, mediaParam);
                                    bundle.putLong(BOOK_ID, baseFile.getBookId());
                                    bundle.putInt(PROGRESS_EXTRA, progress);

                                    // Messages are sent only while an activity has a receiver
                                    // registered; otherwise the progress is just logged or saved.
                                    if (Util.isObjectNotNull(SnapApplication.mReceiver) && Util.isObjectNotNull(SnapApplication.mReceiver.getReceiver())) {
                                        Log.d(TAG, "Upload Progress Info sent - media: " + mediaParam.getMediaId() + " - " + mediaParam.getFileName());
                                        SnapApplication.mReceiver.send(STATUS_UPLOAD_MEDIA_PROGRESS_CHANGED,
                                                bundle);
                                    }
                                } else if (Util.isObjectNotNull(baseFile)) {
                                    bundle.putInt(PROGRESS_EXTRA, progress);
                                    bundle.putLong(BOOK_ID, baseFile.getBookId());
                                    if (Util.isObjectNotNull(SnapApplication.mReceiver) && Util.isObjectNotNull(SnapApplication.mReceiver.getReceiver())) {
                                        Log.d(TAG, "Upload Progress Info sent " + baseFile.getFileName());
                                        SnapApplication.mReceiver.send(STATUS_UPLOAD_BASE_FILE_PROGRESS_CHANGED,
                                                bundle);
                                    }
                                }

                            }
                        }
                    }
                });


            }

            @Override
            public void onError(int id, Exception ex) {
                ex.printStackTrace();
                Log.d(TAG, "Upload Process Error " + baseFile.getFileName());
            }

        });
    }

    /**
     * Runs from a COMPLETED callback on the executor, or directly when a resumed transfer is
     * already complete. When an image saved by uploadImage exists and the record is not a user
     * cover, the image is copied into the app's files directory under "Production/<bookId>/media"
     * or "photo". The path then points at the copy, or at the saved file if the copy fails. The
     * media library entry is removed and the stored width and height are reset to "0". Each record
     * type is then marked NeedToPost with transfer id -1, so later NeedToUpload queries no longer
     * return it.
     */
    private void onMediaUploaded(int id, BaseFile baseFile, UserCover userCoverParam, Media mediaParam, BookCover bookCoverParam) {
        Log.d(TAG, "Upload " + id + " " + baseFile.getFileName() + " Completed");

        if (bitmapFile != null && !Util.isObjectNotNull(userCoverParam) && bitmapFile.exists()) {
            String newPath = getFilesDir().getAbsolutePath() + File.separator + "Production/" + baseFile.getBookId() + File.separator + (Util.isObjectNotNull(mediaParam) ? "media/" : "photo/");
            File file = new File(newPath);
            String path;
            if (Util.copyFile(bitmapFile, file)) {
                Log.d(TAG, "File moved");
                path = file.getAbsolutePath() + File.separator + bitmapFile.getName();
                bitmapFile.delete();
            } else {
                Log.d(TAG, "File not moved");
                path = bitmapFile.getAbsolutePath();
            }

            BitmapHelper.deleteFileFromMediaLibrary(this.getContentResolver(), bitmapFile);

            if (Util.isStringValid(path)) {
                if (Util.isObjectNotNull(mediaParam)) {
                    // The media path set here is saved below, together with the new status.
                    mediaParam.setAndroidPath(path);
                    mediaParam.setWidth("0");
                    mediaParam.setHeight("0");
                } else if (Util.isObjectNotNull(bookCoverParam)) {
                    bookCoverParam.setAndroidPath(path);
                    bookCoverParam.setWidth("0");
                    bookCoverParam.setHeight("0");
                    BookCover.save(bookCoverParam);
                } else if (Util.isObjectNotNull(baseFile)) {
                    baseFile.setAndroidPath(path);
                    baseFile.save();
                }
            }
            bitmapFile = null;


        }

        if (Util.isObjectNotNull(mediaParam)) {
            mediaParam.setFileStatus(FileStatus.NeedToPost.ordinal());
            mediaParam.setTransferId(-1);
            Log.d(TAG, "Media " + mediaParam.getMediaId() + " saved uploaded second");
            Media.saveMedia(mediaParam);
        } else {
            if (Util.isObjectNotNull(bookCoverParam)) {
                bookCoverParam.setFileStatus(FileStatus.NeedToPost.ordinal());
                bookCoverParam.setTransferId(-1);
                BookCover.save(bookCoverParam);
            } else if (Util.isObjectNotNull(userCoverParam)) {
                // User covers skip the move above, so their saved image is deleted here instead.
                if (Util.isObjectNotNull(bitmapFile)) {
                    bitmapFile.delete();
                    BitmapHelper.deleteFileFromMediaLibrary(this.getContentResolver(), bitmapFile);
                }

                userCoverParam.setFileStatus(FileStatus.NeedToPost.ordinal());
                userCoverParam.setTransferId(-1);
                UserCover.save(userCoverParam);
            } else {
                if (Util.isObjectNotNull(baseFile)) {
                    baseFile.setFileStatus(FileStatus.NeedToPost.ordinal());
                    baseFile.setTransferId(-1);
                    baseFile.save();
                }

            }
        }


        SnapActivity.startPostCompleteMediaService(this);
        // The next upload starts only after this one has been recorded as finished.
        startUploadProcess();
    }

    /**
     * Uses filtered scaling, unlike the nearest-neighbour scaling used in uploadImage.
     */
    Bitmap getNewBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        // resize the bit map
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Inserts the bitmap into the media library, with fileName as both title and description, and
     * resolves the entry to a file on disk. insertImage returns a content URI whose last segment
     * is the row id; for example ".../images/media/57" gives "57", which getMediaFromId looks up.
     * If the insert throws or returns nothing, the method returns null.
     */
    File saveFile(Bitmap bitmap, String fileName) {
        String bitmapFileName = "";
        String pathToFile = "";
        try {
            pathToFile = MediaStore.Images.Media.insertImage(this.getContentResolver(), bitmap, fileName, fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Util.isStringValid(pathToFile)) {
            bitmapFileName = pathToFile.substring(pathToFile.lastIndexOf("/") + 1);

            BucketFile bucketFile = BitmapHelper.getMediaFromId(this.getContentResolver(), String.valueOf(bitmapFileName));
            return new File(bucketFile.getData());
        }

        return null;
    }

    /**
     * Writes the bitmap as PNG to the cache directory under fileName and then recycles it, so
     * callers must not use the bitmap afterwards. PNG is lossless, so the quality value 60 is
     * ignored.
     */
    File getBitmapFile(Bitmap bitmap, String fileName) {
        byte[] bitmapdata = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 60, bos);
            bitmapdata = bos.toByteArray();
        } catch (OutOfMemoryError ex) {

        }

        File file = new File(getCacheDir(), fileName);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            try {
                fos.write(bitmapdata);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        bitmap.recycle();
        return file;
    }

    boolean isImagePortrait(int oWidth, int oHeight) {
        if (oWidth > oHeight) {
            return true;
        }

        return false;
    }
}
