/*
 * Wraps the local SQLite file fotoclip.db: open() gets a writable database, save inserts a row,
 * select runs raw SQL and close() closes the helper. save and select need open() first, since db
 * stays null until then; Asset.saveAsset follows open, save, close. The inner helper creates the
 * assets table from Asset's column constants.
 */
package jp.wellavio.fotoclip.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * アセットのトランザクションを保持するクラス
 */
public class DBAdapter {

    /**
     * DB名
     */
    static final String DATABASE_NAME = "fotoclip.db";
    /**
     * DBのバージョン
     */
    static final int DATABASE_VERSION = 1;

    protected final Context context;
    protected DatabaseHelper dbHelper;
    protected SQLiteDatabase db;

    public DBAdapter(Context context)
    {
        this.context = context;
        dbHelper = new DatabaseHelper(this.context);
    }

    /**
     * DBをオープンする
     */
    public DBAdapter open()
    {
        db = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * DBを閉じる
     */
    public void close(){
        // The db field still refers to the closed database afterwards, so call open() again before
        // another save or select.
        dbHelper.close();
    }

    /**
     * DBにデータを保存する
     * @param tableName 保存先テーブル名
     * @param values 保存するデータ
     */
    public void save(String tableName, ContentValues values){
        db.insert(tableName, null, values);
    }

    /**
     * Runs the SQL text as given, with no bound arguments; the caller owns the returned Cursor and
     * should close it.
     */
    public Cursor select(String sql) {
        return db.rawQuery(sql, null);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        public DatabaseHelper(Context context)
        {
            // Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade on an existing
            // database.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * DB作成
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // No primary key is declared, so rows are identified only by SQLite's implicit rowid.
            db.execSQL("CREATE TABLE " + Asset.TABLE_NAME + " (" +
                    Asset.COL_DATE_TIME + " TEXT," +
                    Asset.COL_PATH + " TEXT," +
                    Asset.COL_IS_MOVE + " INTEGER," +
                    Asset.COL_LOCATION + " TEXT," +
                    Asset.COL_IS_DOWNLOAD + " INTEGER," +
                    Asset.COL_DURATION + " INTEGER);"
            );
        }

        /**
         * DBのアップデート
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Upgrading drops every stored asset row and creates the table again.
            db.execSQL("DROP TABLE IF EXISTS " + Asset.TABLE_NAME);
            onCreate(db);
        }
    }
}
