/*
 * Robolectric tests that make books at the backend, download them through the app's own screens
 * and services, and play them in PlayerActivity. Each test first sets a current user with
 * user(...) and then creates a book with addBook, which puts the book's files to S3. It then opens
 * a list screen and taps the book's row with tapBook. runServicesUntil stands in for Android: it
 * takes each service start the app queued, runs it, and repeats until a condition holds, usually a
 * book's stored status reaching Synchronized. The services map keeps one controller per service
 * class across those calls and tearDown destroys them. play advances the main looper in 100 ms
 * steps and records which chapter the player shows.
 */
package com.dravonix.activity;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.dravonix.R;
import com.dravonix.TestBackend;
import com.dravonix.enums.PlayOptions;
import com.dravonix.model.Audio;
import com.dravonix.model.Book;
import com.dravonix.model.Media;
import com.dravonix.model.User;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.parameter.BookParameter;
import com.dravonix.restclient.parameter.ListParameter;
import com.dravonix.restclient.response.AddBookResponse;
import com.dravonix.restclient.response.ListBooksResponse;
import com.dravonix.service.BookStatus;
import com.dravonix.service.DownloadFilesService;
import com.dravonix.util.Constants;
import com.dravonix.util.S3_Util;
import com.dravonix.view.SnapEditText;
import com.wheel.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static com.dravonix.TestBackend.await;
import static com.dravonix.fragment.BrowsingJobsTest.user;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Download and play a book, and the rules it rests on: chapter order and resume, the
 * download queue, a private book's password, the play options' book id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerJobsTest.MainThreadResultReceiver.class)
public class PlayerJobsTest {

    /**
     * Content for every uploaded key whose name ends in .png; downloadAndPlayABook compares each
     * downloaded photo's bytes with this file.
     */
    static final File PNG = new File("src/test/photos/Holidays/beach.png");
    /**
     * Content for every other uploaded key, the song included; downloaded videos are compared with
     * these bytes.
     */
    static final File MP4 = new File("src/main/res/raw/snapnbooktutorial.mp4");

    /** Android hands a ResultReceiver's results to its handler; Robolectric's shadow runs them on the sender's thread. */
    @Implements(ResultReceiver.class)
    public static class MainThreadResultReceiver {
        /**
         * The ResultReceiver this shadow stands in for; its private handler field and
         * onReceiveResult are reached through reflection on it.
         */
        @RealObject
        ResultReceiver real;

        /**
         * Replaces send so that results reach onReceiveResult the way Android delivers them.
         */
        @Implementation
        protected void send(int code, Bundle data) {
            // mHandler is read by reflection because ResultReceiver does not expose it.
            Handler handler = ReflectionHelpers.getField(real, "mHandler");
            Runnable receive = () -> ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
                    ClassParameter.from(int.class, code), ClassParameter.from(Bundle.class, data));
            // With no handler the result is delivered at once on the calling thread.
            if (handler == null) {
                receive.run();
            } else {
                // Posting defers delivery until the handler's looper runs, which in these tests
                // happens only when that looper is idled.
                handler.post(receive);
            }
        }
    }

    /**
     * Filled lazily in runServicesUntil, so that a second start intent for the same service reuses
     * the instance created for the first.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void setUp() {
        // Each test starts by pointing the app at the backend, before any user or book is made.
        TestBackend.pointApp();
        // Registers 100000 blocks for the data directory, with 50000 free and 50000 available, so
        // that free-space queries on that path report room for the downloads.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        // Every source given to a MediaPlayer reports a 4000 ms duration and a preparation delay
        // of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    /** The services the test started; the static state is reset by TestApplication. */
    @org.junit.After
    public void tearDown() throws Exception {
        // Only the services runServicesUntil created are destroyed here.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }

    /**
     * All media sit under /sdcard/DCIM/ and use the name for several fields; only the duration in
     * seconds and the media type differ between callers.
     */
    static Media media(String name, double seconds, int type) {
        return new Media("/sdcard/DCIM/" + name, name, name, 1, seconds, type, 2048.0, 1, "2015-06-01", true, false, "0", "10", "10");
    }

    /**
     * The stored user's book, made at the backend as CreateBookActivity sends it (photo 6 s, video
     * 4 s, photo 6 s, a song), its files put to S3 under the keys UploadFilesService uses; the
     * low-resolution copies the server makes are put too when asked for.
     */
    static long addBook(int privacy, String pass, boolean lowCopies) {
        User u = User.getInstance();
        // The order of this list is the book's chapter order: a 6 s photo, a 4 s video, then
        // another 6 s photo.
        ArrayList<Media> medias = new ArrayList<>(Arrays.asList(media("a.png", 6, Media.TYPE_IMAGE), media("v.mp4", 4, Media.TYPE_VIDEO), media("b.png", 6, Media.TYPE_IMAGE)));
        ArrayList<Audio> audios = new ArrayList<>(Arrays.asList(new Audio("/sdcard/Music/m.mp3", "m.mp3", "m.mp3", "Song", 1.0)));
        AddBookResponse added = await(cb -> HttpClientController.getInstance().provideBookService().add(new BookParameter(u.getFacebookToken(), "Beach", privacy, pass,
                "cover.png", "2015-06-01", audios, medias, -1, u.getUserIdString(), u.getToken(), "", "", u.getImei()), cb));
        // Every key of the book is prefixed with Production/<bookId>/.
        String dir = "Production/" + added.getBookId() + "/";
        // Five keys per book: one cover, three medias and one song, which is the count
        // downloadQueueByPriorityAndMissingLowCopy expects.
        for (String name : new String[]{"photo/cover.png", "media/a.png", "media/b.png", "media/v.mp4", "audio/m.mp3"}) {
            // Only .png keys get the photo; v.mp4 and m.mp3 both get the MP4 bytes.
            File file = name.endsWith(".png") ? PNG : MP4;
            S3_Util.getS3Client(RuntimeEnvironment.getApplication()).putObject(Constants.S3_BUCKET, dir + name, file);
            // The low copy is made only for media/ keys; substring(6) drops the six characters of
            // "media/", so media/a.png gets a copy at media/low_a.png.
            if (lowCopies && name.startsWith("media/")) {
                S3_Util.getS3Client(RuntimeEnvironment.getApplication()).putObject(Constants.S3_BUCKET, dir + "media/low_" + name.substring(6), file);
            }
        }
        // The backend's id is returned so that callers can find the stored Book and its list row.
        return added.getBookId();
    }

    /** Runs the download and transfer services the app started, as Android would, until the condition holds. */
    void runServicesUntil(Callable<Boolean> done) {
        // waitFor keeps calling this lambda, so the service queue is drained again on each
        // attempt.
        TestBackend.waitFor(() -> {
            Intent next;
            // Each pending start intent is taken off the application's queue, whether or not it is
            // run.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String name = next.getComponent().getClassName();
                // Only the download and S3 transfer services are run; intents for any other
                // component are dropped here.
                Class<? extends Service> type = name.equals(DownloadFilesService.class.getName()) ? DownloadFilesService.class
                        : name.equals(TransferService.class.getName()) ? TransferService.class : null;
                if (type != null) {
                    // The controller is built with the first intent seen and created once, as
                    // Android keeps one instance per service.
                    if (!services.containsKey(type)) {
                        services.put(type, Robolectric.buildService(type, next).create());
                    }
                    // Each start intent is passed to the same instance with flags 0 and start id
                    // 1.
                    services.get(type).withIntent(next).startCommand(0, 1);
                }
            }
            // The condition is checked only after the queue is empty, so services started by
            // earlier commands get their turn first.
            return done.call();
        });
    }

    /**
     * Returns -1 when the book is not stored on the phone, a value that matches no BookStatus
     * ordinal.
     */
    static int status(long bookId) {
        Book book = Book.getBook(String.valueOf(bookId));
        return book == null ? -1 : book.getStatus();
    }

    /** Taps a book's row in a books list (MyBooksFragment's or FriendBooksActivity's). */
    static void tapBook(ExpandableListView list, long bookId) {
        // Holds the group index and the child index of the book's row, filled by find.
        int[] at = new int[2];
        // Waits until the list's adapter holds the book.
        TestBackend.waitFor(() -> find(list.getExpandableListAdapter(), bookId, at));
        // The group must be expanded, or the child has no flat position to click.
        list.expandGroup(at[0]);
        // Idling lets the expansion take effect before the flat position is computed.
        shadowOf(Looper.getMainLooper()).idle();
        // The row is clicked at its flat position with a null view, which goes to the list's
        // item-click handling.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(at[0], at[1])), 0);
    }

    /**
     * Scans groups and their items in order and stops at the first BOOK item with this id; it
     * returns false when the adapter is null or the book is absent.
     */
    static boolean find(ExpandableListAdapter adapter, long bookId, int[] at) {
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            // Every group is assumed to be an ExpandableListSection; any other group type fails
            // this cast.
            List<com.dravonix.model.ExpandableListItem> items = ((com.dravonix.model.ExpandableListSection) adapter.getGroup(g)).getItems();
            for (int c = 0; c < items.size(); c++) {
                if (items.get(c).getItemType() == com.dravonix.enums.ExpandableListItemType.BOOK.ordinal() && items.get(c).getBookId() == bookId) {
                    at[0] = g;
                    at[1] = c;
                    return true;
                }
            }
        }
        return false;
    }

    /** The next activity the screen starts (permission requests aside). */
    Intent started(android.app.Activity screen) {
        // A one-element array carries the intent out of the lambda.
        Intent[] next = new Intent[1];
        // Services keep running while it waits, because the screen may start the activity only
        // after downloads finish; started intents with no component are taken and skipped.
        runServicesUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    /** Taps the book in "my books", lets its files download, taps it again: the player's intent. */
    Intent downloadAndTap(MainActivity main, long bookId) {
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.elvMyBooks);
        // The first tap on an undownloaded book starts its download.
        tapBook(list, bookId);
        // Waits until every file is down and the book is stored as Synchronized.
        runServicesUntil(() -> status(bookId) == BookStatus.Synchronized.ordinal());
        for (Media m : Media.getMediasFromBook(String.valueOf(bookId))) {
            // Robolectric's retriever knows nothing of a file until metadata is added for its
            // path.
            if (m.isVideo()) { // what the device's decoder would tell of the downloaded video
                ShadowMediaMetadataRetriever.addMetadata(m.getAndroidPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "10");
                ShadowMediaMetadataRetriever.addMetadata(m.getAndroidPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "10");
                ShadowMediaMetadataRetriever.addMetadata(m.getAndroidPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
                // A 10×10 frame at 2000000 microseconds, 2 s into the 4000 ms video, since
                // getFrameAtTime counts microseconds.
                ShadowMediaMetadataRetriever.addFrame(m.getAndroidPath(), 2000000, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
            }
        }
        // The second tap, on a synchronized book, opens the player.
        tapBook(list, bookId);
        return started(main);
    }

    /** Lets the player run for the given time with the app's background threads; collects the chapters shown. */
    static void play(PlayerActivity player, long ms, List<Integer> chapters) {
        // Each step adds 100 ms of main-looper time, so 5000 ms makes 50 steps; the loop stops
        // early once the player is finishing.
        for (long t = 0; t < ms && !player.isFinishing(); t += 100) {
            try {
                // The short real sleep gives the app's background threads time to act between
                // looper steps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Integer shown = player.currentMedia == null ? null : player.currentMedia.getPosition();
            // A chapter is added only when it differs from the last one recorded, so a run that
            // shows 1, 1, 3 gives [1, 3].
            if (shown != null && (chapters.isEmpty() || !chapters.get(chapters.size() - 1).equals(shown))) {
                chapters.add(shown);
            }
        }
    }

    static ListBooksResponse list(String ownerId) {
        User u = User.getInstance();
        // ownerId picks whose books are listed; the request is made as the current user.
        return await(cb -> HttpClientController.getInstance().provideBookService().list(new ListParameter(u.getFacebookToken(), "", u.getUserIdString(), ownerId, u.getToken(), u.getImei()), cb));
    }

    // ---------- job 14

    @Test
    public void downloadAndPlayABook() throws Exception {
        user("player");
        long bookId = addBook(0, "", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = downloadAndTap(main, bookId);

        // The photo and video bytes match whether a low copy or the original key was downloaded,
        // since addBook uploads the same file to both.
        for (Media m : Media.getMediasFromBook(String.valueOf(bookId))) {
            assertArrayEquals(Files.readAllBytes((m.isVideo() ? MP4 : PNG).toPath()), Files.readAllBytes(new File(m.getAndroidPath()).toPath()));
        }
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(String.valueOf(bookId), intent.getStringExtra(PlayerActivity.BOOK_ID_EXTRA));

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        List<Integer> chapters = new ArrayList<>();
        // Five seconds is within the first chapter, so only chapter 1 is recorded.
        play(player, 5000, chapters);
        assertEquals(Arrays.asList(1), chapters);
        assertEquals("#1/3", player.stvCurrentChapter.getText().toString());
        assertTrue(player.mp.isPlaying());

        // swipe up: the jump-to wheel; the third chapter chosen
        long down = SystemClock.uptimeMillis();
        // An upward swipe from y 900 to y 100 within 60 ms opens the jump-to wheel.
        player.flMain.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 900, 0));
        player.flMain.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_MOVE, 300, 500, 0));
        player.flMain.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, 300, 100, 0));
        Dialog wheel = ShadowDialog.getLatestDialog();
        ((WheelView) wheel.findViewById(R.id.wvDayDateDialog)).setCurrentItem(2);
        wheel.findViewById(R.id.btAffirmativeSnapDialog).performClick();
        // Up to 20 s is allowed, so the third chapter plays out and the player finishes.
        play(player, 20000, chapters);
        assertEquals(Arrays.asList(1, 3), chapters);
        assertTrue(player.isFinishing());
        // The user has this one book, so the first listed book's view count shows that finishing
        // the player counted one view.
        assertEquals(1, list(User.getInstance().getUserIdString()).getBooks().get(0).getViews());
    }

    // ---------- rules

    /** A first unplayed index 0 shows chapter 0; returning during a video keeps the next chapter. */
    @Test
    public void chapterZeroFirstAndReturnDuringVideoKeepsNextChapter() {
        user("resumer");
        long bookId = addBook(0, "", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = downloadAndTap(main, bookId);
        Book book = Book.getBook(String.valueOf(bookId));
        // Index 0 is stored even though no chapter has been played.
        book.setCurrentMediaIndexPlayed(0); // as stored when the last chapter was played; all three still unplayed
        Book.saveBook(book);

        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity player = controller.get();
        List<Integer> chapters = new ArrayList<>();
        // Plays in 100 ms slices until the video is shown as item 2; the isFinishing check ends
        // the wait if the player closes first.
        TestBackend.waitFor(() -> {
            play(player, 100, chapters);
            return player.isPlayingVideo && player.currentObjectToDisplay == 2 || player.isFinishing();
        });
        // One more second puts the player well into the 4 s video.
        play(player, 1000, chapters);
        // Leaving and returning to the screen during the video.
        controller.pause().stop();
        controller.restart().start().resume();
        play(player, 20000, chapters);
        // Each chapter appears once and in order: the video is not shown again and the chapter
        // after it is not skipped.
        assertEquals(Arrays.asList(1, 2, 3), chapters);
    }

    /**
     * The queue: covers and songs first, then each book's high-priority medias (the first 10 s)
     * before any low-priority one, each file once; a media without its low-resolution copy comes
     * from its own key.
     */
    @Test
    public void downloadQueueByPriorityAndMissingLowCopy() throws Exception {
        user("queue");
        // Only the first book has low-resolution copies, so the second book's medias must come
        // from their own keys.
        long first = addBook(0, "", true);
        long second = addBook(0, "", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.elvMyBooks);
        tapBook(list, first);
        // Waiting for the first book to start downloading puts its files in the queue before the
        // second book's.
        TestBackend.waitFor(() -> status(first) == BookStatus.DownloadingFiles.ordinal());
        tapBook(list, second);
        TestBackend.waitFor(() -> status(second) == BookStatus.DownloadingFiles.ordinal());
        runServicesUntil(() -> status(first) == BookStatus.Synchronized.ordinal() && status(second) == BookStatus.Synchronized.ordinal());
        // Five per book means no file was downloaded twice.
        for (long id : new long[]{first, second}) { // each file counted once: cover, song, three medias
            assertEquals(5, Book.getBook(String.valueOf(id)).getMediasAlreadyDownloaded());
        }

        List<String> done = new ArrayList<>();
        List<TransferObserver> transfers = S3_Util.getTransferUtility(main).getTransfersWithType(TransferType.DOWNLOAD);
        // Transfer ids follow the order in which the transfers were created.
        transfers.sort((a, b) -> Integer.compare(a.getId(), b.getId()));
        for (TransferObserver transfer : transfers) {
            // Only completed media downloads are kept, which leaves out covers and songs.
            if (transfer.getState() == TransferState.COMPLETED && transfer.getKey().contains("/media/")) {
                // Turns Production/<id>/media/low_a.png into <id>/low_a.png.
                done.add(transfer.getKey().replace("Production/", "").replace("media/", ""));
            }
        }
        // each book's first 10 s (a photo of 6 s, a video of 4 s) before the rest
        assertEquals(new java.util.HashSet<>(Arrays.asList(first + "/low_a.png", first + "/low_v.mp4", second + "/a.png", second + "/v.mp4")), new java.util.HashSet<>(done.subList(0, 4)));
        // The last photos come after all four, the first book's before the second's.
        assertEquals(Arrays.asList(first + "/low_b.png", second + "/b.png"), done.subList(4, 6));
    }

    /** Another user's private book: a wrong password is refused, the right one plays it. */
    @Test
    public void privateBookNeedsItsPassword() {
        user("owner");
        String ownerId = User.getInstance().getUserIdString();
        // Privacy 1 with a password, made by the owner.
        long bookId = addBook(1, "open sesame", true);
        // Switching users makes the book another user's.
        user("visitor");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), FriendBooksActivity.class).putExtra("user_id", ownerId);
        FriendBooksActivity friend = Robolectric.buildActivity(FriendBooksActivity.class, open).setup().get();
        ExpandableListView list = (ExpandableListView) friend.findViewById(R.id.elvBooks);

        tapBook(list, bookId);
        // Tapping a private book first asks for its password.
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.dravonix.dialog.SnapInputTextDialog);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((SnapEditText) ask.findViewById(R.id.setInput)).setText("wrong");
        ask.findViewById(R.id.btAffirmativeSnapDialog).performClick();
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.dravonix.dialog.SnapMessageDialog);
        // A wrong password is met by a message dialog that refuses access.
        assertEquals(friend.getString(R.string.private_story_access_not_granted),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessageSnapDialog)).getText().toString());
        // No media was stored, so the wrong password did not start a download.
        assertTrue(Media.getMediasFromBook(String.valueOf(bookId)).isEmpty());

        ShadowDialog.getLatestDialog().dismiss();
        tapBook(list, bookId);
        // Waits for a new password dialog, not the one already answered.
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.dravonix.dialog.SnapInputTextDialog && ShadowDialog.getLatestDialog() != ask);
        Dialog again = ShadowDialog.getLatestDialog();
        ((SnapEditText) again.findViewById(R.id.setInput)).setText("open sesame");
        again.findViewById(R.id.btAffirmativeSnapDialog).performClick();
        // The right password lets the download run until the book is Synchronized.
        runServicesUntil(() -> status(bookId) == BookStatus.Synchronized.ordinal());
        tapBook(list, bookId); // the saved password is checked again without asking
        Intent intent = started(friend);
        assertEquals(String.valueOf(bookId), intent.getStringExtra(PlayerActivity.BOOK_ID_EXTRA));
        // The default of true means this passes only when the extra is explicitly false, as the
        // book is not the visitor's own.
        assertFalse(intent.getBooleanExtra(PlayerActivity.IS_MY_BOOK_EXTRA, true));
    }

    /** "Only photos" from the options sheet starts the player with the book's id. */
    @Test
    public void onlyPhotosOptionCarriesTheBookId() {
        user("options");
        long bookId = addBook(0, "", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.elvMyBooks);
        tapBook(list, bookId);
        // the downloads end first, so that no background save overwrites the status set below
        runServicesUntil(() -> status(bookId) == BookStatus.Synchronized.ordinal());
        // The status is changed only after downloads end, so that a service's save cannot
        // overwrite it.
        Book book = Book.getBook(String.valueOf(bookId));
        book.setStatus(BookStatus.Updated.ordinal()); // as a detail refresh from the options leaves it
        Book.saveBook(book);

        int[] at = new int[2];
        // The row position is looked up directly; tapBook has already made sure the book is
        // listed.
        find(list.getExpandableListAdapter(), bookId, at);
        // The row's view is built from the adapter with no view to reuse, and its play icon is
        // clicked.
        list.getExpandableListAdapter().getChildView(at[0], at[1], false, null, list).findViewById(R.id.ivPlayBook).performClick();
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.dravonix.dialog.SnapPlayOptionsDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvNumbersChooseNumberDialog);
        // Stays -1 if no row shows the "only photos" label; with several matches the last one
        // wins.
        int row = -1;
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            row = main.getString(R.string.only_photos).equals(options.getAdapter().getItem(i)) ? i : row;
        }
        shadowOf(options).performItemClick(row);
        Intent intent = started(main);
        assertEquals(String.valueOf(bookId), intent.getStringExtra(PlayerActivity.BOOK_ID_EXTRA));
        // The default of -1 makes a missing extra fail.
        assertEquals(PlayOptions.ONLY_PHOTOS.ordinal(), intent.getIntExtra(PlayerActivity.PLAY_OPTION_EXTRA, -1));
        // Building the player is what stores the chosen option on the book.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        assertEquals(PlayOptions.ONLY_PHOTOS.ordinal(), Book.getBook(String.valueOf(bookId)).getCurrentPlayOptionSelected());
    }
}
