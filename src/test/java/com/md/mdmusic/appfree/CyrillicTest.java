package com.md.mdmusic.appfree;

import com.md.mdmusic.appfree.Util.Utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Tags read as Windows-1251 bytes become Cyrillic text, ё and Ё included. */
public class CyrillicTest {

    @Test
    public void cp1251BytesBecomeCyrillicLetters() {
        assertEquals("Ёлка ёж Яя abc", Utils.CyrilicToUTF8("\u00A8\u00EB\u00EA\u00E0 \u00B8\u00E6 \u00DF\u00FF abc"));
    }
}
