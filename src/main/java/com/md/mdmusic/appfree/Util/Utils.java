/*
 * Gathers static helpers used across the music app: explicit start-service commands to
 * MainService, typed access to the default SharedPreferences keyed by string resources,
 * time-string conversion, bookmark and settings storage through DBHelper, file-name checks,
 * sharing and ringtone intents, and small theme, window and permission utilities. The methods do
 * not call one another, with three exceptions: the database helpers all reassign the shared static
 * dbHelper, the equalizer helper reads through ReadPreferenceInt, and SelfPermissionGranted relies
 * on getTargetSdkVersion. Nothing is cached between calls, and each database method closes its own
 * SQLiteDatabase before returning normally.
 */
package com.md.mdmusic.appfree.Util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.google.android.gms.wearable.Asset;
import com.md.mdmusic.appfree.Consts;
import com.md.mdmusic.appfree.DBHelper;
import com.md.mdmusic.appfree.MainService;
import com.md.mdmusic.appfree.Model.ArtCover;
import com.md.mdmusic.appfree.Model.FmBookmark;
import com.md.mdmusic.appfree.Model.SongItem;
import com.md.mdmusic.appfree.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utils {

    //для логов
    final static String TAG = "myLogUtil";
    /**
     * Holds only the DBHelper created most recently: every database method below overwrites it
     * with a new instance built from its own context, so it carries no state from one call to the
     * next.
     */
    static DBHelper dbHelper;

    //выслать команды сервису
    public static void sendServ_setSpeed(Context context, float rate) {
        // Every sendServ_ method follows this pattern: an explicit intent to MainService whose
        // "DO" extra names the command, plus at most one typed argument under "bool_param",
        // "int_param" or "float_param". startService hands the intent to the running service, or
        // starts the service first. Here the rate travels as a float.
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra("DO", "activity_set_speed");
        intent.putExtra("float_param", rate);
        context.startService(intent);
    }

    public static void sendServ_playPause(Context context, boolean isNewSong) {
        Intent intentPlayPause = new Intent(context, MainService.class);
        intentPlayPause.putExtra("DO", "activity_play_pause");
        // isNewSong shares the "bool_param" key with the shuffle, widget and audiobook flags, so
        // only the "DO" value tells the service which flag it is reading.
        intentPlayPause.putExtra("bool_param", isNewSong);
        context.startService(intentPlayPause);
    }

    public static void sendServ_nextSong(Context context) {
        Intent intentNext = new Intent(context, MainService.class);
        intentNext.putExtra("DO", "activity_next");
        context.startService(intentNext);
    }

    public static void sendServ_prevSong(Context context) {
        Intent intentPrev = new Intent(context, MainService.class);
        intentPrev.putExtra("DO", "activity_prev");
        context.startService(intentPrev);
    }

    public static void sendServ_seekTo(Context context, int time) {
        Intent intentSeek = new Intent(context, MainService.class);
        intentSeek.putExtra("DO", "activity_seek_to");
        intentSeek.putExtra("int_param", time);
        context.startService(intentSeek);
    }

    public static void sendServ_updateCurrentSong(Context context) {
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra("DO", "activity_update_curr_song");
        context.startService(intent);
    }

    public static void sendServ_setShuffle(Context context, boolean isShuffle) {
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra("DO", "activity_set_shuffle");
        intent.putExtra("bool_param", isShuffle);
        context.startService(intent);
    }

    public static void sendServ_setRepeat(Context context, int repeatVal) {
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra("DO", "activity_set_repeat");
        intent.putExtra("int_param", repeatVal);
        context.startService(intent);
    }

    public static void sendServ_getPlayerState(Context context) {
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra("DO", "activity_get_player_state");
        context.startService(intent);
    }

    public static void sendServ_readPrefs(Context context) {
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra("DO", "activity_read_preferences");
        context.startService(intent);
    }

    public static void sendServ_stop(Context context) {
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra("DO", "activity_stop");
        context.startService(intent);
    }

    public static void sendServ_notifyWdg(Context context, boolean isGetSongCover) {
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra("DO", "activity_notify_wdg");
        intent.putExtra("bool_param", isGetSongCover);
        context.startService(intent);
    }

    public static void sendServ_getSleepTimerState(Context context) {
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra("DO", "activity_get_sleep_state");
        context.startService(intent);
    }

    public static void sendServ_setAudiobook(Context context, boolean isAudiobook) {
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra("DO", "activity_set_audiobook");
        intent.putExtra("bool_param", isAudiobook);
        context.startService(intent);
    }

    //Чтение из настроек
    public static boolean ReadPreferenceBoolean(Context context, int resourceId, boolean defaultValue) {
        // Keys are string resources resolved with getString, so the same resource id used here and
        // in the Save methods addresses one entry; a missing entry yields defaultValue.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(resourceId), defaultValue);
    }

    public static int ReadPreferenceInt(Context context, int resourceId, int defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // If the key already holds a value of another type, SharedPreferences.getInt throws
        // ClassCastException instead of returning the default.
        return prefs.getInt(context.getString(resourceId), defaultValue);
    }

    public static String ReadPreferenceString(Context context, int resourceId, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(context.getString(resourceId), defaultValue);
    }

    //Запись в настройки
    public static void SavePreferenceString(Context context, int resourceId, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getString(resourceId), value);
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // read right after this sees the new value, but no disk failure is reported to the caller.
        editor.apply();
    }

    public static void SavePreferenceBoolean(Context context, int resourceId, Boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // value is unboxed here, so passing a null Boolean throws NullPointerException.
        editor.putBoolean(context.getString(resourceId), value);
        editor.apply();
    }

    public static void SavePreferenceInt(Context context, int resourceId, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(context.getString(resourceId), value);
        editor.apply();
    }

    public static void SavePreferenceFloat(Context context, int resourceId, float value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(context.getString(resourceId), value);
        editor.apply();
    }


    //Получить цвет темы
    private int fetchColorPrimary(Context context){
        TypedValue typedValue = new TypedValue();
        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorPrimary});
        // Yields 0 when the theme does not resolve colorPrimary; recycle hands the TypedArray back
        // to the framework and must come after the read.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    //передача в utf-8 по кодировкам
    public static String CyrilicToUTF8(String str) {
        // Each character in the 0xC0–0xFF range, or equal to one of the single codes 0xA8 and
        // 0xB8, is shifted up by its matching offset from mas. The range test runs first. Every
        // other character is copied unchanged.
        StringBuffer strBuffer = new StringBuffer();
        final int[] mas = {0x350, 0x359, 0x399};
        final char[] charr = str.toCharArray();
        for (int i = 0, count = charr.length; i < count; i++) {
            char chr = charr[i];
            if (chr < 0) chr = (char) (256 + chr);
            if (chr > 0xBF && chr < 0x100) chr = (char) (mas[0] + chr);
            else if (chr == 0xA8) chr = (char) (mas[1] + chr);
            else if (chr == 0xB8) chr = (char) (mas[2] + chr);
            strBuffer.append(chr);
        }
        return strBuffer.toString();
    }


    // переводит время из мсек в 4:22
    public static String Time_IntToStr(int pos) {
        String time = "00:00";
        // Zero or negative positions show as "00:00".
        if (pos > 0) {
            // Example: 262000 ms gives h=0, m=4, s=22 and so "04:22"; 3723000 ms gives h=1, m=2,
            // s=3 and so "1:02:03", with the hour field left unpadded.
            long h = pos / (1000 * 60 * 60);
            long m = (pos - (1000 * 60 * 60 * h)) / (1000 * 60);
            long s = (pos - (1000 * 60 * 60 * h) - (1000 * 60 * m)) / 1000;
            time = h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%02d:%02d", m, s);
        }
        return time;
    }

    // переводит время из 4:22 в мсек
    public static int Time_StrToInt(String timeStr, String format) {
        int ms = 0;
        String[] times_arr = timeStr.trim().split(":");
        String[] format_arr = format.split(":");

        // Fields are aligned to the right end of the format, so missing leading fields count as
        // zero. For example, "4:22" with format "H:M:S" gives curr_pos 1, which maps 4 to M and 22
        // to S, for 262000 ms. A string with more fields than the format returns 0.
        int curr_pos = format_arr.length - times_arr.length;
        if (curr_pos < 0) return 0;

        for (int i = 0; i < times_arr.length; i++) {
            if (format_arr[i + curr_pos].equals("H"))  ms = ms + Integer.parseInt(times_arr[i]) * 1000 * 60 * 60;
            if (format_arr[i + curr_pos].equals("M"))  ms = ms + Integer.parseInt(times_arr[i]) * 1000 * 60;
            if (format_arr[i + curr_pos].equals("S"))  ms = ms + Integer.parseInt(times_arr[i]) * 1000;
            // "MS" fields are scaled by 10, so 50 adds 500 ms. A field that isn't a number makes
            // parseInt throw NumberFormatException, which reaches the caller.
            if (format_arr[i + curr_pos].equals("MS")) ms = ms + Integer.parseInt(times_arr[i]) * 10;
        }
        return ms;
    }


    // переводит время из 00:00:00 (CUE стандарт) в мсек
    public static int Time_StrToInt_CUE(String timeStr) {
        int ms = 0;
        String[] times_arr = timeStr.trim().split(":"); // 55:39:24

        // Expects exactly minutes:seconds:frames. Fewer fields throw
        // ArrayIndexOutOfBoundsException, and any extra fields are ignored.
        ms = ms + Integer.parseInt(times_arr[0]) * 1000 * 60;   // мин в мсек
        ms = ms + Integer.parseInt(times_arr[1]) * 1000;        // сек в мсек
        // Example: "01:02:30" gives 60000 + 2000 + 30000/75 = 62400 ms.
        ms = (int) (ms + Math.ceil(Integer.parseInt(times_arr[2]) * 1000 / 75));  // кадры (1 секунда = 75 кадров) в мсек
        return ms;
    }





    //Чтение закладок из БД
    public static ArrayList<FmBookmark> ReadBokkmarksFromDB(Context context) {
        ArrayList<FmBookmark> bookmarks = new ArrayList<>();
        dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Reads every row of fmbookmarks with no ordering clause.
        Cursor c = db.query("fmbookmarks", null, null, null, null, null, null);
        try {
            if (c.moveToFirst()) {
                do {
                    // Each row becomes an FmBookmark built from its id, name and path, with the
                    // fourth argument fixed at true.
                    FmBookmark bookmark = new FmBookmark(c.getInt(c.getColumnIndex("id")), c.getString
                            (c.getColumnIndex("name")), c.getString(c.getColumnIndex("path")), true);
                    bookmarks.add(bookmark);
                } while (c.moveToNext());
            }
        }
        catch (Exception e){
            // An error part-way through is logged, and the bookmarks read so far are still
            // returned; the finally block closes the cursor and the database either way.
            Log.d(TAG, "ReadBokkmarksFromDB - " + e.getMessage());
        }
        finally {
            c.close();
            db.close();
        }
        return bookmarks;
    }

    //Запись закладки в БД
    public static boolean WriteBokkmarkToDB(Context context, String name, String path){
        boolean isOK = false;
        dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            // Only name and path are written; the id is not supplied here.
            cv.put("name", name);
            cv.put("path", path);
            db.insert("fmbookmarks", null, cv);
            isOK = true;
        }
        catch (Exception e){
            Log.d(TAG, "WriteBokkmarkToDB - " + e.getMessage());
        }
        finally {
            db.close();
        }
        return isOK;
    }

    //Удаление закладки из БД
    public static boolean DelBookmarkFromDB(Context context, int bookmark_id){
        boolean isOK = false;
        dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Matches on the bookmark's id and reports true only when at least one row was removed, so
        // an unknown id yields false.
        int delCount = db.delete("fmbookmarks","id=" + bookmark_id,null);
        db.close();
        if (delCount > 0) isOK = true;
        return isOK;
    }






    //Чтение настроечных значений из таблицы
    public static String ReadFromDB(Context context, String table_name, String column) {
        String value = "";
        dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Only the first row returned is read, while the WriteToDB_ methods write to the row with
        // id = 1.
        Cursor c = db.query(table_name, null, null, null, null, null, null);
        try {
            if (c.moveToFirst()) {
                int colIndex = c.getColumnIndex(column);
                value = c.getString(colIndex);
            }
        }
        catch (Exception e){
            // An empty table leaves the result as "", and any error is logged and also yields "".
            Log.d(TAG, "ReadFromDB error: " + e.getMessage());
        }
        finally {
            c.close();
            db.close();
        }
        return value;
    }

    //Запись настроечных значений в таблицу
    public static void WriteToDB_Text(Context context, String table_name, String column, String value) {
        dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(column, value);
        // Only the row with id = 1 changes; if that row is absent, the update touches nothing and
        // no row is created.
        db.update(table_name, cv, "id = 1", null);

        db.close();
    }

    //Запись настроечных значений в таблицу
    public static void WriteToDB_Int(Context context, String table_name, String column, int value) {
        dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(column, value);
        // Same single-row rule as WriteToDB_Text, storing an integer value.
        db.update(table_name, cv, "id = 1", null);

        db.close();
    }


    //Проверка на то что является аудио-файлом
    public static boolean IsAudioFile(String path) {
        String extension = "";
        boolean result = false;
        // lastIndexOf scans the whole path, so the extension is everything after the final dot,
        // dot included. For example, "/music/Track.MP3" yields ".MP3", which is lowercased to
        // ".mp3" before the lookup.
        int i = path.lastIndexOf(".");
        if (i > -1) {
            extension = path.substring(i);
        }
        //проверяем расширение
        if (!(extension.equals("")) && (Consts.AUDIO_EXT.contains(extension.toLowerCase()))) {
            result = true;
        }
        return result;
    }

    //Проверка на то что является файлом изображения
    public static boolean IsImgFile(String path){
        String extension = "";
        boolean result = false;
        int i = path.lastIndexOf(".");
        if (i > -1) {
            extension = path.substring(i);
        }
        if (!(extension.equals(""))) {
            // Same extension rule as IsAudioFile, looked up in Consts.IMAGE_EXT.
            if (Consts.IMAGE_EXT.indexOf(extension.toLowerCase()) > -1) result = true;
        }
        return result;
    }

    //убрать расширение из строки
    public static String StripExtension(String str) {
        // "song.mp3" becomes "song", "archive.tar.gz" becomes "archive.tar", and a name with no
        // dot comes back unchanged.
        if (str == null) return null;
        int pos = str.lastIndexOf(".");
        if (pos == -1) return str;
        return str.substring(0, pos);
    }

    //убрать цифры из имени файла
    public static String StripNumeric(String fileName, boolean readNumber) {
        // Works by recursion on the first character. While readNumber is true, leading digits are
        // dropped; the first separator from "._ -" switches readNumber off, after which only
        // separators are dropped. The first other character stops the recursion, and every
        // underscore left in the remainder becomes a space.
        if (fileName.isEmpty()) return fileName;
        String newName;
        // Example: "01 - My_Song" loses 0 and 1, then " ", "-" and " ", leaving "My Song". "01.
        // 2Pac" keeps "2Pac" because that digit follows a separator. A name made only of digits
        // and separators ends as "".
        if (readNumber && ("0123456789".contains("" + fileName.charAt(0)))) {
            newName = StripNumeric(fileName.substring(1, fileName.length()), true);
        } else {
            if ("._ -".contains("" + fileName.charAt(0))) {
                newName = StripNumeric(fileName.substring(1, fileName.length()), false);
            } else {
                newName = fileName.replace("_"," ");
            }
        }
        return newName;
    }

    // установка рингтона
    public static boolean SetAsRingtone(Context context, SongItem songItem) {
        boolean isOK = false;
        try {
            File file = new File(songItem.GetPath());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, file.getName());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.Audio.Media.ARTIST, songItem.GetArtist());
            values.put(MediaStore.Audio.Media.DURATION, songItem.GetDuration());
            values.put(MediaStore.Audio.Media.TITLE, songItem.GetTitle());
            values.put(MediaStore.Audio.Media.ALBUM, songItem.GetAlbum());
            values.put(MediaStore.Audio.Media.ALBUM_ID, songItem.GetAlbumID());
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            //Insert it into the database
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // Any existing media entry for the same file path is deleted before the insert, so
            // repeated calls don't leave duplicate rows; the URI returned by insert then becomes
            // the default ringtone.
            context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri newUri = context.getContentResolver().insert(uri, values);
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
            isOK = true;
        }
        catch (Exception e){}
        return isOK;
    }


    //Установка НА ВЕСЬ ЭКРАН
    public static void SetScreenMode(Context context, boolean isFullscreen, boolean isKeepScreenOn){
        // context must be an Activity; any other Context throws ClassCastException.
        Window window = ((Activity)context).getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        // Each flag is set or cleared independently, so calling with false undoes an earlier true;
        // setAttributes then applies both flags to the window.
        if (isFullscreen) winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        else winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;

        if (isKeepScreenOn) winParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        else winParams.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        window.setAttributes(winParams);
    }


    //Отправка сообщения на почту
    public static void SendFeedback(Context context){
        // If the version lookup fails, the subject carries only the app name followed by a space.
        String app_ver = "";
        try {
            app_ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e){}
        String subj = context.getString(R.string.app_name) + " " + app_ver;
        String uriText = "mailto:" + "feedback" + "@mail.example" +
                "?subject=" + subj +
                "&body=";

        Uri uri = Uri.parse(uriText);
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(uri);
        try {
            // If no activity can be started, the ActivityNotFoundException is answered with a long
            // toast instead of a crash.
            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.send_email)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.no_email_installed),Toast.LENGTH_LONG).show();
        }
    }


    //Отправить название композиции в формате текст
    public static void SendText(Context context, SongItem currentSong){
        // The resulting text is the listen label, the quoted "Title - Artist", a line break, then
        // the via label, the app name and " @ android".
        String shareText = context.getString(R.string.listen) + " " + "\"" + currentSong.GetTitle() + " - " +
            currentSong.GetArtist() + "\" \n" + context.getString(R.string.via) + " " +
            context.getString(R.string.app_name) + " @ android";
        Intent intentShareText = new Intent();
        intentShareText.setAction(Intent.ACTION_SEND);
        intentShareText.putExtra(Intent.EXTRA_TEXT, shareText);
        intentShareText.setType("text/plain");
        context.startActivity(Intent.createChooser(intentShareText, context.getResources().getText(R.string.send_text_to)));
    }


    //Отправить обложку в формате jpg/png
    public static void SendCover(Context context, SongItem currentSong, boolean curAllowCovereFromTag){
        ArtCover artCover = AlbumArtHelper.GetSongCover(context, curAllowCovereFromTag, false, currentSong, new ArtCover(), 200);
        if (artCover.Img != null) {
            Uri uriToImage;
            // A cover that has a file path is shared directly as a file URI. A cover that exists
            // only as a bitmap is first inserted into the MediaStore images table, and the URI
            // string returned for it is shared instead.
            if (artCover.Path != null) uriToImage = Uri.fromFile(new File(artCover.Path));
            else {
                String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), artCover.Img, "cover", null);
                uriToImage = Uri.parse(path);
            }
            Intent intentShareImg = new Intent();
            intentShareImg.setAction(Intent.ACTION_SEND);
            intentShareImg.putExtra(Intent.EXTRA_STREAM, uriToImage);
            intentShareImg.setType("image/*");
            context.startActivity(Intent.createChooser(intentShareImg, context.getResources().getText(R.string.send_cover_to)));
        }
        else Toast.makeText(context, context.getString(R.string.cover_not_found), Toast.LENGTH_SHORT).show();
    }


    //Отправить аудио файл
    public static void SendAudio(Context context, SongItem currentSong){
        Intent intentShareAudio = new Intent();
        intentShareAudio.setAction(Intent.ACTION_SEND);
        // Shares the song file by its path as a file URI with a generic audio MIME type.
        intentShareAudio.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(currentSong.GetPath())));
        intentShareAudio.setType("audio/*");
        context.startActivity(Intent.createChooser(intentShareAudio, context.getResources().getText(R.string.send_audio_to)));
    }



    public static Asset CreateAssetFromBitmap(Bitmap bitmap){
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output. The whole encoded
        // image is held in memory as a byte array before the Asset is built.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
        return Asset.createFromBytes(byteStream.toByteArray());
    }



    //определяем корневую папку с музыкой
    public static String GetRootMusicFolder(Context context, String external_storage_path){
        // Returns "" when the query gives no cursor, no rows or an error.
        String result = "";
        String[] proj = {MediaStore.Audio.Media.DATA};
        Cursor mCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                proj, null, null, null);

        List<String> paths = new ArrayList<>();
        if(mCursor != null) {
            try {
                while (mCursor.moveToNext()) {
                    String filePath = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    // Stripping the storage prefix makes the first segment of each path a
                    // top-level folder. Paths outside that prefix keep their leading slash and are
                    // counted under an empty segment.
                    filePath = filePath.replace(external_storage_path + "/", "");
                    paths.add(filePath);
                }

                HashMap<String, Integer> hmap = new HashMap<>();
                for(String p : paths){
                    String[] tempPath = p.split("/");
                    if (hmap.containsKey(tempPath[0])) {
                        hmap.put(tempPath[0], hmap.get(tempPath[0]) + 1);
                    } else {
                        hmap.put(tempPath[0], 1);
                    }
                }

                int max_value = 0;
                for(Map.Entry<String, Integer> entry : hmap.entrySet()) {
                    // A strict greater-than means ties go to whichever folder the HashMap visits
                    // first, and that order is unspecified. Example: with storage "/sdcard", files
                    // in Music (2) and Download (1) return "/sdcard/Music".
                    if (entry.getValue() > max_value){
                        max_value = entry.getValue();
                        result = external_storage_path + "/" + entry.getKey();
                    }
                }
            }
            catch (Exception e){
                Log.e(TAG, "GetRootMusicFolder error: " + e);
            }
            finally {
                mCursor.close();
            }
        }
        return result;
    }


    //обработка divider цветом
    public static void SetDividerColor(NumberPicker picker, int color) {
        // Reaches NumberPicker's private mSelectionDivider field by reflection and stops after the
        // first match. If no such field exists, nothing changes and nothing is logged.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "SetDividerColor error1: " + e);
                } catch (Resources.NotFoundException e) {
                    Log.e(TAG, "SetDividerColor error2: " + e);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "SetDividerColor error3: " + e);
                }
                break;
            }
        }
    }



    //получить цвет текущей темы
    public static int GetThemeAccentColor(Context context) {
        int colorAccent;
        TypedValue typedValue = new TypedValue();
        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorAccent});
        // Yields 0 when the theme does not resolve colorAccent; the TypedArray is recycled after
        // the read.
        colorAccent = a.getColor(0, 0);
        a.recycle();
        return colorAccent;
    }


    //добавление нулей впереди строки
    public static String StrLeadZero(String s, int n) {
        String zeros = "";
        for (int i = 0; i < n; i++) {
            zeros += "0";
        }
        // Prepends n zeros and keeps the last n characters, so ("000"+"7").substring(1) gives
        // "007". A longer string is cut to its last n characters: s="12345" with n=3 gives "345".
        return (zeros + s).substring(s.length());
    }


    //длина числа
    public static int GetIntSize(int n){
        // Counts decimal digits up to four: 7 gives 1, 42 gives 2, 999 gives 3, and 1000 or
        // anything larger, such as 12345, gives 4. Zero and negatives give 1.
        int len = 1;
        if (n > 0){
            if ((n >= 10) && (n < 100)) len = 2;
            else if ((n >= 100) && (n < 1000)) len = 3;
            else if (n >= 1000) len = 4;
        }
        return len;
    }


    //расчет параметров эквалайзера для предустановленных и заданных пользователем
    public static String GetCustomEqPreset(Context context, int defPreset){
        String eqPreset;
        // Ids 101 to 106 return fixed strings of five comma-separated band values. Any other id
        // builds the same shape from five saved band preferences, each defaulting to 1500, so with
        // nothing saved the result is "1500,1500,1500,1500,1500".
        switch (defPreset) {
            case 101: { eqPreset = "2550,2550,1500,1350,1350"; break; }
            case 102: { eqPreset = "2550,2400,1800,2400,2550"; break; }
            case 103: { eqPreset = "1350,1350,1650,2400,2700"; break; }
            case 104: { eqPreset = "1500,1350,1500,1800,1500"; break; }
            case 105: { eqPreset = "1650,1500,1650,2100,2250"; break; }
            case 106: { eqPreset = "1800,1650,1500,1650,1650"; break; }
            default: {
                eqPreset = ReadPreferenceInt(context, R.string.pref_key_audio_effects_eq_band0, 1500) + "," +
                        ReadPreferenceInt(context, R.string.pref_key_audio_effects_eq_band1, 1500) + "," +
                        ReadPreferenceInt(context, R.string.pref_key_audio_effects_eq_band2, 1500) + "," +
                        ReadPreferenceInt(context, R.string.pref_key_audio_effects_eq_band3, 1500) + "," +
                        ReadPreferenceInt(context, R.string.pref_key_audio_effects_eq_band4, 1500);
                break;
            }
        }
        return eqPreset;
    }


    //проверка на получении разрешения
    public static boolean SelfPermissionGranted(Context context, String permission) {
        boolean result = true;
        // Below Android 6.0, permissions are granted at install time, so true is returned without
        // a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getTargetSdkVersion(context) >= Build.VERSION_CODES.M) {
                result = ContextCompat.checkSelfPermission(context, permission) ==
                        PackageManager.PERMISSION_GRANTED;
            } else {
                // Apps targeting an older SDK run in compatibility mode, where a user can still
                // revoke access through app ops; PermissionChecker reports that case as denied,
                // while a plain check would not.
                result = PermissionChecker.checkSelfPermission(context, permission)
                        == PermissionChecker.PERMISSION_GRANTED;
            }
        }
        return result;
    }

    //целевая SDK версия приложения
    private static int getTargetSdkVersion(Context context) {
        // The fallback 21 is used only if the package lookup throws NameNotFoundException; being
        // below M, it sends SelfPermissionGranted down the PermissionChecker path.
        int targetSdkVersion = 21; //значение при ошибке
        try {
            final PackageInfo info = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "GetTargetSdkVersion error - " + e.getMessage());
        }
        return targetSdkVersion;
    }


}
