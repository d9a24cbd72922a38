package jp.wellavio.fotoclip.model.util;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.utils.Utils;

import org.apache.commons.io.FileUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Test side: the backup folder Fotoclip_backuptest on the stand-in NAS and the camera roll. */
class BackupNas {
    static final String FOLDER = "Fotoclip_backuptest";
    static final File NAS = new File("/srv/fotoclip-nas/photo/" + FOLDER);

    final Application app = RuntimeEnvironment.getApplication();
    final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

    /** A registered NAS folder holding this device's .Fotoclip.nsf, auto-upload on. */
    BackupNas() throws Exception {
        clean();
        NasSettings nas = new NasSettings();
        nas.setIp("127.0.0.1");
        nas.setUsername("fotoclip");
        nas.setPassword("fotoclip");
        nas.setShare("photo");
        nas.setSaveFolderName(FOLDER);
        nas.setPath("/" + FOLDER);
        nas.save(app);
        NAS.mkdirs();
        String security = Utils.encryption("Fotoclip_Security_" + Utils.getSerial_UUID(app)).replace("\n", "");
        FileUtils.writeStringToFile(new File(NAS, ".Fotoclip.nsf"), security, "UTF-8");
        chown(NAS);
        chown(new File(NAS, ".Fotoclip.nsf"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SETTING_AUTO_UPLOAD_MODE", true).apply();
        // free space: 4 GB on /data and in the app's files
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        ShadowStatFs.registerStats(Utils.getAutoUploadFolder(), 1 << 20, 1 << 20, 1 << 20);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void clean() throws IOException {
        FileUtils.deleteDirectory(NAS);
    }

    static void chown(File f) throws Exception {
        new ProcessBuilder("chown", "fotoclip:fotoclip", f.getPath()).start().waitFor();
    }

    /** A 640x480 noisy JPEG in DCIM/<dir> with EXIF DateTime (yyyy:MM:dd HH:mm:ss). */
    File photo(String dir, String name, String exifDate) throws Exception {
        File f = new File(dcim, dir + "/" + name);
        f.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(name.hashCode());
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 640; x++)
                img.setRGB(x, y, r.nextInt());
        ImageIO.write(img, "jpg", f);
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, exifDate);
        exif.saveAttributes();
        return f;
    }

    /** A short file standing in for a video, dated by its modification time. */
    File video(String dir, String name, long lastModified) throws Exception {
        File f = new File(dcim, dir + "/" + name);
        f.getParentFile().mkdirs();
        byte[] bytes = new byte[3000];
        new Random(1).nextBytes(bytes);
        Files.write(f.toPath(), bytes);
        f.setLastModified(lastModified);
        return f;
    }

    /** Runs the main looper until the condition holds (background SMB work runs on real threads). */
    static boolean waitFor(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return true;
            Thread.sleep(100);
        }
        return false;
    }
}
