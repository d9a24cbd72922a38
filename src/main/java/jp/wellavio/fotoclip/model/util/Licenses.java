/*
 * Stores whether the user has agreed to the license, together with the version code, version name
 * and document version, in the app's default SharedPreferences. load reads the four values into a
 * new object and save writes them back under the same keys, so the key strings in those two
 * methods must stay identical. getVersionCode reads the installed package's version code.
 * getVersionName returns the fixed license version rather than anything from the package.
 */
package jp.wellavio.fotoclip.model.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import timber.log.Timber;

public class Licenses {

  public static final String CURRENT_LICENSE_VERSION = "1";

  private boolean mLicenseAgreement = false;
  private String mLicenseDocumentVersion = "";
  private int mLicenseVersionCode = 0;
  private String mLicenseVersionName = "";

  public Boolean getLicenseAgreement() {
    return this.mLicenseAgreement;
  }

  public void setLicenseAgreement(Boolean agreement) {
    this.mLicenseAgreement = agreement;
  }

  public int getLicenseVersionCode() {
    return this.mLicenseVersionCode;
  }

  public void setLicenseVersionCode(int versionCode) {
    this.mLicenseVersionCode = versionCode;
  }

  public String getLicenseVersionName() {
    return this.mLicenseVersionName;
  }

  public void setLicenseVersionName(String versionName) {
    this.mLicenseVersionName = versionName;
  }

  public String getLicenseDocumentVersion() {
    return this.mLicenseDocumentVersion;
  }

  public void setLicenseDocumentVersion(String documentVersion) {
    this.mLicenseDocumentVersion = documentVersion;
  }

  public static Licenses load(Context context) {
    Licenses ret = new Licenses();
    SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);

    // A fresh install with no saved values gets false, 0 and empty strings.
    ret.mLicenseAgreement = data.getBoolean("LICENSE_AGREEMENT", false);
    ret.mLicenseVersionCode = data.getInt("LICENSE_VERSION_CODE", 0);
    ret.mLicenseVersionName = data.getString("LICENSE_VERSION_STRING", "");
    ret.mLicenseDocumentVersion = data.getString("LICENSE_DOCUMENT_VERSION", "");

    return ret;
  }

  public void save(Context context) {
    SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor edit = data.edit();
    edit.putBoolean("LICENSE_AGREEMENT", this.mLicenseAgreement);
    edit.putInt("LICENSE_VERSION_CODE", this.mLicenseVersionCode);
    edit.putString("LICENSE_VERSION_STRING", this.mLicenseVersionName);
    edit.putString("LICENSE_DOCUMENT_VERSION", this.mLicenseDocumentVersion);
    // apply writes the values asynchronously, and the in-memory preferences see them right away.
    edit.apply();
  }

  /**
   * Returns 0 when the package manager cannot find this package.
   */
  public int getVersionCode(Context context) {
    int versionCode = 0;
    PackageManager manager = context.getPackageManager();
    try {
      PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
      versionCode = info.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      Timber.w(e);
    }

    return versionCode;
  }

  /**
   * Ignores the context and always returns CURRENT_LICENSE_VERSION.
   */
  public String getVersionName(Context context) {
    return CURRENT_LICENSE_VERSION;
  }
}
