/*
 * Copies image data from a file descriptor into a named file inside the app's external cache
 * directory. copyImage builds the target path, getCacheDir resolves the directory and creates it
 * if needed, and writeImageFile streams the bytes across.
 */
package jp.wellavio.fotoclip.model.util;

import android.content.Context;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.wellavio.fotoclip.model.PhotoUploadApplication;

public class Storage {

  public static void copyImage(FileDescriptor fileDescriptor, String dest_filename)
      throws IOException {
    // getCacheDir returns null when external storage is unavailable, so this requires mounted
    // shared storage.
    String filename = getCacheDir().getPath() + "/" + dest_filename;
    writeImageFile(fileDescriptor, filename);
  }

  private static File getCacheDir() {
    PhotoUploadApplication app = PhotoUploadApplication.getInstance();
    Context appContext = app.getApplicationContext();
    // getExternalCacheDir returns null when shared storage is unavailable; the directory is
    // created only when a path is returned.
    File dir = appContext.getExternalCacheDir();
    if (dir != null) {
      if (!dir.exists()) {
        dir.mkdirs();
      }
    }
    return dir;
  }

  private static void writeImageFile(FileDescriptor fileDescriptor, String filename)
      throws IOException {
    // An existing file with this name is overwritten, because FileOutputStream truncates it.
    FileOutputStream fileOutputStream = new FileOutputStream(filename);
    FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
    try {
      byte[] buf = new byte[1024];
      int len;
      // Copies in 1024-byte chunks until read returns -1 at end of input.
      while ((len = fileInputStream.read(buf, 0, buf.length)) != -1) {
        fileOutputStream.write(buf, 0, len);
      }
      fileOutputStream.flush();
    } finally {
      // Both streams are closed even when a read or write throws.
      fileInputStream.close();
      fileOutputStream.close();
    }
  }
}
