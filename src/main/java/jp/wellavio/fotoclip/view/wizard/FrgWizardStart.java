/*
 * First wizard page. On start it takes over the activity's shared Next button, sets the navigation
 * image and hides Back. Next shows Back again and slides in the NAS registration page.
 */
package jp.wellavio.fotoclip.view.wizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.WizardActivity;

/**
 * ウィザードの開始画面. Next goes on to the NAS search.
 */
public class FrgWizardStart extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frgm_wizard_start, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        Button btnNext = (Button) getActivity().findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);

        ((WizardActivity) getActivity()).setNavigationImage();
        ((WizardActivity) getActivity()).showBackBtn(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_next) {
            ((WizardActivity) getActivity()).showBackBtn(true);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // The first two animators run on this forward change; the last two run in reverse when
            // the back stack pops.
            ft.setCustomAnimations(
                    R.animator.slide_in_right, R.animator.slide_out_left,
                    R.animator.slide_in_left, R.animator.slide_out_right);
            ft.replace(R.id.flWizardFrg, new FrgWizardNasRegister());
            // Keeping this change on the back stack lets Back return to this page. onStart then
            // runs again, hiding Back and rebinding Next.
            ft.addToBackStack(null);
            ft.commit();
        }
    }
}
