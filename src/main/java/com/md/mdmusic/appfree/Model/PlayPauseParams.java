/*
 * Carries four fixed flags for a play or pause request, set once in the constructor, and one
 * paused flag that starts false and can be changed later.
 */
package com.md.mdmusic.appfree.Model;

public class PlayPauseParams {
    private boolean isNewSong;
    public boolean IsNewSong() {
        return isNewSong;
    }
    private boolean isCross;
    public boolean IsCross() {
        return isCross;
    }
    private boolean isFromNotif;
    public boolean IsFromNotif() {
        return isFromNotif;
    }
    private boolean isStop;
    public boolean IsStop() {
        return isStop;
    }
    private boolean isPaused = false;
    public boolean IsPaused() {
        return isPaused;
    }
    public void SetIsPaused(boolean state) {
        isPaused = state;
    }

    public PlayPauseParams(boolean isNewSong, boolean isCross, boolean isFromNotif, boolean isStop) {
        this.isNewSong = isNewSong;
        this.isCross = isCross;
        this.isFromNotif = isFromNotif;
        this.isStop = isStop;
    }
}
