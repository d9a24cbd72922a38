/*
 * Holds one media record as display-ready values and appends it as a new row of the assets table.
 * Time and location are kept as formatted text, the movie and download flags as plain ints, and
 * the duration as a long. DBAdapter creates the table from the column-name constants here. A
 * column added here must therefore be added both to that schema and to saveAsset.
 */
package jp.wellavio.fotoclip.model;

import android.content.ContentValues;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * アセットを保持するクラス。
 * SQLiteに直接保存する
 */
public class Asset {
     // date_time
    protected String dateTime;

    // path
    protected String path;

    // is_move
    protected int isMovie;

    // location
    protected String location;

    // isDownload
    protected int isDownload;

    // 動画の長さ
    protected long duration;

    public Asset(){
    }

    /**
     * テーブル名
     */
    public static final String TABLE_NAME = "assets";

    /**
     * date_time カラム名
     */
    public static final String COL_DATE_TIME = "date_time";

    /**
     * path カラム名
     */
    public static final String COL_PATH = "path";

    /**
     * is_move カラム名
     */
    public static final String COL_IS_MOVE = "is_move";

    /**
     * locaiton カラム名
     */
    public static final String COL_LOCATION = "location";

    /**
     * is_download カラム名
     */
    public static final String COL_IS_DOWNLOAD = "isDownload";

    /**
     * 動画の長さ
     */
    public static final String COL_DURATION = "duration";

    public String getDateTime(){
        return this.dateTime;
    }

    /**
     * The double is boxed and formatted as milliseconds since the epoch, with any fraction
     * dropped, using the device's default locale and time zone.
     */
    public void setDateTime(double date){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH時mm分ss秒", Locale.getDefault());
        this.dateTime = sdf.format(date);
    }

    public void setDateTime(String date){
        this.dateTime = date;
    }

    public String getPath(){
        return this.path;
    }

    public void setPath(String path){
        this.path = path;
    }

    public int getIsMovie(){
        return this.isMovie;
    }

    public void setIsMovie(int isMovie){
        this.isMovie = isMovie;
    }

    public String getLocation()
    {
        return this.location;
    }

    public void setLocation(double latitude, double longitude)
    {
        // Joins the two numbers with a comma and a space; for example 35.5 and 139.7 become "35.5,
        // 139.7".
        this.location = String.valueOf(latitude) + ", " + String.valueOf(longitude);
    }

    public void setLocation(String location){
        this.location = location;
    }

    public int getIsDownload()
    {
        return this.isDownload;
    }
    public void setIsDownload(int isDownload)
    {
        this.isDownload = isDownload;
    }

    public long getDuration(){
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Each call inserts a new row and nothing is updated or deduplicated, so saving the same asset
     * twice gives two rows. A fresh DBAdapter is opened and closed around the single insert.
     */
    public void saveAsset(Context context){
        // データベースへの保存
        ContentValues values = new ContentValues();
        values.put(COL_DATE_TIME, this.getDateTime());
        values.put(COL_PATH, this.getPath());
        // The isMovie value is written under the is_move column name.
        values.put(COL_IS_MOVE, this.getIsMovie());
        values.put(COL_LOCATION, this.getLocation());
        values.put(COL_IS_DOWNLOAD, this.getIsDownload());
        values.put(COL_DURATION, this.getDuration());
        DBAdapter dbAdapter = new DBAdapter(context);
        dbAdapter.open();
        dbAdapter.save(Asset.TABLE_NAME, values);
        dbAdapter.close();
    }
}
