/*
 * Exercises the settings and NAS registration screens end to end under Robolectric, with a NAS
 * whose photo share is backed by a local directory and a discovery service reached through the
 * magicalfinder.destination property. Each test seeds state directly (an accepted licence, saved
 * NasSettings, preference flags) and opens the screens as a user would. It answers dialogs by
 * message id, then checks saved settings, files written to the share and started intents. SMB and
 * UDP work runs on real threads, so each step depending on it goes through waitFor, which idles
 * the main looper until a condition holds or 30 seconds pass.
 */
package jp.wellavio.fotoclip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.model.UploadDBHelper;
import jp.wellavio.fotoclip.model.util.AutoUploadNas;
import jp.wellavio.fotoclip.model.util.Licenses;
import jp.wellavio.fotoclip.utils.Utils;
import jp.wellavio.fotoclip.view.setting.CustomListView;

/** The jobs of the settings screens, against the stand-in NAS and the stand-in discovery. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The directory behind the NAS share "photo": a folder the app shows as /photo/x is SHARE/x on
     * this machine.
     */
    private static final File SHARE = new File("/srv/fotoclip-nas/photo");
    private static final String DIR = "issue6_settings";
    // the NAS the stand-in discovery (stubs/discovery) announces
    private static final String NAS_NAME = "FOTOCLIP-NAS";
    private static final String NAS_MAC = "00:A0:B0:12:34:56";
    /**
     * Set as magicalfinder.destination so the search reaches the discovery service announcing
     * NAS_NAME; NOBODY is set instead when a test needs a search that finds nothing.
     */
    private static final String DISCOVERY = "127.0.0.1:51066";
    private static final String NOBODY = "127.0.0.1:51067";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Saved before any screen is built, so every test starts as a user who has agreed to the
        // current licence and document version.
        Licenses licenses = new Licenses();
        licenses.setLicenseAgreement(true);
        licenses.setLicenseVersionName(Licenses.CURRENT_LICENSE_VERSION);
        licenses.setLicenseDocumentVersion(app.getString(R.string.document_version));
        licenses.save(app);
        // AutoUploadNas is a shared singleton; releasing it resets the state that the auto-upload
        // tests expect to start as null.
        AutoUploadNas.getInstance().release();
        // Also run here, not only after each test, to clear a folder left behind by an interrupted
        // earlier run.
        cleanShare();
        System.setProperty("magicalfinder.destination", DISCOVERY);
    }

    @After
    public void cleanShare() throws Exception {
        FileUtils.deleteDirectory(new File(SHARE, DIR));
        // Cleared after each test so a destination set by one test, NOBODY included, never leaks
        // into the next.
        System.clearProperty("magicalfinder.destination");
    }

    @Test
    public void changeNasPicksTheFoundNasAShareAndANewFolderAndWritesTheMarker() throws Exception {
        // The saved NAS differs from the one discovery finds, so registering the found one is a
        // change of NAS.
        registered("OLD-NAS", "00:A0:B0:01:01:01", "photo", "");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SETTING_AUTO_UPLOAD_MODE", true).apply();
        new File(SHARE, DIR).mkdirs();
        // The folder is made by the test process; giving it the share's owner lets the NAS user
        // create the new folder inside it later.
        Files.setOwner(new File(SHARE, DIR).toPath(), Files.getOwner(SHARE.toPath()));
        // Opening and closing the helper makes sure the upload database file exists, so its
        // removal after the change can be asserted.
        UploadDBHelper.getInstance().open().close();
        File db = app.getDatabasePath(UploadDBHelper.deviceDb);
        assertTrue(db.exists());

        NASRegisterActivity reg = openRegisterFromSettings();
        ListView nasList = searchedList(reg, true);
        click(nasList, 0);                                  // the found NAS: logs on as guest
        yes(waitDialog(R.string.dialog_account_message_not_found));   // no share usable as guest yet
        reg.findViewById(R.id.layout_dir_setting).performClick();
        waitFor(() -> reg.findViewById(R.id.dir_list) != null);   // the logon check runs in the background

        ListView dirs = reg.findViewById(R.id.dir_list);
        click(dirs, rowOf(dirs, "photo"));                  // guest may not open it: login
        AlertDialog login = waitDialog(R.string.login_message);
        // The login dialog's view holds the user name field at child 0 and the password field at
        // child 1.
        ViewGroup fields = (ViewGroup) shadowOf(login).getView();
        ((EditText) fields.getChildAt(0)).setText("fotoclip");
        ((EditText) fields.getChildAt(1)).setText("fotoclip");
        yes(login);
        open(dirs, rowOf(dirs, DIR), "/photo/" + DIR);      // browse into a folder
        // The last row of the folder list is the new-folder entry; waitDialog(0) accepts whichever
        // dialog then shows.
        click(dirs, dirs.getAdapter().getCount() - 1);      // new folder
        AlertDialog newDir = waitDialog(0);
        ((EditText) newDir.findViewById(R.id.dialog_new_dir_edit)).setText("new");
        yes(newDir);
        // Example: after creating "new" the row shows /photo/<DIR>/new, while the saved settings
        // below keep share "photo" and path "<DIR>/new", without the share name or a leading
        // slash.
        open(dirs, rowOf(dirs, "new"), "/photo/" + DIR + "/new");
        reg.findViewById(R.id.btn_finish).performClick();
        idle();

        reg.findViewById(R.id.btn_register).performClick();
        yes(waitDialog(R.string.dialog_account_regist_confirm));
        AlertDialog done = waitDialog(R.string.dialog_account_register_complete2);

        File nsf = new File(SHARE, DIR + "/new/.Fotoclip.nsf");
        // Base64.DEFAULT ends its output with a line break and wraps long output, so newlines are
        // removed before looking for the tag inside the marker's string element.
        String tag = Base64.encodeToString(("Fotoclip_Security_" + Utils.getSerial_UUID(app)).getBytes(), Base64.DEFAULT).replace("\n", "");
        assertTrue(FileUtils.readFileToString(nsf, StandardCharsets.UTF_8).contains("<string>" + tag + "</string>"));
        // Changing to another NAS removes the upload database created above.
        assertFalse(db.exists());
        NasSettings saved = NasSettings.load(app);
        assertEquals(NAS_NAME, saved.getName());
        assertEquals(NAS_MAC, saved.getMac());
        assertEquals("photo", saved.getShare());
        assertEquals(DIR + "/new", saved.getPath());
        assertEquals("fotoclip", saved.getUsername());
        yes(done);
        assertTrue(reg.isFinishing());
    }

    @Test
    public void addNasByHandRefusesAMalformedIpThenSavesTheFirstShareThatConnects() throws Exception {
        // Nothing answers at NOBODY, so the search finds no NAS and only the manual-setting row
        // remains.
        System.setProperty("magicalfinder.destination", NOBODY);
        NASRegisterActivity reg = openRegisterFromSettings();
        ListView nasList = searchedList(reg, false);        // no NAS found
        click(nasList, rowOf(nasList, app.getString(R.string.nas_manual_setting)));  // the last row

        EditText ip = reg.findViewById(R.id.TxtIPAddress);
        ((EditText) reg.findViewById(R.id.TxtUserName)).setText("fotoclip");
        ((EditText) reg.findViewById(R.id.TxtPassword)).setText("fotoclip");
        // A three-part address must be refused: the not-found dialog shows and nothing is saved.
        ip.setText("127.0.0");
        reg.findViewById(R.id.btn_finish).performClick();
        yes(waitDialog(R.string.dialog_account_message_not_found));
        assertFalse(NasSettings.load(app).isExist());

        ip.setText("127.0.0.1");
        reg.findViewById(R.id.btn_finish).performClick();
        // With a valid address the first share that connects with these credentials is saved; the
        // dialog that follows is accepted without checking its text.
        yes(waitDialog(0));
        NasSettings saved = NasSettings.load(app);
        assertEquals("127.0.0.1", saved.getIp());
        assertEquals("photo", saved.getShare());
        assertEquals("fotoclip", saved.getPassword());
        assertTrue(reg.isFinishing());
    }

    @Test
    public void registerInAFolderTheNasUserCannotWriteReportsFailureAndKeepsTheMarker() throws Exception {
        File folder = new File(SHARE, DIR + "/readonly");   // made by root: the NAS user may read, not write
        String marker = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist><array><string>b3RoZXI=</string></array></plist>";
        // The marker holds content from elsewhere; the failed registration must leave it exactly
        // as written.
        FileUtils.writeStringToFile(new File(folder, ".Fotoclip.nsf"), marker, StandardCharsets.UTF_8);
        // Registered at this very folder, so registration targets a place the NAS user cannot
        // write.
        registered(NAS_NAME, NAS_MAC, "photo", DIR + "/readonly");
        NASRegisterActivity reg = openRegisterFromSettings();
        click(searchedList(reg, true), 0);                  // the registered NAS itself

        reg.findViewById(R.id.btn_register).performClick();
        yes(waitDialog(R.string.dialog_account_regist_confirm));
        waitDialog(R.string.dialog_account_register_failed);
        assertEquals(marker, FileUtils.readFileToString(new File(folder, ".Fotoclip.nsf"), StandardCharsets.UTF_8));
    }

    @Test
    public void removeNasStopsBackupAndDeletesTheSettings() throws Exception {
        registered(NAS_NAME, NAS_MAC, "photo", DIR);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SETTING_AUTO_UPLOAD_MODE", true).apply();
        NASRegisterActivity reg = openRegisterFromSettings();
        click(searchedList(reg, true), 0);                  // the registered NAS itself

        reg.findViewById(R.id.btn_delete).performClick();
        yes(waitDialog(R.string.dialog_account_delete));
        // Once the done dialog is answered, a main screen built afterwards reads the empty
        // settings and shows the not-set-up dialog.
        yes(waitDialog(R.string.dialog_accont_delete_done));

        assertFalse(NasSettings.load(app).isExist());
        assertTrue(reg.isFinishing());
        Robolectric.buildActivity(MainActivity.class).setup();
        waitDialog(R.string.main_not_setup_nas);
    }

    @Test
    public void deleteButtonIsHiddenForAnotherNasAndBackStepsBackThenCloses() throws Exception {
        registered("OLD-NAS", "00:A0:B0:01:01:01", "photo", DIR);
        NASRegisterActivity reg = openRegisterFromSettings();
        // Position 0 is the NAS found by discovery, not the OLD-NAS saved, so deletion must not be
        // offered for it.
        click(searchedList(reg, true), 0);
        waitFor(() -> reg.findViewById(R.id.btn_delete) != null);   // the login check runs in the background
        assertEquals(View.GONE, reg.findViewById(R.id.btn_delete).getVisibility());

        // The first Back leaves the NAS page for the list and starts a fresh search; the second
        // Back, from the list, finishes the screen.
        reg.findViewById(R.id.btnBack).performClick();      // back to the list, which searches again
        idle();
        assertEquals(app.getString(R.string.setting_nas_regist), ((TextView) reg.findViewById(R.id.tvTitle)).getText().toString());
        searchedList(reg, true);
        reg.findViewById(R.id.btnBack).performClick();
        assertTrue(reg.isFinishing());
    }

    @Test
    public void autoUploadSwitchStartsBackupAfterConfirmationAndOffClearsCompress() {
        registered(NAS_NAME, NAS_MAC, "photo", DIR);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View compressRow = settings.findViewById(R.id.nvAutoCompSetting);
        // With auto upload off, the compress row is disabled and no backup state exists yet.
        assertFalse(compressRow.isEnabled());
        assertNull(AutoUploadNas.getInstance().getState());

        settings.findViewById(R.id.tgbtnSwitchAutoUpload1).performClick();
        yes(waitDialog(R.string.confirm_setting_autoupload));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SETTING_AUTO_UPLOAD_MODE", false));
        assertEquals(AutoUploadNas.AutoUploadNasState.NONE, AutoUploadNas.getInstance().getState());
        assertTrue(compressRow.isEnabled());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SETTING_AUTO_COMPRESS_MODE", true).apply();
        settings.findViewById(R.id.tgbtnSwitchAutoUpload1).performClick();
        // Turning the switch off starts a logout in the background; the compress toggle turning
        // disabled marks its end, after which both flags must be false, compress included though
        // it was set on just before.
        waitFor(() -> !settings.findViewById(R.id.tgbtnSwitchAutoComp).isEnabled());   // the logout task ended
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SETTING_AUTO_UPLOAD_MODE", true));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SETTING_AUTO_COMPRESS_MODE", true));
        assertFalse(compressRow.isEnabled());
    }

    @Test
    public void autoUploadOffThenOnAndNoBeforeTheLogoutEndsLeavesItOff() {
        registered(NAS_NAME, NAS_MAC, "photo", DIR);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SETTING_AUTO_UPLOAD_MODE", true).apply();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View autoUpload = settings.findViewById(R.id.tgbtnSwitchAutoUpload1);

        // PausedExecutorService holds AsyncTask background work until runAll(), so the first
        // logout is still pending while the switch is turned on and refused again.
        PausedExecutorService slowStop = new PausedExecutorService();    // the logout's stop has not ended yet
        ShadowPausedAsyncTask.overrideExecutor(slowStop);
        autoUpload.performClick();                          // off: the logout task starts
        autoUpload.performClick();                          // on again
        AlertDialog confirm = waitDialog(R.string.confirm_setting_autoupload);
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // No: off again, a second logout
        idle();
        // Only now do the queued logouts run; the switch must end off and the compress toggle
        // disabled.
        slowStop.runAll();
        // Waits until no dialog is showing, so no confirmation is still pending when the result is
        // read.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertFalse(settings.findViewById(R.id.tgbtnSwitchAutoComp).isEnabled());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SETTING_AUTO_UPLOAD_MODE", true));
    }

    @Test
    public void settingsShowTheRegisteredNasInOneRow() {
        registered(NAS_NAME, NAS_MAC, "photo", DIR);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ViewGroup nasRow = settings.findViewById(R.id.nvNasRegist);
        // The NAS details sit in a single row, with long text cut in the middle.
        assertEquals(1, nasRow.getChildCount());
        assertEquals(TextUtils.TruncateAt.MIDDLE, ((TextView) nasRow.findViewById(R.id.nasDetail)).getEllipsize());
    }

    @Test
    public void autoCompressWithoutSdCardTurnsOnAfterTheConfirmation() {
        registered(NAS_NAME, NAS_MAC, "photo", DIR);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SETTING_AUTO_UPLOAD_MODE", true).apply();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        CustomListView compressRow = settings.findViewById(R.id.nvAutoCompSetting);

        compressRow.performClick();
        yes(waitDialog(0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SETTING_AUTO_COMPRESS_MODE", false));
        assertEquals(app.getString(R.string.string_compress_setting_on), compressRow.getSubText());
    }

    @Test
    public void nasWebAdminOpensTheBrowserForTheFoundNasElseSaysNotFound() throws Exception {
        registered(NAS_NAME, NAS_MAC, "photo", DIR);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btnNasSetting).performClick();
        // With discovery answering, the button opens the found NAS's web page in a browser.
        Intent browser = waitStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1", browser.getDataString());

        System.setProperty("magicalfinder.destination", NOBODY);
        settings.findViewById(R.id.btnNasSetting).performClick();
        // With NOBODY as destination the search finds nothing: a dialog instead of a browser, and
        // no started intent.
        waitDialog(R.string.dialog_search_nas_none);
        assertNull(nextStarted());

        // The in-app NAS settings screen loads the same page in its own WebView.
        NASSettingActivity web = Robolectric.buildActivity(NASSettingActivity.class).setup().get();
        assertEquals("http://127.0.0.1", shadowOf((WebView) web.findViewById(R.id.wvNasSetting)).getLastLoadedUrl());
    }

    @Test
    public void helpOpensTheHelpUrlAndVersionShowsTheAppVersion() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btnHelp).performClick();
        Intent help = nextStarted();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(app.getString(R.string.help_url), help.getDataString());

        settings.findViewById(R.id.btnVersionInfo).performClick();
        Intent version = nextStarted();
        VersionActivity screen = Robolectric.buildActivity(VersionActivity.class, version).setup().get();
        assertEquals("Ver. 1.0.0", ((TextView) screen.findViewById(R.id.tvVersionName)).getText().toString());
        String page = shadowOf((WebView) screen.findViewById(R.id.versionInfo_webView)).getLastLoadedUrl();
        assertEquals(app.getString(R.string.third_party_url), page);
        app.getAssets().open(page.replace("file:///android_asset/", "")).close(); // shipped with the app

        HelpActivity inApp = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(app.getString(R.string.help_url), shadowOf((WebView) inApp.findViewById(R.id.wvHelp)).getLastLoadedUrl());
    }

    // ---- helpers ----

    private void registered(String name, String mac, String share, String path) {
        // Saves a NAS as already registered at the loopback address, with the same credentials the
        // tests type into the login dialogs.
        NasSettings nas = new NasSettings();
        nas.setName(name);
        nas.setIp("127.0.0.1");
        nas.setMac(mac);
        nas.setUsername("fotoclip");
        nas.setPassword("fotoclip");
        nas.setShare(share);
        nas.setPath(path);
        nas.save(app);
    }

    /** Settings → NAS registration, as the user taps it. */
    private NASRegisterActivity openRegisterFromSettings() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btnNasRegist).performClick();
        // nextStarted skips the permission request, so the first real start is the register
        // screen, whose intent then builds it.
        Intent next = nextStarted();
        assertEquals(NASRegisterActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(NASRegisterActivity.class, next).setup().get();
    }

    /** Waits for the search the register screen starts (found: the stand-in NAS answered it). */
    private ListView searchedList(NASRegisterActivity reg, boolean found) {
        ListView list = reg.findViewById(R.id.nasList);
        if (found) {
            // More than one row means at least one found NAS besides the manual-setting row;
            // waiting for the progress dialog to close also makes sure the search has ended.
            waitFor(() -> list.getAdapter().getCount() > 1 && ShadowDialog.getShownDialogs().stream()
                    .noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        } else {
            // A search that finds nothing shows the none dialog, which is confirmed so the list
            // can be used.
            yes(waitDialog(R.string.dialog_search_nas_none));
        }
        return list;
    }

    private void click(ListView list, int position) {
        // Idles before so the adapter is current and after so the click's posted work runs; the
        // row view comes fresh from the adapter rather than from the laid-out list.
        idle();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle();
    }

    /** Clicks a folder row; SMB checks run in the background, so wait until the path shows. */
    private void open(ListView list, int position, String shown) {
        click(list, position);
        CustomListView setDir = ((View) list.getParent()).getRootView().findViewById(R.id.set_dir);
        // The click starts SMB checks in the background; the set-dir row's subtext changing to the
        // expected path marks that the folder opened.
        waitFor(() -> shown.equals(setDir.getSubText()));
    }

    private int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Only CustomListView rows carry a name; other rows are skipped.
            if (row instanceof CustomListView && name.equals(((CustomListView) row).getText())) return i;
        }
        fail("no row " + name);
        // fail() throws, so this -1 is never returned.
        return -1;
    }

    /** The latest showing dialog (with the message, when one is given), once there is one. */
    private AlertDialog waitDialog(int messageId) {
        AlertDialog[] found = {null};
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // ProgressDialog extends AlertDialog, so it is excluded explicitly; messageId 0
                // accepts any showing alert, and String.valueOf turns a null message into "null".
                // Because the loop keeps the last match, the latest shown dialog wins.
                if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog) && (messageId == 0
                        || app.getString(messageId).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void yes(AlertDialog dialog) {
        // Idling afterwards runs the work the positive button posts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The next screen or browser started, past the storage permission request ActivityBase makes. */
    private Intent nextStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Permission requests recorded as started activities are dropped; null comes back when
        // nothing else was started.
        while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    private Intent waitStarted() {
        Intent[] seen = {null};
        // A lambda cannot assign a local, so the intent is stored in the array; each call consumes
        // one recorded start.
        waitFor(() -> (seen[0] = nextStarted()) != null);
        return seen[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Background work (SMB, UDP) runs on real threads: idle the main looper until cond holds. */
    private static void waitFor(BooleanSupplier cond) {
        // The 30-second deadline bounds every wait; the looper is idled before each check so
        // callbacks posted from background threads run. Interruption is rethrown unchecked because
        // BooleanSupplier and this helper declare no checked exception.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
