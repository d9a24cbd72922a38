/*
 * Robolectric tests for the Info and Terms buttons of SettingActivity and for
 * NotifyWebDialogActivity, the WebView dialog they open. A test writes the notice JSON under a
 * temporary root and starts JsonHost, which serves it as a proxy. It then clicks a button and
 * pumps the main looper until an activity start, a loaded URL or a toast shows up. The host field
 * links serve and stopHost, so a host that a test replaces or stops early is never stopped twice.
 */
package jp.wellavio.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.SettingActivity;
import jsonhost.JsonHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotifyWebDialogActivityTest {

    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    /**
     * Set by serve and stopped after each test; a test that stops it itself sets it to null, so
     * stopHost skips it.
     */
    private JsonHost host;
    private final Application app = RuntimeEnvironment.getApplication();
    private SettingActivity settings;

    @Before
    public void openSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @After
    public void stopHost() throws Exception {
        if (host != null) host.stop();
    }

    private void serve(String json) throws Exception {
        File file = new File(root.getRoot(), "update.example/lib/app/fotoclip/android.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        // The port is taken from the http.proxyPort system property, the same one the app's
        // connections are sent through; if it is unset, unboxing the null throws.
        host = JsonHost.start(Integer.getInteger("http.proxyPort"), root.getRoot());
    }

    /**
     * Tries up to 80 times, 50 ms apart (about 4 s), and idles the main looper each time so posted
     * work runs. getNextStartedActivity consumes each intent, so intents for other classes are
     * dropped. Returns null on timeout.
     */
    private Intent started(Class<?> activity) throws Exception {
        for (int i = 0; i < 80; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Settings → Info, and the URL the notice dialog loads. */
    private String infoLoads() throws Exception {
        settings.findViewById(R.id.btnInfo).performClick();
        Intent intent = started(NotifyWebDialogActivity.class);
        assertNotNull(intent);
        NotifyWebDialogActivity dialog = Robolectric.buildActivity(NotifyWebDialogActivity.class, intent).setup().get();
        WebView webView = dialog.findViewById(R.id.webView1);
        // Waits up to 80 × 50 ms for the WebView's first load.
        for (int i = 0; i < 80 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void infoShowsTheNoticeOrTheOfflinePageWhenTheHostFails() throws Exception {
        serve("{\"notifyid\":\"3\",\"url\":\"http://update.example/info/notice1.html\",\"terms_id\":\"1\",\"terms_url\":\"http://update.example/info/terms.html\"}");
        // While the host answers, the dialog loads the JSON's url field.
        assertEquals("http://update.example/info/notice1.html", infoLoads());

        host.stop();
        host = null;
        // With the host gone, the dialog loads the bundled offline page instead.
        assertEquals("file:///android_asset/info/nascamera_off.html", infoLoads());
        // open throws if the asset is not packaged, so this checks the fallback page exists.
        app.getAssets().open("info/nascamera_off.html").close();
    }

    @Test
    public void aLinkOnThePageOpensInTheBrowserAndNotInTheDialog() throws Exception {
        Intent intent = new Intent(app, NotifyWebDialogActivity.class).putExtra("URL", "http://update.example/info/terms.html");
        NotifyWebDialogActivity dialog = Robolectric.buildActivity(NotifyWebDialogActivity.class, intent).setup().get();
        WebView webView = dialog.findViewById(R.id.webView1);
        // true means the WebView does not follow the link itself; the activity has started a VIEW
        // intent for it instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://update.example/info/notice1.html"));
        Intent view = shadowOf(app).getNextStartedActivity();
        // Skips other started intents. If no VIEW intent is found, view is null and the next line
        // throws.
        while (view != null && !Intent.ACTION_VIEW.equals(view.getAction())) {
            view = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("http://update.example/info/notice1.html", view.getDataString());
    }

    @Test
    public void termsOpensTheTermsUrlOrToastsWhenThereIsNone() throws Exception {
        serve("{\"notifyid\":\"3\",\"url\":\"http://update.example/info/notice1.html\",\"terms_id\":\"1\",\"terms_url\":\"http://update.example/info/terms.html\"}");
        settings.findViewById(R.id.btnTerms).performClick();
        Intent intent = started(NotifyWebDialogActivity.class);
        // The terms_url of the JSON reaches the dialog as the URL extra.
        assertEquals("http://update.example/info/terms.html", intent.getStringExtra("URL"));

        host.stop();
        // The second JSON has no terms_id or terms_url.
        serve("{\"notifyid\":\"3\",\"url\":\"http://update.example/info/notice1.html\"}");
        settings.findViewById(R.id.btnTerms).performClick();
        for (int i = 0; i < 80 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The app's failure toast text.
        assertEquals("表示に失敗しました", ShadowToast.getTextOfLatestToast());
    }
}
