/*
 * Registers this device's MAC address with the NCMB backend as a NAS record tied to a per-install
 * UUID. It also replays registrations that failed earlier. registerMacAddress first starts a retry
 * pass over locally saved addresses, then builds a new record on its own thread for a non-null
 * address. updateNASDataStore saves a record only when no record with the same device ID and MAC
 * address exists. A failed save stores the address locally for the next retry pass. The backend
 * keys are chosen from the last segment of the package name.
 */
package jp.wellavio.licenseregister;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.nifcloud.mbaas.core.FindCallback;
import com.nifcloud.mbaas.core.NCMB;
import com.nifcloud.mbaas.core.NCMBException;
import com.nifcloud.mbaas.core.NCMBObject;
import com.nifcloud.mbaas.core.NCMBQuery;

import java.util.List;
import java.util.UUID;

import jp.wellavio.licenseregister.data.NiftyKeysData;

public class LicenseRegister {

    private static final String PREF_KEY_LICENSE_REGISTER = "LicenseRegister";
    private static final String KEY_UUID = "UUID";

    /**
     * Replays saved addresses on a background thread. readLocalObjects deletes the file as it
     * reads, so an address comes back only if its save fails again.
     */
    private static void retry(final Context context) {
        NiftyKeysData key = getKey(context);
        // NCMB is initialized before any query or save on the thread below. registerMacAddress
        // repeats this with the same keys.
        NCMB.initialize(context, key.getAppKey(), key.getClientKey());

        new Thread(new Runnable() {
            @Override
            public void run() {
                NCMBObject[] objects = NCMBRegisterRetry.readLocalObjects(context);
                if (objects == null) return;
                for (NCMBObject object : objects) {
                    updateNASDataStore(context, object);
                }
            }
        }).start();
    }


    public static void registerMacAddress(final Context context, final String MacAddress) {
        retry(context);

        // A null address still triggers the retry pass above but registers nothing new.
        if (MacAddress == null) return;


        NiftyKeysData key = getKey(context);
        NCMB.initialize(context, key.getAppKey(), key.getClientKey());

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Called on the worker thread, and the first call here may create and store the
                // UUID.
                String uuid = getUUID(context);
                try {
                    NCMBObject object = new NCMBObject(Constsdef.CLASS_NAS);
                    object.put(Constsdef.FIELD_MAC_ADDRESS, MacAddress);
                    object.put(Constsdef.FIELD_DEVICE_ID, uuid);
                    updateNASDataStore(context, object);
                } catch (NCMBException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Returns this install's UUID, creating one on first use. commit writes synchronously, so
     * later calls, including those from readLocalObjects, get the same value.
     */
    public static String getUUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_KEY_LICENSE_REGISTER, Context.MODE_PRIVATE);
        String result = sp.getString(KEY_UUID, null);

        if (result == null) {
            result = UUID.randomUUID().toString();
            sp.edit().putString(KEY_UUID, result).commit();
        }

        return result;
    }

    private static void updateNASDataStore(final Context context, final NCMBObject object) {
        NCMBQuery<NCMBObject> query = new NCMBQuery<>(Constsdef.CLASS_NAS);
        // Matches both fields. The same MAC from another install, or another MAC from this
        // install, counts as new and is saved.
        query.whereEqualTo(Constsdef.FIELD_DEVICE_ID, object.getString(Constsdef.FIELD_DEVICE_ID));
        query.whereEqualTo(Constsdef.FIELD_MAC_ADDRESS, object.getString(Constsdef.FIELD_MAC_ADDRESS));

        query.findInBackground(new FindCallback<NCMBObject>() {

            @Override
            public void done(List<NCMBObject> objects, NCMBException e) {
                // A null result from a failed query also leads to a save. Any match means the
                // record exists and nothing is written.
                if (objects == null || objects.size() <= 0){
                    try {
                        object.save();

                    } catch (NCMBException e1) {
                        e1.printStackTrace();
                        // Only the MAC address is kept locally. The device ID is rebuilt from
                        // getUUID when the file is replayed.
                        NCMBRegisterRetry.saveLocal(context, object.getString(Constsdef.FIELD_MAC_ADDRESS));
                    }
                }


                if (e != null) {
                    e.printStackTrace();
                }
            }
        });
    }


    private static String getAppName(Context context) {
        String appName = null;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            String packageName = packageInfo.packageName;
            // Example: "jp.wellavio.fotoclip" gives "fotoclip". With no dot, lastIndexOf returns -1
            // and the whole name is kept. A package that is not found gives null.
            int lastDot = packageName.lastIndexOf(".");
            appName = packageName.substring(lastDot + 1, packageName.length());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    private static NiftyKeysData getKey(Context context) {
        // Without a context, the nascamera key pair is used.
        String appName = (context != null) ? getAppName(context) : Constsdef.APP_NAME_NASCAME;

        return Constsdef.getKey(appName);
    }

}
