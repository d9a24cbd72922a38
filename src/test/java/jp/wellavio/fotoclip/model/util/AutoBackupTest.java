/*
 * Drives a full auto-upload through the gallery and checks where files land in the NAS folder,
 * their size and timestamp, the thumbnails and the upload history. The second half reloads twice.
 * The first reload shows that files already uploaded are not sent again. The second comes after a
 * new photo with a taken name and shows that it gets a numbered suffix. Every check polls with a
 * timeout because results appear after the run, not when a call returns.
 */
package jp.wellavio.fotoclip.model.util;

import static jp.wellavio.fotoclip.model.util.BackupNas.NAS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;

import jp.wellavio.fotoclip.MainActivity;
import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.model.util.AutoUploadNas.AutoUploadNasState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: with auto-upload on, the gallery backs DCIM up to the NAS folder. */
@RunWith(RobolectricTestRunner.class)
public class AutoBackupTest {
    @After
    public void tearDown() throws Exception {
        BackupNas.clean();
    }

    @Test
    public void photosAndVideosGoToYearMonthFoldersOnceAndATakenNameGetsSuffix() throws Exception {
        BackupNas nas = new BackupNas();
        MainActivity gallery = nas.startGallery();
        File photo = nas.photo("Camera", "IMG_0001.jpg", "2019:03:05 10:20:30");
        nas.photo("Camera", "IMG_0002.jpg", "2020:11:06 01:02:03");
        // The video's date comes from the millisecond time passed in, so 2019-01-15 leads to the
        // 2019年/01月 folder checked below.
        nas.video("Camera", "VID_0001.mp4", new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2019-01-15 08:00").getTime());

        nas.wifiConnected();
        assertTrue(BackupNas.waitFor(() -> "3/3".equals(BackupNas.count(gallery))
                && gallery.getString(R.string.auto_upload_finish_msg).equals(BackupNas.status(gallery)), 60000));
        File uploaded = new File(NAS, "2019年/03月/IMG_0001.jpg");
        assertEquals(photo.length(), uploaded.length());
        // The uploaded copy's modification time must equal the photo's EXIF date, 2019:03:05
        // 10:20:30 parsed in the default time zone, and not the time of the copy.
        assertEquals(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2019:03:05 10:20:30").getTime(), uploaded.lastModified());
        assertTrue(new File(NAS, "2020年/11月/IMG_0002.jpg").exists());
        assertTrue(new File(NAS, "2019年/01月/VID_0001.mp4").exists());
        // Thumbnail names join year, month and file name with dashes after a thumbnail prefix, and
        // a video's thumbnail adds .jpg after its own extension.
        assertEquals(new HashSet<>(Arrays.asList("thumbnail_2019年-03月-IMG_0001.jpg", "thumbnail_2020年-11月-IMG_0002.jpg",
                "thumbnail_2019年-01月-VID_0001.mp4.jpg")), new HashSet<>(Arrays.asList(new File(NAS, ".Fotoclip_Thumbnail").list())));
        assertEquals(3, BackupNas.history().size());
        // History is keyed by the local file path, with one entry per uploaded file, three here.
        assertTrue(BackupNas.history().containsKey(photo.getPath()));
        GridView grid = gallery.findViewById(R.id.grView);
        assertTrue(BackupNas.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3, 20000));

        // a second run uploads nothing new; a new file under a taken name gets _1
        gallery.findViewById(R.id.btnReload).performClick();
        // The assertion is assertFalse on waitFor, so for three seconds no extra file or thumbnail
        // may appear, which shows that the reload sent nothing again.
        assertFalse(BackupNas.waitFor(() -> new File(NAS, "2019年/03月").list().length != 1
                || new File(NAS, ".Fotoclip_Thumbnail").list().length != 3, 3000));
        File other = nas.photo("Other", "IMG_0001.jpg", "2019:03:20 12:00:00");
        gallery.findViewById(R.id.btnReload).performClick();
        // A different local file also named IMG_0001.jpg in the same month gets _1 before the
        // extension instead of overwriting, and its history entry brings the count to four.
        assertTrue(BackupNas.waitFor(() -> new File(NAS, "2019年/03月/IMG_0001_1.jpg").exists() && BackupNas.history().size() == 4, 60000));
        assertEquals(other.length(), new File(NAS, "2019年/03月/IMG_0001_1.jpg").length());
        assertEquals(2, new File(NAS, "2019年/03月").list().length);
        assertEquals(4, new File(NAS, ".Fotoclip_Thumbnail").list().length);
    }
}
