package jp.wellavio.fotoclip.model.util;

import static jp.wellavio.fotoclip.model.util.BackupNas.NAS;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collection;

import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.MainActivity;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: switching auto-upload off during a run stops it and removes the .tmp files it left. */
@RunWith(RobolectricTestRunner.class)
public class AutoBackupStopTest {
    @After
    public void tearDown() throws Exception {
        BackupNas.clean();
    }

    private static Collection<File> tmpFiles() {
        return NAS.exists() ? FileUtils.listFiles(NAS, new String[] {"tmp"}, true) : java.util.Collections.emptyList();
    }

    @Test
    public void autoUploadOffMidRunStopsAndRemovesTmpFiles() throws Exception {
        BackupNas nas = new BackupNas();
        MainActivity gallery = nas.startGallery();
        nas.video("Camera", "VID_BIG.mp4", 1546300800000L, 300 << 20);
        // settings open before the run starts: on a fast NAS the upload could end while the screen opens
        gallery.findViewById(R.id.btnConfigurationOption).performClick();
        nas.phone.settle();

        nas.wifiConnected();
        assertTrue(BackupNas.waitFor(() -> !tmpFiles().isEmpty(), 30000));
        nas.phone.top().findViewById(R.id.tgbtnSwitchAutoUpload1).performClick();
        assertTrue(BackupNas.waitFor(() -> tmpFiles().isEmpty(), 30000));
        BackupNas.waitFor(() -> false, 3000);
        assertTrue(tmpFiles().isEmpty());
        assertFalse(new File(NAS, "2019年/01月/VID_BIG.mp4").exists());
    }
}
