package jp.wellavio.fotoclip.model.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class Util {
    /**
     * Stays 1 until initialize reads the display density.
     */
    private static float sPixelDensity = 1f;
    /**
     * Null until initialize runs. createJpegName synchronizes on it and throws
     * NullPointerException if called earlier.
     */
    private static ImageFileNamer sImageFileNamer;

    private Util() {
    }

    public static void initialize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        sPixelDensity = metrics.density;

        // The pattern includes milliseconds, so only identical dateTaken values collide.
        sImageFileNamer = new ImageFileNamer("yyyyMMdd_HHmmssSSS");
    }

    public static boolean equals(Object a, Object b) {
        // Null-safe: two nulls are equal.
        return (a == b) || (a != null && a.equals(b));
    }

    public static String createJpegName(long dateTaken) {
        // The lock guards the shared SimpleDateFormat and the counter fields between threads.
        synchronized (sImageFileNamer) {
            return sImageFileNamer.generateName(dateTaken);
        }
    }

    private static class ImageFileNamer {
        private SimpleDateFormat mFormat;

        // The date (in milliseconds) used to generate the last name.
        private long mLastDate;

        // Number of names generated for the same date.
        private int mSameSecondCount;

        @SuppressLint("SimpleDateFormat")
        public ImageFileNamer(String format) {
            mFormat = new SimpleDateFormat(format);
        }

        public String generateName(long dateTaken) {
            Date date = new Date(dateTaken);
            String result = mFormat.format(date);
            // If the last name was generated for the same date,
            // we append _1, _2, etc to the name.
            if (dateTaken == mLastDate) {
                mSameSecondCount++;
                result += "_" + mSameSecondCount;
            } else {
                mLastDate = dateTaken;
                mSameSecondCount = 0;
            }
            return result;
        }
    }

    /**
     * 削除
     *
     * @param file    ファイル
     */
    public static void delete(File file) {
        delete(file, null);
    }

    /**
     * 削除
     *
     * @param file    ファイル
     * @param context コンテキスト
     */
    public static void delete(File file, Context context) {
        // A missing file is a no-op, and a null file throws.
        if (!file.exists()) {
            return;
        }
        if (file.isFile()) {
            // The delete result is ignored. The MediaStore video row matching the absolute path is
            // removed either way.
            file.delete();
            if (context != null) {
                ContentResolver resolver = context.getContentResolver();
                Uri base = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                resolver.delete(base, "_data=?", new String[]{file.getAbsolutePath()});
            }
        } else if (file.isDirectory()) {
            // Children are deleted first, because a directory can only be removed once empty.
            // listFiles returns null on I/O error.
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    delete(f, context);
                }
            }
            file.delete();
        }
    }

    /**
     * Get download folder on SD Card
     * @return download folder
     */
    public static String getDownloadFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "/Fotoclip_DL/");
        if(!folder.exists()) {
            // mkdir creates only the last level, and the path is returned even if creation fails.
            folder.mkdir();
        }
        return folder.getPath();
    }

    /**
     * Get thumbnail name video from local video name
     * @param name Video Name
     * @return image thumbnail name video
     */
    public static String getVideoThumbnailFileName(String name) {
        // The original extension is kept. For example, "a.mp4" becomes "a.mp4.jpg".
        return name + ".jpg";
    }

    /**
     * Get the thumbnail file name for a photo name.
     *
     * @param name photo name
     * @return thumbnail file name
     */
    public static String getPhotoThumbnailFileName(String name) {
        // Default KEY
        String key = name;

        // Null or empty names are returned unchanged.
        if(name == null || name.length() <= 0) {
            return key;
        }

        // Get file type thumbnail
        final String ROOT_EXT = ".";
        int pos = name.lastIndexOf(ROOT_EXT);
        // Requiring pos > 0 keeps names that start with a dot as they are. For example, "a.png"
        // becomes "a.jpg".
        if(pos > 0) {
            key = name.substring(0, pos + 1) + "jpg";
        }

        try {
            final String SPLIT = "-Split-";
            // For split names, a part after "-Split-" that starts with "thumbnail_" is used
            // directly. Otherwise the key is built from the third and fourth path segments. For
            // example, "x/y/z/w-Split-p.jpg" gives "thumbnail_z-w-p.jpg".
            if(name.indexOf(SPLIT) != -1) {
                String[] names = name.split(SPLIT);
                if(names != null && names.length > 1) {
                    if(names[1].startsWith("thumbnail_")) {
                        key = names[1];
                    } else {
                        if((names[0]).indexOf("/") != -1) {
                            String[] value = (names[0]).split("/");
                            if(value != null && value.length > 1) {
                                key = "thumbnail_"
                                        + value[2] + "-"
                                        + value[3] + "-" + names[1];
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while parsing keeps the extension-swapped key.
            Timber.w(e);
        }


        return key;

    }

    /**
     * Extend method to compare DateTaken with now
     *
     * @param dateTaken android:DateTaken
     * @return true if more than 48 hours have passed since dateTaken, false otherwise
     */
    public static boolean isLonger2Day(long dateTaken) {
        long elapsedMillis = Calendar.getInstance().getTimeInMillis() - dateTaken;

        if(elapsedMillis > TimeUnit.HOURS.toMillis(48)) {
            return true;
        }
        return false;
    }
}
