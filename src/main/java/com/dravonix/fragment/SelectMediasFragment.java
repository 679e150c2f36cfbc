/*
 * Shows a sectioned three-column grid of photos and videos taken from device storage, a local
 * album, a Google Photos album or a search suggestion, lets the user select items, and passes the
 * selection to the next screen. Each loader (GetMedias, GetMediasFromBuckets, or an AsyncTask
 * around GDController) ends in onBucketFilesGotten, which replaces items, builds a MediasAdapter
 * wrapped in a SectionedGridRecyclerViewAdapter cut into 30-item sections, and adds a load-more
 * listener that pages Google Photos albums. The click, range and select-all handlers must update
 * selectedItems, imagesSelectedCounter and allSelected together with the bar images and the title.
 * The intent action decides whether the next button returns a cover, returns extra media through
 * DataHolder, or opens a book screen. The justPaused and justOpenedAlbums flags decide whether
 * resuming reloads the grid.
 */
package com.dravonix.fragment;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dravonix.R;
import com.dravonix.activity.AlbumsActivity;
import com.dravonix.activity.CreateBookActivity;
import com.dravonix.activity.MainActivity;
import com.dravonix.activity.SelectBookActivity;
import com.dravonix.adapter.AutoCompleteSuggestionAdapter;
import com.dravonix.adapter.MediasAdapter;
import com.dravonix.adapter.SectionedGridRecyclerViewAdapter;
import com.dravonix.assyncClasses.GetMedias;
import com.dravonix.assyncClasses.GetMediasFromBuckets;
import com.dravonix.dialog.ImagePreviewDialog;
import com.dravonix.enums.ActivityState;
import com.dravonix.enums.BookSuggestionCategory;
import com.dravonix.googlephotos.GDController;
import com.dravonix.interfaces.OnMediaClickListener;
import com.dravonix.interfaces.OnReleaseScreenListener;
import com.dravonix.interfaces.OnSearchListener;
import com.dravonix.interfaces.OnSelectFollowingItems;
import com.dravonix.listener.OnBucketFilesGotten;
import com.dravonix.listener.OnLoadMoreListener;
import com.dravonix.listener.OnMediasListedListener;
import com.dravonix.model.Book;
import com.dravonix.model.BookCover;
import com.dravonix.model.BucketFile;
import com.dravonix.model.LocalMedia;
import com.dravonix.model.Media;
import com.dravonix.model.Suggestion;
import com.dravonix.util.ImageCache;
import com.dravonix.util.ImageFetcher;
import com.dravonix.util.SuggestionUtils;
import com.dravonix.util.Util;
import com.dravonix.view.SnapGridLayoutManager;
import com.dravonix.view.SnapHorizontalBar;
import com.dravonix.view.SnapSearchBar;
import com.dravonix.view.TouchableLinearLayout;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import pl.ixdavia.fogger.ui.dialog.DialogWithBlurredBackgroundLauncher;

/**
 * Implements several listener interfaces so that the adapters, the search bar, the touch layout
 * and the loader tasks all call back into this one object, which holds the shared selection state.
 */
public class SelectMediasFragment extends SnapFragment implements OnReleaseScreenListener, OnMediaClickListener, OnSelectFollowingItems, OnMediasListedListener, OnSearchListener, OnBucketFilesGotten {
    public static final String IMAGE_CACHE_DIR = "images";
    /**
     * Static, so the current Google Photos page is shared by every instance and survives
     * recreation of the fragment. Each new album, search or resume resets it to 1, and load-more
     * and fetchAndShowImages move it forward, never past numOfPages.
     */
    public static int currentPage = 1;
    /**
     * Request code for SelectBookActivity or CreateBookActivity. A successful result is routed to
     * onBookCreated.
     */
    public static int REQUEST_CREATE_BOOK = 101;
    public static String BOOK_NAME = "book_name";
    public static String BOOK_DATE = "book_date";
    /**
     * Request code for AlbumsActivity. Its result carries the album name, an optional Google
     * Photos url and a page count.
     */
    public static int REQUEST_SELECT_ALBUM = 108;
    public static int RESULT_CLOSE_SCREEN = 107;
    /**
     * Compared with the launching intent's action to choose what the bottom-right button does:
     * return a cover, return extra media, or start a book.
     */
    public static final String ACTION_GET_BOOK_COVER = "book_cover";
    public final static String ACTION_GET_MEDIAS = "medias";
    public final static String ACTION_GET_EXTRA_MEDIAS = "extra_medias";
    public final static int INTENT_GET_EXTRA_MEDIAS = 106;
    public static String SELECTED_BOOK_COVER = "selected_book_cover";
    public static final String SUGGESTIONS_FROM_SELECT_MEDIAS = "from_select_medias";
    public static String SELECTED_MEDIA = "selected_midia";
    private static final String TAG = "SelectMediasFragment";
    SnapSearchBar snapSearchBar;
    ProgressBar progressLoadMore;
    MediasAdapter mAdapter;
    RecyclerView mRecyclerView;
    SnapGridLayoutManager gridLayoutManager;
    /**
     * Contiguous index ranges of 30 items each, built by getSections. Load-more appends to this
     * list, so it must stay in step with items.
     */
    List<SectionedGridRecyclerViewAdapter.Section> sections = new ArrayList<>();
    SectionedGridRecyclerViewAdapter mSectionedAdapter;
    /**
     * Backing list of the current MediasAdapter. While a Google Photos page is loading, it holds a
     * trailing null entry that the load-more code adds and later removes.
     */
    ArrayList<Media> items = new ArrayList<>();
    /**
     * Media the user has picked. The handlers keep its size equal to imagesSelectedCounter, except
     * in the cover branch of onMediaClick, where both are capped at one.
     */
    ArrayList<Media> selectedItems = new ArrayList<>();
    /**
     * Only used by fetchAndShowImages, which creates it empty when it is null.
     */
    ArrayList<Media> medias;
    TouchableLinearLayout llMainLayout;
    SnapHorizontalBar horizontalTopBar, horizontalBottomBar;
    /**
     * Number shown in the top bar title: zero shows the plain select text, one uses the singular
     * string and anything larger uses the plural string.
     */
    int imagesSelectedCounter = 0;
    boolean allSelected = false;
    ImagePreviewDialog mDialog;
    /**
     * Set while a long-press preview is showing, so that lifting the finger dismisses it in
     * onReleaseScreenListener.
     */
    boolean isDialogOpen = false;
    /**
     * Set by a long press so the click event that follows the same touch is swallowed instead of
     * toggling selection.
     */
    boolean longClickJustHappened = false;
    String action = "";
    /**
     * Search parameters for suggestions and albums. An empty string means unset, which is how
     * isSuggestedMedias and the lookup branches test them.
     */
    String day = "";
    String month = "";
    String year = "";
    String album = "";
    /**
     * A non-empty value means the current album comes from Google Photos, which enables paging and
     * changes how onResume reloads.
     */
    String gpUrl = "";
    /**
     * Page count reported for the Google Photos album. A value of 1 means the first page is also
     * the last.
     */
    int numOfPages = 0;
    String city = "";
    String country = "";
    /**
     * Grid position of the single selected item in cover mode, or -1 when nothing is selected, so
     * the previous choice can be cleared.
     */
    int lastPositionSelected = -1;
    private int lastVisibleItem, totalItemCount;
    private boolean isLoading;
    private int visibleThreshold = 5;
    /**
     * Suggestion matching the current book name. It is marked used when a book is created from it
     * and cleared on a cancelled result or a cleared search.
     */
    Suggestion currentSuggestion;
    private ImageFetcher mImageFetcher;
    private int mImageThumbSize;
    private int mImageThumbSpacing;

    String mBookName, mBookDate;
    ArrayList<Suggestion> mSuggestions = new ArrayList<>();
    /**
     * Ordinal of BookSuggestionCategory that picks which name, date and media query apply.
     */
    int suggestionCategory;
    AutoCompleteSuggestionAdapter mActvAdapter;
    /**
     * When true, setSections does not auto-select everything, even for a suggestion that asks for
     * it. It is set by a cleared search and reset by selectSuggestedMedias.
     */
    boolean filterAlreadyCleaned = false;
    /**
     * Allows one full reload per listing: clearing the search or pressing back reloads only while
     * this is true, and only onMediasListed sets it back to true.
     */
    boolean shouldReloadMedias = true;
    /**
     * When a suggestion or album filter is active, this makes setSections select every loaded item
     * and sends the book name to the next screen.
     */
    boolean shouldSelectAll = false;
    boolean searchSet = false;
    /**
     * Set by onPause, unless this fragment itself opened another screen, so that onResume reloads
     * the grid and populateViews skips its own refresh.
     */
    private boolean justPaused = false;
    /**
     * Set before starting a child activity, so the pause it causes does not count as justPaused
     * and the grid is not reloaded on return.
     */
    private boolean justOpenedAlbums = false;
    private GDController gdController;
    private int lastItem = 0;
    /**
     * True once no more Google Photos pages should be fetched. The load-more listener then only
     * clears its flags.
     */
    private boolean endOfResultsDisplay = false;
    /**
     * Together with firstGPAlbumOpened, makes the first load-more after a load a no-op, so the
     * initial layout does not fetch the next page at once.
     */
    private boolean firstAlbumLoad = true;
    private boolean firstGPAlbumOpened = true;
    /**
     * Follows menu visibility, so loading dialogs are only shown while this fragment is the
     * visible one.
     */
    private boolean shouldShowLoading = false;
    private String googleAccountName;
    /**
     * OAuth token obtained in fetchAuthToken. It is also passed to the preview dialog to load
     * full-size remote images.
     */
    private String googleAuthToken;
    /**
     * Makes sure the storage permission is asked for at most once per fragment instance.
     */
    private boolean permissionRequested = false;
    private static final int REQUEST_WRITE_PERMISSION = 1;
    /**
     * Created on the main thread in setGlobalVariables and used to delay Google Photos page
     * fetches.
     */
    protected Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes this screen's layout to the SnapFragment overload, which inflates it.
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.activity_select_media);
    }

    @Override
    public void setGlobalVariables() {
        // The Handler is tied to the thread that calls this method, so the postDelayed runnables
        // in load-more run on that thread.
        handler = new Handler();
        gdController = GDController.getInstance();

        if (Util.isObjectNotNull(mActivity.getIntent().getAction())) {
            action = mActivity.getIntent().getAction();
        }
        // Must run before any adapter is built, because it creates the mImageFetcher that the
        // media and suggestion adapters receive.
        setCachingOptions();

        if (Util.isObjectNotNull(mActivity.getIntent())) {
            final Intent intent = mActivity.getIntent();
            if (Util.isObjectNotNull(intent.getAction())) {
                action = intent.getAction();
            }
        }
    }

    @Override
    public void registerCallbacks() {
    }

    @Override
    public void registerIds(View view) {
        progressLoadMore = (ProgressBar) view.findViewById(com.dravonix.R.id.progress);
        horizontalTopBar = (SnapHorizontalBar) view.findViewById(R.id.horizontalBarTopSelectMediaActivity);
        horizontalBottomBar = (SnapHorizontalBar) view.findViewById(R.id.horizontalBarBottomSelectMediaActivity);
        // The select-all button stays hidden until a filtered set is shown. Suggestion loading and
        // album results make it visible again.
        horizontalBottomBar.hideLeftButtonImage(true);
        llMainLayout = (TouchableLinearLayout) view.findViewById(R.id.llMainLayoutSelectMedia);
        snapSearchBar = (SnapSearchBar) view.findViewById(R.id.searchBarSelectMediaFragment);
        snapSearchBar.enableBackButton(false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rvMedias);
        // This layout manager comes from the XML. onBucketFilesGotten replaces it with a new
        // three-column one on every load.
        gridLayoutManager = (SnapGridLayoutManager) mRecyclerView.getLayoutManager();
    }

    @Override
    public void setListeners() {
        //Search field set
        snapSearchBar.setSearchListener(this, false);
        // Picking a dropdown suggestion clears the typed text first. setBookNameAndDate then
        // writes the suggestion's book name back into the field before loading its media.
        snapSearchBar.getTextField().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Suggestion suggestion = mActvAdapter.getItem(position);

                snapSearchBar.getTextField().setText("");
                if (Util.isObjectNotNull(suggestion)) {
                    setSearchParameters(suggestion);
                    selectSuggestedMedias();
                }
            }
        });
        //Select all
        horizontalBottomBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the loading dialog only when the fragment is visible. selectAllMedia
                // dismisses it once the toggle is done.
                displayLoadingProgress();
                selectAllMedia();
            }
        });

        //Open albums in top left
        horizontalTopBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the coming pause as self-caused. The album result then triggers its own
                // load in onActivityResult.
                justOpenedAlbums = true;
                startActivityForResult(new Intent(mActivity, AlbumsActivity.class), REQUEST_SELECT_ALBUM);
            }
        });
        //Go to my books
        horizontalTopBar.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) mActivity).goToTab(1);
            }
        });
        //View Next Screen
        horizontalBottomBar.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // At least one item must be selected. Otherwise an info message is shown and
                // nothing else happens.
                if (selectedItems.size() > 0) {
                    MyBooksFragment.state = ActivityState.WAITING.ordinal();
                    if (ACTION_GET_BOOK_COVER.equals(action)) { // replace book cover
                        final Intent intent = new Intent();
                        // Cover mode keeps at most one selection (see onMediaClick), so the first
                        // selected item becomes the cover and the activity finishes with
                        // RESULT_OK.
                        Media media = selectedItems.get(0);
                        BookCover cover = new BookCover(media.getAndroidPath(), media.getFileName(), media.getFileName(), media.getFileId(), media.getOrientation(), media.getWidth(), media.getHeight(), media.isFromGooglePhotos(), media.getGooglePhotosHigh(), media.getGooglePhotosLow(), media.getMediaThumbLink());
                        intent.putExtra(SELECTED_BOOK_COVER, cover);
                        mActivity.setResult(Activity.RESULT_OK, intent);
                        mActivity.finish();
                    } else if (ACTION_GET_EXTRA_MEDIAS.equals(action)) { // get extra medias
                        final Intent intent = new Intent();
                        // The list is handed over through the DataHolder singleton rather than as
                        // an intent extra. The receiver takes it once with getData.
                        DataHolder.setData(selectedItems);
                        mActivity.setResult(Activity.RESULT_OK, intent);
                        mActivity.finish();
                    } else { // create new book
                        Intent intent;
                        // Existing books lead to a screen for choosing one; with no books the user
                        // goes straight to creating one.
                        if (Util.isListFilled(Book.getMyBooks())) {
                            intent = new Intent(mActivity, SelectBookActivity.class);
                        } else {
                            intent = new Intent(mActivity, CreateBookActivity.class);
                        }
                        DataHolder.setData(selectedItems);

                        // The suggested name is sent only for a filtered set that was
                        // auto-selected. The date is always sent, even when it is empty or null.
                        if (isSuggestedMedias() && shouldSelectAll) {
                            intent.putExtra(BOOK_NAME, mBookName);
                        }
                        intent.putExtra(BOOK_DATE, mBookDate);
                        // Prevents the pause for the book screen from triggering a reload when the
                        // user returns.
                        justOpenedAlbums = true;
                        startActivityForResult(intent, REQUEST_CREATE_BOOK);
                    }
                } else {
                    mActivity.showInfoMessage(getString(R.string.no_item_selected));
                }

            }
        });

        //Dismiss the preview when the screen is released
        llMainLayout.setOnRealeseListener(this);
    }

    /**
     * All loading dialogs go through this gate, so hidden tabs never show one.
     */
    private void displayLoadingProgress() {
        if (shouldShowLoading) {
            showLoadingDialog();
        }
    }

    @Override
    public void populateViews() {
        // Suggestions are rebuilt from local media on every call. The media list is reloaded here
        // unless the fragment is coming back from a pause, which onResume handles.
        filterSuggestions();
        setSearch();
        if (!justPaused) {
            refreshList();
        }
    }

    private void setSearch() {
        // Installs the suggestion adapter only when there are suggestions, the activity is not
        // finishing and searchSet is false.
        if (Util.isListFilled(mSuggestions) && !mActivity.isFinishing() && !searchSet) {
            setAutoCompleteAdapter(mSuggestions);
            if (MainActivity.isRunning) {
                snapSearchBar.getTextField().showDropDown();
                snapSearchBar.getTextField().dismissDropDown();
            }
        }
    }


    /**
     * Marks the current suggestion as used and saves it. It then resets the search, which reloads
     * all media once, and hands the result intent to MyBooksFragment on tab 1 before switching to
     * that tab.
     */
    void onBookCreated(Intent data) {
        if (Util.isObjectNotNull(currentSuggestion)) {
            currentSuggestion.setSuggestionAlreadyUsed(true);
            currentSuggestion.save();
        }
        onSearchCleanedListener();
        if (mActivity instanceof MainActivity) {
            final Fragment fragment = ((MainActivity) mActivity).getFragmentAtTab(1);
            if (Util.isObjectNotNull(fragment) && fragment instanceof MyBooksFragment) {
                ((MyBooksFragment) fragment).onNewBookCreated(data);
            }
        }
        ((MainActivity) mActivity).goToTab(1);
    }

    /**
     * Opens the system account picker limited to the "com.google" account type. The chosen account
     * returns under request code 1000.
     */
    private void chooseGoogleAccount() {
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);

        Log.d(TAG, "Starting activity for Choosing Account");
        startActivityForResult(intent, 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code clears currentSuggestion, so a cancelled book creation cannot
        // later mark it used.
        if (resultCode == Activity.RESULT_OK || resultCode == 115) {
            if (requestCode == REQUEST_CREATE_BOOK) {
                onBookCreated(data);
            } else if (requestCode == REQUEST_SELECT_ALBUM) {
                if (Util.isObjectNotNull(data)) {
                    album = data.getStringExtra("album");
                    gpUrl = data.getStringExtra("gd_url");
                    numOfPages = data.getIntExtra("gp_num_of_pages", 0);
                    // Example: a page count of 1 sets the end flag at once, while a page count of
                    // 3 leaves it false so load-more can fetch pages 2 and 3.
                    if (numOfPages == 1) {
                        endOfResultsDisplay = true;
                    } else {
                        endOfResultsDisplay = false;
                    }
                    displayLoadingProgress();
                    snapSearchBar.getTextField().setText(album);
                    horizontalBottomBar.hideLeftButtonImage(false);
                    // Paging restarts at page 1 and the grid stays invisible until
                    // onBucketFilesGotten shows the new content.
                    currentPage = 1;
                    firstAlbumLoad = true;
                    mRecyclerView.setVisibility(View.INVISIBLE);
                    // A non-empty Google Photos url pages through GDController. Otherwise the
                    // album is looked up as a local media bucket.
                    if (Util.isStringValid(gpUrl)) {
                        openGPAlbum(currentPage, gpUrl);
                    } else {
                        openAlbum(album);
                    }
                }
            }
        } else {
            currentSuggestion = null;
        }
        // Google account flow: 1000 stores the chosen account and requests a token, 1001 shows the
        // account picker again on a non-OK result, 1002 checks Play Services again after its error
        // dialog fails, and 1003 retries the token after the user grants consent.
        switch (requestCode) {
            case 1000:
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    googleAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    fetchAuthToken();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.d(TAG, "Google account unspecified");
                }
                break;
            case 1001:
                if (resultCode != Activity.RESULT_OK) {
                    chooseGoogleAccount();
                }
                break;
            case 1002:
                if (resultCode != Activity.RESULT_OK) {
                    isGooglePlayServicesAvailable();
                }
                break;
            case 1003:
                if (resultCode == Activity.RESULT_OK) {
                    fetchAuthToken();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads one Google Photos page in the background. Page 1 replaces the grid, and later pages
     * are appended to a copy of the current items, because onBucketFilesGotten clears the field
     * before refilling it. Example: 40 shown items plus a 25-item page 2 give 65 items in the
     * rebuilt grid.
     */
    private void openGPAlbum(final int currentPage, final String gpUrl) {
        displayLoadingProgress();
        new AsyncTask<ArrayList<Media>, Void, ArrayList<Media>>() {
            @Override
            protected ArrayList<Media> doInBackground(ArrayList<Media>... arrayLists) {
                final ArrayList<Media> medias = gdController.getGooglePhotosAlbumMedias(currentPage, gpUrl);
                return medias;
            }

            @Override
            protected void onPostExecute(ArrayList<Media> arrayList) {
                super.onPostExecute(arrayList);
                final ArrayList<Media> items = new ArrayList<>();
                if (currentPage > 1) {
                    items.addAll(SelectMediasFragment.this.items);
                }
                items.addAll(arrayList);
                onBucketFilesGotten(items);
            }
        }.execute();
    }

    /**
     * A user-recoverable error shows the Play Services dialog on the UI thread with request code
     * 1002 and returns false. Otherwise the method returns true only for SUCCESS.
     */
    private boolean isGooglePlayServicesAvailable() {
        final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, mActivity, 1002);
                    dialog.show();
                }
            });
            return false;
        }
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * Fetches the Google data feed using the current tokens.
     */
    private void fetchAndShowImages() {
        // Page 1 resets the controller's image feed, the end flag and lastItem before anything is
        // fetched. When the device is offline, nothing else happens.
        displayLoadingProgress();
        if (currentPage == 1) {
            gdController.getImageFeed().clear();
            endOfResultsDisplay = false;
            lastItem = 0;
        }
        if (com.dravonix.googlephotos.Util.isDeviceOnline(mActivity.getApplicationContext())) {
            new AsyncTask<ArrayList<Media>, Void, ArrayList<Media>>() {
                @Override
                protected ArrayList<Media> doInBackground(ArrayList<Media>... arrayLists) {
                    if (!Util.isObjectNotNull(medias)) {
                        medias = new ArrayList<>();
                    }
                    // Page 1 always proceeds, and later pages proceed only when the controller
                    // reports more results. Non-empty media are added to the feed, while an empty
                    // list marks the end. Example: with numOfPages 3 and currentPage 1, the page
                    // moves to 2.
                    if (currentPage == 1 || (currentPage > 1 && gdController.isMoreAvailable())) {
                        if (medias.size() > 0) {
                            gdController.getImageFeed().addAll(medias);
                        } else {
                            endOfResultsDisplay = true;
                        }
                        if (currentPage < numOfPages) {
                            currentPage++;
                        }
                    } else {
                        endOfResultsDisplay = true;
                    }

                    return medias;
                }

                @Override
                protected void onPostExecute(ArrayList<Media> arrayList) {
                    // The grid is rebuilt only when the background step returns a non-empty list,
                    // so an empty fetch leaves the current grid in place.
                    if (Util.isListFilled(arrayList)) {
                        onBucketFilesGotten(arrayList);
                    }
                }
            }.execute();
        }
    }

    private void fetchAuthToken() {
        // Without an account name, the account picker opens instead, and its result re-enters this
        // method. The name is saved under "accountName" in the activity's private preferences with
        // a synchronous commit.
        if (googleAccountName != null) {
            SharedPreferences settings = mActivity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("accountName", googleAccountName);
            editor.commit();

            if (com.dravonix.googlephotos.Util.isDeviceOnline(mActivity.getApplicationContext())) {
                // GoogleAuthUtil.getToken blocks, so it runs on a background thread. On success,
                // the token goes to GDController and the search is started on the UI thread.
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] objects) {
                        try {
                            //Get auth token with picasaweb scope
                            Log.d(TAG, "Requesting token for account: " + googleAccountName);

                            googleAuthToken = GoogleAuthUtil.getToken(
                                    mActivity.getApplicationContext(), googleAccountName,
                                    "oauth2:profile email" + " https://picasaweb.google.com/data/");

                            Log.d(TAG, "Received Token");
                            //Set Google Data Controller Token
                            gdController.setAPIToken(googleAuthToken);

                            //Run search
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fireSearch();
                                }
                            });

                        } catch (IOException transientEx) {
                            // network or server error
                            Log.e(TAG, "Token request failed", transientEx);
                            // Network failures and unrecoverable auth failures both end with a
                            // toast. A recoverable failure instead launches the consent intent,
                            // and its OK result under 1003 retries this method.
                            showTokenError();
                        } catch (UserRecoverableAuthException e) {
                            // Recover (with e.getIntent())
                            startActivityForResult(e.getIntent(), 1003);
                        } catch (GoogleAuthException authEx) {
                            // Failure, do not try to recover
                            Log.e(TAG, "Token request failed", authEx);
                            showTokenError();
                        }
                        return null;
                    }
                }.execute();
            } else {
                Toast.makeText(mActivity, "Device not online", Toast.LENGTH_LONG).show();
            }
        } else {
            chooseGoogleAccount();
        }
    }

    /**
     * Posts to the UI thread because it is called from doInBackground, where a toast cannot be
     * shown directly.
     */
    private void showTokenError() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, "Could not access Google Photos", Toast.LENGTH_LONG).show();
            }
        });
    }

    public void fireSearch() {
        startNewSearch();
    }

    /**
     * Look for all images.
     */
    private void startNewSearch() {
        gdController.getImageFeed().clear();
        currentPage = 1;
        fetchAndShowImages();
    }

    /**
     * Lists the named bucket in GetAlbumBucketFiles. The result flows through GetMediasFromBuckets
     * into onBucketFilesGotten.
     */
    public void openAlbum(String album) {
        new GetAlbumBucketFiles(album).execute();
    }

    /**
     * Toggles between selecting every item and none, and keeps the adapter, the section
     * checkboxes, the button image and the title in step. Example: with 45 items and allSelected
     * false, selectedItems gets all 45 and the title shows the plural string with 45; a second
     * call clears the list and the title goes back to the select text.
     */
    void selectAllMedia() {
        int size = items.size();
        int flag = size;
        allSelected = !allSelected;
        if (!allSelected) {
            selectedItems.clear();
            flag = 0;
        } else {
            selectedItems.clear();
            selectedItems.addAll(items);
        }
        mAdapter.selectAll(allSelected);
        mSectionedAdapter.setAllChecked(allSelected);
        horizontalBottomBar.setLeftButtonImage(allSelected ? R.drawable.selectall_on : R.drawable.selectall_off);
        imagesSelectedCounter = flag;
        horizontalTopBar.setTitle(imagesSelectedCounter > 0 ? (imagesSelectedCounter == 1 ? getString(R.string.itemSelected, imagesSelectedCounter) : getString(R.string.itemsSelected, imagesSelectedCounter)) : getString(R.string.select));
        // Closes the dialog opened by displayLoadingProgress in the select-all click handler.
        dismissLoadingDialog();

    }

    /**
     * Date-based categories need a year. The date is set only when both year and month are
     * present, and day categories also need a day. Country and City categories use the place name
     * as mBookName and fill the text field with it.
     */
    void setBookNameAndDate(int category) {
        if (Util.isStringValid(year)) {
            if (Util.isStringValid(month)) {
                //Get book date
                mBookDate = SuggestionUtils.getSuggestionDate(year, month);
                //Get book name
                if (Util.isStringValid(day)) {
                    // Day categories return early. If the category is not a day one, control falls
                    // through to the month checks below.
                    if (BookSuggestionCategory.Day.ordinal() == category || BookSuggestionCategory.Yesterday.ordinal() == category) {
                        mBookName = SuggestionUtils.getDaySuggestionName(year, month, day);
                        if (Util.isStringValid(mBookName))
                            snapSearchBar.getTextField().setText(mBookName);
                        return;
                    } else if (BookSuggestionCategory.DayCity.ordinal() == category) {
                        if (Util.isStringValid(city)) {
                            mBookName = SuggestionUtils.getDayCitySuggestionName(year, month, day, city);
                        }
                        if (Util.isStringValid(mBookName))
                            snapSearchBar.getTextField().setText(mBookName);
                        return;
                    }
                }
                if (BookSuggestionCategory.MonthYear.ordinal() == category || BookSuggestionCategory.LastMonth.ordinal() == category) {
                    if (Util.isStringValid(month)) {
                        mBookName = SuggestionUtils.getMonthYearSuggestionName(year, month);
                    }
                    if (Util.isStringValid(mBookName))
                        snapSearchBar.getTextField().setText(mBookName);
                    return;
                }
            }

            // Reached when the month is missing or the category is neither a day nor a month
            // category. When the needed place is empty, mBookName keeps its earlier value, which
            // is still written to the field if it is valid.
            if (BookSuggestionCategory.CountryYear.ordinal() == category) {
                if (Util.isStringValid(country)) {
                    mBookName = SuggestionUtils.getCountryYearSuggestionName(year, country);
                }
                if (Util.isStringValid(mBookName))
                    snapSearchBar.getTextField().setText(mBookName);
                return;
            } else if (BookSuggestionCategory.CityYear.ordinal() == category) {
                if (Util.isStringValid(city)) {
                    mBookName = SuggestionUtils.getCityYearSuggestionName(year, city);
                }
                if (Util.isStringValid(mBookName))
                    snapSearchBar.getTextField().setText(mBookName);
                return;
            } else if (BookSuggestionCategory.Year.ordinal() == category) {
                mBookName = year;
                if (Util.isStringValid(mBookName))
                    snapSearchBar.getTextField().setText(mBookName);
            }

        } else if (BookSuggestionCategory.Album.ordinal() == category && Util.isStringValid(album)) {
            mBookName = album;
            snapSearchBar.getTextField().setText(mBookName);
        } else if (BookSuggestionCategory.Country.ordinal() == category && Util.isStringValid(country)) {
            mBookName = country;
            snapSearchBar.getTextField().setText(country);
        } else if (BookSuggestionCategory.City.ordinal() == category && Util.isStringValid(city)) {
            mBookName = city;
            snapSearchBar.getTextField().setText(city);
        }
    }

    /**
     * Any earlier select-all is undone first, because selectAllMedia toggles and the auto-select
     * in setSections must start from false. The parameters are then stored, the name and date
     * computed, the matching saved suggestion looked up by that name, and loading started.
     */
    void openSuggestedMedias(boolean shouldSelectAll, int suggestionCategory, String day, String month, String year, String city, String country, String album) {
        if (allSelected) {
            //Unselect all medias if were select before loaded
            selectAllMedia();
        }
        this.shouldSelectAll = shouldSelectAll;
        this.suggestionCategory = suggestionCategory;
        this.day = day;
        this.month = month;
        this.year = year;
        this.city = city;
        this.country = country;
        this.album = album;
        setBookNameAndDate(suggestionCategory);
        snapSearchBar.setVisibility(View.VISIBLE);
        currentSuggestion = Suggestion.getSuggestionByName(mBookName);
        selectSuggestedMedias();
    }

    /**
     * Builds suggestions in four groups, in order: month-year, year, country, city. Entries
     * missing their key field are skipped. Each suggestion carries a media count from the matching
     * count query and one media file id and orientation. The result replaces mSuggestions
     * completely.
     */
    private void filterSuggestions() {
        ArrayList<Suggestion> suggestions = new ArrayList<>();
        ArrayList<LocalMedia> localMedias = LocalMedia.getLocalMediasByMonth();
        for (LocalMedia media : localMedias) {
            if (Util.isStringValid(media.getYear()) && Util.isStringValid(media.getMonth()))
                suggestions.add(new Suggestion(SuggestionUtils.getMonthYearSuggestionName(media.getYear(), media.getMonth()), BookSuggestionCategory.MonthYear.ordinal(), false, "", "", "", media.getDay(), media.getMonth(), media.getYear(), LocalMedia.getLocalMediasByMonthCount(media.getMonth(), media.getYear()), media.getFileId(), media.getOrientation()));
        }
        localMedias = LocalMedia.getLocalMediasByYear();
        for (LocalMedia media : localMedias) {
            if (Util.isStringValid(media.getYear())) {
                suggestions.add(new Suggestion(media.getYear(), BookSuggestionCategory.Year.ordinal(), false, "", "", "", media.getDay(), media.getMonth(), media.getYear(), LocalMedia.getLocalMediasByYearCount(media.getYear()), media.getFileId(), media.getOrientation()));
            }
        }

        localMedias = LocalMedia.getLocalMediasByCountry();
        for (LocalMedia media : localMedias) {
            if (Util.isStringValid(media.getCountry())) {
                suggestions.add(new Suggestion(media.getCountry(), BookSuggestionCategory.Country.ordinal(), false, "", "", media.getCountry(), media.getDay(), media.getMonth(), media.getYear(), LocalMedia.getLocalMediasByCountryCount(media.getCountry()), media.getFileId(), media.getOrientation()));
            }
        }

        localMedias = LocalMedia.getLocalMediasByCity();
        for (LocalMedia media : localMedias) {
            if (Util.isStringValid(media.getCity())) {
                suggestions.add(new Suggestion(media.getCity(), BookSuggestionCategory.City.ordinal(), false, "", media.getCity(), "", media.getDay(), media.getMonth(), media.getYear(), LocalMedia.getLocalMediasByCityCount(media.getCity()), media.getFileId(), media.getOrientation()));
            }
        }

        mSuggestions.clear();
        mSuggestions.addAll(suggestions);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            setSearch();
        }
        shouldShowLoading = menuVisible;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from a screen this fragment opened clears the flag, so the next pause counts
        // again.
        justOpenedAlbums = false;
        // Only a pause not caused by this fragment reloads the grid. The same source is reloaded:
        // a Google Photos album from page 1, a local album, or the full media list.
        if (justPaused) {
            justPaused = false;
            if (Util.isStringValid(gpUrl)) {
                currentPage = 1;
                endOfResultsDisplay = numOfPages == 1;
                openGPAlbum(currentPage, gpUrl);
            } else if (Util.isStringValid(album)) {
                openAlbum(album);
            } else {
                refreshList();
            }
        }
        // Lets the image fetcher resume the work it dropped in onPause, and redraws the
        // thumbnails.
        if (Util.isObjectNotNull(mImageFetcher)) {
            mImageFetcher.setExitTasksEarly(false);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Media can only be listed with the storage permission. Without it, the permission is
     * requested once and loading waits for onRequestPermissionsResult. With it, the search text is
     * cleared, the grid hidden, and GetMedias run with the current action, reporting back through
     * onMediasListed.
     */
    private void refreshList() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!permissionRequested) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
                permissionRequested = true;
            }
            return;
        } else {
            snapSearchBar.getTextField().dismissDropDown();
            snapSearchBar.getTextField().setText("");
            displayLoadingProgress();
            mRecyclerView.setVisibility(View.INVISIBLE);
            new GetMedias(mActivity, this, action).execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted storage request with at least one result retries the listing. A denial
        // leaves the grid empty.
        if (requestCode == REQUEST_WRITE_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            refreshList();
        }
    }

    @Override
    public void onReleaseScreenListener() {
        if (isDialogOpen) {
            mDialog.dismiss();
            longClickJustHappened = false;
            isDialogOpen = false;
            mRecyclerView.setLayoutFrozen(false);
        }
    }

    @Override
    public void onMediaClick(View view, int position) {
        // Normal mode adds or removes the tapped media. Removal drops every selected entry whose
        // file name matches. In cover mode, the previous pick is cleared in the adapter first, so
        // at most one item is selected and the counter is 0 or 1.
        if (!longClickJustHappened) {
            Media media = mAdapter.getItem(position);
            media.setIsSelected(!media.isSelected());
            mAdapter.setMediaSelected(position, media.isSelected());
            if (!ACTION_GET_BOOK_COVER.equals(action) && media.isSelected()) {
                imagesSelectedCounter++;
                selectedItems.add(media);
            } else if (!ACTION_GET_BOOK_COVER.equals(action)) {
                imagesSelectedCounter--;
                for (Iterator<Media> iterator = selectedItems.iterator(); iterator.hasNext(); ) {
                    if (iterator.next().getFileName().equals(media.getFileName())) {
                        iterator.remove();
                    }
                }
            } else {
                if (lastPositionSelected != -1) {
                    mAdapter.selectItem(false, lastPositionSelected);
                }
                selectedItems.clear();
                if (media.isSelected()) {
                    selectedItems.add(media);
                    imagesSelectedCounter = 1;
                    lastPositionSelected = position;
                } else {
                    imagesSelectedCounter = 0;
                    lastPositionSelected = -1;
                }
            }
            // Recomputes the checkbox of the section that holds this position from the adapter's
            // selection state.
            final int section[] = Util.getMediaSection(position, items);
            boolean checked = mAdapter.isSectionAllSelected(section[1], section[2]);
            mSectionedAdapter.setSectionChecked(section[0], checked);
            // Select-all shows as on only when the selected count equals the item count.
            if (selectedItems.size() == items.size()) {
                horizontalBottomBar.setLeftButtonImage(R.drawable.selectall_on);
                allSelected = true;
            } else {
                horizontalBottomBar.setLeftButtonImage(R.drawable.selectall_off);
                allSelected = false;
            }

            horizontalTopBar.setTitle(imagesSelectedCounter > 0 ? (imagesSelectedCounter == 1 ? getString(R.string.itemSelected, imagesSelectedCounter) : getString(R.string.itemsSelected, imagesSelectedCounter)) : getString(R.string.select));
        } else {
            longClickJustHappened = false;
        }

    }

    @Override
    public void onMediaLongClick(View view, int position) {
        // The two flags make the release end the preview and the click from the same touch be
        // ignored. File type 1 is previewed as an image: a positive file id loads a local bitmap
        // through the content resolver, otherwise the remote full link is loaded with the auth
        // token. File type 2 plays the local path when present, otherwise the Google Photos
        // low-quality source. Other types get no preview content.
        isDialogOpen = true;
        longClickJustHappened = true;
        mDialog = new ImagePreviewDialog(mActivity);
        final Media media = mAdapter.getItem(position);
        if (media.getFileType() == 1) {
            if (media.getFileId() > 0) {
                mDialog.setImagePreview(media.getBiggerImage(mActivity, mActivity.getContentResolver()));
            } else {
                mDialog.setImagePreview(mActivity, media.getMediaFullLink(), googleAuthToken);
            }
        } else if (media.getFileType() == 2) {
            if (Util.isStringValid(media.getAndroidPath())) {
                mDialog.setVideoPreview(media.getAndroidPath(), true);
            } else {
                mDialog.setVideoPreview(media.getGooglePhotosLow(), false);
            }
        }
        // Freezes the grid so it cannot scroll while the finger is held for the preview.
        mRecyclerView.setLayoutFrozen(true);
        DialogWithBlurredBackgroundLauncher dialogLauncher = new DialogWithBlurredBackgroundLauncher(mActivity);
        dialogLauncher.showDialog(mDialog);
    }

    @Override
    public void onSelectFollowingItems(int startPosition, int endPosition) {
        ArrayList<Media> medias = new ArrayList<>();
        medias = mAdapter.selectItems(true, startPosition, endPosition);
        selectedItems.addAll(medias);
        LinkedHashSet<Media> unique = new LinkedHashSet<>(selectedItems);
        selectedItems.clear();
        selectedItems.addAll(unique);
        if (selectedItems.size() == items.size()) {
            horizontalBottomBar.setLeftButtonImage(R.drawable.selectall_on);
            allSelected = true;
        } else {
            horizontalBottomBar.setLeftButtonImage(R.drawable.selectall_off);
            allSelected = false;
        }
        imagesSelectedCounter = selectedItems.size();
        horizontalTopBar.setTitle(imagesSelectedCounter > 0 ? (imagesSelectedCounter == 1 ? getString(R.string.itemSelected, imagesSelectedCounter) : getString(R.string.itemsSelected, imagesSelectedCounter)) : getString(R.string.select));
    }

    @Override
    public void onDeselectFollowingItems(int startPosition, int endPosition) {
        ArrayList<Media> medias = new ArrayList<>();
        medias = mAdapter.selectItems(false, startPosition, endPosition);
        selectedItems.removeAll(medias);
        imagesSelectedCounter = selectedItems.size();
        horizontalBottomBar.setLeftButtonImage(R.drawable.selectall_off);
        allSelected = false;
        horizontalTopBar.setTitle(imagesSelectedCounter > 0 ? (imagesSelectedCounter == 1 ? getString(R.string.itemSelected, imagesSelectedCounter) : getString(R.string.itemsSelected, imagesSelectedCounter)) : getString(R.string.select));
    }

    @Override
    public void onSearchListener(int category) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the image cache opened in setCachingOptions.
        if (Util.isObjectNotNull(mImageFetcher))
            mImageFetcher.closeCache();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pause caused by opening albums or a book screen does not mark justPaused, so returning
        // does not reload.
        if (!justOpenedAlbums) {
            justPaused = true;
        }
        // Stops pending thumbnail work early and flushes the cache. onResume turns the early exit
        // off again.
        if (Util.isObjectNotNull(mImageFetcher)) {
            mImageFetcher.setPauseWork(false);
            mImageFetcher.setExitTasksEarly(true);
            mImageFetcher.flushCache();
        }
    }

    /**
     * Splits a list into ceil(size / 30) sections, numbered from startPosition. Example: 65 items
     * gives 65 / 30 = 2.17, rounded up to 3, so with startPosition 0 the ranges are 0-29, 30-59
     * and 60-89. The last range can end past the list. An empty list gives 0 and falls to a single
     * section from 0 to -1.
     */
    List<SectionedGridRecyclerViewAdapter.Section> getSections(int startPosition, ArrayList<Media> list) {
        BigDecimal item = new BigDecimal(list.size());
        BigDecimal divide = new BigDecimal(30);
        BigDecimal sung = item.setScale(0, BigDecimal.ROUND_UP).divide(divide, 2, BigDecimal.ROUND_HALF_UP).setScale(0, BigDecimal.ROUND_UP);
        int result = sung.intValue();
        if (result < 0) {
            result = 1;
        }
        List<SectionedGridRecyclerViewAdapter.Section> sections = new ArrayList<>();
        if (result > 0) {
            for (int i = 0; i < result; i++) {
                // A non-zero startPosition continues the numbering after existing sections.
                // Example: with startPosition 3, a 25-item page gets 90-119.
                sections.add(new SectionedGridRecyclerViewAdapter.Section((startPosition + i) * 30, ((startPosition + i + 1) * 30) - 1));

            }
        } else {
            sections.add(new SectionedGridRecyclerViewAdapter.Section(0, list.size() - 1));
        }
        return sections;
    }

    private void setCachingOptions() {
        // The thumbnail size and spacing come from dimension resources. The memory cache is set to
        // 0.08 of the allowed share, a placeholder image is shown while loading, and the cache is
        // attached through the activity's fragment manager.
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(mActivity, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.08f);
        mImageFetcher = new ImageFetcher(mActivity, mImageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);
        mImageFetcher.addImageCache(mActivity.getSupportFragmentManager(), cacheParams);
    }


    @Override
    public void onMediasListed(ArrayList<Media> medias) {
        shouldReloadMedias = true;
        onBucketFilesGotten(medias);
    }

    /**
     * Case-insensitive substring match on suggestion names. An empty text matches every
     * suggestion.
     */
    private ArrayList<Suggestion> getSuggestions(String text) {
        ArrayList<Suggestion> suggestions = new ArrayList<>();
        for (Suggestion suggestion : mSuggestions) {
            if (suggestion.getSuggestionName().toLowerCase().contains(text.toLowerCase())) {
                suggestions.add(suggestion);
            }
        }
        return suggestions;
    }

    public void setAutoCompleteAdapter(final ArrayList<Suggestion> suggestions) {
        // Works only while the fragment is attached. The adapter is swapped on the UI thread, and
        // the swap is skipped after a pause or once the activity is gone. On API 17 and later, the
        // cursor is moved to the end of the text and the search bar is told to issue requests.
        if (isAdded()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Util.isObjectNotNull(getActivity()) && !justPaused) {
                        mActvAdapter = new AutoCompleteSuggestionAdapter(getActivity(), suggestions, mImageFetcher);
                        snapSearchBar.getTextField().setAdapter(mActvAdapter);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            snapSearchBar.getTextField().setSelection(snapSearchBar.getTextField().getText().length());
                            snapSearchBar.shouldCallRequest(true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs getSuggestedBucketFiles in the background, detaches the current adapter, and converts
     * the files through GetMediasFromBuckets, which reports back to onBucketFilesGotten.
     */
    class GetBucketFiles extends AsyncTask<Void, Void, ArrayList<BucketFile>> {
        Context mContext;

        public GetBucketFiles(Context context) {
            mContext = context;
        }

        @Override
        protected ArrayList<BucketFile> doInBackground(Void... voids) {
            return getSuggestedBucketFiles();
        }

        @Override
        protected void onPostExecute(ArrayList<BucketFile> files) {
            super.onPostExecute(files);
            mRecyclerView.setAdapter(null);
            new GetMediasFromBuckets(mActivity, files, SelectMediasFragment.this).execute();

        }
    }

    /**
     * Get medias from an album
     */
    class GetAlbumBucketFiles extends AsyncTask<Void, Void, ArrayList<BucketFile>> {
        String mAlbum;

        public GetAlbumBucketFiles(String album) {
            mAlbum = album;
        }

        @Override
        protected ArrayList<BucketFile> doInBackground(Void... voids) {
            return Util.getFilesFromBucket(mActivity.getContentResolver(), mAlbum);
        }

        @Override
        protected void onPostExecute(ArrayList<BucketFile> files) {
            super.onPostExecute(files);
            if (Util.itemExists(files, 0)) {
                Collections.sort(files, new BucketFile.CompareByDateReverse());
            }
            new GetMediasFromBuckets(mActivity, files, SelectMediasFragment.this).execute();

        }
    }

    /**
     * Resets the selection and reloads the full media list with the extra-media action, whatever
     * the current action is. Its result arrives through onMediasListed, and the method itself
     * always returns null.
     */
    private ArrayList<BucketFile> getBucketFiles() {
        displayLoadingProgress();
        selectedItems.clear();
        imagesSelectedCounter = 0;
        new GetMedias(mActivity, this, ACTION_GET_EXTRA_MEDIAS).execute();
        return null;
    }

    /**
     * Check if any suggestion or album search parameter is set
     */
    private boolean isSuggestedMedias() {
        // True when any search parameter is non-empty. This decides auto-select and whether a book
        // name is passed on.
        return Util.isStringValid(day) || Util.isStringValid(month) || Util.isStringValid(year) || Util.isStringValid(album) || Util.isStringValid(city) || Util.isStringValid(country);
    }

    @Override
    public void onBucketFilesGotten(final ArrayList<Media> bucketFiles) {
        if (isAdded()) {
            items.clear();
            if (bucketFiles != null) {
                items.addAll(bucketFiles);
            }
            horizontalBottomBar.setLeftButtonImage(R.drawable.selectall_off);
            allSelected = false;
            gridLayoutManager = new SnapGridLayoutManager(mActivity, 3);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(gridLayoutManager);
            mAdapter = new MediasAdapter(mActivity, items, this, mImageFetcher, mRecyclerView);
            mAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // The first load-more after a local album load, or after the first Google
                    // Photos album, only clears these flags; a Google Photos album is left ready
                    // for its next load-more. Paging happens only for a Google Photos album that
                    // has not reached its last page.
                    if (firstGPAlbumOpened || firstAlbumLoad || !Util.isStringValid(gpUrl) || endOfResultsDisplay) {
                        firstAlbumLoad = false;
                        if (Util.isStringValid(gpUrl)) {
                            firstGPAlbumOpened = false;
                            mAdapter.setLoaded();
                        }
                    } else {
                        // A null placeholder is appended so the adapter can show a loading row. It
                        // is added only when the last item is real, so repeated triggers add one
                        // placeholder.
                        if (Util.isObjectNotNull(items.get(items.size() - 1))) {
                            items.add(null);
                        }
                        // The page fetch starts 2000 ms after the trigger, through the main-thread
                        // handler.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new AsyncTask<ArrayList<Media>, Void, ArrayList<Media>>() {
                                    @Override
                                    protected ArrayList<Media> doInBackground(ArrayList<Media>... arrayLists) {
                                        // The page advances until it reaches numOfPages, and
                                        // reaching it sets the end flag. Example: with numOfPages
                                        // 3, load-more fetches page 2 and then page 3, after which
                                        // the listener stops paging.
                                        if (currentPage < numOfPages) {
                                            currentPage++;
                                            if (currentPage == numOfPages)
                                                endOfResultsDisplay = true;
                                        } else {
                                            endOfResultsDisplay = true;
                                        }
                                        ArrayList<Media> medias = gdController.getGooglePhotosAlbumMedias(currentPage, gpUrl);
                                        return medias;
                                    }

                                    @Override
                                    protected void onPostExecute(ArrayList<Media> arrayList) {
                                        super.onPostExecute(arrayList);
                                        // Removes the loading placeholder before the new page is
                                        // appended.
                                        if (!Util.isObjectNotNull(items.get(items.size() - 1))) {
                                            items.remove(items.size() - 1);
                                        }
                                        for (Media media : arrayList) {
                                            items.add(media);
                                        }
                                        // New sections start at the current section count, so
                                        // their ranges continue the numbering. List.toArray
                                        // returns a larger array when the one passed in is too
                                        // small.
                                        List<SectionedGridRecyclerViewAdapter.Section> currentSections = getSections(sections.size(), arrayList);
                                        SectionedGridRecyclerViewAdapter.Section[] sectionArray = new SectionedGridRecyclerViewAdapter.Section[sections.size()];
                                        for (SectionedGridRecyclerViewAdapter.Section section : currentSections) {
                                            sections.add(section);
                                        }
                                        mSectionedAdapter.setSections(sections.toArray(sectionArray));
                                        mSectionedAdapter.notifyItemInserted(sections.size());
                                        // Lets the adapter fire the next load-more.
                                        mAdapter.setLoaded();
                                    }
                                }.execute();
                            }
                        }, 2000);

                    }
                }
            });
            setSections();
            firstAlbumLoad = false;
        }
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    private void setSections() {
        // The section adapter wraps the media adapter and becomes the adapter the RecyclerView
        // actually uses.
        sections = getSections(0, items);
        SectionedGridRecyclerViewAdapter.Section[] dummy = new SectionedGridRecyclerViewAdapter.Section[sections.size()];

        // Add your adapter to the sectionAdapter
        mSectionedAdapter = new SectionedGridRecyclerViewAdapter(mActivity, mRecyclerView, mAdapter, this);
        mSectionedAdapter.setSections(sections.toArray(dummy));

        // Apply this adapter to the RecyclerView
        mRecyclerView.setAdapter(mSectionedAdapter);
        // A filtered load asking for select-all selects everything, unless the search was just
        // cleared. Otherwise the selection and title are reset.
        if (isSuggestedMedias() && !filterAlreadyCleaned && shouldSelectAll) {
            selectAllMedia();
        } else {
            imagesSelectedCounter = 0;
            selectedItems.clear();
            allSelected = false;
            horizontalTopBar.setTitle(getString(R.string.select));
        }

        isLoading = false;
        progressLoadMore.setVisibility(View.GONE);
        setDefaultLayout();
        dismissLoadingDialog();
    }

    /**
     * Runs on the GetBucketFiles background thread and sets mBookDate as a side effect. The
     * category branches mirror setBookNameAndDate. Local bucket files and LocalMedia rows go into
     * the same untyped list, which GetMediasFromBuckets converts. Without a year, the album is
     * checked first, then the city, then the country.
     */
    ArrayList<BucketFile> getSuggestedBucketFiles() {

        ArrayList<LocalMedia> localMedias = new ArrayList<>();
        ArrayList bucketFiles = new ArrayList<>();

        if (Util.isStringValid(year)) {
            if (Util.isStringValid(month)) {
                //Get book date
                mBookDate = SuggestionUtils.getSuggestionDate(year, month);
                if (Util.isStringValid(day)) {
                    if (BookSuggestionCategory.Day.ordinal() == suggestionCategory || BookSuggestionCategory.Yesterday.ordinal() == suggestionCategory) {
                        localMedias = LocalMedia.getLocalMediasByDay(day, month, year);
                    } else if (BookSuggestionCategory.DayCity.ordinal() == suggestionCategory) {
                        if (Util.isStringValid(city)) {
                            localMedias = LocalMedia.getLocalMediasByCityDay(day, month, year, city);
                        }
                    }
                }
                if (BookSuggestionCategory.MonthYear.ordinal() == suggestionCategory || BookSuggestionCategory.LastMonth.ordinal() == suggestionCategory) {
                    if (Util.isStringValid(month)) {
                        localMedias = LocalMedia.getLocalMediasByMonthYear(month, year);
                    }
                }
            }

            if (BookSuggestionCategory.CountryYear.ordinal() == suggestionCategory) {
                if (Util.isStringValid(country)) {
                    localMedias = LocalMedia.getLocalMediasByCountryYear(year, country);
                }
            } else if (BookSuggestionCategory.CityYear.ordinal() == suggestionCategory) {
                if (Util.isStringValid(city)) {
                    localMedias = LocalMedia.getLocalMediasByCityYear(year, city);
                }
            } else if (BookSuggestionCategory.Year.ordinal() == suggestionCategory) {
                localMedias = LocalMedia.getLocalMediasByYear(year);
            }
        } else if (Util.isStringValid(album)) {
            if (BookSuggestionCategory.Album.ordinal() == suggestionCategory) {
                // The album whose name equals the snap_chat_week string gets its own media query.
                // Any other album is read as a device bucket and sorted.
                if (Util.areStringsEqual(album, getString(R.string.snap_chat_week))) {
                    localMedias = LocalMedia.getSnapWeekLocalMedias(mActivity);
                } else {

                    bucketFiles = Util.getFilesFromBucket(mActivity.getContentResolver(), album);
                    if (Util.itemExists(bucketFiles, 0)) {
                        Collections.sort(bucketFiles, new BucketFile.CompareByDateReverse());
                    }
                }
            }

        } else if (Util.isStringValid(city)) {
            localMedias = LocalMedia.getLocalMediasByCity(city);
        } else if (Util.isStringValid(country)) {
            localMedias = LocalMedia.getLocalMediasByCountry(country);
        }

        if (Util.isListFilled(localMedias)) {
            bucketFiles.addAll(localMedias);
        }
        return bucketFiles;
    }

    /**
     * Prepares the bars and clears the selection. Resetting filterAlreadyCleaned lets setSections
     * auto-select the coming result when shouldSelectAll is set.
     */
    private void selectSuggestedMedias() {
        horizontalBottomBar.hideLeftButtonImage(false);
        filterAlreadyCleaned = false;
        displayLoadingProgress();
        selectedItems.clear();
        horizontalTopBar.hideCenterButtonImage(true);
        horizontalTopBar.setTitle(getString(R.string.select));
        horizontalBottomBar.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.VISIBLE);
        new GetBucketFiles(mActivity).execute();

    }

    @Override
    public void onSearchCleanedListener() {
        currentSuggestion = null;
        horizontalBottomBar.hideLeftButtonImage(true);
        setDefaultLayout();
        snapSearchBar.getTextField().setText("");
        mBookName = "";
        mBookDate = "";
        album = "";
        gpUrl = "";
        snapSearchBar.enableBackButton(false);
        if (shouldReloadMedias) {
            shouldReloadMedias = false;
            filterAlreadyCleaned = true;
            getBucketFiles();
        }
    }

    @Override
    public void onEmptySearchListener() {
        setSearchLayout();
    }

    @Override
    public void onNothingFoundListener() {
        setSearchLayout();
    }

    @Override
    public void onBackPressedListener() {

        horizontalBottomBar.hideLeftButtonImage(true);
        setDefaultLayout();
        snapSearchBar.getTextField().setText("");
        mBookName = "";
        mBookDate = "";
        snapSearchBar.enableBackButton(false);
        if (shouldReloadMedias) {
            shouldReloadMedias = false;
            filterAlreadyCleaned = true;
            getBucketFiles();
        }
    }

    @Override
    public void onFocusChangeListener(boolean hasFocus) {
        if (hasFocus) {
            setSearchLayout();
        } else {
            setDefaultLayout();
        }
    }

    void setDefaultLayout() {
        snapSearchBar.getTextField().clearFocus();
        mActivity.hideKeyboard();
        horizontalBottomBar.setVisibility(View.VISIBLE);
        snapSearchBar.enableBackButton(false);
    }

    void setSearchLayout() {
        horizontalBottomBar.setVisibility(View.GONE);
        snapSearchBar.enableBackButton(true);
    }

    /**
     * Hands a media list to another screen without putting it in an intent. It stores the very
     * list passed in, so changes made to that list before getData is called are seen by the
     * receiver. getData is one-shot: it returns the list and clears the holder, after which
     * hasData is false.
     */
    public static enum DataHolder {
        INSTANCE;

        private ArrayList<Media> mObjectList;

        public static boolean hasData() {
            return INSTANCE.mObjectList != null;
        }

        public static void setData(ArrayList<Media> objects) {
            INSTANCE.mObjectList = objects;
        }

        public static ArrayList<Media> getData() {
            final ArrayList<Media> objects = INSTANCE.mObjectList;
            // Clear data after reading it
            INSTANCE.mObjectList = null;
            return objects;
        }
    }

    private void setSearchParameters(Suggestion suggestion) {
        // A dropdown suggestion never auto-selects. Each of the four handled categories clears the
        // parameters it does not use. The album is left as it was, and other categories keep the
        // previous day, month, year, city and country.
        shouldSelectAll = false;
        suggestionCategory = suggestion.getSuggestionCategory();
        if (suggestion.getSuggestionCategory() == BookSuggestionCategory.City.ordinal()) {
            day = "";
            month = "";
            year = "";
            city = suggestion.getCity();
            country = "";
        } else if (suggestion.getSuggestionCategory() == BookSuggestionCategory.MonthYear.ordinal() || suggestion.getSuggestionCategory() == BookSuggestionCategory.LastMonth.ordinal()) {
            day = "";
            month = suggestion.getMonth();
            year = suggestion.getYear();
            city = "";
            country = "";
        } else if (suggestion.getSuggestionCategory() == BookSuggestionCategory.Country.ordinal()) {
            day = "";
            month = "";
            year = "";
            city = "";
            country = suggestion.getCountry();
        } else if (suggestion.getSuggestionCategory() == BookSuggestionCategory.Year.ordinal()) {
            day = "";
            month = "";
            year = suggestion.getYear();
            city = "";
            country = "";
        }
        setBookNameAndDate(suggestion.getSuggestionCategory());
    }
}
