// Stand-in for the app's video compressor (it drives the device's video encoder, which can't run here): the
// "converted" video is the source copied unchanged into the output folder, under the same file name.
package com.dravonix.videoConversion.videocompressor.video;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class MediaController {

    private static final MediaController INSTANCE = new MediaController();

    public static MediaController getInstance() {
        return INSTANCE;
    }

    // Returns the output file's path, or "" when it can't be written (the caller then uses the original).
    public String convertVideo(String sourcePath, String destinationDir) {
        File source = new File(sourcePath);
        File output = new File(destinationDir, source.getName());
        try {
            output.getParentFile().mkdirs();
            Files.copy(source.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return output.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
