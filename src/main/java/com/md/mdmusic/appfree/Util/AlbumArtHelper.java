/*
 * Finds a cover bitmap for a song, either from the media store's album art or from an image file
 * in the song's folder. GetSongCover decides the order of the two sources. It also reuses the
 * caller's current cover when the song is in the same folder, which avoids a rescan. Folder images
 * are chosen by name and decoded at a reduced size so that they fit roughly within the given view
 * width.
 */
package com.md.mdmusic.appfree.Util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.md.mdmusic.appfree.Model.ArtCover;
import com.md.mdmusic.appfree.Model.SongItem;

import java.io.File;
import java.io.InputStream;

public class AlbumArtHelper {
    static String TAG = "myLogArt";

    /**
     * With tags allowed and tried first, the tag art wins, and a tag-only result has no Path or
     * Folder. Otherwise the folder is used: the cached currentCover is returned when its Folder
     * matches and it holds an image, else the directory is scanned. Tag art is the last resort
     * when allowed but not first. currentCover must not be null, and the song path must have a
     * parent directory.
     */
    public static ArtCover GetSongCover(Context context, boolean isFromTagAllow, boolean isFromTagFirst, SongItem currentSong, ArtCover currentCover, int imageViewWidth){
            ArtCover result = new ArtCover();
            if (isFromTagAllow && isFromTagFirst) result.Img = getCoverFromTag(context, currentSong.GetAlbumID());
            if (result.Img == null){
                File dir = new File(currentSong.GetPath());
                String coverFolder = dir.getParentFile().getPath();
                if (coverFolder.equals(currentCover.Folder) && currentCover.Img != null) result = currentCover;
                else result = getCoverFromDir(dir.getParentFile(), imageViewWidth);
            }
            if (isFromTagAllow && !isFromTagFirst && result.Img == null) result.Img = getCoverFromTag(context, currentSong.GetAlbumID());
            return result;
    }

    /**
     * Decodes only the header, so the width is read without allocating pixels; BitmapFactory
     * reports -1 when the file cannot be decoded, and getInSampleSize then returns 1.
     */
    private static int getImageWidth(File file){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outWidth;
    }

    // Rounds the width ratio down, or up when the first decimal is 7 or more
    private static int getInSampleSize(int imageViewWidth, int imgWidth){
        int koef = 1;
        if (imgWidth <= imageViewWidth) return koef;
        // Replacing "." with "," before splitting handles both decimal-point and decimal-comma
        // locales. Example: 1100 / 300 = 3.67, which formats as "3.7", giving 3 and then 4 because
        // 7 >= 7. For 1000 / 300 the string is "3.3", which stays at 3.
        String[] strKoefs = String.format("%.1f", (float)imgWidth / (float)imageViewWidth).replace(".", ",").split(",");
        koef = Integer.parseInt(strKoefs[0]);
        if (Integer.parseInt(strKoefs[1]) >= 7) koef++;
        return koef;
    }

    /**
     * The first image in listing order is the fallback. A name containing "cover" stops the scan
     * at once. Otherwise "folder", then "front", take priority; for each of these the last match
     * wins. Matching is case-sensitive. An unreadable folder yields an empty ArtCover.
     */
    private static ArtCover getCoverFromDir(File currentSongFolder, int imageViewWidth){
        ArtCover result = new ArtCover();
        File[] files = currentSongFolder.listFiles();
        if (files == null) return result;
        int i = 0;
        int iFolder = -1;
        int iCover = -1;
        int iFront = -1;
        boolean searched = false;
        int iImg = -1;
        for (File file:files) {
            if (file.isFile() && file.exists() && Utils.IsImgFile(file.getPath())){
                String fileName = file.getName();
                if (!searched) {
                    iImg = i;
                    searched = true;
                }
                if (fileName.indexOf("cover") >= 0){
                    iCover = i;
                    break;
                }
                if (fileName.indexOf("folder") >= 0) iFolder = i;
                if (fileName.indexOf("front") >= 0) iFront = i;
            }
            // i counts every entry, not only images, so the stored indexes point straight into
            // files.
            i++;
        }
        if (iCover >= 0) iImg = iCover;
        else if (iFolder >= 0) iImg = iFolder;
        else if (iFront >= 0) iImg = iFront;
        if (iImg >= 0){
            File file = files[iImg];
            int imgWidth = getImageWidth(file);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = getInSampleSize(imageViewWidth, imgWidth);
            result.Img = BitmapFactory.decodeFile(file.getPath(), options);
            result.Path = file.getPath();
            result.Folder = currentSongFolder.getPath();
        }
        return result;
    }

    private static Bitmap getCoverFromTag(Context context, String albumId){
        Bitmap bm = null;
        // An empty album ID skips the lookup and returns null; a non-numeric ID throws from
        // parseLong before the try block.
        if (!albumId.equals("")) {
            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            // Builds the media store album-art URI for that album, for example .../albumart/42.
            Uri uri = ContentUris.withAppendedId(sArtworkUri, Long.parseLong(albumId));
            ContentResolver res = context.getContentResolver();
            InputStream is;
            try {
                is = res.openInputStream(uri);
                bm = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception ignored) { }
        }
        return bm;
    }



}
