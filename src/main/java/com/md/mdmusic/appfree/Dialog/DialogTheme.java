/*
 * Lets the user pick an app theme from a single-choice list built from a string-array resource.
 * The tapped row's index is stored as a string preference under the theme key and sent in a local
 * broadcast with a "dialog_theme" command, so a listening screen can apply it. The dialog does not
 * dismiss itself after a pick.
 */
package com.md.mdmusic.appfree.Dialog;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.md.mdmusic.appfree.R;
import com.md.mdmusic.appfree.Util.Utils;

public class DialogTheme extends DialogFragment{
    private static final String CURR_DIALOG_STYLE = "param1";
    private static final String CURR_THEME = "param2";
    private int currentTheme;

    public static DialogTheme newInstance(int currDialog, int currTheme) {
        DialogTheme fragment = new DialogTheme();
        Bundle args = new Bundle();
        args.putInt(CURR_DIALOG_STYLE, currDialog);
        args.putInt(CURR_THEME, currTheme);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // currentTheme is a row index into array_theme_entries and is used to pre-check that
            // row; it stays 0 when no arguments were given.
            currentTheme = getArguments().getInt(CURR_THEME);
            setStyle(STYLE_NORMAL, getArguments().getInt(CURR_DIALOG_STYLE));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_theme, null);
        ListView listView = (ListView) rootView.findViewById(R.id.list_view);
        ArrayAdapter<CharSequence> mAdapter =
                ArrayAdapter.createFromResource(getActivity(), R.array.array_theme_entries,
                        android.R.layout.simple_list_item_activated_1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Choice mode is set before setItemChecked so the current theme's row shows as activated
        // when the list opens.
        listView.setItemChecked(currentTheme, true);
        return rootView;
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is stored as text, so picking the third row saves "2" and readers have
            // to parse it back into an int.
            Utils.SavePreferenceString(getActivity(), R.string.pref_key_theme, position
                    + "");
            // Sent through LocalBroadcastManager, so only receivers registered for this action
            // inside the app's own process get it; the int extra repeats the saved index.
            Intent intent = new Intent("md.android.intent.action.main");
            intent.putExtra("DO", "dialog_theme");
            intent.putExtra("theme", position);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    };
}
