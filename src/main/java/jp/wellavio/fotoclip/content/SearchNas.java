/*
 * Runs a device search on a background thread and reports the result to a caller-supplied
 * callback, with a non-cancelable spinner dialog on screen meanwhile. The constructor builds the
 * dialog and onPreExecute shows it. doInBackground stores the found devices in nasList and returns
 * whether any were found. onPostExecute or onCancelled then dismisses the dialog and calls exactly
 * one callback method.
 */
package jp.wellavio.fotoclip.content;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.wellavio.fotoclip.R;
import jp.wellavio.magicalfinder.DeviceSearch;

import timber.log.Timber;

public class SearchNas extends AsyncTask<String,Void,Boolean> {
    private SearchNasCallback mCallback;
    /**
     * Held weakly; each UI step re-reads it and skips the dialog work when it has been cleared or
     * the activity is finishing.
     */
    private WeakReference<Activity> mActivity;
    private ProgressDialog mProgressDialog;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the UI thread
     * after the background step completes.
     */
    private List<DeviceSearch.DeviceInfo> nasList;

    public SearchNas(Activity activity,SearchNasCallback callback){
        this.mActivity = new WeakReference<>(activity);
        this.mCallback = callback;

        //プログレスダイアログ作成
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setTitle(activity.getString(R.string.dialog_title_search));
        mProgressDialog.setMessage(activity.getString(R.string.dialog_search_nas));
        // Back presses cannot close the dialog, so only onPostExecute or onCancelled removes it.
        mProgressDialog.setCancelable(false);
    }

    /**
     * デバイス検索はバックグラウンドで実行
     */
    @Override
    protected Boolean doInBackground(String... strings) {
        Timber.d("DEBUG SearchNas - doInBackground()");

        // デバイス検索
        nasList = DeviceSearch.Search("MF\\TYPE_7\\");
        // An empty list yields false and the failure callback; one or more devices yield true and
        // the list is passed on.
        if (nasList.isEmpty()) {
            // 発見なし
            Timber.d("DEBUG NAS\u306a\u3057");
            return false;
        }else{
            // 発見
            Timber.d("DEBUG NAS\u3042\u308a");
            return true;
        }
    }

    // バックグラウンド処理の前に実行される
    @Override
    protected void onPreExecute() {
        Activity activity = mActivity.get();
        // With no usable activity the dialog is simply not shown; the search itself still runs.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // プログレスダイアログ開始
        mProgressDialog.show();
    }

    @Override
    public void onPostExecute(Boolean success) {
        Timber.d("DEBUG SearchNas - onPostExecute()");

        Activity activity = mActivity.get();
        if(activity != null && !activity.isFinishing()) {
            // プログレスダイアログ終了
            mProgressDialog.dismiss();
        }

        // 検索結果に応じた処理
        if(success) {
            mCallback.onSuccessSearchNas(nasList);
        }else{
            mCallback.onFailedSearchNas(R.string.dialog_search_nas_none);
        }
    }
    @Override
    protected void onCancelled(){
        Timber.d("DEBUG SearchNas - onCancelled()");
        Activity activity = mActivity.get();
        if(activity != null && !activity.isFinishing()) {
            // プログレスダイアログ終了
            mProgressDialog.dismiss();
        }
        // Cancellation reports the same no-NAS message as an empty search, so the callback cannot
        // tell the two apart.
        mCallback.onFailedSearchNas(R.string.dialog_search_nas_none);
    }

    // コールバックインターフェス
    public interface SearchNasCallback {
        void onSuccessSearchNas(List<DeviceSearch.DeviceInfo> deviceList);
        /**
         * Receives a string resource id rather than text, so the caller resolves the message.
         */
        void onFailedSearchNas(int stringId);
    }
}
