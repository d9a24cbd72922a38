package jp.wellavio.sdcardlib.presenters.dialog

import android.content.Intent

interface SDCardListener {
    // Receives the intent that asks the user for write access to the SD card.
    fun onSDWriteRequireOverLollipop(intent: Intent)
}
