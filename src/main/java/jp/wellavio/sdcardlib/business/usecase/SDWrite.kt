/*
 * Performs file operations on paths that may sit either on primary storage or on a removable SD
 * card: existence checks, copy, move, rename, delete, folder and file creation, and content URI
 * lookup. Each operation first classifies its path with isPrimaryStorage. Primary paths go through
 * java.io.File. Other paths become DocumentFile objects under the constructor's tree uri, found
 * through getDocumentFile and DocumentFileUtils on the path left after getSdRootPath strips the SD
 * root. Names bound for the SD card are rewritten by transferSDString and transferSDPath, and a
 * successful copy, move or rename ends with a media scan of the resulting path.
 */
package jp.wellavio.sdcardlib.business.usecase

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.support.annotation.RequiresApi
import android.support.v4.content.FileProvider
import android.support.v4.provider.DocumentFile

import java.io.File
import java.io.IOException
import java.util.regex.Pattern

import jp.wellavio.sdcardlib.data.storage.SDPreference

import kotlin.io.FileAlreadyExistsException

import timber.log.Timber

/***
 * uri:SDCardに書き込みでるuriのパス
 */
class SDWrite(private val context: Context, private val uri: Uri?
              = null) {
    /**
     * CAN_NOT_USE_STRING_IN_SD holds one regex fragment per forbidden character; transferSDString
     * joins the fragments into one character class and also applies each one with replaceAll. The
     * pattern enum is the four source/target storage combinations that move switches on.
     */
    private companion object {
        /***SDカードに使えない記号の置き換え*/
        val CAN_NOT_USE_STRING_IN_SD = arrayOf("\\?", "\\\"", ":", "<", ">", "\\|", "\\\\", "\\*")

        /***sd path の決定**/
        enum class pattern {srcInner_tgrInner, srcSD_tgrSD, srcInner_tgrSD, srcSD_tgrInner, }
    }
    /**
     * Index just past "/storage/" (9), where the search for the end of the volume directory name
     * starts on devices below N.
     */
    private val idStart = "/storage/".length
    /**
     * Shared helper for every DocumentFile lookup, creation, copy and move in this class.
     */
    private val documentUtil = DocumentFileUtils(context)

    /**
     * Collects the uuid of every storage volume that reports one; storageVolumes exists only from
     * API N, hence the annotation.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    //formatted strings look like "12CE-3801" or "FA0A-E72A".
    private fun getSDuuid(): ArrayList<String> {
        val listUuid: ArrayList<String> = ArrayList()
        val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val volumes = storageManager.storageVolumes
        for (volume in volumes) {
            // A volume without a uuid is skipped, so it never produces an SD root.
            if (volume.uuid == null)continue    //isPrimaryStorage(path)で判定する
            listUuid.add(volume.uuid!!)
        }
        return listUuid}

    /***
     * get Root path of the SD card containing path (without "/" at end)
     * N version storages/uuid = /storage/FA0A-E72A (null if no uuid matches)
     */
    fun getSdRootPath(path: String): String? {
        var rootPath: String? = null
        // From N on, the root is the path prefix ending at the first known uuid it contains, e.g.
        // "/storage/12CE-3801/DCIM/a.jpg" gives "/storage/12CE-3801"; rootPath stays null when no
        // uuid occurs in the path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//uuidでのパス切り分け
            for (uuid: String in getSDuuid()) {
                if (!path.contains(uuid)) continue
                rootPath = path.substring(0, path.indexOf(uuid) + uuid.length)
                break
            }
        } else {//uuidが取れないので"/storage/"前提で・・・
            var id = idStart
            // Below N the root ends at the first "/" after index 9, e.g. "/storage/12CE-3801/DCIM"
            // cuts at 18; with no further "/" the whole path is the root.
            if (path.indexOf("/", id).also { id = it } == -1)
                id = path.length
            rootPath = path.substring(0, id)
        }
        return rootPath
    }

    /***Get SD card root Path **/
    fun getSdRootPath(): String? {
        // Above KitKat the root is derived from the constructor uri (null without one); on KitKat
        // and below it is the first mount dir reported by SDRead.
        return if (Build.VERSION_CODES.KITKAT < Build.VERSION.SDK_INT) {
            if (uri != null) SDCardUtils().getSDPathFromUri(context, uri)
            else null
        } else SDRead().getSDMountDirs(context)?.get(0)
    }

    private fun getRemoveSdRootPath(path: String): String {
        // Returns the path relative to its SD root without the leading "/", e.g.
        // "/storage/12CE-3801/DCIM/a.jpg" gives "DCIM/a.jpg"; a null root or a path equal to its
        // root gives "".
        return if (path.length > getSdRootPath(path)?.length ?: path.length) {
            path.substring(getSdRootPath(path)!!.length + 1)
        } else ""
    }

    /** get path change Inner -> SD or SD -> SD */
    private fun getCorrectPath(path: String): String {
        val result: String
        // With a tree uri, the relative part is passed through documentUtil.getCorrectPath against
        // the tree root and appended to the SD root, so callers get the path as stored on the
        // card; without a uri the path is returned unchanged.
        if (uri != null) {
            val document = DocumentFile.fromTreeUri(context, uri!!)
            val removeSdRootPath  = getRemoveSdRootPath(path)
            result = "${getSdRootPath(path)}${documentUtil.getCorrectPath(document!!, removeSdRootPath)}"
        } else result = path
        return result
    }

    private fun isOverLollipop(): Boolean = Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT


    @Throws(IllegalStateException::class, IllegalAccessException::class)
    fun getDocumentFile(path: String): DocumentFile? {
        Timber.d("path:$path uri:$uri")
        // On Lollipop and later, when the writable check reports inner_is_sd, SD paths are also
        // handled as plain files.
        val isUseInnerSd = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                SDWritableCheck(context).checkWritableSD(null) == SDCardUtils.SD_WRITE_CHECK.inner_is_sd)
        // A plain File-backed document is used below Lollipop, for primary storage, or when
        // inner_is_sd applies; otherwise the path is resolved inside the tree uri, which throws
        // IllegalAccessException if there is no uri or the file does not exist on disk.
        return if (!isOverLollipop() || isPrimaryStorage(path) || isUseInnerSd) DocumentFile.fromFile(File(path))
                else {
            if (uri == null) throw IllegalAccessException("uri is null")
            val document = DocumentFile.fromTreeUri(context, uri)
            val removeSdRootPath = getRemoveSdRootPath(path)
            if (!File(path).exists()) {
               Timber.w("file is not exist :$path")
                throw IllegalAccessException("file is not exist :$path")
            }
            // Directories are resolved with getDir and files with findFile, both given the
            // root-relative path; an IllegalStateException from findFile is logged and rethrown to
            // the caller.
            if (File(path).isDirectory) documentUtil.getDir(document!!, removeSdRootPath, true)
            else try {
                documentUtil.findFile(document!!, removeSdRootPath, true)
            } catch (e: IllegalStateException) {
                Timber.w(e)
                throw e
            }
        }
    }

    /**
     * Path が Primary storage か
     **/
    private fun isPrimaryStorage(path: String): Boolean {
        // A path counts as primary when it lies under no SD mount dir and starts with the external
        // storage, cache or files directory; any path counts as primary whenever checkInnerIsSD
        // returns true.
        val mountPaths = SDRead().getSDMountDirs(context)
        val root = mountPaths?.firstOrNull { path.startsWith(it) }
        val isPrimary = (root == null) &&
                (path.startsWith(Environment.getExternalStorageDirectory().path) ||
                        path.startsWith(context.cacheDir.path) ||
                        path.startsWith(context.filesDir.path))
        return isPrimary || SDWritableCheck(context).checkInnerIsSD()
    }

    /**
     * SD卡 of cache storage
     **/
    private fun getRootPath(path: String): String? {
        // Checks roots in order (SD root, external storage, cache dir, files dir) and returns the
        // first that prefixes the path, or null; createFile uses it to split a full path.
        return if (getSdRootPath(path)?.let { path.startsWith(it) } == true) getSdRootPath(path)
        else
        if (path.startsWith(Environment.getExternalStorageDirectory().path)) Environment.getExternalStorageDirectory().path
        else
        if (path.startsWith(context.cacheDir.path)) context.cacheDir.path
        else
        if (path.startsWith(context.filesDir.path)) context.filesDir.path
        else // no root path
            null
    }



    /**
     * 存在の確認
     **/
    fun exists(path: String): Boolean {
        return try {
            // Both a null document and either exception from getDocumentFile are reported as not
            // existing.
            getDocumentFile(path)?.exists() ?: false
        } catch (e: IllegalAccessException) {
            Timber.w(e)
            false
        } catch (e: IllegalStateException) {
            Timber.w(e)
            false
        }
    }

    /**
     * ファイルコピー（フォルダは作れない）
     **/
    fun copy(srcPath: String, tgrPath: String, isOverWrite: Boolean): Boolean {
        var result: Boolean
        var destinationPath = tgrPath
        try {
            // A primary target is written with File.copyTo; an existing target without isOverWrite
            // raises FileAlreadyExistsException, and the result is whether the target exists
            // afterwards.
            if (isPrimaryStorage(tgrPath)) {
                try {//src name change to tgrPath
                    result = File(srcPath).copyTo(File(tgrPath), isOverWrite).exists()
                } catch (e: FileAlreadyExistsException) {
                    Timber.w(e)
                    return false
                } catch (e: IOException) {
                    // A missing source or a failed write also yields false.
                    Timber.w(e)
                    return false
                }
            } else {
                // An SD target gets a sanitised name, and an empty target document is created
                // first (an existing one is replaced only with isOverWrite) before
                // documentUtil.copy fills it; a failed copy deletes the created document.
                val mTgrPath = transferSDPath(tgrPath)
                val srcDocument = getDocumentFile(srcPath) ?: run {
                    Timber.w("srcPath getDocumentFile fail")
                    return false
                }
                result = createFile(mTgrPath, isOverWrite)?.let {
                    // Re-resolves the just-created target by path; any exception this raises is
                    // caught by the outer handlers and returns false.
                    val tgrDocument = getDocumentFile(mTgrPath)!!
                    val mResult = documentUtil.copy(srcDocument, tgrDocument)
                    if (!mResult) it.delete()
                    //refresh with SDcard（just in case)
                    destinationPath = getCorrectPath(mTgrPath)
                    mResult
                } ?: run {
                    Timber.w("tgrDocument create fail")
                    false
                }
            }
            // The media scan runs only after a successful copy.
            if (result) {
                mediaScan(destinationPath)
            }
            return result
        } catch (e: IllegalStateException) {
            Timber.w(e)
            return false
        } catch (e: IllegalAccessException) {
            Timber.w(e)
            return false
        }
    }

    fun rename(path: String, name: String): Boolean {
        var result = false
        try {
            // Only names bound for the SD card are sanitised; newPath is the parent directory plus
            // the new name, and the rename is refused when newPath already exists.
            val destinationName = if (isPrimaryStorage(path)) name else transferSDString(name)
            val lastPathIndex = path.lastIndexOf("/")
            val newPath = path.substring(0, lastPathIndex + 1) + destinationName
            result = if (!exists(newPath)) {
                // The assignment inside let sets result, which the following if reads; the
                // if-expression's value then becomes the outer result.
                getDocumentFile(path)?.let { result = it.renameTo(destinationName) }
                if (result) {
                    val oldFile = File(path)
                    val parentFile: File = oldFile.parentFile
                    mediaScan(parentFile.path + "/" + destinationName)
                }
                result
            } else {
                Timber.w("file already exist")
                false
            }
        } catch (e: IllegalAccessException) {
            Timber.w(e)
        } catch (e: IllegalStateException) {
            Timber.w(e)
        }
        return result
    }

    fun delete(path: String): Boolean {
        var result = false
        try {
            // Returns false when the document cannot be resolved or either exception is thrown.
            getDocumentFile(path)?.let { result = documentUtil.deleteFile(it, "") }
        } catch (e: IllegalAccessException) {
            Timber.w(e)
        } catch (e: IllegalStateException) {
            Timber.w(e)
        }
        return result
    }

    /***
     * ファイル移動
     * Inner -> Inner は File.renameTo を先に試す
     * それ以外はdocumentFileに任せる
     * 1)copy to target
     * 2)delete source
     */
    fun move(srcPath: String, tgrPath: String, isOverWrite: Boolean): Boolean {
        var result: Boolean
        var destinationPath = tgrPath
        // Inner to Inner: an existing target is refused unless isOverWrite, in which case it must
        // delete first; File.renameTo is tried, and copyAndDelete is the fallback when it returns
        // false.
        when (patternSrcTgrStorage(srcPath, tgrPath)) {
            pattern.srcInner_tgrInner -> {
                val tgtFile = File(tgrPath)
                if (tgtFile.exists())
                    if (!isOverWrite)
                    //target file already exists(overwrite not true)
                        return false
                    else if (!tgtFile.delete())
                    //try to remove but it was not succeed
                
                 return false
                result = File(srcPath).renameTo(tgtFile)
                if (!result) {
                    result = copyAndDelete(srcPath, tgrPath, isOverWrite)
                    destinationPath = getCorrectPath(tgrPath) // taking into account the conversion of SD file path(Ex:exFAT)
                }
            }
            // Any pattern involving the SD card goes through copyAndDelete, and a failure returns
            // false before any media scan.
            pattern.srcSD_tgrInner,
            pattern.srcSD_tgrSD,
            pattern.srcInner_tgrSD -> {
                result = copyAndDelete(srcPath, tgrPath, isOverWrite)

                if (result)
                    destinationPath = getCorrectPath(tgrPath) // taking into account the conversion of SD file path(Ex:exFAT)

                else return false
            }
        }
        if (result) {
            mediaScan(destinationPath)
        }
        return result
    }

    /**
     * Sanitises the target name, resolves the source (null on either exception, giving false),
     * creates the target document and hands both to documentUtil.move; the created target is
     * deleted when the move fails.
     */
    private fun copyAndDelete(srcPath: String, tgrPath: String, isOverWrite: Boolean): Boolean {
        val mTgrPath = transferSDPath(tgrPath)
        val srcDocument = try {
            getDocumentFile(srcPath)
        } catch (e: IllegalAccessException) {
            Timber.w(e)
            null
        } catch (e: IllegalStateException) {
            Timber.w(e)
            null
        }
        return if (srcDocument != null) {
            try {
                createFile(mTgrPath, isOverWrite)?.let {
                    val mResult = documentUtil.move(srcDocument, it)
                    if (!mResult) it.delete()
                    mResult
                } ?: run {
                    false
                }
            } catch (e: IllegalAccessException) {
                Timber.w(e)
                false
            } catch (e: IllegalStateException) {
                Timber.w(e)
                false
            }
        } else false
    }

    /**
     * Create new folder
     *
     * @param path creates folders (path is folder only) Note: set last "/" (under Lollipop)
     */
    fun mkdirs(path: String): Boolean {
        // Primary paths use File.mkdirs. SD paths resolve the SD root directory and return false
        // when something already exists at the relative path, otherwise true when getDir returns a
        // folder; a null root document also yields false through the trailing elvis.
        return if (isPrimaryStorage(path)) File(path).mkdirs()
        else {
            val rootPath = "${getSdRootPath(path)}/"

            try {
                getDocumentFile(rootPath)
                        ?.let { foldersPath ->
                            val newFolderPath = getRemoveSdRootPath(path)
                            documentUtil.findFile(foldersPath,newFolderPath , true)
                                    ?.let { false }
                                    ?: run {//file convert( folder=true) ->if file exist call error
                                        documentUtil.getDir(foldersPath, newFolderPath, true) != null
                                    }
                        }
            } catch (e: IllegalStateException) {
                Timber.w(e)
                false
            } catch (e: IllegalAccessException) {
                Timber.w(e)
                false
            }            ?: false
        }
    }

    /**
     * Create file or exception (create fail)(file(not folder), not dir)
     *
     * @param path full path(include file path)
     *
     * @param isOverWrite file over write(remove ignore)
     *
     * @return DocumentFile create file(file, create failed=null)
     */
    private fun createFile(path: String, isOverWrite: Boolean): DocumentFile? {
         // Splits the path at its root, e.g. "/storage/12CE-3801/DCIM/a.jpg" becomes
         // "/storage/12CE-3801/" and "/DCIM/a.jpg"; a path under no known root yields null.
         getRootPath(path)?.let {rootPath ->
           val mRootPath = "$rootPath/"
           val mFilePath = path.substring(rootPath.length)
           return createFile(mRootPath, mFilePath, isOverWrite)
         }
        return null
    }

    /**
     * Create file or exception (create fail)(file(not folder), not dir)
     *
     * @param rootPath root path
     *
     * @param filePath file path from src path
     *
     * @return DocumentFile create file(file, create fail=null)
     */

    private fun createFile(
            rootPath: String, filePath: String, isOverWrite: Boolean): DocumentFile? {
        Timber.d("root:${rootPath} file path:${filePath}")
        val result = try {
            getDocumentFile(rootPath)
                    ?.let {
                        // An existing target makes the whole function return null unless
                        // isOverWrite, in which case the target is deleted before a new one is
                        // created.
                        val targetFile = documentUtil.findFile(it, filePath, true)
                        targetFile?.run {
                            if (!isOverWrite) return null
                            this.delete()
                        }
                        documentUtil.createFile(it, filePath)
                    }
        } catch (e: IllegalStateException) {
            Timber.w(e)
            null
        } catch (e: IllegalAccessException) {
            Timber.w(e)
            null
        }
        return result
    }

    /**
     * MediaScan　the target file
     *
     * @param path target file path
     * @return none
     */
    private fun mediaScan(path: String) {
        // Scans one path with the MIME type from documentUtil and no completion callback, so the
        // call returns before the scan finishes.
        MediaScannerConnection.scanFile(context,
                // MediaScanerConnectionのコンテキスト
                arrayOf(path),
                arrayOf(documentUtil.getMimeType(path)),
                // ファイルへのパスを指定location[] 取得するメタデータの MIME タイプの配列
                null)
    }

    /**
     * patternSrcTgrStorage storage
     *
     *@param srcPath source file path
     *
     *@param tgrPath target file path
     *
     *@return storage pattern(source/target )
     */
    private fun patternSrcTgrStorage(srcPath: String, tgrPath: String): pattern {
        // Maps the two isPrimaryStorage results to a pattern; a primary path is "Inner" and any
        // other path is "SD".
        return when {
            isPrimaryStorage(tgrPath) && isPrimaryStorage(srcPath) -> pattern.srcInner_tgrInner
            isPrimaryStorage(tgrPath) && !isPrimaryStorage(srcPath) -> pattern.srcSD_tgrInner
            !isPrimaryStorage(tgrPath) && isPrimaryStorage(srcPath) -> pattern.srcInner_tgrSD
            !isPrimaryStorage(tgrPath) && !isPrimaryStorage(srcPath) -> pattern.srcSD_tgrSD
            else -> pattern.srcSD_tgrSD        // not use this
        }
    }

    /**
     * 使用不可文字 transfer
     *
     * @param strSrc string of file name(not file path)
     * @return
     */
    fun transferSDString(strSrc: String): String {
        // The fragments join into one character class; if any forbidden character occurs, each is
        // replaced with "_". Then one trailing dot is dropped, e.g. "a:b?." becomes "a_b_", while
        // "a.." becomes only "a.".
        var reString = strSrc
        var changeTgtString = ""
        for (i in CAN_NOT_USE_STRING_IN_SD.indices) {
            changeTgtString += CAN_NOT_USE_STRING_IN_SD[i]
        }

        if (Pattern.compile(".*[$changeTgtString].*").matcher(strSrc).matches()) {
            for (i in CAN_NOT_USE_STRING_IN_SD.indices) {
                val m = Pattern.compile(CAN_NOT_USE_STRING_IN_SD[i]).matcher(reString)
                reString = m.replaceAll("_")
            }
        }
//ex) aaaa. -> remove end of dot
        if (reString.endsWith("."))
            reString = reString.substring(0, reString.length - 1)
        return reString
    }

    /**
     *
     * 使用不可文字 transfer
     *
     * @param inPath file path
     *
     * @return file path（changed)
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    fun transferSDPath(inPath: String): String {
        // For non-primary paths only the last name component is sanitised and the parent is kept,
        // e.g. "/storage/12CE-3801/dir/a:b" becomes "/storage/12CE-3801/dir/a_b"; any "./" is then
        // replaced by "/".
        var mInPath = inPath
        if (!isPrimaryStorage(mInPath))
            File(mInPath)
                    .run {
                        val sdName = transferSDString(name)
                        "${parentFile.path}/$sdName"
                    }.apply {
                mInPath = replace("./", "/")
            }

        return mInPath
    }

    /***
     * get SD card Uri
     *
     * @param path file path
     * @return URI
     */
    fun getUri(path: String): Uri? {
        // Primary paths, and every path below Lollipop, get a FileProvider URI using the authority
        // packageName plus ".fileprovider".
        val uriAuthority = context.packageName + ".fileprovider"
        return if (isPrimaryStorage(path) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val targetPath = File(path)
            FileProvider.getUriForFile(context, uriAuthority, targetPath)
        } else {
            val sdPreference = SDPreference(context)
            // Holds the matching mount dir; the child path keeps its leading "/". The
            // tree comes from SDPreference, not the constructor uri. The result is null when no
            // mount dir matches or no tree is stored.
            val mountDir = SDRead().getSDMountDirs(context)?.firstOrNull {
                path.startsWith(it)
            }

            mountDir?.let {
                val childPath = path.substring(mountDir.length)
                val root = DocumentFile.fromTreeUri(context, sdPreference.loadUri() ?: return null)
                val documentFileUtils = DocumentFileUtils(context)
                // The URI comes from the document found at childPath under the stored tree; when
                // no document is found the result is null.
                val documentFile = documentFileUtils.findFile(root!!, childPath)
                if (documentFile != null) documentFile.uri
                else null
            }
        }
    }
}
