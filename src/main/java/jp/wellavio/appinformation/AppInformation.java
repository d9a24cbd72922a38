/*
 * Sets up InformationBase for app notices: the preference file, the JSON keys, the once key and a
 * default title. Serialization is left entirely to the base class.
 */
package jp.wellavio.appinformation;

import android.content.Context;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AppInformation extends InformationBase implements Externalizable{

    /**
     * Externalizable needs this public no-argument constructor. It skips initialize, so the keys
     * are restored by readExternal instead.
     */
    public AppInformation(){
        super();
    }
    public AppInformation(Context context){
        super(context);
        initialize();
    }
    public AppInformation(Context context, String appName){
        super(context, appName);
        initialize();
    }
    private void initialize(){
        mPrefKey = "AppInformation";
        mJsonKeyId = "notifyid";
        mJsonKeyUrl = "url";
        mOnceKey = "app_once";
        // デフォルトは以下
        mTitle = "お知らせ";
    }
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
    }

}
