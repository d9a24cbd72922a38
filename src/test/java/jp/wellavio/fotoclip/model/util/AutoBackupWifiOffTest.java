/*
 * Checks that when Wi-Fi is switched off after the gallery has connected, a reload with a new
 * photo uploads nothing and the gallery shows the Wi-Fi message.
 */
package jp.wellavio.fotoclip.model.util;

import static jp.wellavio.fotoclip.model.util.BackupNas.NAS;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiManager;

import jp.wellavio.fotoclip.MainActivity;
import jp.wellavio.fotoclip.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: with Wi-Fi off the backup does not run and the gallery says so. */
@RunWith(RobolectricTestRunner.class)
public class AutoBackupWifiOffTest {
    @After
    public void tearDown() throws Exception {
        BackupNas.clean();
    }

    @Test
    public void withWifiOffNothingIsUploadedAndTheGallerySaysSo() throws Exception {
        BackupNas nas = new BackupNas();
        MainActivity gallery = nas.startGallery();
        nas.wifiConnected();
        // The condition is always false, so this is a one-second pause whose result is ignored,
        // giving the gallery time to react to the connection before Wi-Fi goes off.
        BackupNas.waitFor(() -> false, 1000);

        nas.app.getSystemService(WifiManager.class).setWifiEnabled(false);
        nas.photo("Camera", "IMG_0001.jpg", "2019:03:05 10:20:30");
        gallery.findViewById(R.id.btnReload).performClick();
        assertTrue(BackupNas.waitFor(() -> gallery.getString(R.string.auto_upload_wifi_msg).equals(BackupNas.status(gallery)), 30000));
        // The photo's year folder is absent, so no upload reached the NAS.
        assertFalse(new java.io.File(NAS, "2019年").exists());
    }
}
