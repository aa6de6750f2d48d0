/*
 * A serializable entry that carries a path, a name, a folder name and three flags: parent, folder
 * and selected. All of them are set by the one constructor. The folder name has a getter but no
 * setter, so it stays fixed after construction. Instances compare by path alone, so sorting a list
 * of them orders it by path.
 */
package com.md.mdmusic.appfree.Model;

import java.io.Serializable;

public class FmItem implements Comparable<FmItem>, Serializable{
    private boolean parent = false;
    private boolean folder = false;
    private String path = null;
    private String name = null;
    private String folderName = null;
    private boolean selected = false;

    public FmItem(boolean parent, boolean folder, String path, String name, String folderName, boolean selected) {
        this.parent = parent;
        this.folder = folder;
        this.path = path;
        this.name = name;
        this.folderName = folderName;
        this.selected = selected;
    }
    /**
     * Uses String.compareTo on the paths, so the order is case-sensitive and ignores the name, the
     * flags and the folder name. A null path on either side throws NullPointerException.
     */
    @Override
    public int compareTo(FmItem o) {
        return this.path.compareTo(o.path);
    }

    public boolean IsParent() {
        return parent;
    }
    public void SetParent(boolean parent) {
        this.parent = parent;
    }

    public boolean IsFolder() {
        return folder;
    }
    public void SetFolder(boolean folder) {
        this.folder = folder;
    }

    public String GetPath() {
        return path;
    }
    public void SetPath(String path) {
        this.path = path;
    }

    public String GetName() {
        return name;
    }
    public void SetName(String name) {
        this.name = name;
    }

    public String GetFolderName() {
        return folderName;
    }

    public boolean IsSelected() {
        return selected;
    }
    public void SetSelected(boolean selected) {
        this.selected = selected;
    }
}
