/*
 * Robolectric tests of the profile screen and the settings screen, run against the backend with a
 * user stored by TestBackend.storeUser. The account helpers come from AccountJobsTest: email,
 * fill, next and users. The first test pairs the user with a story TV, then unpairs it from the
 * profile screen, and checks that the user is logged out and the backend shows the TV unpaired.
 * The second test saves a new name, password and photo, checks them at the backend, in the stored
 * cover and in the started upload service, and then logs out.
 */
package com.dravonix.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dravonix.R;
import com.dravonix.TestBackend;
import com.dravonix.model.User;
import com.dravonix.model.UserCover;
import com.dravonix.restclient.parameter.LoginInformationParameter;
import com.dravonix.restclient.parameter.RegisterParameter;
import com.dravonix.restclient.parameter.StoryTVStatusParameter;
import com.dravonix.restclient.response.StoryTVStatusResponse;
import com.dravonix.restclient.response.UserInfoResponse;
import com.dravonix.service.FileStatus;
import com.dravonix.service.UploadFilesService;
import com.dravonix.view.SnapEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.dravonix.activity.AccountJobsTest.PASSWORD;
import static com.dravonix.TestBackend.await;
import static com.dravonix.activity.AccountJobsTest.email;
import static com.dravonix.activity.AccountJobsTest.fill;
import static com.dravonix.activity.AccountJobsTest.next;
import static com.dravonix.activity.AccountJobsTest.users;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile and settings. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @Before
    public void setUp() {
        // Every test points the app at the backend before storing a user.
        TestBackend.pointApp();
    }

    @Test
    public void profileShowsTheUserAndUnpairsTheStoryTv() {
        // A fresh email for each run keeps the stored user separate from other tests.
        String email = email();
        TestBackend.storeUser(email, PASSWORD);
        User user = User.getInstance();
        String userId = String.valueOf(user.getUserId());
        // Pairing with "TV7" at the backend and storing the reply makes the profile show the
        // paired state.
        user.updateUser(await(cb -> users().associateUser(
                new LoginInformationParameter(user.getFacebookToken(), userId, user.getToken(), "TV7"), cb)));

        ProfileInitialScreenActivity profile = Robolectric.buildActivity(ProfileInitialScreenActivity.class).setup().get();
        TextView name = profile.findViewById(R.id.stvUserName);
        // The name field is filled asynchronously; this stored user's name is its email.
        TestBackend.waitFor(() -> email.equals(name.getText().toString()));
        // A paired user is offered the disassociate label.
        assertEquals(profile.getString(R.string.disassociate_story_tv),
                ((TextView) profile.findViewById(R.id.sync_tv_text_view)).getText().toString());
        profile.findViewById(R.id.ivSettings).performClick();
        assertEquals(ProfileActivity.class.getName(), next(profile).getComponent().getClassName());

        profile.findViewById(R.id.sync_tv_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btAffirmativeSnapDialog).performClick();
        // Confirming the unpair logs the user out; the wait covers the asynchronous reply.
        TestBackend.waitFor(() -> !User.hasLogin());
        assertEquals(StoryTVActivity.class.getName(), next(profile).getComponent().getClassName());
        StoryTVStatusResponse status = await(cb -> users().storyTVStatus(new StoryTVStatusParameter("TV7", userId), cb));
        // The backend reports status 0 for TV7 after the unpair.
        assertEquals(0, status.getStoryTvStatus());
    }

    @Test
    public void settingsSaveNamePasswordAndPhotoThenLogOut() {
        String email = email();
        TestBackend.storeUser(email, PASSWORD);
        ProfileActivity settings = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The email field is filled from the stored user.
        assertEquals(email, ((SnapEditText) settings.findViewById(R.id.setEmailProfileActivity)).getText());
        settings.findViewById(R.id.ivProfileActivity).performClick();
        Intent pick = next(settings);
        // Returns the picked photo to the screen as the result of the intent it started.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(SelectMediaActivity.SELECTED_BOOK_COVER, AccountJobsTest.photo()));
        fill(settings, R.id.setNameProfileActivity, "Bob Stone");
        fill(settings, R.id.setPasswordProfileActivity, "newpass1");
        fill(settings, R.id.setPasswordConfirmProfileActivity, "newpass1");
        // The bottom bar saves all three changes at once.
        settings.findViewById(R.id.horizontalBarBottomProfileActivity).performClick();
        TestBackend.waitFor(settings::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("Bob Stone", User.getInstance().getName());
        // Registering with the new password returns status ok and the new name, showing that the
        // backend holds both.
        UserInfoResponse again = await(cb -> users().register(new RegisterParameter(RuntimeEnvironment.getApplication(),
                "", email, "newpass1", "", "", "0"), cb));
        assertTrue(again.isStatusOk());
        assertEquals("Bob Stone", again.getName());
        UserCover cover = UserCover.findAll().get(0);
        // The new cover is stored as waiting for upload.
        assertEquals(FileStatus.NeedToUpload.ordinal(), cover.getFileStatus());
        // Its S3 key starts with Production/user/<userId>_.
        assertTrue(cover.getS3FileName().startsWith("Production/user/" + User.getInstance().getUserId() + "_"));
        // Saving starts the upload service.
        assertEquals(UploadFilesService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // A fresh settings screen is opened for logging out.
        settings = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        settings.findViewById(R.id.textViewLogout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btAffirmativeSnapDialog).performClick();
        // Confirming the logout clears the stored login at once.
        assertFalse(User.hasLogin());
        assertEquals(SplashActivity.class.getName(), next(settings).getComponent().getClassName());
    }
}
