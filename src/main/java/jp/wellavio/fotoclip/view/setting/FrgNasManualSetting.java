/*
 * Lets the user type an IP address, user name and password for a NAS, then checks them and stores
 * the first share that opens. The activity's Finish button calls onClick, which clears the
 * NasSettings loaded in onCreate, fills it from the fields and starts LoginCheckTask. That task
 * shows a spinner, runs loginCheck() in the background and in onPostExecute shows either the
 * completion dialog or the folder-not-found dialog. Settings are saved, and the activity finished,
 * only when the user confirms the completion dialog.
 */
package jp.wellavio.fotoclip.view.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zennolor.samba.SmbCifs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.model.Constants;
import jp.wellavio.fotoclip.model.NasSettings;

/**
 * NASアドレス手動入力画面。
 */
public class FrgNasManualSetting extends Fragment implements View.OnClickListener {
    /**
     * Loaded in onCreate and rewritten on each Finish click; it is saved only from the completion
     * dialog.
     */
    private NasSettings mNasSettings;
    private EditText txtIPAddress;
    private EditText txtUserName;
    private EditText txtPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNasSettings = NasSettings.load(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 画面最上部に表示されるテキスト
        TextView tvTitle = (TextView) getActivity().findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.nas_manual_setting);


        //設定画面に移動する戻るボタンを表示
        Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setText(R.string.setting_nas_regist);

        //フィニッシュを表示
        Button btnFinish = (Button) getActivity().findViewById(R.id.btn_finish);
        // The Finish button belongs to the activity, so this fragment registers itself as its
        // listener while it is shown.
        btnFinish.setOnClickListener(this);
        btnFinish.setVisibility(View.VISIBLE);


        View view = inflater.inflate(R.layout.frgm_nas_manual_setting, null);
        txtIPAddress = (EditText) view.findViewById(R.id.TxtIPAddress);
        txtUserName = (EditText) view.findViewById(R.id.TxtUserName);
        txtPassword = (EditText) view.findViewById(R.id.TxtPassword);

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_finish: {
                // 入力したIP・アカウント・パスワードを設定
                mNasSettings.clear();
                // Entries made here always carry the manual-setting label as their name.
                mNasSettings.setName(getString(R.string.nas_manual_setting));
                mNasSettings.setIp(txtIPAddress.getText().toString());
                mNasSettings.setUsername(txtUserName.getText().toString());
                mNasSettings.setPassword(txtPassword.getText().toString());

                // Runs on AsyncTask's default serial executor, unlike the tasks in FrgNASRegister.
                new LoginCheckTask(getActivity()).execute();
                break;
            }
        }
    }

    /**
     * 設定完了ダイアログを生成する。
     */
    private void showRegistCompleteDialog() {
        // The message joins share and path with "/"; share is the one loginCheck stored.
        String message = String.format(getString(R.string.dialog_account_register_complete), mNasSettings.getShare() + "/" + mNasSettings.getPath());
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.dialog_account_register)).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing is saved unless the user presses OK here.
                mNasSettings.save(getActivity());
                getActivity().finish();
            }
        }).show();
    }

    /**
     * フォルダが見つからないダイアログを生成する。
     */
    private void showNotFoundFolderDialog() {
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.dialog_account_register)).setMessage(R.string.dialog_account_message_not_found).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * 「ログインチェック」をチェックするAsyncTask
     */
    private class LoginCheckTask extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog mProgressDialog;

        public LoginCheckTask(Context context) {
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(context.getString(R.string.dialog_login_nas_check));
            // Not cancelable, so the spinner cannot be dismissed while the check runs.
            mProgressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... paths) {
            return loginCheck();
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
        }

        @Override
        public void onPostExecute(Boolean success) {
            mProgressDialog.dismiss();
            if (success) {
                showRegistCompleteDialog();
            } else {
                showNotFoundFolderDialog();
            }
        }
    }

    /**
     * ログインチェックを行う。
     *
     * @return ログイン成功ならtrue
     */
    private boolean loginCheck() {
        // IPアドレスの形式かチェック
        Pattern pattern = Patterns.IP_ADDRESS;
        Matcher matcher = pattern.matcher(mNasSettings.getIp());

        if (!matcher.matches()) return false;

        // Tries each configured share in order, logging on with a new SmbCifs each time; an empty
        // array gives false.
        for (String path : Constants.NAS_SHARED_DIRECTORY_ARRAY) {
            SmbCifs smb = new SmbCifs();
            // Any logon result other than 3 ends the whole loop with false, without trying the
            // remaining shares.
            if (smb.logon(mNasSettings.getIp(), mNasSettings.getUsername(), mNasSettings.getPassword()) != 3) {
                return false;
            } else {
                int result = smb.connectShare(path);
                // Only result 1 counts as connected; the first such share is stored and the
                // session closed before returning true.
                if (1 == result) {
                    mNasSettings.setShare(path);
                    smb.logoff();
                    return true;
                } else {
                    // Any other result closes the session and moves on to the next share.
                    smb.logoff();
                }
            }
        }

        return false;
    }
}
