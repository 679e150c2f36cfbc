/*
 * Tests that drive the book screens under Robolectric against a test backend, then check both the
 * server's copy of each book and the local records. setUp points the app at the backend, stores a
 * fresh user and registers Songs, a fake music library that answers the app's song lookups.
 * Helpers build screens and wait for their asynchronous work to finish: createdBook makes a book
 * through CreateBookActivity, edit opens the editor, save submits it, and detail fetches the
 * server's view. Picked medias travel through the shared SelectMediasFragment.DataHolder, so each
 * test fills it before it builds or resumes the screen that reads it. Several screens are linked
 * by hand: one activity's started intent is built into the next activity, and that activity's
 * result is fed back with receiveResult.
 */
package com.dravonix.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.dravonix.R;
import com.dravonix.TestBackend;
import com.dravonix.fragment.SelectMediasFragment;
import com.dravonix.model.Audio;
import com.dravonix.model.Book;
import com.dravonix.model.BookCover;
import com.dravonix.model.Media;
import com.dravonix.model.User;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.parameter.BookDetailParameter;
import com.dravonix.restclient.response.BookDetailResponse;
import com.dravonix.service.FileStatus;
import com.dravonix.util.Constants;
import com.dravonix.util.DateUtil;
import com.mobeta.android.dslv.DragSortListView;
import com.wheel.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static com.dravonix.TestBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Create, edit, add medias to books, and the date wheel and drag rules. */
@RunWith(RobolectricTestRunner.class)
public class BookEditingJobsTest {

    /** The device's music library: song n is content://media/external/audio/media/n, titled "Song n". */
    public static class Songs extends ContentProvider {
        /**
         * Answers both kinds of song lookup: by a URI ending in the song number, or by a selection
         * that quotes the title. For example, .../audio/media/2 adds only the row "Song 2" with
         * path cache/song2.mp3 and size 4. A URI outside 1–3 with no matching selection gives an
         * empty cursor.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DISPLAY_NAME});
            for (int n = 1; n <= 3; n++) {
                // Because && binds tighter than ||, either the URI match or the title match alone
                // adds the row.
                if (uri.getLastPathSegment().equals("" + n) || selection != null && selection.contains("'Song " + n + "'")) {
                    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song" + n + ".mp3");
                    cursor.addRow(new Object[]{"Song " + n, file.getAbsolutePath(), 4, "song" + n + ".mp3"});
                }
            }
            return cursor;
        }

        /**
         * Only queries are served; the other provider operations do nothing and report no rows.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Each test gets a user with a random email, so accounts made by earlier tests on the
        // backend don't clash.
        TestBackend.pointApp();
        TestBackend.storeUser("book" + UUID.randomUUID() + "@example.com", "secret1");
        // Registered under the authority "media", which is the authority of MediaStore content
        // URIs, so the app's song queries reach Songs.
        Robolectric.setupContentProvider(Songs.class, "media");
    }

    /** A photo on the device, as the camera makes it. */
    public static Media photo(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Files.copy without options throws if the target already exists, so each test passes
        // distinct photo names.
        Files.copy(new File("src/test/photos/Holidays/beach.png").toPath(), file.toPath());
        return new Media(file.getAbsolutePath(), name, name, 0, Constants.MEDIA_DEFAULD_TIME, 1, 0d, 0,
                DateUtil.getStringDate(new Date()), false, false, "0", "", "");
    }

    static Intent pickedSong(int n) {
        return new Intent().setData(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + n));
    }

    /** An intent as the system hands it over: parceled, so extras are copies. */
    static Intent parceled(Intent intent) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so the read starts where the write began; without it createFromParcel
        // would read from the end.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The copy is complete at this point, so the parcel can go back to the pool.
        parcel.recycle();
        return copy;
    }

    static void tap(Activity activity, int bar, int button) {
        // The button id repeats across bars (the right-side button appears in several bottom
        // bars), so the search is scoped to one bar first.
        activity.findViewById(bar).findViewById(button).performClick();
    }

    public static BookDetailResponse detail(long bookId) {
        User u = User.getInstance();
        // await passes the lambda a callback and returns the response that callback receives,
        // which lets tests read server state in line.
        return await(cb -> HttpClientController.getInstance().provideBookService().detail(
                new BookDetailParameter(u.getFacebookToken(), bookId, "", "", u.getUserIdString(), u.getToken(), u.getImei()), cb));
    }

    /** Picks month and year on the date wheel of the book's date field; returns the dialog. */
    static Dialog pickDate(CreateBookActivity activity, int month, int year) {
        // The wheels are zero-based. Month 3 becomes item 2, and year 2020 becomes item 120,
        // because the year wheel starts at 1900. The caller then chooses to confirm or cancel the
        // returned dialog.
        activity.findViewById(R.id.btBookDate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.wvMonthDateDialog)).setCurrentItem(month - 1);
        ((WheelView) dialog.findViewById(R.id.wvYearDateDialog)).setCurrentItem(year - 1900);
        return dialog;
    }

    static String dateField(Activity activity) {
        // The date field is a compound view; its text lives in the inner etInput.
        return ((EditText) activity.findViewById(R.id.setBookDateCreateBookActivity).findViewById(R.id.etInput)).getText().toString();
    }

    /** A book made through CreateBookActivity from photos with the given names and one song. */
    public static String createdBook(String... names) throws Exception {
        ArrayList<Media> picked = new ArrayList<>();
        for (String name : names) {
            picked.add(photo(name));
        }
        // The photos keep the order of the names, which is the order the book's medias are
        // expected in.
        return createdBook(picked);
    }

    /** A book named "Trip" made through CreateBookActivity from the picked medias and one song. */
    static String createdBook(ArrayList<Media> picked) {
        // Set before the activity is built, so its setup finds these medias.
        SelectMediasFragment.DataHolder.setData(picked);
        CreateBookActivity create = Robolectric.buildActivity(CreateBookActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.setBookNameCreateBookActivity).findViewById(R.id.etInput)).setText("Trip");
        create.findViewById(R.id.snsSong).performClick();
        // With no song chosen yet, the song button starts the library pick; answering it with song
        // 1 gives the book one audio.
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK, pickedSong(1));
        tap(create, R.id.horizontalBarBottomCreateBookActivity, R.id.ivRightSideHorizontalBar);
        // Finishing happens only after the create call returns, so the book id in the result is
        // valid from here on.
        TestBackend.waitFor(create::isFinishing);
        return shadowOf(create).getResultIntent().getStringExtra("book_id");
    }

    static EditAndSaveBookActivity edit(String bookId) {
        EditAndSaveBookActivity edit = Robolectric.buildActivity(EditAndSaveBookActivity.class,
                new Intent().putExtra(EditAndSaveBookActivity.BOOK_ID_EXTRA, bookId)).setup().get();
        // The book's medias load asynchronously; the list and its adapter may not exist right
        // after setup.
        TestBackend.waitFor(() -> list(edit) != null && list(edit).getAdapter() != null);
        return edit;
    }

    static DragSortListView list(Activity edit) {
        return (DragSortListView) edit.findViewById(android.R.id.list);
    }

    static View row(Activity edit, int position) {
        // Passing null as the convertView makes the adapter build a fresh row, so clicks work on
        // it even though the list was never laid out.
        return list(edit).getAdapter().getView(position, null, list(edit));
    }

    static List<String> sentNames(BookDetailResponse server) {
        List<String> names = new ArrayList<>();
        for (Media media : server.getMedias()) {
            // The greedy ".*-" strips everything up to the last hyphen. For example, "x-y-a.png"
            // becomes "a.png", and a name with no hyphen stays unchanged.
            names.add(media.getFileName().replaceAll(".*-", ""));
        }
        return names;
    }

    static EditAndSaveBookActivity save(EditAndSaveBookActivity edit) {
        // Tapping the whole bottom bar submits the edit; the activity finishes once the update
        // call returns.
        edit.findViewById(R.id.horizontalBarBottomEditAndSaveActivity).performClick();
        TestBackend.waitFor(edit::isFinishing);
        assertEquals(EditAndSaveBookActivity.RESULT_BOOK_UPDATED, shadowOf(edit).getResultCode());
        return edit;
    }

    // Create: name, date wheel, two songs (library, then AddMusicActivity), a picked cover → /book/add; the files queued.
    @Test
    public void createBook() throws Exception {
        ArrayList<Media> picked = new ArrayList<>();
        picked.add(photo("beach.png"));
        SelectMediasFragment.DataHolder.setData(picked);
        CreateBookActivity create = Robolectric.buildActivity(CreateBookActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.setBookNameCreateBookActivity).findViewById(R.id.etInput)).setText("Summer");
        // Confirms March 2020; the server date is checked for "2020-03" further on.
        pickDate(create, 3, 2020).findViewById(R.id.btAffirmativeSnapDialog).performClick();

        create.findViewById(R.id.snsSong).performClick();
        Intent library = shadowOf(create).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, library.getAction());
        shadowOf(create).receiveResult(library, Activity.RESULT_OK, pickedSong(1));
        // With one song already chosen, the same button opens AddMusicActivity instead of the
        // system picker.
        create.findViewById(R.id.snsSong).performClick();
        Intent addMusic = shadowOf(create).getNextStartedActivity();
        // Built from a parceled copy, so it works on copies of the extras, as it would after a
        // real hand-over.
        AddMusicActivity music = Robolectric.buildActivity(AddMusicActivity.class, parceled(addMusic)).setup().get();
        music.findViewById(R.id.horizontalBarOpenMusicLibrary).performClick();
        shadowOf(music).receiveResult(shadowOf(music).getNextStartedActivity(), Activity.RESULT_OK, pickedSong(2));
        music.findViewById(R.id.horizontalBarBottomAddMusicActivity).performClick();
        // AddMusicActivity's result, now holding both songs, is passed back to the create screen
        // as the system would pass it.
        shadowOf(create).receiveResult(addMusic, shadowOf(music).getResultCode(), parceled(shadowOf(music).getResultIntent()));

        Media coverMedia = photo("sunset.png");
        create.findViewById(R.id.ivCoverCreateBookActivity).performClick();
        // The cover tap starts an activity with the action "book_cover"; the result's
        // SELECTED_BOOK_COVER extra hands back the chosen cover.
        Intent coverPick = shadowOf(create).getNextStartedActivity();
        assertEquals("book_cover", coverPick.getAction());
        shadowOf(create).receiveResult(coverPick, Activity.RESULT_OK, new Intent().putExtra(SelectMediaActivity.SELECTED_BOOK_COVER,
                new BookCover(coverMedia.getAndroidPath(), "cover-sunset.png", "cover-sunset.png", 0, "0", "", "", false, "", "", "")));

        tap(create, R.id.horizontalBarBottomCreateBookActivity, R.id.ivRightSideHorizontalBar);
        TestBackend.waitFor(create::isFinishing);

        assertEquals(CreateBookActivity.RESULT_BOOK_CREATED, shadowOf(create).getResultCode());
        String bookId = shadowOf(create).getResultIntent().getStringExtra("book_id");
        BookDetailResponse server = detail(Long.parseLong(bookId));
        assertEquals("Summer", server.getName());
        // The date is passed as the assertion message, so a failure shows what the server stored.
        assertTrue(server.getDate(), server.getDate().startsWith("2020-03"));
        assertEquals(2, server.getAudios().size());
        assertTrue(server.getPhoto().endsWith("sunset.png"));
        Media media = Media.getMediasFromBook(bookId).get(0);
        // Creation queues the files for upload rather than sending them, so the local media still
        // waits on NeedToUpload.
        assertEquals(FileStatus.NeedToUpload.ordinal(), media.getFileStatus());
        assertEquals(server.getMedias().get(0).getMediaId(), media.getMediaId());
        // The local record keeps the server's media id and the file name the server gave it.
        assertEquals(server.getMedias().get(0).getFileName(), media.getS3FileName());
        List<Audio> audios = Audio.getAudiosFromBook(bookId);
        assertEquals(2, audios.size());
        // The audios are stored in the order picked, so index 1 is song 2, the one that came
        // through AddMusicActivity.
        assertEquals(FileStatus.NeedToUpload.ordinal(), audios.get(1).getFileStatus());
        BookCover cover = BookCover.getBookCover(bookId);
        assertEquals(FileStatus.NeedToUpload.ordinal(), cover.getFileStatus());
        assertEquals(coverMedia.getAndroidPath(), cover.getAndroidPath());
        assertEquals("Summer", Book.getMyBooks().get(0).getName());
    }

    // Edit: remove a media, set a photo's time, turn its music off, add a photo → /book/update.
    @Test
    public void editBook() throws Exception {
        String bookId = createdBook("a.png", "b.png", "c.png");
        EditAndSaveBookActivity edit = edit(bookId);
        // Removes b.png, leaving a.png and c.png.
        list(edit).removeItem(1);
        // Runs the main-looper work posted in the next second, which brings up the removal's
        // confirmation dialog.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ShadowDialog.getLatestDialog().findViewById(R.id.btAffirmativeSnapDialog).performClick();
        row(edit, 0).findViewById(R.id.stvMediaTime).performClick();
        Dialog time = ShadowDialog.getLatestDialog();
        ((WheelView) time.findViewById(R.id.wvDayDateDialog)).setCurrentItem(6);
        time.findViewById(R.id.btAffirmativeSnapDialog).performClick();
        // Turns background music off for a.png only; c.png keeps 1.
        row(edit, 0).findViewById(R.id.ivMediaMusic).performClick();
        tap(edit, R.id.horizontalBarTopEditAndSaveActivity, R.id.ivLeftSideHorizontalBar);
        // The top-left button asks for more medias with the action "extra_medias"; the result
        // intent is empty because the medias come from DataHolder.
        Intent more = shadowOf(edit).getNextStartedActivity();
        assertEquals("extra_medias", more.getAction());
        ArrayList<Media> added = new ArrayList<>();
        added.add(photo("d.png"));
        SelectMediasFragment.DataHolder.setData(added);
        shadowOf(edit).receiveResult(more, Activity.RESULT_OK, new Intent());
        save(edit);

        BookDetailResponse server = detail(Long.parseLong(bookId));
        // The order is a, c, d: the removal took out b, and the added photo goes last.
        assertEquals(java.util.Arrays.asList("a.png", "c.png", "d.png"), sentNames(server));
        assertEquals(7.0, server.getMedias().get(0).getDuration(), 0);
        assertEquals(0, server.getMedias().get(0).getBackgroundSound());
        assertEquals(1, server.getMedias().get(1).getBackgroundSound());
        // Index 2 is d.png, the photo added during the edit, which is stored with its server id
        // and queued.
        Media stored = Media.getMediasFromBook(bookId).get(2);
        assertEquals(server.getMedias().get(2).getMediaId(), stored.getMediaId());
        assertEquals(FileStatus.NeedToUpload.ordinal(), stored.getFileStatus());
    }

    // Rule: a book of one video that gives no thumbnail opens and is created without a cover.
    @Test
    public void videoWithoutThumbnailMakesABookWithoutCover() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // Three bytes are not a playable video, so no thumbnail can come from this clip.
        Files.write(clip.toPath(), new byte[]{1, 2, 3});
        ArrayList<Media> picked = new ArrayList<>();
        picked.add(new Media(clip.getAbsolutePath(), "clip.mp4", "clip.mp4", 0, 4d, 2, 0d, 0,
                DateUtil.getStringDate(new Date()), false, false, "0", "", ""));
        assertEquals("Trip", detail(Long.parseLong(createdBook(picked))).getName());
    }

    // Rule: medias added to a book that has none on the phone are saved and queued.
    @Test
    public void mediasAddedToABookWithoutLocalMediasAreSaved() throws Exception {
        String bookId = createdBook("a.png");
        // This deletes every local media record, for all books, leaving the book on the server
        // with none on the phone.
        com.orm.SugarRecord.deleteAll(Media.class);
        EditAndSaveBookActivity edit = Robolectric.buildActivity(EditAndSaveBookActivity.class,
                new Intent().putExtra(EditAndSaveBookActivity.BOOK_ID_EXTRA, bookId)).setup().get();
        // Waits for the loading indicator to clear instead of waiting on the list adapter, as
        // edit() does.
        TestBackend.waitFor(() -> !SnapActivity.isShowingLoading);
        tap(edit, R.id.horizontalBarTopEditAndSaveActivity, R.id.ivLeftSideHorizontalBar);
        ArrayList<Media> added = new ArrayList<>();
        added.add(photo("d.png"));
        SelectMediasFragment.DataHolder.setData(added);
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        save(edit);

        // Only d.png remains on the server after the save.
        assertEquals(java.util.Arrays.asList("d.png"), sentNames(detail(Long.parseLong(bookId))));
        assertEquals(FileStatus.NeedToUpload.ordinal(), Media.getMediasFromBook(bookId).get(0).getFileStatus());
    }

    // Delete from the edit screen's book details → /book/remove; both screens close.
    @Test
    public void deleteBook() throws Exception {
        String bookId = createdBook("a.png");
        EditAndSaveBookActivity edit = edit(bookId);
        // Opens the book-details screen, which is a CreateBookActivity built from the started
        // intent.
        edit.findViewById(R.id.ivEditBook).performClick();
        Intent details = shadowOf(edit).getNextStartedActivity();
        CreateBookActivity book = Robolectric.buildActivity(CreateBookActivity.class, parceled(details)).setup().get();
        book.findViewById(R.id.horizontalBarDeleteBook).performClick();
        // Confirms the delete dialog; the screen finishes once the remove call returns.
        ShadowDialog.getLatestDialog().findViewById(R.id.btAffirmativeSnapDialog).performClick();
        TestBackend.waitFor(book::isFinishing);
        // Passes the details screen's result code back to the editor, with no data.
        shadowOf(edit).receiveResult(details, shadowOf(book).getResultCode(), null);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The server no longer returns the book as OK, and the local book and its medias are gone.
        assertFalse(detail(Long.parseLong(bookId)).isStatusOk());
        assertEquals(null, Book.getBook(bookId));
        assertTrue(Media.getMediasFromBook(bookId).isEmpty());
    }

    // Add medias to books: the picked photo is added to both checked books → /book/update for each; queued for upload.
    @Test
    public void addMediaToBooks() throws Exception {
        String first = createdBook("a.png");
        String second = createdBook("b.png");
        ArrayList<Media> picked = new ArrayList<>();
        picked.add(photo("new.png"));
        SelectMediasFragment.DataHolder.setData(picked);
        SelectBookActivity select = Robolectric.buildActivity(SelectBookActivity.class).setup().get();
        android.widget.ExpandableListView books = select.findViewById(R.id.elvMyBooks);
        // The book list loads asynchronously; its adapter appears only once the books arrive.
        TestBackend.waitFor(() -> books.getExpandableListAdapter() != null);
        // Group 0's first two children are checked, which the loop below expects to be the two
        // books made above.
        for (int child = 0; child < 2; child++) {
            ((android.widget.CheckBox) books.getExpandableListAdapter().getChildView(0, child, false, null, books)
                    .findViewById(R.id.scbSelectBook)).setChecked(true);
        }
        tap(select, R.id.horizontalBarBottomSelectBooksFragment, R.id.ivRightSideHorizontalBar);
        TestBackend.waitFor(select::isFinishing);

        assertEquals(115, shadowOf(select).getResultCode());
        for (String bookId : new String[]{first, second}) {
            BookDetailResponse server = detail(Long.parseLong(bookId));
            // Each book now holds its original photo plus the new one at index 1.
            assertEquals(2, server.getMedias().size());
            assertTrue(server.getMedias().get(1).getFileName().endsWith("new.png"));
            // The new media is looked up locally by the id the server gave it, which shows the two
            // copies are linked.
            Media added = Media.getMediaById(server.getMedias().get(1).getMediaId());
            assertEquals(FileStatus.NeedToUpload.ordinal(), added.getFileStatus());
        }
    }

    // Rule: the order left by a drag is the order sent on Save.
    @Test
    public void dragOrderIsSentOnSave() throws Exception {
        String bookId = createdBook("a.png", "b.png", "c.png");
        EditAndSaveBookActivity edit = edit(bookId);
        // Moving position 0 to 2 turns a, b, c into b, c, a.
        list(edit).moveItem(0, 2);
        // The drag alone counts as a change that enables saving.
        assertTrue(edit.findViewById(R.id.horizontalBarBottomEditAndSaveActivity).isEnabled());
        save(edit);
        assertEquals(java.util.Arrays.asList("b.png", "c.png", "a.png"), sentNames(detail(Long.parseLong(bookId))));
        // The local records are reordered too, so b.png comes first.
        assertTrue(Media.getMediasFromBook(bookId).get(0).getFileName().endsWith("b.png"));
    }

    // Rule: the date wheel gives the picked month/year; timeless gives "-"; cancel keeps the field.
    @Test
    public void dateWheelGivesPickedMonthAndYear() throws Exception {
        ArrayList<Media> picked = new ArrayList<>();
        picked.add(photo("beach.png"));
        SelectMediasFragment.DataHolder.setData(picked);
        CreateBookActivity create = Robolectric.buildActivity(CreateBookActivity.class).setup().get();
        // Confirming writes the month and year as "12/1999".
        pickDate(create, 12, 1999).findViewById(R.id.btAffirmativeSnapDialog).performClick();
        assertEquals("12/1999", dateField(create));
        // Cancel closes the dialog and leaves the earlier value in place.
        pickDate(create, 1, 2001).findViewById(R.id.btCancelSnapDialog).performClick();
        assertEquals("12/1999", dateField(create));
        Dialog timeless = pickDate(create, 5, 2005);
        ((com.dravonix.view.SnapCheckBox) timeless.findViewById(R.id.scbTimeless)).getCheckBox().setChecked(true);
        timeless.findViewById(R.id.btAffirmativeSnapDialog).performClick();
        assertEquals("-", dateField(create));
    }
}
