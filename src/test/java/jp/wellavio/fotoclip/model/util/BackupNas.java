package jp.wellavio.fotoclip.model.util;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.media.ExifInterface;
import android.support.v4.app.Fragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import jp.wellavio.fotoclip.MainActivity;
import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.WizardActivity;
import jp.wellavio.fotoclip.host.Phone;
import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.model.UploadDBHelper;
import jp.wellavio.fotoclip.utils.Utils;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test side: the backup folder Fotoclip_backuptest on the stand-in NAS, and the phone (host.Phone) around the app. */
class BackupNas {
    static final String FOLDER = "Fotoclip_backuptest";
    static final File NAS = new File("/srv/fotoclip-nas/photo/" + FOLDER);

    final Application app = RuntimeEnvironment.getApplication();
    final File dcim;
    Phone phone;

    /** A registered NAS folder holding this device's .Fotoclip.nsf, auto-upload on. */
    BackupNas() throws Exception {
        clean();
        // as on a phone, DCIM lies in the primary external storage
        File external = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        dcim = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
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
        phone = new Phone(); // with free storage
    }

    /** Agrees to the licence as the Agree button does and launches the app (licence, wizard, gallery). */
    MainActivity startGallery() throws Exception {
        Licenses lic = Licenses.load(app);
        lic.setLicenseAgreement(true);
        lic.setLicenseVersionName(lic.getVersionName(app));
        lic.setLicenseDocumentVersion(app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("documentVersion"));
        lic.save(app);
        phone.launch();
        // the first start's terms and notice pages: the user follows their exit link
        for (int i = 0; i < 5 && !(phone.top() instanceof MainActivity); i++) {
            WebView page = phone.top().findViewById(R.id.webView);
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "exit://");
            phone.settle();
        }
        return (MainActivity) phone.top();
    }

    /** The phone reports Wi-Fi connected: the gallery starts the backup and shows its progress. */
    void wifiConnected() {
        phone.wifi(true);
    }

    /** A wizard setting step hosted in the wizard, its switch turned on by the user. */
    void wizardStep(Fragment step, int switchId) {
        ActivityController<WizardActivity> wizard = Robolectric.buildActivity(WizardActivity.class).setup();
        wizard.get().getSupportFragmentManager().beginTransaction().replace(R.id.flWizardFrg, step).commitNow();
        wizard.get().findViewById(switchId).performClick();
        wizard.pause().stop().destroy();
        while (shadowOf(app).getNextStartedActivity() != null)
            ;
    }

    /** The gallery's backup status line and its "done/total" count. */
    static String status(MainActivity gallery) {
        return ((TextView) gallery.findViewById(R.id.txtUploadProgress)).getText().toString();
    }

    static String count(MainActivity gallery) {
        return ((TextView) gallery.findViewById(R.id.txtUploadProgessFile)).getText().toString();
    }

    static boolean backupState(AutoUploadNas.AutoUploadNasState state) {
        return AutoUploadNas.getInstance().getState() == state;
    }

    /** Rows of the upload history database on the NAS (path -> compress_flg); empty while it is being written. */
    static Map<String, Integer> history() throws IOException {
        Map<String, Integer> rows = new HashMap<>();
        File copy = File.createTempFile("history", ".db");
        FileUtils.copyFile(new File(NAS, UploadDBHelper.deviceDb), copy);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT path, compress_flg FROM uploadcontent", null)) {
            while (c.moveToNext())
                rows.put(c.getString(0), c.getInt(1));
        } catch (SQLiteException e) {
            rows.clear();
        }
        copy.delete();
        return rows;
    }

    /** Removes the test folder; retried while the app's last SMB writes (history DB) land in it. */
    static void clean() throws Exception {
        for (int i = 0; ; i++) {
            try {
                FileUtils.deleteDirectory(NAS);
                return;
            } catch (IOException e) {
                if (i == 10)
                    throw e;
                Thread.sleep(500);
            }
        }
    }

    static void chown(File f) throws Exception {
        new ProcessBuilder("chown", "fotoclip:fotoclip", f.getPath()).start().waitFor();
    }

    /** A 640x480 noisy JPEG in DCIM/<dir> with EXIF DateTime (yyyy:MM:dd HH:mm:ss). */
    File photo(String dir, String name, String exifDate) throws Exception {
        return photo(dir, name, exifDate, 640, 480);
    }

    File photo(String dir, String name, String exifDate, int width, int height) throws Exception {
        File f = new File(dcim, dir + "/" + name);
        f.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(name.hashCode());
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                img.setRGB(x, y, r.nextInt());
        ImageIO.write(img, "jpg", f);
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, exifDate);
        exif.saveAttributes();
        return f;
    }

    /** A short file standing in for a video, dated by its modification time. */
    File video(String dir, String name, long lastModified) throws Exception {
        return video(dir, name, lastModified, 3000);
    }

    File video(String dir, String name, long lastModified, int size) throws Exception {
        File f = new File(dcim, dir + "/" + name);
        f.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        new Random(1).nextBytes(bytes);
        Files.write(f.toPath(), bytes);
        f.setLastModified(lastModified);
        return f;
    }

    /** Runs the main looper a task at a time until the condition holds (SMB work runs on real threads). */
    static boolean waitFor(Check done, long timeoutMs) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (done.getAsBoolean())
                return true;
            while (!main.isIdle()) {
                main.runOneTask();
                if (done.getAsBoolean())
                    return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    interface Check {
        boolean getAsBoolean() throws Exception;
    }
}
