/*
 * Wizard step for the auto-delete setting that also decides which step comes next. The flag is
 * loaded from the default shared preferences in onCreate and applied to the toggle in onStart.
 * Each toggle change stores it again with apply. The next button sends the user straight to the
 * finish step when auto-delete is on, or to the auto-compress step when it is off.
 */
package jp.wellavio.fotoclip.view.wizard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.view.setting.CustomListView;


public class FrgWizardSettingAutoDelete extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {


    private CustomListView nvAutoDeleteSetting;
    private ToggleButton mTgBtnAutoDelete;
    /**
     * Holds the flag between onCreate and onStart and follows each toggle change so a return via
     * back shows the last choice.
     */
    private boolean mAutoDeleteChecked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to false when the preference has never been written.
        mAutoDeleteChecked = pref.getBoolean("SETTING_AUTO_DELETE_MODE", Boolean.FALSE);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frgm_wizard_setting_auto_delete, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // btn_next lives in the activity's layout and is shared with the other wizard steps, so
        // this step re-registers itself as its listener each time it starts.
        Button btn_next = (Button) getActivity().findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);

        mTgBtnAutoDelete = (ToggleButton) getActivity().findViewById(R.id.tgbtnSwitchAutoDelete);
        // Restored before the listener is set, so this does not write the preference again.
        mTgBtnAutoDelete.setChecked(mAutoDeleteChecked);
        mTgBtnAutoDelete.setOnCheckedChangeListener(this);

        nvAutoDeleteSetting = (CustomListView) getActivity().findViewById(R.id.nvAutoDeleteSetting);
        nvAutoDeleteSetting.setMainTextViewSize(18.f);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_next) {
            // Reads the toggle itself rather than the field. Checked skips the compression step,
            // for example on -> FrgWizardFinish, off -> FrgWizardSettingAutoCompress.
            Fragment fragment = (mTgBtnAutoDelete.isChecked()) ? new FrgWizardFinish() : new FrgWizardSettingAutoCompress();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(
                    R.animator.slide_in_right, R.animator.slide_out_left,
                    R.animator.slide_in_left, R.animator.slide_out_right);
            ft.replace(R.id.flWizardFrg, fragment);
            // Both branches go on the back stack, so back from either next step returns here.
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = pref.edit();
        int button_id = buttonView.getId();
        // Only this toggle's id is acted on. Other views leave the preference unchanged.
        if (button_id == R.id.tgbtnSwitchAutoDelete) {
            mAutoDeleteChecked = isChecked;
            editor.putBoolean("SETTING_AUTO_DELETE_MODE", isChecked);
            editor.apply();
        }
    }
}
