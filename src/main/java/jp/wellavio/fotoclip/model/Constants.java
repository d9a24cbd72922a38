/*
 * Collects app-wide string and numeric constants: intent and preference keys, file and folder
 * names on the NAS and the device, and candidate shared folder names. It also holds thumbnail
 * sizes, file extensions, size limits, request codes, date patterns and XML fragments for a plist
 * file.
 */
package jp.wellavio.fotoclip.model;

public class Constants {

    // 写真/動画 コピー処理中にSambaのエラーが起きたときのダイアログに表示するメッセージを保存するハッシュマップのキー
    public static final String INTENT_LOADING_FAILED = "LOADING_FAILED";
    /**
     * Pairs with INTENT_LOADING_FAILED as the key under which the error message text is kept.
     */
    public static final String MESSAGE_LOADING_FAILED = "LOADING_FAILED_MESSAGE";

    // ファイル名
    public static final String FILE_SECURITY_NAME_NSF =".Fotoclip.nsf";
    public static final String FILE_SECURITY_NAME_TXT ="Fotoclip.txt";
    public static final String FILE_DOWNLOAD_FROM_SERVER = "Fotoclip_Read.txt";

    // NASカメブのフォルダ関連
    public static final String NASCAMERA_SECURITY                 = "Fotoclip_Security_";
    public static final String NASCAMEBU_DOWNLOAD_FOLDER          = "Fotoclip_DL";
    public static final String NASCAMEBU_TEMP_DOWNLOAD_FOLDER     = "tmpDownload";
    public static final String NASCAMEBU_TEMP_SHARE_FOLDER        = "Fotoclip_Share";

    // NASカメブ設定画面フォントアイコン表示
    public static final String NAS_REGIST_SETTING_PASSWORD = "パスワード";
    public static final String NAS_REGIST_SETTING_ACCOUNT = "アカウント";
    public static final String NAS_REGIST_ACCOUNT_GUEST = "guest";

    // NASカメブ設定画面設定保存のkey
    public static final String SETTING_AUTO_UPLOAD_MODE = "SETTING_AUTO_UPLOAD_MODE";
    /**
     * Each preference key string equals its constant name. Changing a string value means values
     * already saved under the old string are no longer found under the new key.
     */
    public static final String SETTING_AUTO_DELETE_MODE = "SETTING_AUTO_DELETE_MODE";
    public static final String SETTING_AUTO_COMPRESS_MODE = "SETTING_AUTO_COMPRESS_MODE";

    //debug setting flg preference key
    public static final String KEY_HIDE_DELETE_BUTTON = "KEY_HIDE_DELETE_BUTTON";
    public static final String KEY_HIDE_REGIST_SETTING= "KEY_HIDE_REGIST_SETTING";
    public static final  String KEY_DEBUG_COMPRESS_QUALITY = "KEY_DEBUG_COMPRESS_QUALITY";
    //default compress quality
    public static final int DEFAULT_COMPRESS_QUALITY = 80;

    // NAS 共有フォルダ配列
    public static final String[] NAS_SHARED_DIRECTORY_ARRAY = {"photo","contents","disk","disk1","card1","usb1"};

    // NASタイムアウト時間
    public static final long NAS_SEARCH_TIMEOUT = 25000;

    /**
     * EXIF_ARTIST_NAME below is defined as this value, so changing it also changes the artist name
     * constant.
     */
    public static final String PATH_NAME = "Fotoclip";
    // 保存フォルダ名の後ろに追加する文字列
    public static final String NAS_SAVE_FOLDER_BASE_NAME = "Fotoclip_";

    // 一時ファイルの拡張子
    public static final String TEMP_EXTENSION = ".tmp";

    // ローカルのダウンロードフォルダ名
    public static final String DOWNLOAD_FOLDER = "Download";

    // ローカルのダウンロードファイル名
    public static final String DOWNLOADFILE_PREFIX = "IMG_";

    // 画像の幅
    public static final int THUMBNAIL_SIZE = 200;

    // ビデオサムネイルサイズ
    public static final int THUMBNAIL_VIDEO_SIZE = 512;

    // サムネイルのフォルダ名
    public static final String THUMBNAIL_FOLDER_NAME = ".Fotoclip_Thumbnail";

    public static final String IMAGE_PREFIX = "image";
    /**
     * Distinct from THUMB_PREFIX ("thumb", no underscore); the two strings are not
     * interchangeable.
     */
    public static final String THUMBNAIL_PREFIX = "thumbnail_";

    // Exif情報のアーティスト名
    public static final String EXIF_ARTIST_NAME = PATH_NAME;

    public static final String THUMB_PREFIX = "thumb";

    // 動画ファイルの拡張子
    public static final String EXTENSION_MP4 = "mp4";
    /**
     * Extensions are lower-case and have no leading dot, unlike TEMP_EXTENSION, which includes the
     * dot.
     */
    public static final String EXTENSION_3GP = "3gp";

    // 画像ファイルの拡張子
    public static final String EXTENSION_JPG = "jpg";
    public static final String EXTENSION_JPEG = "jpeg";
    public static final String EXTENSION_PNG = "png";

    // ローカルのフリー容量500MB
    public static final long freeStorage = 500 * 1024 * 1024;

    // nasのフリー容量4GB
    public static final long MAX_UPLOAD_SIZE = 4294967295L;

    // インテント
    public static final int REQUEST_CODE_LICENSE = 1001;
    /**
     * Request codes differ so that results from the license and share screens can be told apart.
     */
    public static final int REQUEST_CODE_SHARE = 1002;

    // fotoclipのユーザー規約を読み込んだかの状態として保持するためのプリファレンスのキー
    public static final String PREF_WIZARD_IS_SHOW = "PREF_WIZARD_IS_SHOW";
    // WizartActivityからViewerActivityへ遷移遷移させるための定数
    public final static String PREF_WIZARD_TO_VIEWER = "PREF_WIZARD_TO_VIEWER";

    // debug info show flg
    public final static String PREF_DEBUG_INFO = "PREF_DEBUG_INFO";

    // 動画の時刻文字列
    public static String FORMAT_FROM_VIDEO_METADATA = "yyyyMMdd'T'HHmmss.SSS'Z'";
    /**
     * These three patterns are static but not final, so any code can reassign them at run time.
     */
    public static String FORMAT_FROM_EXIF = "yyyy:MM:dd HH:mm:ss";
    /**
     * Produces 18 characters: eight date digits, an underscore, then six time digits and three
     * millisecond digits.
     */
    public static String FORMAT_NAS_FILE_NAME = "yyyyMMdd_HHmmssSSS";

    // XML形式で保存するときのフォーマット文字列
    public static final String XML_VERSION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    /**
     * Well-formed output needs these nested with plist outside array and array outside each string
     * element, closed in reverse order.
     */
    public static final String XML_NODE_START = "<plist>";
    public static final String XML_NODE_END = "</plist>";
    public static final String XML_ARRAY_START = "<array>";
    public static final String XML_ARRAY_END = "</array>";
    public static final String XML_STRING_START = "<string>";
    public static final String XML_STRING_END = "</string>";

    /**
     * License state as an int: 1 for agreed, 0 for not agreed.
     */
    public static final int licenseAgreement = 1;
    public static final int licenseDisagreement = 0;
}
