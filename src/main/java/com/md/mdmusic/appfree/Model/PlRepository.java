/*
 * Static helpers that read and change audio playlists through the MediaStore content provider on
 * external storage. Each method gets its own ContentResolver from the Context it is given and
 * keeps no state between calls. Playlist ids from GetPlaylists or AddPlaylist are the keys that
 * the add, remove, delete and rename methods take. Most methods catch exceptions and report
 * failure through their return value, but GetPlaylists and AddPlaylist do not catch.
 */
package com.md.mdmusic.appfree.Model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;

public class PlRepository {

    /**
     * Returns one unselected PlItem for each playlist row, built from the id and name. The list is
     * empty when the query returns null or no rows.
     */
    public static ArrayList<PlItem> GetPlaylists(Context c) {
        ArrayList<PlItem> ret = new ArrayList<>();

        ContentResolver cr = c.getContentResolver();

        String[] mPlCols = new String[] {
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME,
        };

        Cursor cr_playlists = cr.query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                mPlCols,
                null,
                null,
                null);

        if ((cr_playlists != null) && cr_playlists.moveToFirst()) {
            do {
                // Indexes 0 and 1 follow the order of the projection array, so reordering mPlCols
                // changes which value goes where.
                PlItem pl = new PlItem(cr_playlists.getInt(0), cr_playlists.getString(1), false);
                ret.add(pl);
            } while (cr_playlists.moveToNext());
        }
        if (cr_playlists != null) cr_playlists.close();

        return ret;
    }

    //Add a single song to a playlist
    public static boolean AddToPlaylist(Context c, long plID, long audioID) {
        boolean ret = false;
        try {
            final String[] cursor_cols = {
                    "count(*)"
            };

            final ContentResolver resolver = c.getContentResolver();
            final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", plID);
            // The count(*) projection makes the cursor return one row holding the playlist's
            // current member count.
            Cursor cur = resolver.query(uri, cursor_cols, null, null, null);

            // If the query returns null, the next calls throw NullPointerException, which the
            // catch below turns into a false result.
            cur.moveToFirst();
            final int base = cur.getInt(0);
            cur.close();

            ContentValues values = new ContentValues();
            // play_order is the member count plus one, so the song goes last. For example, 5
            // members give 6.
            values.put("play_order", base + 1);
            values.put("audio_id", audioID);

            resolver.insert(uri, values);
            // Set as soon as insert returns without throwing, even if the returned Uri is null.
            ret = true;
        }
        catch (Exception e){}
        return ret;
    }

    //Remove the song with the specified id from the playlist
    public static int RemoveFromPlaylist(Context c, long plID, long audioID) {
        Log.d("made it to add", "" + audioID);

        int deletedCount = 0;

        try {
            ContentResolver resolver = c.getContentResolver();
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", plID);

            String selection = MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?";
            String[] args = new String[] { Long.toString(audioID) };

            // Deletes every member row with this audio id, so a song added twice is removed twice.
            // The count is 0 if no row matched or an exception occurred.
            deletedCount = resolver.delete(uri, selection, args);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return deletedCount;
    }

    public static boolean DeletePlaylist(Context c, long plID) {
        boolean ret = false;

        try{
            ContentResolver resolver = c.getContentResolver();
            String where = MediaStore.Audio.Playlists._ID + "=?";
            String[] whereVal = {"" + plID};
            // Returns true whenever no exception occurs, even if no playlist had that id.
            resolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, where, whereVal);
            ret = true;
        }
        catch (Exception e) {
            Log.d("myLog", "DeletePlaylist error: " + e.getMessage());
        }

        return ret;
    }

    /**
     * Returns the new row id, parsed from the last path segment of the Uri that insert returns, or
     * -1 if insert returns null. Exceptions from the insert or the parse are not caught here.
     */
    public static long AddPlaylist(Context c, String plName) {
        ContentResolver resolver = c.getContentResolver();
        long plID = -1;

        ContentValues mInserts = new ContentValues();
        mInserts.put(MediaStore.Audio.Playlists.NAME, plName);
        // Both dates are in seconds since the epoch, so the milliseconds are divided by 1000.
        mInserts.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
        mInserts.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        Uri mUri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, mInserts);

        if(mUri != null)
            plID = Long.parseLong(mUri.getLastPathSegment());
        return plID;
    }

    public static boolean RenamePlaylist(Context c, long playlistId, String newName) {
        boolean ret = false;
        try{
            ContentResolver resolver = c.getContentResolver();
            final ContentValues values = new ContentValues(1);
            values.put(MediaStore.Audio.Playlists.NAME, newName);
            // The id is joined into the where clause as text rather than passed as an argument.
            // The method returns true when no exception occurs, whatever number of rows was
            // updated.
            resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    values,
                    MediaStore.Audio.Playlists._ID + "=" + playlistId, null);
            ret = true;
        }
        catch (Exception e) {}
        return ret;
    }
}
