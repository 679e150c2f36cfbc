/*
 * Shows the signed-in user's books as an expandable list of sections with a trailing "create
 * story" section, a horizontal slider of other users' top books, and a flat list for search
 * results. loadMyBooks sends a list request, and its callback hands the books to a ListBooks or
 * ListCategoryBooks task; that task reports back through onBooksListed, which replaces the adapter
 * and reopens the remembered groups. Taps on books go through playBook, which starts a PlayClick
 * task with this fragment as its listener; the play callbacks further down (showPlayOptions,
 * onPasswordNeeded, updateBook, startDownloading, goToPlayer) continue that flow. Upload, download
 * and suggestion progress arrive in onReceiveResult while this fragment is the activity's receiver
 * and the static state is RESUMED. isUpdating allows one list request at a time, and fields such
 * as mPlayOption, currentBookStatus, privateBookPassword and bookIdNeedingPassword carry context
 * from a click to its later asynchronous answers.
 */
package com.dravonix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dravonix.R;
import com.dravonix.activity.BookCommentsActivity;
import com.dravonix.activity.EditAndSaveBookActivity;
import com.dravonix.activity.LikesActivity;
import com.dravonix.activity.MainActivity;
import com.dravonix.activity.PlayerActivity;
import com.dravonix.activity.ProfileInitialScreenActivity;
import com.dravonix.activity.SnapActivity;
import com.dravonix.activity.WatchNowActivity;
import com.dravonix.adapter.BooksAdapter;
import com.dravonix.adapter.BooksCategoriesAdapter;
import com.dravonix.assyncClasses.ListBooks;
import com.dravonix.assyncClasses.ListCategoryBooks;
import com.dravonix.assyncClasses.PlayClick;
import com.dravonix.assyncClasses.SaveBookDetail;
import com.dravonix.dialog.OnSnapTextInputDialogClick;
import com.dravonix.dialog.PlayOptionsDialog;
import com.dravonix.dialog.SnapInputTextDialog;
import com.dravonix.enums.ActivityState;
import com.dravonix.enums.BookSuggestionCategory;
import com.dravonix.enums.ExpandableListItemType;
import com.dravonix.enums.PlayOptions;
import com.dravonix.enums.SuggestionsProcessStatus;
import com.dravonix.interfaces.OnBookClickListener;
import com.dravonix.interfaces.OnFavoriteClickListener;
import com.dravonix.interfaces.OnSearchListener;
import com.dravonix.listener.OnBookDetailSavedListener;
import com.dravonix.listener.OnBooksListedListener;
import com.dravonix.listener.OnCreateStoryClick;
import com.dravonix.listener.OnImageLoadedListener;
import com.dravonix.listener.OnNewBookButtonClick;
import com.dravonix.listener.OnPlayBookListener;
import com.dravonix.listener.OnSuggestionClick;
import com.dravonix.listener.OnTopBookClick;
import com.dravonix.listener.OnViewScreenShotCreatedListener;
import com.dravonix.model.Book;
import com.dravonix.model.BookCover;
import com.dravonix.model.BookItem;
import com.dravonix.model.ExpandableListItem;
import com.dravonix.model.ExpandableListSection;
import com.dravonix.model.Media;
import com.dravonix.model.Suggestion;
import com.dravonix.model.User;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.SafeCallback;
import com.dravonix.restclient.parameter.AddRemoveTopFilmParameter;
import com.dravonix.restclient.parameter.BookDetailParameter;
import com.dravonix.restclient.parameter.CheckPasswordParameter;
import com.dravonix.restclient.parameter.ListParameter;
import com.dravonix.restclient.response.AddRemoveTopFilmResponse;
import com.dravonix.restclient.response.BookDetailResponse;
import com.dravonix.restclient.response.ListBooksResponse;
import com.dravonix.restclient.response.StatusResponse;
import com.dravonix.service.BookStatus;
import com.dravonix.service.PostCompleteReceiver;
import com.dravonix.util.AnimationUtil;
import com.dravonix.util.BitmapHelper;
import com.dravonix.util.Constants;
import com.dravonix.util.DateUtil;
import com.dravonix.util.ImageCache;
import com.dravonix.util.ImageFetcher;
import com.dravonix.util.Util;
import com.dravonix.view.SnapHorizontalBar;
import com.dravonix.view.SnapNewBookCreatedPopUp;
import com.dravonix.view.SnapSearchBar;
import com.dravonix.view.SnapTextView;
import com.dravonix.view.TopBookView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as the listener for its adapters, async tasks, dialogs, search bar and the activity's
 * result receiver, so many public methods here are entry points called by those objects rather
 * than by the fragment's own code.
 */
public class MyBooksFragment extends SnapFragment implements OnBookClickListener, PostCompleteReceiver.Receiver,
        PlayOptionsDialog.PlayOptionsDialogInterface, OnFavoriteClickListener, OnBooksListedListener, OnPlayBookListener,
        OnBookDetailSavedListener, OnSearchListener, OnTopBookClick, OnViewScreenShotCreatedListener, OnImageLoadedListener,
        OnSnapTextInputDialogClick, OnSuggestionClick, OnCreateStoryClick {
    ////////// CONSTANTS
    public static final int REQUEST_CREATE_BOOK = 107;
    /**
     * Request code for EditAndSaveBookActivity launches; onActivityResult records the returned
     * book for expansion, starts it if possible and re-registers the receiver.
     */
    public static final int REQUEST_EDIT_BOOK = 108;
    /**
     * A result for this request forces a full reload: isMyBooksOutOfDate is set, expanded groups
     * are forgotten and loadMyBooks runs.
     */
    private static final int REQUEST_PLAY_BOOK_UPDATED = 109;
    /**
     * A result for this request only runs an incremental loadMyBooks and re-registers the
     * receiver, keeping the expanded groups.
     */
    private static final int REQUEST_PLAY_BOOK = 110;
    /**
     * When this extra is true, tryStartBook does not open the player but reloads the whole list,
     * and onNewBookCreated leaves the new-book popup off.
     */
    public static final String IS_FROM_GP_EXTRA = "is_from_gp_extra";
    public static final String GP_URL_EXTRA = "gd_url";
    public static final String GP_NUM_OF_PAGES_EXTRA = "gp_num_of_pages";
    /**
     * Book ids travel in intents as strings under this key, and are parsed back to numbers where
     * needed.
     */
    public static final String BOOK_ID_EXTRA = "book_id";
    public static final String YEAR_EXTRA = "year";
    public static final String MONTH_EXTRA = "month";
    public static final String DAY_EXTRA = "day";
    public static final String CITY_EXTRA = "city";
    public static final String COUNTRY_EXTRA = "country";
    public static final String ALBUM_EXTRA = "album";
    public static final String SUGGESTION_CATEGORY_EXTRA = "suggestion_category";
    /**
     * Carries a PlayOptions ordinal as an int; startBook falls back to 0 when mPlayOption is not a
     * numeric string.
     */
    public static final String PLAY_OPTION_EXTRA = "play_option";
    public static final String SHOULD_SELECT_ALL = "select_all";
    /**
     * Accepted as a success code in onActivityResult; in addition, any result with this code opens
     * the editor for the book id in the returned data, so such a result must carry data.
     */
    public static final int RESULT_OPEN_EDIT_SCREEN = 115;

    /**
     * Static copy of isUpdating, written only by setUpdatingState, so it can be read without a
     * reference to this fragment.
     */
    public static boolean isMyBooksUpdating = false;
    /**
     * When true, the next loadMyBooks sends an empty timestamp to ask for the complete list; the
     * flag is cleared as soon as the request is sent, and setMenuVisibility(true) triggers a
     * reload while it is set.
     */
    public static boolean isMyBooksOutOfDate = false;
    /**
     * Static ActivityState ordinal shared by every instance. onPause turns it to PAUSED unless it
     * is WAITING, in which case it goes straight back to RESUMED, so the following onResume does
     * not reload; onReceiveResult ignores every broadcast unless it is RESUMED.
     */
    public static int state = ActivityState.RESUMED.ordinal();

    ////////// INTERFACE COMPONENTS
    View view;
    /**
     * Holds only TopBookView children, since setBookProgress casts each child to that type.
     */
    LinearLayout llSlider;
    ExpandableListView elvMyBooks;
    LinearLayout llNoBooks;
    /**
     * Flat result list used while searching; its rows match the indexes of queryBooks.
     */
    ListView lvMyBooks;
    SnapHorizontalBar horizontalBarTop;
    SnapHorizontalBar horizontalBarBottom;
    SnapSearchBar snapSearchBar;
    View dividerTop;
    ProgressBar pbSuggestionsLoading;
    /**
     * Popup shown for a few seconds after a new book is created, controlled by showPopUp.
     */
    SnapNewBookCreatedPopUp snapNewBookCreatedPopUp;
    SwipeRefreshLayout swipeLayoutMyBooks;
    /**
     * Options image last clicked; updateBook reads its position and group tags, so it stays set
     * after the click returns.
     */
    ImageView ivPlay;

    ////////// VARIABLES
    BooksCategoriesAdapter mBooksCategoriesAdapter;
    /**
     * Copy of the sections last given to the adapter, including the trailing create-story section;
     * click handlers index it by group and child position.
     */
    ArrayList<ExpandableListSection> mBookCategories;
    SafeCallback<ListBooksResponse> mListBooksCallBack;
    SafeCallback<BookDetailResponse> mBookDetailResponse;
    SafeCallback<StatusResponse> mCheckPasswordCallback;
    SafeCallback<AddRemoveTopFilmResponse> mAddRemoveTopFilmCallback;
    BooksAdapter mBooksAdapter;
    /**
     * Thumbnail loader shared by both adapters, the top book views and the options dialog; paused
     * in onPause, resumed in restartCacheManager and closed in onDestroy.
     */
    private ImageFetcher mImageFetcher;
    private int mImageThumbSize;
    private int mImageThumbSpacing;
    /**
     * Status saved by playBook before it temporarily marks the book NeedToUpdate; the detail
     * callback writes it back, turning NeedToUpdate into Updated.
     */
    int currentBookStatus;
    /**
     * Desired favorite state sent with the add or remove request, applied to the local book when
     * the callback succeeds.
     */
    boolean favoriteBook;
    String favoritedBookId;
    /**
     * Either PlayClick.DIRECT_PLAY or PlayClick.SHOW_OPTIONS; it must be set before playBook runs,
     * because playBook and the detail callback call equals on it.
     */
    String mPlayOption;
    SnapInputTextDialog passwordPopUp;
    /**
     * Intent handed over by showPlayOptions and reused by OnPlayOptionClick for options other than
     * a complete play.
     */
    Intent playBookIntent;
    PlayOptionsDialog playOptionsDialog;
    /**
     * Password of the private book being opened; goToPlayer clears it when the user chose not to
     * save it.
     */
    String privateBookPassword;
    Book shareBook;
    /**
     * True while a list request is outstanding; loadMyBooks returns at once while it is set.
     */
    boolean isUpdating = false;
    /**
     * Set by onBooksListed just before expanding the target year group; the next onGroupExpand
     * consumes it once to scroll and finish the update.
     */
    boolean scrollListToSpecificChild = false;
    /**
     * Taken from the ivPlay tags in updateBook; -1 means no row recorded.
     */
    int currentPositionClicked = -1;
    int currentGroupOpen = -1;
    /**
     * Group positions that are open, used to reopen the same groups after the adapter is replaced.
     * They are positions rather than names, so they point at different sections if sections are
     * added or removed.
     */
    ArrayList<Integer> groupsExpanded = new ArrayList<>();
    /**
     * -1 means nothing to expand, 0 means the timeless section, any other value is the year
     * section to open after the next listing.
     */
    int yearToExpand = -1;
    /**
     * Book id, as a string, whose row should be scrolled to once its year group opens.
     */
    String bookToScroolTo = "";
    int childToScroolTo = 0;
    /**
     * Lets the first expansion of group 0 be recorded before any list response arrives; a
     * successful list response clears it.
     */
    boolean isFirstTimeLoading = true;
    /**
     * Current search results, filtered in setResultList; click handlers on lvMyBooks index into
     * it.
     */
    ArrayList<Book> queryBooks = new ArrayList<>();
    /**
     * Book ids whose detail request asked to start downloading; entries leave once the book
     * reaches a playable or synchronized status.
     */
    ArrayList<Long> booksIdsToDownload = new ArrayList<>();
    ImageView ivBookCover;
    SnapTextView stvBookName;
    SnapTextView stvBookAuthor;
    /**
     * Set by a long click on a top book so the click that follows it is swallowed instead of
     * starting playback.
     */
    boolean longClickJustHappened = false;
    /**
     * Book id waiting for a password check; -1 means none.
     */
    Long bookIdNeedingPassword = -1L;
    boolean mSavePassword = true;
    /**
     * True while a stored password is being checked; a rejection then opens the password dialog
     * instead of showing the access-denied message.
     */
    boolean isUsingSavedPassword = false;
    boolean hasSuggestions = false;
    /**
     * Set when a Synchronized book reports progress during a list update, so another loadMyBooks
     * runs after the scroll-to-child expansion.
     */
    private boolean loadItAgain = false;
    /**
     * Set by onNewBookCreated and consumed by onBookJustCreated, so the popup shows at most once
     * per new book.
     */
    private boolean showPopUp = false;
    /**
     * While true, a saved book detail is routed to the editor instead of to playback.
     */
    boolean openingEditBook = false;

    /**
     * Book ids reported as updated by the create or edit screen; onBooksListed marks each as
     * processing and then empties the list.
     */
    ArrayList<String> updatedBookIds = new ArrayList<>();

    ////////// METHODS
    public static MyBooksFragment newInstance() {
        return new MyBooksFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Delegates inflation to SnapFragment, passing this screen's layout.
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_my_books);
    }

    @Override
    public void setGlobalVariables() {
        // Creates the book service and an image fetcher whose cache is attached through the
        // activity's fragment manager.
        mBookService = HttpClientController.getInstance().provideBookService();
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(mActivity, "thumbs");
        mImageThumbSize = mActivity.getResources().getDimensionPixelSize(R.dimen.rounded_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        cacheParams.setMemCacheSizePercent(0.08f); // Set memory cache to 8% of app memory
        mImageFetcher = new ImageFetcher(mActivity, mImageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.story_placeholder);
        mImageFetcher.addImageCache(mActivity.getSupportFragmentManager(), cacheParams);
    }

    @Override
    public void registerCallbacks() {
        // Answer to a password check. An OK status plays the pending book with the checked
        // password and clears the pending id. A refused status, or an error that carries an HTTP
        // response, reopens the dialog when a stored password was tried and otherwise shows the
        // access-denied message. An error with no response shows the generic request error dialog.
        mCheckPasswordCallback = new SafeCallback<StatusResponse>() {
            @Override
            public void onSuccess(StatusResponse response, Response bookServiceResponse) {
                if (response.isStatusOk()) {
                    // updatingDetails is false here, so playBook takes a fresh snapshot of the
                    // book status before marking it NeedToUpdate.
                    playBook(bookIdNeedingPassword, mPlayOption, privateBookPassword, false);
                    bookIdNeedingPassword = -1L;
                } else {
                    dismissLoadingDialog();
                    // A stored password that fails is dropped in favour of asking the user; the
                    // flag is reset so a second failure shows the denial message.
                    if (isUsingSavedPassword) {
                        askForPassword();
                        isUsingSavedPassword = false;
                    } else {
                        mActivity.showInfoMessage(getString(R.string.private_story_access_not_granted));
                    }
                }
            }

            @Override
            public void onFailure(RetrofitError error) {
                dismissLoadingDialog();
                if (Util.isObjectNotNull(error) && Util.isObjectNotNull(error.getResponse())) {
                    if (isUsingSavedPassword) {
                        askForPassword();
                        isUsingSavedPassword = false;
                    } else {
                        mActivity.showInfoMessage(getString(R.string.private_story_access_not_granted));
                    }
                } else {
                    mActivity.showRequestErrorDialog(null);
                }
            }
        };
        registerCallback(mCheckPasswordCallback);

        // After a successful add or remove of a top book, writes the returned date and the
        // requested flag to the local book, then rebuilds the sections from the local database so
        // the list and slider reflect the change.
        mAddRemoveTopFilmCallback = new SafeCallback<AddRemoveTopFilmResponse>() {
            @Override
            public void onSuccess(AddRemoveTopFilmResponse response, Response bookServiceResponse) {
                if (response.isStatusOk()) {
                    if (Util.isStringValid(favoritedBookId)) {
                        Book myTopBook = Book.getBookById(favoritedBookId);
                        myTopBook.setTopBookDate(response.getTopBookDate());
                        myTopBook.setIsMyTopBook(favoriteBook);
                        Book.saveBook(myTopBook);
                    }
                    ArrayList<Book> myBooks = Book.getMyBooks();
                    ArrayList<Book> otherUsersTopBooks = Book.getOtherUsersTopBooks();
                    // ListCategoryBooks works from local database rows rather than from the
                    // response, and reports back through onBooksListed.
                    new ListCategoryBooks(mActivity, myBooks, otherUsersTopBooks, MyBooksFragment.this, User.getInstance().getUserIdString(), true).execute();
                } else {
                    Util.treatStatusNotOk(mActivity, response);
                }
            }

            @Override
            public void onFailure(RetrofitError error) {
                Util.treatRequestFailure(mActivity, error);
            }
        };
        registerCallback(mAddRemoveTopFilmCallback);

        // Three outcomes: an OK status carries new books, an "updated" status means nothing
        // changed since the sent timestamp, and anything else shows the empty state.
        mListBooksCallBack = new SafeCallback<ListBooksResponse>() {
            @Override
            public void onSuccess(ListBooksResponse response, Response serverResponse) {
                if (response.isStatusOk()) {
                    // Cleared here so later expansions of group 0 go through the normal
                    // bookkeeping branch of onGroupExpand.
                    isFirstTimeLoading = false;
                    User user = User.getInstance();
                    // Stored timestamp is sent with the next request so the server can answer with
                    // only the changes.
                    user.setLastBookListUpdateTimeStamp(response.getTimestamp());
                    ArrayList<Book> books = response.getBooks();
                    ArrayList<Book> otherUsersTopBooks = response.getOtherUsersTopBooks();
                    // The user name is empty and the friend flag false when the response carries
                    // no user object.
                    new ListBooks(mActivity, books, otherUsersTopBooks, MyBooksFragment.this, User.getInstance().getUserIdString(),
                            Util.isObjectNotNull(response.getUser()) ? response.getUser().getName() : "",
                            Util.getString(User.getInstance().getPhoto()), true, Util.isObjectNotNull(response.getUser()) ? Util.isUserMyFriendOrMyself(response.getUser()) : false).execute();
                } else if (response.isListUpdated()) {
                    // Nothing new on the server, so the sections are rebuilt from what is already
                    // stored locally.
                    isFirstTimeLoading = false;
                    ArrayList<Book> myBooks = Book.getMyBooks();
                    ArrayList<Book> otherUsersTopBooks = Book.getOtherUsersTopBooks();
                    new ListCategoryBooks(mActivity, myBooks, otherUsersTopBooks, MyBooksFragment.this, User.getInstance().getUserIdString(), true).execute();
                } else {
                    // No onBooksListed follows this branch, so it ends the updating state and
                    // stops the refresh spinner itself.
                    llNoBooks.setVisibility(View.VISIBLE);
                    horizontalBarTop.hideRightButtonImage(true);
                    dividerTop.setVisibility(View.GONE);
                    elvMyBooks.setVisibility(View.VISIBLE);
                    dismissLoadingDialog();
                    setUpdatingState(false);
                    if (swipeLayoutMyBooks != null) {
                        swipeLayoutMyBooks.setRefreshing(false);
                    }
                }
            }

            @Override
            public void onFailure(RetrofitError error) {
                // On a network failure the list is still built from local data; the updating state
                // is then cleared by onBooksListed.
                ArrayList<Book> myBooks = Book.getMyBooks();
                ArrayList<Book> otherUsersTopBooks = Book.getOtherUsersTopBooks();
                new ListCategoryBooks(mActivity, myBooks, otherUsersTopBooks, MyBooksFragment.this, User.getInstance().getUserIdString(), true).execute();
            }
        };
        registerCallback(mListBooksCallBack);


        // Answer to a book detail request started by updateBook. A direct play saves the full
        // detail through SaveBookDetail; other options only refresh the cached book's counters; an
        // "updated" status only restores the status; anything else reports the error.
        mBookDetailResponse = new SafeCallback<BookDetailResponse>() {
            @Override
            public void onSuccess(BookDetailResponse response, Response serverResponse) {
                if (response.isStatusOk()) {
                    if (mPlayOption.equals(PlayClick.DIRECT_PLAY)) {
                        boolean shouldStartDownloading = booksIdsToDownload.contains(response.getBookId());
                        // SaveBookDetail receives this fragment as its listener and the stored
                        // private password.
                        new SaveBookDetail(mActivity, response, "detail", null, null,
                                null, null, MyBooksFragment.this, true, privateBookPassword, false).execute();
                    } else {
                        // Only the in-memory book is changed here; it goes straight to
                        // onBookDetailSavedListener without being saved.
                        Book otherBook = Book.getBook(String.valueOf(response.getBookId()));
                        if (Util.isObjectNotNull(otherBook)) {
                            otherBook.setName(response.getName());
                            otherBook.setViews(response.getViews());
                            otherBook.setLikes(response.getLikes());
                            otherBook.setComments(response.getComments());
                            otherBook.setDate(response.getDate());
                            otherBook.setWebPlayURL(response.getWebPlayURL());
                            otherBook.setProcessingGooglePhotos(response.isProcessingGooglePhotos() ? 1 : 0);
                            // Undoes the temporary NeedToUpdate set by playBook. For example, a
                            // Synchronized book was stored as Synchronized and marked
                            // NeedToUpdate; it gets Synchronized back here. A book that was
                            // already NeedToUpdate becomes Updated.
                            if (currentBookStatus == BookStatus.NeedToUpdate.ordinal()) {
                                otherBook.setStatus(BookStatus.Updated.ordinal());
                            } else {
                                otherBook.setStatus(currentBookStatus);
                            }
                            onBookDetailSavedListener(otherBook, "detail", null);
                        }
                    }
                } else if (response.isBookUpdated()) {
                    if (Util.isStringValid(String.valueOf(response.getBookId()))) {
                        Book otherBook = Book.getBook(String.valueOf(response.getBookId()));
                        if (Util.isObjectNotNull(otherBook)) {
                            if (currentBookStatus == BookStatus.NeedToUpdate.ordinal()) {
                                otherBook.setStatus(BookStatus.Updated.ordinal());
                            } else {
                                otherBook.setStatus(currentBookStatus);
                            }
                            onBookDetailSavedListener(otherBook, "detail", null);
                        }
                    }
                } else {
                    // Every other status ends the flow here, so the loading dialog is closed
                    // before the error is shown.
                    dismissLoadingDialog();
                    Util.treatStatusNotOk(mActivity, response);
                }
            }

            @Override
            public void onFailure(RetrofitError error) {
                dismissLoadingDialog();
                Util.treatRequestFailure(mActivity, error);
            }
        };
        registerCallback(mBookDetailResponse);
    }

    @Override
    public void registerIds(View rootView) {
        // Binds every view used by the fragment; the search bar starts highlighted.
        horizontalBarTop = (SnapHorizontalBar) rootView.findViewById(R.id.horizontalBarTopMyBooksFragment);
        horizontalBarBottom = (SnapHorizontalBar) rootView.findViewById(R.id.horizontalBarBottomMyBooksFragment);
        elvMyBooks = (ExpandableListView) rootView.findViewById(R.id.elvMyBooks);
        lvMyBooks = (ListView) rootView.findViewById(R.id.lvMyBooks);
        swipeLayoutMyBooks = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_myBooks_container);
        llNoBooks = (LinearLayout) rootView.findViewById(R.id.llNoBooks);
        snapSearchBar = (SnapSearchBar) rootView.findViewById(R.id.searchBarMyBooksFragment);
        snapSearchBar.setFieldHighlighted(true);
        dividerTop = rootView.findViewById(R.id.dividerTopMyBooks);
        llSlider = (LinearLayout) rootView.findViewById(R.id.llTopBooksSlider);
        pbSuggestionsLoading = (ProgressBar) rootView.findViewById(R.id.pbSuggestionsLoading);
        snapNewBookCreatedPopUp = (SnapNewBookCreatedPopUp) rootView.findViewById(R.id.snapNewBookCreatedPopUp);
    }

    @Override
    public void onResume() {
        // The list is reloaded only when coming back from a real pause; the WAITING path in
        // onPause keeps RESUMED, so no reload happens here.
        super.onResume();
        setReceiver();
        if (state == ActivityState.PAUSED.ordinal()) {
            state = ActivityState.RESUMED.ordinal();
            loadMyBooks();
        }
        // Undoes the early exit set in onPause so thumbnails load again.
        restartCacheManager();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // Called when the page holding this fragment becomes visible or hidden; on becoming
        // visible it takes back the activity receiver and reloads if the list was marked out of
        // date.
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            setReceiver();
            if (isMyBooksOutOfDate) {
                loadMyBooks();
            }
        }
    }

    /**
     * Lets the image fetcher run again and redraws the rows so thumbnails skipped while paused are
     * requested.
     */
    private void restartCacheManager() {
        if (Util.isObjectNotNull(mImageFetcher)) {
            mImageFetcher.setExitTasksEarly(false);
            if (mBooksCategoriesAdapter != null) {
                mBooksCategoriesAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Util.isObjectNotNull(mImageFetcher)) {
            // The disk cache is closed only when the fragment is destroyed; onPause only flushes
            // it.
            mImageFetcher.closeCache();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A WAITING state is consumed here and turned back into RESUMED, so onResume does not
        // reload and broadcasts keep being accepted.
        if (state != ActivityState.WAITING.ordinal()) {
            state = ActivityState.PAUSED.ordinal();
        } else {
            state = ActivityState.RESUMED.ordinal();
        }
        // Stops progress broadcasts reaching this fragment while it is not in front.
        freeReceiver();
        if (Util.isObjectNotNull(mImageFetcher)) {
            // Work is unpaused before exiting early so pending loads can finish or stop, then the
            // cache is written out.
            mImageFetcher.setPauseWork(false);
            mImageFetcher.setExitTasksEarly(true);
            mImageFetcher.flushCache();
        }
    }

    @Override
    public void setListeners() {
        // Rows of the search list start a direct play of the book at that index of queryBooks;
        // playBook closes the loading dialog on each path where it does not start PlayClick.
        lvMyBooks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showLoadingDialog();
                Log.d(MyBooksFragment.class.getName(), "Click accepted position " + position);
                if (Util.itemExists(queryBooks, position)) {
                    Book book = queryBooks.get(position);
                    if (Util.isObjectNotNull(book)) {
                        mPlayOption = PlayClick.DIRECT_PLAY;
                        playBook(book.getBookId(), PlayClick.DIRECT_PLAY, null, false);
                    }
                }
            }
        });
        // A long press on a search result opens the options dialog for that book; returning true
        // stops a normal click from following.
        lvMyBooks.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showLoadingDialog();
                Log.d(MyBooksFragment.class.getName(), "Long Click accepted position " + position);
                if (Util.itemExists(queryBooks, position)) {
                    Book book = queryBooks.get(position);
                    if (Util.isObjectNotNull(book)) {
                        showBookOptionsMenu(book.getBookId());
                    }
                }

                return true;
            }
        });
        // Search text changes are reported back through the OnSearchListener methods of this
        // fragment.
        snapSearchBar.setSearchListener(this, false);
        snapSearchBar.getTextField().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // Every expansion is recorded in groupsExpanded. The first expansion after a listing with
        // a target book scrolls to that child, finishes the update and may trigger a pending
        // reload; the first expansion of group 0 on the first load is recorded directly.
        elvMyBooks.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if (scrollListToSpecificChild) {
                    // Counts one flat row per group header before the target, which matches the
                    // layout only because groupsExpanded was cleared and only the target group is
                    // opened; for group 2 and child 3 this gives position 5.
                    int convertedPos = childToScroolTo + groupPosition;
                    elvMyBooks.smoothScrollToPositionFromTop(convertedPos, 0);
                    scrollListToSpecificChild = false;
                    if (!groupsExpanded.contains(groupPosition)) {
                        groupsExpanded.add(groupPosition);
                    }
                    // A reload requested while updating is run only now, after the scroll, and the
                    // flag is cleared so it runs once.
                    if (loadItAgain) {
                        loadMyBooks();
                        loadItAgain = false;
                    }
                    // Ends the update started by loadMyBooks and shows the new-book popup if one
                    // is pending.
                    setUpdatingState(false);
                    onBookJustCreated();
                } else if (isFirstTimeLoading && groupPosition == 0) {
                    isFirstTimeLoading = false;
                    groupsExpanded.add(groupPosition);
                } else {
                    // Adds the position only when absent, so groupsExpanded holds no duplicates.
                    boolean contains = false;
                    for (Integer group : groupsExpanded) {
                        if (group == groupPosition) {
                            contains = true;
                        }
                    }
                    if (!contains) {
                        groupsExpanded.add(groupPosition);
                    }
                }

            }
        });

        elvMyBooks.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // Removes every entry equal to the collapsed position; the iterator is used so
                // removal is allowed while walking the list.
                if (groupsExpanded != null) {
                    Iterator<Integer> iterator = groupsExpanded.iterator();
                    while (iterator.hasNext()) {
                        Integer group = iterator.next();
                        if (group == groupPosition) {
                            iterator.remove();
                        }
                    }
                }

            }
        });

        elvMyBooks.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                // The last group is the create-story section that onBooksListed appends; consuming
                // its click keeps it from expanding.
                if (groupPosition == mBooksCategoriesAdapter.getGroupCount() - 1) {
                    return true;
                }
                return false;
            }
        });

        elvMyBooks.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            // Only child rows react: the packed id is split into group and child, and only items
            // of type BOOK open the options dialog. Group rows return false so the list handles
            // them normally.
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showLoadingDialog();
                Log.d(MyBooksFragment.class.getName(), "Long Click accepted position " + position);
                int itemType = ExpandableListView.getPackedPositionType(id);
                if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    int childPosition = ExpandableListView.getPackedPositionChild(id);
                    if (Util.itemExists(mBookCategories, groupPosition)) {
                        ExpandableListSection listSection = mBookCategories.get(groupPosition);
                        if (Util.itemExists(listSection.getItems(), childPosition)) {
                            ExpandableListItem listItem = listSection.getItems().get(childPosition);
                            if (listItem.getItemType() == ExpandableListItemType.BOOK.ordinal()) {
                                if (Util.isObjectNotNull(listItem)) {
                                    showBookOptionsMenu(listItem.getBookId());
                                }
                            }
                        }
                    }
                    return true; // true if we consumed the click, false if not

                } else {
                    return false;
                }
            }
        });

        elvMyBooks.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                showLoadingDialog();
                Log.d(MyBooksFragment.class.getName(), "Click accepted position");
                if (Util.itemExists(mBookCategories, groupPosition)) {
                    ExpandableListSection listSection = mBookCategories.get(groupPosition);
                    if (Util.itemExists(listSection.getItems(), childPosition)) {
                        ExpandableListItem listItem = listSection.getItems().get(childPosition);
                        if (listItem.getItemType() == ExpandableListItemType.SUGGESTION.ordinal()) {
                            openSuggestion(listItem);
                        } else if (Util.isObjectNotNull(listItem)) {
                            mPlayOption = PlayClick.DIRECT_PLAY;
                            playBook(listItem.getBookId(), PlayClick.DIRECT_PLAY, null, false);
                        }
                    }
                }
                return false;
            }
        });

        // The bottom-left button switches to the creation tab.
        horizontalBarBottom.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createBook();
            }
        });
        setReceiver();
        // The bottom-right button switches MainActivity to tab index 2.
        horizontalBarBottom.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) mActivity).goToTab(2);
            }
        });

        // Both top bar listeners are set again by setDefaultTopBar after the upload alert, which
        // clears the left one.
        horizontalBarTop.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rightTopBarButtonClick();
            }
        });
        horizontalBarTop.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leftTopButtonClick();
            }
        });

        // A pull to refresh runs an incremental loadMyBooks, which returns at once if a load is
        // already running.
        swipeLayoutMyBooks.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMyBooks();
            }
        });

        elvMyBooks.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            // Pull to refresh is enabled only when the first row is at the very top, so a downward
            // swipe inside a scrolled list moves the list instead of refreshing; an empty list
            // disables it.
            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                if (elvMyBooks != null && elvMyBooks.getChildCount() > 0) {
                    boolean firstItemVisible = elvMyBooks.getFirstVisiblePosition() == 0;
                    boolean topOfFirstItemVisible = elvMyBooks.getChildAt(0).getTop() == 0;
                    boolean enabled = firstItemVisible && topOfFirstItemVisible;
                    swipeLayoutMyBooks.setEnabled(enabled);
                    return;
                }
                swipeLayoutMyBooks.setEnabled(false);
            }
        });

        // Each popup button opens an external page with an ACTION_VIEW intent.
        snapNewBookCreatedPopUp.setListener(new OnNewBookButtonClick() {
            @Override
            public void OnAppleTvClick(View btn) {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://itunes.apple.com/br/app/example-app/idYOUR_APP_ID?l=en&mt=8"));
                startActivity(i);
            }

            @Override
            public void OnStoryLinkClick(View btn) {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://vendor.example"));
                startActivity(i);
            }
        });
    }

    /**
     * Keeps the instance and static flags equal; every time the update ends, the file conversion
     * service is started.
     */
    private void setUpdatingState(boolean state) {
        isUpdating = state;
        isMyBooksUpdating = state;
        if (!state) {
            SnapActivity.startConvertFilesService(mActivity);
        }
    }

    private boolean isJustSuggestionsExpanded() {
        if (Util.isListFilled(groupsExpanded) && groupsExpanded.size() < 2) {
            if (!Util.isListFilled(mBookCategories)) {
                return true;
            }
            if (Util.itemExists(mBookCategories, groupsExpanded.get(groupsExpanded.size() - 1))) {
                if (mBookCategories.get(groupsExpanded.get(groupsExpanded.size() - 1)).getBookCategoryName().equals(getString(R.string.suggestions))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies only the fields that match the suggestion's category and leaves the rest as empty
     * strings; for example a CityYear suggestion fills city and year only. An Album suggestion
     * passes its name as the album.
     */
    private void openSuggestion(ExpandableListItem suggestion) {
        String day = "";
        String month = "";
        String year = "";
        String city = "";
        String country = "";
        String album = "";

        int suggestionCategory = suggestion.getSuggestionCategory();

        if (BookSuggestionCategory.Day.ordinal() == suggestion.getSuggestionCategory() ||
                BookSuggestionCategory.Yesterday.ordinal() == suggestion.getSuggestionCategory()) {
            day = suggestion.getDay();
            month = suggestion.getMonth();
            year = suggestion.getYear();
        } else if (BookSuggestionCategory.MonthYear.ordinal() == suggestion.getSuggestionCategory() ||
                BookSuggestionCategory.LastMonth.ordinal() == suggestion.getSuggestionCategory()) {
            month = suggestion.getMonth();
            year = suggestion.getYear();
        } else if (BookSuggestionCategory.Album.ordinal() == suggestion.getSuggestionCategory()) {
            album = suggestion.getName();
        } else if (BookSuggestionCategory.CityYear.ordinal() == suggestion.getSuggestionCategory()) {
            city = suggestion.getCity();
            year = suggestion.getYear();
        } else if (BookSuggestionCategory.DayCity.ordinal() == suggestion.getSuggestionCategory()) {
            day = suggestion.getDay();
            month = suggestion.getMonth();
            year = suggestion.getYear();
            city = suggestion.getCity();
        } else if (BookSuggestionCategory.CountryYear.ordinal() == suggestion.getSuggestionCategory()) {
            country = suggestion.getCountry();
            year = suggestion.getYear();
        }
        // Suggestions from the list always ask for every media to be preselected.
        openSuggestion(true, suggestionCategory, day, month, year,
                city, country, album);
    }


    private void leftTopButtonClick() {
        startActivity(new Intent(mActivity, ProfileInitialScreenActivity.class));
    }

    /**
     * Only a SnapActivity host can take the receiver; other hosts are skipped.
     */
    private void setReceiver() {
        if (mActivity instanceof SnapActivity) {
            //Register BroadcastReceiver when get to the screen in order
            //to get the progress of upload
            SnapActivity.setReceiver(this);
        }
    }

    private void freeReceiver() {
        if (mActivity instanceof SnapActivity) {
            //Free BroadcastReceiver when leave screen to not receive post information
            //anymore
            SnapActivity.setReceiver(null);
        }
    }

    private void askForPassword() {
        // A new dialog is built only when none is showing, so repeated failures do not stack
        // dialogs; the user's answer comes back through onButtonClick.
        if (!Util.isObjectNotNull(passwordPopUp) || !passwordPopUp.isShowing()) {
            passwordPopUp = new SnapInputTextDialog(mActivity, this);
            passwordPopUp.setTittle(getString(R.string.private_story));
            passwordPopUp.setCancelButtonTitle(getString(R.string.cancel));
            passwordPopUp.setOkButtonTitle(getString(R.string.private_story_button_ok));
            passwordPopUp.setMessage(getString(R.string.private_story_message));
            passwordPopUp.show();
        }
    }

    /**
     * Shows the search bar with a reveal animation on API 21 and later, or a 1000 ms fade before
     * that; focus, the back button and the keyboard are applied when the animation ends.
     */
    private void openSearch() {
        snapSearchBar.setFieldHighlighted(true);
        AnimationUtil.AnimationListener listener = new AnimationUtil.AnimationListener() {
            @Override
            public boolean onAnimationStart(View view) {
                return false;
            }

            @Override
            public boolean onAnimationEnd(View view) {
                snapSearchBar.getTextField().requestFocus();
                snapSearchBar.enableBackButton(true);
                mActivity.showKeyboard();
                return false;
            }

            @Override
            public boolean onAnimationCancel(View view) {
                return false;
            }
        };
        if (Build.VERSION.SDK_INT >= 21) {
            AnimationUtil.reveal(snapSearchBar, listener);
        } else {
            AnimationUtil.fadeInView(snapSearchBar, 1000, listener);
        }
    }


    private void openSuggestion(boolean shouldSelectAll, int suggestionCategory, String day, String month,
                                String year, String city, String country, String album) {
        // Hands the suggestion to the SelectMediasFragment in tab 0 and switches to that tab;
        // nothing happens if the host is not MainActivity or tab 0 holds another fragment.
        if (mActivity instanceof MainActivity) {
            Fragment fragment = ((MainActivity) mActivity).getFragmentAtTab(0);
            if (Util.isObjectNotNull(fragment) && fragment instanceof SelectMediasFragment) {
                ((SelectMediasFragment) fragment).openSuggestedMedias(shouldSelectAll, suggestionCategory, day, month, year,
                        city, country, album);
                createBook();
            }
        }
    }

    private boolean listIsAtTop() {
        // an empty list counts as being at the top
        boolean firstItemVisible = elvMyBooks.getChildCount() == 0;
        // if the top of the first item is visible
        boolean topOfFirstItemVisible = firstItemVisible || elvMyBooks.getChildAt(0).getTop() == 0;
        return topOfFirstItemVisible;
    }

    @Override
    public void populateViews() {
        // Starts the background services before the first list request.
        SnapActivity.startAllServices(mActivity);
        SnapActivity.startSuggestionsService(mActivity);
        SnapActivity.startCheckAppDataSizeService(mActivity);
        loadMyBooks();
    }

    /**
     * Applies an upload or download report for one book to its visible row in the expandable list,
     * to its top book view in the slider and, when shown, to the search results. The fractional
     * upload count is stored on the book and saved first so the progress calculation reads it.
     */
    public void setBookProgress(Book book, boolean isDownloadingProgress, int currentMediaUploadingProgress) {
        int progress = 0;
        double currentProcessing = book.getMediasAlreadyUploaded();
        // Adds the current media's percentage as a fraction only while it is below 100; with 3
        // medias uploaded and the current one at 40, the value is 3.4, while a report of 100 adds
        // nothing.
        currentProcessing = currentProcessing + (currentMediaUploadingProgress / 100.0 < 1 ? currentMediaUploadingProgress / 100.0 : 0);
        book.setMediasAlreadyUploadedProcessing(currentProcessing);
        progress = Util.getCurrentProgress(book);
        Book.saveBook(book);
        Log.d("UploadService", "Book id: " + book.getBookId() + " currentMediaUploadingProgress: " + currentMediaUploadingProgress + " progress: " + progress + " uploaded " + book.getMediasAlreadyUploaded() + "/" + book.getNumberOfMedias() + " upload proccess " + currentProcessing + " book status: " + book.getStatus());
        BookItem bookHolder = null;
        // Only attached rows have views, so the loop covers the visible range; i is the child
        // index and i + first the flat list position.
        int first = elvMyBooks.getFirstVisiblePosition();
        int last = elvMyBooks.getLastVisiblePosition();

        int currentId;
        for (int i = last - first; i >= 0; --i) {
            View v = elvMyBooks.getChildAt(i);
            if (v != null) {
                // Converts the flat position to a packed position so group headers can be told
                // apart from book rows.
                long currentListPos = elvMyBooks.getExpandableListPosition(i + first);
                long type = ExpandableListView.getPackedPositionType(currentListPos);

                switch ((int) type) {
                    case (int) ExpandableListView.PACKED_POSITION_TYPE_GROUP:
                        break;
                    case (int) ExpandableListView.PACKED_POSITION_TYPE_CHILD:
                        bookHolder = null;

                        if (v.getTag() instanceof BookItem) {
                            bookHolder = (BookItem) v.getTag();
                        }
                        currentId = -1;
                        // Rows carry their book id as a tag; rows without it get -1 and never
                        // match.
                        if (v.getTag(R.string.tag_bookId) != null) {
                            currentId = Integer.parseInt(v.getTag(R.string.tag_bookId).toString());
                        }
                        if (currentId == book.getBookId().intValue()) {
                            Log.d("UploadService", "Book in the list updated id: " + book.getBookId());
                            if (Util.isObjectNotNull(bookHolder)) {
                                if (Util.isObjectNotNull(bookHolder.progressBarBook)) {
                                    // Visibility of the upload bar follows the book status before
                                    // any progress is applied.
                                    bookHolder.progressBarBook.setVisibility(Util.showUploadProgress(book.getStatus()) ? View.VISIBLE : View.INVISIBLE);
                                }
                                if (bookHolder.progressBarBook != null && !isDownloadingProgress) {
                                    //calculate the new progress
                                    int barProgress;
                                    // Progress is capped at 100, and a book with no medias shows
                                    // 0.
                                    if (book.getNumberOfMedias() != 0) {
                                        barProgress = progress > 100 ? 100 : progress;
                                    } else {
                                        barProgress = 0;
                                    }

                                    if (barProgress > 0) {
                                        // The bar only moves forward, one step per setProgress
                                        // call; with the bar at 40 and progress 43 it passes 41,
                                        // 42 and 43, while a lower late report leaves it
                                        // unchanged.
                                        if (barProgress >= bookHolder.progressBarBook.getProgress()) {
                                            if (barProgress > bookHolder.progressBarBook.getProgress()) {
                                                while (bookHolder.progressBarBook.getProgress() < barProgress) {
                                                    Log.d("UploadService", "Book Uploading: " + book.getBookId() + " - " + (bookHolder.progressBarBook.getProgress() + 1) + "%");
                                                    bookHolder.progressBarBook.setProgress(bookHolder.progressBarBook.getProgress() + 1);
                                                }
                                            }
                                        }
                                        //decides if the upload progress should be shown or not
                                        if (barProgress < 100) {
                                            bookHolder.progressBarBook.setVisibility(View.VISIBLE);
                                        } else {
                                            // A finished bar is hidden and returned to 0 so a
                                            // reused row starts empty.
                                            bookHolder.progressBarBook.setVisibility(View.GONE);
                                            bookHolder.progressBarBook.setProgress(1);
                                            bookHolder.progressBarBook.setProgress(0);
                                        }
                                    } else {
                                        // A report of 0 while the bar still shows 100 hides the
                                        // finished bar in the same way.
                                        if (bookHolder.progressBarBook.getProgress() == 100) {
                                            bookHolder.progressBarBook.setVisibility(View.GONE);
                                            bookHolder.progressBarBook.setProgress(1);
                                            bookHolder.progressBarBook.setProgress(0);
                                        }
                                    }
                                }
                                if (Util.isObjectNotNull(bookHolder.progressBarDownloadBook)) {
                                    bookHolder.progressBarDownloadBook.setVisibility(Util.showDownloadProgress(book.getStatus()) ? View.VISIBLE : View.GONE);
                                }


                                if (Util.isObjectNotNull(bookHolder.darkCover)) {
                                    bookHolder.darkCover.setVisibility(Util.showDarkCover(book.getStatus()) ? View.VISIBLE : View.GONE);
                                }
                            }
                        }
                        break;
                }
            }
        }

        // Stops at the first top book with the same id; upload reports pass the computed
        // percentage, download reports only the book.
        for (int i = 0; i < llSlider.getChildCount(); i++) {
            TopBookView topBook = (TopBookView) llSlider.getChildAt(i);
            if (topBook.getBook().getBookId().equals(book.getBookId())) {
                if (!isDownloadingProgress) {
                    Log.d("UploadService", "Book in the topBook updated id: " + book.getBookId());
                    topBook.updateUploadProgress(book, progress);
                } else {
                    topBook.updateDownloadProgress(book);
                }
                break;
            }
        }
        // While the search list is showing, its rows are rebuilt from the database so they show
        // the new state.
        if (Util.isObjectNotNull(lvMyBooks) && lvMyBooks.getVisibility() == View.VISIBLE) {
            setResultList();
        }
        // A book reaching Synchronized during a list update asks for one more load once the
        // current one settles.
        if (isUpdating) {
            if (book.getStatus() == BookStatus.Synchronized.ordinal()) {
                loadItAgain = true;
            }
        }
    }

    private BigDecimal[] getBookProgress(Book book, Double currentMediaUploadingProgress) {
        BigDecimal[] finalProgress;
        BigDecimal totalPercentage = new BigDecimal(100);
        finalProgress = new BigDecimal[1];
        BigDecimal factor = null;
        if (book.getNumberOfMedias() > 0) {
            factor = totalPercentage.divide(new BigDecimal(book.getNumberOfMedias()), 2, BigDecimal.ROUND_HALF_UP);
            BigDecimal per = new BigDecimal(currentMediaUploadingProgress);
            finalProgress[0] = factor.multiply(per).setScale(0, BigDecimal.ROUND_UP);
        } else {
            finalProgress[0] = new BigDecimal(0);
        }
        return finalProgress;
    }

    private void setResultList() {
        // Results come from the database by name, then books owned by someone else are dropped
        // unless they are marked as the user's top book.
        queryBooks = getBooks(snapSearchBar.getSearchText());

        Iterator<Book> iterator = queryBooks.iterator();
        while (iterator.hasNext()) {
            Book myBook = iterator.next();
            // When there is no user instance, the owner id is compared with an empty string.
            if (Util.isObjectNotNull(myBook) && !myBook.getUserId().equals(Util.isObjectNotNull(User.getInstance()) ? User.getInstance().getUserIdString() : "") && !myBook.isMyTopBook()) {
                iterator.remove();
            }
        }
        if (Util.isListFilled(queryBooks)) {
            setBooksFoundList(queryBooks);
        } else {
            setNothingFoundList();
        }
    }

    @Override
    public void onOptionsClick(View img) {
        // The clicked image carries the book id tag and is kept in ivPlay so updateBook can read
        // its position tags.
        showLoadingDialog();
        ivPlay = ((ImageView) img);
        long bookId = Long.parseLong(ivPlay.getTag(R.string.book_id).toString());
        Log.d(MyBooksFragment.class.getName(), "Option Click accepted bookId: " + bookId);
        showBookOptionsMenu(bookId);
    }

    private void showBookOptionsMenu(long bookId) {
        // The options flow runs through the same playBook path as playback, with the options mode
        // set first.
        mPlayOption = PlayClick.SHOW_OPTIONS;
        playBook(bookId, PlayClick.SHOW_OPTIONS, null, false);
    }

    /**
     * Looks up the book and runs PlayClick with it. A direct play of a book whose status blocks it
     * while downloading is ignored, and every rejected case closes the loading dialog.
     */
    private void playBook(long bookId, String playOption, String mediaPassword, boolean updatingDetails) {
        String bookIdString = String.valueOf(bookId);
        if (Util.isStringValidNumber(bookIdString)) {
            Book book = Book.getBook(bookIdString);
            if (Util.isObjectNotNull(book)) {
                if (!mPlayOption.equals(PlayClick.DIRECT_PLAY) || !Util.isBookDownloadingAndBlocked(book.getStatus())) {
                    // Unless this call comes from a detail refresh, or the book is processing or
                    // downloading, its status is saved in currentBookStatus and the in-memory book
                    // is marked NeedToUpdate, which the detail callback later reverses.
                    if (!updatingDetails && book.getStatus() != BookStatus.ProcessingGooglePhotos.ordinal() && (book.getStatus() != BookStatus.DownloadingFiles.ordinal())) {
                        currentBookStatus = book.getStatus();
                        book.setStatus(BookStatus.NeedToUpdate.ordinal());
                    }
                    if (Util.isObjectNotNull(book)) {
                        new PlayClick(mActivity, book, mediaPassword, this, mSavePassword, playOption).execute();
                        longClickJustHappened = false;
                    }
                } else {
                    dismissLoadingDialog();
                }
            } else {
                dismissLoadingDialog();
            }
        } else {
            dismissLoadingDialog();
        }
    }

    @Override
    public void onShareClick(View view) {
        // The share image's tag holds the book id; the editor result comes back under
        // REQUEST_EDIT_BOOK.
        if (isAdded()) {
            setDefaultLayout();
            ImageView ivShare = ((ImageView) view);
            Intent intent = new Intent(mActivity, EditAndSaveBookActivity.class);
            intent.putExtra(BOOK_ID_EXTRA, ivShare.getTag().toString());
            intent.putExtra("is_my_book", true);
            startActivityForResult(intent, REQUEST_EDIT_BOOK);
        }
    }

    /**
     * Starts an incremental or full list request whose answer arrives in mListBooksCallBack; the
     * receiver is taken first so progress reports reach this fragment during the load.
     */
    public void loadMyBooks() {
        setReceiver();
        // Only one list request runs at a time. isUpdating is cleared through
        // setUpdatingState(false) from onBooksListed, from the scroll branch of onGroupExpand, or
        // when the list call answers neither OK nor UPTODATE.
        if (isUpdating) {
            return;
        }
        restartCacheManager();
        setUpdatingState(true);
        if (Util.isObjectNotNull(swipeLayoutMyBooks)) {
            // Posted so the spinner is switched on through the view's message queue rather than
            // directly.
            swipeLayoutMyBooks.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            swipeLayoutMyBooks.setRefreshing(true);
                                        }
                                    }
            );
        }
        User user = User.getInstance();
        if (Util.isObjectNotNull(mBookService)) {
            // An out-of-date list sends an empty timestamp to fetch everything; otherwise the last
            // stored timestamp limits the answer to changes. The user id is sent in two positions.
            ListParameter parameter = new ListParameter(user.getFacebookToken(), isMyBooksOutOfDate ? "" : user.getLastBookListUpdateTimeStamp(), user.getUserIdString(), user.getUserIdString(), user.getToken(), user.getImei());
            mBookService.list(parameter, mListBooksCallBack);
            // Cleared only after a request is actually sent; if there is no service the flag stays
            // set for the next attempt.
            isMyBooksOutOfDate = false;
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        if (isAdded()) {
            if (state == ActivityState.RESUMED.ordinal()) {
                if (resultCode == 0) {
                    Log.d("UploadService", "Media Posted Info received");
                    Book book = resultData.getParcelable("book_extra");
                    if (Util.isObjectNotNull(book)) {
                        Log.d("UploadService", "Book: " + book.getBookId() + " Media Posted " + book.getMediasAlreadyUploaded() + "/" + book.getNumberOfMedias() + " " + book.getMediasAlreadyUploadedProcessing() + "/" + book.getNumberOfMedias());
                        // Uses the book as sent in the broadcast rather than reloading it from the
                        // database.
                        setNewBookStatus(book, false, 0, true);
                    } else {
                        Log.d("UploadService", "null book received");
                    }
                } else if (resultCode == 1) {
                    Log.d("DownloadFilesService", "Download Completed Info received");
                    String bookId = resultData.getString("book_id_extra");
                    if (Util.isStringValidNumber(bookId)) {
                        Book book = Book.getBook(bookId);

                        if (Util.isObjectNotNull(book)) {
                            // The download flag is set, so no upload alert is considered for this
                            // report.
                            setNewBookStatus(book, true, 0, true);
                            if (book.getStatus() == BookStatus.ReadyToPlayDownloadingAndUploading.ordinal() ||
                                    book.getStatus() == BookStatus.ReadyToPlayDownloading.ordinal() ||
                                    book.getStatus() == BookStatus.Synchronized.ordinal() ||
                                    book.getStatus() == BookStatus.UploadingFiles.ordinal()) {
                                // getBookId returns a Long here, so remove deletes the matching
                                // value rather than an index.
                                booksIdsToDownload.remove(book.getBookId());
                            }
                        }
                    }
                } else if (resultCode == 2) {
                    // For this code the int under "book_extra" is a SuggestionsProcessStatus
                    // ordinal, not a count.
                    int numberSuggestions = resultData.getInt("book_extra");
                    Log.d("SuggestionsService", "Suggestions proccess status: " + (numberSuggestions == SuggestionsProcessStatus.WORKING.ordinal() ? "Working" :
                            (numberSuggestions == SuggestionsProcessStatus.DONE.ordinal() ? "Done" :
                                    "Just Finished")));
                    if (Util.isObjectNotNull(mBooksCategoriesAdapter)) {
                        ArrayList<ExpandableListItem> suggestions = new ArrayList<>();
                        if (numberSuggestions == SuggestionsProcessStatus.WORKING.ordinal()) {
                            suggestions = getSuggestionItems();
                            if (Util.isListFilled(suggestions)) {
                                hasSuggestions = true;
                                mBooksCategoriesAdapter.setSuggestionLoadDone(true, suggestions);
                            } else {
                                hasSuggestions = false;
                            }
                        } else if (numberSuggestions == SuggestionsProcessStatus.JUST_FINALIZED.ordinal()
                                || numberSuggestions == SuggestionsProcessStatus.DONE.ordinal()) {
                            suggestions = getSuggestionItems();
                            if (Util.isListFilled(suggestions)) {
                                hasSuggestions = true;
                                mBooksCategoriesAdapter.setSuggestionLoadDone(true, suggestions);
                            } else {
                                hasSuggestions = false;
                            }
                        }
                        // Opens the suggestions group once suggestions are known to exist.
                        openSuggestionsCategory();
                    }
                } else if (resultCode == 101 || resultCode == 102) {
                    Media media = resultData.getParcelable("media_extra");
                    int currentMediaUploadingProgress = resultData.getInt("progress_extra");
                    long bookId = resultData.getLong("book_id");

                    if (Util.isObjectNotNull(media)) {
                        Log.d("UploadService", "Upload Progress Info received - media: " + media.getMediaId() + " - " + media.getFileName());
                    } else {
                        Log.d("UploadService", "Upload Progress Info received");
                    }

                    Book book = null;
                    if (Util.isObjectNotNull(bookId)) {
                        book = Book.getBook(String.valueOf(bookId));
                    }

                    if (Util.isObjectNotNull(book)) {
                        if (Util.isObjectNotNull(media)) {
                            Log.d("UploadService", "Uploading media: " + media.getMediaId() + " - " + currentMediaUploadingProgress + "%");
                        } else {
                            Log.d("UploadService", "Uploading: " + currentMediaUploadingProgress + "%");
                        }
                        // The reported percentage feeds the fractional upload count in
                        // setBookProgress.
                        setNewBookStatus(book, false, currentMediaUploadingProgress, true);
                    }
                }
            }
        }
    }

    /**
     * When suggestions exist and the last group is not recorded as open, it is collapsed and
     * expanded again; the expansion runs onGroupExpand, which records it.
     */
    private void openSuggestionsCategory() {
        if (hasSuggestions) {
            boolean found = false;
            for (Integer group : groupsExpanded) {
                if (group == mBooksCategoriesAdapter.getGroupCount() - 1) {
                    found = true;
                }
            }
            if (!found) {
                elvMyBooks.collapseGroup(mBooksCategoriesAdapter.getGroupCount() - 1);
                elvMyBooks.expandGroup(mBooksCategoriesAdapter.getGroupCount() - 1);
            }
        }
    }

    /**
     * Pushes the book's new state to the adapter and the visible rows, then shows the upload alert
     * when an upload report shows every media sent: status Synchronized, NeedToUpdate or Updated,
     * at least one media, and uploaded count at least the media count, for example 5 of 5.
     */
    private void setNewBookStatus(Book book, boolean isDownload, int progress, boolean checkIsUploaded) {
        if (book != null) {
            if (((BooksCategoriesAdapter) elvMyBooks.getExpandableListAdapter()) != null) {
                ((BooksCategoriesAdapter) elvMyBooks.getExpandableListAdapter()).setBookProgressUpdate(book, false, isDownload);
            }
            Log.d("UploadService", "Book update: " + book.getStatus() + " number of medias: " + book.getNumberOfMedias() + " medias uploaded: " + book.getMediasAlreadyUploaded());
            setBookProgress(book, isDownload, progress);
            if (!isDownload && (book.getStatus() == BookStatus.Synchronized.ordinal() ||
                    book.getStatus() == BookStatus.NeedToUpdate.ordinal() ||
                    book.getStatus() == BookStatus.Updated.ordinal()) && checkIsUploaded
                    && book.getNumberOfMedias() > 0 && book.getNumberOfMedias() <= book.getMediasAlreadyUploaded()) {
                onBookUploaded(book);
            }
        }
    }

    /**
     * Called when a book was just created; it stores the year and book to reveal after the next
     * listing, forgets open groups so only that year opens, then starts or reloads the book
     * through tryStartBook. The popup is requested unless the result came through the path marked
     * by IS_FROM_GP_EXTRA.
     */
    public void onNewBookCreated(Intent data) {
        setReceiver();
        if (Util.isObjectNotNull(data) && Util.isObjectNotNull(data.getStringExtra(BOOK_ID_EXTRA))) {
            String bookId = data.getStringExtra(BOOK_ID_EXTRA);
            if (Util.isStringValid(bookId)) {
                Book book = Book.getBook(bookId);
                yearToExpand = getYearToExpand(book);
                bookToScroolTo = bookId;
                groupsExpanded.clear();
            }
        }
        tryStartBook(data);
        boolean isFromGP = false;
        if (data != null) {
            isFromGP = data.getBooleanExtra(IS_FROM_GP_EXTRA, false);
        }
        showPopUp = !isFromGP;
    }

    /**
     * Finds the section whose name is the year, or the timeless label for 0, and returns the index
     * of the matching book in it; 0 is returned when nothing matches. For a target book third in
     * section "2015", yearToExpand 2015 gives 2.
     */
    private int getChildToScroolTo(int yearToExpand, String bookToScroolTo, ArrayList<ExpandableListSection> mBookCategories) {
        int childSelected = 0;
        if (Util.isListFilled(mBookCategories)) {
            String sectionYear = yearToExpand == 0 ? getString(R.string.timeless) : String.valueOf(yearToExpand);
            for (ExpandableListSection section : mBookCategories) {
                if (section.getBookCategoryName().equals(sectionYear)) {
                    int child = 0;
                    for (ExpandableListItem item : section.getItems()) {
                        if (String.valueOf(item.getBookId()).equals(bookToScroolTo)) {
                            childSelected = child;
                            return childSelected;
                        }
                        child++;
                    }
                }
            }
        }
        return childSelected;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Three result codes count as success here; RESULT_OPEN_EDIT_SCREEN and 116 go through the
        // same create and edit handling as RESULT_OK.
        if (resultCode == Activity.RESULT_OK || resultCode == RESULT_OPEN_EDIT_SCREEN || resultCode == 116) {
            if (requestCode == REQUEST_CREATE_BOOK) {
                setReceiver();
                if (Util.isObjectNotNull(data) && Util.isObjectNotNull(data.getStringExtra(BOOK_ID_EXTRA))) {
                    String bookId = data.getStringExtra(BOOK_ID_EXTRA);
                    if (Util.isStringValid(bookId)) {
                        Book book = Book.getBook(bookId);
                        yearToExpand = getYearToExpand(book);
                        groupsExpanded.clear();
                    }
                }
                // Unlike the edit branch, bookToScroolTo keeps its earlier value here.
                tryStartBook(data);
            } else if (requestCode == REQUEST_EDIT_BOOK) {
                if (Util.isObjectNotNull(data) && Util.isObjectNotNull(data.getStringExtra(BOOK_ID_EXTRA))) {
                    String bookId = data.getStringExtra(BOOK_ID_EXTRA);
                    if (Util.isStringValid(bookId)) {
                        Book book = Book.getBook(bookId);
                        yearToExpand = getYearToExpand(book);
                        bookToScroolTo = bookId;
                        groupsExpanded.clear();
                    }
                }
                tryStartBook(data);
            }
        }
        // These checks run for any result code, including a cancelled one.
        if (requestCode == REQUEST_PLAY_BOOK_UPDATED) {
            isMyBooksOutOfDate = true;
            groupsExpanded.clear();
            loadMyBooks();
        }
        if (requestCode == REQUEST_PLAY_BOOK) {
            loadMyBooks();
            setReceiver();
        }
        if (requestCode == REQUEST_EDIT_BOOK) {
            setReceiver();
        }
        // Reopens the editor for the returned book regardless of the request code.
        if (resultCode == RESULT_OPEN_EDIT_SCREEN) {
            OnEditBookClick(data.getStringExtra(BOOK_ID_EXTRA));
        }
    }

    /**
     * Maps a book to the section to open: the year of a real date, 0 for the "0000-00-00" or empty
     * date shown in the timeless section, and -1 for any other case, which disables expansion.
     */
    private int getYearToExpand(Book book) {
        if (book.getDate() != null && !book.getStringDate().equals("0000-00-00") && Util.isStringValid(book.getStringDate())) {
            return DateUtil.getYearNumber(book.getDate());
        } else if (book.getStringDate().equals("0000-00-00") || book.getStringDate().equals("")) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Expands the first section named after yearToExpand, or the timeless section for 0; that
     * expansion runs onGroupExpand, which does the scroll.
     */
    private void openRightGroups() {
        if (yearToExpand >= 0) {
            for (int i = 0; elvMyBooks.getExpandableListAdapter().getGroupCount() > i; i++) {
                ExpandableListSection section = (ExpandableListSection) elvMyBooks.getExpandableListAdapter().getGroup(i);
                String sectionYear = String.valueOf(yearToExpand);
                if (yearToExpand == 0) {
                    sectionYear = getString(R.string.timeless);
                }
                if (Util.isObjectNotNull(section) && section.getBookCategoryName().equals(sectionYear)) {
                    elvMyBooks.expandGroup(i);
                    return;
                }
            }
        }
    }

    /**
     * A numeric id not marked with IS_FROM_GP_EXTRA opens the player when enough is downloaded.
     * Any other case forces a full reload, and a marked result with no updated ids gets its own id
     * as the only updated id so onBooksListed flags it as processing.
     */
    private void tryStartBook(Intent data) {
        if (Util.isObjectNotNull(data) && Util.isObjectNotNull(data.getStringExtra(BOOK_ID_EXTRA))) {
            String bookId = data.getStringExtra(BOOK_ID_EXTRA);
            updatedBookIds = data.getStringArrayListExtra("book_ids_updated");
            boolean isFromGP = data.getBooleanExtra(IS_FROM_GP_EXTRA, false);
            if (Util.isStringValidNumber(bookId) && !isFromGP) {
                startBook(bookId);
            } else {
                if (isFromGP && !Util.isListFilled(updatedBookIds)) {
                    updatedBookIds = new ArrayList<>();
                    updatedBookIds.add(bookId);
                }
                isMyBooksOutOfDate = true;
                loadMyBooks();
            }
        } else {
            if (Util.isObjectNotNull(data) && Util.isObjectNotNull(data.getStringArrayListExtra("book_ids_updated"))) {
                updatedBookIds = data.getStringArrayListExtra("book_ids_updated");
            }
            isMyBooksOutOfDate = true;
            loadMyBooks();
        }
    }

    /**
     * Plays the book only when enough of it is downloaded; otherwise just reloads the list. The
     * player result forces a full reload through REQUEST_PLAY_BOOK_UPDATED.
     */
    private void startBook(String bookId) {
        if (isBookValidToBePlayed(bookId)) {
            Intent intent = new Intent(mActivity, PlayerActivity.class);
            intent.putExtra(BOOK_ID_EXTRA, String.valueOf(bookId));
            intent.putExtra(PLAY_OPTION_EXTRA, (Util.isStringValidNumber(mPlayOption) ? Integer.parseInt(mPlayOption) : 0));
            startActivityForResult(intent, REQUEST_PLAY_BOOK_UPDATED);
        } else {
            loadMyBooks();
        }
    }

    /**
     * Requires a playable cover, then compares the downloaded duration with
     * Constants.MIN_TIME_BOOK_DOWNLOADED_TO_PLAY; the chapter count falls back to 10 when the book
     * is not stored.
     */
    private boolean isBookValidToBePlayed(String bookId) {
        Book book = Book.getBook(bookId);
        ArrayList<Media> mediaList = Media.getMediasFromBook(bookId);
        BookCover bookCover = BookCover.getBookCover(bookId);
        if (Util.isObjectNotNull(bookCover) && bookCover.isPlayable()) {
            return Util.getCurrentDurationDownloaded(mediaList, Util.isObjectNotNull(book) ? book.getNumberOfChapters() : 10) >= Constants.MIN_TIME_BOOK_DOWNLOADED_TO_PLAY;
        }
        return false;
    }

    @Override
    public void OnPlayOptionClick(String option, Long bookId) {
        // A complete play goes back through playBook so the detail is refreshed first; other
        // options reuse the intent stored by showPlayOptions, so that call must have happened
        // before.
        if (isAdded()) {
            showLoadingDialog();
            Book book = Book.getBook(String.valueOf(bookId));
            if (Util.isObjectNotNull(book) && !Util.isBookDownloadingAndBlocked(book.getStatus())) {
                int playOption = Util.getPlayOption(option);
                if (playOption == PlayOptions.COMPLETE_PLAY.ordinal()) {
                    mPlayOption = PlayClick.DIRECT_PLAY;
                    playBook(bookId, PlayClick.DIRECT_PLAY, privateBookPassword, false);
                } else {
                    playBookIntent.putExtra(PLAY_OPTION_EXTRA, playOption);
                    playBookIntent.putExtra("is_my_book", true);
                    startActivityForResult(playBookIntent, REQUEST_PLAY_BOOK);
                }
            } else {
                dismissLoadingDialog();
            }
        }
    }

    @Override
    public void OnEditBookClick(String bookId) {
        // When the editor's data holder already has data, the editor opens right away. Otherwise a
        // detail request runs with openingEditBook set, and onBookDetailSavedListener stores the
        // missing medias and calls this method again.
        if (isAdded()) {
            showLoadingDialog();
            if (Util.isObjectNotNull(playOptionsDialog)) {
                playOptionsDialog.getDialog().dismiss();
            }
            openingEditBook = true;
            ArrayList<Media> mediasToEdit = new ArrayList<>();
            if (EditAndSaveBookActivity.DataHolder.hasData()) {
                if (!EditAndSaveBookActivity.DataHolder.hasData() && Util.isListFilled(mediasToEdit)) {
                    EditAndSaveBookActivity.DataHolder.setData(mediasToEdit);
                }
                setDefaultLayout();
                Intent intent = new Intent(mActivity, EditAndSaveBookActivity.class);
                intent.putExtra(BOOK_ID_EXTRA, bookId);
                intent.putExtra("is_my_book", true);
                dismissLoadingDialog();
                openingEditBook = false;
                startActivityForResult(intent, REQUEST_EDIT_BOOK);
            } else {
                // Shows the loading dialog again 1000 ms later, while the detail request is
                // running.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingDialog();
                    }
                }, 1000);
                // Direct play mode makes the detail callback save the full detail, which is what
                // produces the missing medias for the editor.
                mPlayOption = PlayClick.DIRECT_PLAY;
                updateBook(Long.parseLong(bookId), privateBookPassword, false);
            }
        }
    }

    @Override
    public void OnWatchNowClick(String bookId) {
        Intent intent = new Intent(mActivity, WatchNowActivity.class);
        intent.putExtra(BOOK_ID_EXTRA, bookId);
        startActivity(intent);
    }

    /**
     * Reuses the saved share image when Util reports no new one is needed and its stored path
     * parses; otherwise builds a share card and waits for its cover to load, after which
     * onImageLoadedSuccess captures it. With no local cover and no photo link the dialog is closed
     * and nothing is shared.
     */
    @Override
    public void OnShareBookClick(String shareBookId) {
        if (isAdded()) {
            showLoadingDialog();
            if (Util.isObjectNotNull(playOptionsDialog)) {
                playOptionsDialog.getDialog().dismiss();
            }
            shareBook = Book.getBookById(shareBookId);
            Uri uri = null;
            if (Util.isStringValid(shareBook.getShareBookImageLocalPath())) {
                try {
                    uri = Uri.parse(shareBook.getShareBookImageLocalPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!Util.shouldCreateShareImageForBook(shareBook) && Util.isObjectNotNull(uri)) {
                onViewScreenShotCreated(uri, Util.getString(shareBook.getWebPlayURL()));
            } else {
                LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
                view = layoutInflater.inflate(R.layout.share_book_view, null);
                ivBookCover = (ImageView) view.findViewById(R.id.ivBookCover);
                stvBookName = (SnapTextView) view.findViewById(R.id.stvBookName);
                stvBookAuthor = (SnapTextView) view.findViewById(R.id.stvBookAuthor);
                stvBookName.setText(shareBook.getName());
                // The author line falls back to the current user's name when the book has no owner
                // name.
                String author = Util.isStringValid(shareBook.getOwnerName()) ? Util.getString(shareBook.getOwnerName()) : User.getInstance().getName();
                stvBookAuthor.setText(getString(R.string.by, author));
                List<BookCover> bookCoverList = BookCover.find(BookCover.class, "book_id = " + String.valueOf(shareBook.getBookId()));
                BookCover bookCover = null;
                if (bookCoverList.size() > 0) {
                    bookCover = bookCoverList.get(0);
                }
                // A local cover file is preferred; the remote photo is loaded through a signed URL
                // only when there is none.
                if (bookCover != null && !bookCover.getAndroidPath().equals("")) {
                    String path = "file://" + bookCover.getAndroidPath();
                    Util.loadImageToImageView(mActivity, path, ivBookCover, this);
                } else {
                    if (Util.isStringValid(shareBook.getPhotoLink())) {
                        String url = Util.generateSignedUrl(mActivity, shareBook.getPhoto());
                        if (Util.isStringValid(url)) {
                            Util.loadImageToImageView(mActivity, url, ivBookCover, this);
                        }
                    } else {
                        dismissLoadingDialog();
                    }
                }
            }
        }
    }

    @Override
    public void OnLikesClick(Book book) {
        // The likes list opens only when the book has at least one like; otherwise a message is
        // shown.
        if (isAdded()) {
            if (Util.isObjectNotNull(playOptionsDialog)) {
                playOptionsDialog.getDialog().dismiss();
            }
            if (book.getLikes() > 0) {
                Intent intent = new Intent(mActivity, LikesActivity.class);
                intent.putExtra(BOOK_ID_EXTRA, String.valueOf(book.getBookId()));
                intent.putExtra("usersType", "usersTypeLikes");
                startActivity(intent);
            } else {
                mActivity.showInfoMessage(getString(R.string.no_likes));
            }
        }
    }

    @Override
    public void OnCommentsClick(Book book) {
        if (Util.isObjectNotNull(playOptionsDialog)) {
            playOptionsDialog.getDialog().dismiss();
        }
        Intent intent = new Intent(mActivity, BookCommentsActivity.class);
        intent.putExtra(BOOK_ID_EXTRA, String.valueOf(book.getBookId()));
        startActivity(intent);
    }

    @Override
    public void OnViewsClick(Book book) {
        // The views list opens only when the book has at least one view, and only then is the
        // options dialog closed.
        if (book.getViews() > 0) {
            if (Util.isObjectNotNull(playOptionsDialog)) {
                playOptionsDialog.getDialog().dismiss();
            }
            Intent intent = new Intent(mActivity, LikesActivity.class);
            intent.putExtra(BOOK_ID_EXTRA, String.valueOf(book.getBookId()));
            intent.putExtra("usersType", "usersTypeViews");
            startActivity(intent);
        } else {
            mActivity.showInfoMessage(getString(R.string.no_views));
        }

    }

    @Override
    public void OnCancel() {
        dismissLoadingDialog();

    }

    @Override
    public void onViewScreenShotCreated(Uri imageUri, String webPlayURL) {
        // Closes the loading dialog before handing the image and web play URL to the system share
        // intent.
        dismissLoadingDialog();
        Intent share = Util.getShareIntent(getContext(), imageUri, webPlayURL);
        if (Util.isObjectNotNull(share)) {
            startActivity(share);
        }
    }

    ////////// CALL BACKS
    @Override
    public void onBooksListed(ArrayList<ExpandableListSection> sections, ArrayList<Book> otherUsersTopBooks, Book recentBook, int[] groupsBooksPositions) {
        // Rebuilds the screen after a listing: replaces the adapter with the sections plus a
        // trailing create-story section, either opens and scrolls to a target book or reopens the
        // remembered groups, refreshes the slider of other users' top books and ends the updating
        // state.
        if (isAdded()) {
            // Ids reported as updated are marked as processing and saved before the rows are
            // drawn, then the list is emptied so this happens once.
            if (Util.isListFilled(updatedBookIds)) {
                for (String bookId : updatedBookIds) {
                    Book book = Book.getBook(bookId);
                    book.setProcessingGooglePhotos(1);
                    Book.saveBook(book);
                }
            }
            if (Util.isListFilled(updatedBookIds)) {
                updatedBookIds.clear();
            }
            dismissLoadingDialog();
            setDefaultLayout();
            ArrayList<ExpandableListItem> suggestions = getSuggestionItems();

            if (Util.isListFilled(sections)) {
                if (Util.isListFilled(suggestions)) {
                    if (!Util.isObjectNotNull(sections)) {
                        sections = new ArrayList<>();
                    }
                } else {
                    hasSuggestions = false;
                }

                if (!Util.isObjectNotNull(sections)) {
                    sections = new ArrayList<>();
                }
                // The create-story section must stay last, because the group click handler and
                // openSuggestionsCategory both use the last group position.
                sections.add(new ExpandableListSection(getString(R.string.create_story), null));
                // A new adapter drops the list's expansion state, which is why the groups are
                // reopened just below.
                mBooksCategoriesAdapter = new BooksCategoriesAdapter(mActivity, sections, MyBooksFragment.this, MyBooksFragment.this, true, false, mImageFetcher, this);
                if (elvMyBooks != null) {
                    elvMyBooks.setAdapter(mBooksCategoriesAdapter);
                    elvMyBooks.setScrollingCacheEnabled(false);
                    elvMyBooks.setVisibility(View.VISIBLE);
                    // A pending target year takes precedence over the remembered groups: they are
                    // cleared, the child index is computed, and expansion triggers the scroll in
                    // onGroupExpand.
                    if (yearToExpand >= 0) {
                        scrollListToSpecificChild = true;
                        groupsExpanded.clear();
                        childToScroolTo = getChildToScroolTo(yearToExpand, bookToScroolTo, sections);
                        openRightGroups();
                        yearToExpand = -1;
                    } else if (Util.isListFilled(groupsExpanded)) {
                        // Reopens each group whose position is still in groupsExpanded; positions
                        // beyond the new group count are ignored.
                        for (int i = 0, count = elvMyBooks.getExpandableListAdapter().getGroupCount(); i < count; i++) {
                            if (groupsExpanded.contains(i)) {
                                elvMyBooks.expandGroup(i);
                            }
                        }
                    }
                    openSuggestionsCategory();
                    llNoBooks.setVisibility(View.GONE);
                    elvMyBooks.setVisibility(View.VISIBLE);
                    dividerTop.setVisibility(View.VISIBLE);
                } else {
                    elvMyBooks.setVisibility(View.VISIBLE);
                    llSlider.setVisibility(View.GONE);
                    dividerTop.setVisibility(View.GONE);
                    llNoBooks.setVisibility(View.VISIBLE);
                }

                // Ends the update here; the scroll-to-child path also ends it from onGroupExpand.
                if (yearToExpand < 0) {
                    setUpdatingState(false);
                }
                if (swipeLayoutMyBooks != null) {
                    swipeLayoutMyBooks.setRefreshing(false);
                }
            } else {
                // No sections: the remembered groups are dropped and the empty state is shown,
                // with only the create-story section in the list.
                groupsExpanded.clear();
                setUpdatingState(false);
                horizontalBarTop.hideRightButtonImage(true);
                llNoBooks.setVisibility(View.VISIBLE);
                if (Util.isListFilled(suggestions)) {
                    if (!Util.isObjectNotNull(sections)) {
                        sections = new ArrayList<>();
                    }
                } else {
                    hasSuggestions = false;
                }

                if (!Util.isObjectNotNull(sections)) {
                    sections = new ArrayList<>();
                }
                sections.add(new ExpandableListSection(getString(R.string.create_story), null));
                if (elvMyBooks != null) {
                    mBooksCategoriesAdapter = new BooksCategoriesAdapter(mActivity, sections, MyBooksFragment.this, MyBooksFragment.this, true, false, mImageFetcher, this);
                    elvMyBooks.setAdapter(mBooksCategoriesAdapter);
                    elvMyBooks.setVisibility(View.VISIBLE);
                }
                openSuggestionsCategory();
                dividerTop.setVisibility(View.GONE);
                elvMyBooks.setVisibility(View.VISIBLE);
                llSlider.setVisibility(View.GONE);
                if (swipeLayoutMyBooks != null) {
                    swipeLayoutMyBooks.setRefreshing(false);
                }
            }
            // Copied after the create-story section was added, so indexes match the adapter's
            // groups.
            mBookCategories = new ArrayList<>();
            mBookCategories.addAll(sections);

            // The slider is cleared and refilled on every listing and hidden when there are no top
            // books.
            llSlider.removeAllViews();

            if (Util.isListFilled(otherUsersTopBooks)) {
                llSlider.setVisibility(View.VISIBLE);
                llNoBooks.setVisibility(View.GONE);
                for (Book book : otherUsersTopBooks) {
                    TopBookView topBook = new TopBookView(mActivity, book, this, mImageFetcher);
                    llSlider.addView(topBook);
                }
            } else {
                llSlider.setVisibility(View.GONE);
            }
            SnapActivity.startAllServices(mActivity);
        }
    }

    private ArrayList<ExpandableListItem> getSuggestionItems() {
        ArrayList<ExpandableListItem> suggestions = new ArrayList<>();
        return suggestions;
    }

    private boolean isLocationSuggestion(Suggestion suggestion) {
        return suggestion.getSuggestionCategory() == BookSuggestionCategory.CityYear.ordinal() ||
                suggestion.getSuggestionCategory() == BookSuggestionCategory.DayCity.ordinal();
    }

    private boolean isYesterdaySuggestion(Suggestion suggestion) {
        return suggestion.getSuggestionCategory() == BookSuggestionCategory.Day.ordinal()
                && suggestion.getSuggestionName().equals(DateUtil.getPreviousDay());
    }

    private boolean isLastMonthSuggestion(Suggestion suggestion) {
        return suggestion.getSuggestionCategory() == BookSuggestionCategory.MonthYear.ordinal()
                && suggestion.getSuggestionName().toLowerCase().equals(DateUtil.getPreviousMonth().toLowerCase());
    }

    @Override
    public void showPlayOptions(final ArrayList<String> playOptions, final Intent playBookIntent, final Book book) {
        // Posted to the UI thread because it touches views; a new options dialog is built only
        // when none is showing.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyBooksFragment.this.playBookIntent = playBookIntent;
                if (!Util.isObjectNotNull(playOptionsDialog) || !playOptionsDialog.getDialog().isShowing()) {
                    playOptionsDialog = new PlayOptionsDialog(mActivity);
                    playOptionsDialog.createDialog(book, playOptions, MyBooksFragment.this, true, MyBooksFragment.this, mImageFetcher);
                    playOptionsDialog.getDialog().show();
                }
                dismissLoadingDialog();
            }
        });
    }

    @Override
    public void goToPlayer(Intent intent, int playOption, String bookId) {
        // Media lists go to the player through a static holder rather than the intent;
        // COMPLETE_PLAY passes every media of the book, ONLY_VIDEOS and ONLY_PHOTOS pass
        // deduplicated lists, and any other option passes an empty list.
        PlayerActivity.isListingMedias = true;
        List<Media> mediaListCopy = new ArrayList<>();
        intent.putExtra(PLAY_OPTION_EXTRA, playOption);
        setDefaultLayout();
        if (playOption == PlayOptions.COMPLETE_PLAY.ordinal()) {
            mediaListCopy = Media.getMediasFromBook(bookId);
        } else if (playOption == PlayOptions.ONLY_VIDEOS.ordinal()) {
            mediaListCopy = Util.removeMediaDuplicates(Media.getVideoMediasToPlay(bookId));
        } else if (playOption == PlayOptions.ONLY_PHOTOS.ordinal()) {
            mediaListCopy = Util.removeMediaDuplicates(Media.getImageMediasToPlay(bookId));
        }
        PlayerActivity.DataHolder.setData(mediaListCopy);
        // A password the user chose not to remember is forgotten once playback starts.
        if (!mSavePassword) {
            privateBookPassword = null;
        }
        Log.d(MyBooksFragment.class.getName(), "Start book");
        dismissLoadingDialog();
        startActivityForResult(intent, REQUEST_PLAY_BOOK);
    }

    @Override
    public void onPasswordNeeded(final long bookId, final String savedPassword) {
        // Without a stored password the dialog asks the user; with one, it is checked first and
        // the check callback falls back to the dialog if it is refused.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bookIdNeedingPassword = bookId;
                if (!Util.isStringValid(savedPassword)) {
                    askForPassword();
                    isUsingSavedPassword = false;
                } else {
                    showLoadingDialog();
                    isUsingSavedPassword = true;
                    privateBookPassword = savedPassword;
                    mBookService.checkPassword(new CheckPasswordParameter(bookIdNeedingPassword, savedPassword), mCheckPasswordCallback);
                }
            }
        });
    }

    @Override
    public void updateBook(final long bookId, final String privateBookPassword, final boolean shouldStartDownloading) {
        // Builds and sends the detail request whose answer comes to mBookDetailResponse. The
        // timestamp is empty, asking for full detail, when the book is not stored or the editor is
        // being opened.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Util.isObjectNotNull(ivPlay) && ivPlay.getTag(R.string.tag_position) != null && ivPlay.getTag(R.string.tag_group_position) != null) {
                    currentPositionClicked = Integer.parseInt(ivPlay.getTag(R.string.tag_position).toString());
                    currentGroupOpen = Integer.parseInt(ivPlay.getTag(R.string.tag_group_position).toString());
                }
                Book book = Book.getBook(String.valueOf(bookId));
                // Books listed here keep their download flow going in onBookDetailSavedListener
                // until a playable status is reached.
                if (shouldStartDownloading) {
                    booksIdsToDownload.add(bookId);
                }
                User user = User.getInstance();
                // Sends the fragment's privateBookPassword field, which the parameter of the same
                // name shadows.
                BookDetailParameter parameter = new BookDetailParameter(user.getFacebookToken(), bookId,
                        MyBooksFragment.this.privateBookPassword, Util.isObjectNotNull(book) && !openingEditBook ? book.getLastBookUpdateTimeStamp() : "",
                        user.getUserIdString(), user.getToken(), user.getImei());
                mBookService.detail(parameter, mBookDetailResponse);
            }
        });
    }

    @Override
    public void startDownloading(int method, final long bookId) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reads the book straight from the database and shows its download state before
                // the download service starts.
                List<Book> bookList = Book.find(Book.class, "book_id = " + bookId);
                if (bookList != null && bookList.size() > 0) {
                    Book book = bookList.get(0);
                    if (Util.isObjectNotNull(book)) {
                        setNewBookStatus(book, true, 0, false);
                    }
                }
                SnapActivity.startDownloadService(mActivity);
                dismissLoadingDialog();
            }
        });
    }

    @Override
    public void notifyUserAboutBookBeingProcessed() {
        // Ends the play flow with an error message for a book the server is still processing.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                mActivity.showRequestErrorDialog(getString(R.string.google_photos_book_error));
            }
        });
    }

    @Override
    public void onBookDetailSavedListener(Book book, String operation, ArrayList<Media> missingMedias) {
        // In edit mode the saved missing medias go to the editor's data holder and the edit flow
        // resumes. Otherwise the UI is refreshed and playBook runs again with updatingDetails
        // true, keeping the saved status, unless the book is downloading or still waiting in
        // booksIdsToDownload without a Synchronized, Updated or ReadyToPlayDownloading status.
        if (isAdded()) {
            if (openingEditBook) {
                EditAndSaveBookActivity.DataHolder.setData(missingMedias);
                OnEditBookClick(String.valueOf(book.getBookIdString()));
            } else {
                Log.d(MyBooksFragment.class.getName(), "BookDetail operation: " + operation);
                SnapActivity.startAllServices(mActivity);
                setBookStatusInUI(book);
                if (book.getStatus() != BookStatus.DownloadingFiles.ordinal() && (!booksIdsToDownload.contains(book.getBookId())
                        || book.getStatus() == BookStatus.Synchronized.ordinal()
                        || book.getStatus() == BookStatus.Updated.ordinal()
                        || book.getStatus() == BookStatus.ReadyToPlayDownloading.ordinal())) {
                    playBook(book.getBookId(), mPlayOption, privateBookPassword, true);
                } else {
                    dismissLoadingDialog();
                }
            }
        }
    }

    /**
     * Refreshes both the download and the upload display without checking for a finished upload,
     * and drops a Synchronized book from the pending downloads.
     */
    private void setBookStatusInUI(Book book) {
        if (Util.isObjectNotNull(book)) {
            setNewBookStatus(book, true, 0, false);
            setNewBookStatus(book, false, 0, false);
            if (book.getStatus() == BookStatus.Synchronized.ordinal()) {
                Iterator<Long> bookIdsIterator = booksIdsToDownload.iterator();
                while (bookIdsIterator.hasNext()) {
                    Long bookIdNextDownload = bookIdsIterator.next();
                    if (bookIdNextDownload.equals(book.getBookId())) {
                        bookIdsIterator.remove();
                    }
                }
            }
        }
    }

    ////////// NAVIGATION
    @Override
    public void onSearchListener(int searchResultInt) {
        // Switches to the search layout and rebuilds the results for the current text.
        setSearchLayout();
        setResultList();
    }

    void setSearchLayout() {
        // Hides bars, slider and dividers and disables pull to refresh while searching.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDividers(false);
                swipeLayoutMyBooks.setEnabled(false);
                horizontalBarTop.setVisibility(View.GONE);
                horizontalBarBottom.setVisibility(View.GONE);
                llSlider.setVisibility(View.GONE);
                snapSearchBar.enableBackButton(true);
            }
        });
    }

    private void showDividers(final boolean isVisible) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Util.isObjectNotNull(dividerTop)) {
                    dividerTop.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    void setDefaultLayout() {
        // Leaves search mode: clears the text and focus, hides the keyboard, restores bars, slider
        // and expandable list and hides the search bar. It is posted to the UI thread so callers
        // on other threads can use it.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDividers(true);
                swipeLayoutMyBooks.setEnabled(true);
                snapSearchBar.getTextField().setText("");
                snapSearchBar.getTextField().clearFocus();
                mActivity.hideKeyboard();
                horizontalBarTop.setVisibility(View.VISIBLE);
                horizontalBarBottom.setVisibility(View.VISIBLE);
                llSlider.setVisibility(View.VISIBLE);
                elvMyBooks.setVisibility(View.VISIBLE);
                lvMyBooks.setVisibility(View.GONE);
                hideSearchBar();
            }
        });
    }

    private void hideSearchBar() {
        snapSearchBar.enableBackButton(false);
        snapSearchBar.setVisibility(View.GONE);
    }

    private void setBooksFoundList(ArrayList<Book> books) {
        // A new adapter is built for each result set.
        lvMyBooks.setVisibility(View.VISIBLE);
        elvMyBooks.setVisibility(View.GONE);
        mBooksAdapter = new BooksAdapter(mActivity, books, MyBooksFragment.this, true, false, mImageFetcher);
        lvMyBooks.setAdapter(mBooksAdapter);
    }

    private ArrayList<Book> getBooks(String bookName) {
        return Book.getBooksNameContains(bookName);
    }

    @Override
    public void onEmptySearchListener() {
        // An empty query shows the full expandable list while the search layout stays up.
        setSearchLayout();
        showCompleteList();
        showDividers(true);
    }

    @Override
    public void onSearchCleanedListener() {

    }

    @Override
    public void onNothingFoundListener() {
        setSearchLayout();
        setNothingFoundList();
    }

    private void setNothingFoundList() {
        // Both lists become INVISIBLE rather than GONE, so the layout keeps their space while
        // nothing is found.
        elvMyBooks.setVisibility(View.INVISIBLE);
        lvMyBooks.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressedListener() {
        setDefaultLayout();
        showCompleteList();
    }

    @Override
    public void onFocusChangeListener(boolean hasFocus) {
        // Gaining focus enters search mode; losing it leaves search mode and shows the complete
        // list.
        if (hasFocus) {
            setSearchLayout();
        } else {
            setDefaultLayout();
            showCompleteList();
        }
    }

    private void showCompleteList() {
        elvMyBooks.setVisibility(View.VISIBLE);
        lvMyBooks.setVisibility(View.GONE);
    }

    @Override
    public void onTopBookClick(Book book) {
        showLoadingDialog();
        Log.d(MyBooksFragment.class.getName(), "Top book Click accepted bookId: " + book.getBookId());
        // The click that arrives after a long click is swallowed once by clearing the flag instead
        // of starting playback.
        if (longClickJustHappened == false) {
            mPlayOption = PlayClick.DIRECT_PLAY;
            playBook(book.getBookId(), PlayClick.DIRECT_PLAY, null, false);
        } else {
            longClickJustHappened = false;
        }
    }

    @Override
    public void onTopBookLongClick(Book book) {
        showLoadingDialog();
        Log.d(MyBooksFragment.class.getName(), "Top book long Click accepted bookId: " + book.getBookId());
        // Flags the coming click so onTopBookClick ignores it.
        longClickJustHappened = true;
        showBookOptionsMenu(book.getBookId());
    }

    @Override
    public void onImageLoadedSuccess() {
        // Waits 1000 ms before capturing the share card, then saves the bitmap and stores its path
        // plus the name, author and cover it was built from on the book before sharing.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                if (Util.isObjectNotNull(view)) {
                    bitmap = Util.getBitmapFromView(view);
                    view = null;
                }
                if (Util.isObjectNotNull(bitmap)) {
                    Uri uri = BitmapHelper.saveBitmapFromView(mActivity, bitmap);
                    if (Util.isObjectNotNull(uri)) {
                        shareBook.setShareBookCoverUrl(shareBook.getPhoto());
                        shareBook.setShareBookImageAuthor(shareBook.getOwnerName());
                        shareBook.setShareBookImageName(shareBook.getName());
                        shareBook.setShareBookImageLocalPath(uri.toString());
                        Book.saveBook(shareBook);
                        onViewScreenShotCreated(uri, shareBook.getWebPlayURL());
                    }
                }
            }
        }, 1000);
    }

    @Override
    public void onImageLoadedFailure() {
        dismissLoadingDialog();
    }

    @Override
    public void onFavoriteClick(View view) {
        showLoadingDialog();
        // The checkbox tag holds the book id; its checked state decides between the add and remove
        // request, and favoriteBook remembers it for the callback.
        CheckBox favorite = ((CheckBox) view);
        favoritedBookId = favorite.getTag().toString();
        User user = User.getInstance();
        if (favorite.isChecked()) {
            favoriteBook = true;
            mBookService.addTopFilm(new AddRemoveTopFilmParameter(user.getFacebookToken(), favoritedBookId, user.getUserIdString(), user.getToken(), user.getImei()), mAddRemoveTopFilmCallback);
        } else {
            favoriteBook = false;
            mBookService.removeTopFilm(new AddRemoveTopFilmParameter(User.getInstance().getFacebookToken(), favoritedBookId, user.getUserIdString(), user.getToken(), user.getImei()), mAddRemoveTopFilmCallback);
        }
    }

    @Override
    public void onButtonClick(int button, String password, boolean rememberPassword) {
        // Button 2 sends the typed password for the pending book and records whether to remember
        // it; any other button just closes the loading dialog.
        if (button == 2) {
            showLoadingDialog();
            privateBookPassword = password;
            mSavePassword = rememberPassword;
            isUsingSavedPassword = false;
            mBookService.checkPassword(new CheckPasswordParameter(bookIdNeedingPassword, password), mCheckPasswordCallback);
        } else {
            dismissLoadingDialog();
        }
    }

    void onBookJustCreated() {
        // Shows the new-book popup once and hides it again after 5000 ms.
        if (showPopUp) {
            showPopUp = false;
            snapNewBookCreatedPopUp.setVisibility(View.VISIBLE);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    snapNewBookCreatedPopUp.setVisibility(View.GONE);
                }
            }, 5000);
        }
    }

    void onBookUploaded(Book book) {
        // Shows the uploaded alert in the top bar and restores the normal bar 3000 ms later.
        setStoryUploadedAlert(book);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setDefaultTopBar();
            }
        }, 3000);
    }

    private void setDefaultTopBar() {
        // Checked because it runs from a delayed handler, when the fragment may already be
        // detached; the listeners are attached again because the alert removes the left one.
        if (getActivity() != null && isAdded()) {
            horizontalBarTop.setBarBackgroundColor(getResources().getColor(R.color.light_back_gray));
            horizontalBarTop.setLeftButtonImage(R.drawable.profile);
            horizontalBarTop.setCenterTextColor(getResources().getColor(R.color.dark_text_gray));
            horizontalBarTop.displayLeftText(false);
            horizontalBarTop.displayRightText(false);
            horizontalBarTop.displayTitle(true);
            horizontalBarTop.setRightButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rightTopBarButtonClick();
                }
            });
            horizontalBarTop.setLeftButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    leftTopButtonClick();
                }
            });
            horizontalBarTop.setRightButtonImage(R.drawable.search_button);
            horizontalBarTop.setTitle(getString(R.string.my_stories));
        }
    }

    private void rightTopBarButtonClick() {
        openSearch();
    }

    void setStoryUploadedAlert(Book book) {
        // Turns the top bar into a green alert naming the uploaded book; -1 removes the right
        // image and the left button gets no listener while it shows.
        horizontalBarTop.setBarBackgroundColor(getResources().getColor(R.color.green));
        horizontalBarTop.seLeftTextColor(getResources().getColor(R.color.white));
        horizontalBarTop.displayLeftText(true);
        horizontalBarTop.displayRightText(false);
        horizontalBarTop.displayTitle(false);
        horizontalBarTop.setRightButtonImage(-1);
        horizontalBarTop.setLeftButtonImage(R.drawable.saved_device);
        horizontalBarTop.setLeftButtonClickListener(null);
        horizontalBarTop.setLeftText(getString(R.string.story_uploaded, book != null && Util.isStringValid(book.getName()) ? book.getName() : ""));
    }

    @Override
    public void onSuggestionClick(ExpandableListItem suggestion) {
        openSuggestion(suggestion);
    }

    @Override
    public void onBookChecked(View view, long booKId, boolean isChecked) {

    }

    @Override
    public void onCreateStoryClick() {
        createBook();
    }

    private void createBook() {
        ((MainActivity) mActivity).goToTab(0);
    }
}
