/*
 * Lets the wizard user pick a NAS found by a background network search, or go to manual entry when
 * no row is picked. Search results arrive through the SearchNas callbacks and are appended to the
 * list the adapter shows. Tapping a row records the device and enables the activity's Next button.
 * Next runs a login check on a background task: a failed login opens a credentials dialog, and any
 * other result, or a successful retry, sends the settings as a Bundle to
 * FrgWizardNasSelectDirectory. mNasSettings, selectedDevice and selectPosition are shared between
 * the click handlers and the adapter's row drawing.
 */
package jp.wellavio.fotoclip.view.wizard;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zennolor.samba.SmbCifs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.WizardActivity;
import jp.wellavio.fotoclip.content.SearchNas;
import jp.wellavio.fotoclip.content.SearchNas.SearchNasCallback;
import jp.wellavio.fotoclip.model.Constants;
import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.utils.Utils;
import jp.wellavio.fotoclip.view.setting.CustomListView;
import jp.wellavio.fotoclip.view.setting.FrgNasManualSetting;
import jp.wellavio.magicalfinder.DeviceSearch.DeviceInfo;

import timber.log.Timber;

/**
 * ＮＡＳの自動/手動登録選択のフラグメント.
 *
 */
public class FrgWizardNasRegister extends Fragment implements OnClickListener, OnItemClickListener,
                                                              SearchNasCallback {
    /**
     * Working copy of the settings, loaded in onCreateView. It is filled from the chosen device
     * and credentials, and its values travel on as Bundle strings in nextFragment.
     */
    private NasSettings mNasSettings;
    /**
     * Credentials typed into the login dialog, kept so that pressing Next again on the same device
     * sends them rather than leaving them out after clear().
     */
    private String tmpUsername;
    private String tmpPassword;
    /**
     * Device of the most recent Next press. It is compared by MAC address with the current
     * selection to decide whether tmpUsername and tmpPassword still apply.
     */
    private DeviceInfo lastTriedDevice;
    private ListViewAdapter adapter;
    /**
     * List created in onCreate and handed to the adapter, which keeps this same instance as its
     * backing list.
     */
    private List<DeviceInfo> nasList;
    /**
     * Adapter position of the checked row, or null when none is checked; getView shows the check
     * icon only on this row.
     */
    private Integer selectPosition = null;
    private Button btnNext;
    /**
     * Device of the last tapped row; null means Next opens manual entry instead of running a login
     * check.
     */
    private DeviceInfo selectedDevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nasList = new ArrayList<>();

        // The search starts before onCreateView has built the adapter, and the callbacks below use
        // adapter, so they rely on it being set by the time results are delivered.
        searchNas();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frgm_wizard_nas_register, null);

        ListView listView = (ListView) rootView.findViewById(R.id.nasList);
		adapter = new ListViewAdapter(getActivity(), nasList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Loaded before any row can be tapped, since onItemClick writes into it.
        mNasSettings = NasSettings.load(getActivity());

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The Next button belongs to the activity's layout, not to this fragment's view, so it is
        // looked up through the activity each time the fragment starts.
        btnNext = (Button) getActivity().findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
        // Each start, including a return from the back stack, disables Next and clears the check
        // mark, so the user must tap a row again; selectedDevice itself keeps its value.
        btnNext.setEnabled(false);
        this.selectPosition = null;

		((WizardActivity) getActivity()).setNavigationText(R.string.select_nas);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_next:
			// With no device chosen, the manual setting screen replaces the frame inside this
			// layout and is pushed on the back stack, so Back returns here.
			if (selectedDevice == null) {
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.setCustomAnimations(
						R.animator.slide_in_right, R.animator.slide_out_left,
						R.animator.slide_in_left, R.animator.slide_out_right);
				fragmentTransaction.replace(R.id.flNasRegistFrgm, new FrgNasManualSetting());
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
				return;
			}

			// Settings are cleared and rebuilt from the chosen device, with the kept credentials
			// added only when they belong to it.
			mNasSettings.clear();
            // Credentials carry over only when the same device is tried again. For example, if
            // device A failed login and the user typed credentials, a second Next on A sends them,
            // while choosing device B sends none.
            if (lastTriedDevice != null && selectedDevice.MACAddress.equals(lastTriedDevice.MACAddress)) {
                mNasSettings.setUsername(tmpUsername);
                mNasSettings.setPassword(tmpPassword);
            }
            mNasSettings.setIp(selectedDevice.IPAddress);
            mNasSettings.setMac(selectedDevice.MACAddress);
            mNasSettings.setName(selectedDevice.Name);

            // Recorded after the comparison above, so the next press compares against this
            // attempt.
            lastTriedDevice = selectedDevice;

            // The login check is network work, so it runs off the UI thread.
            new AsyncTask<Void, Void, Utils.CheckResult>() {
                @Override
                protected Utils.CheckResult doInBackground(Void... params) {
                    return Utils.loginCheck(mNasSettings, false);
                }

                @Override
                protected void onPostExecute(Utils.CheckResult result) {
                    // getActivity and getFragmentManager are usable only while the fragment is
                    // added, so a result that arrives after removal is dropped.
                    if (!isAdded()) {
                        return;
                    }
                    // Only LoginFailed asks for credentials; every other CheckResult value moves
                    // on to directory selection.
                    if( Utils.CheckResult.LoginFailed == result ) {
                        createLoginAlert();
                    } else {
                        nextFragment(true);
                    }
                }
            }.execute();
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's device is recorded in both selectedDevice and mNasSettings; onClick later
        // rebuilds mNasSettings from selectedDevice.
        selectedDevice = adapter.getItem(position);
        mNasSettings.setIp(selectedDevice.IPAddress);
        mNasSettings.setMac(selectedDevice.MACAddress);
        mNasSettings.setName(selectedDevice.Name);
        btnNext.setEnabled(true);

        this.selectPosition = position;
        // Redraws all rows so the check icon moves from the previous selectPosition to this one.
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the Bundle from mNasSettings, using the same keys that FrgWizardNasSelectDirectory
     * reads in onCreateView. It then replaces the wizard's main frame and pushes onto the back
     * stack, so Back returns to this list.
     */
    private void nextFragment(boolean login) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // アニメーション設定.
        fragmentTransaction.setCustomAnimations(
        		R.animator.slide_in_right, R.animator.slide_out_left,
        		R.animator.slide_in_left, R.animator.slide_out_right);

        Bundle bd = new Bundle();
        bd.putString("ip", mNasSettings.getIp());
        bd.putString("mac", mNasSettings.getMac());
        bd.putString("name", mNasSettings.getName());
        bd.putString("username", mNasSettings.getUsername());
        bd.putString("password", mNasSettings.getPassword());
        bd.putString("path", mNasSettings.getPath());
        bd.putString("share", mNasSettings.getShare());

        FrgWizardNasSelectDirectory fragment = new FrgWizardNasSelectDirectory();
        fragment.setArguments(bd);

        fragmentTransaction.replace(R.id.flWizardFrg, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void searchNas() {
        // SearchNas reports its outcome through this fragment's SearchNasCallback methods.
        final SearchNas search = new SearchNas(getActivity(), this);
        search.execute();

        // Watchdog thread: it only waits on the search and cancels it, while results still come
        // through the callbacks.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    // get blocks, so the wait runs on its own thread rather than the UI thread.
                    // After NAS_SEARCH_TIMEOUT (25 s), or on any other exception, the search is
                    // cancelled with interruption so it cannot run on indefinitely.
                    search.get(Constants.NAS_SEARCH_TIMEOUT, TimeUnit.MILLISECONDS);

                } catch (Exception e) {
                    search.cancel(true);

                    Timber.w(e);
                }
            }

        });

        thread.start();
    }

	// ====================== SearchNasCallback のメソッドのオーバーライド ==========================
	@Override
	public void onSuccessSearchNas(List<DeviceInfo> nasList) {
		// The field now points at the delivered list, while the adapter keeps the list made in
		// onCreate and receives these entries through addAll.
		this.nasList = nasList;
		adapter.addAll(this.nasList);
	}

	@Override
	public void onFailedSearchNas(int errResId) {

		// The message is always the no-NAS text, and OK moves the wizard to the confirm screen
		// with no arguments.
		Builder ab = new AlertDialog.Builder(getActivity());
        ab.setTitle(getString(R.string.dialog_title_confirm))
        		.setMessage(getString(R.string.dialog_search_nas_none))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentManager fragmentManager = getFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

						// アニメーション設定.
						fragmentTransaction.setCustomAnimations(
								R.animator.slide_in_right, R.animator.slide_out_left,
								R.animator.slide_in_left, R.animator.slide_out_right);

						FrgWizardNASRegisterConfirm fragment = new FrgWizardNASRegisterConfirm();
						fragmentTransaction.replace(R.id.flWizardFrg, fragment);
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
					}
				})
				.show();
	}
	// =============================================================================================

    private void createLoginAlert() {
        final EditText username = new EditText(getActivity());
        username.setInputType(InputType.TYPE_CLASS_TEXT);
        final EditText password = new EditText(getActivity());
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(username);
        linearLayout.addView(password);

        Builder ab = new AlertDialog.Builder(getActivity());
        ab.setTitle(R.string.login_text)
        .setMessage(R.string.login_message)
        .setView(linearLayout)
        .setPositiveButton(R.string.login_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String tmpUserName = username.getText().toString();
                String tmpPassword = password.getText().toString();
                SmbCifs mSmb = new SmbCifs();
                // Stored on the fragment so a later Next on the same device reuses them, as
                // onClick checks.
                FrgWizardNasRegister.this.tmpUsername = tmpUserName;
                FrgWizardNasRegister.this.tmpPassword = tmpPassword;

                mNasSettings.setUsername(tmpUserName);
                mNasSettings.setPassword(tmpPassword);
                // The login check is network work, so it runs off the UI thread.
                new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... params) {
                        // Maps the CheckResult to 3 for anything but LoginFailed and to 0
                        // otherwise; onPostExecute proceeds only on 3.
                        return Utils.loginCheck(mNasSettings, false) != Utils.CheckResult.LoginFailed ? 3 : 0;
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        if (!isAdded()) {
                            return;
                        }
                        if (result == 3) {
                            nextFragment(true);
                        } else {
                            // A failed retry only shows a message, and the user can press Next
                            // again to get a new credentials dialog.
                            new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.login_failed)
                                .setNegativeButton(R.string.ok, null)
                                .show();
                        }
                    }
                }.execute();
            }
        }).show();
    }

    /**
     * Adapter over the fragment's device list; the check mark on each row comes from the
     * fragment's selectPosition, not from the adapter.
     */
    class ListViewAdapter extends BaseAdapter {
        private Context context;
        private List<DeviceInfo> array;

        public ListViewAdapter(Context context, List<DeviceInfo> array){
            this.context = context;
            this.array = array;
        }

        @Override
        public int getCount() {
            return array.size();
        }

        /**
         * getCount reports exactly size rows, so every tapped position is below size and maps to a
         * device.
         */
        @Override
        public DeviceInfo getItem(int position) {
            // 非表示の空欄行を無視する.
            if (position == array.size()) {
                return null;
            }
        	return array.get(position);
        }       

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; callers go by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View resultView;
			CustomListView customView;
    		// Reuses a recycled CustomListView when the list offers one, so every field below must
    		// be set on each call, or the row would show another row's data.
    		if(convertView == null) {
    			customView = new CustomListView(context);
    			resultView = customView;
    		} else {
    			customView = (CustomListView)convertView;
    			resultView = convertView;
    		}

			if(position != array.size()){
				DeviceInfo info = array.get(position);

				customView.setText(info.Name);
				customView.setSubText(info.IPAddress + " / " + info.MACAddress);

				ImageView imgCheckIcon = customView.getImgCheckIcon();
				// INVISIBLE rather than GONE keeps the icon's space, so rows line up whether they
				// are checked or not.
				if(FrgWizardNasRegister.this.selectPosition != null && position == FrgWizardNasRegister.this.selectPosition) {
					imgCheckIcon.setVisibility(View.VISIBLE);
				} else {
					imgCheckIcon.setVisibility(View.INVISIBLE);
				}
			}

			return resultView;
		}

		/**
		 * Appends to the backing list, which is the fragment's original nasList, then tells the
		 * ListView to redraw.
		 */
		public void addAll(List<DeviceInfo> array) {
			this.array.addAll(array);
			notifyDataSetChanged();
		}
    }
}
