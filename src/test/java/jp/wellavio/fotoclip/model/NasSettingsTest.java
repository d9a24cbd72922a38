/*
 * Checks that NAS connection settings survive a save and load through the app's default shared
 * preferences, and that delete erases them. The test first loads from a fresh application to pin
 * the empty state. It then builds settings by hand and saves them, reads the raw preference keys
 * directly, and finally deletes and reloads.
 */
package jp.wellavio.fotoclip.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NasSettingsTest {

    @Test
    public void savedNasIsReadBackUnderTheKeysTheGalleryReadsAndDeleteRemovesIt() {
        PhotoUploadApplication app = (PhotoUploadApplication) RuntimeEnvironment.getApplication();
        // Nothing has been saved yet in this run, so load must report no NAS and an empty path
        // rather than null.
        NasSettings empty = NasSettings.load(app);
        assertFalse(empty.isExist());
        assertEquals("", empty.getPath());

        NasSettings settings = new NasSettings();
        settings.clear();
        settings.setIp("127.0.0.1");
        settings.setMac("00:11:22:33:44:55");
        settings.setUsername("fotoclip");
        settings.setShare("photo");
        // With the path cleared, the save folder path comes from the folder name alone, so a null
        // path and "Fotoclip_000" give "/Fotoclip_000".
        settings.setPath(null);
        settings.setSaveFolderName("Fotoclip_000");
        assertEquals("/Fotoclip_000", settings.getSaveFolderPath());
        settings.setPath("/Fotoclip_000");
        settings.save(app);

        // Reading the preferences directly rather than through load pins the key names themselves,
        // which a round trip through load alone would not catch.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("00:11:22:33:44:55", pref.getString("MAC", null));
        assertEquals("fotoclip", pref.getString("username", null));
        assertEquals("photo", pref.getString("share", null));
        assertEquals("/Fotoclip_000", pref.getString("path", null));
        assertTrue(NasSettings.load(app).isExist());

        NasSettings.delete(app);
        assertFalse(NasSettings.load(app).isExist());
        // Delete must remove the stored key itself and not just blank it, so getString falls back
        // to the null default.
        assertNull(pref.getString("MAC", null));
    }
}
