/*
 * Robolectric tests drive MainActivity against TestBackend to check the "my books" page, the
 * friends page and the share flow, and call Util directly for its year-sectioning rule. Most tests
 * first store a fresh user with user(), create books through the BookService REST calls, then open
 * the main screen and wait on UI state. The static helpers take no user argument and read
 * credentials from User.getInstance(), so the account they act for depends on which user was
 * stored last. TestBackend.await blocks on a Retrofit callback, and TestBackend.waitFor polls a
 * condition until it holds.
 */
package com.dravonix.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.dravonix.R;
import com.dravonix.TestBackend;
import com.dravonix.activity.FriendBooksActivity;
import com.dravonix.activity.MainActivity;
import com.dravonix.dialog.SnapPlayOptionsDialog;
import com.dravonix.listener.OnCategoriesListed;
import com.dravonix.model.Audio;
import com.dravonix.model.Book;
import com.dravonix.model.ExpandableListSection;
import com.dravonix.model.Friend;
import com.dravonix.model.Media;
import com.dravonix.model.User;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.parameter.AddRemoveTopFilmParameter;
import com.dravonix.restclient.parameter.BookParameter;
import com.dravonix.restclient.parameter.GetUsersParameter;
import com.dravonix.restclient.parameter.ListParameter;
import com.dravonix.restclient.parameter.RemoveBookParameter;
import com.dravonix.restclient.response.AddBookResponse;
import com.dravonix.restclient.response.GetUsersResponse;
import com.dravonix.restclient.response.ListBooksResponse;
import com.dravonix.restclient.response.StatusResponse;
import com.dravonix.restclient.service.BookService;
import com.dravonix.util.Constants;
import com.dravonix.util.S3_Util;
import com.dravonix.util.Util;
import com.dravonix.view.TopBookView;
import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.Consumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static com.dravonix.TestBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My books, friends and share, and the rules of the book list: sections by
 * year and one "Timeless", the list answered "UPTODATE" or in full.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowsingJobsTest {

    @Before
    public void setUp() {
        TestBackend.pointApp();
    }

    // ---------- shared with SocialJobsTest

    public static String user(String name) {
        // Spaces become dots and the name is lower-cased, then eight characters of a random UUID
        // keep the address unique across tests and runs; for example "Book Owner" becomes
        // book.owner.<8 hex chars>@example.com.
        String email = name.toLowerCase().replace(' ', '.') + "." + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        TestBackend.storeUser(email, "secret1");
        // Callers keep the address, and friendsSearchFollowAndUnfollow compares it with
        // Friend.getName() of the search hit.
        return email;
    }

    public static BookService books() {
        // A fresh BookService is fetched from the controller singleton on every call rather than
        // kept in a field.
        return HttpClientController.getInstance().provideBookService();
    }

    /** Adds a public book of the stored user with one photo, as CreateBookActivity sends it. */
    public static long addBook(String name, String date) {
        User u = User.getInstance();
        // One image Media, dated with the book's date, is the book's only content; the list must
        // be mutable because BookParameter takes an ArrayList.
        ArrayList<Media> medias = new ArrayList<>(Arrays.asList(new Media("/sdcard/DCIM/p.jpg", "1-p.jpg", "1-p.jpg", 1, 3.0, Media.TYPE_IMAGE, 2048.0, 0, date, true, false, "0", "10", "10")));
        // Tokens, user id and IMEI come from the current User, so the book belongs to whoever
        // User.getInstance() holds at this moment.
        AddBookResponse added = await(cb -> books().add(new BookParameter(u.getFacebookToken(), name, 0, "", "cover.jpg", date,
                new ArrayList<Audio>(), medias, -1, u.getUserIdString(), u.getToken(), "", "", u.getImei()), cb));
        // Failing here stops the calling test at setup instead of letting a missing book surface
        // later as a confusing UI wait.
        assertTrue(added.isStatusOk());
        return added.getBookId();
    }

    public static ListBooksResponse list(String ownerId) {
        User u = User.getInstance();
        // The current user asks for ownerId's list, so the same call serves both "my books" and
        // another user's books.
        return await(cb -> books().list(new ListParameter(u.getFacebookToken(), "", u.getUserIdString(), ownerId, u.getToken(), u.getImei()), cb));
    }

    public static MainActivity openMain() {
        // setup() runs the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits until "my books" lists the book, then taps its options icon and waits for the options dialog. */
    public static Dialog openOptions(MainActivity main, long bookId) {
        ExpandableListView elv = (ExpandableListView) main.findViewById(R.id.elvMyBooks);
        int[] at = new int[2];
        // find writes the group and child index into at when it returns true; waitFor keeps
        // retrying until the asynchronous load has put the book into the adapter.
        TestBackend.waitFor(() -> find(elv.getExpandableListAdapter(), bookId, at));
        // The row is built straight from the adapter with no convertView, so the click does not
        // depend on the list having laid that row out.
        View row = elv.getExpandableListAdapter().getChildView(at[0], at[1], false, null, elv);
        row.findViewById(R.id.ivPlayBook).performClick();
        // Both conditions are needed: a previous dialog may still be the latest one until the
        // options dialog is created and shown.
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SnapPlayOptionsDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static boolean find(ExpandableListAdapter adapter, long bookId, int[] at) {
        // A null adapter means the page has not loaded yet and yields false. Each group's items
        // are scanned in order, and the first Book with a matching id wins; items of other types
        // are skipped.
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                Object child = ((ExpandableListSection) adapter.getGroup(g)).getItems().get(c);
                if (child instanceof Book && ((Book) child).getBookId() == bookId) {
                    at[0] = g;
                    at[1] = c;
                    return true;
                }
            }
        }
        return false;
    }

    /** The next screen the activity started, past the picker page's storage permission request. */
    public static Intent started(android.app.Activity activity) {
        // The picker page may first start a storage permission request. Those intents are skipped,
        // so the result is the first real screen, or null when nothing else was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    public static String rowText(ListView list, int row, int id) {
        // This inflates the row through the adapter and reads a TextView inside it by id, without
        // relying on the visible list.
        return ((android.widget.TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    public static List<String> sections(ExpandableListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            ExpandableListSection section = (ExpandableListSection) adapter.getGroup(g);
            // Each group becomes "name:childCount", for example "2016:1" for a year with one book,
            // so a test can compare the whole section layout with one list equality.
            names.add(section.getBookCategoryName() + ":" + adapter.getChildrenCount(g));
        }
        return names;
    }

    // ---------- job 13

    @Test
    public void myBooksListsByYearWithTopBooksSearchFavouriteAndDeletion() {
        // A second user owns "Alps", so it can become the owner's top book without being in the
        // owner's own list.
        user("Other Owner");
        long others = addBook("Alps", "2014-05-01");
        // From here on, the helpers act as the book owner.
        user("Book Owner");
        long beach = addBook("Beach", "2015-06-01");
        addBook("Party", "2016-03-01");
        // Both undated books are expected to land together in the Timeless section.
        addBook("Notes A", "");
        long notesB = addBook("Notes B", "");
        User u = User.getInstance();
        // Marking the other user's book as a top film puts it into the owner's slider, which is
        // checked below.
        com.dravonix.restclient.response.AddRemoveTopFilmResponse top = await(cb -> books().addTopFilm(new AddRemoveTopFilmParameter(u.getFacebookToken(), String.valueOf(others), u.getUserIdString(), u.getToken(), u.getImei()), cb));
        assertTrue(top.isStatusOk());

        MainActivity main = openMain();
        MyBooksFragment page = (MyBooksFragment) main.getFragmentAtTab(1);
        TestBackend.waitFor(() -> page.mBooksCategoriesAdapter != null);
        // Years run newest first, Timeless holds both undated books, and a create-story group
        // comes last with no children; Alps shows in no year section because it is not the owner's
        // book.
        assertEquals(Arrays.asList("2016:1", "2015:1", "2014:1", "Timeless:2", main.getString(R.string.create_story) + ":0"),
                sections(page.mBooksCategoriesAdapter));
        View party = page.mBooksCategoriesAdapter.getChildView(0, 0, false, null, (ExpandableListView) main.findViewById(R.id.elvMyBooks));
        assertEquals("Party", ((android.widget.TextView) party.findViewById(R.id.setBookName)).getText().toString());
        // Five local rows are expected: the owner's four books plus the other owner's top book.
        assertEquals(5, Book.listAll(Book.class).size());
        boolean sliderHasOthers = false;
        for (int i = 0; i < page.llSlider.getChildCount(); i++) {
            // The flag is ORed across every slider child, so the order of the slider's children
            // does not matter.
            sliderHasOthers |= ((TopBookView) page.llSlider.getChildAt(i)).getBook().getBookId() == others;
        }
        assertTrue(sliderHasOthers);

        // Typing a prefix switches the page to the flat search list, whose visibility signals that
        // the filter has run.
        page.snapSearchBar.getTextField().setText("Beac");
        TestBackend.waitFor(() -> page.lvMyBooks.getVisibility() == View.VISIBLE);
        assertEquals(1, page.lvMyBooks.getAdapter().getCount());
        assertEquals("Beach", rowText(page.lvMyBooks, 0, R.id.setBookName));
        // Clearing the text returns the page to its sectioned list before the options dialog is
        // opened.
        page.snapSearchBar.getTextField().setText("");

        CheckBox favourite = ((com.dravonix.view.SnapCheckBox) openOptions(main, beach).findViewById(R.id.scbFavoriteBook)).getCheckBox();
        assertFalse(favourite.isChecked());
        favourite.performClick();
        // The local flag is waited on first; the next line then confirms that the server's list
        // has recorded topBook as 1 as well.
        TestBackend.waitFor(() -> Book.getBook(String.valueOf(beach)).isMyTopBook());
        assertEquals(1, topFlag(list(u.getUserIdString()).getBooks(), beach));

        // The book is removed on the server directly, so only the reload can make the local copy
        // disappear.
        StatusResponse removed = await(cb -> books().remove(new RemoveBookParameter(u.getFacebookToken(), u.getUserIdString(), u.getToken(), notesB, u.getImei()), cb));
        assertTrue(removed.isStatusOk());
        page.loadMyBooks();
        // Waiting on both conditions ensures the section check reads the adapter built by the
        // finished reload and not by an earlier one.
        TestBackend.waitFor(() -> Book.getBook(String.valueOf(notesB)) == null && !page.isUpdating);
        assertTrue(sections(page.mBooksCategoriesAdapter).contains("Timeless:1"));
    }

    static int topFlag(List<Book> books, long bookId) {
        for (Book book : books) {
            if (book.getBookId() == bookId) {
                // Returns the server's top-book flag for that id. If the id is absent, -1 makes an
                // equality assertion fail instead of throwing.
                return book.getTopBook();
            }
        }
        return -1;
    }

    // ---------- job 17

    @Test
    public void friendsSearchFollowAndUnfollow() {
        // Only the lowercase letters of a random UUID are kept and six of them taken, giving a
        // search term such as Zed plus six letters that is unlikely to match another stored user.
        String unique = "Zed" + UUID.randomUUID().toString().replaceAll("[^a-z]", "").substring(0, 6);
        String friendName = user(unique);
        // The friend's id is read while the friend is still the current user; the next user() call
        // replaces that user.
        long friendId = User.getInstance().getUserId();
        user("Friend Seeker");
        User u = User.getInstance();

        MainActivity main = openMain();
        main.goToTab(2);
        MyFriendsFragment page = (MyFriendsFragment) main.getFragmentAtTab(2);
        // Both checks are needed: the adapter must exist and also be the one attached to the list,
        // since search results may be shown through another adapter.
        TestBackend.waitFor(() -> page.mMyFriendsAdapter != null && page.lvFriends.getAdapter() == page.mMyFriendsAdapter);
        // A newly stored user follows nobody, so the initial friends list is empty.
        assertEquals(0, page.lvFriends.getAdapter().getCount());

        page.snapSearchBar.getTextField().setText(unique);
        TestBackend.waitFor(() -> page.lvFriends.getAdapter() != null && page.lvFriends.getAdapter().getCount() == 1);
        assertEquals(friendName, ((Friend) page.lvFriends.getAdapter().getItem(0)).getName());
        follow(page, 0).performClick();
        // The follow is verified on the server, not just in the checkbox state.
        TestBackend.waitFor(() -> friendIds(u).contains(String.valueOf(friendId)));

        main.goToTab(1);
        // Leaving the tab and coming back must reload the list. The wait then requires the
        // followed friend to come back marked favourite.
        main.goToTab(2);
        TestBackend.waitFor(() -> page.lvFriends.getAdapter() != null && page.lvFriends.getAdapter().getCount() == 1
                && ((Friend) page.lvFriends.getAdapter().getItem(0)).isFavorite());
        CheckBox box = follow(page, 0);
        assertTrue(box.isChecked());
        box.performClick();
        // Unchecking the box must remove the friend server-side, leaving the seeker with no
        // friends.
        TestBackend.waitFor(() -> friendIds(u).isEmpty());

        shadowOf(page.lvFriends).performItemClick(0);
        Intent next = started(main);
        assertEquals(FriendBooksActivity.class.getName(), next.getComponent().getClassName());
        // The row click must hand the friend's id to FriendBooksActivity through the fragment's
        // extra key.
        assertEquals(String.valueOf(friendId), next.getStringExtra(MyFriendsFragment.USER_ID_EXTRA));
    }

    static CheckBox follow(MyFriendsFragment page, int row) {
        // Each call builds a new row view, so the box shows the item's state at that moment.
        View view = page.lvFriends.getAdapter().getView(row, null, page.lvFriends);
        return (CheckBox) view.findViewById(R.id.cbFollowFriend);
    }

    static List<String> friendIds(User u) {
        // Each call is a new server request, so polling it inside waitFor sees the server's
        // current friend list every time.
        GetUsersResponse users = await(cb -> HttpClientController.getInstance().provideUserService()
                .getusers(new GetUsersParameter(u.getFacebookToken(), u.getUserIdString(), u.getToken(), u.getImei()), cb));
        List<String> ids = new ArrayList<>();
        for (Friend friend : users.getFriends()) {
            ids.add(friend.getUserId());
        }
        return ids;
    }

    // ---------- job 28

    @Test
    public void shareSendsACardImageAndTheBookLink() throws Exception {
        user("Share Owner");
        long bookId = addBook("Sunset", "2016-01-01");
        // The PNG is uploaded under a key built from the book id and the "cover.jpg" name that
        // addBook sends, giving the share step an image to build its card from.
        S3_Util.getS3Client(RuntimeEnvironment.getApplication()).putObject(Constants.S3_BUCKET, "Production/" + bookId + "/photo/cover.jpg",
                new File("src/test/photos/Holidays/beach.png"));

        MainActivity main = openMain();
        openOptions(main, bookId).findViewById(R.id.sibShare).performClick();
        Intent[] chooser = new Intent[1];
        // A one-element array lets the lambda hand back the intent it found. Each poll advances
        // the main looper by 200 ms so posted and delayed work can run before started() is
        // checked.
        TestBackend.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return (chooser[0] = started(main)) != null;
        });
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the real send intent, which carries both the link text and the image
        // stream.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(TestBackend.url() + "/play/" + bookId, link);
        // The "\A" delimiter makes the Scanner return the whole response body as one token, and
        // the served play page must show the book's name as its heading.
        assertTrue(new Scanner(new URL(link).openStream(), "UTF-8").useDelimiter("\\A").next().contains("<h1>Sunset</h1>"));
        Uri card = send.getParcelableExtra(Intent.EXTRA_STREAM);
        byte[] jpeg = Files.readAllBytes(new File(card.getPath()).toPath());
        // The file must be more than 1000 bytes and begin with 0xFF 0xD8, the JPEG start-of-image
        // marker.
        assertTrue(jpeg.length > 1000 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        // The local book keeps the card's URI string, so the card image can be found again later.
        assertEquals(card.toString(), Book.getBook(String.valueOf(bookId)).getShareBookImageLocalPath());
    }

    // ---------- rules

    @Test
    public void sectionsByYearAndOneTimeless() {
        // Six books are used: two dated 2015, one 2016, and three with no usable date (empty, all
        // zeros, null). All three undated ones are expected in one Timeless section.
        String[] dates = {"2015-06-01", "", "2016-03-01", "0000-00-00", "2015-02-01", null};
        ArrayList<Book> books = new ArrayList<>();
        for (int i = 0; i < dates.length; i++) {
            Book book = new Book();
            book.setBookId((long) i + 1);
            book.setName("b" + i);
            book.setDate(dates[i]);
            // Each book gets a distinct last-update time, "2020-01-01 10:00:00" for i = 0 up to
            // "2020-01-06 10:00:00", so the last-updates grouping has a defined order.
            book.setLastUpdate("2020-01-0" + (i + 1) + " 10:00:00");
            books.add(book);
        }
        final List<List<String>> got = new ArrayList<>();
        // The listener records each call's sections as "name:size". The assertions follow the
        // calls directly, so the listener is expected to run before getBookCategories returns.
        OnCategoriesListed listener = (last, sections, group, child, recent) -> {
            List<String> names = new ArrayList<>();
            for (ExpandableListSection section : sections) {
                names.add(section.getBookCategoryName() + ":" + section.getItems().size());
            }
            got.add(names);
        };
        // Each call gets its own copy of the list, so whatever one call does to its list cannot
        // affect the other. The flag set to false is expected to add a leading "Last updates"
        // section holding three books.
        Util.getBookCategories(RuntimeEnvironment.getApplication(), new ArrayList<>(books), listener, true);
        Util.getBookCategories(RuntimeEnvironment.getApplication(), new ArrayList<>(books), listener, false);
        assertEquals(Arrays.asList("2016:1", "2015:2", "Timeless:3"), got.get(0));
        assertEquals(Arrays.asList("Last updates:3", "2016:1", "2015:2", "Timeless:3"), got.get(1));
    }

    @Test
    public void listAnsweredUpToDateFromLocalBooksAndInFullWhenOutOfDate() {
        user("Upto Date");
        addBook("Kept", "2015-06-01");
        MainActivity main = openMain();
        MyBooksFragment page = (MyBooksFragment) main.getFragmentAtTab(1);
        // The first full load must finish, because it is what stores the list timestamp checked
        // next.
        TestBackend.waitFor(() -> page.mBooksCategoriesAdapter != null && !page.isUpdating);
        String stamp = User.getInstance().getLastBookListUpdateTimeStamp();
        assertTrue(Util.isStringValid(stamp));

        // a book the server does not list stays while the server answers "UPTODATE" ...
        Book ghost = new Book();
        ghost.setBookId(987654321L);
        ghost.setName("Ghost");
        ghost.setDate("2015-01-01");
        ghost.setUserId(User.getInstance().getUserIdString());
        ghost.setListOwnerUserId(User.getInstance().getUserIdString());
        // The ghost exists only in the local store and the server never lists it, so its survival
        // shows whether the local list was kept or replaced.
        Book.saveBook(ghost);
        // The adapter reference is kept because a new adapter object is the signal that the reload
        // has finished.
        Object before = page.mBooksCategoriesAdapter;
        page.loadMyBooks();
        TestBackend.waitFor(() -> page.mBooksCategoriesAdapter != before && !page.isUpdating);
        // "2015:2" means Kept plus the ghost, and the unchanged timestamp below shows the server
        // answered UPTODATE and the local books were reused.
        assertEquals(Arrays.asList("2015:2", main.getString(R.string.create_story) + ":0"), sections(page.mBooksCategoriesAdapter));
        assertEquals(stamp, User.getInstance().getLastBookListUpdateTimeStamp());

        // ... and goes once the list is flagged out of date and comes in full
        MyBooksFragment.isMyBooksOutOfDate = true;
        Object second = page.mBooksCategoriesAdapter;
        page.loadMyBooks();
        // With the out-of-date flag set, the reload must fetch the full list, clear the flag and
        // drop local books the server does not return.
        TestBackend.waitFor(() -> page.mBooksCategoriesAdapter != second && !page.isUpdating);
        assertFalse(MyBooksFragment.isMyBooksOutOfDate);
        assertNull(Book.getBook("987654321"));
        assertEquals(Arrays.asList("2015:1", main.getString(R.string.create_story) + ":0"), sections(page.mBooksCategoriesAdapter));
        // The first book the server now lists must also exist locally after the full reload.
        assertNotNull(Book.getBook(String.valueOf(list(User.getInstance().getUserIdString()).getBooks().get(0).getBookId())));

        // an error answer leaves the list free for the next load
        SugarRecord.executeQuery("UPDATE USER SET TOKEN = 'unknown'");
        page.loadMyBooks();
        // The wait passes only if the error path clears isUpdating; otherwise every later load
        // would be blocked.
        TestBackend.waitFor(() -> !page.isUpdating);
    }
}
