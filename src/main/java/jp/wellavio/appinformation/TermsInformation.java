/*
 * Sets up the InformationBase page behaviour for a terms page: initialize fills in the preference
 * key, JSON keys, captions and local offline URL, and serialization is delegated unchanged to the
 * base class.
 */
package jp.wellavio.appinformation;

import android.content.Context;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TermsInformation extends InformationBase implements Externalizable
{

	/**
	 * Externalizable needs a public no-argument constructor, and unlike the other constructors
	 * this one does not run initialize.
	 */
	public TermsInformation()
	{
		super();
	}

	public TermsInformation(Context context)
	{
		super(context);
		initialize();
	}

	public TermsInformation(Context context, String appName)
	{
		super(context, appName);
		initialize();
	}

	private void initialize()
	{
		mPrefKey = "TermsInfo";
		mJsonKeyId = "terms_id";
		mJsonKeyUrl = "terms_url";
		mOnceKey = "terms_once";
		mTitle = "利用規約";
		mNextCaption = "同意する";
		mExitCaption = "同意する";
		mOfflineUrl = "http://127.0.0.1:8055/appinformation/terms.html";
	}

	// Externalizable
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
	}

	// Externalizable
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
	}

}
