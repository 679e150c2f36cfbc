/*
 * Robolectric tests that drive the app's services and screens against the backend TestBackend
 * points the app at. They cover picking a Google Photos album and polling its book until
 * processing ends, paging the album grid on scroll, indexing gallery photos into city and country
 * suggestions, trimming stored files past a size cap, the alert dialog, sending the push token
 * with the profile, turning a push message into a notification, and date parsing. The Places
 * shadow makes Geocoder lookups answer locally, and setUp prepares backend and device before each
 * test. recordingProxy forwards HTTP to the backend while filling the static requests list that
 * the push test searches.
 */
package com.dravonix.service;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravonix.R;
import com.dravonix.TestBackend;
import com.dravonix.activity.AlbumsActivity;
import com.dravonix.activity.DialogActivity;
import com.dravonix.activity.MainActivity;
import com.dravonix.activity.ProfileActivity;
import com.dravonix.fragment.MediaJobsTest;
import com.dravonix.fragment.SelectMediasFragment;
import com.dravonix.gcm.MyGcmListenerService;
import com.dravonix.gcm.QuickstartPreferences;
import com.dravonix.gcm.RegistrationIntentService;
import com.dravonix.model.Book;
import com.dravonix.model.LocalMedia;
import com.dravonix.model.Media;
import com.dravonix.model.MediaGallery;
import com.dravonix.model.User;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.parameter.BookParameter;
import com.dravonix.restclient.response.AddBookResponse;
import com.dravonix.storage.Settings;
import com.dravonix.util.DateUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Config annotation installs Places as the shadow for Geocoder, so every reverse-geocoding
 * call made by the app in these tests gets its fixed answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceJobsTest.Places.class)
public class ServiceJobsTest {

    /** The geocoder's answer: Lisbon around latitude 38, Paris elsewhere. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Longitude and max are ignored and one address is always returned; only latitude picks
         * the city, so 38.72 gives Lisbon, Portugal and 48.85 gives Paris, France.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.ENGLISH);
            address.setLocality(latitude < 40 ? "Lisbon" : "Paris");
            address.setCountryName(latitude < 40 ? "Portugal" : "France");
            return Collections.singletonList(address);
        }
    }

    @Before
    public void setUp() {
        // The app must be pointed at the backend before the device is set up, since each test then
        // talks to that server.
        TestBackend.pointApp();
        MediaJobsTest.setUpDevice();
    }

    /**
     * Collects the gallery names shown in an album list; the adapter is checked on every pass, so
     * a list with no adapter yet gives an empty list, which lets waitFor poll it. Each item is
     * cast to MediaGallery, so any other item type throws.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((MediaGallery) list.getAdapter().getItem(i)).getGalleryName());
        }
        return names;
    }

    /** Opens the named Google Photos album in the picker, through the albums screen and its account chooser. */
    static View openGoogleAlbum(MainActivity main, String name) {
        // The picker lives on tab 0, and idling lets its fragment create the view searched below.
        main.goToTab(0);
        MediaJobsTest.idle();
        View page = main.getFragmentAtTab(0).getView();
        // The left icon of the top bar starts the albums screen; its intent is captured so that
        // screen can be built from it and its result sent back under the same request.
        page.findViewById(R.id.horizontalBarTopSelectMediaActivity).findViewById(R.id.ivLeftSideHorizontalBar).performClick();
        Intent albumsIntent = shadowOf(main).getNextStartedActivity();
        AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class, albumsIntent).setup().get();
        ListView list = albums.findViewById(R.id.lvAlbumsActivity);
        list.performItemClick(null, 0, 0); // "Google Photos": the account chooser
        Intent chooser = shadowOf(albums).getNextStartedActivityForResult().intent;
        // Answers the account chooser with RESULT_OK and its own intent as data; after this the
        // test waits until the named album shows up in the list.
        shadowOf(albums).receiveResult(chooser, Activity.RESULT_OK, chooser);
        TestBackend.waitFor(() -> names(list).contains(name));
        // indexOf would give -1 for an absent name, but the wait above ensures it is present.
        list.performItemClick(null, names(list).indexOf(name), 0);
        // Delivers the albums screen's result back to the main screen under the original intent,
        // which is how the picker page learns which album to load; the returned page is the tab 0
        // view, so callers find its grid there.
        shadowOf(main).receiveResult(albumsIntent, Activity.RESULT_OK, shadowOf(albums).getResultIntent());
        return page;
    }

    @Test
    public void googlePhotosAlbumOpensInThePickerAndItsBookProgressIsPolled() {
        View page = openGoogleAlbum(MediaJobsTest.openMain(), "Holidays");
        RecyclerView grid = page.findViewById(R.id.rvMedias);
        TestBackend.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);
        // DataHolder is static; clearing it first means the data read after confirming comes only
        // from this selection.
        SelectMediasFragment.DataHolder.setData(null);
        // Tapping the thumbnail of the cell at position 1 selects it; the bottom bar's right icon
        // then confirms and stores the selection in DataHolder.
        MediaJobsTest.cell(grid, 1).findViewById(R.id.ivThumb).performClick();
        page.findViewById(R.id.horizontalBarBottomSelectMediaActivity).findViewById(R.id.ivRightSideHorizontalBar).performClick();
        ArrayList<Media> medias = SelectMediasFragment.DataHolder.getData();
        assertEquals("beach.png", medias.get(0).getFileName());

        // the book made of it, as CreateBookActivity adds it, is polled until the server has its files
        User user = User.getInstance();
        // A one-element array lets the anonymous callback hand its response to the waiting lambda,
        // which can only read effectively final locals.
        final AddBookResponse[] added = new AddBookResponse[1];
        HttpClientController.getInstance().provideBookService().add(new BookParameter(user.getFacebookToken(), "Holidays", 0, "", "beach.png",
                "2016-03-05", new ArrayList<>(), medias, -1, user.getUserIdString(), user.getToken(), medias.get(0).getGooglePhotosHigh(),
                medias.get(0).getGooglePhotosHigh(), user.getImei()), new Callback<AddBookResponse>() {
            public void success(AddBookResponse response, Response raw) {
                added[0] = response;
            }

            public void failure(RetrofitError error) {
                // A failed add is rethrown instead of leaving added[0] null, so the error shows
                // rather than a timeout.
                throw error;
            }
        });
        TestBackend.waitFor(() -> added[0] != null);
        Book book = added[0].getBook();
        // Marking the book as processing Google Photos and saving it locally is what makes the
        // status service pick it up.
        book.setStatus(BookStatus.ProcessingGooglePhotos.ordinal());
        book.setProcessingGooglePhotos(1);
        Book.saveBook(book);
        String bookId = String.valueOf(book.getBookId());
        // handleIntent runs the service's work once on the test thread; the following wait then
        // polls the saved book until its processing flag clears.
        Robolectric.buildIntentService(GooglePhotosBookStatusService.class, new Intent()).create().handleIntent();
        TestBackend.waitFor(() -> !Book.getBook(bookId).isProcessingGooglePhotos());
        assertEquals(BookStatus.NeedToUpdate.ordinal(), Book.getBook(bookId).getStatus());
        assertEquals(2, Book.getBook(bookId).getMediasAlreadyUploaded()); // the photo and the cover
        // The picked photo is not stored locally, so it is left for a later download.
        assertEquals(FileStatus.DownloadEventually.ordinal(), Media.getMediasFromBook(bookId).get(0).getFileStatus());
    }

    @Test
    public void googlePhotosAlbumLoadsItsNextPageOnScroll() throws Exception {
        // Builds a 53-photo album from copies of beach.png; the finally block deletes the copies
        // and folder even when an assertion fails.
        File album = new File("src/test/photos/Paging");
        album.mkdir();
        try {
            for (int i = 0; i < 53; i++) {
                Files.copy(Paths.get("src/test/photos/Holidays/beach.png"), new File(album, i + ".png").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            MediaJobsTest.addMedia(1, false, "Camera", 1457179200L, "38.72", "-9.14"); // the picker's first album, before the Google one
            RecyclerView grid = openGoogleAlbum(MediaJobsTest.openMain(), "Paging").findViewById(R.id.rvMedias);
            TestBackend.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 52); // page 1 and 2 headers
            // each layout that shows the grid's end is a scroll to it: the album's first load-more, then the next page's
            MediaJobsTest.cell(grid, 0);
            // An explicit 1080 by 400 pixel measure and layout gives the grid a real size, so the
            // layout can reach its end and trigger the next load.
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 400);
            MediaJobsTest.cell(grid, 0);
            // Each poll advances the main looper by 500 ms so posted load and scroll callbacks
            // run; 55 items is 53 photos plus the 2 headers.
            TestBackend.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return grid.getAdapter().getItemCount() == 55; // 53 photos, still 2 headers
            });
        } finally {
            for (File photo : album.listFiles()) {
                photo.delete();
            }
            album.delete();
        }
    }

    @Test
    public void suggestionsIndexTheGalleryAndOneSelectsItsMedias() {
        MediaJobsTest.addMedia(1, false, "Camera", 1457179200L, "38.72", "-9.14"); // 2016-03-05 in Lisbon
        MediaJobsTest.addMedia(2, false, "Camera", 1457265600L, "38.71", "-9.13");
        MediaJobsTest.addMedia(3, true, "Camera", 1467288000L, "48.85", "2.35"); // 2016-06-30 in Paris
        // Running the service indexes the three photos through the Places shadow: latitudes 38.72
        // and 38.71 are below 40 and give Lisbon, 48.85 gives Paris.
        Robolectric.buildIntentService(SuggestionsService.class, new Intent()).create().handleIntent();
        assertTrue(SuggestionsService.isLoadingDone);
        List<LocalMedia> indexed = LocalMedia.getLocalMediasByCity("Lisbon");
        assertEquals(2, indexed.size());
        // Timestamp 1457179200 seconds falls on 5 March 2016, which is read back as month March
        // and year 2016.
        assertEquals("March", indexed.get(0).getMonth());
        assertEquals("2016", indexed.get(0).getYear());
        assertEquals("Portugal", indexed.get(0).getCountry());
        assertEquals(1, LocalMedia.getLocalMediasByCountry("France").size());

        MainActivity main = MediaJobsTest.openMain();
        main.goToTab(0);
        MediaJobsTest.idle();
        View page = main.getFragmentAtTab(0).getView();
        RecyclerView grid = page.findViewById(R.id.rvMedias);
        TestBackend.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 4);
        AutoCompleteTextView search = page.findViewById(R.id.searchBarSelectMediaFragment).findViewById(R.id.actvSearchView);
        // Typing the prefix Lisb should give one suggestion, the indexed city.
        search.setText("Lisb");
        TestBackend.waitFor(() -> search.getAdapter() != null && search.getAdapter().getCount() == 1);
        AdapterView.OnItemClickListener pick = search.getOnItemClickListener();
        // The listener is called directly with position 0 because no popup is shown in the test;
        // picking the suggestion narrows the grid from 4 items to 3 and fills the search box with
        // the full city.
        pick.onItemClick(null, null, 0, 0);
        TestBackend.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3);
        assertEquals("Lisbon", search.getText().toString());
    }

    @Test
    public void oldFilesGoPastTheCapAndTheAlertShows() throws Exception {
        File production = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Production/7/media");
        production.mkdirs();
        long day = 86400000L;
        // 1900L << 20 is 1900 MiB (1,992,294,400 bytes) and 1 << 20 is 1 MiB; the files are 3 days
        // old, 2 days old and new, so age decides which goes first. Sparse files keep this cheap
        // on disk.
        File big = sparse(new File(production, "big.mp4"), 1900L << 20, System.currentTimeMillis() - 3 * day);
        File oldSmall = sparse(new File(production, "old.jpg"), 1 << 20, System.currentTimeMillis() - 2 * day);
        File recent = sparse(new File(production, "new.jpg"), 1 << 20, System.currentTimeMillis());
        Robolectric.buildIntentService(CheckAppDataSizeService.class, new Intent()).create().handleIntent();
        // About 1902 MiB in all; deleting only the 1900 MiB file is expected to bring the total
        // under the cap, so the two small files stay.
        assertFalse(big.exists()); // the oldest goes, and that is enough
        assertTrue(oldSmall.exists());
        assertTrue(recent.exists());

        Intent alert = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class); // as DownloadFilesService sends it
        alert.putExtra(DialogActivity.TITLE_EXTRA, "Storage").putExtra(DialogActivity.MESSAGE_EXTRA, "Free some space");
        // DialogActivity shows a dialog built from the title and message extras; its affirmative
        // button finishes the activity.
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, alert).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Free some space", ((TextView) dialog.findViewById(R.id.tvMessageSnapDialog)).getText().toString());
        assertEquals("Storage", ((TextView) dialog.findViewById(R.id.tvTitleSnapDialog)).getText().toString());
        dialog.findViewById(R.id.btAffirmativeSnapDialog).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * setLength extends the file without writing data, giving a large file at little cost; the
     * modification time is set after the file is closed because changing its length updates that
     * time.
     */
    static File sparse(File file, long length, long modified) throws Exception {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
        }
        file.setLastModified(modified);
        return file;
    }

    /**
     * A copy-on-write list because the proxy's handler thread adds while the test thread reads; it
     * is static, so entries build up across tests in this class and readers filter by path.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();

    /** Passes the app's requests on to the backend and keeps their paths and bodies. */
    static String recordingProxy(String backend) throws Exception {
        // Port 0 makes the system pick a free port, read back when the base URL is returned.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is read in full first so it can both be recorded as "path body" and
            // forwarded unchanged.
            byte[] body = readAll(exchange.getRequestBody());
            requests.add(exchange.getRequestURI().getPath() + " " + new String(body, StandardCharsets.UTF_8));
            // getRequestURI keeps path and query, so the backend sees the same request target
            // under its own base URL, with the same method and Content-Type.
            HttpURLConnection connection = (HttpURLConnection) new URL(backend + exchange.getRequestURI()).openConnection();
            connection.setRequestMethod(exchange.getRequestMethod());
            connection.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
            connection.setDoOutput(true);
            connection.getOutputStream().write(body);
            int code = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream for status 400 and above, so the error
            // stream is read instead; the status and exact body length are then passed back to the
            // app.
            byte[] answer = readAll(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            exchange.sendResponseHeaders(code, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        // Reads to the end of the stream without closing it.
        return in.readAllBytes();
    }

    @Test
    public void pushTokenGoesWithTheProfileAndAMessageOpensTheApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // nanoTime makes the email unique, so repeated runs do not hit an existing account.
        TestBackend.storeUser("push" + System.nanoTime() + "@example.com", "secret1");
        // All later requests go through the recording proxy, so the profile update can be
        // inspected.
        Settings.setServerUrl(app, recordingProxy(TestBackend.url()));
        // The registration service gets the push token, stores it in Settings and sets the
        // sent-to-server flag checked below.
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent()).create().handleIntent();
        String token = Settings.getGCMToken(app);
        assertTrue(token.startsWith("standin-gcm-token:"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Clicking the bottom bar saves the profile; the activity finishing marks the request as
        // done.
        profile.findViewById(R.id.horizontalBarBottomProfileActivity).performClick();
        TestBackend.waitFor(profile::isFinishing);
        // The trailing space in the prefix matches this exact path; get() throws if no such
        // request was recorded.
        String update = requests.stream().filter(r -> r.startsWith("/webservice/user/updateprofile ")).findFirst().get();
        assertTrue(update.contains("\"androidGCM\":\"" + token + "\""));

        Intent push = new Intent(app, MyGcmListenerService.class).putExtra("from", "/topics/global").putExtra("message", "Ana liked your story");
        // The push arrives as a service start with from and message extras; exactly one
        // notification must result, showing the message and opening MainActivity when tapped.
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Ana liked your story", shadowOf(shown.get(0)).getContentText());
        assertEquals(MainActivity.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void datesParseInTheAppsShapesAndGiveNullOtherwise() {
        assertEquals("2016-03-05 10:20:30", DateUtil.getStringDateWithTime(DateUtil.stringToDate("2016-03-05 10:20:30")));
        assertEquals("2016-03-05", DateUtil.getStringDate(DateUtil.stringToDate("2016-03-05")));
        // A day/month/year string is read with the day first: 05/03/2016 is 5 March 2016.
        assertEquals("2016-03-05", DateUtil.getYearMonthDay(DateUtil.stringToDate("05/03/2016")));
        assertEquals("03/2016", DateUtil.getMonthYearString("2016-03-05 10:20:30"));
        assertNull(DateUtil.stringToDate("0000-00-00"));
        // stringToDate rejects the zero date, a raw millisecond number and null by returning null
        // instead of throwing.
        assertNull(DateUtil.stringToDate("1457179200000"));
        assertNull(DateUtil.stringToDate(null));
        assertNull(DateUtil.timestampToDate("soon"));
        assertEquals("", DateUtil.getMonthYearString("someday"));
        assertEquals("5 March 2016", DateUtil.getDayOfMonth(DateUtil.stringToDate("2016-03-05")) + " "
                + DateUtil.getMonth(DateUtil.stringToDate("2016-03-05")) + " " + DateUtil.getYear(DateUtil.stringToDate("2016-03-05")));
        // 75.4 gives 01:15: 75 whole units read as 1 minute and 15 seconds, with the fraction
        // dropped.
        assertEquals("01:15", DateUtil.fromMilisecondsToTime(75.4));
        assertNotNull(DateUtil.timestampToDate(String.valueOf(DateUtil.getDateTimeStamp(DateUtil.stringToDate("2016-03-05")))));
    }
}
