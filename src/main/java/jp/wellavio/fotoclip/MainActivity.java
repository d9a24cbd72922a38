/*
 * Main screen whose flFragment container hosts the thumbnail list and photo viewer fragments.
 * onCreate opens and closes the upload database once, shows FrgThumbList, calls
 * LicenseRegister.registerMacAddress on a background thread, starts ServiceLogin, prunes the share
 * folder and the tmpDownload cache, and checks for a new SD card. showScreen starts
 * SettingActivity or LicenseActivity for those screens and swaps in a fragment for the others.
 * Back presses go to the current fragment first and finish the activity at the last back-stack
 * entry.
 */
package jp.wellavio.fotoclip;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import java.io.File;

import jp.wellavio.fotoclip.model.Constants;
import jp.wellavio.fotoclip.model.PhotoUploadApplication;
import jp.wellavio.fotoclip.model.UploadDBHelper;
import jp.wellavio.fotoclip.model.util.Util;
import jp.wellavio.fotoclip.service.ServiceLogin;
import jp.wellavio.fotoclip.utils.imagecache.AsyncTask;
import jp.wellavio.fotoclip.view.ActivityBase;
import jp.wellavio.fotoclip.view.FrgBase;
import jp.wellavio.fotoclip.view.photo.FrgPhotoViewer;
import jp.wellavio.fotoclip.view.photo.FrgThumbList;
import jp.wellavio.licenseregister.LicenseRegister;
import jp.wellavio.sdcardlib.business.usecase.SDCardUtils;
import jp.wellavio.sdcardlib.business.usecase.SDWritableCheck;
import jp.wellavio.sdcardlib.data.storage.SDPreference;

import timber.log.Timber;

public class MainActivity extends ActivityBase {


	private Context mContext;
	private FrgBase	mCurrentFragment; //現在表示されているFragment

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mContext = this;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_main);

		UploadDBHelper.getInstance();
		// Opens and at once closes the shared upload database at start-up, so no handle stays open
		// here.
		UploadDBHelper.getInstance().open();
		UploadDBHelper.getInstance().close();

		FrgThumbList frg = new FrgThumbList();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.flFragment, frg);
		// The base fragment goes on the back stack too, so the stack starts with one entry, the
		// count onBackPressed treats as the last screen.
		ft.addToBackStack(null);
		ft.commit();
		mCurrentFragment = frg;

		// The registration runs on the thread pool, off the main thread, and any value it returns
		// is dropped since doInBackground yields null.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				LicenseRegister.registerMacAddress(mContext, null);
                return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		startService(new Intent(this, ServiceLogin.class));

		File file = new File(Environment.getExternalStorageDirectory(), "Fotoclip_Share");
		// In the share folder, files that Util.isLonger2Day flags by last-modified time are
		// deleted; if the folder is empty or listFiles returns null (not a directory or an I/O
		// error), the folder itself is deleted.
		if(file.exists()){
			File[] files = file.listFiles();     //外部ストレージの中で共有フォルダ中の全てファイルを取得するの配列
			if (null != files && 0 < files.length) {
				for (File f : files) {
					if(Util.isLonger2Day(f.lastModified())){
						Util.delete(f, this);
					}
				}
			}else {
				Util.delete(file, this);
			}
		}

		// getExternalCacheDir returns null when external storage is unavailable, so tmpDownload is
		// removed only when the cache dir exists.
		if(getExternalCacheDir() != null && getExternalCacheDir().getPath() != null){
			Util.delete(new File(getExternalCacheDir().getPath(), "tmpDownload"));
		}

		searchNewSDCard();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds a spinner dialog the user cannot cancel but does not show it; the caller shows and
	 * dismisses it.
	 */
	public ProgressDialog createProgressDialog(){
		ProgressDialog progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setTitle(getResources().getString(R.string.viewer_list_download_announce_title));
		progress.setMessage(getResources().getString(R.string.viewer_list_download_announce_message));
		progress.setCancelable(false);
		return progress;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		if(null == fm) return;

		FrgBase frg = (FrgBase)fm.findFragmentById(R.id.flFragment);
		if(null != frg){
			// A fragment that answers ALREADY_HANDLE_EVENT has consumed back, and nothing more
			// happens.
			if( FrgBase.ALREADY_HANDLE_EVENT == frg.onBackPress() ) {
				return;
			}
		}

		// Popping only above one entry keeps the base FrgThumbList from being popped into an empty
		// container; at one entry the activity finishes instead.
		if (1 < fm.getBackStackEntryCount()) {
			fm.popBackStack();
		} else {
			finish();
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onUserLeaveHint() {
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}


	private void showAlertNasSettings() {
 		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.main_not_setup_nas))
				.setPositiveButton(
						R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								moveToSettingScreen();
							}
						}).show();
	}

	private void moveToSettingScreen() {
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
		overridePendingTransition(R.animator.slide_in_up, R.animator.slide_out_up);
	}



	@Override
	protected void onDestroy() {
	
		Timber.i("PRDCV-4366 Application onDestroy: Stop auto upload!!!");
		// Stopping here rather than in onStop keeps the service alive while the activity is only
		// in the background.
		stopService(new Intent(this, ServiceLogin.class));

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void finish() {
		// super.finish() runs first, then the start-up cleanup of the share folder and tmpDownload
		// repeats on every finish, including the one in onBackPressed.
		super.finish();
		File file = new File(Environment.getExternalStorageDirectory(), "Fotoclip_Share");
		if(file.exists()){
			File[] files = file.listFiles();     //外部ストレージの中で共有フォルダ中の全てファイルを取得するの配列
			if (null != files && 0 < files.length) {
				for (File f : files) {
					if(Util.isLonger2Day(f.lastModified())){
						Util.delete(f, this);
					}
				}
			}else {
				Util.delete(file, this);
			}
		}

		if(getExternalCacheDir() != null && getExternalCacheDir().getPath() != null){
			Util.delete(new File(getExternalCacheDir().getPath(), "tmpDownload"));
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		FrgBase frg = (FrgBase)getSupportFragmentManager().findFragmentById(R.id.flFragment);
		if(null != frg && frg instanceof FrgPhotoViewer){
			((FrgPhotoViewer) frg).onWindowFocusChanged(hasFocus);
		}
	}

	/**
	 * screenId is a layout resource id used as a screen key; an id with no case does nothing.
	 */
	public void showScreen(int screenId) {
        Logger.d("showScreen");
		FrgBase frg = null;
		switch (screenId) {
			case R.layout.activity_setting:
				Intent intentSetting = new Intent(this, SettingActivity.class);
				startActivity(intentSetting);
				overridePendingTransition(R.animator.slide_in_up, R.animator.slide_out_up);
				break;
			case R.layout.pager_image_detail:
				frg = new FrgPhotoViewer();
				Bundle bundle = new Bundle();
				bundle.putInt(FrgPhotoViewer.KEY_START_FROM_THUMB_LIST, 10);
				frg.setArguments(bundle);
				break;
			case R.layout.frgm_photo:
				frg = new FrgThumbList();
				break;
			case R.layout.activity_license:
                PhotoUploadApplication app = (PhotoUploadApplication)getApplication();
                // Starts no second LicenseActivity while one is showing.
                if( !app.isLicenseShowing() ) {
	                Intent intentLicense = new Intent(this, LicenseActivity.class);
		            // LicenseActivity sets RESULT_CANCELED when the user disagrees, which comes
		            // back under REQUEST_CODE_LICENSE.
		            startActivityForResult(intentLicense, Constants.REQUEST_CODE_LICENSE);
                }
				break;
		}

		// Only the viewer and thumbnail cases set frg; the activity cases skip the transaction.
		if(null != frg) {
			mCurrentFragment = frg;

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// Enter and exit animations for this replace, then the pop-enter and pop-exit pair
			// used when back undoes it.
			ft.setCustomAnimations(
					R.animator.slide_in_right, R.animator.slide_out_left,
					R.animator.slide_in_left,R.animator.slide_out_right);
			ft.replace(R.id.flFragment, frg);
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	public void visibleAutoUpload() {
		// Checks the screen id frgm_photo before casting, so the cast to FrgThumbList only happens
		// for the thumbnail list.
		if(mCurrentFragment != null &&
				mCurrentFragment.getScreenId() == R.layout.frgm_photo){
			((FrgThumbList)mCurrentFragment).autoUploadVisible(true);
		}
	}

	private void searchNewSDCard(){

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SDWritableCheck ck = new SDWritableCheck(getApplicationContext());
		SDPreference pref = new SDPreference(getApplicationContext());

		// && short-circuits, so checkWritableSD on the saved URI runs only on LOLLIPOP or later.
		if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) &&
				ck.checkWritableSD(pref.loadUri()) == SDCardUtils.SD_WRITE_CHECK.allow_request) {
			// The dialog appears only if compress mode was on; with it off, allow_request leads to
			// no dialog.
			if (sharedPrefs.getBoolean("SETTING_AUTO_COMPRESS_MODE", false)) {
				//圧縮モードを解除
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putBoolean("SETTING_AUTO_COMPRESS_MODE", false);
				editor.apply();
				new AlertDialog.Builder(this)
						.setCancelable(false)
						.setTitle(R.string.dlg_new_sd_title)
						.setMessage(R.string.dlg_new_sd_msg)
						.setPositiveButton( getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										moveToSettingScreen();
									}
								})
						.show();

			}
		}
	}


}
