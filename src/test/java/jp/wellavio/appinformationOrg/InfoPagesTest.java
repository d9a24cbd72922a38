/*
 * Drives the info pages from the app's first screen, against a JsonHost serving a notice JSON that
 * each test writes into a temporary folder. The licence screen starts InformationActivity. The
 * JavaScript the activity evaluates into its WebView is read back as the "scenes", and taps on
 * custom-scheme links are fed to its WebViewClient. Preference files record what was read, which
 * decides what a later start shows. Other tests cover the host being down, presenting from the
 * application context, and the activity releasing its local port when destroyed.
 */
package jp.wellavio.appinformationOrg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import jp.wellavio.appinformationOrg.activity.InformationActivity;
import jp.wellavio.fotoclip.LicenseActivity;
import jp.wellavio.fotoclip.R;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

    static final String PAGES = "http://127.0.0.1:8055/appinformation/infopages.html";

    /**
     * A fresh empty folder per test, deleted afterwards, so the JSON written by one test never
     * serves another.
     */
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private JsonHost host;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void stopHost() throws Exception {
        // host stays null in tests that serve nothing, such as the host-down one.
        if (host != null) host.stop();
    }

    /** Serves the app's notice JSON from the stand-in host. */
    static JsonHost serve(File root, String json) throws Exception {
        File file = new File(root, "update.example/lib/app/fotoclip/android.json");
        // The file path mirrors the host and path of the URL the notice JSON is fetched from;
        // mkdirs is needed because the temporary folder starts empty.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        return JsonHost.start(Integer.getInteger("http.proxyPort"), root);
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    /** Starts the licence screen (the first screen) and returns the info pages it opens, or null. */
    private ActivityController<InformationActivity> firstScreenStartsPages() throws Exception {
        Robolectric.buildActivity(LicenseActivity.class).setup();
        // Polls about 4 seconds (80 × 50 ms); each getNextStartedActivity call consumes one
        // recorded start, so starts of other classes are passed over and dropped, and null tells a
        // test that no info pages opened.
        for (int i = 0; i < 80; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent().getClassName().equals(InformationActivity.class.getName())) {
                return Robolectric.buildActivity(InformationActivity.class, intent).setup();
            }
        }
        return null;
    }

    /** The scenes the activity injects into the page on a resource load. */
    private static String scenes(ActivityController<InformationActivity> pages) {
        WebView webView = pages.get().findViewById(R.id.webView);
        assertEquals(PAGES, shadowOf(webView).getLastLoadedUrl());
        // Firing onLoadResource for the page URL by hand makes the activity push its scenes;
        // getLastEvaluatedJavascript then holds that script, or null if nothing was evaluated.
        shadowOf(webView).getWebViewClient().onLoadResource(webView, PAGES);
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private static void tap(ActivityController<InformationActivity> pages, String url) {
        WebView webView = pages.get().findViewById(R.id.webView);
        // Feeds a custom-scheme URL straight to the WebViewClient, as a navigation from the page
        // would; the return value is ignored.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private String pref(String file, String key) throws Exception {
        String value = null;
        // Polls up to about 3 seconds (60 × 50 ms) because the write may land after the tap
        // returns; a key never written yields null, which fails the caller's assertEquals.
        for (int i = 0; i < 60 && value == null; i++) {
            Thread.sleep(50);
            value = app.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
        }
        return value;
    }

    @Test
    public void firstStartShowsTermsThenTheNoticeAndLaterOnlyANewNotice() throws Exception {
        host = serve(root.getRoot(), "{\"notifyid\":\"1\",\"url\":\"http://update.example/info/notice1.html\",\"terms_id\":\"1\",\"terms_url\":\"http://update.example/info/terms.html\"}");
        ActivityController<InformationActivity> pages = firstScreenStartsPages();
        assertNotNull(pages);
        String scenes = scenes(pages);
        // With terms_id 1 not yet recorded, the terms scene must come before the notice with
        // notifyid 1, so page 0 below is the terms and page 1 the notice.
        assertTrue(scenes, scenes.indexOf("利用規約") < scenes.indexOf("http://update.example/info/notice1.html"));
        assertTrue(scenes.contains("http://127.0.0.1:8055/appinformation/terms.html"));
        assertTrue(get("http://127.0.0.1:8055/appinformation/terms.html").contains("利用規約"));
        assertTrue(get(PAGES).contains("<head>\n<meta charset=\"utf-8\">"));

        tap(pages, "page://0");
        tap(pages, "read://");
        tap(pages, "page://1");
        tap(pages, "exit://");
        assertTrue(pages.get().isFinishing());
        assertEquals("1", pref("TermsInfo", "terms_once"));
        assertEquals("1", pref("AppInformation", "notifyid"));
        pages.destroy();

        // Same JSON, both ids already recorded: the licence screen must not open the info pages
        // again within the 4-second poll.
        assertNull(firstScreenStartsPages());

        // The old host is stopped first since the new one takes the same proxy port; notifyid
        // rises to 2 while terms_id stays 1, so only the new notice may appear.
        host.stop();
        host = serve(root.getRoot(), "{\"notifyid\":\"2\",\"url\":\"http://update.example/info/notice2.html\",\"terms_id\":\"1\",\"terms_url\":\"http://update.example/info/terms.html\"}");
        pages = firstScreenStartsPages();
        scenes = scenes(pages);
        assertTrue(scenes.contains("notice2.html"));
        assertFalse(scenes.contains("利用規約"));
        pages.destroy();
    }

    @Test
    public void firstStartWithTheHostDownShowsTheBundledTermsOnly() throws Exception {
        // No host is started, so the notice JSON cannot be fetched and only the bundled terms
        // reach the scenes.
        ActivityController<InformationActivity> pages = firstScreenStartsPages();
        String scenes = scenes(pages);
        assertTrue(scenes.contains("http://127.0.0.1:8055/appinformation/terms.html"));
        assertFalse(scenes.contains("お知らせ"));

        // Tapping the page's link (after the one-second guard) needs the host: a toast instead.
        Thread.sleep(1100);
        tap(pages, "link://");
        // The toast comes after the failed connection, so poll up to about 4 seconds, idling the
        // main looper each time; getTextOfLatestToast stays null until one is shown.
        for (int i = 0; i < 80 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.cannot_connect_internet), ShadowToast.getTextOfLatestToast());
        tap(pages, "exit://");
        assertEquals(Activity.RESULT_OK, shadowOf(pages.get()).getResultCode());
        pages.destroy();
    }

    @Test
    public void pagesOnTheApplicationContextStartInANewTask() throws Exception {
        TermsInformation terms = new TermsInformation(app);
        terms.mOfflineOnly = true;
        List<InformationBase> list = new ArrayList<>();
        list.add(terms);
        // The cast passes the application, not an activity, so the start is requested from a plain
        // Context and read back from the application shadow.
        new InfoPages().presentOn((Context) app, list);
        Intent intent = null;
        for (int i = 0; i < 80 && intent == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(intent);
        assertEquals(InformationActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void pagesWithNothingLeftToShowFinishAndFreeThePort() throws Exception {
        TermsInformation terms = new TermsInformation(app);
        terms.mOfflineOnly = true;
        // isFirstTime() is called on the item before it is serialised; after that the activity is
        // expected to have nothing left to show and to finish during setup.
        terms.isFirstTime();
        List<InformationBase> list = new ArrayList<>();
        list.add(terms);
        // Builds the activity straight from an intent carrying the serialised list as the "pages"
        // extra, without going through presentOn.
        Intent intent = new Intent(app, InformationActivity.class).putExtra("pages", InfoPages.informationToSerializable(list));

        ActivityController<InformationActivity> pages = Robolectric.buildActivity(InformationActivity.class, intent).setup();
        assertTrue(pages.get().isFinishing());
        pages.destroy();
        // A successful connect reaches the AssertionError, which the catch does not intercept;
        // only ConnectException, meaning nothing listens on the port after destroy, passes.
        try (Socket s = new Socket("127.0.0.1", 8055)) {
            throw new AssertionError("port 8055 still bound after onDestroy");
        } catch (ConnectException expected) {
        }
    }
}
