/*
 * Lets the user browse folders, pick audio files and folders, and send them to the play queue, a
 * playlist, a bookmark or the preview screen. onActivityCreated picks the start folder, then
 * displayListView or displayListViewAsync runs work, which saves the selection and reads the
 * folder, followed by post, which installs a fresh adapter and restores scrolling. Selections
 * persist across folders in checkedItems, keyed by path, and getChecked must run before a
 * selection is acted on. action_play and the preview actions start MyTask, which writes the first
 * 100 songs to the queue; MyTask2 instances then chain through the rest in batches of the same
 * size.
 */
package com.md.mdmusic.appfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.md.mdmusic.appfree.Model.FmItem;
import com.md.mdmusic.appfree.Model.SongItem;
import com.md.mdmusic.appfree.Model.SongRepository;
import com.md.mdmusic.appfree.Util.AddToPlaylistHelper;
import com.md.mdmusic.appfree.Util.ChooseUtils;
import com.md.mdmusic.appfree.Util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The instance is retained (setRetainInstance in onCreate), so fields such as mt, checkedItems and
 * restorePositions survive activity recreation while the views are rebuilt in onCreateView.
 */
public class FragmentChooseFile extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public static final String TAG = "myLog_FrChooseFile";

    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;

    private Context context;
    private CoordinatorLayout coordinatorLayout;
    private LinearLayout ll_progress;

    /**
     * Holds the previewed item after a preview result; getChecked toggles it in checkedItems when
     * flag_needCheckSelectedItem is set, then resets it to null.
     */
    private FmItem fmItemSelected = null;

    private ListView listView;
    private MyAdapterCF dataAdapter;
    /**
     * Raw result of the last directory read, before selections are applied; work reads it from
     * index 1 when selecting all, treating index 0 as the parent entry.
     */
    private ArrayList<FmItem> dirItems;
    /**
     * Folder now shown: set by post, used as the key for restorePositions, and handed to MyTask so
     * a recreated fragment can reopen it.
     */
    private String currPath = "";

    /**
     * Parsed from a preference in onActivityCreated; it decides whether a tap on an audio file
     * opens the preview, toggles selection or does nothing.
     */
    private int songTap = Consts.SONG_TAP_NOTHING;
    private boolean isAudiobookMode = false;
    /**
     * Keyed by file path, so selecting the same file twice still counts once, and entries from
     * folders not shown stay selected.
     */
    private HashMap<String, FmItem> checkedItems = new HashMap<>();

    /**
     * One-shot flags: each is read once by work, post or getChecked and reset to false there.
     */
    private boolean flag_needClearCheckedItems = false;
    private boolean flag_needSelectAllItems = false;
    private boolean flag_needRestorePos = false;
    private boolean flag_needRestorePosFolder = false;
    private boolean flag_needCheckSelectedItem = false;

    /**
     * False only after a tap on the entry at position 0; the value is passed to
     * ChooseUtils.DirectoryRead on the next read.
     */
    private boolean goUp = true;
    /**
     * Single saved scroll position shared by the preview and delete paths; -1 until saveListPlPos
     * runs.
     */
    private int savedFirstPos = -1;
    private int savedFirstPosTop = -1;
    /**
     * Per-folder scroll positions: stored when leaving a folder through any entry other than
     * position 0, and read back when returning through position 0.
     */
    private HashMap<String, ListPosition> restorePositions = new HashMap<>();
    private SharedPreferences prefs = null;
    private boolean isDarkTheme = false;
    private int currentDialogStyle = R.style.AppTheme_Dialog_MD;
    /**
     * Adapter index of the file sent to preview; -1 means no preview result is pending, and each
     * preview handler resets it to -1 once consumed.
     */
    private int itemSelectedPos = -1;

    /**
     * First visible adapter index plus the pixel offset of its top edge; both stay -1 if not
     * captured.
     */
    private class ListPosition {
        public int firstPos = -1;
        public int firstPosTop = -1;
    }

    /**
     * Captures the scroll state; if the list has no child views, firstPosTop stays -1. Example:
     * item 12 first visible with 30 px scrolled off gives firstPos 12 and firstPosTop -30.
     */
    private ListPosition getPos() {
        ListPosition pos = new ListPosition();
        pos.firstPos = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        if (v != null) { pos.firstPosTop = v.getTop(); }
        return pos;
    }
    /**
     * setSelectionFromTop puts the stored item at the stored offset, so restoring {12, -30}
     * reproduces the earlier view.
     */
    private void restorePos(ListPosition pos) {
        listView.setSelectionFromTop(pos.firstPos, pos.firstPosTop);
    }

    // хранение позиции вьюхи
    private void saveListPlPos() {
        // If the list has no child views, savedFirstPosTop keeps whatever value it held before.
        savedFirstPos = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        if (v != null) { savedFirstPosTop = v.getTop(); }
    }
    private void restoreListPlPos() {
        listView.setSelectionFromTop(savedFirstPos, savedFirstPosTop);
    }

    View.OnTouchListener llProgressOnTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // do nothing - in order to steal all touch events targeted for underlying view
            return true;
        }
    };
    /**
     * Audio files are handled according to songTap; any other entry, including the parent entry at
     * position 0, is opened as a new path with a background read.
     */
    AdapterView.OnItemClickListener filesItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FmItem item = dataAdapter.getItem(position);
            if ((!item.IsFolder()) && (Utils.IsAudioFile(item.GetPath()))) {
                switch (songTap) {
                    case Consts.SONG_TAP_PREVIEW:
                        // открываем превью файла
                        itemSelectedPos = position;
                        // The scroll position is saved and flagged so that post, if the list is
                        // rebuilt while the preview is open, puts the view back.
                        saveListPlPos();
                        flag_needRestorePos = true;
                        Uri uri = Uri.fromFile(new File(item.GetPath()));
                        Intent intent = new Intent(getActivity(), ActivityPreview.class);
                        intent.putExtra("isInternal", true);
                        intent.setData(uri);
                        // The preview's outcome comes back through onActivityResult under
                        // REQUEST_CODE_PREVIEW, where itemSelectedPos identifies the file.
                        startActivityForResult(intent, Consts.REQUEST_CODE_PREVIEW);
                        break;
                    case Consts.SONG_TAP_SELECT:
                        // переключаем выделение файла
                        item.SetSelected(!item.IsSelected());
                        dataAdapter.notifyDataSetChanged();
                        ((ActivityChoose)getActivity()).startSupportActionMode_file();
                        break;
                    default:
                        // ничего не делаем
                        break;
                }
            } else {
                // при переходе по папкам надо запомнить положение листвью
                if (position != 0) {
                    goUp = true;
                    // Stores the position of the folder being left under its path, replacing any
                    // older entry for it.
                    if (!restorePositions.containsKey(currPath)) {
                        restorePositions.put(currPath, getPos());
                    } else {
                        restorePositions.remove(currPath);
                        restorePositions.put(currPath, getPos());
                    }
                } else {
                    // при клике на .. восстанавливаем позицию вьюхи для того каталога, в который переходим
                    goUp = false;
                    // post sees this flag and restores the position stored for the folder being
                    // entered, if any.
                    flag_needRestorePosFolder = true;
                }
                // isWriteToDB is true for navigation, whereas the first display in
                // onActivityCreated passes false.
                displayListViewAsync(item.GetPath(), true, false);
            }
        }
    };

    /**
     * Position 0 is the parent entry and is never selected; returning true consumes the long press
     * so the tap listener does not also run.
     */
    AdapterView.OnItemLongClickListener filesItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // переключаем выделение и запускаем контекстное меню
            if (position > 0) {
                FmItem item = dataAdapter.getItem(position);
                item.SetSelected(!item.IsSelected());
                dataAdapter.notifyDataSetChanged();
                ((ActivityChoose)getActivity()).startSupportActionMode_file();
            }
            return true;
        }
    };

    public FragmentChooseFile() {
    }

    /**
     * Packs both strings into the arguments bundle under ARG_PARAM1 and ARG_PARAM2.
     */
    public static FragmentChooseFile newInstance(String param1, String param2) {
        FragmentChooseFile fragment = new FragmentChooseFile();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, this + ": onAttach");

        // The host must implement the listener; otherwise attaching fails at once, before onCreate
        // asks it for the theme values.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, this + ": onCreate");

        // Theme and dialog style are read once per instance; adapters use isDarkTheme and
        // AddToPlaylistHelper uses currentDialogStyle.
        isDarkTheme = mListener.onIsDarkTheme();
        currentDialogStyle = mListener.onCurrentDialogStyle();

        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, this + ": onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_choose_file, container, false);
        coordinatorLayout = (CoordinatorLayout)rootView.findViewById(R.id.coordinatorLayout);
        ll_progress = (LinearLayout)rootView.findViewById(R.id.ll_progress);
        // The progress overlay gets the touch-eating listener so taps cannot reach the list while
        // a task runs.
        ll_progress.setOnTouchListener(llProgressOnTouchListener);

        FloatingActionButton fab_go = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button plays the selection and replaces the queue, since isAddToQueue is
                // false.
                action_play(false);
            }
        });

        listView = (ListView) rootView.findViewById(R.id.lv_files);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, this + ": onActivityCreated");

        // Kept in a field because the tasks and helpers below use it instead of calling
        // getActivity.
        context = getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // When a retained task exists, the list continues from that task's folder instead of the
        // saved preference. A task still running is handed this activity and its progress shown.
        if (mt != null) {
            currPath = mt.currentPath;
            if (mt.getStatus() == AsyncTask.Status.RUNNING) {
                mt.link(getActivity(), currPath, mt.isAddToQueue, mt.isPreviewMode);
                ll_progress.setVisibility(View.VISIBLE);
            }
        } else {
            currPath = prefs.getString(getString(R.string.pref_key_choose_path), "");
        }
        // An empty path, from a missing preference or task, falls back to the external storage
        // root.
        if (currPath.equals("")) {
            currPath = Environment.getExternalStorageDirectory().getPath();
        }
        // The first display runs on the main thread, with no DB write and no scroll restore.
        displayListView(currPath, false, false);
        listView.setOnItemClickListener(filesItemClickListener);
        listView.setOnItemLongClickListener(filesItemLongClickListener);
        // parseInt throws NumberFormatException if the stored preference is not a number; "1" is
        // used when it is absent.
        songTap = Integer.parseInt(prefs.getString(getString(R.string.pref_key_song_tap), "1"));
        isAudiobookMode = prefs.getBoolean(getString(R.string.pref_key_audiobook_mode), false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, this + ": onResume");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, this + ": onDetach");
        // Selection flags of the items shown are copied into checkedItems before the view goes, so
        // a retained instance can re-apply them on the next display.
        mListener = null;
        getChecked();
    }

    public interface OnFragmentInteractionListener {
        boolean onIsDarkTheme();
        int onCurrentDialogStyle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, this + ": onSaveInstanceState");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, TAG + ": onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        if (requestCode == Consts.REQUEST_CODE_PREVIEW) {
            // The preview is over; its saved scroll position is for a list rebuilt meanwhile only.
            flag_needRestorePos = false;
            switch(resultCode) {
                case Consts.PREVIEW_RESULT_CHECK:
                    // Toggles the previewed file's selection only if a preview index is pending,
                    // then refreshes the action mode.
                    if (itemSelectedPos != -1) {
                        FmItem item = dataAdapter.getItem(itemSelectedPos);
                        item.SetSelected(!item.IsSelected());
                        dataAdapter.notifyDataSetChanged();
                        itemSelectedPos = -1;
                        ((ActivityChoose)getActivity()).startSupportActionMode_file();
                    }
                    break;
                case Consts.PREVIEW_RESULT_ADD_TO_QUEUE:
                    // false adds only the previewed file; true adds the folder that contains it.
                    action_addPreviewToQueue(false);
                    break;
                case Consts.PREVIEW_RESULT_ADD_FOLDER_TO_QUEUE:
                    action_addPreviewToQueue(true);
                    break;
                case Consts.PREVIEW_RESULT_ADD_TO_PL:
                    action_addPreviewToPlaylist(false);
                    break;
                case Consts.PREVIEW_RESULT_ADD_FOLDER_TO_PL:
                    action_addPreviewToPlaylist(true);
                    break;
                case Consts.PREVIEW_RESULT_DELETE:
                    // Deletion starts from the previewed file at itemSelectedPos.
                    action_deleteFiles();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same as displayListViewAsync, but work and post both run on the calling thread.
     */
    void displayListView(String dirPath, boolean isWriteToDB, boolean isRestorePos) {
        Log.d("choose", "FragmentChooseFile: displayListView");
        // Both display paths refuse to reload while isMTRunning is set; it is cleared in
        // MyTask.onPostExecute.
        if ((mt != null) && (isMTRunning)) {
            Toast.makeText(getActivity(), getString(R.string.being_processed), Toast.LENGTH_SHORT).show();
        } else {
            // work runs before post, so the selection of the old list is saved before post
            // replaces the adapter.
            post(getActivity(), work(dirPath, isWriteToDB, getActivity()), dirPath, isRestorePos);
        }
    }
    /**
     * Each call creates its own MyTaskDisplay, because an AsyncTask instance can be executed only
     * once.
     */
    public void displayListViewAsync(String dirPath, boolean isWriteToDB, boolean isRestorePos) {
        Log.d("choose", "FragmentChooseFile: displayListViewAsync");
        if ((mt != null) && (isMTRunning)) {
            Toast.makeText(getActivity(), getString(R.string.being_processed), Toast.LENGTH_SHORT).show();
        } else {
            MyTaskDisplay mtDisplay = new MyTaskDisplay();
            mtDisplay.init(getActivity(), dirPath, isWriteToDB, isRestorePos);
            mtDisplay.execute();
        }
    }
    /**
     * Order matters: checkedItems is updated from the current list before dirItems is replaced.
     * DirectoryApplySelected then marks items of the new folder that appear in checkedItems.
     */
    ArrayList<FmItem> work(String dirPath, boolean isWriteToDB, Context context) {
        Log.d("choose", "FragmentChooseFile: work");
        if (flag_needClearCheckedItems) {
            flag_needClearCheckedItems = false;
            checkedItems.clear();
        } else
        if (flag_needSelectAllItems) {
            flag_needSelectAllItems = false;
            checkedItems.clear();
            // Starts at 1 to skip the parent entry and uses the previous read, i.e. the folder on
            // screen. Example: ".." plus three files puts three entries in checkedItems.
            for (int i = 1; i < dirItems.size(); i++) {
                FmItem item = dirItems.get(i);
                checkedItems.put(item.GetPath(), item);
            }
        } else {
            getChecked();
        }
        // goUp, set by the tap listener, is passed through so the read knows whether the user went
        // up.
        dirItems = ChooseUtils.DirectoryRead(context, dirPath, isWriteToDB, goUp);
        ArrayList<FmItem> fmItems = ChooseUtils.DirectoryApplySelected(dirItems, checkedItems);
        return fmItems;
    }
    /**
     * A new adapter is built every time, so selection lives only in the items themselves and in
     * checkedItems.
     */
    void post(Context context, ArrayList<FmItem> items, String dirPath, boolean isRestorePos) {
        Log.d("choose", "FragmentChooseFile: post");
        // get current path
        currPath = dirPath;
        dataAdapter = new MyAdapterCF(getActivity(), R.layout.line_fm, items, isDarkTheme);
        listView.setAdapter(dataAdapter);
        // One restore of the single saved position, either requested by the caller or left pending
        // by the preview path.
        if (isRestorePos || flag_needRestorePos) {
            restoreListPlPos();
            flag_needRestorePos = false;
        }
        if (flag_needRestorePosFolder) {
            // A folder never left through a normal entry has no stored position, and the list then
            // stays at the top.
            if (restorePositions.containsKey(currPath)) {
                restorePos(restorePositions.get(currPath));
            }
            flag_needRestorePosFolder = false;
        }
    }

    /**
     * Syncs the adapter into checkedItems by path: selected items are added and unselected ones
     * removed, while entries from other folders are left alone. Example: x and y selected in A,
     * then z selected in B, gives {x, y, z}. It does nothing while the list has no adapter.
     */
    void getChecked() {
        Log.d(TAG, "getChecked");
        if (listView.getAdapter() != null) {
            for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                FmItem item = (FmItem) listView.getAdapter().getItem(i);
                if (item.IsSelected()) {
                    if (!checkedItems.containsKey(item.GetPath())) {
                        checkedItems.put(item.GetPath(), item);
                    }
                } else {
                    if (checkedItems.containsKey(item.GetPath())) {
                        checkedItems.remove(item.GetPath());
                    }
                }
            }
            // The flagged preview item is toggled in checkedItems after the adapter pass, so this
            // toggle wins over the item's adapter state.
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
     * Syncs before counting, so selections made in the current folder are included.
     */
    int getCheckedCount() {
        getChecked();
        return checkedItems.size();
    }
    /**
     * The selection is sorted with FmItem's own ordering. With nothing selected, play mode closes
     * the activity, while add-to-queue mode does nothing.
     */
    void action_play(boolean isAddToQueue) {
        // если поток работает - ничего не делаем
        if ((mt != null) && (mt.getStatus() == AsyncTask.Status.RUNNING)) {
            return;
        }
        getChecked();
        if (checkedItems.size() > 0) {
            ArrayList<FmItem> fmItems = new ArrayList<>();
            fmItems.addAll(checkedItems.values());
            Collections.sort(fmItems);
            // Kept in mt so that a recreated view can pick up the task again in onActivityCreated.
            mt = new MyTask();
            mt.link(getActivity(), currPath, isAddToQueue, false);
            mt.execute(fmItems);
        } else {
            if (!isAddToQueue) {
                getActivity().finish();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // CONTEXT MENU ACTIONS
    ///////////////////////////////////////////////////////////////////////////////////////////
    void action_select(boolean select) {
        // Only items in the current adapter change, skipping the parent entry; checkedItems
        // catches up at the next getChecked.
        for (int i = 0; i < dataAdapter.getCount(); i++) {
            FmItem item = dataAdapter.getItem(i);
            if (item.IsParent()) continue;
            if (select) {
                item.SetSelected(true);
            } else {
                item.SetSelected(false);
            }
        }
        dataAdapter.notifyDataSetChanged();
    }
    void action_deselect_all() {
        // The map is cleared first and the visible items are then unselected, so the next
        // getChecked has nothing to add back.
        checkedItems.clear();
        action_select(false);
    }
    void action_reverse_select() {
        // Inverts only the visible items; selections kept for other folders in checkedItems are
        // untouched.
        for (int i = 0; i < dataAdapter.getCount(); i++) {
            FmItem item = dataAdapter.getItem(i);
            if (item.IsParent()) continue;
            item.SetSelected(!item.IsSelected());
        }
        dataAdapter.notifyDataSetChanged();
    }
    void action_add_to_playlist() {
        getChecked();
        ArrayList<FmItem> fmItems = new ArrayList<>();
        fmItems.addAll(checkedItems.values());
        Collections.sort(fmItems);
        AddToPlaylistHelper addToPlaylistHelper =
                new AddToPlaylistHelper(context, coordinatorLayout, currentDialogStyle);
        // SongRepository.Populate turns the sorted items into songs, and each song is then fetched
        // again from the content resolver by its path.
        ArrayList<SongItem> items = SongRepository.Populate(fmItems);
        // Exactly one song goes through the single-song call; any other count, zero included, goes
        // through the list call.
        if (items.size() == 1) {
            SongItem songItem = SongRepository.GetSongFromContentResolver(context, items.get(0).GetPath());
            addToPlaylistHelper.AddToPlaylist(songItem, null);
        } else {
            ArrayList<SongItem> songItems = new ArrayList<>();
            for (SongItem item: items) {
                songItems.add(SongRepository.GetSongFromContentResolver(context, item.GetPath()));
            }
            addToPlaylistHelper.AddToPlaylist(null, songItems);
        }
        // снимаем все выделения
        action_deselect_all();
        // обновляем контекстное меню
        ((ActivityChoose)getActivity()).startSupportActionMode_file();
    }

    void action_bookmark() {
        getChecked();
        // Bookmarks the name and path of the first entry the map yields.
        FmItem fmItem = checkedItems.values().iterator().next();
        if (Utils.WriteBokkmarkToDB(context, fmItem.GetName(), fmItem.GetPath())) {
            Toast.makeText(context, getString(R.string.add_bookmark_ok), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, getString(R.string.add_bookmark_fail), Toast.LENGTH_SHORT).show();
        }
        // снимаем все выделения
        action_deselect_all();
        // обновляем контекстное меню
        ((ActivityChoose)getActivity()).startSupportActionMode_file();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // PREVIEW ACTIONS
    ///////////////////////////////////////////////////////////////////////////////////////////
    void action_addPreviewToQueue(boolean isFolder) {
        // Builds a one-item list: the previewed file, or a new FmItem for the folder that holds
        // it. The task then runs with isAddToQueue and isPreviewMode both true, so it reports a
        // count of 1 and keeps the selection.
        ArrayList<FmItem> fmItems = new ArrayList<>();
        if (itemSelectedPos != -1) {
            fmItemSelected = (FmItem) listView.getAdapter().getItem(itemSelectedPos);
            itemSelectedPos = -1;
            if (isFolder) {
                // выбрана папка, берем папку из префьюшки
                File dirPath = new File(fmItemSelected.GetPath()).getParentFile();
                fmItems.add(new FmItem(false, true, dirPath.getPath(), dirPath.getName(), "", false));
            } else {
                // выбран файл
                fmItems.add(fmItemSelected);
            }
            // теперь стартуем мультипоток
            mt = new MyTask();
            mt.link(getActivity(), currPath, true, true);
            mt.execute(fmItems);
        }
    }
    void action_addPreviewToPlaylist(boolean isFolder) {
        if (itemSelectedPos != -1) {
            fmItemSelected = (FmItem) listView.getAdapter().getItem(itemSelectedPos);
            itemSelectedPos = -1;
            AddToPlaylistHelper addToPlaylistHelper =
                    new AddToPlaylistHelper(context, coordinatorLayout, currentDialogStyle);
            if (isFolder) {
                // выбрана папка, берем папку из префьюшки
                File dirPath = new File(fmItemSelected.GetPath()).getParentFile();
                // The folder case lists the parent folder of the previewed file through
                // PopulateFromDir and resolves each song through the content resolver.
                ArrayList<SongItem> items = SongRepository.PopulateFromDir(dirPath.getPath(), false);
                ArrayList<SongItem> songItems = new ArrayList<>();
                for (SongItem item: items) {
                    songItems.add(SongRepository.GetSongFromContentResolver(context, item.GetPath()));
                }
                addToPlaylistHelper.AddToPlaylist(null, songItems);
            } else {
                // выбран файл
                SongItem songItem = SongRepository.GetSongFromContentResolver(context, fmItemSelected.GetPath());
                addToPlaylistHelper.AddToPlaylist(songItem, null);
            }
        }
    }
    /**
     * The entry is removed from the list at once, while the file itself is deleted only when the
     * snackbar goes away without UNDO. Undo just reposts the full list as it was captured.
     */
    void action_deleteFiles() {
        if (itemSelectedPos != -1) {
            fmItemSelected = (FmItem) listView.getAdapter().getItem(itemSelectedPos);
            saveListPlPos();

            final ArrayList<FmItem> items_orig = new ArrayList<>();
            final ArrayList<FmItem> items_del = new ArrayList<>();
            ArrayList<FmItem> items_tmp = new ArrayList<>();
            items_del.add(fmItemSelected);

            for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                items_orig.add((FmItem)listView.getAdapter().getItem(i));
            }
            items_tmp.addAll(items_orig);
            // remove(int) drops the entry at the preview index; this must happen before
            // itemSelectedPos is reset to -1.
            items_tmp.remove(itemSelectedPos);

            itemSelectedPos = -1;
            // isRestorePos true makes post restore the scroll position saved just above.
            post(context, items_tmp, currPath, true);
            restoreListPlPos();

            // показываем уведомление
            Snackbar snackbar = Snackbar
                    .make(coordinatorLayout, getString(R.string.delete_successfully) + ": 1", Snackbar.LENGTH_LONG)
                    .setAction("UNDO", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // items_orig is final and captured when the snackbar is created, so
                            // undo brings back that exact list even if the user has scrolled.
                            post(context, items_orig, currPath, true);
                            restoreListPlPos();
                            Snackbar snackbar1 = Snackbar.make(coordinatorLayout, "Restored!", Snackbar.LENGTH_SHORT);
                            snackbar1.show();
                        }
                    });
            // файлы удаляются только при исчезновении уведомления без UNDO
            snackbar.show();
            snackbar.setActionTextColor(Color.WHITE);
            snackbar.setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    boolean isDel = false;
                    // Any other dismiss event, such as a newer snackbar replacing this one or a
                    // manual dismiss, leaves isDel false and nothing is deleted.
                    switch (event) {
                        case Snackbar.Callback.DISMISS_EVENT_ACTION:
                            isDel = false;
                            break;
                        case Snackbar.Callback.DISMISS_EVENT_TIMEOUT:
                            isDel = true;
                            break;
                        case Snackbar.Callback.DISMISS_EVENT_SWIPE:
                            isDel = true;
                            break;
                    }
                    if (isDel) {
                        // удаляем файл или папку, занесенную в лист items для удобства
                        for (FmItem item: items_del) {
                            // items_del holds only the previewed item; the deletion works
                            // recursively, so a folder path would be removed with its contents.
                            ChooseUtils.DeleteRecursive(new File(item.GetPath()));
                        }
                    }
                }
                @Override
                public void onShown(Snackbar snackbar) {}
            });
        }
    }

    /**
     * Carries one background work call; init must run before execute.
     */
    class MyTaskDisplay extends AsyncTask<Void, Void, ArrayList<FmItem>> {
        Context context;
        String dirPath;
        boolean isWriteToDB;
        boolean isRestorePos;
        void init(Context context, String dirPath, boolean isWriteToDB, boolean isRestorePos) {
            this.context = context;
            this.dirPath = dirPath;
            this.isWriteToDB = isWriteToDB;
            this.isRestorePos = isRestorePos;
        }
        @Override
        protected void onPreExecute() {}
        @Override
        protected ArrayList<FmItem> doInBackground(Void... params) {
            return work(dirPath, isWriteToDB, context);
        }
        @Override
        protected void onPostExecute(ArrayList<FmItem> result) {
            // If the fragment was detached in the meantime, the result is dropped instead of being
            // posted to a view that is gone.
            if (isAdded()) post(context, result, dirPath, isRestorePos);
        }
    }

    // основной поток записи очереди в БД
    MyTask mt;
    /**
     * Set in MyTask.onPreExecute; while true, both display methods refuse to reload the list.
     */
    boolean isMTRunning;

    /**
     * Turns the items into songs and writes the first batch of up to 100 to the queue in the
     * background, then hands the rest to a chain of MyTask2 runs.
     */
    class MyTask extends AsyncTask<ArrayList<FmItem>, Void, Boolean> {
        Activity activity;
        String currentPath;
        boolean isAddToQueue;
        boolean isPreviewMode;

        void link(Activity activity, String currentPath, boolean isAddToQueue, boolean isPreviewMode) {
            this.activity = activity;
            this.currentPath = currentPath;
            this.isAddToQueue = isAddToQueue;
            this.isPreviewMode = isPreviewMode;
        }
        ArrayList<SongItem> pl_items;
        private final int itemsInCycle = 100;
        private int lastIndex = 0;
        // в onPreExecute() код выполняется до момента старта фонового потока
        @Override
        protected void onPreExecute() {
            isMTRunning = true;
            ll_progress.setVisibility(View.VISIBLE);
        }
        // метод doInBackground выполняется в фоновом потоке
        @Override
        protected Boolean doInBackground(final ArrayList<FmItem>... params) {
            pl_items = SongRepository.Populate(params[0]);
            // Each instance runs once, so lastIndex is always 100 here. Example: 250 songs gives a
            // first write of 0 to 99, then MyTask2 writes 100 to 199 and 200 to 249.
            lastIndex += itemsInCycle;
            // With 100 songs or fewer the whole list is written, and lastIndex (100) is not below
            // the size, so no MyTask2 starts.
            if (pl_items.size() > itemsInCycle) {
                ArrayList<SongItem> tmp_items = new ArrayList<>(pl_items.subList(0, lastIndex));
                Log.d(TAG, "doInBackground ****************************************************** tmp_items=" + tmp_items.size());
                return SongRepository.WriteQueueToDB(context, tmp_items, isAddToQueue, isAudiobookMode);
            } else {
                return SongRepository.WriteQueueToDB(context, pl_items, isAddToQueue, isAudiobookMode);
            }
        }
        // по окончании вызывается метод onPostExecute, который запускается в главном потоке и поэтому может
        // модифицировать интерфейс. В этот метод передается результат выполнения работы, выполненной в фоновом потоке.
        @Override
        protected void onPostExecute(Boolean result) {
            isMTRunning = false;
            // On failure only the overlay is hidden; no result is set and no further batches run.
            if (!result) ll_progress.setVisibility(View.GONE);
            if (result) {
                int cnt = 0;
                if (!isPreviewMode) {
                    // Counted before action_deselect_all below empties checkedItems.
                    cnt = getCheckedCount();
                }
                Intent intent = new Intent();
                // RESULT_OK with an empty intent is returned to whichever caller started this
                // activity.
                activity.setResult(Activity.RESULT_OK, intent);
                if (isAddToQueue) {
                    // Tells MainService to update the current song after the first batch.
                    Intent intentUpd = new Intent(activity, MainService.class);
                    intentUpd.putExtra("DO", "activity_update_curr_song");
                    activity.startService(intentUpd);
                    // A screen left meanwhile (the fragment detached) has nothing left to show.
                    if (isAdded()) {
                        if (isPreviewMode) {
                            cnt = 1;
                        } else {
                            action_deselect_all();
                            ((ActivityChoose)getActivity()).startSupportActionMode_file();
                        }
                        Snackbar.make(coordinatorLayout, getString(R.string.added_to_queue) + ": " + cnt,
                                Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        ll_progress.setVisibility(View.GONE);
                    }
                } else {
                    // For play mode, the service is told to play and the activity finishes; later
                    // batches still run through MyTask2 with this activity reference.
                    Intent intentPlayPause = new Intent(activity, MainService.class);
                    intentPlayPause.putExtra("DO", "activity_play_pause");
                    intentPlayPause.putExtra("bool_param", true);
                    activity.startService(intentPlayPause);
                    activity.finish();
                }
                // запускаем второй поток
                if (lastIndex < pl_items.size()) {
                    MyTask2 mt2 = new MyTask2();
                    mt2.link(activity, itemsInCycle, lastIndex, isAudiobookMode);
                    mt2.execute(pl_items);
                }
            }
        }
    }
    /**
     * Writes one slice of the song list, always passing true as the add-to-queue argument. After
     * each slice it notifies MainService and broadcasts a playlist refresh, then starts a new
     * instance for the next slice. After the last one it broadcasts service_set_song_info.
     */
    class MyTask2 extends AsyncTask<ArrayList<SongItem>, Void, Boolean> {
        private Activity activity;
        private int itemsInCycle;
        private int lastIndex;
        private boolean isAudiobookMode;
        void link(Activity activity, int itemsInCycle, int lastIndex, boolean isAudiobookMode) {
            this.activity = activity;
            this.isAudiobookMode = isAudiobookMode;
            this.itemsInCycle = itemsInCycle;
            this.lastIndex = lastIndex;
        }
        ArrayList<SongItem> pl_items;
        // в onPreExecute() код выполняется до момента старта фонового потока
        @Override
        protected void onPreExecute() {
        }
        // метод doInBackground выполняется в фоновом потоке
        @Override
        protected Boolean doInBackground(final ArrayList<SongItem>... params) {
            pl_items = params[0];
            int tmpLastIndex = lastIndex + itemsInCycle;
            // The end is clipped to the list size: with 250 songs and lastIndex 200, the end of
            // 300 becomes 250.
            if (tmpLastIndex > pl_items.size()) { tmpLastIndex = pl_items.size(); }
            ArrayList<SongItem> tmp_items = new ArrayList<>(pl_items.subList(lastIndex, tmpLastIndex));
            lastIndex = tmpLastIndex;
            Log.d(TAG, "Task2 doInBackground ************************************************ tmp_items=" + tmp_items.size() + "  lastIndex=" + lastIndex);
            // Uses the fragment's context field, set in onActivityCreated, not the activity passed
            // to link.
            return SongRepository.WriteQueueToDB(context, tmp_items, true, isAudiobookMode);
        }
        // по окончании вызывается метод onPostExecute, который запускается в главном потоке и поэтому может
        // модифицировать интерфейс. В этот метод передается результат выполнения работы, выполненной в фоновом потоке.
        @Override
        protected void onPostExecute(Boolean result) {
            Intent intentUpd = new Intent(activity, MainService.class);
            intentUpd.putExtra("DO", "activity_update_curr_song");
            activity.startService(intentUpd);
            // Sent through LocalBroadcastManager, so only receivers registered in this app's
            // process get it.
            Intent intentDisplay = new Intent("md.android.intent.action.main");
            intentDisplay.putExtra("DO", "service_display_pl");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intentDisplay);
            if (lastIndex < pl_items.size()) {
                // A new instance for every batch, because an AsyncTask can be executed only once.
                MyTask2 mt2 = new MyTask2();
                mt2.link(activity, itemsInCycle, lastIndex, isAudiobookMode);
                mt2.execute(pl_items);
            } else {
                Intent intent = new Intent("md.android.intent.action.main");
                intent.putExtra("DO", "service_set_song_info");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        }
    }

}
