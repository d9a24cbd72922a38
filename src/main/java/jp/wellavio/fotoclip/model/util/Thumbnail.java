package jp.wellavio.fotoclip.model.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;

import java.io.FileDescriptor;
import java.io.IOException;

import jp.wellavio.fotoclip.model.Constants;
import jp.wellavio.fotoclip.utils.ImageUtils;

import timber.log.Timber;

/**
 * Represents a thumbnail.
 */
public class Thumbnail {

    /**
     * Prefix for every log message written by this class.
     */
    private static final String TAG = "Thumbnail";

    /**
     * Compressed flag
     */
    public boolean isCompressed = false;

    /**
     * Thumbnail bitmap
     */
    private Bitmap mBitmap;

    /**
     * Constructs a new thumbnail.
     *
     * @param bitmap the bitmap
     */
    public Thumbnail(Bitmap bitmap) {
        // Assigned before the check so the null test covers the field itself. The factories catch
        // this exception and return null.
        mBitmap = bitmap;
        if (mBitmap == null) {
            throw new IllegalArgumentException("null bitmap");
        }
    }

    /**
     * Constructs a new thumbnail.
     *
     * @param bitmap   the bitmap
     * @param rotation the rotation of the bitmap for display
     */
    public Thumbnail(Bitmap bitmap, int rotation) {
        // The caller's bitmap may be recycled here, so only the returned field stays usable.
        mBitmap = rotateImage(bitmap, rotation);
        if (mBitmap == null) {
            throw new IllegalArgumentException("null bitmap");
        }
    }

    /**
     * Constructs a new thumbnail.
     *
     * @param bitmap             the bitmap
     * @param isCompressedBitmap the compressed flag
     */
    public Thumbnail(Bitmap bitmap, boolean isCompressedBitmap) {
        // Shares the null check, and skips rotation.
        this(bitmap);
        isCompressed = isCompressedBitmap;
    }

    /**
     * Gets the bitmap of this thumbnail.
     *
     * @return the bitmap
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Rotates the given image bitmap to the rotation given and recycles the
     * original.
     *
     * @param bitmap the bitmap to rotate
     * @return the rotated image bitmap
     */
    private static Bitmap rotateImage(Bitmap bitmap, int rotation) {
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            // Rotates around the centre so the result stays within the bitmap's own bounds.
            matrix.setRotate(rotation, bitmap.getWidth() * 0.5f, bitmap.getHeight() * 0.5f);
            try {
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
                // createBitmap can hand back the source itself. Recycling it then would leave the
                // returned bitmap unusable.
                if (rotated != bitmap) {
                    bitmap.recycle();
                }
                return rotated;
            } catch (Throwable t) {
                Timber.w(t, "%s Failed to rotate thumbnail", TAG);
            }
        }
        return bitmap;
    }

    /**
     * Creates a thumbnail.
     *
     * @param data        the image data
     * @param orientation the orientation
     * @param scale       the scale
     * @return created thumbnail
     */
    public static Thumbnail createThumbnail(byte[] data, int orientation, int scale) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The decoder samples in powers of two. For example, a scale of 4 gives one quarter of the
        // width and height. data must be non-null.
        opts.inSampleSize = scale;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        return createThumbnail(bitmap, orientation);
    }

    public static Thumbnail createUploadThumbnail(byte[] data, int rotation, int scale) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = scale;
        Bitmap original = BitmapFactory.decodeByteArray(data, 0, data.length, opts);

        // Create thumbnail with width=200
        if (original == null) {
            return null;
        }

        // Wide or tall images over 200 px get 200 px on the longer side, with the shorter side
        // truncated. For example, 4000x3000 gives a ratio of 1.333 and a size of 200x150, and
        // 3000x4000 gives 150x200. Squares and images of 200 px or less on the longer side become
        // 200x200.
        final int maxResolution = Constants.THUMBNAIL_SIZE;
        int targetWidth = 0;
        int targetHeight = 0;
        float ratio = (float) original.getWidth() / (float) original.getHeight();

        Timber.d("Thumbnail ratio : " + ratio);

        if (original.getWidth() > original.getHeight()) {
            if (original.getWidth() > maxResolution) {
                // set resolution
                targetWidth = maxResolution;
                // set virtual aspect
                targetHeight = (int) (maxResolution / ratio);
            } else {
                // set resolution
                targetWidth = maxResolution;
                // set virtual aspect
                targetHeight = maxResolution;
            }
        } else if (original.getWidth() < original.getHeight()) {
            if (original.getHeight() > maxResolution) {
                // set resolution
                targetHeight = maxResolution;
                // set virtual aspect
                targetWidth = (int) (maxResolution * ratio);
            } else {
                // set resolution
                targetWidth = maxResolution;
                // set virtual aspect
                targetHeight = maxResolution;
            }
        } else if (original.getWidth() == original.getHeight()) {
            if (original.getWidth() > maxResolution) {
                targetWidth = maxResolution;
                targetHeight = maxResolution;
            } else {
                targetWidth = maxResolution;
                targetHeight = maxResolution;
            }
        }

        Timber.d("Thumbnail Photo > w x h: " + original.getWidth() + " x " + original.getHeight());
        Timber.d("Thumbnail Photo > width x height [Scale] : " + targetWidth + " x " + targetHeight);

        Bitmap bitmap = Bitmap.createScaledBitmap(original, targetWidth, targetHeight, true);
        // Recycles only when scaling produced a new bitmap, so the returned one is never a
        // recycled source.
        if (!bitmap.equals(original)) {
            Timber.d("Thumbnail Photo > Call/bitmap.recycle()");
            original.recycle();
        }

        return createThumbnail(bitmap, rotation);
    }

    public static Thumbnail createCompessImage(byte[] data, int orientation) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Each dimension is halved. The result is always flagged as compressed.
        opts.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        if (bitmap == null) {
            return null;
        }
        return createCompress(bitmap, true);
    }


    /**
     * Create a bitmap from a byte[] file with compression
     *
     * @param data byte[] image data
     * @return final bitmap
     */
    public static Thumbnail createCompressedImage(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }

        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Uses the shorter side of the device resolution as the limit.
        Point point = ImageUtils.getDeviceResolution();
        int mainViewResolution;
        if (point.x < point.y) {
            mainViewResolution = point.x;
        } else {
            mainViewResolution = point.y;
        }

        // Scales only when both sides exceed the limit, bringing the shorter side down to it. For
        // example, a 4000x3000 image with a 1080 limit gives a scale of 0.36 and a size of
        // 1440x1080. Smaller images keep their size and are flagged as not compressed.
        if (bitmap != null && bitmap.getWidth() > mainViewResolution && bitmap.getHeight() > mainViewResolution) {
            int divisor = bitmap.getWidth() < bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight();
            float scale = (float) ((float) mainViewResolution / (float) divisor);
            int dstWidth = (int) (bitmap.getWidth() * scale);
            int dstHeight = (int) (bitmap.getHeight() * scale);

            bitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
            return createCompress(bitmap, true);
        }

        // A failed decode reaches here as null, and createCompress returns null for it.
        return createCompress(bitmap, false);
    }

    /**
     * Create a video thumbnail of the given {@code fileDescriptor}.
     *
     * @param fileDescriptor the file descriptor
     * @return created thumbnail
     */
    public static Bitmap createVideoThumbnail(FileDescriptor fileDescriptor, int width) {
        return createVideoThumbnail(null, fileDescriptor, width);
    }

    /**
     * Create a video thumbnail of the given {@code fileName}.
     *
     * @param fileName the file name
     * @return created thumbnail
     */
    public static Bitmap createVideoThumbnail(String fileName, int width) {
        return createVideoThumbnail(fileName, null, width);
    }

    /**
     * Create a video thumbnail of the given {@code fileName} or {@code fileDescriptor}.
     * Note: {@code fileName} and {@code fileDescriptor} can't be valid at the same time.
     *
     * @param fileName       the file name
     * @param fileDescriptor the file descriptor
     * @return created thumbnail
     */
    private static Bitmap createVideoThumbnail(String fileName,
                                               FileDescriptor fileDescriptor, int width) {
        Bitmap bitmap = null;
        // The finally block releases the retriever on every path, so native resources are freed
        // even when extraction fails.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (fileName != null) retriever.setDataSource(fileName);
            else retriever.setDataSource(fileDescriptor);

            // A negative time lets the retriever pick a representative frame.
            bitmap = retriever.getFrameAtTime(-1);
        } catch (IllegalArgumentException ex) {
            // Assume this is a corrupt video file.
        } catch (RuntimeException ex) {
            // Assume this is a corrupt video file.
            Timber.w(ex);
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | IOException ex) {
                // Ignore failures while cleaning up.
            }
        }
        // Null here means the source could not be read or decoded.
        if (bitmap == null) return null;

        // Scale down thumbnail with ratio.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Only frames wider than width are scaled, and the aspect ratio is kept. For example,
        // 1920x1080 with a width of 480 gives a scale of 0.25 and a size of 480x270.
        if (w > width) {
            float scale = (float) width / w;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(w * scale),
                    Math.round(scale * h), true);
        }
        return bitmap;
    }

    /**
     * Create a video thumbnail of the given {@code fileName}, scaled down to at most 512 pixels
     * on its longer side.
     *
     * @param fileName the file name
     * @return created thumbnail
     */
    public static Bitmap createVideoThumbnail(String fileName) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (fileName != null) retriever.setDataSource(fileName);
            else retriever.setDataSource((FileDescriptor) null);

            // A negative time lets the retriever pick a representative frame.
            bitmap = retriever.getFrameAtTime(-1);
        } catch (IllegalArgumentException ex) {
            // Assume this is a corrupt video file.
        } catch (RuntimeException ex) {
            // Assume this is a corrupt video file.
            Timber.w(ex);
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | IOException ex) {
                // Ignore failures while cleaning up.
            }
        }
        if (bitmap == null) return null;

        // Scale down thumbnail with ratio.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int targetWidth = w;
        int targetHeight = h;

        // The longer side is capped at 512, with the other side truncated. For example, 1920x1080
        // gives 512x288, and 1080x1920 gives 288x512. Smaller frames keep their size.
        final int maxResolution = Constants.THUMBNAIL_VIDEO_SIZE;
        float ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();

        Timber.d("Thumbnail ratio : " + ratio);

        if (bitmap.getWidth() > bitmap.getHeight()) {
            if (bitmap.getWidth() > maxResolution) {
                // set resolution
                targetWidth = maxResolution;
                // set virtual aspect
                targetHeight = (int) (maxResolution / ratio);
            }
        } else if (bitmap.getWidth() < bitmap.getHeight()) {
            if (bitmap.getHeight() > maxResolution) {
                // set resolution
                targetHeight = maxResolution;
                // set virtual aspect
                targetWidth = (int) (maxResolution * ratio);
            }
        } else if (bitmap.getWidth() == bitmap.getHeight()) {
            if (bitmap.getWidth() > maxResolution) {
                targetWidth = maxResolution;
                targetHeight = maxResolution;
            } else {
                targetWidth = w;
                targetHeight = h;
            }
        }

        Timber.d("Thumbnail Video > w x h: " + bitmap.getWidth() + " x " + bitmap.getHeight());
        Timber.d("Thumbnail Video > width x height [Scale] : " + targetWidth + " x " + targetHeight);

        bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);

        return bitmap;
    }

    /**
     * Creates a thumbnail.
     *
     * @param bitmap the bitmap
     * @param orientation the orientation in degrees
     * @return create thumbnail
     */
    private static Thumbnail createThumbnail(Bitmap bitmap, int orientation) {
        // Returns null instead of throwing, so callers only need a null check.
        if (bitmap == null) {
            Timber.e("%s Failed to create thumbnail from null bitmap", TAG);
            return null;
        }

        try {
            return new Thumbnail(bitmap, orientation);
        } catch (IllegalArgumentException e) {
            Timber.e(e, "%s Failed to construct thumbnail", TAG);
            return null;
        }
    }

    /**
     * Creates a compressed bitmap.
     *
     * @param bitmap       original bitmap
     * @param isCompressed compressed flag
     * @return final compressed bitmap
     */
    private static Thumbnail createCompress(Bitmap bitmap, boolean isCompressed) {
        // Same contract as createThumbnail, but it sets the compressed flag instead of rotating.
        if (bitmap == null) {
            Timber.e("%s Failed to create thumbnail from null bitmap", TAG);
            return null;
        }

        try {
            return new Thumbnail(bitmap, isCompressed);
        } catch (IllegalArgumentException e) {
            Timber.e(e, "%s Failed to construct thumbnail", TAG);
            return null;
        }
    }

}
