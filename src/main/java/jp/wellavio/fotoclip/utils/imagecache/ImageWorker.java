package jp.wellavio.fotoclip.utils.imagecache;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zennolor.samba.FileInfo;
import com.zennolor.samba.ReadWriteFileCallBack;
import com.zennolor.samba.SmbCifs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.model.PhotoUploadApplication;
import jp.wellavio.fotoclip.model.util.Exif;
import jp.wellavio.fotoclip.model.util.Thumbnail;
import jp.wellavio.fotoclip.model.util.Util;
import jp.wellavio.fotoclip.utils.ImageUtils;
import jp.wellavio.fotoclip.utils.MediaUtils;
import jp.wellavio.fotoclip.utils.Utils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

import timber.log.Timber;

/**
 * This class wraps up completing some arbitrary long running work when loading
 * a bitmap to an ImageView. It handles things like using a memory and disk
 * cache, running the work in a background thread and setting a placeholder
 * image.
 */
public abstract class ImageWorker {

    private static final String TAG = "ImageWorker";
    /**
     * Fade-in duration in milliseconds.
     */
    private static final int FADE_IN_TIME = 200;

    private ImageCache mImageCache;
    private ImageCache.ImageCacheParams mImageCacheParams;
    private Bitmap mLoadingBitmap;
    private boolean mFadeInBitmap = true;
    private boolean mExitTasksEarly = false;
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();

    protected Resources mResources;

    /**
     * Message codes handled by CacheAsyncTask.
     */
    private static final int MESSAGE_CLEAR = 0;
    private static final int MESSAGE_INIT_DISK_CACHE = 1;
    private static final int MESSAGE_FLUSH = 2;
    private static final int MESSAGE_CLOSE = 3;

    @NonNull
    private Context mContext;

    protected ImageWorker(@NonNull Context context) {
        mContext = context;
        mResources = context.getResources();
    }

    /**
     * Load an image specified by the data parameter into an ImageView (override
     * {@link ImageWorker#processBitmap(Object, boolean)} to define the
     * processing logic). A memory and disk cache will be used if an
     * {@link ImageCache} has been set using
     * {@link ImageWorker#addImageCache(FragmentManager, ImageCache.ImageCacheParams)}. If the
     * image is found in the memory cache, it is set immediately, otherwise an
     * {@link AsyncTask} will be created to asynchronously load the bitmap.
     *
     * @param data      The URL of the image to download.
     * @param imageView The ImageView to bind the downloaded image to.
     */
    public void loadImage(Object data, ImageView imageView, boolean isOriginal) {
        loadImage(data, imageView, null, isOriginal);
    }

    /**
     * Load an image specified by the data parameter into an ImageView (override
     * {@link ImageWorker#processBitmap(Object, boolean)} to define the
     * processing logic). A memory and disk cache will be used if an
     * {@link ImageCache} has been set using
     * {@link ImageWorker#addImageCache(FragmentManager, ImageCache.ImageCacheParams)}. If the
     * image is found in the memory cache, it is set immediately, otherwise an
     * {@link AsyncTask} will be created to asynchronously load the bitmap.
     *
     * @param data        The URL of the image to download.
     * @param imageView   The ImageView to bind the downloaded image to.
     * @param progressBar The progress bar to show progress when loading image
     */
    public void loadImage(Object data, ImageView imageView, ProgressBar progressBar, boolean isOriginal) {
        // Null data is ignored, and the view keeps whatever it already shows.
        if (data == null) {
            return;
        }

        BitmapDrawable value = null;

        String strData = String.valueOf(data);

        // Keys starting with "image" never use the memory cache. They always get a background
        // task, which also skips the disk cache and processBitmap and goes straight to the remote
        // share.
        if (mImageCache != null && !strData.startsWith("image")) {
            value = mImageCache.getBitmapFromMemCache(String.valueOf(data));
        }

        if (value != null) {
            // Bitmap found in memory cache
            if (progressBar != null) {
                // On a memory hit the bar is shown and hidden within the same call.
                progressBar.setVisibility(View.VISIBLE);
            }

            Timber.d("PRDCV Bitmap found in memory cache");
            imageView.setImageDrawable(value);

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        } else if (cancelPotentialWork(data, imageView)) {

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            Timber.d("PRDCV Bitmap [NOT FOUND] in memory cache");

            final BitmapWorkerTask task = new BitmapWorkerTask(data, imageView, progressBar, isOriginal);
            // The view holds the task through this drawable. getAttachedImageView uses it to tell
            // whether a task is still the latest one for the view.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, mLoadingBitmap, task);
            imageView.setImageDrawable(asyncDrawable);

            task.execute();
        }
    }

    /**
     * Set placeholder bitmap that shows when the the background thread is
     * running.
     *
     * @param bitmap
     */
    public void setLoadingImage(Bitmap bitmap) {
        mLoadingBitmap = bitmap;
    }

    /**
     * Set placeholder bitmap that shows when the the background thread is
     * running.
     *
     */
    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
    }

    /**
     * Adds an {@link ImageCache} to this {@link ImageWorker} to handle disk and
     * memory bitmap caching.
     *
     * @param fragmentManager
     * @param cacheParams     The cache parameters to use for the image cache.
     */
    public void addImageCache(FragmentManager fragmentManager,
                              ImageCache.ImageCacheParams cacheParams) {
        mImageCacheParams = cacheParams;

        mImageCache = ImageCache.getInstance(fragmentManager, mImageCacheParams);

        // The clear-cache flag is consumed once: it is reset so the next addImageCache call keeps
        // the cache.
        if (PhotoUploadApplication.getInstance().isClearCache()) {
            mImageCache.clearCache();
            PhotoUploadApplication.getInstance().setClearCache(false);
        }

        // Disk cache setup does file I/O, so it runs in the background after any clear above.
        new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);
    }

    /**
     * If set to true, the image will fade-in once it has been loaded by the
     * background thread.
     *
     * @param fadeIn
     */
    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Unpausing here lets waiting tasks wake and see the exit flag instead of blocking.
        setPauseWork(false);
    }

    /**
     * Subclasses should override this to define any processing work that must
     * happen to produce the final bitmap. This will be executed in a background
     * thread and be long running. For example, you could resize a large bitmap
     * here, or pull down an image from the network.
     *
     * @param data The data to identify which image to process, as provided by
     *             {@link ImageWorker#loadImage(Object, ImageView, boolean)}
     * @return The processed bitmap
     */
    protected abstract Bitmap processBitmap(Object data, boolean isNas);

    protected ImageCache getImageCache() {
        return mImageCache;
    }

    /**
     * Cancels any pending work attached to the provided ImageView.
     *
     * @param imageView
     */
    public static void cancelWork(ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            bitmapWorkerTask.cancel(true);
        }
    }

    /**
     * Calls cancelFile on a new SmbCifs before cancelling, even when no task is attached to the
     * view.
     */
    public static void cancel(ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        SmbCifs cifs = new SmbCifs();
        cifs.cancelFile();
        if (bitmapWorkerTask != null) {
            bitmapWorkerTask.cancel(true);
        }
    }

    /**
     * Returns true if the current download has been canceled or if there was no
     * download in progress on this image view. Returns false if the download in
     * progress deals with the same url. The download is not stopped in that
     * case.
     */
    public static boolean cancelPotentialWork(Object data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.mData;
            // A task for different data, or with no data, is cancelled so it cannot overwrite this
            // view.
            if (bitmapData == null || !bitmapData.equals(data)) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress.
                if (bitmapWorkerTask.getStatus() == AsyncTask.Status.RUNNING)
                    return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * @param imageView Any imageView
     * @return Retrieve the currently active work task (if any) associated with
     * this imageView. null if there is no such task.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * The actual AsyncTask that will asynchronously process the image.
     */
    private class BitmapWorkerTask extends AsyncTask<Void, Void, BitmapDrawable> implements ReadWriteFileCallBack {
        private Object mData;
        private final WeakReference<ImageView> imageViewReference;
        private ProgressBar mProgressBar;
        private ArrayList<FileInfo> lists;
        private ArrayList<FileInfo> thumbLists;
        private String targetFileName;
        /**
         * Stays 0 until the first chunk arrives. The watchdogs compare against it to decide
         * whether the transfer has stalled.
         */
        private int mBegin = 0;
        /**
         * Handler() binds to the looper of the constructing thread. Tasks are created in
         * loadImage, so the watchdog runnables run on that thread.
         */
        private Handler mHandler = new Handler();
        private boolean mIsOriginal = false;

        public BitmapWorkerTask(Object data, ImageView imageView, ProgressBar progressBar, boolean isOriginal) {
            mData = data;
            imageViewReference = new WeakReference<ImageView>(imageView);
            mProgressBar = progressBar;

            // The bar is shown when the task is created, before it runs.
            if (mProgressBar != null && mProgressBar.getVisibility() != View.VISIBLE) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            mIsOriginal = isOriginal;
        }

        /**
         * Background processing.
         */
        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            final String dataString = String.valueOf(mData);
            Bitmap bitmap = null;
            BitmapDrawable drawable = null;

            // Blocks while work is paused. The loop rechecks after each wake, which comes from
            // setPauseWork(false) or onCancelled. An interrupt is logged and the loop checks
            // again.
            synchronized (mPauseWorkLock) {
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        Timber.w(e);
                    }
                }
            }

            if (mImageCache != null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
                if (!dataString.startsWith("image")) {
                    bitmap = mImageCache.getBitmapFromDiskCache(dataString);

                    // For keys containing "-Split-", a disk-cache hit is kept only when the last
                    // segment contains "thumbnail_". For example, "album-Split-a.jpg" ends in
                    // "a.jpg", so the hit is dropped and the file is fetched again. Keys without
                    // "-Split-" keep whatever the disk cache returned.
                    String[] strTemp = dataString.split("-Split-");
                    if (strTemp != null && strTemp.length > 1) {
                        String strFolder = strTemp[strTemp.length - 1];

                        if (strFolder.indexOf("thumbnail_") == -1) {
                            bitmap = null;
                        }
                    }
                } else {
                    //NAS側へリクエストを投げる
                    bitmap = null;
                }
            }

            if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
                if (!dataString.startsWith("image")) {
                    Timber.d("pana Image Worker - processBitmap");
                    bitmap = processBitmap(mData, true);
                }
            }

            //データがない場合はNAS側にリクエストを投げる
            if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
                //メモリにないのでNASにリクエストを投げる
                FileInfo nasFile = null;

                SmbCifs cifs = new SmbCifs();
                Timber.d("download Image Worker - NAS Download");

                Context context = PhotoUploadApplication.getInstance().getApplicationContext();
                NasSettings setting = NasSettings.load(context);
                cifs.logon(setting.getIp(), setting.getUsername(), setting.getPassword());
                cifs.connectShare(setting.getShare());


                /****************************************** THUMBNAIL ************************************************/
                if (mIsOriginal == false) {
                    Timber.d("PRDCV-ImageWorker Load thumbnail in folder [NASCamera_Thumbnail]");
                    thumbLists = cifs.obtainItemList(setting.getPath() + "/.Fotoclip_Thumbnail");
                    if (thumbLists != null) {
                        for (FileInfo item : thumbLists) {
                            String strThumbFileName = Util.getPhotoThumbnailFileName(dataString);
                            if (item.fileName.equals(strThumbFileName)) {
                                Timber.e("PRDCV-ImageWorker >> Here : thumbnail folder [" + item.fileName + "]");
                                nasFile = item;
                                break;
                            }
                        }
                    }
                }


                /***************************************** NAME MATCH ********************************************/
                // Compare with file name
                String fileName = Utils.getOriginalFileName(dataString);
                if (nasFile == null) {
                    // The folder listing is kept on the task, so a task lists the folder at most
                    // once.
                    if (lists == null) {
                        // Strip "imagethumbnail_" before "thumbnail_". Doing it the other way
                        // round would leave a stray "image" prefix in the path.
                        String strPathUnderBase = dataString.replace("imagethumbnail_", "").replace("thumbnail_", "");
                        strPathUnderBase = Utils.getPathUnderBase(strPathUnderBase, setting.getPath());
                        lists = cifs.obtainItemList(strPathUnderBase);
                    }

                    if (lists != null && lists.size() > 0) {
                        for (FileInfo item : lists) {
                            // Names are matched ignoring case.
                            if (item.fileName.toUpperCase().equals(fileName.toUpperCase())) {
                                nasFile = item;
                                break;
                            }
                        }
                    }
                }

                /***************************************** SHARE MATCH ********************************************/
                // Compare with shared link
                if (nasFile == null && (lists == null || lists != null && lists.size() == 0)) {
                    lists = null;
                    if (dataString.indexOf("-Split-") != -1) {
                        String[] strTmp = dataString.split("-Split-");
                        if (strTmp != null && strTmp.length > 1) {
                            lists = cifs.obtainItemList(strTmp[0]);
                            if (lists != null && lists.size() > 0) {
                                for (FileInfo item : lists) {
                                    if (item.fileName.toUpperCase().equals(strTmp[1].toUpperCase())) {
                                        nasFile = item;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                }

                if (nasFile != null) {
                    if (nasFile.fileName.startsWith("thumbnail_")) {
                        targetFileName = nasFile.fileName.substring("thumbnail_".length());
                    } else {
                        targetFileName = nasFile.fileName;
                    }
                    File tmpFile = null;

                    File folder = new File(context.getExternalCacheDir().getPath() + "/Download");
                    if (!folder.exists()) {
                        folder.mkdir();
                    }

                    tmpFile = new File(folder.getPath() + "/", targetFileName);
                    if (!tmpFile.exists()) {
                        // callBack appends every chunk to this tmpDownload file, so any leftover
                        // copy must be deleted first. Otherwise new bytes land after old ones and
                        // the length check that marks completion never matches.
                        tmpFile = new File(new File(context.getExternalCacheDir().getPath(), "/tmpDownload/"), targetFileName);
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }

                        // Watchdog. If no chunk has arrived 30 seconds after the read starts
                        // (mBegin still 0), the task is cancelled and a connection failure is
                        // broadcast.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mBegin == 0) {
                                    BitmapWorkerTask.this.cancel(true);
                                    Intent intent = new Intent("LOADING_FAILED");
                                    intent.putExtra("LOADING_FAILED_MESSAGE", R.string.state_nas_connect_failed);
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                }
                            }
                        }, 30000);

                        cifs.readFile(nasFile.path, nasFile.fileName, (int) nasFile.fileSize, this);
                    } else {
                        // Any earlier copy in Download is removed, because FileUtils.moveFile
                        // fails when the destination already exists.
                        boolean isSuccess = tmpFile.delete();
                        if (isSuccess) {
                            Timber.d("DEBUG 削除");
                        }
                        tmpFile = new File(new File(context.getExternalCacheDir().getPath(), "/tmpDownload/"), targetFileName);
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mBegin == 0) {
                                    BitmapWorkerTask.this.cancel(true);
                                    Intent intent = new Intent("LOADING_FAILED");
                                    intent.putExtra("LOADING_FAILED_MESSAGE", R.string.state_nas_connect_failed);
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                }
                            }
                        }, 30000);
                        cifs.readFile(nasFile.path, nasFile.fileName, (int) nasFile.fileSize, this);
                    }
                    // Decodes using the downloaded target file name, not mData, with the second
                    // argument false.
                    bitmap = processBitmap(targetFileName, false);
                } else if (mIsOriginal) {
                    Intent intent = new Intent("LOADING_FAILED");
                    intent.putExtra("LOADING_FAILED_MESSAGE", R.string.viewer_list_share_downloadFailed);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
                cifs.logoff();

                // A failed original ends the task here. The message is a connection failure when
                // no remote file matched, and an extension error when one matched but gave no
                // bitmap. cancel(true) means onCancelled runs instead of onPostExecute, so the
                // temp-file cleanup there is skipped.
                if (mIsOriginal && bitmap == null) {
                    int messageId = nasFile == null ? R.string.state_nas_connect_failed : R.string.viewer_list_error_extension;
                    Intent intent = new Intent("LOADING_FAILED");
                    intent.putExtra("LOADING_FAILED_MESSAGE", messageId);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    cancel(true);
                    return null;
                }
            }

            if (bitmap != null) {
                // Downscale bitmaps larger than the maximum texture size
                int maxTextureSize = ImageUtils.getMaximumTextureSize();
                // Bitmaps wider or taller than the maximum texture size are scaled down before
                // they are drawn.
                if (bitmap.getWidth() > maxTextureSize || bitmap.getHeight() > maxTextureSize) {
                    bitmap = ImageUtils.resizeBitmap(bitmap, maxTextureSize);
                }

                // Honeycomb and later use a plain BitmapDrawable; earlier releases use
                // RecyclingBitmapDrawable.
                drawable = Utils.hasHoneycomb() ? new BitmapDrawable(mResources, bitmap)
                        : new RecyclingBitmapDrawable(mResources, bitmap);
                if (mImageCache != null) {
                    // Stored under the full key, including "image" keys, even though loadImage
                    // never reads those from memory.
                    mImageCache.addBitmapToCache(dataString, drawable);
                }
            }
            return drawable;
        }

        /**
         * Once the image is processed, associates it to the imageView
         */
        @Override
        protected void onPostExecute(BitmapDrawable value) {
            // if cancel was called on this task or the "exit early" flag is set
            // then we're done

            if (isCancelled() || mExitTasksEarly) {
                // A cancelled task or an early exit discards the result, so a stale bitmap is
                // never shown.
                value = null;
            }

            final ImageView imageView = getAttachedImageView();
            if (value != null && imageView != null) {
                setImageDrawable(imageView, value);

                if (mProgressBar != null) {
                    if (mProgressBar.getVisibility() == View.VISIBLE) {
                        Timber.e("PRDCV PROGRESS BAR > GONE");
                        mProgressBar.setVisibility(View.GONE);
                    } else {
                        Timber.i("PRDCV PROGRESS BAR > is gone");
                    }
                }
            } else if (value == null && imageView != null) {
                Timber.e("PRDCV value == null [ERROR]");
                if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
                    mProgressBar.setVisibility(View.GONE);
                }

                String dataString = String.valueOf(mData);

                if (dataString != null) {
                    // Drops the last four characters (the length of ".jpg") and checks whether the
                    // rest names a video. For example, "clip.mp4.jpg" gives "clip.mp4", and the
                    // view gets the video placeholder.
                    int nDotPosition = dataString.length() - ".jpg".length();
                    if (nDotPosition > 0) {
                        String strTmp = dataString.substring(0, nDotPosition);
                        if (MediaUtils.isVideo(strTmp)) {
                            imageView.setImageDrawable(mResources.getDrawable(R.drawable.default_video));
                        }
                    }
                }
            } else {
                Timber.e("PRDCV value == null [ERROR]");
                if (mProgressBar != null) {
                    if (mProgressBar.getVisibility() == View.VISIBLE) {
                        Timber.e("PRDCV PROGRESS BAR > GONE");
                        mProgressBar.setVisibility(View.GONE);
                    } else {
                        Timber.i("PRDCV PROGRESS BAR > is gone");
                    }
                }
            }


            /****************************************** Update thumbnail ************************************************/

            if (targetFileName != null && String.valueOf(mData).startsWith("thumb")) {

                Context context = PhotoUploadApplication.getInstance().getApplicationContext();

                File fileTmp, fileDownload;
                fileTmp = new File(new File(context.getExternalCacheDir().getPath(), "/Download/"), targetFileName);
                Util.delete(fileTmp);
                fileDownload = new File(new File(context.getExternalCacheDir().getPath(), "/tmpDownload/"), targetFileName);
                Util.delete(fileDownload);
            }
        }

        @Override
        protected void onCancelled(BitmapDrawable drawableWorker) {
            super.onCancelled(drawableWorker);
            // Wakes every task waiting on the pause lock so each can recheck its own cancelled
            // state.
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the ImageView associated with this task as long as the ImageView's
         * task still points to this task as well. Returns null otherwise.
         *
         * @return
         */
        private ImageView getAttachedImageView() {
            // Returns null once the view has been bound to a newer task or collected. Every later
            // step of a superseded task then stops.
            final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            if (this == bitmapWorkerTask) {
                return imageView;
            }
            return null;
        }

        @Override
        public void callBack(byte[] bytes, int offset, int begin, String fileName) {
            Context context = PhotoUploadApplication.getInstance().getApplicationContext();
            mBegin = begin;

            File tmpFile;
            FileOutputStream fileOutputStream = null;

            File folderTmp = new File(context.getExternalCacheDir().getPath(), "/tmpDownload/");
            if (!folderTmp.exists()) {
                folderTmp.mkdirs();
            }

            String targetFileName = "";
            if (fileName.startsWith("thumbnail_")) {
                Timber.d("PRDCV-ImageWorker Read file THUMBNAIL: " + fileName);
                targetFileName = fileName.substring("thumbnail_".length());
            } else {
                targetFileName = fileName;
            }
            tmpFile = new File(folderTmp, targetFileName);

            try {
                // Append mode: each chunk extends the file written by earlier chunks.
                fileOutputStream = new FileOutputStream(tmpFile, true);

                // read data bytes
                // --------------------------------------------
                fileOutputStream.write(bytes);

            } catch (IOException e) {
                Timber.w(e);
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    Timber.w(e);
                }
            }

            if (tmpFile.exists()) {
                try {
                    // Completion is detected when the appended file's length equals offset. Until
                    // then, each chunk schedules its own 30-second watchdog.
                    if (tmpFile.length() == offset) {

                        File folder = new File(context.getExternalCacheDir().getPath(), "/Download");
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }

                        File targetFile = new File(folder, targetFileName);

                        if (fileName.indexOf("thumbnail_") == -1) {
                            NasSettings setting = NasSettings.load(mContext);
                            String[] strTemp = String.valueOf(mData).split("-Split-");
                            if (strTemp != null && strTemp.length > 1) {
                                // The remote thumbnail name comes from the key: the base path
                                // prefix is removed and slashes become dashes. With base "/photos"
                                // and key "/photos/album/trip-Split-a.jpg", the name is
                                // "thumbnail_album-trip-a.jpg".
                                String strPath = strTemp[0].replace(setting.getPath() + "/", "").replace("/", "-");
                                String strNewFileName = "thumbnail_" + strPath + "-" + strTemp[1];

                                // The thumbnail is built from tmpFile, so this must run before the
                                // move at 674, which takes tmpFile away.
                                File createThumbFile = createThumbnail(tmpFile.getName(), tmpFile, strNewFileName);

                                // Video thumbnails are written as JPEG, so their remote name gets
                                // a ".jpg" suffix.
                                if (MediaUtils.isVideo(strNewFileName)) {
                                    strNewFileName = strNewFileName + ".jpg";
                                }
                                // The upload runs synchronously inside the download callback, on
                                // whatever thread the library calls back on.
                                uploadThumbnailFile(setting, setting.getPath() + "/.Fotoclip_Thumbnail", strNewFileName, createThumbFile);
                            }
                        }
                        FileUtils.moveFile(tmpFile, targetFile);
                    } else {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Fires only if no later chunk has changed mBegin since this one.
                                // A stalled transfer is cancelled, while one that keeps delivering
                                // chunks is not.
                                if (mBegin == begin) {
                                    BitmapWorkerTask.this.cancel(true);
                                    Intent intent = new Intent("LOADING_FAILED");
                                    intent.putExtra("LOADING_FAILED_MESSAGE", R.string.state_nas_connect_failed);
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                }
                            }
                        }, 30000);

                    }
                } catch (IOException ex) {
                    Timber.w(ex);
                }
            }
        }

        @Override
        public byte[] callBackUpload(long begin, int size) {

            return null;
        }
    }

    /**
     * A custom Drawable that will be attached to the imageView while the work is
     * in progress. Contains a reference to the actual worker task, so that it can
     * be stopped if a new binding is required, and makes sure that only the last
     * started worker task can bind its result.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
                    bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Returns false when there is no thumbnail file or target folder. Returns true only when
     * uploadFile reports 1.
     */
    private boolean uploadThumbnailFile(NasSettings setting, String remoteUploadFileDir, String fileName, File createThumbFile) {

        if (createThumbFile == null || remoteUploadFileDir == null) {
            return false;
        }

        SmbCifs cifs = new SmbCifs();
        cifs.logon(setting.getIp(), setting.getUsername(), setting.getPassword());
        cifs.connectShare(setting.getShare());

        final File uploadThumbFile = createThumbFile;
        long uploadThumbFileSize = uploadThumbFile.length();
        int result = cifs.uploadFile(remoteUploadFileDir, fileName, uploadThumbFileSize, new ReadWriteFileCallBack() {

            @Override
            public void callBack(byte[] bytes, int offset, int begin, String fileName) {
                Timber.d("UploadNas " + "[uploadThumbnailFile]" + fileName + offset);
            }

            @Override
            public byte[] callBackUpload(long begin, int size) {
                try {
                    // Each upload chunk reopens the file and reads size bytes starting at begin.
                    RandomAccessFile randomAccessFile = new RandomAccessFile(uploadThumbFile, "r");
                    randomAccessFile.seek(begin);
                    byte[] callBackBuffer = new byte[size];
                    randomAccessFile.read(callBackBuffer);
                    randomAccessFile.close();
                    return callBackBuffer;
                } catch (Exception e) {
                    Timber.w(e);
                    return null;
                }
            }
        });
        cifs.logoff();
        return result == 1;
    }

    /**
     * Writes into a "Thumbs" folder next to the upload folder. Returns null only when the upload
     * folder or name is null. Otherwise it returns the target path even if decoding or writing
     * produced nothing.
     */
    private File createThumbnail(String fileName, File tmpFile, String dataString) {
        File fileFolder = Utils.getUploadFolder();
        File newFile = null;
        Thumbnail newBitmap = null;

        if (fileFolder != null && fileName != null) {
            File folder = new File(fileFolder.getParent() + File.separator + "Thumbs");
            if (folder != null) {
                folder.mkdir();
                if (folder.exists()) {
                    newFile = new File(folder + File.separator + fileName);

                    // Any earlier thumbnail at this path is removed first.
                    if (newFile.exists()) {
                        newFile.delete();
                    }

                    if (MediaUtils.isPhoto(tmpFile.getName())) {
                        byte[] imagebyte = null;

                        try {
                            imagebyte = FileUtils.readFileToByteArray(tmpFile);
                        } catch (IOException e) {
                            Timber.w(e);
                        }

                        if (imagebyte != null) {
                            newBitmap = Thumbnail.createUploadThumbnail(imagebyte, Exif.getOrientation(imagebyte), 1);
                        }

                        if (newBitmap != null) {
                            Bitmap localThumbnail = newBitmap.getBitmap();

                            if (localThumbnail != null) {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                                if (tmpFile.getName().toLowerCase().endsWith("jpeg") || tmpFile.getName().toLowerCase().endsWith("jpg")) {
                                    localThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                } else if (tmpFile.getName().toLowerCase().endsWith("png")) {
                                    localThumbnail.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                }

                                byte[] descBytes = baos.toByteArray();
                                FileOutputStream fileOutputStream;
                                try {
                                    fileOutputStream = new FileOutputStream(newFile);
                                    fileOutputStream.write(descBytes);
                                    fileOutputStream.flush();
                                    fileOutputStream.close();
                                    Timber.d("CreateFileThumbnail > Here");
                                } catch (FileNotFoundException e) {
                                    Timber.w(e);
                                } catch (IOException e) {
                                    Timber.w(e);
                                }
                            }
                        }
                    } else {
                        // The video thumbnail name is derived from the new remote thumbnail name
                        // and prefixed with "thumbnail_".
                        String strThumbnailName = Util.getVideoThumbnailFileName(dataString);
                        if (strThumbnailName != null) {
                            newFile = new File(folder + File.separator + "thumbnail_" + strThumbnailName);
                            if (newFile.exists()) {
                                newFile.delete();
                            }

                            Bitmap localThumbnail = Thumbnail.createVideoThumbnail(tmpFile.getAbsolutePath());
                            if (localThumbnail != null) {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                localThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                byte[] descBytes = baos.toByteArray();
                                FileOutputStream fileOutputStream;
                                try {
                                    fileOutputStream = new FileOutputStream(newFile);
                                    fileOutputStream.write(descBytes);
                                    fileOutputStream.flush();
                                    fileOutputStream.close();

                                    Timber.d("CreateFileThumbnail > Create video thumbnail > Here");
                                } catch (IOException e) {
                                    Timber.w(e);
                                } catch (Exception e) {
                                    Timber.w(e);
                                }
                            }
                        }
                    }
                }
            }
        }
        return newFile;
    }

    /**
     * Called when the processing is complete and the final drawable should be
     * set on the ImageView.
     *
     * @param imageView
     * @param drawable
     */
    private void setImageDrawable(ImageView imageView, Drawable drawable) {
        // Fades from transparent to the loaded image over FADE_IN_TIME milliseconds.
        if (mFadeInBitmap) {
            // Transition drawable with a transparent drawable and the final
            // drawable
            final TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(Color.TRANSPARENT), drawable});

            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * Pause any ongoing background work. This can be used as a temporary
     * measure to improve performance. For example background work could
     * be paused when a ListView or GridView is being scrolled using a
     * {@link AbsListView.OnScrollListener} to keep
     * scrolling smooth.
     * <p/>
     * If work is paused, be sure setPauseWork(false) is called again
     * before your fragment or activity is destroyed (for example during
     * {@link Activity#onPause()}), or there is a risk the
     * background thread will never finish.
     */
    public void setPauseWork(boolean pauseWork) {
        // Waiting tasks are notified only when work resumes. Pausing just sets the flag, and tasks
        // see it at their next check.
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    protected class CacheAsyncTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            // Dispatches on the MESSAGE_ codes; any other value does nothing.
            switch ((Integer) params[0]) {
                case MESSAGE_CLEAR:
                    clearCacheInternal();
                    break;
                case MESSAGE_INIT_DISK_CACHE:
                    initDiskCacheInternal();
                    break;
                case MESSAGE_FLUSH:
                    flushCacheInternal();
                    break;
                case MESSAGE_CLOSE:
                    closeCacheInternal();
                    break;
            }
            return null;
        }
    }

    protected void initDiskCacheInternal() {
        if (mImageCache != null) {
            mImageCache.initDiskCache();
        }
    }

    protected void clearCacheInternal() {
        if (mImageCache != null) {
            mImageCache.clearCache();
        }
    }

    protected void flushCacheInternal() {
        if (mImageCache != null) {
            mImageCache.flush();
        }
    }

    protected void closeCacheInternal() {
        if (mImageCache != null) {
            mImageCache.close();
            // After close, the cache is dropped: later loads skip the memory and disk cache and
            // store nothing.
            mImageCache = null;
        }
    }

    public void clearCache() {
        new CacheAsyncTask().execute(MESSAGE_CLEAR);
    }

    public void flushCache() {
        new CacheAsyncTask().execute(MESSAGE_FLUSH);
    }

    public void closeCache() {
        new CacheAsyncTask().execute(MESSAGE_CLOSE);
    }

}
