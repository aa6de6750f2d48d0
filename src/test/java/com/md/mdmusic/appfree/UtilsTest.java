/*
 * Pins Utils' conversions and its preference and database helpers to fixed inputs and outputs. The
 * time, file-name and tag tests only call static functions. The EQ and bookmark tests go through
 * the Robolectric application's preferences and database, and assert both the values read before
 * any save and the values read after.
 */
package com.md.mdmusic.appfree;

import android.app.Application;

import com.md.mdmusic.appfree.Model.FmBookmark;
import com.md.mdmusic.appfree.Util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Utils' rules: time strings, file names, the custom EQ preset, bookmarks, Cyrillic tags. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void timeStringsBothWays() {
        // A negative time shows as zero.
        assertEquals("00:00", Utils.Time_IntToStr(-5));
        // 262999 ms is 4 min 22.999 s; the fraction is cut off, giving 04:22.
        assertEquals("04:22", Utils.Time_IntToStr(262999));
        // 3723000 ms is 1 h 2 min 3 s; the hour field appears only when needed and is not padded.
        assertEquals("1:02:03", Utils.Time_IntToStr(3723000));
        // fields line up from the right of the format; more fields than the format give 0
        assertEquals(262000, Utils.Time_StrToInt(" 4:22 ", "H:M:S"));
        // 3600000 + 120000 + 3000 = 3723000, so the MS field of 25 adds 250 ms.
        assertEquals(3723250, Utils.Time_StrToInt("1:02:03:25", "H:M:S:MS"));
        assertEquals(0, Utils.Time_StrToInt("1:2:3:4", "H:M:S"));
        // cue "mm:ss:ff": 75 frames a second, minutes past 59
        assertEquals(62400, Utils.Time_StrToInt_CUE("01:02:30"));
        assertEquals(75 * 60000 + 3000, Utils.Time_StrToInt_CUE("75:03:00"));
    }

    @Test
    public void fileNames() {
        assertTrue(Utils.IsAudioFile("/m/Song.FLAC"));
        // A cue sheet counts as audio.
        assertTrue(Utils.IsAudioFile("album.cue"));
        // Only the last extension counts, and a name without a dot is not audio.
        assertFalse(Utils.IsAudioFile("song.mp3.txt"));
        assertFalse(Utils.IsAudioFile("mp3"));
        assertTrue(Utils.IsImgFile("/m/Cover.JPG"));
        assertFalse(Utils.IsImgFile("cover.gif"));
        assertFalse(Utils.IsImgFile("png"));

        // Only the last extension is removed.
        assertEquals("a.b", Utils.StripExtension("a.b.mp3"));
        assertEquals("song", Utils.StripExtension("song"));
        assertNull(Utils.StripExtension(null));
        // leading digits go only before the first separator, then separators; "_" becomes a space
        assertEquals("Intro Song 2", Utils.StripNumeric("01 - Intro_Song 2", true));
        // With false the number stays, but "_" is still turned into a space.
        assertEquals("01 Song", Utils.StripNumeric("01_Song", false));
        // When nothing is left after stripping, the result is an empty string.
        assertEquals("", Utils.StripNumeric("07. ", true));
    }

    @Test
    public void customEqPreset() {
        // Preset 103 gives five values, one per band, joined by commas.
        assertEquals("1350,1350,1650,2400,2700", Utils.GetCustomEqPreset(app, 103));
        Utils.SavePreferenceInt(app, R.string.pref_key_audio_effects_eq_band0, 300);
        Utils.SavePreferenceInt(app, R.string.pref_key_audio_effects_eq_band4, 2900);
        // For 0, the saved values for bands 0 and 4 are used and the unsaved bands read 1500.
        assertEquals("300,1500,1500,1500,2900", Utils.GetCustomEqPreset(app, 0));
    }

    @Test
    public void bookmarksInTheDatabase() {
        // Each write returns true, and reads return bookmarks in the order they were written, so
        // Jazz comes second.
        assertTrue(Utils.WriteBokkmarkToDB(app, "Rock", "/m/Rock"));
        assertTrue(Utils.WriteBokkmarkToDB(app, "Jazz", "/m/Jazz"));
        List<FmBookmark> b = Utils.ReadBokkmarksFromDB(app);
        assertEquals(2, b.size());
        assertEquals("/m/Jazz", b.get(1).GetPath());
        assertTrue(Utils.DelBookmarkFromDB(app, b.get(0).GetID()));
        // Deleting an ID that is already gone returns false.
        assertFalse(Utils.DelBookmarkFromDB(app, b.get(0).GetID()));
        b = Utils.ReadBokkmarksFromDB(app);
        assertEquals(1, b.size());
        assertEquals("Jazz", b.get(0).GetName());
    }

    /** Tags read as Windows-1251 bytes become Cyrillic text, ё and Ё included. */
    @Test
    public void cp1251BytesBecomeCyrillicLetters() {
        // ASCII letters pass through unchanged.
        assertEquals("Ёлка ёж Яя abc", Utils.CyrilicToUTF8("\u00A8\u00EB\u00EA\u00E0 \u00B8\u00E6 \u00DF\u00FF abc"));
    }
}
