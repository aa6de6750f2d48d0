/*
 * Binds FmItem rows into the line_fm layout, caching each row's child views in a ViewHolder stored
 * as the row's tag so recycled rows skip findViewById. A row shows a folder or play icon, the
 * path, the name and a checkbox. Clicking the checkbox writes the new checked state straight into
 * that FmItem's selected flag.
 */
package com.md.mdmusic.appfree;

import android.content.Context;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.md.mdmusic.appfree.Model.FmItem;

import java.util.ArrayList;

public class MyAdapterFM extends ArrayAdapter<FmItem> {

    private LayoutInflater inflater;
    private boolean isVibration;
    private int currentTheme;
    private Vibrator vibrator;

    private class ViewHolder {
        ImageView img;
        TextView path;
        TextView name;
        CheckBox chk;
        LinearLayout ll_chk;
    }

    public MyAdapterFM(Context context, int textViewResourceId,
                       ArrayList<FmItem> fmItems, boolean isVibration, int currentTheme) {
        super(context, textViewResourceId, fmItems);
        this.isVibration = isVibration;
        this.currentTheme = currentTheme;
        // The vibrator is fetched only when vibration is on; the checkbox listener checks the same
        // flag before using it.
        if (isVibration) vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final FmItem fmItem = getItem(position);

        ViewHolder holder = null;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.line_fm, null);

            holder = new ViewHolder();
            holder.img = (ImageView) convertView.findViewById(R.id.iv_img);
            holder.path = (TextView) convertView.findViewById(R.id.tvh_path);
            holder.name = (TextView) convertView.findViewById(R.id.tv_text);
            holder.chk = (CheckBox) convertView.findViewById(R.id.cb_checked);
            holder.ll_chk = (LinearLayout) convertView.findViewById(R.id.ll_fm_line_chk);

            convertView.setTag(holder);

            // Attached once per inflated row; it reads the item from the checkbox tag rather than
            // capturing fmItem, because a recycled row is later bound to other items.
            holder.chk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isVibration) vibrator.vibrate(25);

                    CheckBox cb = (CheckBox) v;
                    FmItem fmItem = (FmItem) cb.getTag();
                    fmItem.SetSelected(cb.isChecked());
                }
            });
        } else holder = (ViewHolder) convertView.getTag();

        // Reset on every bind so a click on a recycled row reaches the item it now shows.
        holder.chk.setTag(fmItem);
        if (fmItem.IsFolder()) {
            // A theme value of 2 selects the light folder icon; any other value uses the default
            // one.
            if(currentTheme == 2) holder.img.setImageResource(R.drawable.folder_light);
            else holder.img.setImageResource(R.drawable.folder);
        }
        else holder.img.setImageResource(R.drawable.play);
        holder.path.setText(fmItem.GetPath());
        holder.name.setText(fmItem.GetName());
        // setChecked does not fire the click listener, so binding a row never changes an item's
        // flag.
        holder.chk.setChecked(fmItem.IsSelected());
        // The checkbox container is hidden only on the parent row (". ."). Every other row shows it.
        if(fmItem.IsParent()) holder.ll_chk.setVisibility(View.GONE);
        else holder.ll_chk.setVisibility(View.VISIBLE);

        return convertView;
    }
}
