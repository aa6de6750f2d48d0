package com.md.mdmusic.appfree.Model;

/**
 * Entry in a playlist list: the playlist's MediaStore id, its name and whether it is selected.
 */
public class PlItem {
    private int id;
    private String name;
    private boolean selected;

    public PlItem(int id, String name, boolean selected) {
        this.id = id;
        this.name = name;
        this.selected = selected;
    }

    public int GetID() {
        return id;
    }

    public String GetName() {
        return name;
    }

    public boolean IsSelected() {
        return selected;
    }
    public void SetSelected(boolean selected) {
        this.selected = selected;
    }
}
