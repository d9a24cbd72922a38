/*
 * Shows "Ver. " plus the installed package's version name from PackageManager.
 */
package jp.wellavio.fotoclip.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.TextView;

import timber.log.Timber;

public class UiUtils {

    /** Shows the app's version name. */
    public static void setVersionInfo(Context context, TextView textView) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            textView.setText("Ver. " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the TextView keeps its old text and the error is only logged.
            Timber.e(e);
        }
    }
}
