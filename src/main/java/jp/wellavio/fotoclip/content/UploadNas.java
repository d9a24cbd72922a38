/*
 * Uploads local photos and videos to a share on a NAS over SMB/CIFS and puts a thumbnail of each
 * into a hidden folder beside them. The constructor does the setup on the caller's thread: it
 * collects either every plain file in the auto-upload folder or one content's local copy, checks
 * Wi-Fi and the saved NAS settings, logs on, connects the share and starts TaskAction. TaskAction
 * holds the static lock UploadSyncAuto and handles each file in turn. It picks a year/month
 * folder, settles name clashes, uploads the original and the thumbnail under .tmp names, stamps
 * their attributes, renames them to final names and deletes the local file. Results go back
 * through UploadNasCallback, and the static uploadingList records the temporary remote names.
 */
package jp.wellavio.fotoclip.content;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.zennolor.samba.FileInfo;
import com.zennolor.samba.ReadWriteFileCallBack;
import com.zennolor.samba.SmbCifs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.wellavio.fotoclip.Logger;
import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.model.Constants;
import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.model.PhotoUploadApplication;
import jp.wellavio.fotoclip.model.UploadContent;
import jp.wellavio.fotoclip.model.util.DeleteTmpFileTask;
import jp.wellavio.fotoclip.model.util.Exif;
import jp.wellavio.fotoclip.model.util.Thumbnail;
import jp.wellavio.fotoclip.model.util.UploadInfo;
import jp.wellavio.fotoclip.model.util.Util;
import jp.wellavio.fotoclip.utils.MediaUtils;
import jp.wellavio.fotoclip.utils.Utils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

import timber.log.Timber;

/**
 * Because it implements ReadWriteFileCallBack, an instance can itself serve upload chunks, which
 * it reads from whichever file fileToUpload currently holds.
 */
public class UploadNas implements ReadWriteFileCallBack {
    private static final String TAG = "PRDCV-" + UploadNas.class.getSimpleName();

    private Context mContext;
    private NasSettings mNasSettings;
    private List<File> mFileList;
    private SmbCifs mSmbCifs;
    private UploadNasCallback mCallback;
    /**
     * The Wi-Fi state is read once in the constructor and again in onPostExecute after a failed
     * run, to choose the Wi-Fi message.
     */
    private WifiManager wifi;
    /**
     * isLogon becomes true only when logon returns 3, and cancelUploading and finalize log off
     * only while it is set. isDelete decides whether onCancelled starts DeleteTmpFileTask.
     * isUploadFailed is reset for each file and set only when the original itself fails to upload,
     * which picks the message in onPostExecute.
     */
    private boolean isLogon = false, isDelete = true, isUploadFailed = false;
    private TaskAction uploadTask = null;
    /**
     * doInBackground holds this static lock for its whole loop, so the loops of tasks from
     * different instances run one after another, even on the thread pool.
     */
    static Object UploadSyncAuto = new Object();

    /**
     * removeInstance takes this instance out of the static list once the task has reported its
     * result.
     */
    private static List<UploadNas> manualUploadNas = new ArrayList<>();
    /**
     * The file the loop is working on. The class-level callBackUpload reads its chunks from it, so
     * it must be set before any upload that uses this instance as callback.
     */
    private File fileToUpload;

    /**
     * A static list of folder/name pairs for temporary remote files, created lazily by initList.
     * An entry is added after every uploadFile call, whatever the result, and removed only when
     * the matching rename succeeds. Removal builds a new UploadInfo, so it relies on UploadInfo's
     * equals to find the entry.
     */
    private static ArrayList<UploadInfo> uploadingList;
    /**
     * Local paths taken for this run. A path leaves the list once its original has been renamed to
     * its final name on the NAS, so the paths still listed are those not yet done.
     */
    private List<String> autoProcessingPath = new ArrayList<>();

    /**
     * When null, the run takes every plain file in the auto-upload folder. Otherwise it handles
     * only this content's local copy, and names and dates come from the content's own path.
     */
    private UploadContent mUploadContent = null;
    /**
     * Passed back unchanged with every per-file success callback, so the listener can tell which
     * caller the file belongs to.
     */
    private int parentHashcode = 0;

    /**
     * onSuccessUploadNas() fires once, when the whole task returns 1. The per-file form fires for
     * each file uploaded, zero-length or already present, and skipped is true when nothing was
     * sent. onFailedUploadNas gets a string resource id. onUploading gets the loop index before
     * each file and -1 for every chunk read.
     */
    public interface UploadNasCallback {
        void onSuccessUploadNas();

        void onSuccessUploadNas(String fileUploadName, int parentHashcode, boolean skipped);

        void onFailedUploadNas(int msg);

        void onUploading(int progress);
    }

    /**
     * Every failed check reports a string id and returns before a task exists, so uploadTask stays
     * null and cancelUploading then does nothing. Logon and connectShare run here, on the caller's
     * thread.
     */
    public UploadNas(UploadNasCallback callback, int parentHashcode, UploadContent content) {
        this.parentHashcode = parentHashcode;
        mUploadContent = content;
        Timber.d("PRDCV s");
        mCallback = callback;
        isLogon = false;
        try {
            // Without an application context, nothing below can run, so the failure is reported as
            // "no file".
            mContext = PhotoUploadApplication.getInstance().getApplicationContext();
        } catch (Exception e) {
            Timber.d("PRDCV failed 54: Stop auto upload");
            if (mCallback != null) {
                mCallback.onFailedUploadNas(R.string.auto_upload_nofile);
            }
            return;
        }

        // This must run before any upload, because addUploadList appends to the static list
        // without checking it.
        initList();

        // Only whether Wi-Fi is switched on is checked here, not whether a network is connected.
        wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (!wifi.isWifiEnabled()) {
            Timber.d("PRDCV Wifi not enable");
            if (mCallback != null) {
                mCallback.onFailedUploadNas(R.string.auto_upload_wifi_msg);
            }
            return;
        }

        mFileList = new ArrayList<>();
        File folder = Utils.getAutoUploadFolder();

        // With no auto-upload folder, the single content file is not added either and the
        // empty-list check is skipped. The task then runs with no files and reports success.
        // With single content, only its own copy is taken; other files in the folder wait for
        // their own upload.
        if (folder != null) {
            // listFiles returns null when the folder cannot be read. Subdirectories are left out,
            // so only the folder's own files are uploaded.
            File listFile[] = folder.listFiles();
            if (listFile != null && mUploadContent == null) {
                for (int i = 0; i < listFile.length; i++) {
                    if (!listFile[i].isDirectory()) {
                        mFileList.add(listFile[i]);
                        autoProcessingPath.add(listFile[i].getPath());
                    }
                }
            }

            if (mUploadContent != null && mUploadContent.getLocalUploadPath() != null) {
                // The local copy is added only if it exists. A missing copy leaves the list empty
                // and leads to the "no file" report below.
                File singleFile = new File(mUploadContent.getLocalUploadPath());
                if (singleFile.exists()) {
                    mFileList.add(singleFile);
                    autoProcessingPath.add(singleFile.getPath());
                }
            }


            if (mFileList.size() <= 0) {
                Timber.d("PRDCV No file to auto upload");
                if (mCallback != null) {
                    mCallback.onFailedUploadNas(R.string.auto_upload_nofile);
                }
                return;
            }
        }


        // Settings are loaded fresh for each instance. Without saved settings, the run fails with
        // the general upload message before any logon.
        mNasSettings = NasSettings.load(mContext);

        if (!mNasSettings.isExist()) {
            if (mCallback != null) {
                mCallback.onFailedUploadNas(R.string.uploadFail_mess);
            }
            return;
        } else {

            mSmbCifs = new SmbCifs();

            // Only a status of 3 counts as logged on. Any other value ends construction with the
            // general failure message.
            int logonStatus = mSmbCifs.logon(mNasSettings.getIp(), mNasSettings.getUsername(), mNasSettings.getPassword());
            if (logonStatus == 3) {
                isLogon = true;
            } else {
                mCallback.onFailedUploadNas(R.string.uploadFail_mess);
                return;
            }

            // The task is started only after logon succeeded and the share from the settings has
            // been connected. It runs on the thread pool rather than AsyncTask's default serial
            // executor.
            mSmbCifs.connectShare(mNasSettings.getShare());
            uploadTask = new TaskAction();
            uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * All list helpers are static synchronized, so they share the class lock and can be called
     * from the upload thread while others read the list.
     */
    private static synchronized void addUploadList(String folder, String name) {
        UploadInfo info = new UploadInfo(folder, name);
        uploadingList.add(info);
    }

    private static synchronized void initList() {
        if (uploadingList == null) {
            uploadingList = new ArrayList<>();
        }
    }

    private static synchronized void removeUploadList(String folder, String name) {
        UploadInfo info = new UploadInfo(folder, name);
        uploadingList.remove(info);
    }

    /**
     * Returns the shared list itself, not a copy, so later adds and removes show through it.
     */
    public static synchronized ArrayList<UploadInfo> getUploadList() {
        return uploadingList;
    }

    /**
     * Ignores its parameters. It returns 1 when the loop ends and -1 as soon as one file's upload
     * does not end in success; files after that one are left untouched on disk.
     */
    private class TaskAction extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            // Minimum priority keeps the upload thread from competing with the UI thread.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            Timber.e("PRDCV_SECONDS ------> MANUAL UPLOAD [TaskAction] doInBackground [" + System.identityHashCode(this) + "]");
            synchronized (UploadSyncAuto) {
                Timber.d("PRDCV doInBackground line 173");
                // Every file that reaches the upload sets this to FAIL, and only a successful
                // final rename sets it back. The check at the end of each file then decides
                // whether the task stops.
                UploadResult uploadResult = UploadResult.UPLOAD_SUCCESS;
                String nasPath = mNasSettings.getPath();
                String parentFolder;
                String uploadFolder;
                // A null path becomes empty, so the folders built below become "/" + name at the
                // root of the share.
                if (nasPath == null) {
                    nasPath = "";
                }
                Timber.d("PRDCV doInBackground line 177");
                File thumbnailFile = null;

                // The parent is found by cutting "/" + save folder name out of the NAS path. For
                // example, path "/photos/Clip" with save folder "Clip" gives parent "/photos",
                // where "Clip" is created if its attributes cannot be read. In this class, type 1
                // is used with readAttributesFile for folders and 0 for files.
                if (mNasSettings.getSaveFolderName() != null && !mNasSettings.getSaveFolderName().isEmpty()) {
                    parentFolder = nasPath.replace("/" + mNasSettings.getSaveFolderName(), "");
                    FileInfo result = mSmbCifs.readAttributesFile(parentFolder, 1, mNasSettings.getSaveFolderName());
                    if (result == null) {
                        mSmbCifs.createNewFolder(parentFolder, mNasSettings.getSaveFolderName());
                    }
                }
                // The hidden thumbnail folder sits directly under the NAS path and is created once
                // per run if missing.
                FileInfo thumbnailFolderInfo = mSmbCifs.readAttributesFile(nasPath, 1, ".Fotoclip_Thumbnail");
                if (thumbnailFolderInfo == null) {
                    mSmbCifs.createNewFolder(nasPath, ".Fotoclip_Thumbnail");
                } else {
                    Timber.d("Thumbnail folder is existed!");
                }

                String thumbnailFolder = nasPath + "/.Fotoclip_Thumbnail";
                for (int i = 0; i < mFileList.size(); i++) {
                    // Reset for each file, so after an early return of -1 it tells whether the
                    // original of that file failed to upload.
                    isUploadFailed = false;
                    // A file that vanished since the list was built is skipped with no callback.
                    if (!mFileList.get(i).exists()) {
                        Timber.d("PRDCV_SECONDS Uploading [" + i + "]" + mFileList.get(i).getName());
                        continue;
                    }
                    Timber.d("PRDCV doInBackground line 184");
                    fileToUpload = mFileList.get(i);
                    /**
                     * Xoá bỏ file upload có dung lượng file = 0byte
                     * **/
                    if (fileToUpload.length() == 0) {
                        if (mCallback != null) {
                            mCallback.onSuccessUploadNas(fileToUpload.getPath(), parentHashcode, false);
                        }
                        fileToUpload.delete();
                        continue;
                    }

                    // Progress here is the file's index in the list. During the upload, each chunk
                    // sends -1 instead.
                    if (mCallback != null) {
                        mCallback.onUploading(i);
                    }
                    uploadResult = UploadResult.UPLOAD_FAIL;

                    // This first value survives only if the second same-name lookup below returns
                    // null. Every other path to the upload overwrites it with the local name or a
                    // suffixed one.
                    String finalOriginalName;
                    if (mUploadContent != null) {
                        finalOriginalName = generateUploadFileName(mUploadContent);
                    } else {
                        finalOriginalName = fileToUpload.getName();
                    }

                    /** 選択したファイル名を取得　**/
                    String originalName = fileToUpload.getName();
                    // For single content the date comes from the content's own path rather than
                    // from its local copy.
                    String exifDateString;
                    if (mUploadContent != null) {
                        exifDateString = generateUploadFileName(mUploadContent);
                    } else {
                        exifDateString = Utils.getExifDateString(fileToUpload);
                    }

                    //**　追加パターンを間違っている場合処理しない　**/
                    if (mUploadContent != null && mUploadContent.getPath() != null && mUploadContent.getPath().indexOf(originalName) == -1) {
                        // This applies when single content is given and its path does not contain
                        // the name of its local copy: the copy is reported as skipped and deleted
                        // without being uploaded.
                        Timber.d("DEBUG 違うから処理しない?");
                        if (mCallback != null) {
                            mCallback.onSuccessUploadNas(fileToUpload.getPath(), parentHashcode, true);
                        }
                        fileToUpload.delete();
                    } else {
                        // A name without a dot is skipped with no callback and stays on disk. The
                        // continue jumps past the failure check, so the task goes on.
                        if (originalName.lastIndexOf(".") == -1) {
                            continue;
                        }

                        // The first four characters of exifDateString name the year folder and
                        // characters 4-5 the month folder, so a string starting "YYYYMM" files
                        // under "YYYY年/MM月". Utils.getExifDateString always gives at least the
                        // 15 characters "yyyyMMdd_HHmmss".
                        String dateString = exifDateString.substring(0, 15);
                        String year = dateString.substring(0, 4);
                        String month = dateString.substring(4, 6);

                        /** 年・月フォルダ名をセット **/
                        String yearFolder = year + "年";
                        String monthFolder = month + "月";
                        /** 存在チェック **/

                        FileInfo yearFolderInfo = mSmbCifs.readAttributesFile(nasPath, 1, yearFolder);
                        if (yearFolderInfo == null) {
                            boolean yearFolderCreated = false;
                            if (mSmbCifs.createNewFolder(nasPath, yearFolder) == 1) {
                                //** 年フォルダ作成成功 **//
                                yearFolderCreated = true;
                                uploadFolder = nasPath + "/" + yearFolder;
                            } else {
                                //** 年フォルダ作成失敗 **//
                                Timber.d("DEBUG 年フォルダ作成失敗");
                                uploadFolder = nasPath;
                            }
                            if (yearFolderCreated) {
                                //** 月フォルダ新規作成 **//
                                if (mSmbCifs.createNewFolder(nasPath + "/" + yearFolder, monthFolder) == 1) {
                                    //** 月フォルダ作成成功 **//
                                    uploadFolder = nasPath + "/" + yearFolder + "/" + monthFolder;
                                } else {
                                    //** 月フォルダ作成失敗 **//
                                    Timber.d("DEBUG 月フォルダ作成失敗");
                                }
                            }
                        } else {
                            //** 年フォルダ存在 **//
                            uploadFolder = nasPath + "/" + yearFolder;
                            /** 月パスで存在チェック **/
                            FileInfo monthFolderInfo = mSmbCifs.readAttributesFile(nasPath + "/" + yearFolder, 1, monthFolder);
                            if (monthFolderInfo == null) {
                                //** 月フォルダ新規作成 **//
                                if (mSmbCifs.createNewFolder(nasPath + "/" + yearFolder, monthFolder) == 1) {
                                    //** 月フォルダ作成成功 **//
                                    uploadFolder = nasPath + "/" + yearFolder + "/" + monthFolder;
                                } else {
                                    //** 月フォルダ作成失敗 **//
                                    Timber.d("DEBUG 月フォルダ作成失敗");
                                }
                            } else {
                                //** 月フォルダ存在 **//
                                uploadFolder = nasPath + "/" + yearFolder + "/" + monthFolder;
                            }
                        }

                        /** 存在チェック　**/

                        //Save on year/month folder
                        FileInfo sameNameInfo = mSmbCifs.readAttributesFile(uploadFolder, 0, originalName);
                        if (sameNameInfo == null) {
                            Timber.d("DEBUG 同名ファイルなし");
                            finalOriginalName = originalName;
                        } else {
                            Timber.d("DEBUG 同名ファイルあり");
                            //** ファイルあり **//
                            FileInfo nasFileInfo = mSmbCifs.readAttributesFile(uploadFolder, 0, originalName);
                            if (nasFileInfo != null) {
                                // The NAS file's creation time is formatted with
                                // FORMAT_NAS_FILE_NAME. A trailing "000" is cut off and the local
                                // extension, dot included, is appended, so the result can be
                                // compared with the local exif date string.
                                String localDateName = Utils.getExifDateString(fileToUpload);
                                String nasDateName;
                                String oldName = fileToUpload.getPath();
                                String localExtension = oldName.substring(oldName.lastIndexOf("."), oldName.length());
                                Date date = Utils.getTime(nasFileInfo.lowCreationTime, nasFileInfo.highCreationTime).getTime();
                                final SimpleDateFormat sdf = new SimpleDateFormat(Constants.FORMAT_NAS_FILE_NAME);
                                nasDateName = sdf.format(date.getTime());
                                if (nasDateName.substring(nasDateName.length() - 3, nasDateName.length()).equals("000"))
                                    nasDateName = nasDateName.substring(0, nasDateName.length() - 3);
                                nasDateName = nasDateName + localExtension;
                                // Same size and same date: the file is already on the NAS
                                if (fileToUpload.length() == nasFileInfo.lowEndOfFile && localDateName != null && nasDateName != null && localDateName.equals(nasDateName)) {
                                    if (mCallback != null) {
                                        mCallback.onSuccessUploadNas(fileToUpload.getPath(), parentHashcode, true);
                                    }
                                    fileToUpload.delete();
                                    continue;
                                }

                                // The dot is known to exist from the check above. Suffixes are
                                // tried from 1 upward until a free name is found, so "IMG.jpg"
                                // becomes "IMG_1.jpg", then "IMG_2.jpg", and so on.
                                int lastDot = originalName.lastIndexOf(".");
                                String baseName = originalName.substring(0, lastDot);
                                String extension = originalName.substring(lastDot, originalName.length());
                                int count = 0;
                                do {
                                    count++;
                                    finalOriginalName = baseName + "_" + count + extension;
                                }
                                while (mSmbCifs.readAttributesFile(uploadFolder, 0, finalOriginalName) != null);
                            }
                        }

                        // A photo keeps its own extension in the thumbnail name, while anything
                        // else gets ".jpg" added. For example "clip.mp4" gives
                        // "thumbnail_YYYY年-MM月-clip.mp4.jpg".
                        String thumbnailFileName = "thumbnail_" + year + "年" + "-" + month + "月" + "-" + finalOriginalName + ".jpg";
                        if (MediaUtils.isPhoto(finalOriginalName)) {
                            thumbnailFileName = "thumbnail_" + year + "年" + "-" + month + "月" + "-" + finalOriginalName;
                        }
                        //Rename origin filename before uploading
                        String tmpOriginalFileName = finalOriginalName + ".tmp";
                        String tmpThumbFileName = thumbnailFileName + ".tmp";

                        //Get tmp filename if it is already existed
                        String renamedOriginalFile = getUploadFileName(uploadFolder, tmpOriginalFileName, true).value;
                        String renamedThumbFile = getUploadFileName(thumbnailFolder, tmpThumbFileName, true).value;

                        // The local thumbnail is built before anything is sent. If it is missing,
                        // nothing is uploaded, the result stays FAIL and the task ends with -1
                        // without isUploadFailed being set.
                        thumbnailFile = createThumbnail(thumbnailFileName, fileToUpload, finalOriginalName);
                        if (thumbnailFile == null || !thumbnailFile.exists()) {
                            Timber.d("PRDCV doInBackground line 251 - Upload thumbnail THUMBNAIL is NULL or Not exist.");
                        } else {
                            FileInfo uploadedInfo = null;

                            // The original goes first. The thumbnail is sent only after the
                            // original upload succeeds, and any later failure deletes the remote
                            // temporary original again.
                            if (uploadOriginalFile(uploadFolder, renamedOriginalFile, fileToUpload) == UploadResult.UPLOAD_SUCCESS) {
                                // Read the attributes up to 5 times (about 2.5s) until the uploaded file is visible
                                for (int attempt = 0; attempt < 5; attempt++) {
                                    uploadedInfo = mSmbCifs.readAttributesFile(uploadFolder, 0, renamedOriginalFile);
                                    if (uploadedInfo != null) {
                                        break;
                                    } else {
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException ex) {
                                            Timber.w(ex);
                                        }
                                    }
                                }

                                // When the uploaded file can be read back and the file has an exif
                                // date, its attributes are rewritten from that date by
                                // Utils.getOverwriteFileInfo.
                                String exifDateName = Utils.getExifDateString(fileToUpload);
                                if (uploadedInfo != null && exifDateName != null) {
                                    uploadedInfo = Utils.getOverwriteFileInfo(uploadedInfo, exifDateName);
                                    mSmbCifs.setAttributesFile(uploadFolder, 0, renamedOriginalFile, uploadedInfo);
                                }
                                // An empty thumbnail removes both remote temporaries and the local
                                // thumbnail. The continue skips the failure check, so the local
                                // original stays and the task goes on with the next file.
                                if (thumbnailFile == null || thumbnailFile.length() == 0) {
                                    Timber.d("PRDCV doInBackground line 252 - Upload next file: Cause thumbnail size == 0");
                                    if (thumbnailFile != null)
                                        mSmbCifs.deleteItem(thumbnailFolder, 0, renamedThumbFile);
                                    if (thumbnailFile != null)
                                        thumbnailFile.delete();
                                    mSmbCifs.deleteItem(uploadFolder, 0, renamedOriginalFile);
                                    continue;
                                }

                                // Only after the thumbnail upload succeeds are its attributes
                                // stamped with the same exif date as the original.
                                if (uploadThumbnailFile(thumbnailFolder, renamedThumbFile, thumbnailFile) == UploadResult.UPLOAD_SUCCESS) {
                                    uploadedInfo = mSmbCifs.readAttributesFile(thumbnailFolder, 0, renamedThumbFile);
                                    uploadedInfo = Utils.getOverwriteFileInfo(uploadedInfo, exifDateName);
                                    mSmbCifs.setAttributesFile(thumbnailFolder, 0, renamedThumbFile, uploadedInfo);

                                    //Rename thumbnail and original file on upload success
                                    RenameStringResult renamedThumbResult = getUploadFileName(thumbnailFolder, thumbnailFileName, false);
                                    RenameStringResult renamedOriginalResult = getUploadFileName(uploadFolder, finalOriginalName, false);
                                    String newOriginalName;
                                    String newThumbName;
                                    if (renamedThumbResult != null && renamedOriginalResult != null) {
                                        newOriginalName = renamedOriginalResult.value;
                                        newThumbName = renamedThumbResult.value;
                                        // The two suffixes are aligned by giving the name with the
                                        // smaller index the larger one, so that original and
                                        // thumbnail stay paired. For example, if "IMG.jpg" is free
                                        // (index 0) but its thumbnail name is taken and gets _1,
                                        // then renameFileIndex is 1 and the original becomes
                                        // "IMG_1.jpg".
                                        if (renamedOriginalResult.index > 0 || renamedThumbResult.index > 0) {
                                            int renameFileIndex = (renamedOriginalResult.index > renamedThumbResult.index) ? renamedOriginalResult.index : renamedThumbResult.index;
                                            //Rename
                                            if (renameFileIndex != renamedThumbResult.index) {
                                                // The cut is made at the first dot, as in
                                                // getUploadFileName, so "a.b.jpg" becomes
                                                // "a_1.b.jpg".
                                                int index = thumbnailFileName.indexOf(".");
                                                if (index > 0) {
                                                    String fileNameWithoutExtension = thumbnailFileName.substring(0, index);
                                                    String ext = thumbnailFileName.substring(index);
                                                    newThumbName = fileNameWithoutExtension.concat("_" + renameFileIndex).concat(ext);
                                                }
                                            } else {
                                                int index = finalOriginalName.indexOf(".");
                                                if (index > 0) {
                                                    String fileNameWithoutExtension = finalOriginalName.substring(0, index);
                                                    String ext = finalOriginalName.substring(index);
                                                    finalOriginalName = fileNameWithoutExtension.concat("_" + renameFileIndex).concat(ext);
                                                } else {
                                                    finalOriginalName = newOriginalName;
                                                }
                                                newOriginalName = finalOriginalName;
                                            }
                                        }
                                    } else {
                                        newThumbName = thumbnailFileName;
                                        newOriginalName = finalOriginalName;
                                    }
                                    // renameFile deletes the temporary name afterwards in every
                                    // case, so a failed rename also removes the uploaded data
                                    // under that name.
                                    int renameOriginalFileResult = renameFile(uploadFolder, renamedOriginalFile, newOriginalName);
                                    int renameThumbFileResult = renameFile(thumbnailFolder, renamedThumbFile, newThumbName);

                                    // A failed thumbnail rename does not fail the file; only the
                                    // original's rename decides the outcome.
                                    if (renameThumbFileResult == 1) {
                                        removeUploadList(thumbnailFolder, renamedThumbFile);
                                    }

                                    // Only here does a file count as done. Its path leaves the
                                    // processing list, the listener gets the local path and the
                                    // local file is deleted.
                                    if (renameOriginalFileResult == 1) {
                                        autoProcessingPath.remove(fileToUpload.getPath());
                                        Timber.e("PRDCV-AutoUpload remove processed file " + fileToUpload.getPath());

                                        removeUploadList(uploadFolder, renamedOriginalFile);
                                        uploadResult = UploadResult.UPLOAD_SUCCESS;
                                        if (mCallback != null) {
                                            mCallback.onSuccessUploadNas(mFileList.get(i).getPath(), parentHashcode, false);
                                        }
                                        mFileList.get(i).delete();
                                    }
                                } else {
                                    Timber.d("PRDCV doInBackground line 238 - Upload thumbnail failed: "
                                            + thumbnailFolder
                                            + " | tmpThumbFileName : " + renamedThumbFile
                                            + "  | thumbnail: " + thumbnailFile
                                            + " | thumbnail length: " + thumbnailFile.length());
                                    // The thumbnail upload failed, so both remote temporaries are
                                    // removed and the result stays FAIL.
                                    mSmbCifs.deleteItem(thumbnailFolder, 0, renamedThumbFile);
                                    mSmbCifs.deleteItem(uploadFolder, 0, renamedOriginalFile);
                                }
                            } else {
                                Timber.d("PRDCV doInBackground line 241 - Upload original failed: "
                                        + uploadFolder
                                        + " | tmpOriginalFileName : " + renamedOriginalFile
                                        + "  | fileToUpload: " + fileToUpload
                                        + " | fileToUpload length: " + fileToUpload.length());
                                // Only this branch sets the flag that makes onPostExecute show the
                                // upload-failed message instead of a connection message.
                                isUploadFailed = true;
                                mSmbCifs.deleteItem(uploadFolder, 0, renamedOriginalFile);
                            }
                        }

                        // The local thumbnail is deleted after every file that reached this point,
                        // whatever the outcome.
                        if (thumbnailFile != null && thumbnailFile.exists()) {
                            thumbnailFile.delete();
                        }
                        // The first failed file ends the task. Later files in the list are not
                        // tried and stay on disk for a later run.
                        if (uploadResult != UploadResult.UPLOAD_SUCCESS) {
                            return -1;
                        }

                        Timber.d("PRDCV doInBackground line 239");
                    }
                }
                return 1;
            }

        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            Timber.d("PRDCV_SECONDS TaskAction [Upload NAS] onPostExecute");

            if (result == 1) {
                Timber.d("PRDCV onSuccessUploadNas");
                if (mCallback != null) {
                    mCallback.onSuccessUploadNas();
                } else {
                    Timber.d("PRDCV mCallback is null");
                }
                Timber.d("PRDCV_SECONDS Call [REMOVE INSTANCE] ManualUp [1]");
                removeInstance();
            } else {
                Timber.d("PRDCV onPostExecute 147");

                // onPostExecute runs on the main thread, so this pauses it for one second before
                // the Wi-Fi state is read.
                try {
                    Timber.d("PRDCV onPostExecute 149");
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Timber.w(e);
                }

                //**Check wifi**//
                if (!wifi.isWifiEnabled()) {
                    mCallback.onFailedUploadNas(R.string.auto_upload_wifi_msg);
                    Timber.d("PRDCV_SECONDS Call [REMOVE INSTANCE] ManualUp [2]");
                    removeInstance();
                    return;
                }

                //** 自動アップロードが失敗した場合と通信不良（タイムアウトによるエラー）の場合をそれぞれ異なるダイアログ処理 **//
                if (isUploadFailed) {
                    if (mCallback != null) {
                        mCallback.onFailedUploadNas(R.string.uploadFail_mess);
                    }
                    Timber.d("PRDCV_SECONDS Call [REMOVE INSTANCE] ManualUp [3]");
                    removeInstance();
                } else {
                    Timber.d("PRDCV onPostExecute 163");
                    String errorMessage = mSmbCifs.getErrorMessage();
                    if (errorMessage != null) {
                        Logger.e("error message from samba: " + errorMessage);
                        mCallback.onFailedUploadNas(R.string.dialog_upload_over_error);
                    } else {
                        mCallback.onFailedUploadNas(R.string.dialog_search_nas_none);

                    }
                    Timber.d("PRDCV_SECONDS Call [REMOVE INSTANCE] ManualUp [4]");
                    removeInstance();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // isDelete comes from cancelUploading and decides whether temporary files are cleaned
            // up after the cancel.
            if (isDelete) {
                Timber.d("PRDCV-Upload Cancel uploading progress");
                new DeleteTmpFileTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Logs off before cancelling and clears the callback, so the null-checked callback sites stay
     * silent from then on. doInBackground does not poll isCancelled, and the interrupt from
     * cancel(true) reaches its Thread.sleep calls, whose InterruptedException is caught and
     * logged. Before the task exists, this does nothing.
     */
    public void cancelUploading(boolean delete) {
        isDelete = delete;
        if (uploadTask != null) {
            if (isLogon) {
                mSmbCifs.logoff();
                isLogon = false;
            }

            mCallback = null;
            Timber.e("PRDCV-UploadNas Cancel uploading !!!");
            uploadTask.cancel(true);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            if (mSmbCifs != null && isLogon) {
                try {
                    mSmbCifs.logoff();
                } catch (Exception e) {

                }

                isLogon = false;
            }
        }
    }

    /**
     * Removes by identity-based equals, since UploadNas does not override equals in the code
     * shown.
     */
    private void removeInstance() {
        if (manualUploadNas != null && manualUploadNas.size() > 0) {
            Timber.e("PRDCV_SECONDS ManualUploadNas > [1] [size]: " + manualUploadNas.size());
            manualUploadNas.remove(UploadNas.this);
            Timber.e("PRDCV_SECONDS ManualUploadNas > [2] [size]: " + manualUploadNas.size());
        }
    }

    /**
     * Returns the live list, which shrinks as originals are renamed on the NAS.
     */
    public List<String> getProcessingList() {
        return autoProcessingPath;
    }

    /**
     * The exif date string of the content's source path. It serves both as the starting upload
     * name and as the date that picks the year/month folder.
     */
    private String generateUploadFileName(UploadContent mUploadContent) {
        return Utils.getExifDateString(new File(mUploadContent.getPath()));
    }

    /**
     * An index of 0 means the name was kept as given, and a value above 0 is the suffix that was
     * added before the first dot.
     */
    private class RenameStringResult {
        int index = 0;
        String value;
    }

    /**
     * Tries the rename up to 3 times, waiting 1s after each result of 0 or less, so it spends at
     * most about 3s. It then deletes the old name either way, and returns 1 on success or 0
     * otherwise.
     */
    private int renameFile(final String folder, final String oldFullFileName, final String newFullFileName) {
        boolean result = false;
        for (int count = 0; count < 3; count++) {
            if (mSmbCifs.renameItem(folder, oldFullFileName, newFullFileName) <= 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Timber.w(e);
                }
            } else {
                result = true;
                break;
            }
        }
        mSmbCifs.deleteItem(folder, 0, oldFullFileName);
        return result ? 1 : 0;
    }

    /**
     * If the name is free, it comes back unchanged with index 0. With deleteIfExist, a successful
     * delete (result 1) also keeps the name. Otherwise the first free "base_i.ext" with i from 1
     * to 9999 is chosen, split at the first dot. A name with no dot, or with its first dot at
     * position 0, or one where all 9999 suffixes are taken, comes back unchanged with index 0.
     */
    private RenameStringResult getUploadFileName(final String folder, final String name, boolean deleteIfExist) {
        RenameStringResult renameFileName = new RenameStringResult();
        renameFileName.value = name;
        renameFileName.index = 0;
        if (name == null) {
            return renameFileName;
        }

        FileInfo info = mSmbCifs.readAttributesFile(folder, 0, name);
        if (info == null) {
            return renameFileName;
        } else {
            int deleteResult = 0;
            if (deleteIfExist) {
                deleteResult = mSmbCifs.deleteItem(folder, 0, name);
            }
            if (deleteResult != 1 && (name.indexOf(".") > 0)) {
                //File have extension
                int index = name.indexOf(".");
                String fileNameWithoutExtension = name.substring(0, index);
                String ext = name.substring(index);
                //Limit file name is 9999
                final int RENAME_SUFFIX_LIMIT = 10000;
                for (int i = 1; i < RENAME_SUFFIX_LIMIT; i++) {
                    String newName = fileNameWithoutExtension.concat("_" + i).concat(ext);
                    if (mSmbCifs.readAttributesFile(folder, 0, newName) == null) {
                        //Create new name success
                        renameFileName.index = i;
                        renameFileName.value = newName;
                        return renameFileName;
                    }
                }
            }
        }
        return renameFileName;
    }

    private enum UploadResult {
        UPLOAD_SUCCESS,
        UPLOAD_FAIL
    }

    /**
     * Success needs uploadFile to return 1 and the callback to have served the chunk that reaches
     * fileSize. With fileSize 100000 and maxRead 65536, offset 0 ends at 65536 and offset 65536
     * ends at 131072 ≥ 100000. The name is added to the shared list even on failure.
     */
    private UploadResult uploadOriginalFile(String folder, String rootName, File file) {
        if (folder == null || file == null || rootName == null || !file.exists()) {
            return UploadResult.UPLOAD_FAIL;
        }
        //Upload file
        final UploadResult[] result = {UploadResult.UPLOAD_FAIL};
        Timber.d("PRDCV doInBackground line 209");

        final long fileSize = FileUtils.sizeOf(file);
        Timber.d("PRDCV Total file: " + fileSize);
        int uploadResult = mSmbCifs.uploadFile(folder, rootName, fileSize, new ReadWriteFileCallBack() {
            @Override
            public void callBack(byte[] bytes, int bytesRead, int fileTotalRead, String title) {
                Timber.d("UploadNas [uploadThumbnailFile]" + title + bytesRead);
            }

            @Override
            public byte[] callBackUpload(long lowOfset, int maxRead) {
                if (mCallback != null) {
                    mCallback.onUploading(-1);
                }
                try {
                    // The file is reopened for each chunk. The buffer is always maxRead long, so
                    // in the last chunk the bytes past the end of the file stay zero, and the
                    // count returned by read is not checked.
                    RandomAccessFile tmpRandomFile = new RandomAccessFile(file, "r");
                    tmpRandomFile.seek(lowOfset);
                    byte[] data = new byte[maxRead];
                    tmpRandomFile.read(data);
                    tmpRandomFile.close();
                    // The whole file has been read once the last chunk is reached
                    if ((lowOfset + maxRead) >= fileSize) {
                        result[0] = UploadResult.UPLOAD_SUCCESS;
                    }
                    return data;
                } catch (Exception e) {
                    result[0] = UploadResult.UPLOAD_FAIL;
                    Timber.w(e);
                    result[0] = UploadResult.UPLOAD_FAIL;
                    return null;
                }
            }
        });
        addUploadList(folder, rootName);
        return (uploadResult == 1) ? result[0] : UploadResult.UPLOAD_FAIL;
    }

    /**
     * Success here is uploadFile returning 1.
     */
    private UploadResult uploadThumbnailFile(String folder, String rootName, File file) {
        UploadResult result = UploadResult.UPLOAD_FAIL;
        if (file == null || folder == null || !file.exists()) {
            return result;
        }

        // Unlike the original, chunk reads here do not affect the result; success is only
        // uploadFile returning 1. The temporary name is recorded in uploadingList whatever the
        // result.
        final long fileSize = FileUtils.sizeOf(file);
        int uploadResult = mSmbCifs.uploadFile(folder, rootName, fileSize, new ReadWriteFileCallBack() {
            @Override
            public void callBack(byte[] bytes, int bytesRead, int fileTotalRead, String title) {
                Timber.d("UploadNas [uploadThumbnailFile]" + title + bytesRead);
            }

            @Override
            public byte[] callBackUpload(long lowOfset, int maxRead) {
                if (mCallback != null) {
                    mCallback.onUploading(-1);
                }
                try {
                    RandomAccessFile tmpRandomFile = new RandomAccessFile(file, "r");
                    tmpRandomFile.seek(lowOfset);
                    byte[] data = new byte[maxRead];
                    tmpRandomFile.read(data);
                    tmpRandomFile.close();
                    return data;
                } catch (Exception e) {
                    Timber.w(e);
                }
                return null;
            }
        });
        addUploadList(folder, rootName);
        Timber.d("PRDCV_SECONDS [THUMBNAIL UPLOAD] Upload Temporary file result: " + uploadResult);
        return (uploadResult == 1) ? UploadResult.UPLOAD_SUCCESS : UploadResult.UPLOAD_FAIL;
    }

    /**
     * Writes the thumbnail into a "Thumbs" folder next to the upload folder and returns its File.
     * A null can come back, or a path that was never written, and the caller treats both as a
     * missing thumbnail.
     */
    private File createThumbnail(String outputFileName, File file, String uploadLocalFileName) {
        File thumbnailPath = null;
        File saveDir = Utils.getUploadFolder();
        if (saveDir == null || outputFileName == null) return null;
        thumbnailPath = new File(saveDir.getParent() + File.separator + "Thumbs");
        if (thumbnailPath == null) {
            return null;
        } else {
            thumbnailPath.mkdir();
        }

        if (!thumbnailPath.exists()) {
            return null;
        } else if (file == null || !file.exists()) {
            return null;
        } else {
            // Any old thumbnail with this name is deleted first, so what remains afterwards was
            // written during this call.
            thumbnailPath = new File(thumbnailPath + File.separator + outputFileName);
            if (thumbnailPath.exists()) {
                thumbnailPath.delete();
            }

            Bitmap bitmap = null;
            if (MediaUtils.isPhoto(file.getName())) {
                byte[] data = null;
                try {
                    data = FileUtils.readFileToByteArray(file);
                } catch (IOException e) {
                    Timber.w(e);
                }

                Thumbnail thumbnail = null;
                if (data != null) {
                    // The whole photo is read into memory so its exif orientation can be applied
                    // when scaling.
                    thumbnail = Thumbnail.createUploadThumbnail(data, Exif.getOrientation(data), 1);
                }

                if (thumbnail != null) {
                    bitmap = thumbnail.getBitmap();
                    Timber.d("CreateFileThumbnail > isRecycled:" + bitmap.isRecycled());
                    if (bitmap != null && !bitmap.isRecycled()) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Only jpg/jpeg and png are compressed. Any other photo type leaves the
                        // stream empty and writes a zero-length file, which the caller treats as
                        // an empty thumbnail and skips.
                        if (file.getName().toLowerCase().endsWith("jpeg") || file.getName().toLowerCase().endsWith("jpg")) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        } else if (file.getName().toLowerCase().endsWith("png")) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        }
                        byte[] byteArray = stream.toByteArray();
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(thumbnailPath);
                            fos.write(byteArray);
                            fos.flush();
                            fos.close();
                            stream.flush();
                            stream.close();
                            Timber.d("CreateFileThumbnail > Here");
                        } catch (FileNotFoundException e) {
                            Timber.w(e);
                            // Load default thumbnail from assets
                            loadDefaultThumbnail(thumbnailPath, true);
                        } catch (IOException e) {
                            Timber.w(e);
                            // Load default thumbnail from assets
                            loadDefaultThumbnail(thumbnailPath, true);
                        } finally {
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                        }
                    }
                } else {
                    // Load default thumbnail from assets
                    loadDefaultThumbnail(thumbnailPath, true);
                }
            } else {
                //Create video thumbnail
                uploadLocalFileName = Util.getVideoThumbnailFileName(uploadLocalFileName);
                if (uploadLocalFileName != null) {
                    thumbnailPath = new File(thumbnailPath.getParent() + File.separator + "thumbnail_" + uploadLocalFileName);
                    if (thumbnailPath.exists()) {
                        thumbnailPath.delete();
                    }
                    bitmap = Thumbnail.createVideoThumbnail(file.getAbsolutePath());
                    if (bitmap != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Video frames are always stored as JPEG at quality 100, whatever the
                        // video's format.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] byteArray = stream.toByteArray();
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(thumbnailPath);
                            fos.write(byteArray);
                            fos.flush();
                            fos.close();
                            stream.flush();
                            stream.close();
                            Timber.d("CreateFileThumbnail > Create video thumbnail > Here");
                        } catch (IOException e) {
                            Timber.w(e);
                            // Load default thumbnail from assets
                            loadDefaultThumbnail(thumbnailPath, false);
                        } catch (Exception e) {
                            Timber.w(e);
                            // Load default thumbnail from assets
                            loadDefaultThumbnail(thumbnailPath, false);
                        } finally {
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                        }
                    } else {
                        // Load default thumbnail from assets
                        loadDefaultThumbnail(thumbnailPath, false);
                    }
                }
            }
        }

        // The length is logged for checking only; an unwritten path shows 0 here.
        if (thumbnailPath != null) {
            Logger.d("confirmation thumbnail file : " + thumbnailPath.length());
        }
        return thumbnailPath;
    }

    /**
     * Copies a bundled image over the thumbnail path, the image default for photos and the video
     * default otherwise. A copy error is logged and may leave the file missing or partly written.
     */
    private void loadDefaultThumbnail(File thumbPath, boolean isPhoto) {
        InputStream in = null;
        OutputStream out = null;
        try {
            AssetManager assetManager = PhotoUploadApplication.getInstance().getAssets();
            String fileName = "default_video_512.png";
            if (isPhoto) {
                fileName = "default_image_200.png";
            }
            in = assetManager.open(fileName);
            File outFile = new File(thumbPath.getPath());
            out = new FileOutputStream(outFile);
            copyFile(in, out);
        } catch (IOException e) {
            Timber.e(e, "PRDCV Failed to copy asset file.");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Timber.w(e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Timber.w(e);
                }
            }
        }
    }

    /**
     * Copies in 1024-byte blocks until read returns -1. Closing both streams is left to the
     * caller.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    @Override
    public void callBack(byte[] tmp, int n, int tmpReadSize, String currentName) {
        Timber.d("UploadNas " + currentName + n);
    }

    @Override
    public byte[] callBackUpload(long lowOfset, int maxRead) {
        mCallback.onUploading(-1);
        try {
            RandomAccessFile tmpRandomFile = new RandomAccessFile(fileToUpload, "r");
            tmpRandomFile.seek(lowOfset);
            byte[] data = new byte[maxRead];
            tmpRandomFile.read(data);
            tmpRandomFile.close();
            return data;
        } catch (Exception e) {
            Timber.w(e);
        }
        return null;
    }
}
