/*
 * Shows the share folders of the chosen NAS so the user can pick where the app saves, then
 * forwards the settings to the confirm screen. onCreateView rebuilds the settings from the Bundle
 * sent by the NAS selection step, logs on with SmbCifs right away and lists the shares that
 * getShareDirectory keeps, with photo first. A tap on a row records the share, and the adapter
 * also selects photo by itself the first time it draws that row. Next runs a login check against
 * the selected share. Anything short of ConnectShareSuccess opens a credentials dialog, which
 * retries with a fresh SmbCifs session before moving on.
 */
package jp.wellavio.fotoclip.view.wizard;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zennolor.samba.FileInfo;
import com.zennolor.samba.SmbCifs;

import java.util.ArrayList;
import java.util.List;

import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.WizardActivity;
import jp.wellavio.fotoclip.model.Constants;
import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.utils.Utils;
import jp.wellavio.fotoclip.view.setting.CustomListView;

public class FrgWizardNasSelectDirectory extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Loaded from storage in onCreateView and then overwritten from the incoming arguments;
     * moveToNext sends its values on as Bundle strings.
     */
    private NasSettings mNasSettings;
    /**
     * Session opened by the logon in onCreateView and used to list the shares; it is logged off
     * once a credentials retry succeeds.
     */
    private SmbCifs mSmb = new SmbCifs();
    /**
     * True only after a non-empty share list has been given to the adapter. getCount and
     * checkFolderLen read it to choose between plain rows and a layout with a blank row before and
     * after the entries.
     */
    private Boolean isShareFolder;
    /**
     * Slash-prefixed name of the chosen share; for example, share photo gives /photo.
     */
    private String selectedDir;
    /**
     * Filtered share list. The same instance backs the adapter, so a position indexes both alike.
     */
    private List<FileInfo> directoryList;

    private DirListAdapter adapter;
    /**
     * Share picked by the user or by the adapter's auto-select, null until then. getView relies on
     * null to decide whether photo may be auto-selected.
     */
    private FileInfo selectFileInfo = null;
    private Button btnNext;
    private Bundle arguments = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mNasSettings = NasSettings.load(getActivity());
        // Path is reset here, so the Bundle built in moveToNext carries a null path.
        mNasSettings.setPath(null);

        // 初期値の設定.
        arguments = getArguments();
        if (arguments != null) {
            mNasSettings.setIp(arguments.getString("ip"));
            mNasSettings.setMac(arguments.getString("mac"));
            mNasSettings.setName(arguments.getString("name"));
            mNasSettings.setUsername(arguments.getString("username"));
            mNasSettings.setPassword(arguments.getString("password"));
            mNasSettings.setShare(arguments.getString("share"));
            // Missing credentials become empty strings before the logon below, which receives them
            // directly.
            if (mNasSettings.getUsername() == null) {
                mNasSettings.setUsername("");
            }
            if (mNasSettings.getPassword() == null) {
                mNasSettings.setPassword("");
            }
        }

        // NASの存在を確認して、ログオンする.
        int logonResult = mSmb.logon(mNasSettings.getIp(), mNasSettings.getUsername(), mNasSettings.getPassword());
        // Any result other than 3 leaves this fragment with no view, and the not-found alert takes
        // the user back.
        if (logonResult != 3) {
            // NASが見つからない.
            showNasNotFoundAlert();
        	return null;
        }

        // A null share is turned into an empty string only after a successful logon.
        if (mNasSettings.getShare() == null) {
            mNasSettings.setShare("");
        }

        View rootView = inflater.inflate(R.layout.frgm_wizard_nas_select_directory, null);
        ListView listView = (ListView) rootView.findViewById(R.id.dir_list);

        // Stays false when no shares are found, which leaves the adapter unset and the list empty.
        isShareFolder = false;
        btnNext = (Button) rootView.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
        // Next stays disabled until a share is selected, either by a tap or by the auto-select of
        // photo in getView.
        setEnableBtn (btnNext, false);

        // 共有フォルダの一覧を取得.
        directoryList = getShareDirectory(mSmb.obtainFolderShare(""));

        // Covers both a failed listing, which getShareDirectory turns into an empty list, and a
        // listing with no permitted share.
        if (directoryList == null || (directoryList != null && directoryList.size() <= 0)) {
            // 共有フォルダが一つもない場合
            Builder ab = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.non_search_save_folder)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                        // アニメーション設定.
                        fragmentTransaction.setCustomAnimations(
                                R.animator.slide_in_right, R.animator.slide_out_left, 
                                R.animator.slide_in_left, R.animator.slide_out_right);

                        FrgWizardNASRegisterConfirm fragment = new FrgWizardNASRegisterConfirm();
                        // The confirm screen receives this fragment's incoming arguments
                        // unchanged, since no share was chosen.
                        fragment.setArguments(arguments);
                        fragmentTransaction.replace(R.id.flWizardFrg, fragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }

                });
            ab.show();
            // The empty view is still returned, so the fragment stays in place under the
            // non-cancelable dialog.
            return rootView;

        } else {
            // 共有フォルダが存在する場合
            adapter = new DirListAdapter(getActivity(), directoryList);
            isShareFolder = true;
            // isShareFolder is set before setAdapter, so the ListView's first count request
            // already gets the unpadded layout.
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            // Cleared so that the first draw of the photo row can auto-select it.
            this.selectFileInfo = null;

            return rootView;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
		((WizardActivity) getActivity()).setNavigationText(R.string.select_folder);
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    private void setEnableBtn (Button btn, boolean enable) {
        btn.setEnabled(enable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_next:
            // The check runs on the UI thread with the current settings. Only ConnectShareSuccess
            // moves on; any other result asks for credentials for the selected share.
            Utils.CheckResult result = Utils.loginCheck(mNasSettings, false);
            if( Utils.CheckResult.ConnectShareSuccess == result ) {
                moveToNext();
            } else {
                // selectFileInfo is set whenever Next is enabled, because both the tap handler and
                // the auto-select set it together with enabling the button.
                createLoginAlert(this.selectFileInfo);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Builds the Bundle with the same keys FrgWizardNasRegister sends here, then pushes the
     * confirm screen onto the back stack so Back returns to the folder list.
     */
    private void moveToNext() {

        Bundle bd = new Bundle();
        bd.putString("ip", mNasSettings.getIp());
        bd.putString("mac", mNasSettings.getMac());
        bd.putString("name", mNasSettings.getName());
        bd.putString("password", mNasSettings.getPassword());
        bd.putString("path", mNasSettings.getPath());
        bd.putString("share", mNasSettings.getShare());
        bd.putString("username", mNasSettings.getUsername());

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setCustomAnimations(
                R.animator.slide_in_right, R.animator.slide_out_left, 
                R.animator.slide_in_left, R.animator.slide_out_right);

        FrgWizardNASRegisterConfirm fragment = new FrgWizardNASRegisterConfirm();
        fragment.setArguments(bd);
        fragmentTransaction.replace(R.id.flWizardFrg, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Wi-Fi is checked before anything else. When it is off, OK presses the activity's Back
        // button and no selection is made.
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            Builder ab = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_warning)
                .setMessage(R.string.dialog_message_wifi)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Button back = (Button) getActivity().findViewById(R.id.btnBack);
                        back.callOnClick();
                    }
                });
            ab.show();
            return;
        }

        // An over-long name is refused before selectFileInfo, the share or the Next button change,
        // so the previous choice stays.
        if (checkFolderLen(position) == true) {
            // NASのフォルダ名が最大バイト数最大文字数を超えている場合
            Builder ab = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_confirm)
                .setMessage(R.string.nas_folder_name_len_100_over)
                .setPositiveButton(R.string.ok, null);
            ab.show();
            return;
        }

        // directoryList is indexed by position directly, which matches the unpadded layout used
        // whenever the adapter exists.
        selectFileInfo = directoryList.get(position);
        mNasSettings.setShare(selectFileInfo.fileName);

        // Redraws the rows so getView moves the check icon to the share whose name matches
        // selectFileInfo.
        adapter.notifyDataSetChanged();
        setEnableBtn(btnNext, true);

        selectedDir = "/" + mNasSettings.getShare();
    }

    private boolean checkFolderLen(int position){

        // Positions 0 and size+1 are the padding rows of the non-share layout, where other
        // positions look up element position-1. The share list has no padding rows. The limit
        // counts UTF-16 characters, not bytes.
        if (!isShareFolder && (position == 0 || position == directoryList.size() + 1)) {
            return false;
        }

        // Example: in the padded layout, position 1 reads element 0. A 100-character name passes,
        // and a 101-character one is rejected.
        FileInfo info = directoryList.get(isShareFolder ? position : position -1);
        if (info.fileName.length() > 100) {
            return true;
        }
        return false;
    }

    /**
     * Exact, case-sensitive linear search of Constants.NAS_SHARED_DIRECTORY_ARRAY; it returns true
     * at the first match and false when nothing matches.
     */
    private boolean checkShareArray(String fileName) {
        String[] shareNames = Constants.NAS_SHARED_DIRECTORY_ARRAY;
        boolean res = false;
        for (String shareName : shareNames) {
            if (fileName.equals(shareName)) {
                res = true;
                break;
            }
        }
        return res;
    }


    /**
     * フォルダの一覧を取得し、その中からアプリケーションを使用可能なフォルダのリストを返します.
     */
    private List<FileInfo> getShareDirectory(List<FileInfo> list) {
        // The result is never null: a null listing gives an empty list.
        List<FileInfo> shareDirList = new ArrayList<FileInfo>();

        if(list != null) {
            // Keeps entries whose directory field is 0, except IPC$, when
            // Utils.isPermissionShareFolderName accepts the name. Photo is inserted at index 0 and
            // the others keep their listing order; for example, docs, photo, IPC$ with docs and
            // photo accepted gives photo, docs.
            for(FileInfo info : list) {
                if(info.directory == 0) {
                    if(!info.fileName.equals("IPC$"))
                    	// 必要なフォルダだけを含める.
                        if(Utils.isPermissionShareFolderName(info.fileName)) {
        					if ("photo".equals(info.fileName)) {
        						// photoは先頭に.
        						shareDirList.add(0, info);
        					} else {
        						shareDirList.add(info);
        					}
                        }
                }
            }
        }

        return shareDirList;
    }

    /**
     * Called when the logon in onCreateView fails; OK presses the activity's Back button to leave
     * this step, whose view was never created.
     */
    private void showNasNotFoundAlert() {
        // NASが見つからない.
        Builder ab = new AlertDialog.Builder(getActivity());
        ab.setTitle(R.string.dialog_title_confirm)
        .setMessage(R.string.dialog_message_nas_not_found)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Button back = (Button) getActivity().findViewById(R.id.btnBack);
                back.callOnClick();
            }
        });
        ab.show();
    }

    private void createLoginAlert(final FileInfo info) {
        // Same two-field dialog as on the NAS selection step, but here the retry runs
        // synchronously in the click handler and must also reach the chosen share.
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
                // A separate session tests the typed credentials, so the fragment's own mSmb is
                // untouched unless the retry succeeds.
                SmbCifs loginSmb = new SmbCifs();
                int result = 0;
                // connectShare is tried only when logon returns 3, and result stays 0 otherwise.
                // Only 1 from connectShare counts as success.
                if (loginSmb.logon(mNasSettings.getIp(), tmpUserName, tmpPassword) == 3) {
                    result = loginSmb.connectShare(info.fileName);
                }
                if (result == 1) {

                    // Credentials and share are stored only after the share connects, so a failed
                    // retry leaves mNasSettings unchanged.
                    mNasSettings.setUsername(tmpUserName);
                    mNasSettings.setPassword(tmpPassword);
                    mNasSettings.setShare(info.fileName);
                    selectedDir = "/" + mNasSettings.getShare();

                    // The session opened in onCreateView is closed before the wizard moves on.
                    FrgWizardNasSelectDirectory.this.mSmb.logoff();
                    moveToNext();
                } else {
                    new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.login_failed)
                        .setNegativeButton(R.string.ok, null)
                        .show();
                }
            }
        })
        .show();
    }

    /**
     * Adapter over directoryList that also drives the default selection: drawing the photo row
     * while nothing is selected selects it.
     */
    private class DirListAdapter extends BaseAdapter {
        private Context context;
        private List<FileInfo> arrDir;

        public void setArray(List<FileInfo> arrDir) {
            this.arrDir = arrDir;
        }

        /**
         * Clears the list it holds, which is the fragment's directoryList itself when the adapter
         * is built by onCreateView.
         */
        public void clear() {
            arrDir.clear();
        }

        public DirListAdapter(Context context, List<FileInfo> arrDir) {
            this.context = context;
            this.arrDir = arrDir;
        }

        /**
         * In the non-share layout two hidden blank rows surround the entries, so 3 shares give 5
         * rows; the share layout shows exactly the entries.
         */
        @Override
        public int getCount() {

            if (isShareFolder == true) {
                return arrDir.size();
            } else {
                // 非表示の空欄行を追加.
                return arrDir.size()+2;
            }
        }

        @Override
        public FileInfo getItem(int position) {

            // Follows the padded layout: position 0 is a blank row and position p maps to element
            // p-1, so position 1 yields element 0.
            if (position == 0) {
                return null;
            }
            return arrDir.get(position-1);
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = new CustomListView(context);
            }

            CustomListView customView = (CustomListView) convertView;
            customView.setImageVisible();

            // Indexes arrDir by position directly, which matches the unpadded share layout this
            // adapter is created in.
            FileInfo info = arrDir.get(position);
            if( isShareFolder == true ) {
                customView.setText(info.fileName);
                customView.setImage(R.drawable.folder_setting);
            }

            ImageView imgCheckIcon = customView.getImgCheckIcon();
            // Auto-select: the first time the photo row is drawn with nothing selected, it is
            // checked, Next is enabled and the share and selectedDir are set, just as a tap would
            // do.
            if(selectFileInfo == null && info.fileName.equals("photo")){
                imgCheckIcon.setVisibility(View.VISIBLE);
                selectFileInfo = directoryList.get(position);
                setEnableBtn(btnNext, true);
                mNasSettings.setShare(info.fileName);
                selectedDir = "/" + mNasSettings.getShare();
            } else if(selectFileInfo != null && selectFileInfo.fileName.equals(info.fileName)){
                imgCheckIcon.setVisibility(View.VISIBLE);
            } else {
                imgCheckIcon.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }
}
