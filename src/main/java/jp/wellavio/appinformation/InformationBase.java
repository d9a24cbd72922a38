/*
 * Represents one source of notices. It fetches a JSON object for the app name, reads an id and a
 * url from keys set by subclasses, and uses SharedPreferences to decide whether the id is new.
 * Each fetch runs on its own thread and answers through a listener with (isNew, url), or with
 * (false, null) on failure; the public variants differ in whether a new id is saved. First-time
 * checks use a separate once key with the fixed value "1". The Context is not serialized, so
 * setContext must be called after readExternal before any preference access.
 */
package jp.wellavio.appinformation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.wellavio.appinformation.consts.JsonUrl;
import jp.wellavio.appinformation.listener.ExistNewInformationListener;
import jp.wellavio.appinformation.listener.ExistNewInformationNoUpdateListener;
import jp.wellavio.appinformation.listener.InformationJsonReceiverListener;
import jp.wellavio.appinformation.listener.InformationListener;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationBase implements Externalizable{

    /**
     * When true, InfoPages shows the offline page instead of the fetched url.
     */
    public boolean mOfflineOnly = false;
    /**
     * Key of the notice id in the fetched JSON, and also the base name of its preference keys.
     */
    public String mJsonKeyId;
    public String mJsonKeyUrl;
    /**
     * Preference key base for the first-time flag. Both it and mOfflineUrl must be set for the
     * first-time checks to run.
     */
    public String mOnceKey;
    public String mOfflineUrl;
    public String mPrefKey;
    public String mTitle;

    public String mNextCaption;
    public String mExitCaption;
    public String mAppName;
    /**
     * Not serialized, yet every method that touches preferences needs it.
     */
    private Context mContext;


    public InformationBase(){
    }

    /**
     * A null or empty appName is replaced by the last package-name segment, so com.example.notes
     * gives notes.
     */
    public InformationBase(Context context, String appName){
        mContext = context;
        if (appName != null && !appName.isEmpty()) {
            mAppName = appName;
        } else {
            mAppName = getAppName(mContext);
        }
    }
    public InformationBase(Context context){
        this(context, null);
    }
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Reports only whether the id is new, and never saves it.
     */
    public void isExistNewInformation(final ExistNewInformationListener listener) {
        getInformation(new InformationListener() {
            @Override
            public void onResult(boolean result, String url) {
                listener.onResult(result);
            }
        }, false);
    }

    public void isExistNewInformationNoUpdate(final ExistNewInformationNoUpdateListener listener) {
        getInformation(new InformationListener() {
            @Override
            public void onResult(boolean result, String url) {
                listener.onResult(result, url);
            }
        }, false);
    }

    /**
     * Fetches and saves the id as seen. It blocks the caller in 100 ms steps until the answer
     * arrives, or returns early, with the interrupt status kept, when the caller is interrupted.
     */
    public void setRead() {
        final AtomicBoolean bReturn = new AtomicBoolean(false);
        getInformation(new InformationListener() {
            @Override
            public void onResult(boolean bNewValue, String url) {
                bReturn.set(true);
            }
        });
        while(!bReturn.get()){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Saves a new id, so a later check for the same id reports false.
     */
    public void getInformation(final InformationListener informationListener) {
        getInformation(informationListener, true);
    }

    /**
     * Always false when mOfflineUrl or mOnceKey is unset. It tests "1" under the once key without
     * saving, so it stays true until isFirstTime runs.
     */
    public boolean isFirstTimeNoUpdate() {
        if (mOfflineUrl == null || mOnceKey == null) {
            return false;
        }
        return isNewValue("1", false, true);
    }

    public boolean isFirstTime() {
        if (mOfflineUrl == null || mOnceKey == null) {
            return false;
        }
        // Saves "1" on the first true result. With mOnceKey app_once, for example, the first call
        // stores app_once = 1 and every later call returns false.
        return isNewValue("1", true, true);
    }

    public void reset() {
        // clear removes every key in the mPrefKey file, not just this source's ids.
        SharedPreferences sharedPref = mContext.getSharedPreferences(mPrefKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.clear();
        ed.apply();
    }
    /**
     * If JsonUrl.getUrl throws, the fetch is still attempted with an empty string.
     */
    private void getInformation(final InformationListener informationListener, final boolean bUpdate) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String urlString = "";
                try {
                    urlString = JsonUrl.getUrl(mAppName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                InformationJsonReceiver receiver = new InformationJsonReceiver();
                receiver.setReceiveListener(new InformationJsonReceiverListener() {
                    @Override
                    public void onReceiveJson(JSONObject json) {
                        HashMap<String, Object> data = analyzeJson(json);
                        // A missing id key or a missing url key leads to the (false, null) answer.
                        String recentId = (String)data.get(mJsonKeyId);
                        String url = (String)data.get(mJsonKeyUrl);
                        if (recentId != null && url != null) {
                            boolean bNewValue = isNewValue(recentId, bUpdate);
                            if (informationListener != null) {
                                informationListener.onResult(bNewValue, url);
                            } else {
                                resultError(informationListener);
                            }
                        } else {
                            resultError(informationListener);
                        }
                    }
                    @Override
                    public void onFailReceiveJson() {
                        resultError(informationListener);
                    }
                });
                receiver.GetJsonData(urlString);
            }
        }).start();
    }

    /**
     * A null listener gets no answer.
     */
    private void resultError(InformationListener informationListener) {
        if (informationListener != null) {
            informationListener.onResult(false, null);
        }
    }

    /**
     * Flattens only the top-level keys into strings. Keys whose getString throws are skipped, and
     * a null object gives an empty map.
     */
    private HashMap<String, Object> analyzeJson(JSONObject json) {

        HashMap<String, Object> map = new HashMap<String, Object>();

        if (json != null) {
            Iterator<String> it = json.keys();
            for (; it.hasNext();) {
                String key = it.next();
                try {
                    map.put(key, json.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return map;
    }

    private boolean isNewValue(String strId, boolean save) {
        return isNewValue(strId, save, false);
    }
    /**
     * Take strKey notifyid as an example. The scan reads notifyid0, notifyid1 and so on until one
     * is empty, which means new, or equals strId, which means not new. The unsuffixed notifyid is
     * then compared as well. Only when it differs and the id is new does save write strId there,
     * with a synchronous commit. So with 5 stored and 6 fetched the result is true and 6 is
     * stored, and fetching 6 again gives false.
     */
    private boolean isNewValue(String strId, boolean save, boolean bOnce){
        boolean isNew = true;
        // "0" is never new, and nothing is saved for it.
        if (strId.contentEquals("0")) {
            return false;
        }

        SharedPreferences sharedPref = mContext.getSharedPreferences(mPrefKey, Context.MODE_PRIVATE);
        boolean scanning = true;
        int idx = 0;
        String strKey;

        if (!bOnce) {
            strKey = mJsonKeyId;
        } else {
            strKey = mOnceKey;
        }

        while(scanning){
            String storedId = "";
            try {
                storedId = sharedPref.getString(strKey + idx, "");
            } catch (ClassCastException e) {
                // fall back to a value stored as an int
                storedId = Integer.toString(sharedPref.getInt(strKey + idx, -1));
            }
            if (storedId.contentEquals("")) {
                scanning = false;
                isNew = true;
            } else if (storedId.contentEquals(strId)) {
                scanning = false;
                isNew = false;
            }
            idx ++;
        }

        if (!sharedPref.getString(strKey, "").contentEquals(strId)) {
            if (isNew) {
                if (save) {
                    SharedPreferences.Editor ed = sharedPref.edit();
                    ed.putString(strKey, strId);
                    ed.commit();
                }
            }
        } else {
            isNew = false;
        }
        return isNew;
    }

    private static String getAppName(Context context) {
        PackageManager pm = context.getPackageManager();

        PackageInfo packageInfo;
        String app_name = null;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            app_name = packageInfo.packageName;
            // Keeps the text after the last dot. A name without a dot is kept whole, and a failed
            // lookup returns null.
            int index = app_name.lastIndexOf(".");
            app_name = app_name.substring(index + 1, app_name.length());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return app_name;
    }
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads in exactly the order writeExternal writes, nine objects and then the boolean, so
        // the two methods must change together.
        mAppName = (String) in.readObject();
        mJsonKeyId = (String) in.readObject();
        mJsonKeyUrl = (String) in.readObject();
        mTitle = (String) in.readObject();
        mNextCaption = (String) in.readObject();
        mExitCaption = (String) in.readObject();
        mOnceKey = (String) in.readObject();
        mOfflineUrl = (String) in.readObject();
        mPrefKey = (String) in.readObject();
        mOfflineOnly = in.readBoolean();

    }

    /**
     * mContext is not written, and any of the strings may be null because writeObject accepts
     * null.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
            out.writeObject(mAppName);
            out.writeObject(mJsonKeyId);
            out.writeObject(mJsonKeyUrl);
            out.writeObject(mTitle);
            out.writeObject(mNextCaption);
            out.writeObject(mExitCaption);
            out.writeObject(mOnceKey);
            out.writeObject(mOfflineUrl);
            out.writeObject(mPrefKey);
            out.writeBoolean(mOfflineOnly);
    }
}
