package com.md.mdmusic.appfree;

import android.content.Context;

import com.md.mdmusic.appfree.Model.FmItem;

import java.util.ArrayList;

/**
 * Rows of the chooser's files tab. The row binding is MyAdapterFM's: a light theme gets the light
 * folder icon (MyAdapterFM's theme 2), a dark one the normal icon, and the parent row has no
 * checkbox. Checkbox clicks do not vibrate.
 */
public class MyAdapterCF extends MyAdapterFM {

    public MyAdapterCF(Context context, int textViewResourceId,
                       ArrayList<FmItem> fmItems, boolean isDarkTheme) {
        super(context, textViewResourceId, fmItems, false, isDarkTheme ? 0 : 2);
    }
}
