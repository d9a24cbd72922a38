/*
 * Resolves, creates, copies, moves and deletes entries under a DocumentFile tree, addressed by
 * slash-separated relative paths. The path methods split the path into segments, skip empty ones
 * and walk down one level per segment; by default each level is matched case-insensitively by
 * listing the directory's children. createFile builds on getDir and the case-insensitive lookup,
 * and both createFile and deleteFile take MIME types from getMimeType. move chooses between a file
 * rename and copy-then-delete by SDK level, and copy streams bytes through the Context's
 * ContentResolver.
 */
package jp.wellavio.sdcardlib.business.usecase

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.support.v4.provider.DocumentFile
import java.io.File
import java.io.IOException
import timber.log.Timber

/**
 * The context is used for its content resolver when copying and for media scanning after deletes.
 */
class DocumentFileUtils(private val context: Context) {

    fun findFile(dir: DocumentFile, path: String, insensitive: Boolean = true): DocumentFile? {
        Timber.d("findFile :" + path + " dir:" + dir.name)
        // Trailing empty segments are dropped, but a leading slash still yields an empty first
        // segment, which the array overload skips; "/DCIM/Camera/" becomes ["", "DCIM", "Camera"].
        val folderNames = path.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return findFile(dir, folderNames, insensitive)
    }

    /**
     * Returns null as soon as any segment has no match, and returns dir itself when every name is
     * empty.
     */
    fun findFile(dir: DocumentFile, folderNames: Array<String>, insensitive: Boolean = true): DocumentFile? {
        var currentDocument: DocumentFile? = dir

        for (aFileName in folderNames) {

            if (aFileName.isEmpty()) {
                continue
            }
            // The case-sensitive branch relies on DocumentFile.findFile; the default branch lists
            // the children and compares names itself.
            currentDocument = if (!insensitive) {
                currentDocument?.findFile(aFileName) ?: return null
            } else {
                findFileInsensitive(currentDocument ?: return null, aFileName) ?: return null
            }
        }
        return currentDocument
    }

    private fun findFileInsensitive(baseDir: DocumentFile, fileName: String): DocumentFile? {

        // Names are compared upper-cased, so "Photo.jpg" matches "PHOTO.JPG"; the first match in
        // listing order wins and entries with a null name are skipped.
        return baseDir.listFiles().find { it.name != null && it.name!!.toUpperCase() == fileName.toUpperCase() }
    }

    // Builds the path with the names as they are actually cased on the storage
    fun getCorrectPath(dir: DocumentFile, path: String): String {
        // Each segment lists the whole current directory.
        val directories = path.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val builder = StringBuilder()
        var baseDir = dir
        for (folder in directories) {

            if (folder.isEmpty()) {
                continue
            }

            // The slash is appended before the search, so an unmatched segment adds only "/" and
            // leaves baseDir unchanged; with only DCIM present, "/dcim/x" gives "/DCIM/".
            builder.append("/")
            for (file in baseDir.listFiles()) {
                if (file.name != null && file.name!!.toUpperCase() == folder.toUpperCase()) {
                    builder.append(file.name)
                    baseDir = file
                    break
                }
            }
        }
        return builder.toString()
    }

    fun getDir(dir: DocumentFile, path: String?, insensitive: Boolean = true): DocumentFile? {
        // A null path means the base directory itself.
        if (path == null) return dir
        val folders = path.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return getDir(dir, folders, insensitive)
    }

    fun getDir(dir: DocumentFile, dirName: Array<String>?, insensitive: Boolean = true): DocumentFile? {
        if (dirName == null) return dir
        var currentDocument: DocumentFile? = dir
        for (folder in dirName) {

            if (folder.isEmpty()) {
                continue
            }
            // Unlike findFile, a missing segment is created as a directory, so the whole chain is
            // made as needed.
            var newDocument = if (!insensitive) currentDocument?.findFile(folder) else findFileInsensitive(currentDocument!!, folder)
            if (newDocument == null) {
                newDocument = currentDocument?.createDirectory(folder)
            }
            // If creation fails, the walk stops and returns the deepest directory reached rather
            // than null.
            if (newDocument == null) {
                break
            }
            currentDocument = newDocument
        }
        return currentDocument
    }


    /**
     * Both entries must already exist as files, because the target is opened for writing but never
     * created here. The result is true only after all bytes are written and both streams close; IO
     * failures and null streams are logged and give false.
     */
    fun copy(src: DocumentFile, target: DocumentFile): Boolean {

        if (!src.isFile) {
            Timber.w("src is not file")
            return false
        }
        if (!target.isFile) {
            Timber.w("target is not file")
            return false
        }

        try {

            val out = context.contentResolver.openOutputStream(target.uri)
            val inputStream = context.contentResolver.openInputStream(src.uri)

            // buffer for the copy
            val bufferSize = 4 * 1024
            val buf = ByteArray(bufferSize)

            var len: Int
            assert(inputStream != null)
            assert(out != null)

            try {
                // Each pass reads up to 4 KiB and writes only len bytes, since a read may fill
                // part of the buffer; -1 marks end of stream.
                len = inputStream!!.read(buf)
                while (-1 != len) {
                    out?.write(buf, 0, len)
                    len = inputStream.read(buf)
                }
            } finally {
                // Closing the output commits the written data; a failure there is an IOException.
                inputStream?.close()
                out?.close()
            }
            return true
        } catch (io: IOException) {
            Timber.w(io)
        } catch (np: NullPointerException) {
            Timber.w(np)
        }
        return false

    }

    fun move(src: DocumentFile, target: DocumentFile): Boolean {
        // On API 21 and later the move is always a copy followed by a delete.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            moveAfterLollipop(src, target)
        } else {
            moveBeforeLollipop(src, target)
        }
    }

    private fun moveAfterLollipop(src: DocumentFile, target: DocumentFile): Boolean {
        return moveActionCopyAndDel(src, target)
    }

    private fun moveActionCopyAndDel(src: DocumentFile, target: DocumentFile): Boolean {
        // The source is deleted only after a successful copy; if that delete fails the result is
        // false and both files remain.
        return (copy(src, target)
                && src.delete())
    }

    @Suppress("DEPRECATION")
    private fun moveBeforeLollipop(src: DocumentFile, target: DocumentFile): Boolean {
        // The URI's path is treated as a file-system path for a plain rename, and copy-and-delete
        // runs only when rename returns false.
        return (File(src.uri.path!!).renameTo(File(target.uri.path!!))
                || moveActionCopyAndDel(src, target))

    }

    @Suppress("DEPRECATION")
    @JvmOverloads
    fun createFile(baseFolder: DocumentFile, relativePath: String, setMimeType: Boolean = false): DocumentFile? {
        // The last non-empty segment is the file name and everything before it, trailing slash
        // included, is the folder; "a/b/c.txt" gives name "c.txt" and folderPath "a/b/".
        val segments = relativePath.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val name = segments[segments.size - 1]
        val folderPath = relativePath.substring(0, relativePath.length - name.length)
        // getDir creates any missing folders before the file lookup.
        getDir(baseFolder, folderPath)?.let { directory ->
            findFileInsensitive(directory, name)?.let {
                Timber.d("file exist")
                return it
            } ?: run {
                Timber.d("file don't exit")

                // A MIME type from the extension is used only when setMimeType is true.
                val type = if (setMimeType) getMimeType(name) else ""
                return directory.createFile(type, name)
            }
        } ?: run {
            return null
        }
    }

    /**
     * Recursively empties and removes folder; folderPath is joined directly to each child's name,
     * so callers pass it with a trailing separator.
     */
    fun deleteFile(folder: DocumentFile, folderPath: String): Boolean {
        val files = folder.listFiles()
        var isDeleted = false
        for (f in files) {
            if (f.isDirectory) {
                // The subfolder's path is passed without an added separator.
                isDeleted = deleteFile(f, folderPath + f.name)
            } else {
                val scanPaths = arrayOf(folderPath + f.name)
                val mimeTypes = arrayOf(getMimeType(scanPaths[0]))
                isDeleted = f.delete()
                // Each deleted file's path and type go to the media scanner so the media index can
                // drop the entry.
                MediaScannerConnection.scanFile(context, scanPaths, mimeTypes, null)
            }

            // The first failed delete stops the loop, leaving the remaining children in place.
            if (!isDeleted)
                break
        }
        // The folder itself is removed only once its listing is empty, and then that delete
        // decides the result; an empty folder goes straight to this step.
        return if (folder.listFiles().isEmpty()) {
            folder.delete()
        } else isDeleted
    }

    fun getMimeType(path: String): String {

        var ext = ""

        // The extension is the text after the last dot of the whole path, so "Movie.MKV" gives
        // "MKV"; a path without a dot or ending in one falls through to text/plain.
        if (path.contains(".") && !path.endsWith(".")) {
            ext = path.substring(path.lastIndexOf(".") + 1)

        }

        // Every comparison ignores case, and an unknown extension, including one taken from a
        // dotted folder name such as "v1.2/file", yields text/plain.
        return if (ext.equals("xls", ignoreCase = true)) {
            "application/vnd.ms-excel"
        } else if (ext.equals("xlsx", ignoreCase = true)) {
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        } else if (ext.equals("pdf", ignoreCase = true)) {
            "application/pdf"
        } else if (ext.equals("ppt", ignoreCase = true)) {
            "application/vnd.ms-powerpoint"
        } else if (ext.equals("pptx", ignoreCase = true)) {
            "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        } else if (ext.equals("doc", ignoreCase = true)) {
            "application/msword"
        } else if (ext.equals("docx", ignoreCase = true)) {
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        } else if (ext.equals("csv", ignoreCase = true)) {
            "text/csv"
        } else if (ext.equals("rtf", ignoreCase = true)) {
            "text/rtf"
        } else if (ext.equals("html", ignoreCase = true) || ext.equals("htm", ignoreCase = true)) {
            "text/html"
        } else if (ext.equals("jpeg", ignoreCase = true) || ext.equals("jpg", ignoreCase = true)) {
            "image/jpeg"
        } else if (ext.equals("gif", ignoreCase = true)) {
            "image/gif"
        } else if (ext.equals("png", ignoreCase = true)) {
            "image/png"
        } else if (ext.equals("bmp", ignoreCase = true)) {
            "image/bmp"
        } else if (ext.equals("tif", ignoreCase = true) || ext.equals("tiff", ignoreCase = true)) {
            "image/tiff"
        } else if (ext.equals("3gp", ignoreCase = true)) {
            "video/3gpp"
        } else if (ext.equals("3g2", ignoreCase = true)) {
            "video/3gpp2"
        } else if (ext.equals("m4v", ignoreCase = true) || ext.equals("f4v", ignoreCase = true) || ext.equals("flv", ignoreCase = true) || ext.equals("mp4", ignoreCase = true) || ext.equals("vod", ignoreCase = true)) {
            "video/mp4"
        } else if (ext.equals("mov", ignoreCase = true)) {
            "video/quicktime"
        } else if (ext.equals("mkv", ignoreCase = true)) {
            "video/x-matroska"
        } else if (ext.equals("mpeg", ignoreCase = true) || ext.equals("mpg", ignoreCase = true) || ext.equals("ts", ignoreCase = true)) {
            "video/mpeg"
        } else if (ext.equals("webm", ignoreCase = true)) {
            "video/webm"
        } else if (ext.equals("avi", ignoreCase = true)) {
            "video/avi"
        } else if (ext.equals("asf", ignoreCase = true)) {
            "video/x-ms-asf"
        } else if (ext.equals("asx", ignoreCase = true)) {
            "video/x-ms-asx"
        } else if (ext.equals("xvid", ignoreCase = true)) {
            "video/x-xvid"
        } else if (ext.equals("wmv", ignoreCase = true)) {
            "video/x-ms-wmv"
        } else if (ext.equals("mka", ignoreCase = true)) {
            "audio/x-matroska"
        } else if (ext.equals("m4a", ignoreCase = true) || ext.equals("m4b", ignoreCase = true)) {
            "audio/mp4"
        } else if (ext.equals("aac", ignoreCase = true)) {
            "audio/aac"
        } else if (ext.equals("flac", ignoreCase = true)) {
            "audio/x-flac"
        } else if (ext.equals("mp3", ignoreCase = true)) {
            "audio/mp3"
        } else if (ext.equals("wma", ignoreCase = true)) {
            "audio/wma"
        } else if (ext.equals("mid", ignoreCase = true) || ext.equals("xmf", ignoreCase = true) || ext.equals("mxmf", ignoreCase = true) || ext.equals("rtttl", ignoreCase = true) || ext.equals("rtx", ignoreCase = true) || ext.equals("ota", ignoreCase = true)) {
            "audio/midi"
        } else if (ext.equals("imy", ignoreCase = true)) {
            "audio/imelody"
        } else if (ext.equals("wav", ignoreCase = true)) {
            "audio/wav"
        } else if (ext.equals("apk", ignoreCase = true)) {
            "application/vnd.android.package-archive"
        } else {
            "text/plain"
        }
    }

}
