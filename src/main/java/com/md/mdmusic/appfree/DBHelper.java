/*
 * Opens the SQLite database "data" and creates three tables whose names and columns come from
 * Consts: playlist songs, file-manager bookmarks and audiobook positions. The CREATE statements
 * are assembled in the constructor, run in onCreate, and rerun by onUpgrade after the old tables
 * are dropped.
 */
package com.md.mdmusic.appfree;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper 
{
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases.
     */
    private static final int DB_VERSION = 14;
    private static final String DB_NAME = "data";
    private final String TABLE_PL_CREATE;
    private final String TABLE_FM_BOOKMARKS_CREATE;
    private final String T_AUDIO_BOOK_CREATE;

    public DBHelper(Context context) 
    {
        super(context, DB_NAME, null, DB_VERSION);
        
        // Every song column is text, and each row gets an autoincrement id.
        this.TABLE_PL_CREATE = "create table " + Consts.TABLE_PL + " (id integer primary key autoincrement, " +
                Consts.SONG_AUDIO_ID + " text, " +
                Consts.SONG_NUM + " text, " +
                Consts.SONG_NUM_SHF + " text, " +
                Consts.SONG_PATH + " text, " +
                Consts.SONG_ARTIST + " text, "+
                Consts.SONG_ALBUM + " text, "+
                Consts.SONG_ALBUM_ID + " text, "+
                Consts.SONG_TITLE + " text, "+
                Consts.SONG_DURATION + " text, "+
                Consts.SONG_POSITION + " text, " +
                Consts.SONG_CURRENT + " text, "+
                Consts.SONG_FOLDER + " text, "+
                Consts.SONG_FILE_NAME + " text, "+
                Consts.SONG_PL_ID + " text, "+
                Consts.SONG_PL_NAME + " text, "+
                Consts.SONG_DELETED + " text, "+
                Consts.SONG_CUE_INDEX01 + " text, "+
                Consts.SONG_CUE_DURATION + " text);";
        
        this.TABLE_FM_BOOKMARKS_CREATE = "create table " + Consts.TABLE_FM_BOOKMARKS + " (id integer primary key autoincrement, " +
                Consts.FM_BM_NAME + " text, " +
                Consts.FM_BM_PATH + " text);";

        // f_position is the only integer column in the schema.
        this.T_AUDIO_BOOK_CREATE = "create table " + Consts.T_AUDIO_BOOK + " (id integer primary key autoincrement, " +
                Consts.F_PATH + " text, " +
                Consts.F_POSITION + " integer, " +
                Consts.F_CUE_INDEX01 + " text);";
    }

    @Override
    public void onCreate(SQLiteDatabase db) 
    {
        db.execSQL(TABLE_PL_CREATE);
        db.execSQL(TABLE_FM_BOOKMARKS_CREATE);
        db.execSQL(T_AUDIO_BOOK_CREATE);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
        // Every upgrade drops and recreates all three tables, whatever the old and new versions
        // are, so stored playlists, bookmarks and positions are not kept.
        db.execSQL("DROP TABLE IF EXISTS " + Consts.TABLE_PL);
        db.execSQL("DROP TABLE IF EXISTS " + Consts.TABLE_FM_BOOKMARKS);
        db.execSQL("DROP TABLE IF EXISTS " + Consts.T_AUDIO_BOOK);
        onCreate(db);
    }
}
