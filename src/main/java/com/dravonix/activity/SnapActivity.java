/*
 * Base screen for the app's activities that fixes the setup order of every screen and offers
 * shared dialog, keyboard, fragment and background service helpers. A subclass calls one of the
 * onCreate overloads with its layout, which then runs the ScreenInterface hooks in a fixed order:
 * global variables, view lookups, callbacks, listeners, then view population. Requests added
 * through registerCallback are cancelled when the activity is destroyed. The static start methods
 * launch a service only when ActivityManager does not already list it as running. Four of them
 * pass a single PostCompleteReceiver held in SnapApplication, whose Handler runs on the main
 * looper.
 */
package com.dravonix.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.Toast;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.dravonix.R;
import com.dravonix.dialog.OnSnapMessageDialogButtonClick;
import com.dravonix.dialog.SnapDialogController;
import com.dravonix.dialog.SnapMessageDialog;
import com.dravonix.interfaces.ScreenInterface;
import com.dravonix.model.Audio;
import com.dravonix.restclient.Cancelable;
import com.dravonix.restclient.service.BookService;
import com.dravonix.restclient.service.UserService;
import com.dravonix.service.CheckAppDataSizeService;
import com.dravonix.service.ConvertFilesService;
import com.dravonix.service.DownloadFilesService;
import com.dravonix.service.GooglePhotosBookStatusService;
import com.dravonix.service.PostCompleteReceiver;
import com.dravonix.service.PostCompletedMediasService;
import com.dravonix.service.SuggestionsService;
import com.dravonix.service.UploadFilesService;
import com.dravonix.util.Util;

import java.util.ArrayList;
import java.util.List;

public abstract class SnapActivity extends BaseActivity implements ScreenInterface {

    /**
     * Each constant is the fully qualified class name of a service and is compared against
     * running-service class names in isMyServiceRunning, so it must be changed if that service
     * class is renamed or moved.
     */
    public static final String DOWNLOAD_SERVICE = "com.dravonix.service.DownloadFilesService";
    public static final String UPLOAD_SERVICE = "com.dravonix.service.UploadFilesService";
    public static final String SUGGESTIONS_SERVICE = "com.dravonix.service.SuggestionsService";
    public static final String CONVERT_FILES_SERVICE = "com.dravonix.service.ConvertFilesService";
    public static final String POST_COMPLETED_SERVICE = "com.dravonix.service.PostCompletedMediasService";
    public static final String GOOGLE_PHOTOS_BOOK_STATUS_SERVICE = "com.dravonix.service.GooglePhotosBookStatusService";
    public static final String CHECK_APP_SIZE_SERVICE = "com.dravonix.service.CheckAppDataSizeService";
    /**
     * Static, so it is shared by every activity instance: while it is true, a showLoadingDialog
     * call from any screen is ignored.
     */
    public static boolean isShowingLoading = false;

    /**
     * True only in the instance that opened the current loading dialog, so onDestroy dismisses it
     * only from that activity.
     */
    private boolean mShowsLoading = false;

    SnapDialogController mDialogController;
    /**
     * Filled through registerCallback; each entry gets onCancel when the activity is destroyed.
     */
    ArrayList<Cancelable> mCallbacks;

    /**
     * Set only by registerS3 and stays null until that method has run.
     */
    TransferUtility transferUtility;

    UserService mUserService;

    BookService mBookService;

    @Override
    protected abstract void onCreate(Bundle savedInstanceState);

    /**
     * Portrait-only setup. The content view is set before registerIds so the layout's views can be
     * found, and mCallbacks and mDialogController exist before the hooks run so registerCallbacks
     * and later dialog calls can use them; the keyboard is hidden last, after the views exist.
     */
    protected void onCreate(Bundle savedInstanceState, int layout) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mCallbacks = new ArrayList<>();
        mDialogController = new SnapDialogController(this);
        setGlobalVariables();
        registerIds(null);
        registerCallbacks();
        setListeners();
        populateViews();
        setStatusBarColor();
        hideKeyboard();
    }

    /**
     * Same sequence as the portrait overload but with a caller-chosen orientation; passing 0 skips
     * setRequestedOrientation entirely.
     */
    protected void onCreate(Bundle savedInstanceState, int layout, int screenOrientation) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        if (screenOrientation != 0) {
            setRequestedOrientation(screenOrientation);
        }
        Audio.findById(Audio.class, 1L);
        mCallbacks = new ArrayList<>();
        mDialogController = new SnapDialogController(this);
        setGlobalVariables();
        registerIds(null);
        registerCallbacks();
        setListeners();
        populateViews();
        setStatusBarColor();
        hideKeyboard();
    }

    @Override
    public void onDestroy() {
        // Every registered callback is cancelled first, then the loading dialog is closed if this
        // activity opened it, and only then does the platform tear the activity down.
        for (Cancelable callback : mCallbacks) {
            callback.onCancel();
        }
        if (mShowsLoading) {
            dismissLoadingDialog();
        }
        super.onDestroy();
    }

    /**
     * Swaps the fragment in container id without a back stack entry, so Back does not restore the
     * previous fragment; commit is applied asynchronously.
     */
    void replaceFragment(int id, Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction().replace(id, fragment, tag).commit();
    }

    /**
     * Like the three-argument version but records the transaction under backStackTag, so Back pops
     * it and brings back the replaced fragment.
     */
    void replaceFragment(int id, Fragment fragment, String tag, String backStackTag) {
        getSupportFragmentManager().beginTransaction().replace(id, fragment, tag).addToBackStack(backStackTag).commit();
    }

    /**
     * Builds an S3 client from Cognito cached credentials in the US East 1 region and wraps it in
     * a TransferUtility bound to the application context, which outlives this activity; call it
     * before anything uses transferUtility.
     */
    void registerS3() {
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                SnapActivity.this.getApplicationContext(),
                "us-east-1:YOUR_IDENTITY_POOL_ID",
                Regions.US_EAST_1
        );
        AmazonS3Client s3 = new AmazonS3Client(credentialsProvider);
        transferUtility = new TransferUtility(s3, SnapActivity.this.getApplicationContext());
    }

    /**
     * Entries are kept until onDestroy; adding the same callback twice makes onCancel run once per
     * entry.
     */
    void registerCallback(Cancelable callback) {
        mCallbacks.add(callback);
    }

    /**
     * Builds and shows the controller's dialog, then sets both the shared flag and this activity's
     * flag.
     */
    public void showLoadingDialog() {
        if (!isShowingLoading) {
            mDialogController.buildDialog(0, null);
            mDialogController.safellyShowBuildDialog();
            isShowingLoading = true;
            mShowsLoading = true;
        }
    }

    /**
     * Acts whenever the shared flag is set, not only when this activity showed the dialog; it asks
     * this activity's controller to dismiss its current dialog and clears both flags.
     */
    public void dismissLoadingDialog() {
        if (isShowingLoading) {
            mDialogController.safellyDismissCurrentDialog("p");
            isShowingLoading = false;
            mShowsLoading = false;
        }
    }

    public void toastIt(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * A null or empty title hides the title area; no click listener is attached.
     */
    public void showMessageDialog(String title, String message) {
        SnapMessageDialog dialog;
        dialog = new SnapMessageDialog(this, false, null);
        if (title == null || title.equals(""))
            dialog.hideTitle();
        else
            dialog.setTittle(title);
        dialog.setMessage(message);
        dialog.show();
    }

    /**
     * Same as the two-argument form but forwards button clicks to onButtonClickListener.
     */
    public void showMessageDialog(String title, String message,
                                  OnSnapMessageDialogButtonClick onButtonClickListener) {
        SnapMessageDialog dialog;
        dialog = new SnapMessageDialog(this, false, onButtonClickListener);
        if (title == null || title.equals(""))
            dialog.hideTitle();
        else
            dialog.setTittle(title);
        dialog.setMessage(message);
        dialog.show();
    }

    /**
     * The dialog is built with its second flag set to true. ok and cancel must not be null, since
     * equals is called on them; an empty string keeps the dialog's own label, so ok "Delete" with
     * cancel "" relabels only the OK button.
     */
    public void showCancelableDialog(String title, String message, String ok, String cancel,
                                     OnSnapMessageDialogButtonClick onButtonClickListener) {
        SnapMessageDialog dialog;

        dialog = new SnapMessageDialog(this, true, onButtonClickListener);
        if (title == null || title.equals(""))
            dialog.hideTitle();
        else
            dialog.setTittle(title);

        if (!ok.equals("")) {
            dialog.setOkButtonTitle(ok);
        }
        if (!cancel.equals("")) {
            dialog.setCancelButtonTitle(cancel);
        }
        dialog.setMessage(message);
        dialog.show();
    }

    /**
     * Shown without a title, because the null title takes the hideTitle branch.
     */
    public void showInfoMessage(String message) {
        showMessageDialog(null, message);
    }

    /**
     * Shows an error dialog, with a generic message when none is given
     */
    public void showRequestErrorDialog(String message) {
        // Null falls back to the generic_error string; an empty message is shown as it is.
        if (message == null) {
            message = getString(R.string.generic_error);
        }
        showMessageDialog(null, message);
    }

    /**
     * Sets the status bar color on Android versions that support it
     */
    public void setStatusBarColor() {
        // Window.setStatusBarColor exists from API 21, so older devices keep the theme's bar
        // color.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.dark_text_gray));
        }
    }

    /**
     * Hides the keyboard
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        // check if no view has focus:
        if (view != null) {
            // The focused view's window token identifies which window's input method to close;
            // flag 0 adds no extra conditions.
            InputMethodManager inputManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows the keyboard
     */
    public void showKeyboard() {
        // SHOW_IMPLICIT marks the request as not explicitly made by the user, so the system may
        // decline to show the keyboard.
        View view = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Gets View by position
     *
     * @param pos      position of View
     * @param listView grid holding the View
     * @return View
     */
    public View getViewByPosition(int pos, GridView listView) {
        // Visible children are indexed from 0 at the first visible position. With first visible 10
        // and 5 children, last is 14: pos 12 maps to child 2, while pos 20 is outside, so the
        // adapter builds a new view for it that is not attached to the grid.
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Scans every running service (limit Integer.MAX_VALUE) for a class name equal to serviceName
     * and stops at the first match. The result stays false when the Util checks on the context or
     * the list fail; serviceName must not be null.
     */
    public static boolean isMyServiceRunning(Context context, String serviceName) {
        boolean should = false;
        if (Util.isObjectNotNull(context)) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
            if (Util.isListFilled(list)) {
                for (ActivityManager.RunningServiceInfo service :
                        list) {
                    if (serviceName.equals(service.service.getClassName())) {
                        should = true;
                        break;
                    }
                }
            }
        }
        return should;
    }

    /**
     * Replaces the shared receiver with a new one, so a listener attached to the previous instance
     * is no longer reached through SnapApplication.
     */
    public static void initializeReceiver() {
        SnapApplication.mReceiver = new PostCompleteReceiver(new Handler(Looper.getMainLooper()));
    }

    /**
     * A non-null listener always gets a brand new PostCompleteReceiver rather than the current
     * one; null clears the shared receiver, so the next receiver-passing start builds a fresh one.
     * Services already running keep the receiver they were started with.
     */
    public static void setReceiver(PostCompleteReceiver.Receiver mRepositoryResultReceiver) {
        if (Util.isObjectNotNull(mRepositoryResultReceiver)) {
            SnapActivity.initializeReceiver();
            SnapApplication.mReceiver.setReceiver(mRepositoryResultReceiver);
        } else {
            SnapApplication.mReceiver = null;
        }
    }

    /**
     * Pattern shared by the receiver-passing starters: skip if already running, create the shared
     * receiver if absent, then pass it under the "receiver" extra on an ACTION_SYNC intent.
     */
    public static void startGooglePhotosService(Context context) {
        if (Util.isObjectNotNull(context) && !isMyServiceRunning(context, GOOGLE_PHOTOS_BOOK_STATUS_SERVICE)) {
            if (!Util.isObjectNotNull(SnapApplication.mReceiver)) {
                SnapActivity.initializeReceiver();
            }
            Intent intent = new Intent(Intent.ACTION_SYNC, null, context, GooglePhotosBookStatusService.class);
            intent.putExtra("receiver", SnapApplication.mReceiver);
            context.startService(intent);
        }
    }

    public static void startDownloadService(Context context) {
        if (Util.isObjectNotNull(context) && !isMyServiceRunning(context, DOWNLOAD_SERVICE)) {
            if (!Util.isObjectNotNull(SnapApplication.mReceiver)) {
                SnapActivity.initializeReceiver();
            }
            Intent intent = new Intent(Intent.ACTION_SYNC, null, context, DownloadFilesService.class);
            intent.putExtra("receiver", SnapApplication.mReceiver);
            context.startService(intent);
        }
    }

    public static void startUploadService(Context context) {
        if (Util.isObjectNotNull(context) && !isMyServiceRunning(context, UPLOAD_SERVICE)) {
            if (!Util.isObjectNotNull(SnapApplication.mReceiver)) {
                SnapActivity.initializeReceiver();
            }
            Intent intent = new Intent(Intent.ACTION_SYNC, null, context, UploadFilesService.class);
            intent.putExtra("receiver", SnapApplication.mReceiver);
            context.startService(intent);
        }
    }

    /**
     * No receiver extra is attached for this service.
     */
    public static void startSuggestionsService(Context context) {
        if (Util.isObjectNotNull(context) && !isMyServiceRunning(context, SUGGESTIONS_SERVICE)) {
            Intent intent = new Intent(Intent.ACTION_SYNC, null, context, SuggestionsService.class);
            context.startService(intent);
        }
    }

    public static void startConvertFilesService(Context context) {
        if (Util.isObjectNotNull(context) && !isMyServiceRunning(context, CONVERT_FILES_SERVICE)) {
            Intent intent = new Intent(Intent.ACTION_SYNC, null, context, ConvertFilesService.class);
            context.startService(intent);
        }
    }

    public static void startCheckAppDataSizeService(Context context) {
        if (Util.isObjectNotNull(context) && !isMyServiceRunning(context, CHECK_APP_SIZE_SERVICE)) {
            Intent intent = new Intent(Intent.ACTION_SYNC, null, context, CheckAppDataSizeService.class);
            context.startService(intent);
        }
    }

    public static void startPostCompleteMediaService(Context context) {
        if (Util.isObjectNotNull(context) && !isMyServiceRunning(context, POST_COMPLETED_SERVICE)) {
            if (!Util.isObjectNotNull(SnapApplication.mReceiver)) {
                SnapActivity.initializeReceiver();
            }
            Intent intent = new Intent(Intent.ACTION_SYNC, null, context, PostCompletedMediasService.class);
            intent.putExtra("receiver", SnapApplication.mReceiver);
            context.startService(intent);
        }
    }

    /**
     * Starts six services in this order, each skipped if it is already running; the data-size
     * check is not among them.
     */
    public static void startAllServices(Context context) {
        SnapActivity.startDownloadService(context);
        SnapActivity.startUploadService(context);
        SnapActivity.startConvertFilesService(context);
        SnapActivity.startPostCompleteMediaService(context);
        SnapActivity.startSuggestionsService(context);
        SnapActivity.startGooglePhotosService(context);
    }

    /**
     * Subset of startAllServices: upload, conversion and completed-media posting, without
     * download, suggestions or the photos status service.
     */
    public static void startUploadServices(Context context) {
        SnapActivity.startUploadService(context);
        SnapActivity.startConvertFilesService(context);
        SnapActivity.startPostCompleteMediaService(context);
    }
}
