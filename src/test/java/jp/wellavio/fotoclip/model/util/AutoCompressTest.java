/*
 * Turns on auto-compress through its wizard step, then uploads two JPEGs. The full-size one is
 * re-encoded smaller on the phone, and the 200 by 150 one is kept nearly as it is. The NAS copy
 * keeps the original size, both local files get the Artist tag and keep their date, and the
 * history marks both as compressed.
 */
package jp.wellavio.fotoclip.model.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.media.ExifInterface;

import java.io.File;

import jp.wellavio.fotoclip.MainActivity;
import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.view.wizard.FrgWizardSettingAutoCompress;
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
    public void uploadedJpegsAreReencodedOrKeptWithArtistFotoclipAndMarkedCompressed() throws Exception {
        BackupNas nas = new BackupNas();
        // the wizard's auto-compress step
        nas.wizardStep(new FrgWizardSettingAutoCompress(), R.id.tgbtnSwitchAutoCompress);
        MainActivity gallery = nas.startGallery();
        File photo = nas.photo("Camera", "IMG_0001.jpg", "2019:03:05 10:20:30");
        // The size before upload is kept so it can be compared with both the NAS copy and the
        // shrunk local file.
        long original = photo.length();
        // smaller than the screen: kept as it is, only tagged
        File small = nas.photo("Camera", "IMG_0002.jpg", "2019:03:06 10:20:30", 200, 150);
        long smallLength = small.length();

        nas.wifiConnected();
        assertTrue(BackupNas.waitFor(() -> gallery.getString(R.string.auto_compress_complete).equals(BackupNas.status(gallery)), 60000));
        // The NAS copy has the original length, so only the local file is re-encoded.
        assertEquals(original, new File(BackupNas.NAS, "2019年/03月/IMG_0001.jpg").length());
        assertTrue(photo.length() < original);
        ExifInterface exif = new ExifInterface(photo.getPath());
        assertEquals("Fotoclip", exif.getAttribute(ExifInterface.TAG_ARTIST));
        // Re-encoding must carry over the original DateTime tag.
        assertEquals("2019:03:05 10:20:30", exif.getAttribute(ExifInterface.TAG_DATETIME));
        assertEquals("Fotoclip", new ExifInterface(small.getPath()).getAttribute(ExifInterface.TAG_ARTIST));
        // the IFD0 size tags as other readers see them
        it.sephiroth.android.library.exif2.ExifInterface kept = new it.sephiroth.android.library.exif2.ExifInterface();
        // The expected 200 and 150 match the size the small photo was made with, so tagging must
        // leave them untouched.
        kept.readExif(small.getPath(), it.sephiroth.android.library.exif2.ExifInterface.Options.OPTION_ALL);
        assertEquals(Integer.valueOf(200), kept.getTagIntValue(it.sephiroth.android.library.exif2.ExifInterface.TAG_IMAGE_WIDTH));
        assertEquals(Integer.valueOf(150), kept.getTagIntValue(it.sephiroth.android.library.exif2.ExifInterface.TAG_IMAGE_LENGTH));
        // Only tags were added, so the small file may change by less than 1000 bytes either way.
        assertTrue(Math.abs(small.length() - smallLength) < 1000);
        // History stores the compress state as the enum's ordinal, so the checks compare Integer
        // ordinals.
        Integer compressed = UploadContent.CompressType.COMPRESSED.ordinal();
        assertTrue(BackupNas.waitFor(() -> compressed.equals(BackupNas.history().get(photo.getPath()))
                && compressed.equals(BackupNas.history().get(small.getPath())), 20000));
    }
}
