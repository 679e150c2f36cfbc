/*
 * Robolectric tests of the account screens, driven through the real activities against the backend
 * that TestBackend starts. A test builds an activity, fills its SnapEditText fields and clicks. It
 * then runs the main looper through TestBackend.waitFor until the screen finishes, shows a message
 * dialog or logs a purchase error. Navigation is read from the next started intent, and results
 * are handed back with receiveResult as the platform would. A fresh random e-mail for each account
 * keeps tests apart on the one backend process they share.
 */
package com.dravonix.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.dravonix.R;
import com.dravonix.TestBackend;
import com.dravonix.billing.util.AccountBilling;
import com.dravonix.service.FileStatus;
import com.dravonix.model.BookCover;
import com.dravonix.model.User;
import com.dravonix.model.UserCover;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.parameter.RegisterParameter;
import com.dravonix.restclient.parameter.StoryTVStatusParameter;
import com.dravonix.restclient.response.StoryTVStatusResponse;
import com.dravonix.restclient.response.UserInfoResponse;
import com.dravonix.restclient.service.UserService;
import com.dravonix.view.SnapEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.UUID;
import java.util.function.Consumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static com.dravonix.TestBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, StoryTV question, log in, Facebook, sign up, StoryTV pairing, tutorial, web pages. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * register and login(String) both use this password, so the account made by one can be logged
     * into by the other.
     */
    static final String PASSWORD = "secret1";

    @Before
    public void setUp() {
        // The server setting is stored through the current application, so it is set again before
        // every test.
        TestBackend.pointApp();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, even a failing one, so pay(null) always follows any pay call a
        // test made.
        AccountBilling.pay(null);
    }

    @Test
    public void startRoutesByStoredUser() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With no stored user, the splash screen goes to StoryTVActivity; once storeUser has run,
        // a new splash screen goes to MainActivity.
        assertEquals(StoryTVActivity.class.getName(), next(splash).getComponent().getClassName());
        TestBackend.storeUser(email(), PASSWORD);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
    }

    @Test
    public void storyTvYesLogsInInStoryTvModeThenAsksTheCode() {
        String email = email();
        register(email);
        StoryTVActivity question = Robolectric.buildActivity(StoryTVActivity.class).setup().get();
        question.findViewById(R.id.no_button).performClick();
        // The "no" answer leads to the tutorial screen.
        assertEquals(PresentationActivity.class.getName(), next(question).getComponent().getClassName());
        question.findViewById(R.id.yes_button).performClick();
        Intent toLogin = next(question);
        LoginActivity login = login(toLogin, email, PASSWORD, true);
        TestBackend.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Passes the login's result back to the question screen, which then starts the code
        // screen.
        shadowOf(question).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        Intent toCode = next(question);
        assertEquals(StoryTVCodeActivity.class.getName(), toCode.getComponent().getClassName());
        assertEquals(email, ((UserInfoResponse) toCode.getParcelableExtra("USER")).getEmail());
        // In this mode the user travels in the USER extra and is not stored.
        assertFalse(User.hasLogin());
    }

    @Test
    public void emailLoginWithoutSubscriptionGoesToPurchaseNotLogin() {
        String email = email();
        register(email);
        LoginActivity login = login(new Intent(), email, PASSWORD, true);
        // Without a subscription the login starts the purchase flow; no message appears, the
        // screen stays open and no user is stored.
        settle(login);
        assertTrue(purchaseLaunched());
        assertNull(message());
        assertFalse(login.isFinishing());
        assertFalse(User.hasLogin());
    }

    @Test
    public void facebookLoginSendsTheStandInTokenThenChecksTheSubscription() {
        // With IS_STORY_TV the login screen finishes with the user as its result, as the
        // assertions below show.
        Intent storyTv = new Intent().putExtra("IS_STORY_TV", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, storyTv).setup().get();
        ((CheckBox) login.findViewById(R.id.cbTerms)).setChecked(true);
        login.findViewById(R.id.ll_facebook_button).performClick();
        TestBackend.waitFor(login::isFinishing);
        UserInfoResponse first = shadowOf(login).getResultIntent().getParcelableExtra("USER");
        assertTrue(first.getFacebookToken().startsWith("standin-facebook-user:"));
        // A positive id shows that the backend returned an account.
        assertTrue(first.getUserId() > 0);

        // the stand-in's next token names the same Facebook user, so the same account
        login = Robolectric.buildActivity(LoginActivity.class, storyTv).setup().get();
        ((CheckBox) login.findViewById(R.id.cbTerms)).setChecked(true);
        login.findViewById(R.id.ll_facebook_button).performClick();
        TestBackend.waitFor(login::isFinishing);
        UserInfoResponse second = shadowOf(login).getResultIntent().getParcelableExtra("USER");
        assertEquals(first.getUserId(), second.getUserId());

        // Without the extra, the login checks the subscription and so reaches the purchase flow.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.cbTerms)).setChecked(true);
        login.findViewById(R.id.ll_facebook_button).performClick();
        settle(login);
        assertTrue(purchaseLaunched());
        assertFalse(User.hasLogin());
    }

    @Test
    public void signUpCreatesTheUserAndKeepsThePhotoForUpload() {
        String email = email();
        SignUpActivity signUp = signUp(email, true);
        TestBackend.waitFor(signUp::isFinishing);
        assertEquals(SignUpActivity.USER_CREATED, shadowOf(signUp).getResultCode());
        UserInfoResponse created = shadowOf(signUp).getResultIntent().getParcelableExtra("user");
        // login(String) returns the same id, so the sign-up created the account under this e-mail.
        assertEquals(created.getUserId(), login(email).getUserId());
        UserCover cover = UserCover.findAll().get(0);
        // The picked photo is queued locally for upload rather than sent during sign-up.
        assertEquals(FileStatus.NeedToUpload.ordinal(), cover.getFileStatus());
        assertTrue(cover.getS3FileName().matches("Production/user/" + created.getUserId() + "_\\d+\\.jpg")); // under the new user's id
    }

    @Test
    public void pairingAStoryTvStoresTheUser() {
        UserInfoResponse user = register(email());
        Intent intent = new Intent().putExtra("IS_LOGIN", true).putExtra("USER", user);
        StoryTVCodeActivity pairing = Robolectric.buildActivity(StoryTVCodeActivity.class, intent).setup().get();
        EditText code = ((SnapEditText) pairing.findViewById(R.id.code_edit_text)).getEditText();
        code.setText(" tv42 ");
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TestBackend.waitFor(pairing::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pairing).getResultCode());
        assertEquals(user.getUserId(), User.getInstance().getUserId());
        assertEquals("TV42", User.getInstance().getImei());
        StoryTVStatusResponse status = await(cb -> users().storyTVStatus(
                new StoryTVStatusParameter("TV42", String.valueOf(user.getUserId())), cb));
        // The backend then reports status 1 for that code and user id.
        assertEquals(1, status.getStoryTvStatus());
    }

    @Test
    public void tutorialPlaysTheVideoThenGoesToLogin() {
        PresentationActivity tutorial = Robolectric.buildActivity(PresentationActivity.class).setup().get();
        VideoView video = tutorial.findViewById(R.id.video_view);
        // The video URI ends in the raw resource id, as resource URIs do.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + R.raw.snapnbooktutorial));
        assertTrue(video.isPlaying());
        tutorial.findViewById(R.id.stvRectangularButton).performClick();
        Intent toLogin = next(tutorial);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // An OK result from the login finishes the tutorial, also with OK.
        shadowOf(tutorial).receiveResult(toLogin, Activity.RESULT_OK, null);
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
    }

    @Test
    public void termsPagesOpen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.stvTermsLink).performClick();
        // Runs the main looper one second ahead, so that work the click posted with a delay is
        // done before next(login) is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next(login)).setup().get();
        assertEquals("http://app.example/terms-of-use", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(page.getString(R.string.terms), ((TextView) page.findViewById(R.id.stvCenterButton)).getText().toString());

        PresentationActivity tutorial = Robolectric.buildActivity(PresentationActivity.class).setup().get();
        tutorial.findViewById(R.id.stvTermsOfSubscription).performClick();
        Activity terms = Robolectric.buildActivity(SubscriptionTermsActivity.class, next(tutorial)).setup().get();
        assertTrue(terms.findViewById(R.id.horizontalBarTopSubscriptionTermsActivity).isShown());
        // The text is found by position: the second child of the bar's parent is a scroll view
        // whose first child holds the terms.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) terms.findViewById(R.id.horizontalBarTopSubscriptionTermsActivity).getParent()).getChildAt(1);
        assertEquals(terms.getString(R.string.subscription_terms_text), ((TextView) scroll.getChildAt(0)).getText().toString());
        // The right-hand button of the bar closes the screen.
        terms.findViewById(R.id.ivRightSideHorizontalBar).performClick();
        assertTrue(terms.isFinishing());
    }

    // ---- rules ----

    @Test
    public void subscriptionStatusDecidesTheLogin() {
        // paid for another account: refused with the form's message
        String email = email();
        AccountBilling.pay("someone.else@example.com");
        LoginActivity login = loginAfterSignUp(email);
        assertEquals(login.getString(R.string.email_subscription_error), message());
        assertFalse(User.hasLogin());

        // paid for this account: logged in and stored
        email = email();
        AccountBilling.pay(email);
        login = loginAfterSignUp(email);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(email, User.getInstance().getEmail());
    }

    @Test
    public void backendErrorsReachTheUser() {
        String email = email();
        register(email);
        LoginActivity login = login(new Intent(), email, "wrong-password", true);
        settle(login);
        // The backend's own text reaches the message dialog, and the dialog is dismissed so that
        // message() sees the next one.
        assertEquals("Wrong e-mail or password", message());
        ShadowDialog.getLatestDialog().dismiss();

        // a receipt the backend can't verify: its HTTP error body is shown
        AccountBilling.pay(email);
        login = login(new Intent(), email, PASSWORD, true);
        settle(login);
        assertEquals("The subscription could not be verified", message());
        assertFalse(User.hasLogin());

        // an error body that is not JSON: the generic error
        ShadowDialog.getLatestDialog().dismiss();
        // The server setting is moved under /files for this sign-up only; pointApp restores it
        // before the next case.
        com.dravonix.storage.Settings.setServerUrl(RuntimeEnvironment.getApplication(), TestBackend.url() + "/files");
        SignUpActivity signUp = signUp(email(), false);
        TestBackend.waitFor(() -> message() != null);
        assertEquals(signUp.getString(R.string.generic_error), message());
        TestBackend.pointApp();

        // a stored user whose token the backend does not know: the message, then log out
        TestBackend.storeUser(email(), PASSWORD);
        // The stored user's token is overwritten directly in the local table, so the backend no
        // longer accepts it.
        User.executeQuery("UPDATE user SET token = ?", "unknown");
        ProfileInitialScreenActivity profile = Robolectric.buildActivity(ProfileInitialScreenActivity.class).setup().get();
        TestBackend.waitFor(() -> message() != null);
        assertEquals("Your session is no longer valid, please log in again", message());
        // The affirmative button logs out and returns to SplashActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btAffirmativeSnapDialog).performClick();
        assertFalse(User.hasLogin());
        assertEquals(SplashActivity.class.getName(), next(profile).getComponent().getClassName());
    }

    @Test
    public void formMistakesShowTheFormErrorAndSendNothing() {
        LoginActivity login = login(new Intent(), "not-an-email", PASSWORD, true);
        assertEquals(login.getString(R.string.user_email_error), message());
        login = login(new Intent(), email(), "", true);
        assertEquals(login.getString(R.string.blank_password_error), message());
        login = login(new Intent(), email(), PASSWORD, false);
        assertEquals(login.getString(R.string.terms_not_selected_error), message());
        // With the terms unchecked a covering button is shown, and clicking it gives the same
        // error.
        assertTrue(login.findViewById(R.id.flDisableButton).isShown());
        login.findViewById(R.id.flDisableButton).performClick();
        assertEquals(login.getString(R.string.terms_not_selected_error), message());
        // isShowingLoading staying false shows that no request was started for these mistakes.
        assertFalse(SnapActivity.isShowingLoading);

        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        fill(signUp, R.id.setNameSignUpActivity, "Ann Smith");
        fill(signUp, R.id.setEmailSignUpActivity, email());
        fill(signUp, R.id.setPasswordSignUpActivity, PASSWORD);
        // The confirmation differs by one character, to trigger the mismatch error.
        fill(signUp, R.id.setPasswordConfirmSignUpActivity, PASSWORD + "x");
        ((CheckBox) signUp.findViewById(R.id.cbTerms)).setChecked(true);
        signUp.findViewById(R.id.stvJoinSignUpActivity).performClick();
        assertEquals(signUp.getString(R.string.passwords_do_not_match_error), message());
        assertFalse(SnapActivity.isShowingLoading);
    }

    // ---- helpers ----

    static BookCover photo() {
        // as SelectMediaActivity hands a picked gallery photo back
        return new BookCover("/sdcard/DCIM/Camera/IMG_1.jpg", "cover-IMG_1.jpg", "cover-IMG_1.jpg",
                1, "0", "100", "100", false, null, null, null);
    }

    static String email() {
        // Eight characters of a random UUID give each call a new account on the backend process
        // shared by all tests.
        return "acct" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    static UserService users() {
        return HttpClientController.getInstance().provideUserService();
    }

    /** Creates an account at the backend, without storing it. */
    static UserInfoResponse register(String email) {
        return await(cb -> users().register(new RegisterParameter(RuntimeEnvironment.getApplication(),
                "Ann Smith", email, PASSWORD, "", "", "0"), cb));
    }

    /** Logs in at the backend, without storing the user. */
    static UserInfoResponse login(String email) {
        // The same register call with an empty name, made for an existing e-mail; the isStatusOk
        // check fails the test if the backend refuses it.
        UserInfoResponse user = await(cb -> users().register(new RegisterParameter(RuntimeEnvironment.getApplication(),
                "", email, PASSWORD, "", "", "0"), cb));
        assertTrue(user.isStatusOk());
        return user;
    }

    static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Looks at the activity first, then at the application, so that starts made through either
        // context are found; a start is consumed once read.
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void fill(Activity activity, int id, String text) {
        ((SnapEditText) activity.findViewById(id)).setText(text);
    }

    /** The message of the message dialog on screen, if any. */
    static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, in which case no message is returned.
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.tvMessageSnapDialog);
        return text == null ? null : text.getText().toString();
    }

    /** The billing stand-in's purchase flow ran (and ended without a purchase). */
    static boolean purchaseLaunched() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LoginActivity")) {
            // A purchase attempt is detected only by this log text under the LoginActivity tag.
            if (item.msg.contains("Error purchasing")) {
                return true;
            }
        }
        return false;
    }

    static void settle(Activity activity) {
        // Waits up to TestBackend's 20 s for any of the three outcomes a login or sign-up can end
        // in.
        TestBackend.waitFor(() -> activity.isFinishing() || message() != null || purchaseLaunched());
    }

    static LoginActivity login(Intent intent, String email, String password, boolean terms) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        fill(login, R.id.setEmailLoginActivity, email);
        fill(login, R.id.setPasswordLoginActivity, password);
        ((CheckBox) login.findViewById(R.id.cbTerms)).setChecked(terms);
        login.findViewById(R.id.stvSignInLoginActivity).performClick();
        return login;
    }

    static SignUpActivity signUp(String email, boolean withPhoto) {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        if (withPhoto) {
            signUp.findViewById(R.id.flUserPhoto).performClick();
            Intent pick = next(signUp);
            assertEquals("user_cover", pick.getAction());
            // The photo click must start an intent with the "user_cover" action; the result is
            // given back the way SelectMediaActivity returns a picked photo.
            shadowOf(signUp).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().putExtra(SelectMediaActivity.SELECTED_BOOK_COVER, photo()));
        }
        fill(signUp, R.id.setNameSignUpActivity, "Ann Smith");
        fill(signUp, R.id.setEmailSignUpActivity, email);
        fill(signUp, R.id.setPasswordSignUpActivity, PASSWORD);
        fill(signUp, R.id.setPasswordConfirmSignUpActivity, PASSWORD);
        ((CheckBox) signUp.findViewById(R.id.cbTerms)).setChecked(true);
        signUp.findViewById(R.id.stvJoinSignUpActivity).performClick();
        return signUp;
    }

    /** Login screen → sign up → back on the login screen with the new user. */
    static LoginActivity loginAfterSignUp(String email) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.stvSignUpLoginActivity).performClick();
        Intent toSignUp = next(login);
        SignUpActivity signUp = signUp(email, false);
        TestBackend.waitFor(signUp::isFinishing);
        // The sign-up's result code and data are fed to the login screen as the result of the
        // intent it started.
        shadowOf(login).receiveResult(toSignUp, shadowOf(signUp).getResultCode(), shadowOf(signUp).getResultIntent());
        settle(login);
        return login;
    }
}
