/*
 * Stand-in for the device's media store: Android's media provider (authority "media") and its
 * media scanner, which Robolectric lacks. Audio rows are indexed on demand from the files on disk,
 * their title, artist, album and duration read by jaudiotagger; playlists and their members live
 * beside them in an in-memory SQLite database, as do images (insertImage) with their files under
 * Pictures; an album's art is the artwork embedded in one of its files. The host (tests, start
 * launcher) registers it; the app's manifest does not declare it.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {

    private static final String AUDIO_EXT = ".mp3.mp4.m4a.wma.ogg.wav.mid.flac.aac.ape";
    private static final int AUDIO = 1, AUDIO_ID = 2, PLAYLISTS = 3, PLAYLIST_ID = 4, MEMBERS = 5, IMAGES = 6, IMAGE_ID = 7, ALBUM_ART = 8;
    /**
     * Only these paths are matched. The device's media store also serves albums, artists, genres,
     * video and files, which here give NO_MATCH and make target throw IllegalArgumentException.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI("media", "*/audio/playlists/#/members", MEMBERS);
        MATCHER.addURI("media", "*/images/media", IMAGES);
        MATCHER.addURI("media", "*/images/media/#", IMAGE_ID);
        MATCHER.addURI("media", "*/audio/albumart/#", ALBUM_ART);
    }

    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");
    static {
        TAGGER_LOG.setLevel(Level.OFF);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // With a null name, SQLiteOpenHelper opens an in-memory database, so the index and
        // playlists last only as long as this provider instance. The device's media store keeps
        // them on disk.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                        + " title TEXT, artist TEXT, album TEXT, album_id INTEGER, duration INTEGER,"
                        + " _size INTEGER, mime_type TEXT, is_music INTEGER DEFAULT 1,"
                        + " is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0)");
                d.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE)");
                d.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " date_added INTEGER, date_modified INTEGER)");
                d.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                        + " audio_id INTEGER, play_order INTEGER)");
                d.execSQL("CREATE VIEW members_v AS SELECT members.*, _data, title, artist, album, album_id,"
                        + " duration FROM members JOIN audio ON audio._id = audio_id");
                d.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                        + " mime_type TEXT, date_added INTEGER, date_modified INTEGER, is_pending INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int o, int n) { }
        }.getWritableDatabase();
        return true;
    }

    /** Title, artist, album and duration (ms) of an audio file; the file's name and folder where it has no tags. */
    public static ContentValues readFile(File f) {
        ContentValues v = new ContentValues();
        String name = f.getName();
        v.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        v.put("artist", MediaStore.UNKNOWN_STRING);
        v.put("album", f.getParentFile().getName());
        v.put("duration", 0);
        try {
            AudioFile af = AudioFileIO.read(f);
            v.put("duration", Math.round(af.getAudioHeader().getPreciseTrackLength() * 1000));
            Tag tag = af.getTag();
            if (tag != null) {
                for (FieldKey k : new FieldKey[]{FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM}) {
                    String s = tag.getFirst(k).trim();
                    if (!s.isEmpty()) v.put(k.name().toLowerCase(), s);
                }
            }
        } catch (Exception ignored) { }
        return v;
    }

    /** Indexes an audio file once; returns its row id, or -1 for a file that is not audio. */
    private synchronized long index(File f) {
        String name = f.getName().toLowerCase();
        int dot = name.lastIndexOf('.');
        if (dot < 0 || !f.isFile() || !AUDIO_EXT.contains(name.substring(dot))) return -1;
        String[] path = {f.getPath()};
        if (DatabaseUtils.queryNumEntries(db, "audio", "_data=?", path) > 0) {
            return DatabaseUtils.longForQuery(db, "SELECT _id FROM audio WHERE _data=?", path);
        }
        ContentValues v = readFile(f);
        String[] album = {v.getAsString("album")};
        db.execSQL("INSERT OR IGNORE INTO albums (album) VALUES (?)", album);
        v.put("album_id", DatabaseUtils.longForQuery(db, "SELECT _id FROM albums WHERE album=?", album));
        v.put("_data", f.getPath());
        v.put("_size", f.length());
        return db.insert("audio", null, v);
    }

    private void walk(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) walk(f);
            else index(f);
        }
    }

    /**
     * The scanner: drops rows of files that are gone, then indexes the files a query names by an
     * absolute path (a file, or the folder before a LIKE wildcard), or else all of external storage.
     */
    private synchronized void scan(String selection, String[] args) {
        List<String> gone = new ArrayList<>();
        Cursor c = db.query("audio", new String[]{"_data"}, null, null, null, null, null);
        while (c.moveToNext()) {
            if (!new File(c.getString(0)).exists()) gone.add(c.getString(0));
        }
        c.close();
        for (String path : gone) db.delete("audio", "_data=?", new String[]{path});
        db.delete("members", "audio_id NOT IN (SELECT _id FROM audio)", null);

        List<String> patterns = new ArrayList<>();
        if (args != null) patterns.addAll(Arrays.asList(args));
        if (selection != null) {
            Matcher m = Pattern.compile("'((?:[^']|'')*)'").matcher(selection);
            while (m.find()) patterns.add(m.group(1).replace("''", "'"));
        }
        boolean all = true;
        for (String p : patterns) {
            String prefix = p == null ? "" : p.contains("%") ? p.substring(0, p.indexOf('%')) : p;
            if (!prefix.startsWith("/")) continue;
            all = false;
            File f = new File(prefix);
            if (f.isFile()) index(f);
            else walk(prefix.endsWith("/") ? f : f.getParentFile());
        }
        if (all) walk(Environment.getExternalStorageDirectory());
    }

    /** The table behind a Uri, and the selection narrowed to the id or playlist the Uri names. */
    private String[] target(Uri uri, boolean write, String selection) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH || match == ALBUM_ART) throw new IllegalArgumentException("Unknown URI " + uri);
        String table = match <= AUDIO_ID ? "audio" : match == MEMBERS ? (write ? "members" : "members_v")
                : match >= IMAGES ? "images" : "playlists";
        String column = match == AUDIO_ID || match == PLAYLIST_ID || match == IMAGE_ID ? "_id" : match == MEMBERS ? "playlist_id" : null;
        if (column != null) selection = DatabaseUtils.concatenateWhere(column + "=?", selection);
        return new String[]{table, selection, column == null ? null : uri.getPathSegments().get(3)};
    }

    private static String[] args(String[] t, String[] args) {
        if (t[2] == null) return args;
        return args == null ? new String[]{t[2]} : DatabaseUtils.appendSelectionArgs(new String[]{t[2]}, args);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] t = target(uri, false, selection);
        if (MATCHER.match(uri) == AUDIO) scan(selection, selectionArgs);
        if (sortOrder == null && t[0].equals("members_v")) sortOrder = "play_order";
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(t[0]);
        return qb.query(db, projection, t[1], args(t, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri, true, null);
        if (t[0].equals("members")) values.put("playlist_id", t[2]);
        if (t[0].equals("images")) {     // a new JPEG under Pictures, named after the title as the store does
            String name = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + values.getAsString("_display_name");
            File f = new File(name + ".jpg");
            for (int n = 1; f.exists(); n++) f = new File(name + " (" + n + ").jpg");
            values.put("_data", f.getPath());
        }
        long id = db.insert(t[0], null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri, true, selection);
        return db.update(t[0], values, t[1], args(t, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri, true, selection);
        int n = db.delete(t[0], t[1], args(t, selectionArgs));
        db.delete("members", "audio_id NOT IN (SELECT _id FROM audio) OR playlist_id NOT IN (SELECT _id FROM playlists)", null);
        return n;
    }

    /** The scanner's entry (MediaScannerConnection, MediaStore.scanFile): indexes one file. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) return null;
        long id = index(new File(arg));
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, id < 0 ? null : ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri("external"), id));
        return out;
    }

    /** An image's file (read or write), or the artwork embedded in the first file of an album that has some. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] id = {uri.getLastPathSegment()};
        if (MATCHER.match(uri) == IMAGE_ID) {
            File f = new File(DatabaseUtils.stringForQuery(db, "SELECT _data FROM images WHERE _id=?", id));
            f.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }
        // Audio items are not opened here: an audio item's Uri throws FileNotFoundException,
        // whereas the device's media store opens the audio file itself.
        if (MATCHER.match(uri) != ALBUM_ART) throw new FileNotFoundException(uri.toString());
        Cursor c = db.rawQuery("SELECT _data FROM audio WHERE album_id=?", id);
        try {
            while (c.moveToNext()) {
                try {
                    byte[] art = AudioFileIO.read(new File(c.getString(0))).getTag().getFirstArtwork().getBinaryData();
                    File f = File.createTempFile("albumart", null, getContext().getCacheDir());
                    Files.write(f.toPath(), art);
                    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (Exception none) { }     // no tag, no artwork or an unreadable file: the album's next file
            }
        } finally {
            c.close();
        }
        throw new FileNotFoundException("No album art for " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, whereas the device's media store answers with the MIME type of
        // the item or directory the Uri names.
        return null;
    }
}
