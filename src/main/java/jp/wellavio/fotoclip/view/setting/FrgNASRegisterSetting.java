/*
 * A settings screen for one NAS that shows its name, address and save folder, and lets the user
 * register this device with it, delete it, or move on to folder selection. Registration runs in
 * HandLoginSecurityTask: it stops auto-upload, wipes the upload database, logs on over SMB and
 * makes sure the file .Fotoclip.nsf in the configured path lists this device's Base64-encoded id
 * inside a plist. It builds that file locally in the app files directory (Fotoclip.txt renamed to
 * .Fotoclip.nsf), then uploads it, with callBackUpload feeding the upload chunks read from the
 * local copy. Delete and new-folder actions first run a NasLogoutTask, whose callbacks either
 * continue into registration or delete the stored settings and close the activity. The shared
 * mNasSettings object comes from the hosting NASRegisterActivity.
 */
package jp.wellavio.fotoclip.view.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.samba.FileInfo;
import com.zennolor.samba.ReadWriteFileCallBack;
import com.zennolor.samba.SmbCifs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.wellavio.fotoclip.NASRegisterActivity;
import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.content.NasLogoutTask;
import jp.wellavio.fotoclip.content.SearchAvailableFolder;
import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.model.UploadDBHelper;
import jp.wellavio.fotoclip.model.util.AutoUploadNas;
import jp.wellavio.fotoclip.utils.Utils;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

public class FrgNASRegisterSetting extends Fragment implements View.OnClickListener, ReadWriteFileCallBack, SearchAvailableFolder.SearchAvailableFolderCallback, NasLogoutTask.NasLogoutCallback {

	private final String LOG_TAG = "PRDCV-NasRegist";

	private NasSettings mNasSettings;
	private AlertDialog mAlertError;

	/**
	 * Both flags are read from the fragment arguments in onCreate and only affect which views
	 * onCreateView shows.
	 */
	private boolean isHideDeleteButton = false, isHideRegistSetting = false;

	/**
	 * A weak reference is held so the background task can check whether the activity is gone or
	 * finishing before it touches dialogs.
	 */
	private WeakReference<FragmentActivity> mActivity;

	/**
	 * Both logout tasks are built in onCreate; the third constructor argument is the flag later
	 * passed back as isRegister to onSuccessLogout and onFailedLogout.
	 */
	private NasLogoutTask nasLogoutTaskRegist;
	private NasLogoutTask nasLogoutTaskDelete;

	/**
	 * Connection used by the new-folder dialog and the folder search to look up and create folders
	 * under the configured path.
	 */
	private SmbCifs mSmb = new SmbCifs();
	/**
	 * Set just before nasLogoutTaskRegist runs, and applied as the save folder name by the logout
	 * callbacks.
	 */
	private String newRegisterDirectory = "";
	private Context mActivityContext;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			isHideDeleteButton = args.getBoolean("KEY_HIDE_DELETE_BUTTON", false);
			isHideRegistSetting = args.getBoolean("KEY_HIDE_REGIST_SETTING", false);
		}
		mActivityContext = getActivity();
		mActivity = new WeakReference<FragmentActivity>(getActivity());

		nasLogoutTaskRegist = new NasLogoutTask(mActivityContext, this, true);
		nasLogoutTaskDelete = new NasLogoutTask(mActivityContext, this, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((TextView)getActivity().findViewById(R.id.tvTitle)).setText(R.string.title_nas_regist);
		((Button)getActivity().findViewById(R.id.btnBack)).setText(R.string.setting_back_btn);
		((Button)getActivity().findViewById(R.id.btn_finish)).setVisibility(View.GONE);

		// The cast requires the host to be NASRegisterActivity; the settings object is shared with
		// it, so later changes here are visible to the activity.
		mNasSettings = ((NASRegisterActivity)getActivity()).getmNasSettings();

		View view = inflater.inflate(R.layout.frgm_nas_regist_setting, null);

		CustomListView lblCurrentNas = (CustomListView) view.findViewById(R.id.lblCurrentNas);
		lblCurrentNas.setText(mNasSettings.getName());
		// When the MAC is null the subtext still ends with " / ", so the separator always shows.
		String subText = mNasSettings.getIp() + " / ";

		if (mNasSettings.getMac() != null) {
			subText += mNasSettings.getMac();
		}

		lblCurrentNas.setSubText(subText);

		LinearLayout layout = (LinearLayout)view.findViewById(R.id.layout_dir_setting);
		layout.setOnClickListener(this);

		CustomListView btnDirSetting = (CustomListView) view.findViewById(R.id.btn_dir_setting);
		// This first subtext is replaced in every case by the branch below.
		btnDirSetting.setSubText(mNasSettings.getShare() + mNasSettings.getPath());

		String pathSetting = "";
		// An empty path means the share root, so the subtext becomes a slash plus the share name,
		// for example share "photos" shows "/photos".
		if (mNasSettings.getPath().equals("")) {
			pathSetting = "/" + mNasSettings.getShare();
			btnDirSetting.setSubText(pathSetting);
		} else {
			pathSetting = Utils.getNasPathSettingStr(mNasSettings);
			// The path text from Utils is shown with exactly one leading slash added if it lacks
			// one.
			if (pathSetting.startsWith("/")) {
				btnDirSetting.setSubText(pathSetting);
			} else {
				btnDirSetting.setSubText("/" + pathSetting);
			}
		}

		btnDirSetting.setAccountText(mNasSettings.getUsername(), mNasSettings.getPassword());

		Button btnRegist = (Button) view.findViewById(R.id.btn_register);
		btnRegist.setOnClickListener(this);

		Button btnDelete = (Button) view.findViewById(R.id.btn_delete);
		btnDelete.setOnClickListener(this);
		btnDelete.setVisibility(isHideDeleteButton ? View.GONE : View.VISIBLE);

		View saveFolderHeader = view.findViewById(R.id.textView6);
		View registerNote = view.findViewById(R.id.textView10);

		View line3 = view.findViewById(R.id.line3);
		View line4 = view.findViewById(R.id.line4);
		View line5 = view.findViewById(R.id.line5);

		// Hiding the register settings removes the save-folder header, folder row, note, separator
		// lines and register button together.
		if(isHideRegistSetting) {
			line3.setVisibility(View.GONE);
			saveFolderHeader.setVisibility(View.GONE);
			btnDirSetting.setVisibility(View.GONE);
			line4.setVisibility(View.GONE);
			registerNote.setVisibility(View.GONE);
			line5.setVisibility(View.GONE);
			btnRegist.setVisibility(View.GONE);
		} else {
			line3.setVisibility(View.VISIBLE);
			saveFolderHeader.setVisibility(View.VISIBLE);
			btnDirSetting.setVisibility(View.VISIBLE);
			line4.setVisibility(View.VISIBLE);
			registerNote.setVisibility(View.VISIBLE);
			line5.setVisibility(View.VISIBLE);
			btnRegist.setVisibility(View.VISIBLE);
		}

		// With no share chosen, registration cannot work, so the user is told and the register
		// button is disabled and greyed.
		if("".equals(mNasSettings.getShare())){
			new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_account_register)
				.setMessage(R.string.dialog_account_message_not_found)
				.setPositiveButton(R.string.ok, null)
				.show();
			
			btnRegist.setEnabled(false);
			btnRegist.setTextColor(getResources().getColor(R.color.text_gray));
		}

		return view;
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_register:
				Timber.d("BtnClick btn_register");
				if (mNasSettings.getShare().equals(""))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.dialog_title_confirm).setMessage(R.string.dialog_not_found_regist_folder).setPositiveButton(getString(R.string.ok), null).show();
				} else {
					// If settings are already stored, the user must confirm the overwrite before
					// registration starts; otherwise it starts at once.
					if (NasSettings.load(getActivity()).isExist())
					{
						new AlertDialog.Builder(getActivity())
							.setTitle(R.string.dialog_title_confirm)
							.setMessage(R.string.dialog_account_regist_confirm)
							.setPositiveButton(R.string.dialog_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									handLoginSecurity();
								}
							})
							.setNegativeButton(R.string.dialog_no, null)
							.show();
					} else {
						handLoginSecurity();
					}
				}
				break;

			case R.id.btn_delete:
				showDeleteDialog();
				break;

			case R.id.layout_dir_setting:
				Timber.d("BtnClick btn_dir_setting");
				// The logon check is network work, so it runs off the UI thread behind a spinner.
				final ProgressDialog progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.dialog_login_nas_check));
				progressDialog.setCancelable(false);
				progressDialog.show();
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						return isCheckLoginSmb(mNasSettings);
					}

					@Override
					protected void onPostExecute(Boolean isLogin) {
						progressDialog.dismiss();
						// The check may finish after the user has left the screen, so results are
						// dropped unless the fragment is still resumed.
						if (!isResumed()) {
							return;
						}
						if (!isLogin) {
							new AlertDialog.Builder(getActivity())
								.setTitle(getString(R.string.dialog_title_confirm))
								.setMessage(getString(R.string.dialog_search_nas_none))
								.setPositiveButton(getString(R.string.ok), null)
								.show();
						} else {
							FragmentManager manager = getActivity().getSupportFragmentManager();
							FragmentTransaction transaction = manager.beginTransaction();
							transaction.setCustomAnimations(R.animator.slide_in_right,
									R.animator.slide_out_left,
									R.animator.slide_in_left,
									R.animator.slide_out_right);
							// The folder picker replaces this fragment and the transaction goes on
							// the back stack, so Back returns here.
							transaction.replace(R.id.flNasRegistFrgm, new FrgNASSelectDirectory());
							transaction.addToBackStack(null);
							transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
							transaction.commit();
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				break;
		}
	}
	
	/**
	 * Search Available Folder
	 */
	private void searchAvailableFolder() {
		// The search reports back through onSearchFinish.
		new SearchAvailableFolder(getActivity(), this, mSmb, mNasSettings, true).execute();
	}
	
	/**
	 * Show AlertDialog for inputting New Folder Name
	 * @param folderName initial text, or null to use the default name
	 * @param defaultFolderName hint and fallback text
	 */
	private void showAlertNewFolder(String folderName, final String defaultFolderName) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View layout = inflater.inflate(R.layout.dialog_new_dir,
				(ViewGroup) getActivity().findViewById(R.id.layout_dialog_new_dir));

		EditText edtFolderName = (EditText) layout.findViewById(R.id.dialog_new_dir_edit);
		edtFolderName.setHint(defaultFolderName);
		// A null folderName means a fresh dialog showing the default name; a non-null one restores
		// what the user typed on re-input.
		edtFolderName.setText(folderName != null ? folderName : defaultFolderName);

		new AlertDialog.Builder(getActivity())
			.setView(layout)
			.setPositiveButton(R.string.ok, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EditText dir = ((EditText) layout.findViewById(R.id.dialog_new_dir_edit));
					final String newDir = dir.getText().toString();

					// Names with any of the characters \ / : * ? " < > | are refused before any
					// NAS call is made.
					if (!newDir.contains("\\")
							&& !newDir.contains("/")
							&& !newDir.contains(":") 
							&& !newDir.contains("*")
							&& !newDir.contains("?") 
							&& !newDir.contains("\"")
							&& !newDir.contains("<") 
							&& !newDir.contains(">")
							&& !newDir.contains("|")) {

						if (!newDir.equalsIgnoreCase("")) {
							// A non-null attribute result means a folder with this name already
							// exists, and the user picks keep (register it as is) or re-input
							// (reopen the dialog with the typed name).
							if (mSmb.readAttributesFile(mNasSettings.getPath(), 1, newDir) != null) {
								new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title_confirm)
									.setMessage(R.string.nas_exist_create_save_folder)
									.setPositiveButton(R.string.alert_btn_nas_exist_create_save_folder_keep, 
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											newRegisterDirectory = newDir;
											nasLogoutTaskRegist.execute();
										}
									})
									.setNegativeButton(R.string.alert_btn_nas_exist_create_save_folder_re_input,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											showAlertNewFolder(newDir, defaultFolderName);
										}
									})
									.show();

							} else {
								// A result of 1 is the only one that moves on to registration; any
								// other value shows the failure alert.
								int result = mSmb.createNewFolder(mNasSettings.getPath(), newDir);
								if (result == 1) {
									newRegisterDirectory = newDir;
									nasLogoutTaskRegist.execute();
								} else {
									// Failure create new folder
									showFailureCreateNewFolderAlert();
								}
							}
						} else {
							new AlertDialog.Builder(getActivity())
							.setTitle(R.string.dialog_title_confirm)
							.setMessage(R.string.alert_message_folder_name_empty)
							.setPositiveButton(R.string.ok, null)
							.show();
						}
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(R.string.nas_contain_invalid_character);
						builder.setPositiveButton(android.R.string.ok, null);
						builder.show();
					}
				}
			})
			.show();
	}

	/**
	 * Callback SearchAvailableFolder
	 */
	@Override
	public void onSearchFinish(boolean isSuccess, String folderName) {
		// success
		if (isSuccess) {
			// On success a suggested name opens the new-folder dialog with it as default; a null
			// or empty name does nothing.
			if( !(folderName == null || folderName.isEmpty()) ){
				showAlertNewFolder(null, folderName);
			}
		} else {
			// On failure, a null name means no save folder could be made and the user is told; a
			// non-null name is only logged.
			if (folderName == null) {
				new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dialog_title_confirm)
					.setMessage(R.string.nas_not_create_save_folder)
					.setPositiveButton(R.string.ok, null)
					.show();
			}else {
				Timber.d("DEBUG 検索失敗");// Failure
			}
		}
	}
	
	/**
	 * The error dialog is built here, on the UI thread, because the task shows it later from
	 * onPostExecute or onCancelled.
	 */
	private void handLoginSecurity() {
		// create alert error
		mAlertError = createAlertError();
		new HandLoginSecurityTask(mActivityContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void showFailureCreateNewFolderAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_title_confirm)
		.setMessage(R.string.dialog_message_failure_create_new_folder)
		.setPositiveButton(R.string.ok, null)
		.show();
	}

	/**
	 * Clears the upload database held by the UploadDBHelper singleton, then closes it; the context
	 * argument is not used.
	 */
	private void deleteDatabase(Context context) {
		UploadDBHelper dbHelper = UploadDBHelper.getInstance();
		dbHelper.deleteDataBase();
		dbHelper.close();
	}

	private class HandLoginSecurityTask extends AsyncTask<String, Void, Boolean> {

		private Context mContext;
		private ProgressDialog progressDialog;
		/**
		 * Number of failed tries; the loop stops at 3 and a value of 3 makes the task report
		 * failure.
		 */
		private int mRetry;
		private SmbCifs smbCifs;
		private String mDeviceImei;
		// The merged file of the last try, uploaded again if the server copy was deleted by then
		private String mMergedContent;

		public HandLoginSecurityTask(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			// If the activity is gone no spinner is shown, and progressDialog stays null, which
			// onPostExecute and onCancelled check for.
			FragmentActivity act = mActivity.get();
			if (act == null || act.isFinishing()) {
				return;
			}

			progressDialog = new ProgressDialog(mContext);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle(mContext.getString(R.string.viewer_list_download_announce_title));
			progressDialog.setMessage(mContext.getString(R.string.nas_processing));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... args) {

			Timber.d("DEBUG HandLoginSecurityTask - doInBackground()");
			mRetry = 0;

			// Auto-upload is stopped and its list reset before the upload database is wiped, so no
			// pending upload works from deleted rows.
			AutoUploadNas.getInstance().stopAutoBackup();
			AutoUploadNas.getInstance().resetUpLoadList();
			// Delete upload database
			deleteDatabase(mActivityContext);
			// login security 
			while (mRetry < 3) {
				Timber.d("PRDCV-NasRegist Retry : " + mRetry);
				int result;

				mDeviceImei = Utils.getSerial_UUID(getActivity().getApplicationContext());
				Timber.d("PRDCV-NasRegist Device Imei: " + mDeviceImei);

				// logon
				smbCifs = new SmbCifs();
				result = smbCifs.logon(mNasSettings.getIp(), mNasSettings.getUsername(), mNasSettings.getPassword());
				// Any logon result other than 3 counts as a failed try.
				if (result != 3) {
					// if logon fail, count a retry and try again
					Timber.d("PRDCV-NasRegist Logon fail");
					mRetry++;
					smbCifs.logoff();
					continue;
				}
				// cancel
				if (isCancelled()) {
					return false;
				}
				// connect share
				smbCifs.connectShare(mNasSettings.getShare());
				if (isCancelled()) {
					return false;
				}
				// Returns the entry named .Fotoclip.nsf in the configured path, or null if it is
				// absent or the listing failed.
				FileInfo fileSecurity = checkFileExists(smbCifs, mNasSettings.getPath());
				// Create new .Fotoclip.nsf file
				if (fileSecurity == null) {
					Timber.e("PRDCV-NasRegist --Create new--");
					String fileContentTxt = "Fotoclip_Security_" + mDeviceImei;
					Timber.d("PRDCV-NasRegist Security of device: " + fileContentTxt);
					// Base64.DEFAULT wraps lines and ends with a newline, so every newline is
					// removed to keep the id on one line inside the string tag.
					fileContentTxt = encryption(fileContentTxt).replace("\n", "");
					Timber.d("PRDCV-NasRegist Security of device [Encryption]: " + fileContentTxt);
					String content = "";
					content = "<string>" + fileContentTxt + "</string>";
					// A new file holds a single entry, shaped as
					// <plist><array><string>ID</string></array></plist> after the XML declaration.
					content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ "<plist><array>" 
							+ content + "</array></plist>";
					// If a former try deleted the server file after merging ids, the merged text
					// is uploaded in place of a fresh one, so ids read earlier are kept.
					if (mMergedContent != null) {
						content = mMergedContent;
					}
					Timber.d("PRDCV-NasRegist Security content:" + content);
					// Both steps must succeed before upload; uploadFile pulls the bytes through
					// callBackUpload, which reads the local .Fotoclip.nsf.
					if (createFile(content) && renameFile()) {
						Timber.d("PRDCV-NasRegist Rename file from NASCamera.txt to NASCamera.nsf successful");
						File dirFiles = getActivity().getFilesDir();
						File fileTemp = new File(dirFiles, ".Fotoclip.nsf");
						// Upload file .Fotoclip.nsf
						result = smbCifs.uploadFile(mNasSettings.getPath(),
								fileTemp.getName(), FileUtils.sizeOf(fileTemp), FrgNASRegisterSetting.this);
						// Only a result of 1 ends the loop as success; otherwise the local temp
						// file is removed and the try is counted.
						if (result == 1) {
							Timber.i("PRDCV-NasRegist Upload file NASCamera.nfs successful");
							smbCifs.logoff();
							break;
						}
						// Do when upload NSF file fail
						Timber.d("PRDCV-NasRegist Delete temp NSF: " + deleteFileTemp());
					}
					mRetry++;
					smbCifs.logoff();
					continue;
				}

				// Edit .Fotoclip.nsf file
				Timber.i("PRDCV-NasRegist NASCamera_Security.nsf exists on server.");
				Timber.d("PRDCV-NasRegist Read attributes file > fileName: " + fileSecurity.fileName);
				Timber.d("PRDCV-NasRegist Read attributes file > fileSize: " + fileSecurity.fileSize);
				// An empty server file cannot be merged, so it counts as a failed try and is
				// listed again next time.
				if (fileSecurity.fileSize <= 0 ) {
					Timber.d("PRDCV-NasRegist fileSecurity.fileSize  = 0");
					mRetry++;
					smbCifs.logoff();
					continue;
				}
				// The read callback writes the received bytes to Fotoclip_Read.txt in the files
				// directory, which is read back below.
				int numRead = smbCifs.readFile(fileSecurity.path, fileSecurity.fileName, (int) fileSecurity.fileSize,
						new ReadWriteFileCallBack() {

							@Override
							public byte[] callBackUpload(long position, int requestSize) {
								return new byte[0];
							}

							@Override
							public void callBack(byte[] data, int dataSize,
									int offSet, String result) {
								Timber.d("PRDCV-NasRegist ReadFile > " + result + "|" + dataSize);
								File dirFiles = getActivity().getFilesDir();
								File fileRead = new File(dirFiles + "/Fotoclip_Read.txt");
								if (fileRead.exists()) {
									fileRead.delete();
								}

								try {
									FileOutputStream stream = new FileOutputStream(
											fileRead, true);
									stream.write(data);
									stream.close();

								} catch (IOException e) {
									Timber.w(e);
								}
							}
				});

				Timber.d("PRDCV-NasRegist Read file: " + numRead);
				// Any read result other than 1 counts as a failed try.
				if (numRead != 1) {
					Timber.d("PRDCV-NasRegist Read File security fail");
					mRetry++;
					smbCifs.logoff();
					continue;
				}

				File dirFiles = getActivity().getFilesDir();
				File fileRead = new File(dirFiles + "/Fotoclip_Read.txt");
				// read string in the downloaded .Fotoclip.nsf
				String content = readFileInSDCard(fileRead);
				Timber.d("PRDCV-NasRegist Content file: " + content);
				String fileContentTxt = "Fotoclip_Security_" + mDeviceImei;
				Timber.d("PRDCV-NasRegist Security of device: " + fileContentTxt);
				fileContentTxt = encryption(fileContentTxt).replace("\n", "");
				Timber.d("PRDCV-NasRegist Security of device [Encryption]: " + fileContentTxt);
				// If the encoded id is already in the file, the device is registered and the loop
				// ends in success with no write.
				if (content.contains(fileContentTxt)) {
					smbCifs.logoff();
					break;
				}

				// append device security string
				content = content.replace("</array>", "").replace("</plist>", "");
				content = content + "<string>" + fileContentTxt + "</string>";
				content = content + "</array>";
				content = content + "</plist>";
				// Kept so a later try can upload this merged text if the server file is gone by
				// then.
				mMergedContent = content;
				if (!createFile(content) || !renameFile()) {
					Timber.d("PRDCV-NasRegist Create file and rename fail");
					// if create file, rename file fail, count a retry and try again
					mRetry++;
					smbCifs.logoff();
					continue;
				}
				
				Timber.d("PRDCV-NasRegist Create and rename file successful.");
				dirFiles = getActivity().getFilesDir();
				File fileTemp = new File(dirFiles, ".Fotoclip.nsf");
				
				// The server copy is deleted before the new one is uploaded under the same name.
				result = smbCifs.deleteItem(fileSecurity.path, fileSecurity.directory, fileSecurity.fileName);
				Timber.e("PRDCV-NasRegist Delete file <NASCamera_Security.nsf> on server: " + result);
				
				// If the delete worked but the upload fails, the next try finds no file and takes
				// the create branch, which then uses mMergedContent.
				if (result == 1) {
					result = smbCifs.uploadFile(mNasSettings.getPath(),
							fileTemp.getName(), FileUtils.sizeOf(fileTemp), FrgNASRegisterSetting.this);
					if (result == 1) {
						Timber.d("PRDCV-NasRegist Upload file <NASCamera.nsf> successful");
						smbCifs.logoff();
						break;
					}
					Timber.d("PRDCV-NasRegist Create file and rename fail");
					mRetry++;
					smbCifs.logoff();
					Timber.d("PRDCV-NasRegist Delete temp NSF: " + deleteFileTemp());
				} else {
					Timber.e("PRDCV-NasRegist Delete file <NASCamera_Security.nsf> on server fail");
					mRetry++;
					smbCifs.logoff();
					continue;
				}
			}

			// The task reports success only when the loop ended by break before the third failed
			// try; a cancel returns false earlier.
			if (mRetry >= 3) {
				return false;
			} else {
				return true;
			}

		}

		@Override
		public void onPostExecute(Boolean result) {
			FragmentActivity act = mActivity.get();
			if (act == null || act.isFinishing()) {
				return;
			}

			// The spinner may be null when onPreExecute found no live activity.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (!result) {
				if (mAlertError != null && !mAlertError.isShowing()) {
					mAlertError.show();
				}
			} else {
				// On success the settings are persisted and the completion dialog is shown.
				mNasSettings.setSaveFolderName(null);
				mNasSettings.setPath(mNasSettings.getPath());
				mNasSettings.save(mActivityContext);

				showRegisterCompleteDialog();
			}
		}

		@Override
		protected void onCancelled() {
			Timber.d("DEBUG onCancelled()");
			if (smbCifs != null) {
				try {
					// Stops any SMB file transfer in progress; errors are only logged so the
					// dialog cleanup below still runs.
					smbCifs.cancelFile();
				} catch (Exception e) {
					Timber.w(e);
				}
			}

			FragmentActivity act = mActivity.get();
			if (act == null || act.isFinishing()) {
				return;
			}

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (mAlertError != null && !mAlertError.isShowing()) {
				Timber.d("PRDCV-NasRegist Show error dialog");
				mAlertError.show();
			}
		}
	}

	/**
	 * Built ahead of time and kept in mAlertError; the OK button only closes it.
	 */
	private AlertDialog createAlertError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_account_register_failed);
		builder.setPositiveButton(R.string.ok,
			new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
		}
		});
		return builder.create();
	}

	/**
	 * Base64-encodes the text's bytes in the platform default charset; the Base64.DEFAULT output
	 * holds line breaks, which callers strip.
	 */
	private String encryption(String textCondition) {
		String encodeString = Base64.encodeToString(textCondition.getBytes(), Base64.DEFAULT);
		return encodeString;
	}

	/**
	 * Returns the file's lines joined with no line breaks; a null file gives "", and a read error
	 * gives what was read before it.
	 */
	private String readFileInSDCard(File file) {
		StringBuilder txt = new StringBuilder();
		String line;
		if (file != null) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				while ((line = br.readLine()) != null) {
					txt.append(line);
				}
				br.close();
			} catch (IOException e) {
				Timber.w(e);
			}
		}
		return txt.toString();
	}

	/**
	 * A null item list gives null, as does a listing without an exact, case-sensitive match on
	 * .Fotoclip.nsf.
	 */
	private FileInfo checkFileExists(SmbCifs smbCifs, String path) {
		ArrayList<FileInfo> files = smbCifs.obtainItemList(path);
		if (files == null) {
			return null;
		}

		for (FileInfo file : files) {
			Timber.d("PRDCV-NasRegist File name: " + file.fileName);
			if (".Fotoclip.nsf".equals(file.fileName)) {
				return file;
			}
		}
		return null;
	}

	/**
	 * Rename Fotoclip.txt to .Fotoclip.nsf
	 * @return true if the rename succeeded
	 */
	private boolean renameFile() {
		File dirFiles = getActivity().getFilesDir();
		if (dirFiles.exists()) {
			File fileSecurityTxt = new File(dirFiles, "Fotoclip.txt");
			File fileNsf = new File(dirFiles, ".Fotoclip.nsf");
			if (fileSecurityTxt.exists()) {
				if (fileSecurityTxt.renameTo(fileNsf)) {
					fileSecurityTxt.delete();
					return true;
				}
				fileSecurityTxt.delete();
			}
		}
		return false;
	}

	/**
	 * Delete NSF file if upload fail
	 * @return true if the file is gone
	 */
	private boolean deleteFileTemp() {
		File dirFiles = getActivity().getFilesDir();
		if (dirFiles.exists()) {
			File file = new File(dirFiles, ".Fotoclip.nsf");
			if (file.exists()) {
				return file.delete();
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Write content to Fotoclip.txt, which is later renamed to .Fotoclip.nsf
	 * @param content text to write
	 * @return true if the file was written
	 */
	private boolean createFile(String content) {
		boolean result = false;
		try {
			File dirFiles = getActivity().getFilesDir();
			if (!dirFiles.exists()) {
				return result;
			}
			File fileSecurityTxt = new File(dirFiles, "Fotoclip.txt");
			if (fileSecurityTxt.exists()) {
				fileSecurityTxt.delete();
			}

			if (fileSecurityTxt.createNewFile()) {
				FileOutputStream fOutputStream = new FileOutputStream(
						fileSecurityTxt);
				OutputStreamWriter oStreamWriter = new OutputStreamWriter(
						fOutputStream);
				oStreamWriter.append(content);
				oStreamWriter.close();
				fOutputStream.close();
				Timber.e("PRDCV-NasRegist Done writing SDCard <*.txt>");
				result =  true;
			}
		} catch (Exception e) {
			Timber.w(e);
		}
		return result;
	}

	@Override
	public void callBack(byte[] data, int dataSize, int offSet, String result) {
		Timber.d("PRDCV-NasRegist UploadNas: " + result + dataSize);
	}

	@Override
	public byte[] callBackUpload(long position, int requestSize) {
		// Returns requestSize bytes of the local .Fotoclip.nsf from position, for example position
		// 4096 and size 1024 give bytes 4096 to 5119; an error gives null.
		Timber.d("PRDCV-NasRegist callBackUpload > " + position + " | " + requestSize);
		File dirFiles = getActivity().getFilesDir();
		File file = new File(dirFiles, ".Fotoclip.nsf");

		try {
			RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
			randomAccessFile.seek(position);
			byte[] buffer = new byte[requestSize];
			randomAccessFile.read(buffer);
			randomAccessFile.close();
			return buffer;
		} catch (Exception e) {
			Timber.w(e);
			return null;
		}
	}

	/**
	 * Asks to confirm overwriting the stored NAS, then starts registration on yes.
	 */
	private void showRegisterDialog() {
		new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.dialog_title_confirm))
			.setMessage(getString(R.string.dialog_account_regist_confirm))
			.setPositiveButton(R.string.dialog_yes,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handLoginSecurity();
				}
			})
			.setNegativeButton(R.string.dialog_no, null)
			.show();
	}

	/**
	 * OK closes the activity; cancelling the dialog pops the back stack.
	 */
	private void showRegisterCompleteDialog() {
		String message = getString(R.string.dialog_account_register_complete2);
		new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.dialog_account_register))
			.setMessage(message)
			.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishActivity();
					}
				})
			.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						getActivity()
							.getSupportFragmentManager()
							.popBackStack();
					}
				}).show();
	}

	/**
	 * On yes the delete logout task runs, and its callbacks show the done dialog.
	 */
	private void showDeleteDialog() {
		new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.delete_button_label))
			.setMessage(getString(R.string.dialog_account_delete))
			.setPositiveButton(R.string.dialog_yes,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					nasLogoutTaskDelete.execute();
				}
			})
			.setNegativeButton(R.string.dialog_no, null)
			.show();
	}

	private void finishActivity() {
		getActivity().finish();
	}

	/*
	 CHECK LOGIN SMB
	 */
	private boolean isCheckLoginSmb(NasSettings settings) {
		SmbCifs smbCifs = new SmbCifs();
		int result = smbCifs.logon(settings.getIp(),
				settings.getUsername(), settings.getPassword());

		if (result == 3) {
			smbCifs.logoff();
			return true;
		}

		return false;
	}

	@Override
	public void onSuccessLogout(boolean isRegister) {
		if (isRegister) {
			mNasSettings.setSaveFolderName(newRegisterDirectory);
			handLoginSecurity();
		} else {
			// The dialog cannot be cancelled, so settings are deleted and the activity closed only
			// when OK is pressed.
			new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.delete_button_label))
				.setMessage(getString(R.string.dialog_accont_delete_done))
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NasSettings.delete(getActivity());
						finishActivity();
					}
				})
				.show();
		}
	}

	@Override
	public void onFailedLogout(boolean isRegister) {
		// A failed logout still continues registration or deletion, the same way onSuccessLogout
		// does.
		if (isRegister) {
			mNasSettings.setSaveFolderName(newRegisterDirectory);
			handLoginSecurity();
		} else {
			new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.delete_button_label))
				.setMessage(getString(R.string.dialog_accont_delete_done))
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NasSettings.delete(getActivity());
						finishActivity();
					}
				})
				.show();
		}
	}
}
