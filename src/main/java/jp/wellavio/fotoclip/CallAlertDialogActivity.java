/*
 * Shows a confirmation dialog as its whole UI and ends itself when the dialog goes away. Open
 * starts MainActivity as a new task, and Cancel calls ServiceLogin.cancelHandleService with true.
 * Both buttons dismiss the dialog, so either path ends in finish().
 */
package jp.wellavio.fotoclip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import jp.wellavio.fotoclip.service.ServiceLogin;

/**
 * ServiceLogin がバックグラウンドで NAS を見つけた時の確認ダイアログ.
 * Open brings MainActivity up; Cancel stops the prompts until the app resumes.
 */
public class CallAlertDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.search_background_nas))
                .setPositiveButton("開く", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent launchMain = new Intent(CallAlertDialogActivity.this, MainActivity.class);
                        launchMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchMain);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ServiceLogin.cancelHandleService(getApplicationContext(), true);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // Runs on every dismissal, whether from a button, back or a touch outside, so
                    // no blank activity stays on screen.
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
