/*
 * Lists photo albums for the user to pick from and returns the chosen one to the caller: device
 * galleries from Util.getGalleries, plus either a Google Photos row or the user's fetched Google
 * Photos albums. When Google Photos is enabled and an email is stored, the path is populateViews,
 * then fetchAuthToken with its background token request, then fireSearch and startNewSearch on the
 * UI thread, then fetchAndShowImages, whose background fetch fills mediaGalleries before
 * setListAdapter builds the rows. Otherwise setListAdapter runs at once, and tapping the Google
 * Photos row opens the account picker. setListAdapter needs write storage permission; without it,
 * it requests the permission and returns, and onRequestPermissionsResult calls it again once
 * granted. onActivityResult resumes the flow after the account picker, the Play Services error
 * dialog and the recoverable auth screen.
 */
package com.dravonix.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dravonix.R;
import com.dravonix.adapter.MediaGalleriesAdapter;
import com.dravonix.analytics.GoogleAnalyticsTracker;
import com.dravonix.googlephotos.Constants;
import com.dravonix.googlephotos.GDController;
import com.dravonix.model.MediaGallery;
import com.dravonix.model.User;
import com.dravonix.util.Util;
import com.dravonix.view.SnapHorizontalBar;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;

public class AlbumsActivity extends SnapActivity implements AdapterView.OnItemClickListener {

    /**
     * Request code for the storage permission request, matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_PERMISSION = 1;

    private static final String TAG = "AlbumsActivity";

    /**
     * Account whose token is requested, taken from the user's stored Google Photos email or from
     * the account picker; when it is null, fetchAuthToken opens the picker instead.
     */
    private String googleAccountName;

    private GDController gdController;

    /**
     * Written on the token task's background thread, then passed to gdController for the album
     * requests.
     */
    private String googleAuthToken;

    public static String BOOK_DATE = "book_date";

    public static String BOOK_NAME = "book_name";

    SnapHorizontalBar horizontalTopBar;

    ListView lvAlbums;

    MediaGalleriesAdapter imagesGalleryAdapter;

    /**
     * Rows shown in the list; setListAdapter builds them only while the list is empty and edits
     * the kept list on later calls.
     */
    ArrayList<MediaGallery> imageGalleries;

    /**
     * Intent action given to Util.getGalleries; it stays empty when the intent has none.
     */
    String action = "";

    /**
     * Static, so the page is shared by every instance; startNewSearch resets it to 1 before each
     * fetch.
     */
    public static int currentPage = 1;

    private int lastItem = 0;

    private boolean endOfResultsDisplay = false;

    /**
     * Remote albums collected by fetchAndShowImages across fetches; setListAdapter puts them ahead
     * of the local rows.
     */
    ArrayList<MediaGallery> mediaGalleries = new ArrayList<MediaGallery>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_albums);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleAnalyticsTracker.trackScreen("Select Album");
    }

    @Override
    public void registerCallbacks() {

    }

    @Override
    public void setGlobalVariables() {
        this.gdController = GDController.getInstance();
        // The action is copied only when both the intent and its action are non-null.
        if (Util.isObjectNotNull(getIntent())) {
            Intent data = getIntent();
            if (Util.isObjectNotNull(data.getAction())) {
                action = data.getAction();
            }
        }
    }

    @Override
    public void registerIds(View view) {
        horizontalTopBar = (SnapHorizontalBar) findViewById(R.id.horizontalBarTopAlbumsActivity);
        lvAlbums = (ListView) findViewById(R.id.lvAlbumsActivity);
    }

    @Override
    public void setListeners() {
        horizontalTopBar.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void populateViews() {
        // The dialog is dismissed by setListAdapter once rows are bound, or by the error, offline
        // and permission-denied paths.
        showLoadingDialog();
        User user = User.getInstance();
        if (user.shouldLoadGooglePhotos() && Util.isStringValid(user.getGooglePhotosEmail())) {
            this.googleAccountName = user.getGooglePhotosEmail();
            this.fetchAuthToken();
        } else {
            setListAdapter();
        }
    }

    private void setListAdapter() {
        // Without the permission, nothing is built; the loading dialog stays up until
        // onRequestPermissionsResult rebuilds or dismisses it.
        int hasWriteExternalContentPermission = ContextCompat.checkSelfPermission(AlbumsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalContentPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(AlbumsActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
            return;
        }
        if (!Util.isObjectNotNull(imageGalleries)) {
            imageGalleries = new ArrayList<>();
        }
        // On the first build, a Google Photos row leads the list only when the user has not
        // enabled Google Photos or has no stored email; device galleries follow.
        if (!Util.isListFilled(imageGalleries)) {
            User user = User.getInstance();
            if (!user.shouldLoadGooglePhotos() || !Util.isStringValid(user.getGooglePhotosEmail())) {
                Bitmap iconGooglePhotos = BitmapFactory.decodeResource(this.getResources(), R.drawable.albums_google_photos);
                imageGalleries.add(new MediaGallery(getString(R.string.google_photos), iconGooglePhotos));
            }
            ArrayList<MediaGallery> galleries = Util.getGalleries(this, this.getContentResolver(), action);
            imageGalleries.addAll(galleries);
        } else {
            // On a rebuild, a leading Google Photos row is dropped once the user has enabled
            // Google Photos.
            if (User.getInstance().shouldLoadGooglePhotos() && Util.itemExists(imageGalleries, 0) && imageGalleries.get(0).getGalleryName().equals(getString(R.string.google_photos))) {
                imageGalleries.remove(0);
            }
        }
        // Insertion at i = 0, 1, 2… keeps the remote albums in their order ahead of the local
        // rows: remote [A, B] and rows [X, Y] give [A, B, X, Y].
        if (Util.isListFilled(mediaGalleries)) {
            int i = 0;
            for (MediaGallery mediaGallery : mediaGalleries) {
                imageGalleries.add(i, mediaGallery);
                i++;
            }
        }
        this.imagesGalleryAdapter = new MediaGalleriesAdapter(AlbumsActivity.this, imageGalleries, 1);
        lvAlbums.setAdapter(imagesGalleryAdapter);
        lvAlbums.setOnItemClickListener(this);
        dismissLoadingDialog();
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        MediaGallery mediaGallery = (MediaGallery) ((ListView) l).getAdapter().getItem(position);
        // The Google Photos row starts a token fetch, or the account picker when no account is
        // stored; any other row is returned to the caller.
        if (mediaGallery.getGalleryName().equals(getString(R.string.google_photos))) {
            showLoadingDialog();
            User user = User.getInstance();
            if (user.shouldLoadGooglePhotos() && Util.isStringValid(user.getGooglePhotosEmail())) {
                this.googleAccountName = user.getGooglePhotosEmail();
                this.fetchAuthToken();
            } else {
                Log.d("", "Choosing Google Account to be used");
                this.chooseGoogleAccount();
            }
        } else {
            Intent data = new Intent();
            // Pages are media count divided by Constants.URL_MAX_NUMBER_OF_RESULTS, rounded up
            // twice: with 45 medias and a page size of 20, 2.25 becomes 3; 41 gives 2.05, also 3.
            int pages = new BigDecimal(mediaGallery.getNumberOfMedias()).divide(new BigDecimal(Constants.URL_MAX_NUMBER_OF_RESULTS), 2, BigDecimal.ROUND_UP).setScale(0, BigDecimal.ROUND_UP).intValue();
            data.putExtra("gd_url", mediaGallery.getAlbumUrl());
            data.putExtra("album", mediaGallery.getGalleryName());
            // An empty album gives 0 pages, so the caller gets at least 1.
            data.putExtra("gp_num_of_pages", pages <= 0 ? 1 : pages);
            this.setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * True only for SUCCESS; a user-recoverable error shows the Play Services dialog on the UI
     * thread under request code 1002 and returns false, and any other error returns false with no
     * dialog.
     */
    private boolean isGooglePlayServicesAvailable() {
        final int connectionStatusCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                            connectionStatusCode, AlbumsActivity.this, 1002);
                    dialog.show();
                }
            });
            return false;
        }
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    private void fetchAndShowImages() {
        // Offline, no task runs; the dialog is dismissed and a generic request error is shown.
        if (com.dravonix.googlephotos.Util.isDeviceOnline(getApplicationContext())) {
            new AsyncTask<ArrayList<MediaGallery>, Void, ArrayList<MediaGallery>>() {
                @Override
                protected ArrayList<MediaGallery> doInBackground(ArrayList<MediaGallery>... args) {
                    // The list is replaced only when null or empty, so albums from earlier fetches
                    // stay and each new page is appended.
                    if (!Util.isListFilled(mediaGalleries)) {
                        mediaGalleries = new ArrayList<MediaGallery>();
                    }
                    // Runs off the UI thread; a null result is passed on as null to onPostExecute.
                    ArrayList<MediaGallery> galleries = gdController.getGooglePhotosGaleries(currentPage, googleAccountName);
                    if (Util.isObjectNotNull(galleries)) {
                        mediaGalleries.addAll(galleries);
                        return mediaGalleries;
                    } else {
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(ArrayList<MediaGallery> galleries) {
                    // A null or empty result clears the stored Google Photos email, so the next
                    // visit does not retry that account, and shows an unknown-user error.
                    if (Util.isListFilled(galleries)) {
                        setListAdapter();
                    } else {
                        User.getInstance().setGooglePhotosEmail("");
                        dismissLoadingDialog();
                        showRequestErrorDialog(getString(R.string.unknown_user));
                    }
                }
            }.execute();
        } else {
            dismissLoadingDialog();
            showRequestErrorDialog(null);
        }
    }

    private void fetchAuthToken() {
        if (googleAccountName != null) {
            // The account name is saved in this activity's private preferences under "accountName"
            // before the token is requested.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("accountName", googleAccountName);
            editor.commit();
            if (com.dravonix.googlephotos.Util.isDeviceOnline(getApplicationContext())) {
                AsyncTask<Object, Object, Object> createTask = new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... args) {
                        try {
                            Log.d(TAG, "Requesting token for account: " + googleAccountName);
                            // getToken blocks on the network, so it is called from doInBackground;
                            // the scope asks for profile, email and Picasa web data access.
                            googleAuthToken = GoogleAuthUtil.getToken(
                                    getApplicationContext(), googleAccountName, "oauth2:profile email https://picasaweb.google.com/data/");
                            Log.d(TAG, "Received Token");
                            gdController.setAPIToken(googleAuthToken);
                            // The album fetch is started on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fireSearch();
                                }
                            });
                        } catch (IOException e) {
                            // IO and auth failures are logged here, and the local list is built
                            // instead.
                            Log.e(TAG, "Token request failed", e);
                            showGalleriesOnUiThread();
                        } catch (UserRecoverableAuthException e) {
                            // Opens the consent screen under request code 1003; onActivityResult
                            // retries fetchAuthToken when it returns RESULT_OK.
                            startActivityForResult(e.getIntent(), 1003);
                        } catch (GoogleAuthException e) {
                            Log.e(TAG, "Token request failed", e);
                            showGalleriesOnUiThread();
                        }
                        return null;
                    }

                };
                createTask.execute();
            } else {
                Toast.makeText(this, "Device not online",
                        Toast.LENGTH_LONG).show();
                // Offline, the token is skipped and only the local galleries are listed.
                setListAdapter();
            }
        } else {
            this.chooseGoogleAccount();
        }
    }

    public void fireSearch() {
        this.startNewSearch();
    }

    /**
     * Lets the token task's background thread rebuild the list, since setListAdapter touches
     * views.
     */
    private void showGalleriesOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setListAdapter();
            }
        });
    }

    private void startNewSearch() {
        // The controller's image feed is cleared and the page reset, but mediaGalleries keeps
        // earlier albums.
        gdController.getImageFeed().clear();
        this.currentPage = 1;
        this.fetchAndShowImages();
    }

    private void chooseGoogleAccount() {
        // The picker offers only "com.google" accounts and does not force a prompt; its result
        // comes back under request code 1000.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                new String[]{"com.google"}, false, null, null, null, null);
        Log.d(TAG, "Starting activity for Choosing Account");
        startActivityForResult(intent, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1000:
                // A picked account becomes both the name for the token and the user's stored
                // Google Photos email.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    googleAccountName = data.getStringExtra("authAccount");
                    User.getInstance().setGooglePhotosEmail(googleAccountName);
                    this.fetchAuthToken();
                } else if (resultCode == RESULT_CANCELED) {
                    Log.d(TAG, "Google account unspecified");
                    User.getInstance().userAllowedGooglePhotos(false);
                    setListAdapter();
                }
                break;

            case 1001:
                // A failed or cancelled result under 1001 reopens the account picker.
                if (resultCode != RESULT_OK) {
                    chooseGoogleAccount();
                }
                break;

            case 1002:
                if (resultCode != RESULT_OK) {
                    // The check runs again and may show the Play Services dialog again.
                    this.isGooglePlayServicesAvailable();
                }
                break;

            case 1003:
                if (resultCode == RESULT_OK)
                    this.fetchAuthToken();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION: {
                // An empty grant array means the request was interrupted; like a denial, it only
                // dismisses the dialog and leaves the list unset.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setListAdapter();
                } else {
                    dismissLoadingDialog();
                }
                break;
            }
        }
    }
}
