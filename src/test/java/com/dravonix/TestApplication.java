package com.dravonix;

import com.dravonix.activity.PlayerActivity;
import com.dravonix.activity.SnapActivity;
import com.dravonix.activity.SnapApplication;
import com.dravonix.fragment.MyBooksFragment;
import com.dravonix.service.DownloadFilesService;
import com.dravonix.util.S3_Util;
import com.squareup.picasso.Picasso;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The app's own application for the tests. Robolectric makes an application per test in one
 * process, so the static state that a new process would start without (Picasso's singleton, which
 * the app sets once per process, the app's flags, the S3 client, AWS's transfer database and
 * listeners) is reset before the app's onCreate. Named in robolectric.properties.
 */
public class TestApplication extends SnapApplication {
    @Override
    public void onCreate() {
        try {
            ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
            ReflectionHelpers.setStaticField(S3_Util.class, "sS3Client", null);
            ReflectionHelpers.setStaticField(Class.forName("com.amazonaws.mobileconnectors.s3.transferutility.TransferDBUtil"), "transferDBBase", null);
            ((Map<?, ?>) ReflectionHelpers.getStaticField(Class.forName("com.amazonaws.mobileconnectors.s3.transferutility.TransferStatusUpdater"), "listeners")).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ReflectionHelpers.setStaticField(DownloadFilesService.class, "currentDownloadingFile", "");
        ReflectionHelpers.setStaticField(DownloadFilesService.class, "getHighResolutionFile", false);
        DownloadFilesService.playingBookId = "-1";
        PlayerActivity.isListingMedias = false;
        PlayerActivity.isNotPlaying = true;
        PlayerActivity.DataHolder.setData(null);
        SnapActivity.isShowingLoading = false;
        MyBooksFragment.isMyBooksUpdating = false;
        MyBooksFragment.isMyBooksOutOfDate = false;
        super.onCreate();
    }
}
