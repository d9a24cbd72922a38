/*
 * Base activity that holds a Wi-Fi multicast lock from creation to destruction, listens for
 * connectivity changes while started, and gates an information page behind the storage-write
 * permission. onStart registers the network receiver and requests WRITE_EXTERNAL_STORAGE. If the
 * permission is already held, the information page opens at once. Otherwise
 * onRequestPermissionsResult opens it once nothing was denied, or offers the app settings screen
 * when no rationale can be shown for a denial. Returning from settings restarts the activity so
 * the check runs again, and onResume records the current activity for the receiver and starts
 * automatic backup.
 */
package jp.wellavio.fotoclip.view;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import jp.wellavio.appinformationOrg.AppInformation;
import jp.wellavio.appinformationOrg.InfoPages;
import jp.wellavio.appinformationOrg.InformationBase;
import jp.wellavio.appinformationOrg.TermsInformation;
import jp.wellavio.fotoclip.MainActivity;
import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.model.util.AutoUploadNas;
import jp.wellavio.fotoclip.service.ServiceLogin;

import timber.log.Timber;

public class ActivityBase extends FragmentActivity {
    /**
     * One code serves both the runtime permission request and the settings screen launch, so
     * onRequestPermissionsResult and onActivityResult both match on it.
     */
    public static final int REQUEST_CODE = 100;
    private static final String TAG = ActivityBase.class.getSimpleName();
    /**
     * Reference counted, so the single acquire in onCreate is balanced by the single release in
     * onDestroy.
     */
    private WifiManager.MulticastLock mMultiCastLock;
    private NetworkBR mBReceiver;
    /**
     * Set in onResume and read by NetworkBR to start backup and to update MainActivity.
     */
    private Activity mCurActivity;

    /**
     * show dialog setting permisison.
     */
    private void showDialogSettingPermission() {
        // Not cancelable, so the user must press OK or Cancel; OK opens this app's details page in
        // system settings, and onActivityResult then restarts the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(R.string.msg_open_setting)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * get permissions deny on device .
     *
     * @param permissions permissions want to check
     * @return permissions want to get
     */
    private String[] getDenyPermissions(String... permissions) {
        // Null entries are skipped, and the method returns null rather than an empty array when
        // nothing is denied, so callers test for null.
        List<String> denyPermissions = new ArrayList<>();

        // find deny permissions
        for (String permission : permissions) {
            if (permission != null) {
                if (ContextCompat.checkSelfPermission(this, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    denyPermissions.add(permission);
                }
            }
        }

        // change to String[]
        if (denyPermissions.size() == 0) {
            return null;
        } else {
            String[] denyArray = new String[denyPermissions.size()];
            return denyPermissions.toArray(denyArray);
        }
    }

    /**
     * Kiểm tra quyền
     *
     * @return true: đã có quyền, false: chưa có quyền
     */
    public boolean isPermissionGranted() {
        boolean isPermitted;
        // Only storage write is checked, so a null deny list means the app is permitted.
        String[] denyPermission = getDenyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // True when storage write access is already granted.
        isPermitted = denyPermission == null;

        Timber.d("==> isPermissionGranted:" + isPermitted + ", " + denyPermission);
        return isPermitted;
    }

    /**
     * Yêu cầu quyền.
     */
    public boolean requestPermission() {
        // Returns true without prompting when already granted; otherwise it starts the
        // asynchronous system request and returns false, and the outcome arrives in
        // onRequestPermissionsResult.
        boolean isAllGranted = true;
        String[] denyPermission = getDenyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (denyPermission != null) {
            isAllGranted = false;
            ActivityCompat.requestPermissions(this, denyPermission, REQUEST_CODE);
        }
        return isAllGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Results for any other request code are passed to the superclass.
        if (requestCode == REQUEST_CODE) {
            List<String> denyPermissions = new ArrayList<>();

            //Find permission deny.
            for (int i = 0; i < permissions.length; i++) {
                // grantResults runs parallel to permissions, so index i of one describes index i
                // of the other.
                String denied = checkPermissionResult(permissions[i], grantResults[i]);
                if (denied != null) {
                    denyPermissions.add(denied);
                }
            }

            //Kiểm tra không cho thấy quyền cho người dùng.
            for (int i = 0; i < denyPermissions.size(); i++) {
                // A denied permission with no rationale to show cannot be recovered through the
                // request dialog, so the settings dialog is offered instead; break limits this to
                // one dialog even when several permissions qualify.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        denyPermissions.get(i))) {
                    showDialogSettingPermission();
                    break;
                }
            }

            //quyền đã được cho phép.
            if (denyPermissions.size() == 0) {
                // Reached only when every requested permission was granted; a denial that still
                // allows a rationale shows nothing here, and the next onStart asks again.
                InfoPage(this);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Check Permission check()
     *
     * @param permission
     * @param grantResult
     * @return if permission deny return permission or null.
     */
    private String checkPermissionResult(String permission, int grantResult) {
        // Any result other than PERMISSION_DENIED counts as granted.
        if (grantResult == PackageManager.PERMISSION_DENIED) {
            return permission;
        }
        return null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d(TAG + " onCreate");

        // The lock comes from the application context's WifiManager and lets the device receive
        // multicast packets over Wi-Fi until onDestroy releases it.
        if (mMultiCastLock == null) {
            WifiManager wm = (WifiManager) getApplicationContext()
                    .getSystemService(WIFI_SERVICE);
            mMultiCastLock = wm.createMulticastLock("jp.wellavio.cdreco.multicastlock");
            mMultiCastLock.setReferenceCounted(true);
            mMultiCastLock.acquire();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Timber.d(TAG + " onStart");

        // A new receiver is created on each start; onStop unregisters it, so start and stop stay
        // paired with one registration.
        mBReceiver = new NetworkBR();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mBReceiver, filter);

        // Shows the information page immediately when the permission is already held; otherwise
        // the page waits for onRequestPermissionsResult.
        if (ActivityBase.this.requestPermission()) InfoPage(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCurActivity = this;
        Timber.i("PRDCV-4366 Application onResume: Start auto upload!!!");
        // Backup is restarted on every resume, and NetworkBR makes the same call when Wi-Fi
        // connects.
        AutoUploadNas.getInstance().startAutoBackup(this);
        Timber.d(TAG + " onResume");
        ServiceLogin.cancelHandleService(getApplicationContext(), false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Timber.d(TAG + " onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Timber.d(TAG + " onRestart");
    }

    @Override
    protected void onStop() {
        Timber.d(TAG + " onStop");
        // Undoes the registration made in onStart.
        unregisterReceiver(mBReceiver);

        // Only logs when the app has left the foreground; no further action follows here.
        if (isAppIsInBackground(getApplicationContext())) {
            Timber.d(TAG + " App is in background");
            Timber.d(TAG + " App is in background > Auto upload STOP");
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Timber.d(TAG + " onDestroy");
        super.onDestroy();
        // Clearing the field after release keeps the lock from being released a second time.
        if (mMultiCastLock != null) {
            mMultiCastLock.release();
            mMultiCastLock = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Timber.d(TAG + " onActivityResult");
        switch (requestCode) {
            case REQUEST_CODE:
                // Reload app to update permission after returning from settings
                Intent intent = getIntent();
                finish();
                startActivity(intent);
                break;
        }
    }

    /**
     * check mechanism if the App is in background application
     *
     * @param context the context from caller
     * @return true = background and false = foreground
     */
    private boolean isAppIsInBackground(Context context) {
        Timber.d(TAG + " Call method isAppIsInBackground");
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager)
                context.getSystemService(ACTIVITY_SERVICE);
        // Above KITKAT_WATCH the app counts as foreground if any process of foreground importance
        // lists this package; older versions compare the package of the top activity in the most
        // recent task.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am
                    .getRunningAppProcesses();
            // A null or empty list returns false, so the app is treated as foreground when nothing
            // can be read.
            if (runningProcesses == null || runningProcesses.size() == 0)
                return false;

            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.importance ==
                        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            if (taskInfo == null || taskInfo.size() == 0)
                return false;

            // Only the most recent task is fetched, because getRunningTasks(1) limits the list to
            // one entry.
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                isInBackground = false;
            }
        }

        return isInBackground;
    }

    /**
     * Show information.
     *
     * @param activity
     */
    public static void InfoPage(Activity activity) {
        // Terms are added before the app information and are marked offline only, and both use the
        // application context.
        InfoPages pages = new InfoPages();
        InformationBase app = new AppInformation(activity.getApplicationContext());
        TermsInformation terms = new TermsInformation(activity.getApplicationContext());
        terms.mOfflineOnly = true;
        List<InformationBase> items = new ArrayList<>();
        items.add(terms);
        items.add(app);
        pages.presentOn(activity, items);
    }

    class NetworkBR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo wifiNetworkInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Only a connected Wi-Fi network triggers action; disconnects and other network types
            // are ignored.
            if ((wifiNetworkInfo != null) && wifiNetworkInfo.isConnected()) {
                Timber.d("PRDCV NETWORK > connected");
                Timber.d("PRDCV Network connected > start auto upload");
                AutoUploadNas.getInstance().startAutoBackup(mCurActivity);

                // The MainActivity update runs only when the recorded activity is a MainActivity
                // that is not finishing.
                if (mCurActivity != null && mCurActivity instanceof MainActivity
                        && !mCurActivity.isFinishing()) {
                    ((MainActivity) mCurActivity).visibleAutoUpload();
                }
            }
        }
    }
}
