/*
 * Receives messages from a paired wearable through the Wearable listener service and passes the
 * three known paths to MainService as DO commands: play_pause, next and prev. Any other path is
 * only logged.
 */
package com.md.mdmusic.appfree;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class WearService extends WearableListenerService {

	private static final String TAG = WearService.class.getSimpleName();

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, TAG + ": onCreate");
	}

	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		String path = messageEvent.getPath();

		Log.d(TAG, TAG + ": onMessageReceived path=" + path);

		// One intent serves the whole message, and it is started only in the branch whose path
		// matches.
		Intent iService = new Intent(this, MainService.class);
		if (path.equals("play_pause")) {
			iService.putExtra("DO", "wear_play_pause");
			startService(iService);
		}
		if (path.equals("next")) {
			// Next and prev reuse the activity_ commands, while play/pause has its own wear_
			// command.
			iService.putExtra("DO", "activity_next");
			startService(iService);
		}
		if (path.equals("prev")) {
			iService.putExtra("DO", "activity_prev");
			startService(iService);
		}
	}
}
