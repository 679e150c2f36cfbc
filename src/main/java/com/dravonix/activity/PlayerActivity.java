/*
 * Plays one book full-screen as a timed slideshow: the cover first, then each media in order, with
 * images held for a countdown and videos played in a FensterVideoView, while the book's audio
 * tracks run underneath. The ordered media list sits in the static DataHolder enum, and
 * currentObjectToDisplay indexes into it. setNextBookChapter loads the entry at that index and
 * then steps the index forward. pauseBook steps it back for non-cover entries, so a later playBook
 * reloads or resumes the same entry. A finished countdown or video either loads the next entry or
 * calls availableMediasReproductionDone, which waits for download results or ends through
 * finishPlayer.
 */
package com.dravonix.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvodor.fenster.BitmapHelper;
import com.velvodor.fenster.BucketFile;
import com.velvodor.fenster.controller.FensterPlayerClickListener;
import com.velvodor.fenster.controller.FensterPlayerControllerVideoListener;
import com.velvodor.fenster.controller.FensterPlayerControllerVisibilityListener;
import com.velvodor.fenster.view.FensterVideoView;
import com.dravonix.R;
import com.dravonix.analytics.GoogleAnalyticsTracker;
import com.dravonix.dialog.DateDialog;
import com.dravonix.dialog.PlayOptionsDialog;
import com.dravonix.enums.CachedImageType;
import com.dravonix.enums.DownloadPriority;
import com.dravonix.enums.PlayOptions;
import com.dravonix.interfaces.OnFavoriteClickListener;
import com.dravonix.listener.OnImageLoadedListener;
import com.dravonix.listener.OnSwipeTouchListener;
import com.dravonix.listener.OnViewScreenShotCreatedListener;
import com.dravonix.model.Audio;
import com.dravonix.model.Book;
import com.dravonix.model.BookCover;
import com.dravonix.model.JumpToOption;
import com.dravonix.model.Media;
import com.dravonix.model.User;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.SafeCallback;
import com.dravonix.restclient.parameter.AddRemoveTopFilmParameter;
import com.dravonix.restclient.parameter.GetLikesParameter;
import com.dravonix.restclient.parameter.ViewBookParameter;
import com.dravonix.restclient.response.AddRemoveTopFilmResponse;
import com.dravonix.restclient.response.GetLikesResponse;
import com.dravonix.restclient.response.ViewBookResponse;
import com.dravonix.service.DownloadFilesService;
import com.dravonix.service.FileStatus;
import com.dravonix.service.PostCompleteReceiver;
import com.dravonix.util.Blur;
import com.dravonix.util.DateUtil;
import com.dravonix.util.RoundedImageWorker;
import com.dravonix.util.S3_Util;
import com.dravonix.util.Util;
import com.dravonix.view.SnapEditText;
import com.dravonix.view.SnapImageButton;
import com.dravonix.view.SnapProgressIndicator;
import com.dravonix.view.SnapTextView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import eightbitlab.com.blurview.BlurView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

import static com.dravonix.util.Util.fileExists;
import static com.dravonix.util.Util.generateSignedUrl;
import static com.dravonix.util.Util.getBitmapFromView;
import static com.dravonix.util.Util.getShareIntent;
import static com.dravonix.util.Util.isListFilled;
import static com.dravonix.util.Util.isMediaBeingDownloaded;
import static com.dravonix.util.Util.isNotAtLowMemory;
import static com.dravonix.util.Util.isObjectNotNull;
import static com.dravonix.util.Util.isStringValid;
import static com.dravonix.util.Util.isStringValidNumber;
import static com.dravonix.util.Util.itemExists;
import static com.dravonix.util.Util.loadImageToImageView;
import static com.dravonix.util.Util.shouldCreateShareImageForBook;
import static com.dravonix.util.Util.treatRequestFailure;
import static com.dravonix.util.Util.treatStatusNotOk;

public class PlayerActivity extends SnapActivity implements View.OnClickListener, DateDialog.DatePickerListener,
        FensterPlayerControllerVisibilityListener, FensterPlayerControllerVideoListener,
        FensterPlayerClickListener, PlayOptionsDialog.PlayOptionsDialogInterface, OnViewScreenShotCreatedListener,
        OnImageLoadedListener, PostCompleteReceiver.Receiver, OnFavoriteClickListener {

    /**
     * Keys shared by the launching intent and the saved-state Bundle. setGlobalVariables reads
     * BOOK_ID_EXTRA, IS_MY_BOOK_EXTRA and PLAY_OPTION_EXTRA from the intent. onSaveInstanceState
     * writes every key except IS_MY_BOOK_EXTRA, and onRestoreInstanceState reads that same set
     * back.
     */
    public static final String OBJECT_TO_DISPLAY_EXTRA = "object_to_display";
    public static final String BOOK_STATUS_EXTRA = "book_status";
    public static final String TIME_REMAINING_EXTRA = "time_remaining";
    public static final String CURRENT_VIDEO_POSITION_EXTRA = "current_video_position";
    public static final String CURRENT_AUDIO_POSITION_EXTRA = "current_audio_position";
    public static final String IS_PLAYING_COVER_EXTRA = "is_playing_cover";
    public static final String IS_PLAYING_VIDEO_EXTRA = "is_playing_video";
    public static final String BOOK_ID_EXTRA = "book_id";
    public static final String PROGRESS_POSITION_EXTRA = "progress_position";
    public static final String IS_MY_BOOK_EXTRA = "is_my_book";
    public static final String PLAY_OPTION_EXTRA = "play_option";
    public static final String SHOULD_PLAY_EXTRA = "should_play";
    private static final String DEBUG_TAG_Video = "PlayerActivity_Video";
    /**
     * Static, so other classes can read them. onPostCreate sets isListingMedias true and
     * isNotPlaying false. The list setters and setPlayerEnabled(true) clear isListingMedias,
     * onPause sets it again on a configuration change, and finishPlayer sets isNotPlaying back to
     * true.
     */
    public static boolean isListingMedias = false;
    public static boolean isNotPlaying = true;
    private static final String DEBUG_TAG = "PlayerActivity";
    /**
     * Request codes matched in onActivityResult: REQUEST_WATCH_NOW restarts playback and
     * REQUEST_COMMENTS reloads the book from storage. REQUEST_EDIT_BOOK is passed when the editor
     * is opened.
     */
    static final int REQUEST_WATCH_NOW = 101;
    static final int REQUEST_COMMENTS = 102;
    public static final int REQUEST_EDIT_BOOK = 108;
    View view;
    private FensterVideoView textureView;
    ImageView ivChapter;
    ImageView ivChapterBlur;
    ImageView ivLoadingBlur;
    ImageView ivBookCover;
    SnapImageButton ibPlayPause;
    SnapImageButton sibBookMenu;
    SnapImageButton sibComments;
    SnapImageButton ivLikeBook;
    SnapProgressIndicator spiChapterProgress;
    SnapTextView stvCurrentChapter;
    SnapTextView stvBookDate;
    SnapTextView stvBookTitle;
    SnapTextView stvBookName;
    SnapTextView stvBookAuthor;
    SnapTextView stvAuthorName;
    ProgressBar pbPlayer;
    LinearLayout llTopButtons;
    LinearLayout llTitle;
    LinearLayout llBottomLeftButtons;
    LinearLayout llBottomRightButtons;
    LinearLayout viewGradient;
    ImageView ivAuthorPhoto;
    FrameLayout flMain;
    FrameLayout flViewDisable;
    DateDialog ddController;
    boolean isPlayingVideo = false;
    /**
     * canPlay stays false until onPostCreate has set up the book; until then the play/pause button
     * only shows cantPlayMessage as a toast.
     */
    String cantPlayMessage = "Still loading files";
    boolean canPlay = false;
    /**
     * Runs the updateProgress loop on the main thread; stopUpdatingVideoProgress removes its
     * pending runs.
     */
    private Handler mHandler = new Handler();
    private final long interval = 10;
    /**
     * Index into the DataHolder list of the entry to load next, where -1 means nothing is chosen
     * yet. setBookCover raises it by one, setNextBookChapter raises it after every load, and
     * pauseBook lowers it for non-cover entries, so while an entry is on screen the value usually
     * points one past it.
     */
    int currentObjectToDisplay = -1;
    int currentChapterPosition = 1;
    /**
     * Values for currentBookStatus. The field starts PAUSED, which onPostCreate reads as a fresh
     * start, while onRestoreInstanceState forces RESUMED to select the restore path.
     */
    final int PAUSED = 1;
    final int RESUMED = 0;
    int currentBookStatus = PAUSED;
    Long currentTimeStamp;
    BookCover bookCover;
    MyCountDownTimer countDownTimer;
    /**
     * Fraction of the progress ring, from 0 to 1, reached when the countdown was paused.
     * MyCountDownTimer adds it to its own progress so a resumed image continues from that point.
     * It is cleared when a countdown finishes or a new chapter is picked from the jump-to dialog.
     */
    Float lastCurrentProgressPosition = 0.0f;
    /**
     * Milliseconds left in the running countdown, written on every tick and zeroed in onFinish.
     * When positive, it replaces the full length as the countdown's running time on restart.
     */
    long timeRemaining = 0;
    int currentVideoPosition = 0;
    int currentAudioPosition = 0;
    String bookId = "";
    int playOptionIndex = 0;
    /**
     * Index in audios of the track startAudio loads next; it is raised after each successful load.
     */
    int nextAudioToPlay = 0;
    boolean isMyBook = true;
    boolean isPlayingCover = true;
    boolean settingNextChapter = false;
    Animation animationScale;
    Animation fadeIn;
    Animation fadeOut;
    List<Audio> audios;
    AudioManager audioManager;
    ArrayList<JumpToOption> jumpToOptions = new ArrayList<>();
    /**
     * True during a horizontal scrub; while it is set, setProgress does not end the video even
     * when the ring reaches full.
     */
    boolean mDragging;
    boolean restoredValues = false;
    MediaPlayer mp;
    /**
     * Scrub state: initialPosition is the last touch x in pixels, with 0 meaning no move has been
     * seen yet. width is the screen width from setGlobalVariables, and the three times are video
     * milliseconds used by actionMove and setCurrentVideoPosition.
     */
    float initialPosition = 0;
    int width = 0;
    float totalTime = 0;
    float currentTime = 0;
    float resultTime = 0;
    boolean shouldPlay = true;
    /**
     * Records that this activity muted the music stream, so unMuteAudio only undoes a mute it made
     * itself and mute and unmute calls stay paired.
     */
    boolean savedStreamMuted = false;
    /**
     * isFirstTimeLoadingMediasToWatch lets only the first setCompletePlay call jump to unplayed
     * new medias. isReproductionDone decides in finishPlayer whether the last-watched stamp is
     * cleared, shouldGetDownloadUpdates gates onReceiveResult, and isClickEnabled blocks a second
     * tap-to-skip until enableJumpToNext re-arms it.
     */
    boolean isFirstTimeLoadingMediasToWatch = true;
    boolean isWatchingJustNewMedias = false;
    boolean isReproductionDone = false;
    boolean shouldGetDownloadUpdates = false;
    boolean isClickEnabled = true;
    boolean hasNewMedias = false;
    private boolean isFirstMediaContinuingReproduction = false;
    private boolean lastMediaPlayed = false;
    Book book;
    Media currentMedia;
    /**
     * Medias of the book that cannot be played yet, with duplicates removed. A non-empty list
     * keeps setNextBookChapter and setNormalCompletePlay from treating the book as finished.
     */
    List<Media> mediasStillNotAvailable;
    SafeCallback<GetLikesResponse> getLikesResponseCallback;
    SafeCallback<AddRemoveTopFilmResponse> mAddRemoveTopFilmCallback;
    PlayOptionsDialog playOptionsDialog;
    /**
     * Guards setLoadingView so the blurred loading image is requested once; a failed load clears
     * it so the next call tries again.
     */
    boolean isCoverLoaded = false;
    int currentMediaId = -1;
    File bitmapFile;
    Book shareBook;
    SafeCallback<ViewBookResponse> mViewBookCallback;
    /**
     * waitingNewMedia is true while playback is stopped for a download.
     * alreadyFinishedToLoadChapter marks that the awaited media arrived while the play options
     * dialog was open, so OnCancel loads it when the dialog closes.
     */
    private boolean waitingNewMedia = false;
    private boolean alreadyFinishedToLoadChapter = false;

    /**
     * Set in onFavoriteClick before the add or remove request, and read back by
     * mAddRemoveTopFilmCallback to store the result on that book.
     */
    boolean favoriteBook;
    String favoritedBookId;

    private void setJumpToMediaList(List<Media> mediaList) {

    }

    /**
     * The window feature is requested before super.onCreate because the platform accepts window
     * features only before content is added. The full-screen flag is set afterwards on the same
     * window.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState,
                R.layout.activity_player, 4);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Restores the music stream if a scrub left it muted, stops the progress loop and releases the
     * audio player. unMuteAudio does nothing when this activity did not mute.
     */
    @Override
    public void onDestroy() {

        unMuteAudio();
        stopUpdatingVideoProgress();
        stopSong();
        super.onDestroy();
    }

    /**
     * Loads animations and the audio service, builds the video progress loop, reads the screen
     * width, and takes the book id, ownership and play option from the intent. BOOK_ID_EXTRA must
     * be present, since isEmpty is called on it directly.
     */
    @Override
    public void setGlobalVariables() {

        fadeIn = AnimationUtils.loadAnimation(this, R.anim.anim_fade_in);
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.anim_fade_out);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Each run redraws the ring and posts itself again 100 ms later, but only while
        // isPlayingVideo is true, so clearing that flag or calling stopUpdatingVideoProgress ends
        // the loop.
        updateProgress = new Runnable() {
            public void run() {

                if (isPlayingVideo) {
                    setProgress();
                    mHandler.postDelayed(updateProgress, 100);
                }
            }
        };

        // The screen width lets actionMove turn a finger movement in pixels into a fraction of the
        // video; it stays 0 if no display is returned.
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();

        if (Util.isObjectNotNull(display) && Util.isObjectNotNull(point)) {
            display.getSize(point);
            this.width = point.x;
        }

        transferUtility = S3_Util.getTransferUtility(this);

        bookId = getIntent().getStringExtra(BOOK_ID_EXTRA);

        // Tells DownloadFilesService which book is playing; finishPlayer resets it to "-1".
        if (!bookId.isEmpty()) {
            DownloadFilesService.playingBookId = bookId;
        }

        isMyBook = getIntent().getBooleanExtra(IS_MY_BOOK_EXTRA, true);

        // Ordinal of a PlayOptions value, defaulting to 0; setBookMedias and setNextMediasToPlay
        // dispatch on it.
        playOptionIndex = getIntent().getIntExtra(PlayerActivity.PLAY_OPTION_EXTRA, 0);
        mBookService = HttpClientController.getInstance().provideBookService();
    }

    /**
     * Touches are handled here only while a video plays: down stores the start x, move scrubs, and
     * up or cancel ends the scrub. Every event is reported as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final int action = event.getActionMasked();

        if (isPlayingVideo) {

            switch (action) {

                case MotionEvent.ACTION_DOWN:

                    if (isObjectNotNull(event)) {
                        initialPosition = event.getX();
                    }

                    break;
                case MotionEvent.ACTION_UP:

                    actionUp();
                    break;
                case MotionEvent.ACTION_MOVE:

                    if (isObjectNotNull(event)) {
                        actionMove(event);
                    }

                    break;
                case MotionEvent.ACTION_CANCEL:
                    actionCancel();
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    /**
     * Ends a scrub and restarts the progress loop and the audio. actionMove only resumes when the
     * target is before the end, so a scrub clamped to totalTime is resumed here, which lets the
     * loop reach the end and finish the video.
     */
    private void actionUp() {

        initialPosition = 0;
        mDragging = false;
        updateProgress();
        unMuteAudio();

        if (resultTime == totalTime) {
            resumeVideo();
        }
    }

    private void actionCancel() {

        actionUp();
    }

    /**
     * Scrubs by the horizontal distance since the last event. With width 1080, a move of 108 px is
     * a fraction of 0.1; for a 60000 ms video that is a change of 6000 ms, so from 20000 ms
     * resultTime becomes 26000. The first move of a gesture pauses the video, and resumeVideo then
     * seeks to the new currentVideoPosition.
     */
    private void actionMove(MotionEvent event) {

        stopUpdatingVideoProgress();
        mDragging = true;
        muteAudio();

        if (initialPosition == 0) {
            initialPosition = event.getX();
            pauseVideo();
        }

        float movedX = event.getX() - initialPosition;
        float movedPercentage = movedX / width;

        initialPosition = event.getX();

        // The last positive duration and position are kept, so a momentary 0 from the view does
        // not reset the scrub math.
        if (textureView.getDuration() > 0) {
            totalTime = textureView.getDuration();
        }

        if (textureView.getCurrentPosition() > 0) {
            currentTime = textureView.getCurrentPosition();
        }

        float videoChange = totalTime * movedPercentage;

        setCurrentVideoPosition(videoChange);
        // The ring is drawn from the view's own position, which resumeVideo moves to the scrub
        // target.
        setProgress(textureView.getCurrentPosition(), textureView.getDuration());

        if (resultTime < totalTime) {
            resumeVideo();
        }
    }

    /**
     * Clamps the target into 0..totalTime, and the integer part becomes the seek target. For
     * example, from currentTime 2000 with a change of -5000, the result is 0.
     */
    private void setCurrentVideoPosition(float videoChange) {

        resultTime = currentTime + videoChange;

        if (resultTime < 0) {
            resultTime = 0;
        }

        else if (resultTime > totalTime) {
            resultTime = totalTime;
        }

        currentVideoPosition = (int) resultTime;
    }

    /**
     * Saves the index, status, timer, stream positions, flags and options, then pauses. On the
     * cover the index is lowered first, because the restore path calls setBookCover again, which
     * raises it. Positions are read before pauseBook so they match what was on screen.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (isPlayingCover) {
            currentObjectToDisplay--;
        }

        outState.putInt(OBJECT_TO_DISPLAY_EXTRA, currentObjectToDisplay);
        outState.putInt(BOOK_STATUS_EXTRA, currentBookStatus);

        outState.putLong(TIME_REMAINING_EXTRA, timeRemaining);

        int currentVideoStreamPosition = 0;

        if (isPlayingVideo) {
            currentVideoStreamPosition = textureView.getCurrentPosition();
        }

        outState.putInt(CURRENT_VIDEO_POSITION_EXTRA, currentVideoStreamPosition);

        int currentAudioStreamPosition = 0;

        if (mp != null) {
            currentAudioStreamPosition = mp.getCurrentPosition();
        }

        outState.putInt(CURRENT_AUDIO_POSITION_EXTRA, currentAudioStreamPosition);

        outState.putBoolean(IS_PLAYING_COVER_EXTRA, isPlayingCover);
        outState.putBoolean(IS_PLAYING_VIDEO_EXTRA, isPlayingVideo);
        outState.putString(BOOK_ID_EXTRA, bookId);
        outState.putFloat(PROGRESS_POSITION_EXTRA, lastCurrentProgressPosition);
        outState.putInt(PLAY_OPTION_EXTRA, playOptionIndex);
        outState.putBoolean(SHOULD_PLAY_EXTRA, shouldPlay);

        pauseBook();
    }

    /**
     * Starts playback once views exist. It sets up the blur over the root layout, starts the
     * download service and picks a starting point. A fresh start (status PAUSED) loads the book if
     * needed, reports a view, then either continues past the cover or shows the cover first, and
     * starts the audio. After restoration the status is RESUMED, so it is reset to PAUSED and
     * playBook passes its guard.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        BlurView blurView = (BlurView) findViewById(R.id.blurView);

        View decorView = getWindow().getDecorView();

        ViewGroup rootView = (ViewGroup) decorView.findViewById(R.id.root);

        // Set drawable to draw in the beginning of each blurred frame.
        Drawable windowBackground = decorView.getBackground();

        blurView.setupWith(rootView)
                .windowBackground(windowBackground)
                .blurRadius(25f); // Set blur radius

        isListingMedias = true;
        isNotPlaying = false;
        // Captured once, so every shouldContinueReproduction check compares against the same
        // moment.
        currentTimeStamp = DateUtil.getDateTimeStampLocal(new Date());
        startDownloadService(this);

        setProgressIndicator();

        canPlay = true;

        if (currentBookStatus == PAUSED) {

            if (isStringValid(bookId)) {

                if (!isObjectNotNull(book)) {
                    book = Book.getBookById(bookId);
                }

                if (isObjectNotNull(book)) {

                    int currentPlayOption = book.getCurrentPlayOptionSelected();
                    User user = User.getInstance();

                    // mViewBookCallback stores the returned view count on the book.
                    mBookService.view(new ViewBookParameter(book.getBookId(), user.getFacebookToken(),
                            "", user.getUserIdString(), user.getToken(), user.getImei()),
                            mViewBookCallback);

                    if (currentPlayOption == PlayOptions.COMPLETE_PLAY.ordinal()) {

                        hasNewMedias = Media.hasNewMedias(bookId);

                        // && binds tighter than ||, so this reads: new medias exist, or the last
                        // session is recent and stopped past the first media. The cover is then
                        // skipped unless setBookMedias leaves the index at 0 or below.
                        if (hasNewMedias || shouldContinueReproduction() &&
                                isObjectNotNull(book) && book.getCurrentMediaIndexPlayed() > 0) {

                            isPlayingCover = false;
                            setBookMedias();

                            if (currentObjectToDisplay > 0) {

                                playBook();
                            }
                            else {
                                // The cover steps the index, so it starts from -1 to reach chapter 0.
                                currentObjectToDisplay = -1;
                                setBookCover();
                            }
                        }
                        else {

                            setBookMedias();
                            setBookCover();
                        }
                    }
                    else {

                        setBookMedias();
                        setBookCover();
                    }
                }
                else {

                    setBookMedias();
                    setBookCover();
                }
            }

            // Starts the audio tracks when the book has any; playAudio does nothing if a player
            // already exists.
            playAudio();
        }
        else {
            currentBookStatus = PAUSED;
            displayHiddenViews(true);
            playBook();
        }
    }

    /**
     * Runs before onPostCreate on recreation. It restores the saved fields and reloads the book
     * and its medias. It then sets restoredValues and RESUMED, so onPostCreate takes its restore
     * path and onResume does not start playback a second time.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        currentObjectToDisplay = savedInstanceState.getInt(OBJECT_TO_DISPLAY_EXTRA);
        currentBookStatus = savedInstanceState.getInt(BOOK_STATUS_EXTRA);
        timeRemaining = savedInstanceState.getLong(TIME_REMAINING_EXTRA);
        currentVideoPosition = savedInstanceState.getInt(CURRENT_VIDEO_POSITION_EXTRA);
        currentAudioPosition = savedInstanceState.getInt(CURRENT_AUDIO_POSITION_EXTRA);
        isPlayingCover = savedInstanceState.getBoolean(IS_PLAYING_COVER_EXTRA);
        isPlayingVideo = savedInstanceState.getBoolean(IS_PLAYING_VIDEO_EXTRA);
        shouldPlay = savedInstanceState.getBoolean(SHOULD_PLAY_EXTRA);
        bookId = savedInstanceState.getString(BOOK_ID_EXTRA);
        lastCurrentProgressPosition = savedInstanceState.getFloat(PROGRESS_POSITION_EXTRA, 0);
        playOptionIndex = savedInstanceState.getInt(PLAY_OPTION_EXTRA);

        if (isStringValid(bookId)) {
            book = Book.getBookById(bookId);
        }

        setBookMedias();

        restoredValues = true;
        currentBookStatus = RESUMED;
        waitingNewMedia = false;
    }

    @Override
    public void registerCallbacks() {

        // Top-list toggle result: on an OK status, the book named by favoritedBookId gets the
        // returned date and the favoriteBook state captured at request time, then is saved.
        mAddRemoveTopFilmCallback = new SafeCallback<AddRemoveTopFilmResponse>() {

            @Override
            public void onSuccess(AddRemoveTopFilmResponse addRemoveTopFilmResponse, Response response) {

                dismissLoadingDialog();

                if (addRemoveTopFilmResponse.isStatusOk()) {

                    if (isStringValid(favoritedBookId)) {

                        Book book = Book.getBookById(favoritedBookId);
                        book.setTopBookDate(addRemoveTopFilmResponse.getTopBookDate());
                        book.setIsMyTopBook(favoriteBook);
                        Book.saveBook(book);
                    }
                } else {
                    treatStatusNotOk(PlayerActivity.this, addRemoveTopFilmResponse);
                }
            }

            @Override
            public void onFailure(RetrofitError retrofitError) {
                treatRequestFailure(PlayerActivity.this, retrofitError);

            }
        };

        registerCallback(mAddRemoveTopFilmCallback);

        // View report result: an OK status sets RESULT_OK for the caller and saves the returned
        // view count on the current book; failures are ignored.
        mViewBookCallback = new SafeCallback<ViewBookResponse>() {

            @Override
            public void onSuccess(ViewBookResponse viewBookResponse, Response response) {

                if (viewBookResponse.isStatusOk()) {

                    setResult(RESULT_OK);

                    if (Util.isObjectNotNull(book)) {
                        book.setViews(viewBookResponse.getViews());
                        Book.saveBook(book);
                    }

                }
            }

            @Override
            public void onFailure(RetrofitError retrofitError) {

            }
        };

        registerCallback(mViewBookCallback);

        // Like result: a non-OK status shows the server message. Otherwise the likes string is
        // parsed and stored, with a non-numeric value saved as 0.
        getLikesResponseCallback = new SafeCallback<GetLikesResponse>() {

            @Override
            public void onSuccess(GetLikesResponse getLikesResponse, Response response) {

                if (!getLikesResponse.isStatusOk()) {
                    dismissLoadingDialog();
                    showInfoMessage(getLikesResponse.getMessage());
                }
                else {

                    if (isObjectNotNull(book)) {

                        long totalLikes = 0;

                        if (isObjectNotNull(getLikesResponse) &&
                                isStringValidNumber(getLikesResponse.getLikes())) {
                            totalLikes = Long.valueOf(getLikesResponse.getLikes());
                        }

                        book.setLikes(totalLikes);
                        Book.saveBook(book);
                    }
                }
            }

            @Override
            public void onFailure(RetrofitError retrofitError) {

                dismissLoadingDialog();
                showRequestErrorDialog(null);
            }
        };

        registerCallback(getLikesResponseCallback);
    }

    /**
     * Binds the views and disables the playback controls; startVideo, startImage and
     * startCountDownTimer enable them again when a chapter actually starts.
     */
    @Override
    public void registerIds(View v) {

        textureView = (FensterVideoView) findViewById(R.id.fen__play_video_texture);
        ivChapter = (ImageView) findViewById(R.id.ivChapter);
        ivChapterBlur = (ImageView) findViewById(R.id.ivChapterBlur);
        ivLoadingBlur = (ImageView) findViewById(R.id.viewDisable);
        ibPlayPause = (SnapImageButton) findViewById(R.id.ibPlayPause);
        spiChapterProgress = (SnapProgressIndicator) findViewById(R.id.spiChapterProgress);
        stvCurrentChapter = (SnapTextView) findViewById(R.id.stvCurrentChapter);
        stvBookDate = (SnapTextView) findViewById(R.id.stvBookDate);
        pbPlayer = (ProgressBar) findViewById(R.id.pbPlayer);
        llBottomLeftButtons = (LinearLayout) findViewById(R.id.llBottomLeftButtons);
        llTopButtons = (LinearLayout) findViewById(R.id.llTopButtons);
        stvBookTitle = (SnapTextView) findViewById(R.id.stvBookTitle);
        llTitle = (LinearLayout) findViewById(R.id.llTitle);
        flMain = (FrameLayout) findViewById(R.id.flMain);
        sibBookMenu = (SnapImageButton) findViewById(R.id.ivBookMenu);
        sibComments = (SnapImageButton) findViewById(R.id.sibComments);
        llBottomRightButtons = (LinearLayout) findViewById(R.id.llBottomRightButtons);
        ivLikeBook = (SnapImageButton) findViewById(R.id.ivLikeBookPlayer);
        viewGradient = (LinearLayout) findViewById(R.id.viewGradient);
        ivAuthorPhoto = (ImageView) findViewById(R.id.ivAuthorPhoto);
        stvAuthorName = (SnapTextView) findViewById(R.id.stvAuthorName);
        flViewDisable = (FrameLayout) findViewById(R.id.flViewDisable);

        animationScale = AnimationUtils.loadAnimation(this, R.anim.anim_scale);

        enableControlButtons(false);
    }

    /**
     * Disables the play/pause button together with the image, backdrop and video views while a
     * chapter is loading.
     */
    private void enableControlButtons(boolean isEnabled) {

        ibPlayPause.setEnabled(isEnabled);
        ivChapter.setEnabled(isEnabled);
        ivChapterBlur.setEnabled(isEnabled);
        textureView.setEnabled(isEnabled);
    }

    @Override
    public void populateViews() {

    }

    /**
     * Wires the gestures: a tap skips to the next chapter, swipe up pauses and opens the jump-to
     * dialog, and swipe down leaves the player. The buttons open the info dialog and the comments,
     * send a like and toggle play/pause.
     */
    @Override
    public void setListeners() {

        OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener(this) {
            @Override
            public void onClick() {
                super.onClick();

                // isClickEnabled is cleared by resetPlayer and re-armed 100 ms after the next
                // chapter starts, so rapid taps skip one chapter at a time.
                if (isClickEnabled) {
                    spiChapterProgress.setValue(0.0f);
                    resetPlayer();
                }
            }

            @Override
            public void onDoubleClick() {
                super.onDoubleClick();
            }

            @Override
            public void onLongClick() {
                super.onLongClick();
            }

            @Override
            public void onSwipeUp() {
                super.onSwipeUp();

                // Pausing first lowers the index back to the shown chapter; the dialog preselects
                // the entry whose media id matches currentMediaId.
                pauseBook();
                setJumpToOptions();

                int selectedIndexItem = getMediaSelectedIndex(currentMediaId);
                ddController = new DateDialog(PlayerActivity.this, DateDialog.TYPE_NUMBER, PlayerActivity.this, stvBookDate, Gravity.BOTTOM, getString(R.string.jump_to), jumpToOptions, R.layout.dialog_jump_to_layout, selectedIndexItem);
                ddController.getDialog().show();
            }

            @Override
            public void onSwipeDown() {
                super.onSwipeDown();

                // With isReproductionDone false, finishPlayer stores the current time as last
                // watched, which lets a later open continue from the saved chapter.
                isReproductionDone = false;
                finishPlayer();
            }

            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
            }

            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
            }
        };

        sibBookMenu.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openBookInfoDialog();
            }
        });

        sibComments.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openCommentsScreen();
            }
        });

        ivLikeBook.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isObjectNotNull(book)) {

                    User user = User.getInstance();
                    mBookService.like(new GetLikesParameter(user.getFacebookToken(),
                                    book.getBookId(), user.getUserIdString(), user.getToken(), user.getImei()),
                            getLikesResponseCallback);
                }
            }
        });

        flMain.setOnTouchListener(onSwipeTouchListener);
        ibPlayPause.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // RESUMED toggles to pause; any other status starts or resumes playback.
                if (canPlay) {

                    if (currentBookStatus == RESUMED)
                        pauseBook();
                    else
                        playBook();
                }
                else {

                    Toast.makeText(PlayerActivity.this, cantPlayMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });

        ivChapter.setOnTouchListener(onSwipeTouchListener);
        ivChapterBlur.setOnTouchListener(onSwipeTouchListener);
        textureView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Posted: setVideo can report a failed source at once, before setNextBookChapter
                // has moved on to the next chapter.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            onVideoFinishListener();
                        }
                    }
                });
                // Returning true marks the error as handled under the MediaPlayer error-listener
                // contract.
                return true;
            }
        });
    }

    /**
     * Sends the book id and, when a media is on screen, its id (an empty string otherwise). The
     * result reloads the book in onActivityResult.
     */
    private void openCommentsScreen() {

        Intent intent = new Intent(PlayerActivity.this, BookCommentsActivity.class);
        intent.putExtra("book_id", String.valueOf(book.getBookId()));
        intent.putExtra("media_id", isObjectNotNull(currentMedia) ? String.valueOf(currentMedia.getMediaId()) : "");
        startActivityForResult(intent, REQUEST_COMMENTS);
    }

    /**
     * While a photo is playing and the activity is not being recreated, the index is bumped before
     * pauseBook steps it back, so this pause leaves it unchanged. When already paused, shouldPlay
     * stays true only if a resume is still expected: while waiting for media or while the play
     * options dialog shows.
     */
    @Override
    protected void onPause() {

        super.onPause();

        if (currentBookStatus == RESUMED) {

            if (!isChangingConfigurations()) {
                // A video resumes in place and playBook steps its index forward itself.
                if (!isPlayingVideo)
                    currentObjectToDisplay++;
            }
            else
                isListingMedias = true;

            // pauseBook cancels the countdown or video and records positions; shouldPlay is then
            // set so the next playBook actually starts media.
            pauseBook();
            shouldPlay = true;
        }
        else {

            if (waitingNewMedia || isObjectNotNull(playOptionsDialog) &&
                    playOptionsDialog.getDialog().isShowing()) {
                shouldPlay = true;
            }
            else {
                shouldPlay = false;
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        GoogleAnalyticsTracker.trackScreen("Player");

        // Don't start playing while waiting for new medias or while the play options dialog is showing
        if (!waitingNewMedia && currentBookStatus == PAUSED && !restoredValues && !isPlayingCover &&
                !(isObjectNotNull(playOptionsDialog) && playOptionsDialog.getDialog().isShowing())) {

            playBook();
        }
        else {
            // restoredValues is consumed here, so only the first resume after restoration skips
            // playBook.
            restoredValues = false;
        }
    }

    /**
     * REQUEST_COMMENTS reloads the book by its id, whatever the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_WATCH_NOW) {
            playBook();
        }
        else if (requestCode == REQUEST_COMMENTS) {
            book = Book.getBook(book.getBookIdString());
        }
    }

    /**
     * Skips to the next chapter. A playing video is paused and sent down the video finish path.
     * For an image or the cover, the countdown is cancelled and onFinish is called directly, which
     * loads the entry at the already-advanced index.
     */
    private void resetPlayer() {

        isClickEnabled = false;
        mDragging = false;
        currentBookStatus = PAUSED;

        if (textureView.isPlaying()) {
            textureView.pause();
            onVideoFinishListener();
        }
        else {

            if (isObjectNotNull(countDownTimer)) {
                countDownTimer.cancel();
                countDownTimer.onFinish();
            }
        }
    }

    private void updateProgress() {

        startUpdatingVideoProgress();
    }

    /**
     * true shows the chapter overlay (the chapter label and, for others' books, the like button)
     * and hides the title and gradient; false gives the cover layout.
     */
    void displayHiddenViews(boolean shouldDisplay) {

        displayLikeButton(shouldDisplay);
        stvCurrentChapter.setVisibility(shouldDisplay ? View.VISIBLE : View.INVISIBLE);
        viewGradient.setVisibility(shouldDisplay ? View.GONE : View.VISIBLE);
        llTitle.setVisibility(shouldDisplay ? View.GONE : View.VISIBLE);
    }

    /**
     * Only books that are not the user's own show a like button.
     */
    private void displayLikeButton(boolean shouldDisplay) {

        if (!isMyBook) {
            ivLikeBook.setVisibility(shouldDisplay ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void displayBottomRightControls(boolean shouldDisplay) {

        llBottomRightButtons.setVisibility(shouldDisplay ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Mutes the music stream during a scrub. On API 23 and above, it mutes only if the stream is
     * not already muted and records that it did. Below that, savedStreamMuted alone keeps it from
     * muting twice.
     */
    void muteAudio() {

        if (isObjectNotNull(audioManager)) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (!audioManager.isStreamMute(AudioManager.STREAM_MUSIC)) {
                    savedStreamMuted = true;
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                }
            }
            else {

                if (!savedStreamMuted) {
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    savedStreamMuted = true;
                }
            }
        }
    }

    /**
     * Undoes only a mute that muteAudio recorded, using the call that matches the API level.
     */
    void unMuteAudio() {

        if (isObjectNotNull(audioManager)) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (savedStreamMuted) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                    savedStreamMuted = false;
                }
            }
            else {

                if (savedStreamMuted) {
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    savedStreamMuted = false;
                }
            }
        }
    }

    /**
     * Built in setGlobalVariables and shared by startUpdatingVideoProgress,
     * stopUpdatingVideoProgress and its own re-posting.
     */
    Runnable updateProgress;

    private void setProgress() {

        setProgress(textureView.getCurrentPosition(), textureView.getDuration());
    }

    /**
     * Draws video progress and ends the video near its end. With duration 50000 and position
     * 24500, each percent is 500 ms, giving 49, and 0.49 plus the 0.01 offset is 0.50. At 49500 ms
     * the value reaches 1.0, so unless a scrub is active the finish path runs as the last percent
     * begins. A zero duration or position draws nothing.
     */
    private void setProgress(int currentPosition, int duration) {

        if (textureView != null) {

            if (duration > 0 && currentPosition > 0) {

                long pos = currentPosition;
                Float portionByPercentage = duration / 100f;
                Float currentProgressPosition = pos / portionByPercentage;
                currentProgressPosition *= 0.01f;
                currentProgressPosition += 0.01f;

                spiChapterProgress.setValue(currentProgressPosition);

                if (currentProgressPosition >= 1.0f) {

                    if (!mDragging) {
                        onVideoFinishListener();
                    }
                }
            }
        }
    }

    /**
     * Blanks the stage between chapters, leaving the disable overlay over the loading image.
     */
    private void hideEverything() {

        ivChapter.setVisibility(View.GONE);
        ivChapterBlur.setVisibility(View.GONE);
        textureView.setVisibility(View.GONE);
        pbPlayer.setVisibility(View.GONE);
        flViewDisable.setVisibility(View.VISIBLE);
        displayControls(false);
    }

    /**
     * Only hiding affects the date label; showing it is left to callers that have a date.
     */
    private void displayControls(boolean shouldDisplay) {

        displayLikeButton(shouldDisplay);

        if (!shouldDisplay) {
            stvBookDate.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts or resumes whatever is current, and does nothing when already RESUMED. A paused video
     * outside restoration resumes in place, and the index is raised to undo pauseBook's step back.
     * Otherwise a chapter is loaded at the index through setNextBookChapter, or the cover either
     * reloads (after restoration) or restarts its 2000 ms countdown.
     */
    void playBook() {

        if (currentBookStatus != RESUMED) {

            configureAudio();

            if (isPlayingVideo && !restoredValues) {

                isPlayingVideo = true;
                resumeVideo();
                ++currentObjectToDisplay;
            }
            else {

                currentBookStatus = RESUMED;

                if (!isPlayingCover) {

                    // -1 means nothing has been loaded yet, so the first media, at index 0, is
                    // chosen.
                    if (currentObjectToDisplay == -1 && currentBookStatus == RESUMED) {
                        currentObjectToDisplay++;
                    }
                    else if (currentObjectToDisplay == -1 && currentBookStatus == PAUSED) {
                        currentObjectToDisplay = getMediasListSize() - 1;
                    }

                    setNextBookChapter(currentObjectToDisplay, false);
                }
                else {

                    ivChapter.clearAnimation();
                    ivChapterBlur.clearAnimation();
                    isPlayingCover = true;

                    if (restoredValues) {
                        setBookCover();
                    }
                    else {

                        // A cover paused with 700 ms left resumes for 700 ms; with nothing left it
                        // runs the full 2000 ms.
                        long currentTimeRemaining = timeRemaining <= 0 ? 2000 : timeRemaining;
                        startCountDownTimer(2000, 10, currentTimeRemaining, -1);
                    }
                }
            }
        }
    }

    /**
     * Resumes an existing audio player from the saved position when shouldPlay is set, or creates
     * one through playAudio when none exists.
     */
    private void configureAudio() {

        if (isObjectNotNull(mp)) {

            if (currentAudioPosition > 0) {
                mp.seekTo(currentAudioPosition);
            }

            if (shouldPlay && !mp.isPlaying()) {
                mp.start();
            }
        }
        else {
            playAudio();
        }
    }

    private void initVideo(File videoFile, int locationInBook) {

        isPlayingVideo = true;
        playVideo(videoFile, locationInBook);
    }

    /**
     * false shows the spinner and overlay, cancels the countdown, empties the ring and hides the
     * three media views. true removes the spinner and overlay and clears isListingMedias.
     */
    private void setPlayerEnabled(boolean isEnabled) {

        pbPlayer.setVisibility(isEnabled ? View.GONE : View.VISIBLE);
        flViewDisable.setVisibility(isEnabled ? View.GONE : View.VISIBLE);

        if (!isEnabled) {

            if (isObjectNotNull(countDownTimer)) {
                countDownTimer.cancel();
            }

            spiChapterProgress.setValue(0.0f);
            textureView.setVisibility(View.GONE);
            ivChapter.setVisibility(View.GONE);
            ivChapterBlur.setVisibility(View.GONE);
        }
        else {
            isListingMedias = false;
        }
    }

    /**
     * Opens the file read-only and hands it to the video view with UNKNOWN_LENGTH, so the whole
     * file from offset 0 is the source. setVideoBackground then builds a backdrop and starts
     * playback. A missing file or a failed open moves on to the next chapter.
     */
    public void playVideo(File videoFile, int locationInBook) {

        if (isObjectNotNull(videoFile) && fileExists(videoFile.getAbsolutePath())) {

            ParcelFileDescriptor pfd = null;

            try {
                pfd = ParcelFileDescriptor.open(videoFile, ParcelFileDescriptor.MODE_READ_ONLY);
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            if (isObjectNotNull(pfd)) {

                AssetFileDescriptor afd = new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
                textureView.setVideo(afd);
                setVideoBackground(videoFile, locationInBook);
            }
            else {
                skipChapter();
            }
        }
        else {
            skipChapter();
        }
    }

    /**
     * Raises the index past the failed chapter and loads that entry.
     */
    private void skipChapter() {

        ++currentObjectToDisplay;
        setNextBookChapter(currentObjectToDisplay, false);
    }

    /**
     * Builds a blurred backdrop from a video frame before starting. A thumbnail is inserted into
     * the media store to get a file path, loaded with a blur into ivChapterBlur, then removed from
     * the store in both callbacks. Low memory, a missing thumbnail or an unusable path skip the
     * backdrop and call startVideo directly.
     */
    private void setVideoBackground(File videoFile, final int locationInBook) {

        if (isObjectNotNull(videoFile) && fileExists(videoFile.getAbsolutePath())) {

            if (isNotAtLowMemory((ActivityManager) getSystemService(ACTIVITY_SERVICE))) {

                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);

                if (isObjectNotNull(thumb)) {

                    String pathResponse = "";

                    try {

                        if (isNotAtLowMemory((ActivityManager) getSystemService(ACTIVITY_SERVICE))) {

                            pathResponse = MediaStore.Images.Media.insertImage(getContentResolver(), thumb, videoFile.getName(), videoFile.getName());

                        }
                        else {
                            startVideo();
                            return;
                        }

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    String mediaId = "";

                    if (isStringValid(pathResponse)) {

                        // The id is the text after the last slash of the returned path, so a path
                        // ending in "/media/57" gives "57"; a path ending in a slash leaves it
                        // empty and fails the number check.
                        if (pathResponse.length() > pathResponse.lastIndexOf("/") + 1) {
                            mediaId = pathResponse.substring(pathResponse.lastIndexOf("/") + 1);
                        }

                        if (isStringValidNumber(mediaId)) {

                            BucketFile mediaFile = com.velvodor.fenster.BitmapHelper.getMediaFromId(getContentResolver(), String.valueOf(mediaId));

                            if (isObjectNotNull(mediaFile)) {

                                final File thumbFile = new File(mediaFile.getData());

                                if (isObjectNotNull(thumbFile)) {

                                    // Chapter label in the form "#position/total", for example
                                    // "#3/12".
                                    setChapterIndex("#" + locationInBook + "/" + book.getNumberOfChapters());

                                    try {

                                        Picasso.with(this)
                                                .load(thumbFile)
                                                .noFade()
                                                .noPlaceholder()
                                                .transform(new Blur(this, 15))
                                                .into(ivChapterBlur, new Callback() {
                                                    @Override
                                                    public void onSuccess() {

                                                        BitmapHelper.deleteFileFromMediaLibrary(getContentResolver(), thumbFile);
                                                        flViewDisable.setVisibility(View.GONE);
                                                        startVideo();
                                                    }

                                                    @Override
                                                    public void onError() {

                                                        BitmapHelper.deleteFileFromMediaLibrary(getContentResolver(), thumbFile);
                                                        Log.d(DEBUG_TAG, "Error loading blur");
                                                        flViewDisable.setVisibility(View.GONE);
                                                        startVideo();
                                                    }
                                                });
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                        BitmapHelper.deleteFileFromMediaLibrary(getContentResolver(), thumbFile);
                                        flViewDisable.setVisibility(View.GONE);
                                        startVideo();
                                    }
                                }
                            }
                            else {
                                startVideo();
                            }
                        }
                        else {
                            startVideo();
                        }
                    }
                    else {
                        Log.d(DEBUG_TAG, "Player Stopped because of low memory");
                        startVideo();
                    }
                }
                else {
                    startVideo();
                }
            }
            else {

                Log.d(DEBUG_TAG, "Player Stopped because of low memory");
                startVideo();
            }
        }
    }

    /**
     * Shows and starts the video: enables the controls, reveals the texture view 100 ms later and
     * keeps the blurred backdrop behind it. resumeVideo then seeks and starts, and the progress
     * loop begins.
     */
    private void startVideo() {

        pbPlayer.setVisibility(View.GONE);
        enableControlButtons(true);
        displayHiddenViews(true);

        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                textureView.setVisibility(View.VISIBLE);
            }

        }, 100);

        ivChapter.setVisibility(View.GONE);
        ivChapterBlur.setVisibility(View.VISIBLE);
        displayControls(true);
        resumeVideo();
        updateProgress();
        stvBookDate.setVisibility(View.VISIBLE);
    }

    /**
     * Seeks to currentVideoPosition and starts, re-arming taps. When shouldPlay is false, as after
     * a pause saved across recreation, it stays paused and sets shouldPlay so the next call plays;
     * in both cases restoredValues is cleared. A negative position starts the video 100 ms later
     * without seeking.
     */
    private void resumeVideo() {

        mDragging = false;
        setPlayerEnabled(true);
        // Brings the audio back with the video and marks the book RESUMED.
        onVideoPausedResume(true);
        startUpdatingVideoProgress();
        currentBookStatus = RESUMED;

        if (currentVideoPosition >= 0) {

            textureView.seekTo(currentVideoPosition);

            if (shouldPlay) {
                textureView.start();
                enableJumpToNext();
            }
            else {
                currentBookStatus = PAUSED;
                shouldPlay = true;
            }

            restoredValues = false;
        }
        else {

            if (lastCurrentProgressPosition > 0) {
            }

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    textureView.start();
                    enableJumpToNext();
                }

            }, 100);
        }
    }

    /**
     * Re-arms tap-to-skip 100 ms after a chapter starts, so a tap made during the change does not
     * skip again.
     */
    private void enableJumpToNext() {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isClickEnabled = true;
            }
        }, 100);
    }

    /**
     * Loads the entry at index currentMedia, which is an index; the Media field of that name is
     * set through this. A playing video is paused and the previous entry is marked played. A
     * playable media goes to the video path for file type 2 and to the image path otherwise, with
     * the resume point saved. With no media, the book counts as done only when the index is past
     * the list and nothing is still unavailable. The index is raised at the end.
     */
    void setNextBookChapter(int currentMedia, boolean wasSettingNextChapter) {

        if (textureView.isPlaying()) {
            textureView.pause();
        }

        setPreviousMediaAsPlayed(currentMedia);
        Media media = getNextMedia(currentMedia);
        this.currentMedia = media;

        if (isObjectNotNull(book) && getMediasListSize() > currentMedia && isObjectNotNull(media)) {

            Log.d(DEBUG_TAG, "Waiting medias - found " + media.getMediaId() + " position " + media.getPosition());
            setCurrentChapterPlayed(currentMedia, media);

            if (media.getFileType() == 2) {
                configureVideoChapter(currentMedia, media);
            }
            else {
                configureImageChapter(currentMedia, wasSettingNextChapter, media);
            }

            setNextMediasToPlay(currentMedia);
        }
        else {

            // For example, with 10 medias, index 10 and no unavailable medias, the book is done;
            // any unavailable media keeps it open for waiting.
            isReproductionDone = getMediasListSize() > currentMedia || isListFilled(mediasStillNotAvailable) ? false : true;
            availableMediasReproductionDone();
        }

        ++currentObjectToDisplay;
    }

    /**
     * 0 when no list is held or the list is empty.
     */
    private int getMediasListSize() {
        return isListFilled(DataHolder.getData()) ? DataHolder.getData().size() : 0;
    }

    /**
     * Reloads the media list for the current play option without touching the index or the cover;
     * RESUME follows the option stored on the book.
     */
    private void setNextMediasToPlay() {

        if (playOptionIndex == PlayOptions.COMPLETE_PLAY.ordinal()) {
            setCompletePlay();
        }
        else if (playOptionIndex == PlayOptions.RESUME.ordinal()) {

            if (isObjectNotNull(book)) {

                if (book.getCurrentPlayOptionSelected() == PlayOptions.ONLY_PHOTOS.ordinal()) {
                    setOnlyPhotos();
                }
                else if (book.getCurrentPlayOptionSelected() == PlayOptions.ONLY_VIDEOS.ordinal()) {
                    setOnlyVideos();
                }
                else {
                    setCompletePlay();
                }
            }
        }
        else if (playOptionIndex == PlayOptions.ONLY_VIDEOS.ordinal()) {
            setOnlyVideos();
        }
        else if (playOptionIndex == PlayOptions.ONLY_PHOTOS.ordinal()) {
            setOnlyPhotos();
        }
    }

    /**
     * Reloads only at the last held entry while the book has more chapters than entries; with 8
     * entries and 10 chapters, reaching index 7 reloads the list.
     */
    private void setNextMediasToPlay(int currentMedia) {

        if (isLastBookMedia(currentMedia) && getMediasListSize() < book.getNumberOfChapters()) {
            setNextMediasToPlay();
        }
    }

    private boolean isLastBookMedia(int currentMedia) {
        return isListFilled(DataHolder.getData()) && currentMedia == getMediasListSize() - 1;
    }

    /**
     * Images play with the background audio at full volume. If a paused countdown left progress
     * and this is not a restore, the images are still on screen, so only the countdown resumes
     * from timeRemaining; otherwise both images are loaded first.
     */
    private void configureImageChapter(int currentMedia, boolean wasSettingNextChapter, Media media) {
        stvBookDate.setVisibility(View.INVISIBLE);

        setSongBackground(currentMedia, 0);

        if (isObjectNotNull(media)) {

            if (lastCurrentProgressPosition > 0 && !restoredValues) {

                if (isObjectNotNull(media.getDuration())) {
                    setMediaCounter(media.getDuration() * 1000, media.getPosition());
                }
            }
            else {
                loadImages(wasSettingNextChapter, media);
            }
        }
    }

    /**
     * The duration sets the ring's full scale, while the timer runs for timeRemaining when that is
     * positive. A 5000 ms image paused with 1800 ms left runs for 1800 ms, and its ring continues
     * from the saved fraction.
     */
    private void setMediaCounter(Double duration, int currentMedia) {

        if (isObjectNotNull(duration) && isObjectNotNull(duration.longValue())) {

            long currentTimeRemaining = timeRemaining <= 0 ? duration.longValue() : timeRemaining;
            startCountDownTimer(duration.longValue(), 10, currentTimeRemaining, currentMedia);
        }
    }

    /**
     * Loads two images in parallel: a backdrop into ivChapterBlur from the thumb link or the local
     * file, and the sharp image into ivChapter. The sharp image is resized to fit 600 by 800 when
     * its size is known and it is not a video. Both callbacks, on success or failure, report to
     * bothImagesLoaded, which starts the image only after the second report.
     */
    private void loadImages(final boolean wasSettingNextChapter, final Media media) {

        // A one-element array, because the anonymous callbacks can capture only final locals but
        // must both flip this flag.
        final boolean[] firstImageAlreadyLoaded = {false};

        if (isObjectNotNull(media)) {

            // The media duration times 1000, in milliseconds; a duration of 5 becomes 5000.
            final Double duration = media.getDuration() * 1000;

            try {

                String imagePath;

                if (isStringValid(media.getMediaThumbLink())) {
                    imagePath = media.getMediaThumbLink();
                }
                else {

                    imagePath = "file://" + media.getAndroidPath();
                }

                Picasso.with(this)
                        .load(Uri.parse(imagePath))
                        .noFade()
                        .noPlaceholder()
                        .into(ivChapterBlur, new Callback() {
                            @Override
                            public void onSuccess() {

                                setChapterIndex("#" + media.getPosition() + "/" + book.getNumberOfChapters());
                                firstImageAlreadyLoaded[0] = bothImagesLoaded(firstImageAlreadyLoaded[0], wasSettingNextChapter, duration, media.getPosition());
                            }

                            @Override
                            public void onError() {
                                Log.d(DEBUG_TAG, "Error loading blur");
                                firstImageAlreadyLoaded[0] = bothImagesLoaded(firstImageAlreadyLoaded[0], wasSettingNextChapter, duration, media.getPosition());
                            }
                        });
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            final Double mediaDuration = media.getDuration() * 1000;

            try {

                int mediaWidth = 0;
                int mediaHeight = 0;

                if (isObjectNotNull(media) && isStringValidNumber(media.getWidth())
                        && isStringValidNumber(media.getHeight())) {

                    mediaWidth = Integer.parseInt(media.getWidth());
                    mediaHeight = Integer.parseInt(media.getHeight());
                }

                if (mediaHeight > 0 && mediaWidth > 0 && !media.isVideo()) {

                    int[] widthHeight = Util.getNewMediaWidthNHeight(mediaWidth, mediaHeight, 600, 800);

                    Picasso.with(this)
                            .load(Uri.parse("file://" + media.getAndroidPath()))
                            .resize(widthHeight[0], widthHeight[1])
                            .noFade()
                            .noPlaceholder()
                            .into(ivChapter, new Callback() {
                                @Override
                                public void onSuccess() {

                                    flViewDisable.setVisibility(View.GONE);
                                    setChapterIndex("#" + media.getPosition() + "/" + book.getNumberOfChapters());
                                    firstImageAlreadyLoaded[0] = bothImagesLoaded(firstImageAlreadyLoaded[0], wasSettingNextChapter, mediaDuration, media.getPosition());
                                }

                                @Override
                                public void onError() {
                                    Log.d(DEBUG_TAG, "Error loading image");
                                    flViewDisable.setVisibility(View.VISIBLE);
                                    firstImageAlreadyLoaded[0] = bothImagesLoaded(firstImageAlreadyLoaded[0], wasSettingNextChapter, mediaDuration, media.getPosition());
                                }
                            });
                }
                else {

                    Picasso.with(this)
                            .load(Uri.parse("file://" + media.getAndroidPath()))
                            .noFade()
                            .noPlaceholder()
                            .into(ivChapter, new Callback() {
                                @Override
                                public void onSuccess() {

                                    flViewDisable.setVisibility(View.GONE);
                                    setChapterIndex("#" + media.getPosition() + "/" + book.getNumberOfChapters());
                                    firstImageAlreadyLoaded[0] = bothImagesLoaded(firstImageAlreadyLoaded[0], wasSettingNextChapter, mediaDuration, media.getPosition());
                                }

                                @Override
                                public void onError() {
                                    Log.d(DEBUG_TAG, "Error loading image");
                                    flViewDisable.setVisibility(View.VISIBLE);
                                    firstImageAlreadyLoaded[0] = bothImagesLoaded(firstImageAlreadyLoaded[0], wasSettingNextChapter, mediaDuration, media.getPosition());
                                }
                            });
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            setLoadingView();
        }
    }

    private boolean isMediaPortrait(String rotation) {
        return isStringValidNumber(rotation) && (rotation.equals("90") || rotation.equals("270"));
    }

    /**
     * Join for two loads: the first report finds false, returns true and stores it. The second
     * finds true, starts the image and returns false, so startImage runs once per pair.
     */
    public boolean bothImagesLoaded(boolean firstImageAlreadyLoaded, boolean wasSettingNextChapter, Double duration, int currentMedia) {

        if (firstImageAlreadyLoaded) {
            startImage(wasSettingNextChapter, duration, currentMedia);
        }

        return !firstImageAlreadyLoaded;
    }

    /**
     * The same join for the cover. On the second report, with shouldPlay set, the status becomes
     * RESUMED and a 2000 ms countdown (or what remains of it) starts 1 s later. Otherwise the
     * saved ring is shown, the cover stays paused and shouldPlay is re-armed.
     */
    public boolean bothCoverImagesLoaded(boolean firstImageAlreadyLoaded) {

        if (firstImageAlreadyLoaded) {

            isPlayingCover = true;

            if (shouldPlay) {

                currentBookStatus = RESUMED;
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        long currentTimeRemaining = timeRemaining > 0 ? timeRemaining : 2000;
                        startCountDownTimer(2000, 10, currentTimeRemaining, -1);
                    }
                }, 1000);
            }
            else {

                spiChapterProgress.setValue(lastCurrentProgressPosition);
                shouldPlay = true;
                currentBookStatus = PAUSED;
            }
        }

        return !firstImageAlreadyLoaded;
    }

    /**
     * Prefers the converted file when it exists. The background audio drops to 1 minus log10(5),
     * that is 1 minus about 0.699, or about 0.301, for the length of the video.
     */
    private void configureVideoChapter(int currentMedia, Media media) {

        final File videoFile;

        if (isStringValid(media.getConvertedFilePath()) && fileExists(media.getConvertedFilePath())) {
            videoFile = new File(media.getConvertedFilePath());
        }
        else {
            videoFile = new File(media.getAndroidPath());
        }

        float percentage = (float) (Math.log(5) / Math.log(10));
        setSongBackground(currentMedia, percentage);
        setVideoDate(media);

        initVideo(videoFile, media.getPosition());

        if (currentBookStatus == PAUSED) {

        }
    }

    /**
     * Sets the audio volume for the entry: 1 minus percentage, unless that entry exists with
     * backgroundSound 0, which silences it. An index outside the list keeps the 1 minus percentage
     * volume.
     */
    private void setSongBackground(int currentMedia, float percentage) {

        if (isObjectNotNull(mp)) {

            if (!itemExists(DataHolder.getData(), currentMedia) || DataHolder.getData().get(currentMedia).getBackgroundSound() != 0) {
                mp.setVolume(1 - percentage, 1 - percentage);
            }
            else {
                mp.setVolume(0, 0);
            }
        }
    }

    private void setVideoDate(Media media) {

        if (isObjectNotNull(media) && isStringValid(media.getStringDate())) {

            stvBookDate.setVisibility(View.VISIBLE);
            stvBookDate.setText(DateUtil.getYearMonthDay(DateUtil.stringToDate(media.getStringDate())));
        }
    }

    /**
     * Posted to the UI thread because image-load callbacks call it; on the UI thread,
     * runOnUiThread runs it at once. Empty labels are ignored.
     */
    private void setChapterIndex(final String chapterIndex) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (isStringValid(chapterIndex)) {
                    stvCurrentChapter.setText(chapterIndex);
                }
            }
        });
    }

    /**
     * Saves the resume point on the book for complete and resume play, from index 1 on. At the
     * last held entry it resets to chapter 1 and index 0, so the next session starts over;
     * otherwise it stores the media position and index.
     */
    private void setCurrentChapterPlayed(int currentMedia, Media media) {

        currentMediaId = (int) media.getMediaId();

        if (isObjectNotNull(book) && currentMedia > 0) {

            if (playOptionIndex != PlayOptions.ONLY_VIDEOS.ordinal() &&
                    playOptionIndex != PlayOptions.ONLY_PHOTOS.ordinal()) {

                if (isListFilled(DataHolder.getData()) && isLastBookMedia(currentMedia)) {

                    book.setCurrentChapterPlayed(1);
                    book.setCurrentMediaIndexPlayed(0);
                }
                else {

                    if (isObjectNotNull(media)) {
                        book.setCurrentChapterPlayed(media.getPosition());
                    }

                    book.setCurrentMediaIndexPlayed(currentMedia);
                }

                Book.saveBook(book);
            }
        }
    }

    /**
     * Returns the entry at the index if it is playable. If not, it rereads the media from storage
     * and patches the held list when the media has become playable. If it is still unplayable, it
     * is queued at high priority, the download service is started, playback enters the waiting
     * state and null is returned. An index outside the list also returns null after that waiting
     * step.
     */
    private Media getNextMedia(int currentMedia) {

        Media media;
        Log.d(DEBUG_TAG, "Waiting medias - trying to get " + currentMedia);

        if (itemExists(DataHolder.getData(), currentMedia)) {

            media = DataHolder.getData().get(currentMedia);

            if (media.isPlayable()) {

                // The first and last positions are only logged.
                String firstMedia = "";
                String lastMedia = "";

                if (itemExists(DataHolder.getData(), 0)) {
                    firstMedia = String.valueOf(DataHolder.getData().get(0).getPosition());
                }
                else {
                    firstMedia = String.valueOf(0);
                }

                if (itemExists(DataHolder.getData(), getMediasListSize() - 1)) {
                    lastMedia = String.valueOf(DataHolder.getData().get(getMediasListSize() - 1).getPosition());
                }
                else {
                    lastMedia = String.valueOf(getMediasListSize());
                }

                Log.d(DEBUG_TAG, "Waiting medias - first position " + firstMedia + " last " + lastMedia);

                return media;
            }
            else {

                media = Media.getMediaById(media.getMediaId());

                if (isObjectNotNull(media) && media.isPlayable()) {
                    DataHolder.refreshPlayerMediaList(media);
                    return media;
                }
                else {

                    Log.d(DEBUG_TAG, "Not found " + currentMedia);

                    if (isObjectNotNull(media)) {
                        media.setDownloadPriority(DownloadPriority.HIGH.ordinal());
                        media.setFileStatus(FileStatus.NeedToDownload.ordinal());
                        Media.saveMedia(media);
                    }

                    startDownloadService(this);

                    availableMediasReproductionDone();
                }
            }
        }
        else {

            Log.d(DEBUG_TAG, "Not found " + currentMedia);
            availableMediasReproductionDone();
            return null;
        }

        return null;
    }

    /**
     * Marks the entry before the index as played and saves it; with index 0 or an index out of
     * range, nothing changes.
     */
    private void setPreviousMediaAsPlayed(int currentMedia) {

        if (itemExists(DataHolder.getData(), currentMedia - 1)) {

            Media media = DataHolder.getData().get(currentMedia - 1);

            if (isObjectNotNull(media)) {

                media.setAlreadyPlayed(true);
                Media.saveMedia(media);
            }
        }
    }

    /**
     * Ends the session. It drops the held list and stamps the book's last-watched time: 0 when
     * finished, now otherwise, which shouldContinueReproduction reads on the next open. It then
     * cancels the countdown, stops the audio, clears the playing book id and the progress loop,
     * and finishes.
     */
    private void finishPlayer() {

        isNotPlaying = true;
        DataHolder.setData(null);

        if (isObjectNotNull(book)) {

            Long timeStamp = DateUtil.getDateTimeStampLocal(new Date());

            if (isReproductionDone && lastMediaPlayed) {
                setPreviousMediaAsPlayed(isListFilled(DataHolder.getData()) ? getMediasListSize() : 0);
            }

            book.setLastTimeWatched(isReproductionDone ? 0 : timeStamp);
            Book.saveBook(book);
        }

        if (isObjectNotNull(countDownTimer)) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        currentObjectToDisplay = -1;
        stopSong();
        DownloadFilesService.playingBookId = "-1";
        stopUpdatingVideoProgress();

        finish();
    }

    /**
     * Shows a loaded image. With shouldPlay set, it starts the countdown, or only sets the label
     * when wasSettingNextChapter is true. Without shouldPlay (a paused restore), the index is
     * lowered to undo setNextBookChapter's advance, the saved ring is shown, and the book stays
     * PAUSED with shouldPlay re-armed.
     */
    private void startImage(boolean wasSettingNextChapter, Double duration, int currentMedia) {

        enableControlButtons(true);
        isPlayingVideo = false;
        displayHiddenViews(true);
        stopUpdatingVideoProgress();
        spiChapterProgress.setValue(0.0f);

        if (shouldPlay) {

            if (!wasSettingNextChapter) {
                setMediaCounter(duration, currentMedia);
            }
            else {

                if (isObjectNotNull(book) && isObjectNotNull(book.getNumberOfChapters())) {
                    setChapterIndex("#1/" + book.getNumberOfChapters());
                }
            }
        }
        else {

            shouldPlay = true;
            currentObjectToDisplay--;

            if (isObjectNotNull(lastCurrentProgressPosition)) {
                spiChapterProgress.setValue(lastCurrentProgressPosition);
            }

            currentBookStatus = PAUSED;
        }

        pbPlayer.setVisibility(View.GONE);
        textureView.setVisibility(View.GONE);
        ivChapter.setVisibility(View.VISIBLE);
        ivChapterBlur.setVisibility(View.VISIBLE);
        displayControls(true);
    }

    /**
     * Creates a countdown of timeRemaining ms on the UI thread, scaled to startTime. A partial
     * run, where startTime is greater than timeRemaining (such as a cover with 700 of 2000 ms
     * left), starts at once. A full run starts after 100 ms, or after 300 ms for the first media
     * of a continued session, and only if a timer exists by then.
     */
    private void startCountDownTimer(final long startTime, final long interval, final long timeRemaining, final int currentMedia) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // runOnUiThread runs this at once when already on the UI thread, which the
                // immediate start below relies on to find countDownTimer set.
                countDownTimer = new MyCountDownTimer(startTime, interval, timeRemaining);
            }
        });

        setPlayerEnabled(true);

        int delay = 100;

        if (lastCurrentProgressPosition > 0) {
        }

        if (isFirstMediaContinuingReproduction) {
            isFirstMediaContinuingReproduction = false;
            delay = 300;
        }

        if (startTime > timeRemaining) {

            currentBookStatus = RESUMED;

            if (isObjectNotNull(book)) {
                setChapterIndex("#" + currentMedia + "/" + book.getNumberOfChapters());
            }

            unMuteAudio();
            countDownTimer.start();
            enableJumpToNext();
            enableControlButtons(true);
        }
        else {

            if (isObjectNotNull(book)) {
                setChapterIndex("#" + currentMedia + "/" + book.getNumberOfChapters());
            }

            Handler startHandler = new Handler(Looper.getMainLooper());
            startHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (isObjectNotNull(countDownTimer)) {

                        currentBookStatus = RESUMED;
                        unMuteAudio();
                        countDownTimer.start();
                        enableJumpToNext();
                        enableControlButtons(true);
                    }
                }
            }, delay);
        }
    }

    /**
     * Creates the player only when there are tracks and no player exists, then loads the first
     * usable track.
     */
    private void playAudio() {

        if (isListFilled(audios) && !isObjectNotNull(mp)) {
            Log.d("AUDIO", "Play Audio");
            mp = new MediaPlayer();
            startAudio();
        }
    }

    /**
     * Chooses the media list and start index from the play option. RESUME replays the option
     * stored on the book: complete play continues from the stored index when the last session is
     * recent, while photo-only and video-only start from -1 with the cover shown. Plain video-only
     * and photo-only also start from -1, marked as cover. Audio tracks are loaded for numeric book
     * ids, and the book is saved.
     */
    private void setBookMedias() {

        if (playOptionIndex == PlayOptions.COMPLETE_PLAY.ordinal()) {
            setCompletePlay();
        }
        else if (playOptionIndex == PlayOptions.RESUME.ordinal()) {

            if (isObjectNotNull(book)) {

                if (book.getCurrentPlayOptionSelected() == PlayOptions.COMPLETE_PLAY.ordinal()) {

                    // With a recent session stopped at index 4, the index becomes 4; otherwise it
                    // becomes -1.
                    currentObjectToDisplay = shouldContinueReproduction() && book.getCurrentMediaIndexPlayed() > 0 ? book.getCurrentMediaIndexPlayed() : -1;
                    setCompletePlay();
                }
                else if (book.getCurrentPlayOptionSelected() == PlayOptions.ONLY_VIDEOS.ordinal()) {

                    currentObjectToDisplay = -1;
                    isPlayingCover = true;
                    setOnlyVideos();
                    setBookCover();
                }
                else if (book.getCurrentPlayOptionSelected() == PlayOptions.ONLY_PHOTOS.ordinal()) {

                    currentObjectToDisplay = -1;
                    isPlayingCover = true;
                    setOnlyPhotos();
                    setBookCover();
                }
            }
        }
        else if (playOptionIndex == PlayOptions.ONLY_VIDEOS.ordinal()) {

            currentObjectToDisplay = -1;
            isPlayingCover = true;
            setOnlyVideos();
        }
        else if (playOptionIndex == PlayOptions.ONLY_PHOTOS.ordinal()) {

            currentObjectToDisplay = -1;
            isPlayingCover = true;
            setOnlyPhotos();
        }

        if (isStringValidNumber(bookId)) {
            audios = Audio.getAudiosToPlay(bookId);
        }

        Book.saveBook(book);
    }

    /**
     * Stores the photo-only option, keeps a held list or loads the book's image medias, and
     * records the image medias that are still unavailable.
     */
    private void setOnlyPhotos() {

        setCurrentPlayOptionSelected(PlayOptions.ONLY_PHOTOS.ordinal());

        if (isStringValidNumber(bookId)) {

            if (DataHolder.hasData()) {
                DataHolder.setData(DataHolder.getData());
                isListingMedias = false;
            }
            else {

                DataHolder.setData(Media.getImageMediasToPlay(bookId));
                isListingMedias = false;
            }

            setJumpToMediaList(DataHolder.getData());

            mediasStillNotAvailable = Util.removeMediaDuplicates(Media.getImageMediasStillUnavailable(bookId));
        }
    }

    /**
     * Video counterpart of setOnlyPhotos, using the book's video medias.
     */
    private void setOnlyVideos() {

        setCurrentPlayOptionSelected(PlayOptions.ONLY_VIDEOS.ordinal());

        if (isStringValidNumber(bookId)) {

            if (DataHolder.hasData()) {
                DataHolder.setData(DataHolder.getData());
                isListingMedias = false;
            }
            else {

                DataHolder.setData(Media.getVideoMediasToPlay(bookId));
                isListingMedias = false;
            }

            setJumpToMediaList(DataHolder.getData());

            mediasStillNotAvailable = Util.removeMediaDuplicates(Media.getVideoMediasStillUnavailable(bookId));
        }
    }

    private void setCurrentPlayOptionSelected(int playOption) {

        if (isObjectNotNull(book)) {
            book.setCurrentPlayOptionSelected(playOption);
        }
    }

    /**
     * Holds or loads the full media list. With new medias, the first call jumps to the first
     * unplayed entry; otherwise setNormalCompletePlay continues from the stored index. The option
     * is stored on the book and unavailable medias are recorded. isFirstTimeLoadingMediasToWatch
     * is cleared so later reloads do not jump again.
     */
    private void setCompletePlay() {

        if (isStringValid(bookId)) {

            if (DataHolder.hasData()) {
                DataHolder.setData(DataHolder.getData());
                isListingMedias = false;
            }
            else {

                DataHolder.setData(Media.getMediasFromBook(bookId));
                isListingMedias = false;
            }

            if (isObjectNotNull(book)) {

                if (hasNewMedias) {

                    if (isFirstTimeLoadingMediasToWatch) {
                        // Marks the first media of a continued session for the longer 300 ms start
                        // delay in startCountDownTimer.
                        isFirstMediaContinuingReproduction = true;
                    }

                    setCompletePlayForNewMedias();
                }
                else {
                    setNormalCompletePlay();
                }

                book.setCurrentPlayOptionSelected(PlayOptions.COMPLETE_PLAY.ordinal());
            }
            else {
                setJumpToMediaList(DataHolder.getData());
            }

            mediasStillNotAvailable = Util.removeMediaDuplicates(Media.getMediasStillUnavailable(bookId));
        }

        isFirstTimeLoadingMediasToWatch = false;
    }

    /**
     * Stays in new-medias mode on the first load, or while already in that mode, and jumps the
     * index only on the first load; otherwise it falls back to normal complete play.
     */
    private void setCompletePlayForNewMedias() {

        if (hasNewMedias && (isFirstTimeLoadingMediasToWatch || isWatchingJustNewMedias)) {

            isWatchingJustNewMedias = true;

            if (isFirstTimeLoadingMediasToWatch) {
                currentObjectToDisplay = getNextMediaIndex(book.getCurrentMediaIndexPlayed());
            }

            setJumpToMediaList(DataHolder.getData());
        }
        else {

            isWatchingJustNewMedias = false;
            setNormalCompletePlay();
        }
    }

    /**
     * Scans from firstIndex: with new medias, it returns the first entry not yet played, and
     * without them it returns firstIndex itself. If stored index 3 points at played entries 3 and
     * 4 and entry 5 is unplayed, it returns 5. -1 passes through, and no match or a start past the
     * list gives 0.
     */
    private int getNextMediaIndex(int firstIndex) {

        if (firstIndex == -1) {
            return firstIndex;
        }
        else {

            for (int i = firstIndex; i < getMediasListSize(); i++) {

                Media media = null;

                if (itemExists(DataHolder.getData(), i)) {
                    media = DataHolder.getData().get(i);
                }

                if (!hasNewMedias) {
                    return i;
                }
                else if (isObjectNotNull(media) && !media.isAlreadyPlayed()) {
                    return i;
                }
            }

            return 0;
        }
    }

    /**
     * Continues from the stored index when the session is recent and no index is set yet. If that
     * index is past the held list and nothing is still unavailable, the book is marked done and
     * the index returns to -1; with 10 entries, a stored index of 10 does this.
     */
    private void setNormalCompletePlay() {

        if (book.getCurrentMediaIndexPlayed() > 0 && currentObjectToDisplay == -1 && shouldContinueReproduction()) {
            currentObjectToDisplay = book.getCurrentMediaIndexPlayed();
        }

        setJumpToMediaList(DataHolder.getData());

        if (isListFilled(DataHolder.getData()) && currentObjectToDisplay >= getMediasListSize() && !isListFilled(mediasStillNotAvailable)) {

            isReproductionDone = true;
            currentObjectToDisplay = -1;
        }
    }

    /**
     * True when the book has a nonzero last-watched stamp and that stamp plus 600000 is later than
     * the captured start time. A stamp 300000 before the start time continues, one 700000 before
     * does not, and a stamp of 0 (a finished book) never does.
     */
    private boolean shouldContinueReproduction() {

        return isObjectNotNull(book) && book.getLastTimeWatched() > 0 && book.getLastTimeWatched() + (60 * 10000)
                > (isObjectNotNull(currentTimeStamp) ? currentTimeStamp : DateUtil.getDateTimeStampLocal(new Date()));
    }

    /**
     * Shows the cover. It raises the index (from -1 to 0), fills in the owner photo, name and
     * title, and switches to the cover layout. It then loads a blurred backdrop and the cover into
     * two views, joined by bothCoverImagesLoaded. Without a usable local cover file, the remote
     * links are used; otherwise the local file is used, resized when its size is known.
     */
    private void setBookCover() {

        isPlayingCover = true;
        currentObjectToDisplay++;

        if (isObjectNotNull(book)) {

            if (isStringValid(book.getOwnerPhoto())) {

                ivAuthorPhoto.setVisibility(View.VISIBLE);
                RoundedImageWorker roundedImageWorker = new RoundedImageWorker(this, BitmapFactory.decodeResource(this.getResources(), R.drawable.story_placeholder), null);
                roundedImageWorker.loadImage(ivAuthorPhoto, book.getOwnerPhoto(), this, CachedImageType.RegularImage.ordinal());
            }
            else {
                ivAuthorPhoto.setVisibility(View.GONE);
            }

            if (isStringValid(book.getOwnerName())) {
                stvAuthorName.setText(getString(R.string.by, book.getOwnerName()));
            }

            if (isStringValid(book.getName())) {
                stvBookTitle.setText(book.getName());
            }
        }

        displayHiddenViews(false);
        displayLikeButton(false);

        if (isStringValidNumber(bookId)) {
            bookCover = BookCover.getBookCover(bookId);
        }

        final boolean[] firstImageAlreadyLoaded = {false};

        // No cover record, an empty path or a missing file takes the remote branch.
        if (bookCover == null || bookCover.getAndroidPath().equals("") || !fileExists(bookCover.getAndroidPath())) {

            try {

                String imagePath = "";
                // A thumb link is blurred with radius 15; a local full-size file uses 25.
                int blurRadius = 15;

                if (isObjectNotNull(book) && isStringValid(book.getPhotoThumbLink())) {
                    imagePath = book.getPhotoThumbLink();
                }
                else {

                    if (isObjectNotNull(bookCover) && isStringValid(bookCover.getAndroidPath())) {
                        imagePath = "file://" + bookCover.getAndroidPath();
                    }

                    blurRadius = 25;
                }

                // Needs both a backdrop source and the book's photo link. Without them, the join
                // is called with true so the cover countdown starts without images.
                if (isStringValid(imagePath) && isObjectNotNull(book) && isStringValid(book.getPhotoLink())) {

                    Picasso.with(this)
                            .load(imagePath)
                            .noFade()
                            .noPlaceholder()
                            .transform(new Blur(PlayerActivity.this, blurRadius))
                            .into(ivChapterBlur, new Callback() {
                                @Override
                                public void onSuccess() {
                                    firstImageAlreadyLoaded[0] = bothCoverImagesLoaded(firstImageAlreadyLoaded[0]);
                                }

                                @Override
                                public void onError() {
                                    Log.d(DEBUG_TAG, "Error loading blur");
                                    firstImageAlreadyLoaded[0] = bothCoverImagesLoaded(firstImageAlreadyLoaded[0]);
                                }
                            });

                    // Cover

                    Picasso.with(this)
                            .load(book.getPhotoLink())
                            .noFade()
                            .noPlaceholder()
                            .into(ivChapter, new Callback() {
                                @Override
                                public void onSuccess() {

                                    flViewDisable.setVisibility(View.GONE);
                                    firstImageAlreadyLoaded[0] = bothCoverImagesLoaded(firstImageAlreadyLoaded[0]);
                                }

                                @Override
                                public void onError() {

                                    Log.d(DEBUG_TAG, "Error loading image");
                                    flViewDisable.setVisibility(View.VISIBLE);
                                    firstImageAlreadyLoaded[0] = bothCoverImagesLoaded(firstImageAlreadyLoaded[0]);
                                }
                            });
                }
                else {
                    bothCoverImagesLoaded(true);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            setLoadingView();
        }
        else {

            try {

                String imagePath;
                int blurRadius = 15;

                if (isObjectNotNull(book) && isStringValid(book.getPhotoThumbLink())) {
                    imagePath = book.getPhotoThumbLink();
                }
                else {

                    imagePath = "file://" + bookCover.getAndroidPath();
                    blurRadius = 25;
                }

                Picasso.with(this)
                        .load(Uri.parse(imagePath))
                        .noFade()
                        .noPlaceholder()
                        .transform(new Blur(PlayerActivity.this, blurRadius))
                        .noFade()
                        .into(ivChapterBlur, new Callback() {
                            @Override
                            public void onSuccess() {
                                firstImageAlreadyLoaded[0] = bothCoverImagesLoaded(firstImageAlreadyLoaded[0]);
                            }

                            @Override
                            public void onError() {
                                Log.d(DEBUG_TAG, "Error loading blur");
                                firstImageAlreadyLoaded[0] = bothCoverImagesLoaded(firstImageAlreadyLoaded[0]);
                            }
                        });

                // Cover

                int coverWidth = 0;
                int coverHeight = 0;

                if (isObjectNotNull(bookCover) && isStringValidNumber(bookCover.getWidth())
                        && isStringValidNumber(bookCover.getHeight())) {

                    coverWidth = Integer.parseInt(bookCover.getWidth());
                    coverHeight = Integer.parseInt(bookCover.getHeight());
                }

                if (coverHeight > 0 && coverWidth > 0) {

                    // Unrotated landscape covers are resized with width and height swapped
                    boolean swapDimensions = bookCover.getOrientation().equals("0") && coverWidth > coverHeight;

                    // For example, a 1200 by 800 cover with orientation "0" is passed as 800 by
                    // 1200 to fit within 600 by 800.
                    int[] widthHeight = Util.getNewMediaWidthNHeight(swapDimensions ? coverHeight : coverWidth,
                            swapDimensions ? coverWidth : coverHeight, 600, 800);

                    Picasso.with(this)
                            .load("file://" + bookCover.getAndroidPath())
                            .resize(widthHeight[0], widthHeight[1])
                            .noFade()
                            .noPlaceholder()
                            .into(ivChapter, new Callback() {
                                @Override
                                public void onSuccess() {

                                    flViewDisable.setVisibility(View.GONE);
                                    firstImageAlreadyLoaded[0] = bothCoverImagesLoaded(firstImageAlreadyLoaded[0]);
                                }

                                @Override
                                public void onError() {

                                    Log.d(DEBUG_TAG, "Error loading image");
                                    flViewDisable.setVisibility(View.VISIBLE);
                                    firstImageAlreadyLoaded[0] = bothCoverImagesLoaded(firstImageAlreadyLoaded[0]);
                                }
                            });
                }
                else {

                    Picasso.with(this)
                            .load("file://" + bookCover.getAndroidPath())
                            .noFade()
                            .noPlaceholder()
                            .into(ivChapter, new Callback() {
                                @Override
                                public void onSuccess() {

                                    flViewDisable.setVisibility(View.GONE);
                                    firstImageAlreadyLoaded[0] = bothCoverImagesLoaded(firstImageAlreadyLoaded[0]);
                                }

                                @Override
                                public void onError() {

                                    Log.d(DEBUG_TAG, "Error loading image");
                                    flViewDisable.setVisibility(View.VISIBLE);
                                    firstImageAlreadyLoaded[0] = bothCoverImagesLoaded(firstImageAlreadyLoaded[0]);
                                }
                            });
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            setLoadingView();
        }
    }

    /**
     * Loads the blurred cover into the loading image behind the disable overlay. isCoverLoaded is
     * set before the request so repeated calls do nothing, and the error callback clears it so a
     * later call retries.
     */
    private void setLoadingView() {

        // Set the blurred cover shown while loading
        if (!isCoverLoaded) {

            isCoverLoaded = true;

            String imagePath;
            int blurRadius;

            if (isObjectNotNull(book) && isStringValid(book.getPhotoThumbLink())) {

                imagePath = book.getPhotoThumbLink();
                blurRadius = 15;
            }
            else {

                imagePath = "file://" + (isObjectNotNull(bookCover) ? bookCover.getAndroidPath() : "");
                blurRadius = 25;
            }

            Log.d(DEBUG_TAG, "Loading " + imagePath + " to loading image");

            Picasso.with(this)
                    .load(Uri.parse(imagePath))
                    .noFade()
                    .noPlaceholder()
                    .transform(new Blur(PlayerActivity.this, blurRadius))
                    .noFade()
                    .into(ivLoadingBlur, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.d(DEBUG_TAG, "Loading image set");
                        }

                        @Override
                        public void onError() {
                            Log.d(DEBUG_TAG, "Loading image fail");
                            isCoverLoaded = false;
                        }
                    });
        }
    }

    private void setProgressIndicator() {

        spiChapterProgress.setBackgroundColor(getResources().getColor(R.color.translucid));
        spiChapterProgress.setForegroundColor(getResources().getColor(R.color.white_60));
        spiChapterProgress.setPieStyle(true);
    }

    /**
     * Rebuilds the jump-to options in DataHolder order, one per media with its position, id and
     * playable flag, so a dialog index equals a list index.
     */
    void setJumpToOptions() {

        if (isListFilled(jumpToOptions)) {
            jumpToOptions.clear();
        }

        if (isListFilled(DataHolder.getData())) {

            for (Media media : DataHolder.getData()) {
                jumpToOptions.add(new JumpToOption(media.getPosition(), media.getMediaId(), media.isPlayable()));
            }
        }
    }

    /**
     * Loads track nextAudioToPlay into mp, prepares it synchronously, seeks to a saved position,
     * and starts it when shouldPlay is set. Past the end of the list, it steps back up to two
     * tracks: with 3 tracks and index 3, it tries 2, then 1, so once the list is used up the last
     * track repeats. A failed prepare releases the player and sets mp to null.
     */
    void startAudio() {

        File audioFile;

        if (mp != null) {

            audioFile = null;

            if (audios != null && audios.size() > 0) {

                if (audios.size() > nextAudioToPlay) {

                    if (fileExists(audios.get(nextAudioToPlay).getAndroidPath())) {
                        audioFile = new File(audios.get(nextAudioToPlay).getAndroidPath());
                    }
                }
                else {

                    nextAudioToPlay--;

                    if (audios.size() > nextAudioToPlay && fileExists(audios.get(nextAudioToPlay).getAndroidPath())) {
                        audioFile = new File(audios.get(nextAudioToPlay).getAndroidPath());
                    }
                    else {

                        nextAudioToPlay--;

                        if (audios.size() > nextAudioToPlay && fileExists(audios.get(nextAudioToPlay).getAndroidPath())) {
                            audioFile = new File(audios.get(nextAudioToPlay).getAndroidPath());
                        }
                    }
                }
            }

            if (isObjectNotNull(audioFile) && fileExists(audioFile.getAbsolutePath())) {

                try {
                    mp.setDataSource(audioFile.getAbsolutePath());
                    mp.prepare();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    mp.release();
                    mp = null;
                    return;
                }

                // On completion, the player is stopped and reset to the idle state, which
                // setDataSource requires, and the next track is loaded.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        mp.stop();
                        mp.reset();
                        startAudio();
                    }
                });

                if (currentAudioPosition > 0) {
                    mp.seekTo(currentAudioPosition);
                }

                if (shouldPlay && !mp.isPlaying()) {
                    mp.start();
                }

                ++nextAudioToPlay;
            }
        }
    }

    /**
     * Stops and releases the player and nulls it, so playAudio can create a fresh one.
     */
    void stopSong() {

        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }

    /**
     * Jump-to result: dialog id 2 with checked set confirms the jump, clearing progress, timers
     * and video position, and loads the media whose id is in text. Unchecked, or any other id,
     * resumes where playback left off. An id not in the list gives index -1, which playBook turns
     * into 0.
     */
    @Override
    public void OnConfirmButton(String text, TextView view, int id, boolean checked) {

        if (id == 2) {

            if (!checked) {
                onJumpToCancel();
            }
            else {

                hideEverything();
                spiChapterProgress.setValue(0.0f);
                isPlayingVideo = false;
                isPlayingCover = false;
                lastCurrentProgressPosition = 0.0f;
                timeRemaining = 0;
                currentVideoPosition = 0;

                if (isStringValidNumber(text)) {
                    currentObjectToDisplay = getMediaSelectedIndex(Integer.parseInt(text));
                }

                displayHiddenViews(true);
                displayControls(true);
                playBook();
            }
        }
        else {
            onJumpToCancel();
        }
    }

    /**
     * Resumes after the dialog: resumeVideo for a video in progress, playBook otherwise.
     */
    private void onJumpToCancel() {

        if (!isPlayingVideo) {
            playBook();
        }
        else {
            resumeVideo();
        }
    }

    private int getMediaIndexFromCurrentMedias(int mediaId) {
        return getMediaIndex(mediaId, DataHolder.getData());
    }

    private int getMediaIndexFromAllMedias(int mediaId) {
        return getMediaIndex(mediaId, DataHolder.getData());
    }

    /**
     * Index of mediaId in the held list, or -1 when it is not there.
     */
    private int getMediaSelectedIndex(int mediaId) {

        int searchInCurrentMedias = getMediaIndexFromCurrentMedias(mediaId);

        if (searchInCurrentMedias >= 0) {
            return searchInCurrentMedias;
        }

        int searchInAllMedias = getMediaIndexFromAllMedias(mediaId);

        if (searchInAllMedias >= 0) {
            return searchInAllMedias;
        }

        return -1;
    }

    /**
     * Linear scan returning the index of the first entry whose id matches, or -1 for no list or no
     * match.
     */
    private int getMediaIndex(int mediaStringId, List<Media> mediaList) {

        if (isListFilled(mediaList)) {

            int currentIndex = 0;

            for (Media media : mediaList) {

                if (media.getMediaId() == mediaStringId) {
                    return currentIndex;
                }

                currentIndex++;
            }
        }

        return -1;
    }

    /**
     * Dialog id 1 resumes playback; other ids do nothing.
     */
    @Override
    public void OnConfirmButton(String text, TextView view, int id) {

        if (id == 1) {
            onJumpToCancel();
        }
    }

    @Override
    public void OnConfirmButton(String mediaId, SnapEditText etNote, int dialogId) {

    }

    @Override
    public void OnPlayOptionClick(String playOption, Long bookId) {

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * End of a video, reached from setProgress at a full ring, from the error listener or from
     * resetPlayer. It resets scrub state and position and blanks the stage. Then, only if a video
     * was playing, it clears that flag so a repeat call skips this branch. It either enters the
     * end or waiting state when all held medias were played, or loads the entry at the current
     * index with progress cleared.
     */
    @Override
    public void onVideoFinishListener() {

        mDragging = false;
        enableControlButtons(false);
        currentVideoPosition = 0;
        hideEverything();
        stopUpdatingVideoProgress();

        if (isPlayingVideo) {

            isPlayingVideo = false;

            if (bitmapFile != null) {
                bitmapFile.delete();
            }

            if (allAvailableMediasWerePlayed()) {

                if (allAvailableMediasWerePlayed() && !isThereAnyMediaBeingDownloaded()) {
                    isReproductionDone = true;
                }

                availableMediasReproductionDone();
            }
            else if (!allAvailableMediasWerePlayed() && currentObjectToDisplay != -1) {

                lastCurrentProgressPosition = 0.0f;
                timeRemaining = 0;
                setNextBookChapter(currentObjectToDisplay, false);
            }
            else {

                isReproductionDone = currentObjectToDisplay != -1;
                availableMediasReproductionDone();
            }
        }
    }

    /**
     * Asks storage whether any media of this book, for its stored play option, is still
     * downloading; false without a book.
     */
    private boolean isThereAnyMediaBeingDownloaded() {
        return isObjectNotNull(book) && Media.isThereAnyMediaBeingDownloaded(book.getBookIdString(), book.getCurrentPlayOptionSelected());
    }

    /**
     * When the index is past the last held entry, it first reloads the list if the index is below
     * the chapter count or no book is loaded, since downloads may have added entries. With 6
     * entries, index 6 and 10 chapters, a reload to 8 entries makes it return false.
     */
    private boolean allAvailableMediasWerePlayed() {

        if (currentObjectToDisplay > (isListFilled(DataHolder.getData()) ? getMediasListSize() : 0) - 1) {

            if (isObjectNotNull(book)) {

                if (currentObjectToDisplay < book.getNumberOfChapters()) {
                    setNextMediasToPlay();
                }
            }
            else {
                setNextMediasToPlay();
            }
        }

        return currentObjectToDisplay > getMediasListSize() - 1;
    }

    @Override
    public void onVideoSwipeDown() {

        isReproductionDone = false;
        finishPlayer();
    }

    @Override
    public void onControlsVisibilityChange(boolean value) {
    }

    /**
     * Preselects the entry at the current index, or 0 when none is chosen.
     */
    @Override
    public void onVideoSwipeUp() {

        setJumpToOptions();

        int selectedIndexItem = currentObjectToDisplay != -1 ? currentObjectToDisplay : 0;

        ddController = new DateDialog(PlayerActivity.this,
                DateDialog.TYPE_NUMBER,
                PlayerActivity.this,
                stvBookDate,
                Gravity.BOTTOM,
                getString(R.string.jump_to),
                jumpToOptions, R.layout.dialog_jump_to_layout, selectedIndexItem);
        ddController.getDialog().show();
    }

    @Override
    public void onClickListener() {

    }

    /**
     * Keeps the audio and the book status in step with the video: resuming restarts the track, and
     * pausing records its position.
     */
    @Override
    public void onVideoPausedResume(boolean isResuming) {

        if (mp != null) {

            if (isResuming) {

                currentBookStatus = RESUMED;

                if (!mp.isPlaying()) {
                    mp.start();
                }
            }
            else {

                currentBookStatus = PAUSED;
                mp.pause();
                currentAudioPosition = mp.getCurrentPosition();
            }
        }
    }

    /**
     * Back leaves mid-book, so finishPlayer stores the last-watched time.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();

        isReproductionDone = false;
        finishPlayer();
    }

    /**
     * Opens the editor for result with the book id, then ends the player.
     */
    @Override
    public void OnEditBookClick(String bookId) {

        Intent intent = new Intent(this, EditAndSaveBookActivity.class);
        intent.putExtra("book_id", bookId);
        intent.putExtra("is_my_book", true);
        startActivityForResult(intent, REQUEST_EDIT_BOOK);

        finishPlayer();
    }

    @Override
    public void OnWatchNowClick(String bookId) {

        Intent intent = new Intent(this, WatchNowActivity.class);
        intent.putExtra("book_id", bookId);

        startActivity(intent);
    }

    /**
     * Called when the play options dialog closes. Normally playback resumes. While waiting, the
     * awaited chapter is loaded only if it arrived while the dialog was open; otherwise nothing
     * happens until onReceiveResult.
     */
    @Override
    public void OnCancel() {

        if (!waitingNewMedia) {
            playBook();
        }
        else if (alreadyFinishedToLoadChapter) {
            setNextBookChapter(currentObjectToDisplay, false);
            waitingNewMedia = false;
            alreadyFinishedToLoadChapter = false;
        }
    }

    /**
     * Shares the book, reusing a stored share image when shouldCreateShareImageForBook allows.
     * Otherwise a share layout is inflated and filled with the name and author, using the user's
     * name when the book has no owner name. The cover is loaded into it from a local file or a
     * signed remote link, and onImageLoadedSuccess turns the layout into an image. With no cover
     * and no photo link, the loading dialog is just dismissed.
     */
    @Override
    public void OnShareBookClick(String bookId) {

        showLoadingDialog();

        shareBook = Book.getBookById(bookId);
        Uri imageUri = null;

        if (isStringValid(shareBook.getShareBookImageLocalPath())) {

            try {

                imageUri = Uri.parse(shareBook.getShareBookImageLocalPath());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!shouldCreateShareImageForBook(shareBook) && isObjectNotNull(imageUri)) {
            onViewScreenShotCreated(imageUri, Util.getString(shareBook.getWebPlayURL()));
        }
        else {

            view = LayoutInflater.from(this).inflate(R.layout.share_book_view, null);

            ivBookCover = (ImageView) view.findViewById(R.id.ivBookCover);
            stvBookName = (SnapTextView) view.findViewById(R.id.stvBookName);
            stvBookAuthor = (SnapTextView) view.findViewById(R.id.stvBookAuthor);

            stvBookName.setText(shareBook.getName());

            String author;

            if (isStringValid(shareBook.getOwnerName())) {
                author = Util.getString(shareBook.getOwnerName());
            }
            else {
                author = User.getInstance().getName();
            }

            stvBookAuthor.setText(getString(R.string.by, author));

            String bookIdString = String.valueOf(shareBook.getBookId());
            // Takes the first cover record whose book_id equals this id.
            List<BookCover> bookCovers = BookCover.find(BookCover.class, "book_id = " + bookIdString);

            BookCover bookCover = null;

            if (bookCovers.size() > 0) {
                bookCover = bookCovers.get(0);
            }

            if (bookCover == null || bookCover.getAndroidPath().equals("")) {

                if (isStringValid(shareBook.getPhotoLink())) {

                    String mImageUrl = generateSignedUrl(this, shareBook.getPhoto());

                    if (isStringValid(mImageUrl)) {
                        loadImageToImageView(this, mImageUrl, ivBookCover, this);
                    }
                } else {
                    dismissLoadingDialog();
                }
            }
            else {
                String bookCoverPath = "file://" + bookCover.getAndroidPath();
                Util.loadImageToImageView(this, bookCoverPath, ivBookCover, this);
            }
        }
    }

    /**
     * Opens the likes list only when there is at least one like; otherwise shows a message.
     */
    @Override
    public void OnLikesClick(Book book) {

        if (book.getLikes() > 0) {
            Intent intent = new Intent(this, LikesActivity.class);
            intent.putExtra("book_id", String.valueOf(book.getBookId()));
            intent.putExtra("usersType", "usersTypeLikes");
            startActivity(intent);
        }
        else {
            showInfoMessage(getString(R.string.no_likes));
        }
    }

    @Override
    public void OnCommentsClick(Book book) {

        openCommentsScreen();
    }

    /**
     * Opens the viewers list only when there is at least one view; otherwise shows a message.
     */
    @Override
    public void OnViewsClick(Book book) {

        if (book.getViews() > 0) {
            Intent intent = new Intent(this, LikesActivity.class);
            intent.putExtra("book_id", String.valueOf(book.getBookId()));
            intent.putExtra("usersType", "usersTypeViews");
            startActivity(intent);
        }
        else {
            showInfoMessage(getString(R.string.no_views));
        }
    }

    @Override
    public void onViewScreenShotCreated(Uri imageUri, String webUrl) {

        dismissLoadingDialog();
        Intent shareIntent = getShareIntent(this, imageUri, webUrl);

        if (isObjectNotNull(shareIntent)) {
            startActivity(shareIntent);
        }
    }

    /**
     * One second after the cover loads, renders the share layout to a bitmap and saves it. It
     * stores the image path, cover, author and name on the book so later shares reuse it, then
     * opens the share sheet. view is nulled so a second call renders nothing.
     */
    @Override
    public void onImageLoadedSuccess() {

        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Bitmap bitmap = null;

                if (isObjectNotNull(view)) {
                    bitmap = getBitmapFromView(view);
                    view = null;
                }

                Uri imageUri = null;

                if (isObjectNotNull(bitmap)) {

                    imageUri = com.dravonix.util.BitmapHelper.saveBitmapFromView(PlayerActivity.this, bitmap);

                    if (isObjectNotNull(imageUri)) {

                        shareBook.setShareBookCoverUrl(shareBook.getPhoto());
                        shareBook.setShareBookImageAuthor(shareBook.getOwnerName());
                        shareBook.setShareBookImageName(shareBook.getName());
                        shareBook.setShareBookImageLocalPath(imageUri.toString());

                        Book.saveBook(shareBook);

                        onViewScreenShotCreated(imageUri, shareBook.getWebPlayURL());
                    }
                }
            }
        }, 1000);
    }

    @Override
    public void onImageLoadedFailure() {

        dismissLoadingDialog();
    }

    /**
     * Download result from the service. It counts only with result code 1 while armed, and only
     * when the book id extra matches the book of the first held media. A match disarms and tries
     * to continue; a mismatch re-arms.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {

        Log.d(DEBUG_TAG, "Waiting medias - received result");

        if (shouldGetDownloadUpdates && resultCode == 1) {

            Log.d(DEBUG_TAG, "Waiting medias - get result");

            shouldGetDownloadUpdates = false;
            String bookId = resultData.getString("book_id_extra");

            long bookIdPlaying = 0;

            if (itemExists(DataHolder.getData(), 0)) {
                bookIdPlaying = DataHolder.getData().get(0).getBookId();
            }

            if (isStringValidNumber(bookId) && bookId.equals(String.valueOf(bookIdPlaying))) {
                Log.d(DEBUG_TAG, "Waiting medias - try restarting");
                tryContinuePlaying();
            }
            else {
                shouldGetDownloadUpdates = true;
            }
        }
    }

    /**
     * Reloads the list and steps the index back to the stalled entry, which setNextBookChapter had
     * already passed. If that entry is now playable, it loads at once, or waits for OnCancel while
     * the play options dialog is open. If not, getNextMedia has re-entered waiting, and the index
     * and the flag are restored.
     */
    private void tryContinuePlaying() {

        setNextMediasToPlay();
        currentObjectToDisplay--;

        if (isObjectNotNull(getNextMedia(currentObjectToDisplay))) {

            shouldGetDownloadUpdates = false;

            if (isObjectNotNull(playOptionsDialog) && playOptionsDialog.getDialog().isShowing()) {
                alreadyFinishedToLoadChapter = true;
            }
            else {

                Log.d(DEBUG_TAG, "Waiting medias - start from " + currentObjectToDisplay);
                setNextBookChapter(currentObjectToDisplay, false);
                waitingNewMedia = false;
                alreadyFinishedToLoadChapter = false;
            }
        }
        else {

            shouldGetDownloadUpdates = true;
            currentObjectToDisplay++;
        }
    }

    /**
     * Arms onReceiveResult and registers this activity for download results.
     */
    private void setReceiver() {

        shouldGetDownloadUpdates = true;
        setReceiver(this);
    }

    /**
     * End of the playable entries. If downloads remain, the player waits: the service is started,
     * results are listened for, the next media is raised to high priority and labeled, and the
     * stage shows the spinner with only the like and menu buttons usable. Otherwise the player
     * finishes. Without a held entry at the index, the position is the index plus 1, so index 7
     * labels chapter 8.
     */
    private void availableMediasReproductionDone() {

        setPreviousMediaAsPlayed(currentObjectToDisplay);

        if (isThereAnyMediaBeingDownloaded()) {

            Log.d(DEBUG_TAG, "Waiting medias - stopped at " + currentObjectToDisplay);
            alreadyFinishedToLoadChapter = false;
            waitingNewMedia = true;

            startDownloadService(this);
            setReceiver();

            int position;

            if (itemExists(DataHolder.getData(), currentObjectToDisplay)) {
                position = DataHolder.getData().get(currentObjectToDisplay).getPosition();
            }
            else {
                position = currentObjectToDisplay + 1;
            }

            setNextMediaToHighPriority(position);

            setChapterIndex("#" + position + "/" + book.getNumberOfChapters());

            setPlayerEnabled(false);
            spiChapterProgress.setValue(1.0f);
            spiChapterProgress.setValue(0.0f);
            enableControlButtons(false);
            ivLikeBook.setEnabled(true);
            sibBookMenu.setEnabled(true);

            displayLikeButton(true);

            sibBookMenu.setVisibility(View.VISIBLE);
        }
        else {
            finishPlayer();
        }
    }

    /**
     * Requeues the media at that position as NeedToDownload with high priority, but only when it
     * counts as downloading and its transfer id is -1.
     */
    private void setNextMediaToHighPriority(int position) {

        if (isStringValidNumber(bookId)) {

            Media media = Media.getMediaByBookAndPosition(bookId, String.valueOf(position));

            if (isObjectNotNull(media) && isMediaBeingDownloaded(media) && media.getDownloadTransferId() == -1) {

                media.setFileStatus(FileStatus.NeedToDownload.ordinal());
                media.setDownloadPriority(DownloadPriority.HIGH.ordinal());
                Media.saveMedia(media);
            }
        }
    }

    private void fadeOutViews(boolean isImagView) {

        if (fadeOut != null) {

            if (isImagView) {
                ivChapter.startAnimation(fadeOut);
            }
            else {

                textureView.startAnimation(fadeOut);
            }

            ivChapterBlur.startAnimation(fadeOut);
        }
    }

    private void fadeInViews(boolean isImageView) {

        if (fadeIn != null && !isPlayingCover) {

            if (isImageView) {
                ivChapter.startAnimation(fadeIn);
            }
            else {

                textureView.startAnimation(fadeIn);
            }

            ivChapterBlur.startAnimation(fadeIn);
        }
    }

    /**
     * Pauses whatever is current and records where it stopped; when already PAUSED it does
     * nothing. Video position, audio position and ring fraction are saved and animations are
     * cancelled. The index steps back for non-cover entries, so playBook reloads or resumes the
     * same entry.
     */
    void pauseBook() {

        if (currentBookStatus == PAUSED) {
            return;
        }

        if (isPlayingVideo) {

            stopUpdatingVideoProgress();
            pauseVideo();
        }

        if (!isPlayingCover) {
            --currentObjectToDisplay;
        }

        if (ivChapter.getAnimation() != null) {
            ivChapter.getAnimation().cancel();
            ivChapter.clearAnimation();
        }

        if (ivChapterBlur.getAnimation() != null) {
            ivChapterBlur.getAnimation().cancel();
            ivChapterBlur.clearAnimation();
        }

        if (mp != null) {

            mp.pause();
            currentAudioPosition = mp.getCurrentPosition();
        }

        if (isObjectNotNull(countDownTimer)) {

            countDownTimer.cancel();
            lastCurrentProgressPosition = countDownTimer.getCurrentProgressPosition();
        }

        currentBookStatus = PAUSED;
    }

    /**
     * Records the video position so resumeVideo can seek back to it; the audio pauses with it.
     */
    private void pauseVideo() {

        currentBookStatus = PAUSED;
        onVideoPausedResume(false);
        textureView.pause();
        currentVideoPosition = textureView.getCurrentPosition();
    }

    /**
     * Runs the loop once immediately; it then re-posts itself while a video plays.
     */
    void startUpdatingVideoProgress() {

        if (isPlayingVideo) {
            updateProgress.run();
        }
    }

    void stopUpdatingVideoProgress() {
        mHandler.removeCallbacks(updateProgress);
        mHandler.removeCallbacks(null);
    }

    /**
     * Opens the play options dialog on a freshly loaded book. Playback is paused unless it is
     * already stopped for a download, and shouldPlay is set so the later resume plays.
     */
    void openBookInfoDialog() {

        if (!waitingNewMedia) {
            pauseBook();
        }

        shouldPlay = true;
        book = Book.getBook(String.valueOf(book.getBookId()));
        playOptionsDialog = new PlayOptionsDialog(this);
        playOptionsDialog.createDialog(book, null, this, false, this, null);
        playOptionsDialog.getDialog().show();
    }

    /**
     * The checkbox tag holds the book id. Checked sends addTopFilm and unchecked sends
     * removeTopFilm, both answered by mAddRemoveTopFilmCallback.
     */
    @Override
    public void onFavoriteClick(View view) {

        showLoadingDialog();

        CheckBox checkBox = (CheckBox) view;
        favoritedBookId = checkBox.getTag().toString();
        User user = User.getInstance();

        if (checkBox.isChecked()) {

            favoriteBook = true;
            mBookService.addTopFilm(new AddRemoveTopFilmParameter(user.getFacebookToken(), favoritedBookId,
                    user.getUserIdString(), user.getToken(), user.getImei()), mAddRemoveTopFilmCallback);
        }
        else {

            favoriteBook = false;
            mBookService.removeTopFilm(new AddRemoveTopFilmParameter(User.getInstance().getFacebookToken(),
                    favoritedBookId, user.getUserIdString(), user.getToken(), user.getImei()),
                    mAddRemoveTopFilmCallback);
        }
    }

    /**
     * Enum singleton holding the ordered media list behind static accessors. null means no list is
     * loaded, which the list setters check to decide whether to load; an empty list still counts
     * as held. finishPlayer sets it back to null.
     */
    public enum DataHolder {

        INSTANCE;

        private List<Media> mObjectList;
        private int playOption;

        public static boolean hasData() {
            return INSTANCE.mObjectList != null;
        }

        public static void setData(List<Media> objectList) {
            INSTANCE.mObjectList = objectList;
        }

        public static List<Media> getData() {
            return INSTANCE.mObjectList;
        }

        /**
         * Copies file status and path from a newly downloaded media into the first held entry with
         * the same id. The held list must not be null when a non-null media is passed.
         */
        public static void refreshPlayerMediaList(Media newMedia) {

            if (isObjectNotNull(newMedia)) {
                int currentIndex = 0;

                for (Media media : INSTANCE.mObjectList) {

                    if (media.getMediaId() == newMedia.getMediaId()) {

                        INSTANCE.mObjectList.get(currentIndex).setFileStatus(newMedia.getFileStatus());
                        INSTANCE.mObjectList.get(currentIndex).setAndroidPath(newMedia.getAndroidPath());
                        Log.d("DownloadFilesService", "Media Downloaded media id: " + newMedia.getMediaId() + " position: " + newMedia.getPosition() + " Updated on the list, item: " + currentIndex);
                        return;
                    }

                    currentIndex++;
                }
            }
        }
    }

    /**
     * Countdown that drives the progress ring for images and the cover. It runs for currentTime ms
     * but scales progress to startTime, so a resumed run continues the ring rather than restarting
     * it.
     */
    public class MyCountDownTimer extends CountDownTimer {

        long mStartTime;
        long mCurrentTime;
        Float portionByPercentage = 0.0f;
        Float currentProgressPosition = 0.0f;
        long timeRemaining = 0;

        public MyCountDownTimer(long startTime, long interval, long currentTime) {
            super(currentTime, interval);
            portionByPercentage = startTime / 100f;
            this.mStartTime = startTime;
            this.currentProgressPosition = 0.0f;
            this.timeRemaining = 0;
            this.mCurrentTime = currentTime;
        }

        /**
         * Progress is the time elapsed in this run over the full length, plus the saved fraction.
         * A full 5000 ms paused at 0.4 resumes with 3000 ms; after 1000 ms, 1000 / 50 = 20, times
         * 0.01 is 0.2, plus 0.4 gives 0.6. The ring climbs in 0.005 steps to that value and is
         * filled to 1 above 0.97.
         */
        @Override
        public void onTick(long millisUntilFinished) {

            // Writes the activity's timeRemaining, which pauseBook and onSaveInstanceState rely on
            // to resume.
            PlayerActivity.this.timeRemaining = millisUntilFinished;
            long pos = mCurrentTime - millisUntilFinished;
            currentProgressPosition = pos / portionByPercentage;
            currentProgressPosition *= 0.01f;

            if (lastCurrentProgressPosition != null && lastCurrentProgressPosition > 0.0f) {

                if (currentProgressPosition > 0.0f) {
                    currentProgressPosition += lastCurrentProgressPosition;
                }
                else {
                    currentProgressPosition = lastCurrentProgressPosition;
                }
            }

            if (currentProgressPosition >= 0 && currentProgressPosition > spiChapterProgress.getValue()) {

                while (spiChapterProgress.getValue() < currentProgressPosition) {
                    spiChapterProgress.setValue(spiChapterProgress.getValue() + 0.005f);
                }

                if (currentProgressPosition > 0.97) {
                    while (spiChapterProgress.getValue() < 1f) {
                        spiChapterProgress.setValue(spiChapterProgress.getValue() + 0.005f);
                    }
                }
            }
        }

        public Float getCurrentProgressPosition() {
            return currentProgressPosition;
        }

        /**
         * Finishes an image or the cover: resets the ring, the remaining time and the title, and
         * clears the cover flag. It then loads the entry at the already-advanced index, or enters
         * the end or waiting state. A cover started from -1 leaves the index at 0, so the first
         * media loads next. resetPlayer also calls this directly.
         */
        @Override
        public void onFinish() {

            enableControlButtons(false);
            spiChapterProgress.setValue(1.0f);
            spiChapterProgress.setValue(0.0f);
            PlayerActivity.this.timeRemaining = 0;
            isPlayingCover = false;

            lastCurrentProgressPosition = 0.0f;
            llTitle.setVisibility(View.GONE);

            if (allAvailableMediasWerePlayed() || currentObjectToDisplay == -1) {

                if (allAvailableMediasWerePlayed() && !isThereAnyMediaBeingDownloaded()) {
                    isReproductionDone = true;
                    lastMediaPlayed = true;
                }

                availableMediasReproductionDone();
            }
            else {
                setNextBookChapter(currentObjectToDisplay, false);
            }
        }
    }
}
