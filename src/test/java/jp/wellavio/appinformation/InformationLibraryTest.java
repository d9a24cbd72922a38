/*
 * Checks the information library end to end under Robolectric. A caller activity presents the info
 * pages, and the started InformationActivity loads its local page. Simulated taps on the page's
 * custom-scheme links then walk through the notice and the terms, and the exit tap leaves the read
 * state in shared preferences. A second test runs two JSON receivers at once. A JsonHost is
 * started before and stopped after every test, so each test sees the same served files.
 */
package jp.wellavio.appinformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import jp.wellavio.appinformation.activity.InformationActivity;
import jp.wellavio.appinformation.listener.InformationJsonReceiverListener;
import jp.wellavio.notifylib.R;
import jsonhost.JsonHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InformationLibraryTest {

    private JsonHost host;

    @Before
    public void startHost() throws Exception {
        // Listens on the port named by the http.proxyPort system property and answers from the
        // files under stubs/jsonhost/www; the @After stop frees that port for the next test.
        host = JsonHost.start(Integer.getInteger("http.proxyPort"), new File("stubs/jsonhost/www"));
    }

    @After
    public void stopHost() throws Exception {
        host.stop();
    }

    /**
     * The "\\A" delimiter matches only at the start of input, so next() returns the whole body as
     * one token; an empty body makes Scanner.next() throw NoSuchElementException instead of
     * returning "".
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    @Test
    public void callerPresentsTheNoticeAndTermsAndExitMarksThemRead() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        new InfoPages().presentOn(caller);

        Intent intent = null;
        // The activity start may arrive late, so poll up to 100 times, 50 ms apart (about 5
        // seconds), idling the main looper each round so posted work runs; intent stays null if
        // nothing started and the assertNotNull fails.
        for (int i = 0; i < 100 && intent == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(intent);
        assertEquals(InformationActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<InformationActivity> controller = Robolectric.buildActivity(InformationActivity.class, intent).setup();
        WebView webView = controller.get().findViewById(R.id.webView);
        String page = "http://127.0.0.1:8055/appinformation/infopages.html";
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertTrue(get(page).contains("infopages.js"));

        // The notice from the URL list's JSON first, then the bundled terms; the button of each.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.shouldOverrideUrlLoading(webView, "page://0");
        client.shouldOverrideUrlLoading(webView, "read://");
        client.shouldOverrideUrlLoading(webView, "page://1");
        client.shouldOverrideUrlLoading(webView, "exit://");
        assertTrue(controller.get().isFinishing());

        Context app = RuntimeEnvironment.getApplication();
        assertEquals("1", app.getSharedPreferences("AppInformation", Context.MODE_PRIVATE).getString("notifyid", null));
        assertEquals("1", app.getSharedPreferences("TermsInfo", Context.MODE_PRIVATE).getString("terms_once", null));
        controller.destroy();
    }

    @Test
    public void twoFetchesStartedTogetherEachGetTheirOwnAnswer() throws Exception {
        // Each listener writes only the slot of its captured copy n, so the two answers cannot
        // overwrite each other; an array is used because the anonymous class may only capture
        // effectively final locals.
        final Object[] answers = new Object[2];
        InformationJsonReceiver[] receivers = new InformationJsonReceiver[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            receivers[i] = new InformationJsonReceiver();
            receivers[i].setReceiveListener(new InformationJsonReceiverListener() {
                @Override
                public void onReceiveJson(JSONObject oSet) {
                    // A null object is stored as the text "null", which keeps the slot non-null so
                    // the polling loop below can tell "answered with nothing" from "not answered
                    // yet".
                    answers[n] = oSet == null ? "null" : oSet.optString("notifyid");
                }
                @Override
                public void onFailReceiveJson() {
                    answers[n] = "failed";
                }
            });
        }
        receivers[0].GetJsonData("http://update.example/lib/app/fotoclip/android.json");
        // This URL names an HTML page, not JSON, so its receiver is expected to report a null
        // object; pairing one good and one bad fetch shows whether the answers get swapped.
        receivers[1].GetJsonData("http://update.example/info/notice1.html");
        for (int i = 0; i < 100 && (answers[0] == null || answers[1] == null); i++) {
            Thread.sleep(50);
        }
        assertEquals("1", answers[0]);
        assertEquals("null", answers[1]);
    }
}
