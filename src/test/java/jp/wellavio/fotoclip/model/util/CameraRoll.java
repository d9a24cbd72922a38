package jp.wellavio.fotoclip.model.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

/** Test side: MediaStore ("media") over the files listed with add(). */
public class CameraRoll extends ContentProvider {
    private final List<File> files = new ArrayList<>();

    static CameraRoll install() {
        return Robolectric.setupContentProvider(CameraRoll.class, MediaStore.AUTHORITY);
    }

    void add(File f) {
        files.add(f);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean video = uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString());
        MatrixCursor c = new MatrixCursor(projection);
        for (int i = 0; i < files.size(); i++) {
            File f = files.get(i);
            String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase();
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mime == null || mime.startsWith("video") != video || !Arrays.asList(selectionArgs).contains(mime))
                continue;
            Object[] row = new Object[projection.length];
            for (int p = 0; p < projection.length; p++) {
                switch (projection[p]) {
                    case MediaStore.MediaColumns._ID: row[p] = i + 1; break;
                    case MediaStore.MediaColumns.TITLE: row[p] = f.getName(); break;
                    case MediaStore.MediaColumns.DATA: row[p] = f.getPath(); break;
                    case MediaStore.MediaColumns.MIME_TYPE: row[p] = mime; break;
                    case MediaStore.MediaColumns.DATE_TAKEN: row[p] = f.lastModified(); break;
                }
            }
            c.addRow(row);
        }
        return c;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
