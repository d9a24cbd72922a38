/*
 * Gate shown before WizardActivity. onCreate reads documentVersion from the app's manifest
 * metadata and compares it with the version Licenses saved at the last agreement; if the user
 * agreed to an equal or newer version, it opens WizardActivity and finishes at once. Otherwise it
 * shows the license in a WebView, unless the application's licenseShowing flag says one is already
 * up, and onDestroy clears that flag. Agree saves the agreement and opens the wizard; Disagree
 * asks for confirmation, then closes.
 */
package jp.wellavio.fotoclip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import jp.wellavio.fotoclip.model.PhotoUploadApplication;
import jp.wellavio.fotoclip.model.util.Licenses;
import jp.wellavio.fotoclip.view.ActivityBase;

import timber.log.Timber;

public class LicenseActivity extends ActivityBase {

	private WebView mWebView;

	private boolean mAgreeSw = false;
	private String mCurrentVersionStr = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_license);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        try{
			ApplicationInfo ai;
			ai = getPackageManager()
					.getApplicationInfo(this.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
            // Dotted version string, compared below as a number after its dots are removed.
            mCurrentVersionStr = aBundle.getString("documentVersion");
        }catch (PackageManager.NameNotFoundException e){
            Timber.w(e);
        }

        // 以前のライセンス判定
		Licenses lic = Licenses.load(this);
		if(lic.getLicenseAgreement()) {
			// A null or empty saved version counts as no agreement, so the license is shown again.
			if( null == lic.getLicenseDocumentVersion() || 0 >= lic.getLicenseDocumentVersion().length() ) {	//　空文字
				mAgreeSw = false;
			} else {
				// Both strings must hold only digits and dots or parseInt throws; "1.2.3" becomes
				// 123, so a saved 1.2.3 against a current 1.2.4 (124) fails the check below and
				// the license shows again.
				int preVersionNum = Integer.parseInt( lic.getLicenseDocumentVersion().replace(".","") );
				int newVersionNum = Integer.parseInt( mCurrentVersionStr.replace(".","") );

				if( preVersionNum >= newVersionNum ) {
					mAgreeSw = true;
				}
			}
		}

        if( !mAgreeSw ) {
            // When another LicenseActivity is already showing, this one returns without building
            // its views or setting the flag.
            if( !((PhotoUploadApplication)getApplication()).isLicenseShowing()) {
                createView();
                ((PhotoUploadApplication)getApplication()).setLicenseShowing(true);
            }

            return;
        }
		// ライセンスに再度戻らないように次の画面を表示
		Intent intent = new Intent(getApplicationContext(), WizardActivity.class);
		startActivity(intent);
		finish();
	}


	private void createView() {
		mWebView = (WebView) findViewById(R.id.wvLicense);
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		String path = getString(R.string.license_path);
		mWebView.loadUrl( path );

        Button btnAgree = (Button) findViewById(R.id.btn_Agreement);
        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving before leaving means the next launch finds the agreement and skips
                // straight to the wizard.
                saveAgreeLicense();
                activityFinish();
                Intent intent = new Intent(getApplicationContext(), WizardActivity.class);
                startActivity(intent);
            }
        });

        Button btnDisagree = (Button) findViewById(R.id.btn_Disagreement);
        btnDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
    			new AlertDialog.Builder(LicenseActivity.this).setMessage(getString(R.string.finish_message))
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface di, int i) {
									finish();
								}
							}).show();
				// The canceled result is set when the dialog opens, before the user confirms, so
				// MainActivity's startActivityForResult call gets RESULT_CANCELED when this
				// activity ends.
				setResult(RESULT_CANCELED);
            }
        });
    }


	private void saveAgreeLicense() {
		Licenses lic = Licenses.load(this);
		lic.setLicenseAgreement(true);
		// The app's own version name is stored too, but onCreate compares only the document
		// version.
		lic.setLicenseVersionName(lic.getVersionName(this));
		lic.setLicenseDocumentVersion(mCurrentVersionStr);
		lic.save(this);

		mAgreeSw = true;
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch( keyCode ){
			case KeyEvent.KEYCODE_BACK:
				activityFinish();
				return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void activityFinish() {
		this.finish();
		overridePendingTransition(R.animator.slide_in_up, R.animator.slide_out_down);
	}

	/**
	 * Clears licenseShowing so MainActivity.showScreen, or a new LicenseActivity, can show the
	 * license again.
	 */
	@Override
	protected void onDestroy() {
		((PhotoUploadApplication)getApplication()).setLicenseShowing(false);
		super.onDestroy();
	}


}
