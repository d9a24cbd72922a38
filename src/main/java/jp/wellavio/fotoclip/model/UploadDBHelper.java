/*
 * Keeps one process-wide store of upload records in a SQLite file named from the device UUID, with
 * a single table, uploadcontent. getInstance builds the helper, and open() must run before save,
 * update or select, which all use the db field it sets. The isUploaded2Device and
 * isCompressedDeleted checks open a readable database on their own and look up rows by content ID.
 * checkDataBase and deleteDataBase work on the file itself through the static deviceDb name, so
 * they do nothing until an instance has set that name.
 */
package jp.wellavio.fotoclip.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import jp.wellavio.fotoclip.utils.Utils;

import timber.log.Timber;

public class UploadDBHelper {

  static final int DATABASE_VERSION = 1;

  static final String DATABASE_NAME = "Auto_Android.db";

  /**
   * Refreshed in onCreate, open, save and update, and used here only for logging.
   */
  public static String dataBasePath = "";

  /**
   * Empty until the first instance is built; checkDataBase and deleteDataBase skip their work
   * while it is empty.
   */
  public static String deviceDb = "";

  protected final Context context;

  protected DatabaseHelper dbHelper;

  protected SQLiteDatabase db;

  private UploadDBHelper(Context context) {
    this.context = context;
    String androidId = Utils.getUUID(context);
    // For example, a UUID of abc gives the file name .abc_Auto_Android.db in the app's database
    // directory.
    deviceDb = String.format(".%s_%s", androidId, DATABASE_NAME);
    // Must come after the name is set, because the DatabaseHelper constructor passes deviceDb to
    // SQLiteOpenHelper.
    this.dbHelper = new DatabaseHelper(this.context);
  }

  private static UploadDBHelper mInstance;

  /**
   * Creates the instance lazily under the class lock and passes it the application context rather
   * than a caller's context.
   */
  public synchronized static UploadDBHelper getInstance() {
    if (mInstance == null) {
      mInstance = new UploadDBHelper(PhotoUploadApplication.getInstance().getApplicationContext());
    }

    return mInstance;
  }

  private static class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper(Context context) {
      super(context, deviceDb, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
      // ID has no key or unique constraint, so saving the same ID twice stores two rows; the
      // lookups below only test whether a row exists or read the first match.
      db.execSQL("CREATE TABLE IF NOT EXISTS uploadcontent("
          + "ID INTEGER," + "mimeType TEXT,"
          + "date_time TEXT,"
          + "path TEXT,"
          + "content_type INTEGER,"
          + "compress_flg INTEGER"
          + " );");
      dataBasePath = db.getPath();
      Timber.d("PRDCV Database path " + db.getPath());
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
        final int newVersion) {
      // Every stored record is dropped before the table is rebuilt.
      db.execSQL("DROP TABLE IF EXISTS uploadcontent");
      onCreate(db);
    }

  }

  /**
   * Returns this so a caller can chain open() with a later call.
   */
  public synchronized UploadDBHelper open() {
    this.db = this.dbHelper.getWritableDatabase();
    dataBasePath = db.getPath();
    Timber.d("PRDCV UploadDBHelper open: " + dataBasePath);
    return this;
  }

  /**
   * After this, db.isOpen() is false, so save and update return without writing until open() runs
   * again.
   */
  public synchronized void close() {
    if (this.db != null) {
      this.db.close();
    }
    this.dbHelper.close();
  }

  public synchronized void save(String tblName, ContentValues data) {
    dataBasePath = db.getPath();
    Timber.d("PRDCV" + dataBasePath);
    if (this.db.isOpen()) {
      this.db.beginTransaction();
      try {
        this.db.insert(tblName, null, data);
      } catch (Exception e) {
        // Recreate the table and retry once
        this.dbHelper.onUpgrade(this.db, 1, 2);
        this.db.insert(tblName, null, data);
      }
      // The insert is committed only when endTransaction runs after it has been marked successful.
      this.db.setTransactionSuccessful();
      this.db.endTransaction();
    }
  }

  public synchronized void update(String tblName, ContentValues data, String stringID) {
    dataBasePath = db.getPath();
    Timber.d("PRDCV" + dataBasePath);
    if (this.db.isOpen()) {
      try {
        this.db.beginTransaction();
        // Matches ID as a bound string argument and updates every row with that ID; a failure is
        // only logged.
        this.db.update(tblName, data, "ID" + " = ?", new String[] {stringID});
      } catch (Exception e) {
        Timber.w(e);
      }
      this.db.setTransactionSuccessful();
      this.db.endTransaction();
    }
  }

  /**
   * Not synchronized, and it relies on open() having set db; the caller owns the returned cursor
   * and must close it.
   */
  public Cursor select(String query) {
    return this.db.rawQuery(query, null);
  }

  /**
   * Returns true for paths that Utils.isArtistFotoclip accepts, without querying; otherwise it
   * returns true when any row has this ID, and false on an exception.
   */
  public synchronized boolean isUploaded2Device(UploadContent content, Context context) {
    boolean result = false;
    if (Utils.isArtistFotoclip(content.getPath())) {
      return true;
    }
    try {
      String query = "SELECT * FROM uploadcontent" + " WHERE " + "ID" + " = '" + content.getId()
          + "'";
      Cursor cursor = this.dbHelper.getReadableDatabase().rawQuery(query, null);
      if (cursor == null) {
        return false;
      }
      if (cursor.getCount() != 0) {
        result = true;
      }
      cursor.close();
      return result;
    } catch (Exception e) {
      Timber.w(e);
    }

    return result;
  }

  /**
   * Returns true for paths accepted by isArtistFotoclip, true when no row has the ID, and true
   * when the first row's compress_flg is 1, 4 or 5. For example, a row whose flag is 2 gives
   * false, and so does an exception.
   */
  public synchronized boolean isCompressedDeleted(UploadContent content, Context context) {
    boolean result = false;
    if (Utils.isArtistFotoclip(content.getPath())) {
      return true;
    }
    Cursor cursor = null;
    try {
      String query = "SELECT * FROM uploadcontent" + " WHERE " + "ID" + " = '" + content.getId()
          + "'";
      cursor = this.dbHelper.getReadableDatabase().rawQuery(query, null);
      if (cursor == null) {
        return false;
      }
      // An empty cursor fails moveToFirst, which sends control to the else branch.
      if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
        int iCompressFlgIndex = cursor.getColumnIndex("compress_flg");
        if (iCompressFlgIndex != -1) {
          int iCompressFlgResult = cursor.getInt(iCompressFlgIndex);
          if ((iCompressFlgResult == 1) || (iCompressFlgResult == 4) || (iCompressFlgResult == 5)) {
            result = true;
          }
        }
      } else {
        result = true;
      }
      if (cursor != null) {
        cursor.close();
      }
    } catch (Exception e) {
      Timber.w(e);
      if (cursor != null) {
        cursor.close();
      }
    } catch (Throwable th) {
      if (cursor != null) {
        cursor.close();
      }
      throw th;
    }

    return result;
  }

  public void createDataBase(Context context) {
  }

  public synchronized boolean checkDataBase() {
    boolean result = false;

    PhotoUploadApplication app = PhotoUploadApplication.getInstance();
    if (app != null) {
      Context appContext = app.getApplicationContext();

      if ((appContext != null)
          && (deviceDb != null) && (deviceDb.length() != 0)) {
        File fileDB = appContext.getDatabasePath(deviceDb);
        if (fileDB.exists()) {
          result = true;
        }
      }
    }

    return result;
  }

  /**
   * Only the file is removed, and the outcome is only logged.
   */
  public synchronized void deleteDataBase() {
    boolean result = false;
    PhotoUploadApplication app = PhotoUploadApplication.getInstance();
    if (app != null) {
      Context appContext = app.getApplicationContext();
      if ((appContext != null)
          && (deviceDb != null) && (deviceDb.length() != 0)) {
        File fileDB = appContext.getDatabasePath(deviceDb);
        if (fileDB.exists()) {
          result = fileDB.delete();
          Timber.d("PRDCV_4513 Delete file database: " + result);
        } else {
          Timber.d("PRDCV_4513 Database file not exists");
        }
      }
    }
  }
}
