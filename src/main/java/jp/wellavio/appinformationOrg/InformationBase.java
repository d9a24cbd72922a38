/*
 * Checks a remote JSON notice for an id the app has not recorded yet, and keeps what was seen in
 * SharedPreferences. getInformation fetches mJsonURL through InformationJsonReceiver and reads the
 * id and URL under the configured key names. isNewValue then compares the id with the stored
 * values and stores it only when an update is requested. The listener gets (isNew, url), or
 * (false, null) on any fetch or content failure. A separate once key records a first run.
 * Externalizable carries the configuration but not the context, so setContext must follow
 * deserialization.
 */
package jp.wellavio.appinformationOrg;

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

import jp.wellavio.appinformationOrg.consts.JsonUrl;
import jp.wellavio.appinformationOrg.listener.ExistNewInformationListener;
import jp.wellavio.appinformationOrg.listener.ExistNewInformationNoUpdateListener;
import jp.wellavio.appinformationOrg.listener.InformationJsonReceiverListener;
import jp.wellavio.appinformationOrg.listener.InformationListener;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationBase implements Externalizable {
    /**
     * Page captions copied into PageData when this source produces a page.
     */
    public String mTitle;
    public String mNextCaption;
    public String mExitCaption;

    /**
     * When true, InfoPages shows mOfflineUrl even when the remote check reports a new notice.
     */
    public boolean mOfflineOnly = false;
    /**
     * When this or mOnceKey is null, both first-time checks return false.
     */
    public String mOfflineUrl;

    /**
     * Names of the JSON fields holding the notice id and URL. mJsonKeyId also serves as the
     * preference key, and prefix of the numbered keys, for stored ids.
     */
    public String mJsonKeyId;
    public String mJsonKeyUrl;
    /**
     * Preference key for the first-run marker, and prefix of its numbered keys.
     */
    public String mOnceKey;
    /**
     * SharedPreferences file name; reset clears this whole file.
     */
    public String mPrefKey;
    /**
     * Endpoint fetched by getInformation. It is not serialized, so setContext looks it up again.
     */
    public String mJsonURL;

    /**
     * Needed for every SharedPreferences access; writeExternal does not store it.
     */
    private Context mContext;
    public String mAppName;

    /**
     * Required by Externalizable; the fields are then filled by readExternal and setContext.
     */
    public InformationBase() { }

    public InformationBase(Context context, String appName) {
        mContext = context;
        // A null or empty name falls back to the last segment of the package name.
        if (appName== null || appName.isEmpty()){
            mAppName = getAppName(context);
        }else{
           mAppName = appName;
        }
       mJsonURL = JsonUrl.getUrl(mAppName);
    }

    public InformationBase(Context context) {
        this(context, null);
    }

    /**
     * Call after deserialization: it restores the context and the endpoint, neither of which
     * writeExternal stores.
     */
    public void setContext(Context context){
        mContext = context;
        mJsonURL = JsonUrl.getUrl(mAppName);
    };

    /**
     * Passes on only the flag and never records the id, so repeated calls keep reporting the same
     * notice as new.
     */
    public void isExistNewInformation(final ExistNewInformationListener existNewInformationListener) {
        getInformation(new InformationListener() {
            public void onResult(boolean bExistNew, String url) {
                existNewInformationListener.onResult(bExistNew);
            }
        }, false);
    }

    public void isExistNewInformationNoUpdate(final  ExistNewInformationNoUpdateListener existNewInfoNoUpdateLis) {
        getInformation(new InformationListener() {
            public void onResult(boolean bExistNew, String url) {
                existNewInfoNoUpdateLis.onResult(bExistNew, url);
            }
        }, false);
    }

    /**
     * Fetches with bUpdate true, so a new id is stored and later checks report that notice as not
     * new.
     */
    public void setRead() {
        bReturn = false;
        getInformation(new InformationListener() {
            public void onResult(boolean bExistNew, String url) {
                bReturn = true;
            }
        });
    }

    /**
     * The public form always records a new id.
     */
    public void getInformation(InformationListener listener) {
        getInformation(listener, true);
    }

   private boolean bReturn = false;
   /**
    * Read-only first-run check: with nothing stored it returns true on every call.
    */
   public boolean isFirstTimeNoUpdate() {
      if (mOfflineUrl == null || mOnceKey == null) {
          return false;
      }

      return isNewValue("1", false, true);
   }

   /**
    * Stores "1" under mOnceKey on its first true result. With empty preferences the first call
    * returns true, and the second returns false because the unnumbered key now holds "1".
    */
   public boolean isFirstTime() {
      if (mOfflineUrl == null || mOnceKey == null) {
          return false;
      }

      return isNewValue("1", true, true);
   }

    /**
     * Clears every stored id and the once marker in mPrefKey, so the current notice and the
     * first-run check count as new again. apply writes asynchronously.
     */
    public void reset(){
      SharedPreferences pref = mContext.getSharedPreferences(mPrefKey, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = pref.edit();
      editor.clear();
      editor.apply();
    }

    /**
     * The receiver calls back once, from one of its own threads, so the listener is never called
     * on the caller's thread.
     */
    private void getInformation(final InformationListener listener, final boolean bUpdate) {
        InformationJsonReceiver jsonReceiver = new InformationJsonReceiver(new InformationJsonReceiverListener() {
            public void onFailReceiveJson() {
                resultError(listener);
            }

            public void onReceiveJson(JSONObject json) {
                HashMap<String, Object> params = analyzeJson(json);
                // Both fields must be present after analyzeJson. A JSON object without either
                // reports (false, null), the same as a failed fetch.
                String recentId = (String)params.get(mJsonKeyId);
                String strUrl = (String)params.get(mJsonKeyUrl);
                if (recentId == null || strUrl == null) {
                    resultError(listener);
                } else {
                    // Example: with "4" stored under mJsonKeyId, a received "5" is new and is
                    // stored when bUpdate is true; a received "4" is not new.
                    boolean bNewValue = isNewValue(recentId, bUpdate);
                    if (listener != null) {
                        listener.onResult(bNewValue, strUrl);
                    } else {
                        // With no listener the result is dropped, though a new id may already have
                        // been stored.
                        resultError(null);
                    }
                }
            }
        });
        jsonReceiver.GetJsonData(mJsonURL);
    }

    private void resultError(InformationListener listener) {
        if (listener != null) {
            listener.onResult(false, null);
        }
    }

    /**
     * Flattens the top-level members into strings with getString. A member getString rejects is
     * skipped after its stack trace is printed, and a null object gives an empty map.
     */
    private HashMap<String, Object> analyzeJson(JSONObject json) {
        HashMap<String, Object> rstSet = new HashMap<>();
        if (json != null) {
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    rstSet.put(key, json.getString(key));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return rstSet;
    }

    private boolean isNewValue(String value, boolean bUpdate) {
        return isNewValue(value, bUpdate, false);
    }

    /**
     * A value is new unless it is "0", equals the last stored value under keyBase, or matches a
     * numbered entry keyBase0, keyBase1, and so on up to the first empty one. For example, with
     * notifyid0="5" and notifyid1 empty, the value "5" is not new. Only the unnumbered key is ever
     * written.
     */
    private boolean isNewValue(String value, boolean bUpdate, boolean bOnce) {
        // An id of "0" is never new and is never stored.
        if (value.contentEquals("0")) {
            return false;
        }
        SharedPreferences pref = mContext.getSharedPreferences(mPrefKey, Context.MODE_PRIVATE);
        boolean isNew = false;
        String keyBase = bOnce ? mOnceKey : mJsonKeyId;
        boolean bExit = false;
        boolean bExist = false;
        // Walk the numbered keys until an empty slot or a stored match is found
        for (int i = 0; !bExit; i++) {
            String storedValue = "";
            try {
                storedValue = pref.getString(keyBase + i,"");
            } catch (ClassCastException e) {
                storedValue = Integer.toString(pref.getInt(keyBase + i, -1));
            }
            if (storedValue.contentEquals("")) {
                bExist = false;
                bExit = true;
            }else if (storedValue.contentEquals(value)) {
                bExist = true;
                bExit = true;
            }
        }
        // The unnumbered key holds the last recorded value. A match there or in a numbered slot
        // means not new.
        if (!pref.getString(keyBase, "").contentEquals(value) && !bExist) {

            if (bUpdate) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(keyBase, value);
                // commit writes synchronously on the calling thread; from getInformation that is a
                // receiver thread.
                editor.commit();
            }
            isNew = true;
        }
        return isNew;
    }

    /**
     * Takes the last dot-separated segment of the package name, so "org.sample.reader" gives
     * "reader". A name without a dot is kept whole, and a failed lookup returns null.
     */
    private static String getAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String appName = null;
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            appName = packageInfo.packageName;
            int wkPos = appName.lastIndexOf(".");
            int wkLen = appName.length();
            appName = appName.substring(wkPos+1, wkLen);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return  appName;
    }


    /**
     * The read order must match writeExternal field for field: nine strings, then the boolean.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
        mAppName = (String)in.readObject();
        mJsonKeyId = (String)in.readObject();
        mJsonKeyUrl = (String)in.readObject();
        mTitle = (String)in.readObject();
        mNextCaption = (String)in.readObject();
        mExitCaption =(String) in.readObject();
        mOnceKey =(String) in.readObject();
        mOfflineUrl =(String) in.readObject();
        mPrefKey = (String) in.readObject();
        mOfflineOnly = in.readBoolean();
    }

    /**
     * mContext and mJsonURL are not written; setContext restores both.
     */
    @Override
    public void writeExternal(ObjectOutput out)  throws IOException  {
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
