/*
 * Builds the NAS photo list shown to the user, newest first, on a background thread. After a
 * one-second pause it loads NasSettings, lets Utils.isMyBackupFolder vet the configured folder,
 * then walks the year and month folders under the base path, pairing each supported file with its
 * stored thumbnail from the .Fotoclip_Thumbnail folder. Thumbnails that match no file are deleted
 * from the NAS before logoff. The progress dialog is shown and dismissed, and the callback run,
 * only while the activity held through a WeakReference is alive and not finishing.
 */
package jp.wellavio.fotoclip.content;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.zennolor.samba.FileInfo;
import com.zennolor.samba.SmbCifs;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import jp.wellavio.fotoclip.model.FileInfoSort;
import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.utils.MediaUtils;
import jp.wellavio.fotoclip.utils.Utils;

import timber.log.Timber;

public class GetNasFileTask extends AsyncTask<Void, Void, ArrayList<FileInfo>> {
	/**
	 * Weak so a running task does not keep a closed activity alive; get may return null once the
	 * activity is collected, which the UI-thread methods check.
	 */
	private WeakReference<Activity> mActivity;
	private GetNasFileCallback mCallback;
    public ProgressDialog progressDialog;
    private boolean isResumed;

    public GetNasFileTask(Activity activity, GetNasFileCallback callback, ProgressDialog progressDialog, boolean isResumed) {
		mActivity = new WeakReference<Activity>(activity);
		mCallback = callback;
        this.progressDialog = progressDialog;
        this.isResumed = isResumed;
	}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Activity activity = mActivity.get();
        if (activity != null && !activity.isFinishing()) {
            progressDialog.show();
        }
    }

	@Override
	protected ArrayList<FileInfo> doInBackground(Void... params) {
        try {
            // The listing starts one second after execute; an interrupt during the pause is only
            // logged.
            Thread.sleep(1000);
        } catch (Exception e) {
            Timber.w(e);
        }

        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        final NasSettings nasSettings = NasSettings.load(mActivity.get());
        SmbCifs smbClient = new SmbCifs();

        // On a false result the client is logged off and null goes to the callback instead of a
        // list.
        if (!Utils.isMyBackupFolder(mActivity.get(), nasSettings, smbClient)) {
            smbClient.logoff();
            return null;
        }

        smbClient.connectShare(nasSettings.getShare());

        ArrayList<FileInfoSort> sortedFileInfos = new ArrayList<FileInfoSort>();
        // Keyed by file name; each entry is removed once an original file claims it, so what
        // remains at the end are thumbnails with no matching file.
        HashMap<String, FileInfo> thumbs = new HashMap<String, FileInfo>();

        String thumbnailPath = nasSettings.getPath() + "/.Fotoclip_Thumbnail";
        ArrayList<FileInfo> thumbnailList = smbClient.obtainItemList(thumbnailPath);
        for (FileInfo item : thumbnailList) {
            if (item.directory == 0) {
                if (Utils.isSupportFile(item.fileName)) {
                    thumbs.put(item.fileName, item);
                }
            }
        }

        String basePath = nasSettings.getPath();
        ArrayList<FileInfo> yearFolderList = smbClient.obtainItemList(basePath);

       if (yearFolderList != null) {
            for (FileInfo year : yearFolderList) {
                if (year.directory != 1) {
                    continue;
                }

                if (year.fileName.equals(".Fotoclip_Thumbnail")) {
                    continue;
                }

                String yearName = year.fileName;

                // Accepts only names of four characters plus 年, e.g. 2019年; the digits are parsed
                // below, and a non-numeric prefix throws into the year's catch.
                if (yearName == null || yearName.length() != 5 || !yearName.endsWith("年")) {
                    continue;
                }

                // an error anywhere in a year folder skips the rest of that year
                try {
                    int yyyy = Integer.parseInt(yearName.substring(0, 4));
                    if (yyyy <= 0) {
                        continue;
                    }

                    ArrayList<FileInfo> monthInfoList = smbClient.obtainItemList(basePath + "/" + yearName);
                    if (monthInfoList == null) {
                        continue;
                    }

                    for (FileInfo month : monthInfoList) {
                        String monthName = month.fileName;

                        // Same shape for months: two digits plus 月, such as 03月, parsed below.
                        if (monthName == null || monthName.length() != 3 || !monthName.endsWith("月")) {
                            continue;
                        }

                        // an error in a month folder only skips that month
                        try {
                            int mm = Integer.parseInt(monthName.substring(0, 2));
                            if (mm <= 0) {
                                continue;
                            }

                            String nodePath = basePath + "/" + yearName + "/" + monthName;
                            ArrayList<FileInfo> fileInfoList = smbClient.obtainItemList(nodePath);
                            if (fileInfoList != null) {
                                for (FileInfo fileInfo : fileInfoList) {
                                    if (fileInfo.directory == 0) {
                                        if (Utils.isSupportFile(fileInfo.fileName)) {
                                            FileInfoSort fileInfoSort = new FileInfoSort();
                                            fileInfoSort.setOriginalFileInfo(fileInfo);
                                            // Rebuilds the thumbnail's name from its location:
                                            // 2019年, 03月 and IMG_0001.JPG give
                                            // thumbnail_2019年-03月-IMG_0001.JPG; for a video such
                                            // as MOV_0002.MP4 .jpg is appended, giving
                                            // thumbnail_2019年-03月-MOV_0002.MP4.jpg.
                                            String thumbnailName = String.format("thumbnail_%s-%s-%s", yearName, monthName, fileInfo.fileName);
                                            if (MediaUtils.isVideo(fileInfo.fileName)) {
                                                thumbnailName += ".jpg";
                                            }
                                            if (thumbs.containsKey(thumbnailName)) {
                                                // remove, not get, so a matched thumbnail escapes
                                                // the clean-up below; files without a thumbnail are
                                                // still listed, with only their original info set.
                                                fileInfoSort.setFileInfo(thumbs.remove(thumbnailName));
                                            }
                                            sortedFileInfos.add(fileInfoSort);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Timber.w(ex);
                        }
                    }
                } catch (Exception ex) {
                    Timber.w(ex);
                }
            }
        }

        // Deletes each thumbnail left unclaimed, using the path and name reported by its listing.
        for (Map.Entry<String, FileInfo> entry : thumbs.entrySet()) {
            FileInfo fileInfo = entry.getValue();
            String fileInfoPath =  fileInfo.path;
            smbClient.deleteItem(fileInfoPath, 0, fileInfo.fileName);
        }

        smbClient.logoff();

        // The shallow copy is what gets sorted; sortedFileInfos itself keeps scan order.
        ArrayList<FileInfoSort> tmpfileInfoSort = (ArrayList<FileInfoSort>)sortedFileInfos.clone();
        // Sorts newest first by Utils.getSortTime. Collections.sort is stable, so ties
        // keep their scan order.
        Collections.sort(tmpfileInfoSort, new Comparator<FileInfoSort>() {
            @Override
            public int compare(FileInfoSort lhs, FileInfoSort rhs) {
                FileInfo lhsInfo = lhs.getOriginalFileInfo();
                FileInfo rhsInfo = rhs.getOriginalFileInfo();
                // Creation time arrives as low and high halves, which Utils.getSortTime combines
                // into one BigInteger per file; multiplying by -1 reverses the ascending order of
                // compareTo.
                BigInteger lhsSortTime = Utils.getSortTime(lhsInfo.lowCreationTime, lhsInfo.highCreationTime);
                BigInteger rhsSortTime = Utils.getSortTime(rhsInfo.lowCreationTime, rhsInfo.highCreationTime);
                return lhsSortTime.compareTo(rhsSortTime) * -1;
            }
        });

        ArrayList<FileInfo> showFileInfos = new ArrayList<FileInfo>();

        for (FileInfoSort itemFileInfoSort : tmpfileInfoSort) {
            // Each entry contributes whatever its getShowFileInfo returns, giving one item per
            // listed original file.
            FileInfo item = itemFileInfoSort.getShowFileInfo();
            showFileInfos.add(item);
        }

        return showFileInfos;
	}

	@Override
	protected void onPostExecute(ArrayList<FileInfo> fileInfos) {
        Timber.d("GetNasFileTask progressDialog.dimiss");

		Activity activity = mActivity.get();
        // Dismissal is skipped if the dialog is already gone or the activity is finishing.
        if (progressDialog != null && progressDialog.isShowing() && activity != null && !activity.isFinishing()) {
            progressDialog.dismiss();
        }
        // A result for a finishing or collected activity is dropped; a null result reaches the
        // callback when the folder check failed.
        if (activity != null && !activity.isFinishing()) {
            mCallback.onFinishGetNasFile(fileInfos);
        }
	}

	/**
	 * Receives the sorted list on the UI thread, or null when the backup folder check fails.
	 */
	public interface GetNasFileCallback {
		void onFinishGetNasFile(ArrayList<FileInfo> result);
	}
}
