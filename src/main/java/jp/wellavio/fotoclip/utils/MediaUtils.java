/*
 * Classifies a file name or path by its ending, using the photo and video extensions from
 * Constants. The share variants run the same two tests.
 */
package jp.wellavio.fotoclip.utils;

import java.util.Locale;

import jp.wellavio.fotoclip.model.Constants;

/**
 * Tells photos from videos by the file extension, ignoring case.
 */
public class MediaUtils {

    public static boolean isPhoto(String nameOrPath) {
        return endsWith(nameOrPath, Constants.EXTENSION_JPG, Constants.EXTENSION_JPEG, Constants.EXTENSION_PNG);
    }

    public static boolean isVideo(String nameOrPath) {
        return endsWith(nameOrPath, Constants.EXTENSION_MP4, Constants.EXTENSION_3GP);
    }

    public static boolean isSharePhoto(String name) {
        return isPhoto(name);
    }

    public static boolean isShareVideo(String name) {
        return isVideo(name);
    }

    private static boolean endsWith(String nameOrPath, String... extensions) {
        if (nameOrPath == null) {
            return false;
        }
        String lower = nameOrPath.toLowerCase(Locale.US);
        for (String extension : extensions) {
            // The dot must come before the extension. A null name counts as neither a photo nor a
            // video.
            if (lower.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }
}
