/*
 * Shows the registered NAS device's own web page inside a WebView. The stored NAS settings supply
 * an IP address, which is loaded as a plain http URL with JavaScript enabled. A WebViewClient
 * turns the title-bar progress indicator on when a page starts loading and off when it finishes.
 * The replay button reloads the current page, and the back button closes the screen through the
 * overridden finish, so the exit slides to the right.
 */
package jp.wellavio.fotoclip;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.view.ActivityBase;

public class NASSettingActivity extends ActivityBase {

    private WebView mWebView;

    private NasSettings mNasSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_nas_setting);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        createView();
    }

    private void createView() {
        mNasSettings = NasSettings.load(this);

        mWebView = (WebView) findViewById(R.id.wvNasSetting);
        // The client is set before loadUrl, so the first load already reports its start and finish
        // to the progress indicator.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                setProgressBarIndeterminateVisibility(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setProgressBarIndeterminateVisibility(false);
            }
        });
        String url = "http://" + mNasSettings.getIp();
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(url);

        ((Button) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((ImageButton) findViewById(R.id.btnImageReplay)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.reload();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is set right after super.finish so it replaces the default exit
        // animation. The on-screen back button and the system back key both end up here.
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }
}
