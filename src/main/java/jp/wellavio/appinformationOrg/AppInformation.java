/*
 * Preconfigured InformationBase for app notices. initialize fixes the preference file, the JSON
 * key names, the once key and the title, and serialization is left to the base class.
 */
package jp.wellavio.appinformationOrg;

import android.content.Context;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AppInformation extends InformationBase implements Externalizable {
	/**
	 * Needed for Externalizable. It skips initialize because readExternal restores those fields.
	 */
	public AppInformation(){}
	public AppInformation(Context context) {
		super(context);
		initialize();
	}

	public AppInformation(Context context, String appName){
		super(context, appName);
		initialize();
	}

	private void initialize() {
		mPrefKey = "AppInformation";
		mJsonKeyId = "notifyid";
		mJsonKeyUrl = "url";
		mOnceKey = "app_once";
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
