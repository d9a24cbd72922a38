/*
 * Runs AutoUploadNas.stopAutoBackup() off the main thread behind a spinner that cannot be
 * dismissed. It then closes the spinner and calls onSuccessLogout or onFailedLogout according to
 * the boolean result. The isRegister flag is only carried from the constructor to whichever
 * callback fires.
 */
package jp.wellavio.fotoclip.content;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.model.util.AutoUploadNas;

/**
 * NAS自動バックアップのバックグランドONを停止する処理
 */

public class NasLogoutTask extends AsyncTask<Void, Void, Boolean> {

    private Context mContext = null;
    private NasLogoutCallback mCallback = null;
    private ProgressDialog progressDialog = null;
    private boolean isRegister = false;

    public interface NasLogoutCallback {
        void onSuccessLogout(boolean isRegister);

        void onFailedLogout(boolean isRegister);
    }

    /**
     * callback must be non-null, since onPostExecute calls it without checking.
     */
    public NasLogoutTask(Context context, NasLogoutCallback callback, boolean isRegister) {
        super();
        mContext = context;
        mCallback = callback;
        this.isRegister = isRegister;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(this.mContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(mContext.getResources().getString(R.string.nas_processing));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return AutoUploadNas.getInstance().stopAutoBackup();
        
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        progressDialog.dismiss();

        if (isSuccess) {
            mCallback.onSuccessLogout(this.isRegister);
        } else {
            mCallback.onFailedLogout(this.isRegister);
        }
    }
}
