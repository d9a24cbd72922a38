/*
 * Holds app-name constants, per-app key pairs for the mobile backend, and the class and field
 * names used for NAS records. getKey maps an app name to a key pair. The two camera names share
 * one pair and the three names in the second group share another. Any other name, including the
 * test name, gets the test pair plus a debug log line.
 */
package jp.wellavio.licenseregister;

import android.util.Log;

import jp.wellavio.licenseregister.data.NiftyKeysData;


public class Constsdef {
    private static final String TAG = "Constsdef";
    public static final String APP_NAME_NASCAME = "nascamera";
    public static final String APP_NAME_FOTOCLIP = "fotoclip";
    public static final String APP_NAME_SBACKUP="sbackup";
    public static final String APP_NAME_NASCAME2 = "nascame";
    public static final String APP_NAME_NASCAMEBU = "nascamebu";
    public static final String APP_NAME_TEST = "notification";

    private static final String NASCAMERA_APP_KEY = "YOUR_NASCAMERA_APP_KEY";
    private static final String NASCAMERA_CLIENT_KEY = "YOUR_NASCAMERA_CLIENT_KEY";
    private static final String FOTOCLIP_APP_KEY = "YOUR_FOTOCLIP_APP_KEY";
    private static final String FOTOCLIP_CLIENT_KEY = "YOUR_FOTOCLIP_CLIENT_KEY";

    private static final String TEST_APP_KEY = "YOUR_TEST_APP_KEY";
    private static final String TEST_CLIENT_KEY = "YOUR_TEST_CLIENT_KEY";

    /**
     * Backend class name and field names read by LicenseRegister and NCMBRegisterRetry when they
     * build queries and records.
     */
    public static String CLASS_NAS = "NAS";
    public static String FIELD_DEVICE_ID = "deviceID";
    public static String FIELD_MAC_ADDRESS = "macAddress";

    /**
     * appName must be non-null, because switching on a null String throws NullPointerException.
     * Example: "nascame" picks the nascamera pair, and "nascamebu" picks the fotoclip pair.
     */
    static NiftyKeysData getKey(String appName) {
        NiftyKeysData keyData = new NiftyKeysData();

        switch (appName) {
            case APP_NAME_NASCAME:
            case APP_NAME_NASCAME2:
                keyData.setAppKey(NASCAMERA_APP_KEY);
                keyData.setClientKey(NASCAMERA_CLIENT_KEY);
                break;
            case APP_NAME_FOTOCLIP:
            case APP_NAME_SBACKUP:
            case APP_NAME_NASCAMEBU:
                keyData.setAppKey(FOTOCLIP_APP_KEY);
                keyData.setClientKey(FOTOCLIP_CLIENT_KEY);
                break;
            case APP_NAME_TEST:
            default:
                Log.d(TAG, "test call ");
                keyData.setAppKey(TEST_APP_KEY);
                keyData.setClientKey(TEST_CLIENT_KEY);
                break;
        }
        return keyData;
    }
}
