/*
 * Shows the saved playlists from PlRepository as a selectable list and runs actions on them from a
 * context menu. The menu built depends on cmMode: a long press gives actions for one playlist,
 * while clickMenu first switches to the group or empty menu. Rename, new and delete confirm in a
 * dialog, call PlRepository, then reload with getItems(true). Play and queue run MyTask, which
 * writes songs through SongRepository off the UI thread and then sends a command to MainService.
 * The host must implement ILoadPlayListCallbacks and be an ActivityLoad, and the fragment is
 * retained so items and a running task outlive activity recreation.
 */
package com.md.mdmusic.appfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.md.mdmusic.appfree.Model.PlItem;
import com.md.mdmusic.appfree.Model.PlRepository;
import com.md.mdmusic.appfree.Model.SongRepository;

import java.util.ArrayList;

public class ListFragmentLoadPlayList extends ListFragment {

    final String TAG = "myLog_LoadPlayList";
    /**
     * Set in onAttach and cleared in onDetach, so it is null while no host is attached; MyTask's
     * onPostExecute checks for that before calling it.
     */
    ILoadPlayListCallbacks loadPlayListCallbacks;

    Context context;
    ListView listView;
    Vibrator vibrator;
    /**
     * Cached playlists whose PlItem selected flags drive every group action; because the fragment
     * is retained, the list and its flags survive activity recreation.
     */
    ArrayList<PlItem> items;
    MyAdapterPL dataAdapter;
    /**
     * The one play or queue task; a new one is refused while this one's status is RUNNING.
     */
    MyTask mt;
    boolean isVibration = false;
    /**
     * Playlist under the last long press, set in onCreateContextMenu; rename, single delete and
     * single play read it, and play and delete set it back to null.
     */
    PlItem plItemSelected = null;

    // variables for scrolling before pressing the menu commands
    int m_fp = -1;
    /**
     * Pixel top of the first visible row, paired with m_fp; -1 until saveListPlPos finds a child
     * view.
     */
    int m_fpf = -1;

    // context menu constants
    final int CM_MODE_SINGLE = 1;
    /**
     * Modes pick which menu onCreateContextMenu builds; the item IDs below are grouped by tens per
     * menu (1x single row, 2x empty, 3x group) and dispatched in onContextItemSelected.
     */
    final int CM_MODE_EMPTY = 2;
    final int CM_MODE_GROUP = 3;
    final int CM_PLAY = 11;
    final int CM_ADD_TO_QUEUE = 12;
    final int CM_RENAME = 14;
    final int CM_DELETE = 13;
    final int CM_NEW_PLAYLIST = 21;
    final int CM_SELECT_ALL = 22;
    final int CM_DESELECT_ALL = 23;
    final int CM_ADD_TO_QUEUE_GR = 31;
    final int CM_DELETE_GR = 32;
    AdapterView.AdapterContextMenuInfo acmi = null;
    /**
     * Starts as single for long presses; clickMenu sets group or empty just before opening the
     * menu, and the menu builder sets it back to single.
     */
    int cmMode = CM_MODE_SINGLE;

    /**
     * Host hooks: a title for the screen, and a pair called around a MyTask run.
     */
    public interface ILoadPlayListCallbacks {
        void onSetTitle(String title);
        void onPreExecute();
        void onPostExecute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast fails when the host lacks the interface; the rethrown exception names the
            // activity.
            loadPlayListCallbacks = (ILoadPlayListCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ILoadPlayListCallbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps a late-finishing MyTask from calling into a host that is
        // gone.
        this.loadPlayListCallbacks = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The instance, and with it items and mt, is kept across configuration changes, so this
        // method runs again with the new activity while the fields keep their values.
        setRetainInstance(true);

        context = getActivity();
        // Assumes the host is an ActivityLoad; the vibrator is fetched only when vibration is on,
        // which is the same flag vibration() checks.
        isVibration = ((ActivityLoad) getActivity()).isVibration;
        if (isVibration) vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        listView = getListView();
        // Registers this fragment as the menu builder, so a long press and
        // openContextMenu(listView) both reach onCreateContextMenu.
        listView.setOnCreateContextMenuListener(this);

        // set Title
        loadPlayListCallbacks.onSetTitle(getString(R.string.playlists));
        // set preExecute at the start; a task still running is handed this activity
        if(mt != null && mt.getStatus() == AsyncTask.Status.RUNNING) {
            // Rebinds the running task to the new activity, keeping its own isAddToQueue, so
            // setResult and finish reach the live activity.
            mt.link(getActivity(), mt.isAddToQueue);
            loadPlayListCallbacks.onPreExecute();
        }
        // Passing false reuses retained items and only makes an adapter for the new activity.
        getItems(false);
    }

    /**
     * Reloads from PlRepository only when nothing is cached or forceGet is true, but always sets a
     * new adapter, which is why the reload paths save and restore the scroll position around it.
     */
    void getItems(boolean forceGet) {
        if (this.items == null || forceGet) {
            this.items = PlRepository.GetPlaylists(context);
        }
        dataAdapter = new MyAdapterPL(getActivity(), R.layout.line_pl, items, isVibration);
        setListAdapter(dataAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        vibration();
        // Taps are ignored while the task runs, so selection flags cannot change under it; on
        // success onPostExecute clears them all.
        if(mt == null || mt.getStatus() != AsyncTask.Status.RUNNING) {
            PlItem plItem = (PlItem) listView.getAdapter().getItem(position);
            plItem.SetSelected(!plItem.IsSelected());
            dataAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        View v_header
                = getActivity().getLayoutInflater().inflate(R.layout.layout_main_menu_header, null);

        if (cmMode == CM_MODE_SINGLE) {
            // In single mode the menu comes from a long press, so menuInfo carries the row
            // position used to look up the playlist.
            acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            plItemSelected = (PlItem) listView.getItemAtPosition(acmi.position);
            ((TextView) v_header.findViewById(R.id.tv_sub_title)).setText(plItemSelected.GetName());
            menu.setHeaderView(v_header);
            menu.add(0, CM_PLAY, 0, R.string.play);
            menu.add(0, CM_ADD_TO_QUEUE, 0, R.string.add_to_queue);
            menu.add(0, CM_RENAME, 0, R.string.rename);
            menu.add(0, CM_DELETE, 0, R.string.delete);
        }

        // The single test comes first, so resetting cmMode to single here cannot make that branch
        // run for the same menu; it only takes effect for the next long press.
        if (cmMode == CM_MODE_EMPTY) {
            cmMode = CM_MODE_SINGLE;
            v_header.findViewById(R.id.tv_sub_title).setVisibility(View.GONE);
            menu.setHeaderView(v_header);
            menu.add(0, CM_NEW_PLAYLIST, 0, R.string.new_playlist);
            menu.add(0, CM_SELECT_ALL, 0, R.string.select_all);
            menu.add(0, CM_DESELECT_ALL, 0, R.string.deselect_all);
        }

        if (cmMode == CM_MODE_GROUP) {
            cmMode = CM_MODE_SINGLE;
            ((TextView) v_header.findViewById(R.id.tv_sub_title))
                    .setText(getString(R.string.selected_objects));
            menu.setHeaderView(v_header);
            menu.add(0, CM_ADD_TO_QUEUE_GR, 0, R.string.add_to_queue);
            menu.add(0, CM_NEW_PLAYLIST, 0, R.string.new_playlist);
            menu.add(0, CM_SELECT_ALL, 0, R.string.select_all);
            menu.add(0, CM_DESELECT_ALL, 0, R.string.deselect_all);
            menu.add(0, CM_DELETE_GR, 0, R.string.delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each case pulses the vibrator and hands off; single-row actions act on plItemSelected
        // and group actions on the selected flags. Unknown IDs go to super, whose result is
        // returned.
        switch (item.getItemId()) {
            case CM_PLAY:
                vibration();
                action_play(CM_MODE_SINGLE, false);
                break;
            case CM_ADD_TO_QUEUE:
                vibration();
                action_play(CM_MODE_SINGLE, true);
                break;
            case CM_DELETE:
                vibration();
                action_delete(CM_MODE_SINGLE);
                break;
            case CM_RENAME:
                vibration();
                action_rename();
                break;
            case CM_NEW_PLAYLIST:
                vibration();
                action_newPlaylist();
                break;
            case CM_SELECT_ALL:
                vibration();
                action_select(true);
                break;
            case CM_DESELECT_ALL:
                vibration();
                action_select(false);
                break;
            case CM_ADD_TO_QUEUE_GR:
                vibration();
                action_play(CM_MODE_GROUP, true);
                break;
            case CM_DELETE_GR:
                vibration();
                action_delete(CM_MODE_GROUP);
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    void vibration() {
        // A 25 ms pulse; vibrator exists only if vibration was on when the activity was created.
        if (isVibration) vibrator.vibrate(25);
    }

    void toastBeingProcessed() {
        Toast.makeText(getActivity(), getString(R.string.being_processed), Toast.LENGTH_SHORT).show();
    }

    void saveListPlPos() {
        // Position and offset together let the list be put back exactly; with no child view m_fpf
        // keeps its previous value.
        m_fp = listView.getFirstVisiblePosition();
        View cv = listView.getChildAt(0);
        if (cv != null) m_fpf = cv.getTop();
    }

    void restoreListPlPos() {
        // After getItems sets a new adapter, for example m_fp 5 and m_fpf -30 place row 5 thirty
        // pixels above the list top again.
        listView.setSelectionFromTop(m_fp, m_fpf);
    }

    void action_rename() {

        // Saved before the dialog because a successful rename reloads the list.
        saveListPlPos();

        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(getString(R.string.rename));
        EditText input = new EditText(context);
        // ID 1 lets the OK handler find the field through the dialog with findViewById(1);
        // action_newPlaylist uses the same ID.
        input.setId(1);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        adb.setView(input);
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Dialog f = (Dialog) dialog;                              // get dialog
                String value = ((EditText) f.findViewById(1)).getText().toString();
                // RenamePlaylist reports success as a boolean: true reloads and restores the
                // scroll position, false only shows the failure toast.
                if (PlRepository.RenamePlaylist(context, plItemSelected.GetID(), value)) {
                    getItems(true);
                    restoreListPlPos();
                    Toast.makeText(context, getString(R.string.rename_successfully), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, getString(R.string.rename_fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        adb.show();
    }

    /**
     * Sets every cached playlist's flag to isSelectAll, then redraws.
     */
    void action_select(boolean isSelectAll) {
        for (PlItem item : items) {
            if (isSelectAll) item.SetSelected(true);
            else item.SetSelected(false);
        }
        dataAdapter.notifyDataSetChanged();
    }

    /**
     * Unlike rename and delete, no scroll position is saved or restored around the reload.
     */
    void action_newPlaylist() {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(getString(R.string.new_playlist));
        EditText input = new EditText(context);
        input.setId(1);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        adb.setView(input);
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Dialog f = (Dialog) dialog;                              // get dialog
                String value = ((EditText) f.findViewById(1)).getText().toString();
                try {
                    // Failure here is signalled by an exception rather than a return value, and
                    // any exception produces the failure toast.
                    PlRepository.AddPlaylist(context, value);
                    getItems(true);
                    Toast.makeText(context, getString(R.string.new_successfully), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(context, getString(R.string.new_fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        adb.show();
    }

    /**
     * The parameter hides the field of the same name; it decides the message text and whether one
     * playlist or every selected one is deleted.
     */
    void action_delete(final int cmMode) {
        saveListPlPos();
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(getString(R.string.delete_title));
        adb.setMessage(getString(R.string.delete_confirm) + " " +
                ((cmMode == CM_MODE_SINGLE) ? getString(R.string.of_object) +
                        " \"" + plItemSelected.GetName() + "\"" : getString(R.string.selection)));
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean isSuccessDel = false;
                // In group mode isSuccessDel ends as the result of the last DeletePlaylist call,
                // or false if no playlist was selected.
                if (cmMode == CM_MODE_GROUP) {
                    for (PlItem item : items) {
                        if (item.IsSelected())
                            isSuccessDel = PlRepository.DeletePlaylist(context, item.GetID());
                    }
                } else
                    isSuccessDel = PlRepository.DeletePlaylist(context, plItemSelected.GetID());
                if (isSuccessDel) {
                    getItems(true);
                    restoreListPlPos();
                    Toast.makeText(context, getString(R.string.delete_successfully), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, getString(R.string.delete_fail), Toast.LENGTH_SHORT).show();
                }
                // Cleared whatever the outcome, so a later single action needs a new long press.
                plItemSelected = null;
            }
        });
        adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        adb.show();
    }

    /**
     * Single mode sends only the long-pressed playlist; group mode sends every cached playlist
     * together with its current selected flag.
     */
    void action_play(int cmMode, boolean isAddToQueue) {

        ArrayList<PlItem> pl_items = new ArrayList<PlItem>();
        if (cmMode == CM_MODE_SINGLE) {
            pl_items.add(plItemSelected);
            // The single playlist is flagged selected before the run; a successful run clears all
            // flags again.
            pl_items.get(0).SetSelected(true);
            plItemSelected = null;
        } else pl_items.addAll(items);

        // An empty list, such as group mode with no playlists cached, starts nothing.
        if (pl_items.size() > 0) {

            if (mt != null && mt.getStatus() == AsyncTask.Status.RUNNING) {
                toastBeingProcessed();
            } else {
                // An AsyncTask can execute only once, so each run needs a new instance.
                mt = new MyTask();
                mt.link(getActivity(), isAddToQueue);
                mt.execute(pl_items);
            }
        }
    }

    /**
     * Uses the fragment's context, items, adapter and callbacks; activity is the host used for
     * setResult and finish, and link replaces it after recreation.
     */
    class MyTask extends AsyncTask<ArrayList<PlItem>, Void, Boolean> {

        Activity activity;
        boolean isAddToQueue;

        void link(Activity activity, boolean isAddToQueue) {
            this.activity = activity;
            this.isAddToQueue = isAddToQueue;
        }

        @Override
        protected void onPreExecute() {
            loadPlayListCallbacks.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(ArrayList<PlItem>... params) {
            boolean result = false;
            // Runs on the background thread; params[0] is the list built in action_play.
            if (SongRepository.WritePLToDB(context, params[0], isAddToQueue)) result = true;
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On false the flags stay set and no service call is made; only the host is told the
            // task ended. A host left meanwhile (the fragment detached) is told nothing.
            if(result) {
                for (PlItem item : items) item.SetSelected(false);
                dataAdapter.notifyDataSetChanged();

                Intent intent = new Intent();
                // RESULT_OK with an empty intent is returned to whatever started the host
                // activity.
                activity.setResult(Activity.RESULT_OK, intent);

                // when adding to the queue, only the current song info is updated
                if(isAddToQueue) {
                    // MainService reads its command from the DO extra.
                    Intent intentUpd = new Intent(context, MainService.class);
                    intentUpd.putExtra("DO", "activity_update_curr_song");
                    context.startService(intentUpd);
                    if (loadPlayListCallbacks != null) loadPlayListCallbacks.onPostExecute();
                    return;
                }

                // if you need to start playing
                Intent intentPlayPause = new Intent(context, MainService.class);
                intentPlayPause.putExtra("DO", "activity_play_pause");
                intentPlayPause.putExtra("bool_param", true);
                context.startService(intentPlayPause);

                // Play ends the screen, so onPostExecute is not called on this path.
                activity.finish();
            } else if (loadPlayListCallbacks != null) loadPlayListCallbacks.onPostExecute();

        }
    }


    // clickGo() AND clickMenu() -----------------------------------------------------------------

    public void clickGo() {
        // Any selected playlist means a group play that replaces the queue; with none selected the
        // activity just finishes and sets no result here.
        vibration();
        boolean isSelected = false;
        for (PlItem item : items)
            if (item.IsSelected()) {
                isSelected = true;
                break;
            }
        if (isSelected) action_play(CM_MODE_GROUP, false);
        else getActivity().finish();
    }

    public void clickMenu() {
        vibration();
        // The mode follows the selection: at least one selected gives the group menu, none gives
        // the empty menu. The single-row menu is never chosen here.
        if(mt != null && mt.getStatus() == AsyncTask.Status.RUNNING) toastBeingProcessed();
        else {
            ArrayList<PlItem> tmp = new ArrayList<PlItem>();
            for (PlItem item : items)
                if (item.IsSelected()) tmp.add(item);
            if (tmp.size() > 0) cmMode = CM_MODE_GROUP;
            else cmMode = CM_MODE_EMPTY;

            // Opens the menu with no row behind it; the group and empty branches do not read
            // menuInfo.
            getActivity().openContextMenu(listView);
        }
    }



}
