/*
 * Lists the media files stored on a configured NAS as a thumbnail grid. The user can open one, or
 * pick several in a select mode to download, share or delete them, while a panel reports automatic
 * upload and compression progress. Each resume starts a GetNasFileTask, and its result arrives in
 * onFinishGetNasFile, which builds a fresh LazyImageAdapter, carries over the previous select mode
 * and selection, binds the grid and sizes its columns. Selected file names live in the adapter's
 * select array, and the actions work on copies of the selected FileInfo objects. Their callbacks
 * restore the normal menu and clear the selection, and a successful delete also reloads the list.
 * AutoUploadNas pushes progress into the panel through the listener methods once
 * showUploadProgress registers this fragment.
 */
package jp.wellavio.fotoclip.view.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.samba.FileInfo;
import com.zennolor.samba.SmbCifs;

import java.io.File;
import java.io.IOException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.wellavio.fotoclip.Logger;
import jp.wellavio.fotoclip.MainActivity;
import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.SettingActivity;
import jp.wellavio.fotoclip.content.GetNasFileTask;
import jp.wellavio.fotoclip.content.NasFileDeleteTask;
import jp.wellavio.fotoclip.content.NasFileDownloadTask;
import jp.wellavio.fotoclip.content.NasLoginTask;
import jp.wellavio.fotoclip.model.Constants;
import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.model.PhotoUploadApplication;
import jp.wellavio.fotoclip.model.util.AutoUploadNas;
import jp.wellavio.fotoclip.model.util.Util;
import jp.wellavio.fotoclip.utils.ImageUtils;
import jp.wellavio.fotoclip.utils.MediaUtils;
import jp.wellavio.fotoclip.utils.Utils;
import jp.wellavio.fotoclip.view.FrgBase;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

/**
 * The fragment is its own listener for button clicks, grid item taps and grid layout passes. It is
 * also its own callback for auto upload progress, NAS deletes and NAS file listing, so many
 * methods below are entered from those objects rather than called directly.
 */
public class FrgThumbList extends FrgBase implements View.OnClickListener, AdapterView.OnItemClickListener, ViewTreeObserver.OnGlobalLayoutListener, AutoUploadNas.AutoUploadListener, NasFileDeleteTask.NasFileDeleteCallback, GetNasFileTask.GetNasFileCallback {
    /**
     * Null until the first successful file listing, set back to null when a listing fails, and
     * replaced by a new instance on every successful listing. Some methods check it for null first
     * and others dereference it directly.
     */
    private LazyImageAdapter mAdapter;
    private GridView mGridView;

    /**
     * The three selection actions (delete, share, download) are shown and hidden together by
     * setVisibleSelectionButtons, and stay invisible until at least one grid item is selected.
     */
    ImageButton btnDelete;
    ImageButton btnShare;
    ImageButton btnDownload;
    Button btnCancel;
    /**
     * Panel for auto upload and compression status; it is visible only while auto upload is
     * switched on in preferences and NAS settings exist.
     */
    RelativeLayout uploadProgressLayout;
    RelativeLayout selectionLayout;
    RelativeLayout menuLayout;
    RelativeLayout footerLayout;
    /**
     * Holds a percentage computed by the listener callbacks below, for example 100 after a fully
     * successful upload run.
     */
    ProgressBar uploadProgress;
    TextView txtUploadStatus;
    TextView txtUploadProgress;
    ImageView imgViewUploadThumbnail;
    /**
     * The selection toggle, reload and settings buttons in the top menu; reload and settings are
     * disabled for as long as select mode is active.
     */
    Button mBtnSelection;
    ImageButton mBtnReload;
    ImageButton mBtnConfiguration;

    /**
     * True until the end of the first onResume, so the "NAS not set up" alert appears at most on
     * that first resume and not on later returns to this screen.
     */
    private boolean isFirstLaunch = true;
    private Context mContext;
    /**
     * Built once in onCreate; its OK button opens SettingActivity through moveToSettingScreen.
     */
    private AlertDialog nasSettingsAlert = null;
    /**
     * Created by MainActivity and handed to every GetNasFileTask; the task exposes it as its
     * progressDialog field, which onPause dismisses and onResume shows again.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Most recent listing task; an AsyncTask instance can execute only once, so a new one is
     * created whenever a fetch is needed and the previous one is not running.
     */
    private GetNasFileTask getNasFileTask = null;
    /**
     * False while compression is reporting progress, true after compressCompleteMsg or
     * compressFailedMsg; onPause reads it together with the compress preference.
     */
    private boolean isCompressComplete = false;

    /**
     * Caches the activity, forces portrait and leaves fullscreen, then prepares the NAS settings
     * alert and the shared progress dialog that onResume needs before it can start a fetch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("oncreate");
        // Kept as the context for every dialog and color lookup below, so it holds the activity
        // this fragment was created in.
        mContext = getActivity();

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        nasSettingsAlert = new AlertDialog.Builder(mContext).setMessage(getString(R.string.main_not_setup_nas)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                moveToSettingScreen();
            }
        }).create();

        // The cast requires the host activity to be MainActivity; another host would throw
        // ClassCastException here.
        progressDialog = ((MainActivity) getActivity()).createProgressDialog();
    }

    /**
     * On each resume, either starts a new file listing or re-shows the dialog of one still
     * running. Without NAS settings, it prompts for them on the very first resume only.
     */
    @Override
    public void onResume() {
        Logger.d("onResume");
        super.onResume();

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 画像一覧取得
        if (NasSettings.load(getActivity()).isExist()) {
            // Starts a new task when none exists or the previous one has finished or was never
            // run; a RUNNING task is left alone so two listings do not race to replace the
            // adapter.
            if (getNasFileTask == null || (getNasFileTask != null && getNasFileTask.getStatus() != AsyncTask.Status.RUNNING)) {
                getNasFileTask = new GetNasFileTask(getActivity(), this, progressDialog, isResumed());
                // THREAD_POOL_EXECUTOR lets the listing run in parallel instead of queuing behind
                // other AsyncTasks on the default serial executor.
                getNasFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (getNasFileTask != null && getNasFileTask.getStatus() == AsyncTask.Status.RUNNING) {
                if (getNasFileTask.progressDialog != null && !getNasFileTask.progressDialog.isShowing()) {
                    // Dialogが非表示の場合
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getNasFileTask.progressDialog.show();
                    }
                }
            }
        } else {
            // Settings are missing; showAlertNasSettings is only reached on the first resume,
            // which keeps the alert from reappearing after returning from the settings screen.
            if (isFirstLaunch) {
                showAlertNasSettings();
            }
        }

        // Cleared after both branches above have read it, so the first-launch behavior applies to
        // exactly one resume.
        if (isFirstLaunch) {
            isFirstLaunch = false;
        }

        // ストレージパーミッション追加対応
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean isAutoUploadOn = sharedPreferences.getBoolean("SETTING_AUTO_UPLOAD_MODE", false);
        if (isAutoUploadOn) {
            Utils.showAlertStoragePermission(getActivity());
        }
    }

    /**
     * Undoes the loader state for the time the screen is hidden, hides a running fetch's dialog,
     * and resets a full progress bar.
     */
    @Override
    public void onPause() {
        Logger.d("onPause");
        super.onPause();
        // Unpauses the loader, tells pending thumbnail work to exit early and flushes its cache;
        // onFinishGetNasFile turns early exit back off when it binds a new adapter.
        if (mAdapter != null) {
            mAdapter.getThumbnailLoader().setPauseWork(false);
            mAdapter.getThumbnailLoader().setExitTasksEarly(true);
            mAdapter.getThumbnailLoader().flushCache();
        }

        // The dialog belongs to a task that keeps running in the background; dismissing it here
        // and re-showing it in onResume keeps it tied to the visible screen.
        if ((getNasFileTask != null) && (getNasFileTask.getStatus() == AsyncTask.Status.RUNNING)) {
            if (getNasFileTask.progressDialog != null && getNasFileTask.progressDialog.isShowing()) {
                getNasFileTask.progressDialog.dismiss();
            }
        }
        // A bar left at its maximum is set back to 0 so the next showing does not start full; the
        // result is 0 whether or not compression has finished.
        if (uploadProgress != null) {
            if (uploadProgress.getProgress() == uploadProgress.getMax()) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                boolean compressFlg = sharedPreferences.getBoolean("SETTING_AUTO_COMPRESS_MODE", false);
                if (compressFlg && (isCompressComplete)) {
                    uploadProgress.setProgress(0);
                } else {
                    uploadProgress.setProgress(0);
                }
            }
        }
    }

    /**
     * onPause only flushes the thumbnail cache; the cache is closed once, here, when the fragment
     * is destroyed.
     */
    @Override
    public void onDestroy() {
        Logger.d("onDestroy");
        super.onDestroy();
        if (mAdapter != null) {
            mAdapter.getThumbnailLoader().closeCache();
        }
    }

    /**
     * Returns the layout resource that identifies this screen.
     */
    @Override
    public int getScreenId() {
        return R.layout.frgm_photo;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.main, menu);
    }

    /**
     * No menu item is handled here; every selection is passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * GridViewの初期化処理
     *
     * @param rootView
     */
    @Override
    public void initViews(View rootView) {
        // Binds every view and listener on the inflated root and sets the starting state: upload
        // panel gone, status text reset, top menu visible and the selection bar invisible. The
        // grid only receives its adapter later, in onFinishGetNasFile.
        Logger.d("initViews");
        // ボタンの初期化
        btnCancel = (Button) rootView.findViewById(R.id.btn_cancel);
        btnDelete = (ImageButton) rootView.findViewById(R.id.btn_delete);
        btnDownload = (ImageButton) rootView.findViewById(R.id.btn_download);

        btnCancel.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnDownload.setOnClickListener(this);

        // Only needs a click listener, so no field keeps it.
        Button btnJump = (Button) rootView.findViewById(R.id.btn_jump);
        btnJump.setOnClickListener(this);

        // ファイル共有ボタンの初期化
        btnShare = (ImageButton) rootView.findViewById(R.id.btn_share);
        btnShare.setOnClickListener(this);
        // SRC_ATOP tints the icon's opaque pixels white while keeping its shape.
        btnShare.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // アップロード進捗エリアの初期化
        uploadProgressLayout = (RelativeLayout) rootView.findViewById(R.id.rlAutoUploadProgress);
        uploadProgressLayout.setVisibility(View.GONE);

        // アップロード実施メッセージクリア
        txtUploadStatus = (TextView) rootView.findViewById(R.id.txtUploadProgress);
        txtUploadStatus.setText(R.string.auto_upload_nofile);
        txtUploadStatus.setTextColor(
                ContextCompat.getColor(mContext, android.R.color.black));

        // アップロード中ファイル進捗クリア
        txtUploadProgress = (TextView) rootView.findViewById(R.id.txtUploadProgessFile);
        // アップロード中サムネール画像表示
        imgViewUploadThumbnail = (ImageView) rootView.findViewById(R.id.uploadThumbnail);
        // Progress bar初期化
        uploadProgress = (ProgressBar) rootView.findViewById(R.id.uploadProgressBar);
        // Starts the bar at 1 rather than 0 until a callback sets a real percentage.
        uploadProgress.setProgress(1);

        // 選択時のトップボタン
        selectionLayout = (RelativeLayout) rootView.findViewById(R.id.layout_selection_top);
        menuLayout = (RelativeLayout) rootView.findViewById(R.id.lnViewerTopView);
        menuLayout.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the selection bar's space in the layout, so swapping it
        // with the menu does not shift the grid.
        selectionLayout.setVisibility(View.INVISIBLE);
        footerLayout = (RelativeLayout) rootView.findViewById(R.id.lnViewerBottomView);
        // GridViewの初期化
        mGridView = (GridView) rootView.findViewById(R.id.grView);

        // The top-menu buttons are looked up by initMenu, and the fields it fills are used by
        // every select-mode transition below.
        initMenu(rootView);
    }

    /**
     * Wires the selection toggle, reload and settings buttons to onClick.
     */
    private void initMenu(View view) {
        mBtnSelection = (Button) view.findViewById(R.id.btnSelectOption);
        mBtnSelection.setOnClickListener(this);

        mBtnReload = (ImageButton) view.findViewById(R.id.btnReload);
        mBtnReload.setOnClickListener(this);

        mBtnConfiguration = (ImageButton) view.findViewById(R.id.btnConfigurationOption);
        mBtnConfiguration.setOnClickListener(this);
    }

    /**
     * ボタンの処理
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        // Dispatches on view id; buttons that are not matched fall through to the default and do
        // nothing.
        switch (view.getId()) {
            // Relies on the host being MainActivity, which switches to the settings screen by
            // layout id.
            case R.id.btnConfigurationOption:
                ((MainActivity) getActivity()).showScreen(R.layout.activity_setting);
                break;
            case R.id.btn_back:
                getActivity().onBackPressed();
                break;
            case R.id.btn_download:
                tapDownload();
                break;
            case R.id.btn_delete:
                tapDelete();
                break;
            case R.id.btn_jump:
                launchRlfBrowser();
                break;
            case R.id.btn_share:
                shareData();
                // ファイル共有に切り替え
                break;
            // Leaves select mode: the same sequence appears in onBackPress,
            // changeUIFileProcessCancel and onSuccessDelete, and all of them clear the selection
            // through setSelectMode(false).
            case R.id.btn_cancel:
                menuLayout.setVisibility(View.VISIBLE);
                selectionLayout.setVisibility(View.INVISIBLE);
                mBtnReload.setEnabled(true);
                mBtnConfiguration.setEnabled(true);
                setSelectMode(false);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                // ファイル一覧に戻る
                footerLayout.setVisibility(View.VISIBLE);
                break;

            // Enters select mode with the action buttons hidden; onItemClick reveals them once the
            // first item is picked.
            case R.id.btnSelectOption:
                menuLayout.setVisibility(View.INVISIBLE);
                selectionLayout.setVisibility(View.VISIBLE);
                setVisibleSelectionButtons(View.INVISIBLE);
                mBtnReload.setEnabled(false);
                mBtnConfiguration.setEnabled(false);
                footerLayout.setVisibility(View.GONE);
                setSelectMode(true);
                break;
            // A manual reload also asks AutoUploadNas to start a backup run.
            case R.id.btnReload:
                reload(true);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a jump URI from the jump_scheme_for_rlf format string and the stored MAC, user name
     * and folder path, then opens it with ACTION_VIEW. If no app handles it, a store listing for
     * the package named in resources is opened with the market: scheme instead.
     */
    private void launchRlfBrowser() {
        Activity activity = getActivity();
        // getActivity() is null once the fragment is detached, and every lookup below needs a
        // context.
        if (activity == null) {
            return;
        }

        Context context = activity.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The MAC, share and path preferences are required; the user name defaults to an empty
        // string and is passed through as is.
        String mac = pref.getString("MAC", null);
        String username = pref.getString("username", "");
        String share = pref.getString("share", null);
        String path = pref.getString("path", null);
        // Any missing preference makes the button do nothing, without a message.
        if ((mac == null) || (share == null) || (path == null)) {
            return;
        }

        // For example, share "photos" and path "trip" become "/photos/trip/" before they are
        // formatted into the scheme.
        String full = makePath(share, path);
        String scheme = getString(R.string.jump_scheme_for_rlf, mac, username, full);
        Uri jump = Uri.parse(scheme);

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, jump));
        } catch (final ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + getString(R.string.fotogenic_package_name)));
            startActivity(intent);
        }
    }

    /**
     * Joins a share name and a relative path into one absolute folder path with a leading and
     * trailing slash. For example, share "photos" with path "trip/a" gives "/photos/trip/a/", and
     * share "/photos/" with path "" gives "/photos/", because no separator is added when the path
     * is empty and the share already ends with a slash.
     */
    private @NonNull
    String makePath(@NonNull String share, @NonNull String path) {

        StringBuilder newWholePath = new StringBuilder(share);
        // 共有名の先頭に"/"を付加しておく
        if (!share.startsWith("/")) {
            newWholePath.insert(0, "/");
        }
        // 共有名の末尾および相対パスの先頭に"/"が含まれていなければ
        // 共有名の末尾に"/"を連結する
        // この条件に当てはまるのは当該フォルダが共有(root)の場合
        if (!share.endsWith("/") && !path.startsWith("/")) {
            newWholePath.append("/");
        }
        // ファイル相対パスを連結
        newWholePath.append(path);
        // ファイル相対パスの末尾に"/"を付加しておく
        if (!path.isEmpty() && !path.endsWith("/")) {
            newWholePath.append("/");
        }
        return newWholePath.toString();
    }

    /**
     * Empties the grid immediately, then fetches a new listing. Only does so if a previous task
     * exists and is not running, so before any task has been created, no fetch is started.
     * onFinishGetNasFile later rebuilds the adapter.
     */
    private void reload(boolean checkAutoBackup) {
        if (mAdapter != null) {
            if (mAdapter.getPhotoPaths() != null) {
                // Clears the adapter's own list in place and redraws, so the grid shows nothing
                // while the new listing loads.
                mAdapter.getPhotoPaths().clear();
            }
            mAdapter.notifyDataSetChanged();
        }

        if (getNasFileTask != null && getNasFileTask.getStatus() != AsyncTask.Status.RUNNING) {
            getNasFileTask = new GetNasFileTask(getActivity(), this, progressDialog, isResumed());
            getNasFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Callers pass false when responding to an upload or delete result, so finishing a backup
        // run does not itself start another one.
        if (checkAutoBackup)
            AutoUploadNas.getInstance().startAutoBackup(getActivity());
    }

    /**
     * Runs for every request code and deletes the tmpDownload folder in the external cache; only
     * the share request code is logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 作成した共有用フォルダを削除
        File shareDownloadFile = new File(getActivity().getExternalCacheDir().getPath(), "tmpDownload");
        Util.delete(shareDownloadFile);

        // 共有データのアプリ選択ダイアログからの返答
        if (requestCode == Constants.REQUEST_CODE_SHARE) {
            Timber.d("Share files Finish share function");
        }
    }


    /*
     * 選択時のトップメニューの押下処理
     */
    // Process "Select" button
    private void showSelectionMenu() {
        // The selection toggle is enabled only when an adapter exists, since select mode acts on
        // the adapter's items.
        Logger.d("Selection Menu");
        mBtnSelection.setEnabled(mAdapter != null);
    }

    /**
     * Shows the upload panel only when visibility is requested and NAS settings exist; in every
     * other case the panel is hidden.
     */
    public void autoUploadVisible(boolean visible) {
        NasSettings nasSettings = NasSettings.load(PhotoUploadApplication.getInstance().getApplicationContext());
        if (visible && nasSettings.isExist()) {
            showUploadProgress();
        } else {
            uploadProgressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 自動アップロード表示
     */
    private void showUploadProgress() {
        Logger.d("Show Upload Progress");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PhotoUploadApplication.getInstance().getApplicationContext());
        if (sharedPreferences != null) {
            boolean autoUploadMode = sharedPreferences.getBoolean("SETTING_AUTO_UPLOAD_MODE", false);
            if (autoUploadMode) {
                Timber.d("PRDCV autoUpload start");
                AutoUploadNas.getInstance().setAutoUploadListenter(this);
                Timber.d("PRDCV mListener: "+this);
                AutoUploadNas.AutoUploadNasState state = AutoUploadNas.getInstance().getState();
                // During a running upload, this reset is skipped so the panel is not wiped back to
                // "no file" while progress callbacks are still arriving.
                if (state == AutoUploadNas.AutoUploadNasState.NONE || state == AutoUploadNas.AutoUploadNasState.COMPLETE) {
                    txtUploadStatus.setText(R.string.auto_upload_nofile);
                    txtUploadStatus.setTextColor(
                            ContextCompat.getColor(mContext, android.R.color.black));

                    txtUploadProgress.setText("");
                    uploadProgress.setProgress(0);
                    imgViewUploadThumbnail.setImageResource(R.drawable.default_image);
                }
                uploadProgressLayout.setVisibility(View.VISIBLE);
                imgViewUploadThumbnail.setVisibility(View.VISIBLE);
            } else {
                AutoUploadNas.getInstance().stopAutoBackup();
                uploadProgressLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the counter as "count/uploadRemaining", for example "0/12" at the start of a run of
     * twelve files; the bar is left unchanged.
     */
    @Override
    public void uploadStartMsg(int count, int uploadRemaining) {
        txtUploadStatus.setText(R.string.auto_upload_progress_msg);
        txtUploadStatus.setTextColor(
                ContextCompat.getColor(mContext, android.R.color.black));

        txtUploadProgress.setText(String.format("%d/%d", count, uploadRemaining));
    }

    /**
     * Updates the counter and sets the bar to count*100/uploadRemaining using integer division.
     * For example, 3 of 8 gives 300/8 = 37. A zero second value gives 1 instead of dividing by
     * zero.
     */
    @Override
    public void uploadingMsg(int count, int uploadRemaining) {
        Timber.d("PRDCV uploadingMsg");
        txtUploadStatus.setText(R.string.auto_upload_progress_msg);
        txtUploadStatus.setTextColor(
                ContextCompat.getColor(mContext, android.R.color.black));
        // The counter may have been hidden by uploadFailedMsg or compressStartMsg, so it is shown
        // again before being updated.
        if (txtUploadProgress.getVisibility() == View.INVISIBLE) {
            txtUploadProgress.setVisibility(View.VISIBLE);
        }
        txtUploadProgress.setText(String.format("%d/%d", count, uploadRemaining));
        int percent = uploadRemaining != 0 ? ((count * 100) / uploadRemaining) : 1;
        uploadProgress.setProgress(percent);
    }

    /**
     * A run with no failures shows "count/count" and a full bar. Otherwise, a red message reports
     * the totals and the bar shows the success share, for example count 10 with 3 failed shows
     * "7/10" and 70. When anything was processed, the grid is reloaded without restarting the
     * backup.
     */
    @Override
    public void uploadCompleteMsg(int count, int uploadFailed) {
        Timber.d("PRDCV uploadCompleteMsg");
        if (uploadFailed == 0) {
            txtUploadStatus.setText(R.string.auto_upload_finish_msg);
            txtUploadStatus.setTextColor(
                    ContextCompat.getColor(mContext, android.R.color.black));
            if (txtUploadProgress.getVisibility() == View.INVISIBLE) {
                txtUploadProgress.setVisibility(View.VISIBLE);
            }
            txtUploadProgress.setText(String.format("%d/%d", count, count));
            uploadProgress.setProgress(100);
        } else {
            // The format string takes the processed count first and the failed count second.
            txtUploadStatus.setText(
                    String.format("%d\u500b\u4e2d%d\u500b\u306e\u30d5\u30a1\u30a4\u30eb\u306e\u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002",
                            count, uploadFailed));
            txtUploadStatus.setTextColor(
                    ContextCompat.getColor(mContext, android.R.color.holo_red_dark));
            if (this.txtUploadProgress.getVisibility() == View.INVISIBLE) {
                this.txtUploadProgress.setVisibility(View.VISIBLE);
            }
            txtUploadProgress.setText(
                    String.format("%d/%d",
                            count - uploadFailed, count));
            // The percentage counts successes only, for example (10 - 3) * 100 / 10 = 70.
            int percent = ((count - uploadFailed) * 100) / count;
            uploadProgress.setProgress(percent);
        }

        // A run with count 0 leaves the grid alone, since nothing new can be on the NAS.
        if (count > 0) {
            reload(false);
        }
    }

    @Override
    public void uploadFailedMsg(int keyCode) {
        txtUploadStatus.setText(keyCode);
        txtUploadStatus.setTextColor(
                ContextCompat.getColor(mContext, android.R.color.black));
        if (keyCode != R.string.auto_upload_wifi_msg) {
            txtUploadProgress.setVisibility(View.INVISIBLE);
        }

        // For uploadFail_mess only, a Handler on the current thread's looper restarts the auto
        // backup 5000 ms later; other failure messages wait for an outside restart.
        if (keyCode == R.string.uploadFail_mess) {
            // 5秒後に自動アップロードを再開する
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AutoUploadNas.getInstance().startAutoBackup(getActivity());
                }
            }, 5000L);
        }
    }

    /**
     * Shows the given status resource and hides the counter. The bar gets 0 / uploadRemaining,
     * which is 0 for any non-zero value, or 1 when uploadRemaining is 0.
     */
    @Override
    public void compressStartMsg(int keyCode, int uploadRemaining) {
        txtUploadStatus.setText(keyCode);
        txtUploadStatus.setTextColor(
                ContextCompat.getColor(mContext, android.R.color.black));

        txtUploadProgress.setVisibility(View.INVISIBLE);
        int percent = uploadRemaining != 0 ? (0 / uploadRemaining) : 1;
        uploadProgress.setProgress(percent);
    }

    /**
     * Uses the same percentage rule as uploadingMsg, for example 5 of 20 gives 25, and marks
     * compression as unfinished for onPause.
     */
    @Override
    public void compressingMsg(int count, int compressRemaining) {
        isCompressComplete = false;
        txtUploadStatus.setText(R.string.auto_compressing);
        txtUploadStatus.setTextColor(
                ContextCompat.getColor(mContext, android.R.color.black));
        if (txtUploadProgress.getVisibility() == View.INVISIBLE) {
            txtUploadProgress.setVisibility(View.VISIBLE);
        }
        txtUploadProgress.setText(String.format("%d/%d", count, compressRemaining));
        int percent = compressRemaining != 0 ? ((count * 100) / compressRemaining) : 1;
        uploadProgress.setProgress(percent);
    }

    /**
     * A failed compression counts as finished for isCompressComplete, the same as a successful
     * one.
     */
    @Override
    public void compressFailedMsg(int keyCode) {
        isCompressComplete = true;
        txtUploadStatus.setText(keyCode);
        txtUploadStatus.setTextColor(
                ContextCompat.getColor(mContext, android.R.color.black));
    }

    @Override
    public void compressCompleteMsg(int keyCode) {
        isCompressComplete = true;
        txtUploadStatus.setText(keyCode);
        txtUploadStatus.setTextColor(
                ContextCompat.getColor(mContext, android.R.color.black));
    }

    /**
     * Shows a preview of the file currently being uploaded. For photos, it prefers the thumbnail
     * embedded in the EXIF data and falls back to a bitmap shrunk to 256 when getThumbnail returns
     * null. For videos, it uses a FULL_SCREEN_KIND thumbnail. Files that are neither leave the
     * previous image in place.
     */
    @Override
    public void updateThumbnail(String uploadFile) {
        if (MediaUtils.isPhoto(uploadFile)) {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(uploadFile);
            } catch (IOException e) {
                // An unreadable EXIF header is only logged; exif stays null and no embedded
                // thumbnail is read.
                Timber.w(e);
            }
            byte[] buffer = new byte[0];
            if (exif != null)
                buffer = exif.getThumbnail();
            if (buffer != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                imgViewUploadThumbnail.setImageBitmap(bitmap);
            } else {
                Bitmap bitmap = ImageUtils.getShrunkBitmap(uploadFile, 256);
                imgViewUploadThumbnail.setImageBitmap(bitmap);
            }
        } else if (MediaUtils.isVideo(uploadFile)) {
            try {
                Bitmap bitmap;
                bitmap = ThumbnailUtils.createVideoThumbnail(uploadFile, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                imgViewUploadThumbnail.setImageBitmap(bitmap);
            } catch (NullPointerException e) {
                Timber.w(e);
            }
        }
    }

    /**
     * In select mode, Back leaves select mode and returns ALREADY_HANDLE_EVENT so the host does
     * not also act on it. Otherwise it returns NOT_HANDLE_EVENT and the host handles Back
     * normally.
     */
    @Override
    public int onBackPress() {
        if (mAdapter != null && mAdapter.isSelectMode()) {
            menuLayout.setVisibility(View.VISIBLE);
            selectionLayout.setVisibility(View.INVISIBLE);
            footerLayout.setVisibility(View.VISIBLE);
            mBtnReload.setEnabled(true);
            mBtnConfiguration.setEnabled(true);
            setSelectMode(false);
            mAdapter.notifyDataSetChanged();
            return ALREADY_HANDLE_EVENT;
        }
        return NOT_HANDLE_EVENT;
    }

    /**
     * Takes a View visibility constant and applies it to all three action buttons, so they always
     * appear and disappear together.
     */
    private void setVisibleSelectionButtons(int visible) {
        btnDownload.setVisibility(visible);
        btnDelete.setVisibility(visible);
        btnShare.setVisibility(visible);
    }

    /**
     * 共有ボタン押下時の処理
     */
    private void shareData() {
        btnShare.setEnabled(false);
        // NAS設定取得
        NasSettings nasSettings = NasSettings.load(getActivity());
        // NASのルート領域を取得
        SmbCifs smbCifs = new SmbCifs();
        // 端末の空き容量(500MB)とNASの状態を確認
        if (Utils.checkMemoryAvaiable(Constants.freeStorage) && mAdapter.storageCheck(nasSettings, smbCifs)) {
            // 共有データのアップ&ダウンロード

            ArrayList<FileInfo> selectedItems = mAdapter.selectFileInfo();

            // Each selected entry is passed on as its deepCopy() result instead of the adapter's
            // own FileInfo, because reload replaces the adapter while the download is running.
            ArrayList<FileInfo> copyInfos = new ArrayList<>(selectedItems.size());
            for (FileInfo fileInfo : selectedItems) {
                copyInfos.add(fileInfo.deepCopy());
            }

            NasFileDownloadTask nasFileDownloadTask =
                    new NasFileDownloadTask(getActivity(),
                            copyInfos, new NasFileDownloadTask.NasFileDownloadTaskCallback() {
                        @Override
                        public void onFileDownloadResult(NasFileDownloadTask.DownloadType downloadType,
                                                         NasFileDownloadTask.DownloadResult downloadResult,
                                                         int fileSuccesCount,
                                                         int fileFailedCount,
                                                         ArrayList<FileInfo> selectedInfos) {
                            // Only SHARE results are handled; each case below leaves select mode
                            // through changeUIFileProcessCancel before showing its outcome.
                            if (downloadType == NasFileDownloadTask.DownloadType.SHARE) {
                                switch (downloadResult) {
                                    case SUCCESS:
                                        changeUIFileProcessCancel();
                                        // On success, the downloaded files are turned into share
                                        // URIs by shareFiles, which opens the app chooser.
                                        shareFiles(selectedInfos);
                                        break;
                                    case FAILED_DOWNLOAD:
                                        changeUIFileProcessCancel();
                                        String message =
                                                getResources().getString(R.string.viewer_list_share_downloadFailed);
                                        // The resource text carries "[0]" and "[1]" placeholders
                                        // for the success and failure counts, for example "[0]
                                        // done, [1] failed" becomes "4 done, 1 failed".
                                        message = message.replace("[0]", String.valueOf(fileSuccesCount));
                                        message = message.replace("[1]", String.valueOf(fileFailedCount));
                                        new AlertDialog.Builder(mContext)
                                                .setTitle(getResources().getString(R.string.viewer_list_download_complete_title))
                                                .setMessage(message)
                                                .setPositiveButton(getString(R.string.ok), null)
                                                .show();
                                        break;
                                    case FAILED_LOGON:
                                        changeUIFileProcessCancel();
                                        message = getResources().getString(R.string.dialog_search_nas_none);
                                        new AlertDialog.Builder(mContext)
                                                .setTitle(getResources().getString(R.string.viewer_list_download_complete_title))
                                                .setMessage(message)
                                                .setPositiveButton(getString(R.string.ok), null)
                                                .show();
                                        break;
                                    case FAILED_UNSUPPORTED:
                                        changeUIFileProcessCancel();
                                        message = getResources().getString(R.string.viewer_list_share_unsupported_message);
                                        new AlertDialog.Builder(mContext)
                                                .setTitle(getResources().getString(R.string.viewer_list_share_unsupported_title))
                                                .setMessage(message)
                                                .setPositiveButton(getString(R.string.ok), null)
                                                .show();
                                        break;
                                }
                                // Re-enabled for every SHARE result, including ones not matched by
                                // the switch.
                                btnShare.setEnabled(true);
                            }
                        }
                    }, NasFileDownloadTask.DownloadType.SHARE);

            nasFileDownloadTask.execute();
        } else {
            // The free space or NAS check failed: a warning is shown and the footer and share
            // button are restored, while select mode and the current selection stay as they were.
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(mContext)
                            .setTitle(getResources().getString(R.string.dialog_low_memory_title))
                            .setMessage(getResources().getString(R.string.viewer_list_share_lowMemory))
                            .setNegativeButton(R.string.ok, null);
            AlertDialog mesDialog = builder.create();
            mesDialog.show();

            footerLayout.setVisibility(View.VISIBLE);

            // ファイル共有
            btnShare.setEnabled(true);
        }
    }

    /**
     * Restores the normal menu and clears the selection after a download or share finishes. It
     * reads mAdapter without a null check, so it must only be called while an adapter exists.
     */
    private void changeUIFileProcessCancel() {
        menuLayout.setVisibility(View.VISIBLE);
        selectionLayout.setVisibility(View.INVISIBLE);
        mBtnReload.setEnabled(true);
        mBtnConfiguration.setEnabled(true);
        setSelectMode(false);
        mAdapter.notifyDataSetChanged();
        footerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * For each downloaded item, finds its file in the external cache folder "Fotoclip" and builds
     * a share URI. Photos are shared from the cache. Videos are first moved to "Fotoclip_Share" on
     * external storage and handed to the media scanner. Missing files and videos that fail to move
     * are skipped. The URIs, their MIME types and a combined DataType then feed one ACTION_SEND or
     * ACTION_SEND_MULTIPLE intent.
     */
    private void shareFiles(List<FileInfo> fileInfoList) {
        // ダウンロード先を作成
        File downloadFolder = new File(getActivity().getExternalCacheDir().getAbsolutePath()
                + "/Fotoclip");

        // The folder is created when it does not exist; mkdir creates only the last path segment.
        if (!downloadFolder.exists()) {
            Timber.d("shareFiles File download failed! ");
            downloadFolder.mkdir();
        }

        DataType dataType = DataType.TYPE_DATA_UNKNOWN;
        Uri uri;
        ArrayList<Uri> uriList = new ArrayList<>(); // URI取得用
        ArrayList<String> mimeList = new ArrayList<>(); // MimeType取得用

        for (FileInfo info : fileInfoList) {
            // サムネイルから本体ファイル名を作成する
            String fileName = info.fileName.replace("thumbnail_", "");
            fileName = Utils.getOriginalFileName(fileName);
            String fileNamePath = downloadFolder.getAbsolutePath() + "/" + fileName;
            File file = new File(fileNamePath);
            // ファイルの存在チェックを行って、個別共有用のURIを生成
            if (file.exists()) {
                if (MediaUtils.isSharePhoto(fileName)) {
                    //  画像の場合
                    if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                        uri = Uri.fromFile(file);
                    } else {
                        uri = FileProvider.getUriForFile(
                                getActivity(),
                                getActivity().getPackageName() + ".provider",
                                file);
                    }

                    // TYPE CALCULATION
                    if (dataType == DataType.TYPE_DATA_UNKNOWN) {
                        dataType = DataType.TYPE_DATA_IMAGE;
                    } else if (dataType == DataType.TYPE_DATA_VIDEO) {
                        dataType = DataType.TYPE_DATA_MIX;
                    }

                } else {
                    //  動画の場合
                    File shareFolder = new File(Environment.getExternalStorageDirectory(), "Fotoclip_Share");
                    if (!shareFolder.exists()) {
                        shareFolder.mkdir();
                    }
                    File moveFile = new File(shareFolder, fileName);
                    try {
                        // REPLACE_EXISTING overwrites a file left in the share folder by an
                        // earlier share; a failed move skips this item entirely.
                        FileUtils.moveFile(file, moveFile, StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        Timber.w(e);
                        continue;
                    }
                    String[] list = {moveFile.getAbsolutePath()};
                    //執行媒體庫更新
                    MediaScannerConnection.scanFile(getActivity(), list, null, null);

                    try {
                        // Waits 500 ms after requesting the scan before building the URI, and only
                        // logs an interruption.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Timber.w(e);
                    }

                    if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                        uri = Uri.fromFile(moveFile);
                    } else {
                        uri = FileProvider.getUriForFile(
                                getActivity(),
                                getActivity().getPackageName() + ".provider",
                                moveFile);
                    }

                    // TYPE CALCULATION
                    if (dataType == DataType.TYPE_DATA_UNKNOWN) {
                        dataType = DataType.TYPE_DATA_VIDEO;
                    } else if (dataType == DataType.TYPE_DATA_IMAGE) {
                        dataType = DataType.TYPE_DATA_MIX;
                    }
                }
                // URI一覧に追加
                uriList.add(uri);
                Timber.d("shareFiles Share file: " + uri.toString());

                // MIME一覧に追加
                String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String mimeType = mime.getMimeTypeFromExtension(extension.toLowerCase());
                mimeList.add(mimeType);
                Log.d("shareFiles", "Share mimeType: " + mimeType);
            }
        }

        // 共有用のIntentを作成
        Intent intent = new Intent();

        // When no file could be prepared, the method returns without opening a chooser; the share
        // button was already re-enabled by the download callback.
        if (uriList.size() == 0) {
            Timber.d("shareFiles Get uri failed! ");
            return;
        } else if (uriList.size() > 1) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        } else {
            intent.setAction(Intent.ACTION_SEND);
            // mimeList was filled in step with uriList, so index 0 is the MIME type of the single
            // URI.
            intent.setDataAndType(uriList.get(0), mimeList.get(0));
            intent.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
        }

        //　パーミッションをIntentへ追加
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // DataType: ALL MEDIA
        // MIMEと同じ場合、選択出来るアプリの数が大幅に増えるが
        // 関係ないアプリを表示させる事になり、ユーザーを混乱させる
        if (dataType == DataType.TYPE_DATA_IMAGE) {
            intent.setType("image/*");
        } else if (dataType == DataType.TYPE_DATA_VIDEO) {
            intent.setType("video/*");
        } else {
            intent.setType("*/*");
        }

        // REQUEST_CODE_SHARE routes the chooser's return to onActivityResult.
        startActivityForResult(
                createChooserWithoutMe(getContext(), intent, getString(R.string.photo_share_text)),
                Constants.REQUEST_CODE_SHARE);
    }

    /** 自分以外のアプリケーションを選択肢として表示するIntentを生成する */
    private Intent createChooserWithoutMe(final Context context,
                                          final Intent baseIntent, final String chooserTitle) {
        // ベースとなるIntentを解決するアプリのリストを取得する
        final List<ResolveInfo> resolveInfoList = context.getPackageManager()
                .queryIntentActivities(baseIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // リストが空だった場合は通常通りChooserを生成して返す
        if (resolveInfoList.isEmpty()) {
            return Intent.createChooser(baseIntent, chooserTitle);
        }

        // 名前順に並び替える
        Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(context.getPackageManager()));

        final List<Intent> intentList = new ArrayList<>();
        for (final ResolveInfo resolveInfo : resolveInfoList) {
            // 自分自身は除外する
            if (context.getApplicationContext().getPackageName()
                    .equals(resolveInfo.activityInfo.packageName)) {
                continue;
            }

            // 対象アプリを起動するIntentを生成して、リストに追加する
            final Intent intent = new Intent(baseIntent);
            // Setting both the package and the class name pins each copy to the exact activity
            // that was resolved, not just to the app.
            intent.setPackage(resolveInfo.activityInfo.packageName);
            intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            intentList.add(intent);
        }
        // 先頭のIntentでChooserを作り、残りを初期候補として追加する
        final Intent chooserIntent = Intent.createChooser(intentList.remove(0), chooserTitle);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
        return chooserIntent;
    }

    /**
     * Builds a share intent for the given URIs with a MIME type from the DataType, then opens a
     * chooser listing each app except this one with its own explicit intent. A null or empty list,
     * or a type that no app handles, returns without opening anything.
     */
    private void createShareDialog(ArrayList<Uri> uriList, DataType type) {

        if (uriList == null)
            return;

        // 共有用のIntentを作成
        Intent intent = new Intent();

        if (uriList.size() == 0) {
            Timber.d("shareFiles Get uri failed! ");
            return;
        } else if (uriList.size() > 1) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        } else {
            intent.setAction(Intent.ACTION_SEND);
        }

        if (type == DataType.TYPE_DATA_IMAGE) {
            intent.setType("image/*");
        } else if (type == DataType.TYPE_DATA_VIDEO) {
            intent.setType("video/*");
        } else {
            intent.setType("*/*");
        }

        List<Intent> targetShareIntents = new ArrayList<>();

        // Flags 0 also matches activities without the default category, unlike the
        // MATCH_DEFAULT_ONLY query in createChooserWithoutMe.
        List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        if (!resInfos.isEmpty()) {
            for (ResolveInfo resInfo : resInfos) {
                String packageName = resInfo.activityInfo.packageName;
                Timber.d("PRDCV packageName: " + packageName);
                //　本アプリはリストアップさせない

                if (packageName.equals(getActivity().getApplication().getPackageName()))
                    continue;

                // Each target intent is rebuilt from the action and type alone, so it carries only
                // the stream extra added below.
                Intent targetShare = new Intent(intent.getAction());
                targetShare.setType(intent.getType());

                Timber.d("PRDCV " + intent.getType());
                targetShare.setAction(intent.getAction());
                // Multiple URIs go as a list extra; a single one is passed as one Parcelable.
                if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
                    targetShare.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                } else {
                    targetShare.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
                }

                targetShare.setPackage(packageName);
                targetShare.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                targetShareIntents.add(targetShare);
            }

            Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), getString(R.string.photo_share_text));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[targetShareIntents.size()]));

            startActivityForResult(chooserIntent, Constants.REQUEST_CODE_SHARE);
        }

    }

    /**
     * ダウンロード選択時の処理
     */
    private void tapDownload() {
        new AlertDialog.Builder(mContext)
                .setMessage(getResources().getString(R.string.viewer_list_download_message))
                .setTitle(getResources().getString(R.string.viewer_list_download_title))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // NAS設定取得
                        NasSettings nasSettings = NasSettings.load(getActivity());
                        // NASのルート領域を取得
                        SmbCifs smbCifs = new SmbCifs();
                        // 端末の空き容量(500MB)とNASの状態を確認
                        if (Utils.checkMemoryAvaiable(Constants.freeStorage) && mAdapter.storageCheck(nasSettings, smbCifs)) {

                            // The selection is read when OK is tapped, not when the download
                            // button was pressed.
                            ArrayList<FileInfo> selectedItems = mAdapter.selectFileInfo();

                            ArrayList<FileInfo> copyInfos = new ArrayList<>(selectedItems.size());
                            for (FileInfo fileInfo : selectedItems) {
                                copyInfos.add(fileInfo.deepCopy());
                            }

                            NasFileDownloadTask nasFileDownloadTask =
                                    new NasFileDownloadTask(getActivity(),
                                            copyInfos, new NasFileDownloadTask.NasFileDownloadTaskCallback() {
                                        @Override
                                        public void onFileDownloadResult(NasFileDownloadTask.DownloadType downloadType,
                                                                         NasFileDownloadTask.DownloadResult downloadResult,
                                                                         int fileSuccesCount,
                                                                         int fileFailedCount,
                                                                         ArrayList<FileInfo> selectedInfos) {
                                            // The callback acts only when the reported type is
                                            // DOWNLOAD, so results of other download types are
                                            // ignored here.
                                            if (downloadType == NasFileDownloadTask.DownloadType.DOWNLOAD) {
                                                String message;
                                                switch (downloadResult) {
                                                    // A cancelled download changes nothing, leaving
                                                    // select mode and the selection in place.
                                                    case CANCEL:
                                                        break;
                                                    case FAILED_LOGON:
                                                        changeUIFileProcessCancel();
                                                        message = getResources().getString(R.string.dialog_search_nas_none);
                                                        new AlertDialog.Builder(mContext)
                                                                .setTitle(getResources().getString(R.string.viewer_list_download_complete_title))
                                                                .setMessage(message)
                                                                .setPositiveButton(getString(R.string.ok), null)
                                                                .show();
                                                        break;
                                                    case FAILED_UNSUPPORTED:
                                                        changeUIFileProcessCancel();
                                                        message = getResources().getString(R.string.viewer_list_share_unsupported_message);
                                                        new AlertDialog.Builder(mContext)
                                                                .setTitle(getResources().getString(R.string.viewer_list_share_unsupported_title))
                                                                .setMessage(message)
                                                                .setPositiveButton(getString(R.string.ok), null)
                                                                .show();
                                                        break;
                                                    // FAILED_DOWNLOAD and every other result, including
                                                    // success, show the same summary with the success
                                                    // and failure counts substituted for "[0]" and
                                                    // "[1]".
                                                    case FAILED_DOWNLOAD:
                                                    default:
                                                        changeUIFileProcessCancel();
                                                        message = getResources().getString(R.string.viewer_list_download_complete_message);
                                                        message = message.replace("[0]", String.valueOf(fileSuccesCount));
                                                        message = message.replace("[1]", String.valueOf(fileFailedCount));
                                                        new AlertDialog.Builder(mContext)
                                                                .setTitle(getResources().getString(R.string.viewer_list_download_complete_title))
                                                                .setMessage(message)
                                                                .setPositiveButton(getString(R.string.ok), null)
                                                                .show();
                                                        break;
                                                }
                                            }
                                        }
                                    });

                            nasFileDownloadTask.execute();
                        } else {
                            AlertDialog.Builder builder =
                                    new AlertDialog.Builder(mContext)
                                            .setTitle(getResources().getString(R.string.dialog_low_memory_title))
                                            .setMessage(getResources().getString(R.string.dialog_low_memory_message))
                                            .setNegativeButton(R.string.ok, null);
                            AlertDialog mesDialog = builder.create();
                            mesDialog.show();

                            // ファイル一覧に戻る
                            footerLayout.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.viewer_tvCancel), null)
                .show();
    }

    /**
     * 削除選択時の処理
     */
    private void tapDelete() {
        new AlertDialog.Builder(mContext)
                .setTitle(this.getResources().getString(R.string.viewer_list_delete_title))
                .setMessage(this.getResources().getString(R.string.viewer_list_delete_message))
                .setPositiveButton(this.getResources().getString(R.string.viewer_tvDelete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Captured as final before the login starts so the delete acts on the
                        // selection as it was when the user confirmed.
                        final ArrayList<FileInfo> selectedFiles = mAdapter.selectFileInfo();
                        if (selectedFiles != null) {
                            // Creating new task because the task can be run just once
                            new NasLoginTask(getActivity(),
                                    new NasLoginTask.NasLoginCallback() {
                                        @Override
                                        public void onSuccessLogin() {
                                            NasFileDeleteTask nasFileDeleteTask =
                                                    new NasFileDeleteTask(getActivity(),
                                                            selectedFiles, FrgThumbList.this);
                                            nasFileDeleteTask.execute();
                                        }

                                        @Override
                                        public void onFailedLogin() {
                                            // A failed login shows a message and restores the
                                            // footer, but select mode stays active.
                                            new AlertDialog.Builder(mContext)
                                                    .setMessage(R.string.login_failed)
                                                    .setPositiveButton(android.R.string.ok, null)
                                                    .show();

                                            // ファイル一覧に戻る
                                            footerLayout.setVisibility(View.VISIBLE);
                                        }
                                    }).execute();
                        }
                    }
                })
                .setNegativeButton(this.getResources().getString(R.string.viewer_tvCancel), null)
                .show();
    }

    /**
     * Removes the deleted entries from the adapter's list, matching them with FileInfo.equals
     * through removeAll, and stores that list in the application. It then leaves select mode and
     * fetches a fresh listing from the NAS without restarting the backup. Finally it reports the
     * success and failure counts through the "[0]" and "[1]" placeholders.
     */
    @Override
    public void onSuccessDelete(int successCount, int failedCount, ArrayList<FileInfo> selectedFiles) {
        ArrayList<FileInfo> lists = mAdapter.getPhotoPaths();
        lists.removeAll(selectedFiles);
        ((PhotoUploadApplication) getActivity().getApplicationContext()).setPhotoPaths(lists);

        menuLayout.setVisibility(View.VISIBLE);
        selectionLayout.setVisibility(View.INVISIBLE);
        mBtnReload.setEnabled(true);
        mBtnConfiguration.setEnabled(true);
        setSelectMode(false);
        mAdapter.notifyDataSetChanged();
        footerLayout.setVisibility(View.VISIBLE);

        reload(false);

        String message = getResources().getString(R.string.viewer_list_delete_complete_message);
        message = message.replace("[0]", String.valueOf(successCount));
        message = message.replace("[1]", String.valueOf(failedCount));
        new AlertDialog.Builder(mContext)
                .setTitle(getResources().getString(R.string.viewer_list_delete_complete_title))
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), null)
                .show();
    }

    /**
     * Shows the exclusion error under the low-memory title and restores the footer; select mode
     * and the selection are kept so the user can try again.
     */
    @Override
    public void onFailedDelete(int successCount, int failedCount, ArrayList<FileInfo> selectedFiles) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(getResources().getString(R.string.dialog_low_memory_title))
                .setMessage(getResources().getString(R.string.dialog_exclusion_error))
                .setNegativeButton(R.string.ok, null);
        AlertDialog mesDialog = builder.create();
        mesDialog.show();

        // ファイル一覧に戻る
        footerLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Receives the NAS listing. A null result drops the adapter and shows a non-cancelable alert.
     * Otherwise a new adapter is bound to the grid with the previous select mode and selection,
     * the columns are sized, the scroll position is restored and the upload panel is refreshed. An
     * empty result also shows a "no contents" alert, unless the user just came from the setup
     * wizard.
     */
    @Override
    public void onFinishGetNasFile(ArrayList<FileInfo> result) {
        // The listing finishes in the background and may arrive after the fragment is detached or
        // the activity is finishing; every step below needs both.
        if ((getActivity() == null) || getActivity().isFinishing() || (!isAdded())) {
            return;
        }

        // NASからファイル一覧を取得できなかった場合
        if (result == null) {
            mAdapter = null;
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.viewer_list_delete_title))
                    .setMessage(getResources().getString(R.string.dialog_search_nas_none))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), null)
                    .show();

        } else {

            List<String> cachedSelectedArray = null;
            boolean cachedSelectMode = false;

            // Carrying over the old adapter's mode and selected names lets a refresh, for example
            // after an upload completes, keep what the user had picked.
            if (mAdapter != null) {
                cachedSelectMode = mAdapter.isSelectMode();
                cachedSelectedArray = mAdapter.getSelectArray();
            } else {
                cachedSelectedArray = new ArrayList<>(0);
            }

            mAdapter = new LazyImageAdapter(mContext);
            // Same reset as in onPause; early exit stays on until the grid is bound and sized,
            // then it is switched off below.
            mAdapter.getThumbnailLoader().setPauseWork(false);
            mAdapter.getThumbnailLoader().setExitTasksEarly(true);
            mAdapter.getThumbnailLoader().flushCache();
            mAdapter.setSelectMode(cachedSelectMode);
            mAdapter.setSelectArray(cachedSelectedArray);
            mAdapter.setPhotoPaths(result);
            mGridView.setAdapter(mAdapter);

            // This listener is used to get call backs when images are clicked
            mGridView.setOnItemClickListener(this);

            mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    // Pause loading of fragment while user is scrolling
                    if (scrollState == SCROLL_STATE_FLING) {
                        // During a fling, loading pauses only when Utils.hasHoneycomb() is false;
                        // any other scroll state always resumes loading.
                        if (!Utils.hasHoneycomb() && mAdapter != null) {
                            mAdapter.getThumbnailLoader().setPauseWork(true);
                        }
                    } else {
                        if (mAdapter != null) {
                            mAdapter.getThumbnailLoader().setPauseWork(false);
                        }
                    }
                }

                // Records the first visible index on every scroll so that a rebuilt grid can
                // return to the same place.
                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    ((PhotoUploadApplication) getActivity().getApplication()).setSelectedGridIdx(firstVisibleItem);
                    Logger.d("onScroll firstVisibleItem " + firstVisibleItem);
                }
            });

            // This listener is used to get call backs when the GridView's layout becomes available
            mGridView.getViewTreeObserver().addOnGlobalLayoutListener(FrgThumbList.this);
            PhotoUploadApplication application = (PhotoUploadApplication) getActivity().getApplicationContext();
            // Scrolls back to the index saved by onScroll, which survives the adapter being
            // replaced.
            mGridView.smoothScrollToPosition(application.getSelectedGridIdx());
            // Passing 0 makes configChange compute the column count from the screen width now,
            // without waiting for a layout pass.
            configChange(0);

            // Turn off early task exit
            mAdapter.getThumbnailLoader().setExitTasksEarly(false);
            mAdapter.notifyDataSetChanged();

            // 自動アップロード表示
            showUploadProgress();

            // Nasにファイルが１つも入っていない場合
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            // True when the viewer was reached from the setup wizard; in that case the empty-NAS
            // alert is suppressed once.
            boolean hasWizardFinished = prefs.getBoolean("PREF_WIZARD_TO_VIEWER", false);
            // For example, a flag of true with an empty result shows no alert and clears the flag,
            // so the next empty listing does show it.
            if (result.size() == 0 && !hasWizardFinished && getActivity() != null && !getActivity().isFinishing()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("")
                        .setMessage(getResources().getString(R.string.dialog_no_contents))
                        .setPositiveButton("OK", null)
                        .show();
            }

            if (hasWizardFinished) {
                SharedPreferences.Editor settingEditor = prefs.edit();
                settingEditor.putBoolean("PREF_WIZARD_TO_VIEWER", false);
                settingEditor.apply();
            }
        }
    }

    /**
     * Switching mode in either direction always clears the selection and redraws; with no adapter
     * it does nothing.
     */
    private void setSelectMode(boolean isSelect) {
        if (mAdapter != null) {
            mAdapter.setSelectMode(isSelect);
            mAdapter.setSelectArray(new ArrayList<String>(0));
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * アイテムを押下した時の処理
     *
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (mAdapter != null && mAdapter.isSelectMode()) {
            // 写真画像が選択状態の場合
            ImageView selectIcon = (ImageView) view
                    .findViewById(R.id.selectIcon);
            FileInfo photoPath = mAdapter.getItem(position);
            // 選択モード時のiconの表示処理
            List<String> selectArray = mAdapter.getSelectArray();

            // Selection is keyed by fileName, so tapping a selected item removes it and tapping an
            // unselected one adds it.
            if (selectArray.contains(photoPath.fileName)) {
                selectIcon.setImageResource(R.drawable.unselect_icon);
                selectArray.remove(photoPath.fileName);
            } else {
                selectIcon.setImageResource(R.drawable.select_icon);
                selectArray.add(photoPath.fileName);
            }
            mAdapter.setSelectArray(selectArray);

            // For example, deselecting the last of two picks leaves the array empty and hides the
            // three action buttons again.
            if ((selectArray.size() != 0)) {
                // 選択モード時のタグ押下時の処理
                setVisibleSelectionButtons(View.VISIBLE);
            } else {
                setVisibleSelectionButtons(View.INVISIBLE);
            }

        } else {
            ((PhotoUploadApplication) getActivity().getApplication())
                    .setViewingImgIdx(position);
            ((MainActivity) getActivity())
                    .showScreen(R.layout.pager_image_detail);
        }
    }

    /**
     * Called on grid layout passes while the listener is registered. It passes the adapter's
     * stored column count to configChange, where a count of 0 triggers a computation from the
     * screen width.
     */
    @Override
    public void onGlobalLayout() {
        int numColumns = mAdapter.getNumColumns();
        configChange(numColumns);
    }

    /**
     * With numColumns 0, the column count is the screen width divided by the thumbnail size plus
     * spacing, rounded down. Each cell gets the column width minus the spacing, and the layout
     * listener is then removed. For example, width 1080, size 200 and spacing 10 give floor(1080 /
     * 210) = 5 columns, 1080 / 5 = 216, and cells of 206. A non-zero count is only applied to the
     * grid.
     */
    private void configChange(int numColumns) {

        /*
         * This listener is triggered whenever the orientation changes, and
         * allows dynamic layouts
         */
        int imageThumbSize = getActivity().getResources()
                .getDimensionPixelSize(R.dimen.image_thumbnail_size);
        int imageThumbSpacing = getActivity().getResources()
                .getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        // Uses the full display width from the window manager, not the measured width of the grid
        // view.
        Display display = ((WindowManager) getActivity()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int screenWidth = metrics.widthPixels;

        if (numColumns == 0) {
            int columnsExcludingSpacing = (int) Math.floor((double) screenWidth
                    / (imageThumbSize + imageThumbSpacing));
            // A screen narrower than one thumbnail plus spacing yields 0 columns; nothing is set
            // and the listener stays registered for the next layout pass.
            if (columnsExcludingSpacing > 0) {
                int columnWidthExcludeSpacing = screenWidth
                        / columnsExcludingSpacing;
                int cellContentSize = columnWidthExcludeSpacing
                        - imageThumbSpacing;

                mAdapter.setNumColumns(columnsExcludingSpacing);
                mGridView.setNumColumns(columnsExcludingSpacing);
                mAdapter.setItemHeight(cellContentSize);

                // Ensure we get a correct measurement
                if (Utils.hasJellyBean()) {
                    mGridView.getViewTreeObserver()
                            .removeOnGlobalLayoutListener(this);
                } else {
                    mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(
                            this);
                }
            }
        } else {
            mGridView.setNumColumns(numColumns);
        }
    }


    /**
     * NAS setting画面を促す画面を表示
     */
    private void showAlertNasSettings() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Timber.w(e);
        }
        if (nasSettingsAlert != null && !nasSettingsAlert.isShowing()) {
            nasSettingsAlert.show();
        }
    }

    /**
     * NAS setting画面を表示
     */
    private void moveToSettingScreen() {
        Intent settingIntent = new Intent(mContext, SettingActivity.class);
        startActivity(settingIntent);
        getActivity().overridePendingTransition(R.animator.slide_in_up, R.animator.slide_out_up);
    }

    protected enum DataType {
        TYPE_DATA_UNKNOWN,
        TYPE_DATA_IMAGE,
        TYPE_DATA_VIDEO,
        TYPE_DATA_MIX
    }
}
