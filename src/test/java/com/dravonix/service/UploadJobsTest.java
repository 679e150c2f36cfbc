/*
 * Robolectric tests that upload a created book's photo, song and cover, plus a user cover photo,
 * to S3 and post them to the backend, then check the low-memory hold and the delayed retry after a
 * failed post. The app only queues service starts; runStartedServices drains the shadow
 * application's queue and runs each service, reusing one TransferService controller across starts.
 * runServicesUntil repeats that inside TestBackend.waitFor until a condition holds, while s3 and
 * synced read results back from the bucket and the local records. setUp points the app at the
 * backend, stores a fresh user, registers the songs provider and writes song1.mp3 into the cache
 * before each test.
 */
package com.dravonix.service;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.dravonix.TestBackend;
import com.dravonix.activity.BookEditingJobsTest;
import com.dravonix.activity.SnapActivity;
import com.dravonix.model.Audio;
import com.dravonix.model.BookCover;
import com.dravonix.model.Media;
import com.dravonix.model.User;
import com.dravonix.model.UserCover;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.parameter.GetProfileParameter;
import com.dravonix.restclient.parameter.UploadProgressParameter;
import com.dravonix.restclient.response.UploadProgressResponse;
import com.dravonix.restclient.response.UserInfoResponse;
import com.dravonix.storage.Settings;
import com.dravonix.util.Constants;
import com.dravonix.util.S3_Util;
import com.dravonix.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

import static com.dravonix.TestBackend.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Upload to S3 and register with the backend, and the upload queue's failure path. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {
    /**
     * Null until the first TransferService intent; reused so transfer state survives between
     * starts. JUnit builds a new test instance per test, so this and startId start fresh each
     * time.
     */
    private ServiceController<TransferService> transfers;
    private int startId;

    @Before
    public void setUp() throws Exception {
        TestBackend.pointApp();
        TestBackend.storeUser("upload" + UUID.randomUUID() + "@example.com", "secret1");
        Robolectric.setupContentProvider(BookEditingJobsTest.Songs.class, "media");
        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "song1.mp3").toPath(), "ID3 song".getBytes());
    }

    /** Runs the services the app has started, as the system would; the S3 TransferService is one instance. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Loops until the started-service queue is empty; services started while this loop runs
        // are appended and handled in the same pass.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == TransferService.class) {
                transfers = transfers == null ? Robolectric.buildService(TransferService.class, intent).create() : transfers.withIntent(intent);
                transfers.startCommand(0, ++startId);
            } else if (type == UploadFilesService.class || type == PostCompletedMediasService.class || type == ConvertFilesService.class) {
                // These three services get a new instance with start id 1 each time; any other
                // started service is taken off the queue and not run.
                Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 1);
            }
        }
    }

    private void runServicesUntil(java.util.concurrent.Callable<Boolean> done) {
        TestBackend.waitFor(() -> {
            runStartedServices();
            return done.call();
        });
    }

    /**
     * Reads the whole object stored under key in the app's bucket, closing the stream afterwards.
     */
    static byte[] s3(String key) throws Exception {
        try (InputStream in = S3_Util.getS3Client(RuntimeEnvironment.getApplication()).getObject(Constants.S3_BUCKET, key).getObjectContent()) {
            return in.readAllBytes();
        }
    }

    static boolean synced(long bookId) {
        java.util.List<Media> medias = Media.getMediasFromBook(bookId);
        // True only when the book has media and its first media, its cover and its first audio all
        // reached Syncronized; a book with no media gives false.
        return !medias.isEmpty() && medias.get(0).getFileStatus() == FileStatus.Syncronized.ordinal()
                && BookCover.getBookCover("" + bookId).getFileStatus() == FileStatus.Syncronized.ordinal()
                && Audio.getAudiosFromBook("" + bookId).get(0).getFileStatus() == FileStatus.Syncronized.ordinal();
    }

    // Upload: a created book's photo, song and cover, and a new profile photo, go to S3 and are posted.
    @Test
    public void uploadQueuedFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long bookId = Long.parseLong(BookEditingJobsTest.createdBook("beach.png"));
        Media photo = BookEditingJobsTest.photo("face.png");
        // The cover points at the test photo's path and uses the key built for this user and file
        // name.
        UserCover userCover = new UserCover(photo.getAndroidPath(), "cover-face.png", "cover-face.png", 0, "0", "", "",
                Util.getUserCoverKey(User.getInstance().getUserIdString(), "face.png"), false, "", "", "");
        // NeedToUpload queues the user cover with the book's files for the upload service.
        userCover.setFileStatus(FileStatus.NeedToUpload.ordinal());
        UserCover.saveUserCover(userCover);

        SnapActivity.startUploadService(context);
        // Finished means the user cover rows are gone and every book file is synced.
        runServicesUntil(() -> UserCover.findAll().isEmpty() && synced(bookId));

        Media media = Media.getMediasFromBook(bookId).get(0);
        byte[] beach = Files.readAllBytes(new File("src/test/photos/Holidays/beach.png").toPath());
        assertArrayEquals(beach, s3(media.getS3FileName()));
        Audio audio = Audio.getAudiosFromBook("" + bookId).get(0);
        // The song is stored under Production/<bookId>/audio/ with the bytes written in setUp.
        assertArrayEquals("ID3 song".getBytes(), s3("Production/" + bookId + "/audio/" + audio.getFileName()));
        assertArrayEquals(beach, s3(BookEditingJobsTest.detail(bookId).getPhoto()));
        assertArrayEquals(beach, s3(userCover.getS3FileName()));
        UploadProgressResponse progress = await(cb -> HttpClientController.getInstance().provideBookService()
                .uploadProgress(new UploadProgressParameter("" + bookId), cb));
        assertTrue(progress.isCoverUploaded() && progress.isAllMediasUploaded());
        User u = User.getInstance();
        UserInfoResponse profile = await(cb -> HttpClientController.getInstance().provideUserService()
                .getProfile(new GetProfileParameter(context, u.getFacebookToken(), u.getToken(), u.getUserIdString(), u.getImei()), cb));
        // The photo is passed as the failure message, so a mismatch shows the URL received.
        assertTrue(profile.getPhoto(), profile.getPhoto().endsWith(userCover.getS3FileName()));
    }

    // Rule: under low memory nothing is put and the files stay queued; the retry 5 s later uploads them.
    @Test
    public void lowMemoryKeepsFilesQueuedUntilTheRetry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long bookId = Long.parseLong(BookEditingJobsTest.createdBook("beach.png"));
        ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
        low.lowMemory = true;
        // With lowMemory set, the upload service is expected to put nothing to S3.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(low);
        SnapActivity.startUploadService(context);
        // Twenty passes 100 ms apart give the services about two seconds; a fixed loop is used
        // because the test checks that nothing happens.
        for (int pass = 0; pass < 20; pass++) {
            runStartedServices();
            Thread.sleep(100);
        }
        assertEquals(FileStatus.NeedToUpload.ordinal(), BookCover.getBookCover("" + bookId).getFileStatus());
        assertEquals(FileStatus.NeedToUpload.ordinal(), Media.getMediasFromBook(bookId).get(0).getFileStatus());
        assertTrue(S3_Util.getS3Client(context).listObjects(Constants.S3_BUCKET, "Production/" + bookId + "/").getObjectSummaries().isEmpty());

        // A fresh MemoryInfo has lowMemory false; moving the main looper on 5 s fires the delayed
        // retry, which then uploads.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(new ActivityManager.MemoryInfo());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        runServicesUntil(() -> synced(bookId));
    }

    // Rule: a post that fails is sent again 5 s later, not at once in a loop.
    @Test
    public void failedPostIsSentAgainFiveSecondsLater() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UserCover userCover = new UserCover("/sdcard/late.png", "cover-late.png", "cover-late.png", 0, "0", "", "",
                Util.getUserCoverKey(User.getInstance().getUserIdString(), "late.png"), false, "", "", "");
        // NeedToPost skips the upload and sends the cover straight to the posting step.
        userCover.setFileStatus(FileStatus.NeedToPost.ordinal());
        UserCover.saveUserCover(userCover);
        Settings.setServerUrl(context, TestBackend.url() + "/down"); // every request fails with 404
        // The posting service names the file in progress as file name plus UserCover.
        String key = userCover.getFileName() + "UserCover";
        SnapActivity.startPostCompleteMediaService(context);
        runServicesUntil(() -> key.equals(PostCompletedMediasService.currentPostingFileName));
        TestBackend.waitFor(() -> PostCompletedMediasService.currentPostingFileName.isEmpty());
        // After the failed post clears the key, waiting and running pending main-looper tasks must
        // not restart posting, so no immediate retry happens.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", PostCompletedMediasService.currentPostingFileName);
        // Moving the clock 5 s runs the delayed retry, which sets the key again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(key, PostCompletedMediasService.currentPostingFileName);
        TestBackend.waitFor(() -> PostCompletedMediasService.currentPostingFileName.isEmpty()); // the key is shared with later tests
    }
}
