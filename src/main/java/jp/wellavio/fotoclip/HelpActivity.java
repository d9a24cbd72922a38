/*
 * Portrait help screen that keeps the display on and loads the page named by the help_url string
 * resource into a WebView as UTF-8. The on-screen back button and the hardware back key both go
 * through activityFinish, which closes the activity with a slide-right transition.
 */
package jp.wellavio.fotoclip;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import jp.wellavio.fotoclip.view.ActivityBase;

public class HelpActivity extends ActivityBase {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_help);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		createView();
	}

	private void createView() {
		mWebView = (WebView) findViewById(R.id.wvHelp);
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		String path = getString(R.string.help_url);
		mWebView.loadUrl( path );

		Button btnBack = (Button)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activityFinish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch( keyCode ){
			case KeyEvent.KEYCODE_BACK:
				activityFinish();
				// Back is handled here and never reaches super.onKeyDown.
				return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void activityFinish() {
		this.finish();
		// overridePendingTransition has to follow finish() for the exit to use these animations.
		overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
	}

}
