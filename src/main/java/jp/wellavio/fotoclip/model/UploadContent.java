/*
 * Describes one photo or movie queued for upload. It is filled column by column from a media
 * cursor, keyed by an id prefixed with this device's UUID, and written to the uploadcontent table
 * through UploadDBHelper. setContentType must run before setDatetime, setID, setMimeType and
 * setPath, because each switches on contentType, though both branches read the same column.
 * Content and compress types are stored by enum ordinal, so reordering either enum changes what
 * existing rows mean.
 */
package jp.wellavio.fotoclip.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Locale;

import jp.wellavio.fotoclip.utils.Utils;

import timber.log.Timber;

public class UploadContent {
    public static final String TABLE_NAME = "uploadcontent";

    /**
     * date_time カラム名
     */
    public static final String COL_DATE_TIME = "date_time";

    /**
     * path カラム名
     */
    public static final String COL_PATH = "path";

    /**
     * content_type カラム名
     */
    public static final String COL_CONTENT_TYPE = "content_type";

    /**
     * ID カラム名
     */
    public static final String COL_ID = "ID";

    /**
     * mimeType カラム名
     */
    public static final String COL_MIME_TYPE = "mimeType";

    /**
     * compress_flg カラム名
     */
    public static final String COL_COMPRESS_FLG = "compress_flg";

    /**
     * Stored by ordinal in content_type: PHOTO is 0, MOVIE is 1.
     */
    public enum ContentType{
        PHOTO,
        MOVIE
    }

    public UploadContent(){

    }

    /**
     * The ordinal is stored in compress_flg (NONE=0 through SKIP=5). setCompressType(Cursor) maps
     * each of these values back.
     */
    public enum CompressType {
        NONE,
        COMPRESSED,
        COMPRESS_TARGET,
        DELETE_TARGET,
        DELETED,
        SKIP,
    }

    private String dateTime;
    private long takenDatetime;
    private String path;
    private String localUploadPath;
    private UploadContent.ContentType contentType;
    private String id;
    private String mimeType;
    private UploadContent.CompressType compressType;

    /**
     * Computed once when the class loads, which needs PhotoUploadApplication.getInstance() to be
     * non-null. The Application must therefore have been created before this class is first used.
     */
    private static final String uuid = Utils.getUUID(PhotoUploadApplication.getInstance().getApplicationContext());

    public String getLocalUploadPath() {
        return localUploadPath;
    }

    public UploadContent.CompressType getCompressType() {
        return compressType;
    }

    public void setCompressType(UploadContent.CompressType compressType) {
        this.compressType = compressType;
    }

    public String getDateTime(){
        return this.dateTime;
    }

    /**
     * Sets only the raw value; the formatted dateTime is left unchanged, unlike setTime, which
     * updates both.
     */
    public void setTakenDatetime(long datetime){
        takenDatetime = datetime;
    }

    /**
     * Reads "datetaken" as milliseconds, so the cursor must include that column; the value goes
     * through setTime.
     */
    public void setDatetime(Cursor cursor){
        switch(this.contentType){
            case MOVIE:
                int index = cursor.getColumnIndex("datetaken");
                long takenDatetime = cursor.getLong(index);
                setTime(takenDatetime);
                break;
            case PHOTO:
            default:
                index = cursor.getColumnIndex("datetaken");
                takenDatetime = cursor.getLong(index);
                setTime(takenDatetime);
                break;
        }
    }

    public String getPath(){
        return this.path;
    }

    public void setPath(String path){
        this.path = path;
    }

    public UploadContent.ContentType getContentType(){
        return this.contentType;
    }

    public void setContentType(UploadContent.ContentType type){
        this.contentType = type;
    }

    /**
     * Needs an id set first through setId or setID, since startsWith is called on it.
     */
    public String getId(){
        // 違う端末のデータだったら、IDを変更
        if(!id.startsWith(uuid)) {
            id = uuid + "-" + id;
        }
        return this.id;
    }

    public void setId(String newId){
        // Example with uuid "abc": "42" becomes "abc-42", while "abc-42" is kept as is, so a value
        // is never prefixed twice. Any id whose text begins with the uuid is treated as this
        // device's own.
        if(newId.startsWith(uuid)) {
            //自分のデータはそのまま
            id = newId;
        }else {
            //違う端末のデータは、IDはuuidを付け、区別する
            id = uuid + "-" + newId;
        }
    }

    /**
     * Reads "_id" as a string and passes it through setId, so the stored id carries the device
     * prefix.
     */
    public void setID(Cursor cursor){
        int index;
        switch(this.contentType){
            case MOVIE:
                index = cursor.getColumnIndex("_id");
                setId(cursor.getString(index));
                break;
            case PHOTO:
            default:
                index = cursor.getColumnIndex("_id");
                setId(cursor.getString(index));
                break;
        }
    }

    /**
     * Falls back to NONE both when the cursor has no compress_flg column and for any value outside
     * 0 to 5; for example 3 gives DELETE_TARGET.
     */
    public void setCompressType(Cursor cursor){

        int index;
        index = cursor.getColumnIndex("compress_flg");
        if(index == -1){
            // 圧縮しない
            this.compressType = CompressType.NONE;
            return;
        }
        int compressFlg = cursor.getInt(index);
        switch (compressFlg){

            case 0:
                this.compressType = CompressType.NONE;
                break;
            case 1:
                this.compressType = CompressType.COMPRESSED;
                break;
            case 2:
                this.compressType = CompressType.COMPRESS_TARGET;
                break;
            case 3:
                this.compressType = CompressType.DELETE_TARGET;
                break;
            case 4:
                this.compressType = CompressType.DELETED;
                break;
            case 5:
                this.compressType = CompressType.SKIP;
                break;
            default:
                this.compressType = CompressType.NONE;
                break;
        }
    }

    public void setMimeType(Cursor cursor){

        int index;
        switch(this.contentType){
            case MOVIE:
                index = cursor.getColumnIndex("mime_type");
                mimeType = cursor.getString(index);
                break;
            case PHOTO:
            default:
                index = cursor.getColumnIndex("mime_type");
                mimeType = cursor.getString(index);
                break;
        }
    }

    /**
     * Takes the file path from the "_data" column.
     */
    public void setPath(Cursor cursor){
        int index;
        switch(this.contentType){
            case MOVIE:
                index = cursor.getColumnIndex("_data");
                path = cursor.getString(index);
                break;
            case PHOTO:
            default:
                index = cursor.getColumnIndex("_data");
                path = cursor.getString(index);
                break;
        }
    }

    /**
     * Keeps the raw milliseconds and a copy formatted with the default locale and time zone; only
     * the formatted text is saved to the table.
     */
    private void setTime(long takenDatetime){
        this.takenDatetime = takenDatetime;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH時mm分ss秒", Locale.getDefault());
        this.dateTime = sdf.format(takenDatetime);
    }

    public String getMimeType()
    {
        return this.mimeType;
    }

    /**
     * Inserts a new row; contentType and compressType must be set, since ordinal() is read from
     * both, and the id is written through getId. The shared UploadDBHelper is opened and closed
     * around the insert.
     */
    public void saveUploadContent(Context context){
        Timber.d("UploadContent save upload content to database " + path);

        ContentValues values = new ContentValues();
        values.put(UploadContent.COL_DATE_TIME, this.dateTime);
        values.put(UploadContent.COL_PATH, this.path);
        values.put(UploadContent.COL_CONTENT_TYPE, this.contentType.ordinal());
        values.put(UploadContent.COL_ID, this.getId());
        values.put(UploadContent.COL_MIME_TYPE, this.mimeType);
        values.put(UploadContent.COL_COMPRESS_FLG, this.compressType.ordinal());

        UploadDBHelper dbHelper = UploadDBHelper.getInstance();
        dbHelper.open();
        dbHelper.save(UploadContent.TABLE_NAME, values);
        dbHelper.close();

    }

    /**
     * Writes the same columns as saveUploadContent, but passes getId() to UploadDBHelper.update as
     * the key of the row to change.
     */
    public void updateUploadContent(Context context){
        Timber.d("UploadContent save upload content to database " + path);

        ContentValues values = new ContentValues();
        values.put(UploadContent.COL_DATE_TIME, this.dateTime);
        values.put(UploadContent.COL_PATH, this.path);
        values.put(UploadContent.COL_CONTENT_TYPE, this.contentType.ordinal());
        values.put(UploadContent.COL_ID, this.getId());
        values.put(UploadContent.COL_MIME_TYPE, this.mimeType);
        values.put(UploadContent.COL_COMPRESS_FLG, this.compressType.ordinal());

        UploadDBHelper dbHelper = UploadDBHelper.getInstance();
        dbHelper.open();
        dbHelper.update(UploadContent.TABLE_NAME,values,this.getId());
        dbHelper.close();
    }

    /**
     * localUploadPath is kept only in memory; neither save nor update writes it.
     */
    public void setLocalUploadPath(String localUploadPath) {
        this.localUploadPath = localUploadPath;
    }

    /**
     * The raw milliseconds are not written by save or update either.
     */
    public long getTakenDatetime(){return takenDatetime;}
}
