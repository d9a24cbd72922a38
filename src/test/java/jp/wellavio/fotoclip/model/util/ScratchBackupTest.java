package jp.wellavio.fotoclip.model.util;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchBackupTest {
    @After
    public void tearDown() throws Exception {
        //BackupNas.clean();
    }

    @Test
    public void scratch() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; timber.log.Timber.plant(new timber.log.Timber.DebugTree());
        BackupNas nas = new BackupNas();
        CameraRoll roll = CameraRoll.install();
        roll.add(nas.photo("Camera", "IMG_0001.jpg", "2019:03:05 10:20:30"));
        roll.add(nas.photo("Camera", "IMG_0002.jpg", "2020:11:06 01:02:03"));
        roll.add(nas.video("Camera", "VID_0001.mp4", 1546300800000L));
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AutoUploadNas.getInstance().startAutoBackup(a);
        BackupNas.waitFor(() -> AutoUploadNas.getInstance().getState() == AutoUploadNas.AutoUploadNasState.COMPLETE, 30000);
        System.out.println("STATE " + AutoUploadNas.getInstance().getState());
        Process p = new ProcessBuilder("find", BackupNas.NAS.getPath()).inheritIO().start(); p.waitFor();
    }
}
