/*
 * Polls the server for the upload progress of every book stored as processing in Google Photos,
 * and turns each reply into local counters and a book status. startGooglePhotosProcess sends one
 * uploadProgress request per such book. Each successful reply loads that book's local medias into
 * the shared localMedias list and tallies what is still to upload, still to download and still
 * processing on the server, then hands the tallies to setBookStatus. setBookStatus saves the book,
 * sends it to the application's result receiver, starts the upload and convert services and posts
 * another pass 1000 ms later, so polling repeats while the query still returns books. A failed
 * request instead schedules the single shared retry.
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
import com.dravonix.model.Audio;
import com.dravonix.model.Book;
import com.dravonix.model.BookCover;
import com.dravonix.model.Media;
import com.dravonix.model.MediaStatus;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.SafeCallback;
import com.dravonix.restclient.parameter.UploadProgressParameter;
import com.dravonix.restclient.response.BookDetailResponse;
import com.dravonix.restclient.response.UploadProgressResponse;
import com.dravonix.restclient.service.BookService;
import com.dravonix.util.Constants;
import com.dravonix.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class GooglePhotosBookStatusService extends IntentService {
    public static final String TAG = "GooglePhotosService";
    SafeCallback<BookDetailResponse> mBookDetailResponse;
    BookService mBookService;
    /**
     * Each successful reply replaces this with that reply's book medias; getMediaById removes
     * matches from it, so during one tally it holds only medias not yet matched.
     */
    ArrayList<Media> localMedias;
    // One pending retry after failures, however many books failed in a round.
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs a full pass over all processing books, not just the one whose request failed; it is
     * posted through retryHandler, so it runs on the main thread.
     */
    private final Runnable retryPoll = new Runnable() {
        @Override
        public void run() {
            startGooglePhotosProcess();
        }
    };

    /**
     * The class name becomes the name of the IntentService worker thread.
     */
    public GooglePhotosBookStatusService() {
        super(com.dravonix.service.GooglePhotosBookStatusService.class.getName());
    }

    /**
     * Runs on the IntentService worker thread; the book service must be fetched before the first
     * pass, because startGooglePhotosProcess and every later pass use mBookService.
     */
    @Override
    protected void onHandleIntent(Intent intent){
        Log.d(TAG, "Service Started!");
        mBookService = HttpClientController.getInstance().provideBookService();
        startGooglePhotosProcess();
    }

    /**
     * Finds the media with the given id in localMedias and removes it through the iterator, so a
     * second status entry cannot match the same local row. Returns null when isListFilled rejects
     * the list or no id matches.
     */
    private Media getMediaById(long mediaId) {
        if(Util.isListFilled(localMedias)) {
            for (Iterator<Media> m = localMedias.iterator(); m.hasNext(); ) {
                Media media = m.next();
                // Compares both ids as decimal strings, so a stored id 42 matches a requested 42
                // whatever numeric type getMediaId returns.
                if (String.valueOf(media.getMediaId()).equals(String.valueOf(mediaId))) {
                    m.remove();
                    return media;
                }
            }
        }
        return null;
    }

    /**
     * Does nothing when no book is processing, and that ends the polling chain, because later
     * passes are only posted from the callbacks below.
     */
    private void startGooglePhotosProcess() {
        List<Book> googlePhotosBooks = Book.getGooglePhotosProcessingBooks();
        if(Util.isListFilled(googlePhotosBooks)) {
            Log.d(TAG, "Found " + googlePhotosBooks.size() + " being processed");
            for(Book book : googlePhotosBooks) {
                Log.d(TAG, "Found " + book.getName() + " status: " + book.getStatus());
                // The request carries the book id as a string; the callback works from the reply's
                // own bookId, not from this loop's book.
                mBookService.uploadProgress(new UploadProgressParameter(String.valueOf(book.getBookId())),
                        new SafeCallback<UploadProgressResponse>() {

                    @Override
                    public void onSuccess(UploadProgressResponse uploadProgressResponse, Response response) {
                        if(Util.isObjectNotNull(uploadProgressResponse)) {
                            int mediasToUpload = 0;
                            int mediasToDownload = 0;
                            int processingOnServer = 0;
                            double durationDownloaded =0.0;

                            String bookId = uploadProgressResponse.getBookId();

                            // Without a valid numeric bookId no local medias are loaded, and
                            // localMedias becomes an empty list rather than staying as the
                            // previous reply's list.
                            if(Util.isStringValidNumber(bookId))
                                localMedias = Media.getMediasFromBook(bookId);
                            else
                                localMedias = new ArrayList<Media>();

                            if(Util.isListFilled(uploadProgressResponse.getMedias())) {
                                BookCover bookCover = BookCover.getBookCover(String.valueOf(uploadProgressResponse.getBookId()));

                                // Every media in the reply starts as still to upload, plus one for
                                // the cover while isCoverUploaded is false; each uploaded status
                                // then takes one away. Example: 3 medias with the cover not
                                // uploaded give 4.
                                mediasToUpload += uploadProgressResponse.getMedias().size() + (uploadProgressResponse.isCoverUploaded() ? 0 : 1);

                                // The cover counts once as still to download, and on the next
                                // lines once as processing, unless it is uploaded, present locally
                                // and playable.
                                mediasToDownload += uploadProgressResponse.getMedias().size() + (uploadProgressResponse.isCoverUploaded() &&
                                        Util.isObjectNotNull(bookCover) && bookCover.isPlayable() ? 0 : 1);

                                // a cover that is not yet available counts as still being processed
                                processingOnServer += (uploadProgressResponse.isCoverUploaded() &&
                                        Util.isObjectNotNull(bookCover) && bookCover.isPlayable() ? 0 : 1);

                                // Statuses that are not uploaded leave all three counters
                                // unchanged. Example: 3 medias, cover uploaded and playable, two
                                // uploaded, one of them synchronized locally and one with no local
                                // row: to upload 3 - 2 = 1, to download 3 - 1 = 2, processing 0 +
                                // 1 = 1.
                                for (MediaStatus mediaStatus : uploadProgressResponse.getMedias()) {
                                    Media currMedia = getMediaById(mediaStatus.getMediaId());

                                    if(mediaStatus.isUploaded()) {
                                        mediasToUpload -= 1;
                                        // An uploaded media with no local row is created and saved
                                        // here as waiting to be downloaded eventually, and counts
                                        // as processing on the server.
                                        if (!Util.isObjectNotNull(currMedia)) {
                                            currMedia = new Media();
                                            currMedia.setMediaId(mediaStatus.getMediaId());
                                            currMedia.setBookId(Long.parseLong(uploadProgressResponse.getBookId()));

                                            processingOnServer += 1;
                                            setMediaStatus(currMedia);
                                        } else if(Util.isMediaSynchronized(currMedia)) {
                                            mediasToDownload -=1;
                                        } else if(Util.isMediaWaitingToBeDownloaded(currMedia)) {
                                            processingOnServer += 1;
                                        } else if(Util.isMediaBeingProcessedAtGooglePhotos(currMedia)) {
                                            processingOnServer += 1;
                                            setMediaStatus(currMedia);
                                        }
                                    }
                                }
                            }

                            // Audios come from the local database, not from the reply. Each adds
                            // one to at most one counter, chosen by its file status.
                            List<Audio> audios = new ArrayList<>();
                            if(Util.isStringValidNumber(bookId))
                                audios = Audio.getAudiosFromBook(Long.valueOf(bookId));
                            if(Util.isListFilled(audios)) {
                                for(Audio audio : audios) {
                                    if(Util.isMediaBeingUploaded(audio.getFileStatus()))
                                        mediasToUpload += 1;
                                    else if (Util.isMediaBeingDownloaded(audio.getFileStatus()))
                                        mediasToDownload += 1;
                                    else if(Util.mediaWillBeDownloadedEventually(audio.getFileStatus()))
                                        processingOnServer += 1;
                                }
                            }

                            //updates book status
                            setBookStatus(bookId, uploadProgressResponse, mediasToDownload, processingOnServer, mediasToUpload, durationDownloaded);
                        }
                    }

                    @Override
                    public void onFailure(RetrofitError error) {
                        Log.e(TAG, "Upload progress request failed", error);
                        // Removing before posting means a later failure pushes the retry back to
                        // 1000 ms after itself instead of queueing another.
                        retryHandler.removeCallbacks(retryPoll);
                        retryHandler.postDelayed(retryPoll, 1000L);
                    }
                });
            }
        }
    }

    /**
     * Marks a media as complete at this step and waiting to be downloaded eventually, clears its
     * Google Photos flag and saves it. Used both for newly created medias and for local medias
     * still processing at Google Photos.
     */
    private void setMediaStatus(Media media) {
        media.setCurrentProgress(100);
        media.setFileStatus(FileStatus.DownloadEventually.ordinal());

        media.setFromGooglePhotos(false);
        Media.saveMedia(media);
    }

    /**
     * When bookId is not a valid number nothing happens, not even the next poll.
     * durationDownloaded is stored on the book as given, and the caller passes 0.0.
     */
    void setBookStatus(String bookId, UploadProgressResponse uploadProgressResponse, int mediasToDownload,
                       int waitingGooglePhotosQty, int mediasToUpload, Double durationDownloaded){
        if(Util.isStringValidNumber(bookId)) {
            Book book = Book.getBook(bookId);
            if (Util.isObjectNotNull(book)) {
                long audiosToBeUploaded = Audio.getAudiosCount(String.valueOf(book.getBookId()));
                int mediasCount = Util.isListFilled(uploadProgressResponse.getMedias()) ? uploadProgressResponse.getMedias().size() : 0;
                // The total counts the reply's medias, one cover and the book's audios, while
                // chapters count only the medias. Example: 3 medias and 2 audios give 3 + 1 + 2 =
                // 6; with 2 still to download and 1 to upload, 4 are downloaded and 5 uploaded.
                book.setNumberOfMedias(mediasCount + 1 + (int) audiosToBeUploaded);
                book.setNumberOfChapters(mediasCount);
                book.setMediasAlreadyDownloaded(book.getNumberOfMedias() - mediasToDownload);
                book.setMediasAlreadyUploaded(book.getNumberOfMedias() - mediasToUpload);
                book.setDurationAlreadyDownloaded(durationDownloaded);
                // Once the server reports Google Photos done, the first matching rule sets the
                // status, so their order matters, and the processing flag is then cleared.
                if (uploadProgressResponse.isGooglePhotosProcessDone()) {
                    // A book still flagged as processing with nothing left to upload becomes
                    // NeedToUpdate, even if downloads remain.
                    if (Util.isBookProcessingGooglePhotos(book) && mediasToUpload == 0) {
                        book.setStatus(BookStatus.NeedToUpdate.ordinal());
                    } else if (mediasToDownload > 0 && mediasToUpload > 0) {
                        book.setStatus(BookStatus.DownloadingAndUploadingFiles.ordinal());
                    } else if (mediasToDownload - waitingGooglePhotosQty > 0) {
                        book.setStatus(BookStatus.DownloadingFiles.ordinal());
                    } else if (mediasToUpload > 0) {
                        book.setStatus(BookStatus.UploadingFiles.ordinal());
                    } else {
                        book.setStatus(BookStatus.Synchronized.ordinal());
                    }
                    book.setProcessingGooglePhotos(0);
                } else {
                    // While Google Photos is still processing, the book is ready to play only when
                    // the duration downloaded so far, computed from its playable medias and
                    // chapter count, exceeds MIN_TIME_BOOK_DOWNLOADED_TO_PLAY.
                    List<Media> medias = Media.getMediasToPlayForDuration(bookId);
                    if (Util.isListFilled(medias)) {
                        if (Util.getCurrentDurationDownloaded(medias, book.getNumberOfChapters()) > Constants.MIN_TIME_BOOK_DOWNLOADED_TO_PLAY) {
                            book.setStatus(BookStatus.ReadyToPlayProcessingGooglePhotos.ordinal());
                        } else {
                            book.setStatus(BookStatus.ProcessingGooglePhotos.ordinal());
                        }
                    } else {
                        book.setStatus(BookStatus.ProcessingGooglePhotos.ordinal());
                    }
                }
                Book.saveBook(book);
            }

            // "book_extra" is the same key as PostCompletedMediasService.BOOK_EXTRA; the bundle
            // holds null when no book row matched bookId.
            Bundle b = new Bundle();
            b.putParcelable("book_extra", book);

            // Sent only when the application has a receiver with a listener attached; otherwise
            // this update is not delivered.
            if (Util.isObjectNotNull(SnapApplication.mReceiver) && Util.isObjectNotNull(SnapApplication.mReceiver.getReceiver()))
                SnapApplication.mReceiver.send(PostCompletedMediasService.STATUS_NEW_MEDIA_POSTED, b);

            if (Util.isObjectNotNull(book))
                Log.d(TAG, "Posted status " + book.getStatus());

            // Both services are started after every reply with a valid numeric book id, whether or
            // not the book row was found.
            SnapActivity.startUploadService(GooglePhotosBookStatusService.this);
            SnapActivity.startConvertFilesService(GooglePhotosBookStatusService.this);

            //updates info about googlephotos every 1s
            Handler handler = new Handler(Looper.getMainLooper());
            // Each reply that gets here posts its own full pass 1000 ms later, separate from
            // retryPoll, so removeCallbacks on a failure does not cancel it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startGooglePhotosProcess();
                }
            }, 1000L);
        }
    }
}
