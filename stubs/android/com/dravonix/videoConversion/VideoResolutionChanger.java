// Stand-in for the app's video re-encoder (the device's video encoder can't run here): writes the video
// unchanged to <external storage>/Production/<bookId>/media/ and returns the new path.
package com.dravonix.videoConversion;

import android.content.Context;
import android.os.Environment;

import com.dravonix.videoConversion.videocompressor.video.MediaController;

import java.io.File;

public class VideoResolutionChanger {

    public String changeResolution(File in, int bookId, Context context) {
        return MediaController.getInstance().convertVideo(in.getAbsolutePath(),
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/Production/" + bookId + "/media/");
    }
}
