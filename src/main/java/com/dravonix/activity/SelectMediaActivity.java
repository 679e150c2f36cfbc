/*
 * Screen where the user picks photos and videos from the device gallery or from a Google Photos
 * album, to start a book, to add media to one, or to choose a single cover image. The media come
 * from one of several sources: the full listing, a filter built from intent extras or from a
 * search-box suggestion, a chosen local album, or pages of a Google Photos album. The loaders are
 * given this activity as their listener, and onBucketFilesGotten shows their lists by replacing
 * items, rebuilding the grid adapter with 30-position sections and resetting or filling the
 * selection. Selection state lives in selectedItems and imagesSelectedCounter, which the tap,
 * range-select and select-all handlers keep in step with the adapter and the top bar title. The
 * intent action sets both the selection mode and what the bottom-right button returns. The
 * thumbnail fetcher is built in setGlobalVariables before any adapter uses it, and it is paused,
 * flushed and closed with the activity lifecycle.
 */
package com.dravonix.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;

import com.dravonix.R;
import com.dravonix.adapter.AutoCompleteSuggestionAdapter;
import com.dravonix.adapter.MediasAdapter;
import com.dravonix.adapter.SectionedGridRecyclerViewAdapter;
import com.dravonix.analytics.GoogleAnalyticsTracker;
import com.dravonix.assyncClasses.GetMedias;
import com.dravonix.assyncClasses.GetMediasFromBuckets;
import com.dravonix.dialog.ImagePreviewDialog;
import com.dravonix.enums.BookSuggestionCategory;
import com.dravonix.fragment.SelectMediasFragment;
import com.dravonix.googlephotos.GDController;
import com.dravonix.interfaces.OnMediaClickListener;
import com.dravonix.interfaces.OnReleaseScreenListener;
import com.dravonix.interfaces.OnSearchListener;
import com.dravonix.interfaces.OnSelectFollowingItems;
import com.dravonix.listener.OnBucketFilesGotten;
import com.dravonix.listener.OnLoadMoreListener;
import com.dravonix.listener.OnMediasListedListener;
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import pl.ixdavia.fogger.ui.dialog.DialogWithBlurredBackgroundLauncher;

import static com.dravonix.util.Util.isListFilled;
import static com.dravonix.util.Util.isObjectNotNull;
import static com.dravonix.util.Util.isStringValid;
import static com.dravonix.util.Util.itemExists;

public class SelectMediaActivity extends SnapActivity implements OnReleaseScreenListener, OnMediaClickListener, OnSelectFollowingItems, OnMediasListedListener, OnSearchListener, OnBucketFilesGotten {

    // region Variables
    public static final String ACTION_GET_BOOK_COVER = "book_cover";
    /**
     * The action strings here and above are matched against the intent action. The two cover
     * actions make a tap replace the selection and drop videos, extra medias returns the selection
     * to the caller, and any other action opens book creation.
     */
    public static final String ACTION_GET_USER_COVER = "user_cover";
    public static final String ACTION_GET_EXTRA_MEDIAS = "extra_medias";
    public static final String ACTION_GET_MEDIAS = "medias";
    public static final String IMAGE_CACHE_DIR = "thumbs";
    public static final String SUGGESTIONS_FROM_SELECT_MEDIAS = "from_select_medias";
    public static final int INTENT_GET_EXTRA_MEDIAS = 106;
    public static int REQUEST_CREATE_BOOK = 101;
    public static int RESULT_CLOSE_SCREEN = 107;

    //<----Intent extras-->
    public static String SELECTED_MEDIA = "selected_midia";
    /**
     * Extra key for the BookCover returned to the caller in cover mode. BOOK_NAME and BOOK_DATE
     * carry a suggestion's name and date to the book creation screen.
     */
    public static String SELECTED_BOOK_COVER = "selected_book_cover";
    public static String BOOK_NAME = "book_name";
    public static String BOOK_DATE = "book_date";

    /**
     * Static, so one page counter is shared by every instance of this screen and outlives it. An
     * album pick resets it to 1, and each Google Photos page load moves it toward numOfPages.
     */
    public static int currentPage = 1;

    /**
     * Section ranges of 30 grid positions each. setSections replaces this list, and each further
     * Google Photos page appends to it.
     */
    List<SectionedGridRecyclerViewAdapter.Section> sections = new ArrayList<>();
    /**
     * Media shown in the grid, and the list passed to MediasAdapter. While a further page loads,
     * its last entry is a null placeholder.
     */
    ArrayList<Media> items = new ArrayList<>();
    /**
     * Media the user has chosen, in the order they were picked. In cover modes a single tap
     * replaces it with the tapped item, and its first entry becomes the cover.
     */
    ArrayList<Media> selectedItems = new ArrayList<>();
    ArrayList<Media> medias;
    TouchableLinearLayout llMainLayout;
    SnapHorizontalBar horizontalTopBar, horizontalBottomBar;
    //	<-----Layout
    RecyclerView mRecyclerView;
    SectionedGridRecyclerViewAdapter mSectionedAdapter;
    SnapGridLayoutManager gridLayoutManager;
    MediasAdapter mAdapter;
    /**
     * Count shown in the top bar title. Each selection handler sets it alongside selectedItems.
     */
    int imagesSelectedCounter = 0;
    boolean allSelected = false; // Variable for select all items feature
    ImagePreviewDialog mDialog;
    boolean isDialogOpen = false; // If a dialog was openned from a long click in the media
    SnapSearchBar snapSearchBar;
    //	<--Search-->
    AutoCompleteSuggestionAdapter mActvAdapter;
    /**
     * Set by a long press so that the tap event following it is swallowed instead of toggling the
     * item. The next onMediaClick clears it.
     */
    boolean longClickJustHappened = false;


    //	<------Image Cache
    private int mImageThumbSize;
    private int mImageThumbSpacing;
    /**
     * Thumbnail loader shared by the grid adapter and the suggestion adapter, created in
     * setCachingOptions.
     */
    private ImageFetcher mImageFetcher;
    private int lastItem = 0;
    /**
     * True once the last Google Photos page has been requested, or when the album has a single
     * page. While set, the load-more callback fetches nothing.
     */
    private boolean endOfResultsDisplay = false;

    protected Handler handler;

    //	<---Search parameters---->
    String action = "", day = "", month = "", year = "", album = "", gpUrl = "";
    /**
     * Page count reported for the chosen Google Photos album. Paging increments currentPage only
     * while it is below this count.
     */
    int numOfPages = 0;
    String city = "";
    String country = "";

    private String googleAccountName;
    private String googleAuthToken;

    /**
     * Grid position of the current cover choice, or -1 when there is none, so that the next cover
     * tap can uncheck it.
     */
    int lastPositionSelected = -1;
    /**
     * Suggestions built by filterSuggestions from grouped local media. The search box adapter is
     * fed from this list.
     */
    ArrayList<Suggestion> mSuggestions = new ArrayList<Suggestion>();

    /**
     * Ordinal of a BookSuggestionCategory, or -1 when the intent has none.
     */
    int suggestionCategory;

    /**
     * Name and date passed on to book creation for a suggestion. Both are emptied when the search
     * is cleared or backed out of.
     */
    String mBookDate, mBookName;

    /**
     * Set when the user clears the search, so that setSections no longer auto-selects everything
     * for the suggestion that opened the screen. Picking a new suggestion resets it.
     */
    boolean filterAlreadyCleaned = false;
    /**
     * Guards the reload when the search is cleared. A full listing sets it and starting a reload
     * clears it, so clearing again without a new listing does not reload.
     */
    boolean shouldReloadMedias = true;
    /**
     * From the select_all extra. When it is set together with filter extras, the loaded media
     * start fully selected and the book name and date are sent on. Choosing a suggestion in the
     * search box turns it off.
     */
    boolean shouldSelectAll = false;
    private boolean isLoading;
    private GDController gdController;
    /**
     * The grid's load-more callback reads these flags. The first callback after a Google Photos
     * album opens only clears firstGPAlbumOpened and fetches nothing.
     */
    private boolean firstAlbumLoad = true;
    private boolean firstGPAlbumOpened = true;

    // endregion
    private static final int REQUEST_WRITE_PERMISSION = 1;

    // region Public Methods
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle, R.layout.activity_select_media);
    }

    @Override
    public void setGlobalVariables() {
        handler = new Handler();
        gdController = GDController.getInstance();
        // The intent action picks the selection mode and the result. It stays an empty string when
        // the intent has none.
        if (this.getIntent().getAction() != null)
            action = this.getIntent().getAction();
        // The fetcher must exist before populateViews builds the suggestion adapter and before any
        // grid adapter is created.
        setCachingOptions();
        // Each filter extra replaces its empty-string default only when present. So
        // isSuggestedMedias is true only if the caller sent at least one of day, month, year,
        // album, city or country.
        if (isObjectNotNull(getIntent())) {
            Intent intent = getIntent();
            if (isObjectNotNull(intent.getAction())) {
                action = intent.getAction();
            }
            if (isObjectNotNull(intent.getStringExtra("day"))) {
                day = intent.getStringExtra("day");
            }
            if (isObjectNotNull(intent.getStringExtra("month"))) {
                month = intent.getStringExtra("month");
            }
            if (isObjectNotNull(intent.getStringExtra("year"))) {
                year = intent.getStringExtra("year");
            }
            if (isObjectNotNull(intent.getStringExtra("album"))) {
                album = intent.getStringExtra("album");
            }
            if (isObjectNotNull(intent.getStringExtra("city"))) {
                city = intent.getStringExtra("city");
            }
            if (isObjectNotNull(intent.getStringExtra("country"))) {
                country = intent.getStringExtra("country");
            }
            // Enum ordinals start at 0, so the default of -1 matches no category branch.
            suggestionCategory = intent.getIntExtra("suggestion_category", -1);
            shouldSelectAll = intent.getBooleanExtra("select_all", false);
        }

    }

    @Override
    public void registerIds(View view) {
        horizontalTopBar = (SnapHorizontalBar) findViewById(R.id.horizontalBarTopSelectMediaActivity);
        horizontalTopBar.setTitle(getString(R.string.story_photo));
        horizontalTopBar.setRightButtonImage(R.drawable.editsave_close);
        horizontalBottomBar = (SnapHorizontalBar) findViewById(R.id.horizontalBarBottomSelectMediaActivity);
        llMainLayout = (TouchableLinearLayout) findViewById(R.id.llMainLayoutSelectMedia);
        snapSearchBar = (SnapSearchBar) findViewById(R.id.searchBarSelectMediaFragment);
        mRecyclerView = (RecyclerView) findViewById(R.id.rvMedias);
        // The cast requires the layout to give this list a SnapGridLayoutManager.
        // onBucketFilesGotten later installs a plain three-column GridLayoutManager.
        gridLayoutManager = (SnapGridLayoutManager) mRecyclerView.getLayoutManager();
    }

    @Override
    public void registerCallbacks() {

    }

    @Override
    public void setListeners() {
        snapSearchBar.setSearchListener(this, false);
        snapSearchBar.getTextField().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a suggestion clears the text field, rewrites the filter fields from the
                // suggestion and reloads the grid with the matching media. setBookNameAndDate may
                // then put the suggestion's name back into the field.
                Suggestion suggestion = mActvAdapter.getItem(position);
                snapSearchBar.getTextField().setText("");
                if (isObjectNotNull(suggestion)) {
                    setSearchParameters(suggestion);
                    selectSuggestedMedias();
                }
            }
        });
        horizontalBottomBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading dialog shown here is dismissed at the end of selectAllMedia.
                showLoadingDialog();
                selectAllMedia();
            }
        });
        horizontalTopBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Album picker. Its choice arrives in onActivityResult under REQUEST_SELECT_ALBUM.
                Intent intent2 = new Intent(SelectMediaActivity.this, AlbumsActivity.class);
                startActivityForResult(intent2, SelectMediasFragment.REQUEST_SELECT_ALBUM);
            }
        });
        horizontalTopBar.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        horizontalBottomBar.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // With nothing selected, only a message is shown. Otherwise action decides the
                // result: cover modes return a BookCover built from the first selected item,
                // extra-medias mode returns the list, and any other action opens book creation.
                if (selectedItems.size() > 0) {
                    if (action == ACTION_GET_BOOK_COVER || action == ACTION_GET_USER_COVER) {
                        intent = new Intent();
                        BookCover bookCover;
                        Media media = selectedItems.get(0);
                        // Local files get a cover- prefix on both file name arguments, while
                        // Google Photos items keep their plain name.
                        bookCover = new BookCover(media.getAndroidPath(), (!media.isFromGooglePhotos() ? "cover-" : "") + media.getFileName(), (!media.isFromGooglePhotos() ? "cover-" : "") + media.getFileName(), media.getFileId(), media.getOrientation(), media.getWidth(), media.getHeight(), media.isFromGooglePhotos(), media.getGooglePhotosHigh(), media.getGooglePhotosLow(), media.getMediaThumbLink());
                        intent.putExtra(SELECTED_BOOK_COVER, bookCover);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else if (action == ACTION_GET_EXTRA_MEDIAS) {
                        intent = new Intent();
                        // The selected list is handed over through the fragment's static
                        // DataHolder rather than as an extra, so the returned intent carries no
                        // data.
                        SelectMediasFragment.DataHolder.setData(selectedItems);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        intent = new Intent(SelectMediaActivity.this, CreateBookActivity.class);
                        SelectMediasFragment.DataHolder.setData(selectedItems);

                        // Only a suggestion view that asked for select-all passes its name and
                        // date. Choosing a suggestion in the search box clears shouldSelectAll.
                        if (isSuggestedMedias() && shouldSelectAll) {
                            intent.putExtra(BOOK_NAME, mBookName);
                            intent.putExtra(BOOK_DATE, mBookDate);
                        }
                        // This screen stays open. onActivityResult closes it when book creation
                        // returns RESULT_CLOSE_SCREEN or a created book.
                        startActivityForResult(intent, REQUEST_CREATE_BOOK);
                    }

                } else {
                    showInfoMessage(getString(R.string.no_item_selected));
                }
            }
        });

        llMainLayout.setOnRealeseListener(this);
    }

    /**
     * Toggles between all and none. Each call flips allSelected, fills selectedItems from items or
     * empties it, then syncs the adapter, section headers, button image and title. With 75 items,
     * the first call selects all and shows the plural title with 75; the next call clears the list
     * and shows the default title.
     */
    void selectAllMedia() {
        int size = items.size();
        allSelected = !allSelected;
        if (!allSelected) {
            selectedItems.clear();
        } else {
            selectedItems.clear();
            selectedItems.addAll(items);
        }
        mAdapter.selectAll(allSelected);
        mSectionedAdapter.setAllChecked(allSelected);

        horizontalBottomBar.setLeftButtonImage(allSelected ? R.drawable.selectall_on : R.drawable.selectall_off);
        imagesSelectedCounter = allSelected ? size : 0;
        // Title rule used by every selection handler: a count of 0 shows the default title, 1 the
        // singular string, and more the plural string with the count.
        horizontalTopBar.setTitle(imagesSelectedCounter > 0 ? imagesSelectedCounter == 1 ? getString(R.string.itemSelected, imagesSelectedCounter) : getString(R.string.itemsSelected, imagesSelectedCounter) : getString(R.string.story_photo));

        // Closes the dialog opened by the select-all button or by the load that led to
        // setSections.
        dismissLoadingDialog();
    }

    // endregion
    // region Activity Callbacks

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK album pick reloads the grid. currentPage goes back to 1, and a Google Photos URL
        // selects the paged remote loader; otherwise the local bucket is read by its name.
        if (resultCode == RESULT_OK) {
            if (requestCode == SelectMediasFragment.REQUEST_SELECT_ALBUM) {
                if (isObjectNotNull(data)) {
                    album = data.getStringExtra("album");
                    gpUrl = data.getStringExtra("gd_url");
                    numOfPages = data.getIntExtra("gp_num_of_pages", 0);
                    // A one-page album is complete after the first load, so paging is turned off
                    // up front.
                    if (numOfPages == 1)
                        endOfResultsDisplay = true;
                    else
                        endOfResultsDisplay = false;
                    showLoadingDialog();
                    snapSearchBar.getTextField().setText(album);
                    horizontalBottomBar.hideLeftButtonImage(false);
                    currentPage = 1;

                    firstAlbumLoad = true;
                    if (isStringValid(gpUrl)) {
                        openGPAlbum(currentPage, gpUrl);
                    } else {
                        openAlbum(album);
                    }
                }
            }
        } else if (resultCode == RESULT_CLOSE_SCREEN || resultCode == CreateBookActivity.RESULT_BOOK_CREATED) {
            // A child screen that returns RESULT_CLOSE_SCREEN (107) or a created book (115) closes
            // this screen too, whatever the request code.
            finish();
        }
    }


    /**
     * Loads one page of a Google Photos album in the background. For page 1 the result replaces
     * the grid. For later pages it is appended after the current items, and the combined list is
     * shown through onBucketFilesGotten.
     */
    private void openGPAlbum(final int currentPage, final String gpUrl) {
        new AsyncTask<ArrayList<Media>, Void, ArrayList<Media>>() {
            @Override
            protected ArrayList<Media> doInBackground(ArrayList<Media>... arg0) {
                return gdController.getGooglePhotosAlbumMedias(currentPage, gpUrl);
            }

            @Override
            protected void onPostExecute(ArrayList<Media> result) {
                super.onPostExecute(result);
                ArrayList<Media> medias = new ArrayList<>();
                if (currentPage > 1) {
                    medias.addAll(items);
                }
                medias.addAll(result);
                onBucketFilesGotten(medias);
            }
        }.execute();
    }

    private void openAlbum(String albumName) {
        new GetAlbumBucketFiles(albumName).execute();
    }

    @Override
    public void populateViews() {
        // Suggestions are built first so that both paths can use them. Filter extras open the
        // matching media directly. Otherwise the search box gets the suggestions and the full
        // listing loads, after first asking for storage write access if it has not been granted.
        showLoadingDialog();
        filterSuggestions();
        if (isSuggestedMedias()) {
            openSuggestedMedias();
        } else {
            if (isListFilled(mSuggestions) && !isFinishing()) {
                setAutoCompleteAdapter(mSuggestions);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
                // Returning here leaves loading to onRequestPermissionsResult, and it also skips
                // the user-cover button change below.
                return;
            } else {
                new GetMedias(this, this, action).execute();
            }
        }

        // When picking a user cover, the top-left album button is hidden.
        if (action == ACTION_GET_USER_COVER) {
            horizontalTopBar.hideLeftButtonImage(true);
        }
    }

    /**
     * Derives the book name for a category from the filter fields and shows it in the search
     * field; mBookDate is set whenever year and month are present. Checks run from most specific
     * to least, and the first matching category returns. For example, with year, month and day set
     * and category MonthYear, the day block matches nothing and the month-year name is used. The
     * album name is reached only when no year branch returned.
     */
    void setBookNameAndDate(int suggestionCategory) {
        if (isStringValid(year)) {
            if (isStringValid(month)) {
                mBookDate = SuggestionUtils.getSuggestionDate(year, month);
                if (isStringValid(day)) {
                    if (BookSuggestionCategory.Day.ordinal() == suggestionCategory || BookSuggestionCategory.Yesterday.ordinal() == suggestionCategory) {
                        mBookName = SuggestionUtils.getDaySuggestionName(year, month, day);
                        if (isStringValid(mBookName)) {
                            snapSearchBar.getTextField().setText(mBookName);
                        }
                        return;
                    } else if (BookSuggestionCategory.DayCity.ordinal() == suggestionCategory) {
                        if (isStringValid(city))
                            mBookName = SuggestionUtils.getDayCitySuggestionName(year, month, day, city);
                        if (isStringValid(mBookName)) {
                            snapSearchBar.getTextField().setText(mBookName);
                        }
                        return;
                    }
                }
                if (BookSuggestionCategory.MonthYear.ordinal() == suggestionCategory || BookSuggestionCategory.LastMonth.ordinal() == suggestionCategory) {
                    if (isStringValid(month))
                        mBookName = SuggestionUtils.getMonthYearSuggestionName(year, month);
                    if (isStringValid(mBookName)) {
                        snapSearchBar.getTextField().setText(mBookName);
                    }
                    return;
                }
            }

            if (BookSuggestionCategory.CountryYear.ordinal() == suggestionCategory) {
                if (isStringValid(country))
                    mBookName = SuggestionUtils.getCountryYearSuggestionName(year, country);
                if (isStringValid(mBookName)) {
                    snapSearchBar.getTextField().setText(mBookName);
                }
                return;
            } else if (BookSuggestionCategory.CityYear.ordinal() == suggestionCategory) {
                if (isStringValid(city))
                    mBookName = SuggestionUtils.getCityYearSuggestionName(year, city);
                if (isStringValid(mBookName)) {
                    snapSearchBar.getTextField().setText(mBookName);
                }
                return;
            } else if (BookSuggestionCategory.Year.ordinal() == suggestionCategory) {
                mBookName = year;
                if (isStringValid(mBookName)) {
                    snapSearchBar.getTextField().setText(mBookName);
                }
                return;
            }
        }

        if (isStringValid(album)) {
            if (BookSuggestionCategory.Album.ordinal() == suggestionCategory) {
                mBookName = album;
                if (isStringValid(mBookName)) {
                    snapSearchBar.getTextField().setText(mBookName);
                }
                return;
            }
        }

    }

    /**
     * Used when the screen opens with filter extras. It names the book from the extras and loads
     * their media with the search bar visible.
     */
    void openSuggestedMedias() {
        setBookNameAndDate(suggestionCategory);

        snapSearchBar.setVisibility(View.VISIBLE);
        selectSuggestedMedias();
    }

    /**
     * Rebuilds mSuggestions from local media grouped by month, year, country and city, in that
     * order. Each group becomes one suggestion holding its display name, category ordinal, the
     * group's media count, and the file id and orientation of the group's entry. Groups without
     * their key field are skipped.
     */
    private void filterSuggestions() {
        ArrayList<Suggestion> suggestions = new ArrayList<Suggestion>();
        //LOCAL MEDIA -----------------------------------------------------
        ArrayList<LocalMedia> monthList = LocalMedia.getLocalMediasByMonth();
        ArrayList<LocalMedia> yearList = LocalMedia.getLocalMediasByYear();
        ArrayList<LocalMedia> countryList = LocalMedia.getLocalMediasByCountry();
        ArrayList<LocalMedia> cityList = LocalMedia.getLocalMediasByCity();
        //-------------------------------------------------------------------

        for (LocalMedia l: monthList) {
            if (isStringValid(l.getYear()) && isStringValid(l.getMonth())) {
                suggestions.add(new Suggestion(SuggestionUtils.getMonthYearSuggestionName(l.getYear(), l.getMonth()), BookSuggestionCategory.MonthYear.ordinal(), false, "", "", "", l.getDay(), l.getMonth(), l.getYear(), LocalMedia.getLocalMediasByMonthCount(l.getMonth(), l.getYear()), l.getFileId(), l.getOrientation()));
            }
        }
        for (LocalMedia l: yearList) {
            if (isStringValid(l.getYear())) {
                suggestions.add(new Suggestion(l.getYear(), BookSuggestionCategory.Year.ordinal(), false, "", "", "", l.getDay(), l.getMonth(), l.getYear(), LocalMedia.getLocalMediasByYearCount(l.getYear()), l.getFileId(), l.getOrientation()));
            }
        }
        for (LocalMedia l: countryList) {
            if (isStringValid(l.getCountry())) {
                suggestions.add(new Suggestion(l.getCountry(), BookSuggestionCategory.Country.ordinal(), false, "", "", l.getCountry(), l.getDay(), l.getMonth(), l.getYear(), LocalMedia.getLocalMediasByCountryCount(l.getCountry()), l.getFileId(), l.getOrientation()));
            }
        }
        for (LocalMedia l: cityList) {
            if (isStringValid(l.getCity())) {
                suggestions.add(new Suggestion(l.getCity(), BookSuggestionCategory.City.ordinal(), false, "", l.getCity(), "", l.getDay(), l.getMonth(), l.getYear(), LocalMedia.getLocalMediasByCityCount(l.getCity()), l.getFileId(), l.getOrientation()));
            }
        }
        mSuggestions.clear();
        mSuggestions.addAll(suggestions);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleAnalyticsTracker.trackScreen("Select Items");

        // Undoes setExitTasksEarly(true) from onPause so that thumbnail loading resumes, and
        // redraws the grid so the thumbnails are fetched again.
        mImageFetcher.setExitTasksEarly(false);
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onReleaseScreenListener() {
        // The long-press preview lasts only while the finger is down. On release the dialog closes
        // and the grid, frozen when the preview opened, can scroll again.
        if (isDialogOpen) {
            mDialog.dismiss();
            isDialogOpen = false;
            mRecyclerView.setLayoutFrozen(false);
        }
    }

    @Override
    public void onMediaClick(View v, int position) {

        // A tap toggles the item. In multi-select modes the item is added, or removed by file
        // name. In cover modes the previous choice is unchecked, and the tap either becomes the
        // only selection or clears it. The section header check and the title follow.
        if (!longClickJustHappened) {
            Media item = mAdapter.getItem(position);
            item.setIsSelected(!item.isSelected());
            mAdapter.setMediaSelected(position, item.isSelected());

            if ((item.isSelected() && action != ACTION_GET_BOOK_COVER && action != ACTION_GET_USER_COVER)) {
                imagesSelectedCounter++;
                selectedItems.add(item);
            } else if ((action == ACTION_GET_BOOK_COVER || action == ACTION_GET_USER_COVER)) {
                if (lastPositionSelected != -1) {
                    mAdapter.selectItem(false, lastPositionSelected);
                }
                selectedItems.clear();
                if (item.isSelected()) {
                    selectedItems.add(item);
                    imagesSelectedCounter = 1;
                    lastPositionSelected = position;
                } else {
                    imagesSelectedCounter = 0;
                    lastPositionSelected = -1;
                }
            } else {
                // Removal compares file names and drops every selected entry with the tapped
                // item's name.
                imagesSelectedCounter--;
                Iterator<Media> it = selectedItems.iterator();
                while (it.hasNext()) {
                    if (it.next().getFileName().equals(item.getFileName())) {
                        it.remove();
                    }
                }
            }

            // The first entry of the section info is the section whose header is re-checked. The
            // second and third are handed to the adapter to test whether that range is fully
            // selected.
            int[] sectionInfo = Util.getMediaSection(position, items);
            boolean isSectionChecked = mAdapter.isSectionAllSelected(sectionInfo[1], sectionInfo[2]);
            mSectionedAdapter.setSectionChecked(sectionInfo[0], isSectionChecked);

            // Any single tap turns select-all off, so the next select-all press selects everything
            // again.
            allSelected = false;

            horizontalTopBar.setTitle(imagesSelectedCounter > 0 ? imagesSelectedCounter == 1 ? getString(R.string.itemSelected, imagesSelectedCounter) : getString(R.string.itemsSelected, imagesSelectedCounter) : getString(R.string.story_photo));
        } else {
            longClickJustHappened = false;
        }
    }

    @Override
    public void onMediaLongClick(View v, int position) {
        // Opens the preview and freezes the grid so that it cannot scroll under the dialog.
        // onReleaseScreenListener undoes both, and the flag makes the tap event that follows be
        // ignored.
        isDialogOpen = true;
        longClickJustHappened = true;
        mDialog = new ImagePreviewDialog(this);
        Media item = mAdapter.getItem(position);

        // Type 1 gets an image preview: a positive file id reads a larger local image through the
        // content resolver, otherwise the full remote link is loaded with the auth token. Type 2
        // gets a video preview from the local path, or from the low-quality remote link when there
        // is no path. Other types get no preview content.
        if (item.getFileType() == 1) {
            if (item.getFileId() > 0) {
                mDialog.setImagePreview(item.getBiggerImage(this, getContentResolver()));
            } else {
                mDialog.setImagePreview(this, item.getMediaFullLink(), googleAuthToken);
            }
        } else if (item.getFileType() == 2) {
            if (isStringValid(item.getAndroidPath())) {
                mDialog.setVideoPreview(item.getAndroidPath(), true);
            } else {
                mDialog.setVideoPreview(item.getGooglePhotosLow(), false);
            }
        }

        mRecyclerView.setLayoutFrozen(true);

        DialogWithBlurredBackgroundLauncher dialogScreen = new DialogWithBlurredBackgroundLauncher(this);
        dialogScreen.showDialog(mDialog);
    }

    @Override
    public void onSelectFollowingItems(int startPosition, int endPosition) {
        // Range selection. The adapter checks the positions from start to end and returns those
        // items. They are appended, then deduplicated through a LinkedHashSet, so the order of
        // first selection is kept and repeats, as judged by Media equals and hashCode, appear
        // once.
        ArrayList<Media> followingItems = new ArrayList<Media>();
        followingItems = mAdapter.selectItems(true, startPosition, endPosition);
        selectedItems.addAll(followingItems);

        Set<Media> set = new LinkedHashSet<Media>();
        set.addAll(selectedItems);
        selectedItems.clear();
        selectedItems.addAll(set);

        // Select-all state follows whether the selection now covers every loaded item. The counter
        // is then taken from the deduplicated list.
        if (selectedItems.size() == items.size()) {
            horizontalBottomBar.setLeftButtonImage(R.drawable.selecionar_midias_selecionar_todos_off);
            allSelected = true;
        } else {
            horizontalBottomBar.setLeftButtonImage(R.drawable.selecionar_midias_selecionar_todos);
            allSelected = false;
        }

        imagesSelectedCounter = selectedItems.size();
        horizontalTopBar.setTitle(imagesSelectedCounter > 0 ? imagesSelectedCounter == 1 ? getString(R.string.itemSelected, imagesSelectedCounter) : getString(R.string.itemsSelected, imagesSelectedCounter) : getString(R.string.story_photo));
    }

    @Override
    public void onDeselectFollowingItems(int startPosition, int endPosition) {
        ArrayList<Media> followingItems = new ArrayList<Media>();
        // Range deselection removes the returned items from the selection and always leaves
        // select-all off.
        followingItems = mAdapter.selectItems(false, startPosition, endPosition);
        selectedItems.removeAll(followingItems);
        imagesSelectedCounter = selectedItems.size();
        horizontalBottomBar.setLeftButtonImage(R.drawable.selecionar_midias_selecionar_todos);
        allSelected = false;

        horizontalTopBar.setTitle(imagesSelectedCounter > 0 ? imagesSelectedCounter == 1 ? getString(R.string.itemSelected, imagesSelectedCounter) : getString(R.string.itemsSelected, imagesSelectedCounter) : getString(R.string.story_photo));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the thumbnail cache that onPause only flushed.
        mImageFetcher.closeCache();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // On pause the fetcher ends pending work early and flushes its cache. onResume turns early
        // exit off again.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    /**
     * Splits the items into 30-position sections numbered from lastSectionIndex. The count is the
     * item count divided by 30, rounded up. For example, 75 items give 2.50, rounded to 3 sections
     * covering 0 to 29, 30 to 59 and 60 to 89, so the last range can reach past the final item. An
     * empty list gives a count of 0 and a single section from 0 to -1.
     */
    List<SectionedGridRecyclerViewAdapter.Section> getSections(int lastSectionIndex, ArrayList<Media> items) {
        BigDecimal bd = new BigDecimal(items.size());
        bd = bd.setScale(0, BigDecimal.ROUND_UP);
        BigDecimal bd2 = new BigDecimal(30);
        bd = bd.divide(bd2, 2, BigDecimal.ROUND_HALF_UP);
        int size = bd.setScale(0, BigDecimal.ROUND_UP).intValue();
        if (size < 0) size = 1;
        List<SectionedGridRecyclerViewAdapter.Section> sections = new ArrayList<SectionedGridRecyclerViewAdapter.Section>();

        if (size > 0) {
            for (int i = 0; i < size; i++) {
                sections.add(new SectionedGridRecyclerViewAdapter.Section((lastSectionIndex + i) * 30, ((lastSectionIndex + i + 1) * 30) - 1));
            }
        } else {
            sections.add(new SectionedGridRecyclerViewAdapter.Section(0, items.size() - 1));
        }
        return sections;
    }

    private void setCachingOptions() {
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        // Thumbnails are cached under IMAGE_CACHE_DIR, with a memory share of 8 percent, and the
        // empty_photo drawable is shown until an image arrives.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.08f); // Set memory cache to 8% of app memory

        mImageFetcher = new ImageFetcher(this, mImageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
    }

    // endregion
    // region AsyncTask Results

    @Override
    public void onMediasListed(ArrayList<Media> medias) {
        // A full listing arrived, so the next cleared or backed-out search may reload it.
        shouldReloadMedias = true;
        onBucketFilesGotten(medias);
    }

    // endregion
    // region Suggestion Search

    private ArrayList<Suggestion> getSuggestions(String filter) {
        // Case-insensitive substring filter over mSuggestions. An empty filter keeps every
        // suggestion, since every string contains the empty string. For instance, the filter lis
        // keeps a suggestion named Lisbon.
        ArrayList<Suggestion> filteredSuggestions = new ArrayList<Suggestion>();
        for (Suggestion suggestion : mSuggestions) {
            if (suggestion.getSuggestionName().toLowerCase().contains(filter.toLowerCase())) {
                filteredSuggestions.add(suggestion);
            }
        }
        return filteredSuggestions;
    }

    public void setAutoCompleteAdapter(ArrayList<Suggestion> suggestions) {
        // Replaces the search field's suggestion adapter. On API 17 and later the cursor moves to
        // the end of the current text and the search bar is set to call requests. The dropdown is
        // then closed right away.
        mActvAdapter = new AutoCompleteSuggestionAdapter(this, suggestions, mImageFetcher);
        snapSearchBar.getTextField().setAdapter(mActvAdapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            snapSearchBar.getTextField().setSelection(snapSearchBar.getTextField().getText().length());
            snapSearchBar.shouldCallRequest(true);
        }
        snapSearchBar.getTextField().dismissDropDown();
    }

    // endregion
    // region Bucket Files

    private ArrayList<BucketFile> getBucketFiles() {
        // Reloads the full listing. The selection is reset first, and the result arrives through
        // onMediasListed. An empty action falls back to the extra-medias listing. Callers rely
        // only on the side effects, since the method returns null.
        showLoadingDialog();
        selectedItems.clear();
        imagesSelectedCounter = 0;

        new GetMedias(this, this, isStringValid(action) ? action : ACTION_GET_EXTRA_MEDIAS).execute();

        return null;
    }

    /**
     * True when any filter field is non-empty, which turns the screen into a suggestion view that
     * can auto-select and name the book.
     */
    private boolean isSuggestedMedias() {
        return isStringValid(day) || isStringValid(month) || isStringValid(year) || isStringValid(album) || isStringValid(city) || isStringValid(country);
    }

    @Override
    public void onBucketFilesGotten(final ArrayList<Media> items) {
        // Display step for the full listing, the Google Photos loader and the bucket loaders.
        // openGPAlbum passes a new list that already holds the old items, so clearing first loses
        // nothing. In cover modes, type 2 entries are dropped. Then a fresh three-column grid, an
        // adapter and a load-more callback are built before setSections attaches them.
        this.items.clear();
        this.items.addAll(items);

        if (action == ACTION_GET_BOOK_COVER || action == ACTION_GET_USER_COVER) {
            Iterator<Media> it = this.items.iterator();
            while (it.hasNext()) {
                Media m = it.next();
                if (isObjectNotNull(m)) {
                    if ((m.getFileType() == 2)) {
                        it.remove();
                    }
                }
            }
        }

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        mAdapter = new MediasAdapter(this, this.items, this, mImageFetcher, mRecyclerView);

        mAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Paging applies only to Google Photos albums (gpUrl set), only after the first
                // load, and only until the last page is reached. In every other case the call just
                // clears the first-load flags, and a Google Photos album is left ready to page.
                if (!firstGPAlbumOpened && !firstAlbumLoad && isStringValid(gpUrl) && !endOfResultsDisplay) {
                    //add progress item
                    if (isObjectNotNull(SelectMediaActivity.this.items.get(SelectMediaActivity.this.items.size() - 1)))
                        SelectMediaActivity.this.items.add(null);

                    //You can change this time as needed
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After the 2000 ms delay, the next page is fetched in the background.
                            // With 3 pages, a load from page 1 moves the counter to 2; the next
                            // load moves it to 3 and marks the end, so no further load starts.
                            new AsyncTask<ArrayList<Media>, Void, ArrayList<Media>>() {
                                @Override
                                protected ArrayList<Media> doInBackground(ArrayList<Media>... params) {
                                    if (currentPage < numOfPages) {
                                        currentPage++;
                                        if (currentPage == numOfPages) {
                                            endOfResultsDisplay = true;
                                        }
                                    } else {
                                        endOfResultsDisplay = true;
                                    }

                                    ArrayList<Media> result = gdController.getGooglePhotosAlbumMedias(currentPage, gpUrl);
                                    return result;
                                }

                                @Override
                                protected void onPostExecute(ArrayList<Media> result) {
                                    super.onPostExecute(result);
                                    // Removes the null placeholder added before the delay, appends
                                    // the page, and adds sections for it whose indexes continue
                                    // after the existing ones.
                                    SelectMediaActivity.this.items.remove(SelectMediaActivity.this.items.size() - 1);
                                    for (Media m : result) {
                                        SelectMediaActivity.this.items.add(m);
                                    }
                                    List<SectionedGridRecyclerViewAdapter.Section> sectionsList = getSections(sections.size(), result);
                                    SectionedGridRecyclerViewAdapter.Section[] dummy = new SectionedGridRecyclerViewAdapter.Section[SelectMediaActivity.this.sections.size()];
                                    for (SectionedGridRecyclerViewAdapter.Section section : sectionsList) {
                                        SelectMediaActivity.this.sections.add(section);
                                    }
                                    mSectionedAdapter.setSections(sections.toArray(dummy));
                                    mSectionedAdapter.notifyItemInserted(SelectMediaActivity.this.sections.size());
                                    mAdapter.setLoaded();
                                }
                            }.execute();

                        }
                    }, 2000);
                } else {
                    firstAlbumLoad = false;
                    if (isStringValid(gpUrl)) {
                        firstGPAlbumOpened = false;
                        mAdapter.setLoaded();
                    }
                }
            }
        });

        setSections();

        // Cleared after each display. onActivityResult sets it again before loading a new album.
        firstAlbumLoad = false;
    }

    private void setSections() {
        // Rebuilds the sections from the current items and wraps the media adapter in a new
        // sectioned adapter, which becomes the list's adapter. A suggestion view that asked for
        // select-all starts fully selected unless the search was cleared; otherwise the selection
        // is reset.
        sections = getSections(0, items);
        SectionedGridRecyclerViewAdapter.Section[] dummy = new SectionedGridRecyclerViewAdapter.Section[sections.size()];
        mSectionedAdapter = new SectionedGridRecyclerViewAdapter(this, mRecyclerView, mAdapter, this);
        mSectionedAdapter.setSections(sections.toArray(dummy));
        mRecyclerView.setAdapter(mSectionedAdapter);


        if (isSuggestedMedias() && !filterAlreadyCleaned && shouldSelectAll) {
            selectAllMedia();
        } else {
            imagesSelectedCounter = 0;
            selectedItems.clear();
            allSelected = false;
            horizontalTopBar.setTitle(getString(R.string.select));
        }

        // Ends the load: restores the normal layout and closes the loading dialog shown by
        // whichever call started it.
        isLoading = false;
        setDefaultLayout();
        dismissLoadingDialog();
    }

    /**
     * Runs inside GetBucketFiles and picks local media for the filter fields and category.
     * Year-based categories are checked first, most specific to least; album is used only when
     * year is empty, then city, then country. For example, a City category with year empty reaches
     * the city branch, but with a year set it matches nothing and an empty list is returned.
     */
    ArrayList<BucketFile> getSuggestedBucketFiles() {
        ArrayList<LocalMedia> mediaList = new ArrayList<LocalMedia>();
        ArrayList<BucketFile> list = new ArrayList<BucketFile>();

        if (isStringValid(year)) {
            if (isStringValid(month)) {
                mBookDate = SuggestionUtils.getSuggestionDate(year, month);
                if (isStringValid(day)) {
                    if (BookSuggestionCategory.Day.ordinal() == suggestionCategory || BookSuggestionCategory.Yesterday.ordinal() == suggestionCategory) {
                        mediaList = LocalMedia.getLocalMediasByDay(day, month, year);
                    } else if (BookSuggestionCategory.DayCity.ordinal() == suggestionCategory) {
                        if (isStringValid(city))
                            mediaList = LocalMedia.getLocalMediasByCityDay(day, month, year, city);
                    }
                }
                if (BookSuggestionCategory.MonthYear.ordinal() == suggestionCategory || BookSuggestionCategory.LastMonth.ordinal() == suggestionCategory) {
                    if (isStringValid(month))
                        mediaList = LocalMedia.getLocalMediasByMonthYear(month, year);
                }
            }
            if (BookSuggestionCategory.CountryYear.ordinal() == suggestionCategory) {
                if (isStringValid(country))
                    mediaList = LocalMedia.getLocalMediasByCountryYear(year, country);
            } else if (BookSuggestionCategory.CityYear.ordinal() == suggestionCategory) {
                if (isStringValid(city))
                    mediaList = LocalMedia.getLocalMediasByCityYear(year, city);
            } else if (BookSuggestionCategory.Year.ordinal() == suggestionCategory) {
                mediaList = LocalMedia.getLocalMediasByYear(year);
            }
        } else if (isStringValid(album)) {
            if (BookSuggestionCategory.Album.ordinal() == suggestionCategory) {
                // An album whose name equals the snap_chat_week string uses
                // getSnapWeekLocalMedias. Any other album is read from the gallery and sorted with
                // CompareByDateReverse when it has at least one entry.
                if (Util.areStringsEqual(album, getString(R.string.snap_chat_week))) {
                    mediaList = LocalMedia.getSnapWeekLocalMedias(this);
                } else {
                    list = Util.getGallery(this, getContentResolver(), ACTION_GET_EXTRA_MEDIAS, album).getBucketFiles();

                    if (itemExists(list, 0)) {
                        Collections.sort(list, new BucketFile.CompareByDateReverse());
                    }
                }
            }
        } else if (isStringValid(city)) {
            mediaList = LocalMedia.getLocalMediasByCity(city);
        } else if (isStringValid(country)) {
            mediaList = LocalMedia.getLocalMediasByCountry(country);
        }
        if (isListFilled(mediaList))
            list.addAll(mediaList);

        return list;
    }

    /**
     * Shows the grid and bottom bar with the default title, clears the selection and
     * filterAlreadyCleaned, and loads the filtered media in the background through GetBucketFiles.
     */
    private void selectSuggestedMedias() {
        horizontalBottomBar.hideLeftButtonImage(false);
        filterAlreadyCleaned = false;
        showLoadingDialog();
        selectedItems.clear();
        horizontalTopBar.hideCenterButtonImage(true);
        horizontalTopBar.setTitle(getString(R.string.story_photo));
        horizontalBottomBar.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.VISIBLE);
        showLoadingDialog();
        new GetBucketFiles(this).execute();
    }

    // endregion
    // region OnSearchListener
    @Override
    public void onSearchListener(int tooSmall) {
    }

    @Override
    public void onSearchCleanedListener() {
        // Clearing the search hides the select-all button, drops the suggestion's name and date,
        // and reloads the full listing once. filterAlreadyCleaned keeps that reload from
        // auto-selecting everything.
        horizontalBottomBar.hideLeftButtonImage(true);
        setDefaultLayout();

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
    public void onEmptySearchListener() {
        setSearchLayout();
    }

    @Override
    public void onNothingFoundListener() {
        setSearchLayout();
    }

    @Override
    public void onBackPressedListener() {
        // Backing out of the search resets the screen the same way as clearing it, but leaves the
        // select-all button as it is.
        setDefaultLayout();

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
        // Focus shows the search layout, which hides the bottom bar; losing focus restores the
        // default layout.
        if (hasFocus) {
            setSearchLayout();
        } else {
            setDefaultLayout();
        }
    }
    // endregion
    // region Public Methods

    void setDefaultLayout() {
        // Default layout: focus and keyboard go away, and the bottom bar returns.
        snapSearchBar.getTextField().clearFocus();
        hideKeyboard();

        horizontalBottomBar.setVisibility(View.VISIBLE);
        snapSearchBar.enableBackButton(false);
    }

    void setSearchLayout() {
        horizontalBottomBar.setVisibility(View.GONE);
        snapSearchBar.enableBackButton(true);
    }

    /**
     * Rewrites the filter fields for a search-box suggestion. City, month-year or last-month,
     * country and year categories empty the other date and place fields. The album field is left
     * as it was, and any other category changes no field before the name is derived.
     * shouldSelectAll is turned off, so the reloaded media start unselected.
     */
    private void setSearchParameters(Suggestion suggestion) {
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
    // endregion

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted storage permission starts the listing that populateViews deferred;
        // nothing else happens on denial.
        if (requestCode == REQUEST_WRITE_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            new GetMedias(this, this, action).execute();
        }
    }

    // region AsyncTask Classes
    class GetBucketFiles extends AsyncTask<Void, Void, ArrayList<BucketFile>> {
        /**
         * Loads the filtered local media off the main thread, then hands them to
         * GetMediasFromBuckets. The context must be this activity, since it is cast back to
         * SelectMediaActivity for the converter and its listener.
         */
        Context mContext;

        public GetBucketFiles(Context context) {
            mContext = context;
        }

        @Override
        protected ArrayList<BucketFile> doInBackground(Void... arg0) {
            return getSuggestedBucketFiles();
        }

        @Override
        protected void onPostExecute(ArrayList<BucketFile> result) {
            super.onPostExecute(result);
            // The old adapter is detached while the new list is converted.
            mRecyclerView.setAdapter(null);
            // Cover modes drop entries whose MIME type starts with video/ before conversion.
            if (isListFilled(result) && (action.equals(ACTION_GET_BOOK_COVER) || action == ACTION_GET_USER_COVER)) {
                Iterator<BucketFile> it = result.iterator();
                while (it.hasNext()) {
                    BucketFile b = it.next();
                    if (isObjectNotNull(b)) {
                        boolean remove = b.getFileType().startsWith("video/");
                        if (remove) {
                            it.remove();
                        }
                    }
                }
            }
            new GetMediasFromBuckets((SelectMediaActivity) mContext, result, (SelectMediaActivity) mContext).execute();
        }
    }

    /**
     * Reads one local album's files by bucket name in the background, sorts them with
     * CompareByDateReverse when at least one exists, and passes them to GetMediasFromBuckets with
     * this activity as listener.
     */
    class GetAlbumBucketFiles extends AsyncTask<Void, Void, ArrayList<BucketFile>> {

        String mAlbum;

        public GetAlbumBucketFiles(String album) {
            mAlbum = album;
        }

        @Override
        protected ArrayList<BucketFile> doInBackground(Void... arg0) {
            return Util.getFilesFromBucket(getContentResolver(), mAlbum);
        }

        @Override
        protected void onPostExecute(ArrayList<BucketFile> result) {
            super.onPostExecute(result);
            if (itemExists(result, 0)) {
                Collections.sort(result, new BucketFile.CompareByDateReverse());
            }
            new GetMediasFromBuckets(SelectMediaActivity.this, result, SelectMediaActivity.this).execute();
        }
    }

    // endregion
}
