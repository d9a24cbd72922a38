/*
 * Turns on auto-delete through its wizard step and uploads a photo and a video. It then checks
 * that the NAS has the photo, that both local originals are gone, and that the history marks each
 * of them as deleted.
 */
package jp.wellavio.fotoclip.model.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.io.File;

import jp.wellavio.fotoclip.MainActivity;
import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.view.wizard.FrgWizardSettingAutoDelete;
import jp.wellavio.fotoclip.model.UploadContent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: with auto-delete on, the uploaded originals are deleted and marked deleted. */
@RunWith(RobolectricTestRunner.class)
public class AutoDeleteTest {
    @After
    public void tearDown() throws Exception {
        BackupNas.clean();
    }

    @Test
    public void uploadedOriginalsAreDeletedAndMarkedDeleted() throws Exception {
        BackupNas nas = new BackupNas();
        // the wizard's auto-delete step (nothing in the app opens it)
        nas.wizardStep(new FrgWizardSettingAutoDelete(), R.id.tgbtnSwitchAutoDelete);
        MainActivity gallery = nas.startGallery();
        File photo = nas.photo("Camera", "IMG_0001.jpg", "2019:03:05 10:20:30");
        File video = nas.video("Camera", "VID_0001.mp4", photo.lastModified());

        nas.wifiConnected();
        // The assertions below rely on the delete-complete status, so they run only after it
        // shows.
        assertTrue(BackupNas.waitFor(() -> gallery.getString(R.string.auto_delete_complete).equals(BackupNas.status(gallery)), 60000));
        assertTrue(new File(BackupNas.NAS, "2019年/03月/IMG_0001.jpg").exists());
        assertFalse(photo.exists());
        assertFalse(video.exists());
        // The deleted state is stored as the enum ordinal, and a separate wait lets the history
        // entries appear after the status has shown.
        Integer deleted = UploadContent.CompressType.DELETED.ordinal();
        assertTrue(BackupNas.waitFor(() -> deleted.equals(BackupNas.history().get(photo.getPath()))
                && deleted.equals(BackupNas.history().get(video.getPath())), 20000));
    }
}
