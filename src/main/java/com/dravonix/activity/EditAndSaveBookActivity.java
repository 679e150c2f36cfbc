/*
 * Edits a book: it loads the book, its cover, media and audio, shows the media in a drag-and-drop
 * list, and sends the edited book to the book service. populateViews starts GetBookDetails. If the
 * book is missing locally, or is flagged NeedToUpdate, it requests the detail from the server;
 * otherwise it builds the list from what is stored. Both the detail and update requests answer
 * through mBookDetailResponse, which updates the book and cover and hands off to SaveBookDetail;
 * the saved result returns through onBookDetailSavedListener. The shared currentOperation field
 * ("detail" or "update") decides whether that path builds the list or closes the activity with a
 * result.
 */
package com.dravonix.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobeta.android.dslv.OnItemDroped;
import com.dravonix.R;
import com.dravonix.adapter.BookMediasAdapter;
import com.dravonix.analytics.GoogleAnalyticsTracker;
import com.dravonix.assyncClasses.SaveBookDetail;
import com.dravonix.dialog.DateDialog;
import com.dravonix.enums.ActivityState;
import com.dravonix.fragment.DNDListFragment;
import com.dravonix.fragment.DragAndDropListFragment;
import com.dravonix.fragment.MyBooksFragment;
import com.dravonix.fragment.SelectMediasFragment;
import com.dravonix.interfaces.OnBookMediaClickListener;
import com.dravonix.listener.NewAdapterCreatedListener;
import com.dravonix.listener.OnBookDetailSavedListener;
import com.dravonix.model.Audio;
import com.dravonix.model.Book;
import com.dravonix.model.BookCover;
import com.dravonix.model.Media;
import com.dravonix.model.User;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.SafeCallback;
import com.dravonix.restclient.parameter.BookDetailParameter;
import com.dravonix.restclient.parameter.BookParameter;
import com.dravonix.restclient.response.BookDetailResponse;
import com.dravonix.service.BookStatus;
import com.dravonix.service.FileStatus;
import com.dravonix.service.PostCompleteReceiver;
import com.dravonix.util.Util;
import com.dravonix.view.EditBookHeader;
import com.dravonix.view.SnapEditText;
import com.dravonix.view.SnapHorizontalBar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class EditAndSaveBookActivity extends SnapActivity implements OnBookMediaClickListener,
        DateDialog.DatePickerListener, OnItemDroped, NewAdapterCreatedListener, PostCompleteReceiver.Receiver,
        OnBookDetailSavedListener {

    /**
     * Reads the book, cover, media and audio off the main thread, then decides on the main thread
     * whether to ask the server or show the list.
     */
    private class GetBookDetails extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The local reads happen only for a non-empty id.
            if (bookId != null && !bookId.equals("")) {
                book = Book.getBook(bookId);
                bookCover = BookCover.getBookCover(bookId);

                // DataHolder.getData empties the holder, so a handed-over media list is used once;
                // later loads read the media from storage.
                if (DataHolder.hasData()) {
                    medias = DataHolder.getData();
                } else {
                    medias = Media.getMediasFromBook(bookId);
                }

                audios = Audio.getAudiosFromBook(bookId);
                // Remembers whether the book had audio before editing; the save handler uses this
                // to decide whether to switch background sound on.
                hadAudiosAlready = audios.size() > 0;

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // With currentOperation set to "detail", the response callback takes the media and
            // audio from the server, and onBookDetailSavedListener builds the list instead of
            // finishing. The loading dialog stays up until that happens.
            if (book == null || book.getStatus() == BookStatus.NeedToUpdate.ordinal()) {
                currentOperation = "detail";
                User user = User.getInstance();
                mBookService.detail(new BookDetailParameter(user.getFacebookToken(), Long.parseLong(bookId),
                        bookPassword, "", user.getUserIdString(), user.getToken(), user.getImei()),
                        mBookDetailResponse);
            } else {
                editBookHeader.setView(book);
                // With no media the list fragment is not added and the progress bar stays visible.
                if (medias.size() > 0) {
                    // The media list goes into DNDListFragment.DataHolder just before the fragment
                    // is added, the same order that onBookDetailSavedListener uses.
                    DNDListFragment.DataHolder.setData(medias);
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.listBookMedias, getListFragment(), mTag)
                            .commit();
                    pbList.setVisibility(View.INVISIBLE);
                }
                dismissLoadingDialog();
            }
        }
    }
    public static final String BOOK_IDS_UPDATED_EXTRA = "book_ids_updated";
    public static final String BOOK_ID_EXTRA = "book_id";
    static final String BOOK_EXTRA = "book";
    static final String ACTION_EDIT_BOOK = "edit_book";
    /**
     * Request codes for the media picker and the book editor; RESULT_BOOK_DELETED is the editor
     * result that closes this screen with RESULT_OK.
     */
    static final int REQUEST_GET_MEDIA = 101;
    static final int REQUEST_EDIT_BOOK = 102;
    static final int RESULT_BOOK_DELETED = 103;
    static final String HAS_CHANGES = "has_changes";
    /**
     * Returned after a successful update, together with "book_id" and "is_from_gp_extra" extras.
     */
    public static final int RESULT_BOOK_UPDATED = 116;
    /**
     * START MANAGE LIST
     **/
    private String mTag = "listBookMedias";
    /**
     * These list settings are copied onto each DragAndDropListFragment by getListFragment.
     */
    private int mDragStartMode = 1;
    private boolean mRemoveEnabled = true;
    private int mRemoveMode = 0;
    private boolean mSortEnabled = true;
    private boolean mDragEnabled = true;
    /**
     * END MANAGE LIST
     **/
    String currentOperation = "";
    /**
     * Set by the response callback and returned to the caller as "is_from_gp_extra".
     */
    boolean isFromGooglePhotos = false;
    SnapHorizontalBar horizontalBarTop;
    SnapHorizontalBar horizontalBarBottom;
    EditBookHeader editBookHeader;
    View.OnClickListener editBookListener;
    View.OnClickListener mAddMusicListener;
    Book book;
    BookCover bookCover;
    List<Media> medias;
    /**
     * The latest batch taken from SelectMediasFragment.DataHolder; it keeps the old batch when the
     * holder is empty.
     */
    List<Media> newMedias;
    List<Audio> audios;
    /**
     * Filled from the music and editor results, cleaned of "-" placeholders on save, and passed to
     * SaveBookDetail.
     */
    List<Audio> removedAudios;
    DateDialog ddController;
    String bookId;
    String bookPassword;
    /**
     * Collects every media removed through onRemoveClick so that SaveBookDetail receives them
     * along with the kept list.
     */
    List<Media> removedMedias = new ArrayList<Media>();
    /**
     * Mirrors the last result set, so the close button does not overwrite an earlier RESULT_OK
     * with RESULT_CANCELED.
     */
    int currentResult = RESULT_CANCELED;
    int bookStatus = BookStatus.Synchronized.ordinal();
    BookMediasAdapter mBookMediasAdapter;
    // Picasso keeps only a weak reference to a Target, so the pending cover load is held here.
    Target coverTarget;
    ProgressBar pbList;
    private boolean hadAudiosAlready = false;

    /**
     * Webservice RESPONSES ***
     */
    SafeCallback<BookDetailResponse> mBookDetailResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout id is passed to SnapActivity's onCreate instead of calling setContentView
        // here.
        super.onCreate(savedInstanceState, R.layout.activity_edit_and_save_book);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleAnalyticsTracker.trackScreen("Edit Medias");
    }

    @Override
    public void setGlobalVariables() {
        bookId = getIntent().getStringExtra(BOOK_ID_EXTRA);
        mBookService = HttpClientController.getInstance().provideBookService();

    }

    @Override
    public void registerCallbacks() {
        // One callback serves both the detail and the update requests; currentOperation tells them
        // apart.
        mBookDetailResponse = new SafeCallback<BookDetailResponse>() {
            @Override
            public void onSuccess(BookDetailResponse bookDetailResponse, Response response) {
                if (bookDetailResponse.isStatusOk()) {
                    // The held cover is re-queued as NeedToUpload and attached to the returned
                    // book id only when both its file id and its file name differ from the stored
                    // cover's.
                    BookCover currentBookCover = BookCover.getBookCover(String.valueOf(bookDetailResponse.getBookId()));
                    if (Util.isObjectNotNull(bookCover) && currentBookCover.getFileId() != bookCover.getFileId()
                            && !currentBookCover.getFileName().equals(bookCover.getFileName())) {
                        bookCover.setFileStatus(FileStatus.NeedToUpload.ordinal());
                        bookCover.setBookId(bookDetailResponse.getBookId());
                        BookCover.saveBookCover(bookCover);
                    }
                    // This is computed from the medias held before a detail response replaces them
                    // further down.
                    isFromGooglePhotos = isBookFromGooglePhotos();
                    if (Util.isObjectNotNull(book)) {
                        // A Google Photos cover keeps its own thumb and takes the other photo
                        // links from the server. A local cover copies its path, file id and
                        // orientation into the book and blanks every server photo field.
                        if (Util.isObjectNotNull(bookCover)) {
                            if (bookCover.isFromGooglePhotos()) {
                                book.setPhotoThumbLink(bookCover.getGooglePhotosThumb());
                                book.setPhoto(bookDetailResponse.getPhoto());
                                book.setPhotoLink(bookDetailResponse.getPhotoLink());
                                book.setPhotoThumb(bookDetailResponse.getPhotoThumb());
                            } else {
                                book.setLocalPhoto(bookCover.getAndroidPath());
                                book.setFileId(bookCover.getFileId());
                                book.setOrientation(bookCover.getOrientation());
                                book.setPhoto("");
                                book.setPhotoLink("");
                                book.setPhotoThumb("");
                                book.setPhotoThumbLink("");
                                bookCover.setGooglePhotosThumb("");
                            }
                        }
                        if (isFromGooglePhotos) {
                            // The book is flagged as processing when the cover or any media comes
                            // from Google Photos and is not yet playable.
                            book.setProcessingGooglePhotos(1);
                        }
                        Book.saveBook(book);
                    }
                    if (currentOperation.equals("detail")) {
                        medias = bookDetailResponse.getMedias();
                        if (Util.isListFilled(medias)) {
                            // Positions are 1-based in server order, so three medias get 1, 2 and
                            // 3.
                            int position = 1;
                            for (Media media : medias) {
                                media.setPosition(position++);
                            }
                        }
                        audios = bookDetailResponse.getAudios();
                    }
                    // This activity is passed as the listener, so the saved result comes back
                    // through onBookDetailSavedListener.
                    new SaveBookDetail(EditAndSaveBookActivity.this, bookDetailResponse,
                            currentOperation, medias, removedMedias, removedAudios, audios, EditAndSaveBookActivity.this, false, "", true).execute();
                } else {
                    Util.treatStatusNotOk(EditAndSaveBookActivity.this, bookDetailResponse);
                }
            }

            @Override
            public void onFailure(RetrofitError error) {
                Util.treatRequestFailure(EditAndSaveBookActivity.this, error);
            }
        };
        registerCallback(mBookDetailResponse);
    }

    /**
     * True when the cover is a Google Photos item that is not yet playable; otherwise true when
     * any media is such an item. The media list must be non-null, because it is iterated.
     */
    private boolean isBookFromGooglePhotos() {
        if (Util.isObjectNotNull(bookCover) && bookCover.isFromGooglePhotos() && !bookCover.isPlayable()) {
            return true;
        }
        boolean isFromGP = false;
        for (Media media : medias) {
            if (media.isFromGooglePhotos() && !media.isPlayable()) {
                isFromGP = true;
            }
        }
        return isFromGP;
    }

    @Override
    public void registerIds(View v) {
        horizontalBarTop = (SnapHorizontalBar) findViewById(R.id.horizontalBarTopEditAndSaveActivity);
        horizontalBarBottom = (SnapHorizontalBar) findViewById(R.id.horizontalBarBottomEditAndSaveActivity);
        editBookHeader = (EditBookHeader) findViewById(R.id.editBookHeader);
        pbList = (ProgressBar) findViewById(R.id.pbList);
    }

    @Override
    public void setListeners() {
        // Registers this activity for PostCompleteReceiver results, which arrive in
        // onReceiveResult.
        setReceiver(this);
        // Also called by onMusicClick when no real audio track remains.
        mAddMusicListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int size = audios.size();
                // A name of "-" marks an empty audio slot, as cleanAudios shows. If any of the
                // first three slots is real, the list opens in AddMusicActivity. Otherwise the
                // system audio picker opens.
                if (audios != null && size > 0 && !audios.get(0).getName().equals("-") ||
                        size > 0 && !audios.get(1).getName().equals("-") ||
                        size > 0 && !audios.get(2).getName().equals("-")) {
                    Intent audioIntent = new Intent(EditAndSaveBookActivity.this, AddMusicActivity.class);
                    audioIntent.putParcelableArrayListExtra("audio_file", (ArrayList<Audio>) audios);
                    startActivityForResult(audioIntent, CreateBookActivity.INTENT_GET_MUSIC_CREATE_BOOK);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, CreateBookActivity.INTENT_GET_MUSIC_CREATE_BOOK_LIBRARY);
                }
            }
        };
        horizontalBarTop.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a detail load is running no result is set. Otherwise the result becomes
                // CANCELED unless an upload update or a save has already set RESULT_OK.
                if (!currentOperation.equals("detail")) {
                    if (currentResult != RESULT_OK) {
                        setResult(RESULT_CANCELED);
                        currentResult = RESULT_CANCELED;
                    }
                }
                finish();
            }
        });
        horizontalBarTop.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked media come back through SelectMediasFragment.DataHolder and are
                // handled under REQUEST_GET_MEDIA.
                Intent intent = new Intent(EditAndSaveBookActivity.this, SelectMediaActivity.class);
                intent.setAction("extra_medias");
                startActivityForResult(intent, REQUEST_GET_MEDIA);
            }
        });
        // The order of steps matters. Placeholders are removed first, so the emptiness checks see
        // only real tracks. New media are queued before their file names are rewritten.
        // currentOperation is set to "update" before the request, so the callback finishes the
        // activity.
        horizontalBarBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audios = cleanAudios(audios);
                removedAudios = cleanAudios(removedAudios);
                // For example, if the book had no audio and a track was added, every media of file
                // type 1 gets background sound 1; if audio existed before, the per-media choices
                // are kept.
                if (Util.isListFilled(audios) && !hadAudiosAlready) {
                    setBackgroundSound(true);
                } else if (!Util.isListFilled(audios)) {
                    setBackgroundSound(false);
                }
                setRightFileStatus();
                showLoadingDialog();
                currentOperation = "update";
                setRightMediaId();
                setUpdateFileNames();
                setUpdateAudioNames();
                String bookdate = Util.getValidBookDate(book);
                // Falls back to the stored cover when none is held in memory.
                if (!Util.isObjectNotNull(bookCover) && Util.isObjectNotNull(book)) {
                    bookCover = BookCover.getBookCover(String.valueOf(book.getBookId()));
                }
                String linkHigh = "";
                String thumbLow = "";
                if (Util.isObjectNotNull(bookCover)) {
                    if (Util.isStringValid(bookCover.getGooglePhotosHigh())) {
                        linkHigh = bookCover.getGooglePhotosHigh();
                    }
                    if (Util.isStringValid(bookCover.getGooglePhotosLow())) {
                        thumbLow = bookCover.getGooglePhotosLow();
                    }
                }
                User user = User.getInstance();
                // The cover counts as changed only when the held and stored covers both have valid
                // local file names and those names differ. Only then are the new file name and the
                // Google Photos links sent; otherwise empty strings are sent.
                BookCover currentBookCover = BookCover.getBookCover(String.valueOf(book.getBookId()));
                boolean coverChanged = false;
                if (Util.isObjectNotNull(bookCover) && Util.isStringValid(bookCover.getLocalfileName()) &&
                        Util.isStringValid(currentBookCover.getLocalfileName()) &&
                        !currentBookCover.getLocalfileName().equals(bookCover.getLocalfileName())) {
                    coverChanged = true;
                }
                if (!coverChanged) {
                    linkHigh = "";
                    thumbLow = "";
                }
                // An invalid password is sent as null rather than as an empty string.
                mBookService.update(new BookParameter(user.getFacebookToken(),
                        book.getName(),
                        book.getBookStatus(),
                        Util.isStringValid(bookPassword) ? bookPassword : null,
                        coverChanged ? bookCover.getLocalfileName() : "",
                        bookdate,
                        (ArrayList<Audio>) audios,
                        (ArrayList<Media>) medias,
                        book.getBookId(),
                        user.getUserIdString(),
                        user.getToken(),
                        linkHigh,
                        thumbLow,
                        user.getImei()), mBookDetailResponse);
            }
        });
        editBookListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditAndSaveBookActivity.this, CreateBookActivity.class);
                intent.putExtra(BOOK_EXTRA, book);
                intent.putParcelableArrayListExtra("audio_file", (ArrayList<Audio>) audios);
                intent.setAction(ACTION_EDIT_BOOK);
                startActivityForResult(intent, REQUEST_EDIT_BOOK);
            }
        };
        editBookHeader.setEditBookListener(editBookListener);
    }

    /**
     * Google Photos media with book id 0 get media id 0, so setUpdateFileNames, which runs next,
     * names them as new files.
     */
    private void setRightMediaId() {
        for (Media media : medias) {
            if (media.isFromGooglePhotos()) {
                if (media.getBookId() == 0) {
                    media.setMediaId(0L);
                }
            }
        }
    }

    /**
     * Media with id 0 get "<millis>-<filtered local name>". Existing media are cut to the text
     * after the last "/", so "uploads/42/photo.jpg" becomes "photo.jpg". The cover always gets a
     * fresh timestamp prefix.
     */
    void setUpdateFileNames() {
        String updateTime = Long.valueOf(System.currentTimeMillis()).toString();
        if (bookCover != null) {
            bookCover.setFileName(updateTime + "-" + bookCover.getLocalfileName().replaceAll("[^A-Za-z0-9_.-/]+", ""));
        }
        for (Media m : medias) {
            if (m.getMediaId() == 0) {
                m.setFileName(Long.valueOf(System.currentTimeMillis()).toString() + "-" + Util.getString(m.getLocalfileName().replaceAll("[^A-Za-z0-9_.-/]+", "")));
            } else {
                m.setFileName(m.getFileName().substring(m.getFileName().lastIndexOf("/") + 1));
            }
        }
    }

    /**
     * Prefixes the current time to the cover and media file names, and renumbers the media
     * positions from 1 in list order.
     */
    void setMediaNames() {
        String updateTime = Long.valueOf(System.currentTimeMillis()).toString();
        if (bookCover != null) {
            bookCover.setFileName(updateTime + "-" + bookCover.getFileName());
        }
        int count = 1;
        for (Media m : medias) {
            m.setFileName(Long.valueOf(System.currentTimeMillis()).toString() + "-" + Util.getString(m.getFileName()));
            m.setPosition(count++);
        }
    }

    /**
     * Keeps only the text after the last "/"; a name without "/" is unchanged, because lastIndexOf
     * gives -1 and the substring starts at 0.
     */
    void setUpdateAudioNames() {
        for (Audio a : audios) {
            a.setFileName(a.getFileName().substring(a.getFileName().lastIndexOf("/")+1));
        }
    }

    @Override
    public void populateViews() {
        // The save bar stays disabled until an edit enables it.
        showLoadingDialog();
        setButtonEnable(false);
        new GetBookDetails().execute();
    }

    private Fragment getListFragment() {
        // Needs book to be non-null, because its id is read here.
        DragAndDropListFragment fragment = DragAndDropListFragment.newInstance(0, 0, book.getBookId());
        fragment.removeMode = mRemoveMode;
        fragment.removeEnabled = mRemoveEnabled;
        fragment.dragStartMode = mDragStartMode;
        fragment.sortEnabled = mSortEnabled;
        fragment.dragEnabled = mDragEnabled;
        return fragment;
    }

    /**
     * Renumbers the positions from 1 in list order; a null or empty list is left alone.
     */
    void resetMediaPositions() {
        int index = 0;
        if (medias != null && medias.size() > 0) {
            for (Media media : medias) {
                media.setPosition(++index);
            }
        }
    }

    // API METHOD HANDLES ACTIVITY RESULT
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GET_MEDIA) {
            if (resultCode == RESULT_OK) {
                // When the holder is empty, newMedias keeps whatever an earlier result left in it.
                if (SelectMediasFragment.DataHolder.hasData()) {
                    newMedias = SelectMediasFragment.DataHolder.getData();
                }
                if (newMedias != null && newMedias.size() > 0) {
                    // New items go after the existing ones: with 4 medias they get positions 5, 6
                    // and so on.
                    int position = medias.size() + 1;
                    for (Media media : newMedias) {
                        media.setPosition(position++);
                        // Media of file type 1 get background sound only when at least one audio
                        // is present.
                        media.setBackgroundSound(audios != null && audios.size() > 0 && media.getFileType() == 1 ? 1 : 0);
                        media.setCurrentProgress(100);
                        if (mBookMediasAdapter != null) {
                            mBookMediasAdapter.addItem(media);
                        } else {
                            // When no adapter has been received yet, the item is marked JustAdded
                            // and appended to medias here.
                            media.setFileStatus(FileStatus.JustAdded.ordinal());
                            medias.add(media);
                        }
                    }
                    setButtonEnable(true);
                }
            }
        } else if (requestCode == REQUEST_EDIT_BOOK) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    boolean hasChanges = data.getBooleanExtra(HAS_CHANGES, false);
                    // The bar is only switched on from a disabled state, so a result without
                    // changes never disables a bar that is already enabled.
                    if (!horizontalBarBottom.isEnabled()) {
                        setButtonEnable(hasChanges);
                    }
                    book = data.getParcelableExtra(BOOK_EXTRA);
                    audios = data.getParcelableArrayListExtra("audio_file");
                    removedAudios = data.getParcelableArrayListExtra("removed_audios");
                    bookPassword = data.getStringExtra("");
                    // The cover is replaced only when the result carries one; otherwise the held
                    // cover stays.
                    if (Util.isObjectNotNull(data.getParcelableExtra(SelectMediaActivity.SELECTED_BOOK_COVER))) {
                        bookCover = data.getParcelableExtra(SelectMediaActivity.SELECTED_BOOK_COVER);
                    }
                    editBookHeader.setBookName(book.getName());
                    editBookHeader.setBookDate(book.getStringDate());
                    if (Util.isObjectNotNull(bookCover)) {
                        if (bookCover.isFromGooglePhotos()) {
                            Picasso.with(this).load(bookCover.getGooglePhotosThumb()).into(coverTarget = new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    editBookHeader.setBookCover(bitmap, bookCover.getOrientation());
                                }

                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {

                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }
                            });
                        } else {
                            editBookHeader.setBookCover(bookCover.getImage(getContentResolver()), bookCover.getOrientation());
                        }
                    }
                    if (mBookMediasAdapter != null) {
                        mBookMediasAdapter.setBackgroundSound(Util.isListFilled(audios));
                    }
                }
            } else if (resultCode == RESULT_BOOK_DELETED) {
                // A book deleted in the editor closes this screen with RESULT_OK for the caller.
                setResult(RESULT_OK);
                currentResult = RESULT_OK;
                finish();
            }

        } else if (requestCode == CreateBookActivity.INTENT_GET_MUSIC_CREATE_BOOK) {
            if (data != null) {
                // Replaces the audio list with the one from AddMusicActivity; a non-empty list
                // enables save and turns background sound on.
                audios.clear();
                audios = data.getExtras().getParcelableArrayList("audio_file");
                removedAudios = data.getExtras().getParcelableArrayList("removed_audios");
                if (audios.size() > 0) {
                    setButtonEnable(true);
                    setBackgroundSound(true);
                } else {
                    setBackgroundSound(false);
                }
            }
        } else if (requestCode == CreateBookActivity.INTENT_GET_MUSIC_CREATE_BOOK_LIBRARY) {
            if (data != null) {
                // The picked track becomes the only entry, at index 0, and is marked NeedToUpload.
                String fileName = Util.getFileName(data.getData(), getContentResolver());
                Audio audio = Util.getAudioFile(fileName, getContentResolver());
                audio.setFileStatus(FileStatus.NeedToUpload.ordinal());
                audios.clear();
                audios.add(0, audio);
                if (mBookMediasAdapter != null) {
                    mBookMediasAdapter.setBackgroundSound(true);
                }
                setBackgroundSound(true);
                setButtonEnable(true);
            }
        }
    }

    /**
     * Changes only media of file type 1; other types keep their setting.
     */
    void setBackgroundSound(boolean background) {
        if (Util.isListFilled(medias)) {
            for (Media media : medias) {
                if (media.getFileType() == 1) {
                    media.setBackgroundSound(background ? 1 : 0);
                }
            }
        }
    }

    /**
     * Besides the color, the enabled flag is read back in onActivityResult to decide whether an
     * editor result may enable the bar.
     */
    void setButtonEnable(boolean enabled) {
        if (enabled) {
            horizontalBarBottom.setBarBackgroundColor(getResources().getColor(R.color.green));
            horizontalBarBottom.setEnabled(true);
        } else {
            horizontalBarBottom.setBarBackgroundColor(getResources().getColor(R.color.light_text_gray));
            horizontalBarBottom.setEnabled(false);
        }
    }

    @Override
    public void OnConfirmButton(String result, TextView v, int pos) {

    }

    @Override
    public void OnConfirmButton(String result, TextView v, int pos, boolean isSound) {

    }

    @Override
    public void OnConfirmButton(String result, SnapEditText v, int pos) {

    }

    @Override
    public void onTimerClick(String result, int pos) {
        // pos is a zero-based index into medias. The result is parsed as a double, so non-numeric
        // text throws NumberFormatException.
        if (Util.itemExists(medias, pos)) {
            Media media = medias.get(pos);
            media.setDuration(Double.parseDouble(result));
            setButtonEnable(true);
        }
    }

    @Override
    public void onMusicClick(View v, int pos) {
        // cleanAudios removes the "-" placeholders from audios in place before the count is taken.
        if (cleanAudios(audios).size() > 0) {
            ImageView imageView = (ImageView) v;
            if (Util.itemExists(medias, pos)) {
                Media media = medias.get(pos);
                // Flips between 1 and 0 and shows the matching icon.
                media.setBackgroundSound(media.getBackgroundSound() == 1 ? 0 : 1);
                setButtonEnable(true);
                imageView.setImageDrawable((getResources().getDrawable(media.getBackgroundSound() == 1 ? R.drawable.edit_save_com_musica : R.drawable.edit_save_sem_musica)));
            }
        } else {
            mAddMusicListener.onClick(v);
        }
    }

    @Override
    public void onRemoveClick(Media media) {
        // The removed item is kept for SaveBookDetail; the remaining items are renumbered from 1,
        // and save is disabled once none remain.
        removedMedias.add(media);
        if (mBookMediasAdapter != null) {
            mBookMediasAdapter.removeItem(media);
        }
        if (medias.size() > 0) {
            int pos = 1;
            for (Media m : medias) {
                m.setPosition(pos++);
            }
            setButtonEnable(true);
        } else {
            setButtonEnable(false);
        }
    }

    /**
     * Handles only JustAdded items. Local items of file type 2 become NeedToProcess, other local
     * items go to the upload queue, and Google Photos items go to the server-processing queue.
     */
    void setRightFileStatus() {
        for (Media media : medias) {
            if (media.getFileStatus() == FileStatus.JustAdded.ordinal()) {
                if (!media.isFromGooglePhotos()) {
                    if (media.getFileType() == 2) {
                        media.setFileStatus(FileStatus.NeedToProcess.ordinal());
                    } else {
                        media = Media.addMediaToUploadQueue(media);
                    }
                } else {
                    media = Media.addMediaToProcessingAtServerQueue(media);
                }
                // The progress is reset on the object returned by the queue call.
                media.setCurrentProgress(0);
            }
        }
    }

    /**
     * Removes "-" placeholders in place through the iterator and returns the same list; null is
     * returned unchanged.
     */
    List<Audio> cleanAudios(List<Audio> auds) {
        if (auds != null) {
            Iterator<Audio> iterator = auds.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getName().equals("-")) {
                    iterator.remove();
                }
            }
        }
        return auds;
    }

    @Override
    public void onItemDroped(int from, int to) {
        // Any drop enables save, whatever the positions.
        setButtonEnable(true);
    }

    @Override
    public void receiveAdapter(BookMediasAdapter adapter) {
        // Until the list fragment hands over its adapter this stays null, and the media and audio
        // handlers fall back to working on the lists directly.
        this.mBookMediasAdapter = adapter;
    }

    // Handle Result from 101
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Upload updates sent with code 101 mark the item as uploading in the adapter and set
        // RESULT_OK, so closing keeps that result.
        if (resultCode == REQUEST_GET_MEDIA) {
            Media media = resultData.getParcelable("media_extra");
            resultData.getInt("progress_extra");
            if (mBookMediasAdapter != null && media != null) {
                mBookMediasAdapter.setUploading(media);
                setResult(RESULT_OK);
                currentResult = RESULT_OK;
            }
        }
    }

    @Override
    public void onBookDetailSavedListener(Book book, String bookId, ArrayList<Media> medias) {
        currentResult = RESULT_OK;
        editBookHeader.setView(book);
        if (currentOperation.equals("update")) {
            Intent intent = new Intent();
            if (Util.isObjectNotNull(book)) {
                intent.putExtra("book_id", String.valueOf(book.getBookId()));
            }
            intent.putExtra("is_from_gp_extra", isFromGooglePhotos);
            setResult(RESULT_BOOK_UPDATED, intent);
            MyBooksFragment.state = ActivityState.RESUMED.ordinal();
            finish();
        } else {
            setResult(RESULT_OK);
            this.book = book;
            this.medias = medias;
            DNDListFragment.DataHolder.setData(medias);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.listBookMedias, getListFragment(), mTag);
            ft.commit();
            pbList.setVisibility(View.INVISIBLE);
        }
        dismissLoadingDialog();
    }

    /**
     * A single-slot holder for a media list; reading the list clears it, so each list handed over
     * is consumed once.
     */
    public enum DataHolder {
        INSTANCE;

        private ArrayList<Media> mObjectList;

        public static boolean hasData() {

            return INSTANCE.mObjectList != null;
        }

        public static void setData(ArrayList<Media> list) {

            INSTANCE.mObjectList = list;
        }

        /**
         * Because the slot is cleared on read, a second call returns null and hasData then reports
         * false.
         */
        public static ArrayList<Media> getData() {
            ArrayList<Media> result = INSTANCE.mObjectList;

            INSTANCE.mObjectList = null;

            return result;
        }

    }
}
