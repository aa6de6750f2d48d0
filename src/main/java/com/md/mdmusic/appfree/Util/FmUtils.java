/*
 * Static file-system helpers for a file browser and for folder-by-folder playback. DirectoryRead
 * lists one folder as FmItem rows (an up entry, sorted subfolders, then sorted audio files), and
 * DirectoryApplySelected marks the rows whose path is in a selection map. Rename and CopyRecursive
 * change files and then hand the results to the media scanner, and DeleteRecursive removes a tree.
 * NextDirectory and PrevDirectory walk the folder tree under a base folder in sorted depth-first
 * order, using the private helpers that list child folders, test for audio files and find first or
 * last descendants.
 */
package com.md.mdmusic.appfree.Util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.md.mdmusic.appfree.Model.FmItem;
import com.md.mdmusic.appfree.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class FmUtils {
	
	/**
	 * Children are deleted before their folder, since File.delete fails on a directory that is not
	 * empty.
	 */
	public static boolean DeleteRecursive(File fileOrDirectory) {
		boolean result = true;
		try {
			if (fileOrDirectory.isDirectory()) {
				// A null listing throws and is caught, so the method then returns false. Any
				// failed child makes the result false.
				for (File child : fileOrDirectory.listFiles())
					result = DeleteRecursive(child) && result;
			}
			
			// When any child failed, the folder is kept; a path that no longer exists counts as
			// success.
			if (result && fileOrDirectory.exists())
				result = fileOrDirectory.delete();
			
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	
	/**
	 * Returns true only when the source exists and renameTo succeeds; any exception gives false.
	 */
	public static boolean Rename(final Context context, String from, final String to) {
		boolean result = false;
		try {
			File fileFrom = new File(from);
		    File fileTo = new File(to);
		    if (fileFrom.exists())
		    	result= fileFrom.renameTo(fileTo);
		    
		    // The handler is bound to the calling thread's looper, and the scan callback posts the
		    // Toast through it because that callback may run on another thread.
		    final Handler handler = new Handler();
		    
		    if (result)
		    {
		    	Log.d("myLog", "fmUtils: Rename 111");
				// Only the new path is scanned, and the toast appears when the scan finishes, not
				// right after the rename.
				MediaScannerConnection.scanFile(
						context.getApplicationContext(),
						new String[]{to},
						null,
						new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String path, Uri uri) {
								handler.post(new Runnable() {
									@Override
									public void run()
									{
										Toast.makeText(context, context.getString(R.string.rename_successfully), Toast.LENGTH_SHORT).show();
									}
								});
							}
						});
		    }
			
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	
	/**
	 * Copies a file into target_dir under its own name, or recreates a folder as target_dir/name
	 * and copies its contents into it, so copying /a/b into /c yields /c/b. IOExceptions from the
	 * streams reach the caller.
	 */
	public static void CopyRecursive(final Context context, File source_file, File target_dir) throws IOException {
		if (!source_file.isDirectory()) {
			File target_file = new File(target_dir, source_file.getName());

			InputStream fin = new FileInputStream(source_file);
			OutputStream fout = new FileOutputStream(target_file);

			int curr_len;
			// 1 KB buffer; read returns -1 at the end, and the > 0 test stops the loop there.
			byte[] byte_data = new byte[1024];
			try {
				while ((curr_len = fin.read(byte_data)) > 0) {
					fout.write(byte_data, 0, curr_len);
				}
			} finally {
				fin.close();
				fout.close();
			}
			
			// Each copied file is announced to the media scanner by broadcast so the media library
			// can index it.
			Intent media_scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			media_scan.setData(Uri.fromFile(target_file));
			context.sendBroadcast(media_scan);
		} else {
			File target_dir2 = new File(target_dir.getPath() + "/" + source_file.getName() + "/");
			// The mkdir result is not checked: an existing folder is reused, and files in it with
			// the same names are overwritten.
			target_dir2.mkdir();
			String[] children = source_file.list();
			for (int i = 0; i < children.length; i++) {
				CopyRecursive(context, new File(source_file, children[i]), new File(target_dir2.getPath()));
			}
		}
	}
	
	/**
	 * Returns an empty list when path is missing, is not a folder or cannot be listed; the path is
	 * saved as the chosen-path preference only after a successful listing and only when
	 * is_write_to_db is set.
	 */
	public static ArrayList<FmItem> DirectoryRead(Context context, String path, boolean is_write_to_db) {
		ArrayList<FmItem> fs_result = new ArrayList<FmItem>();
		// The parent of external storage is the top of browsing: at that path, with or without a
		// trailing slash, no up entry is added.
		String parent_path = Environment.getExternalStorageDirectory().getParentFile().getPath();
		File f = new File(path);

		if (f.exists() && f.isDirectory()) {
			File[] fs_lst_tmp = f.listFiles();
			if (fs_lst_tmp != null) {
				if (is_write_to_db) Utils.SavePreferenceString(context, R.string.pref_key_choose_path, path);

				//directory up
				if (!(path.equals(parent_path) || path.equals(parent_path + "/")))
					fs_result.add(new FmItem(true, true, f.getParentFile().getPath(), ". .", "", false));

				ArrayList<File> fs_files = new ArrayList<File>();
				ArrayList<File> fs_tmp = new ArrayList<File>();
				for (File file : fs_lst_tmp) {
					if (file.isDirectory())
						fs_files.add(file);
					else fs_tmp.add(file);
				}
				// File sorts by path, which within one folder means by name; sorting both lists
				// before joining them keeps the folders and the audio files each in order.
				Collections.sort(fs_files);
				Collections.sort(fs_tmp);

				//directories first, then audio files
				for (File file : fs_tmp) {
					// Files that are not audio are dropped, while folders are kept whatever they
					// contain.
					if (Utils.IsAudioFile(file.getName()))
						fs_files.add(file);
				}

				for (File file : fs_files) {
					// Hidden entries are skipped, folders included; the up entry was added before
					// and is not affected.
					if (!file.isHidden()) //skip hidden files
						fs_result.add(new FmItem(false, file.isDirectory(), file.getPath(), file.getName(), f.getName(), false));
				}
			}
		}
		return fs_result;
	}
	
	/**
	 * Returns a new list holding the same FmItem objects, so SetSelected also changes the caller's
	 * items; a null or empty selection leaves the flags as they were instead of clearing them.
	 */
	public static ArrayList<FmItem> DirectoryApplySelected(ArrayList<FmItem> fmItems, HashMap<String, FmItem> selected_items) {
		ArrayList<FmItem> result = new ArrayList<FmItem>();
		if (fmItems == null || fmItems.size() == 0)
			return result;
		result.addAll(fmItems);
		if (selected_items == null || selected_items.size() == 0)
			return result;
		for (FmItem fmItem : result) {
			fmItem.SetSelected(selected_items.containsKey(fmItem.GetPath()));
		}
		return result;
	}
	
	/**
	 * Finds the next directory holding audio in depth-first sorted order. Returns "" when cur_dir
	 * does not exist or nothing under base_dir is found.
	 */
	public static String NextDirectory(String cur_dir, String base_dir, boolean go_inside) {
		
		String result = "";
		File f_cur_dir = new File(cur_dir);
		
		if (!f_cur_dir.exists()) return result;
		
		if (go_inside) {
			// Looks inside first: the first descendant folder with audio, searched depth-first in
			// sorted order.
			result = getFirstDirWithAudio(cur_dir);
		}
		// The walk never climbs above base_dir.
		if (result.equals("") && !base_dir.equals(cur_dir)) {
			File f_parent_dir = f_cur_dir.getParentFile();
			
			if (f_parent_dir == null || !f_parent_dir.exists()) {
				return "";
			}
			
			ArrayList<File> dirs = getChildDirs(f_parent_dir);
	
			// Only the sibling right after cur_dir is tested directly; when it lacks audio, the
			// recursive call with go_inside searches inside it and then moves on to the siblings
			// after it.
			for (int i = 0; i < dirs.size(); i++) {
				
				if (dirs.get(i).getName().equals(f_cur_dir.getName())) {
					if (i+1 < dirs.size()) {
						if (isAudioInDir(dirs.get(i+1))) {
							result = dirs.get(i+1).getPath();
							break;
						}
						result = NextDirectory(dirs.get(i+1).getPath(), base_dir, true);
					}
					break;
				}
			}
			
			// Nothing was found after cur_dir: directly under base_dir the search wraps to the
			// start of base_dir, otherwise it climbs one level. With base /m holding A and B,
			// stepping on from /m/B wraps to the first audio folder under /m, such as /m/A.
			if (result.equals("")) {
				if (base_dir.equals(f_parent_dir.getPath())) {
					result = NextDirectory(base_dir, base_dir, true);
				} else {
					result = NextDirectory(f_parent_dir.getPath(), base_dir, false);
				}
			}
		}
		return result;
	}
	
	public static String PrevDirectory(String cur_dir, String base_dir, boolean go_inside) {
		String result = "";
		File f_cur_dir = new File(cur_dir);
		
		if (!f_cur_dir.exists()) return result;
		
		
		// Unlike NextDirectory, go_inside tests cur_dir itself, so a folder reached by stepping
		// back is accepted when it holds audio directly.
		if (go_inside && isAudioInDir(f_cur_dir)) {
			result = cur_dir;
		}
		
		// Stepping back from base_dir wraps around to its last, deepest subdirectory; the walk
		// never climbs above base_dir, and gives "" when nothing under it holds audio.
		if (result.equals("") && base_dir.equals(cur_dir)) {
			String next_dir = getLastSubDir(cur_dir);
			if (isAudioInDir(new File(next_dir))) {
				result = next_dir;
			} else if (isAudioInDir(f_cur_dir) || !getFirstDirWithAudio(cur_dir).equals("")) {
				result = PrevDirectory(next_dir, base_dir, false);
			}
			return result;
		}
		
		
		File f_parent_dir = f_cur_dir.getParentFile();
		
		if (result.equals("")) {
			if (f_parent_dir == null || !f_parent_dir.exists()) {
				return "";
			}
			
			ArrayList<File> dirs = getChildDirs(f_parent_dir);
			
			for (int i = 0; i < dirs.size(); i++) {
				if (dirs.get(i).getName().equals(f_cur_dir.getName())) {
					// The previous sibling's deepest last descendant comes just before cur_dir in
					// depth-first order, so the step back from /m/B where /m/A has x and y is
					// /m/A/y. For the first sibling the parent comes next, tested by the go_inside
					// call below.
					if (i != 0) {
						String next_dir = getLastSubDir(dirs.get(i-1).getPath());
						if (isAudioInDir(new File(next_dir))) {
							result = next_dir;
							break;
						}
						result = PrevDirectory(next_dir, base_dir, false);
					}
					break;
				}
			}
		}
		
		if (result.equals("")) {
			result = PrevDirectory(f_parent_dir.getPath(), base_dir, true);
		}
		return result;
	}
	
	/**
	 * Only files directly inside dir count; a missing or unreadable folder gives false.
	 */
	private static boolean isAudioInDir(File dir) {
		boolean result = false;
		if (!dir.exists()) return result;
		File[] lst_files_tmp = dir.listFiles();

		if (lst_files_tmp != null) {
			for (File file : lst_files_tmp) {
				if (file.isFile() && Utils.IsAudioFile(file.getName()))
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Follows the last sorted child at each level and returns dir itself when it has no subfolders
	 * or does not exist.
	 */
	private static String getLastSubDir(String dir) {
		String result = dir;
		File f_cur_dir = new File(dir);
		if (f_cur_dir.exists()) {
			ArrayList<File> dirs = getChildDirs(f_cur_dir);
			if (dirs.size() > 0) {
				Collections.sort(dirs);
				String tmp_res = getLastSubDir(dirs.get(dirs.size() - 1).getPath());
				if (!tmp_res.equals("")) result = tmp_res;
			}
		}
		return result;
	}
	
	/**
	 * Direct subfolders sorted by path, or an empty list when the listing fails.
	 */
	private static ArrayList<File> getChildDirs(File parent) {
		ArrayList<File> result = new ArrayList<File>();
		File[] files = parent.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					result.add(file);
				}
			}
			Collections.sort(result);
		}
		return result;
	}
	
	/**
	 * Pre-order search: a child with direct audio wins before its own subfolders are searched, and
	 * the next sibling is tried only after that child's whole subtree fails.
	 */
	private static String getFirstDirWithAudio(String cur_dir) {
		String result = "";
		File f_cur_dir = new File(cur_dir);
		ArrayList<File> dirs = getChildDirs(f_cur_dir);
		for (File dir : dirs) {
			if (isAudioInDir(dir)) {
				result = dir.getPath();
				break;
			}
			result = getFirstDirWithAudio(dir.getPath());
			if (!result.equals("")) break;
		}
		return result;
	}
}
