package jp.wellavio.fotoclip.model.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.media.ExifInterface;

import java.io.File;

import jp.wellavio.fotoclip.MainActivity;
import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.model.UploadContent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: with auto-compress on, uploaded JPEGs are re-encoded in place and marked compressed. */
@RunWith(RobolectricTestRunner.class)
public class AutoCompressTest {
    @After
    public void tearDown() throws Exception {
        BackupNas.clean();
    }

    @Test
    public void uploadedJpegIsReencodedWithArtistFotoclipAndMarkedCompressed() throws Exception {
        BackupNas nas = new BackupNas();
        // as the auto-compress setting writes it
        PreferenceManager.getDefaultSharedPreferences(nas.app).edit().putBoolean("SETTING_AUTO_COMPRESS_MODE", true).apply();
        MainActivity gallery = nas.startGallery();
        File photo = nas.photo("Camera", "IMG_0001.jpg", "2019:03:05 10:20:30");
        long original = photo.length();

        nas.wifiConnected();
        assertTrue(BackupNas.waitFor(() -> gallery.getString(R.string.auto_compress_complete).equals(BackupNas.status(gallery)), 60000));
        assertEquals(original, new File(BackupNas.NAS, "2019年/03月/IMG_0001.jpg").length());
        assertTrue(photo.length() < original);
        ExifInterface exif = new ExifInterface(photo.getPath());
        assertEquals("Fotoclip", exif.getAttribute(ExifInterface.TAG_ARTIST));
        assertEquals("2019:03:05 10:20:30", exif.getAttribute(ExifInterface.TAG_DATETIME));
        assertTrue(BackupNas.waitFor(() -> BackupNas.history().get(photo.getPath()) == UploadContent.CompressType.COMPRESSED.ordinal(), 20000));
    }
}
