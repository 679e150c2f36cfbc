/*
 * Robolectric tests of a friend's books, the likes, views and comments screens, the ranking by
 * views and the watch-now screen, all run against the backend. Users are made with
 * BrowsingJobsTest.user, and the current user is switched with login, which logs in again with the
 * string user returned. A book's likes, views and comments are made through the book service as
 * one user; the owner then checks them on screen. The last test shows that an ordinary error reply
 * only shows a message, while an unknown token logs the user out and clears the stored books.
 */
package com.dravonix.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dravonix.R;
import com.dravonix.TestBackend;
import com.dravonix.model.Book;
import com.dravonix.model.Media;
import com.dravonix.model.User;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.parameter.AddCommentParameter;
import com.dravonix.restclient.parameter.GetLikesParameter;
import com.dravonix.restclient.parameter.RegisterParameter;
import com.dravonix.restclient.parameter.ViewBookParameter;
import com.dravonix.restclient.response.GetCommentsResponse;
import com.dravonix.restclient.response.GetLikesResponse;
import com.dravonix.restclient.response.UserInfoResponse;
import com.dravonix.restclient.response.ViewBookResponse;
import com.dravonix.service.DownloadFilesService;
import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dravonix.fragment.BrowsingJobsTest.addBook;
import static com.dravonix.TestBackend.await;
import static com.dravonix.fragment.BrowsingJobsTest.books;
import static com.dravonix.fragment.BrowsingJobsTest.openMain;
import static com.dravonix.fragment.BrowsingJobsTest.openOptions;
import static com.dravonix.fragment.BrowsingJobsTest.rowText;
import static com.dravonix.fragment.BrowsingJobsTest.sections;
import static com.dravonix.fragment.BrowsingJobsTest.started;
import static com.dravonix.fragment.BrowsingJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A friend's books, likes and views, comments, books by views, watch now, and how a reply's error
 * status is met (unknown token, other errors).
 */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

    @Before
    public void setUp() {
        TestBackend.pointApp();
    }

    /**
     * Logs in with the fixed password secret1 and copies the reply into the User singleton, which
     * makes this user the one the app uses next.
     */
    static void login(String email) {
        UserInfoResponse info = await(cb -> HttpClientController.getInstance().provideUserService()
                .register(new RegisterParameter(RuntimeEnvironment.getApplication(), null, email, "secret1", "", "", "0"), cb));
        User.getInstance().updateUser(info);
    }

    /**
     * Built from the current user, so the like and comment calls that use it are made as that
     * user.
     */
    static GetLikesParameter about(long bookId) {
        User u = User.getInstance();
        return new GetLikesParameter(u.getFacebookToken(), bookId, u.getUserIdString(), u.getToken(), u.getImei());
    }

    /**
     * Counts one view of the book for the current user at the backend and checks the reply's
     * status.
     */
    static void view(long bookId) {
        User u = User.getInstance();
        ViewBookResponse viewed = await(cb -> books().view(new ViewBookParameter(bookId, u.getFacebookToken(), "", u.getUserIdString(), u.getToken(), u.getImei()), cb));
        assertTrue(viewed.isStatusOk());
    }

    /**
     * Checks that the intent targets the expected screen before building that screen from it.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String liker(LikesActivity likes) {
        // The first row is built straight from the adapter, so it need not be laid out on screen.
        View row = likes.lvLikes.getAdapter().getView(0, null, likes.lvLikes);
        return ((TextView) row.findViewById(R.id.stvUserName)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // ---------- job 18

    @Test
    public void friendBooksListedAndPlayStartsTheDownload() {
        String author = user("Friend Author");
        String friendId = User.getInstance().getUserIdString();
        // The book is made by the friend, who is the current user at this point.
        long bookId = addBook("Mountains", "2013-04-01");
        // The reader is now current, so the friend's books are another user's.
        user("Reader");

        FriendBooksActivity screen = Robolectric.buildActivity(FriendBooksActivity.class, new Intent(RuntimeEnvironment.getApplication(), FriendBooksActivity.class)
                .putExtra("user_id", friendId).putExtra("is_favorite", false)).setup().get();
        // The adapter is set only when the list reply has arrived.
        TestBackend.waitFor(() -> screen.mBooksCategoriesAdapter != null);
        // One book dated 2013 fills two sections, "Last updates" and "2013", one item each.
        assertEquals(Arrays.asList("Last updates:1", "2013:1"), sections(screen.mBooksCategoriesAdapter));
        assertEquals("Mountains", ((Book) screen.mBooksCategoriesAdapter.getGroup(1).getItems().get(0)).getName());
        assertEquals(author, text(screen, R.id.stvUserName));

        Application app = RuntimeEnvironment.getApplication();
        // Clearing started services means the service checked below comes from this tap.
        shadowOf(app).clearStartedServices();
        View row = screen.mBooksCategoriesAdapter.getChildView(1, 0, true, null, screen.elvBooks);
        // Group 1 must be expanded before its child has a flat position.
        screen.elvBooks.expandGroup(1);
        screen.elvBooks.performItemClick(row, screen.elvBooks.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        // Waits for both the service start and the stored medias, as they may come at different
        // times.
        TestBackend.waitFor(() -> shadowOf(app).peekNextStartedService() != null && !Media.getMediasFromBook(String.valueOf(bookId)).isEmpty());
        assertEquals(DownloadFilesService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A book from BrowsingJobsTest.addBook has one media.
        assertEquals(1, Media.getMediasFromBook(String.valueOf(bookId)).size());
    }

    // ---------- job 19

    @Test
    public void likesAndViewsListTheUsers() {
        // The liker is made first and the owner second, so the owner is current when the book is
        // made.
        String liker = user("Liker");
        String owner = user("Owner Likes");
        long bookId = addBook("Lake", "2012-01-01");
        // The like and the view below are made as the liker.
        login(liker);
        GetLikesResponse liked = await(cb -> books().like(about(bookId), cb));
        assertTrue(liked.isStatusOk());
        view(bookId);
        // Back to the owner to see the book's likes and views.
        login(owner);

        MainActivity main = openMain();
        openOptions(main, bookId).findViewById(R.id.llLikes).performClick();
        LikesActivity likes = start(LikesActivity.class, started(main));
        TestBackend.waitFor(() -> likes.lvLikes.getAdapter() != null);
        // One like shows as the count 1.
        assertEquals("1", likes.stvLikes.getText().toString());
        assertEquals(liker, liker(likes));

        openOptions(main, bookId).findViewById(R.id.llViews).performClick();
        Intent viewsIntent = started(main);
        // The views screen is LikesActivity with this users-type extra.
        assertEquals("usersTypeViews", viewsIntent.getStringExtra(LikesActivity.USERS_TYPE));
        LikesActivity views = start(LikesActivity.class, viewsIntent);
        TestBackend.waitFor(() -> views.lvLikes.getAdapter() != null);
        // The liker also viewed the book, so the liker is listed as a viewer.
        assertEquals(liker, liker(views));
    }

    // ---------- job 20

    @Test
    public void commentsListedAndPosted() {
        String commenter = user("Commenter");
        String owner = user("Owner Comments");
        long bookId = addBook("Forest", "2011-01-01");
        login(commenter);
        User c = User.getInstance();
        // The first comment is posted through the backend as the commenter.
        GetCommentsResponse first = await(cb -> books().addComment(new AddCommentParameter("Nice one", "", "", c.getFacebookToken(), bookId, c.getUserIdString(), c.getToken(), c.getImei()), cb));
        assertTrue(first.isStatusOk());
        login(owner);

        MainActivity main = openMain();
        openOptions(main, bookId).findViewById(R.id.llComments).performClick();
        BookCommentsActivity screen = start(BookCommentsActivity.class, started(main));
        TestBackend.waitFor(() -> screen.mCommentsAdapter != null);
        assertEquals("Nice one", rowText(screen.lvComments, 0, R.id.stvComment));

        screen.etComment.setText("Thanks");
        screen.btPostComment.performClick();
        // Waits until the list shows the existing comment and the new one.
        TestBackend.waitFor(() -> screen.mCommentsAdapter.getCount() == 2);
        // Advances the main looper 1600 ms before checking that the post button is disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertFalse(screen.btPostComment.isEnabled());
        GetCommentsResponse all = await(cb -> books().getComments(about(bookId), cb));
        // The backend keeps both comments in posting order, the owner's second.
        assertEquals(2, all.getComments().size());
        assertEquals("Thanks", all.getComments().get(1).getComment());
        assertEquals(owner, all.getComments().get(1).getAuthorName());
        // The stored book's comment count also shows 2.
        assertEquals(2, Book.getBook(String.valueOf(bookId)).getComments());
    }

    // ---------- job 21

    @Test
    public void booksRankedByViews() {
        user("Viewed Owner");
        long few = addBook("Few", "2015-01-01");
        long many = addBook("Many", "2015-02-01");
        addBook("None", "2015-03-01");
        // Two views for Many, one for Few and none for None give a distinct order.
        view(many);
        view(many);
        view(few);

        BooksViewsActivity screen = Robolectric.buildActivity(BooksViewsActivity.class).setup().get();
        TestBackend.waitFor(() -> screen.lvBooks.getAdapter() != null);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < screen.lvBooks.getAdapter().getCount(); i++) {
            names.add(((Book) screen.lvBooks.getAdapter().getItem(i)).getName());
        }
        // Listed from most viewed to least.
        assertEquals(Arrays.asList("Many", "Few", "None"), names);
    }

    // ---------- job 22

    @Test
    public void watchNowShowsTheBookAndOpensItsLikes() {
        String liker = user("Watch Liker");
        String owner = user("Watch Owner");
        long bookId = addBook("River", "2010-01-01");
        login(liker);
        GetLikesResponse liked = await(cb -> books().like(about(bookId), cb));
        assertTrue(liked.isStatusOk());
        login(owner);

        MainActivity main = openMain();
        openOptions(main, bookId).findViewById(R.id.sibWatchNow).performClick();
        WatchNowActivity screen = start(WatchNowActivity.class, started(main));
        assertEquals("River", text(screen, R.id.stvBookName));
        // The author line uses the by string formatted with the owner's name.
        assertEquals(screen.getString(R.string.by, owner), text(screen, R.id.stvAuthorName));
        // The one like made earlier shows as 1.
        assertEquals("1", text(screen, R.id.stvLikes));

        screen.findViewById(R.id.llLikes).performClick();
        // Tapping the likes area starts LikesActivity directly.
        LikesActivity likes = start(LikesActivity.class, shadowOf(screen).getNextStartedActivity());
        TestBackend.waitFor(() -> likes.lvLikes.getAdapter() != null);
        assertEquals(liker, liker(likes));
    }

    // ---------- rule: a reply's error status

    @Test
    public void unknownTokenLogsOutWhileOtherErrorsOnlyTell() {
        user("Token Owner");
        // a book that is not stored on this phone
        LikesActivity likes = Robolectric.buildActivity(LikesActivity.class, new Intent(RuntimeEnvironment.getApplication(), LikesActivity.class)
                .putExtra("book_id", "99999999").putExtra(LikesActivity.USERS_TYPE, "usersTypeLikes")).setup().get();
        // A book id not stored on the phone gets an error reply, shown in a message dialog.
        TestBackend.waitFor(() -> message() != null && message().isShowing());
        // An ordinary error shows the generic message.
        assertEquals(likes.getString(R.string.generic_error), ((TextView) message().findViewById(R.id.tvMessageSnapDialog)).getText().toString());
        message().findViewById(R.id.btAffirmativeSnapDialog).performClick();
        // Dismissing that message leaves the user logged in.
        assertTrue(User.hasLogin());

        // Kept so that the wait below is met only by a newer message.
        Dialog first = message();
        // Overwrites the token of every stored user, so the next request carries a token the
        // backend does not know.
        SugarRecord.executeQuery("UPDATE USER SET TOKEN = 'unknown'");
        BooksViewsActivity screen = Robolectric.buildActivity(BooksViewsActivity.class).setup().get();
        TestBackend.waitFor(() -> message() != first && message() != null && message().isShowing());
        // The message for an unknown token tells that the login is no longer valid.
        assertTrue(((TextView) message().findViewById(R.id.tvMessageSnapDialog)).getText().toString().contains("no longer valid"));
        message().findViewById(R.id.btAffirmativeSnapDialog).performClick();
        // Confirming that message logs the user out, deletes every stored book and opens the
        // splash screen.
        assertFalse(User.hasLogin());
        assertEquals(0, Book.count(Book.class));
        assertEquals(SplashActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the latest dialog only if it is a message dialog, and null for any other kind or
     * none.
     */
    static Dialog message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof com.dravonix.dialog.SnapMessageDialog ? dialog : null;
    }
}
