/*
 * Last wizard page. When the activity's shared Next button is pressed, it stores two true flags in
 * the default shared preferences and asks WizardActivity to finish into the main screen.
 */
package jp.wellavio.fotoclip.view.wizard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.WizardActivity;

/**
 * ウィザードの完了画面. The button ends the wizard and opens MainActivity.
 */
public class FrgWizardFinish extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frgm_wizard_finish, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The Next button belongs to the activity, not this layout. Each page looks it up and
        // binds itself on start, which replaces the previous page's listener.
        Button btnNext = (Button) getActivity().findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_next) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putBoolean("PREF_WIZARD_IS_SHOW", true);
            editor.putBoolean("PREF_WIZARD_TO_VIEWER", true);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the main screen can read the flags straight away.
            editor.apply();

            ((WizardActivity) getActivity()).finishToMainActivity();
        }
    }
}
