/*
 * Alert that asks for write permission to the SD card. OK builds an access-request intent and
 * passes it to the SDCardListener, while Cancel only closes the dialog.
 */
package jp.wellavio.sdcardlib.presenters.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import jp.wellavio.sdcardlib.business.usecase.SDRead
import jp.wellavio.sdcardlib.business.usecase.SDWritableCheck

class SDAccessRequiredAlertDialog(private val listener: SDCardListener) {

    fun show(activity: Activity, addMsg: String = ""): AlertDialog {
        // With the default empty addMsg, the message is just the fixed text and a trailing
        // newline.
        return AlertDialog.Builder(activity)
                .setMessage("SDカードへの書き込み許可が必要です。\n$addMsg")
                .setPositiveButton(android.R.string.ok) { _, _ -> listener.onSDWriteRequireOverLollipop(grantIntent(activity)) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    // SDK 24-28 asks for the SD volume itself; otherwise, or without one, the tree picker.
    private fun grantIntent(activity: Activity): Intent {
        var intent: Intent? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val sdRoot = SDRead().getSDMountDir(activity)
            if (sdRoot != null) intent = SDWritableCheck(activity).getRequiredWriteSDPermissionIntentOverN(sdRoot)
        }
        // The document-tree picker is the fallback when the SDK is outside 24-28, no SD mount
        // directory is found, or no intent came back.
        return intent ?: Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
    }
}
