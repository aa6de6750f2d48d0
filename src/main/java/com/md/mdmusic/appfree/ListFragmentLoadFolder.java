/*
 * Shows one folder at a time as a list where the user can open folders, check files and folders
 * (even across several folders), and send them to the play queue, a playlist or file operations.
 * Every reload runs through work, then post. Work first brings checkedItems up to date: it clears
 * it, fills it, or copies the adapter's checks into it. It then reads the directory and applies
 * the saved checks. Post installs a new adapter and reports the new path to the host. MyTask turns
 * the chosen items into songs, writes them to the queue and then asks MainService to play or
 * refresh; while it runs, isMTRunning blocks reloads. One-shot flags are set by actions before a
 * reload and cleared by the work, getChecked or post call that uses them.
 */
package com.md.mdmusic.appfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.md.mdmusic.appfree.Model.FmItem;
import com.md.mdmusic.appfree.Model.MyTheme;
import com.md.mdmusic.appfree.Model.SongItem;
import com.md.mdmusic.appfree.Model.SongRepository;
import com.md.mdmusic.appfree.Util.AddToPlaylistHelper;
import com.md.mdmusic.appfree.Util.FmUtils;
import com.md.mdmusic.appfree.Util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The host activity must implement ILoadFolderCallbacks, which onAttach enforces; onDetach drops
 * the reference, so post and MyTask.onPostExecute check it for null before calling.
 */
public class ListFragmentLoadFolder extends ListFragment {

    /**
     * onSetTitle is called once from onActivityCreated and onDisplayFolders after each shown
     * folder. onPreExecute opens a queue-writing task; onPostExecute closes it, except after a
     * successful play, where the activity is finished instead. onBookmark follows a saved
     * bookmark.
     */
    public interface ILoadFolderCallbacks {
        void onDisplayFolders(String path);
        void onPreExecute();
        void onPostExecute();
        void onSetTitle(String subtitle);
        void onBookmark();
    }
    ILoadFolderCallbacks loadFolderCallbacks;

    final String TAG = "myLog_LoadFolder";

    //paths
    String storagePath = "/";
    /**
     * Only post changes this, and only after a non-empty read, so a failed or empty listing keeps
     * the previous folder. Rename, new folder, copy and the queue tasks all use it as their base
     * folder.
     */
    String currPath = "/";

    //list
    ListView listView;
    /**
     * Work reads it for a pending select-all before replacing it, so select-all marks the entries
     * of the folder that was shown before that reload.
     */
    ArrayList<FmItem> dirItems; //no filtered displayed folders
    //utils
    boolean isVibration = false;
    /**
     * Obtained only when vibration is enabled, and vibration() tests isVibration first, so it is
     * never used while null.
     */
    Vibrator vibrator;

    //process
    boolean isMTRunning;
    /**
     * Latest queue task; setRetainInstance keeps it across recreation, so onActivityCreated can
     * read its path and mode back and relink it.
     */
    MyTask mt;
    /**
     * Keyed by path, so each path appears once. Entries survive moves between folders because
     * getChecked only touches rows of the shown folder. A group action therefore covers checks
     * made in several folders.
     */
    HashMap<String, FmItem> checkedItems = new HashMap<>(); //checkedItems for the group actions
    /**
     * Mode of the last MyTask started here; restored from mt after recreation.
     */
    boolean isAddToQueue = false;
    /**
     * Item that single actions and preview results refer to; set by the long-press menu and by
     * taps on audio files, and reset to null after a delete or after getChecked has toggled it.
     */
    FmItem fmItemSelected = null;
    Context context;
    SharedPreferences prefs = null;
    int currentTheme = 1;
    /**
     * Parsed from a string preference; any value other than the two constants makes taps on audio
     * files do nothing, and a non-numeric value makes parseInt throw.
     */
    int songTap = Consts.SONG_TAP_PREVIEW; //1=tap to preview, 2=tap to select
    int dialogStyle; //AppCompat dialog style for AddToPlaylistHelper
    CoordinatorLayout coordinatorLayout; //Snackbar parent for AddToPlaylistHelper

    //list position check
    int m_fp = -1, m_fpf = -1;
    /**
     * Clear and select-all are used by the next work; if both are set, clear wins because work
     * tests it first.
     */
    boolean flag_needClearCheckedItems = false;
    boolean flag_needSelectAllItems = false;
    /**
     * Used only by a post with a non-empty list, so it stays set across empty or refused reloads.
     */
    boolean flag_needRestorePos = false;
    /**
     * Makes the next getChecked toggle fmItemSelected in checkedItems.
     */
    boolean flag_needCheckSelectedItem = false; //after calling preview in single mode

    //context menu
    //modes
    final int CM_MODE_SINGLE = 1;
    final int CM_MODE_EMPTY = 2;
    final int CM_MODE_GROUP = 3;
    //single
    final int CM_PLAY = 11;
    final int CM_ADD_TO_QUEUE = 12;
    final int CM_BOOKMARK = 13;
    final int CM_RENAME = 14;
    final int CM_DELETE = 15;
    final int CM_RESCAN = 16;
    final int CM_ADD_TO_PL = 17;
    //empty
    final int CM_NEW_FOLDER = 21;
    final int CM_SELECT_ALL = 22;
    final int CM_DESELECT_ALL = 23;
    //group
    final int CM_ADD_TO_QUEUE_GR = 31;
    final int CM_MOVE = 32;
    final int CM_COPY = 33;
    final int CM_DELETE_GR = 34;
    final int CM_ADD_TO_PL_GR =35;
    //
    AdapterView.AdapterContextMenuInfo acmi = null;
    /**
     * clickMenu sets empty or group mode just before opening the menu, and onCreateContextMenu
     * sets it back to single. As a result, a long press on a row always gets the single-item menu.
     */
    int cmMode = CM_MODE_SINGLE;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails at attach time with a message naming the activity, rather than at the
        // first callback.
        try {
            loadFolderCallbacks = (ILoadFolderCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ILoadFolderCallbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        loadFolderCallbacks = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The retained instance keeps mt across configuration changes. The block below uses this
        // to restore the task's path and queue mode, and, if it is still running, to hand it this
        // activity and show its progress again.
        setRetainInstance(true);
        Log.d(TAG, TAG + ": " + "onActivityCreated");

        //condition to show, called one time
        context = getActivity();
        loadFolderCallbacks.onSetTitle(getString(R.string.folders));

        //get settings
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Assumes the host is ActivityLoad; the theme value is passed to every adapter post
        // creates.
        currentTheme = ((ActivityLoad)getActivity()).currentTheme;
        songTap = Integer.parseInt(prefs.getString(getString(R.string.pref_key_song_tap), "1"));
        isVibration = prefs.getBoolean(getString(R.string.pref_key_vibration), false);
        if (isVibration) vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        //get handle of the list
        listView = getListView();
        dialogStyle = new MyTheme(context).StyleDialog();
        // Built on the dialog theme and added to the fragment's root view, so AddToPlaylistHelper
        // has a parent for its snackbars inside this screen.
        coordinatorLayout = new CoordinatorLayout(new ContextThemeWrapper(context, dialogStyle));
        ((ViewGroup) getView()).addView(coordinatorLayout);

        //paths
        storagePath = Environment.getExternalStorageDirectory().getParentFile().getPath();
        if (mt != null) {
            currPath = mt.currentPath;
            isAddToQueue = mt.isAddToQueue;
            if (mt.getStatus() == AsyncTask.Status.RUNNING) {
                mt.link(getActivity(), currPath, isAddToQueue);
                loadFolderCallbacks.onPreExecute();
            }
        } else {
            // No retained task means a fresh start, so the folder comes from the saved choose-path
            // preference.
            currPath = Utils.ReadPreferenceString(context, R.string.pref_key_choose_path, "");
        }

        // Empty means nothing was stored; e.g. on a first start the list opens at the primary
        // external storage root.
        if (currPath.equals("")) currPath = Environment.getExternalStorageDirectory().getPath();

        //context menu
        listView.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, TAG + ": " + "onResume");

        // Reads on the UI thread at every resume. onActivityResult runs before onResume, so flags
        // set there for a preview result are used by this same load.
        displayListView(currPath, false, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, TAG + ": " + "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);

        // Every result refers to fmItemSelected, which the tap set before starting
        // ActivityPreview.
        if (requestCode == Consts.REQUEST_CODE_PREVIEW) {
            switch (resultCode) {
                // The preview asked to check the file: the next reload toggles it through
                // getChecked and returns the list to the saved scroll spot.
                case Consts.PREVIEW_RESULT_CHECK:
                    saveListPlPos();
                    flag_needRestorePos = true;
                    flag_needCheckSelectedItem = true;
                    break;
                // The delete still goes through the confirmation dialog, using single mode on
                // fmItemSelected.
                case Consts.PREVIEW_RESULT_DELETE:
                    action_deleteFiles("fm_action_mode_single");
                    break;
                case Consts.PREVIEW_RESULT_ADD_TO_QUEUE:
                    action_addPreviewToQueue(false);
                    break;
                // The folder variants act on the previewed file's parent folder, which need not be
                // currPath.
                case Consts.PREVIEW_RESULT_ADD_FOLDER_TO_QUEUE:
                    action_addPreviewToQueue(true);
                    break;
                case Consts.PREVIEW_RESULT_ADD_TO_PL:
                    action_addPreviewToPlaylist(false);
                    break;
                case Consts.PREVIEW_RESULT_ADD_FOLDER_TO_PL:
                    action_addPreviewToPlaylist(true);
                    break;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        View v_header = getActivity().getLayoutInflater().inflate(R.layout.layout_main_menu_header, null);
        // Single mode: the row comes from the long-press position, and fmItemSelected is set here
        // for the chosen action.
        if (cmMode == CM_MODE_SINGLE) {
            acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            FmItem fmItem = (FmItem) listView.getItemAtPosition(acmi.position);
            fmItemSelected = fmItem;
            //menu title
            if (fmItem != null){
                String title;
                if (fmItem.IsFolder()) {
                    title = getString(R.string.folder) + " '" + fmItem.GetName() + "'";
                } else {
                    title = getString(R.string.file) + " '" + fmItem.GetName() + "'";
                }
                ((TextView) v_header.findViewById(R.id.tv_sub_title)).setText(title);
            } else return;
            menu.setHeaderView(v_header);
            menu.add(0, CM_PLAY, 0, R.string.play);
            menu.add(0, CM_ADD_TO_QUEUE, 0, R.string.add_to_queue);
            menu.add(0, CM_ADD_TO_PL, 0, R.string.add_to_playlist);
            menu.add(0, CM_BOOKMARK, 0, R.string.bookmark);
            menu.add(0, CM_RENAME, 0, R.string.rename);
            menu.add(0, CM_DELETE, 0, R.string.delete);
        }

        if (cmMode == CM_MODE_EMPTY) {
            // Switching back here means only the menu opened right after clickMenu gets this
            // layout.
            cmMode = CM_MODE_SINGLE;
            v_header.findViewById(R.id.tv_sub_title).setVisibility(View.GONE);
            menu.setHeaderView(v_header);
            menu.add(0, CM_NEW_FOLDER, 0, R.string.new_folder);
            menu.add(0, CM_SELECT_ALL, 0, R.string.select_all);
            menu.add(0, CM_DESELECT_ALL, 0, R.string.deselect_all);
        }

        if (cmMode == CM_MODE_GROUP) {
            // Group menu: the actions work on every checked path, including those checked in other
            // folders.
            cmMode = CM_MODE_SINGLE;
            ((TextView) v_header.findViewById(R.id.tv_sub_title)).setText(getString(R.string.selected_objects));
            menu.setHeaderView(v_header);
            menu.add(0, CM_ADD_TO_QUEUE_GR, 0, R.string.add_to_queue);
            menu.add(0, CM_ADD_TO_PL_GR, 0, R.string.add_to_playlist);
            menu.add(0, CM_NEW_FOLDER, 0, R.string.new_folder);
            menu.add(0, CM_SELECT_ALL, 0, R.string.select_all);
            menu.add(0, CM_DESELECT_ALL, 0, R.string.deselect_all);
            menu.add(0, CM_MOVE, 0, R.string.move);
            menu.add(0, CM_COPY, 0, R.string.copy);
            menu.add(0, CM_DELETE_GR, 0, R.string.delete);
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        // Single ids act on fmItemSelected; the ids ending in _GR, and move and copy, act on the
        // whole checked set.
        switch (item.getItemId()) {
            case CM_PLAY:
                vibration();
                action_playFiles("fm_action_mode_single");
                break;
            case CM_ADD_TO_QUEUE:
                vibration();
                action_addFilesToQueue("fm_action_mode_single");
                break;
            case CM_ADD_TO_PL:
                vibration();
                action_addFilesToPlaylist("fm_action_mode_single");
                break;
            case CM_BOOKMARK:
                vibration();
                action_bookmark();
                break;
            case CM_RENAME:
                vibration();
                action_rename();
                break;
            case CM_DELETE:
                vibration();
                action_deleteFiles("fm_action_mode_single");
                break;
            case CM_ADD_TO_QUEUE_GR:
                vibration();
                action_addFilesToQueue("fm_action_mode_group");
                break;
            case CM_ADD_TO_PL_GR:
                vibration();
                action_addFilesToPlaylist("fm_action_mode_group");
                break;
            case CM_DELETE_GR:
                vibration();
                action_deleteFiles("fm_action_mode_group");
                break;
            case CM_NEW_FOLDER:
                vibration();
                action_newFolder();
                break;
            case CM_SELECT_ALL:
                vibration();
                action_select(true);
                break;
            case CM_DESELECT_ALL:
                vibration();
                action_select(false);
                break;
            case CM_MOVE:
                vibration();
                action_copy(true);
                break;
            case CM_COPY:
                vibration();
                action_copy(false);
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        vibration();
        // A running queue task blocks all taps, both navigation and selection.
        if (mt != null && mt.getStatus() == AsyncTask.Status.RUNNING) {
            toastBeingProcessed();
        } else {
            FmItem fmItem = (FmItem) listView.getAdapter().getItem(position);

            // Folders and any non-audio entry are opened as a listing with isWriteToDB true; an
            // audio file follows the songTap setting.
            if (fmItem.IsFolder() || !Utils.IsAudioFile(fmItem.GetPath())) {
                displayListViewAsync(fmItem.GetPath(), true, false);
            } else {
                switch (songTap) {
                    // Saves the scroll spot before leaving, so the reload on return can restore
                    // it.
                    case Consts.SONG_TAP_PREVIEW:
                        fmItemSelected = fmItem;
                        saveListPlPos();
                        flag_needRestorePos = true;
                        Uri uri = Uri.fromFile(new File(fmItem.GetPath()));
                        Intent intent = new Intent(getActivity(), ActivityPreview.class);
                        intent.putExtra("isInternal", true);
                        intent.setData(uri);
                        startActivityForResult(intent, Consts.REQUEST_CODE_PREVIEW);
                        break;
                    // Reloads the same folder; getChecked toggles the tapped file during that
                    // reload, and isRestorePos keeps the scroll spot.
                    case Consts.SONG_TAP_SELECT:
                        fmItemSelected = fmItem;
                        saveListPlPos();
                        flag_needCheckSelectedItem = true;
                        displayListViewAsync(currPath, false, true);
                        break;
                }
            }
        }
    }

    //interface start
    public void clickGo() {
        vibration();
        // Copies this folder's checks into checkedItems before counting them.
        getChecked();
        if (checkedItems.size() > 0) {
            //play list when checked
            isAddToQueue = false;
            //convert checkedItems to fmItems
            ArrayList<FmItem> fmItems = new ArrayList<>();
            fmItems.addAll(checkedItems.values());
            // Sorted by FmItem's natural order, so the queue order does not depend on HashMap
            // iteration.
            Collections.sort(fmItems);
            //start async task
            mt = new MyTask();
            mt.link(getActivity(), currPath, isAddToQueue);
            mt.execute(fmItems);
        } else {
            // With nothing checked, Go just closes the host activity.
            getActivity().finish();
        }
    }
    //call menu
    public void clickMenu() {
        vibration();
        // Opens the group menu when anything is checked, otherwise the empty-list menu.
        if (mt != null && mt.getStatus() == AsyncTask.Status.RUNNING) {
            toastBeingProcessed();
        } else {
            getChecked();
            if (checkedItems.size() > 0) cmMode = CM_MODE_GROUP;
            else cmMode = CM_MODE_EMPTY;
            getActivity().openContextMenu(listView);
        }
    }
    //interface end

    void displayListView(String dirPath, boolean isWriteToDB, boolean isRestorePos) {
        Log.d(TAG, TAG + ": " + "displayListView");
        // Refuses while MyTask is running: its onPreExecute sets isMTRunning and its onPostExecute
        // clears it. Otherwise it reads on the calling thread.
        if (mt != null && isMTRunning) {
            toastBeingProcessed();
        } else {
            post(getActivity(), work(dirPath, isWriteToDB, getActivity()), dirPath, isRestorePos);
        }
    }

    /**
     * Same as displayListView, but the directory read runs on MyTaskDisplay's background thread,
     * and post runs back on the UI thread.
     */
    public void displayListViewAsync(String dirPath, boolean isWriteToDB, boolean isRestorePos) {
        Log.d(TAG, TAG + ": " + "displayListViewAsync");
        if (mt != null && isMTRunning) {
            toastBeingProcessed();
        } else {
            MyTaskDisplay mtDisplay = new MyTaskDisplay();
            mtDisplay.init(getActivity(), dirPath, isWriteToDB, isRestorePos);
            mtDisplay.execute();
        }
    }
    /**
     * Keeps its own copy of the arguments because doInBackground takes none; its context field
     * shadows the fragment's.
     */
    class MyTaskDisplay extends AsyncTask<Void, Void, ArrayList<FmItem>> {
        Context context;
        String dirPath;
        boolean isWriteToDB, isRestorePos;

        void init(Context context, String dirPath, boolean isWriteToDB, boolean isRestorePos) {
            this.context = context;
            this.dirPath = dirPath;
            this.isWriteToDB = isWriteToDB;
            this.isRestorePos = isRestorePos;
        }
        protected void onPreExecute() {
        }
        protected ArrayList<FmItem> doInBackground(Void... v) {
            // Work runs on the background thread here, including getChecked's pass over the
            // current adapter.
            return work(dirPath, isWriteToDB, context);
        }
        protected void onPostExecute(ArrayList<FmItem> result) {
            post(context, result, dirPath, isRestorePos);
        }
    }
    ArrayList<FmItem> work(String dirPath, boolean isWriteToDB, Context context) {
        //change checkedItems list before reloading the directory
        //save checked items to checkedItems array before reloading the directory
        if (flag_needClearCheckedItems) {
            flag_needClearCheckedItems = false;
            checkedItems.clear();
        } else if (flag_needSelectAllItems) {
            flag_needSelectAllItems = false;
            checkedItems.clear();
            for (int i = 1; i < dirItems.size(); i++) { //skip 1 position (..)
                FmItem item = dirItems.get(i);
                checkedItems.put(item.GetPath(), item);
            }
        } else {
            getChecked();
        }

        // The fresh, unfiltered listing replaces dirItems.
        dirItems = FmUtils.DirectoryRead(context, dirPath, isWriteToDB);

        //select checked files for the used case
        ArrayList<FmItem> fmItems = FmUtils.DirectoryApplySelected(dirItems, checkedItems);
        return fmItems;
    }
    /**
     * Runs on the UI thread. An empty result, or a fragment no longer attached, leaves currPath,
     * the title and the adapter as they were, and flag_needRestorePos stays set for the next
     * successful load.
     */
    void post(Context context, ArrayList<FmItem> items, String dirPath, boolean isRestorePos) {
        //set new list
        if (items.size() > 0 && loadFolderCallbacks != null) {
            currPath = dirPath; //new current path
            loadFolderCallbacks.onDisplayFolders(currPath);
            // A new adapter on each load. Check marks live on the FmItems it holds, which
            // getChecked reads back before the next load.
            MyAdapterFM dataAdapter = new MyAdapterFM(getActivity(), R.layout.line_fm, items, isVibration, currentTheme);
            setListAdapter(dataAdapter);
            //restore position
            if (isRestorePos || flag_needRestorePos) {
                restoreListPlPos();
                flag_needRestorePos = false;
            }
        }
    }
    //save all checked items to list
    void getChecked() {
        // With no adapter yet, nothing is synced, and a pending selected-item toggle waits for a
        // later call.
        if (listView.getAdapter() != null) {
            for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                FmItem fmItem = (FmItem) listView.getAdapter().getItem(i);
                // Makes checkedItems agree with each visible row: checked rows are added and
                // unchecked rows removed; paths from other folders stay.
                if (fmItem.IsSelected()) { //add to checkedItems array
                    if (!checkedItems.containsKey(fmItem.GetPath())) {
                        checkedItems.put(fmItem.GetPath(), fmItem);
                    }
                } else { //remove from checkedItems array
                    if (checkedItems.containsKey(fmItem.GetPath())) {
                        checkedItems.remove(fmItem.GetPath());
                    }
                }
            }

            //add/remove last Selected item
            if (flag_needCheckSelectedItem) {
                flag_needCheckSelectedItem = false;
                if (!checkedItems.containsKey(fmItemSelected.GetPath())) {
                    checkedItems.put(fmItemSelected.GetPath(), fmItemSelected);
                } else {
                    checkedItems.remove(fmItemSelected.GetPath());
                }
                fmItemSelected = null;
            }
        }
    }

    /**
     * Group mode syncs the shown folder and returns every checked path. Any other mode returns
     * just fmItemSelected, or an empty list when it is null.
     */
    ArrayList<FmItem> getCheckedFmItems(String actionMode) {
        ArrayList<FmItem> result = new ArrayList<>();
        if (actionMode.equals("fm_action_mode_group")) {
            getChecked();
            if (checkedItems.size() >0) result.addAll(checkedItems.values());
        } else {
            if (fmItemSelected != null) result.add(fmItemSelected);
        }
        return result;
    }

    /**
     * Writes the given items to the play queue in the background. link must run before execute,
     * and runs again after recreation to point the task at the new activity.
     */
    class MyTask extends AsyncTask<ArrayList<FmItem>, Void, Boolean>{
        Activity activity;
        String currentPath;
        boolean isAddToQueue;
        void link(Activity activity, String currentPath, boolean isAddToQueue) {
            this.activity = activity;
            this.currentPath = currentPath;
            this.isAddToQueue = isAddToQueue;
        }
        @Override
        protected void onPreExecute() {
            isMTRunning = true;
            loadFolderCallbacks.onPreExecute();
        }
        @Override
        protected Boolean doInBackground(ArrayList<FmItem>... fmItems) {

            boolean result = false;
            //get files list
            ArrayList<SongItem> pl_items = SongRepository.Populate(fmItems[0]);
            // No songs found returns false without touching the queue.
            if (pl_items.size() > 0) {
                // Uses the fragment's context. It appends or replaces according to isAddToQueue
                // and passes the audiobook-mode preference through.
                if (SongRepository.WriteQueueToDB(context, pl_items, isAddToQueue,
                        Utils.ReadPreferenceBoolean(context, R.string.pref_key_audiobook_mode, false))) result = true;
            }

            return result;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            // Cleared before any reload below, so displayListViewAsync is not refused.
            isMTRunning = false;
            if (result) {
                //set activity result code
                activity.setResult(Activity.RESULT_OK, new Intent());
                //wake service
                if (isAddToQueue) {
                    // Append: asks MainService to refresh its current song, ends the host's
                    // progress and reloads the folder with the saved position. A group action's
                    // clear flag then takes effect.
                    Intent intentUpd = new Intent(activity, MainService.class);
                    intentUpd.putExtra("DO", "activity_update_curr_song");
                    activity.startService(intentUpd);
                    if (loadFolderCallbacks != null) loadFolderCallbacks.onPostExecute();
                    //update adapter
                    displayListViewAsync(currentPath, false, true);
                } else {
                    //start play
                    Intent intentPlayPause = new Intent(activity, MainService.class);
                    // Replace: starts playback through MainService and closes the activity.
                    intentPlayPause.putExtra("DO", "activity_play_pause");
                    intentPlayPause.putExtra("bool_param", true);
                    activity.startService(intentPlayPause);
                    activity.finish();
                }
            } else if (loadFolderCallbacks != null) loadFolderCallbacks.onPostExecute();
        }
    }
    /**
     * A 25 ms pulse when enabled.
     */
    void vibration() {if (isVibration) vibrator.vibrate(25L);}

    void toastBeingProcessed() {Toast.makeText(getActivity(), getString(R.string.being_processed), Toast.LENGTH_SHORT).show();}

    void saveListPlPos() { //save list of play position start
        // Saves the first visible row and its pixel offset; e.g. row 12 scrolled 30 px up gives
        // m_fp=12, m_fpf=-30. With no child view, the old offset is kept.
        m_fp = listView.getFirstVisiblePosition();
        View cv = listView.getChildAt(0);
        if (cv != null) m_fpf = cv.getTop();
    }
    void restoreListPlPos() { //restore list of play position start
        // Before any save, this passes -1 and -1.
        listView.setSelectionFromTop(m_fp, m_fpf);
    }

    /**
     * Replaces the queue. On success MyTask starts playback and finishes the activity, so no
     * reload follows.
     */
    void action_playFiles(String actionMode) {
        ArrayList<FmItem> fmItems = getCheckedFmItems(actionMode);
        //start async task
        isAddToQueue = false;
        mt = new MyTask();
        mt.link(getActivity(), currPath, isAddToQueue);
        mt.execute(fmItems);
    }

    void action_addFilesToQueue(String actionMode) {
        saveListPlPos();
        flag_needRestorePos = true;
        ArrayList<FmItem> fmItems = getCheckedFmItems(actionMode);
        // The clear flag is only set for group actions; a single item leaves the checks alone.
        if (actionMode.equals("fm_action_mode_group")) {
            flag_needClearCheckedItems = true; //clear checked items on the next reload
        }
        //start async task
        isAddToQueue = true;
        mt = new MyTask();
        mt.link(getActivity(), currPath, isAddToQueue);
        mt.execute(fmItems);
    }

    /**
     * Runs on the UI thread. The song lookups happen here before the helper is shown, and the
     * reload afterwards applies the clear flag and the saved position.
     */
    void action_addFilesToPlaylist(String actionMode) {
        saveListPlPos();
        flag_needRestorePos = true;

        ArrayList<FmItem> fmItems = getCheckedFmItems(actionMode);
        AddToPlaylistHelper addToPlaylistHelper = new AddToPlaylistHelper(new ContextThemeWrapper(context, dialogStyle), coordinatorLayout, dialogStyle);
        ArrayList<SongItem> paths = SongRepository.Populate(fmItems);
        // One song uses the single-song call; any other count, zero included, goes through the
        // list call.
        if (paths.size() == 1) {
            SongItem songItem = SongRepository.GetSongFromContentResolver(context, paths.get(0).GetPath());
            addToPlaylistHelper.AddToPlaylist(songItem, null);
        } else {
            ArrayList<SongItem> songItems = new ArrayList<>();
            for (SongItem path : paths) {
                // Each path is looked up again through the content resolver to get full song data.
                songItems.add(SongRepository.GetSongFromContentResolver(context, path.GetPath()));
            }
            addToPlaylistHelper.AddToPlaylist(null, songItems);
        }
        if (actionMode.equals("fm_action_mode_group")) {
            flag_needClearCheckedItems = true; //clear checked items on the next reload
        }

        displayListViewAsync(currPath, false, true);
    }

    void action_bookmark() {
        // Uses fmItemSelected's name and path; the host is only notified when the write succeeds.
        if (Utils.WriteBokkmarkToDB(getActivity(), fmItemSelected.GetName(), fmItemSelected.GetPath())) {
            Toast.makeText(getActivity(), getString(R.string.add_bookmark_ok), Toast.LENGTH_SHORT).show();
            loadFolderCallbacks.onBookmark();
        } else {
            Toast.makeText(getActivity(), getString(R.string.add_bookmark_fail), Toast.LENGTH_SHORT).show();
        }
    }

    void action_rename() {
        saveListPlPos();
        flag_needRestorePos = true;

        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(getString(R.string.rename));
        final EditText input = new EditText(context);
        input.setText(fmItemSelected.GetName());
        // Id 1 lets the OK handler find the field through the dialog.
        input.setId(1);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        adb.setView(input);
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                Dialog f = (Dialog) dialog;
                String value = ((EditText) f.findViewById(1)).getText().toString();
                // The new name goes in currPath, the folder being shown, exactly as typed.
                String pathTo = currPath + "/" + value;
                if (FmUtils.Rename(context, fmItemSelected.GetPath(), pathTo)) {
                    displayListViewAsync(currPath, false, true);
                } else {
                    Toast.makeText(context, getString(R.string.rename_fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        adb.show();
    }

    void action_deleteFiles(final String actionMode) {
        saveListPlPos();
        flag_needRestorePos = true;

        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(getString(R.string.delete_title));

        //message string
        adb.setMessage(
                getString(R.string.delete_confirm) + " " +
                (actionMode.equals("fm_action_mode_single")?
                        getString(R.string.of_object) + " \"" + fmItemSelected.GetName() + "\"":
                        getString(R.string.selection))
        );

        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                //now delete doing
                boolean isSuccessDel = false;
                // The items are collected when OK is pressed, not when the dialog opens.
                ArrayList<FmItem> fmItems = getCheckedFmItems(actionMode);
                for (FmItem fmItem : fmItems) {
                    // Deletes each item recursively, folder contents included.
                    isSuccessDel = FmUtils.DeleteRecursive(new File(fmItem.GetPath()));
                }

                if (isSuccessDel){
                    // On success, the clear flag empties checkedItems on the reload, so deleted
                    // paths are not kept.
                    flag_needClearCheckedItems = true;
                    displayListViewAsync(currPath, false, true);
                    Toast.makeText(context, getString(R.string.delete_successfully), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, getString(R.string.delete_fail), Toast.LENGTH_SHORT).show();
                }
                // Reset whether or not the delete worked.
                fmItemSelected = null;
            }
        });
        adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        adb.show();
    }

    void action_newFolder() {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(getString(R.string.new_folder));
        final EditText input = new EditText(context);
        input.setId(1);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        adb.setView(input);
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                Dialog f = (Dialog) dialog;
                String value = ((EditText) f.findViewById(1)).getText().toString();
                // After creating the folder, the list moves into it and the path is saved in the
                // settings.
                String path = currPath +"/"+  value + "/";
                try {
                    File newFolder = new File(path);
                    // mkdirs also creates missing parents. The isDirectory test fails both for a
                    // create that did not happen and for a name already used by a file.
                    newFolder.mkdirs();
                    if (!newFolder.isDirectory()) throw new IOException(path);
                    // Moves into the new folder with isWriteToDB true, so, as with a tap, the path
                    // is recorded.
                    displayListViewAsync(path, true, false);
                    Toast.makeText(context, getString(R.string.new_successfully), Toast.LENGTH_SHORT).show();
                } catch(Exception e){
                    Toast.makeText(context, getString(R.string.new_fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        adb.show();
    }

    /**
     * Only sets a flag; work applies it during the reload. The position is restored through
     * isRestorePos rather than flag_needRestorePos.
     */
    void action_select(boolean isSelectAll) {

        saveListPlPos();
        if (isSelectAll) {
            flag_needSelectAllItems = true;
        } else {
            flag_needClearCheckedItems = true;
        }

        displayListViewAsync(currPath, false, true);
    }

    void action_copy(final boolean isMove) {
        // Uses the whole checked set, including checks made in other folders.
        final ArrayList<FmItem> fmItems = getCheckedFmItems("fm_action_mode_group");
        // Cleared before the task runs; the next reload's getChecked still re-adds any row that is
        // checked in the current adapter.
        checkedItems.clear(); //clear after move
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage(getString(R.string.being_processed));
        // The dialog cannot be dismissed, so the user waits until onPostExecute closes it.
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);

        //execute on async thread
        AsyncTask<ArrayList<FmItem>, Void, Boolean> asyncTask = new AsyncTask<ArrayList<FmItem>, Void, Boolean>() {
            protected void onPreExecute() {
                progress.show();
            }
            protected Boolean doInBackground(ArrayList<FmItem>... fmItems) {
                boolean result = true;
                try {
                    //copy selection
                    for (FmItem fmItem : fmItems[0]) {
                        File file_source = new File(fmItem.GetPath());
                        File file_target = new File(currPath);
                        // Items already in the target folder are skipped; e.g. /a/x.mp3 copied
                        // into /a does nothing.
                        if (!file_source.getParentFile().getPath().equals(file_target.getPath())) {
                            FmUtils.CopyRecursive(context, file_source, new File(currPath));
                        }
                    }
                    //remove original for move - separate foreach statement
                    if (isMove) {
                        //remove original
                        for (FmItem fmItem : fmItems[0]) {
                            File file_source = new File(fmItem.GetPath());
                            File file_target = new File(currPath);
                            if (!file_source.getParentFile().getPath().equals(file_target.getPath())) {
                                // The same-folder test as in the copy loop, so a skipped item is
                                // never deleted.
                                FmUtils.DeleteRecursive(new File(fmItem.GetPath()));
                            }
                        }
                    }
                } catch (IOException e) {
                    result = false;
                }
                return result;
            }
            protected void onPostExecute(Boolean result) {
                progress.dismiss();
                if (result) {
                    displayListViewAsync(currPath, false, false); //need subpath info no check selected song
                } else Toast.makeText(context, getString(R.string.failed), Toast.LENGTH_SHORT).show();
            }
        };
        asyncTask.execute(fmItems); //start asynchronous task
    }

    void action_addPreviewToQueue(boolean isFolder) {
        saveListPlPos();
        flag_needRestorePos = true;
        ArrayList<FmItem> fmItems = new ArrayList<>();
        if (isFolder) { //get list of files
            // A temporary folder FmItem for the file's parent makes MyTask queue that whole
            // folder.
            File parent = new File(fmItemSelected.GetPath()).getParentFile();
            fmItems.add(new FmItem(false, true, parent.getPath(), parent.getName(), "", false));//create temp folder item for the parent folder
        } else { //only one file to add
            fmItems.add(fmItemSelected);
        }
        //start async task
        isAddToQueue = true;
        mt = new MyTask();
        mt.link(getActivity(), currPath, isAddToQueue);
        mt.execute(fmItems);
    }

    /**
     * Unlike the queue path, this runs on the UI thread and saves no scroll position.
     */
    void action_addPreviewToPlaylist(boolean isFolder) {
        AddToPlaylistHelper addToPlaylistHelper = new AddToPlaylistHelper(new ContextThemeWrapper(context, dialogStyle), coordinatorLayout, dialogStyle);

        if (isFolder) {
            File parent = new File(fmItemSelected.GetPath()).getParentFile();
            // For the folder case, every song in the previewed file's parent folder is collected
            // and looked up through the content resolver.
            ArrayList<SongItem> paths = SongRepository.PopulateFromDir(parent.getPath(), false);
            ArrayList<SongItem> songItems = new ArrayList<>();
            for (SongItem path : paths) {
                songItems.add(SongRepository.GetSongFromContentResolver(context, path.GetPath()));
            }
            addToPlaylistHelper.AddToPlaylist(null, songItems);
        } else {
            SongItem songItem = SongRepository.GetSongFromContentResolver(context, fmItemSelected.GetPath());
            addToPlaylistHelper.AddToPlaylist(songItem, null);
        }
    }
}
