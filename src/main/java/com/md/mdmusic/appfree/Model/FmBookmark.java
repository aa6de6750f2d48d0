package com.md.mdmusic.appfree.Model;

/**
 * Entry in the file manager's bookmark list: its row id in "fmbookmarks" (-1 for the fixed
 * storage entries), a name, a folder path and whether the user may delete it.
 */
public class FmBookmark {
    private int id;
    private String name;
    private String path;
    private boolean canBeDeleted;

    public FmBookmark(int id, String name, String path, boolean canBeDeleted) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.canBeDeleted = canBeDeleted;
    }

    public int GetID() {
        return id;
    }

    public String GetName() {
        return name;
    }

    public String GetPath() {
        return path;
    }

    public boolean IsCanBeDeleted() {
        return canBeDeleted;
    }
}
