/*
 * Turns file-manager selections, folders, cue sheets and MediaStore playlists into SongItem lists,
 * and keeps the play queue in the "playlist" table of the DBHelper database. The Populate and
 * PopulateFromDir methods build lists, and populateFromCue splits a cue sheet into tracks.
 * WritePLToDB and WriteQueueToDB fill the table, matching each file against the MediaStore audio
 * table. The remaining methods read that table, and navigate or reorder it through its num,
 * num_shf, current and deleted columns. Rows must be written before Shuffle, ReadQueueFromDB, the
 * navigation methods or PopulateQueueByAB have anything to work on.
 */
package com.md.mdmusic.appfree.Model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.md.mdmusic.appfree.Consts;
import com.md.mdmusic.appfree.DBHelper;
import com.md.mdmusic.appfree.R;
import com.md.mdmusic.appfree.Util.MediaScannerWrapper;
import com.md.mdmusic.appfree.Util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Random;

/**
 * All members are static. Each database method opens its own DBHelper connection and closes it in
 * a finally block, so no connection is held between calls.
 */
public class SongRepository {


    private static final String TAG = "myLog_SongRepository";
    /**
     * Projection for the MediaStore audio lookups in WriteQueueToDB_ and
     * GetSongFromContentResolver. Columns are always fetched by name with getColumnIndex, so their
     * order here does not matter. PopulateFromPL uses its own local projection instead.
     */
    private static final String[] cols = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA
    };

    /**
     * Used to test the last character of a title. If it is an ASCII letter or digit, the tags are
     * stored as read; otherwise artist, album and title go through Utils.CyrilicToUTF8. For
     * example, "Track 2" is kept as is, while a title ending in "!" or a space is converted.
     */
    private static final String ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";


    /**
     * Keeps the order of fmItems: a folder is replaced by its recursive contents, a .cue file by
     * its tracks, and any other file by one SongItem. Afterwards only the audio file behind the
     * last cue sheet met is dropped, and only its first plain entry, so that file is not queued
     * both whole and split.
     */
    public static ArrayList<SongItem> Populate( ArrayList<FmItem> fmItems ) {
        ArrayList<SongItem> result = new ArrayList<>();
        FmItem fmItem;
        int count = fmItems.size();
        String last_cue= "";
        for (int i = 0; i < count; i++) {
            fmItem = fmItems.get(i);
            if (fmItem.IsFolder()) {
                result.addAll( PopulateFromDir( fmItem.GetPath(), true ) );
            } else {
                String ext = "";
                // The extension keeps its dot and is compared case-insensitively, so
                // "/music/a.CUE" yields ".CUE", which matches ".cue".
                int ind = fmItem.GetPath().lastIndexOf(".");
                if (ind > -1) ext = fmItem.GetPath().substring(ind);

                if (".cue".equals(ext.toLowerCase())) {
                    ArrayList<SongItem> cueTracks = populateFromCue(fmItem);
                    result.addAll(cueTracks);
                    if (cueTracks.size() > 0)
                        last_cue = cueTracks.get(cueTracks.size()-1).GetPath();
                } else {
                    result.add( new SongItem(fmItem.GetPath(), fmItem.GetName(), fmItem.GetFolderName()) );
                }
            }
        }
        removeCue(last_cue, result);

        return result;
    }

    /**
     * Reads a cue sheet line by line and returns one cue SongItem per track. Paths are the cue's
     * directory plus the FILE name. The item's name field holds the track TITLE, and its duration
     * is either the gap to the next INDEX 01 or the marker -11. If reading fails, the exception is
     * logged and the tracks parsed so far are used.
     */
    private static ArrayList<SongItem> populateFromCue(FmItem fmItem) {
        ArrayList<SongItem> result = new ArrayList<>();
        ArrayList<Integer> durations = new ArrayList<>();

        // Fixed offsets assume the quoted forms: `FILE "a.flac" WAVE` gives "a.flac" from index 6
        // to the last quote, `TITLE "X"` gives X, `PERFORMER "Y"` gives Y, and `INDEX 01 03:00:00`
        // gives "03:00:00".
        String s_FILE="", s_TRACK_FILE="", s_PERFORMER="", s_ALBUM="", s_TITLE="", s_INDEX01="";
        int prev_sec = 0;
        boolean is_track01 = false;
        SongItem songItem;
        // The directory keeps its trailing slash, so FILE names are resolved relative to the cue
        // sheet's own folder.
        String dir_path = fmItem.GetPath().substring(0, fmItem.GetPath().lastIndexOf("/") + 1);
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(fmItem.GetPath()));
            // On an empty file, readLine returns null and trim throws. The exception is caught
            // below and an empty list results.
            String line = br.readLine().trim();
            boolean cue_trackChecked = false;

            while (line != null) {
                line = line.trim();

                if (line.startsWith("FILE")) {
                    s_FILE = line.substring(6, line.lastIndexOf("\""));
                } else if (line.startsWith("TRACK")) {
                    // From the first TRACK on, TITLE lines name tracks. Before it, a TITLE names
                    // the album. PERFORMER has no such switch, so a track without its own
                    // PERFORMER keeps the last one read.
                    is_track01 = true;
                    // A track is emitted only when the next TRACK line arrives after an INDEX 01
                    // was seen. The title, performer and index held at this point still belong to
                    // the previous track, as does s_TRACK_FILE, the FILE in force at its TRACK line.
                    if (cue_trackChecked) {
                        cue_trackChecked = false;
                        songItem = new SongItem(dir_path + s_TRACK_FILE, s_TITLE, fmItem.GetFolderName());
                        songItem.SetIsCue(true);
                        songItem.SetArtist(s_PERFORMER);
                        songItem.SetAlbum(s_ALBUM);
                        songItem.SetCueIndex01(s_INDEX01);
                        result.add(songItem);
                    }
                    s_TRACK_FILE = s_FILE;
                } else if (line.startsWith("TITLE")) {
                    if (is_track01) {
                        s_TITLE = line.substring(7, (line.length() - 1));
                    } else {
                        s_ALBUM = line.substring(7, (line.length() - 1));
                    }
                } else if (line.startsWith("PERFORMER")) {
                    s_PERFORMER = line.substring(11, (line.length() - 1));
                } else if (line.startsWith("INDEX 01")) {
                    s_INDEX01 = line.substring(9, line.length());
                    int sec = Utils.Time_StrToInt_CUE(s_INDEX01);
                    // Each INDEX 01 after the first yields the length of the track before it, so
                    // durations[i] lines up with result[i]. Example: starts 0, 180 and 400 give no
                    // entry for 0, then 180 and 220, and the last track gets -11 below. A track
                    // that ends its FILE also gets -11. Units are whatever Time_StrToInt_CUE
                    // returns.
                    int duration_sec = sec - prev_sec;
                    prev_sec = sec;
                    if (result.size() > 0) {
                        // At this point the newest item in result is the previous track. If its
                        // file differs from the current track's file, that track was the last in
                        // its FILE, so its time gap means nothing and it gets the -11 marker.
                        if (!result.get(result.size() - 1).GetPath().equals(dir_path + s_TRACK_FILE)) duration_sec = -11;
                        durations.add(duration_sec);
                    }
                    cue_trackChecked = true;
                }

                line = br.readLine();
            }
            songItem = new SongItem(dir_path + s_TRACK_FILE, s_TITLE, fmItem.GetFolderName());
            songItem.SetIsCue(true);
            songItem.SetArtist(s_PERFORMER);
            songItem.SetAlbum(s_ALBUM);
            songItem.SetCueIndex01(s_INDEX01);
            result.add(songItem);
            // the last track's duration is taken from the media store later
            durations.add(-11);

        } catch (Exception e) {
            Log.e(TAG, "populateFromCue Exception: " + e);
        } finally {
            try {
                if (br != null) br.close();
            } catch (Exception e) {
                Log.e(TAG, "populateFromCue Exception2: " + e);
            }
        }

        // Rebuilds every parsed track and attaches durations[i]. This relies on durations having
        // exactly one entry per item in result.
        ArrayList<SongItem> res = new ArrayList<>();
        SongItem tmp_songItem;
        for (int i = 0; i < result.size(); i++) {
            tmp_songItem = result.get(i);
            songItem = new SongItem(tmp_songItem.GetPath(), tmp_songItem.GetFileName(), tmp_songItem.GetFolder());
            songItem.SetIsCue(true);
            songItem.SetArtist(tmp_songItem.GetArtist());
            songItem.SetAlbum(tmp_songItem.GetAlbum());
            songItem.SetCueIndex01(tmp_songItem.GetCueIndex01());
            songItem.SetDuration(durations.get(i));
            res.add(songItem);
        }

        return res;
    }

    /**
     * Removes at most one item: the first non-cue entry whose path equals last_cue. An empty
     * last_cue, or no match, leaves the list unchanged.
     */
    private static void removeCue(String last_cue, ArrayList<SongItem> result) {

        // remove cue's file, because this file play with cue-file
        if (!last_cue.equals("")) {
            int del_ind = -1;
            for (int i = 0; i < result.size(); i++) {
                if (!result.get(i).IsCue() && result.get(i).GetPath().equals(last_cue)) {
                    del_ind = i;
                    break;
                }
            }
            if (del_ind > -1) result.remove(del_ind);
        }
    }

    /**
     * Lists a directory sorted by File path order. Subdirectory contents are appended as they are
     * met, and the folder's own files are added only after all of them. If the path cannot be
     * listed, listFiles returns null, the failure is logged, and an empty list is returned.
     */
    public static ArrayList<SongItem> PopulateFromDir( String dir, boolean is_recursive ) {
        ArrayList<SongItem> result = new ArrayList<>();
        ArrayList<SongItem> tmp = new ArrayList<>();
        File f, ff;
        File[] paths;
        ArrayList<File> al_files = new ArrayList<>();
        String last_cue = "";

        try {
            f = new File(dir);
            paths = f.listFiles();
            int count = paths.length;
            al_files.addAll(Arrays.asList(paths));
            Collections.sort(al_files);

            for (int i = 0; i < count; i++) {
                ff = al_files.get(i);
                if (ff.isFile()) {
                    String path = ff.getPath();
                    String fileName = ff.getName();
                    String folderName = ff.getParentFile().getName();
                    // Cue sheets are expanded only if Utils.IsAudioFile accepts the .cue
                    // extension, because the cue check sits inside this branch.
                    if (Utils.IsAudioFile(path)) {
                        String ext = "";
                        int ind = path.lastIndexOf(".");
                        if (ind > -1) ext = path.substring(ind);

                        if (".cue".equals(ext.toLowerCase())) {
                            ArrayList<SongItem> cueTracks = populateFromCue(new FmItem(false, false, path, fileName, folderName, false));
                            tmp.addAll(cueTracks);
                            if (cueTracks.size() > 0)
                                last_cue = cueTracks.get(cueTracks.size() - 1).GetPath();
                        } else {
                            tmp.add(new SongItem(path, fileName, folderName));
                        }
                    }

                } else if (ff.isDirectory() && is_recursive) {
                    result.addAll(PopulateFromDir(ff.getPath(), is_recursive));
                }
            }
            result.addAll(tmp);

        } catch (Exception e) {
            Log.e(TAG, "PopulateFromDir Exception: " + e);
        }
        // last_cue comes only from this directory's own files. Each nested call has already
        // applied removeCue to its own results.
        removeCue(last_cue, result);

        return result;
    }

    /**
     * Returns the DATA paths of the members of one MediaStore playlist on the "external" volume.
     * No sort order is requested, so the provider's default order is used. If the query fails, the
     * paths read so far are returned.
     */
    private static ArrayList<String> PopulateFromPL(Context context, long plID ) {
        ArrayList<String> result = new ArrayList<>();
        final String[] cols = {
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.DATA
        };
        Cursor cursor = context.getContentResolver()
                .query(MediaStore.Audio.Playlists.Members.getContentUri("external", plID),
                        cols, null, null,null);
        try {

            if ((null != cursor) && (cursor.moveToFirst())) {
                do {
                    Log.d(TAG, "PopulateFromPL  " + cursor.getLong(0));
                    result.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "PopulateFromPL Exception: " + e);
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return result;
     }

    /**
     * Writes the members of every selected playlist as queue rows in one transaction. Any
     * exception rolls back all rows, leaves the result false and skips shuffling. With
     * isAddToQueue false the table is emptied first. Otherwise numbering continues after the
     * existing row count, which includes soft-deleted rows, so num stays contiguous.
     */
    public static boolean WritePLToDB(Context context, ArrayList<PlItem> plItems, boolean isAddToQueue) {
        ArrayList<PlItem> pl_items = new ArrayList<>();
        boolean result = false;
        for (PlItem item: plItems) {
            if (item.IsSelected()) {
                pl_items.add(item);
            }
        }

        int count = pl_items.size();
        if (count > 0) {
            ArrayList<String> songs;
            SQLiteDatabase db;
            DBHelper dbhelper;
            ContentValues cv;
            PlItem item;
            boolean isShuffle = Utils.ReadPreferenceBoolean(context, R.string.pref_key_shuffle, false);
            int countPl = 0;
            boolean isFolderFilled;
            SongItem currentSong = null;
            String file_name;
            SongItem si;

            if (isAddToQueue) {
                // The current song is read before any insert, so its num can be kept first when
                // shuffling below.
                countPl = GetSongsCountFromDB(context);
                currentSong = GetCurrentSong(context);
            }
            dbhelper = new DBHelper(context);
            db = dbhelper.getWritableDatabase();
            db.beginTransaction();
            try {
                if (!isAddToQueue) {
                    db.delete("playlist", null, null);
                }
                for (int i = 0; i < count; i++) {
                    item = pl_items.get(i);
                    isFolderFilled = false;
                    // Each playlist resets isFolderFilled, so only its first row carries the
                    // playlist name in folder and later rows carry "0".
                    songs = PopulateFromPL(context, item.GetID());
                    for (String path : songs) {
                        countPl++;
                        cv = new ContentValues();
                        cv.put("path", path);

                        File f = new File(path);
                        file_name = f.getName();

                        if (!isFolderFilled) {
                            cv.put("folder", item.GetName());
                            isFolderFilled = true;
                        } else {
                            cv.put("folder", "0");
                        }

                        cv.put("pl_id", item.GetID());
                        cv.put("pl_name", item.GetName());
                        cv.put("num", countPl);
                        cv.put("num_shf", 0);
                        // Only the row numbered 1 becomes current, which happens only when the
                        // table was cleared or was empty.
                        cv.put("current", (countPl == 1 ? "1" : "0"));
                        cv.put("deleted", "0");

                        // GetSongFromContentResolver returns a default item even for an unknown
                        // path (audio_id 0, empty tags, duration -1). It returns null only after
                        // an exception, and then the row is inserted without metadata columns.
                        si = GetSongFromContentResolver(context, path);

                        if (si != null) {
                            cv.put("audio_id", si.GetAudioID());
                            cv.put("artist", si.GetArtist());
                            cv.put("album", si.GetAlbum());
                            cv.put("title", si.GetTitle());
                            cv.put("album_id", si.GetAlbumID());
                            cv.put("duration", si.GetDuration());
                            cv.put("file_name", Utils.StripNumeric(Utils.StripExtension(file_name), true));
                            cv.put("position", "0");
                            cv.put("cue_index01", "");
                            cv.put("cue_duration", "0");

                        }
                        db.insert("playlist", null, cv);
                    } //for s : songs

                } //for i items
                db.setTransactionSuccessful();
                result = true;
            } catch (Exception e) {
                Log.e(TAG, "WritePLToDB Exception: " + e);
            } finally {
                db.endTransaction();
                db.close();
            }
            // When appending behind a current song, its num is passed so it keeps num_shf 1.
            if (result && isShuffle) {
                if(isAddToQueue && currentSong != null) {
                    Shuffle(context, currentSong.GetNum());
                } else {
                    Shuffle(context, -1);
                }
            }
        }
        return result;
    }

    /**
     * An empty list returns false without touching the database.
     */
    public static boolean WriteQueueToDB(Context context, ArrayList<SongItem> queueItems, boolean isAddToQueue, boolean isAudiobookMode) {
        boolean result = false;
        int count = queueItems.size();
        if (count > 0) {
            result = WriteQueueToDB_(context, queueItems, isAddToQueue, isAudiobookMode);
        }
        return result;
    }

    /**
     * Writes queue items as playlist rows in one transaction. Each file is first looked up in the
     * MediaStore, which is asked to rescan it when missing. Files never found are left out without
     * using a number. The method reads and writes the same num, num_shf and current columns as
     * WritePLToDB, and shuffles afterwards when the preference is on.
     */
    private static boolean WriteQueueToDB_(Context context, ArrayList<SongItem> queueItems, boolean isAddToQueue, boolean isAudiobookMode) {
        boolean result = false;
        int count = queueItems.size();
        if (count > 0) {
            boolean isShuffle = Utils.ReadPreferenceBoolean(context, R.string.pref_key_shuffle, false);
            boolean isStorageNorm = true;
            // The lookup mode is chosen from the first item only. If its path contains the
            // external storage path (e.g. "/storage/emulated/0/Music/a.mp3"), every item is
            // matched on DATA exactly. Otherwise every item is matched with LIKE
            // "%folder/filename%".
            String storageDir = Environment.getExternalStorageDirectory().getPath();
            if ( queueItems.get(0).GetPath().contains(storageDir) ) isStorageNorm = true;
            else isStorageNorm = false;

            int countPl = 0;
            SongItem currentSong = null;

            if (isAddToQueue) {
                countPl = GetSongsCountFromDB(context);
                currentSong = GetCurrentSong(context);
            }

            // сперва считываются позиции с БД для всего списка
            if (isAudiobookMode) {
                // One audiobook query per item runs here, before the writable transaction opens.
                // The stored position replaces the row's position at the end of each row when it
                // is non-zero.
                for (int i = 0; i < count; i++) {
                    SongItem songItem = queueItems.get(i);
                    songItem.SetPosition(GetAudiobookPosition(context, songItem.GetPath(), songItem.GetCueIndex01()));
                }
            }

            SQLiteDatabase db;
            DBHelper dbhelper = new DBHelper(context);
            db = dbhelper.getWritableDatabase();
            db.beginTransaction();
            try {
                if (!isAddToQueue) {
                    db.delete("playlist", null, null);
                }

                String prev_path, cur_path, folder, fileName;
                prev_path = "";
                ContentValues cv;
                // Rows are numbered on from countPl as they are inserted. Skipped items use up no
                // number, so num has no gaps.
                for (int i = 1; i <= count; i++) {
                    SongItem songItem = queueItems.get(i - 1);
                    cv = new ContentValues();
                    cur_path = songItem.GetPath();
                    // An empty path is skipped before countPl changes, so it takes no number.
                    if (cur_path.equals("")) continue;

                    cv.put("path", cur_path);

                    Cursor mCursor = null;
                    boolean isSearched = false;
                    fileName = songItem.GetFileName();

                    folder = songItem.GetFolder();

                    // folder is written only when it differs from the previous item's folder, and
                    // "0" otherwise. For example, folders A, A, B give "A", "0", "B". prev_path
                    // holds a folder name, not a path.
                    if (!folder.equals(prev_path)) {
                        prev_path = folder;
                        cv.put("folder", prev_path);
                    } else {
                        cv.put("folder", "0");
                    }
                    cv.put("pl_id", "0");
                    cv.put("pl_name", "0");
                    cv.put("num", countPl + 1);
                    cv.put("num_shf", 0);
                    if (countPl + 1 == 1) {
                        cv.put("current", "1");
                    } else {
                        cv.put("current", "0");
                    }
                    cv.put("deleted", "0");

                    int try_ = 0;
                    try {
                        // Worst case: 11 queries with a 1.3 s sleep before each of the last 10, so
                        // about 13 s per file not found, all on the calling thread. From API 19
                        // (KitKat) on, only the one file is scanned; below that a media-mounted
                        // broadcast is sent for the whole external storage.
                        while (true) { // need guarantee that file was found in content resolver:
                            // sometimes app should wait content resolver to find needed file
                            try_++;

                            if (isStorageNorm) {
                                mCursor = context.getContentResolver()
                                        .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                cols, MediaStore.Audio.Media.DATA + "=?",
                                                new String[]{cur_path}, null);
                            } else {
                                String search_filename = fileName;
                                if (songItem.IsCue()) {
                                    // A cue track's path ends in the audio file's name, while its
                                    // name field holds the track title, so the file name is taken
                                    // from the path.
                                    search_filename = songItem.GetPath().substring(songItem.GetPath().lastIndexOf("/") + 1, songItem.GetPath().length());
                                }
                                mCursor = context.getContentResolver()
                                        .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                cols, MediaStore.Audio.Media.DATA + " LIKE ?",
                                                new String[]{"%" + folder + "/" + search_filename + "%"}, null);
                            }

                            if (mCursor.moveToFirst()) {
                                isSearched = true;
                            } else {
                                mCursor.close();
                                if (try_ > 1) {
                                    Thread.sleep(1300L);
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                                    new MediaScannerWrapper(context, songItem.GetPath(), "audio/*").scan();

                                } else {
                                    Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
                                    context.sendBroadcast(intent);
                                    Log.d(TAG, "WriteQueueToDB sendBroadcast ACTION_MEDIA_MOUNTED");
                                }
                            }

                            if (isSearched || try_ > 10) break;
                        }
                        // file was not found in content resolver: skip it
                        if (!isSearched) continue;

                        // after finish loop query music metadata row in content resolver for adding BD
                        if ( ! songItem.IsCue() ) {
                            // If this block throws, for example on an empty title where
                            // substring(-1) fails, the exception is logged. The row is still
                            // inserted with only the columns set before the failure.
                            String chkCyrStr = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                            // если название трека кириллицей то следующие два поля считаются тоже кириллицей
                            if( ALPHANUMERIC.contains(chkCyrStr.substring(chkCyrStr.length()-1))) {
                                cv.put("artist", mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                                cv.put("album", mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                                cv.put("title", chkCyrStr);
                            } else {
                                cv.put("artist", Utils.CyrilicToUTF8( mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST))) );
                                cv.put("album", Utils.CyrilicToUTF8(mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM))) );
                                cv.put("title", Utils.CyrilicToUTF8(chkCyrStr));
                            }
                            cv.put("audio_id", mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                            cv.put("file_name", Utils.StripNumeric(Utils.StripExtension(fileName), true) );
                            cv.put("album_id", mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
                            cv.put("duration", mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                            cv.put("position", "0");
                            cv.put("cue_index01", "");
                            cv.put("cue_duration", "0");
                        } else {
                            // For cue tracks the name field holds the cue TITLE, so it is stored
                            // as both title and file_name. Artist and album come from the cue
                            // sheet, not the MediaStore.
                            String chkCyrStr = songItem.GetFileName();
                            if( ALPHANUMERIC.contains(chkCyrStr.substring(chkCyrStr.length()-1))) {
                                cv.put("artist", songItem.GetArtist());
                                cv.put("album", songItem.GetAlbum());
                                cv.put("title", chkCyrStr);
                            } else {
                                cv.put("artist", Utils.CyrilicToUTF8(songItem.GetArtist()));
                                cv.put("album", Utils.CyrilicToUTF8(songItem.GetAlbum()));
                                cv.put("title", Utils.CyrilicToUTF8(chkCyrStr));
                            }
                            cv.put("audio_id", mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                            cv.put("file_name", songItem.GetFileName());
                            cv.put("album_id", mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
                            // The -11 marker means the track runs to the end of its file:
                            // whole-file duration minus the track's start. For example, 600000
                            // with a start of 420000 gives 180000, assuming both values are in the
                            // same unit.
                            if ( songItem.GetDuration() != -11 ) cv.put("duration", songItem.GetDuration());
                            else {
                                int lastDuration = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                                cv.put("duration", lastDuration - Utils.Time_StrToInt_CUE(songItem.GetCueIndex01()));
                            }
                            // position starts at the track's offset in the shared file, and
                            // cue_duration keeps the whole file's length. getFromCursor later
                            // subtracts the offset again to get the position within the track.
                            cv.put("position", ""+ Utils.Time_StrToInt_CUE(songItem.GetCueIndex01()));
                            cv.put("cue_index01", songItem.GetCueIndex01());
                            cv.put("cue_duration", mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "WriteQueueToDB: Exception: " + e);
                    } finally {
                        if (mCursor != null && ! mCursor.isClosed()) mCursor.close();
                    }

                    // A saved audiobook position of 0 counts as none, so the default position
                    // stays.
                    if (isAudiobookMode && (songItem.GetPosition() != 0)) {
                        cv.remove("position");
                        cv.put("position", ""+songItem.GetPosition());
                    }

                    db.insert("playlist", null, cv);
                    countPl++;
                } //for i, loop about SongItem

                db.setTransactionSuccessful();
                result = true;
            } catch (Exception e) {
                Log.e(TAG, "WriteQueueToDB Exception: " +e);
            } finally {
                // The transaction is ended only while the connection is still open.
                if (db.isOpen()) {
                    db.endTransaction();
                    db.close();
                }
            }

            if (result && isShuffle) {
                if(isAddToQueue && currentSong != null) {
                    Shuffle(context, currentSong.GetNum());
                } else {
                    Shuffle(context, -1);
                }
            }
        }
        return result;
    }


    /**
     * Looks up one file by exact DATA match and returns a SongItem with num, num_shf and position
     * all -1. An unknown file yields audio_id 0, empty tags and duration -1 instead of null. Only
     * an exception leaves the result null.
     */
    public static SongItem GetSongFromContentResolver(Context context, String path) {
        SongItem result = null;
        File f = new File(path);
            Cursor mCursor = context.getContentResolver()
                    .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            cols, MediaStore.Audio.Media.DATA+"=?",
                            new String[]{path}, null);
            try {
                long audio_id = 0;
                String artist = "", album = "", title = "", file_name = "", album_id = "";
                int duration = -1;

                if ((mCursor != null) && (mCursor.moveToFirst())) {
                    audio_id = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    title = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    if(ALPHANUMERIC.indexOf(title.substring(title.length()-1)) > -1) {
                        artist = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                        album = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    } else {
                        artist = Utils.CyrilicToUTF8( mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)) );
                        album = Utils.CyrilicToUTF8( mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)) );
                        title = Utils.CyrilicToUTF8(title);
                    }
                    // The display file name is the file's name passed through Utils.StripExtension
                    // and then Utils.StripNumeric.
                    file_name = Utils.StripNumeric(Utils.StripExtension(f.getName()), true);
                    album_id = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    duration = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                }
                result = new SongItem(audio_id, -1, -1, path, artist, album,
                        album_id, title, duration, -1, false,
                        "", file_name, 0, "", false);
            } catch (Exception e) {
                 Log.e(TAG, "GetSongFromContentResolver Exception: " + e);
            } finally {
                if (mCursor != null) mCursor.close();
            }

        return result;
    }

    /**
     * Returns all non-deleted rows in the order the query yields them, since no ORDER BY is given.
     * If getFromCursor throws on a row, for example on a null numeric column, the loop stops and
     * the rows read so far are returned.
     */
    public static ArrayList<SongItem> ReadQueueFromDB(Context context) {
        SongItem songItem;
        ArrayList<SongItem> queue = new ArrayList<>();
        DBHelper dbhelper = new DBHelper(context);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor cursor = db.query("playlist",
                null, null, null, null, null, null );
        try{
            if (cursor.moveToFirst()) {
                do {
                    songItem = getFromCursor(cursor);
                    if (!songItem.IsDeleted()) {
                        queue.add(songItem);
                    }
                } while (cursor.moveToNext());
            }
        }catch (Exception e){
            Log.e(TAG, "ReadQueueFromDB "+" Exception: " +e);
        } finally {
            cursor.close();
            db.close();
        }

        return queue;
    }

    // if first_key = -1, then all "num_shf" = 1..n, else key = first_key will be "num_shf" = 1
    public static void Shuffle(Context context, int first_key) {
        // The count includes soft-deleted rows and is treated as the highest num, which assumes
        // nums run 1..count without gaps.
        int count = GetSongsCountFromDB(context);
        if (count > 0) {

            SQLiteDatabase db;
            DBHelper dbhelper;
            Random rnd = new Random();
            int key, i, num_shf, value;
            ContentValues cv;
            String strFilter;
            Hashtable<Integer, Integer> shuffle = new Hashtable<>();

            key = first_key;
            value = 0;

            if (first_key != -1) {// means that songs are added to the queue
                //and the current song should stay first
                shuffle.put(key, value);
            }

            // Each other key draws values until it finds one not yet used. Math.abs of the
            // remainder keeps values in 0..count-1, so num_shf ends up as a permutation of
            // 1..count. When first_key is given, value 0 is already taken by it.
            for (key=1; key<=count; key++) {
                if (key == first_key) continue;

                //значение value должно быть уникальное и в пределах от 0 до count по условию
                do {
                    value = Math.abs(rnd.nextInt() % count);
                } while (shuffle.containsValue(value));
                shuffle.put(key, value);
            }

            cv = new ContentValues();
            dbhelper = new DBHelper(context);
            db = dbhelper.getWritableDatabase();
            db.beginTransaction();
            try {
                for (i = 1; i <= count; i++) {
                    num_shf = shuffle.get(i) + 1;
                    cv.put("num_shf", num_shf);
                    // The row that draws num_shf 1 becomes the only current one. With first_key
                    // given, that row is the song that was current before.
                    cv.put("current", (num_shf == 1 ? "1" : "0")); //set current status for song #1
                    strFilter= "num='"+String.format("%d", i)+"'";
                    db.update("playlist", cv, strFilter, null);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.close();
            }
         }
    }

    /**
     * Counts every row, including soft-deleted ones.
     */
    public static int GetSongsCountFromDB(Context context) {

        int result = 0;
        DBHelper dbhelper = new DBHelper(context);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM playlist", null);
        try{
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
        }catch (Exception e){
            Log.e(TAG, "GetSongsCountFromDB "+" Exception: " +e);
        } finally {
            cursor.close();
            db.close();
        }
        return result;
    }

    /**
     * Returns -1 when no row is current. If several are flagged, the first one the query returns
     * wins.
     */
    public static int GetCurrentSongNum(Context context) {

        int num = -1;
        DBHelper dbhelper = new DBHelper(context);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT num FROM playlist WHERE " +
                "current=1", null);
        try{
            if (cursor.moveToFirst()) {
                num = Integer.parseInt(cursor.getString(0));
            }
        }catch (Exception e){
            Log.e(TAG, "GetCurrentSongNum "+" Exception: " +e);
        } finally {
            cursor.close();
            db.close();
        }

        return num;
    }

    /**
     * Returns null when no row is current.
     */
    public static SongItem GetCurrentSong(Context context) {
        SongItem song = null;
        DBHelper dbhelper = new DBHelper(context);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM playlist WHERE " +
                "current=1", null);
        try{
            if (cursor.moveToFirst()) {
                song = getFromCursor(cursor);
            }
        }catch (Exception e){
            Log.e(TAG, "GetCurrentSong "+" Exception: " +e);
        } finally {
            cursor.close();
            db.close();
        }

        return song;
    }

    /**
     * The audiobook table is keyed by path, plus the cue start when one is given, so tracks
     * sharing one file keep separate positions. Returns 0 when no row matches.
     */
    public static int GetAudiobookPosition(Context context, String path, String index01) {
        int pos = 0;
        DBHelper dbhelper = new DBHelper(context);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        String where = "f_path=?";
        String[] whereArgs = new String[]{String.valueOf(path)};
        if (!index01.equals("")) {
            where += " and f_cue_index01=?";
            whereArgs = new String[]{String.valueOf(path), index01};
        }
        Cursor cursor = db.rawQuery("SELECT f_position FROM audiobook WHERE " + where, whereArgs);
        try{
            if (cursor.moveToFirst()) {
                pos = cursor.getInt(0);
            }
        }catch (Exception e){
            Log.e(TAG, "GetAudiobookPosition "+" Exception: " +e);
        } finally {
            cursor.close();
            db.close();
        }

        return pos;
    }

    /**
     * Maps one playlist row to a SongItem. Numeric columns are read as text and parsed, so a null
     * or non-numeric value throws to the caller. A non-empty cue_index01 marks a cue track, whose
     * cue position is made relative to the track start. For example, a position of 190 with a
     * start of 180 gives 10.
     */
    private static SongItem getFromCursor(Cursor cursor) {
        SongItem song = new SongItem(
            Long.parseLong(cursor.getString(cursor.getColumnIndex("audio_id"))),
            Integer.parseInt(cursor.getString(cursor.getColumnIndex("num"))),
            Integer.parseInt(cursor.getString(cursor.getColumnIndex("num_shf"))),
            cursor.getString(cursor.getColumnIndex("path")),
            cursor.getString(cursor.getColumnIndex("artist")),
            cursor.getString(cursor.getColumnIndex("album")),
            cursor.getString(cursor.getColumnIndex("album_id")),
            cursor.getString(cursor.getColumnIndex("title")),
            Integer.parseInt(cursor.getString(cursor.getColumnIndex("duration"))),
            Integer.parseInt(cursor.getString(cursor.getColumnIndex("position"))),
            "1".equals(cursor.getString(cursor.getColumnIndex("current"))),
            cursor.getString(cursor.getColumnIndex("folder")),
            cursor.getString(cursor.getColumnIndex("file_name")),
            Long.parseLong(cursor.getString(cursor.getColumnIndex("pl_id"))),
            cursor.getString(cursor.getColumnIndex("pl_name")),
            "1".equals(cursor.getString(cursor.getColumnIndex("deleted")))
        );

        String cueIndex01 = cursor.getString(cursor.getColumnIndex("cue_index01"));
        boolean isCue = !cueIndex01.isEmpty();
        if ( isCue ) {
            song.SetIsCue( isCue );
            song.SetCueIndex01( cueIndex01 );
            song.SetCueDuration(Integer.parseInt(cursor.getString(cursor.getColumnIndex("cue_duration"))));
            song.SetCuePosition(song.GetPosition() - Utils.Time_StrToInt_CUE(cueIndex01) );
        }
        return song;
    }

    /**
     * Clears every current flag and then sets it on the row whose num, or num_shf in shuffle mode,
     * equals pos, inside one transaction. If no row matches, no song is current afterwards.
     */
    public static void SetCurrentSong(Context context, int pos, boolean isShuffle) {

        DBHelper dbhelper = new DBHelper(context);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        db.beginTransaction();
        try {
            values.put("current", "0");
            db.update("playlist", values, null, null);

            values = new ContentValues();
            values.put("current", "1");
            String where = (isShuffle? "num_shf": "num")+
                    "=\"" +pos+ "\"";
            db.update("playlist", values, where, null);

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Soft delete: the row keeps its num and num_shf, so numbering stays contiguous.
     * ReadQueueFromDB hides the row, and next/previous navigation steps past it.
     */
    public static void SetDeletedSong(Context context, int num) {
        DBHelper dbhelper = new DBHelper(context);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
                values.put("deleted", "1");
                String where = "num"+
                        "=\"" +num+ "\"";
                db.update("playlist", values, where, null);

        } finally {
            db.close();
        }
    }

    /**
     * Moves current to the next position in the active order and reports whether playback should
     * continue. For example, with 5 rows and current num 5, the result is false, unless REPEAT_ON
     * wraps to 1. A deleted target makes the method recurse from that row.
     */
    public static boolean SetNextSong(Context context, SongItem songItem, boolean isShuffle, int repeatMode, boolean isPlayerService) {
        boolean play = false;
        if (songItem != null) {
            if (isPlayerService && (repeatMode == Consts.REPEAT_ONCE)) {
                // the current song is repeated, it stays current
                play = true;
            } else {
                int songs_count_db = GetSongsCountFromDB(context);
                if (songs_count_db > 0) {
                    int int_next = (isShuffle ? songItem.GetNumShf() : songItem.GetNum()) + 1;
                    if (int_next > songs_count_db) {
                        play = false;
                        if (repeatMode == Consts.REPEAT_ON) { //repeat collection
                            int_next = 1; play = true;
                        }
                    } else {
                        play = true;
                    }
                    if (play) {
                        SetCurrentSong(context, int_next, isShuffle);
                        songItem = GetCurrentSong(context);
                        if (songItem.IsDeleted()) play = SetNextSong(context, songItem, isShuffle, repeatMode, isPlayerService);
                    }
                }
            }
        }
        return play;
    }

    /**
     * No wrap-around: at position 1 it returns false and leaves current unchanged. A deleted
     * target makes it recurse further back.
     */
    public static boolean SetPrevSong(Context context, SongItem songItem, boolean isShuffle) {
        boolean play = false;
        if (songItem != null) {
            int int_prev = (isShuffle? songItem.GetNumShf(): songItem.GetNum())-1;
            if (int_prev > 0) {
                SetCurrentSong(context, int_prev, isShuffle);
                play = true;
                songItem = GetCurrentSong(context);
                if (songItem.IsDeleted()) play = SetPrevSong(context, songItem, isShuffle);
            }
        }
        return play;
    }

    /**
     * With isSeperateThread set, the write runs on a new thread that is never joined, so the call
     * returns before the row is updated.
     */
    public static void SaveSongPosition(boolean isSeperateThread, final Context context, final int num, final int pos) {

        if (isSeperateThread) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SongRepository.saveSongPosition(context, num, pos);
                }
            }).start();
        } else {
            saveSongPosition(context, num, pos);
        }
    }

    /**
     * Stores pos in the position column of the row with this num, deleted or not.
     */
    private static void saveSongPosition(Context context, final int num, final int pos) {
        DBHelper dbhelper = new DBHelper(context);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            values.put("position", pos);
            String strFilter= "num=\"" + String.format("%d", num)+ "\"";
            db.update("playlist", values, strFilter, null);

        } finally {
            db.close();
        }

    }

    /**
     * write current position to "audiobook" table
     */
    public static void SaveAudiobookPosition(Context context, String path, int position, String index01) {
        // Upsert: the row matching path and, when given, the cue start is updated, and a new row
        // is inserted only when the update touched none.
        DBHelper dbhelper = new DBHelper(context);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            values.put("f_position", position);
            String where = "f_path=?";
            String[] whereArgs = new String[]{String.valueOf(path)};
            if (!index01.equals("")) {
                where += " and f_cue_index01=?";
                whereArgs = new String[]{String.valueOf(path), index01};
            }
            int cnt = db.update("audiobook", values, where, whereArgs);
            if (cnt == 0) {
                ContentValues values1 = new ContentValues();
                values1.put("f_path", path);
                values1.put("f_position", position);
                values1.put("f_cue_index01", index01);
                db.insert("audiobook", null, values1);
            }
        } finally {
            db.close();
        }
    }

    /**

     Before call of it, queue SHOULD be added to DB ("playlist" table)

     */
    public static void PopulateQueueByAB(Context context) {
        // For each non-deleted queue row, the saved audiobook position is copied into its position
        // column. A cue track without a saved position starts at its INDEX 01 offset. Any other
        // track without one is reset to 0. Each step opens its own connection synchronously.
        int pos;
        ArrayList<SongItem> items = ReadQueueFromDB(context);
        for (SongItem item : items) {
            pos = GetAudiobookPosition(context, item.GetPath(), item.GetCueIndex01());
            if (item.IsCue() && (pos == 0)) {
                pos = Utils.Time_StrToInt_CUE(item.GetCueIndex01());
            }
            SaveSongPosition(false, context, item.GetNum(), pos);
        }
    }

}
