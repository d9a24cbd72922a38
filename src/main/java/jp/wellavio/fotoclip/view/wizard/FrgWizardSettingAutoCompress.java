/*
 * Wizard step that lets the user turn automatic compression on or off and then go on to the finish
 * step. onCreate reads the saved flag from the default shared preferences, and onStart pushes it
 * into the switch. Each switch change writes the flag back with apply, so the field and the
 * preference stay in step. The next button is found in the hosting activity's layout rather than
 * in this fragment's view. It replaces the wizard container with the finish fragment and adds the
 * change to the back stack.
 */
package jp.wellavio.fotoclip.view.wizard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.view.setting.CustomListView;


public class FrgWizardSettingAutoCompress extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {


    private CustomListView nvAutoCompSetting;
    private SwitchCompat mTgBtnAutoCompress;
    /**
     * Mirrors the stored flag so onStart can restore the switch when the fragment returns from the
     * back stack.
     */
    private boolean mAutoCompressChecked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A missing key gives false, so compression starts off on a fresh install.
        mAutoCompressChecked = pref.getBoolean("SETTING_AUTO_COMPRESS_MODE", Boolean.FALSE);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frgm_wizard_setting_auto_compress, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Views are looked up through the activity, so they must be attached by onStart. The
        // auto-delete step also binds btn_next this way, so whichever step starts last owns the
        // click.
        Button btn_next = (Button) getActivity().findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);

        mTgBtnAutoCompress = (SwitchCompat) getActivity().findViewById(R.id.tgbtnSwitchAutoCompress);
        // The state is set before the listener is attached, so restoring it does not fire
        // onCheckedChanged and rewrite the preference.
        mTgBtnAutoCompress.setChecked(mAutoCompressChecked);
        mTgBtnAutoCompress.setOnCheckedChangeListener(this);

        nvAutoCompSetting = (CustomListView) getActivity().findViewById(R.id.nvAutoCompSetting);
        nvAutoCompSetting.setMainTextViewSize(18.f);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_next) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Enter and exit animators for going forward, then the reverse pair used when back
            // pops this transaction.
            ft.setCustomAnimations(
                    R.animator.slide_in_right, R.animator.slide_out_left,
                    R.animator.slide_in_left, R.animator.slide_out_right);
            ft.replace(R.id.flWizardFrg, new FrgWizardFinish());
            // Back returns to this step with the switch restored from mAutoCompressChecked.
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = pref.edit();
        int button_id = buttonView.getId();
        // Only the auto-compress switch is handled. An editor is still created for any other view,
        // but nothing is written.
        if (button_id == R.id.tgbtnSwitchAutoCompress) {
            mAutoCompressChecked = isChecked;
            editor.putBoolean("SETTING_AUTO_COMPRESS_MODE", isChecked);
            editor.apply();
        }
    }
}
