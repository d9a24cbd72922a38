/*
 * Gives the SD card root directories, picking the SDCardUtils lookup by API level.
 */
package jp.wellavio.sdcardlib.business.usecase

import android.content.Context
import android.os.Build

class SDRead {

    /**
     * KitKat and later use the files-directory mapping, which gives an empty list when nothing is
     * found; older versions use the raw mount list, which gives null instead.
     */
    fun getSDMountDirs(context: Context): ArrayList<String>? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SDCardUtils().getSDRootDirOverLollipop(context)
        } else

            SDCardUtils().getSdRootDir()
    }

    @Deprecated("replace with getSDMountDirs", ReplaceWith("SDRead.getSDMountDirs(context)", "jp.wellavio.sdcardlib.business.usecase.SDRead"))
    fun getSDMountDir(context: Context): String? {
        val dirs = getSDMountDirs(context)
        return if (dirs != null && dirs.size > 0) {
            dirs[0]
        } else
            null
    }
}
