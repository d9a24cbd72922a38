/*
 * Lets the user browse an SMB share on a NAS and pick a share and folder, working on a copy of the
 * activity's NasSettings and handing it back only when Finish is pressed. onCreateView logs on
 * with the long-lived mSmb session, settles on a share, and fills the list with either the share
 * list or that share's folders. Each row tap starts a ConnectCheck task that re-tests the logon in
 * the background and then, on the UI thread, goes up, creates a folder or goes down a level. The
 * fields mNasSettings (share plus path), isShareFolder, directoryList and adapter are shared state
 * that every step reads and rewrites together. DirListAdapter draws the rows, adding "up" and "new
 * folder" rows when a share is open.
 */
package jp.wellavio.fotoclip.view.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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

import com.zennolor.samba.FileInfo;
import com.zennolor.samba.SmbCifs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.wellavio.fotoclip.NASRegisterActivity;
import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.model.Constants;
import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.utils.Utils;

/**
 * Acts as both the item-click listener for the folder list and the click listener for the
 * activity's Finish button.
 */
public class FrgNASSelectDirectory extends Fragment implements android.widget.AdapterView.OnItemClickListener, android.view.View.OnClickListener
{

    /**
     * Belongs to the activity. It is enabled only while a share is open, not at share-list level,
     * and while the chosen path is at most 101 characters.
     */
    private Button btnFinish;
    /**
     * At most one check runs at a time. Taps are ignored while it runs, and onPause cancels it.
     */
    private ConnectCheck connectCheckTask;
    /**
     * Entries at the current level. In folder mode, list row n shows entry n-1 because row 0 is
     * "up".
     */
    private List<FileInfo> directoryList;
    /**
     * True while the list shows shares rather than folders. It changes the adapter's row count and
     * row mapping, and Finish stays disabled while it is true.
     */
    private Boolean isShareFolder;
    /**
     * A share of "" means share-list level. The path is relative to the share, with segments
     * joined by "/" and no leading slash.
     */
    private NasSettings mNasSettings;
    /**
     * A single session used for all listings, navigation and folder creation. It is logged on
     * again after a new login and in the share fallback.
     */
    private SmbCifs mSmb;
    /**
     * Shows the current location as "/share/path". onPostExecute later reads its sub text back to
     * decide whether a tap happened at share level.
     */
    private CustomListView setDir;
    private DirListAdapter adapter;

    /**
     * The SMB client is created once for each fragment instance and is reused across navigation.
     */
    public FrgNASSelectDirectory()
    {
        mSmb = new SmbCifs();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets the activity's title and buttons, then builds the initial listing. If the logon fails,
     * it presses Back and returns no view.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v;
        ((TextView)getActivity().findViewById(R.id.tvTitle)).setText(R.string.title_nas_regist);

        Button backBtn = (Button)getActivity().findViewById(R.id.btnBack);
        backBtn.setText(R.string.setting_back_btn);
        btnFinish = (Button)getActivity().findViewById(R.id.btn_finish);
        btnFinish.setOnClickListener(this);
        btnFinish.setVisibility(View.VISIBLE);
        btnFinish.setEnabled(true);
        // Works on a deep copy so the activity's settings change only when Finish is pressed.
        // Clearing the path starts browsing at the share root.
        mNasSettings = ((NASRegisterActivity)getActivity()).getmNasSettings().deepCopy();
        mNasSettings.setPath(null);
        // A logon result of 3 means success
        if(mSmb.logon(mNasSettings.getIp(), mNasSettings.getUsername(), mNasSettings.getPassword()) != 3)
        {
            // Leaves the screen through the Back button's own handler instead of showing an error.
            backBtn.callOnClick();
            return null;
        }
        // When no share is stored, the first known share that connects is written into the copy.
        if(mNasSettings.getShare() == null)
            findConnectableShare(mNasSettings);
        v = inflater.inflate(R.layout.frgm_nas_select_directory, null);
        ListView dirList = (ListView)v.findViewById(R.id.dir_list);
        // Defaults to folder mode. The empty-share branch below switches to share-list mode.
        isShareFolder = Boolean.valueOf(false);
        setDir = (CustomListView)v.findViewById(R.id.set_dir);
        // An empty share string means the user has not chosen one yet. The rows list shares only,
        // the subtitle is "/" and Finish is disabled.
        if(mNasSettings.getShare().equals(""))
        {
            setEnabledBtn(btnFinish, false);
            // obtainFolderShare("") returns the NAS's shares, and getShareDirectory filters them.
            directoryList = getShareDirectory(mSmb.obtainFolderShare(""));
            adapter = new DirListAdapter(getActivity(), directoryList);
            setDir.setSubText("/");
            isShareFolder = Boolean.valueOf(true);
            dirList.setAdapter(adapter);
            dirList.setOnItemClickListener(this);
        } else
        {
            // Opens the stored share and lists its top-level directories.
            mSmb.connectShare(mNasSettings.getShare());
            String share = mNasSettings.getShare();
            directoryList = Utils.getDirectoryList(mSmb.obtainItemListOfSharedFolder(mNasSettings.getShare()));
            // An empty listing triggers a search of the known share names. The first one that
            // connects replaces the share, and the path becomes "". If none connects, the list
            // stays empty and the share is unchanged.
            if(directoryList.size() == 0)
            {
                // Fall back to the first known share that can be connected
                String shareNames[] = Constants.NAS_SHARED_DIRECTORY_ARRAY;
                int shareCount = shareNames.length;
                int index = 0;
                do
                {
                    if(index >= shareCount)
                        break;
                    String shareName = shareNames[index];
                    if(1 == mSmb.connectShare(shareName))
                    {
                        mNasSettings.setShare(shareName);
                        mNasSettings.setPath("");
                        share = mNasSettings.getShare();
                        directoryList = Utils.getDirectoryList(mSmb.obtainItemListOfSharedFolder(mNasSettings.getShare()));
                        break;
                    }
                    index++;
                } while(true);
            }
            // The subtitle shows the share alone because browsing starts at the share root.
            setDir.setSubText((new StringBuilder("/")).append(share).toString());
            adapter = new DirListAdapter(getActivity(), directoryList);
            dirList.setAdapter(adapter);
            dirList.setOnItemClickListener(this);
        }
        return v;
    }

    /**
     * Cancelling a running AsyncTask means its onPostExecute is not called, so no navigation is
     * applied after the fragment pauses.
     */
    public void onPause()
    {
        super.onPause();
        if(connectCheckTask != null && connectCheckTask.getStatus() == android.os.AsyncTask.Status.RUNNING)
            connectCheckTask.cancel(true);
    }

    /**
     * With Wi-Fi off, shows a warning whose OK presses Back. Otherwise the tap is ignored while a
     * check is running, rejected if the entry's name is too long, and otherwise handed to a new
     * ConnectCheck with the row position.
     */
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        WifiManager wifi = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(!wifi.isWifiEnabled())
        {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_title_warning).setMessage(R.string.dialog_message_wifi).setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

                // Reaches the Back button through the activity each time the dialog is confirmed.
                public void onClick(DialogInterface dialog, int which)
                {
                    ((Button)getActivity().findViewById(R.id.btnBack)).callOnClick();
                }

            }
);
            builder.show();
        } else
        if(connectCheckTask == null || connectCheckTask.getStatus() != android.os.AsyncTask.Status.RUNNING)
            if(checkFolderLen(position))
            {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_title_confirm).setMessage(R.string.nas_folder_name_len_100_over).setPositiveButton(R.string.ok, null).show();
            } else
            {
                connectCheckTask = new ConnectCheck(position);
                connectCheckTask.execute(new Void[0]);
            }
    }

    /**
     * Uses the folder-mode layout. Row 0 ("up") and row size+1 ("new folder") always pass. For
     * example, with 3 entries, positions 0 and 4 return false, and position 2 tests the name of
     * directoryList.get(1) against the 100-character limit.
     */
    private boolean checkFolderLen(int position)
    {
        if(position == 0 || position == directoryList.size() + 1)
            return false;
        else
            return directoryList.get(position - 1).fileName.length() > 100;
    }

    /**
     * Does a linear, case-sensitive search of the known share names and returns true on the first
     * exact match.
     */
    private boolean checkShareArray(String share)
    {
        String shareNames[] = Constants.NAS_SHARED_DIRECTORY_ARRAY;
        boolean exist = false;
        int shareCount = shareNames.length;
        int index = 0;
        do
        {
            if(index >= shareCount)
                break;
            if(share.equals(shareNames[index]))
            {
                exist = true;
                break;
            }
            index++;
        } while(true);
        return exist;
    }

    /**
     * Keeps entries whose directory field is 0, whose name is not "IPC$", and whose name
     * Utils.isPermissionShareFolderName accepts. A null input gives an empty list, and a new list
     * is returned in every case.
     */
    private List<FileInfo> getShareDirectory(List<FileInfo> shares)
    {
        List<FileInfo> folders = new ArrayList<FileInfo>();
        if(shares != null)
        {
            Iterator iterator = shares.iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                FileInfo share = (FileInfo)iterator.next();
                if(share.directory == 0 && !share.fileName.equals("IPC$") && Utils.isPermissionShareFolderName(share.fileName))
                    folders.add(share);
            } while(true);
        }
        return folders;
    }

    /**
     * Confirming the dialog presses Back, so a failed reachability check always leaves this
     * screen.
     */
    private void showNasNotFoundAlert()
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_confirm).setMessage(R.string.dialog_message_nas_not_found).setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which)
            {
                ((Button)getActivity().findViewById(R.id.btnBack)).callOnClick();
            }

        }
).show();
    }

    /**
     * OK only closes the dialog. The caller refreshes the listing whether or not creation
     * succeeded.
     */
    private void showFailureCreateNewFolderAlert()
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_confirm).setMessage(R.string.dialog_message_failure_create_new_folder).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Finish handler. It writes the edited copy back to the activity, then pops the back stack, or
     * finishes the activity when the stack is empty.
     */
    public void onClick(View v)
    {
        ((NASRegisterActivity)getActivity()).setmNasSettings(mNasSettings);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if(fm.getBackStackEntryCount() != 0)
            fm.popBackStack();
        else
            getActivity().finish();
    }
    /**
     * For each known share, opens a fresh session, logs on with the credentials in mNasSettings,
     * and tries the share. It returns false at once if a logon fails. The first share that
     * connects is stored in curSetting and true is returned. Each probe session is logged off.
     */
    private boolean findConnectableShare(NasSettings curSetting)
    {
        String shareNames[] = Constants.NAS_SHARED_DIRECTORY_ARRAY;
        int shareCount = shareNames.length;
        int index = 0;
        do
        {
            if(index >= shareCount)
                break;
            String shareName = shareNames[index];
            SmbCifs smb = new SmbCifs();
            if(smb.logon(mNasSettings.getIp(), mNasSettings.getUsername(), mNasSettings.getPassword()) != 3)
                return false;
            if(1 == smb.connectShare(shareName))
            {
                curSetting.setShare(shareName);
                smb.logoff();
                return true;
            }
            smb.logoff();
            index++;
        } while(true);
        return false;
    }

    /**
     * Asks for another username and password for a share that the current credentials cannot open.
     * Nothing in mNasSettings changes unless both the logon and the share connection succeed with
     * the entered values.
     */
    private void createLoginAlert(final FileInfo info)
    {
        final EditText user = new EditText(getActivity());
        user.setInputType(InputType.TYPE_CLASS_TEXT);
        final EditText pass = new EditText(getActivity());
        // The password variation masks the entry.
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(user);
        layout.addView(pass);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.login_text).setMessage(R.string.login_message).setView(layout).setPositiveButton(R.string.login_text, new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which)
            {
                // The inputs are read when the button is pressed, not when the dialog is built.
                String username = user.getText().toString();
                String password = pass.getText().toString();
                SmbCifs loginSmb = new SmbCifs();
                // Uses a separate session so a failed attempt leaves mSmb and the stored
                // credentials untouched.
                if(3 == loginSmb.logon(mNasSettings.getIp(), username, password) && 1 == loginSmb.connectShare(info.fileName))
                {
                    // On success, the new credentials and share are saved, and the view switches
                    // to folder mode with Finish enabled.
                    mNasSettings.setUsername(username);
                    mNasSettings.setPassword(password);
                    mNasSettings.setShare(info.fileName);
                    setDir.setSubText((new StringBuilder("/")).append(mNasSettings.getShare()).toString());
                    isShareFolder = Boolean.valueOf(false);
                    setEnabledBtn(btnFinish, true);
                    // Logs mSmb on again with the new credentials so later navigation through it
                    // uses the login that worked.
                    mSmb.logoff();
                    mSmb.logon(mNasSettings.getIp(), username, password);
                    // The listing is read through loginSmb before it logs off.
                    directoryList = Utils.getDirectoryList(loginSmb.obtainItemList(mNasSettings.getPath()));
                    // clear() empties the list the adapter still holds, which is the previous
                    // listing, before the new list replaces it.
                    adapter.clear();
                    adapter.setArray(directoryList);
                    adapter.notifyDataSetChanged();
                    loginSmb.logoff();
                } else
                {
                    android.app.AlertDialog.Builder errorBuilder = new android.app.AlertDialog.Builder(getActivity());
                    // A failed login only shows a message, and the share list stays as it was.
                    errorBuilder.setMessage(R.string.login_failed).setNegativeButton(R.string.ok, null).show();
                }
            }

        }
).show();
    }

    /**
     * Pairs the enabled state with a text color: white when enabled, the gray resource color when
     * disabled.
     */
    private void setEnabledBtn(Button button, boolean status)
    {
        if(status)
        {
            button.setEnabled(true);
            button.setTextColor(Color.WHITE);
        } else
        {
            button.setEnabled(false);
            button.setTextColor(getResources().getColor(R.color.text_gray));
        }
    }

    /**
     * Runs the reachability test off the UI thread, then applies the tapped row's action in
     * onPostExecute with the saved position.
     */
    private class ConnectCheck extends AsyncTask<Void, Void, Boolean>
    {

        int position;

        public ConnectCheck(int position)
        {
            super();
            this.position = position;
        }

        /**
         * Opens and closes a fresh session only to prove the NAS still accepts the stored
         * credentials.
         */
        protected Boolean doInBackground(Void params[])
        {
            SmbCifs smb = new SmbCifs();
            int res = smb.logon(mNasSettings.getIp(), mNasSettings.getUsername(), mNasSettings.getPassword());
            smb.logoff();
            return Boolean.valueOf(res == 3);
        }

        /**
         * Runs on the UI thread. A failed check shows the not-found alert. Otherwise the current
         * share must connect, or be empty at share-list level, before navigation happens. If it
         * fails to connect, the known-share fallback runs.
         */
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            if(!result.booleanValue())
                showNasNotFoundAlert();
            else
            {
                String targetShare = mNasSettings.getShare();
                // An empty share means share-list level, where no share connection is needed.
                if(targetShare.length() == 0 || 1 == mSmb.connectShare(targetShare))
                {
                    // Row 0 in folder mode is "up".
                    if(!isShareFolder && position == 0)
                    {
                        // "Up" row: move to the parent directory
                        String path = mNasSettings.getPath();
                        // Cuts the path at its last slash. For example: "a/b/c" gives parent "a/b"
                        // and subtitle "/share/a/b"; "a" gives parent "" and subtitle "/share"; ""
                        // goes back to the share list with the share cleared; "/x" (slash at 0)
                        // gives parent "" and subtitle "/share".
                        int pos = path.lastIndexOf("/");
                        String parentPath = "";
                        if(pos != -1)
                            parentPath = path.substring(0, pos);
                        String settingDir;
                        if(pos == -1)
                            if(path.length() == 0)
                            {
                                settingDir = "";
                                mNasSettings.setShare("");
                                isShareFolder = Boolean.valueOf(true);
                                setEnabledBtn(btnFinish, false);
                            } else
                            {
                                settingDir = mNasSettings.getShare();
                                isShareFolder = Boolean.valueOf(false);
                                setEnabledBtn(btnFinish, true);
                            }
                        else
                        if(pos == 0)
                        {
                            settingDir = mNasSettings.getShare();
                            isShareFolder = Boolean.valueOf(false);
                            setEnabledBtn(btnFinish, true);
                        } else
                        {
                            settingDir = (new StringBuilder(String.valueOf(mNasSettings.getShare()))).append("/").append(parentPath).toString();
                            isShareFolder = Boolean.valueOf(false);
                            setEnabledBtn(btnFinish, true);
                        }
                        setDir.setSubText((new StringBuilder("/")).append(settingDir).toString());
                        // Re-checks the 101-character limit against the parent path. Finish is
                        // enabled again only when a share is open.
                        if(parentPath.length() > 101)
                            setEnabledBtn(btnFinish, false);
                        else
                        if(!isShareFolder.booleanValue())
                            setEnabledBtn(btnFinish, true);
                        // The path is stored before listing because obtainItemList below reads it
                        // from the settings.
                        mNasSettings.setPath(parentPath);
                        directoryList.clear();
                        // Going up from the share root lists shares. Every other case lists the
                        // parent directory through mSmb.
                        if(pos == -1)
                            if(path.length() == 0)
                                directoryList = getShareDirectory(mSmb.obtainFolderShare(""));
                            else
                                directoryList = Utils.getDirectoryList(mSmb.obtainItemList(mNasSettings.getPath()));
                        else
                            directoryList = Utils.getDirectoryList(mSmb.obtainItemList(mNasSettings.getPath()));
                        adapter.clear();
                        adapter.setArray(directoryList);
                        adapter.notifyDataSetChanged();
                    } else
                    if(!isShareFolder && position == adapter.getCount() - 1)
                    {
                        // "New folder" row
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        final View layout = inflater.inflate(R.layout.dialog_new_dir, (ViewGroup)getActivity().findViewById(R.id.layout_dialog_new_dir));
                        android.app.AlertDialog.Builder newDirBuilder = new android.app.AlertDialog.Builder(getActivity());
                        newDirBuilder.setTitle(getString(R.string.select_dir_newdir)).setView(layout).setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which)
                            {
                                EditText newDirTextView = (EditText)layout.findViewById(R.id.dialog_new_dir_edit);
                                String newDir = newDirTextView.getText().toString();
                                // Rejects names that contain any of the nine characters \ / : * ?
                                // " < > |. An empty name is silently ignored, and whitespace is
                                // not trimmed.
                                if(newDir.contains("\\") || newDir.contains("/") || newDir.contains(":") || newDir.contains("*") || newDir.contains("?") || newDir.contains("\"") || newDir.contains("<") || newDir.contains(">") || newDir.contains("|"))
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage(R.string.nas_contain_invalid_character);
                                    builder.setPositiveButton(android.R.string.ok, null);
                                    builder.show();
                                } else
                                if(!newDir.equalsIgnoreCase(""))
                                {
                                    // Any status other than 1 counts as failure. The listing is
                                    // refreshed in both cases so the rows show what the server
                                    // actually has.
                                    int status = mSmb.createNewFolder(mNasSettings.getPath(), newDir);
                                    if(status != 1)
                                        showFailureCreateNewFolderAlert();
                                    directoryList.clear();
                                    directoryList = Utils.getDirectoryList(mSmb.obtainItemList(mNasSettings.getPath()));
                                    adapter.clear();
                                    adapter.setArray(directoryList);
                                    adapter.notifyDataSetChanged();
                                }
                            }

                        }
).show();
                    } else
                    {
                        // Taken before the path changes. Together with an empty share, it tells
                        // whether the tap came from the share list.
                        int lastSlashInPath = mNasSettings.getPath().lastIndexOf("/");
                        // Share-list rows have no "up" row, so the position is moved up by one to
                        // match getItem's position-1 mapping. For example, tapping share row 0
                        // becomes position 1, which returns arrDir.get(0).
                        if(isShareFolder.booleanValue())
                            position++;
                        FileInfo clickedFileInfo = adapter.getItem(position);
                        // At share-list level, a share that does not connect with the current
                        // credentials opens the login prompt instead of navigating.
                        if(mNasSettings.getShare().length() == 0 && mNasSettings.getPath().length() == 0 && 1 != mSmb.connectShare(clickedFileInfo.fileName))
                        {
                            createLoginAlert(clickedFileInfo);
                        } else
                        {
                            // Lists the current level again and checks by exact name that the
                            // tapped entry still exists. If it is gone, the view resets to the
                            // share list.
                            boolean isStillListed = false;
                            List<FileInfo> currentEntries = null;
                            if(mNasSettings.getShare().length() == 0 && lastSlashInPath == -1)
                                currentEntries = getShareDirectory(mSmb.obtainFolderShare(""));
                            else
                                currentEntries = Utils.getDirectoryList(mSmb.obtainItemList(mNasSettings.getPath()));
                            Iterator iterator = currentEntries.iterator();
                            do
                            {
                                if(!iterator.hasNext())
                                    break;
                                FileInfo entry = (FileInfo)iterator.next();
                                if(entry.fileName.equals(clickedFileInfo.fileName))
                                    isStillListed = true;
                            } while(true);
                            if(isStillListed)
                            {
                                isShareFolder = Boolean.valueOf(false);
                                setEnabledBtn(btnFinish, true);
                                String newPath;
                                int lastSlashInSubText;
                                // Joins the current path and the tapped name with "/", or uses the
                                // name alone at the share root.
                                if(mNasSettings.getPath().length() > 0)
                                    newPath = (new StringBuilder(String.valueOf(mNasSettings.getPath()))).append("/").append(clickedFileInfo.fileName).toString();
                                else
                                    newPath = clickedFileInfo.fileName;
                                // Finish is blocked when the resulting path is over 101
                                // characters, even though each single name was limited to 100
                                // characters before the task started.
                                if(newPath.length() > 101)
                                    setEnabledBtn(btnFinish, false);
                                else
                                    setEnabledBtn(btnFinish, true);
                                // indexOf of an empty share is 0, so with no share set the
                                // subtitle is "/" plus newPath. Otherwise it is "/share/newPath".
                                if(newPath.indexOf(mNasSettings.getShare()) != -1)
                                {
                                    if(mNasSettings.getShare().length() > 0)
                                        setDir.setSubText((new StringBuilder("/")).append(mNasSettings.getShare()).append("/").append(newPath).toString());
                                    else
                                        setDir.setSubText((new StringBuilder("/")).append(newPath).toString());
                                } else
                                {
                                    setDir.setSubText((new StringBuilder("/")).append(mNasSettings.getShare()).append("/").append(newPath).toString());
                                }
                                // Only the leading slash remains when the click was at share-list
                                // level. For example, with share "" and newPath "photos" the subtitle
                                // is "/photos" with its last slash at 0. The clicked name then
                                // becomes the share and the path restarts at "".
                                lastSlashInSubText = setDir.getSubText().lastIndexOf("/");
                                // If connecting to the tapped name fails here, the tap is treated
                                // as a subfolder below the current path instead.
                                if((lastSlashInSubText == -1 || lastSlashInSubText == 0) && 1 == mSmb.connectShare(clickedFileInfo.fileName))
                                {
                                    // The tapped name becomes the share, and its root is listed.
                                    // isShareFolder was already cleared, so the adapter adds the
                                    // up and new-folder rows.
                                    mNasSettings.setShare(clickedFileInfo.fileName);
                                    mNasSettings.setPath("");
                                    directoryList = Utils.getDirectoryList(mSmb.obtainItemList(mNasSettings.getPath()));
                                    adapter.clear();
                                    adapter.setArray(directoryList);
                                    adapter.notifyDataSetChanged();
                                } else
                                {
                                    // Goes down one level. The new path is stored and listed
                                    // through mSmb.
                                    mNasSettings.setPath(newPath);
                                    directoryList.clear();
                                    directoryList = Utils.getDirectoryList(mSmb.obtainItemList(newPath));
                                    adapter.clear();
                                    adapter.setArray(directoryList);
                                    adapter.notifyDataSetChanged();
                                }
                            } else
                            {
                                // The tapped entry vanished, so the view goes back to the share
                                // list with share and path cleared and Finish disabled.
                                setDir.setSubText("/");
                                mNasSettings.setShare("");
                                mNasSettings.setPath("");
                                isShareFolder = Boolean.valueOf(true);
                                setEnabledBtn(btnFinish, false);
                                directoryList = getShareDirectory(mSmb.obtainFolderShare(""));
                                adapter.clear();
                                adapter.setArray(directoryList);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else
                {
                    // Tries every known share other than the one that failed, logging mSmb on
                    // again before each attempt. The loop does not stop on success, so the last
                    // share that connects is the one kept. Its folder-share listing is shown in
                    // share-list mode.
                    String shareNames[] = Constants.NAS_SHARED_DIRECTORY_ARRAY;
                    int shareCount = shareNames.length;
                    int index = 0;
                    do
                    {
                        if(index >= shareCount)
                            break;
                        String shareName = shareNames[index];
                        if(!shareName.equals(targetShare) && mSmb.logon(mNasSettings.getIp(), mNasSettings.getUsername(), mNasSettings.getPassword()) == 3 && 1 == mSmb.connectShare(shareName))
                        {
                            isShareFolder = Boolean.valueOf(true);
                            setEnabledBtn(btnFinish, false);
                            mNasSettings.setShare(shareName);
                            directoryList = getShareDirectory(mSmb.obtainFolderShare(mNasSettings.getShare()));
                            adapter.clear();
                            adapter.setArray(directoryList);
                            adapter.notifyDataSetChanged();
                        }
                        index++;
                    } while(true);
                }
            }
        }

    }


    /**
     * Has two layouts that depend on the fragment's isShareFolder flag. In share-list mode rows
     * match arrDir one to one. In folder mode, row 0 is "up", rows 1..size are entries and row
     * size+1 is "new folder".
     */
    private class DirListAdapter extends BaseAdapter
    {

        private List<FileInfo> arrDir;
        private Context context;

        public DirListAdapter(Context ctx, List<FileInfo> lstInfo)
        {
            super();
            context = ctx;
            arrDir = lstInfo;
        }
        /**
         * Holds the given list itself, so later changes to that list show up in the rows.
         */
        public void setArray(List<FileInfo> lstInfo)
        {
            arrDir = lstInfo;
        }

        /**
         * Empties the held list in place. Callers pass a freshly built list to setArray
         * afterwards.
         */
        public void clear()
        {
            arrDir.clear();
        }

        /**
         * Reads the fragment's mode on every call, so switching modes changes the row count
         * without a new adapter.
         */
        public int getCount()
        {
            if(isShareFolder.booleanValue())
                return arrDir.size();
            else
                // Extra rows for "up" at the top and "new folder" at the bottom
                return arrDir.size() + 2;
        }

        /**
         * Uses the folder-mode mapping. Row 0 gives null, and row n gives arrDir entry n-1.
         * Share-list callers shift the position first.
         */
        public FileInfo getItem(int position)
        {
            if(position == 0)
                return null;
            else
                return arrDir.get(position - 1);
        }

        /**
         * Row ids are not used, so every row reports 0.
         */
        public long getItemId(int position)
        {
            return 0L;
        }

        /**
         * Views are recycled, so the image visibility, text and icon are set again for every row.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if(convertView == null)
            {
                convertView = new CustomListView(context);
            }
            ((CustomListView)convertView).setImageVisible();
            if(isShareFolder.booleanValue())
            {
                ((CustomListView)convertView).setText(arrDir.get(position).fileName);
                ((CustomListView)convertView).setImage(R.drawable.folder_setting);
            } else
            if(position == 0)
            {
                ((CustomListView)convertView).setText(getString(R.string.up));
                ((CustomListView)convertView).setImage(R.drawable.up_arrow);
            } else
            if(position == arrDir.size() + 1)
            {
                if(isShareFolder.booleanValue())
                {
                    ((CustomListView)convertView).hideText();
                } else
                {
                    ((CustomListView)convertView).setText(getString(R.string.select_dir_newdir));
                    ((CustomListView)convertView).setImage(R.drawable.new_dir);
                }
            } else
            {
                ((CustomListView)convertView).setText(arrDir.get(position - 1).fileName);
                ((CustomListView)convertView).setImage(R.drawable.folder_setting);
            }
            return convertView;
        }

    }
}
