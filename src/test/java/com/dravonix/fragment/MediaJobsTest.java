/*
 * Robolectric tests for the main screen's four pages, the media picker with its albums, the camera
 * page, and the thirty-item media sections, all run on a simulated device. MediaRows answers
 * MediaStore queries from two in-memory SQLite tables that addMedia fills. setUpDevice registers
 * MediaRows, grants storage, camera and audio permissions, and adds one back-facing camera with a
 * high-quality recording profile. setUp runs pointApp and setUpDevice before every test.
 * openMainController then stores a fresh user, sets MainActivity up and drains the main looper,
 * while tap, title and cell drive and read views on the pages.
 */
package com.dravonix.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dravonix.R;
import com.dravonix.TestBackend;
import com.dravonix.activity.AlbumsActivity;
import com.dravonix.adapter.MediasAdapter;
import com.dravonix.activity.CreateBookActivity;
import com.dravonix.activity.MainActivity;
import com.dravonix.activity.SelectBookActivity;
import com.dravonix.model.Media;
import com.dravonix.model.MediaGallery;
import com.dravonix.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    /** The device's MediaStore: rows in an in-memory table per kind, queried as the app queries them. */
    public static class MediaRows extends ContentProvider {
        /**
         * Both tables share one schema, so a projection the app sends works on either; a column
         * name missing here would make the SQLite query throw.
         */
        static final String COLUMNS = "_id INTEGER, mime_type TEXT, _data TEXT, _display_name TEXT, _size INTEGER, date_added INTEGER,"
                + " latitude TEXT, longitude TEXT, orientation TEXT, width TEXT, height TEXT, duration INTEGER, bucket_display_name TEXT";
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so the rows live only as long as this
            // provider instance.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (" + COLUMNS + ")");
            db.execSQL("CREATE TABLE video (" + COLUMNS + ")");
            return true;
        }

        static String table(Uri uri) {
            // Routing is by path: any path containing "/video/" goes to video, a path ending in
            // "/images/media" goes to images, and anything else maps to no table. For example, the
            // images EXTERNAL_CONTENT_URI path "/external/images/media" selects images.
            return uri.getPath().contains("/video/") ? "video" : uri.getPath().endsWith("/images/media") ? "images" : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A URI with no table gets a null cursor rather than an exception. Grouping is never
            // applied, and the caller's sort order is passed through to SQLite.
            return table(uri) == null ? null : db.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The given URI is returned as it stands, not a URI of the new row.
            db.insert(table(uri), null, values);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes and updates change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** One photo (or video) on the device, as the camera app files it. */
    public static void addMedia(int id, boolean video, String bucket, long dateSeconds, String latitude, String longitude) {
        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("mime_type", video ? "video/mp4" : "image/jpeg");
        // The path is built from bucket and id; for example, id 34 as a video in "Camera" becomes
        // /sdcard/DCIM/Camera/m34.mp4, and its display name is m34.mp4.
        row.put("_data", "/sdcard/DCIM/" + bucket + "/m" + id + (video ? ".mp4" : ".jpg"));
        row.put("_display_name", "m" + id + (video ? ".mp4" : ".jpg"));
        row.put("_size", 2048);
        // date_added is in seconds. The picker test sets it per row and relies on it to order
        // medias newest first.
        row.put("date_added", dateSeconds);
        row.put("latitude", latitude);
        row.put("longitude", longitude);
        row.put("orientation", "0");
        row.put("width", "640");
        row.put("height", "480");
        row.put("duration", 4000);
        row.put("bucket_display_name", bucket);
        // The URI chosen here decides, through table(), which of the two tables receives the row.
        RuntimeEnvironment.getApplication().getContentResolver().insert(video ? android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    public static void setUpDevice() {
        // MediaRows is registered under the "media" authority, the one the MediaStore content URIs
        // use.
        Robolectric.setupContentProvider(MediaRows.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing, and the next line adds a QUALITY_HIGH
        // recording profile for that same id.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, 2, 2, 1000000, 30, 1920, 1080, 3, 96000, 44100, 2));
    }

    public static MainActivity openMain() {
        return openMainController().get();
    }

    static ActivityController<MainActivity> openMainController() {
        TestBackend.storeUser("media" + UUID.randomUUID().toString().substring(0, 8) + "@example.com", "secret1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Draining the looper runs whatever setup posted, so the pages exist before the test
        // touches them.
        idle();
        return main;
    }

    public static void idle() {
        // idle() runs every task queued on the main looper that is due now; delayed tasks stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View root, int barId, int buttonId) {
        // The button is looked up inside the given bar because several bars share the same button
        // ids.
        root.findViewById(barId).findViewById(buttonId).performClick();
        idle();
    }

    static String title(View root, int barId) {
        // The text is read from the bar's centre button, which the pages use as their title.
        return ((TextView) root.findViewById(barId).findViewById(R.id.stvCenterButton)).getText().toString();
    }

    /** Lays the grid out tall enough that every cell has its view, and gives the view at a grid position. */
    public static View cell(RecyclerView grid, int position) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 40000);
        // findViewHolderForAdapterPosition returns null for a position without a laid-out view,
        // which is why the 1080 by 40000 exact layout comes first.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Before
    public void setUp() {
        TestBackend.pointApp();
        setUpDevice();
    }

    @Test
    public void mainScreenShowsItsFourPagesAndSwitches() {
        MainActivity main = openMain();
        ViewPager pager = main.findViewById(R.id.vpMain);
        // Tab 1, the books page, is the one shown when the screen opens.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(main.getFragmentAtTab(0) instanceof SelectMediasFragment);
        assertTrue(main.getFragmentAtTab(1) instanceof MyBooksFragment);
        assertTrue(main.getFragmentAtTab(2) instanceof MyFriendsFragment);
        assertTrue(main.getFragmentAtTab(3) instanceof CameraFragment);
        main.goToTab(3);
        idle();
        assertEquals(3, pager.getCurrentItem());
        // The camera page's top-right button must take the pager back to tab 1.
        tap(main.getFragmentAtTab(3).getView(), R.id.horizontalBarTopCameraFragment, R.id.ivRightSideHorizontalBar);
        assertEquals(1, pager.getCurrentItem());
        main.goToTab(0);
        idle();
        assertEquals(0, pager.getCurrentItem());
        // The picker page's top-right button must also return to tab 1.
        tap(main.getFragmentAtTab(0).getView(), R.id.horizontalBarTopSelectMediaActivity, R.id.ivRightSideHorizontalBar);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void pickerListsDeviceMediasInSectionsAndHandsTheSelectionOn() {
        for (int id = 1; id <= 33; id++) {
            // Thirty-three Camera photos are added one minute apart; the video's later date puts
            // it first and the Trip photo's earlier date puts it last.
            addMedia(id, false, "Camera", 1458000000L + id * 60, null, null);
        }
        addMedia(34, true, "Camera", 1459000000L, null, null);
        addMedia(35, false, "Trip", 1457000000L, null, null);
        MainActivity main = openMain();
        main.goToTab(0);
        idle();
        final View page = main.getFragmentAtTab(0).getView();
        final RecyclerView grid = page.findViewById(R.id.rvMedias);
        // 35 medias in two sections of 30: two headers
        TestBackend.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 37);
        SelectMediasFragment picker = (SelectMediasFragment) main.getFragmentAtTab(0);
        assertEquals("m34.mp4", picker.mAdapter.getItem(0).getFileName()); // newest first

        // Position 0 is the first section's header, so position 1 is the newest media, the video
        // m34.
        cell(grid, 1).findViewById(R.id.ivThumb).performClick();
        assertEquals("1 item selected", title(page, R.id.horizontalBarTopSelectMediaActivity));
        ((com.dravonix.view.SelectFollowingItemsView) cell(grid, 31)).getCheckBox().performClick(); // second section's header: items 30-34
        // One earlier item plus the five in the second section makes six.
        assertEquals("6 items selected", title(page, R.id.horizontalBarTopSelectMediaActivity));
        ((com.dravonix.view.SelectFollowingItemsView) cell(grid, 0)).getCheckBox().performClick(); // first section's header: items 0-29, item 0 already in
        assertEquals("35 items selected", title(page, R.id.horizontalBarTopSelectMediaActivity));
        tap(page, R.id.horizontalBarBottomSelectMediaActivity, R.id.ivLeftSideHorizontalBar); // all were selected: clears
        tap(page, R.id.horizontalBarBottomSelectMediaActivity, R.id.ivLeftSideHorizontalBar); // select all
        assertEquals("35 items selected", title(page, R.id.horizontalBarTopSelectMediaActivity));

        tap(page, R.id.horizontalBarBottomSelectMediaActivity, R.id.ivRightSideHorizontalBar); // next: no books yet
        // With no books yet, "next" opens CreateBookActivity, and the selection is handed over
        // through DataHolder.
        assertEquals(CreateBookActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(35, SelectMediasFragment.DataHolder.getData().size());

        // albums: the device's buckets, one picked opens only its medias
        tap(page, R.id.horizontalBarTopSelectMediaActivity, R.id.ivLeftSideHorizontalBar);
        Intent albumsIntent = shadowOf(main).getNextStartedActivity();
        // AlbumsActivity is built from the intent the picker sent, so its result can be routed
        // back to main.
        AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class, albumsIntent).setup().get();
        ListView list = albums.findViewById(R.id.lvAlbumsActivity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((MediaGallery) list.getAdapter().getItem(i)).getGalleryName());
        }
        // A fixed online entry comes before the device's buckets.
        assertEquals("[Google Photos (online), Camera, Trip]", names.toString());
        // Position 2 is the Trip bucket, and picking it must finish the albums screen.
        list.performItemClick(null, 2, 2);
        assertTrue(albums.isFinishing());
        // The albums result is fed back to main as if the albums screen had returned.
        shadowOf(main).receiveResult(albumsIntent, Activity.RESULT_OK, shadowOf(albums).getResultIntent());
        // Trip holds one photo, so the grid shows one header plus m35.
        TestBackend.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);
        assertEquals("m35.jpg", picker.mAdapter.getItem(0).getFileName());
    }

    @Test
    public void cameraPhotoAndVideoGoToAppFilesDcimAndSelectBook() throws Exception {
        ActivityController<MainActivity> controller = openMainController();
        MainActivity main = controller.get();
        main.goToTab(3);
        idle();
        CameraFragment camera = (CameraFragment) main.getFragmentAtTab(3);
        View page = camera.getView();
        // Taken photos are expected in a "tmp" folder under the app's files directory.
        File tmp = new File(main.getFilesDir(), "tmp");
        Camera.Parameters parameters = camera.mCamera.getParameters(); // Robolectric's camera offers only "auto" focus
        assertTrue(parameters.getSupportedFocusModes().contains(parameters.getFocusMode()));

        page.findViewById(R.id.ibPhotoStartStop).performClick(); // photo
        idle();
        // One photo leaves exactly one file in tmp, and the next button becomes visible.
        assertEquals(1, tmp.listFiles().length);
        assertEquals(View.VISIBLE, page.findViewById(R.id.ibNext).getVisibility());
        page.findViewById(R.id.ibClose).performClick();
        idle();
        assertEquals(0, tmp.listFiles().length); // Close discards the photo

        page.findViewById(R.id.ibPhotoStartStop).performClick();
        idle();
        page.findViewById(R.id.ibSave).performClick(); // DCIM/Camera does not exist yet
        assertTrue(new File(camera.media.getAndroidPath()).isFile());
        // The saved photo must land under external storage's DCIM/Camera folder.
        assertTrue(camera.media.getAndroidPath().startsWith(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/").getPath()));
        page.findViewById(R.id.ibClose).performClick();
        idle();

        page.findViewById(R.id.ibChangeMode).performClick(); // video mode
        page.findViewById(R.id.ibPhotoStartStop).performClick(); // record
        // The recorder's file is created asynchronously, so the wait covers recording start-up.
        TestBackend.waitFor(() -> camera.videoFile != null);
        Files.write(camera.videoFile.toPath(), new byte[]{1, 2, 3}); // what the recorder writes
        page.findViewById(R.id.ibPhotoStartStop).performClick(); // stop
        // Stopping must turn the recorded file into the page's media, marked with the video file
        // type.
        TestBackend.waitFor(() -> camera.media != null && camera.media.getFileType() == 2);

        page.findViewById(R.id.ibSave).performClick();
        idle();
        File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + camera.videoFile.getName());
        // Saving must copy the recorded bytes unchanged into DCIM/Camera under the same file name.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(saved.toPath()));
        // The top bar's title confirms the save to the user.
        assertEquals(main.getString(R.string.file_saved_message), title(page, R.id.horizontalBarTopCameraFragment));

        page.findViewById(R.id.ibNext).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectBookActivity.class.getName(), next.getComponent().getClassName());
        Media media = next.getParcelableExtra(CameraFragment.MEDIA_TO_ADD);
        // The media passed on must point at the recorded file in its original place, not at the
        // saved copy.
        assertEquals(camera.videoFile.getAbsolutePath(), media.getAndroidPath());

        // pause and resume reopen the camera behind one preview; the tilt sensor is let go with the view
        controller.pause().resume();
        // A single preview child shows that resume replaced the old preview instead of adding a
        // second one.
        assertEquals(1, ((ViewGroup) page.findViewById(R.id.camera_preview)).getChildCount());
        ShadowSensorManager sensors = shadowOf((SensorManager) main.getSystemService(Context.SENSOR_SERVICE));
        assertTrue(sensors.hasListener(camera));
        controller.pause().stop().destroy();
        // Destroying the activity must unregister the fragment from the sensor service.
        assertFalse(sensors.hasListener(camera));
    }

    @Test
    public void sectionsOfThirtyMatchBetweenGridAndSelection() {
        ArrayList<Media> medias = new ArrayList<>();
        for (int i = 0; i < 65; i++) {
            medias.add(new Media());
        }
        // getMediaSection returns {section, first index, last index} for blocks of thirty: index
        // 29 is in section 0 (0 to 29) and index 30 is in section 1 (30 to 59).
        assertArrayEquals(new int[]{0, 0, 29}, Util.getMediaSection(29, medias));
        assertArrayEquals(new int[]{1, 30, 59}, Util.getMediaSection(30, medias));
        // Index 64 falls in section 2, whose range is given as 60 to 89 even though the list ends
        // at 64.
        assertArrayEquals(new int[]{2, 60, 89}, Util.getMediaSection(64, medias)); // the last, partly filled section
        // A list shorter than thirty still reports the full first section, 0 to 29.
        assertArrayEquals(new int[]{0, 0, 29}, Util.getMediaSection(3, new ArrayList<>(medias.subList(0, 5))));
        // a section's checkbox holds only when its last item, too, is selected
        MediasAdapter adapter = new MediasAdapter(RuntimeEnvironment.getApplication(), medias, null, null,
                new RecyclerView(RuntimeEnvironment.getApplication()));
        // Items 0 to 28 are selected, leaving item 29, the section's last, unselected.
        adapter.selectItems(true, 0, 28);
        int[] first = Util.getMediaSection(5, medias);
        assertFalse(adapter.isSectionAllSelected(first[1], first[2]));
        adapter.selectItems(true, 29, 29);
        assertTrue(adapter.isSectionAllSelected(first[1], first[2]));
        // Sixty-five medias make three sections, while exactly thirty make just one.
        assertEquals(3, new SelectMediasFragment().getSections(0, medias).size());
        assertEquals(1, new SelectMediasFragment().getSections(0, new ArrayList<>(medias.subList(0, 30))).size());
    }
}
