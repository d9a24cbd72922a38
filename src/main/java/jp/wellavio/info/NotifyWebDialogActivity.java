/*
 * Shows a web page in a dialog-style activity with a progress bar and a close button. The URL
 * comes from the "URL" intent extra. When that extra is absent, AppInformation is asked for one,
 * and a bundled asset page is used if it returns none. The load is then posted to the main looper.
 * Only the starting URL loads inside the WebView. Any other navigation is handed to an ACTION_VIEW
 * intent and the WebView stops.
 */
package jp.wellavio.info;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import jp.wellavio.appinformationOrg.AppInformation;
import jp.wellavio.appinformationOrg.listener.InformationListener;
import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.view.ActivityBase;


public class NotifyWebDialogActivity extends ActivityBase {

    private String mUrl;
    private WebView wv;
    private Handler mHandler;
    private ProgressBar progressBar;
    private WebSettings webSettings;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Bound to the main looper so the load from the AppInformation callback is posted to the
        // UI thread, where WebView calls belong.
        mHandler = new Handler(getMainLooper());

        mUrl = getIntent().getStringExtra("URL");

        // Keeps the screen on while this activity is in the foreground.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.push_webview_dialog);

        progressBar         = (ProgressBar)findViewById(R.id.progressBar);
        wv = (WebView) findViewById(R.id.webView1);
        // Cache, history and find-in-page matches are cleared so the page is fetched fresh instead
        // of from an earlier visit.
        wv.clearCache(true);
        wv.clearHistory();
        wv.clearMatches();
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Plain string equality: a link or redirect to any other string, even one that
                // differs only by a trailing slash, goes to an external app instead of this
                // WebView.
                if (mUrl.equals(url) == false) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // When no app can open the link, the error is only printed. Loading is
                        // still stopped and the link is treated as handled.
                        e.printStackTrace();
                    }
                    view.stopLoading();
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });

        webSettings = wv.getSettings();
        // JavaScript is enabled because the displayed pages rely on it. The lint warning is
        // suppressed on onCreate.
        webSettings.setJavaScriptEnabled(true);

        // With no extra, the URL is fetched asynchronously. Until the callback runs, nothing is
        // loaded.
        if (mUrl == null) {
            AppInformation appInfo = new AppInformation(this);
            appInfo.getInformation(new InformationListener() {
                @Override
                public void onResult(boolean result, String url) {
                    if (url != null) {
                        mUrl = url;
                    } else {
                        // Used when the lookup returns no URL, whatever its result flag says.
                        mUrl = "file:///android_asset/info/nascamera_off.html";
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            wv.loadUrl(mUrl);
                        }
                    });
                }
            });
        } else {
            wv.loadUrl(mUrl);
        }

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // super.onCreate runs last, after the layout, WebView client and first load are set up.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
