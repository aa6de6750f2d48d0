/*
 * File-system helpers for a folder chooser: listing a directory for display, marking selected
 * entries, deleting trees, and stepping to the next or previous folder that contains audio.
 * Directory order comes from File's natural sort, so navigation walks folders depth-first in path
 * order. NextDirectory and PrevDirectory recurse over siblings and parents but stop at rootPath,
 * wrapping around inside it. The private helpers share the rules for what counts as a child
 * directory and what counts as audio.
 */
package com.md.mdmusic.appfree.Util;

import android.content.Context;

import com.md.mdmusic.appfree.Model.FmItem;
import com.md.mdmusic.appfree.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ChooseUtils {

    /**
     * result is false once any child fails. The directory itself is deleted only when every child
     * was, and the result is then that of its own delete. A null listing throws and is caught as
     * false.
     */
    public static boolean DeleteRecursive(File fileOrDirectory){
        boolean result = true;
        try {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    result = DeleteRecursive(child) && result;
            // A path that is already gone keeps result true rather than failing.
            if (result && fileOrDirectory.exists()) result = fileOrDirectory.delete();
        }
        catch (Exception ex){
            result = false;
        }
        return result;
    }

    public static ArrayList<FmItem> DirectoryRead (Context context, String path, boolean isWriteToDB, boolean goUp){
        ArrayList <FmItem> result = new ArrayList<FmItem>();
        String rootPath = "/";
        String dirPath = path;
        File f = new File(dirPath);
        if (f.exists() && f.isDirectory()){
            File[] files = f.listFiles();
            // When a directory named "emulated" cannot be listed and goUp is set, its "0"
            // subdirectory is listed instead and becomes dirPath.
            if (files == null && f.getName().equals("emulated") && goUp) {
                dirPath = dirPath + "/0";
                f = new File(dirPath);
                if (f.exists())
                    files = f.listFiles();
            }
            // Every directory except "/" gets a leading parent entry, which is built from f, so
            // after the "emulated" switch it points back to "emulated".
            if (!dirPath.equals(rootPath))
                result.add(new FmItem(true, true, f.getParentFile().getPath(), f.getParentFile().getName(), "", false));
            if (files != null) {
                // The path is saved as the chooser's last location only when the listing
                // succeeded.
                if (isWriteToDB) Utils.SavePreferenceString(context, R.string.pref_key_choose_path, dirPath);
                ArrayList<File> fs_files = new ArrayList<File>();
                ArrayList<File> fs_tmp = new ArrayList<File>();
                for (File file : files) {
                    if (file.isDirectory())
                        fs_files.add(file);
                    else fs_tmp.add(file);
                }
                // Sorted directories come first, followed by sorted files; files that are not
                // audio are dropped.
                Collections.sort(fs_files);
                Collections.sort(fs_tmp);
                for (File file : fs_tmp)
                    if (Utils.IsAudioFile(file.getName()))
                        fs_files.add(file);
                for (File file : fs_files) {
                    // Hidden entries are skipped, while the parent entry added above is never
                    // filtered.
                    if (file.isHidden()) continue;
                    result.add(new FmItem(false, file.isDirectory(), file.getPath(), file.getName(), "", false));
                }
            }
        }
        return result;
    }

    /**
     * The returned list is new, but it holds the same FmItem objects, so setting the flags also
     * changes the caller's items. Items are matched by path. When checkedItems is null or empty,
     * the existing flags are left unchanged.
     */
    public static ArrayList<FmItem> DirectoryApplySelected(ArrayList <FmItem> fmItems, HashMap<String, FmItem> checkedItems){
        ArrayList<FmItem> result = new ArrayList<FmItem>();
        if (fmItems != null && fmItems.size() != 0) {
            result.addAll(fmItems);
            if (checkedItems != null && checkedItems.size() != 0)
                for (FmItem fmItem : result)
                    fmItem.SetSelected(checkedItems.containsKey(fmItem.GetPath()));
        }
        return result;
    }

    /**
     * Finds the next directory holding audio files in depth-first order. When searchInside is set,
     * children are searched first. Then the following siblings are tried, then the search climbs
     * to the parent. At rootPath it wraps to the first audio directory under the root, and never
     * climbs above it. It returns "" when the path does not exist or no directory under the root
     * holds audio.
     */
    public static String NextDirectory(String currPath, String rootPath, boolean searchInside){
        String result = "";
        File currDir = new File(currPath);
        if (!currDir.exists()) result = "";
        else {
            if (searchInside) result = getFirstDirWithAudio(currPath);
            // Nothing was found inside this directory, so the following siblings are tried, unless
            // this directory is the root.
            if (result.equals("") && !rootPath.equals(currPath)) {
                File parentDir = currDir.getParentFile();
                if (parentDir == null || !parentDir.exists()) result = "";
                else {
                    ArrayList<File> dirs = getChildDirs(parentDir);
                    for (int i = 0; i < dirs.size(); i++) {
                        // Siblings are matched by name within the sorted child list of the parent.
                        if (dirs.get(i).getName().equals(currDir.getName())) {
                            if ((i + 1) < dirs.size()) {
                                if (isAudioInDir(dirs.get(i + 1)))
                                    result = dirs.get(i + 1).getPath();
                                else result = NextDirectory(dirs.get(i+1).getPath(), rootPath, true);
                            }
                            break;
                        }
                    }
                    if (result.equals("")){
                        // Having run out of siblings directly under the root, the search restarts
                        // from the root's first audio directory. Deeper down, it climbs with
                        // searchInside false so that the parent's subtree is not scanned again.
                        if (rootPath.equals(parentDir.getPath())) result = NextDirectory(rootPath, rootPath, true);
                        else result = NextDirectory(parentDir.getPath(), rootPath, false);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Mirrors NextDirectory in reverse. The current directory is tried when searchInside is set.
     * At rootPath the search wraps to the deepest last subdirectory, and never climbs above it; it
     * returns "" when nothing under the root holds audio. Otherwise the previous sibling's deepest
     * last subdirectory is tried, then the parent itself.
     */
    public static String PrevDirectory(String currPath, String rootPath, boolean searchInside){
        String result = "";
        File currDir = new File(currPath);
        if (!currDir.exists()) result = "";
        else {
            if (searchInside) {
                if (isAudioInDir(currDir))
                    result = currPath;
            }
            if (result.equals("")) {
                // At the root, the deepest last directory is tried. Backward recursion continues
                // only if some audio exists under the root or in the root itself, which stops
                // endless looping through a tree without audio.
                if (rootPath.equals(currPath)) {
                    String lastDir = getLastSubDir(currPath);
                    if (isAudioInDir(new File(lastDir)))
                        result = lastDir;
                    else if (isAudioInDir(currDir) || !getFirstDirWithAudio(currPath).equals(""))
                        result = PrevDirectory(lastDir, rootPath,false);
                    return result;
                }
            }
            File parentDir = currDir.getParentFile();
            if (result.equals(""))
                if (parentDir == null || !parentDir.exists()) return "";
                else {
                    ArrayList<File> dirs = getChildDirs(parentDir);
                    for (int i = 0; i < dirs.size(); i++) {
                        if (dirs.get(i).getName().equals(currDir.getName())) {
                            // The previous sibling's deepest last directory is the nearest earlier
                            // one in depth-first order; when it holds no audio, the search keeps
                            // stepping backward from there.
                            if (i != 0) {
                                String lastDir = getLastSubDir(dirs.get(i - 1).getPath());
                                if (isAudioInDir(new File(lastDir)))
                                    result = lastDir;
                                else result = PrevDirectory(lastDir, rootPath,false);
                            }
                            break;
                        }
                    }
                }
            // No earlier sibling matched, so the parent itself is tried next (searchInside true),
            // and the search then works backward from it.
            if (result.equals(""))
                result = PrevDirectory(parentDir.getPath(), rootPath, true);
        }
        return result;
    }

    /**
     * Only files directly inside fileDir are checked, so audio in its subdirectories does not
     * count.
     */
    private static boolean isAudioInDir(File fileDir){
        boolean result = false;
        if (fileDir.exists()) {
            File[] files = fileDir.listFiles();
            if (files != null)
            for (File file : files)
                if (file.isFile())
                    if (Utils.IsAudioFile(file.getName()))
                        return true;
        }
        return result;
    }

    /**
     * Follows the last child in sort order down to a directory with no subdirectories; a leaf or
     * missing path returns currPath.
     */
    private static String getLastSubDir(String currPath){
        String result = currPath;
        File currDir = new File(currPath);
        if (currDir.exists()) {
            ArrayList<File> dirs = getChildDirs(currDir);
            if (dirs.size() > 0) {
                Collections.sort(dirs);
                String tmpRes = getLastSubDir(dirs.get(dirs.size() - 1).getPath());
                if (!tmpRes.equals("")) result = tmpRes;
            }
        }
        return result;
    }

    /**
     * An unreadable directory yields an empty list, so callers treat it as having no children.
     */
    private static ArrayList<File> getChildDirs(File parentDir){
        ArrayList<File> result = new ArrayList<File>();
        File[] files = parentDir.listFiles();
        if (files != null) {
            for (File file : files)
                if (file.isDirectory())
                    result.add(file);
            Collections.sort(result);
        }
        return result;
    }

    /**
     * Depth-first preorder: a child holding audio beats its own descendants and every later
     * sibling; an empty string means nothing below path holds audio.
     */
    private static String getFirstDirWithAudio(String path){
        String result = "";
        File currDir = new File(path);
        ArrayList<File> dirs = getChildDirs(currDir);
        for (File f:dirs){
            if (isAudioInDir(f)) {
                result = f.getPath();
                break;
            }
            else {
                result = getFirstDirWithAudio(f.getPath());
                if (!result.equals("")) break;
            }
        }
        return result;
    }

}
