/*
 * Uploads locally pending files to the server one at a time and records each finished upload on
 * its book. startPosting picks one item by priority: the first stored user cover, else the first
 * book cover marked NeedToPost, else the first such audio, else the first media from
 * getMediasToPost. It sends the matching request and stores a key for it in the static
 * currentPostingFileName, so a pass that sees the same key sends nothing. A finished cover, audio
 * or media upload marks the row synchronized, updates and saves the book, notifies the
 * application's receiver, starts the upload and convert services and calls startPosting again,
 * draining the queue item by item; a failure clears the key and retries after 5000 ms.
 * registerCallbacks must run before startPosting, because the requests pass the callback fields.
 */
package com.dravonix.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dravonix.activity.SnapActivity;
import com.dravonix.activity.SnapApplication;
import com.dravonix.enums.PlayOptions;
import com.dravonix.model.Audio;
import com.dravonix.model.BaseFile;
import com.dravonix.model.Book;
import com.dravonix.model.BookCover;
import com.dravonix.model.Media;
import com.dravonix.model.User;
import com.dravonix.model.UserCover;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.SafeCallback;
import com.dravonix.restclient.parameter.UpdateProfileParameter;
import com.dravonix.restclient.parameter.UploadAudioParameter;
import com.dravonix.restclient.parameter.UploadMediaParameter;
import com.dravonix.restclient.parameter.UploadPhotoParameter;
import com.dravonix.restclient.response.MediaUploadResponse;
import com.dravonix.restclient.response.PhotoUploadResponse;
import com.dravonix.restclient.response.UserInfoResponse;
import com.dravonix.restclient.service.BookService;
import com.dravonix.restclient.service.UserService;
import com.dravonix.util.BitmapHelper;
import com.dravonix.util.Util;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PostCompletedMediasService extends IntentService {
    private static final String TAG = "CompletedMediasService";

    /**
     * Result code sent to the application's receiver with the updated book after each finished
     * upload; GooglePhotosBookStatusService sends the same code.
     */
    public static final int STATUS_NEW_MEDIA_POSTED = 0;

    /**
     * Bundle key under which the updated book, or null, is sent.
     */
    public static final String BOOK_EXTRA = "book_extra";
    public static final String MEDIA_NAME_EXTRA = "book_extra";

    /**
     * Static, so the key outlives one service instance and a new start sees an upload already in
     * flight. Its form tells the kind: file name plus "UserCover", file name plus "cover", file
     * name plus audio id, or the media id string; empty means none.
     */
    static String currentPostingFileName = "";

    BookService mBookService;
    UserService mUserService;
    /**
     * Set only while a Media is being posted and null for covers and audios; onMediaPosted uses it
     * to count one extra upload and to choose how the row is saved.
     */
    Media currentMedia;
    /**
     * The cover, audio or media whose reply is pending; onMediaPosted reads its book id and saves
     * its status. A user cover upload does not change it.
     */
    BaseFile currentBaseFile;
    SafeCallback<MediaUploadResponse> mMediaUploadResponse;
    SafeCallback<PhotoUploadResponse> mPhotoUploadResponse;
    SafeCallback<UserInfoResponse> mUserInfoCallback;


    public PostCompletedMediasService() {
        super(PostCompletedMediasService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent){
        Log.d(TAG, "Service Started!");

        // The callbacks must exist before startPosting, which passes them to the requests.
        registerCallbacks();
        mBookService = HttpClientController.getInstance().provideBookService();
        mUserService = HttpClientController.getInstance().provideUserService();
        startPosting();
    }

    void startPosting() {

        // User covers come first. Only the first row is handled per pass, and a matching key means
        // its request is already out.
        List<UserCover> userCoversToPost = UserCover.getUserCoversToPost();

        if(Util.isListFilled(userCoversToPost)) {
            UserCover userCover = userCoversToPost.get(0);
            if (!currentPostingFileName.equals(userCover.getFileName() + "UserCover")) {

                currentPostingFileName = userCover.getFileName() + "UserCover";
                Log.d(TAG, "Updating Profile");
                User user = User.getInstance();
                // Only the part after the last slash is sent; for example "covers/u/a.jpg" gives
                // "a.jpg". With no slash, lastIndexOf is -1 and the whole name is kept.
                int start = userCover.getS3FileName().lastIndexOf("/");
                String coverFileName = userCover.getS3FileName().substring(start + 1);
                mUserService.updateprofile(new UpdateProfileParameter(this, user.getFacebookToken(), user.getName(),
                        user.getPushFromFollowers() ? 1 : 0, user.getToken(), String.valueOf(user.getUserId()),
                        user.getEmail(), "", coverFileName, user.getImei()), mUserInfoCallback);
            }
        } else {
            // Book covers are matched by the ordinal of FileStatus.NeedToPost, so a cover drops
            // out of this query once onMediaPosted saves it as Syncronized.
            List<BookCover> bookCovers = BookCover.find(BookCover.class, "file_status = ?",
                    String.valueOf(FileStatus.NeedToPost.ordinal()));
            if(bookCovers != null && bookCovers.size() > 0) {
                Log.d(TAG, "Found " + bookCovers.size() + " bookcovers");
                currentBaseFile = bookCovers.get(0);
                // Clearing currentMedia makes onMediaPosted treat this as a non-media upload and
                // save the cover row itself.
                currentMedia = null;
                BookCover bookCover = bookCovers.get(0);

                if (!currentPostingFileName.equals(currentBaseFile.getFileName() + "cover")) {
                    String coverFileName;
                    // Names starting "cover-" upload under the file name from the android path.
                    if(currentBaseFile.getLocalfileName().startsWith("cover-"))
                        coverFileName = currentBaseFile.getAndroidPath().substring(currentBaseFile.getAndroidPath().lastIndexOf("/") + 1);
                    else
                        coverFileName = currentBaseFile.getFileName();
                    User user = User.getInstance();
                    UploadPhotoParameter uploadPhotoParameter = new UploadPhotoParameter(currentBaseFile.getAndroidPath(),
                            currentBaseFile.getBookId(), user.getFacebookToken(), 0, bookCover.getWidth(), bookCover.getHeight(), coverFileName,
                            user.getUserIdString(), user.getToken(),
                            user.getImei());
                    mBookService.photoUpload(uploadPhotoParameter, mPhotoUploadResponse);
                    // The key is set right after the request is handed off, so passes started
                    // before its reply skip this cover.
                    currentPostingFileName = currentBaseFile.getFileName() + "cover";
                    Log.d(TAG, "Posting BookCover " + currentBaseFile.getFileName() + " from book " + currentBaseFile.getBookId());
                }
            } else {
                User user = User.getInstance();

                // Audios are only tried when no user cover or book cover is waiting.
                List<Audio> audios = Audio.find(Audio.class, "file_status = ?", String.valueOf(FileStatus.NeedToPost.ordinal()));
                if (audios != null && audios.size() > 0) {
                    Log.d(TAG, "Found " + audios.size() + " audios");
                    Audio audio = audios.get(0);
                    currentBaseFile = audios.get(0);
                    currentMedia = null;

                    UploadAudioParameter params;
                    // Keyed by file name plus audio id; for example, name "a.m4a" and id 7 give
                    // "a.m4a7".
                    if (!currentPostingFileName.equals(currentBaseFile.getFileName() + audio.getAudioId())) {
                        params = new UploadAudioParameter(audio.getAndroidPath(), audio.getBookId(), user.getFacebookToken(),
                                audio.getFileName(), audio.getAudioId(), user.getUserIdString(), user.getToken(), user.getImei());

                        mBookService.audioUpload(params, mMediaUploadResponse);
                        currentPostingFileName = currentBaseFile.getFileName() + audio.getAudioId();
                        Log.d(TAG, "Posting Audio " + currentBaseFile.getFileName() + " from book " + currentBaseFile.getBookId());
                    }
                } else {
                    // Medias come last in priority, and their key is the media id string alone.
                    List<Media> medias = Media.getMediasToPost();

                    if (medias != null && medias.size() > 0) {
                        Log.d(TAG, "Still " + medias.size() + " to be posted");
                        Media media = medias.get(0);
                        currentBaseFile = medias.get(0);
                        currentMedia = medias.get(0);
                        if (!currentPostingFileName.equals(media.getMediaIdString())) {

                            //getting medias from a book and check if the media currently uploading is the last or not
                            ArrayList<Media> medias2 = Media.getMediasFromBook(Long.valueOf(currentBaseFile.getBookId()));
                            // True when this media has the same id as the last element of the
                            // book's list; an empty list gives false. It is sent as 1 or 0.
                            boolean isLastMedia = Util.isListFilled(medias2) && (medias2.get(medias2.size() - 1).getMediaId() == media.getMediaId());

                            UploadMediaParameter uploadMediaParameter = new UploadMediaParameter(media.getAndroidPath(), media.getBookId(),
                                    User.getInstance().getFacebookToken(), 0, media.getWidth(), media.getHeight(), media.getFileName(),
                                    media.getMediaId(), isLastMedia ? 1 : 0, user.getUserIdString(), user.getToken(), user.getImei());

                            mBookService.mediaUpload(uploadMediaParameter, mMediaUploadResponse);
                            currentPostingFileName = media.getMediaIdString();
                            Log.d(TAG, "Posting Media id:" + media.getMediaId() + " - " + currentBaseFile.getFileName() + " from book " + currentBaseFile.getBookId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the three reply handlers. A reply whose status is not ok goes the same way as a
     * network failure, to onPostFailure.
     */
    void registerCallbacks() {
        mPhotoUploadResponse = new SafeCallback<PhotoUploadResponse>() {
            @Override
            public void onSuccess(PhotoUploadResponse photoUploadResponse, Response response) {
                if(photoUploadResponse.isStatusOk())
                    onPhotoUploaded(photoUploadResponse);
                else
                    onPostFailure();

            }

            @Override
            public void onFailure(RetrofitError error) {
                onPostFailure();
            }
        };
        mMediaUploadResponse = new SafeCallback<MediaUploadResponse>() {
            @Override
            public void onSuccess(MediaUploadResponse response, Response retrofitResponse) {
                // Audio and media replies pass no book, so onMediaPosted loads it from
                // currentBaseFile's book id.
                if(response.isStatusOk())
                    onMediaPosted(response.getLastUpdate(), null, false);
                else
                    onPostFailure();
            }

            @Override
            public void onFailure(RetrofitError error) {
                onPostFailure();
            }
        };
        mUserInfoCallback = new SafeCallback<UserInfoResponse>() {

            @Override
            public void onSuccess(UserInfoResponse userInfoResponse, Response response) {
                // Deleting every UserCover row keeps the user cover branch from matching again,
                // and the Picasso fetch only fills the cache. Like the other uploads, this
                // success path then calls startPosting.
                if(userInfoResponse.isStatusOk()) {
                    User user = User.getInstance();
                    user.updateUser(userInfoResponse);
                    UserCover.deleteAll(UserCover.class);
                    Picasso.with(PostCompletedMediasService.this).load(userInfoResponse.getPhoto()).fetch();
                    startPosting();
                } else
                    onPostFailure();
            }

            @Override
            public void onFailure(RetrofitError error) {
                onPostFailure();
            }
        };
    }

    /**
     * On a cover reply, renames currentBaseFile to the server photo name. When the book has a
     * local photo path, it deletes that file and its media library entry. It then copies the photo
     * and thumbnail names and links onto the book. The book is saved by onMediaPosted, not here;
     * when any lookup fails, book stays null and onMediaPosted looks it up again.
     */
    private void onPhotoUploaded(PhotoUploadResponse photoUploadResponse) {
        Book book = null;
        if(Util.isObjectNotNull(currentBaseFile)) {
            currentBaseFile.setFileName(photoUploadResponse.getPhoto());
            String bookIdString = String.valueOf(currentBaseFile.getBookId());
            if(Util.isStringValidNumber(bookIdString)) {
                book = Book.getBook(bookIdString);
                if (Util.isObjectNotNull(book)) {
                    if(Util.isStringValid(book.getLocalPhotoPath())) {
                        File fileToDelete = new File(book.getLocalPhotoPath());
                        fileToDelete.delete();
                        BitmapHelper.deleteFileFromMediaLibrary(getContentResolver(), fileToDelete);
                        book.setFileId(0);
                        book.setLocalPhotoPath("");
                    }
                    book.setPhoto(photoUploadResponse.getPhoto());
                    book.setPhotoLink(photoUploadResponse.getPhotoLink());
                    book.setPhotoThumb(photoUploadResponse.getPhotoThumb());
                    book.setPhotoThumbLink(photoUploadResponse.getGetPhotoThumbLink());
                } else
                    Log.d(TAG, "Book id: " + bookIdString + " null");
            } else
                Log.d(TAG, "Book Id invalid");
        } else
            Log.d(TAG, "Cover null");
        onMediaPosted(photoUploadResponse.getLastUpdate(), book, true);
    }

    /**
     * Clears the key and posts another pass to the main looper after 5000 ms, as UploadFilesService
     * does, so a server that keeps failing is not asked again at once in a loop.
     */
    private void onPostFailure() {
        // Without clearing, the next pass would see the key of the failed item, which is still
        // pending, and send nothing.
        currentPostingFileName = "";
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startPosting();
            }
        }, 5000);
    }

    /**
     * Finishes one cover, audio or media upload: finds the book when none is given, recomputes its
     * upload counter and status, marks the uploaded row synchronized, notifies the application and
     * moves on to the next item.
     */
    private void onMediaPosted(String lastUpdate, Book book, boolean photoUpload) {
        if(!Util.isObjectNotNull(book)) {
            long bookId = currentBaseFile.getBookId();
            List<Book> books = Book.find(Book.class, "book_id = " + bookId);
            Log.d(TAG, "Found: " + books.size() + " books");
            if (Util.isListFilled(books)) {
                book = books.get(0);
            }
        }
        if(Util.isObjectNotNull(book)) {
            int mediasAlreadyUploaded = (int)Media.getMediasAlreadyUploadedCount(String.valueOf(book.getBookId()));
            int mediasOnServerQty = (int)Media.getProcessingAtServerMediasCount(String.valueOf(book.getBookId()));
            int mediasAlreadyUploadedAudios = (int)Audio.getAudiosAlreadyUploadedCount(String.valueOf(book.getBookId()));
            // Example: 4 medias uploaded, 1 audio uploaded, 2 processing at the server and a media
            // being posted give 4 + 1 + 1 + 1 - 2 = 5; for a cover or an audio, the currentMedia
            // term is 0.
            book.setMediasAlreadyUploaded(mediasAlreadyUploaded + 1 + (Util.isObjectNotNull(currentMedia) ? 1 : 0) + mediasAlreadyUploadedAudios - mediasOnServerQty);

            book.setMediasAlreadyUploadedProcessing(book.getMediasAlreadyUploaded() * 1.0);
            // && binds tighter than ||, so the status is recomputed when the book is neither
            // NeedToUpdate nor processing Google Photos, or whenever a complete-play media of the
            // book is being downloaded.
            if(book.getStatus() != BookStatus.NeedToUpdate.ordinal() && !book.isProcessingGooglePhotos() ||
                    Media.isThereAnyMediaBeingDownloaded(book.getBookIdString(), PlayOptions.COMPLETE_PLAY.ordinal()))
                book.setStatus(Util.getBookStatus(book));

            // When isStringValid rejects lastUpdate, the stored value is kept.
            if(Util.isStringValid(lastUpdate)) {
                book.setLastUpdate(lastUpdate);
            }

            Book.saveBook(book);
        }
        // Saving the row as Syncronized means the cover and audio NeedToPost queries no longer
        // return it.
        if(Util.isObjectNotNull(currentMedia)) {
            currentMedia.setFileStatus(FileStatus.Syncronized.ordinal());
            Media.saveMedia(currentMedia);
        } else if (Util.isObjectNotNull(currentBaseFile)) {
            currentBaseFile.setFileStatus(FileStatus.Syncronized.ordinal());
            currentBaseFile.save();
        }
        Bundle b = new Bundle();
        // book may be null here when no row matched; the listener then receives a null book.
        b.putParcelable(BOOK_EXTRA, book);

        if (Util.isObjectNotNull(SnapApplication.mReceiver) && Util.isObjectNotNull(SnapApplication.mReceiver.getReceiver())) {
            SnapApplication.mReceiver.send(STATUS_NEW_MEDIA_POSTED, b);
        }

        if (Util.isObjectNotNull(book))
            Log.d(TAG, "Posted status " + book.getStatus());

        // Both services are started after each finished upload, before the next item is picked.
        SnapActivity.startUploadService(PostCompletedMediasService.this);
        SnapActivity.startConvertFilesService(PostCompletedMediasService.this);
        // Picks the next pending item. When nothing is left, no request is sent and the chain
        // stops without scheduling anything.
        startPosting();
    }
}
