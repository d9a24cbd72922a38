package jp.wellavio.fotoclip;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.view.ActivityBase;
import jp.wellavio.fotoclip.view.setting.FrgNASRegister;

/**
 * Hosts the NAS registration screens from Settings. FrgNASRegister is the root fragment in
 * R.id.flNasRegistFrgm; the fragments after it share the NasSettings held here.
 */
public class NASRegisterActivity extends ActivityBase {

	private NasSettings mNasSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_nas_register);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The root is not put on the back stack, so back on it closes this screen.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.flNasRegistFrgm, new FrgNASRegister());
			transaction.commit();
		}

		((Button) findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	public NasSettings getmNasSettings() {
		return mNasSettings;
	}

	public void setmNasSettings(NasSettings mNasSettings) {
		this.mNasSettings = mNasSettings;
	}

	/**
	 * popBackStack is asynchronous: FrgNASSelectDirectory presses the back button inside
	 * onCreateView, while a transaction is running.
	 */
	@Override
	public void onBackPressed() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager.getBackStackEntryCount() != 0) {
			fragmentManager.popBackStack();
		} else {
			finish();
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
	}
}
