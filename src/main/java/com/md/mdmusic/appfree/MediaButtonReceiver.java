/*
 * Turns media-button broadcasts into commands for MainService. It drops other actions, missing
 * events and key releases, then maps the key code to play/pause, next, previous, pause or stop.
 * The headset hook and play/pause keys share the same toggle, and any other key is ignored.
 */
package com.md.mdmusic.appfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.md.mdmusic.appfree.Util.Utils;

/**
 * Media buttons (headset, Bluetooth) registered by MainService: each key press becomes the
 * service's command for it.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;
        KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A press sends a down and an up event; only the down acts.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return;

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                Utils.sendServ_playPause(context, false);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                Utils.sendServ_nextSong(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                Utils.sendServ_prevSong(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Pause has no helper here, so the intent carries Consts.ACTION_ACT_PAUSE under
                // the same "DO" extra that the service's other commands use.
                Intent intentPause = new Intent(context, MainService.class);
                intentPause.putExtra("DO", Consts.ACTION_ACT_PAUSE);
                context.startService(intentPause);
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                Utils.sendServ_stop(context);
                break;
        }
    }
}
