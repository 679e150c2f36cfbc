/*
 * Merges book lists fetched from the server with the books stored locally for one list owner, then
 * builds category sections and a top-books list for the UI. doInBackground loads the owner's local
 * books and merges each server book into its local copy or stores it as new. It then deletes local
 * books that no server book matched, asks Util.getBookCategories for sections, and builds the top
 * list; onPostExecute hands all of it to OnBooksListedListener. localBooks is shared state:
 * getBookById removes each match from it, so whatever is left afterwards is exactly what gets
 * deleted.
 */
package com.dravonix.assyncClasses;

import android.content.Context;
import android.os.AsyncTask;

import com.dravonix.enums.TypeOfMedias;
import com.dravonix.listener.OnBooksListedListener;
import com.dravonix.listener.OnCategoriesListed;
import com.dravonix.model.Audio;
import com.dravonix.model.Book;
import com.dravonix.model.BookCover;
import com.dravonix.model.BookPrivacy;
import com.dravonix.model.ExpandableListSection;
import com.dravonix.model.Media;
import com.dravonix.service.BookStatus;
import com.dravonix.util.Constants;
import com.dravonix.util.DateUtil;
import com.dravonix.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ListBooks extends AsyncTask<Void, Void, Void> implements OnCategoriesListed {

    Context mContext;
    ArrayList<Book> mMyBooks = new ArrayList<>();
    /**
     * Other users' top books. Each is flagged with topBook 1 before merging, and buildTopFilmsList
     * later appends this user's own flagged top books to the same list.
     */
    ArrayList<Book> mOtherUsersTopBooks = new ArrayList<>();
    String userId;
    String authorName;
    String ownerPhoto;
    /**
     * Captured once in the constructor, so every book saved during one run carries the same listed
     * timestamp.
     */
    String currentTimeStamp;

    OnBooksListedListener mListener;
    /**
     * Local books for userId. The list shrinks as getBookById claims matches, and the books left
     * over are deleted by deleteBooksNotInTheServer.
     */
    ArrayList<Book> localBooks;

    ArrayList<Book> mLastUpdateBooks = new ArrayList<>();
    ArrayList<ExpandableListSection> mBookCategories;
    ArrayList<Book> topBooks;

    /**
     * Set only by onCategoriesListed; when non-null it is moved to the front of topBooks.
     */
    Book lastUpdatedBook;


    boolean isMyBooksScreen;
    boolean isMyFriend;

    /**
     * -1 means nothing is selected. Both ints are overwritten by onCategoriesListed and passed to
     * the listener as {currentGroupOpen, currentPositionClicked}.
     */
    int currentPositionClicked = -1;
    int currentGroupOpen = -1;

    /**
     * Records the id of every server book processed, whether it was refreshed, left unchanged or
     * stored as new.
     */
    ArrayList<Long> bookIdsUpdated = new ArrayList<>();

    public ListBooks(Context context, ArrayList<Book> mMyBooks, ArrayList<Book> mOtherUsersTopBooks, OnBooksListedListener mListener, String userId, String authorName, String ownerPhoto, boolean isMyBooksScreen, boolean isMyFriend){
        this.mMyBooks = mMyBooks;
        this.mOtherUsersTopBooks = mOtherUsersTopBooks;
        this.mContext = context;
        this.mListener = mListener;
        this.userId = userId;
        this.authorName = authorName;
        this.ownerPhoto = ownerPhoto;
        this.isMyBooksScreen = isMyBooksScreen;
        this.isMyFriend = isMyFriend;
        this.currentTimeStamp = DateUtil.getCurrentTimeStampString();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Must be loaded before updateBooksInfo runs, since getBookById searches and consumes this
        // list.
        localBooks = Book.getListOwnerUserIdBooks(userId);

        // This user's books are merged first, so they claim matching local copies before other
        // users' top books. A book id in both lists finds its local copy only here.
        mMyBooks = updateBooksInfo(mMyBooks, true, isMyBooksScreen);

        if (Util.isListFilled(mOtherUsersTopBooks)) {
            for (Book book : mOtherUsersTopBooks) {
                // Done before merging so that, for books new to this device, the top-book flags
                // derived from getTopBook() == 1 are set.
                book.setTopBook(1);
            }
        }
        mOtherUsersTopBooks = updateBooksInfo(mOtherUsersTopBooks, false, isMyBooksScreen);

        // Runs after both merges, so only local books matched by neither server list are removed.
        deleteBooksNotInTheServer();

        // buildTopFilmsList reads lastUpdatedBook, which is set only through onCategoriesListed,
        // so categories are listed first.
        listBookCategories();
        buildTopFilmsList();
        return null;
    }

    private void deleteBooksNotInTheServer() {
        if (Util.isListFilled(localBooks)) {
            for (Book deletedBook : localBooks) {
                Book.removeBook(deletedBook);
            }
        }
    }

    /**
     * Builds topBooks in this order: lastUpdatedBook first, then other users' top books sorted by
     * top-book date, then every remaining book of mMyBooks sorted by views. Own books flagged
     * isMyTopBook join mOtherUsersTopBooks before that date sort, except the last updated one.
     * myTopBooks is the same list object as mMyBooks, so the views sort reorders mMyBooks in
     * place.
     */
    private void buildTopFilmsList(){
        topBooks = new ArrayList<>();

        ArrayList<Book> myTopBooks = mMyBooks;
        if (Util.isListFilled(myTopBooks)){
            for (Book topBook :  myTopBooks){
                if (topBook.isMyTopBook()) {
                    // Skips the book matching lastUpdatedBook, which is inserted at index 0 later.
                    // When lastUpdatedBook is null, every flagged book is added.
                    if ((!Util.isObjectNotNull(lastUpdatedBook)) || (topBook.getBookId() != lastUpdatedBook.getBookId())) {
                        // mOtherUsersTopBooks is still null if the caller passed null, because
                        // updateBooksInfo returns the list it was given; it is created here on
                        // demand.
                        if (!Util.isObjectNotNull(mOtherUsersTopBooks)){
                            mOtherUsersTopBooks = new ArrayList<>();
                        }
                        mOtherUsersTopBooks.add(topBook);
                    }
                }
            }
        }

        if (Util.isListFilled(mOtherUsersTopBooks)){
            Collections.sort(mOtherUsersTopBooks, new Book.CompareByTopBookDate());
            if (Util.isListFilled(mOtherUsersTopBooks)){
                topBooks.addAll(mOtherUsersTopBooks);
            }
        }

        if (Util.isObjectNotNull(lastUpdatedBook)){
            for (Iterator<Book> iter = topBooks.iterator(); iter.hasNext(); ) {
                Book topBook = iter.next();
                // Ids are compared as strings, so equal values held in different Long objects
                // still match. Any copy already in the list is removed before the last updated
                // book goes to the front.
                if (topBook.getBookId().toString().equals(lastUpdatedBook.getBookId().toString())) {
                    iter.remove();
                }
            }
            topBooks.add(0, lastUpdatedBook);
        }

        if (Util.isListFilled(myTopBooks)){
            Collections.sort(myTopBooks, Book.compareByViews());
            for (Book topBook :  myTopBooks){
                // List.contains uses Book.equals to decide whether a book is already present.
                if (!topBooks.contains(topBook))
                    topBooks.add(topBook);
            }
        }
    }


    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // The group and position ints stay -1 unless the categories callback set them.
        mListener.onBooksListed(mBookCategories, topBooks, lastUpdatedBook, new int[] {currentGroupOpen, currentPositionClicked});
    }

    /**
     * Merges each server book with the local copy of the same id and returns the same list object,
     * with its books changed in place. A matched book is fully refreshed, and its local copy
     * saved, only when isLocalBookOutDated says so. An unmatched book is marked NeedToUpdate,
     * replaces any stored book with that id, and is saved. Null entries are skipped, and a null or
     * empty list is returned unchanged.
     */
    private ArrayList<Book> updateBooksInfo(ArrayList<Book> serverBooks, boolean isMyBooks, boolean isMyBooksScreen){
        Iterator<Book> serverBookIterator = null;
        if (serverBooks != null && serverBooks.size() > 0){
            serverBookIterator = serverBooks.iterator();
        }
        if (serverBookIterator!=null){
            while(serverBookIterator.hasNext()){
                Book serverBook = serverBookIterator.next();
                if (Util.isObjectNotNull(serverBook)) {
                    // getBookById also removes the match from localBooks, which keeps that local
                    // book from being deleted later.
                    Book localBook = getBookById(serverBook.getBookId());
                    if (Util.isObjectNotNull(localBook)){

                        // Other users' books get an empty userId, while the list owner is set to
                        // userId either way.
                        serverBook.setUserId(isMyBooks ? userId : "");
                        serverBook.setListOwnerUserId(userId);
                        // File id and orientation come only from the local copy, so they are
                        // copied even when nothing else changes.
                        serverBook.setFileId(localBook.getFileId());
                        serverBook.setOrientation(localBook.getOrientation());

                        // Only a changed last-update string, or an empty local one, triggers the
                        // full refresh below; otherwise the id is just recorded.
                        if (isLocalBookOutDated(localBook, serverBook)) {

                            // Timestamp and the like, view and comment counters are taken from the
                            // server.
                            localBook.setTimestamp(serverBook.getTimestamp());

                            localBook.setLikes(serverBook.getLikes());
                            localBook.setViews(serverBook.getViews());
                            localBook.setComments(serverBook.getComments());

                            // Owner name and photo are set for this user's books, or for any book
                            // when not on the my-books screen.
                            if ((isMyBooks) || !isMyBooksScreen) {
                                localBook.setOwnerName(authorName);
                                localBook.setOwnerPhoto(ownerPhoto);
                            }

                            serverBook.setFileId(localBook.getFileId());
                            serverBook.setOrientation(localBook.getOrientation());

                            int mediasAlreadyUploadedCount = (int) Media.getMediasAlreadyUploadedCount(String.valueOf(serverBook.getBookId()));
                            int mediasAlreadyUploadedProcessingAtServerCount = (int) Media.getProcessingAtServerMediasCount(String.valueOf(serverBook.getBookId()));

                            int mediasAlreadyDownloadedCount = (int) Media.getMediasAlreadyDownloadedCount(String.valueOf(serverBook.getBookId()));

                            int audiosAlreadyUploadedCount = (int) Audio.getAudiosAlreadyUploadedCount(String.valueOf(serverBook.getBookId()));
                            int audiosAlreadyDownloadedCount = (int) Audio.getAudiosAlreadyDownloadedCount(String.valueOf(serverBook.getBookId()));

                            BookCover bookCover = BookCover.getBookCover(String.valueOf(serverBook.getBookId()));

                            // The downloaded total counts media, audio, and one more for a
                            // downloaded cover, e.g. 4 media + cover + 2 audios = 7. Both copies
                            // get the same value.
                            serverBook.setMediasAlreadyDownloaded(mediasAlreadyDownloadedCount + (Util.isCoverAlreadyDownloaded(bookCover) ? 1 : 0) + audiosAlreadyDownloadedCount);
                            localBook.setMediasAlreadyDownloaded(mediasAlreadyDownloadedCount + (Util.isCoverAlreadyDownloaded(bookCover) ? 1 : 0) + audiosAlreadyDownloadedCount);

                            // The server copy subtracts media still processing at the server,
                            // while the local copy does not. For example, 5 uploaded media + cover
                            // + 1 audio - 2 processing gives 5 for serverBook and 7 for localBook.
                            serverBook.setMediasAlreadyUploaded(mediasAlreadyUploadedCount + (Util.isCoverAlreadyUploaded(bookCover) ? 1 : 0) + audiosAlreadyUploadedCount - mediasAlreadyUploadedProcessingAtServerCount);
                            localBook.setMediasAlreadyUploaded(mediasAlreadyUploadedCount + (Util.isCoverAlreadyUploaded(bookCover) ? 1 : 0) + audiosAlreadyUploadedCount);

                            serverBook.setMediasAlreadyUploadedProcessing(localBook.getMediasAlreadyUploadedProcessing());

                            // Downloaded duration is summed only for books not yet playable, from
                            // the media that Media.getMediasToPlayForDuration returns.
                            if (!Util.isBookReadyToBePlayed(serverBook)) {
                                Double durationAlreadyDownloaded = getDurationAlreadyDownloaded(Media.getMediasToPlayForDuration(String.valueOf(serverBook.getBookId())));
                                serverBook.setDurationAlreadyDownloaded(durationAlreadyDownloaded);
                                localBook.setDurationAlreadyDownloaded(durationAlreadyDownloaded);
                            }

                            serverBook.setNumberOfMedias(localBook.getNumberOfMedias());
                            serverBook.setNumberOfChapters(localBook.getNumberOfChapters());

                            serverBook.setDurationAlreadyDownloaded(localBook.getDurationAlreadyDownloaded());

                            serverBook.setPhotoLink(localBook.getPhotoLink());
                            serverBook.setPhoto(localBook.getPhoto());
                            serverBook.setPhotoThumbLink(localBook.getPhotoThumbLink());

                            serverBook.setLocalPhoto(localBook.getLocalPhoto());
                            serverBook.setLocalPhotoPath(localBook.getLocalPhotoPath());

                            serverBook.setHasGooglePhotosThumbInFirstLoad(localBook.hasGooglePhotosThumbInFirstLoad());
                            serverBook.setProcessingGooglePhotos(localBook.isProcessingGooglePhotos() ? 1 : 0);

                            if (!serverBook.isProcessingGooglePhotos()) {
                                // Uses the local counts set just above, e.g. 7 media with 7
                                // downloaded and 7 uploaded gives Synchronized. With enough
                                // downloaded duration, a downloading book becomes
                                // ReadyToPlayDownloading, and an uploading book stays
                                // UploadingFiles.
                                if (localBook.getNumberOfMedias() > 0 && localBook.getNumberOfMedias() == localBook.getMediasAlreadyDownloaded() && localBook.getNumberOfMedias() == localBook.getMediasAlreadyUploaded()) {
                                    serverBook.setStatus(BookStatus.Synchronized.ordinal());
                                    localBook.setStatus(BookStatus.Synchronized.ordinal());
                                } else {
                                    if (localBook.getDurationAlreadyDownloaded() >= Constants.MIN_TIME_BOOK_DOWNLOADED_TO_PLAY) {
                                        if (localBook.getStatus() == BookStatus.DownloadingFiles.ordinal()) {
                                            serverBook.setStatus(BookStatus.ReadyToPlayDownloading.ordinal());
                                            localBook.setStatus(BookStatus.ReadyToPlayDownloading.ordinal());
                                        } else if (localBook.getStatus() == BookStatus.UploadingFiles.ordinal()) {
                                            serverBook.setStatus(BookStatus.UploadingFiles.ordinal());
                                        }
                                    }
                                }

                                // This block decides serverBook's final status: NeedToUpdate, or
                                // else a copy of the local status, which includes any change made
                                // above.
                                if (localBook.getStatus() == BookStatus.NeedToUpdate.ordinal()) {
                                    serverBook.setStatus(BookStatus.NeedToUpdate.ordinal());
                                    localBook.setStatus(BookStatus.NeedToUpdate.ordinal());
                                } else if ((DateUtil.getDateTimeStamp(DateUtil.stringToDate(serverBook.getLastUpdateString())) > DateUtil.getDateTimeStamp(DateUtil.stringToDate(localBook.getLastUpdateString()))) && (localBook.getStatus() != BookStatus.ProcessingGooglePhotos.ordinal())) {
                                    serverBook.setStatus(BookStatus.NeedToUpdate.ordinal());
                                    localBook.setStatus(BookStatus.NeedToUpdate.ordinal());
                                } else {
                                    serverBook.setStatus(localBook.getStatus());
                                }
                            } else {
                                // While processing, the book becomes ready to play once the
                                // downloaded duration reaches
                                // Constants.MIN_TIME_BOOK_DOWNLOADED_TO_PLAY; below that it stays
                                // in the plain processing status.
                                if (localBook.getDurationAlreadyDownloaded() >= Constants.MIN_TIME_BOOK_DOWNLOADED_TO_PLAY) {
                                    serverBook.setStatus(BookStatus.ReadyToPlayProcessingGooglePhotos.ordinal());
                                    localBook.setStatus(BookStatus.ReadyToPlayProcessingGooglePhotos.ordinal());
                                } else {
                                    serverBook.setStatus(BookStatus.ProcessingGooglePhotos.ordinal());
                                    localBook.setStatus(BookStatus.ProcessingGooglePhotos.ordinal());
                                }
                            }


                            serverBook.setUserId(isMyBooks ? userId : "");
                            serverBook.setListOwnerUserId(userId);

                            // NeedToUpdate resets the media type to NOT_IDENTIFIED on both copies.
                            if (localBook.getStatus() == BookStatus.NeedToUpdate.ordinal()) {
                                localBook.setTypeOfMedias(TypeOfMedias.NOT_IDENTIFIED.ordinal());
                                serverBook.setTypeOfMedias(TypeOfMedias.NOT_IDENTIFIED.ordinal());
                            }

                            // A FriendsOnly book for which isFromFacebookFriend is true is stored
                            // as Public; other privacy values pass through. The local copy is set
                            // first from the server's original value, so both copies end up equal.
                            localBook.setBookStatus(((serverBook.isFromFacebookFriend()) && (serverBook.getBookStatus() == BookPrivacy.FriendsOnly.ordinal())) ? BookPrivacy.Public.ordinal() : serverBook.getBookStatus());

                            serverBook.setBookStatus(((serverBook.isFromFacebookFriend()) && (serverBook.getBookStatus() == BookPrivacy.FriendsOnly.ordinal())) ? BookPrivacy.Public.ordinal() : serverBook.getBookStatus());

                            localBook.setLastBookListedTimeStamp(currentTimeStamp);
                            serverBook.setLastBookListedTimeStamp(currentTimeStamp);

                            bookIdsUpdated.add(serverBook.getBookId());

                            // Only the local copy is saved; serverBook is returned to the caller.
                            Book.saveBook(localBook);
                        }else{
                            bookIdsUpdated.add(serverBook.getBookId());
                        }
                    } else {
                        // No local copy matched, so the server book itself becomes the stored
                        // copy, marked NeedToUpdate.
                        serverBook.setStatus(BookStatus.NeedToUpdate.ordinal());

                        serverBook.setUserId(isMyBooks ? userId : "");
                        serverBook.setListOwnerUserId(userId);

                        if ((isMyBooks) || !isMyBooksScreen) {
                            serverBook.setOwnerName(authorName);
                            serverBook.setOwnerPhoto(ownerPhoto);
                        }

                        if (serverBook.getStatus() == BookStatus.NeedToUpdate.ordinal()) {
                            serverBook.setTypeOfMedias(TypeOfMedias.NOT_IDENTIFIED.ordinal());
                        }

                        // Top-book flags depend on the screen: the user's own top book on the
                        // my-books screen, the owner's top book elsewhere.
                        serverBook.setIsMyTopBook(isMyBooksScreen && serverBook.getTopBook() == 1);
                        serverBook.setIsOwnerTopBook(!isMyBooksScreen && serverBook.getTopBook() == 1);

                        serverBook.setBookStatus(((serverBook.isFromFacebookFriend()) && (serverBook.getBookStatus() == BookPrivacy.FriendsOnly.ordinal())) ? BookPrivacy.Public.ordinal() : serverBook.getBookStatus());

                        // Any stored book with this id is deleted first, and serverBook is then
                        // saved in its place.
                        Book bookToDelete = Book.getBook(String.valueOf(serverBook.getBookId()));
                        if (Util.isObjectNotNull(bookToDelete)){
                            bookToDelete.delete();
                        }

                        serverBook.setLastBookListedTimeStamp(currentTimeStamp);
                        bookIdsUpdated.add(serverBook.getBookId());

                        Book.saveBook(serverBook);
                    }
                }
            }
        }

        return serverBooks;
    }

    /**
     * Linear search comparing ids as strings. The match is removed from localBooks as it is
     * returned, so each local book is claimed at most once and a second lookup of the same id
     * returns null.
     */
    private Book getBookById(Long bookId){
        for (Iterator<Book> iterator = localBooks.iterator(); iterator.hasNext(); ) {
            Book book = iterator.next();
            if (String.valueOf(book.getBookId()).equals(String.valueOf(bookId))) {
                iterator.remove();
                return book;
            }
        }

        return null;
    }

    private boolean isLocalBookOutDated(Book localBook, Book newBook){
        // True when both last-update strings are valid and differ, or when the local string is
        // empty. For example, "a" against "b" gives true, while two equal valid strings give
        // false.
        return (Util.isObjectNotNull(localBook)&&((Util.isStringValid(localBook.getLastUpdateString())&&Util.isStringValid(newBook.getLastUpdateString())&&(!localBook.getLastUpdateString().equals(newBook.getLastUpdateString())))||(localBook.getLastUpdateString().equals(""))));
    }

    /**
     * Joins this user's books and the top books into one list for Util.getBookCategories, passing
     * this task as the callback that stores the categories and lastUpdatedBook.
     */
    private void listBookCategories(){

        ArrayList<Book> books = new ArrayList<>();

        if (Util.isListFilled(mMyBooks)){
            books.addAll(mMyBooks);
        }
        if (Util.isListFilled(mOtherUsersTopBooks)){
            books.addAll(mOtherUsersTopBooks);
        }

        Util.getBookCategories(mContext, books,this, isMyBooksScreen);
    }

    /**
     * Adds up the duration of each media item; an empty list gives 0.0.
     */
    Double getDurationAlreadyDownloaded(List<Media> medias){
        Double durationAlreadyDownloaded = 0.0;
        for (Media media : medias){
            durationAlreadyDownloaded = durationAlreadyDownloaded + media.getDuration();
        }

        return durationAlreadyDownloaded;
    }

    /**
     * Stores the categories result in fields that buildTopFilmsList and onPostExecute read later.
     */
    @Override
    public void onCategoriesListed(Book lastUpdatedBook, ArrayList<ExpandableListSection> mBookCategories, int currentGroupOpen, int currentPositionClicked, ArrayList<Book> mLastUpdateBooks) {
        this.lastUpdatedBook = lastUpdatedBook;
        this.mBookCategories = mBookCategories;
        this.mLastUpdateBooks = mLastUpdateBooks;
        this.currentGroupOpen = currentGroupOpen;
        this.currentPositionClicked = currentPositionClicked;
    }
}
