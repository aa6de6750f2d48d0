package com.md.mdmusic.appfree;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;
import android.util.TypedValue;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import mediastore.MediaStoreProvider;

/**
 * The host's part, shared by the tests and the start launcher: the media store and the media player's view of files,
 * the launcher intent, and delivery of the service intents the app starts.
 */
public class Host {

    /** Registers the media store, lets MediaPlayer play files for their real length, grants storage access. */
    public static void setUp() {
        services.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            File f = file((String) ReflectionHelpers.getField(ds, "dataSource"));
            return f == null ? null : new ShadowMediaPlayer.MediaInfo(
                    MediaStoreProvider.readFile(f).getAsInteger("duration"), 10);
        });
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The file behind a data source: a path, or a copy of an android.resource:// raw resource. */
    private static File file(String source) {
        try {
            if (source.startsWith("android.resource:")) {
                Resources res = RuntimeEnvironment.getApplication().getResources();
                int id = Integer.parseInt(Uri.parse(source).getLastPathSegment());
                TypedValue value = new TypedValue();
                res.getValue(id, value, true);
                File f = File.createTempFile("res", new File(value.string.toString()).getName());
                f.deleteOnExit();
                try (InputStream in = res.openRawResource(id)) {
                    Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                return f;
            }
        } catch (Exception e) {
            return null;
        }
        File f = new File(source);
        return f.isFile() ? f : null;
    }

    /** The music folder on the device's external storage, created if needed. */
    public static File musicDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        return dir;
    }

    /** Writes a WAV (8 kHz, 8-bit mono, a quiet tone) of the given length, tagged with title and artist. */
    public static File makeSong(File file, String title, String artist, int seconds) throws Exception {
        file.getParentFile().mkdirs();
        int n = 8000 * seconds;
        byte[] data = new byte[44 + n];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) data[44 + i] = (byte) (128 + ((i / 9) % 2 == 0 ? 8 : -8));
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        AudioFile af = AudioFileIO.read(file);
        Tag tag = af.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, artist);
        af.commit();
        return file;
    }

    /** The same, with cover art in its tag: a 6x4 PNG of one colour. */
    public static File makeSong(File file, String title, String artist, int seconds, int color) throws Exception {
        Bitmap bm = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, png);
        Artwork art = ArtworkFactory.getNew();
        art.setBinaryData(png.toByteArray());
        art.setMimeType("image/png");
        art.setPictureType(3);
        AudioFile af = AudioFileIO.read(makeSong(file, title, artist, seconds));
        af.getTag().setField(art);
        af.commit();
        return file;
    }

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    /** Android's part in startService: each intent the app started reaches its service (created once), then the main looper runs. */
    public static void runServices() {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The running instance of a service, created when first asked for. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        return (T) controller(type.getName()).get();
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> c = services.get(className);
        if (c == null) {
            try {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, c);
        }
        return c;
    }

    /** A tap on the app's icon: the launcher intent starts the screen it names, set up (created, started, resumed). */
    public static ActivityController<? extends MainActivity> startFromLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(MainActivity.class), launch).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The main screen, started from the launcher, with the service's first answers shown. */
    public static MainActivity launch() {
        MainActivity activity = startFromLauncher().get();
        settle();
        return activity;
    }

    /** Delivers the started service intents and runs the main looper, giving worker threads time, until all is quiet. */
    public static void settle() {
        for (int round = 0; round < 8; round++) {
            runServices();
            try {
                Thread.sleep(15);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
