/*
 * Copies photos and videos that MediaStore lists under DCIM (and, when asked, under removable
 * storage roots) into a local auto-upload folder, and hands them one at a time to UploadNas. It
 * can then recompress uploaded JPEGs or delete them. startAutoBackup checks the preferences and
 * starts a low-priority MyThread that runs processAutoUpload. That loop sleeps on the volatile
 * isMoveNext flag until an UploadNas callback sets it back to true. An upload-tracking database is
 * pulled from the NAS share over SMB before files are filtered, and pushed back after each
 * success, compression run and delete run. Progress reaches the Activity through
 * AutoUploadListener on the UI thread. Sessions keyed by thread hash code hold index ranges into
 * uploadContents.
 */
package jp.wellavio.fotoclip.model.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.webkit.MimeTypeMap;

import com.avcmms.exiftouch.ExifTouch;
import com.zennolor.samba.FileInfo;
import com.zennolor.samba.ReadWriteFileCallBack;
import com.zennolor.samba.SmbCifs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.content.UploadNas;
import jp.wellavio.fotoclip.model.Constants;
import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.model.PhotoUploadApplication;
import jp.wellavio.fotoclip.model.UploadContent;
import jp.wellavio.fotoclip.model.UploadDBHelper;
import jp.wellavio.fotoclip.model.UploadSessionModel;
import jp.wellavio.fotoclip.utils.MediaUtils;
import jp.wellavio.fotoclip.utils.Utils;
import jp.wellavio.sdcardlib.business.usecase.SDCardUtils;
import jp.wellavio.sdcardlib.business.usecase.SDRead;
import jp.wellavio.sdcardlib.business.usecase.SDWritableCheck;
import jp.wellavio.sdcardlib.business.usecase.SDWrite;
import jp.wellavio.sdcardlib.data.storage.SDPreference;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

import timber.log.Timber;

public class AutoUploadNas implements UploadNas.UploadNasCallback {
    /**
     * Hash code of the most recently started MyThread. It is the session key in listInstance and
     * is handed to each UploadNas, so onSuccessUploadNas advances the counters only for callbacks
     * carrying this value.
     */
    private int mHashcode;
    /**
     * Every call is posted through the Activity's runOnUiThread. The int arguments are either
     * counts or string resource IDs, depending on the method; compressStartMsg, for example, takes
     * a resource ID plus a total.
     */
    public interface AutoUploadListener {
        void uploadStartMsg(int current, int total);
        void uploadingMsg(int current, int total);
        void uploadCompleteMsg(int current, int failed);
        void uploadFailedMsg(int errMsgId);
        void compressStartMsg(int errMsgId, int total);
        void compressingMsg(int current, int total);
        void compressCompleteMsg(int errMsgId);
        void compressFailedMsg(int errMsgId);
        void updateThumbnail(String path);
    }

    /**
     * The state field is assigned inside the UI-thread runnables just before the matching listener
     * call, and directly to NONE in stopAutoBackup. It therefore mirrors the last message that ran
     * rather than the worker's exact position.
     */
    public enum AutoUploadNasState {
        NONE,
        START,
        UPLOADING,
        COMPLETE,
        FAILED,
        COMPRESS_START,
        COMPRESSING,
        COMPRESS_COMPLETE,
        COMPRESS_FAILED,
    }

    private final static String LOG_TAG = "PRDCV-AutoUpload";
    private static AutoUploadNas sInstance;
    /**
     * Free-space threshold passed to Utils.checkMemoryAvaiable before each photo is compressed;
     * when that check fails, the compression run stops and is reported as failed.
     */
    private static final long storageLevel = Constants.freeStorage;
    private Context mContext;
    private Activity mActivity;
    /**
     * Together with mThread.isEnableThread(), guards startAutoBackup against launching a second
     * worker; finishAutoBackup and stopAutoBackup clear it.
     */
    private boolean mIsRunning = false;
    private UploadNas uploadTask = null;
    /**
     * Synchronized list of the local copies made during the current run, in copy order;
     * onUploading maps uploader indices into it through getActualNumber.
     */
    private List<File> autoFiles;
    private WifiManager wifi;
    private AutoUploadListener mListener;
    private CompressTask compressTask = null;
    /**
     * Shared counter written by the delete loop in compress() and passed as the first argument of
     * uploadStartMsg.
     */
    private int current = 0;
    /**
     * Number of success callbacks counted for the current session; reaching mTotal marks the
     * upload complete and, in the no-argument onSuccessUploadNas, triggers stop and compress.
     */
    private int mCurr = 0;
    private int mTotal = 0;
    private int mFailedCount = 0;
    /**
     * Batch size for one UploadNas. With a value of 1, autoFiles.size() % 1 is 0 for every size,
     * so processAutoUpload breaks out to start an upload after each successful copy.
     */
    private static final int TOTAL_FILE_EACH_TIME = 1;
    private String updateThumbnailPath = "";
    /**
     * Destination of the latest local copy; onFailedUploadNas deletes it so a failed upload leaves
     * no stray copy in the auto-upload folder.
     */
    private File mCurrentFile;
    /**
     * Handshake between the worker and the upload callbacks. The worker sets it false before
     * creating an UploadNas and polls it every 500 ms; onSuccessUploadNas() and onFailedUploadNas
     * set it true. It is volatile so writes from callback threads are seen by the polling loop.
     */
    private volatile boolean isMoveNext;
    /**
     * Maps a thread hash code to its UploadSessionModel, whose start and end indices bound the
     * uploadContents entries added by that run. Hashtable gives synchronized access from the
     * worker and the callbacks.
     */
    private Map<Integer, UploadSessionModel> listInstance = new Hashtable<Integer, UploadSessionModel>();

    /**
     * Contents already copied and queued, kept across runs while sessions are open.
     * isUploadedContent checks it to skip files, and finished sessions remove their ranges from
     * it.
     */
    private ArrayList<UploadContent> uploadContents;
    /**
     * Replaces the list with a new empty one; addUploadList silently drops items while the list is
     * still null.
     */
    public synchronized void resetUpLoadList() {
        uploadContents = new ArrayList<>();
    }

    public synchronized void addUploadList(UploadContent content) {
        if (uploadContents != null) {
            uploadContents.add(content);
        }
    }

    private AutoUploadNasState state;
    /**
     * Returns null until startAutoBackup has run once, because the field has no initial value.
     */
    public AutoUploadNasState getState() {
        return this.state;
    }

    /**
     * Lazily creates the singleton without synchronization; release only clears the static
     * reference, so a later getInstance builds a fresh object with empty state.
     */
    public static AutoUploadNas getInstance() {
        if (sInstance == null) {
            sInstance = new AutoUploadNas();
        }
        return sInstance;
    }
    public void release() {
        sInstance = null;
    }

    /**
     * Returns without effect when the activity is null, the auto-upload preference is off, or an
     * enabled worker is still running. Otherwise it resets the counters, creates a fresh autoFiles
     * list, starts MyThread and registers a session for the new thread's hash code. Example: if
     * two entries remain from an open earlier session, the new session is created with both bounds
     * at 2, and each successful copy in processAutoUpload raises its end by one.
     */
    public void startAutoBackup(Activity activity) {
        Timber.d(LOG_TAG + " Start auto upload: mIsRunning: " + mIsRunning);
        if (mThread != null)
            Timber.d(LOG_TAG + " Start auto upload: getState: " + mThread.getState());

        if(activity == null) {
            Timber.d(LOG_TAG + " Start auto upload: activity = null");
            return;
        }
        mContext = activity;
        this.mActivity = activity;
        boolean autoMode = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("SETTING_AUTO_UPLOAD_MODE", false);
        if (!autoMode)
            return;
        // Both flags are cleared by finishAutoBackup or stopAutoBackup, which is what lets a later
        // call start a new worker.
        if (mIsRunning && mThread.isEnableThread())
            return;

        // The returned folder is not used here; processAutoUpload calls Utils.getAutoUploadFolder
        // again and works with that value.
        Utils.getAutoUploadFolder();
        state = AutoUploadNasState.NONE;
        mIsRunning = true;
        uploadTask = null;
        mCurr = 0;
        mTotal = 0;
        mFailedCount = 0;
        // Starts true so the first copied file can be handed to UploadNas without waiting for a
        // callback.
        isMoveNext = true;
        autoFiles = Collections.synchronizedList(new ArrayList<File>());
        // Entries from earlier runs are kept only while some session is still open in
        // listInstance; when none is open, the list starts empty.
        if(uploadContents == null || listInstance == null || listInstance.isEmpty()) {
            resetUpLoadList();
        }
        Timber.d(LOG_TAG + " start begin");
        mThread = new MyThread();
        mThread.setPriority(Thread.MIN_PRIORITY);
        mThread.start();
        mHashcode = mThread.hashCode();

        // The session is created with the current uploadContents size as its bounds, so it covers
        // only the entries that this run adds later.
        UploadSessionModel sessionModel = new UploadSessionModel(false, 0, 0);
        if (uploadContents != null){
            sessionModel = new UploadSessionModel(false, uploadContents.size(), uploadContents.size());
        }

        Timber.d(LOG_TAG + " new session " + mHashcode + "| start = " + sessionModel.getStartIdx());
        listInstance.put(mHashcode, sessionModel);
        Timber.d(LOG_TAG + " mHashcode " + mHashcode);

        Timber.d(LOG_TAG + " List instance size = " + listInstance.size() + "value " + listInstance.containsKey(mHashcode));

    }

    /**
     * Has an effect only while the worker is enabled. It clears the run flags, pushes the database
     * to the NAS from the calling thread, and cancels the active UploadNas. It then drops from
     * uploadContents the entries still in the uploader's processing list, so a later run copies
     * them again. The return value is true in every case.
     */
    public boolean stopAutoBackup() {
        if (mThread != null) {
            if (mThread.isEnableThread()) {
                Timber.d(LOG_TAG + " stopAutoBackup: getState: " + mThread.getState());
                mThread.disableThread();
                //stop processing - change state only
                state = AutoUploadNasState.NONE;
                mIsRunning = false;

                // The database is pushed before the upload is cancelled, so results saved by
                // earlier callbacks reach the NAS even if cancellation interrupts the current
                // transfer.
                uploadDataBase();
                if (uploadTask != null)
                    uploadTask.cancelUploading(true);
                if (uploadTask != null) {
                    List<String> uploadingMedia = uploadTask.getProcessingList();
                    saveCurrentState(uploadingMedia);
                }
            }
        }
        return true;
    }

    /**
     * Matches by the local copy path stored in setLocalUploadPath, not by the original media path.
     * An empty or null list leaves uploadContents unchanged.
     */
    private void saveCurrentState(List<String> uploadingMedia) {
        if(uploadingMedia == null || uploadingMedia.isEmpty())
            return;

        // Matches are collected first and removed afterwards, because removing while iterating
        // uploadContents would throw ConcurrentModificationException.
        List<UploadContent> removeList = new ArrayList<UploadContent>();
        for(UploadContent uploadModel : uploadContents) {
            for(String localPath : uploadingMedia) {
                if(uploadModel.getLocalUploadPath().equals(localPath)) {
                    removeList.add(uploadModel);
                    Timber.e("PRDCV-AutoUpload remove processing file " + localPath + "_original " + uploadModel.getPath());
                }
            }
        }

        if(!removeList.isEmpty()) {
            uploadContents.removeAll(removeList);
        }
    }

    /**
     * Called by MyThread when processAutoUpload returns; it only clears the flags, unlike
     * stopAutoBackup, which also pushes the database and cancels the upload.
     */
    public void finishAutoBackup() {
        if (mThread != null) {
            if (mThread.isEnableThread()) {
                mThread.disableThread();
                mIsRunning = false;
            }
        }
    }

    public void setAutoUploadListenter(AutoUploadListener l) {
        mListener = l;
        Timber.d(LOG_TAG + " AutoBackup: mListener: " + mListener);
    }

    /**
     * Scans MediaStore for images and then videos, so all photos come before all videos in the
     * result. A row is kept when its DATA path exists on disk, lies under DCIM (or under a
     * removable root when include_removablePath is set), is a photo or video by MediaUtils, and is
     * not flagged by Utils.isArtistFotoclip. Without READ_EXTERNAL_STORAGE no query runs and the
     * list is empty.
     */
    public List<UploadContent> getListFiles(boolean include_removablePath, boolean isNeedPNG) {
        ContentResolver resolver = mContext.getContentResolver();
        List<UploadContent> dataList = new ArrayList<>();
        List<UploadContent.ContentType> contentTypes = new ArrayList<>();

        contentTypes.add(UploadContent.ContentType.PHOTO);
        contentTypes.add(UploadContent.ContentType.MOVIE);

        String[] projectionsPhoto = new String[]{
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.TITLE,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.DATE_TAKEN};
        String whereClausePhoto = "";
        // The placeholder count in each where clause must equal the argument array length. The
        // default form has two "=?" for jpg and jpeg; with isNeedPNG both become three, with png
        // first.
        String[] mime_type_table = new String[]{
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpeg")};
        if (isNeedPNG) {
            whereClausePhoto = MediaStore.Images.ImageColumns.MIME_TYPE + "=? OR "
                    + MediaStore.Images.ImageColumns.MIME_TYPE + "=? OR " + MediaStore.Images.ImageColumns.MIME_TYPE + "=?";
            mime_type_table = new String[]{
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("png"),
                    mime_type_table[0],
                    mime_type_table[1],
            };
        } else {
            whereClausePhoto = MediaStore.Images.ImageColumns.MIME_TYPE + "=? OR "
                    + MediaStore.Images.ImageColumns.MIME_TYPE + "=?";
        }
        String[] projectionsVideo = new String[]{
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.TITLE,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.MIME_TYPE,
                MediaStore.Video.VideoColumns.DATE_TAKEN};
        // Videos are limited to the mp4 and 3gp MIME types; each "=?" is bound to one entry of
        // mime_type_video.
        String whereClauseVideo = MediaStore.Video.VideoColumns.MIME_TYPE + "=? OR "
                + MediaStore.Video.VideoColumns.MIME_TYPE + "=?";
        String[] mime_type_video = new String[]{
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("3gp")};
        String[] projections = null;
        String whereClause = null;
        String[] mime_type = null;
        // Permission is checked once for both queries; when it is denied the cursor stays null and
        // that content type adds nothing.
        int validate = Utils.checkPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        for (UploadContent.ContentType type : contentTypes) {
            Cursor cursor = null;
            switch (type) {
                case PHOTO:
                    projections = projectionsPhoto;
                    whereClause = whereClausePhoto;
                    mime_type = mime_type_table;
                    if (validate == PackageManager.PERMISSION_GRANTED)
                        cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projections, whereClause, mime_type, null);
                    break;
                case MOVIE:
                    projections = projectionsVideo;
                    whereClause = whereClauseVideo;
                    mime_type = mime_type_video;
                    if (validate == PackageManager.PERMISSION_GRANTED)
                        cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projections, whereClause, mime_type, null);
                    break;
                default:
                    Timber.e("AutoUploadNas Unsupported scan file!");
                    break;
            }
            // moveToFirst returns false for an empty cursor, so the do-while body runs only when
            // at least one row exists.
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                // The trailing slash makes the prefix test match only paths inside the DCIM
                // folder, not a sibling folder whose name merely begins with the same letters.
                String dcimPath = Utils.getDCIMFolder() + "/";
                List<String> removablePathList = Utils.getRemovableStoragePathList(mContext);
                do {
                    String data = null;
                    switch (type) {
                        case PHOTO:
                            data = cursor.getString(cursor
                                    .getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                            break;
                        case MOVIE:
                            data = cursor.getString(cursor
                                    .getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                            break;
                    }
                    boolean bIsInDCIM = isInDcimDir(dcimPath, removablePathList, data, include_removablePath);
                    if (bIsInDCIM && (MediaUtils.isVideo(data) || MediaUtils.isPhoto(data))) {
                        boolean isPhotoClipMedia = Utils.isArtistFotoclip(data);
                        // Inside a do-while, continue jumps to the moveToNext() condition, so
                        // skipping a row still advances the cursor.
                        if (isPhotoClipMedia)
                            continue;

                        UploadContent uploadPhoto = new UploadContent();
                        uploadPhoto.setContentType(type);
                        // Each setter reads its own column from the cursor's current row, so they
                        // must run before moveToNext.
                        uploadPhoto.setPath(cursor);
                        uploadPhoto.setID(cursor);
                        uploadPhoto.setDatetime(cursor);
                        uploadPhoto.setMimeType(cursor);
                        uploadPhoto.setCompressType(cursor);
                        dataList.add(uploadPhoto);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null)
                cursor.close();
        }
        return dataList;
    }

    /**
     * A null path or a file that no longer exists is rejected even when MediaStore still lists it.
     * Removable roots are matched as plain prefixes, without an added separator.
     */
    private boolean isInDcimDir(String dcimPath, List<String> removablePathList, String data, boolean include_removablePath) {
        if (data == null)
            return false;
        File file = new File(data);
        if (!file.exists())
            return false;
        if (data.startsWith(dcimPath))
            return true;
        if (include_removablePath) {
            if (removablePathList != null) {
                for (String path : removablePathList) {
                    if (data.startsWith(path))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * First refreshes the local tracking database from the NAS copy. If no local database exists
     * yet, it creates one and returns every file as pending; otherwise it removes each file the
     * database reports as uploaded. A null or empty input is returned as the same object,
     * unchanged.
     */
    private List<UploadContent> getListFileToUpload(List<UploadContent> listFiles) {
        if (listFiles == null || listFiles.size() == 0)
            return listFiles;
        UploadDBHelper db = UploadDBHelper.getInstance();
        Timber.d(LOG_TAG + " getListFileToUpload");
        downloadDatabase();
        if (!db.checkDataBase()) {
            // will create new database
            db.createDataBase(mContext);
            db.close();
            return listFiles;
        }
        // The copy is edited while the original list is iterated, which avoids modifying the
        // collection being looped over.
        List<UploadContent> unUploadFiles = new ArrayList<UploadContent>(listFiles);
        for (UploadContent content : listFiles) {
            if (db.isUploaded2Device(content, mContext)) {
                //List uploaded file already. remove it from the list
                unUploadFiles.remove(content);
            }
        }
        db.close();
        return unUploadFiles;
    }

    /**
     * Same flow as getListFileToUpload, but it filters out files that the database marks as
     * already compressed or deleted. These are the candidates for the compress and delete passes.
     */
    private List<UploadContent> getListFileCompressDeleteYet(List<UploadContent> listFiles) {
        if (listFiles == null || listFiles.size() == 0)
            return listFiles;
        UploadDBHelper db = UploadDBHelper.getInstance();
        Timber.d(LOG_TAG + " getListFileToUpload");
        downloadDatabase();
        if (!db.checkDataBase()) {
            // will create new database
            db.createDataBase(mContext);
            db.close();
            return listFiles;
        }
        List<UploadContent> unUploadFiles = new ArrayList<UploadContent>(listFiles);
        for (UploadContent content : listFiles) {
            if (db.isCompressedDeleted(content, mContext)) {
                //Already compressed or deleted. remove it from the list
                unUploadFiles.remove(content);
            }
        }
        db.close();
        return unUploadFiles;
    }

    /**
     * Runs once all uploads are counted. Removable storage is left out on KitKat. Compress mode
     * starts a CompressTask only when none is running and at least one photo is pending. Delete
     * mode runs on the calling thread: it marks each file DELETED in the database, then deletes it
     * through the stored SD tree URI, and finally pushes the database to the NAS.
     */
    private void compress() {
        final boolean isCompressMode = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("SETTING_AUTO_COMPRESS_MODE", false);
        final boolean isDeleteMode = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("SETTING_AUTO_DELETE_MODE", false);

        // Removable storage is scanned except on KitKat, and PNG files are left out, so only JPEG
        // photos and videos are candidates here.
        final List<UploadContent> listFiles = getListFiles(Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT, false);

        if (listFiles == null || listFiles.isEmpty()) {
            Timber.d(LOG_TAG + " list files is null");
            return;
        }
        final List<UploadContent> files = getListFileCompressDeleteYet(listFiles);
        if (isCompressMode) {
            // A new CompressTask starts only when no earlier task is in the RUNNING state, which
            // keeps two compression passes from working on the same files.
            if (compressTask == null
                    || (compressTask != null && compressTask.getStatus() != AsyncTask.Status.RUNNING)) {
                boolean existImageFile = false;
                for (UploadContent media : files) {
                    if (MediaUtils.isPhoto(media.getPath())) {
                        existImageFile = true;
                        break;
                    }
                }
                if (existImageFile) {
                    try {
                        compressTask = new CompressTask();
                        // files must be set before executeOnExecutor, because onPreExecute
                        // iterates it to pick out the photos.
                        compressTask.files = files;
                        compressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception e) {
                        Timber.w(e);
                    }
                }
            }
        }
        // Delete mode is checked separately from compress mode, so when both preferences are on,
        // the compression task is started and the delete loop then runs on this thread.
        if (isDeleteMode) {
            if (mListener != null && mContext != null && mContext instanceof Activity) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mListener.compressStartMsg(R.string.auto_deleting, files.size());
                    }
                });
            }
            // A second scan gives fresh UploadContent objects to mark. A match is any path
            // containing the pending file's path, and only the first match is updated per file.
            final List<UploadContent> listMediaWithDatabase = getListFiles(Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT, false);
            current = 0;
            final ContentResolver resolver = mContext.getContentResolver();
            for (final UploadContent file : files) {
                current++;
                // mark the deleted media in the database
                for (final UploadContent mediaContent : listMediaWithDatabase) {
                    String path = file.getPath();
                    if (mediaContent.getPath().indexOf(path) != -1) {
                        mediaContent.setCompressType(UploadContent.CompressType.DELETED);
                        mediaContent.updateUploadContent(mContext);
                        break;
                    }
                }
                String data = file.getPath();
                // The SD tree URI is reloaded for every file, and SDWrite performs the deletion
                // through it. An IllegalStateException from delete is printed and the loop moves
                // on to the next file.
                SDPreference sdPreference = new SDPreference(mContext);
                Uri sd = sdPreference.loadUri();
                SDWrite sdWrite = new SDWrite(mContext, sd);
                try {
                    sdWrite.delete(data);
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
            // After the loop, the DELETED marks written by updateUploadContent are pushed to the
            // NAS copy of the database.
            uploadDataBase();
            if (mListener != null && mContext != null && mContext instanceof Activity) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mListener.compressCompleteMsg(R.string.auto_delete_complete);
                    }
                });
            }
        }
    }

    /**
     * Returns true only when the path begins with the SD mount directory reported by SDRead and
     * the stored tree URI passes the writability check. A card that cannot be written is treated
     * as internal storage, so its files are compressed in place.
     */
    private boolean isSD(String path) {
        SDRead sdRead = new SDRead();
        String sdMountDir = sdRead.getSDMountDir(mContext);
        boolean isSD = false;
        if (sdMountDir != null && path.startsWith(sdMountDir)) {
            isSD = true;
        }
        if(isSD) {
            SDWritableCheck writeCheck = new SDWritableCheck(mContext.getApplicationContext());
            SDCardUtils.SD_WRITE_CHECK result;
            SDPreference sdPreference = new SDPreference(mContext.getApplicationContext());
            Uri sd = sdPreference.loadUri();
            result = writeCheck.checkWritableSD(sd);
            if (result == SDCardUtils.SD_WRITE_CHECK.enable) {
                Timber.d(LOG_TAG + " SD Card !!");
            }
            else {
                Timber.d(LOG_TAG + " Inner storage !!");
                isSD = false;
            }
        }
        Timber.d(LOG_TAG + " isSD:" + isSD);
        return isSD;
    }

    /**
     * Runs the compression pass on the thread-pool executor. onPreExecute selects the photos,
     * doInBackground rewrites each one and records progress in the PREF_COMPRESS preferences, and
     * onPostExecute reports completion only for a result of 0.
     */
    private class CompressTask extends AsyncTask<String, Void, Integer> {
        /**
         * Subset of files that MediaUtils treats as photos; filled in onPreExecute and iterated by
         * doInBackground.
         */
        private List<UploadContent> compressFiles = new ArrayList<UploadContent>();

        public List<UploadContent> files;
        /**
         * Progress index read by the posted runnables when they run on the UI thread, so a message
         * can show a value later than the one at the moment of posting.
         */
        private int compressCurrent = 0;

        @Override
        protected void onPreExecute() {
            for (UploadContent media : files) {
                if (MediaUtils.isPhoto(media.getPath())) {
                    compressFiles.add(media);
                }
            }

            if (mListener != null && mContext != null && mContext instanceof Activity) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        state = AutoUploadNasState.COMPRESS_START;
                        mListener.compressStartMsg(R.string.auto_compressing, compressFiles.size());
                    }
                });
            }

            compressCurrent = 0;
        }

        @Override
        protected Integer doInBackground(String... params) {
            int ret = 0;
            SDRead sdRead = new SDRead();
            SharedPreferences prefs = mContext.getSharedPreferences("PREF_COMPRESS", Context.MODE_PRIVATE);
            String nonUploadCompressFile = prefs.getString("NON_UPLOAD_COMPRESS_FILE", "");
            StringBuilder compressLogString = new StringBuilder();
            compressLogString.append("");
            String compressList[] = null;
            // The log string is split only when non-empty; compressList stays null otherwise, and
            // the per-file check is skipped.
            if (nonUploadCompressFile != null && !nonUploadCompressFile.isEmpty()) {
                compressLogString.append(nonUploadCompressFile);
                compressList = nonUploadCompressFile.split("-SPRIT-");
            }
            boolean hasCompress = false;

            // apply() is called after each append, so the log survives if the pass stops partway
            // before the final database push.
            SharedPreferences.Editor compressPrefs = prefs.edit();
            for (final UploadContent file : compressFiles) {
                String data = file.getPath();
                if (compressList != null) {
                    boolean isCompressed = false;
                    for (String compressFileName : compressList) {
                        if (data.equals(compressFileName)) {
                            isCompressed = true;
                            file.setCompressType(UploadContent.CompressType.COMPRESSED);
                            file.updateUploadContent(mContext);
                            if (mListener != null && mContext != null && mContext instanceof Activity) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        state = AutoUploadNasState.COMPRESSING;
                                        mListener.compressingMsg(compressCurrent, compressFiles.size());
                                    }
                                });
                            }
                            break;
                        }
                    }
                    if (isCompressed) {
                        compressCurrent++;
                        continue;
                    }
                }
                File fileMedia = new File(data);
                String dir = fileMedia.getParent();
                String filename = fileMedia.getName();

                if (filename != null && MediaUtils.isVideo(filename)) {
                    //ただの写真のみ対象にする
                    continue;
                }
                // On low storage, the matching database row is set back to COMPRESS_TARGET (or
                // NONE for a video), the failure is posted, and ret becomes -1 so onPostExecute
                // sends no completion message. break leaves the remaining files untouched, and
                // they stay pending.
                if (!Utils.checkMemoryAvaiable(storageLevel)) {
                    List<UploadContent> listMediaWithDatabase = getListFiles(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ? false : true, false);
                    for (final UploadContent mediaContent : listMediaWithDatabase) {
                        String path = file.getPath();
                        if (mediaContent.getPath().indexOf(path) == -1) {
                            continue;
                        }
                        if (MediaUtils.isVideo(path)) {
                            mediaContent.setCompressType(UploadContent.CompressType.NONE);
                        } else {
                            mediaContent.setCompressType(UploadContent.CompressType.COMPRESS_TARGET);
                        }
                        mediaContent.updateUploadContent(mContext);
                        break;
                    }
                    if (mListener != null && mContext != null && mContext instanceof Activity) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                state = AutoUploadNasState.COMPRESS_FAILED;
                                mListener.compressFailedMsg(R.string.auto_compress_low_memory_error);
                            }
                        });
                    }
                    ret = -1;
                    break;
                }
                String targetPath = null;
                // Chooses where the compressed JPEG is written. Internal files are overwritten in
                // place. SD files are skipped on KitKat. On Lollipop and later they go to the
                // cache directory first, with any stale cache file deleted, and are then moved
                // onto the card through the tree URI. Other versions write in place.
                if (!isSD(data)) {
                    targetPath = dir + File.separator + filename;
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    continue;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    targetPath = mContext.getCacheDir().getPath() + File.separator + filename;
                    File targetFile = new File(targetPath);
                    if (targetFile.exists()) {
                        targetFile.delete();
                    }
                } else {
                    targetPath = dir + File.separator + filename;
                }
                // copyCompressFile returns 0 whenever no exception escapes, and only then is the
                // path appended to the log and the file marked COMPRESSED.
                int copyResult = copyCompressFile(dir, filename, targetPath);
                if (copyResult == 0) {
                    if (compressLogString.toString().isEmpty()) {
                        compressLogString.append(data);
                    } else {
                        compressLogString.append("-SPRIT-");
                        compressLogString.append(data);
                    }
                    compressPrefs.putString("NON_UPLOAD_COMPRESS_FILE", compressLogString.toString());
                    compressPrefs.apply();
                    hasCompress = true;
                    file.setCompressType(UploadContent.CompressType.COMPRESSED);
                    file.updateUploadContent(mContext);
                    if (mListener != null && mContext != null && mContext instanceof Activity) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                state = AutoUploadNasState.COMPRESSING;
                                mListener.updateThumbnail(file.getPath());
                                mListener.compressingMsg(compressCurrent, compressFiles.size());
                            }
                        });
                    }
                }
                // The index advances for files whose copy failed as well, so compressingMsg counts
                // processed files rather than successful ones.
                compressCurrent++;
            }
            if (hasCompress) {
                uploadDataBase();
                compressPrefs.remove("NON_UPLOAD_COMPRESS_FILE");
                compressPrefs.apply();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == 0) {
                if (mListener != null && mContext != null && mContext instanceof Activity) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            state = AutoUploadNasState.COMPRESS_COMPLETE;
                            mListener.compressCompleteMsg(R.string.auto_compress_complete);
                        }
                    });
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private MyThread mThread;

    /**
     * Worker whose mRunning flag is the stop signal for the polling loops in processAutoUpload.
     * run enables the flag, performs one upload run, and then clears it through finishAutoBackup;
     * other threads stop it early with disableThread.
     */
    class MyThread extends Thread {
        private boolean mRunning = false;

        public synchronized void enableThread() {
            mRunning = true;
        }

        public synchronized void disableThread() {
            mRunning = false;
        }

        public boolean isEnableThread() {
            return mRunning;
        }

        @Override
        public void run() {
            enableThread();
            Timber.d(LOG_TAG + " startAutoBackup: 85 getState: " + mThread.getState());
            Timber.d(LOG_TAG + " start 83");

            processAutoUpload();
            finishAutoBackup();
        }
    }

    /**
     * Runs on the worker thread. When nothing is left to upload, it runs compress() instead if
     * compress mode has pending files. Otherwise each pass of the outer loop does three things. It
     * copies the next file not yet in uploadContents into the auto upload folder. It then starts
     * one UploadNas with that content and waits for its callback. The run ends when
     * uploadContents holds as many entries as there are files to upload.
     */
    public void processAutoUpload() {
        Timber.d(LOG_TAG + " processAutoUpload");
        boolean autoMode = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("SETTING_AUTO_UPLOAD_MODE", false);
        if (!autoMode)
            return;
        Timber.d(LOG_TAG + " start 214");
        // Unlike compress(), this scan includes removable roots on every version and also PNG
        // photos.
        List<UploadContent> listFiles = getListFiles(true, true);
        if (listFiles == null || listFiles.isEmpty()) {
            Timber.d(LOG_TAG + " list files is null");
            return;
        }
        final boolean isCompressMode = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("SETTING_AUTO_COMPRESS_MODE", false);
        List<UploadContent> listFileToUpload = new ArrayList<UploadContent>();
        // The pending list is computed only while the worker is enabled; otherwise it stays empty
        // and the while loop below does not run.
        if (mThread.isEnableThread()) {
            listFileToUpload = getListFileToUpload(listFiles);
            if (listFileToUpload == null || listFileToUpload.isEmpty() || listFileToUpload.size() == 0) {
                Timber.d(LOG_TAG + " list files to upload is null");
                // With nothing left to upload, the run falls through to compression only when
                // compress mode is on and some file is not yet compressed or deleted.
                if (isCompressMode) {
                    List<UploadContent> listCompressFiles = getListFileCompressDeleteYet(listFiles);
                    if (listCompressFiles != null && !listCompressFiles.isEmpty() && listCompressFiles.size() != 0)
                        compress();
                }
                return;
            }

            // mTotal counts the files the database does not list as uploaded; mCurr is compared
            // against it to detect completion.
            mTotal = listFileToUpload.size();
            mFailedCount = 0;
        }
        File dir = Utils.getAutoUploadFolder();
        UploadContent uploadContent = null;
        boolean isStarted = false;


        while (mThread.isEnableThread()) {

            Timber.d("PRDCV-Test Running thread!");

            // Each pass of the outer loop walks the pending list from the start; isUploadedContent
            // skips files already queued, so the next new file is taken.
            for (final UploadContent content : listFileToUpload) {
                if (dir == null) {
                    Timber.d(LOG_TAG + " dir null");
                    continue;
                }
                // Waits for the previous upload's callback before copying another file, so at most
                // one local copy is waiting for UploadNas.
                while (!isMoveNext && mThread.isEnableThread()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Timber.w(e);
                    }
                }
                if (!mThread.isEnableThread()) {
                    break;
                }
                if (isUploadedContent(content.getPath(), content.getId()))
                    continue;

                String path = content.getPath();
                File file = new File(path);

                //Check current folder is in nas or not
                SmbCifs backupCif = new SmbCifs();
                NasSettings nasSettings = NasSettings.load(mContext);
                if(!Utils.isMyBackupFolder(mContext, nasSettings, backupCif)) {
                    backupCif.logoff();
                    onFailedUploadNas(R.string.uploadFail_no_retry);
                    continue;
                } else {
                    //Close backupCif
                    backupCif.logoff();
                }
                // Local cache space must hold a full copy of the file; otherwise the run is
                // reported as failed for low memory.
                if (Utils.checkCacheMemoryAvaiable(file.length())) {
                    // Derives the subfolder below DCIM to mirror in the auto-upload folder.
                    // Example: for "/storage/emulated/0/DCIM/Camera/a.jpg" the next "/" after
                    // "DCIM" starts "/Camera". For a file directly in DCIM, that slash's index
                    // equals the parent's length, so the substring is empty. Without "DCIM", the
                    // whole parent path is used.
                    int startIndex = file.getAbsolutePath().indexOf("DCIM");
                    if (startIndex > 0) {
                        startIndex = file.getAbsolutePath().indexOf("/", startIndex);
                    }
                    if (startIndex < 0)
                        startIndex = 0;
                    String inDCIMFolderPath = file.getParent().substring(startIndex);
                    Timber.d("[debug_io] inDCIMFolderPath:" + inDCIMFolderPath);

                    File autoFolder = new File(dir.getPath(), inDCIMFolderPath);
                    autoFolder.mkdirs();
                    mCurrentFile = new File(autoFolder.getAbsolutePath(), file.getName());
                    Timber.d("[debug_io] mCurrentFolder:" + mCurrentFile.getAbsolutePath());
                    // The start message goes out once per run, with the first copied file's
                    // thumbnail and the shared current counter.
                    if (!isStarted) {
                        updateThumbnailPath = path;
                        if (mContext != null && mContext instanceof Activity && mListener != null) {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    state = AutoUploadNasState.UPLOADING;
                                    mListener.updateThumbnail(updateThumbnailPath);
                                    mListener.uploadStartMsg(current, mTotal);
                                }
                            });
                        }
                        isStarted = true;
                    }
                    // Files larger than 0xFFFFFFFF bytes are counted as failed and skipped
                    boolean isExceedSize = (Constants.MAX_UPLOAD_SIZE < file.length());
                    // The oversized file counts as a callback through onSuccessUploadNas with a
                    // null local name, which matches no entry but advances mCurr. Example: mTotal
                    // 3 with two files done, and the third oversized, brings mCurr to 3 and the
                    // run returns.
                    if (isExceedSize) {
                        mFailedCount++;
                        onSuccessUploadNas(null, mHashcode, false);
                        if (mCurr == mTotal)
                            return;
                        uploadContent = content;
                        continue;
                    }
                    // The channel copy is tried first. An IOException or a result of -1 falls back
                    // to copyFile; any value other than 0 counts as a failed copy.
                    int ret = 1;
                    try {
                        ret = copyFileChannel(file.getParent() + File.separator,
                                dir.getPath() + File.separator + inDCIMFolderPath + File.separator, file.getName());
                    } catch (IOException e) {
                        Timber.w(e);
                        ret = copyFile(file.getParent(), file.getName(), dir.getPath() + File.separator + inDCIMFolderPath);
                    }
                    if (ret == -1)
                        ret = copyFile(file.getParent(), file.getName(), dir.getPath() + File.separator + inDCIMFolderPath);
                    // A successful copy is recorded in autoFiles and uploadContents, and the
                    // session's end index grows by one. Example: a session at (2,2) becomes (2,3).
                    if (ret == 0) {
                        autoFiles.add(mCurrentFile);
                        content.setLocalUploadPath(mCurrentFile.getPath());
                        Timber.d(LOG_TAG + " local path = " + content.getLocalUploadPath());
                        //save upload status per session
                        addUploadList(content);
                        UploadSessionModel sessionModel = listInstance.get(mHashcode);
                        if (sessionModel != null) {
                            sessionModel.setEndIdx(sessionModel.getEndIdx() + 1);
                            listInstance.put(mHashcode, sessionModel);
                            Timber.d("ClearSession edit session " + mHashcode + "| end = " + sessionModel.getEndIdx());
                        }
                    } else {
                        Timber.d(LOG_TAG + " Copy file failed process next file!");
                        onFailedUploadNas(R.string.dialog_auto_upload_out_of_memory);
                        uploadContent = content;
                        continue;
                    }
                    Timber.d(LOG_TAG + " start 287");
                    if (autoFiles.size() % TOTAL_FILE_EACH_TIME != 0) {
                        uploadContent = content;
                        continue;
                    }
                    uploadContent = content;
                    break;
                } else {
                    onFailedUploadNas(R.string.dialog_low_memory_message);
                    Timber.d(LOG_TAG + " Not enough memory to auto upload");
                }
            }
            if (!mThread.isEnableThread()) {
                Timber.d(LOG_TAG + " Thread forced exit !!");
                break;
            }
            // Only the Wi-Fi enabled state is checked here. When it is off, onFailedUploadNas
            // stops the worker and no UploadNas is created in this pass.
            wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (wifi.isWifiEnabled() == false) {
                Timber.d(LOG_TAG + " Do not have wifi");
                onFailedUploadNas(R.string.auto_upload_wifi_msg);
            } else {
                Timber.d(LOG_TAG + " isMoveNext = " + isMoveNext);
                // A new UploadNas is created only when the previous one has called back and a file
                // was copied in this pass. This object is passed as its callback, and the wait
                // below ends when that callback sets isMoveNext.
                if (isMoveNext && uploadContent != null) {
                    isMoveNext = false;
                    uploadTask = new UploadNas(this, mHashcode, uploadContent);
                }
            }
            while ((!isMoveNext && mThread.isEnableThread())) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (!mThread.isEnableThread()) {
                break;
            }
            Timber.d(LOG_TAG + " info session " + mHashcode + " | uploadContent size = " + uploadContents.size() + "  | file size: " + listFileToUpload.size() + "  | autoFiles.isEmpty() = " + autoFiles.isEmpty());
            // The run ends when uploadContents holds as many entries as files were pending, or
            // when it is empty. Example: three pending files in a fresh list finish after the
            // third copy. Entries left from other open sessions also count toward the size.
            if (uploadContents.size() == listFileToUpload.size() || uploadContents.isEmpty()) {
                UploadSessionModel sessionModel = listInstance.get(mHashcode);
                if (sessionModel != null) {
                    // Marking the session finished lets the next success callback carrying this
                    // hash code remove its range from uploadContents.
                    sessionModel.setIsFinish(true);
                    listInstance.put(mHashcode, sessionModel);
                }
                break;
            }
        }
        // A normal end pauses one second before MyThread calls finishAutoBackup; a stopped worker
        // skips the pause.
        if (mThread.isEnableThread()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Timber.w(e);
            }
        }
        Timber.d(LOG_TAG + " finish auto backup");
    }

    /**
     * Both the media path and the MediaStore ID must match, so a new file reusing an old path is
     * not skipped.
     */
    private boolean isUploadedContent(String path, String id) {
        if (uploadContents != null) {
            for (UploadContent uploadedModel : uploadContents) {
                if (uploadedModel.getPath().equals(path) && uploadedModel.getId().equals(id)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * src and dst must end with a separator, because name is appended directly, and the
     * destination folder must already exist. Opening either stream can throw FileNotFoundException
     * to the caller. A zero-byte transfer throws IOException, which is passed on so the caller
     * falls back to copyFile; other exceptions return -1. On success, the source modification time
     * is copied and 0 is returned.
     */
    public int copyFileChannel(String src, String dst, String name) throws IOException {
        File sFile = new File(src + name);
        File dFile = new File(dst + name);
        FileChannel srcChannel = new FileInputStream(sFile).getChannel();
        FileChannel dstChannel = new FileOutputStream(dFile).getChannel();

        try {
            long size = srcChannel.size();
            long count;
            for (long pos = 0; pos < size; pos += count) {
                count = srcChannel.transferTo(pos, size, dstChannel);
                if (count == 0) {
                    throw new IOException();
                }
            }
            dFile.setLastModified(sFile.lastModified());
            return 0;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            Timber.w(e);
            return -1;
        } finally {
            if (srcChannel != null)
                srcChannel.close();
            if (dstChannel != null)
                dstChannel.close();
        }
    }

    /**
     * Takes folder paths without a trailing separator. It creates the destination folder, deletes
     * an existing file of the same name, copies in 1 KB blocks, and copies the source modification
     * time. It returns 0 on success and -1 after any exception.
     */
    private int copyFile(String src, String name, String dst) {
        int ret = -1;
        try {
            File destFolder = new File(dst);
            if (!destFolder.exists()) {
                destFolder.mkdirs();
            }
            File destFile = new File(dst + File.separator + name);
            if (destFile.exists()) {
                Timber.d(LOG_TAG + " Auto upload File exist");
                destFile.delete();
            }
            InputStream in = new FileInputStream(src + File.separator + name);
            OutputStream out = new FileOutputStream(dst + File.separator + name);
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
            destFile.setLastModified(new File(src + File.separator + name).lastModified());
            ret = 0;
        } catch (FileNotFoundException ex) {
            Timber.e(ex);
        } catch (Exception e) {
            Timber.e(e);
        }
        return ret;
    }

    /**
     * src is the original's folder and dst the full output path. After compressedFile writes dst,
     * on Lollipop and later a file on a writable SD card is moved back over the original through
     * the tree URI, and the scan then targets the original path. The media scanner is notified of
     * the resulting file. The return value is 0 unless an exception escapes; compressedFile's
     * result is not checked.
     */
    private int copyCompressFile(String src, String name, String dst) {
        int result = -1;
        try {
            File destFolder = new File(src);
            if (!destFolder.exists()) {
                destFolder.mkdirs();
            }
            File destFile = new File(src + "/" + name);
            compressedFile(destFile, dst);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String path = src + "/" + name;
                if(isSD(path)) {
                    boolean isMoveSuccess = moveCompressFile2SD(path, dst);
                    if(isMoveSuccess)
                        dst = path;
                }
            }
            Uri fileUri = Uri.fromFile(new File(dst));
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
            mContext.sendBroadcast(intent);

            result = 0;
        } catch (Exception e) {
            Timber.e(e);
        }
        return result;
    }

    /**
     * Reads the whole image, asks Thumbnail for a compressed bitmap, and re-encodes it as JPEG at
     * the quality stored in the debug preferences. Returns -1 when cache space is short, -2 on
     * some read or EXIF failures, and 0 otherwise, including for non-photos.
     */
    private int compressedFile(File inputFile, String outputPath) {

        int ret = -2;
        if (MediaUtils.isPhoto(inputFile.getName())) {
            Bitmap compressedBitmap = null;
            byte[] compressedImage = null;

            byte[] byteArray = null;
            try {
                byteArray = FileUtils.readFileToByteArray(inputFile);
            } catch (IOException e) {
                Timber.w(e);
            }

            Thumbnail thumbnail = null;
            if (byteArray != null) {
                thumbnail = Thumbnail.createCompressedImage(byteArray);
            }

            if (thumbnail != null) {
                compressedBitmap = thumbnail.getBitmap();
                SharedPreferences prefs = PhotoUploadApplication.getInstance().getSharedPreferences("PREF_DEBUG_INFO", Activity.MODE_PRIVATE);
                int compressRate = prefs.getInt(Constants.KEY_DEBUG_COMPRESS_QUALITY, Constants.DEFAULT_COMPRESS_QUALITY);

                if (compressedBitmap != null && thumbnail.isCompressed) {

                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    compressedBitmap.compress(Bitmap.CompressFormat.JPEG, compressRate, outputStream);
                    Timber.d("original:%d, compressed:%d", inputFile.length(), outputStream.size());
                    // Compression did not make the image smaller: keep the original image data
                    if (compressRate < 100 && outputStream.size() >= inputFile.length()) {
                        try {
                            File outputFile = new File(outputPath);
                            // When the output lies in the input's folder, as with in-place
                            // compression, nothing is copied and only the EXIF data of the
                            // original is rewritten.
                            if (!inputFile.getParent().equals(outputFile.getParent())) {
                                copyFile(inputFile.getParent(), inputFile.getName(), outputFile.getParent());
                            }
                            ExifInterface srcExifInf = new ExifInterface(inputFile.getPath());
                            exifOverwrite(outputPath, srcExifInf, srcExifInf.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0), srcExifInf.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
                            ret = 0;
                        } catch (IOException err) {
                            Timber.w(err);
                        }
                        return ret;
                    }
                    compressedImage = outputStream.toByteArray();
                    if (compressedImage != null) {
                        // Cache space for the encoded bytes is checked first. A shortfall is
                        // reported through onFailedUploadNas, which also stops the auto-upload
                        // worker.
                        boolean canSave = Utils.checkCacheMemoryAvaiable(compressedImage.length);
                        if (!canSave) {
                            onFailedUploadNas(R.string.dialog_low_memory_message);
                            ret = -1;
                            if (outputStream != null) {
                                try {
                                    outputStream.flush();
                                    outputStream.close();
                                } catch (IOException e) {
                                    Timber.w(e);
                                }
                            }
                            compressedBitmap.recycle();
                            return ret;
                        }
                        FileOutputStream fos = null;
                        try {
                            File outputFile = null;
                            outputFile = new File(outputPath);
                            ExifInterface srcExifInf = new ExifInterface(inputFile.getPath());

                            // An existing output is overwritten only when it is a regular,
                            // writable file; otherwise no bytes are written, but the EXIF rewrite
                            // is still attempted.
                            if (outputFile.exists()) {
                                if (outputFile.isFile() && outputFile.canWrite()) {
                                    fos = new FileOutputStream(outputFile);
                                    fos.write(compressedImage);
                                    fos.close();
                                    fos = null;
                                }
                            } else {
                                fos = new FileOutputStream(outputFile);
                                fos.write(compressedImage);
                                fos.flush();
                                fos.close();
                                fos = null;
                            }
                            // The EXIF dimensions are set to the re-encoded bitmap's size, not the
                            // original's.
                            exifOverwrite(outputFile.getPath(), srcExifInf, compressedBitmap.getWidth(), compressedBitmap.getHeight());
                            ret = 0;
                        } catch (FileNotFoundException e) {
                            ret = 0;
                            Timber.w(e);
                        } catch (IOException e) {
                            Timber.w(e);
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    Timber.w(e);
                                }
                            }
                            if (outputStream != null) {
                                try {
                                    outputStream.flush();
                                    outputStream.close();
                                } catch (IOException e) {
                                    Timber.w(e);
                                }
                            }
                            compressedBitmap.recycle();
                        }
                        return ret;
                    }
                } else if (compressedBitmap != null) {
                    try {
                        File outputFile = new File(outputPath);
                        if (!inputFile.getParent().equals(outputFile.getParent())) {
                            copyFile(inputFile.getParent(), inputFile.getName(), outputFile.getParent());
                        }
                        ExifInterface srcExifInf = new ExifInterface(inputFile.getPath());
                        exifOverwrite(outputPath, srcExifInf, srcExifInf.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0), srcExifInf.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
                    } catch (IOException err) {
                        Timber.w(err);
                        // Fallback when ExifInterface fails: the original bytes are read into one
                        // buffer sized from the file length, and the Artist tag is written with
                        // ExifTouch instead.
                        try {
                            FileInputStream streamIn = null;
                            streamIn = new FileInputStream(inputFile);
                            byte[] buffer = new byte[(int) inputFile.length()];
                            streamIn.read(buffer, 0, (int) inputFile.length());
                            if (streamIn != null) {
                                streamIn.close();
                            }

                            ExifTouch exifTouch = new ExifTouch();
                            exifTouch.init();
                            exifTouch.setData(buffer);
                            // Tag 315 (0x013B) is Artist
                            exifTouch.setStringTag(315, Constants.EXIF_ARTIST_NAME);

                            // Save with the exif library
                            exifTouch.saveFile(outputPath);
                        } catch (Exception e) {
                            Timber.w(e);
                            return ret;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Moves the compressed file at outputPath onto the original's location through the stored SD
     * tree URI and returns SDWrite's result; copyCompressFile keeps dst only when this returns
     * false.
     */
    private boolean moveCompressFile2SD(String inputFilePath, String outputPath) {
        File file = new File(inputFilePath);
        String inputDir = file.getParent();
        String inputFile = file.getName();

        SDPreference sdPreference = new SDPreference(mContext);
        Uri sd = sdPreference.loadUri();
        SDWrite sdWrite = new SDWrite(mContext, sd);
        return sdWrite.move(outputPath, inputDir + "/" + inputFile, true);
    }

    /**
     * Continues only when NAS settings exist and logon returns 3. It looks up the database file by
     * name in the backup folder and reads it. The callback writes the received bytes to a ".tmp"
     * file in the download folder and replaces the local database only when the temp length equals
     * the reported size, so a short transfer leaves the local copy as it was.
     */
    private void downloadDatabase() {
        NasSettings nasSettings = NasSettings.load(mContext);
        if (nasSettings.isExist()) {
            String ipAddr = nasSettings.getIp();
            String id = nasSettings.getUsername();
            String pass = nasSettings.getPassword();
            String share = nasSettings.getShare();
            String myBackupsFolder = nasSettings.getPath();
            myBackupsFolder = (myBackupsFolder == null ? "" : myBackupsFolder);
            SmbCifs cifs = new SmbCifs();
            int connectVal = cifs.logon(ipAddr, id, pass);
            if (connectVal == 3) {
                cifs.connectShare(share);
                //Check file database is exist or not
                FileInfo fileDatabase= checkFileDataBaseExists(cifs, myBackupsFolder);
                //Copy database to application database path
                if (fileDatabase != null) {
                    // The file size is cast to int for readFile. Each callBack call deletes the
                    // temp file and writes only that call's buffer, so the move happens only when
                    // one buffer holds the whole file.
                    cifs.readFile(fileDatabase.path, fileDatabase.fileName, (int) fileDatabase.fileSize, new ReadWriteFileCallBack() {
                        @Override
                        public byte[] callBackUpload(long offset, int sizeBuffer) {
                            // This callback is used only for writes; returning an empty array is
                            // enough for a download.
                            return new byte[0];
                        }

                        @Override
                        public void callBack(byte[] bufferRecv, int fileSize,int  readedSize, String name) {
                            String path = Util.getDownloadFolder();
                            File file = new File(path + File.separator + UploadDBHelper.deviceDb + ".tmp");
                            if (file.exists()) {
                                file.delete();
                            }
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(file);
                                fos.write(bufferRecv);
                            } catch (IOException e) {
                                Timber.w(e);
                            } finally {
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                        Timber.w(e);
                                    }
                                }
                            }
                            // renameFile
                            if (file != null && file.exists()) {
                                try {
                                    if (file.length() == fileSize) {
                                        File newFile = new File(UploadDBHelper.dataBasePath);
                                        Timber.d(LOG_TAG + " Store Local Database path " + newFile.getPath());

                                        if (newFile != null && newFile.exists()) {
                                            newFile.delete();
                                        }
                                        FileUtils.moveFile(file, newFile);
                                    }
                                } catch (IOException e) {
                                    Timber.w(e);
                                }
                            }
                        }
                    });
                } else {
                    Timber.d(LOG_TAG + " There is no database file on Example NAS ");
                }
                cifs.logoff();
            }
        }
    }

    /**
     * Returns the first entry whose name equals UploadDBHelper.deviceDb exactly, or null when the
     * listing is null or has no such entry.
     */
    private FileInfo checkFileDataBaseExists(SmbCifs cifs, String myBackupsFolder) {
        ArrayList<FileInfo> listFile = cifs.obtainItemList(myBackupsFolder);
        if(listFile != null){
            for(FileInfo file: listFile) {
                UploadDBHelper db = UploadDBHelper.getInstance();
                if(UploadDBHelper.deviceDb.equals(file.fileName)) {
                    //This file is database file
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Pushes the local tracking database to the NAS backup folder. Nothing happens without a
     * context, NAS settings, a logon result of 3, a non-empty database path or an existing file.
     * The upload reads the file on demand, and the session is logged off on every path after logon
     * succeeds.
     */
    public void uploadDataBase() {
        if (mContext == null)
            return;
        NasSettings nasSettings = NasSettings.load(mContext);
        if (nasSettings.isExist()) {
            String ipAddr = nasSettings.getIp();

            String id = nasSettings.getUsername();
            String pass = nasSettings.getPassword();
            String share = nasSettings.getShare();
            String myBackupsFolder = nasSettings.getPath();
            myBackupsFolder = (myBackupsFolder == null ? "" : myBackupsFolder);

            SmbCifs cifs = new SmbCifs();
            int connectVal = 0;
            connectVal = cifs.logon(ipAddr, id, pass);
            if (connectVal == 3) {
                cifs.connectShare(share);

                UploadDBHelper.getInstance();
                String dataBaseFileTemp = UploadDBHelper.dataBasePath;
                if(dataBaseFileTemp.equals("")) {
                    Timber.d(LOG_TAG + " Do not upload Database file");
                    cifs.logoff();
                    return;
                }
                UploadDBHelper db = UploadDBHelper.getInstance();
                dataBaseFileTemp = UploadDBHelper.dataBasePath;

                File fileDatabase = new File(dataBaseFileTemp);
                if (fileDatabase == null || !fileDatabase.exists()) {
                    cifs.logoff();
                    return;
                }
                Timber.d(LOG_TAG + " database name = " + fileDatabase.getName());
                Timber.d(LOG_TAG + " Upload database result: " + cifs.uploadFile(myBackupsFolder, fileDatabase.getName(), FileUtils.sizeOf(fileDatabase), new ReadWriteFileCallBack() {
                    @Override
                    public void callBack(byte[] fileBuffer,int  RWSize, int offset, String name) {

                        Timber.d(LOG_TAG + " uploadDatabaseFile" + name + RWSize);
                    }

                    @Override
                    public byte[] callBackUpload(long offset,  int RWSize) {
                        UploadDBHelper db = UploadDBHelper.getInstance();
                        String dataBaseFileTemp = UploadDBHelper.dataBasePath;

                        File fileDatabaseTemp = new File(dataBaseFileTemp);

                        Timber.d(LOG_TAG + " uploadDatabaseFile filesize = " + fileDatabaseTemp.length() + "offset " + offset + "length " + RWSize);
                        byte[] bytes = null;
                        try {
                            RandomAccessFile f = new RandomAccessFile(fileDatabaseTemp, "r");
                            f.seek(offset);

                            bytes = new byte[RWSize];
                            f.read(bytes);
                            f.close();
                        } catch (Exception e) {
                            Timber.w(e);
                            return null;
                        }
                        return bytes;
                    }
                }));
                cifs.logoff();
            }
        }
    }

    /**
     * Maps an uploader index to an autoFiles index. Example: with batchSize 1, size 5 and index 0
     * the result is 0 + (5/1 − 1) × 1 = 4, the newest file. When size ≤ batchSize the index is
     * returned unchanged, and a negative index gives 0.
     */
    private int getActualNumber(int size, int index, final int batchSize) {
        if (index < 0)
            return 0;
        return ((size > batchSize) ? (index + ((((size / batchSize)) - 1) * batchSize)) : index);
    }

    @Override
    public void onUploading(int index) {
        if (index < 0) {
            if (mContext != null && mContext instanceof Activity && mListener != null) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        state = AutoUploadNasState.UPLOADING;

                        mListener.uploadingMsg(mCurr, mTotal);
                    }
                });
            }
        } else {
            int fileIndex = getActualNumber(autoFiles.size(), index, TOTAL_FILE_EACH_TIME);
            if (fileIndex >= autoFiles.size()) {
                Timber.e(LOG_TAG + " convert index error !!!!");
            } else {
                final File uploadingFile = autoFiles.get(fileIndex);
                if (mListener != null && mContext != null && mContext instanceof Activity) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            state = AutoUploadNasState.UPLOADING;

                            mListener.updateThumbnail(uploadingFile.getAbsolutePath());
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onSuccessUploadNas() {
        isMoveNext = true;
        if (mCurr == mTotal) {
            stopAutoBackup();
            compress();
        }
    }

    @Override
    public void onSuccessUploadNas(String localFileName, int hashcode, boolean isSkip) {
        Timber.d("AutoUpload - PRDCV onSuccessUploadNas: hashcode = " + hashcode);

        if (uploadContents != null && !uploadContents.isEmpty()) {
            for (UploadContent uploadModel : uploadContents) {
                String sourcePath = uploadModel.getLocalUploadPath();
                if (sourcePath != null && sourcePath.equals(localFileName)) {
                    uploadModel.setCompressType(UploadContent.CompressType.NONE);
                    if (isSkip) {
                        uploadModel.setCompressType(UploadContent.CompressType.SKIP);
                    } else {
                        boolean isCompressMode = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("SETTING_AUTO_COMPRESS_MODE", false);
                        boolean isDeleteMode = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("SETTING_AUTO_DELETE_MODE", false);
                        if (isCompressMode) {
                            if (MediaUtils.isPhoto(sourcePath)) {
                                uploadModel.setCompressType(UploadContent.CompressType.COMPRESS_TARGET);
                            }
                        }
                        if (isDeleteMode) {
                            uploadModel.setCompressType(UploadContent.CompressType.DELETE_TARGET);
                        }
                    }

                    uploadModel.setId(uploadModel.getId());
                    uploadModel.saveUploadContent(mContext);
                    Timber.d(LOG_TAG + " Save Upload content " + uploadModel.getPath() + uploadModel.getId());
                    uploadDataBase();
                    break;
                }
            }
        }
        if (uploadContents != null && !uploadContents.isEmpty()) {
            UploadSessionModel session = listInstance.get(hashcode);
            // A session's range is cleared only after processAutoUpload has marked it finished;
            // open sessions keep their entries so isUploadedContent still skips them.
            if (session != null && session.isFinish()) {
                Timber.e("ClearSession Before clear size: " + uploadContents.size() + " isFinish: " + session.isFinish());
                List<UploadContent> removeList = new ArrayList<UploadContent>();
                for (int i = 0; i < uploadContents.size(); i++) {
                    UploadContent content = uploadContents.get(i);
                    // The end bound is exclusive. Example: a session at (3,5) removes whichever of
                    // the entries at indices 3 and 4 exist.
                    if (i >= session.getStartIdx() && i < session.getEndIdx()) {
                        removeList.add(content);
                    }
                }

                if (!removeList.isEmpty()) {
                    uploadContents.removeAll(removeList);
                    Timber.e("ClearSession After clear size: " + uploadContents.size() + " hashcode = " + hashcode);
                }


                listInstance.remove(hashcode);
            }
        }
        Timber.d(LOG_TAG + " addToDataBase");
        // Callbacks from an older session still save their results but leave the current session's
        // counters and messages alone.
        if (hashcode == mHashcode) {
            mCurr++;
            if (mListener != null && mContext != null && mContext instanceof Activity) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Messages are skipped once the Activity is finishing, though mCurr has
                        // already been incremented.
                        if (!((Activity) mContext).isFinishing()) {
                            Timber.d(LOG_TAG + " mListener: " + mListener);

                            if (mCurr == mTotal) {
                                state = AutoUploadNasState.COMPLETE;

                                mListener.uploadCompleteMsg(mTotal, mFailedCount);
                            } else {
                                state = AutoUploadNasState.UPLOADING;

                                mListener.uploadingMsg(mCurr, mTotal);
                            }
                        }
                    }
                });
            }


        }
    }

    @Override
    public void onFailedUploadNas(final int errMsgId) {
        Timber.d("PRDCV_SECONDS [AUTO UPLOAD] > UploadNas Fail");
        isMoveNext = true;

        if (mCurrentFile != null && mCurrentFile.exists()) {
            mCurrentFile.delete();
        }
        if (mListener != null && mContext != null && mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    state = AutoUploadNasState.FAILED;

                    mListener.uploadFailedMsg(errMsgId);
                }
            });
        }

        stopAutoBackup();
        resetUpLoadList();
        listInstance.remove(mHashcode);
    }

    /**
     * Copies the listed EXIF tags from the source onto the file at destinationPath. ImageWidth and
     * ImageLength are replaced by the given dimensions and Artist by the app constant, and tags
     * with a null value are skipped. Tags not in the list keep what the destination already has.
     * With a null source nothing is written or saved.
     */
    private void exifOverwrite(String destinationPath, ExifInterface srcExifInf, int width, int height) throws IOException {
        Timber.d("DEBUG exifOverwrite()");
        String[] tags = {
                "Artist", "BitsPerSample", "Compression", "Copyright", "DateTime", "ImageDescription",
                "ImageLength", "ImageWidth", "JPEGInterchangeFormat", "JPEGInterchangeFormatLength", "Make", "Model",
                "Orientation", "PhotometricInterpretation", "PlanarConfiguration", "PrimaryChromaticities",
                "ReferenceBlackWhite", "ResolutionUnit", "RowsPerStrip", "SamplesPerPixel", "Software",
                "StripByteCounts", "StripOffsets", "TransferFunction", "WhitePoint", "XResolution", "YCbCrCoefficients",
                "YCbCrPositioning", "YCbCrSubSampling", "YResolution", "ApertureValue", "BrightnessValue", "CFAPattern",
                "ColorSpace", "ComponentsConfiguration", "CompressedBitsPerPixel", "Contrast", "CustomRendered",
                "DateTimeDigitized", "DateTimeOriginal", "DeviceSettingDescription", "DigitalZoomRatio", "ExifVersion",
                "ExposureBiasValue", "ExposureIndex", "ExposureMode", "ExposureProgram", "ExposureTime", "FNumber",
                "FileSource", "Flash", "FlashEnergy", "FlashpixVersion", "FocalLength", "FocalLengthIn35mmFilm",
                "FocalPlaneResolutionUnit", "FocalPlaneXResolution", "FocalPlaneYResolution", "GainControl",
                "ISOSpeedRatings", "ImageUniqueID", "LightSource", "MakerNote", "MaxApertureValue", "MeteringMode",
                "NewSubfileType", "OECF", "PixelXDimension", "PixelYDimension", "RelatedSoundFile", "Saturation",
                "SceneCaptureType", "SceneType", "SensingMethod", "Sharpness", "ShutterSpeedValue",
                "SpatialFrequencyResponse", "SpectralSensitivity", "SubfileType", "SubSecTime", "SubSecTimeDigitized",
                "SubSecTimeOriginal", "SubjectArea", "SubjectDistance", "SubjectDistanceRange", "SubjectLocation",
                "UserComment", "WhiteBalance", "GPSAltitude", "GPSAltitudeRef", "GPSAreaInformation", "GPSDOP",
                "GPSDateStamp", "GPSDestBearing", "GPSDestBearingRef", "GPSDestDistance", "GPSDestDistanceRef",
                "GPSDestLatitude", "GPSDestLatitudeRef", "GPSDestLongitude", "GPSDestLongitudeRef", "GPSDifferential",
                "GPSImgDirection", "GPSImgDirectionRef", "GPSLatitude", "GPSLatitudeRef", "GPSLongitude",
                "GPSLongitudeRef", "GPSMapDatum", "GPSMeasureMode", "GPSProcessingMethod", "GPSSatellites", "GPSSpeed",
                "GPSSpeedRef", "GPSStatus", "GPSTimeStamp", "GPSTrack", "GPSTrackRef", "GPSVersionID",
                "InteroperabilityIndex", "ThumbnailImageLength", "ThumbnailImageWidth", "DNGVersion", "DefaultCropSize",
                "ThumbnailImage", "PreviewImageStart", "PreviewImageLength", "AspectFrame", "SensorBottomBorder",
                "SensorLeftBorder", "SensorRightBorder", "SensorTopBorder", "ISO", "JpgFromRaw"
        };

        //カメラから取り込んだ当該ファイルが所有しているexif情報を参照し、指定したexif情報のみ選択して保存先ファイルに上書きする。
        ExifInterface destinationExif = new ExifInterface(destinationPath);
        int length = tags.length;
        if (srcExifInf != null) {
            for (int tagIndex = 0; tagIndex < length; tagIndex++) {
                String attribute = srcExifInf.getAttribute(tags[tagIndex]);
                Timber.d("DEBUG 項目 = " + tags[tagIndex]);
                Timber.d("DEBUG オリジナル = " + attribute);

                Timber.d("DEBUG 圧縮(設定前) = " + destinationExif.getAttribute(tags[tagIndex]));

                // The switch compares against the ExifInterface constants, whose values equal the
                // tag names in the array, so only those three tags are replaced.
                switch (tags[tagIndex]) {
                    case ExifInterface.TAG_IMAGE_WIDTH:
                        attribute = String.valueOf(width);
                        break;
                    case ExifInterface.TAG_IMAGE_LENGTH:
                        attribute = String.valueOf(height);
                        break;
                    case ExifInterface.TAG_ARTIST:
                        attribute = Constants.EXIF_ARTIST_NAME;
                        break;

                }
                if (attribute != null) {
                    destinationExif.setAttribute(tags[tagIndex], attribute);
                    Timber.d("DEBUG 圧縮(設定後) = " + destinationExif.getAttribute(tags[tagIndex]));
                }
            }
            // All attributes are written to the file in a single save after the loop.
            destinationExif.saveAttributes();


        }
    }
}
