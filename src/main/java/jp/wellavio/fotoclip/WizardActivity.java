/*
 * Decides at launch whether the setup wizard is needed and otherwise hosts its steps. onCreate
 * sends the user straight to MainActivity when the PREF_WIZARD_IS_SHOW preference is true or saved
 * NAS settings exist; otherwise it places FrgWizardStart in the flWizardFrg container. Back-stack
 * entries are walked back by both the on-screen back button and the system back key. Public
 * helpers let other code switch the header between a text title and an image, toggle the back
 * button, and keep an in-progress NasSettings on the activity.
 */
package jp.wellavio.fotoclip;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.view.ActivityBase;
import jp.wellavio.fotoclip.view.wizard.FrgWizardStart;

public class WizardActivity extends ActivityBase {
    private Context mContext;

    private NasSettings mNasSettings;

    private TextView tvTitle;
    private ImageView ivTitle;

	private Button mBackbtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
		super.onCreate(savedInstanceState);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_wizard);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isShowWizard = sharedPreferences.getBoolean("PREF_WIZARD_IS_SHOW", false);
        if (isShowWizard) {
            // プリファレンスに保存されていたらスキップ
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Writes false for PREF_WIZARD_TO_VIEWER before leaving; apply saves it
            // asynchronously, so the redirect does not wait for disk.
            editor.putBoolean("PREF_WIZARD_TO_VIEWER", false);
            editor.apply();

            finishToMainActivity();
            return;
        }

		// A null state means first creation; on recreation the fragment manager restores the
		// existing step, so adding FrgWizardStart again would layer a second copy.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.flWizardFrg, new FrgWizardStart());
			transaction.commit();
		}

        if (NasSettings.load(this).isExist()) {
            finishToMainActivity();
        }

	    // The header back button reuses onBackPressed, so it pops a wizard step the same way the
	    // system key does.
	    mBackbtn = (Button)findViewById(R.id.btnBack);
        mBackbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tvTitle = (TextView)findViewById(R.id.tvTitle);
        ivTitle = (ImageView)findViewById(R.id.ivTitle);
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 画面離れる時に呼び出し
     * @see android.support.v4.app.FragmentActivity
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

	/**
	 * Holds the settings built during the wizard; it stays null until setmNasSettings is called.
	 */
	public NasSettings getmNasSettings() {
		return mNasSettings;
	}

	public void setmNasSettings(NasSettings mNasSettings) {
		this.mNasSettings = mNasSettings;
	}

	@Override
	public void finish() {
		super.finish();
	}

    /**
     * The slide transition is set right after startActivity so it applies to this switch;
     * super.finish is then called directly to close the wizard.
     */
    public void finishToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        this.overridePendingTransition(R.animator.slide_in_up, R.animator.slide_out_down);
        super.finish();
    }

	@Override
	public void onBackPressed() {
		// With back-stack entries, only the latest wizard step is popped; with none, the default
		// handling closes the activity.
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager == null) {
			super.onBackPressed();
		} else if (fragmentManager != null && fragmentManager.getBackStackEntryCount() != 0) {
			fragmentManager.popBackStack();
		} else {
			super.onBackPressed();
		}
	}

    public String getPackageN() {
        return this.getPackageName();
    }

	public void showBackBtn(boolean isShow) {
		if (isShow) {
			mBackbtn.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the button's space, so the rest of the header does
			// not shift.
			mBackbtn.setVisibility(View.INVISIBLE);
		}
	}

    public void setNavigationText(int resId) {
        tvTitle.setVisibility(View.VISIBLE);
        ivTitle.setVisibility(View.GONE);
        tvTitle.setText(getText(resId));
    }

    public void setNavigationImage() {
        tvTitle.setVisibility(View.GONE);
        ivTitle.setVisibility(View.VISIBLE);
    }


}
