/*
 * Robolectric test of LicenseRegister.registerMacAddress when the save is refused. Each NCMB log
 * line that contains the MAC counts as one refusal. The refused MAC is then expected in the file
 * NAS in the app's private NCMB directory. Because the work is asynchronous, both are polled.
 */
package jp.wellavio.licenseregister;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LicenseRegisterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Queue file the refused MAC is written to.
     */
    private final File queue = new File(context.getDir("NCMB", Context.MODE_PRIVATE), "NAS");

    private long refusals(String mac) {
        return ShadowLog.getLogsForTag("NCMB").stream().filter(l -> l.msg.contains("macAddress=" + mac)).count();
    }

    private void waitFor(long refusals, String mac) throws Exception {
        // Polls up to 100 × 50 ms until both the count and the queued MAC match. The asserts after
        // it then report the actual values on a timeout.
        for (int i = 0; i < 100 && !(refusals(mac) == refusals && queue.exists() && queued().equals(mac)); i++) {
            Thread.sleep(50);
        }
        assertEquals(refusals, refusals(mac));
        assertEquals(mac, queued());
    }

    private String queued() throws Exception {
        return new String(Files.readAllBytes(queue.toPath()), "UTF-8");
    }

    @Test
    public void refusedSaveQueuesTheMacAndTheNextCallResendsIt() throws Exception {
        LicenseRegister.registerMacAddress(context, "00:11:22:33:44:55");
        waitFor(1, "00:11:22:33:44:55");

        // MainActivity's own call passes null: only the queue is resent (refused again, queued again).
        LicenseRegister.registerMacAddress(context, null);
        waitFor(2, "00:11:22:33:44:55");
    }
}
