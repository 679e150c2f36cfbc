package com.dravonix.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dravonix.R;
import com.dravonix.adapter.BooksAdapter;
import com.dravonix.adapter.BooksCategoriesAdapter;
import com.dravonix.analytics.GoogleAnalyticsTracker;
import com.dravonix.assyncClasses.ListBooks;
import com.dravonix.assyncClasses.ListCategoryBooks;
import com.dravonix.assyncClasses.PlayClick;
import com.dravonix.assyncClasses.SaveBookDetail;
import com.dravonix.dialog.OnSnapTextInputDialogClick;
import com.dravonix.dialog.PlayOptionsDialog;
import com.dravonix.dialog.SnapInputTextDialog;
import com.dravonix.enums.ExpandableListItemType;
import com.dravonix.enums.PlayOptions;
import com.dravonix.fragment.MyBooksFragment;
import com.dravonix.interfaces.OnBookClickListener;
import com.dravonix.interfaces.OnFavoriteClickListener;
import com.dravonix.interfaces.OnSearchListener;
import com.dravonix.listener.OnBookDetailSavedListener;
import com.dravonix.listener.OnBooksListedListener;
import com.dravonix.listener.OnImageLoadedListener;
import com.dravonix.listener.OnPlayBookListener;
import com.dravonix.listener.OnTopBookClick;
import com.dravonix.listener.OnViewScreenShotCreatedListener;
import com.dravonix.model.Book;
import com.dravonix.model.BookCover;
import com.dravonix.model.BookItem;
import com.dravonix.model.ExpandableListItem;
import com.dravonix.model.ExpandableListSection;
import com.dravonix.model.Media;
import com.dravonix.model.User;
import com.dravonix.model.UserTimestamp;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.SafeCallback;
import com.dravonix.restclient.parameter.AddRemoveTopFilmParameter;
import com.dravonix.restclient.parameter.BookDetailParameter;
import com.dravonix.restclient.parameter.CheckPasswordParameter;
import com.dravonix.restclient.parameter.FollowerParameter;
import com.dravonix.restclient.parameter.ListParameter;
import com.dravonix.restclient.response.AddRemoveTopFilmResponse;
import com.dravonix.restclient.response.BookDetailResponse;
import com.dravonix.restclient.response.ListBooksResponse;
import com.dravonix.restclient.response.StatusResponse;
import com.dravonix.service.BookStatus;
import com.dravonix.service.PostCompleteReceiver;
import com.dravonix.util.AnimationUtil;
import com.dravonix.util.BitmapHelper;
import com.dravonix.util.ImageCache;
import com.dravonix.util.ImageFetcher;
import com.dravonix.util.Util;
import com.dravonix.view.SnapHorizontalBar;
import com.dravonix.view.SnapSearchBar;
import com.dravonix.view.SnapTextView;
import com.dravonix.view.UserHeaderView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class FriendBooksActivity extends SnapActivity implements OnBooksListedListener, PlayOptionsDialog.PlayOptionsDialogInterface, OnBookClickListener, OnPlayBookListener, PostCompleteReceiver.Receiver, OnBookDetailSavedListener, OnSearchListener, OnSnapTextInputDialogClick, OnTopBookClick, OnViewScreenShotCreatedListener, OnImageLoadedListener, OnFavoriteClickListener {
    public static final String BOOK_ID_EXTRA = "book_id";
    /**
     * Key under which the chosen play option ordinal is put on the player intent, both in
     * goToPlayer and in OnPlayOptionClick.
     */
    public static final String PLAY_OPTION_EXTRA = "play_option";
    public static final int REQUEST_CREATE_BOOK = 107;
    public static final int REQUEST_EDIT_BOOK = 108;
    /**
     * Request code given to startActivityForResult whenever the player is opened; onActivityResult
     * checks only this code, to bump the header view count and reload the list.
     */
    public static final int REQUEST_PLAY_BOOK = 109;

    /**
     * Starts from the "is_favorite" extra, is then replaced by the server user's isFavorite and is
     * flipped after each successful follow or unfollow; it picks both the right button icon and
     * which follower call the button sends.
     */
    boolean alreadyFollowed;
    SnapHorizontalBar horizontalBarTop;
    /**
     * Id of the user whose books are shown, read from the "user_id" extra in setGlobalVariables
     * (null if that extra is absent); it feeds the local "user_id = ?" queries, the list request,
     * the timestamp lookup and the name search.
     */
    String userId = "";
    ExpandableListView elvBooks;
    ListView lvBooks;
    SwipeRefreshLayout swipeLayoutMyFriendBooks;
    /**
     * Guard against overlapping list requests: loadBooks returns at once while it is true, and it
     * is reset in onBooksListed and in the list callback's branches that build no list.
     */
    boolean isUpdating = false;
    LinearLayout llNoBooks;
    UserHeaderView userHeaderView;
    ArrayList myBookCovers = new ArrayList<>();
    BooksCategoriesAdapter mBooksCategoriesAdapter;
    BooksAdapter mBooksAdapter;
    int currentPositionClicked = -1;
    int currentGroupOpen = -1;
    Book book = null;
    ImageView ivPlay;
    SnapSearchBar snapSearchBar;
    /**
     * Group positions currently expanded, kept free of duplicates by the expand listener and
     * pruned by the collapse listener, so onBooksListed can re-expand the same groups after it
     * swaps in a new adapter.
     */
    ArrayList<Integer> groupsExpanded = new ArrayList<>();
    /**
     * True until the first expansion of group 0; also decides, for a non-OK list response marked
     * as updated, whether the stored books are listed (first load) or the refresh simply ends.
     */
    boolean isFirstTimeLoading = true;
    /**
     * Search results that back lvBooks; the list's click positions index straight into it, so it
     * must match the adapter built in setBooksFoundList.
     */
    ArrayList<Book> queryBooks = new ArrayList<>();
    PlayOptionsDialog playOptionsDialog;
    Intent playBookIntent;
    /**
     * Book id waiting for a password check, -1 when none; onPasswordNeeded sets it and the check
     * callback resets it after a successful play call.
     */
    Long bookIdNeedingPassword = -1L;
    /**
     * Either PlayClick.DIRECT_PLAY or PlayClick.SHOW_OPTIONS; playBook's blocked-download test and
     * the detail callback both read this field instead of a parameter, so it must be set before
     * playBook runs.
     */
    String mPlayOption;
    /**
     * Password used for the current private book; it is passed on to PlayClick and SaveBookDetail,
     * and goToPlayer clears it when the user chose not to keep it.
     */
    String privateBookPassword;
    SnapInputTextDialog passwordPopUp;
    /**
     * Starts true and is replaced by the password dialog's "save" choice; PlayClick receives it,
     * and goToPlayer reads it to decide whether the password survives.
     */
    boolean mSavePassword = true;
    /**
     * True while a check runs with a password supplied by onPasswordNeeded; if that check is
     * rejected, the dialog opens instead of the access-denied message, and the flag goes back to
     * false.
     */
    boolean isUsingSavedPassword = false;
    ArrayList<Book> books;
    /**
     * Ids of books whose download started in updateBook; while an id is here,
     * onBookDetailSavedListener plays the book only at a playable status, and the id is dropped
     * once the book reaches Synchronized or a finished status reported in onReceiveResult.
     */
    ArrayList<Long> booksIdsToDownload = new ArrayList<>();
    /**
     * Copy of the sections shown in elvBooks; the group and child positions from click events
     * index into it.
     */
    ArrayList<ExpandableListSection> mBookCategories;
    /**
     * Book being shared; with view it carries the share flow from OnShareBookClick through the
     * image-load callback to onImageLoadedSuccess.
     */
    Book shareBook;
    /**
     * Off-screen share layout inflated in OnShareBookClick; onImageLoadedSuccess renders it to a
     * bitmap once and then sets it to null.
     */
    View view;
    ImageView ivBookCover;
    SnapTextView stvBookName;
    SnapTextView stvBookAuthor;
    boolean longClickJustHappened = false;
    private ImageFetcher mImageFetcher;
    private int mImageThumbSize;
    private int mImageThumbSpacing;
    View dividerBottom;
    /**
     * Status the book had before playBook overwrote it with NeedToUpdate; the detail callback
     * writes it back, turning NeedToUpdate into Updated.
     */
    private int currentBookStatus;
    boolean favoriteBook;
    /**
     * The book id and the new checked state from the last top-book checkbox click, read later by
     * mAddRemoveTopFilmCallback.
     */
    String favoritedBookId;

    /**
     * Created once in registerCallbacks and registered through registerCallback; each request
     * passes the matching field as its callback.
     */
    SafeCallback<AddRemoveTopFilmResponse> mAddRemoveTopFilmCallback;
    SafeCallback<ListBooksResponse> mListBooksCallBack;
    SafeCallback<StatusResponse> mFollowerCallback;
    SafeCallback<BookDetailResponse> mBookDetailResponse;
    SafeCallback<StatusResponse> mCheckPasswordCallback;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout id goes to SnapActivity's onCreate overload; the setup of views, callbacks
        // and listeners happens in the overridden hooks below rather than here.
        super.onCreate(savedInstanceState, R.layout.activity_friend_books);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleAnalyticsTracker.trackScreen("Friend Stories List");
        // Undoes the early-exit flag set in onPause so queued thumbnails load again, and redraws
        // the rows so status changes made while away are shown.
        mImageFetcher.setExitTasksEarly(false);
        if (mBooksCategoriesAdapter != null) {
            mBooksCategoriesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the image cache that setGlobalVariables attached with addImageCache.
        mImageFetcher.closeCache();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unblocks any paused image work and makes pending loads end early, then flushes the
        // cache, so no thumbnail task keeps running for a hidden screen.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void setGlobalVariables() {
        // Both values come from the launching intent; alreadyFollowed only sets the first icon in
        // populateViews until the list response brings the real state.
        userId = getIntent().getStringExtra("user_id");
        alreadyFollowed = getIntent().getBooleanExtra("is_favorite", false);
        mBookService = HttpClientController.getInstance().provideBookService();
        mUserService = HttpClientController.getInstance().provideUserService();

        // Thumbnails use a cache named "thumbs"; the fetcher decodes images at the rounded
        // thumbnail size and shows the story placeholder until a bitmap arrives.
        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(FriendBooksActivity.this, "thumbs");
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.rounded_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        cacheParams.setMemCacheSizePercent(0.08f); // Set memory cache to 8% of app memory

        mImageFetcher = new ImageFetcher(FriendBooksActivity.this, mImageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.story_placeholder);
        mImageFetcher.addImageCache(this.getSupportFragmentManager(), cacheParams);
    }

    @Override
    public void registerCallbacks() {
        // On an OK response the local copy of the toggled book gets the server's top-book date and
        // the chosen flag, then the books are re-read from local storage and regrouped, and
        // MyBooksFragment is flagged to reload; a non-OK status or a failure goes to the shared
        // error handlers.
        mAddRemoveTopFilmCallback = new SafeCallback<AddRemoveTopFilmResponse>() {
            @Override
            public void onSuccess(AddRemoveTopFilmResponse addRemoveTopFilmResponse, Response response) {
                if (addRemoveTopFilmResponse.isStatusOk()) {
                    if (Util.isStringValid(favoritedBookId)) {
                        Book book = Book.getBookById(favoritedBookId);
                        book.setTopBookDate(addRemoveTopFilmResponse.getTopBookDate());
                        book.setIsMyTopBook(favoriteBook);
                        Book.saveBook(book);
                    }
                    // The regrouped list comes back through onBooksListed, like any other list
                    // load.
                    books = (ArrayList<Book>) Book.find(Book.class, "user_id = ?", userId);
                    new ListCategoryBooks(FriendBooksActivity.this, books, null, FriendBooksActivity.this, User.getInstance().getUserIdString(), false).execute();
                    MyBooksFragment.isMyBooksOutOfDate = true;
                } else {
                    Util.treatStatusNotOk(FriendBooksActivity.this, addRemoveTopFilmResponse);
                }
            }

            @Override
            public void onFailure(RetrofitError error) {
                Util.treatRequestFailure(FriendBooksActivity.this, error);
            }
        };
        registerCallback(mAddRemoveTopFilmCallback);

        // An OK status means a fresh list: the response timestamp is stored per user so the next
        // loadBooks can send it, and the books go to ListBooks. A non-OK status marked as
        // list-updated shows stored books only on the first load and otherwise just ends the
        // refresh; any other non-OK status hides the list.
        mListBooksCallBack = new SafeCallback<ListBooksResponse>() {
            @Override
            public void onSuccess(ListBooksResponse listBooks, Response response) {
                if (listBooks.isStatusOk()) {
                    if (Util.isObjectNotNull(listBooks.getUser()) && Util.isStringValid(listBooks.getTimestamp())) {
                        // This local userId is the server user's numeric id and only keys the
                        // stored timestamp; it shadows the field.
                        long userId = listBooks.getUser().getUserId();
                        String timestamp = listBooks.getTimestamp();
                        UserTimestamp.saveUserTimestamp(new UserTimestamp(userId, timestamp));
                    }
                    books = listBooks.getBooks();
                    if (Util.isObjectNotNull(listBooks.getUser())) {
                        User user = listBooks.getUser();
                        userHeaderView.setView(FriendBooksActivity.this, user, mImageFetcher);
                        alreadyFollowed = user.isFavorite();
                    }

                    // The follow icon follows the server's isFavorite when the response has a
                    // user, else it keeps the state from the intent.
                    horizontalBarTop.setRightButtonImage(alreadyFollowed ? R.drawable.following_full : R.drawable.no_follow);
                    boolean isMyFriend = Util.isObjectNotNull(listBooks.getUser()) ? Util.isUserMyFriendOrMyself(listBooks.getUser()) : false;
                    // ListBooks gets empty strings for the owner's name and photo and isMyFriend
                    // false when the response has no user; its result arrives in onBooksListed,
                    // which also ends the refresh.
                    new ListBooks(FriendBooksActivity.this, books, null, FriendBooksActivity.this, userId, Util.isObjectNotNull(listBooks.getUser()) ? Util.getString(listBooks.getUser().getName()) : "", Util.isObjectNotNull(listBooks.getUser()) ? Util.getString(listBooks.getUser().getPhoto()) : "", false, isMyFriend).execute();

                } else {
                    if (listBooks.isListUpdated()) {
                        if (isFirstTimeLoading) {
                            // Nothing has been shown yet on the first load, so the stored books
                            // for this user fill the list even though the server sent none.
                            books = Book.getBooksFromUser(userId);
                            if (Util.isObjectNotNull(listBooks.getUser())) {
                                User user = listBooks.getUser();
                                userHeaderView.setView(FriendBooksActivity.this, user, mImageFetcher);
                                alreadyFollowed = user.isFavorite();
                            }

                            new ListCategoryBooks(FriendBooksActivity.this, books, null, FriendBooksActivity.this, userId, false).execute();


                        } else {
                            // On later loads the shown list is already current, so only the
                            // spinner, the loading dialog and the isUpdating guard are cleared.
                            if (swipeLayoutMyFriendBooks != null) {
                                swipeLayoutMyFriendBooks.setRefreshing(false);
                            }
                            dismissLoadingDialog();
                            isUpdating = false;
                        }

                    } else {
                        // Hides the list, the bottom divider and the second right button, whose
                        // click opens the search, then ends the refresh.
                        elvBooks.setVisibility(View.GONE);
                        showDividers(false);
                        horizontalBarTop.removeSecondRightButtonImage(true);

                        if (swipeLayoutMyFriendBooks != null) {
                            swipeLayoutMyFriendBooks.setRefreshing(false);
                        }
                        dismissLoadingDialog();
                        isUpdating = false;
                    }
                }
            }

            @Override
            public void onFailure(RetrofitError error) {
                // On any request failure the list falls back to this user's locally stored books.
                books = (ArrayList<Book>) Book.find(Book.class, "user_id = ?", userId);
                new ListCategoryBooks(FriendBooksActivity.this, books, null, FriendBooksActivity.this, userId, false).execute();
            }
        };
        registerCallback(mListBooksCallBack);

        // On an OK status the result is set to RESULT_OK so the launching screen can see the
        // follow state changed, and the state is flipped locally instead of being fetched again.
        mFollowerCallback = new SafeCallback<StatusResponse>() {
            @Override
            public void onSuccess(StatusResponse statusResponse, Response response) {
                dismissLoadingDialog();

                if (statusResponse.isStatusOk()) {
                    setResult(RESULT_OK);
                    alreadyFollowed = !alreadyFollowed;
                    horizontalBarTop.setRightButtonImage(alreadyFollowed ? R.drawable.following_full : R.drawable.no_follow);

                } else {
                    Util.treatStatusNotOk(FriendBooksActivity.this, statusResponse);
                }
            }

            @Override
            public void onFailure(RetrofitError error) {
                Util.treatRequestFailure(FriendBooksActivity.this, error);
            }
        };
        registerCallback(mFollowerCallback);

        // For DIRECT_PLAY the whole detail goes to SaveBookDetail, with the password and this
        // activity as listener, which leads to onBookDetailSavedListener. For other options only
        // the counters, name, date, web URL and processing flag are copied onto the stored book
        // before the same listener is called directly.
        mBookDetailResponse = new SafeCallback<BookDetailResponse>() {
            @Override
            public void onSuccess(final BookDetailResponse bookDetailResponse, Response response) {
                if (bookDetailResponse.isStatusOk()) {
                    if (mPlayOption.equals(PlayClick.DIRECT_PLAY)) {
                        boolean isStartingToDownload = booksIdsToDownload.contains(bookDetailResponse.getBookId());
                        new SaveBookDetail(FriendBooksActivity.this, bookDetailResponse, "detail", null, null, null, null, FriendBooksActivity.this, true, privateBookPassword, false).execute();
                    } else {
                        Book book = Book.getBook(String.valueOf(bookDetailResponse.getBookId()));
                        if (Util.isObjectNotNull(book)) {
                            book.setName(bookDetailResponse.getName());
                            book.setViews(bookDetailResponse.getViews());
                            book.setLikes(bookDetailResponse.getLikes());
                            book.setComments(bookDetailResponse.getComments());
                            book.setDate(bookDetailResponse.getDate());
                            book.setWebPlayURL(bookDetailResponse.getWebPlayURL());
                            book.setProcessingGooglePhotos(bookDetailResponse.isProcessingGooglePhotos() ? 1 : 0);
                            // Example: a Synchronized book was set to NeedToUpdate by playBook
                            // with currentBookStatus holding Synchronized, so it returns to
                            // Synchronized here; a book that was already NeedToUpdate before the
                            // click becomes Updated.
                            if (currentBookStatus == BookStatus.NeedToUpdate.ordinal()) {
                                book.setStatus(BookStatus.Updated.ordinal());
                            } else {
                                book.setStatus(currentBookStatus);
                            }
                            onBookDetailSavedListener(book, "detail", null);
                        }

                    }

                } else {
                    // A non-OK response marked as book-updated carries no new fields, so only the
                    // saved status is written back and the play flow continues as on success.
                    if (bookDetailResponse.isBookUpdated()) {
                        if (Util.isStringValid(String.valueOf(bookDetailResponse.getBookId()))) {
                            Book book = Book.getBook(String.valueOf(bookDetailResponse.getBookId()));
                            if (Util.isObjectNotNull(book)) {
                                if (currentBookStatus == BookStatus.NeedToUpdate.ordinal()) {
                                    book.setStatus(BookStatus.Updated.ordinal());
                                } else {
                                    book.setStatus(currentBookStatus);
                                }
                                onBookDetailSavedListener(book, "detail", null);
                            }
                        }
                    } else {
                        dismissLoadingDialog();
                        Util.treatStatusNotOk(FriendBooksActivity.this, bookDetailResponse);
                    }
                }
            }

            @Override
            public void onFailure(RetrofitError error) {
                dismissLoadingDialog();
                Util.treatRequestFailure(FriendBooksActivity.this, error);
            }
        };
        registerCallback(mBookDetailResponse);

        // On success the book is played with the same option and the checked password, and the
        // pending id is reset after that call; a rejected saved password reopens the dialog, while
        // a rejected typed one shows the access-denied message.
        mCheckPasswordCallback = new SafeCallback<StatusResponse>() {
            @Override
            public void onSuccess(StatusResponse statusResponse, Response response) {
                if (statusResponse.isStatusOk()) {
                    playBook(bookIdNeedingPassword, mPlayOption, privateBookPassword, false);
                    bookIdNeedingPassword = -1L;
                } else {
                    dismissLoadingDialog();
                    if (isUsingSavedPassword) {
                        askForPassword();
                        isUsingSavedPassword = false;
                    } else {
                        showInfoMessage(getString(R.string.private_story_access_not_granted));
                    }

                }
            }

            @Override
            public void onFailure(RetrofitError error) {
                dismissLoadingDialog();
                // A failure that still carries an HTTP response is handled like a rejected
                // password; a failure without a response shows the general request error dialog.
                if (Util.isObjectNotNull(error) && Util.isObjectNotNull(error.getResponse())) {
                    if (isUsingSavedPassword) {
                        askForPassword();
                        isUsingSavedPassword = false;
                    } else {
                        showInfoMessage(getString(R.string.private_story_access_not_granted));
                    }

                } else {
                    showRequestErrorDialog(null);
                }
            }
        };
        registerCallback(mCheckPasswordCallback);
    }


    @Override
    public void registerIds(View activityRoot) {
        horizontalBarTop = (SnapHorizontalBar) findViewById(R.id.horizontalBarTopMyFriends);
        elvBooks = (ExpandableListView) findViewById(R.id.elvBooks);
        lvBooks = (ListView) findViewById(R.id.lvBooks);
        swipeLayoutMyFriendBooks = (SwipeRefreshLayout) findViewById(R.id.swipe_myFriendBooks_container);
        llNoBooks = (LinearLayout) findViewById(R.id.llNoBooks);
        userHeaderView = (UserHeaderView) findViewById(R.id.userHeaderView);

        snapSearchBar = (SnapSearchBar) findViewById(R.id.searchBarFriendsActivity);
        // The search bar starts highlighted; openSearch sets it again each time it reveals the
        // bar.
        snapSearchBar.setFieldHighlighted(true);

        dividerBottom = findViewById(R.id.dividerBottomFriendBooks);
    }

    @Override
    public void setListeners() {
        // Tapping a search result always plays directly; the loading dialog shown first is
        // dismissed later by playBook or by the callbacks it leads to.
        lvBooks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showLoadingDialog();
                //It is verified if list exists
                if (Util.itemExists(queryBooks, position)) {
                    Book book = queryBooks.get(position);
                    if (Util.isObjectNotNull(book)) {
                        mPlayOption = PlayClick.DIRECT_PLAY;
                        playBook(book.getBookId(), PlayClick.DIRECT_PLAY, null, false);
                    }
                }
            }
        });
        // A long press on a search result opens the play options dialog through the same playBook
        // path.
        lvBooks.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, long id) {
                showLoadingDialog();
                Book book = queryBooks.get(position);
                //It is verified if book is not null
                if (Util.isObjectNotNull(book)) {
                    mPlayOption = PlayClick.SHOW_OPTIONS;
                    playBook(book.getBookId(), PlayClick.SHOW_OPTIONS, null, false);
                }
                return true;
            }
        });

        setReceiver(this);
        snapSearchBar.setSearchListener(this, false);
        // The first expansion of group 0 during the first load only records it and clears
        // isFirstTimeLoading; any later expansion is recorded only if absent. Example: expanding
        // group 2 twice after the first load leaves [0, 2].
        elvBooks.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                boolean isGroupAdded = false;

                if (isFirstTimeLoading && groupPosition == 0) {
                    isFirstTimeLoading = false;
                    groupsExpanded.add(groupPosition);

                } else {
                    for (Integer groupExpanded : groupsExpanded) {
                        if (groupExpanded == groupPosition) {
                            isGroupAdded = true;
                        }
                    }

                    if (!isGroupAdded) {
                        groupsExpanded.add(groupPosition);
                    }
                }
            }
        });
        // Every matching entry is removed through the iterator, which lets the list change while
        // it is being walked.
        elvBooks.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                if (groupsExpanded != null) {
                    Iterator iteratorGroupsExpanded = groupsExpanded.iterator();
                    while (iteratorGroupsExpanded.hasNext()) {
                        if ((Integer) iteratorGroupsExpanded.next() == groupPosition) {
                            iteratorGroupsExpanded.remove();
                        }
                    }
                }
            }
        });
        swipeLayoutMyFriendBooks.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the list; while a load is running, loadBooks ignores the
                // call.
                loadBooks();
            }
        });
        // Follow and unfollow send the same parameters and share mFollowerCallback, which flips
        // alreadyFollowed only on success.
        horizontalBarTop.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User us = User.getInstance();
                if (alreadyFollowed) {
                    mUserService.removefollower(new FollowerParameter(us.getFacebookToken(), us.getUserIdString(), us.getToken(), userId, us.getImei()), mFollowerCallback);
                } else {
                    mUserService.addfollower(new FollowerParameter(us.getFacebookToken(), us.getUserIdString(), us.getToken(), userId, us.getImei()), mFollowerCallback);
                }
            }
        });
        horizontalBarTop.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        horizontalBarTop.setSecondRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearch();
            }
        });
        elvBooks.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean enable = false;
                if (elvBooks != null && elvBooks.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = elvBooks.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = elvBooks.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                swipeLayoutMyFriendBooks.setEnabled(enable);
            }
        });
        // Only child rows of book type open the options dialog; other child rows and group rows
        // dismiss the loading dialog, and group rows return false so the list's default long-press
        // handling still runs.
        elvBooks.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showLoadingDialog();
                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    //this is how you get your true (child) position:
                    int groupPos = ExpandableListView.getPackedPositionGroup(id);
                    int childPos = ExpandableListView.getPackedPositionChild(id);

                    //It is verified if list exists
                    if (Util.itemExists(mBookCategories, groupPos)) {
                        ExpandableListSection section = mBookCategories.get(groupPos);
                        //It is verified if list exists
                        if (Util.itemExists(section.getItems(), childPos)) {
                            ExpandableListItem item = (ExpandableListItem) section.getItems().get(childPos);
                            //It is verified if item is a book type
                            if (item.getItemType() == ExpandableListItemType.BOOK.ordinal()) {
                                //It is verified if item is not null
                                if (Util.isObjectNotNull(item)) {
                                    mPlayOption = PlayClick.SHOW_OPTIONS;
                                    playBook(item.getBookId(), PlayClick.SHOW_OPTIONS, null, false);
                                }
                            } else {
                                dismissLoadingDialog();
                            }
                        }
                    }
                    return true;
                }
                dismissLoadingDialog();
                return false;
            }
        });
        // Any child item is played directly here, without the type check the long press uses;
        // returning false lets the list handle the click as well.
        elvBooks.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                showLoadingDialog();
                //It is verified if list exists
                if (Util.itemExists(mBookCategories, groupPosition)) {
                    ExpandableListSection section = mBookCategories.get(groupPosition);
                    //It is verified if list exists
                    if (Util.itemExists(section.getItems(), childPosition)) {

                        ExpandableListItem item = (ExpandableListItem) section.getItems().get(childPosition);
                        //It is verified if item is not null
                        if (Util.isObjectNotNull(item)) {
                            mPlayOption = PlayClick.DIRECT_PLAY;
                            playBook(item.getBookId(), PlayClick.DIRECT_PLAY, null, false);
                        }
                    }
                }
                return false;
            }
        });


    }

    /**
     * The bar is revealed with a circular reveal on Lollipop and later, otherwise faded in over
     * 1000 ms; focus, the back button and the keyboard are set only when the animation ends.
     */
    private void openSearch() {
        snapSearchBar.setFieldHighlighted(true);
        AnimationUtil.AnimationListener animationListener = new AnimationUtil.AnimationListener() {
            @Override
            public boolean onAnimationStart(View view) {
                return false;
            }

            @Override
            public boolean onAnimationEnd(View view) {
                snapSearchBar.getTextField().requestFocus();
                snapSearchBar.enableBackButton(true);
                showKeyboard();
                return false;
            }

            @Override
            public boolean onAnimationCancel(View view) {
                return false;
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AnimationUtil.reveal(snapSearchBar, animationListener);
        } else {
            AnimationUtil.fadeInView(snapSearchBar, 1000, animationListener);
        }
    }


    @Override
    public void populateViews() {
        // The icon first uses the follow state from the intent, and loadBooks then fetches the
        // list.
        horizontalBarTop.setRightButtonImage(alreadyFollowed ? R.drawable.following_full : R.drawable.no_follow);
        startAllServices(this);
        loadBooks();
    }


    /**
     * Returns at once while a load is running; otherwise it marks the load as running and sends
     * the list request, whose callback ends it.
     */
    void loadBooks() {
        startAllServices(this);
        if (isUpdating) {
            return;
        }
        isUpdating = true;
        // setRefreshing is posted to the layout's message queue rather than called at once, so it
        // also applies when loadBooks runs during setup.
        swipeLayoutMyFriendBooks.post(new Runnable() {
            @Override
            public void run() {
                swipeLayoutMyFriendBooks.setRefreshing(true);
            }
        });

        UserTimestamp myTimeStamp = UserTimestamp.getUserTimestampByUserId(userId);
        User user = User.getInstance();
        // The stored timestamp for this user goes with the request, or an empty string when none
        // is stored yet.
        mBookService.list(new ListParameter(user.getFacebookToken(), (Util.isObjectNotNull(myTimeStamp) ? myTimeStamp.getTimestamp() : ""), user.getUserIdString(), userId, user.getToken(), user.getImei()), mListBooksCallBack);
    }

    @Override
    public void onBooksListed(ArrayList<ExpandableListSection> bookList, ArrayList<Book> unused, Book book, int groupSelected[]) {
        dismissLoadingDialog();
        if (bookList != null && bookList.size() > 0) {
            mBookCategories = new ArrayList<ExpandableListSection>();
            mBookCategories.addAll(bookList);
            mBooksCategoriesAdapter = new BooksCategoriesAdapter(this, bookList, this, null, false, false, mImageFetcher, null);
            if (elvBooks != null) {
                elvBooks.setAdapter(mBooksCategoriesAdapter);
                elvBooks.setVisibility(View.VISIBLE);
                if (groupsExpanded != null && groupsExpanded.size() > 0) {
                    int count = elvBooks.getExpandableListAdapter().getGroupCount();
                    for (int i = 0; i < count; i++) {
                        boolean exists = groupsExpanded.contains(i);
                        if (exists) {
                            elvBooks.expandGroup(i);
                        }
                    }
                } else if (isFirstTimeLoading) {
                    isFirstTimeLoading = false;
                    elvBooks.expandGroup(0);
                }
                llNoBooks.setVisibility(View.GONE);
            } else {
                elvBooks.setVisibility(View.GONE);
                showDividers(false);
            }
            // The refresh guard is also released for empty results and in the list callback's
            // branches that build no list.
            isUpdating = false;
            if (swipeLayoutMyFriendBooks != null) {
                swipeLayoutMyFriendBooks.setRefreshing(false);
            }
        } else {
            horizontalBarTop.removeSecondRightButtonImage(true);
            isUpdating = false;
            elvBooks.setVisibility(View.GONE);
            showDividers(false);
            if (swipeLayoutMyFriendBooks != null) {
                swipeLayoutMyFriendBooks.setRefreshing(false);
            }
        }
    }


    @Override
    public void onOptionsClick(View v) {
        showLoadingDialog();
        // The view is the play icon, tagged with the book id; it is kept in ivPlay so updateBook
        // can read its row and group position tags.
        ivPlay = (ImageView) v;
        mPlayOption = PlayClick.SHOW_OPTIONS;
        playBook(Long.parseLong(ivPlay.getTag(R.string.book_id).toString()), PlayClick.SHOW_OPTIONS, null, false);
    }

    /**
     * Dismisses the loading dialog and stops when the id is not a valid number or no stored book
     * has it, and also on direct play of a book whose download blocks playback. Otherwise, unless
     * skipStatusUpdate is set, it remembers the status and marks the book NeedToUpdate, except
     * while the book is ProcessingGooglePhotos or DownloadingFiles, before starting PlayClick.
     */
    private void playBook(long bookId, String playOption, String password, boolean skipStatusUpdate) {
        String id = String.valueOf(bookId);
        if (Util.isStringValidNumber(id)) {
            Book book = Book.getBook(id);
            if (Util.isObjectNotNull(book)) {
                if (mPlayOption.equals(PlayClick.DIRECT_PLAY) && Util.isBookDownloadingAndBlocked(book.getStatus())) {
                    dismissLoadingDialog();
                } else {
                    // onBookDetailSavedListener passes true, so the second pass keeps the status
                    // the detail callback restored instead of saving NeedToUpdate over it.
                    if (!skipStatusUpdate) {
                        if (book.getStatus() != BookStatus.ProcessingGooglePhotos.ordinal() && book.getStatus() != BookStatus.DownloadingFiles.ordinal()) {
                            currentBookStatus = book.getStatus();
                            book.setStatus(BookStatus.NeedToUpdate.ordinal());
                        }
                    }

                    if (Util.isObjectNotNull(book)) {
                        new PlayClick(this, book, password, this, mSavePassword, playOption).execute();
                        longClickJustHappened = false;
                    }
                }
            } else {
                dismissLoadingDialog();
            }
        } else {
            dismissLoadingDialog();
        }
    }

    @Override
    public void showPlayOptions(final ArrayList<String> optionNames, final Intent intent, final Book lastBook) {
        // The dialog is built on the UI thread; if an options dialog is already showing, nothing
        // new is created, but the new intent still replaces playBookIntent.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                playBookIntent = intent;
                if (!Util.isObjectNotNull(playOptionsDialog) || !playOptionsDialog.getDialog().isShowing()) {
                    playOptionsDialog = new PlayOptionsDialog(FriendBooksActivity.this);
                    // Removes the share-teaser entry from the given list itself before the dialog
                    // is built, so that option never appears on this screen.
                    Iterator itPlayOptionNames = optionNames.iterator();
                    while (itPlayOptionNames.hasNext()) {
                        if (itPlayOptionNames.next().toString().equals(getString(R.string.share_teaser))) {
                            itPlayOptionNames.remove();
                        }
                    }
                    playOptionsDialog.createDialog(lastBook, optionNames, FriendBooksActivity.this, false, FriendBooksActivity.this, mImageFetcher);
                    playOptionsDialog.getDialog().show();
                }
            }
        });

    }

    /**
     * The option ordinal decides the media list, with duplicates removed for the video-only and
     * photo-only choices; any other ordinal leaves the list empty. The list is handed over through
     * PlayerActivity's static DataHolder instead of the intent.
     */
    @Override
    public void goToPlayer(Intent intent, int selectedOption, String bookId) {
        PlayerActivity.isListingMedias = true;
        List<Media> medias = new ArrayList<>();
        if (selectedOption == PlayOptions.COMPLETE_PLAY.ordinal()) {
            medias = Media.getMediasFromBook(bookId);
        } else if (selectedOption == PlayOptions.ONLY_VIDEOS.ordinal()) {
            medias = Media.getVideoMediasToPlay(bookId);
            medias = Util.removeMediaDuplicates(medias);
        } else if (selectedOption == PlayOptions.ONLY_PHOTOS.ordinal()) {
            medias = Media.getImageMediasToPlay(bookId);
            medias = Util.removeMediaDuplicates(medias);
        }
        PlayerActivity.DataHolder.setData(medias);
        intent.putExtra(PLAY_OPTION_EXTRA, selectedOption);
        // Resets the search layout, so the full list is shown when the player returns.
        setDefaultLayout();
        if (!mSavePassword) {
            privateBookPassword = null;
        }
        dismissLoadingDialog();
        startActivityForResult(intent, REQUEST_PLAY_BOOK);
    }

    @Override
    public void onPasswordNeeded(final long bookId, final String bookPassword) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bookIdNeedingPassword = bookId;
                if (!Util.isStringValid(bookPassword)) {
                    askForPassword();
                    isUsingSavedPassword = false;
                } else {
                    showLoadingDialog();
                    isUsingSavedPassword = true;
                    privateBookPassword = bookPassword;
                    mBookService.checkPassword(new CheckPasswordParameter(bookIdNeedingPassword, bookPassword), mCheckPasswordCallback);
                }
            }
        });

    }

    private void askForPassword() {
        // Builds a new dialog only when none exists or the last one has closed, so only one
        // password prompt shows at a time.
        if (!Util.isObjectNotNull(passwordPopUp) || !passwordPopUp.isShowing()) {
            dismissLoadingDialog();
            passwordPopUp = new SnapInputTextDialog(this, this);
            passwordPopUp.setTittle(getString(R.string.private_story));
            passwordPopUp.setCancelButtonTitle(getString(R.string.cancel));
            passwordPopUp.setOkButtonTitle(getString(R.string.private_story_button_ok));
            passwordPopUp.setMessage(getString(R.string.private_story_message));
            passwordPopUp.show();
        }
    }

    @Override
    public void updateBook(final long bookId, final String bookPassword, final boolean isStartingToDownload) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Util.isObjectNotNull(ivPlay) && (ivPlay.getTag(R.string.tag_position) != null && ivPlay.getTag(R.string.tag_group_position) != null)) {
                    currentPositionClicked = Integer.parseInt(ivPlay.getTag(R.string.tag_position).toString());
                    currentGroupOpen = Integer.parseInt(ivPlay.getTag(R.string.tag_group_position).toString());
                }

                Book book = Book.getBook(String.valueOf(bookId));

                if (isStartingToDownload) {
                    // Recording the id here makes onBookDetailSavedListener hold back playback
                    // until the download reaches a playable status.
                    booksIdsToDownload.add(bookId);
                }
                User me = User.getInstance();
                // The stored book's last-update timestamp, or an empty string when none is stored,
                // lets the server tell whether the book changed; the reply goes to
                // mBookDetailResponse.
                mBookService.detail(new BookDetailParameter(me.getFacebookToken(), bookId, bookPassword, Util.isObjectNotNull(book) ? book.getLastBookUpdateTimeStamp() : "", me.getUserIdString(), me.getToken(), me.getImei()), mBookDetailResponse);

            }
        });

    }

    @Override
    public void startDownloading(int status, final long bookId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                //Gets the book to be downloaded
                List<Book> lBooks = Book.find(Book.class, "book_id = " + bookId);
                if (lBooks != null && lBooks.size() > 0) {
                    Book book = lBooks.get(0);
                    if (Util.isObjectNotNull(book)) {
                        setNewBookStatus(book, true);

                    }
                }
                startDownloadService(FriendBooksActivity.this);
                dismissLoadingDialog();
            }
        });
    }

    @Override
    public void notifyUserAboutBookBeingProcessed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showRequestErrorDialog(getString(R.string.google_photos_book_error));
            }
        });
    }

    @Override
    public void OnPlayOptionClick(String optionName, Long bookId) {
        showLoadingDialog();
        Book book = Book.getBook(String.valueOf(bookId));
        if (Util.isObjectNotNull(book) && !Util.isBookDownloadingAndBlocked(book.getStatus())) {
            int selectedOption = Util.getPlayOption(optionName);
            //Complete play needs to update the book
            if (selectedOption == PlayOptions.COMPLETE_PLAY.ordinal()) {
                mPlayOption = PlayClick.DIRECT_PLAY;
                playBook(bookId, PlayClick.DIRECT_PLAY, privateBookPassword, false);
            } else {
                playBookIntent.putExtra(PLAY_OPTION_EXTRA, selectedOption);
                playBookIntent.putExtra("is_my_book", false);
                startActivityForResult(playBookIntent, REQUEST_PLAY_BOOK);
            }
        } else {
            dismissLoadingDialog();
        }
    }

    @Override
    public void OnShareBookClick(String bookId) {
        showLoadingDialog();
        if (Util.isObjectNotNull(playOptionsDialog)) {
            playOptionsDialog.getDialog().dismiss();
        }

        shareBook = Book.getBookById(bookId);
        Uri storyExistingUri = null;
        if (Util.isStringValid(shareBook.getShareBookImageLocalPath())) {
            try {
                storyExistingUri = Uri.parse(shareBook.getShareBookImageLocalPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!Util.shouldCreateShareImageForBook(shareBook) && Util.isObjectNotNull(storyExistingUri)) {
            onViewScreenShotCreated(storyExistingUri, Util.getString(shareBook.getWebPlayURL()));
        } else {
            // inflate the share layout
            LayoutInflater inflater = LayoutInflater.from(this);
            view = inflater.inflate(R.layout.share_book_view, null);
            ivBookCover = (ImageView) view.findViewById(R.id.ivBookCover);
            stvBookName = (SnapTextView) view.findViewById(R.id.stvBookName);
            stvBookAuthor = (SnapTextView) view.findViewById(R.id.stvBookAuthor);
            stvBookName.setText(shareBook.getName());
            // The author falls back to the signed-in user's name when the book has no owner name.
            String bookAuthor = Util.isStringValid(shareBook.getOwnerName()) ? Util.getString(shareBook.getOwnerName()) : User.getInstance().getName();
            stvBookAuthor.setText(getString(R.string.by, bookAuthor));

            //get cover from book
            String id = String.valueOf(shareBook.getBookId());
            List<BookCover> lBookCovers = BookCover.find(BookCover.class, "book_id = " + id);
            BookCover cover = null;
            if (lBookCovers.size() > 0) {
                cover = lBookCovers.get(0);
            }
            // A local cover file is preferred. Without one, a signed URL is built from the book
            // photo when a photo link exists. If neither exists, no image loads and the loading
            // dialog is dismissed.
            if (cover == null || cover.getAndroidPath().equals("")) {
                if (Util.isStringValid(shareBook.getPhotoLink())) {
                    String coverUrl = Util.generateSignedUrl(FriendBooksActivity.this, shareBook.getPhoto());
                    if (Util.isStringValid(coverUrl)) {
                        Util.loadImageToImageView(this, coverUrl, ivBookCover, this);
                    }
                } else {
                    dismissLoadingDialog();
                }
            } else {
                Util.loadImageToImageView(this, "file://" + cover.getAndroidPath(), ivBookCover, this);
            }
        }
    }


    @Override
    public void OnLikesClick(Book book) {
        if (book.getLikes() > 0) {
            if (Util.isObjectNotNull(playOptionsDialog)) {
                playOptionsDialog.getDialog().dismiss();
            }
            Intent intent = new Intent(FriendBooksActivity.this, LikesActivity.class);
            intent.putExtra("book_id", String.valueOf(book.getBookId()));
            intent.putExtra("usersType", "usersTypeLikes");
            startActivity(intent);
        } else {

            showInfoMessage(getString(R.string.no_likes));
        }

    }

    @Override
    public void OnCommentsClick(Book book) {
        // Comments open for any count, closing the options dialog first if one was created.
        if (Util.isObjectNotNull(playOptionsDialog)) {
            playOptionsDialog.getDialog().dismiss();
        }

        Intent intent = new Intent(FriendBooksActivity.this, BookCommentsActivity.class);
        intent.putExtra("book_id", String.valueOf(book.getBookId()));
        startActivity(intent);
    }

    @Override
    public void OnViewsClick(Book book) {
        if (book.getViews() > 0) {
            if (Util.isObjectNotNull(playOptionsDialog)) {
                playOptionsDialog.getDialog().dismiss();
            }
            Intent intent = new Intent(FriendBooksActivity.this, LikesActivity.class);
            intent.putExtra("book_id", String.valueOf(book.getBookId()));
            intent.putExtra("usersType", "usersTypeViews");
            startActivity(intent);
        } else {
            showInfoMessage(getString(R.string.no_views));
        }
    }

    /**
     * Edit, watch-now and top-book clicks have no effect on this screen.
     */
    @Override
    public void OnEditBookClick(String bookId) {
    }

    @Override
    public void OnWatchNowClick(String bookId) {
    }

    @Override
    public void onTopBookClick(Book book) {
    }

    @Override
    public void onTopBookLongClick(Book book) {
    }

    /**
     * Closing the options dialog ends the loading state started by the click.
     */
    @Override
    public void OnCancel() {
        dismissLoadingDialog();
    }


    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        Log.d("DownloadFilesService", "Receiving from service code" + resultCode);
        switch (resultCode) {
            case 1:
                MyBooksFragment.isMyBooksOutOfDate = true;
                //The status of the activity book is updated
                String bookId = resultData.getString("book_id_extra");
                if (Util.isStringValidNumber(bookId)) {
                    Book book = Book.getBook(bookId);
                    if (Util.isObjectNotNull(book)) {
                        Log.d("DownloadFilesService", "Book " + book.getBookId() + " download completed received");
                        setNewBookStatus(book, true);
                        if (book.getStatus() == BookStatus.ReadyToPlayDownloadingAndUploading.ordinal() || book.getStatus() == BookStatus.ReadyToPlayDownloading.ordinal() || book.getStatus() == BookStatus.Synchronized.ordinal() || book.getStatus() == BookStatus.UploadingFiles.ordinal()) {
                            booksIdsToDownload.remove(book.getBookId());
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Saves the book, then walks the visible rows from last to first. Example: with rows 10 to 14
     * visible, i runs from 4 to 0, child i maps to flat position 10 + i, and only child rows
     * tagged with a BookItem and this book's id get their upload bar, download bar and dark cover
     * updated.
     */
    public void setBookProgress(Book book) {
        Book.saveBook(book);
        final int firstListItemPosition = elvBooks.getFirstVisiblePosition();
        final int lastListItemPosition = elvBooks.getLastVisiblePosition();
        for (int i = lastListItemPosition - firstListItemPosition; i >= 0; --i) {
            final View itemView = elvBooks.getChildAt(i);
            if (itemView == null) {
                continue;
            }

            long pos = elvBooks.getExpandableListPosition(i + firstListItemPosition);
            long type = ExpandableListView.getPackedPositionType(pos);

            if (type == ExpandableListView.PACKED_POSITION_TYPE_NULL) {
                continue;
            } else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD && itemView.getTag() instanceof BookItem) {
                BookItem itemViewBook = null;
                if (itemView.getTag() instanceof BookItem) {
                    itemViewBook = (BookItem) itemView.getTag();
                }
                if (Integer.parseInt(itemView.getTag(R.string.tag_bookId).toString()) == book.getBookId().intValue()) {
                    if (Util.isObjectNotNull(itemViewBook)) {
                        if (Util.isObjectNotNull(itemViewBook.progressBarBook)) {
                            // The upload bar uses INVISIBLE and so keeps its space, while the
                            // download bar and the dark cover use GONE.
                            itemViewBook.progressBarBook.setVisibility(Util.showUploadProgress(book.getStatus()) ? View.VISIBLE : View.INVISIBLE);
                        }
                        if (Util.isObjectNotNull(itemViewBook.progressBarDownloadBook)) {
                            itemViewBook.progressBarDownloadBook.setVisibility(Util.showDownloadProgress(book.getStatus()) ? View.VISIBLE : View.GONE);
                        }
                        if (Util.isObjectNotNull(itemViewBook.darkCover)) {
                            itemViewBook.darkCover.setVisibility(Util.showDarkCover(book.getStatus()) ? View.VISIBLE : View.GONE);
                        }
                    }
                }
            }
        }

        // When search results are showing, they are queried again so their rows show the new
        // status.
        if (Util.isObjectNotNull(lvBooks) && lvBooks.getVisibility() == View.VISIBLE) {
            setResultList();
        }
    }

    /**
     * Posted to the UI thread; it hides the top bar and the header and turns off swipe refresh, so
     * the search area takes their place.
     */
    void setSearchLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDividers(false);
                swipeLayoutMyFriendBooks.setEnabled(false);
                horizontalBarTop.setVisibility(View.GONE);
                userHeaderView.setVisibility(View.GONE);
                snapSearchBar.enableBackButton(true);
            }
        });
    }

    private void showCompleteList() {
        elvBooks.setVisibility(View.VISIBLE);
        lvBooks.setVisibility(View.GONE);
    }

    private void showDividers(boolean show) {
        dividerBottom.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Posted to the UI thread; it clears the search text and focus, hides the keyboard and the
     * search bar, and shows the top bar, header, divider and full list again.
     */
    void setDefaultLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDividers(true);
                swipeLayoutMyFriendBooks.setEnabled(true);
                snapSearchBar.getTextField().setText("");
                snapSearchBar.getTextField().clearFocus();
                hideKeyboard();
                horizontalBarTop.setVisibility(View.VISIBLE);
                userHeaderView.setVisibility(View.VISIBLE);
                elvBooks.setVisibility(View.VISIBLE);
                lvBooks.setVisibility(View.GONE);
                snapSearchBar.enableBackButton(false);
                hideSearchBar();
            }
        });

    }

    private void hideSearchBar() {
        snapSearchBar.enableBackButton(false);
        snapSearchBar.setVisibility(View.GONE);
    }

    private void setNothingFoundList() {
        // Both lists are made INVISIBLE rather than GONE, so they keep their layout space while
        // nothing is shown.
        elvBooks.setVisibility(View.INVISIBLE);
        lvBooks.setVisibility(View.INVISIBLE);
    }

    private ArrayList<Book> getBooks(String query) {
        // Searches only this user's stored books whose names contain the query.
        return Book.getBooksNameContains(query, userId);
    }

    private void setBooksFoundList(ArrayList<Book> books) {
        lvBooks.setVisibility(View.VISIBLE);
        elvBooks.setVisibility(View.GONE);
        // A new adapter is built for each result set, so positions in lvBooks always match
        // queryBooks.
        mBooksAdapter = new BooksAdapter(FriendBooksActivity.this, books, this, false, false, mImageFetcher);
        lvBooks.setAdapter(mBooksAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A play that returns RESULT_OK adds one to the header's view count, and a non-numeric
        // count becomes "1". Example: "41" becomes "42".
        if (resultCode == RESULT_OK && (requestCode == REQUEST_PLAY_BOOK)) {
            String views = userHeaderView.getUserViews();
            if (Util.isStringValidNumber(views)) {
                long numberViews = Long.parseLong(views);
                numberViews++;
                userHeaderView.setUserViews(String.valueOf(numberViews));
            } else {
                userHeaderView.setUserViews("1");
            }
        }
        // Any return from the player, even a cancelled one, registers the receiver again and
        // reloads the list.
        if (requestCode == REQUEST_PLAY_BOOK) {
            Log.d("Receiver", "reinitialized");
            setReceiver(this);
            loadBooks();
        }
    }

    private void setNewBookStatus(Book book, boolean updateProgress) {
        if (book != null) {
            //The book status in the adapter lists is updated (for icon visualization)
            if (((BooksCategoriesAdapter) elvBooks.getExpandableListAdapter()) != null) {
                ((BooksCategoriesAdapter) elvBooks.getExpandableListAdapter()).setBookProgressUpdate(book, false, updateProgress);
            }
            setBookProgress(book);
        }
    }

    @Override
    public void onBookDetailSavedListener(Book book, String path, ArrayList<Media> medias) {
        startAllServices(this);
        if (Util.isObjectNotNull(book)) {
            setNewBookStatus(book, true);
            if (book.getStatus() == BookStatus.Synchronized.ordinal()) {
                Iterator<Long> itBooksIdsToDownload = booksIdsToDownload.iterator();
                while (itBooksIdsToDownload.hasNext()) {
                    if (itBooksIdsToDownload.next().equals(book.getBookId())) {
                        itBooksIdsToDownload.remove();
                    }
                }
            }
        }

        if (book.getStatus() != BookStatus.DownloadingFiles.ordinal() && (!booksIdsToDownload.contains(book.getBookId()) || book.getStatus() == BookStatus.ReadyToPlayDownloading.ordinal() || book.getStatus() == BookStatus.Updated.ordinal() || book.getStatus() == BookStatus.Synchronized.ordinal())) {
            playBook(book.getBookId(), mPlayOption, privateBookPassword, true);
        } else {
            dismissLoadingDialog();

        }
    }

    private void setResultList() {
        // Results come from local storage and the search bar's current text, not from the search
        // callback's arguments.
        queryBooks = getBooks(snapSearchBar.getSearchText());
        if (Util.isListFilled(queryBooks)) {
            setBooksFoundList(queryBooks);
        } else {
            setNothingFoundList();
        }
    }

    @Override
    public void onSearchListener(int size) {
        setSearchLayout();
        setResultList();
    }

    @Override
    public void onEmptySearchListener() {
        setSearchLayout();
        showCompleteList();
        showDividers(true);
    }

    @Override
    public void onNothingFoundListener() {
        setSearchLayout();
        setNothingFoundList();
    }

    @Override
    public void onSearchCleanedListener() {
    }

    @Override
    public void onBackPressedListener() {
        setDefaultLayout();
        showCompleteList();
    }

    @Override
    public void onFocusChangeListener(boolean hasFocus) {
        if (hasFocus) {
            setSearchLayout();
        } else {
            setDefaultLayout();
            showCompleteList();
        }
    }


    @Override
    public void onButtonClick(int whichButton, String password, boolean savePassword) {
        if (whichButton == 2) {
            showLoadingDialog();
            privateBookPassword = password;
            mSavePassword = savePassword;
            isUsingSavedPassword = false;
            mBookService.checkPassword(new CheckPasswordParameter(bookIdNeedingPassword, password), mCheckPasswordCallback);
        } else {
            dismissLoadingDialog();
        }
    }

    @Override
    public void onBookChecked(View view, long bookId, boolean isChecked) {
    }

    @Override
    public void onImageLoadedSuccess() {
        // The capture runs 1000 ms after the load callback, on a Handler bound to the calling
        // thread's looper; view is set to null after the capture, so a later callback renders
        // nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                if (Util.isObjectNotNull(view)) {
                    bitmap = Util.getBitmapFromView(view);
                    view = null;
                }
                if (Util.isObjectNotNull(bitmap)) {
                    // Once the bitmap is saved, its path and the cover, author and name used are
                    // stored on the book, so OnShareBookClick can reuse the saved path later.
                    Uri path = BitmapHelper.saveBitmapFromView(FriendBooksActivity.this, bitmap);
                    if (Util.isObjectNotNull(path)) {
                        shareBook.setShareBookCoverUrl(shareBook.getPhoto());
                        shareBook.setShareBookImageAuthor(shareBook.getOwnerName());
                        shareBook.setShareBookImageName(shareBook.getName());
                        shareBook.setShareBookImageLocalPath(path.toString());
                        Book.saveBook(shareBook);
                        onViewScreenShotCreated(path, shareBook.getWebPlayURL());
                    }
                }
            }
        }, 1000);
    }

    @Override
    public void onViewScreenShotCreated(Uri uri, String playBookWebWow) {
        dismissLoadingDialog();
        Intent shareIntent = Util.getShareIntent(FriendBooksActivity.this, uri, playBookWebWow);
        if (Util.isObjectNotNull(shareIntent)) {
            startActivity(shareIntent);
        }
    }

    @Override
    public void onImageLoadedFailure() {
        dismissLoadingDialog();
    }

    @Override
    public void onFavoriteClick(View view) {
        showLoadingDialog();
        CheckBox cbTopFilm = (CheckBox) view;
        favoritedBookId = cbTopFilm.getTag().toString();
        User me = User.getInstance();
        if (cbTopFilm.isChecked()) {
            favoriteBook = true;
            mBookService.addTopFilm(new AddRemoveTopFilmParameter(me.getFacebookToken(), favoritedBookId, me.getUserIdString(), me.getToken(), me.getImei()), mAddRemoveTopFilmCallback);
        } else {
            favoriteBook = false;
            mBookService.removeTopFilm(new AddRemoveTopFilmParameter(User.getInstance().getFacebookToken(), favoritedBookId, me.getUserIdString(), me.getToken(), me.getImei()), mAddRemoveTopFilmCallback);
        }
    }

    @Override
    public void onShareClick(View view) {
    }


}
