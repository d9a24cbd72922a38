/*
 * Finds removable SD card roots and checks whether a granted document tree URI points into one.
 * getExternalMounts parses the output of the mount command, getSDRootDirOverLollipop maps those
 * mount points onto the app's external files directories, and checkSDOverLollipop compares a URI
 * path resolved by getSDPathFromUri against the resulting roots. The class keeps no state, and
 * each root lookup runs the mount command again.
 */
package jp.wellavio.sdcardlib.business.usecase

import android.annotation.TargetApi
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.support.annotation.RequiresApi
import android.support.v4.provider.DocumentFile
import timber.log.Timber
import java.io.File
import java.util.Locale

class SDCardUtils {
    /**
     * Returns null instead of an empty list, so callers test for null to learn that no SD mount
     * was found.
     */
    fun getSdRootDir(): ArrayList<String>? {
        val result = getExternalMounts()
        return if (result.isEmpty()) null else result
    }

    /**
     * Reads the whole mount output before parsing it. If starting or reading the process throws,
     * the exception is dropped and the output stays empty, so the result is an empty list rather
     * than an error.
     */
    fun getExternalMounts(): ArrayList<String> {

        var out = ""
        val realMounts = ArrayList<String>()
        try {
            val process = ProcessBuilder()
                    .command("mount")
                    .redirectErrorStream(true)
                    .start()
            process.waitFor()
            val inputStream = process.inputStream
            val buffer = ByteArray(1024)

            var length = inputStream.read(buffer)
            while (length != -1) {
                out += String(buffer, 0, length)
                length = inputStream.read(buffer)
            }

            inputStream.close()
        } catch (e: Exception) {
        }

        val mounts = out.split("\n".toRegex()).toTypedArray()

        // Keep vold block devices whose device entry contains "179", skipping asec mounts,
        // and take the first absolute path that is not the device itself as the mount point
        val mountPoints = mounts.filter { it.isNotEmpty() }.map {
            val columns = it.split(" ")
            if (!columns[0].toLowerCase(Locale.US).startsWith("/dev/block/vold")) return@map null
            if (!columns[0].contains("179")) return@map null
            val lowerLine = it.toLowerCase(Locale.US)
            if (lowerLine.contains("asec")) return@map null

            // For a line such as "/dev/block/vold/179:1 /storage/ext1 vfat rw", "/storage/ext1" is
            // kept. A line with no other absolute column maps to null and is dropped below.
            columns.firstOrNull { !it.startsWith("/dev/block/vold") && it.startsWith("/") }
        }

        realMounts.addAll(mountPoints.filterNotNull())
        return realMounts
    }

    @RequiresApi(19)
    @JvmOverloads
    fun checkSDOverLollipop(context: Context, uri: Uri?, pathInRoot: String = ""): SD_WRITE_CHECK {
        if (uri != null && DocumentFile.fromTreeUri(context, uri)!!.canWrite()) {
            val uriPath = getSDPathFromUri(context, uri) ?: return SD_WRITE_CHECK.not_root
            Timber.d("checkSDOverLollipop uriPath :$uriPath")
            val externalMounts = getSDRootDirOverLollipop(context)
            if (externalMounts != null) {
                for (externalMount in externalMounts) {
                    // The segment keeps its leading slash. For the root "/storage/1234-ABCD" it is
                    // "/1234-ABCD", which "/storage/1234-ABCD/DCIM" contains, giving enable.
                    var mountedPath = externalMount.substring(externalMount.lastIndexOf("/"))
                    if (mountedPath.isEmpty()) {
                        val lastChar = externalMount.substring(externalMount.length - 1)
                        mountedPath = externalMount.substring(lastChar.lastIndexOf("/"))
                    }
                    if (uriPath.contains(mountedPath)) {
                        return SD_WRITE_CHECK.enable
                    }
                }
            }
            return SD_WRITE_CHECK.not_root
        } else {
            val innerPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path
            val externalMounts = getSDRootDirOverLollipop(context)
            if (externalMounts != null && externalMounts.size > 0) {
                for (externalMount in externalMounts) {
                    if (innerPath.startsWith(externalMount)) {
                        return SD_WRITE_CHECK.inner_is_sd
                    }
                }
                return SD_WRITE_CHECK.allow_request
            } else {
                return SD_WRITE_CHECK.not_mount
            }
        }
    }

    @TargetApi(19)
    fun getSDPathFromUri(context: Context, uri: Uri): String? {

        val docId = DocumentsContract.getDocumentId(uri)
        // Trailing empty pieces are dropped, so an id such as "1234-ABCD:" yields one element and
        // resolves to the volume root itself.
        val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        if (split[0].equals("primary", true)) {
            return if (split.size > 1)
                Environment.getExternalStorageDirectory().toString() + "/" + split[1]
            else
                Environment.getExternalStorageDirectory().toString() + "/"
        } else {
            val primaryStorageDir = Environment.getExternalStorageDirectory()
            val rootPrimary = primaryStorageDir.absolutePath

            val externalFilesDirs = context.getExternalFilesDirs(null)

            if (externalFilesDirs == null || externalFilesDirs.size < 1) return null
            val len = externalFilesDirs.size
            val path = StringBuilder()
            var i = 0
            while (i < len) {
                Timber.d("getSDPathFromUri $i")
                if (externalFilesDirs[i] != null && externalFilesDirs[i].absolutePath.startsWith(rootPrimary)) {
                    i++
                    continue
                }

                // The leading slash makes parts[0] empty, so parts[1] is the first real segment.
                // For "/storage/1234-ABCD/Android/data/pkg/files" the loop rebuilds
                // "/storage/1234-ABCD" and stops at "Android".
                val parts = externalFilesDirs[i]?.absolutePath?.split("/".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                val size = parts?.size ?: 0

                if (size > 1) {
                    if (parts!![1].equals("storage", true)) {
                        path.setLength(0)
                        path.append("/").append(parts[1])
                        var j = 2
                        while (j < size) {
                            if (parts[j].equals("Android", true))
                                break
                            path.append("/").append(parts[j])
                            ++j
                        }
                        if (j < size) {
                            var relativePath: String? = null
                            if (split.size > 1) {
                                relativePath = split[1]
                            }
                            var sdFilePath: File?
                            sdFilePath = File(path.toString())
                            if (relativePath != null) {
                                sdFilePath = File(sdFilePath, relativePath)
                            }
                            if (sdFilePath!!.exists())
                                return sdFilePath.absolutePath
                        }
                    }
                }

                i++
            }
        }
        return null
    }

    @RequiresApi(19)
    fun getSDRootDirOverLollipop(context: Context): ArrayList<String>? {
        Timber.d("externalMounts")
        val resForSdDirOverLollipop = ArrayList<String>()

        val externalFilesDirs = context.getExternalFilesDirs(null)
        val extSdCardPaths = getExternalMounts()
        for (extSdPath in extSdCardPaths) {
            val pathElements = extSdPath.split("/")
            val removablePath = if (pathElements[pathElements.size - 1].isBlank())
                pathElements[pathElements.size - 2]
            else
                pathElements[pathElements.size - 1]
            for (file in externalFilesDirs) {
                // An unavailable volume gives a null entry.
                val path = file?.path ?: continue
                if (path.contains(removablePath)) {
                    val i = path.indexOf(removablePath) + removablePath.length
                    resForSdDirOverLollipop.add(path.substring(0, i))
                }
            }
        }
        return resForSdDirOverLollipop

    }

    /**
     * Outcomes of checkSDOverLollipop: enable and not_root come from the writable-URI branch, and
     * the other three from the device check.
     */
    enum class SD_WRITE_CHECK {
        enable,
        not_mount,
        allow_request,
        inner_is_sd,
        not_root
    }
}
