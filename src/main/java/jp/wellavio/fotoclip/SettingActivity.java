/*
 * Builds the settings screen and keeps its switches in step with the default SharedPreferences
 * keys for auto upload, auto compress and auto delete. Row clicks go through onClick, which opens
 * other screens, the help URL or a NAS search. Switch changes go through onCheckedChanged, which
 * writes preferences and asks for confirmation; turning auto upload off also runs a NAS logout
 * task whose callbacks clear the compress and delete modes. The compress row first checks SD card
 * write access and, if that is missing, requests it through an activity result before showing its
 * dialog. onResume refreshes the registered-NAS line each time the screen returns.
 */
package jp.wellavio.fotoclip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.List;

import jp.wellavio.appinformationOrg.TermsInformation;
import jp.wellavio.appinformationOrg.listener.ExistNewInformationNoUpdateListener;
import jp.wellavio.fotoclip.content.NasLogoutTask;
import jp.wellavio.fotoclip.content.SearchNas;
import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.model.util.AutoUploadNas;
import jp.wellavio.fotoclip.utils.UiUtils;
import jp.wellavio.fotoclip.utils.Utils;
import jp.wellavio.fotoclip.view.ActivityBase;
import jp.wellavio.fotoclip.view.setting.ChangeNasView;
import jp.wellavio.fotoclip.view.setting.CustomListView;
import jp.wellavio.info.NotifyWebDialogActivity;
import jp.wellavio.magicalfinder.DeviceSearch;
import jp.wellavio.sdcardlib.business.usecase.SDWritableCheck;
import jp.wellavio.sdcardlib.data.storage.SDPreference;
import jp.wellavio.sdcardlib.presenters.dialog.SDCardListener;

import timber.log.Timber;

public class SettingActivity extends ActivityBase implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,SearchNas.SearchNasCallback, NasLogoutTask.NasLogoutCallback {


    /**
     * Copy of the auto upload preference, read once in onCreate. It only decides whether the
     * compress row starts disabled, and it is not updated when the switch changes.
     */
    boolean mAutoUploadChecked = false;

    CustomListView autoUpload;
    CustomListView nasSetting;
    CustomListView autoComp;

    Button mBtnNasSetting;

    SwitchCompat mTgBtnSwitchAutoUpload;
    ToggleButton mTgBtnSwitchAutoCompress;

    Context mContext;
    /**
     * Created in onCreate; its outcome arrives through onSuccessLogout or onFailedLogout.
     */
    private NasLogoutTask nasLogoutTask;

    private static final int REQCODE_SD_ACCESS_REQ = 1001;
    private static final String DIALOG_TAG_SD_ACCESS_REQ = "SD_ACCESS_REQ";

    /**
     * Both are created at the end of onCreate, after createView. Only code that runs later can use
     * them, such as the compress row click, accessCheck and onActivityResult.
     */
    private SDPreference pref;
    private SDWritableCheck check;
    /**
     * Request code for the storage-access intent handed back by requiredWriteSDPermission;
     * onActivityResult reacts only to this code.
     */
    private static final int REQUEST_GET_PERMISSION = 200;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_setting);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // createView runs before mContext, pref and check are assigned. It only reads preferences
        // and attaches listeners, so nothing it runs at once needs those fields.
        createView();


        mContext = this;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mAutoUploadChecked = prefs.getBoolean("SETTING_AUTO_UPLOAD_MODE", Boolean.FALSE);

        nasLogoutTask = new NasLogoutTask(this, this, true);

        // With auto upload off, the compress row starts greyed out and unclickable, matching what
        // the off branch of onCheckedChanged does later.
        if (!mAutoUploadChecked) {
            if (autoComp != null) {
                autoComp.setEnableTextView(false);
                autoComp.setEnabled(false);
            }
        }


        pref = new SDPreference(getApplicationContext());
        check = new SDWritableCheck(getApplicationContext());

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, not only in onCreate, so a NAS registered or changed on
        // another screen shows as soon as the user comes back.
        setCurrentNas();
    }

    @Override
    public void onClick(View v) {
        // Cases that open a screen only set intent, and the shared block at the end starts it with
        // the slide-from-right transition. btnInfo returns early because it uses its own
        // slide-down transition.
        Intent intent = null;

        switch (v.getId()) {
            case R.id.btnNasRegist:
                Timber.d("BtnClick btnNasRegister");
                intent = new Intent(this, NASRegisterActivity.class);
                break;
            case R.id.btnNasSetting:
                Timber.d("BtnClick btnNasSetting");
                // Runs an asynchronous NAS search; the result comes back through
                // onSuccessSearchNas or onFailedSearchNas.
                new SearchNas(this, this).execute();
                break;
            case R.id.btnInfo:
                Timber.d("BtnClick btnInfo");
                startActivity(new Intent(this, NotifyWebDialogActivity.class));
                overridePendingTransition(R.animator.slide_in_down, R.animator.slide_out_up);
                return;
            case R.id.btn_finish:
                Timber.d("BtnClick btn_finish");
                activityFinish();
                break;
            case R.id.finish_right:
                Timber.d("BtnClick btn_finish");
                activityFinish();
                break;
            case R.id.btnHelp:
                Timber.d("BtnClick btnHelp");
                Uri uri = Uri.parse(getString(R.string.help_url));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
            case R.id.btnVersionInfo:
                Timber.d("BtnClick btnVersionInfo");
                intent = new Intent(this, VersionActivity.class);
                break;
            case R.id.btnTerms:
                onTerms();
                break;
            // This case has no break and falls through to default, so a click on the switch only
            // logs here. Its state change is handled in onCheckedChanged.
            case R.id.tgbtnSwitchAutoUpload1:
                Timber.d("BtnClick tgBtnSwitchAutoUpload" + mTgBtnSwitchAutoUpload.isChecked());
            default:
                break;
        }

        if (intent != null) {
            startActivity(intent);
            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // One editor is shared by this call and by the dialog callbacks created below. Those
        // callbacks capture it and apply their own writes later, when a button is pressed.
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        switch (buttonView.getId()) {

            case R.id.tgbtnSwitchAutoUpload1:

                // Turning auto upload off also stores auto compress as off, disables the compress
                // row and starts the NAS logout task. The compress toggle itself is reset in the
                // logout callbacks.
                if (!isChecked) {
                    editor.putBoolean("SETTING_AUTO_UPLOAD_MODE", false);
                    editor.putBoolean("SETTING_AUTO_COMPRESS_MODE", false);
                    editor.apply();
                    autoComp.setSubText(getString(R.string.string_compress_setting_off));
                    autoComp.setEnableTextView(false);
                    autoComp.setEnabled(false);
                    executeTask();

                } else {
                    // Nothing is stored until the user confirms. On No, the switch is set back to
                    // off, which calls this listener again with isChecked false, so the off branch
                    // above also runs, including the logout task.
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.confirm_setting_autoupload)
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    editor.putBoolean("SETTING_AUTO_UPLOAD_MODE", true);
                                    editor.apply();
                                    AutoUploadNas.getInstance().startAutoBackup(SettingActivity.this);
                                    Timber.i("PRDCV-4366 User setting ON: Start auto upload!!!");
                                    mTgBtnSwitchAutoUpload.setChecked(true);
                                    mTgBtnSwitchAutoCompress.setEnabled(true);
                                    autoComp.setEnableTextView(true);
                                    autoComp.setEnabled(true);
                                    // The compress toggle's listener is attached only once auto
                                    // upload is on; createView does the same at startup.
                                    setListener();
                                }
                            })
                            .setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    autoComp.setEnableTextView(false);
                                    autoComp.setEnabled(false);
                                    mTgBtnSwitchAutoUpload.setChecked(false);
                                }
                            })
                            .show();
                    break;

                }
                break;
            case R.id.tgbtnSwitchAutoDelete:
                // Auto delete is stored as given. Turning it off re-attaches the compress
                // listener, and turning it on changes nothing else, whether or not compress is
                // checked.
                editor.putBoolean("SETTING_AUTO_DELETE_MODE", isChecked);
                editor.apply();
                if (isChecked) {
                    if (mTgBtnSwitchAutoCompress.isChecked()) {

                    }
                } else {
                    setListener();

                }
                break;
            case R.id.tgbtnSwitchAutoComp:
                // The compress mode is written before the dialog appears, so it is already true
                // while the dialog waits. Yes also turns auto delete off. No unchecks the toggle,
                // which re-enters this listener with false and writes the mode back to false.
                editor.putBoolean("SETTING_AUTO_COMPRESS_MODE", isChecked);
                editor.apply();
                if (isChecked) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.auto_compre_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mTgBtnSwitchAutoCompress.setChecked(true);
                                    editor.putBoolean("SETTING_AUTO_DELETE_MODE", false);
                                    editor.apply();
                                }
                            })
                            .setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mTgBtnSwitchAutoCompress.setChecked(false);
                                }
                            }).show();

                } else {
                    // setOnCheckedChangeListener keeps a single listener, so calling it again when
                    // the listener is already attached just replaces it with the same one.
                    setListener();
                }
                break;

        }
    }

    /**
     * An AsyncTask can be executed only once, so a running or finished task is replaced with a new
     * instance before it runs.
     */
    private void executeTask() {
        if (nasLogoutTask != null && nasLogoutTask.getStatus() != AsyncTask.Status.PENDING) {
            nasLogoutTask = new NasLogoutTask(this, this, true);
        }
        nasLogoutTask.execute();
    }

    /**
     * Returns true when no removable storage is listed, or when the device is below Lollipop. On
     * Lollipop and later with removable storage, it returns true only if checkWritableSD on the
     * stored tree URI reports enable or inner_is_sd.
     */
    private boolean accessCheck(){
        boolean result ;
        List<String> pathList = Utils.getRemovableStoragePathList(mContext);

        result = true;

        if (pathList != null && pathList.size() > 0) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                switch(check.checkWritableSD(pref.loadUri())){
                    case enable:
                    case inner_is_sd:

                        break;
                    default:
                        result = false;
                        break;


                }
            }
        }
        return result;
    }

    /**
     * This dialog stores the choice directly: the ON button writes true and the OFF button writes
     * false, and each updates the row's subtitle. The toggle button's checked state is not changed
     * here.
     */
    private void onAutoCompressClick() {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.layout_compress_dialog, null);

        // The extra SD card note is shown only on API 19 exactly, not on newer versions.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            ((TextView) layout.findViewById(R.id.message_sdcard)).setVisibility(View.VISIBLE);
        }


        new AlertDialog.Builder(this)
                .setTitle(R.string.string_compress_dialog_title)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(R.string.string_compress_setting_on, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putBoolean("SETTING_AUTO_COMPRESS_MODE", true);
                        editor.apply();
                        autoComp.setSubText(getString(R.string.string_compress_setting_on));
                    }
                })
                .setNegativeButton(R.string.string_compress_setting_off, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putBoolean("SETTING_AUTO_COMPRESS_MODE", false);
                        editor.apply();
                        autoComp.setSubText(getString(R.string.string_compress_setting_off));
                    }
                }).show();
    }

    /**
     * The logout callbacks remove this listener with null, so their own setChecked(false) does not
     * reach onCheckedChanged; this method puts it back.
     */
    private void setListener() {
        mTgBtnSwitchAutoCompress.setOnCheckedChangeListener(this);

    }

    private void createView() {

        ((Button) findViewById(R.id.finish_right)).setOnClickListener(this);

        ((Button) findViewById(R.id.btnNasRegist)).setOnClickListener(this);
        mBtnNasSetting = (Button) findViewById(R.id.btnNasSetting);
        mBtnNasSetting.setOnClickListener(this);
        nasSetting = (CustomListView) findViewById(R.id.nvNasSetting);
        nasSetting.setSubText(getString(R.string.setting_nas_setting_description));

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        autoUpload = (CustomListView) findViewById(R.id.nvAutoUploadSetting);
        autoUpload.setSubText(getString(R.string.auto_upload_progress_description));

        autoComp = (CustomListView) findViewById(R.id.nvAutoCompSetting);

        ((Button) findViewById(R.id.btnInfo)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnTerms)).setOnClickListener(this);
        ((CustomListView) findViewById(R.id.nvInfo)).setSubText("エグザンプル社のサイトに接続します");

        ((Button) findViewById(R.id.btnHelp)).setOnClickListener(this);

        ((Button) findViewById(R.id.btnVersionInfo)).setOnClickListener(this);
        TextView tvVersion = (TextView) findViewById(R.id.tvVersionName);
        UiUtils.setVersionInfo(this, tvVersion);

        mTgBtnSwitchAutoUpload = (SwitchCompat) findViewById(R.id.tgbtnSwitchAutoUpload1);
        mTgBtnSwitchAutoCompress = (ToggleButton) findViewById(R.id.tgbtnSwitchAutoComp);


        // Switches are restored from preferences before any checked-change listener is attached
        // further down. Restoring a checked state therefore opens no confirmation dialog and
        // writes nothing.
        mTgBtnSwitchAutoUpload.setChecked(prefs.getBoolean("SETTING_AUTO_UPLOAD_MODE", Boolean.FALSE));
        mTgBtnSwitchAutoCompress.setChecked(prefs.getBoolean("SETTING_AUTO_COMPRESS_MODE", Boolean.FALSE));


        if (prefs.getBoolean("SETTING_AUTO_COMPRESS_MODE", Boolean.FALSE)) {
            autoComp.setSubText(getString(R.string.string_compress_setting_on));

        } else {
            autoComp.setSubText(getString(R.string.string_compress_setting_off));
        }

        // accessCheck decides the path. With write access, the compress dialog opens at once.
        // Otherwise the permission request starts an intent whose result, if the chosen folder is
        // the root, reopens the dialog in onActivityResult.
        autoComp.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View view) {
                if (accessCheck()) {
                    onAutoCompressClick();
                }else{
                    check.requiredWriteSDPermission(SettingActivity.this, getString(R.string.dlg_sd_write_permission_msg), new SDCardListener() {
                        @Override
                        public void onSDWriteRequireOverLollipop(Intent intent) {
                            startActivityForResult(intent, REQUEST_GET_PERMISSION);
                        }
                    });
                }


            }
        });

        mTgBtnSwitchAutoUpload.setOnCheckedChangeListener(this);

        // The compress toggle reacts to changes only while auto upload is on.
        if (mTgBtnSwitchAutoUpload.isChecked()) {
            mTgBtnSwitchAutoCompress.setOnCheckedChangeListener(this);
        }
    }


    /**
     * Shows the stored NAS as its name followed by the path text in parentheses, and enables the
     * NAS setting button and row only when settings exist. Without a registered NAS they stay
     * disabled, so no search can start.
     */
    private void setCurrentNas() {
        NasSettings settings = NasSettings.load(this);

        ChangeNasView nasView = (ChangeNasView) findViewById(R.id.nvNasRegist);
        if (settings.isExist()) {
            nasView.setSubText(settings.getName() + " (" + Utils.getNasPathSettingStr(settings) + ")");
            mBtnNasSetting.setEnabled(true);
            nasSetting.setEnableTextView(true);

        } else {
            nasView.setSubText(getString(R.string.not_nas_registry));
            mBtnNasSetting.setEnabled(false);
            nasSetting.setEnableTextView(false);

        }
    }

    @Override
    public void onSuccessSearchNas(List<DeviceSearch.DeviceInfo> devices) {
        NasSettings settings = NasSettings.load(this);

        for (DeviceSearch.DeviceInfo info : devices) {
            if (info.IPAddress.equals(settings.getIp())) {
                Uri uri = Uri.parse("http://" + settings.getIp());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                return;
            }
        }
        onFailedSearchNas(0);
    }

    @Override
    public void onFailedSearchNas(int result) {
        new AlertDialog.Builder(SettingActivity.this)
                .setTitle(getString(R.string.dialog_title_confirm))
                .setMessage(getString(R.string.dialog_search_nas_none))
                .setPositiveButton(getString(R.string.ok), null)
                .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                activityFinish();
                break;

            default:
                return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    private void activityFinish() {
        this.finish();
    }

    @Override
    public void onSuccessLogout(boolean foreground) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        mTgBtnSwitchAutoCompress.setOnCheckedChangeListener(null);
        mTgBtnSwitchAutoCompress.setChecked(false);
        mTgBtnSwitchAutoCompress.setEnabled(false);

        editor.putBoolean("SETTING_AUTO_DELETE_MODE", false);
        editor.putBoolean("SETTING_AUTO_COMPRESS_MODE", false);
        editor.apply();

    }

    @Override
    public void onFailedLogout(boolean foreground) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        mTgBtnSwitchAutoCompress.setOnCheckedChangeListener(null);
        mTgBtnSwitchAutoCompress.setChecked(false);
        mTgBtnSwitchAutoCompress.setEnabled(false);

        editor.putBoolean("SETTING_AUTO_DELETE_MODE", false);
        editor.putBoolean("SETTING_AUTO_COMPRESS_MODE", false);
        editor.apply();

    }

    /**
     * The Handler is created on the thread that calls onTerms, which is the main thread when
     * called from onClick. The listener posts to it, so the activity start or toast runs there
     * whatever thread delivers the result. Only url matters: a non-null URL opens in
     * NotifyWebDialogActivity under the URL extra, and null shows a failure toast.
     */
    private void onTerms() {
        final Handler handler = new Handler();
        TermsInformation info = new TermsInformation(getApplicationContext());
        info.isExistNewInformationNoUpdate(new ExistNewInformationNoUpdateListener() {
            @Override
            public void onResult(boolean success, final String url) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url != null) {
                            Intent intent =new Intent(mContext,NotifyWebDialogActivity.class);
                            intent.putExtra("URL",url);
                            startActivity(intent);
                            overridePendingTransition(R.animator.slide_in_down, R.animator.slide_out_up);

                        } else {
                            Toast.makeText(mContext, "表示に失敗しました", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_GET_PERMISSION){
            if(data == null) return;
            Uri treeUri = data.getData();
            DocumentFile documentFile = DocumentFile.fromTreeUri(getApplicationContext(),treeUri);
            try{
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    if (check.isSelectedRoot(documentFile.getUri())) {
                        pref.saveUri(documentFile.getUri());
                        onAutoCompressClick();

                    }else{
                        showErrorDialog(getString(R.string.dlg_sd_write_permission_err_not_root));
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Titled error dialog whose single OK button only dismisses it.
     */
    private void showErrorDialog(String message){
        new AlertDialog.Builder(this)
            .setTitle("エラー")
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok),null)
            .show();
    }
}
