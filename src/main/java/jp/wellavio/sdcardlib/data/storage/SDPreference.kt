/*
 * Keeps document-tree URIs in a private shared-preferences file and returns the first saved one
 * that can still be written to. Saving adds each new URI under a key made from KEY_URI and the
 * current entry count, and clear empties the file.
 */
package jp.wellavio.sdcardlib.data.storage

import android.content.Context
import android.net.Uri
import android.support.v4.provider.DocumentFile

class SDPreference(private val context: Context) {

  fun loadUri(): Uri?{
    val pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    val uriList = ArrayList<Uri>()
    // Every stored value must be a String, or the cast throws.
    pref.all.values
    .map{ it -> it as String }
    .forEach { uriString ->
      val documentFile = DocumentFile.fromTreeUri(context, Uri.parse(uriString))
      // A null DocumentFile counts as not writable, so that URI is skipped.
      if (documentFile?.canWrite() ?: false) {
        uriList.add(Uri.parse(uriString))
      }
    }
    return uriList.firstOrNull()
  }

  // Stores the URI under the next free key unless it is already saved.
  fun saveUri(uri: Uri) {
    val pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    pref.edit()?.apply {
      if(pref.all.isEmpty() || pref.all.values.firstOrNull { uri.toString().contentEquals(it as String) } == null) {
        // With two entries already saved, the key becomes "URI_2".
        putString(KEY_URI+"_"+pref.all.size, uri.toString())
        apply()
      }
    }
  }

  fun clear(){
    context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()?.apply {
      clear()
      apply()
    }
  }

  companion object {
    private const val PREF_NAME = "SD_CARD"
    internal const val KEY_URI = "URI"
  }
}
