/*
 * Static helpers for photos and videos bound for an SMB share: file-type and free-space checks,
 * local folder lookup, date-based file naming from image EXIF or video metadata, SMB timestamp
 * conversion, device identity, permission checks, and NAS login and ownership checks. SMB times
 * travel as two signed 32-bit halves of a 100-nanosecond tick count since createSmbBaseDate.
 * getLowdatetime and getHighdatetime split a Calendar into those halves, getTime and getSortTime
 * join them back, and getOverwriteFileInfo writes them into a FileInfo. getSerial_UUID persists
 * one device id in shared preferences, and both getUUID and isMyBackupFolder build on it.
 * loginCheck and isMyBackupFolder drive a SmbCifs session in the order logon, connectShare, then
 * directory or file calls.
 */
package jp.wellavio.fotoclip.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Base64;

import com.zennolor.samba.FileInfo;
import com.zennolor.samba.ReadWriteFileCallBack;
import com.zennolor.samba.SmbCifs;

import it.sephiroth.android.library.exif2.ExifTag;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;

import jp.wellavio.fotoclip.Logger;
import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.model.Constants;
import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.model.PhotoUploadApplication;
import jp.wellavio.sdcardlib.business.usecase.SDRead;

import timber.log.Timber;

/**
 * Holds no state: the private constructor blocks instantiation, and every member is static.
 */
public class Utils {
    public static final String KEY_UUID = "UUID";
    /**
     * Key under which getSerial_UUID stores the device id inside the preferences file named by
     * PREF_KEY_LICENSE_REGISTER.
     */
    public static final String KEY_UUID_IMEI = "UUID_IMEI";
    public static final String PREF_KEY_LICENSE_REGISTER = "LicenseRegister";

    private Utils() {

    }

    /**
     * @return true if the version is has FROYO
     */
    public static boolean hasFroyo() {
        // Can use static final constants like FROYO, declared in later versions
        // of the OS since they are inlined at compile time. This is guaranteed behavior.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * @return true if the version is has GINGERBREAD
     */
    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * @return true if the version is has HONEYCOMB
     */
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * @return true if the version is has HONEYCOMB_MR1
     */
    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /**
     * @return true if the version is has JELLY_BEAN
     */
    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * @return true if the version is has KITKAT
     */
    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Rejects dot-prefixed hidden names before any extension test, so a hidden JPG is unsupported.
     * The five extensions then match case-insensitively: photo.Jpeg passes and photo.gif fails. A
     * null name throws.
     */
    public static boolean isSupportFile(String fileName) {
        if (fileName.startsWith(".")) {
            return false;
        }
        if (fileName.toUpperCase().endsWith(".JPG")) {
            return true;
        }
        if (fileName.toUpperCase().endsWith(".JPEG")) {
            return true;
        }
        if (fileName.toUpperCase().endsWith(".MP4")) {
            return true;
        }
        if (fileName.toUpperCase().endsWith(".3GP")) {
            return true;
        }
        if (fileName.toUpperCase().endsWith(".PNG")) {
            return true;
        }
        return false;
    }

    /**
     * Check internal Memory.
     */
    @TargetApi(16)
    public static boolean checkMemoryAvaiable(long sizeRequired) {
        long availBlocks = 0;
        long blockSize = 0;

        StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        // API 18 added the long getters and older releases only have the int ones; both results
        // land in long variables, so the product below is computed in long arithmetic.
        if (Build.VERSION.SDK_INT >= 18) {
            availBlocks = statFs.getAvailableBlocksLong();
            blockSize = statFs.getBlockSizeLong();
        } else {
            availBlocks = statFs.getAvailableBlocks();
            blockSize = statFs.getBlockSize();
        }

        // Free bytes are available blocks times block size on the data partition. The comparison
        // is strict, so exactly sizeRequired bytes free returns false.
        long freeSize = availBlocks * blockSize;

        if (freeSize > sizeRequired) {
            return true;
        }
        return false;
    }

    /**
     * Get Auto Upload Folder
     */
    public static File getAutoUploadFolder() {
        // mkdir creates only one level, which is enough because getUploadFolder already returned
        // an existing parent. A failed mkdir or a missing parent yields null.
        File cacheFolder = Utils.getUploadFolder();
        if (cacheFolder != null) {
            File autoUploadFolder = new File(cacheFolder.getAbsolutePath() + File.separator + "AutoUpload");
            if (autoUploadFolder.exists()) {
                return autoUploadFolder;
            } else {
                boolean result = autoUploadFolder.mkdir();
                if (result) {
                    return autoUploadFolder;
                }
            }
        }
        return null;
    }

    /**
     * Check disk cache available.
     */
    @TargetApi(16)
    public static boolean checkCacheMemoryAvaiable(long sizeRequired) {
        long availBlocks = 0;
        long blockSize = 0;

        // Measures the partition holding the auto-upload folder. If getAutoUploadFolder returns
        // null, this line throws a NullPointerException, so callers need that folder to exist or
        // be creatable.
        StatFs statFs = new StatFs(getAutoUploadFolder().getAbsolutePath());
        if (Build.VERSION.SDK_INT >= 18) {
            availBlocks = statFs.getAvailableBlocksLong();
            blockSize = statFs.getBlockSizeLong();
        } else {
            availBlocks = statFs.getAvailableBlocks();
            blockSize = statFs.getBlockSize();
        }

        long freeSize = availBlocks * blockSize;

        if (freeSize > sizeRequired) {
            return true;
        }
        return false;
    }

    /**
     * Converts the Calendar to ticks since createSmbBaseDate (millisecond difference times 10000)
     * and keeps the remainder by 2^32. Example: 500000 ms after the base gives 5000000000 ticks,
     * whose remainder is 705032704. Through longValue and the int cast, remainders of 2^31 and
     * above come out negative with the same bit pattern.
     */
    public static int getLowdatetime(Calendar base) {
        BigInteger lowDateTimeBig = new BigInteger(String.valueOf(base.getTimeInMillis())).subtract(new BigInteger(String.valueOf(createSmbBaseDate().getTimeInMillis()))).multiply(new BigInteger("10000")).remainder(new BigInteger("4294967296"));
        return (int) lowDateTimeBig.longValue();
    }

    /**
     * Uses the same tick count, divided by 2^32; for the 500000 ms example this is 1. The pair
     * rebuilds the count as high * 2^32 + unsigned low.
     */
    public static int getHighdatetime(Calendar base) {
        BigInteger highDateTimeBig = new BigInteger(String.valueOf(base.getTimeInMillis())).subtract(new BigInteger(String.valueOf(createSmbBaseDate().getTimeInMillis()))).multiply(new BigInteger("10000")).divide(new BigInteger("4294967296"));
        return (int) highDateTimeBig.longValue();
    }

    /**
     * Joins the halves into one non-negative BigInteger so timestamps order correctly; each
     * negative int is first lifted by 2^32 to its unsigned value. Example: high 1 and low -1
     * become 4294967296 and 4294967295, giving 8589934591.
     */
    public static BigInteger getSortTime(int low, int high) {
        BigInteger highBig = BigInteger.valueOf(high);
        if (high < 0) {
            highBig = highBig.add(BigInteger.valueOf(0xFFFFFFFFL + 1));
        }
        highBig = highBig.shiftLeft(32);

        BigInteger lowBig = BigInteger.valueOf(low);
        if (low < 0) {
            lowBig = lowBig.add(BigInteger.valueOf(0xFFFFFFFFL + 1));
        }

        highBig = highBig.add(lowBig);
        return highBig;
    }

    /**
     * Inverse of the two getters above. It rebuilds the unsigned tick count as getSortTime does,
     * divides by 10000 to get milliseconds (dropping sub-millisecond ticks), and adds the base's
     * epoch milliseconds, which are negative because the base lies before the Java epoch.
     */
    public static Calendar getTime(int lowDateTime, int highDateTime) {
        BigInteger highBig = BigInteger.valueOf(highDateTime);
        if (highDateTime < 0) {
            highBig = highBig.add(BigInteger.valueOf(0xFFFFFFFFL + 1));
        }
        highBig = highBig.shiftLeft(32);

        BigInteger lowBig = BigInteger.valueOf(lowDateTime);
        if (lowDateTime < 0) {
            lowBig = lowBig.add(BigInteger.valueOf(0xFFFFFFFFL + 1));
        }

        highBig = highBig.add(lowBig);
        highBig = highBig.divide(BigInteger.valueOf(10000)).add(new BigInteger(String.valueOf(createSmbBaseDate().getTimeInMillis())));

        Calendar time = new GregorianCalendar();
        time.setTimeInMillis(highBig.longValue());
        return time;
    }

    /**
     * Built anew on each call. The UTC zone is set before the fields so they are read as UTC.
     * Milliseconds are cleared because set leaves the current-time milliseconds the calendar
     * started with.
     */
    public static Calendar createSmbBaseDate() {
        Calendar smbBaseDate = new GregorianCalendar();
        smbBaseDate.set(Calendar.ERA, GregorianCalendar.AD);
        smbBaseDate.setTimeZone(new SimpleTimeZone(0, "UTC"));
        smbBaseDate.set(1601, GregorianCalendar.JANUARY, 1, 0, 0, 0);
        smbBaseDate.set(Calendar.MILLISECOND, 0);

        return smbBaseDate;
    }

    /**
     * Strip the thumbnail prefixes and the date prefix from a file name.
     *
     * @throws StringIndexOutOfBoundsException
     */
    public static String getOriginalFileName(String fileName) {
        String result = fileName;
        // replace removes every occurrence of the prefix, not only the leading one. Ten further
        // characters are then dropped, so a remainder shorter than ten throws.
        if (result.startsWith("imagethumbnail_")) {
            result = result.replace("imagethumbnail_", "");
            result = result.substring(10, result.length());
        }

        // Like the block above, this strips the prefix and then ten more characters; it runs after
        // that block, so a name can lose both.
        if (result.startsWith("thumbnail_")) {
            result = result.substring("thumbnail_".length(), result.length());
            result = result.substring(10, result.length());
        }

        // Splitting into at most three parts detects a leading year-month prefix: the first part
        // must hold the year marker and the second the month marker. In the layout four-digit
        // year, marker, dash, two-digit month, marker, dash, that prefix is 4+1+1+2+1+1 = 10
        // characters, which is what gets cut.
        String[] checkDate = result.split("-", 3);
        int year = checkDate.length > 0 ? checkDate[0].indexOf("\u5e74") : -1;
        int month = checkDate.length > 1 ? checkDate[1].indexOf("\u6708") : -1;

        if (checkDate != null && checkDate.length > 2 && year != -1 && month != -1) {
            result = result.substring(10, result.length());
        }

        // Keep the inner name when it is a video file name with an extra extension
        String fileNameRemovePoint = result.substring(0, result.lastIndexOf("."));
        int point = fileNameRemovePoint.lastIndexOf(".");
        if (point != -1) {
            if (MediaUtils.isVideo(fileNameRemovePoint)) {
                result = fileNameRemovePoint;
            }
        }
        return result;
    }

    /**
     * Get path of file upload depend on date
     *
     * @param dateString e.g 2012年-01月-IMG_0001.JPG (the first nine characters name the folder)
     * @param root       rootFolder e.g "" or "Photo"
     */
    public static String getPathUnderBase(String dateString, String root) {
        // Takes the first nine characters, turns each dash into a slash, and prefixes root plus a
        // slash, so an empty root gives a path starting with a slash. Names shorter than nine
        // characters throw.
        String newPath = root + "/" + dateString.substring(0, 9).replace("-", "/");
        return newPath;
    }

    /**
     * @return /sharefolder/sub_folder
     */
    public static String getNasPathSettingStr(NasSettings nas) {
        // Inserts a slash only when the sub-path is non-empty and lacks one. Share photos with
        // path sub or /sub both give /photos/sub, and an empty path gives /photos. A null path
        // throws.
        StringBuilder pathStr = new StringBuilder();
        pathStr.append("/").append(nas.getShare());
        String path = nas.getPath();
        if (!path.startsWith("/") && !path.equals("")) {
            pathStr.append("/");
        }
        pathStr.append(path);

        return pathStr.toString();
    }

    public static String encryption(String input) {
        // Base64-encodes the input's bytes in the platform default charset. Base64.DEFAULT wraps
        // lines and ends the output with a newline, which is why callers strip newlines from the
        // result.
        final byte[] bytes = input.getBytes();
        final String b64 = Base64.encodeToString(bytes, Base64.DEFAULT);
        return b64;
    }

    /**
     * Generate UUID From device serial + MacAddress of Wifi
     */
    public static String getUUID(final Context context) {
        // Concatenates the persisted device id with the Wi-Fi MAC address reported by WifiManager,
        // then Base64-encodes it with newlines removed. Unlike getSerial_UUID alone, the result
        // follows whatever MAC the platform reports.
        String deviceImei = Utils.getSerial_UUID(context.getApplicationContext());
        String wifiMac = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        final String code = deviceImei + wifiMac;
        String uuidMd5 = encryption(code).replace("\n", "");

        return uuidMd5;
    }

    /**
     * Outcome of loginCheck. LoginFailed is the starting value and is returned when no logon
     * succeeds. LoginSuccess means logon worked but no share was accepted. ConnectShareSuccess
     * means a share connected and was accepted.
     */
    public enum CheckResult {
        ConnectShareSuccess,
        LoginSuccess,
        LoginFailed
    }

    /**
     * Opens a new SmbCifs session and may rewrite nasSetting: the special-device path can replace
     * the username and password, and forceOverwrite stores the accepted share. Only a logon return
     * of 3 counts as success, and only a connectShare return of 1 counts as connected.
     */
    public static CheckResult loginCheck(NasSettings nasSetting, boolean forceOverwrite) {
        CheckResult result = CheckResult.LoginFailed;
        SmbCifs smb = new SmbCifs();
        boolean logon = false;

        // That device name selects a path that first tries the fixed admin account with an empty
        // password, then the stored credentials if a username is set. Every other device gets one
        // attempt with empty credentials.
        if (nasSetting.getName().equals("WFS-SR03")) {

            // For WFS, the user name must be admin and the password must be empty at first
            if (smb.logon(nasSetting.getIp(), "admin", "") == 3) {
                nasSetting.setUsername("admin");
                nasSetting.setPassword("");
                logon = true;
            }

            // It is OK when other NUSE equipments are composed of ID and PW to perform authentication
            if (!logon && !nasSetting.getUsername().isEmpty()) {
                if (smb.logon(nasSetting.getIp(), nasSetting.getUsername(), nasSetting.getPassword()) == 3) {
                    logon = true;
                }
            }

        } else {
            if (smb.logon(nasSetting.getIp(), "", "") == 3) {
                logon = true;
            }
        }

        if (logon == true) {
            // Array entries are tried in order, but a non-empty stored share replaces the entry on
            // every pass, so then that one share is retried once per array slot until it is
            // accepted.
            String[] shareFolder = Constants.NAS_SHARED_DIRECTORY_ARRAY;
            // Connect folder one by one
            for (String share : shareFolder) {

                // Priority connect the specified folder
                if (nasSetting.getShare() != null && !nasSetting.getShare().contentEquals("")) {
                    share = nasSetting.getShare();
                }

                if (smb.connectShare(share) == 1) {
                    // A connected share is accepted when forceOverwrite is set, which also saves
                    // it into nasSetting, or when it equals the stored share. Acceptance breaks
                    // the loop, so ConnectShareSuccess is never overwritten by a later pass.
                    if (forceOverwrite || (nasSetting != null && nasSetting.getShare() != null && nasSetting.getShare().equals(share))) {
                        if (forceOverwrite) {
                            nasSetting.setShare(share);
                        }
                        result = CheckResult.ConnectShareSuccess;
                        break;
                    } else {
                        result = CheckResult.LoginSuccess;
                    }
                } else {
                    result = CheckResult.LoginSuccess;
                }
            }
            // logoff runs only on the branch where logon succeeded.
            smb.logoff();
        } else {
            result = CheckResult.LoginFailed;
        }

        return result;
    }

    private static boolean chkShare(String share, List<String> shareFolder, boolean forceOverwrite, NasSettings nasSetting) {
        if (!shareFolder.contains(share)) {
            return false;
        } else if (forceOverwrite) {
            return true;
        } else if (nasSetting.getShare() != null && nasSetting.getShare().equals(share)) {
            return true;
        } else if (nasSetting.getShare().contentEquals("")) {
            return true;
        }
        return false;
    }


    /**
     * Keeps directory entries only, dropping the IPC$ share, any dot-prefixed name and the
     * thumbnail folder. Null or empty input gives an empty list, never null.
     */
    public static List<FileInfo> getDirectoryList(List<FileInfo> allList) {
        List<FileInfo> directoryList = new ArrayList<FileInfo>();
        if (allList != null && allList.size() > 0) {
            for (FileInfo fileInfo : allList) {
                if (fileInfo.directory == 1 && !fileInfo.fileName.equals("IPC$")
                        && !fileInfo.fileName.startsWith(".") && !fileInfo.fileName.equals(".Fotoclip_Thumbnail")) {
                    directoryList.add(fileInfo);
                }
            }
        }
        return directoryList;
    }

    /***
     * /data/data/packageName/files
     */
    public static File getUploadFolder() {
        // Uses the app-private files directory. Returns null when it is unavailable or missing,
        // and getAutoUploadFolder passes that null on.
        File uploadFolder = PhotoUploadApplication.getInstance().getApplicationContext().getFilesDir();
        if (uploadFolder != null && uploadFolder.exists()) {
            return uploadFolder;
        }
        return null;
    }

    public static String getDCIMFolder() {
        // Path of the shared external DCIM directory; it is neither checked for existence nor
        // created.
        File sdDCIM = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
        String dcimRoot = sdDCIM.getPath();
        return dcimRoot;
    }

    /**
     * Rename file label by date of EXIF.
     *
     * @param file file need to rename.
     */
    public static String getExifDateString(File file) {
        // Builds a file name from the best available date plus the original extension: the
        // embedded EXIF or video metadata date first, then the file's last-modified time, then the
        // current time. The extension is cut from the last dot and keeps the dot, so a path with
        // no dot throws.
        String filePath = file.getPath();
        int lastDot = filePath.lastIndexOf(".");
        int lastEnd = filePath.length();
        String fileExt = filePath.substring(lastDot, lastEnd);

        // Locale.US keeps the digits in the produced name in ASCII whatever the device locale.
        SimpleDateFormat sdfNasFileName = new SimpleDateFormat(Constants.FORMAT_NAS_FILE_NAME, Locale.US);

        String datetimeString = null;

        // Check date from exif
        datetimeString = getDateFromExif(filePath, fileExt);

        long timeZone = 0;
        Calendar calendar = Calendar.getInstance();
        // ZONE_OFFSET is the raw offset of the default zone in milliseconds, without daylight
        // saving. Only the video metadata branch below uses it.
        timeZone = calendar.get(Calendar.ZONE_OFFSET);

        if (datetimeString == null) {
            // If no exif, check MediaStore
            if (file.lastModified() > 0) {
                datetimeString = sdfNasFileName.format(new Date(file.lastModified()));
                Logger.d("DATE MediaStore: OPTION 2 " + datetimeString);
            } else {
                datetimeString = sdfNasFileName.format(new Date((new Date().getTime())));
                Logger.d("DATE upload date: OPTION 3 " + datetimeString);
            }
        } else {
            // Set date from exif
            Logger.d("DATE upload date: OPTION 1 input " + datetimeString);

            // The raw metadata length is kept because datetimeString is reassigned before the
            // check below. The 19-character limit matches the yyyy:MM:dd HH:mm:ss form that
            // getDateFromExif documents.
            int exifLength = datetimeString.length();
            SimpleDateFormat sdfExif = new SimpleDateFormat(Constants.FORMAT_FROM_EXIF);

            try {
                // The EXIF string carries no zone, so it is read as device-local time.
                sdfExif.setTimeZone(TimeZone.getDefault());
                datetimeString = sdfNasFileName.format(new Date(sdfExif.parse(datetimeString).getTime()));

                //If Datetimestring from media metadata(exif) has no milliseconds value, NasFileName has three more chars from format NasFileName
                if (!datetimeString.isEmpty() && exifLength <= 19 && datetimeString.length() > 15) {
                    if (datetimeString.substring(datetimeString.length() - 3, datetimeString.length()).equals("000")) {
                        datetimeString = datetimeString.substring(0, datetimeString.length() - 3);
                    }
                }

                Logger.d("DATE upload date: OPTION 1a " + datetimeString);
            } catch (ParseException pe) {
                try {
                    SimpleDateFormat sdfVideoMetadata = new SimpleDateFormat(Constants.FORMAT_FROM_VIDEO_METADATA);
                    sdfVideoMetadata.setTimeZone(TimeZone.getDefault());
                    // The parsed video date is shifted by the raw zone offset before formatting;
                    // with an offset of +2 hours, 7200000 ms are added.
                    datetimeString = sdfNasFileName.format(new Date(sdfVideoMetadata.parse(datetimeString).getTime() + timeZone));
                    Logger.d("DATE upload date: OPTION 1b " + datetimeString);
                } catch (ParseException e) {
                    // Camera/Video don't have media attribute datetime. Set date from Media Store
                    Timber.w(e);
                    Logger.d("DATE can not parser exif date string, using option 2 & 3");
                    if (file.lastModified() > 0) {
                        datetimeString = sdfNasFileName.format(new Date(file.lastModified()));
                        Logger.d("DATE MediaStore: OPTION 2 " + datetimeString);
                    } else {
                        datetimeString = sdfNasFileName.format(new Date((new Date().getTime())));
                        Logger.d("DATE upload date: OPTION 3 " + datetimeString);
                    }
                }
            }
        }

        // Applies the trailing 000 trim to every source, including the last-modified and
        // current-time fallbacks, whenever the result is longer than 15 characters.
        if (!datetimeString.isEmpty() && datetimeString.length() > 15) {
            if (datetimeString.substring(datetimeString.length() - 3, datetimeString.length()).equals("000")) {
                datetimeString = datetimeString.substring(0, datetimeString.length() - 3);
            }
        }

        return datetimeString + fileExt;
    }

    /**
     * Get DateTime exif from file.
     *
     * @param filePath
     * @return Format: yyyy:MM:dd HH:mm:ss
     */
    public static String getDateFromExif(String filePath, String mediaExtension) {
        String datetimeString = null;
        // Every dot is removed before matching. Only jpg, jpeg and png in any case go through
        // ExifInterface; every other extension is treated as video.
        String ext = mediaExtension.replace(".", "");

        // Process image
        if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("png")) {
            try {
                ExifInterface imgExif = new ExifInterface(filePath);
                // TAG_DATETIME may be absent, and then null is returned so the caller falls back
                // to file times; an IOException also ends in null.
                datetimeString = imgExif.getAttribute(ExifInterface.TAG_DATETIME);
                return datetimeString;
            } catch (IOException e) {
                Timber.w(e);
            }
        } else { // Process Video
            MediaMetadataRetriever mediaMetadataRetriever = null;
            FileInputStream fis = null;
            try {
                mediaMetadataRetriever = new MediaMetadataRetriever();
                fis = new FileInputStream(filePath);
                mediaMetadataRetriever.setDataSource(fis.getFD());
                datetimeString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                // That exact fixed value is treated as no date, so the caller falls back to file
                // times.
                if ("19040101T000000.000Z".equals(datetimeString)) {
                    return null;
                }
                return validateMediaDate(datetimeString);
            } catch (Exception e) {
                Timber.w(e);
            } finally {
                // The retriever and the stream are released here on every path, including the
                // early returns above.
                if (mediaMetadataRetriever != null) {
                    try {
                        mediaMetadataRetriever.release();
                    } catch (IOException e) {
                        Timber.w(e);
                    }
                }

                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Timber.w(e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Check value date of media from datetime exif.
     *
     * @param dateTimeOfMedia
     * @return date time value when valid, return null when invalid
     */
    public static String validateMediaDate(String dateTimeOfMedia) {
        // No parsing happens here. Null, empty and strings of ten characters or fewer are
        // rejected: a nine-character value returns null, and an eleven-character one passes
        // unchanged.
        if (dateTimeOfMedia == null || dateTimeOfMedia.isEmpty() || dateTimeOfMedia.length() <= 10) {
            Logger.e("Video created datetime invalid: " + dateTimeOfMedia + " (It's not contain time value.)");
            return null;
        }
        return dateTimeOfMedia;
    }

    /**
     * Returns 0 for null, empty, non-numeric or out-of-range input, so a 0 result cannot tell a
     * real zero from a failure.
     */
    public static int getInteger(String value) {
        int result = 0;
        try {
            result = Integer.parseInt(value);
        } catch (Exception e) {
            Timber.w(e);
        }
        return result;
    }

    /**
     * Reads fixed positions of formatter24h: year 0-3, month 4-5 (minus one, as Calendar months
     * start at 0), day 6-7, hour 9-10, minute 11-12 and second 13-14, skipping index 8. A string
     * shorter than 15 characters throws.
     */
    public static FileInfo getOverwriteFileInfo(FileInfo fileInfo, String formatter24h) {
        int zoneOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
        int year = getInteger(formatter24h.substring(0, 4));
        int month = getInteger(formatter24h.substring(4, 6)) - 1;
        int day = getInteger(formatter24h.substring(6, 8));
        int h = getInteger(formatter24h.substring(9, 11));
        int m = getInteger(formatter24h.substring(11, 13));
        int s = getInteger(formatter24h.substring(13, 15));

        Calendar baseDate = Calendar.getInstance();
        baseDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The fields are set in UTC and the raw zone offset is then subtracted, so they are taken
        // as local standard time. With an offset of +9 hours, 12:00:00 becomes 03:00:00 UTC.
        baseDate.set(year, month, day, h, m, s);
        // getInstance starts with the current milliseconds, and set does not clear them, so they
        // are zeroed to make equal inputs give equal tick counts.
        baseDate.set(Calendar.MILLISECOND, 0);
        Date currentDate = baseDate.getTime();
        baseDate.setTimeInMillis(currentDate.getTime() - zoneOffset);
        baseDate.set(Calendar.MILLISECOND, 0);

        // All four SMB timestamps of the passed FileInfo get the same value; the object is changed
        // in place and returned.
        int lowDateTime = Utils.getLowdatetime(baseDate);
        int highDateTime = Utils.getHighdatetime(baseDate);
        fileInfo.highCreationTime = highDateTime;
        fileInfo.lowCreationTime = lowDateTime;
        fileInfo.highLastAccessTime = highDateTime;
        fileInfo.lowLastAccessTime = lowDateTime;
        fileInfo.highLastWriteTime = highDateTime;
        fileInfo.lowLastWriteTime = lowDateTime;
        fileInfo.highLastChangeTime = highDateTime;
        fileInfo.lowLastChangeTime = lowDateTime;
        return fileInfo;
    }

    public static String getSerial_UUID(Context context) {
        // The id is created once and then read back from shared preferences, so it stays fixed
        // even if Build.SERIAL changes later. On the first call, Build.SERIAL is used unless it is
        // null or shorter than two characters, and then a random UUID takes its place. commit
        // writes synchronously before returning.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_KEY_LICENSE_REGISTER, Context.MODE_PRIVATE);
        String serial_uuid = sharedPreferences.getString(KEY_UUID_IMEI, null);

        if (serial_uuid == null) {
            String serialPhoneNumber = Build.SERIAL;

            if (serialPhoneNumber == null || serialPhoneNumber.length() < 2) {
                // Creating UUID if Serial null

                serialPhoneNumber = UUID.randomUUID().toString();
            }

            sharedPreferences.edit().putString(KEY_UUID_IMEI, serialPhoneNumber).commit();
            serial_uuid = serialPhoneNumber;
        }

        return serial_uuid;
    }

    /**
     * Show alert to request user change permission.
     *
     * @param activity is current activity
     */
    public static void showAlertStoragePermission(Activity activity) {
        // Shows the dialog only when read access to external storage is not granted. The OK button
        // has no listener, so it just closes the dialog and no permission request is made.
        if (checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder alertPermission = new AlertDialog.Builder(activity);
            alertPermission.setTitle(R.string.dialog_title_confirm);
            alertPermission.setMessage(R.string.dialog_message_denied_storage_permission);
            alertPermission.setPositiveButton(R.string.ok, null);
            alertPermission.show();
        }
    }

    /**
     * Return status Permission.
     * @param context is current activity.
     * @param permission is Permission need to check.
     */
    public static int checkPermission(Activity context, String permission) {
        int result = PackageManager.PERMISSION_GRANTED;
        // Apps targeting below 22 use PermissionChecker, which can also report a denial through
        // app ops; newer targets use ContextCompat. getTargetSDKVersion returns 0 on failure, so a
        // lookup error takes the first branch.
        if (Utils.getTargetSDKVersion(context.getApplicationContext()) < 22) {
            result = PermissionChecker.checkSelfPermission(context, permission);
        } else {
            result = ContextCompat.checkSelfPermission(context, permission);
        }
        return result;
    }

    /**
     * Chek illigal charactor
     * Half-width space(0x20) ! “ # $ % & ‘ ( ) * + , – . / : ; < = > ? @ [ ¥ ] ^ _ ` {  |  } ~
     */
    public static boolean isPermissionShareFolderName(String input) {
        // The class combines digits, letters and the ranges space to slash, colon to at sign, left
        // bracket to backquote, and left brace to tilde, which together cover every printable
        // ASCII character from 0x20 to 0x7E. A name passes only if it is non-empty and uses those
        // characters alone; a null input throws.
        String allowedCharacters = "^[0-9a-zA-Z -\\/:-@\\[-`\\{-\\~]+$";

        if (!input.matches(allowedCharacters)) {
            return false;
        }
        return true;
    }

    /**
     * @return targetSDKVersion of the application
     */
    public static int getTargetSDKVersion(Context context) {
        // Stays 0 when the package lookup fails or gives no ApplicationInfo.
        int targetSDKVersion = 0;
        final PackageManager pm = context.getPackageManager();
        final String packageName = context.getPackageName();
        try {
            final ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);

            if (applicationInfo != null) {
                targetSDKVersion = applicationInfo.targetSdkVersion;
            }

        } catch (Exception e) {
            Timber.w(e);
        }

        return targetSDKVersion;
    }

    /**
     * Check metadata if the file image is from Fotoclip.
     *
     * @param filePath the path of image.
     * @return True when image was Fotoclip.
     */
    public static boolean isArtistFotoclip(String filePath) {
        // If the support ExifInterface cannot be built, no fallback runs and the method returns
        // false.
        android.support.media.ExifInterface newExifInterface = null;
        try {
            newExifInterface = new android.support.media.ExifInterface(filePath);

        } catch (IOException e) {
            Timber.w(e);

        } catch (Exception e) {
            Timber.w(e);
        }

        if (newExifInterface != null) {
            // Check metadata from newExifInterface.
            String artist = newExifInterface.getAttribute(android.support.media.ExifInterface.TAG_ARTIST);
            if (artist == null) {
                // Check metadata from oldExifInterface when newExifInterface has no information.
                it.sephiroth.android.library.exif2.ExifInterface oldExifInterface = new it.sephiroth.android.library.exif2.ExifInterface();
                try {
                    // The fallback library reads only the artist tag. Its value has every
                    // non-letter removed before the comparison, so spaces and digits vanish, while
                    // the primary reader's value is compared as read.
                    oldExifInterface.readExif(filePath, it.sephiroth.android.library.exif2.ExifInterface.TAG_ARTIST);
                    ExifTag tag = oldExifInterface.getTag(it.sephiroth.android.library.exif2.ExifInterface.TAG_ARTIST);
                    if (tag != null) {
                        artist = tag.getValueAsString(null);
                    }

                    if (artist != null) {
                        artist = artist.replaceAll("[^a-zA-Z]", "");
                    }

                } catch (Exception e) {
                    Timber.w(e);
                }
            }

            // The comparison is exact and case-sensitive against Constants.EXIF_ARTIST_NAME.
            if (artist != null && artist.equals(Constants.EXIF_ARTIST_NAME)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Check that the security file in the backup folder belongs to this device. Calls take turns,
     * as each reads the file through the same temporary Fotoclip_Read.txt.
     *
     * @param context       is current activity.
     * @param nasSetting    is NAS path need to check.
     * @param smbCifsCustom is SmbCifs instance.
     */
    public static synchronized boolean isMyBackupFolder(@NonNull final Context context, @NonNull final NasSettings nasSetting, @NonNull SmbCifs smbCifsCustom) {
        // Create UUID depend on phone id.
        String uuidMd5 = Utils.getSerial_UUID(context);
        // The expected token below is built from the persisted device id alone, not from getUUID's
        // id-plus-MAC value.
        Timber.d("isMyBackupFolder Device Imei loaded");

        //Check NasSetting stored in database.
        if (nasSetting == null || nasSetting.isExist() == false) {
            Timber.d("isMyBackupFolder NASSetting not exists");
            return false;
        }

        // Connect to smb server.
        int returnCode = smbCifsCustom.logon(nasSetting.getIp(), nasSetting.getUsername(), nasSetting.getPassword());

        // Only logon code 3 continues, and the connectShare result is not checked. This method
        // never calls logoff, so the caller owns the session and its teardown.
        if (returnCode == 3) {
            smbCifsCustom.connectShare(nasSetting.getShare());
            FileInfo fileInfo = checkFileExists(smbCifsCustom, nasSetting.getPath());
            if (fileInfo == null) {
                return false;
            } else {
                Timber.i("isMyBackupFolder NASCamera_Security.nsf exists on server.");

                //Read the file attributes
                Timber.d("isMyBackupFolder Read attributes file > fileName: " + fileInfo.fileName);
                Timber.d("isMyBackupFolder Read attributes file > fileSize: " + fileInfo.fileSize);

                if (fileInfo.fileSize > 0) {

                    // readFile delivers the bytes through the callback, which writes the received
                    // buffer to a temporary file in the external storage root; the method then
                    // reads that file back.
                    int readFileResult = smbCifsCustom.readFile(fileInfo.path, fileInfo.fileName,
                            (int) fileInfo.fileSize, new ReadWriteFileCallBack() {

                                @SuppressWarnings("unused")
                                @Override
                                public void callBack(byte[] readbyte, int readSize, int completed, String msg) {
                                    Timber.d("isMyBackupFolder ReadFile > " + msg + "|" + readSize);
                                    File sdcard = Environment.getExternalStorageDirectory();
                                    File file = new File(sdcard + "/Fotoclip_Read.txt");
                                    try {
                                        // Any older temporary file is deleted first, so append
                                        // mode never adds to stale content from an earlier call.
                                        if (file.exists())
                                            file.delete();
                                        FileOutputStream fos = new FileOutputStream(file, true);
                                        fos.write(readbyte);
                                        fos.close();

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @SuppressWarnings("unused")
                                @Override
                                public byte[] callBackUpload(long offset, final int size) {
                                    // Reading uses only callBack; this upload hook returns an
                                    // empty array.
                                    return new byte[0];
                                }
                            });

                    Timber.d("isMyBackupFolder Read file: " + readFileResult);

                    // Any readFile result other than 1 falls through to the final false.
                    if (readFileResult == 1) {
                        File sdcard = Environment.getExternalStorageDirectory();
                        File file = new File(sdcard + "/Fotoclip_Read.txt");
                        // Lines are joined without separators, and the temporary file is deleted
                        // after reading and before the comparison.
                        String readString = readFileInSDCard(file);
                        if (file.exists()) {
                            boolean result = file.delete();
                            Timber.d("isMyBackupFolder Delete file temp successfully: " + result);
                        }

                        Timber.d("isMyBackupFolder Content file read");

                        //Compare content of the security file with the encrypted device UUID
                        String securityDevice = "Fotoclip_Security_" + uuidMd5;
                        Timber.d("isMyBackupFolder Security of device created");
                        // The expected token is the Base64 of a fixed prefix plus the device id,
                        // with newlines removed. The check passes when the file contents contain
                        // it anywhere.
                        String securityMd5 = Utils.encryption(securityDevice).replace("\n", "");
                        Timber.d("isMyBackupFolder Security of device [Encryption] created");

                        if (!readString.contains(securityMd5)) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                } else {
                    return false;
                }
            }
        } else {
            Timber.d("isMyBackupFolder Logon fail");
            return false;
        }
        return false;
    }

    private static String readFileInSDCard(File file) {
        // Line terminators are dropped, so lines ab and cd come back as abcd. A null file gives an
        // empty string, and an IOException gives whatever was read before it.
        StringBuilder fileData = new StringBuilder();
        try {
            if (file != null) {
                BufferedReader brd = new BufferedReader(new FileReader(file));
                String dataRow = "";
                while ((dataRow = brd.readLine()) != null) {
                    fileData.append(dataRow);
                }
                brd.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileData.toString();
    }

    /**
     * Find the security file in the given directory.
     *
     * @param smbCifsCustom is SmbCifs instance.
     * @param path          is the directory to search.
     */
    private static FileInfo checkFileExists(SmbCifs smbCifsCustom, String path) {
        // Lists the directory with obtainItemList and returns the first entry whose name equals
        // the security file name exactly. A null listing or no match returns null.
        ArrayList<FileInfo> listFile = smbCifsCustom.obtainItemList(path);
        if (listFile != null) {
            for (FileInfo fileInfo : listFile) {
                Timber.d("checkFileExists File name: " + fileInfo.fileName);
                if (".Fotoclip.nsf".equals(fileInfo.fileName)) {
                    return fileInfo;
                }
            }
        }
        return null;
    }

    /**
     * Get list path SDCard
     *
     * @return List contains all SDCard, using for import function
     */
    public static List<String> getRemovableStoragePathList(Context context) {
        // Returns null when SDRead finds no mount directory; otherwise returns the DCIM-prefixed
        // entries found there, which may be an empty list.
        SDRead sdRead = new SDRead();
        String sdMountDir = null;
        if ((sdMountDir = sdRead.getSDMountDir(context)) != null) {
            Timber.d(sdMountDir);
            return getDcimPath(new File(sdMountDir));
        }

        return null;
    }

    //Check and add DCIM folder, which exists into to list
    private static List<String> getDcimPath(File parent) {

        // Collects direct children, files or folders, whose name starts with DCIM, so DCIM2 also
        // matches, and appends a trailing slash to each. A missing or unlistable parent gives an
        // empty list.
        List<String> lstFolder = new ArrayList<String>();
        if (parent.exists() && parent.listFiles() != null) {
            for (File file : parent.listFiles()) {
                if (file != null && file.getName().startsWith("DCIM")) {
                    lstFolder.add(file.getPath() + "/");
                }
            }
        }
        return lstFolder;
    }
}
