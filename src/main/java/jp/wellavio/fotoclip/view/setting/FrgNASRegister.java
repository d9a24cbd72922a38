/*
 * Lets the user pick a NAS: a header row shows the NAS stored in NasSettings, and a list shows the
 * NASes that SearchNas finds plus a last row that opens manual entry. onCreateView loads
 * NasSettings, hands the same object to NASRegisterActivity and fills the header. onResume, which
 * runs after it, starts a background login check of the stored NAS and a new search whose results
 * arrive through the SearchNasCallback methods. Clicking a found NAS copies its address into the
 * shared NasSettings, checks the login in the background, asks for credentials if that fails, and
 * then replaces this screen with FrgNASRegisterSetting. Dialogs and fragment transactions are
 * started only on the UI thread, in click handlers or onPostExecute.
 */
package jp.wellavio.fotoclip.view.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennolor.samba.SmbCifs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.wellavio.fotoclip.NASRegisterActivity;
import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.content.SearchNas;
import jp.wellavio.fotoclip.model.Constants;
import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.utils.Utils;
import jp.wellavio.magicalfinder.DeviceSearch;

import timber.log.Timber;

/**
 * NAS登録画面。
 */
// NAS登録のフラグメント
public class FrgNASRegister extends Fragment implements AdapterView.OnItemClickListener, SearchNas.SearchNasCallback {

    private ListView listNas;
    private ListViewAdapter adapter;
    private Context mContext;
    private AlertDialog adSearchNasNone;
    /**
     * List the adapter shows; searchNas and onSuccessSearchNas replace it.
     */
    private List<DeviceSearch.DeviceInfo> nasList;
    private CustomListView currentNas;

    /**
     * Loaded in onCreateView and shared with NASRegisterActivity, so edits made in onItemClick and
     * the login dialog are seen by the activity without being saved.
     */
    private NasSettings mNasSettings;
    private boolean isLoginSucceed = false;
    /**
     * Credentials typed in the login dialog, kept so they can be filled in again when the same
     * device, matched by MAC, is clicked next.
     */
    private String tmpUsername;
    private String tmpPassword;
    /**
     * Last NAS clicked in the list, compared by MAC on the next click.
     */
    private DeviceSearch.DeviceInfo deviceInfo;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Built once and reused, so repeated search failures show one dialog instead of stacking
        // several.
        adSearchNasNone = new AlertDialog.Builder(mContext).setTitle(getString(R.string.dialog_title_confirm)).setMessage(getString(R.string.dialog_search_nas_none)).setPositiveButton(getString(R.string.ok), null).create();
        nasList = new ArrayList<>();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mNasSettings is set in onCreateView, which the fragment lifecycle runs before onResume.
        if (mNasSettings.isExist()) {
            final LoginCheckTask loginCheckTask = new LoginCheckTask(mContext);
            loginCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The watchdog thread blocks on get() so the UI thread does not; if the check takes
            // over 25000 ms or throws, the task is cancelled with interruption and the exception
            // is only logged.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loginCheckTask.get(25000L, TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                        loginCheckTask.cancel(true);
                        Timber.w(e);
                    }
                }
            }).start();
        }

        // Runs on every resume, so coming back from a later screen starts a fresh search.
        searchNas();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 画面最上部に表示されるテキスト
        TextView tvTitle = (TextView) getActivity().findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.setting_nas_regist);


        //設定画面に移動する戻るボタンを表示
        Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setText(R.string.menu_photo_text2);

        //フィニッシュは消す
        Button btnFinish = (Button) getActivity().findViewById(R.id.btn_finish);
        // The manual-setting screen shows this shared header button again, so it has to be hidden
        // here.
        btnFinish.setVisibility(View.GONE);


        // Both the ListView and the header row come from this layout.
        View view = inflater.inflate(R.layout.frgm_nas_regist, null);
        listNas = (ListView) view.findViewById(R.id.nasList);
        adapter = new ListViewAdapter(getActivity(), nasList);
        listNas.setAdapter(adapter);
        listNas.setOnItemClickListener(this);
        mNasSettings = NasSettings.load(getActivity());
        ((NASRegisterActivity) getActivity()).setmNasSettings(mNasSettings);

        currentNas = (CustomListView) view.findViewById(R.id.current_nas);

        String nasName = mNasSettings.getName();
        String nasIp = mNasSettings.getIp();
        String nasMac = mNasSettings.getMac();

        String currentNasDetails = nasIp + " / ";
        if (nasMac != null && nasMac.length() != 0) {
            currentNasDetails += nasMac;
        }

        // Without a stored NAS the header row keeps the layout's text and is only disabled.
        if (mNasSettings.isExist()) {
            currentNas.setText(nasName);
            currentNas.setSubText(currentNasDetails);
        } else {
            currentNas.setEnabled(false);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 現在選択しているNAS
     */
    private void onCurrentNasClick() {
        Timber.d("BtnClick current_nas");
        ((NASRegisterActivity) getActivity()).setmNasSettings(NasSettings.load(getActivity())); //システム内部に記録したもの
        // false keeps the delete button visible on the next screen.
        nextFragment(false);
    }

    /**
     * 他のNASを選択
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        DeviceSearch.DeviceInfo device = adapter.getItem(position);

        // getItem returns null only for the last, manual-setting row.
        if (device == null) {// NASが見つかりませんでした
            FragmentManager manager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
            transaction.replace(R.id.flNasRegistFrgm, new FrgNasManualSetting());
            transaction.addToBackStack(null);
            transaction.commit();
        } else if (device.Name.equals(mNasSettings.getName()) && device.IPAddress.equals(mNasSettings.getIp())) {
            onCurrentNasClick();
        } else {
            // After clear(), credentials typed earlier are reused only when the clicked device has
            // the same MAC as the last clicked one. device.MACAddress must not be null here.
            mNasSettings.clear();
            if (deviceInfo != null) {
                if (device.MACAddress.equals(deviceInfo.MACAddress)) {
                    mNasSettings.setUsername(tmpUsername);
                    mNasSettings.setPassword(tmpPassword);
                }
            }
            // These fields are set after clear(), so only the reused credentials carry over from
            // before.
            mNasSettings.setIp(device.IPAddress);
            mNasSettings.setMac(device.MACAddress);
            mNasSettings.setName(device.Name);
            deviceInfo = device;


            // This check is network work, so it runs off the UI thread behind a spinner. Only
            // LoginFailed opens the login dialog. Every other result moves on.
            final ProgressDialog progressDialog = showCheckProgress();
            new AsyncTask<Void, Void, Utils.CheckResult>() {
                @Override
                protected Utils.CheckResult doInBackground(Void... params) {
                    return Utils.loginCheck(mNasSettings, true);
                }

                @Override
                protected void onPostExecute(Utils.CheckResult result) {
                    progressDialog.dismiss();
                    // A dialog or fragment transaction after the fragment has paused could run
                    // after its state is saved, so a result that arrives then is dropped.
                    if (!isResumed()) {
                        return;
                    }
                    // Any result but LoginFailed moves on with isAuth true, not only an explicit
                    // success.
                    if (Utils.CheckResult.LoginFailed != result) {
                        nextFragment(true);
                    } else {
                        // ログインチェック
                        createLoginAlert();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * 次のフラグメントに遷移する。
     */
    private void nextFragment(boolean isAuth) {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
        FrgNASRegisterSetting fragment = new FrgNASRegisterSetting();
        if (isAuth) {
            // Reads the stored settings for comparison; mNasSettings holds the clicked NAS and is
            // not saved here.
            NasSettings settings = NasSettings.load(mContext);
            // Null MACs count as "", so a null and an empty MAC match; clicked "AA" against stored
            // "" hides the delete button.
            String clickedMac = mNasSettings.getMac() == null ? "" : mNasSettings.getMac();
            String registeredMac = settings.getMac() == null ? "" : settings.getMac();
            Bundle bundle = new Bundle();
            if (!clickedMac.equals(registeredMac)) {
                // ユーザーがクリックしたNASが現在登録されているNASと異なる場合
                // 「登録を解除」ボタンを非表示にする
                bundle.putBoolean("KEY_HIDE_DELETE_BUTTON", true);
            } else {
                bundle.putBoolean("KEY_HIDE_DELETE_BUTTON", false);
            }
            fragment.setArguments(bundle);
        } else {
            // 現在登録されているNASをクリックした場合は
            // 「登録を解除」ボタンを非表示にしない
            Bundle bundle = new Bundle();
            bundle.putBoolean("KEY_HIDE_DELETE_BUTTON", false);
            fragment.setArguments(bundle);
        }
        // Added to the back stack so Back returns to this list.
        transaction.replace(R.id.flNasRegistFrgm, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * NASを検索する。
     */
    private void searchNas() {
        // The callback methods replace nasList again when results arrive.
        nasList = new ArrayList<>();
        final SearchNas searchNasTask = new SearchNas(getActivity(), this);
        searchNasTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Same watchdog pattern as in onResume, with Constants.NAS_SEARCH_TIMEOUT as the limit.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    searchNasTask.get(Constants.NAS_SEARCH_TIMEOUT, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    searchNasTask.cancel(true);
                    Timber.w(e);
                }
            }
        }).start();
    }

    /**
     * 「SearchNas」のSearchNasCallbackコールバックメソッド
     */
    @Override
    public void onSuccessSearchNas(List<DeviceSearch.DeviceInfo> nasList) {
        this.nasList = nasList;
        // A new adapter is built around the callback's list; its getCount adds the manual-setting
        // row after the found devices.
        adapter = new ListViewAdapter(getActivity(), this.nasList);
        listNas.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFailedSearchNas(int errorCode) {
        // errorCode is not read; every failure shows the same dialog.
        if (adSearchNasNone != null && !adSearchNasNone.isShowing()) {
            adSearchNasNone.show();
        }
    }

    /**
     * 「ログイン」ダイアログを生成する。
     */
    private void createLoginAlert() {
        // The input fields are built in code: one plain text field for the user and one masked
        // password field.
        final EditText user = new EditText(getActivity());
        user.setInputType(InputType.TYPE_CLASS_TEXT);
        final EditText pass = new EditText(getActivity());
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(user);
        layout.addView(pass);

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.login_text).setMessage(R.string.login_message).setView(layout)
                .setPositiveButton(R.string.login_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String username = user.getText().toString();
                        String password = pass.getText().toString();
                        SmbCifs smb = new SmbCifs();

                        // Stored before the check, so the credentials are remembered for the same
                        // MAC even if this login fails.
                        tmpUsername = username;
                        tmpPassword = password;
                        mNasSettings.setUsername(username);
                        mNasSettings.setPassword(password);

                        // Here only LoginFailed counts as failure. LoginCheckTask is stricter and
                        // accepts only ConnectShareSuccess or LoginSuccess. The check is network
                        // work, so it runs off the UI thread behind a spinner.
                        final ProgressDialog progressDialog = showCheckProgress();
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... params) {
                                return (Utils.loginCheck(mNasSettings, true) != Utils.CheckResult.LoginFailed);
                            }

                            @Override
                            protected void onPostExecute(Boolean isLoginSucceded) {
                                progressDialog.dismiss();
                                if (!isResumed()) {
                                    return;
                                }
                                if (isLoginSucceded) {
                                    nextFragment(true);
                                } else {
                                    new AlertDialog.Builder(getActivity()).setMessage(R.string.login_failed).setNegativeButton(R.string.ok, null).show();
                                    // On failure only the address fields are blanked; the typed
                                    // user and password stay in mNasSettings.
                                    mNasSettings.setIp("");
                                    mNasSettings.setMac("");
                                    mNasSettings.setName("");
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).show();
    }

    /**
     * Shows the spinner that keeps the screen from taps while a login check runs.
     */
    private ProgressDialog showCheckProgress() {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.dialog_login_nas_check));
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * 「ログインチェック」をチェックするAsyncTask
     */
    private class LoginCheckTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Takes a context only to match the call site; it keeps nothing.
         */
        public LoginCheckTask(Context context) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... paths) {
            Timber.d("DEBUG LoginCheckTask - doInBackground()");
            Utils.CheckResult result =  Utils.loginCheck(mNasSettings, true);
            // Stricter than the list click: every result other than these two counts as failure.
            boolean isLoginSucceded = result == Utils.CheckResult.ConnectShareSuccess || result == Utils.CheckResult.LoginSuccess;
            return isLoginSucceded;
        }

        @Override
        public void onPostExecute(Boolean isLoginSucceded) {
            Timber.d("DEBUG LoginCheckTask - onPostExecute()");
            // The result is only stored in isLoginSucceed; when the watchdog cancels the task,
            // AsyncTask calls onCancelled instead and this does not run.
            isLoginSucceed = isLoginSucceded;
        }

        @Override
        protected void onCancelled() {
            Timber.d("DEBUG LoginCheckTask - onCancelled()");
        }
    }

    /**
     * NASのリストをArrayAdapterに変換する。
     */
    class ListViewAdapter extends BaseAdapter {
        private List<DeviceSearch.DeviceInfo> array;
        private Context context;

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        // コンストラクタ
        public ListViewAdapter(Context context, List<DeviceSearch.DeviceInfo> array) {
            this.context = context;
            this.array = array;
        }

        @Override
        public int getCount() {
            // One row more than the NASes: the manual-setting row, for which getItem returns null.
            return array.size() + 1;
        }

        @Override
        public DeviceSearch.DeviceInfo getItem(int position) {
            // With two devices, positions 0 and 1 return them and position 2 returns null.
            if (position == array.size()) {
                return null;
            }
            return array.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they come, so each row's name is set again below.
            if (convertView == null) {
                convertView = new CustomListView(context);
            }
            CustomListView rowView = (CustomListView) convertView;
            if (position < array.size()) {

                DeviceSearch.DeviceInfo device = array.get(position);
                rowView.setText(device.Name);
                String info = device.IPAddress + " / " + device.MACAddress;
                rowView.setSubText(info);
            } else rowView.setText(context.getString(R.string.nas_manual_setting));

            return convertView;
        }

        /**
         * Adds to the list the adapter wraps, which can be the same list object as the fragment's
         * nasList.
         */
        public void addAll(List<DeviceSearch.DeviceInfo> data) {
            array.addAll(data);
            notifyDataSetChanged();
        }
    }
}
