/*
 * Wraps the SDCardUtils checks for the given context to decide whether SD write access must be
 * requested, and offers a dialog or an access intent to request it.
 */
package jp.wellavio.sdcardlib.business.usecase

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.storage.StorageManager
import android.support.annotation.RequiresApi
import jp.wellavio.sdcardlib.data.storage.SDPreference
import jp.wellavio.sdcardlib.presenters.dialog.SDAccessRequiredAlertDialog
import jp.wellavio.sdcardlib.presenters.dialog.SDCardListener

class SDWritableCheck(private val context: Context) {

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun checkWritableSD(uri: Uri?): SDCardUtils.SD_WRITE_CHECK {
        return SDCardUtils().checkSDOverLollipop(context, uri)
    }

    /**
     * Always false below Lollipop, where the check is not run.
     */
    fun checkInnerIsSD(): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            false
        else
            checkWritableSD(null) == SDCardUtils.SD_WRITE_CHECK.inner_is_sd
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun requiredWriteSDPermission(activity: Activity, addMsg: String = "", listener: SDCardListener) {
        // The dialog is shown only when an SD card exists and primary storage is not on it.
        if (checkWritableSD(null) == SDCardUtils.SD_WRITE_CHECK.allow_request) {
            SDAccessRequiredAlertDialog(listener).show(activity, addMsg)
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    fun getRequiredWriteSDPermissionIntentOverN(sdRootPath: String): Intent? {
        val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        for (volume in storageManager.storageVolumes) {
            val uuid = volume.uuid ?: continue

            if (sdRootPath.contains(uuid)) {
                return volume.createAccessIntent(null)
            }
        }
        return null
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    @Throws(Exception::class)
    fun isSelectedRoot(uri: Uri): Boolean {
        // Any other result means the URI was not writable, and this is reported as an exception.
        return when (SDCardUtils().checkSDOverLollipop(context, uri)) {
            SDCardUtils.SD_WRITE_CHECK.not_root -> false
            SDCardUtils.SD_WRITE_CHECK.enable -> true
            else -> throw Exception("無効なUri")
        }
    }


    fun accessCheck(context: Context): Boolean {
        val preference = SDPreference(context)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // True for every outcome except allow_request, so a device with no SD card also
            // passes.
            checkWritableSD(preference.loadUri()) != SDCardUtils.SD_WRITE_CHECK.allow_request
        } else
            true
    }
}
