/*
 * Runs a repeating check that, after Wi-Fi reconnects while the app is in the background, logs on
 * to the saved network share and looks for a marker file that lists this device. A receiver for
 * connectivity changes sets the reconnect flag. A Handler on the main thread runs each check on a
 * new worker thread and starts CallAlertDialogActivity when the device's Base64-encoded id appears
 * in the downloaded file. A cancel flag in shared preferences skips the share check while it is
 * set, and it is cleared whenever a check finds the app in the foreground. Each check schedules
 * the next one three minutes later, and onDestroy stops the loop by removing the pending messages.
 */
package jp.wellavio.fotoclip.service;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.WindowManager;

import com.zennolor.samba.FileInfo;
import com.zennolor.samba.ReadWriteFileCallBack;
import com.zennolor.samba.SmbCifs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.wellavio.fotoclip.CallAlertDialogActivity;
import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.utils.Utils;

import timber.log.Timber;

public class ServiceLogin extends Service {
    /**
     * Message codes handled by mHandler: MSG_SHOW_DIALOG starts the dialog activity on the main
     * thread, and MSG_START_HANDLE_DISCOVERY starts one check on a new thread.
     */
    private static final int MSG_SHOW_DIALOG = 100;
    private static final int MSG_START_HANDLE_DISCOVERY = 200;
    private final String TAG = ServiceLogin.class.getSimpleName();
    /**
     * Delay between checks: 3 * 60 * 1000 = 180000 ms, which is three minutes.
     */
    private final int TIME_WORK = 3 * 60 * 1000;
    /**
     * Preferences file and key for the cancel flag. They are static so that the static
     * cancelHandleService can use them as well as checkHandleService.
     */
    private static final String CANCEL_HANDLE_FERENCES = "CANCEL_HANDLE_FERENCES";
    private static final String KEY_CANCEL_HANDLE = "KEY_CANCEL_HANDLE";
    private Handler mHandler;
    private AlertDialog mAlertDialog;
    private NetworkChangeReceiver receiver;
    /**
     * Set by the receiver when Wi-Fi reconnects after a disconnect. Only a check that finds the
     * app in the foreground clears it, so once it is set, every background check tries the share.
     */
    private boolean isDisconnected  = false;
    /**
     * Records that a DISCONNECTED state was seen, so that the next connected broadcast counts as a
     * reconnect and not as the first connection.
     */
    private boolean flagChanged = false;
    private WifiManager wifi;
    /**
     * Filled on each share check. It is the suffix of the id string that is encoded and searched
     * for in the marker file.
     */
    private String mDeviceImei;


    public void onCreate() {
        super.onCreate();
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service.
        receiver = new NetworkChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, intentFilter);

        // The Handler binds to the looper of the thread running onCreate, which is the main
        // thread, so startActivity for the dialog runs there even when a worker thread posts the
        // message.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SHOW_DIALOG:
                        Timber.d(TAG + " > Here message show dialog");
                        Intent intentDialog = new Intent(getApplicationContext(), CallAlertDialogActivity.class);
                        intentDialog.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentDialog);
                        break;
                    case MSG_START_HANDLE_DISCOVERY:
                        Timber.d(TAG + " > Start handle discovery in handleMessage");
                        // Logon and file reading are network I/O, which Android does not allow on
                        // the main thread, so each check gets its own thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handleAutoDiscovery();
                            }
                        }).start();
                        break;
                }
                return false;
            }
        });
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the Wi-Fi network is examined. If getNetworkInfo returns null, both flags stay
            // unchanged.
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                NetworkInfo.State state = networkInfo.getState();
                Timber.d(TAG + " Network info state: "+ state);
                boolean isConnectedOrConnecting = networkInfo.isConnectedOrConnecting();
                Timber.d(TAG + " isConnectedOrConnecting: " + isConnectedOrConnecting);
                boolean isConnected = networkInfo.isConnected();

                // Example: a DISCONNECTED broadcast sets flagChanged. The next broadcast with
                // isConnected true clears it and sets isDisconnected. Later connected broadcasts
                // change nothing until another disconnect happens.
                if (state == NetworkInfo.State.DISCONNECTED){
                    flagChanged = true;
                }
                if (isConnected && flagChanged) {
                    Timber.d(TAG + " onReceive >WIFI isConnected");
                    flagChanged = false;
                    isDisconnected = true;
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d(TAG + " Service Started");
    // Each start posts a check right away, and discoveryAgain schedules the checks after it.
    mHandler.sendEmptyMessage(MSG_START_HANDLE_DISCOVERY);
        // If the system kills the process, it will not recreate the service unless something
        // starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Chooses one of three cases by the reconnect flag and the background state. Only the third
     * case, a reconnect seen with the app in the background and no cancel flag, touches the share.
     * Every path ends by calling discoveryAgain.
     */
    private void handleAutoDiscovery() {
        Timber.d(TAG + " isDisconnected > " + isDisconnected);
    // Case 1: no reconnect seen yet and the app is in the background, so the check only
    // reschedules itself.
    if (!isDisconnected && isAppIsInBackground(getApplicationContext())) {
        Timber.d(TAG + " App is in foreground & isDisconnected = false > Do nothing");
        Timber.d(TAG + " > discovery again [1]");
        discoveryAgain();
        return;
    } else if(!isAppIsInBackground(getApplicationContext())) {
        isDisconnected = false;
        Timber.d(TAG + " App is in foreground");
        cancelHandleService(getApplicationContext(), false);
        Timber.d(TAG + " > discovery again [2]");
        discoveryAgain();
        return;
    } else {
        Timber.d(TAG + " App Is InBackground");
        // A cancel flag stored by cancelHandleService(…, true) skips the share check until a
        // foreground check clears it.
        if (checkHandleService()) {
            Timber.d(TAG + " onFinish > checkHandleService = true");
            Timber.d(TAG + " > discovery again [3]");
            discoveryAgain();
            return;
        }
        wifi = (WifiManager)getBaseContext().getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi disabled, none of the branches below run and control falls through to the
        // final reschedule.
        if (wifi.isWifiEnabled()) {
            mDeviceImei = Utils.getSerial_UUID(getApplicationContext());
            Timber.d(TAG + " Device Imei: " + mDeviceImei);

            NasSettings nasSettings = NasSettings.load(this);
            if (nasSettings.isExist()) {
                SmbCifs smbCifs = new SmbCifs();
                // Only a logon result of 3 goes on to the share. Any other value is logged and
                // falls through to the reschedule, and logoff is not called.
                int result = smbCifs.logon(nasSettings.getIp(),
                        nasSettings.getUsername(), nasSettings.getPassword());
                if (result == 3) {
                    smbCifs.connectShare(nasSettings.getShare());
                    // The marker is searched for only inside the saved path of the connected
                    // share.
                    FileInfo fileInfoSecurity = checkFileExists(smbCifs, nasSettings.getPath());
                    if (fileInfoSecurity != null) {
                        Timber.i(TAG + " NASCamera_Security.nsf exists on server.");
                        Timber.d(TAG + " Read attributes file > fileName: " + fileInfoSecurity.fileName);
                        Timber.d(TAG + " Read attributes file > fileSize: " + fileInfoSecurity.fileSize);
                        // An empty marker file is not read, but the session is still logged off
                        // below.
                        if (fileInfoSecurity.fileSize > 0) {
                            // The size is cast to int, so the whole file is requested in one read.
                            int readFile = smbCifs.readFile(fileInfoSecurity.path, fileInfoSecurity.fileName,
                                    (int) fileInfoSecurity.fileSize, new ReadWriteFileCallBack() {
                                        @Override
                                        public void callBack(byte[] data, int sizereadwrite, int count, String fileName) {
                                            Timber.d(TAG + " ReadFile > " + fileName + "|" + sizereadwrite);
                                            // Each callback deletes any existing temp file in the
                                            // external storage root and then appends data to it,
                                            // so the file holds the bytes from the most recent
                                            // call.
                                            File file1 = Environment.getExternalStorageDirectory();
                                            File fTemp = new File(file1 + "/Fotoclip_Read.txt");
                                            if (fTemp.exists()) {
                                                fTemp.delete();
                                            }
                                            try {
                                                final FileOutputStream fout = new FileOutputStream(fTemp, true);
                                                fout.write(data);
                                                fout.close();
                                            } catch (IOException e) {
                                                Timber.w(e);
                                            }
                                        }

                                        @Override
                                        public byte[] callBackUpload(long offset, int length) {
                                            // A read supplies no upload data, so this returns an
                                            // empty array.
                                            return new byte[0];
                                        }
                                    });

                            Timber.d(TAG + " Read file: " + readFile);
                            // The content is compared only when readFile returns 1. For any other
                            // result, the code goes straight to logoff.
                            if (readFile == 1) {
                                File file1 = Environment.getExternalStorageDirectory();
                                File fTemp = new File(file1 + "/Fotoclip_Read.txt");
                                // The content is read before the temp file is deleted. If the file
                                // is missing, readFileInSDCard logs the error and returns an empty
                                // string, which contains no id.
                                String fileContent = readFileInSDCard(fTemp);
                                if (fTemp.exists()) {
                                    boolean deleteSecurityFile = fTemp.delete();
                                    Timber.d(TAG + " Delete file temp successfully: " + deleteSecurityFile);
                                }
                                Timber.d(TAG + " Content file: " + fileContent);
                                String compareSecurity = "Fotoclip_Security_" + mDeviceImei;
                                Timber.d(TAG + " Security of device: " + compareSecurity);
                                String secureDeviceEncryption = encryption(compareSecurity);
                                // Base64 with the default flag breaks lines every 76 characters
                                // and ends with a newline. For example, a 60-byte string encodes
                                // to 80 characters with a newline after character 76, and removing
                                // all of them lets the id match the file content, whose line
                                // breaks are also dropped.
                                secureDeviceEncryption = secureDeviceEncryption.replace("\n", "");
                                Timber.d(TAG + " Security of device [Encryption]: " + secureDeviceEncryption);
                                // The security file lists the encoded ids of registered devices
                                if (fileContent.contains(secureDeviceEncryption)) {
                                    Timber.d(TAG + " Exists <NASCamera_Security_UUID> (Encryption) in security file.");
                                    // The background state is checked again at this point, and the
                                    // dialog is posted only if the app is still in the background.
                                    if (isAppIsInBackground(getApplicationContext())) {
                                        Timber.e(TAG + " Here > show dialog");
                                        mHandler.sendEmptyMessage(MSG_SHOW_DIALOG);
                                    } else {
                                        Timber.d(TAG + " App is in foreground");
                                    }
                                }
                            }
                        }

                        Timber.d(TAG + " > Server Logoff  [2]");
                        // The session is logged off after the marker was found, whether or not the
                        // read succeeded.
                        smbCifs.logoff();
                    } else {
                        Timber.d(TAG + " > Server Logoff  [1]");
                        // When the marker is missing, the method reschedules and returns here, so
                        // the final reschedule is not reached a second time.
                        smbCifs.logoff();
                        Timber.d(TAG + " > discovery again [4]");
                        discoveryAgain();
                        return;
                    }
                } else {
                    Timber.d(TAG + " Logon fail");
                }
            } else {
                Timber.d(TAG + " NASSetting not exists");
            }
        }
        else {
            Timber.d(TAG + " Wifi is disabled");
        }
    }
        // This is the single reschedule for all third-case paths that did not return early.
        Timber.d(TAG + " > discoveryAgain [5]");
        discoveryAgain();
    }

    /**
     * Returns the file's lines joined with no separators. A null file gives an empty string, and
     * an IOException returns whatever was read before it.
     */
    private String readFileInSDCard(File file) {
        StringBuilder contentReturn = new StringBuilder();
        if (file != null) {
            try {
                BufferedReader sdReader = new BufferedReader(new FileReader(file));
                String sdLine;
                while ((sdLine = sdReader.readLine()) != null) {
                    contentReturn = contentReturn.append(sdLine);
                }
                sdReader.close();
            }
            catch (IOException e) {
                Timber.w(e);
            }
        }
        return contentReturn.toString();
    }

    /**
     * Returns the first entry named exactly ".Fotoclip.nsf", matched case-sensitively. It returns
     * null when the listing is null or has no such entry.
     */
    private FileInfo checkFileExists(SmbCifs smbCifs, String pathNAS) {
        ArrayList<FileInfo> fileInfos = smbCifs.obtainItemList(pathNAS);
        if (fileInfos != null) {
            for (FileInfo fileInfo : fileInfos) {
                Timber.d(TAG + " File name: " + fileInfo.fileName);
                if (".Fotoclip.nsf".equals(fileInfo.fileName)) {
                    return fileInfo;
                }
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d(TAG + " Service stop");
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
        // A null token removes every pending message, including the scheduled check, which stops
        // the loop.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Builds a dialog from the application context and gives its window the system-alert type, so
     * it can appear without an activity.
     */
    private AlertDialog createAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
        builder.setMessage(getString(R.string.search_background_nas));
        builder.setPositiveButton("開く", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent launchMain = new Intent("android.intent.category.LAUNCHER");
                launchMain.setClassName("jp.wellavio.fotoclip", "jp.wellavio.fotoclip.MainActivity");
                launchMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Starts MainActivity by explicit package and class name. NEW_TASK is needed
                // because the dialog's context is not an activity.
                startActivity(launchMain);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Stores the cancel flag, so background checks skip the share until the app next
                // comes to the foreground.
                cancelHandleService(getApplicationContext(), true);

            }
        });
        AlertDialog myAlertDialog = builder.create();
        myAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        return myAlertDialog;
    }

    /**
     * Returns false when any running process with foreground importance lists this package, or,
     * before Lollipop, when the top task's top activity belongs to this package. A null or empty
     * list also returns false, so the app is then treated as being in the foreground.
     */
    private boolean isAppIsInBackground(Context context) {
        Timber.d(TAG + " Call method isAppIsInBackground");
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            if (null != runningProcesses && 0 != runningProcesses.size()) {
                for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (String activeProcess : processInfo.pkgList) {
                            if (activeProcess.equals(context.getPackageName())) {
                                isInBackground = false;
                            }
                        }
                    }
                }
            } else {
                return false;
            }
        } else {
            // Before Lollipop, only the top task is asked for, and its top activity decides the
            // result.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            if (null != taskInfo && 0 != taskInfo.size()) {
                ComponentName componentInfo = taskInfo.get(0).topActivity;
                if (componentInfo.getPackageName().equals(context.getPackageName())) {
                    isInBackground = false;
                }
            } else {
                return false;
            }
        }
        return isInBackground;
    }

    /**
     * Stores the flag asynchronously with apply. Mode 0 is MODE_PRIVATE. A null context writes
     * nothing.
     */
    public static void cancelHandleService(Context context, boolean isCancel) {
        if (context == null) {
            return;
        }
        Timber.d("ServiceLogin > cancelHandleService > isCancel: " + isCancel);
        SharedPreferences sharedPreferences = context.getSharedPreferences(CANCEL_HANDLE_FERENCES, 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_CANCEL_HANDLE, isCancel);
        editor.apply();
    }

    private boolean checkHandleService() {
        Timber.d(TAG + " > checkHandleService");
        SharedPreferences sharedPreferences = getApplicationContext()
                .getSharedPreferences(CANCEL_HANDLE_FERENCES, 0);
        // Defaults to false when no flag has been stored yet, so a fresh install does not skip
        // checks.
        return sharedPreferences.getBoolean(KEY_CANCEL_HANDLE, false);
    }

    private String encryption(String security) {
        // The flag value 0 is Base64.DEFAULT, which adds the line breaks removed by the caller.
        // getBytes uses the platform charset.
        String result = Base64.encodeToString(security.getBytes(), 0);
        return result;
    }

    /**
     * Removing any pending check before posting a new one keeps at most one scheduled check at a
     * time, even when starts and reschedules overlap.
     */
    private void discoveryAgain() {
        mHandler.removeMessages(MSG_START_HANDLE_DISCOVERY);
        mHandler.sendEmptyMessageDelayed(MSG_START_HANDLE_DISCOVERY, TIME_WORK);
    }

}
