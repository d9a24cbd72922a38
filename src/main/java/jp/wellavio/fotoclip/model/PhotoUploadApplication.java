/*
 * Keeps process-wide state shared between screens: the photo FileInfo list, the selected grid
 * index, the viewed image index, cache-clear and license-showing flags, and device resolution and
 * texture size. onCreate stores the instance for getInstance, so getInstance returns null until
 * the Application has been created. Startup also hands two strings to SmbCifs and installs
 * MultiDex.
 */
package jp.wellavio.fotoclip.model;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.support.multidex.MultiDex;

import com.zennolor.samba.FileInfo;
import com.zennolor.samba.SmbCifs;

import java.util.ArrayList;

public class PhotoUploadApplication extends Application {
    private static PhotoUploadApplication singleton;
    private ArrayList<FileInfo> photoPaths = new ArrayList<>();
    private int selectedGridIdx = 0;
    /**
     * -1 means no image is being viewed.
     */
    private int viewingImgIdx = -1;
    private boolean isClearCache = false;
    public Point deviceResolution;
    /**
     * -1 until some code sets the texture size.
     */
    public int deviceTextureSize = -1;

    public ArrayList<FileInfo> getPhotoPaths() {
        return photoPaths;
    }

    public void setPhotoPaths(ArrayList<FileInfo> photoPaths) {
        // Stores the given list itself, so later changes the caller makes to it are seen here.
        this.photoPaths = photoPaths;
    }

    public int getViewingImgIdx() {
        return viewingImgIdx;
    }

    public void setViewingImgIdx(int viewingImgIdx) {
        this.viewingImgIdx = viewingImgIdx;
    }

    public int getSelectedGridIdx() {
        return selectedGridIdx;
    }

    public void setSelectedGridIdx(int selectedGridIdx){this.selectedGridIdx = selectedGridIdx;}

    public static PhotoUploadApplication getInstance() {
        return singleton;
    }

    public boolean isClearCache() {
        return isClearCache;
    }

    public void setClearCache(boolean clearCache) {
        isClearCache = clearCache;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 自身を保持します。
        singleton = this;

        // SambaAPIにアプリ情報をセット
        SmbCifs smbCifs = new SmbCifs();
        smbCifs.settext(getPackageName());
        smbCifs.settext("jp.wellavio.nascamebu");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can load
        // during startup.
        MultiDex.install(this);
    }

    // ライセンスを表示しているときはTrue
    boolean isLicenseShowing = false;
    public void setLicenseShowing(boolean showing){
        isLicenseShowing = showing;
    }
    public boolean isLicenseShowing(){ return isLicenseShowing;}

}
