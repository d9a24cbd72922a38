/*
 * Checks on a background thread whether the saved NAS address and credentials can log on, behind a
 * spinner dialog that cannot be dismissed. doInBackground opens a fresh SmbCifs session, logs off
 * at once and succeeds only for logon code 3; onPostExecute closes the dialog and calls
 * onSuccessLogin or onFailedLogin.
 */
package jp.wellavio.fotoclip.content;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.zennolor.samba.SmbCifs;

import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.model.NasSettings;

import timber.log.Timber;

public class NasLoginTask extends AsyncTask<Void, Void, Boolean> {

    private Context mContext = null;
    private NasLoginCallback mCallback = null;
    private ProgressDialog progressDialog = null;

    public interface NasLoginCallback {
        void onSuccessLogin();

        void onFailedLogin();
    }

    public NasLoginTask(Context context, NasLoginCallback callback) {
        super();
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(this.mContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(mContext.getResources().getString(R.string.dialog_login_nas_check));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        boolean result = false;

        SmbCifs smb = new SmbCifs();

        NasSettings nasSettings = NasSettings.load(mContext);

        int resultcode = smb.logon(nasSettings.getIp(), nasSettings.getUsername(), nasSettings.getPassword());

        // The session is closed before the code is judged, so nothing stays logged on either way.
        smb.logoff();

        if (resultcode != 3) {
            result = false;
            Timber.d("Delete Logon fail");
        } else {
            result = true;
            Timber.d("Delete Logon true");
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        progressDialog.dismiss();

        // mCallback is called directly here, so the constructor needs a non-null callback.
        if (isSuccess) {
            mCallback.onSuccessLogin();
        } else {
            mCallback.onFailedLogin();
        }
    }
}
