/*
 * Holds a file path, its folder and a bitmap that stays null until assigned.
 */
package com.md.mdmusic.appfree.Model;

import android.graphics.Bitmap;

public class ArtCover {
    public String Path; public String Folder; public Bitmap Img = null;
}
