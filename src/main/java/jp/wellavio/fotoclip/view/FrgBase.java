/*
 * Base fragment that inflates the layout given by getScreenId and passes the root view to
 * initViews before returning it. onBackPress returns NOT_HANDLE_EVENT unless a subclass overrides
 * it to return ALREADY_HANDLE_EVENT.
 */
package jp.wellavio.fotoclip.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class FrgBase extends Fragment {

    public static int ALREADY_HANDLE_EVENT = 1;
    public static int NOT_HANDLE_EVENT = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getScreenId(), container, false);
        initViews(root);
        return root;
    }

    public abstract int getScreenId();
    public abstract void initViews(View root);

    public int onBackPress() {
        return NOT_HANDLE_EVENT;
    }
}
