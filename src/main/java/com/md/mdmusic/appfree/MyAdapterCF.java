package com.md.mdmusic.appfree;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.md.mdmusic.appfree.Model.FmItem;

import java.util.ArrayList;

/**
 * Rows of the chooser's files tab. The row binding is MyAdapterFM's: a light theme gets the light
 * folder icon (MyAdapterFM's theme 2), a dark one the normal icon. Checkbox clicks do not vibrate.
 */
public class MyAdapterCF extends MyAdapterFM {

    public MyAdapterCF(Context context, int textViewResourceId,
                       ArrayList<FmItem> fmItems, boolean isDarkTheme) {
        super(context, textViewResourceId, fmItems, false, isDarkTheme ? 0 : 2);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Here the parent row is told by IsParent (it carries the parent folder's name, not ". ."),
        // and it cannot be selected.
        if (getItem(position).IsParent()) view.findViewById(R.id.ll_fm_line_chk).setVisibility(View.GONE);
        return view;
    }
}
