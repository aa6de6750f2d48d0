/*
 * Lets the user pick playlists and act on them: a row tap flips a PlItem's flag, and every action
 * reads those flags from the shared items list. Play and add-to-queue hand a copy of the list to
 * MyTask, which writes the queue in the background under a touch-eating overlay, then either
 * starts playback and closes the activity or reports a count. Rename, new and delete go through
 * dialogs built by makeInput and read by getInput, then end the action mode and reload from
 * PlRepository. The fragment is retained, so items and a running task outlive the activity, and
 * onActivityCreated rebinds them to the new one.
 */
package com.md.mdmusic.appfree;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.md.mdmusic.appfree.Model.PlItem;
import com.md.mdmusic.appfree.Model.PlRepository;
import com.md.mdmusic.appfree.Model.SongRepository;
import com.md.mdmusic.appfree.Util.Utils;

import java.util.ArrayList;

/**
 * The chooser's playlists tab: lists PlRepository's playlists, a tap toggles a playlist's
 * selection and ActivityChoose's playlist action mode acts on the selection. Playing writes the
 * selected playlists to the queue with SongRepository.WritePLToDB, as ListFragmentLoadPlayList does.
 */
public class FragmentChoosePlaylist extends Fragment {
    public static final String TAG = "myLog_FrChoosePlaylist";

    /**
     * Set in onAttach and cleared in onDetach; onCreate reads the dialog style from it, so it
     * relies on onAttach having run first.
     */
    private OnFragmentInteractionListener mListener;

    private Context context;
    private CoordinatorLayout coordinatorLayout;
    private LinearLayout ll_progress;
    private ListView listView;
    private MyAdapterPL dataAdapter;
    private ArrayList<PlItem> items;
    /**
     * Holds this default only until onCreate asks the host for its style.
     */
    private int currentDialogStyle = R.style.AppTheme_Dialog_MD;
    /**
     * The single queue-writing task. action_play refuses to start another while it runs, so at
     * most one is active.
     */
    MyTask mt;

    public interface OnFragmentInteractionListener {
        int onCurrentDialogStyle();
    }

    public FragmentChoosePlaylist() {
    }

    AdapterView.OnItemClickListener plItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The task's list holds these same PlItem objects, so the selection is frozen while it
            // runs.
            if (mt != null && mt.getStatus() == AsyncTask.Status.RUNNING) {
                toastBeingProcessed();
            } else {
                // The flag lives on the PlItem itself, so the adapter, the actions and any later
                // task all see the change.
                PlItem item = dataAdapter.getItem(position);
                item.SetSelected(!item.IsSelected());
                dataAdapter.notifyDataSetChanged();
                ((ActivityChoose) getActivity()).startSupportActionMode_pl();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interface, because onCreate takes the dialog style from it;
        // any other host fails here at once.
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
        currentDialogStyle = mListener.onCurrentDialogStyle();
        // items and mt survive a configuration change, as in FragmentChooseFile.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_choose_playlist, container, false);
        coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.coordinatorLayout);
        ll_progress = (LinearLayout) rootView.findViewById(R.id.ll_progress);
        // Steals the taps meant for the list while the queue is written.
        ll_progress.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // After a recreation, the new view shows the overlay again if the retained task is still
        // writing.
        if (mt != null && mt.getStatus() == AsyncTask.Status.RUNNING) ll_progress.setVisibility(View.VISIBLE);

        FloatingActionButton fab_go = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button always replaces the queue; add-to-queue comes only from the action
                // mode.
                action_play(false);
            }
        });

        listView = (ListView) rootView.findViewById(R.id.lv_playlists);
        listView.setOnItemClickListener(plItemClickListener);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // context must be set before getItems, which loads playlists through it.
        context = getActivity();
        // A retained list keeps its selection flags, and a task still running is handed this activity.
        getItems(false);
        if (mt != null && mt.getStatus() == AsyncTask.Status.RUNNING) {
            // Keeps the task's mode but points it at the new activity, so onPostExecute finishes
            // and sets results on the live one.
            mt.link(getActivity(), mt.isAddToQueue);
            ll_progress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Reloads from PlRepository only when forced or when nothing is loaded yet; otherwise it
     * reuses the retained list with its flags. A new adapter is built each time because after a
     * recreation listView is a new view.
     */
    void getItems(boolean forceGet) {
        if (items == null || forceGet) {
            items = PlRepository.GetPlaylists(context);
        }
        dataAdapter = new MyAdapterPL(getActivity(), R.layout.line_pl, items, false);
        listView.setAdapter(dataAdapter);
    }

    void toastBeingProcessed() {
        Toast.makeText(getActivity(), getString(R.string.being_processed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Ends the playlist action mode, if one shows; ending it clears the selection.
     */
    void finishActionMode() {
        ActivityChoose activity = (ActivityChoose) getActivity();
        if (activity.actionMode != null) activity.actionMode.finish();
    }

    /**
     * Returns 0 when no list is loaded. For example, playlists A, B and C with A and C selected
     * give 2.
     */
    int getCheckedCount() {
        int count = 0;
        if (items != null) {
            for (PlItem item : items) if (item.IsSelected()) count++;
        }
        return count;
    }

    /**
     * The first selected playlist in list order, or null when none is selected.
     */
    PlItem getFirstChecked() {
        for (PlItem item : items) if (item.IsSelected()) return item;
        return null;
    }

    void action_select(boolean select) {
        if (items == null) return;
        for (PlItem item : items) item.SetSelected(select);
        dataAdapter.notifyDataSetChanged();
    }

    /**
     * Flips each flag: with A selected out of A, B and C, the selection becomes B and C.
     */
    void action_reverse_select() {
        for (PlItem item : items) item.SetSelected(!item.IsSelected());
        dataAdapter.notifyDataSetChanged();
    }

    /**
     * With nothing selected, play closes the screen (as the files tab's FAB does), while
     * add-to-queue does nothing.
     */
    void action_play(boolean isAddToQueue) {
        if (mt != null && mt.getStatus() == AsyncTask.Status.RUNNING) {
            toastBeingProcessed();
        } else if (getCheckedCount() > 0) {
            // A new task for each run, since an AsyncTask executes only once.
            mt = new MyTask();
            mt.link(getActivity(), isAddToQueue);
            // The task gets its own ArrayList holding the whole list, selected or not; the PlItem
            // objects and their flags are shared with the fragment.
            mt.execute(new ArrayList<>(items));
        } else if (!isAddToQueue) {
            getActivity().finish();
        }
    }

    EditText makeInput(AlertDialog.Builder adb, String text) {
        EditText input = new EditText(context);
        // The fixed id lets getInput find this field later from the dialog alone.
        input.setId(R.id.edit_text_dialog);
        input.setText(text);
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        adb.setView(input);
        return input;
    }

    /**
     * Works only for dialogs whose view was set by makeInput, since it looks the field up by that
     * id.
     */
    String getInput(DialogInterface dialog) {
        return ((EditText) ((Dialog) dialog).findViewById(R.id.edit_text_dialog)).getText().toString();
    }

    void action_rename() {
        // Only the first selected playlist is renamed, even when several are selected.
        final PlItem plItem = getFirstChecked();
        if (plItem == null) return;
        AlertDialog.Builder adb = new AlertDialog.Builder(context, currentDialogStyle);
        adb.setTitle(getString(R.string.rename));
        makeInput(adb, plItem.GetName());
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The selection is kept on failure, so the user can try again.
                if (PlRepository.RenamePlaylist(context, plItem.GetID(), getInput(dialog))) {
                    finishActionMode();
                    getItems(true);
                    Toast.makeText(context, getString(R.string.rename_successfully), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, getString(R.string.rename_fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        adb.setNegativeButton(getString(R.string.cancel), null);
        adb.show();
    }

    void action_newPlaylist() {
        AlertDialog.Builder adb = new AlertDialog.Builder(context, currentDialogStyle);
        adb.setTitle(getString(R.string.new_playlist));
        makeInput(adb, "");
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // AddPlaylist returns -1 when it fails.
                if (PlRepository.AddPlaylist(context, getInput(dialog)) != -1) {
                    finishActionMode();
                    getItems(true);
                    Toast.makeText(context, getString(R.string.new_successfully), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, getString(R.string.new_fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        adb.setNegativeButton(getString(R.string.cancel), null);
        adb.show();
    }

    /**
     * Deletes every selected playlist after a confirmation; one selected playlist is named in it.
     */
    void action_delete() {
        final int count = getCheckedCount();
        // With nothing selected, no dialog is shown.
        if (count == 0) return;
        AlertDialog.Builder adb = new AlertDialog.Builder(context, currentDialogStyle);
        adb.setTitle(getString(R.string.delete_title));
        // With one selection, the message names it, e.g. delete_confirm, of_object and then the
        // name in quotes; with three selections it ends with the selection string instead.
        adb.setMessage(getString(R.string.delete_confirm) + " " + ((count == 1) ?
                getString(R.string.of_object) + " \"" + getFirstChecked().GetName() + "\"" :
                getString(R.string.selection)));
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean isSuccessDel = true;
                // A failure does not stop the loop: if the second of three selected playlists
                // fails, the other two are still deleted and the toast reports delete_fail.
                for (PlItem item : items) {
                    if (item.IsSelected() && !PlRepository.DeletePlaylist(context, item.GetID()))
                        isSuccessDel = false;
                }
                // The list is reloaded after partial failure too, so the rows match what is
                // stored.
                finishActionMode();
                getItems(true);
                Toast.makeText(context, getString(isSuccessDel ? R.string.delete_successfully : R.string.delete_fail),
                        Toast.LENGTH_SHORT).show();
            }
        });
        adb.setNegativeButton(getString(R.string.cancel), null);
        adb.show();
    }

    /**
     * Writes the selected playlists to the queue off the UI thread, then tells the service as
     * ListFragmentLoadPlayList's task does.
     */
    class MyTask extends AsyncTask<ArrayList<PlItem>, Void, Boolean> {
        /**
         * Rebound by link after a recreation; the background write and the result both use it.
         */
        Activity activity;
        boolean isAddToQueue;
        /**
         * Captured on the UI thread before the write starts, for the snackbar's count.
         */
        int count;

        void link(Activity activity, boolean isAddToQueue) {
            this.activity = activity;
            this.isAddToQueue = isAddToQueue;
        }

        @Override
        protected void onPreExecute() {
            count = getCheckedCount();
            ll_progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(ArrayList<PlItem>... params) {
            return SongRepository.WritePLToDB(activity, params[0], isAddToQueue);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d(TAG, "onPostExecute " + result);
            ll_progress.setVisibility(View.GONE);
            // On failure only the overlay is hidden; the selection and the action mode stay as
            // they were.
            if (!result) return;
            // Set on both branches, before the activity may be finished, so that its caller gets
            // RESULT_OK.
            activity.setResult(Activity.RESULT_OK, new Intent());
            if (isAddToQueue) {
                // Only the current song info is refreshed and this screen stays open.
                Utils.sendServ_updateCurrentSong(activity);
                // The fragment may have been detached while the task ran; getString and the
                // snackbar need it attached.
                if (!isAdded()) return;
                // Clears the flags first, then ends the action mode, so the list shows nothing
                // selected.
                action_select(false);
                finishActionMode();
                Snackbar.make(coordinatorLayout, getString(R.string.added_to_queue) + ": " + count,
                        Snackbar.LENGTH_LONG).setAction("Action", null).show();
            } else {
                // Replacing the queue hands playback to the service and closes the chooser.
                Utils.sendServ_playPause(activity, true);
                activity.finish();
            }
        }
    }
}
