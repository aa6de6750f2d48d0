/*
 * Builds each playlist row once per view and rebinds it on reuse. getView inflates line_pl only
 * when no view is recycled, caches the name and checkbox in a ViewHolder, and then sets the
 * checkbox's tag, the name and the checked state from the PlItem at that position. Ticking a
 * checkbox writes its state straight into that PlItem, so the list the adapter was given carries
 * the selection.
 */
package com.md.mdmusic.appfree;

import android.content.Context;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.md.mdmusic.appfree.Model.PlItem;

import java.util.ArrayList;

/**
 * Binds PlItem rows into line_pl views: the playlist's name and a checkbox with its selected
 * state. Like MyAdapterFM, a recycled view keeps its ViewHolder in the view's tag.
 */
public class MyAdapterPL extends ArrayAdapter<PlItem> {

    private LayoutInflater inflater;
    private int layout;
    private boolean isVibration;
    private Vibrator vibrator;

    private class ViewHolder {
        TextView name;
        CheckBox chk;
    }

    public MyAdapterPL(Context context, int layout, ArrayList<PlItem> plItems, boolean isVibration) {
        super(context, layout, plItems);
        this.layout = layout;
        this.isVibration = isVibration;
        // The vibrator is fetched only when vibration is on; otherwise it stays null, and the
        // click checks isVibration before using it.
        if (isVibration) vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final PlItem plItem = getItem(position);

        ViewHolder holder;

        if (convertView == null) {
            // Passing the parent with false gives the row the list's layout params without adding
            // it to the list.
            convertView = inflater.inflate(layout, parent, false);

            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tv_pl_name);
            holder.chk = (CheckBox) convertView.findViewById(R.id.cb_pl_checked);

            convertView.setTag(holder);

            // As in MyAdapterFM, the listener reads its item from the checkbox tag, which every
            // bind resets.
            holder.chk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isVibration) vibrator.vibrate(25);

                    CheckBox cb = (CheckBox) v;
                    PlItem plItem = (PlItem) cb.getTag();
                    // Only the flag changes; the adapter is not notified and no action mode
                    // starts, unlike a row tap in the playlists tab.
                    plItem.SetSelected(cb.isChecked());
                }
            });
        } else holder = (ViewHolder) convertView.getTag();

        // setChecked does not fire the click listener, so rebinding a recycled row never writes to
        // its item.
        holder.chk.setTag(plItem);
        holder.name.setText(plItem.GetName());
        holder.chk.setChecked(plItem.IsSelected());

        return convertView;
    }
}
