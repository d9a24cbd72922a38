package jp.wellavio.fotoclip.utils.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import jp.wellavio.fotoclip.model.PhotoUploadApplication;
import jp.wellavio.fotoclip.model.util.Thumbnail;
import jp.wellavio.fotoclip.utils.MediaUtils;

import timber.log.Timber;

/**
 * ImageWorker that decodes the file the worker has downloaded from the NAS into
 * <externalCacheDir>/Download, subsampled to the requested size and, for the grid, cropped to a
 * square.
 */
public class ImageLoader extends ImageWorker {
    protected int mImageWidth;
    protected int mImageHeight;
    private boolean mCenterCrop = false;

    public ImageLoader(Context context, int imageSize) {
        super(context);
        setImageSize(imageSize);
    }

    public void setImageSize(int size) {
        mImageWidth = size;
        mImageHeight = size;
    }

    public void setCenterCrop(boolean centerCrop) {
        mCenterCrop = centerCrop;
    }

    /**
     * isNas true: the cache key before any NAS access; nothing local holds it, so null sends the
     * worker to the NAS. isNas false: the name of the file just downloaded into Download.
     */
    @Override
    protected Bitmap processBitmap(Object data, boolean isNas) {
        if (isNas) {
            return null;
        }
        Context context = PhotoUploadApplication.getInstance().getApplicationContext();
        File file = new File(context.getExternalCacheDir().getPath() + "/Download", String.valueOf(data));
        if (!file.exists()) {
            return null;
        }
        Bitmap bitmap;
        if (MediaUtils.isVideo(file.getName())) {
            bitmap = Thumbnail.createVideoThumbnail(file.getPath());
        } else {
            bitmap = decodeSampledBitmapFromFile(file.getPath(), mImageWidth, mImageHeight);
        }
        if (bitmap != null && mCenterCrop) {
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        }
        Timber.d("ImageLoader processBitmap " + file.getName() + " : " + (bitmap != null));
        return bitmap;
    }

    private static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }

    /**
     * The largest power of two that keeps both sides at least the requested size.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
