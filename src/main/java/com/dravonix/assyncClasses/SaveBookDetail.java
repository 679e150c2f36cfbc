/*
 * Persists a book detail response from the server into the local database on a background thread,
 * then hands the saved Book, the operation name and the medias it touched to a listener on the
 * main thread. In the detail operation it merges server medias and audios with stored rows,
 * keeping local file status and deleting stored items the server no longer lists. In the update
 * operation it wipes the stored medias and audios and re-saves the caller's local lists with
 * server ids. While classifying each item, the cover included, it bumps shared counters and flags
 * for downloads, uploads and Google Photos processing. saveBook then builds the Book, carries over
 * local-only fields and derives its status and counts from that state, so it must run after the
 * media passes.
 */
package com.dravonix.assyncClasses;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.dravonix.enums.DownloadPriority;
import com.dravonix.listener.OnBookDetailSavedListener;
import com.dravonix.model.Audio;
import com.dravonix.model.Book;
import com.dravonix.model.BookCover;
import com.dravonix.model.Media;
import com.dravonix.model.User;
import com.dravonix.restclient.response.BookDetailResponse;
import com.dravonix.service.BookStatus;
import com.dravonix.service.FileStatus;
import com.dravonix.util.Blur;
import com.dravonix.util.Constants;
import com.dravonix.util.DateUtil;
import com.dravonix.util.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SaveBookDetail extends AsyncTask<Void, Void, Book> {

    /**
     * Value of currentOperation that selects the update path in doInBackground; any other value,
     * DETAIL included, takes the detail path.
     */
    public static final String UPDATE = "update";
    public static final String DETAIL = "detail";
    /**
     * Last value computed by getBookStatus, kept as an ordinal of BookStatus.
     */
    int bookStatus = BookStatus.Synchronized.ordinal();
    /**
     * Caller's local medias, used only in the update path and for counts when the operation is
     * UPDATE; treatMedias sorts this list in place.
     */
    List<Media> mMedias;
    List<Media> mRemovedMedias;
    List<Audio> mAudios;
    List<Audio> mRemovedAudios;
    String currentOperation;
    BookDetailResponse mBookDetailResponse;
    OnBookDetailSavedListener mListener;
    Book mNewBook;
    BookCover mBookCover;
    String mPassword;
    @SuppressWarnings("FieldCanBeLocal")
    boolean startDownloading = false;
    Context mContext;
    /**
     * Counts medias, audios and the cover that still need a file, both immediate and eventual
     * downloads; setNewBookProperties subtracts it from the total to get the number already
     * downloaded.
     */
    int mediasToDownload = 0;
    /**
     * Items still uploading, and items still processing at Google Photos; both are subtracted from
     * the total to get the number already uploaded.
     */
    int mediasToUpload = 0;
    int mediasToProcess = 0;
    @SuppressWarnings("CanBeFinal")
    double durationPutToDownload = 0;
    /**
     * Stored medias of the book loaded at the start; getMediaById removes each match, so after
     * saveMedias it holds only medias the server no longer lists.
     */
    ArrayList<Media> localMedias;
    boolean mSaveAllMedias;

    /**
     * Summary flags set by the add*List helpers and the new-item branches; getBookStatus reads
     * only these and durationAvailableToPlay.
     */
    boolean hasMediasBeingProcessedAtGooglePhotos = false;
    boolean hasMediasBeingUploaded = false;
    boolean hasMediasBeingDownloaded = false;
    boolean hasMediasSynchronized = false;
    boolean hasMediasToDownloadEventually = false;
    boolean hasDurationEnoughToPlay = false;
    /**
     * Sum of durations of medias whose file is on the device, compared against the minimum
     * playable time when the book is downloading.
     */
    Double durationAvailableToPlay = 0.0;
    boolean shouldStartDownloading = false;
    boolean isMyBooks = false;
    @SuppressWarnings("CanBeFinal")
    ArrayList<Long> mediaIdsUpdated = new ArrayList<>();
    @SuppressWarnings("CanBeFinal")
    ArrayList<Media> updatedMedias = new ArrayList<>();


    public SaveBookDetail(Context context,
                          BookDetailResponse bookjson,
                          String operation,
                          List<Media> mMedias,
                          List<Media> mRemovedMedias,
                          List<Audio> mRemovedAudios,
                          List<Audio> mAudios,
                          OnBookDetailSavedListener listener,
                          boolean startDownloading,
                          String password,
                          boolean saveAllMedias) {
        this.mBookDetailResponse = bookjson;
        this.currentOperation = operation;
        this.mMedias = mMedias;
        this.mRemovedMedias = mRemovedMedias;
        this.mRemovedAudios = mRemovedAudios;
        this.mAudios = mAudios;
        this.mListener = listener;
        this.startDownloading = startDownloading;
        this.mPassword = password;
        this.mContext = context;
        this.mSaveAllMedias = saveAllMedias;

        // Ownership is decided here from the stored copy of the book: only when one exists and its
        // user id matches the current user is isMyBooks true, which later lets files at the
        // server-given android path count as already synchronized.
        Book localBook = Book.getBookById(String.valueOf(bookjson.getBookId()));
        if(Util.isObjectNotNull(localBook)){
            String userId = Util.getString(localBook.getUserId());
            String currentUserId = Util.getString(User.getInstance().getUserIdString());
            isMyBooks = userId.equals(currentUserId);
        }
    }

    @Override
    protected Book doInBackground(Void... params) {
        // Loaded before any deletion so saveMedias can match server medias against what was stored
        // before this run.
        localMedias =  Media.getMediasFromBook(mBookDetailResponse.getBookId());
        ArrayList<Media> newList = mBookDetailResponse.getMedias();
        ArrayList<Audio> newListAudio = mBookDetailResponse.getAudios();

        // Only the media pass differs by operation; saveBook always runs afterwards because it
        // reads the counters and flags those passes fill.
        if(currentOperation.equals(UPDATE)){
            saveBookUpdate(newList, newListAudio);
        } else {
            saveBookDetail(newList, newListAudio);
        }
        return saveBook(newList, newListAudio);
    }

    /**
     * Creates or refreshes the stored cover for the book and classifies it like a media, counting
     * it toward downloads or uploads; needs mNewBook to be set, so it runs from saveBook.
     */
    void setBookCover(){
        String bookId = String.valueOf(mNewBook.getBookId());
        List<BookCover> list =  Book.find(BookCover.class, "book_id = " + bookId);
        BookCover bookCover = null;

        String fileNameLocal = "";
        if(Util.isStringValid(mBookDetailResponse.getPhoto())){
            // Local file name is the part after the last slash, e.g. a photo path ending in
            // /covers/x.jpg gives x.jpg; with no slash lastIndexOf gives -1 and the whole string
            // is kept.
            int index = mBookDetailResponse.getPhoto().lastIndexOf("/") + 1;
            fileNameLocal = mBookDetailResponse.getPhoto().substring(index);
        }

        if(Util.isListFilled(list)){
            bookCover = list.get(0);
        }

        // Existing cover whose photo changed on the server; this is taken only in the detail
        // operation, so an update leaves the stored file name alone and falls to the last branch.
        if(bookCover != null && Util.isStringValid(mBookDetailResponse.getPhoto()) &&
                !bookCover.getFileName().equals(mBookDetailResponse.getPhoto()) && currentOperation.equals(DETAIL) ){
            bookCover.setFileName(mBookDetailResponse.getPhoto());
            bookCover.setLocalfileName(fileNameLocal);
            // For the owner's own book, a file already present at the server-given path is treated
            // as synchronized and not downloaded again.
            if(isMyBooks && Util.isStringValid(mBookDetailResponse.getAndroidPath()) && Util.fileExists(mBookDetailResponse.getAndroidPath())){
                bookCover.setFileStatus(FileStatus.Syncronized.ordinal());
                bookCover.setAndroidPath(isMyBooks ? mBookDetailResponse.getAndroidPath() : "");

                String link = "";
                int blur = 0;
                // Prefetches a 50x50 blurred thumbnail, from the remote thumb link with blur 15 if
                // one exists, else from the local file with blur 25, then warms the full-size
                // local image.
                if(Util.isObjectNotNull(mNewBook) && Util.isStringValid(mNewBook.getPhotoThumbLink())){
                    link = mNewBook.getPhotoThumbLink();
                    blur = 15;
                } else {
                    link = "file://" + bookCover.getAndroidPath();
                    blur = 25;
                }
                Picasso.with(mContext).load(Uri.parse(link)).resize(50, 50)
                        .noFade().noPlaceholder().transform(new Blur(mContext, blur)).fetch();

                Picasso.with(mContext).load(Uri.parse("file://" + bookCover.getAndroidPath())).fetch();
            } else {
                // No usable local file: the cover waits for download now or later depending on
                // startDownloading, and is counted in mediasToDownload either way.
                bookCover.setFileStatus((startDownloading ?
                        FileStatus.NeedToDownload :
                        FileStatus.DownloadEventually).ordinal());
                ++mediasToDownload;
                if(startDownloading){
                    hasMediasBeingDownloaded = true;
                } else {
                    hasMediasToDownloadEventually = true;
                }
            }
        } else if(bookCover == null){
            // No cover stored yet for this book; it is built from the response photo and then
            // classified by the same rules as a changed cover.
            bookCover = new BookCover("", mBookDetailResponse.getPhoto(), fileNameLocal, 0, "0",
                    "", "", false,  "", "", "");
            if(isMyBooks && Util.isStringValid(mBookDetailResponse.getAndroidPath()) && Util.fileExists(mBookDetailResponse.getAndroidPath())){
                bookCover.setFileStatus(FileStatus.Syncronized.ordinal());
                bookCover.setAndroidPath(isMyBooks ? mBookDetailResponse.getAndroidPath() : "");
                String link = "";
                int blur = 0;
                if(Util.isObjectNotNull(mNewBook) && Util.isStringValid(mNewBook.getPhotoThumbLink())){
                    link = mNewBook.getPhotoThumbLink();
                    blur = 15;
                } else {
                    link = "file://" + bookCover.getAndroidPath();
                    blur = 25;
                }
                Picasso.with(mContext).load(Uri.parse(link)).resize(50, 50)
                        .noFade().noPlaceholder().transform(new Blur(mContext, blur)).fetch();

                Picasso.with(mContext).load(Uri.parse("file://" + bookCover.getAndroidPath())).fetch();
            } else {
                bookCover.setFileStatus((startDownloading ?
                        FileStatus.NeedToDownload :
                        FileStatus.DownloadEventually).ordinal());
                ++mediasToDownload;
                if(startDownloading){
                    hasMediasBeingDownloaded = true;
                } else {
                    hasMediasToDownloadEventually = true;
                }
            }
        } else {
            // Cover already known and unchanged: its stored status only feeds the counters, except
            // that a synchronized cover whose file is gone is reset to download.
            if(Util.isMediaBeingDownloaded(bookCover.getFileStatus())){
                addMediaToDownloadList();
            } else if(Util.isMediaBeingUploaded(bookCover.getFileStatus())){
                addMediaToUploadList();
            } else if(Util.mediaWillBeDownloadedEventually(bookCover.getFileStatus())){
                addMediaToDownloadEventuallyList();
            } else if(bookCover.getFileStatus() == FileStatus.Syncronized.ordinal()){
                //check if file exists locally, if not change the status for NeedToDownLoad and add to download queue
                if(!Util.isStringValid(bookCover.getAndroidPath()) || !Util.fileExists(bookCover.getAndroidPath())){
                    bookCover.setFileStatus(FileStatus.NeedToDownload.ordinal());
                    bookCover.setAndroidPath("");
                    addMediaToDownloadList();
                }
            }
        }
        // The cover counts as one media; setNewBookProperties adds the medias and audios on top of
        // this 1.
        mNewBook.setNumberOfMedias(1);
        bookCover.setBookId(mBookDetailResponse.getBookId());
        BookCover.saveBookCover(bookCover);
        mBookCover = bookCover;
    }

    void deleteRemovedMediasAndAudiosFromDatabase(){
        if(mRemovedAudios != null && mRemovedAudios.size() > 0) {
            deleteRemovedAudios();
        }
        if(mRemovedMedias != null && mRemovedMedias.size() > 0) {
            deleteRemovedMedias();
        }
    }

    /**
     * Merges local-only state from the stored book into the server-built mNewBook, derives counts
     * and status from this run's counters, and replaces the stored book with it.
     */
    void setNewBookProperties(ArrayList<Media> newList, ArrayList<Audio> newListAudio){

        // Fields such as playback position, password and owner info come only from the stored
        // copy, so they are copied before the stored row is deleted below.
        Book book = Book.getBookById(String.valueOf(mNewBook.getBookId()));
        if(Util.isObjectNotNull(book)){
            mNewBook.setIsMyTopBook(book.isMyTopBook());
            mNewBook.setOwnerName(book.getOwnerName());
            mNewBook.setOwnerPhoto(book.getOwnerPhoto());
            mNewBook.setTopBookDate(book.getTopBookDate());
            mNewBook.setTopBook(book.getTopBook());
            mNewBook.setPassword(book.getPassword());
            mNewBook.setBookStatus(book.getBookStatus());
            mNewBook.setLastTimeWatched(book.getLastTimeWatched());
            mNewBook.setCurrentMediaIndexPlayed(book.getCurrentMediaIndexPlayed());
            mNewBook.setCurrentChapterPlayed(book.getCurrentChapterPlayed());
            mNewBook.setCurrentPlayOptionSelected(book.getCurrentPlayOptionSelected());
            mNewBook.setMediasAlreadyUploadedProcessing(book.getMediasAlreadyUploadedProcessing());
            mNewBook.setUserId(book.getUserId());
            mNewBook.setLocalPhoto(book.getLocalPhoto());
            mNewBook.setOrientation(book.getOrientation());

            if(Util.isStringValid(book.getPhotoThumbLink()))
                mNewBook.setPhotoThumbLink(book.getPhotoThumbLink());
        }

        // A book already marked as processing at Google Photos keeps that status; otherwise it is
        // recomputed from the flags gathered during the media passes.
        if(mNewBook.getStatus() != BookStatus.ProcessingGooglePhotos.ordinal()){
            mNewBook.setStatus(getBookStatus());
        }
        if(mBookCover != null && mBookCover.getFileId() > 0){
            mNewBook.setFileId(mBookCover.getFileId());
        }
        // In the update operation counts come from the caller's local lists, otherwise from the
        // server lists, with a null or empty list counting as 0.
        mNewBook.setNumberOfChapters(UPDATE.equals(currentOperation) ? mMedias.size() :
                (Util.isListFilled(newList) ? newList.size() : 0));
        // Total is the cover plus medias plus audios, e.g. 1 + 4 medias + 2 audios = 7; with 3
        // items to download, mediasAlreadyDownloaded becomes 7 - 3 = 4.
        int totalMedias = mNewBook.getNumberOfMedias() +(UPDATE.equals(currentOperation) ?
                ((Util.isListFilled(mMedias) ? mMedias.size() : 0 ) + (Util.isListFilled(mAudios) ? mAudios.size() : 0)) :
                (Util.isListFilled(newList) ? newList.size() : 0) + (Util.isListFilled(newListAudio) ? newListAudio.size() : 0));
        mNewBook.setNumberOfMedias(totalMedias);
        mNewBook.setWebPlayURL(mBookDetailResponse.getWebPlayURL());
        mNewBook.setPhoto(mBookDetailResponse.getPhoto());
        mNewBook.setPhotoLink(mBookDetailResponse.getPhotoLink());
        Double durationAlreadyDownloaded =
                Util.getCurrentDurationDownloaded(UPDATE.equals(currentOperation) ? mMedias : newList,
                        mNewBook.getNumberOfChapters());
        mNewBook.setDurationAlreadyDownloaded(durationAlreadyDownloaded);
        mNewBook.setMediasAlreadyDownloaded(mNewBook.getNumberOfMedias() - mediasToDownload);
        mNewBook.setMediasAlreadyUploaded(mNewBook.getNumberOfMedias() - mediasToUpload - mediasToProcess);
        // Copies user and list owner ids from the first stored row with this book id and deletes
        // it, before the new book is saved.
        deleteOldBook();
        mNewBook.setTypeOfMedias(Util.getMediasType(UPDATE.equals(currentOperation) ? (ArrayList<Media>)mMedias :
                (newList != null ? newList : new ArrayList<Media>())));

        // A second lookup through getBook deletes any remaining stored copy as well.
        book = Book.getBook(String.valueOf(mNewBook.getBookId()));
        if(Util.isObjectNotNull(book)){
            book.delete();
        }

        mNewBook.setLastBookUpdateTimeStamp(mBookDetailResponse.getTimestamp());
        Book.saveBook(mNewBook);
    }

    /**
     * Runs after the media pass: builds the book from the response, then cover, removals and
     * properties in that order, since setNewBookProperties needs the cover count and every counter
     * already set.
     */
    Book saveBook(ArrayList<Media> newList, ArrayList<Audio> newListAudio){
        mNewBook = mBookDetailResponse.getBook();
        mNewBook.setProcessingGooglePhotos(mBookDetailResponse.isProcessingGooglePhotos() ? 1 : 0);
        setBookCover();
        deleteRemovedMediasAndAudiosFromDatabase();
        setNewBookProperties(newList, newListAudio);
        return mNewBook;
    }

    void deleteOldBook() {
        String bookId = String.valueOf(mNewBook.getBookId());
        List<Book> list =  Book.find(Book.class, "book_id = " + bookId);
        if(Util.isListFilled(list)){
            Book oldBook = list.get(0);
            mNewBook.setUserId(oldBook.getUserId());
            mNewBook.setListOwnerUserId(oldBook.getListOwnerUserId());
            oldBook.delete();
        }
    }

    boolean isBookSynchronizingMediasAtGooglePhotos(){
        return hasMediasBeingProcessedAtGooglePhotos;
    }

    /**
     * Synchronized means nothing is downloading, uploading or waiting for an eventual download.
     */
    boolean isBookSynchronized(){
        return  !hasMediasBeingDownloaded &&
                !hasMediasBeingUploaded &&
                !hasMediasToDownloadEventually;
    }

    boolean isBookUploadingFiles(){
        return  !hasMediasBeingDownloaded && hasMediasBeingUploaded;
    }

    boolean isBookDownloadingAndUploadingFiles(){
        return  hasMediasBeingDownloaded && hasMediasBeingUploaded;
    }

    boolean isBookDownloadingFiles(){
        return hasMediasBeingDownloaded && !hasMediasBeingUploaded;
    }

    boolean isBookUpdated(){
        return !hasMediasBeingDownloaded && !hasMediasBeingUploaded && hasMediasToDownloadEventually;
    }

    /**
     * Checks run in priority order: Google Photos processing wins over everything, then
     * synchronized, then combined transfer, upload only, download only and finally pending
     * eventual downloads. For example, downloading without uploading and with
     * durationAvailableToPlay at or above the minimum gives ReadyToPlayDownloading.
     */
    public int getBookStatus(){
        if(isBookSynchronizingMediasAtGooglePhotos()){
            bookStatus = BookStatus.ProcessingGooglePhotos.ordinal();
        } else if(isBookSynchronized()){
            bookStatus = BookStatus.Synchronized.ordinal();
        } else if(isBookDownloadingAndUploadingFiles()){
            bookStatus = BookStatus.DownloadingAndUploadingFiles.ordinal();
        } else if(isBookUploadingFiles()){
            bookStatus = BookStatus.UploadingFiles.ordinal();
        } else if(isBookDownloadingFiles()){
            if(durationAvailableToPlay >= Constants.MIN_TIME_BOOK_DOWNLOADED_TO_PLAY) {
                bookStatus = BookStatus.ReadyToPlayDownloading.ordinal();
            } else{
                bookStatus = BookStatus.DownloadingFiles.ordinal();
            }
        } else if(isBookUpdated()){
            bookStatus = BookStatus.Updated.ordinal();
        } else {
            bookStatus = BookStatus.NeedToUpdate.ordinal();
        }
        return bookStatus;
    }

    /**
     * Removes every stored media of the book; used by the update path before the caller's list is
     * saved again.
     */
    void deleteLocalMedias(){
       ArrayList<Media> list = Media.getMediasFromBook(mBookDetailResponse.getBookId());
       if(Util.isListFilled(list)){
           for(Media media : list){
               media.delete();
           }
       }
    }

    void deleteLocalAudios(){
        ArrayList<Audio> list = Audio.getAudiosFromBook(mBookDetailResponse.getBookId());
        if(list != null && list.size() > 0){
            for(Audio audio : list){
               audio.delete();
            }
        }
    }

    void addMediaToDownloadList(){
        ++mediasToDownload;
        hasMediasBeingDownloaded = true;
    }

    void addMediaToUploadList(){
        ++mediasToUpload;
        hasMediasBeingUploaded = true;
    }

    void addMediaToProcessList(){
        ++mediasToProcess;
        hasMediasBeingProcessedAtGooglePhotos = true;
    }

    /**
     * Eventual downloads also increment mediasToDownload, so they are not counted as already
     * downloaded.
     */
    void addMediaToDownloadEventuallyList(){
        ++mediasToDownload;
        hasMediasToDownloadEventually = true;
    }

    /**
     * Update path: saves the caller's local medias, pairing the i-th one after sorting with the
     * i-th server media by index, not by id, to take the server's ids and names.
     */
    void treatMedias(ArrayList<Media> newList){
        // Sorted before the emptiness check, so mMedias must not be null in the update operation.
        Collections.sort(mMedias, Media.compareByPositionCrescent());
        if(Util.isListFilled(mMedias)){
            int i = 0;
            for(Media media : mMedias){
                Media newMedia = null;
                if(Util.itemExists(newList, i)){
                    newMedia = newList.get(i);
                }
                ++i;
                if(Util.isMediaBeingProcessedAtGooglePhotos(media)){
                    addMediaToProcessList();
                } else if(Util.isMediaBeingUploaded(media)){
                    // An uploading media has its file on the device, so its duration counts as
                    // playable.
                    durationAvailableToPlay +=  media.getDuration();
                    addMediaToUploadList();
                    if(newMedia != null) {
                        media.setMediaId(newMedia.getMediaId());
                        media.setBackgroundSound(newMedia.getBackgroundSound());
                        media.setS3FileName(newMedia.getFileName());
                        media.setMediaThumbLink(newMedia.getMediaThumbLink());
                    }
                } else if(Util.isMediaBeingDownloaded(media)){
                    addMediaToDownloadList();
                } else if(Util.mediaWillBeDownloadedEventually(media) ||
                        Util.isMediaBeingProcessedAtGooglePhotos(media)){
                    addMediaToDownloadEventuallyList();
                } else {
                    durationAvailableToPlay +=  media.getDuration();
                }
                media.setBookId(mBookDetailResponse.getBookId());
                // Position is taken after the increment, so positions run 1, 2, 3 in sorted order.
                media.setPosition(i);
                mediaIdsUpdated.add(media.getMediaId());
                updatedMedias.add(media);
                Media.saveMedia(media);
            }
        }
    }

    /**
     * Same index pairing as treatMedias, without sorting; the book id and server ids are copied
     * only for uploading audios that have a server counterpart.
     */
    void treatAudios(ArrayList<Audio> newList){
        if(Util.isListFilled(mAudios)){
            int i = 0;
            for(Audio audio : mAudios){
                Audio newAudio = null;
                if(Util.itemExists(newList, i)){
                    newAudio = newList.get(i);
                }
                ++i;
                 if(Util.isMediaBeingUploaded(audio.getFileStatus())){
                    addMediaToUploadList();
                    if(newAudio != null) {
                        audio.setBookId(mBookDetailResponse.getBookId());
                        audio.setAudioId(newAudio.getAudioId());
                        audio.setS3FileName(newAudio.getFileName());
                    }
                } else if(Util.isMediaBeingDownloaded(audio.getFileStatus())){
                    addMediaToDownloadList();
                } else if(Util.mediaWillBeDownloadedEventually(audio.getFileStatus())) {
                    addMediaToDownloadEventuallyList();
                }
                audio.save();
            }
        }
    }

    /**
     * Numbers the list 1-based in its current order, e.g. [a, b, c] get 1, 2, 3, and returns the
     * same list.
     */
    ArrayList<Media> setMediasPosition(ArrayList<Media> medias){
        int i = 1;
        for(Media media : medias){
            medias.get(i - 1).setPosition(i);
            i++;
        }
        return medias;
    }

    /**
     * Detail path: merges server medias with stored ones, matching by media id. Known medias keep
     * their local file status and are saved only when outdated or when mSaveAllMedias is set; new
     * ones get a status from isMyBooks and startDownloading and are saved in one transaction at
     * the end.
     */
    void saveMedias(ArrayList<Media> newList){
        if(Util.isListFilled(newList)){
            newList = setMediasPosition(newList);
            Collections.sort(newList, Media.compareByPositionCrescent());
            int i = -1;
            ArrayList<Media> mediasToSave = new ArrayList<>();
            for(Media media : newList){
                boolean shouldSave = true;
                ++i;
                // Removes the match from localMedias, so deleteMediasNotInTheServer later deletes
                // only medias the server no longer lists.
                Media localMedia = getMediaById(media.getMediaId());

                if(Util.isObjectNotNull(localMedia)){
                    boolean localMediaOutDated = Media.isLocalMediaOutDated(media, localMedia);
                    if(Util.isMediaBeingUploaded(localMedia)){
                        addMediaToUploadList();
                        durationAvailableToPlay +=  localMedia.getDuration();

                        // Upload-in-progress medias take the server id and background sound and
                        // restart progress at 0, but only when they are going to be saved.
                        if(mSaveAllMedias || localMediaOutDated){
                            localMedia.setMediaId(media.getMediaId());
                            localMedia.setBackgroundSound(media.getBackgroundSound());
                            localMedia.setBookId(mBookDetailResponse.getBookId());
                            localMedia.setCurrentProgress(0);
                        }

                    } else if(Util.isMediaBeingDownloaded(localMedia)){
                            addMediaToDownloadList();
                    } else if(Util.mediaWillBeDownloadedEventually(localMedia)){
                        addMediaToDownloadEventuallyList();
                    } else {
                        durationAvailableToPlay +=  localMedia.getDuration();
                    }
                    //examine if the file status is synchronized and check if it exist
                    if(localMedia.getFileStatus() == FileStatus.Syncronized.ordinal() &&
                            (!Util.isStringValid(localMedia.getAndroidPath()) ||
                                    !Util.fileExists(localMedia.getAndroidPath()))){
                        localMedia.setFileStatus(FileStatus.NeedToDownload.ordinal());
                        if(Util.itemExists(newList, i)) {
                            if(media.getMediaId() == newList.get(i).getMediaId()) {
                                newList.get(i).setFileStatus(FileStatus.NeedToDownload.ordinal());
                                newList.get(i).setAndroidPath("");
                            }
                        }
                        localMedia.setAndroidPath("");
                        addMediaToDownloadList();
                        durationAvailableToPlay -=  localMedia.getDuration();
                    } else {
                        // Otherwise the server entry takes the local status, and the local row is
                        // rewritten only when the server copy is newer.
                        if(Util.itemExists(newList, i)) {
                            if (media.getMediaId() == newList.get(i).getMediaId()) {
                                newList.get(i).setFileStatus(localMedia.getFileStatus());
                            }
                        }
                        shouldSave = localMediaOutDated;
                    }

                    if(mSaveAllMedias || shouldSave) {
                        localMedia.setMediaThumbLink(media.getMediaThumbLink());
                        localMedia.setPosition(media.getPosition());
                        localMedia.setDuration(media.getDuration());
                        localMedia.setLastUpdate(mBookDetailResponse.getLastUpdate());
                        localMedia.setDate(media.getStringDate());
                        localMedia.setSize(media.getSize());
                        localMedia.setType(media.getFileType());
                        localMedia.setS3FileName(media.getFileName());
                        // A local file name already set is kept; only an empty one takes the
                        // server file name.
                        if(!Util.isStringValid(localMedia.getFileName()))
                        {
                            localMedia.setFileName(media.getFileName());
                        }
                        setMediaDownloadPriority(localMedia);
                    }
                    mediaIdsUpdated.add(localMedia.getMediaId());
                    updatedMedias.add(localMedia);

                    if(mSaveAllMedias || shouldSave) {
                        Media.saveMedia(localMedia);
                    }

                } else {
                    //check if file exists locally if yes set as synchronized
                    boolean b = Util.isStringValid(media.getAndroidPath()) && Util.fileExists(media.getAndroidPath());
                    // Only for the owner's own book is an existing file at the server-given path
                    // accepted as synchronized, with its thumbnail prefetched.
                    if(b && isMyBooks){
                        media.setFileStatus(FileStatus.Syncronized.ordinal());
                        media.setAndroidPath(isMyBooks ? media.getAndroidPath() : "");
                        String link = "";
                        int blur = 0;
                        if(Util.isStringValid(media.getMediaThumbLink())){
                            link = media.getMediaThumbLink();
                            blur = 15;
                        } else {
                            link = "file://" + media.getAndroidPath();
                            blur = 25;
                        }
                        Picasso.with(mContext).load(Uri.parse(link)).resize(50, 50)
                                .noFade().noPlaceholder().transform(new Blur(mContext, blur)).fetch();

                        Picasso.with(mContext).load(Uri.parse("file://" + media.getAndroidPath())).fetch();
                    } else {
                        // Any other new media waits for download, now or later by
                        // startDownloading, and is counted.
                        media.setFileStatus((startDownloading ?
                                FileStatus.NeedToDownload : FileStatus.DownloadEventually).ordinal());
                        ++mediasToDownload;
                        if (startDownloading) {
                            hasMediasBeingDownloaded = true;
                        } else {
                            hasMediasToDownloadEventually = true;
                        }
                    }
                    media.setBookId(mBookDetailResponse.getBookId());
                    media.setS3FileName(media.getFileName());
                    media.setLastUpdate(mBookDetailResponse.getLastUpdate());
                    media.setCurrentProgress(100);
                    media.setDateAddedToDownload(startDownloading ? mBookDetailResponse.getLastUpdate() : "");
                    // Early medias get HIGH priority until the summed duration reaches the minimum
                    // playable time; the check precedes the addition, so the media that crosses
                    // the threshold is still HIGH and only later ones are LOW.
                    if(startDownloading && durationPutToDownload < Constants.MIN_TIME_BOOK_DOWNLOADED_TO_PLAY){
                        media.setDownloadPriority(DownloadPriority.HIGH.ordinal());
                        durationPutToDownload += media.getDuration();
                    } else if(startDownloading){
                        media.setDownloadPriority(DownloadPriority.LOW.ordinal());
                    }
                    mediaIdsUpdated.add(media.getMediaId());
                    updatedMedias.add(media);
                    media.setAlreadyPlayed(false);
                    mediasToSave.add(media);
                }
            }
            if(Util.isListFilled(mediasToSave)) {
                Media.saveInTx(mediasToSave);
            }
        }
    }

    /**
     * Ids are compared as strings; a match is removed from localMedias, so each stored media is
     * returned at most once.
     */
    private Media getMediaById(long id){
        if(Util.isListFilled(localMedias)) {
            for (Iterator<Media> iterator = localMedias.iterator(); iterator.hasNext(); ) {
                Media media = iterator.next();
                if (String.valueOf(media.getMediaId()).equals(String.valueOf(id))) {
                    // Remove the current element from the iterator and the list.
                    iterator.remove();
                    return media;
                }
            }
        }
        return null;
    }

    /**
     * Applies only to a media in NeedToDownload with no download date yet; it stamps the date and
     * gives HIGH or LOW priority, sharing the duration budget with new medias in saveMedias.
     */
    private void setMediaDownloadPriority(Media localMedia) {
        if(localMedia.getFileStatus() != FileStatus.JustAdded.ordinal() &&
                localMedia.getFileStatus() != FileStatus.DownloadEventually.ordinal() &&
                localMedia.getFileStatus() == FileStatus.NeedToDownload.ordinal() &&
                (localMedia.getDateAddedToDownloadString() == null ||
                        !Util.isStringValid(localMedia.getDateAddedToDownloadString()))){
            localMedia.setDateAddedToDownload(mBookDetailResponse.getLastUpdate());
            if(durationPutToDownload < Constants.MIN_TIME_BOOK_DOWNLOADED_TO_PLAY){
                localMedia.setDownloadPriority(DownloadPriority.HIGH.ordinal());
                durationPutToDownload += localMedia.getDuration();
            } else{
                localMedia.setDownloadPriority(DownloadPriority.LOW.ordinal());
            }
        }
    }

    void saveAudios(ArrayList<Audio> newList){
        if(Util.isListFilled(newList)){
            ArrayList<Audio> audiosToSave = new ArrayList<>();
            int i = -1;
            for(Audio audio : newList){
                ++i;
                long audioId = audio.getAudioId();
                // Each audio is looked up in the database by audio id, one query per server audio.
                List<Audio> list =  Audio.find(Audio.class, "audio_id = " + audioId);

                if(Util.isListFilled(list)){
                    Audio localAudio = list.get(0);
                    if(Util.isMediaBeingUploaded(localAudio.getFileStatus())){
                        localAudio.setAudioId(audio.getAudioId());
                        localAudio.setBookId(mBookDetailResponse.getBookId());
                        localAudio.setS3FileName(audio.getFileName());
                        addMediaToUploadList();
                    } else if(Util.isMediaBeingDownloaded(localAudio.getFileStatus())){
                        addMediaToDownloadList();
                    } else if(Util.mediaWillBeDownloadedEventually(localAudio.getFileStatus())){
                        addMediaToDownloadEventuallyList();
                    }

                    //examine if the file status is synchronized and check if it exist
                    if(localAudio.getFileStatus() == FileStatus.Syncronized.ordinal() &&
                            (!Util.isStringValid(localAudio.getAndroidPath()) ||
                                    !Util.fileExists(localAudio.getAndroidPath()))){
                        localAudio.setFileStatus(FileStatus.NeedToDownload.ordinal());
                        if(Util.itemExists(newList, i)) {
                            if(audio.getAudioId() == newList.get(i).getAudioId()) {
                                newList.get(i).setFileStatus(FileStatus.NeedToDownload.ordinal());
                                newList.get(i).setAndroidPath("");
                            }
                        }
                        localAudio.setAndroidPath("");
                        addMediaToDownloadList();
                    } else {
                        audio.setFileStatus(localAudio.getFileStatus());
                    }

                    // Every audio listed by the server is stamped with the response's last update,
                    // which deleteAudiosNotInTheServer relies on to tell stale audios apart.
                    localAudio.setLastUpdate(mBookDetailResponse.getLastUpdate());
                    localAudio.save();
                } else {
                    //check if file exists locally if yes set as synchronized
                    boolean b = Util.isStringValid(audio.getAndroidPath()) && Util.fileExists(audio.getAndroidPath());
                    if(b && isMyBooks){
                        audio.setFileStatus(FileStatus.Syncronized.ordinal());
                        audio.setAndroidPath(isMyBooks ? audio.getAndroidPath() : "");
                    } else {
                        audio.setFileStatus((startDownloading ?
                                FileStatus.NeedToDownload :
                                FileStatus.DownloadEventually).ordinal());
                        ++mediasToDownload;
                        if(startDownloading){
                            hasMediasBeingDownloaded = true;
                        } else {
                            hasMediasToDownloadEventually = true;
                        }
                    }
                    audio.setBookId(mBookDetailResponse.getBookId());
                    audio.setS3FileName(audio.getFileName());
                    audio.setLastUpdate(mBookDetailResponse.getLastUpdate());
                    audio.save();
                }
            }
        }
    }

    /**
     * Order matters: each save pass must finish before its delete pass, since deletion keys on
     * what the save left unmatched or unstamped.
     */
    void saveBookDetail(ArrayList<Media> newList, ArrayList<Audio> newListAudio){
        saveMedias(newList);
        deleteMediasNotInTheServer();
        saveAudios(newListAudio);
        deleteAudiosNotInTheServer();
    }

    /**
     * localMedias holds only stored medias left unmatched by saveMedias at this point.
     */
    void deleteMediasNotInTheServer(){
        if(Util.isListFilled(localMedias)){
            for(Media media : localMedias){
                Media.deleteMedia(media);
            }
        }
    }

    /**
     * Deletes stored audios whose last update is older than the response's, i.e. those not
     * restamped by saveAudios in this run.
     */
    void deleteAudiosNotInTheServer(){
        List<Audio> audios = Audio.getAudiosFromBook(mBookDetailResponse.getBookId());
        if(audios != null && audios.size() > 0){
            for(Audio audio : audios){
                if(DateUtil.getDateTimeStamp(
                        DateUtil.stringToDate(mBookDetailResponse.getLastUpdate()))
                        > DateUtil.getDateTimeStamp(audio.getLastUpdate())){
                    audio.delete();
                }
            }
        }
    }

    /**
     * Wipes all stored medias and audios of the book first, so treatMedias and treatAudios write
     * the caller's lists as the only rows.
     */
    void saveBookUpdate(ArrayList<Media> newList, ArrayList<Audio> newListAudio){
        deleteLocalMedias();
        deleteLocalAudios();
        treatMedias(newList);
        treatAudios(newListAudio);
    }

    void deleteRemovedMedias(){
        for(Media media : mRemovedMedias){
            media.delete();
        }
    }

    void deleteRemovedAudios(){
        for(Audio audio : mRemovedAudios){
            audio.delete();
        }
    }

    /**
     * Runs on the main thread after doInBackground; mListener must not be null.
     */
    @Override
    protected void onPostExecute(Book book) {
        super.onPostExecute(book);
        mListener.onBookDetailSavedListener(book, currentOperation, updatedMedias);
    }
}
