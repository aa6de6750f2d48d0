/*
 * Lets the user pick a playlist for one song or a whole queue and adds the songs to it, reporting
 * the outcome in a snackbar. AddToPlaylist stores the songs and the playlist list in fields, then
 * shows a list dialog whose first entry creates a new playlist. The click listener reads those
 * fields later, so AddToPlaylist must run before any click is handled. Choosing a playlist calls
 * action directly, while the first entry goes through newPlaylist's name dialog, which creates the
 * playlist and then calls action.
 */
package com.md.mdmusic.appfree.Util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.md.mdmusic.appfree.Model.PlItem;
import com.md.mdmusic.appfree.Model.PlRepository;
import com.md.mdmusic.appfree.Model.SongItem;
import com.md.mdmusic.appfree.R;

import java.util.ArrayList;

public class AddToPlaylistHelper {

    Context context;
    CoordinatorLayout coordinatorLayout;
    int currentDialogStyle;
    ArrayList<PlItem> plItems;
    /**
     * Songs to add, set by AddToPlaylist and read by action when a dialog button is pressed later.
     */
    ArrayList<SongItem> tmpSongItems = null;

    public AddToPlaylistHelper(Context context, CoordinatorLayout coordinatorLayout, int currentDialogStyle) {
        this.context = context;
        this.coordinatorLayout = coordinatorLayout;
        this.currentDialogStyle = currentDialogStyle;
    }

    public void AddToPlaylist(SongItem songItem, ArrayList<SongItem> songItems){
        // A fresh list each call, so a second call never mixes in songs from an earlier one. When
        // songItems is given, the whole list is saved and songItem is ignored.
        tmpSongItems = new ArrayList<SongItem>();
        if (songItems != null) {
            tmpSongItems.addAll(songItems);
        }
        else
            tmpSongItems.add(songItem);

        // Kept in a field so that the clicked row can be mapped back to a playlist ID once the
        // dialog returns.
        plItems = PlRepository.GetPlaylists(context);
        ArrayList <String> strItems = new ArrayList<String>();
        // Row 0 is always the "new playlist" entry, which shifts every stored playlist down by one
        // row.
        strItems.add(context.getString(R.string.new_playlist));
        for(PlItem plItem:plItems) {
            strItems.add(plItem.GetName());
        }
        AlertDialog.Builder adb=new AlertDialog.Builder(context);
        if (songItems != null){
            adb.setTitle(context.getString(R.string.save_queue));
        }
        else
            adb.setTitle(context.getString(R.string.add_to_playlist));
        adb.setItems(strItems.toArray(new String[strItems.size()]), dialogClickListener);
        adb.show();
    }

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Undoes the one-row shift from the new-playlist entry: for example, row 3 maps to
            // plItems.get(2).
            if (which == 0)
                newPlaylist(currentDialogStyle);
            else
                action(plItems.get(which - 1).GetID());

        }
    };


    /**
     * Adds each stored song to playlist plID in turn. The message shown follows the value returned
     * for the last song, and an empty song list shows the failure message.
     */
    void action(long plID){
        boolean result = false;
        for (SongItem songItem:tmpSongItems) {
            result = PlRepository.AddToPlaylist(context, plID, songItem.GetAudioID());
        }
        if (result)
            Snackbar.make(coordinatorLayout, context.getString(R.string.added_successfully), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        else
            Snackbar.make(coordinatorLayout, context.getString(R.string.added_fail), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
    }

    void newPlaylist(int currentDialogStyle){
        AlertDialog.Builder adb=new AlertDialog.Builder(context, currentDialogStyle);
        adb.setTitle(context.getString(R.string.new_playlist));
        final EditText input = new EditText(context);
        // The fixed ID lets the OK handler find this EditText again through the dialog's
        // findViewById.
        input.setId(R.id.edit_text_dialog);
        // Posting delays the focus request and the keyboard until the view is attached to the
        // shown dialog, because showing the keyboard for a detached view has no effect.
        input.post(new Runnable() {
            @Override
            public void run() {
                input.requestFocusFromTouch();
                InputMethodManager lManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                lManager.showSoftInput(input, 0);
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        adb.setView(input);
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Dialog d = (Dialog) dialog;
                EditText et= (EditText) d.findViewById(R.id.edit_text_dialog);
                String value = et.getText().toString();
                try {
                    // AddPlaylist returning -1 means no playlist was created, so no songs are
                    // added; any exception is swallowed and no message appears.
                    long plID = PlRepository.AddPlaylist(context, value);
                    if (plID != -1)
                        action(plID);
                }
                catch (Exception ignored){

                }
            }
        });
        // The cancel handler does nothing beyond the dialog's default dismissal.
        adb.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        adb.show();
    }

}
