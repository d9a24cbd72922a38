/*
 * Background task that logs on to the NAS saved in NasSettings, connects to its share and deletes
 * each remote item in a list of UploadInfo entries. The list comes from UploadNas when the task is
 * built, and setList can replace it before the task runs. Items that are deleted are removed from
 * the list, so it ends up holding only the items that failed.
 */
package jp.wellavio.fotoclip.model.util;

import android.content.Context;

import com.zennolor.samba.SmbCifs;

import java.util.ArrayList;

import jp.wellavio.fotoclip.content.UploadNas;
import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.utils.imagecache.AsyncTask;

import timber.log.Timber;

public class DeleteTmpFileTask extends AsyncTask<Void, Void, Boolean> {

  private ArrayList<UploadInfo> deleteList = new ArrayList<UploadInfo>();

  private Context mContext = null;

  private NasSettings mNasSettings;

  public DeleteTmpFileTask(Context context) {
    mContext = context;
    mNasSettings = NasSettings.load(mContext);
    deleteList = UploadNas.getUploadList();
    if (deleteList != null) {
      Timber.e("PRDCV-DeleteTmpFileTask Delete list " + deleteList.size());
    }
  }

  /**
   * Must be called before execute, because doInBackground iterates over whatever list is stored at
   * that point.
   */
  public void setList(ArrayList<UploadInfo> uploadList) {
    this.deleteList = uploadList;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    // Thread.MAX_PRIORITY is 10, so the worker thread runs at priority 5.
    Thread.currentThread().setPriority(Thread.MAX_PRIORITY / 2);
    // A null context stops the task only when the list is also empty.
    if ((deleteList == null) || (mNasSettings == null) || ((mContext == null) && (deleteList.size() == 0))) {
      return false;
    }

    // The task stops here only if all three credentials are absent; any one of them being set lets
    // it go on to logon.
    if ((mNasSettings.getIp() == null) && (mNasSettings.getUsername().isEmpty())
        && (mNasSettings.getPassword().isEmpty())) {
      return false;
    }

    SmbCifs smbCifs = new SmbCifs();
    try {
      int logonResult = smbCifs.logon(mNasSettings.getIp(), mNasSettings.getUsername(), mNasSettings.getPassword());
      // Deletion runs only when logon returns 3 and connectShare returns 1; any other result skips
      // straight to logoff and still returns true.
      if (3 == logonResult) {
        int result = smbCifs.connectShare(mNasSettings.getShare());
        if (1 == result) {
          int i = 0;
          while (i < deleteList.size()) {
            UploadInfo delInfo = deleteList.get(i);
            Timber.e("PRDCV-DeleteTmpFileTask Delete items " + delInfo.path + "name " + delInfo.name);
            int deleteResult = smbCifs.deleteItem(delInfo.path, 0, delInfo.name);
            Timber.e("PRDCV-DeleteTmpFileTask Delete items result " + deleteResult);
            if (deleteResult > 0) {
              deleteList.remove(delInfo);
              // Offsets the i++ below, so the element that moved into slot i is checked next. For
              // example, with list [a,b,c], deleting a leaves i at 0, pointing at b.
              i--;
              Timber.e("PRDCV-DeleteTmpFileTask Remove delete item, delete size remaining" + deleteList.size());
            }

            i++;
          }
        }
      }
    } catch (Exception e) {
      Timber.w(e);
    } finally {
      // Runs whether or not logon or the deletes succeeded.
      smbCifs.logoff();
    }

    return true;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    super.onPostExecute(result);
  }
}
