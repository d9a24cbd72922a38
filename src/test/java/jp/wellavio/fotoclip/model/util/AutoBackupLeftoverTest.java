/*
 * Checks that an auto-upload run still uploads a photo whose copy already sits in the auto-upload
 * folder, as a stopped run can leave behind. Both photos must reach their year and month folders,
 * and the gallery must show the finished message.
 */
package jp.wellavio.fotoclip.model.util;

import static jp.wellavio.fotoclip.model.util.BackupNas.NAS;
import static org.junit.Assert.assertTrue;

import java.io.File;

import jp.wellavio.fotoclip.MainActivity;
import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.utils.Utils;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: a copy that a stopped run left in the upload folder waits for its own upload (its own JVM: AutoUploadNas is a singleton). */
@RunWith(RobolectricTestRunner.class)
public class AutoBackupLeftoverTest {
    @After
    public void tearDown() throws Exception {
        BackupNas.clean();
    }

    @Test
    public void aCopyLeftInTheUploadFolderIsUploadedNotSkipped() throws Exception {
        BackupNas nas = new BackupNas();
        MainActivity gallery = nas.startGallery();
        nas.photo("Camera", "IMG_0001.jpg", "2019:03:05 10:20:30");
        File top = nas.photo("", "IMG_0009.jpg", "2019:03:06 10:20:30");
        // Copying the second photo under its own name into the upload folder recreates what an
        // interrupted run leaves behind.
        FileUtils.copyFile(top, new File(Utils.getAutoUploadFolder(), top.getName()));

        nas.wifiConnected();
        // A count of "2/2" means the leftover was counted and not skipped, and the finish message
        // shows that the run ended.
        assertTrue(BackupNas.waitFor(() -> "2/2".equals(BackupNas.count(gallery))
                && gallery.getString(R.string.auto_upload_finish_msg).equals(BackupNas.status(gallery)), 60000));
        assertTrue(new File(NAS, "2019年/03月/IMG_0001.jpg").exists());
        assertTrue(new File(NAS, "2019年/03月/IMG_0009.jpg").exists());
    }
}
