/*
 * Drives the app through Robolectric with Phone and Start the way a user would: launch, the
 * licence screen, the setup wizard's NAS search, share and folder choice, registration, and the
 * background prompt after Wi-Fi reconnects. Each test gets a new Phone. Before that, setUp deletes
 * the numbered Fotoclip_0 folders and the prompt folder from the share directory on disk, so
 * folder numbering and file checks start from an empty share. The helpers are used in order:
 * launchAndAgree, then searchAndPickNas, then the share and credential steps. Results are checked
 * in the activity stack, preferences, NasSettings and the files written to the share.
 */
package jp.wellavio.fotoclip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.CompoundButton;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.wellavio.appinformationOrg.activity.InformationActivity;
import jp.wellavio.fotoclip.host.Phone;
import jp.wellavio.fotoclip.host.Start;
import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.model.util.Licenses;
import jp.wellavio.fotoclip.utils.Utils;
import jp.wellavio.fotoclip.view.wizard.FrgWizardFinish;
import jp.wellavio.fotoclip.view.wizard.FrgWizardNasSelectDirectory;
import jp.wellavio.fotoclip.view.wizard.FrgWizardSettingAutoCompress;
import jp.wellavio.fotoclip.view.wizard.FrgWizardSettingAutoDelete;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start, the licence screen, the setup wizard and the background prompt (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class StartWizardTest {
    /**
     * Local directory behind the share named photo; the tests read and write the NAS's files here
     * directly.
     */
    static final File SHARE = new File("/srv/fotoclip-nas/photo");
    /**
     * Folder used only by the background prompt test; cleanUp deletes it along with the numbered
     * folders.
     */
    static final String PROMPT_FOLDER = "issue5-prompt";
    private Phone phone;

    /** The wizard names its folder after the Fotoclip_0* folders on the share: it starts from none. */
    @Before
    public void setUp() throws Exception {
        // Cleaning before each test as well as after means folders left by an aborted earlier run
        // cannot shift the wizard's numbering.
        cleanUp();
        // A new Phone per test resets the discovery destination, the Wi-Fi state and the activity
        // stack the helpers work on.
        phone = new Phone();
    }

    @After
    public void cleanUp() throws Exception {
        // Only entries starting with Fotoclip_0 or equal to PROMPT_FOLDER are removed; rm -rf
        // deletes a folder with its contents, and waitFor lets the deletion finish before anything
        // else runs.
        for (String name : SHARE.list()) {
            if (name.startsWith("Fotoclip_0") || name.equals(PROMPT_FOLDER)) {
                new ProcessBuilder("rm", "-rf", new File(SHARE, name).getPath()).start().waitFor();
            }
        }
    }

    /** The info pages (issue 4) come up from a worker thread on each new screen; the user closes them. */
    private void closeInfoPages() {
        phone.waitFor(1500);
        while (phone.top() instanceof InformationActivity) {
            Start.open(phone, "exit://");
            phone.waitFor(500);
        }
    }

    /**
     * Precondition: no licence has been agreed yet, so the first screen after the info pages is
     * LicenseActivity.
     */
    private void launchAndAgree() {
        phone.launch();
        closeInfoPages();
        assertTrue(phone.top() instanceof LicenseActivity);
        Start.tap(phone, "btn_Agreement");
        closeInfoPages();
    }

    /**
     * The app's default preferences, where the SETTING_* switches are stored.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(phone.app);
    }

    private String tag() {
        // Flag 0 is Base64.DEFAULT, which wraps long output and ends it with a newline; removing
        // the newlines gives the single-line tag expected in .Fotoclip.nsf. The tag depends on the
        // device serial UUID, so it is computed on each run.
        return Base64.encodeToString(("Fotoclip_Security_" + Utils.getSerial_UUID(phone.app)).getBytes(), 0).replace("\n", "");
    }

    /** The wizard's current step. */
    private Object step() {
        // Reads the fragment in the wizard's container; top must be a WizardActivity for the cast
        // to hold.
        return ((WizardActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.flWizardFrg);
    }

    /** Start → the search finds the stand-in NAS → pick it → the share list. */
    private void searchAndPickNas() {
        Start.tap(phone, "btn_next");
        // The first next starts discovery, and the progress dialog closing marks the end of the
        // search; then the NAS named FOTOCLIP-NAS is picked and next tries to log in.
        assertTrue("search result", phone.until(() -> Phone.dialog() == null, 15000));
        Start.pick(phone, "FOTOCLIP-NAS");
        Start.tap(phone, "btn_next");
        // the login check runs off the UI thread
        assertTrue("share list", phone.until(() -> step() instanceof FrgWizardNasSelectDirectory, 10000));
    }

    @Test
    public void disagreeClosesTheApp() {
        phone.launch();
        closeInfoPages();
        // Disagreeing asks for confirmation; after OK the licence screen finishes and the stack is
        // empty, which top reports as null.
        Start.tap(phone, "btn_Disagreement");
        Start.button(phone, "OK");
        assertNull(phone.top());
    }

    @Test
    public void agreeOpensTheWizardAndTheNextStartSkipsTheLicence() {
        launchAndAgree();
        assertTrue(phone.top() instanceof WizardActivity);
        phone.back(); // leaves the app
        assertNull(phone.top());
        // The next launch starts from the manifest again and, with the agreement saved, goes
        // straight to the wizard.
        phone.launch();
        closeInfoPages();
        assertTrue(phone.top() instanceof WizardActivity);
    }

    @Test
    public void anOlderAgreedDocumentVersionShowsTheLicenceAgain() {
        // The agreement flag is true but the document version is the older 0.9.0, and the launch
        // must still land on LicenseActivity.
        Licenses lic = Licenses.load(phone.app);
        lic.setLicenseAgreement(true);
        lic.setLicenseDocumentVersion("0.9.0");
        lic.save(phone.app);
        phone.launch();
        closeInfoPages();
        assertTrue(phone.top() instanceof LicenseActivity);
    }

    @Test
    public void setupRegistersTheNasAndTheNextStartOpensTheMainScreen() throws Exception {
        launchAndAgree();
        searchAndPickNas();
        // The first row of the share list must name the photo share; the row text doubles as the
        // failure message.
        assertTrue(Start.row(phone, 0), Start.row(phone, 0).startsWith("photo"));
        Start.pick(phone, "photo");
        Start.tap(phone, "btn_next");
        // the share refuses the guest: the credentials dialog
        Start.type(phone, "#1", "fotoclip");
        Start.type(phone, "#2", "fotoclip");
        Start.button(phone, phone.app.getString(R.string.login_text));
        // With an empty share the wizard proposes the first numbered folder, Fotoclip_000, shown
        // with the share prefix.
        assertTrue(phone.until(() -> "/photo/Fotoclip_000".equals(Start.text(phone, "selectedDirectory")), 10000));
        Start.tap(phone, "btn_register");
        // Registering writes to the share, so the success dialog's title is polled for up to 20 s.
        assertTrue("registered", phone.until(() -> phone.app.getString(R.string.dialog_account_register)
                .equals(Start.text(phone, "alertTitle")), 20000));
        Start.button(phone, "OK");

        assertTrue(phone.top() instanceof MainActivity);
        // Registration must leave a .Fotoclip.nsf file in the new folder holding this device's
        // tag, the same form the background test builds by hand.
        String nsf = new String(Files.readAllBytes(new File(SHARE, "Fotoclip_000/.Fotoclip.nsf").toPath()), StandardCharsets.UTF_8);
        assertTrue(nsf, nsf.contains("<string>" + tag() + "</string>"));
        // The address is loopback because the share is served on this machine; the stored path has
        // no share prefix, unlike the /photo/Fotoclip_000 shown on screen.
        NasSettings nas = NasSettings.load(phone.app);
        assertEquals("127.0.0.1", nas.getIp());
        assertEquals("photo", nas.getShare());
        assertEquals("/Fotoclip_000", nas.getPath());
        assertTrue(prefs().getBoolean("SETTING_AUTO_UPLOAD_MODE", false));

        // A second launch with a NAS registered skips both the licence and the wizard.
        phone.launch();
        closeInfoPages();
        assertTrue(phone.top() instanceof MainActivity);
    }

    /** The UDP sockets this process holds open: its descriptors that /proc/net/udp and udp6 list. */
    private static int udpSockets() throws IOException {
        // Each line of /proc/net/udp after the header describes one socket; whitespace field 9 is
        // its inode, kept in the form socket:[inode] that fd links use, e.g. socket:[123456].
        Set<String> udp = new HashSet<>();
        for (String table : new String[]{"/proc/self/net/udp", "/proc/self/net/udp6"}) {
            List<String> lines = Files.readAllLines(Paths.get(table));
            for (String line : lines.subList(1, lines.size())) udp.add("socket:[" + line.trim().split("\\s+")[9] + "]");
        }
        int n = 0;
        // The tables list every socket in the network namespace, so only descriptors of this
        // process whose links match one of those inodes are counted.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (udp.contains(Files.readSymbolicLink(fd.toPath()).toString())) n++;
            } catch (IOException e) {
                // closed meanwhile
            }
        }
        return n;
    }

    @Test
    public void theNasSearchLeavesNoSocketOpen() throws Exception {
        launchAndAgree();
        // Counting before the search and again after its dialog closes shows whether every socket
        // the discovery opened was closed.
        int before = udpSockets();
        Start.tap(phone, "btn_next");
        assertTrue("search result", phone.until(() -> Phone.dialog() == null, 15000));
        assertEquals(before, udpSockets());
    }

    @Test
    public void aWrongSharePasswordIsRefused() {
        launchAndAgree();
        searchAndPickNas();
        Start.pick(phone, "photo");
        Start.tap(phone, "btn_next");
        Start.type(phone, "#1", "fotoclip");
        Start.type(phone, "#2", "wrong");
        Start.button(phone, phone.app.getString(R.string.login_text));
        assertEquals(phone.app.getString(R.string.login_failed), Start.text(phone, "message"));
        Start.button(phone, "OK");
        assertNull(Phone.dialog());
        assertTrue(Start.row(phone, 0).startsWith("photo")); // still on the share list
    }

    @Test
    public void autoDeleteAndCompressStepsShowTheSavedSwitchesAndNextFollowsThem() {
        // Both switches are saved before launch, so the steps, created fresh below, can only show
        // them on by reading the preferences.
        prefs().edit().putBoolean("SETTING_AUTO_DELETE_MODE", true).putBoolean("SETTING_AUTO_COMPRESS_MODE", true).commit();
        launchAndAgree();
        WizardActivity wizard = (WizardActivity) phone.top();
        // nothing in the app opens these steps
        wizard.getSupportFragmentManager().beginTransaction().replace(R.id.flWizardFrg, new FrgWizardSettingAutoCompress()).commitNow();
        assertTrue(((CompoundButton) wizard.findViewById(R.id.tgbtnSwitchAutoCompress)).isChecked());
        wizard.getSupportFragmentManager().beginTransaction().replace(R.id.flWizardFrg, new FrgWizardSettingAutoDelete()).commitNow();
        assertTrue(((CompoundButton) wizard.findViewById(R.id.tgbtnSwitchAutoDelete)).isChecked());
        // Next from the auto-delete step must lead to the finish step.
        Start.tap(phone, "btn_next");
        assertTrue(step() instanceof FrgWizardFinish);
    }

    @Test
    public void setupWithNoNasAnsweringOpensTheMainScreenWithAutoUploadOff() {
        System.setProperty("magicalfinder.destination", "127.0.0.1:51067"); // nobody answers there
        // The finally block restores Phone.DISCOVERY even when an assertion fails, so the rest of
        // the run uses the usual destination.
        try {
            launchAndAgree();
            Start.tap(phone, "btn_next");
            // With no reply the search ends with the no-NAS message; after OK the wizard shows
            // no_nas_setting, and register finishes setup without a NAS.
            assertTrue(phone.until(() -> phone.app.getString(R.string.dialog_search_nas_none)
                    .equals(Start.text(phone, "message")), 15000));
            Start.button(phone, "OK");
            assertEquals(phone.app.getString(R.string.no_nas_setting), Start.text(phone, "selectedNas"));
            Start.tap(phone, "btn_register");
        } finally {
            System.setProperty("magicalfinder.destination", Phone.DISCOVERY);
        }
        assertTrue(phone.top() instanceof MainActivity);
        // The default of true makes this check fail when the key is missing, so the setting must
        // be stored as false.
        assertFalse(prefs().getBoolean("SETTING_AUTO_UPLOAD_MODE", true));
        assertFalse(NasSettings.load(phone.app).isExist());
    }

    /** In the background, after Wi-Fi comes back, with the registered NAS there: the prompt (the check runs on a worker thread). */
    private void promptAfterReconnect() {
        // Turning Wi-Fi off then on sends two connectivity broadcasts. Three minutes (180,000 ms)
        // of looper time runs any delayed check, and up to 3 s more of real time lets the worker
        // thread's prompt appear. The result of until is dropped; callers assert on top().
        phone.wifi(false);
        phone.wifi(true);
        phone.advance(3 * 60 * 1000);
        phone.until(() -> phone.top() instanceof CallAlertDialogActivity, 3000);
    }

    @Test
    public void backgroundPromptOpensTheMainScreenOrStopsUntilTheAppResumes() throws Exception {
        // The NAS is registered by hand and points at PROMPT_FOLDER, so the numbered wizard
        // folders play no part.
        NasSettings nas = NasSettings.load(phone.app);
        nas.setIp("127.0.0.1");
        nas.setName("FOTOCLIP-NAS");
        nas.setUsername("fotoclip");
        nas.setPassword("fotoclip");
        nas.setShare("photo");
        nas.setPath("/" + PROMPT_FOLDER);
        nas.save(phone.app);
        File folder = new File(SHARE, PROMPT_FOLDER);
        folder.mkdir();
        // The .nsf holds this device's tag in the same plist form that registration leaves.
        Files.write(new File(folder, ".Fotoclip.nsf").toPath(),
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist><array><string>" + tag() + "</string></array></plist>").getBytes());
        // chown hands the folder to the user fotoclip, the login saved above; the trailing colon
        // also sets that user's login group.
        new ProcessBuilder("chown", "-R", "fotoclip:", folder.getPath()).start().waitFor();

        launchAndAgree();
        assertTrue(phone.top() instanceof MainActivity);
        phone.home();
        promptAfterReconnect();
        assertTrue(phone.top() instanceof CallAlertDialogActivity);
        // The first prompt is answered with its open button: the main screen must come back to the
        // front and no longer be stopped.
        Start.button(phone, "開く");
        assertTrue(phone.top() instanceof MainActivity);
        assertFalse(phone.stoppedTop());

        phone.home();
        promptAfterReconnect();
        // Cancel keeps the app in the background, and a further reconnect must bring no prompt.
        Start.button(phone, "Cancel");
        assertTrue(phone.stoppedTop());
        promptAfterReconnect();
        assertFalse(phone.top() instanceof CallAlertDialogActivity);

        phone.launch(); // the app resumes
        closeInfoPages();
        // After the app has resumed, going home and reconnecting must show the prompt again.
        phone.home();
        promptAfterReconnect();
        assertTrue(phone.top() instanceof CallAlertDialogActivity);
    }
}
