/*
 * Deletes a batch of NAS items, given by thumbnail name, one by one on a background thread while a
 * non-cancellable spinner shows progress. For each item it removes the thumbnail from
 * .Fotoclip_Thumbnail, matching entries in the local thumbs disk cache, any copy in the external
 * cache's Download folder, and finally the original file, counting successes and failures.
 * onPostExecute reports those counts and the list of removed items through NasFileDeleteCallback;
 * the success path means only that logon worked, not that every file was deleted.
 */
package jp.wellavio.fotoclip.content;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.zennolor.samba.FileInfo;
import com.zennolor.samba.SmbCifs;

import java.io.File;
import java.util.ArrayList;

import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.utils.MediaUtils;
import jp.wellavio.fotoclip.utils.Utils;
import jp.wellavio.fotoclip.utils.imagecache.ImageCache;

import timber.log.Timber;

public class NasFileDeleteTask extends AsyncTask<Void, Integer, Boolean> {
	/**
	 * Both counters are filled on the worker thread and read in onPostExecute, which AsyncTask
	 * runs after doInBackground returns.
	 */
	private int successNum = 0;
	private int failedNum = 0;
	private Context mContext;
	private NasFileDeleteCallback mCallback;
	private ProgressDialog progressDialog;
	private ArrayList<FileInfo> lists;
	private SmbCifs mSmbCifs;
	/**
	 * Collects items the caller can drop from its list: deleted files, and files that were already
	 * absent from the NAS.
	 */
	private ArrayList<FileInfo> removeList;

	public NasFileDeleteTask(Context context, ArrayList<FileInfo> lists, NasFileDeleteCallback callback) {
		mContext = context;
		mCallback = callback;
		this.lists = lists;
		mSmbCifs = new SmbCifs();
		removeList = new ArrayList<FileInfo>();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setTitle(R.string.dialog_deleting);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Starts at 0/total; onProgressUpdate replaces it with the spaced form such as 1 / total.
        progressDialog.setMessage(String.format("0/%d", lists.size()));
		progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {

        Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 1);

		NasSettings nasSettings = NasSettings.load(mContext);
		int ret = mSmbCifs.logon(nasSettings.getIp(), nasSettings.getUsername(), nasSettings.getPassword());

		// logon returns 3 on success
		if (ret == 3) {
			mSmbCifs.connectShare(nasSettings.getShare());

			int cntDeleted = 0;
			for (FileInfo fileInfo : lists) {
				// Published before the item is processed, so the dialog shows the position being
				// worked on, e.g. 1 / 5 while the first of five runs.
				publishProgress(cntDeleted + 1);

                String thumbFileName = fileInfo.fileName;
                // The grid caches each cell under its list entry's path + "-Split-" + name.
                String gridCacheKey = fileInfo.path + "-Split-" + fileInfo.fileName;
				// Strips the thumbnail_ prefix and hands the remainder to Utils to get the folder
				// under the base path and the original file name.
				String datedFileName = fileInfo.fileName.replace("thumbnail_", "");
				String fileInfoPath = Utils.getPathUnderBase(datedFileName, nasSettings.getPath());
				String originalFilename = Utils.getOriginalFileName(datedFileName);

				ArrayList<FileInfo> parentFileInfos = mSmbCifs.obtainItemList(fileInfoPath);
				// Case-insensitive lookup of the original in its folder; when found, fileInfo
				// switches to that entry, so later steps use the original's path, directory flag
				// and name, while thumbFileName keeps the thumbnail's name.
				for (FileInfo item : parentFileInfos) {
					if (originalFilename.toUpperCase().equals(item.fileName.toUpperCase())) {
						fileInfo = item;
						break;
					}
				}

                /*********** delete thumbnail ************/
                // non-zero result means the step succeeded
                int result;
                String thumbPath = nasSettings.getPath() + "/.Fotoclip_Thumbnail";
                Timber.d("PRDCV_Delete Thumbnail Path: " + thumbPath);
                // A missing thumbnail counts as success so the original can still be deleted.
                if (mSmbCifs.readAttributesFile(thumbPath, 0, thumbFileName) == null) {
                    // nothing to delete
                    result = 1;
                } else {
                    // delete the thumbnail file
                    result = mSmbCifs.deleteItem(thumbPath, fileInfo.directory, thumbFileName);
                }
                Timber.d("PRDCV_Delete Del thumbnail: " + result);

                /*********** delete thumbnail cache disk ************/
                Timber.d("PRDCV_Delete [CACHE - thumb] " + gridCacheKey);
                String thumbKey = ImageCache.hashKeyForDisk(gridCacheKey);
                Timber.d("PRDCV_Delete [CACHE - thumb] KEY: " + thumbKey);
                File cacheDir =  ImageCache.getDiskCacheDir(mContext.getApplicationContext(), "thumbs");
                if (cacheDir != null) {
                    Timber.d("PRDCV_Delete Path cache: " + cacheDir.getAbsolutePath());
                    File[] cacheFile = cacheDir.listFiles();
                    if (cacheFile != null) {
                        Timber.d("PRDCV_Delete File cache size: " + cacheFile.length);
                        // Cache files are matched by prefix of the hashed key, skipping the
                        // journal; the loop stops at the first match, so at most one file is
                        // removed per key.
                        for (File f: cacheFile) {
                            if (f.getName().equals("journal")) {
                                continue;
                            }
                            String name = f.getName();
                            if (name.startsWith(thumbKey)) {
                                Timber.d("PRDCV_Delete [Cache thumb] " + name + " : " + f.delete());
                                break;
                            }
                        }
                    }

                    /*********** delete file-image cache disk ************/
                    // The viewer caches a still under "image" + the thumbnail name, and a video's
                    // thumbnail under the thumbnail name.
                    String fileImage = MediaUtils.isVideo(fileInfo.fileName) ? thumbFileName : "image" + thumbFileName;
                    Timber.d("PRDCV_Delete [CACHE - image] " + fileImage);
                    String imageKey = ImageCache.hashKeyForDisk(fileImage);
                    Timber.d("PRDCV_Delete [CACHE - image] KEY: " + imageKey);
                    // The directory is listed again because the thumbnail pass may have deleted a
                    // file.
                    cacheFile = cacheDir.listFiles();
                    if (cacheFile != null) {
                        Timber.d("PRDCV_Delete File cache size: " + cacheFile.length);
                        for (File f: cacheFile) {
                            if (f.getName().equals("journal")) {
                                continue;
                            }
                            String name = f.getName();
                            if (name.startsWith(imageKey)) {
                                Timber.d("PRDCV_Delete [Cache image] " + name + " : " + f.delete());
                                break;
                            }
                        }
                    }
                }

                /*********** delete fileImage downloaded ************/
                File externalCacheDir = mContext.getApplicationContext().getExternalCacheDir();
                // Without external storage getExternalCacheDir returns null and this step is
                // skipped.
                File directory = (externalCacheDir == null) ? null : new File(externalCacheDir.getPath(), "/Download");
                if (directory != null && directory.exists()) {
                    // Uses fileInfo's name, which is the original's name when the lookup above
                    // found it.
                    File downloadedFile = new File(directory, fileInfo.fileName);
                    if (downloadedFile.exists()) {
                        boolean deleteStatus = downloadedFile.delete();
                        Timber.d("PRDCV_Delete > Delete file : " + downloadedFile.getName() + " in Download folder : " + deleteStatus);
                    }
                }

                /*********** delete fileImage ************/
                if (result != 0) {
                    if (mSmbCifs.readAttributesFile(fileInfo.path, fileInfo.directory, fileInfo.fileName) == null) {
                        // An original already gone is added to removeList here, and result 0 then
                        // counts it in failedNum without adding it twice.
                        removeList.add(fileInfo);
                        result = 0;
                    } else {
                        result = mSmbCifs.deleteItem(fileInfo.path, fileInfo.directory, fileInfo.fileName);
                        Timber.d("PRDCV_Delete Info path: " + fileInfo.path);
                        Timber.d("PRDCV_Delete Info directory: " + fileInfo.directory);
                    }
                }

				if (result != 0) {
					successNum++;
					removeList.add(fileInfo);
				} else {
					failedNum++;
				}
				cntDeleted++;
			}

			mSmbCifs.logoff();

			return true;
		} else {
			// Logon failure: no item is attempted, all are counted as failed and removeList stays
			// empty.
			successNum = 0;
			failedNum = lists.size();
		}

		return false;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
        int cntDeleted = values[0];
        // Runs on the UI thread with the number published from doInBackground.
        progressDialog.setMessage(String.format("%d / %d", cntDeleted, lists.size()));
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		progressDialog.dismiss();

		// The flag only picks the callback; both receive the same counts and list.
		if (result) {
			mCallback.onSuccessDelete(successNum, failedNum, removeList);
		} else {
			mCallback.onFailedDelete(successNum, failedNum, removeList);
		}
	}

	public interface NasFileDeleteCallback {
		void onSuccessDelete(int successNum, int failedNum, ArrayList<FileInfo> removeList);
		void onFailedDelete(int successNum, int failedNum, ArrayList<FileInfo> removeList);
	}
}
