/*
 * Downloads a list of NAS files over SMB on a background thread while a progress dialog shows
 * "done / total", then reports the mode, the result, the success and failure counts and the list
 * to a callback. The worker logs on with the saved NAS settings and looks up each entry in its
 * server folder by case-insensitive name. It then has the SMB library stream the file back in
 * chunks through callBack. callBack appends those chunks to a file in the app's tmpDownload
 * folder. Once the file reaches the expected size, callBack moves it under a free name into the
 * share cache folder or the download folder and registers it with the media scanner.
 * doInBackground and callBack share currentDownloadFileInfo and currentDownloadSuccess, so the
 * loop relies on readFile delivering all chunks before it returns.
 */
package jp.wellavio.fotoclip.content;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;

import com.zennolor.samba.FileInfo;
import com.zennolor.samba.ReadWriteFileCallBack;
import com.zennolor.samba.SmbCifs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.model.PhotoUploadApplication;
import jp.wellavio.fotoclip.model.util.Util;
import jp.wellavio.fotoclip.utils.MediaUtils;
import jp.wellavio.fotoclip.utils.Utils;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

public class NasFileDownloadTask extends AsyncTask<Void, Integer, Void> implements ReadWriteFileCallBack {

    /**
     * Files to fetch. In SHARE mode only entries that pass filterShareList are kept, and callBack
     * may rewrite their fileName, so the list handed back names the saved files.
     */
    private ArrayList<FileInfo> lists = null;
    private Context mContext = null;
    private NasFileDownloadTaskCallback mCallback = null;
    private ProgressDialog progressDialog = null;
    private SmbCifs mSmbCifs = null;
    /**
     * Per-file tallies. On a logon or cache-folder failure, success stays 0 and failed is set to
     * the whole list size.
     */
    private int successNum = 0;
    private int failedNum = 0;
    private DownloadType downloadType = DownloadType.DOWNLOAD;
    /**
     * Stays SUCCESS in DOWNLOAD mode even when single files fail. SHARE mode sets FAILED_DOWNLOAD
     * on any failed file, and only the cancel button sets CANCEL.
     */
    private DownloadResult downloadResult = DownloadResult.SUCCESS;
    /**
     * Server entry of the file being read, used by callBack to rebuild the list's thumbnail-style
     * name. When a later file is not found it still holds the last match.
     */
    private FileInfo currentDownloadFileInfo;
    /**
     * Reset before each readFile and set by callBack once the temp file reaches the expected size,
     * so a read that returns nonzero but stops short still counts as failed.
     */
    private boolean currentDownloadSuccess = false;

    /**
     * SHARE saves into the external cache Fotoclip folder; DOWNLOAD saves into
     * Util.getDownloadFolder().
     */
    public enum DownloadType {
        SHARE, DOWNLOAD
    }

    public enum DownloadResult {
        FAILED_LOGON, FAILED_DOWNLOAD, FAILED_UNSUPPORTED, SUCCESS, CANCEL
    }

    /**
     * コンストラクタ
     *
     * @param context  Context
     * @param lists    ダウンロード対象ファイル情報
     * @param callback コールバック
     */
    public NasFileDownloadTask(Context context, ArrayList<FileInfo> lists, NasFileDownloadTaskCallback callback) {
        this(context, lists, callback, DownloadType.DOWNLOAD);
    }

    /**
     * コンストラクタ
     *
     * @param context  Context
     * @param lists    ダウンロード対象ファイル情報
     * @param callback コールバック
     * @param type     ダウンロード種別
     */
    public NasFileDownloadTask(Context context, ArrayList<FileInfo> lists, NasFileDownloadTaskCallback callback, DownloadType type) {
        super();

        this.downloadType = type;
        this.mContext = context;
        this.mCallback = callback;

        // Filtering here means the dialog total, the loop and the list passed to the callback all
        // cover only shareable photos and videos. If nothing passes, doInBackground ends at once
        // with FAILED_UNSUPPORTED.
        if (type == DownloadType.SHARE) {
            this.lists = filterShareList(lists);
        } else {
            this.lists = lists;
        }
    }

    /**
     * 非同期処理の開始前に構築の処理
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(this.mContext);
        progressDialog.setTitle(R.string.viewer_list_prepare_for_sharing);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(String.format("0 / %d", this.lists.size()));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // With back and outside touches disabled, this negative button is the only way to close
        // the dialog before the task ends.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.mContext.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Timber.d("PRDCV Async Task Status: " + getStatus());
                // Stops the transfer in progress inside the SMB library. mSmbCifs stays null until
                // doInBackground has created it.
                if (mSmbCifs != null) {
                    mSmbCifs.cancelFile();
                }

                // Once cancel(true) takes effect, AsyncTask calls onCancelled instead of
                // onPostExecute, so the report below is the only result delivered, carrying the
                // counts reached so far.
                if (getStatus() == AsyncTask.Status.RUNNING) {
                    downloadResult = DownloadResult.CANCEL;
                    NasFileDownloadTask.this.cancel(true);
                }

                if (mCallback != null) {
                    mCallback.onFileDownloadResult(downloadType, downloadResult,
                            successNum, failedNum, lists);
                }
            }
        });

        progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Priority 6 is one step above Thread.NORM_PRIORITY (5).
        Thread.currentThread().setPriority(6);

        if (this.downloadType == DownloadType.SHARE && lists.size() == 0) {
            this.downloadResult = DownloadResult.FAILED_UNSUPPORTED;
            return null;
        }

        // ログイン関連
        NasSettings nasSettings = NasSettings.load(mContext);
        mSmbCifs = new SmbCifs();
        int loginRes = mSmbCifs.logon(nasSettings.getIp(), nasSettings.getUsername(), nasSettings.getPassword());

        // Any logon return other than 3 is treated as failure, and every listed file is counted as
        // failed.
        if (loginRes != 3) {
            // 接続失敗エラー
            successNum = 0;
            failedNum = lists.size();
            this.downloadResult = DownloadResult.FAILED_LOGON;

            return null;
        }

        // 共有フォルダへ接続
        mSmbCifs.connectShare(nasSettings.getShare());

        // Unmounted external storage has no cache folder, so every listed file fails.
        File externalCacheDir = mContext.getExternalCacheDir();
        if (externalCacheDir == null) {
            successNum = 0;
            failedNum = lists.size();
            this.downloadResult = DownloadResult.FAILED_DOWNLOAD;
            mSmbCifs.logoff();
            return null;
        }
        // Same folder that callBack builds in SHARE mode; it is created up front so the moves into
        // it have a parent.
        File dstDir = new File(externalCacheDir.getAbsolutePath() + "/" + "Fotoclip");
        if (!dstDir.exists()) {
            dstDir.mkdirs();
        }

        int i = 0;
        for (FileInfo file : lists) {
            // The cancel button has already reported the result; the remaining files are left.
            if (isCancelled()) {
                break;
            }
            // 画像ファイル一時フォルダに存在するかをチェックする

            String fileName = file.fileName.replace("thumbnail_", "");
            String filePath = Utils.getPathUnderBase(fileName, nasSettings.getPath());

            String origFileName = Utils.getOriginalFileName(fileName);

            boolean fileExists = false;

            // Names are compared upper-cased, so IMG.jpg matches IMG.JPG. On a match the server's
            // entry replaces the list entry, supplying path, name and size.
            for (FileInfo fileInfo : mSmbCifs.obtainItemList(filePath)) {
                if (origFileName.toUpperCase().equals(fileInfo.fileName.toUpperCase())) {
                    currentDownloadFileInfo = fileInfo;
                    file = fileInfo;
                    fileExists = true;
                    break;
                }
            }

            // 以前使った一時ファイルを削除
            File tmpFile = new File(getTmpDir(), file.fileName);
            if (tmpFile != null && isInsideDir(getTmpDir(), tmpFile) && tmpFile.exists()) {
                tmpFile.delete();
            }

            // ファイルが存在する場合、ファイルのダウンロード処理を行う
            if (fileExists) {
                currentDownloadSuccess = false;

                if (this.downloadType == DownloadType.SHARE) {
                    // Failure is either readFile returning 0 or callBack never seeing the full
                    // size. In SHARE mode either one also marks the whole result FAILED_DOWNLOAD.
                    if (mSmbCifs.readFile(file.path, file.fileName, (int) file.fileSize, this) == 0
                            || !currentDownloadSuccess) {
                        failedNum++;
                        this.downloadResult = DownloadResult.FAILED_DOWNLOAD;
                    } else {
                        successNum++;
                    }
                    // If a file with the server name is in the share folder, the progress step is
                    // taken here and the common step below is skipped.
                    File shareImage = new File(dstDir.getAbsolutePath() + File.separator + file.fileName);
                    if (shareImage.exists()) {
                        i++;
                        this.publishProgress(i);
                        continue;
                    }
                } else if (this.downloadType == DownloadType.DOWNLOAD) {
                    // DOWNLOAD mode only counts the failure and leaves downloadResult unchanged.
                    if (mSmbCifs.readFile(file.path, file.fileName, (int) file.fileSize, this) == 0
                            || !currentDownloadSuccess) {
                        failedNum++;
                    } else {
                        successNum++;
                    }
                }
            } else {
                // A list entry with no case-insensitive match in its folder counts as failed
                // without any read.
                failedNum++;

                if (this.downloadType == DownloadType.SHARE) {
                    this.downloadResult = DownloadResult.FAILED_DOWNLOAD;
                }
            }

            // i counts every processed file, found or not, so the dialog reaches N / N when the
            // loop completes.
            i++;
            this.publishProgress(i);
        }

        // ログアウト処理
        mSmbCifs.logoff();

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // values[0] is the number of processed files published by doInBackground.
        int i = values[0];
        progressDialog.setMessage(String.format("%d / %d", i, this.lists.size()));
    }

    /**
     * 非同期処理の結果の受け取り、ダイアログを閉じる
     *
     * @param v ダミー
     */
    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);

        // ダイアログを閉じる
        progressDialog.dismiss();

        // Reports the final tallies with the same list object, including any names that callBack
        // rewrote.
        if (mCallback != null) {
            mCallback.onFileDownloadResult(this.downloadType, this.downloadResult,
                    this.successNum, this.failedNum, lists);
        }
    }

    @Override
    public void callBack(byte[] writes, int fileSize, int nextFp, String fileName) {
        String debugMsg = "downloadCallback begin: " + Integer.toString(nextFp)
                + "fileName: " + fileName + "fileSize: " + fileSize;
        Timber.d(debugMsg);

        File savedir = getTmpDir();
        if (!savedir.exists()) {
            savedir.mkdirs();
        }

        File file = new File(savedir, fileName);
        // A fileName that resolves outside tmpDownload, such as "../x", is rejected and its chunk
        // dropped, so currentDownloadSuccess stays false.
        if (!isInsideDir(savedir, file)) {
            Timber.w("invalid file name: " + fileName);
            return;
        }

        FileOutputStream out = null;
        try {
            // Append mode builds the file chunk by chunk. Open or write errors are only logged and
            // show up below as a short length.
            out = new FileOutputStream(file, true);
            out.write(writes);
        } catch (IOException e) {
            Timber.w(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Timber.w(e);
                }
            }
        }

        if (file != null && file.exists()) {
            long length = file.length();

            if (this.downloadType == DownloadType.SHARE) {
                // Completion is judged by length. With fileSize 1000 and chunks of 400, 400 and
                // 200 bytes, the move happens on the third call only.
                if (length >= fileSize) {
                    currentDownloadSuccess = true;
                    String shareCacheFolder = mContext.getExternalCacheDir().getAbsolutePath() +
                            File.separator + "Fotoclip";
                    File copyFile = new File(shareCacheFolder + File.separator + fileName);
                    // Commons IO moveFile refuses an existing destination, so a free name is
                    // chosen first.
                    boolean isSameName = copyFile.exists();
                    if (isSameName) {
                        copyFile = getUnduplicateName(copyFile);
                    }
                    try {
                        FileUtils.moveFile(file, copyFile);
                    } catch (IOException e) {
                        // On a failed move, any partly written target is deleted.
                        copyFile.delete();
                    }

                    // メディアスキャナ追加
                    try {
                        String[] paths = new String[1];
                        paths[0] = copyFile.getAbsolutePath();
                        // With null MIME types and a null callback, the scanner infers the type
                        // and gives no completion notice.
                        MediaScannerConnection.scanFile(mContext.getApplicationContext(),
                                paths, null, null);
                    } catch (Exception e) {
                        Timber.w(e);
                    }

                    // In date-folder layouts the list entries are named "thumbnail_<parent of
                    // parent>-<parent>-<name>". For a path "a/b/c", the entry for IMG.JPG is
                    // "thumbnail_b-c-IMG.JPG". If the file was saved as IMG_1.JPG, the part after
                    // the second "-" is replaced, giving "thumbnail_b-c-IMG_1.JPG", so the caller
                    // finds the saved file.
                    if (currentDownloadFileInfo != null) {
                        // 日付ディレクトリでファルダ構造にしている場合に、加工されたファイル名にしないと判定できない
                        String[] split = currentDownloadFileInfo.path.split("/");
                        if (split.length > 2) {
                            String thumbnailFileName = String.format("thumbnail_%s-%s-%s",
                                    split[split.length - 2], split[split.length - 1], currentDownloadFileInfo.fileName);

                            for (FileInfo fileInfo : lists) {
                                if (fileInfo.fileName.equals(thumbnailFileName)) {
                                    // A limit of 3 keeps any further "-" in the last part:
                                    // "thumbnail_b-c-IMG-2.JPG" splits into "thumbnail_b", "c" and
                                    // "IMG-2.JPG".
                                    String[] fileNameSplit = fileInfo.fileName.split("-", 3);
                                    fileNameSplit[fileNameSplit.length - 1] = copyFile.getName();

                                    StringBuilder builder = new StringBuilder();
                                    for (String s : fileNameSplit) {
                                        builder.append(s);
                                        builder.append("-");
                                    }

                                    // Removes the "-" appended after the last part.
                                    fileInfo.fileName = builder.deleteCharAt(builder.length() - 1).toString();
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                if (length >= fileSize) {
                    currentDownloadSuccess = true;
                    // DOWNLOAD mode leaves list names alone; only the saved copy may get a _N
                    // suffix.
                    File copyFile = new File(Util.getDownloadFolder() + File.separator + fileName);
                    boolean isSameName = copyFile.exists();
                    if (isSameName) {
                        copyFile = getUnduplicateName(copyFile);
                    }
                    try {
                        FileUtils.moveFile(file, copyFile);
                    } catch (IOException e) {
                        copyFile.delete();
                    }

                    // メディアスキャナ追加
                    try {
                        String[] paths = new String[1];
                        paths[0] = copyFile.getAbsolutePath();
                        MediaScannerConnection.scanFile(mContext.getApplicationContext(),
                                paths, null, null);
                    } catch (Exception e) {
                        Timber.w(e);
                    }
                }
            }
        }
    }

    /*
     * ダウンロード時のファイル名が同じものを存在するのを防ぐために、なくなるまで名前_1、名前_2 という形で格納する
     */
    private File getUnduplicateName(File copyFile) {
        // The first dot splits base from extension, so "a.b.jpg" becomes "a_1.b.jpg", and a name
        // with no dot gets the suffix at its end, e.g. "README_1". An empty name or a free path
        // comes back unchanged.
        if (copyFile != null) {
            File uniqueFile = new File(copyFile.getPath());
            String dir = copyFile.getParent();
            String name = copyFile.getName();
            if (name.length() > 0) {
                int dotIndex = name.indexOf(".");
                // 拡張子なしの場合は名前全体をファイル名とする
                if (dotIndex < 0) {
                    dotIndex = name.length();
                }
                String ext = name.substring(dotIndex);
                String filename = name.substring(0, dotIndex);
                int i = 1;
                while (uniqueFile.exists()) {
                    String newName = filename + "_" + i;
                    String newFileName = newName + ext;
                    uniqueFile = new File(dir, newFileName);
                    i++;
                }
            }
            return uniqueFile;
        } else {
            return null;
        }
    }

    @Override
    public byte[] callBackUpload(long currentFp, int expectWriteSize) {
        return null;
    }

    /*
     * 一時ダウンロード用フォルダを取得する
     */
    private File getTmpDir() {
        // Uses the application instance's internal files folder rather than mContext, so every
        // task shares the same temp folder.
        File fileDir = PhotoUploadApplication.getInstance().getApplicationContext().getFilesDir();
        return new File(fileDir, "/tmpDownload/");
    }

    /*
     * ファイルが指定フォルダ配下にあるかを判定する
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            // Canonical paths resolve ".." and symbolic links. Requiring base plus a separator
            // also rejects the folder itself and siblings such as tmpDownload2.
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * ダウンロード対象からシェア可能なファイルを選択
     *
     * @param downloadFiles FileInfoのリスト
     * @return シェア可能なファイルのリスト
     */
    private ArrayList<FileInfo> filterShareList(ArrayList<FileInfo> downloadFiles) {
        // Keeps entries whose name MediaUtils accepts as a shareable photo or video, in input
        // order, and builds a new list rather than changing the input.
        ArrayList<FileInfo> list = new ArrayList<>();

        for (FileInfo dlFile : downloadFiles) {
            if (MediaUtils.isSharePhoto(dlFile.fileName) || MediaUtils.isShareVideo(dlFile.fileName)) {
                list.add(dlFile);
            }
        }

        return list;
    }

    /**
     * 処理中のファイル名を取得
     *
     * @param fileName 処理中のファイル名
     * @return 引数のファイル名
     */
    private String getDownloadFileName(String fileName) {
        return fileName;
    }

    public interface NasFileDownloadTaskCallback {
        /**
         * Receives the mode, the result, both counts and the possibly filtered and renamed list,
         * either from onPostExecute or from the cancel button.
         */
        void onFileDownloadResult(DownloadType type, DownloadResult result, int successNumber, int failedNumber, ArrayList<FileInfo> lists);
    }
}
