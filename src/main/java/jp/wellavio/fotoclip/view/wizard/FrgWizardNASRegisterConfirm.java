/*
 * Final wizard step that shows the chosen NAS share and folder, creates a save folder on that
 * share, and registers this device by adding an encrypted device tag to a hidden .nsf list file in
 * that folder. onCreateView merges the fragment arguments into the loaded NasSettings. onStart
 * shows them and starts a folder search whose result, through onSearchFinish, sets
 * createFolderName. The register button creates that folder and starts HandLoginSecurityTask with
 * a 25-second watchdog thread. The task uploads the list file by streaming a local temp copy
 * through callBackUpload, then clears the upload queue and database, appends the folder to the
 * saved path, and shows a completion dialog that leaves the wizard.
 */
package jp.wellavio.fotoclip.view.wizard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zennolor.samba.FileInfo;
import com.zennolor.samba.ReadWriteFileCallBack;
import com.zennolor.samba.SmbCifs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import jp.wellavio.fotoclip.MainActivity;
import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.WizardActivity;
import jp.wellavio.fotoclip.content.SearchAvailableFolder;
import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.model.UploadDBHelper;
import jp.wellavio.fotoclip.model.util.AutoUploadNas;
import jp.wellavio.fotoclip.utils.Utils;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

/**
 * The fragment is its own click listener, its own upload callback (passed to uploadFile, which
 * pulls file bytes through callBackUpload), and the receiver of SearchAvailableFolder results.
 */
public class FrgWizardNASRegisterConfirm extends Fragment implements View.OnClickListener, ReadWriteFileCallBack, SearchAvailableFolder.SearchAvailableFolderCallback {
    private final String LOG_TAG = "PRDCV-NasRegist";
    private Context mContext;
    private NasSettings mNasSettings;
    private AlertDialog mAlertError;
    /**
     * HandLoginSecurityTask declares its own mRetry, which hides this field inside the task, so
     * the task's retry logic and onPostExecute never read this one.
     */
    private int mRetry;
    /**
     * One SMB session object shared by the folder search, onClick, and the new-folder dialogs; it
     * is logged off before the background task starts, because the task opens its own sessions.
     */
    private SmbCifs mSmb = new SmbCifs();
    private String mDeviceImei;
    /**
     * Stays empty until onSearchFinish reports a usable folder name; onClick passes it to
     * createNewFolder.
     */
    private String createFolderName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for saving settings in onClick and as the context of the progress dialog in
        // HandLoginSecurityTask.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The settings are loaded, then bundle values override them, and
        // the save folder name is cleared until a folder is created.
        mNasSettings = NasSettings.load(getActivity());

        Bundle bundle = getArguments();
        if (bundle != null) {
            mNasSettings.setIp(bundle.getString("ip"));
            mNasSettings.setMac(bundle.getString("mac"));
            mNasSettings.setName(bundle.getString("name"));
            mNasSettings.setUsername(bundle.getString("username"));
            mNasSettings.setPassword(bundle.getString("password"));
            mNasSettings.setPath(bundle.getString("path"));
            mNasSettings.setShare(bundle.getString("share"));
            mNasSettings.setSaveFolderName(null);
        }
        return inflater.inflate(R.layout.frgm_wizard_nas_register_confirm, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The views are looked up through the activity rather than the fragment's own view, so
        // they must already be attached when onStart runs.
        TextView tvNasName = (TextView) getActivity().findViewById(R.id.selectedNas);
        TextView tvDirName = (TextView) getActivity().findViewById(R.id.selectedDirectory);

        Button btnRegister = (Button) getActivity().findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(this);

        WizardActivity wa = (WizardActivity) getActivity();
        wa.setNavigationText(R.string.setting_complete);

        // Without a share, the screen shows only the "no NAS" text and no search runs; a click
        // then takes the skip branch in onClick.
        if (mNasSettings != null && mNasSettings.getShare() != null && !mNasSettings.getShare().isEmpty()) {
            tvNasName.setText(mNasSettings.getName());
            tvDirName.setText(getSelectedDirName());
            // Runs asynchronously and reports back through onSearchFinish, which fills
            // createFolderName and extends the directory text.
            searchAvailableFolder();
        } else {
            tvNasName.setText(R.string.no_nas_setting);
            tvDirName.setText(R.string.no_nas_setting);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_register) {
            // An empty share means the NAS step is skipped: auto-upload is stored as off, and the
            // wizard closes to the main screen with no SMB work.
            if (mNasSettings.getShare().equals("")) {

                Context context = getActivity();
                SharedPreferences.Editor sharedPrefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                sharedPrefsEditor.putBoolean("SETTING_AUTO_UPLOAD_MODE", false);
                sharedPrefsEditor.putBoolean("PREF_WIZARD_IS_SHOW", true);
                sharedPrefsEditor.putBoolean("PREF_WIZARD_TO_VIEWER", true);
                sharedPrefsEditor.apply();

                ((WizardActivity) getActivity()).finishToMainActivity();
            } else {
                // Settings are saved before the folder is created. When arguments were given, the
                // save folder name is still null at this point, so it is not persisted here.
                mNasSettings.save(mContext);
                boolean result = false;
                // The code treats a return value of 1 as success. If no search result has arrived
                // yet, createFolderName is still empty.
                result = mSmb.createNewFolder(mNasSettings.getPath(), createFolderName) == 1;
                if (!result) {
                    showFailureCreateNewFolderAlert();
                    return;
                }

                // The shared session is closed first, because each attempt in
                // HandLoginSecurityTask logs on with a new SmbCifs.
                mSmb.logoff();
                mNasSettings.setSaveFolderName(createFolderName);
                handLoginSecurity();
            }
        }
    }

    private void showFailureCreateNewFolderAlert() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_confirm)
                .setMessage(R.string.dialog_message_failure_create_new_folder)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private void showFailureCreateNewAvailableFolderAlert() {
        // Unlike showFailureCreateNewFolderAlert, the OK button here abandons the wizard by
        // starting MainActivity and finishing the current activity.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_confirm)
                .setMessage(R.string.nas_not_create_save_folder)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                })
                .show();
    }

    private void handLoginSecurity() {
        // A fresh error dialog is built for each run; the task shows it after three failed
        // attempts or when it is cancelled.
        mAlertError = createAlertError();
        final HandLoginSecurityTask hlsTask = new HandLoginSecurityTask(mContext);
        hlsTask.execute();
        // Cancel the task if it has not finished within 25 seconds
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    hlsTask.get(25000, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    hlsTask.cancel(true);
                    Timber.w(e);
                }
            }
        }).start();
    }

    private void deleteDatabase(Context context) {
        // The upload database singleton is emptied and closed; this runs only after a successful
        // registration, just before the completion dialog.
        UploadDBHelper udb = UploadDBHelper.getInstance();
        udb.deleteDataBase();
        udb.close();
    }

    /**
     * @return AlertDialog
     */
    private AlertDialog createAlertError() {
        // Only built here; the caller decides when it is shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("ログインに失敗しました。");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    private String readFileInSDCard(File file) {
        StringBuilder result = new StringBuilder();
        if (file != null) {
            try {
                // Lines are appended without separators, so the result is the file's text with its
                // line breaks removed, matching the single-line content this class writes.
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String text;
                while ((text = reader.readLine()) != null) {
                    result.append(text);
                }
                reader.close();
            } catch (IOException e) {
                Timber.w(e);
            }
        }
        // Returns an empty string for a null file, and on an IOException it returns whatever was
        // read before the failure.
        return result.toString();
    }

    /**
     * @param smb smb
     * @return FileInfo
     */
    private FileInfo checkFileExists(SmbCifs smb) {
        // Lists the save folder, so getSaveFolderPath must already point at the folder chosen for
        // this registration.
        ArrayList<FileInfo> listItems = smb.obtainItemList(mNasSettings.getSaveFolderPath());
        if (listItems != null) {
            for (FileInfo item : listItems) {
                Timber.d(LOG_TAG + " File name: " + item.fileName);
                // The name comparison is exact and case-sensitive; a null result sends the task
                // into its create branch.
                if (".Fotoclip.nsf".equals(item.fileName)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Rename the temp text file on the device to the .nsf file
     *
     * @return true success
     */
    private boolean renameFile() {
        File fileRoot = getActivity().getFilesDir();
        if (fileRoot.exists()) {

            // The local content is first written as a .txt file, then moved to the hidden .nsf
            // name that is uploaded and read back by callBackUpload.
            File fileOld = new File(fileRoot, "Fotoclip" + ".txt");
            File fileNew = new File(fileRoot, "." + "Fotoclip" + ".nsf");

            if (fileOld.exists()) {
                // The result of renameTo decides success. The delete that follows only removes the
                // .txt file if the rename left it in place.
                boolean result = fileOld.renameTo(fileNew);
                fileOld.delete();
                return result;
            }
        }
        return false;
    }

    /**
     * Delete file temp on device
     *
     * @return true is delete success; otherwise false
     */
    private boolean deleteFileTemp() {
        // Reports true when no temp .nsf exists, so false means only a missing files directory or
        // a failed delete.
        boolean deleted = false;
        File fileRoot = getActivity().getFilesDir();
        if (fileRoot.exists()) {
            File file = new File(fileRoot, "." + "Fotoclip" + ".nsf");
            if (file.exists()) {
                deleted = file.delete();
            } else {
                deleted = true;
            }
        }
        return deleted;
    }

    /**
     * Create file to device
     *
     * @param content content of file
     * @return true when the file was created
     */
    private boolean createFile(String content) {
        try {
            File fileRoot = getActivity().getFilesDir();
            if (fileRoot.exists()) {
                File file = new File(fileRoot, "Fotoclip" + ".txt");
                // An old copy is removed first, because createNewFile returns false when the file
                // already exists, and that would make this method fail.
                if (file.exists()) {
                    file.delete();
                }
                boolean isCreate = file.createNewFile();
                if (isCreate) {
                    FileOutputStream fileOut = new FileOutputStream(file);
                    // OutputStreamWriter uses the platform default charset, while the content
                    // declares UTF-8 in its XML header.
                    OutputStreamWriter outOut = new OutputStreamWriter(fileOut);
                    outOut.append(content);
                    outOut.close();
                    fileOut.close();
                    Timber.e(LOG_TAG + " Done writing SDCard <*.txt>");

                    return true;
                }
            }
        } catch (Exception e) {
            Timber.w(e);
        }
        // False covers a missing files directory, a failed createNewFile, and any exception while
        // writing.
        return false;
    }

    /**
     * Runs the registration on a background thread. It is started with execute() and no arguments,
     * and it reports its outcome through its own mRetry counter, not through its Boolean result.
     */
    private class HandLoginSecurityTask extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog progressDialog;
        private Context mContext;
        private SmbCifs smbCifs;
        private String mDeviceImei;
        /**
         * Counts failed attempts. A value of 3 after the loop means every attempt failed, and
         * onPostExecute shows the error dialog.
         */
        private int mRetry;
        /** The merged content once the server copy has been deleted; a later pass uploads it. */
        private String mMergedContent;

        public HandLoginSecurityTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // Not cancelable, so it stays up until onPostExecute or onCancelled dismisses it.
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(mContext.getString(R.string.viewer_list_download_announce_title));
            progressDialog.setMessage(mContext.getString(R.string.nas_processing));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            mRetry = 0;
            // At most three attempts. Each failure path increments mRetry, and success leaves the
            // loop with break, so mRetry stays below 3 on success.
            while (mRetry < 3) {
                Timber.d(LOG_TAG + " Retry : " + mRetry);
                mDeviceImei = Utils.getSerial_UUID(getActivity().getApplicationContext());
                Timber.d(LOG_TAG + " Device Imei: " + mDeviceImei);

                // Each attempt gets a new session. onCancelled aborts the transfer on whichever
                // instance the latest attempt created.
                smbCifs = new SmbCifs();
                // The code treats a logon result of 3 as success; any other value counts as a
                // failed attempt.
                int logOnResult = smbCifs.logon(mNasSettings.getIp(), mNasSettings.getUsername(), mNasSettings.getPassword());
                if (logOnResult == 3) {
                    // Connect folder parent
                    smbCifs.connectShare(mNasSettings.getShare());

                    // Check security file exists on server
                    FileInfo fileSecurity = checkFileExists(smbCifs);
                    // Creates the file with a single plist array entry holding this device's
                    // encrypted tag, or, after an earlier pass deleted the server copy, with the
                    // merged content of that pass.
                    if (fileSecurity == null) {
                        //File does not exist. Create file and assign a value to the content.
                        Timber.e(LOG_TAG + " --Create new--");

                        // Device tags.
                        String tagDevice = "Fotoclip" + "_Security_" + mDeviceImei;
                        Timber.d(LOG_TAG + " Security of device: " + (tagDevice));

                        // Newlines are stripped so the tag sits on one line, which the contains
                        // check needs when it matches against the joined text from
                        // readFileInSDCard.
                        String encryptTagDevice = Utils.encryption(tagDevice).replace("\n", "");
                        Timber.d(LOG_TAG + " Security of device [Encryption]: " + encryptTagDevice);

                        // Content of file .Fotoclip.nsf
                        String contentSaveOnServer = "<string>" + encryptTagDevice + "</string>";
                        // The document is one line, for example the XML header followed by
                        // <plist><array><string>T</string></array></plist> for an encrypted tag T.
                        String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
                        content += "<plist><array>";
                        content += contentSaveOnServer;
                        content += "</array></plist>";
                        Timber.d(LOG_TAG + " Security content:" + content);
                        if (createFile(mMergedContent != null ? mMergedContent : content)) {
                            // Check file exists and rename file
                            boolean isCreateSucess = renameFile();
                            if (isCreateSucess) {
                                Timber.d(LOG_TAG + " Rename file from NASCamera.txt to NASCamera.nsf successful");

                                File fileRoot = getActivity().getFilesDir();
                                File file = new File(fileRoot, "." + "Fotoclip" + ".nsf");
                                // The file size comes from the local .nsf. The library then pulls
                                // the file's bytes in chunks through this fragment's
                                // callBackUpload, which reads the same file.
                                int resultUpload = smbCifs.uploadFile(mNasSettings.getSaveFolderPath(), file.getName(), FileUtils.sizeOf(file), FrgWizardNASRegisterConfirm.this);
                                if (resultUpload == 1) {
                                    Timber.i(LOG_TAG + " Upload file NASCamera.nfs successful");
                                    smbCifs.logoff();
                                    break;
                                } else {
                                    // The temp .nsf is removed so the next attempt rebuilds it
                                    // from a fresh .txt.
                                    Timber.d(LOG_TAG + " Delete temp NSF: " + deleteFileTemp());
                                }
                            }
                        }
                        // Reached after any failure in the create branch: createFile, renameFile,
                        // or the upload.
                        mRetry++;
                        smbCifs.logoff();
                    } else {
                        //File exists. Read contents of file and update contents of file with contents from device.
                        Timber.i(LOG_TAG + " NASCamera_Security.nsf exists on server.");
                        Timber.d(LOG_TAG + " Read attributes file > fileName: " + fileSecurity.fileName);
                        Timber.d(LOG_TAG + " Read attributes file > fileSize: " + fileSecurity.fileSize);
                        // An empty server file is counted as a failed attempt and is not read or
                        // replaced.
                        if (fileSecurity.fileSize <= 0) {
                            Timber.d(LOG_TAG + " fileSecurity.fileSize  = 0");
                            mRetry++;
                            smbCifs.logoff();
                            continue;
                        }

                        // Read content file .Fotoclip.nsf
                        int resultRead = smbCifs.readFile(fileSecurity.path, fileSecurity.fileName, (int) fileSecurity.fileSize, new ReadWriteFileCallBack() {
                            // Callback download file.
                            @Override
                            public void callBack(byte[] bytes, int offset, int length, String message) {
                                Timber.d(LOG_TAG + " ReadFile > " + message + "|" + offset);
                                File fileRoot = getActivity().getFilesDir();
                                // Any earlier local copy is deleted before the received bytes are
                                // written.
                                File file = new File(fileRoot + "/" + "Fotoclip" + "_Read" + ".txt");
                                if (file.exists()) {
                                    file.delete();
                                }
                                try {
                                    FileOutputStream fo = new FileOutputStream(file, true);
                                    fo.write(bytes);
                                    fo.close();
                                } catch (IOException e) {
                                    Timber.w(e);
                                }
                            }

                            @Override
                            public byte[] callBackUpload(long offset, int length) {
                                return new byte[0];
                            }
                        });

                        Timber.d(LOG_TAG + " Read file: " + resultRead);
                        // A result other than 1 counts as a failed attempt; the local copy is not
                        // read.
                        if (resultRead != 1) {
                            Timber.d(LOG_TAG + " Read File security fail");
                            smbCifs.logoff();
                            mRetry++;
                            continue;
                        }

                        // Read the downloaded copy of the security file
                        File fileRoot = getActivity().getFilesDir();
                        File fileSec = new File(fileRoot + "/" + "Fotoclip" + "_Read" + ".txt");
                        String contenSecurityFile = readFileInSDCard(fileSec);
                        Timber.d(LOG_TAG + " Content file: " + contenSecurityFile);

                        // Device tags
                        String tagDevice = "Fotoclip" + "_Security_" + mDeviceImei;
                        Timber.d(LOG_TAG + " Security of device: " + (tagDevice));

                        String encryptTagDevice = Utils.encryption(tagDevice).replace("\n", "");
                        Timber.d(LOG_TAG + " Security of device [Encryption]: " + encryptTagDevice);

                        //Check if content file has file tag or not.
                        if (contenSecurityFile.contains(encryptTagDevice)) {
                            // Tag devices exists
                            smbCifs.logoff();
                            break;
                        } else {
                            // Create content for file .Fotoclip.nsf
                            String contentSaveOnServer = contenSecurityFile.replace("</array>", "").replace("</plist>", "");
                            contentSaveOnServer += "<string>" + encryptTagDevice + "</string>";
                            contentSaveOnServer += "</array>";
                            contentSaveOnServer += "</plist>";
                            // Create file in local device
                            if (createFile(contentSaveOnServer)) {
                                // Check file exists and rename file
                                boolean isCreateSuccess = renameFile();
                                if (isCreateSuccess) {
                                    Timber.d(LOG_TAG + " Create and rename file successful.");
                                    // Delete file security on server
                                    File fileRoot2 = getActivity().getFilesDir();
                                    File file = new File(fileRoot2, "." + "Fotoclip" + ".nsf");
                                    // The server copy is removed before the new one is uploaded.
                                    // If the upload then fails, the next attempt finds no file and
                                    // uploads this merged content again.
                                    mMergedContent = contentSaveOnServer;
                                    // The old server file is deleted before the upload, because
                                    // uploadFile writes a file of the same name.
                                    int resultDel = smbCifs.deleteItem(fileSecurity.path, fileSecurity.directory, fileSecurity.fileName);
                                    Timber.e(LOG_TAG + " Delete file <NASCamera_Security.nsf> on server: " + resultDel);
                                    if (resultDel == 1) {

                                        // Upload file .Fotoclip.nsf to server
                                        int resultUpload = smbCifs.uploadFile(mNasSettings.getSaveFolderPath(), file.getName(), FileUtils.sizeOf(file), FrgWizardNASRegisterConfirm.this);
                                        if (resultUpload == 1) {
                                            Timber.d(LOG_TAG + " Upload file <NASCamera.nsf> successful");
                                            smbCifs.logoff();
                                            break;
                                        } else {
                                            // On upload failure the local temp is removed. The
                                            // next attempt finds no server file, takes the create
                                            // branch, and uploads mMergedContent instead of a
                                            // single-entry list.
                                            Timber.d(LOG_TAG + " Create file and rename fail");
                                            mRetry++;
                                            smbCifs.logoff();
                                            //Delete file temp on device
                                            Timber.d(LOG_TAG + " Delete temp NSF: " + deleteFileTemp());
                                        }
                                    } else {
                                        // If the delete fails, the server file is unchanged, so
                                        // the next attempt reads and merges it again.
                                        Timber.e(LOG_TAG + " Delete file <NASCamera_Security.nsf> on server fail");
                                        mRetry++;
                                        smbCifs.logoff();
                                        continue;
                                    }

                                } else {
                                    Timber.d(LOG_TAG + " Create file and rename fail");
                                    mRetry++;
                                    smbCifs.logoff();
                                }
                            } else {
                                Timber.d(LOG_TAG + " Create file and rename fail");
                                mRetry++;
                                smbCifs.logoff();
                            }
                        }
                    }

                } else {
                    Timber.d(LOG_TAG + " Logon fail");
                    mRetry++;
                    smbCifs.logoff();
                }
            }
            // Always true; onPostExecute decides success from mRetry alone.
            return true;
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (mRetry >= 3) {
                if (mAlertError != null && !mAlertError.isShowing()) {
                    Timber.d(LOG_TAG + " Show error dialog");
                    mAlertError.show();
                }
            } else {

                Timber.d("PRDCV_4513 Delete database");
                // On success, auto backup is stopped and the upload list and database are cleared
                // before the completion dialog appears.
                AutoUploadNas.getInstance().stopAutoBackup();
                AutoUploadNas.getInstance().resetUpLoadList();
                deleteDatabase(getActivity());

                showRegisterCompleteDialog();
                // Appends the save folder to the stored path. For example, path "backup" and
                // folder "Album1" become "backup/Album1", while an empty path becomes "/Album1".
                mNasSettings.setPath(mNasSettings.getPath() + "/" + mNasSettings.getSaveFolderName());
                mNasSettings.save(getActivity());
            }
        }

        @Override
        protected void onCancelled() {
            // Called on the UI thread after cancel(true). cancelFile aborts any transfer still
            // running on the latest session before the error dialog is shown.
            if (smbCifs != null) {
                try {
                    smbCifs.cancelFile();
                } catch (Exception e) {
                    Timber.w(e);
                }
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (mAlertError != null && !mAlertError.isShowing()) {
                Timber.d(LOG_TAG + " Show error dialog");
                mAlertError.show();
            }
        }
    }

    private void showRegisterCompleteDialog() {
        String message = getString(R.string.dialog_account_register_complete);
        // The format argument fills the string's format specifier with "/" plus the share, and
        // every "???" in the string is then replaced by the save folder name.
        message = String.format(message, "/" + mNasSettings.getShare());
        message = message.replace("???", mNasSettings.getSaveFolderName());
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_account_register))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Context context = getActivity();
                        SharedPreferences.Editor sharedPrefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        // Auto-upload is stored as on here, whereas the skip branch in onClick
                        // stores it as off.
                        sharedPrefsEditor.putBoolean("SETTING_AUTO_UPLOAD_MODE", true);
                        sharedPrefsEditor.putBoolean("PREF_WIZARD_IS_SHOW", true);
                        sharedPrefsEditor.putBoolean("PREF_WIZARD_TO_VIEWER", true);
                        sharedPrefsEditor.apply();

                        ((WizardActivity) getActivity()).finishToMainActivity();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without OK pops the back stack and writes no
                        // preferences, even though the registration and saved path are already
                        // stored.
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                })
                .show();
    }

    @Override
    public void onSearchFinish(boolean bSuccess, String firstAvailableDir) {
        // A success with a null or empty name changes nothing. A failure shows the leave-wizard
        // alert only when no name came back, and a failure that returns a name is ignored.
        if (bSuccess) {
            if (firstAvailableDir != null && !firstAvailableDir.isEmpty()) {
                createFolderName = firstAvailableDir;
                TextView tvDirName = (TextView) getActivity().findViewById(R.id.selectedDirectory);
                tvDirName.setText(getSelectedDirName() + "/" + firstAvailableDir);
            }
        } else {
            if (firstAvailableDir == null) {
                showFailureCreateNewAvailableFolderAlert();
            }
        }
    }

    private void showAlertNewFolder(final String localFolderName, final String pcName) {
        // The field is prefilled with the previously typed name, or with pcName when there is
        // none; pcName is also the hint.
        final View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_new_dir, (ViewGroup) getActivity().findViewById(R.id.layout_dialog_new_dir));
        EditText edtNewDir = (EditText) layout.findViewById(R.id.dialog_new_dir_edit);
        edtNewDir.setHint(pcName);
        edtNewDir.setText(localFolderName == null ? pcName : localFolderName);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.nas_create_save_folder)
                .setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String folderName = ((EditText) layout.findViewById(R.id.dialog_new_dir_edit)).getText().toString();
                        boolean bError = false;
                        // Names containing any of \ / : * ? " < > | are rejected, and the
                        // invalid-character check runs before the empty-name check.
                        if (folderName.contains("\\") || folderName.contains("/") || folderName.contains(":") ||
                                folderName.contains("*") || folderName.contains("?") || folderName.contains("\"") ||
                                folderName.contains("<") || folderName.contains(">") || folderName.contains("|")) {
                            bError = true;
                        }
                        if (bError) {
                            AlertDialog.Builder adTmp = new AlertDialog.Builder(getActivity());
                            adTmp.setMessage(R.string.nas_contain_invalid_character);
                            adTmp.setPositiveButton(android.R.string.ok, null);
                            adTmp.show();

                        } else {
                            if (folderName.equalsIgnoreCase("")) {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.dialog_title_confirm)
                                        .setMessage(R.string.alert_message_folder_name_empty)
                                        .setPositiveButton(R.string.ok, null)
                                        .show();

                            } else {
                                boolean result = false;
                                // A non-null result means a folder of that name already exists
                                // under the path, so the user chooses between keeping it and
                                // typing another name.
                                FileInfo fInfo = mSmb.readAttributesFile(mNasSettings.getPath(), 1, folderName);
                                if (fInfo != null) {
                                    showAlertExistFolder(folderName, pcName);
                                } else {
                                    // The same sequence as onClick: create, close the shared
                                    // session, record the folder name, then run the task.
                                    result = mSmb.createNewFolder(mNasSettings.getPath(), folderName) == 1;
                                    if (!result) {
                                        showFailureCreateNewFolderAlert();
                                        return;
                                    }
                                    mSmb.logoff();
                                    mNasSettings.setSaveFolderName(folderName);
                                    handLoginSecurity();
                                }
                            }
                        }
                    }
                });
        dialog.show();
    }

    private void showAlertExistFolder(final String localFolderName, final String pcName) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_confirm)
                .setMessage(R.string.nas_exist_create_save_folder)
                .setPositiveButton(R.string.alert_btn_nas_exist_create_save_folder_keep, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Keeps the existing folder as the save folder without creating it again.
                        mSmb.logoff();
                        mNasSettings.setSaveFolderName(localFolderName);
                        handLoginSecurity();
                    }
                })
                .setNegativeButton(R.string.alert_btn_nas_exist_create_save_folder_re_input, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reopens the input dialog with the name just typed.
                        showAlertNewFolder(localFolderName, pcName);
                    }
                })
                .show();
    }


    private void searchAvailableFolder() {
        // The search uses the shared mSmb and the current settings; its result arrives in
        // onSearchFinish.
        SearchAvailableFolder sAvailableFolder = new SearchAvailableFolder(getActivity(), this, mSmb, mNasSettings, false);
        sAvailableFolder.execute();
    }

    @Override
    public void callBack(byte[] bytes, int offset, int length, String message) {
        Timber.d(LOG_TAG + " UploadNas: " + message + offset);
    }

    @Override
    public byte[] callBackUpload(long offset, int length) {
        // Returns length bytes starting at offset in the local .nsf. For example, offset 4096 and
        // length 4096 give bytes 4096 to 8191. The array is always length long, so bytes past the
        // end of the file stay zero. Any exception returns null.
        Timber.d(LOG_TAG + " callBackUpload > " + offset + " | " + length);
        File fileRoot = getActivity().getFilesDir();
        File file = new File(fileRoot, "." + "Fotoclip" + ".nsf");
        byte[] buffer = null;
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            raf.seek(offset);
            buffer = new byte[length];
            raf.read(buffer);
            raf.close();

        } catch (Exception e) {
            Timber.w(e);
            buffer = null;
        }
        return buffer;
    }

    private String getSelectedDirName() {
        // For share "photos", an empty path gives "/photos" and path "backup" gives
        // "/photos/backup"; a null path gives an empty string.
        String path = mNasSettings.getPath();
        String share = mNasSettings.getShare();
        if (path != null) {
            if (path.equals("")) {
                return "/" + share;
            } else {
                return "/" + share + "/" + path;
            }
        }
        return "";
    }
}
