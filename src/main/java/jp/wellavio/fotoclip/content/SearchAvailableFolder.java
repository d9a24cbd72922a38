/*
 * Chooses a Fotoclip_NNN folder name under the saved NAS path on a background thread and hands it
 * to a callback with a success flag. onPreExecute shows the dialog, strips any old save-folder
 * name from the saved path and clears that name. doInBackground then logs on with the caller's
 * SmbCifs and probes candidate names in order, and onPostExecute reports the name, or null on
 * failure. With checkNsf, an existing folder is reused only if its .Fotoclip.nsf XML lists this
 * device's UUID in a string element. The caller's NasSettings is changed along the way: its path,
 * and its save folder name, which isAvailableFolder sets to each candidate it inspects.
 */
package jp.wellavio.fotoclip.content;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.zennolor.samba.FileInfo;
import com.zennolor.samba.ReadWriteFileCallBack;
import com.zennolor.samba.SmbCifs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.utils.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import timber.log.Timber;

public class SearchAvailableFolder extends AsyncTask<String, Void, Boolean> {

    private Context context;
    private SmbCifs smb;
    private NasSettings nasSettings;
    private ProgressDialog mProgressDialog;
    private SearchAvailableFolderCallback mCallback;
    /**
     * Stays "" until doInBackground runs; set to null when logon fails or no candidate qualifies.
     */
    private String resultFolderName = "";
    private boolean isCheckNSF;

    public SearchAvailableFolder(Context context, SearchAvailableFolderCallback callback, SmbCifs smb, NasSettings nasSettings, boolean checkNsf) {
        this.context = context;
        this.mCallback = callback;
        this.smb = smb;
        this.nasSettings = nasSettings;

        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setTitle(context.getString(R.string.dialog_title_search));
        mProgressDialog.setMessage(context.getString(R.string.dialog_search_available_folder));
        mProgressDialog.setCancelable(false);
        this.isCheckNSF = checkNsf;
    }


    @Override
    protected void onPreExecute() {
        mProgressDialog.show();

        // 設定画面のPathに"Fotoclip_000"とか残っているとダメなのでPathからその文字列を削除する
        String path = nasSettings.getPath();
        if (path == null) {
            path = "";
        }
        // With path "/photos/Fotoclip_003" and save folder "Fotoclip_003", the path becomes
        // "/photos". Every occurrence of "/Fotoclip_003" is removed, not only a trailing one.
        if (nasSettings.getSaveFolderName() != null && !nasSettings.getSaveFolderName().isEmpty() &&
                path.indexOf("/" + nasSettings.getSaveFolderName()) != -1) {
            path = path.replace("/" + nasSettings.getSaveFolderName(), "");
            nasSettings.setPath(path);
        }

        // Cleared in every case, so no earlier folder name carries into the search.
        nasSettings.setSaveFolderName("");
    }

    @Override
    protected Boolean doInBackground(String... params) {
        resultFolderName = getSaveFolderName(isCheckNSF);
        // Null means the logon failed or, with checkNsf, all 1000 candidates exist and none is
        // available to this device.
        if (resultFolderName == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onPostExecute(Boolean isSuccess) {
        mProgressDialog.dismiss();
        mCallback.onSearchFinish(isSuccess, resultFolderName);
    }

    /**
     * With checkNsf, Fotoclip_000 to Fotoclip_999 are tried in order. The first name that does
     * not exist, or whose .Fotoclip.nsf lists this device's UUID, is chosen; if none qualifies,
     * the result is null. Otherwise the first unused name is returned with no upper bound, and
     * numbers above 999 are not padded, e.g. "Fotoclip_1000". The session is left logged on.
     */
    private String getSaveFolderName(boolean checkNsf) {

        String folder = "";

        // Any logon code other than 3 fails the search at once.
        if (this.smb.logon(nasSettings.getIp(), nasSettings.getUsername(), nasSettings.getPassword()) != 3) {
            return null;
        }

        // 共有フォルダへ接続
        this.smb.connectShare(nasSettings.getShare());
        String path = nasSettings.getPath();
        if (path == null) {
            path = "";
        }
        String deviceID = Utils.getUUID(context);

        if (checkNsf) {
            for (int i = 0; i <= 999; i++) {
                // %03d pads to three digits, so 7 gives Fotoclip_007.
                String targetFolder = "Fotoclip_" + String.format("%03d", i);
                FileInfo targetInfo = this.smb.readAttributesFile(path, 1, targetFolder);

                // A null attribute lookup is taken to mean no such folder, which is free to use.
                if (targetInfo == null) {
                    folder = targetFolder;
                    break;
                } else if (isAvailableFolder(targetFolder, deviceID)) {
                    folder = targetFolder;
                    break;
                }
            }
        } else {
            for (int i = 0; ; i++) {
                StringBuilder builder = new StringBuilder();
                builder.append("Fotoclip_");
                if (i > 999) {
                    builder.append(String.format("%d", i));
                } else {
                    builder.append(String.format("%03d", i));
                }
                folder = builder.toString();

                FileInfo fi = this.smb.readAttributesFile(path, 1, folder);

                if (fi == null) {
                    break;
                }
            }
        }

        // Only the checkNsf loop can leave folder empty, when none of the 1000 names qualified.
        if (folder.isEmpty()) {
            return null;
        }

        return folder;
    }

    /**
     * Writes folderName into nasSettings before listing, because checkFileExists takes the folder
     * path from the settings. The one-element array lets the anonymous callback set the answer.
     */
    public boolean isAvailableFolder(String folderName, final String prmUUID) {
        final boolean[] isAvailable = {false};
        nasSettings.setSaveFolderName(folderName);
        FileInfo fi = checkFileExists(smb);
        if (fi != null) {
            // .Fotoclip.nsfファイル読み込み
            int result = smb.readFile(fi.path, fi.fileName, (int) fi.fileSize, new ReadWriteFileCallBack() {
                @Override
                public void callBack(byte[] writes, int fileSize, int nextFp, String fileName) {

                    File savedir = context.getFilesDir();

                    // The file is recreated on the first chunk and each later chunk is appended, so
                    // the parse after the last chunk reads the whole file and decides isAvailable.
                    File file = new File(savedir + "/Fotoclip_Read.txt");
                    if (file.exists() && nextFp == writes.length) {
                        file.delete();
                    }

                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(file, true);
                        out.write(writes);
                        out.close();
                        // Parsed after every chunk. Earlier partial files may fail to parse, which
                        // is logged and gives false, and only the parse after the last chunk
                        // decides.
                        isAvailable[0] = getDeviceInfoString(file, prmUUID);
                    } catch (IOException e) {
                        Timber.w(e);
                    }
                }

                @Override
                public byte[] callBackUpload(long offset, int length) {
                    return new byte[0];
                }
            });
            // Any readFile result other than 1 overrides whatever the chunk callback found.
            if (result != 1) {
                isAvailable[0] = false;
            }
        } else {
            // 読み込みファイルが存在しない
            isAvailable[0] = false;
        }
        return isAvailable[0];
    }

    /**
     * デバイス情報文字列を取得する。
     *
     * @param tempFile 読み込み先ファイル
     * @return bool(有効/無効)
     */
    private boolean getDeviceInfoString(File tempFile, String prmUUID) {
        boolean isRegistered = false;
        // Only the text of "string" elements is compared, exactly and case-sensitively, so a UUID
        // appearing elsewhere does not count.
        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();

        // 外部エンティティを読み込まない(未対応のパーサーでは無視する)
        try {
            dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
        }

        String tagName = "string";

        try {
            DocumentBuilder docbuilder = dbfactory.newDocumentBuilder();
            Document document = docbuilder.parse(tempFile);
            document.getDocumentElement().normalize();

            // string要素を全て取得する
            NodeList nodeList = document.getElementsByTagName(tagName);


            String stringValue = null;

            for (int i = 0; i < nodeList.getLength(); i++) {
                Node stringNode = nodeList.item(i);
                stringValue = stringNode.getTextContent();

                if (stringValue != null && !stringValue.isEmpty() && stringValue.equals(prmUUID)) {
                    isRegistered = true;
                    break;

                }
            }
        } catch (ParserConfigurationException pce) {
            Timber.w(pce);
        } catch (SAXException se) {
            Timber.w(se);
        } catch (IOException ioe) {
            Timber.w(ioe);
        }
        return isRegistered;
    }

    /**
     * Looks up ".Fotoclip.nsf" by exact, case-sensitive name in the listing of
     * nasSettings.getSaveFolderPath(); a null listing or no match gives null.
     */
    private FileInfo checkFileExists(SmbCifs smb) {
        ArrayList<FileInfo> fileInfoList = smb.obtainItemList(nasSettings.getSaveFolderPath());

        if (fileInfoList != null) {
            for (FileInfo fi : fileInfoList) {
                if (".Fotoclip.nsf".equals(fi.fileName)) {
                    return fi;
                }
            }
        }

        return null;
    }

    //コールバック
    public interface SearchAvailableFolderCallback {
        /**
         * folderPath receives the chosen folder name alone, or null on failure.
         */
        void onSearchFinish(boolean isSuccess, String folderPath);
    }
}
