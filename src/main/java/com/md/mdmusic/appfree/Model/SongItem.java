/*
 * A mutable record for one song. It holds media ids and text, its order numbers, its playback
 * position, its playlist membership and its cue-sheet data. Most fields have a getter and a
 * setter, and the two constructors fill different subsets of them. The full constructor sets
 * everything except pos and the cue fields. The short one covers only entries known by file path.
 */
package com.md.mdmusic.appfree.Model;

public class SongItem {
    /**
     * Has no setter, so the id is fixed at construction. The three-argument constructor leaves it
     * at 0.
     */
    private long audioID;     public long GetAudioID() {return audioID;}
    private int pos;          public int GetPos() {return pos;}
    public void SetPos(int val) {this.pos = val;}
    private int num;          public int GetNum() {return num;}
    public void SetNum(int val) {this.num = val;}
    /**
     * Stored separately from num, and neither constructor nor setter keeps the two in step with
     * each other.
     */
    private int numShf;       public int GetNumShf() {return numShf;}
    public void SetNumShf(int val) {this.numShf = val;}
    private String path;      public String GetPath() {return path;}
    public void SetPath(String val) {this.path = val;}
    private String artist;    public String GetArtist() {return artist;}
    public void SetArtist(String val) {this.artist = val;}
    private String album;     public String GetAlbum() {return album;}
    public void SetAlbum(String val) {this.album = val;}
    private String albumId;   public String GetAlbumID() {return albumId;}
    public void SetAlbumID(String val) {this.albumId = val;}
    private String title;     public String GetTitle() {return title;}
    public void SetTitle(String val) {this.title = val;}
    private int duration;     public int GetDuration() {return duration;}
    public void SetDuration(int val) {this.duration = val;}
    private int position;     public int GetPosition() {return position;}
    public void SetPosition(int val) {this.position = val;}
    private boolean current;  public boolean IsCurrent() {return current;}
    public void SetCurrent(boolean val) {this.current = val;}
    private String folder;    public String GetFolder() {return folder;}
    public void SetFolder(String val) {this.folder = val;}
    private String fileName;  public String GetFileName() { return fileName; }
    public void SetFileName(String val) { this.fileName = val; }
    private long plID;        public long GetPlID() { return plID; }
    public void SetPlID(long val) { this.plID = val; }
    private String plName;    public String GetPlName() { return plName; }
    public void SetPlName(String val) { this.plName = val; }
    private boolean deleted;  public boolean IsDeleted() { return deleted; }
    public void SetDeleted(boolean val) { this.deleted = val; }
    private boolean cue;      public boolean IsCue() {return cue;}
    public void SetIsCue(boolean val) { this.cue = val; }
    /**
     * The only string field with an initial value of "", so it is never null unless a caller sets
     * null. The other string fields start as null.
     */
    private String cueIndex01 = ""; public String GetCueIndex01() {return cueIndex01;}
    public void SetCueIndex01(String val) { this.cueIndex01 = val; }
    private int cueDuration;  public int GetCueDuration() {return cueDuration;}
    public void SetCueDuration(int val) { this.cueDuration = val; }
    private int cuePosition;  public int GetCuePosition() {return cuePosition;}
    public void SetCuePosition(int val) { this.cuePosition = val; }

    /**
     * pos, cue, cueIndex01, cueDuration and cuePosition are not parameters. They keep their
     * defaults: 0, false, "", 0 and 0.
     */
    public SongItem(long audioID, int num, int numShf, String path, String artist, String album, String albumId,
                    String title, int duration, int position, boolean current, String folder, String fileName,
                    long plID, String plName, boolean deleted) {
        this.audioID = audioID;

        this.num = num;
        this.numShf = numShf;
        this.path = path;
        this.artist = artist;
        this.album = album;
        this.albumId = albumId;
        this.title = title;
        this.duration = duration;
        this.position = position;
        this.current = current;
        this.folder = folder;
        this.fileName = fileName;
        this.plID = plID;
        this.plName = plName;
        this.deleted = deleted;
    }

    /**
     * Sets only the path, file name and folder. Ids and numbers stay 0, flags stay false, and the
     * artist, album, title and playlist name stay null.
     */
    public SongItem(String path, String fileName, String folder) {
        this.path = path;
        this.fileName = fileName;
        this.folder = folder;
    }
}
