/*
 * Decides on the background thread what tapping play on a book leads to, and reports it through
 * OnPlayBookListener. The outcome is one of: show play options, ask for a password, warn that the
 * book is being processed, request an update, start downloading, or open the player.
 * doInBackground checks the book's state in a fixed order and the first match wins.
 * prepareBookToBePlayed is the fallback: it counts files still to download, promotes deferred
 * ones, saves the book and picks an outcome. Outcomes other than openBook end with cancel(true),
 * and listener methods are called from the background thread.
 */
package com.dravonix.assyncClasses;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dravonix.activity.PlayerActivity;
import com.dravonix.enums.DownloadPriority;
import com.dravonix.enums.PlayOptions;
import com.dravonix.listener.OnPlayBookListener;
import com.dravonix.model.Audio;
import com.dravonix.model.Book;
import com.dravonix.model.BookCover;
import com.dravonix.model.BookPrivacy;
import com.dravonix.model.Media;
import com.dravonix.model.User;
import com.dravonix.service.BookStatus;
import com.dravonix.service.FileStatus;
import com.dravonix.util.Constants;
import com.dravonix.util.Util;

import java.util.ArrayList;
import java.util.List;

public class PlayClick extends AsyncTask<Void, Void, Void> {

    Context mContext;
    Book mBook;
    long mBookId;
    OnPlayBookListener mListener;
    Intent playBookIntent;
    /**
     * mPlayOption is compared with these two values. Only DIRECT_PLAY counts and promotes files in
     * prepareBookToBePlayed.
     */
    public static String DIRECT_PLAY = "direct_play";
    public static String SHOW_OPTIONS = "show_options";
    boolean mSavePassword = false;
    String bookPassword;
    String mPlayOption;

    public PlayClick(Context mContext, Book book, String password, OnPlayBookListener listener, boolean savePassword, String playOption) {
        this.mContext = mContext;
        // The id is read here, so book must not be null.
        this.mBookId = book.getBookId();
        this.mBook = book;
        this.mListener = listener;
        this.bookPassword = password;
        this.mSavePassword = savePassword;
        this.mPlayOption = playOption;
    }

    @Override
    protected Void doInBackground(Void... arg0) {

        playBookIntent = new Intent(mContext, PlayerActivity.class);

        if (mBook != null) {
            // Checked first. A book already downloading only shows options under SHOW_OPTIONS;
            // under DIRECT_PLAY no branch runs and no listener is called.
            if (isBookDownloading()) {
                if (mPlayOption.equals(SHOW_OPTIONS)) {
                    showPopUp();
                }
            } else if (isBookNeedingAuthentication()) {
                mListener.onPasswordNeeded(mBook.getBookId(), mBook.getPassword());
                cancel(true);
            } else if (Util.isBookReadyToBePlayed(mBook)) {
                openBook();
            } else if (isBookProcessingGooglePhotos()) {
                notifyUserAboutBookBeingProcessed();
            } else if (Util.isBookNeedingToBeUpdate(mBook)) {
                // With mSavePassword set, the given password is saved with the book before the
                // update is requested.
                if (mSavePassword) {
                    mBook.setPassword(bookPassword);
                    Book.saveBook(mBook);
                }
                updateBook(bookPassword, false);
            } else if (Util.isBookReadyToShowPopUp(mBook, mPlayOption)) {
                showPopUp();
            } else {
                prepareBookToBePlayed();
            }
        }

        return null;
    }

    private void showPopUp() {
        ArrayList<String> playOptions = Util.getPlayOptions(mBook, mContext);
        playBookIntent.putExtra("book_id", String.valueOf(mBookId));
        mListener.showPlayOptions(playOptions, playBookIntent, mBook);
        cancel(true);
    }

    private void notifyUserAboutBookBeingProcessed() {
        mListener.notifyUserAboutBookBeingProcessed();
        cancel(true);
    }

    private void prepareBookToBePlayed() {
        //Here I am preparing the book to be played
        List<Media> mediasFromBook = Media.getMediasFromBook(mBook.getBookId());
        List<Audio> audios = Audio.find(Audio.class, "book_id = " + String.valueOf(mBook.getBookId()));
        List<BookCover> bookCovers = Book.find(BookCover.class, "book_id = " + String.valueOf(mBook.getBookId()));

        if (mediasFromBook != null && mediasFromBook.size() > 0) {
            int qtdOfMedias = 0, qtdOfMediasNeededToDownload = 0;

            BookCover bookCover = null;
            // Only the first cover is used. It counts as one file, and a cover that is deferred or
            // still processing at the server is marked NeedToDownload and counted as one to
            // download.
            if (Util.itemExists(bookCovers, 0) && mPlayOption.equals(DIRECT_PLAY)) {
                bookCover = bookCovers.get(0);
                qtdOfMedias = 1;
                if (bookCover.getFileStatus() == FileStatus.DownloadEventually.ordinal() ||
                        bookCover.getFileStatus() == FileStatus.ProcessingAtServer.ordinal()) {
                    qtdOfMediasNeededToDownload = 1;
                    bookCover.setFileStatus(FileStatus.NeedToDownload.ordinal());//In case if was processing at server
                    BookCover.saveBookCover(bookCover);
                }
            }

            if (Util.isListFilled(mediasFromBook) && mPlayOption.equals(DIRECT_PLAY)) {
                qtdOfMedias += mediasFromBook.size();
                int mediaPosition = 1;
                Double totalDurationDownloaded = 0d;
                for (Media media : mediasFromBook) {
                    if (media.getFileStatus() == FileStatus.DownloadEventually.ordinal()) {
                        media.setFileStatus(FileStatus.NeedToDownload.ordinal());
                        media.setPosition(mediaPosition);
                        // Priority is chosen before the media's duration is added, so promoted
                        // media stay HIGH until their summed duration reaches the minimum.
                        // Example: with a minimum of 60 and durations 40, 30 and 50, the first two
                        // are HIGH (sums 0 and 40) and the third is LOW (sum 70).
                        if (totalDurationDownloaded < Constants.MIN_TIME_BOOK_DOWNLOADED_TO_PLAY) {
                            media.setDownloadPriority(DownloadPriority.HIGH.ordinal());

                        } else {
                            media.setDownloadPriority(DownloadPriority.LOW.ordinal());
                        }
                        totalDurationDownloaded += media.getDuration();
                        Media.saveMedia(media);
                    }

                    // Counts each media now waiting for download, including those just promoted.
                    if (media.getFileStatus() == FileStatus.NeedToDownload.ordinal() ||
                            (bookCover != null && bookCover.getFileStatus() == FileStatus.DownloadEventually.ordinal())) {
                        qtdOfMediasNeededToDownload += 1;
                    }
                    mediaPosition = mediaPosition + 1;
                }
            }

            if (Util.isListFilled(audios) && mPlayOption.equals(DIRECT_PLAY)) {
                qtdOfMedias += audios.size();
                for (Audio audio : audios) {
                    // Audios are promoted and counted like media but get no position or priority.
                    if (audio.getFileStatus() == FileStatus.DownloadEventually.ordinal()) {
                        audio.setFileStatus(FileStatus.NeedToDownload.ordinal());
                        audio.save();
                    }

                    if (audio.getFileStatus() == FileStatus.NeedToDownload.ordinal()) {
                        qtdOfMediasNeededToDownload += 1;
                    }

                }
            }

            // Under SHOW_OPTIONS nothing is counted, so the stored totals are kept. Example: cover 1 + 5
            // media + 2 audios = 8; with 3 still to download, 5 are stored as already downloaded.
            if (mPlayOption.equals(DIRECT_PLAY)) {
                mBook.setNumberOfMedias(qtdOfMedias);
            }
            // Must run before getBookStatus, which reads the duration already downloaded to choose
            // between ReadyToPlayDownloading and DownloadingFiles.
            Double currentDurationDownloaded = Util.getCurrentDurationDownloaded(mediasFromBook, mBook.getNumberOfChapters());
            mBook.setDurationAlreadyDownloaded(currentDurationDownloaded);
            int status = getBookStatus(qtdOfMediasNeededToDownload, mBook.getStatus());
            if (mSavePassword) {
                mBook.setPassword(bookPassword);
            }

            // Under SHOW_OPTIONS the count is always 0, so only the last branch is taken; the
            // first two both need files left to download.
            if (qtdOfMediasNeededToDownload > 0 && !isBookNeedingToBeUpdated()) {
                mBook.setStatus(status);
                mBook.setMediasAlreadyDownloaded(mBook.getNumberOfMedias() - qtdOfMediasNeededToDownload);
                mBook.setTypeOfMedias(Util.getMediasType((ArrayList) mediasFromBook));
                Book.saveBook(mBook);
                mListener.startDownloading(mBook.getNumberOfMedias(), mBook.getBookId());
                cancel(true);
            } else if (isBookNeedingToBeUpdated() && qtdOfMediasNeededToDownload > 0) {
                updateBook(bookPassword, true);
            } else {
                mBook.setStatus(status);
                if (mPlayOption.equals(DIRECT_PLAY)) {
                    mBook.setMediasAlreadyDownloaded(mBook.getNumberOfMedias() - qtdOfMediasNeededToDownload);
                }
                Book.saveBook(mBook);
                // With nothing left to download, a book whose status is neither Updated nor
                // ReadyToPlayDownloading is sent for an update; the others open.
                if (mBook.getStatus() != BookStatus.Updated.ordinal() && mBook.getStatus() != BookStatus.ReadyToPlayDownloading.ordinal()) {
                    if (qtdOfMediasNeededToDownload == 0) {
                        updateBook(bookPassword, false);
                    }
                } else {
                    openBook();
                }
            }

        } else {
            // With no media stored for the book, it is saved and an update is requested. The
            // password already stored on the book is preferred over the one given, and
            // goToUserBooks is true except under SHOW_OPTIONS.
            if (mSavePassword) {
                mBook.setPassword(bookPassword);
            }
            Book.saveBook(mBook);
            String passwordToUse;
            if (Util.isStringValid(mBook.getPassword())) {
                passwordToUse = mBook.getPassword();
            } else {
                passwordToUse = bookPassword;
            }
            updateBook(passwordToUse, !mPlayOption.equals(SHOW_OPTIONS));
        }
    }

    /**
     * Upload states win: UploadingFiles or DownloadingAndUploadingFiles always becomes
     * DownloadingAndUploadingFiles, even with nothing to download. Otherwise, with files left, the
     * book is ReadyToPlayDownloading once the downloaded duration reaches
     * Constants.MIN_TIME_BOOK_DOWNLOADED_TO_PLAY, else DownloadingFiles. With none left, the
     * initial status is kept.
     */
    private int getBookStatus(int qtdOfMediasNeededToDownload, int initialStatus) {
        int status = initialStatus;
        if (initialStatus != BookStatus.UploadingFiles.ordinal() && initialStatus != BookStatus.DownloadingAndUploadingFiles.ordinal()) {
            if (qtdOfMediasNeededToDownload > 0) {
                if (mBook.getDurationAlreadyDownloaded() >= Constants.MIN_TIME_BOOK_DOWNLOADED_TO_PLAY) {
                    status = BookStatus.ReadyToPlayDownloading.ordinal();
                } else {
                    status = BookStatus.DownloadingFiles.ordinal();
                }
            }
        } else {
            status = BookStatus.DownloadingAndUploadingFiles.ordinal();
        }
        return status;
    }


    private void updateBook(String bookPassword, boolean goToUserBooks) {
        mListener.updateBook(mBook.getBookId(), bookPassword, goToUserBooks);
        cancel(true);
    }

    /**
     * Unlike the other outcomes, this does not cancel. The book is saved first, with the password
     * when mSavePassword is set. Options are shown only under SHOW_OPTIONS with at least one
     * option; otherwise the player starts with COMPLETE_PLAY and an is_my_book flag.
     */
    private void openBook() {
        playBookIntent.putExtra("book_id", String.valueOf(mBookId));
        ArrayList<String> playOptions = Util.getPlayOptions(mBook, mContext);

        if (mSavePassword) {
            mBook.setPassword(bookPassword);
        }
        Book.saveBook(mBook);
        if (playOptions.size() > 0 && mPlayOption.equals(SHOW_OPTIONS)) {
            mListener.showPlayOptions(playOptions, playBookIntent, mBook);
        } else {
            playBookIntent.putExtra("is_my_book", (mBook.getUserId().equals(User.getInstance().getUserIdString())));
            mListener.goToPlayer(playBookIntent, PlayOptions.COMPLETE_PLAY.ordinal(), String.valueOf(mBook.getBookId()));
        }
    }

    /**
     * Here getBookStatus holds the privacy level, unlike getStatus. A password is needed only for
     * another user's private or friends-only book when none was passed in.
     */
    private boolean isBookNeedingAuthentication() {

        return (mBook.getBookStatus() == BookPrivacy.Private.ordinal() ||
                mBook.getBookStatus() == BookPrivacy.FriendsOnly.ordinal())
                && !mBook.getUserId().equals(User.getInstance().getUserIdString())
                && !Util.isObjectNotNull(bookPassword);
    }

    private boolean isBookDownloading() {
        return mBook.getStatus() == BookStatus.DownloadingFiles.ordinal() ||
                mBook.getStatus() == BookStatus.DownloadingAndUploadingFiles.ordinal();

    }

    private boolean isBookProcessingGooglePhotos() {
        return mBook.isProcessingGooglePhotos();
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

    public boolean isBookNeedingToBeUpdated() {
        return mBook.getStatus() == BookStatus.NeedToUpdate.ordinal();
    }
}
