package com.md.mdmusic.appfree;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.md.mdmusic.appfree.Model.SongItem;
import com.md.mdmusic.appfree.Util.Utils;

import java.util.ArrayList;

/**
 * Binds the queue's SongItem rows into line_fm views, following MainActivity's display settings.
 * The row the list has checked is the current song and shows the play mark.
 */
public class MyAdapterQUEUE extends ArrayAdapter<SongItem> {

    private MainActivity activity;
    private int layout;
    private LayoutInflater inflater;

    private class ViewHolder {
        ImageView img;
        TextView path;
        TextView name;
        LinearLayout ll_chk;
    }

    public MyAdapterQUEUE(MainActivity activity, int layout, ArrayList<SongItem> songItems) {
        super(activity, layout, songItems);
        this.activity = activity;
        this.layout = layout;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SongItem songItem = getItem(position);

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(layout, null);
            holder = new ViewHolder();
            holder.img = (ImageView) convertView.findViewById(R.id.iv_img);
            holder.path = (TextView) convertView.findViewById(R.id.tvh_path);
            holder.name = (TextView) convertView.findViewById(R.id.tv_text);
            holder.ll_chk = (LinearLayout) convertView.findViewById(R.id.ll_fm_line_chk);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        // Queue rows have no check boxes.
        holder.ll_chk.setVisibility(View.GONE);

        boolean isCurrent = ((ListView) parent).isItemChecked(position);
        holder.img.setImageResource(R.drawable.play);
        holder.img.setVisibility(isCurrent ? View.VISIBLE : View.INVISIBLE);

        holder.path.setText(songItem.GetPath());

        String text;
        if (activity.isShowFileName) text = songItem.GetFileName();
        else {
            text = songItem.GetTitle();
            // Split list puts the artist on a line of its own.
            if (!activity.isHideArtist) text += (activity.isSplitList ? "\n" : " - ") + songItem.GetArtist();
        }
        // Audiobook mode shows where each file was left; the current row follows playback.
        if (activity.isAudiobookMode)
            text += "\n" + Utils.Time_IntToStr(songItem.IsCue() ? songItem.GetCuePosition() : songItem.GetPosition())
                    + " / " + Utils.Time_IntToStr(songItem.GetDuration());
        holder.name.setText(text);

        return convertView;
    }
}
