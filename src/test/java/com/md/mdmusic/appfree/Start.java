/*
 * Runs the app once under Robolectric and dumps what its main screen shows. main() sets a runner
 * property unless it was already given, and passes an optional folder to the test through the
 * "start.folder" system property. It then runs the start test with JUnitCore and exits with 0 or
 * 1. The test writes the queue from that folder, launches the activity through Host, prints each
 * visible non-empty text and saves a PNG of the decor view. NATIVE graphics mode is what lets
 * root.draw paint real pixels into the bitmap.
 */
package com.md.mdmusic.appfree;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.md.mdmusic.appfree.Model.SongRepository;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way its host, Android, does: the host's stand-ins, then the launcher intent.
 * A music folder may be given as the first argument; without one, three songs are made.
 * Prints the texts on the main screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // Set only when absent, so a value given with -D on the command line wins.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null)
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Made absolute against the launching process's working directory before the test reads
        // it.
        if (args.length > 0) System.setProperty("start.folder", new File(args[0]).getAbsolutePath());
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // The exit status follows the test result, so scripts can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Host.setUp();
        String folder = System.getProperty("start.folder");
        if (folder == null) {
            File dir = new File(Host.musicDir(), "Start");
            // Three 30 s songs, 01.wav..03.wav, titled Song 1..Song 3.
            for (int i = 1; i <= 3; i++) Host.makeSong(new File(dir, "0" + i + ".wav"), "Song " + i, "Artist", 30);
            folder = dir.getPath();
        }
        // Includes subfolders and replaces any existing queue before launch, so the activity opens
        // on this queue.
        SongRepository.WriteQueueToDB(RuntimeEnvironment.getApplication(),
                SongRepository.PopulateFromDir(folder, true), false, false);

        Activity activity = Host.launch();

        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Sized to the decor view as it was laid out at launch; createBitmap throws if either side
        // is zero.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value is ignored for PNG, which is lossless.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View v) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }
}
