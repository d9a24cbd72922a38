/*
 * Loads, saves and deletes one NAS record as eight string preferences, one key per field. load
 * gives "" for any missing key, and save writes through the getters, so a null field is stored as
 * "". delete removes exactly the keys listed in KEYS. Instances are plain in-memory copies:
 * setters and clear change nothing stored until save is called.
 */
package jp.wellavio.fotoclip.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The registered NAS, kept in the default SharedPreferences. The keys MAC, username, share and
 * path are also read directly by FrgThumbList.launchRlfBrowser. Getters never return null.
 */
public class NasSettings {
    private static final String KEY_IP = "IP";
    private static final String KEY_MAC = "MAC";
    private static final String KEY_NAME = "name";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SHARE = "share";
    private static final String KEY_PATH = "path";
    private static final String KEY_SAVE_FOLDER_NAME = "saveFolderName";
    /**
     * delete walks this array, so a new key must be added here as well or it survives a delete.
     */
    private static final String[] KEYS = {KEY_IP, KEY_MAC, KEY_NAME, KEY_USERNAME, KEY_PASSWORD, KEY_SHARE, KEY_PATH, KEY_SAVE_FOLDER_NAME};

    private String ip, mac, name, username, password, share, path, saveFolderName;

    public static NasSettings load(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        NasSettings settings = new NasSettings();
        settings.ip = pref.getString(KEY_IP, "");
        settings.mac = pref.getString(KEY_MAC, "");
        settings.name = pref.getString(KEY_NAME, "");
        settings.username = pref.getString(KEY_USERNAME, "");
        settings.password = pref.getString(KEY_PASSWORD, "");
        settings.share = pref.getString(KEY_SHARE, "");
        settings.path = pref.getString(KEY_PATH, "");
        settings.saveFolderName = pref.getString(KEY_SAVE_FOLDER_NAME, "");
        return settings;
    }

    public void save(Context context) {
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so a
        // later load in this process sees the new values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KEY_IP, getIp())
                .putString(KEY_MAC, getMac())
                .putString(KEY_NAME, getName())
                .putString(KEY_USERNAME, getUsername())
                .putString(KEY_PASSWORD, getPassword())
                .putString(KEY_SHARE, getShare())
                .putString(KEY_PATH, getPath())
                .putString(KEY_SAVE_FOLDER_NAME, getSaveFolderName())
                .apply();
    }

    public static void delete(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (String key : KEYS) {
            editor.remove(key);
        }
        editor.apply();
    }

    public void clear() {
        // Resets only this object. The stored preferences stay as they are until save or delete.
        ip = mac = name = username = password = share = path = saveFolderName = "";
    }

    /**
     * Copying references is enough because Strings are immutable, and a setter on either copy
     * replaces only its own field.
     */
    public NasSettings deepCopy() {
        NasSettings copy = new NasSettings();
        copy.ip = ip;
        copy.mac = mac;
        copy.name = name;
        copy.username = username;
        copy.password = password;
        copy.share = share;
        copy.path = path;
        copy.saveFolderName = saveFolderName;
        return copy;
    }

    public boolean isExist() {
        // Only the IP decides. A record with a name but an empty IP counts as not registered.
        return !getIp().isEmpty();
    }

    /** The folder that holds .Fotoclip.nsf: the path followed by the save folder. */
    public String getSaveFolderPath() {
        // Example: path "/share/photos" with folder "backup" gives "/share/photos/backup", and an
        // empty folder name gives just "/share/photos".
        return getSaveFolderName().isEmpty() ? getPath() : getPath() + "/" + getSaveFolderName();
    }

    private static String orEmpty(String value) {
        // Fields are null on an instance not filled by load, or after a setter is given null. The
        // getters turn that into "".
        return value == null ? "" : value;
    }

    public String getIp() { return orEmpty(ip); }
    public void setIp(String ip) { this.ip = ip; }
    public String getMac() { return orEmpty(mac); }
    public void setMac(String mac) { this.mac = mac; }
    public String getName() { return orEmpty(name); }
    public void setName(String name) { this.name = name; }
    public String getUsername() { return orEmpty(username); }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return orEmpty(password); }
    public void setPassword(String password) { this.password = password; }
    public String getShare() { return orEmpty(share); }
    public void setShare(String share) { this.share = share; }
    public String getPath() { return orEmpty(path); }
    public void setPath(String path) { this.path = path; }
    public String getSaveFolderName() { return orEmpty(saveFolderName); }
    public void setSaveFolderName(String saveFolderName) { this.saveFolderName = saveFolderName; }
}
