package jp.wellavio.fotoclip;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import jp.wellavio.fotoclip.utils.UiUtils;
import jp.wellavio.fotoclip.view.ActivityBase;

public class VersionActivity extends ActivityBase {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_version);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        createView();
    }

    private void createView() {
        ((Button) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityFinish();

            }
        });

        ((ImageView) findViewById(R.id.ivIcon)).setImageResource(R.drawable.ic_launcher);

        ((TextView) findViewById(R.id.tvAppTitle)).setText(R.string.app_name);

        ((TextView) findViewById(R.id.tvVersionTitle)).setText(getString(R.string.version_title));

        TextView tvVersion = (TextView) findViewById(R.id.tvVersionName);
        UiUtils.setVersionInfo(this, tvVersion);
        ((TextView) findViewById(R.id.tvCopyright)).setText(getString(R.string.copyright));
        WebView webView = (WebView)findViewById(R.id.versionInfo_webView);
        // Scrollbars are hidden. JavaScript is left at WebView's default, which is off, because
        // nothing here enables it.
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.loadUrl(getResources().getString(R.string.third_party_url));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here rather than passed to super, so it goes through activityFinish and
        // its transition and returns false. Other keys go to the superclass.
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                activityFinish();
                break;

            default:
                return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    /**
     * The transition is set right after finish so it replaces the default exit animation.
     */
    private void activityFinish() {
        this.finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);

    }
}
