package com.md.mdmusic.appfree;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * Spinner adapter of plain strings that remembers the chosen row and marks it in the drop-down
 * list as checked.
 */
public class MyAdapterSpinner extends ArrayAdapter<String> {

    private int selection = 0;

    public MyAdapterSpinner(Context context, int textViewResourceId, List<String> items) {
        super(context, textViewResourceId, items);
    }

    public void setSelection(int position) {
        selection = position;
        notifyDataSetChanged();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        boolean chosen = position == selection;
        if (view instanceof CheckedTextView) ((CheckedTextView) view).setChecked(chosen);
        return view;
    }
}
