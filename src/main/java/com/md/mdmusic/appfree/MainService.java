/*
 * Runs music playback as a started service that switches between two MediaPlayer instances, so one
 * track can fade out while the next fades in. Commands arrive as intents whose "DO" extra names an
 * action from the activity, notification, widgets or effect settings, and onStartCommand routes
 * each one to playPause, nextSong, prevSong or a setter. One Handler drives all timed work: a 500
 * ms position tick, volume fades, crossfade steps, the sleep timer and delayed track changes. The
 * handler and the command paths share the current song, the active player index, the volumes and
 * the readiness flags. Results go out as local broadcasts, widget updates, a foreground
 * notification and an optional play-state broadcast.
 */
package com.md.mdmusic.appfree;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.md.mdmusic.appfree.Model.ArtCover;
import com.md.mdmusic.appfree.Model.PlayPauseParams;
import com.md.mdmusic.appfree.Model.SongItem;
import com.md.mdmusic.appfree.Model.SongRepository;
import com.md.mdmusic.appfree.Util.AlbumArtHelper;
import com.md.mdmusic.appfree.Util.Utils;

public class MainService extends Service implements AudioManager.OnAudioFocusChangeListener {
	
	// other
	private static final String TAG = "myLog_MainService";

	// SLS
	public static final int SLS_START=0;
	/**
	 * State codes sent as the "state" extra by send_SLS: a new track started, playback resumed,
	 * paused, and track or list completed.
	 */
	public static final int SLS_RESUME=1;
	public static final int SLS_PAUSE=2;
	public static final int SLS_COMPLETE=3;
			
	// Battery
	final static String ACTION_BATTERY_CHANGED="android.intent.action.BATTERY_CHANGED";

	// Headset
	final static String ACTION_HEADSET_PLUG="android.intent.action.HEADSET_PLUG";

	// Handler
	private static final int HANDLER_FADE_IN_VOLUME=1;
	/**
	 * Each value is a msg.what handled by the switch in mMediaPlayerHandler, so the values must
	 * stay distinct.
	 */
	private static final int HANDLER_PLAY_PAUSE=2;
	private static final int HANDLER_CROSS_PROCESS=5;
	private static final int HANDLER_PLAY_TIMER=9;
	private static final int HANDLER_NOTIF_CANCEL=10;
	private static final int HANDLER_FADE_OUT_VOLUME=11;
	private static final int HANDLER_SLEEP_TIMER=13;
	private static final int HANDLER_NEXT=14;
	private static final int HANDLER_CAN_SEND_POS=15;
	
	// MediaPlayer
	private MediaPlayer mp1 = null;
	/**
	 * eq1, vr1 and bb1 attach to mp1's audio session, and eq2, vr2 and bb2 to mp2's. Every effect
	 * change is therefore applied to both members of a pair, so the sound stays the same after a
	 * player swap.
	 */
	private MediaPlayer mp2 = null;
	private Equalizer eq1 = null;
	private Equalizer eq2 = null;
	private Virtualizer vr1 = null;
	private Virtualizer vr2 = null;
	private BassBoost bb1 = null;
	private BassBoost bb2 = null;
	
	/**
	 * Copied from the repository song by updateCurrentSong and compared against player positions
	 * in milliseconds by the play timer and send_SLS.
	 */
	private SongItem currentSong = null;
	private int currentSongDuration=0;

	private int currentApiVersion;
	private int playerState=Consts.PLAYER_PAUSED;
	private int repeatState=Consts.REPEAT_OFF; // 0-repeat off; 1-repeat all; 2-repeat single
	private boolean isShuffle=false;
	/**
	 * currentPlayer chooses which of mp1 and mp2 the mp* helpers act on, and mpChange flips it
	 * between 1 and 2. crossPlayer holds the outgoing player while a crossfade runs.
	 */
	private int currentPlayer = 2;
	private int crossPlayer = 1;
	/**
	 * True while HANDLER_CROSS_PROCESS steps are running, so the play timer does not start a
	 * second crossfade during the first.
	 */
	private boolean isCrossFade = false;
	private boolean isCrossProcess = false;
	/**
	 * Volumes are MediaPlayer levels from 0 to 1. crossTiming is the configured fade length in ms.
	 * crossTimingReal is the time actually left in the track when the fade began.
	 */
	private float crossVolume=1;
	private float currentVolume=1;
	private float crossTimingReal=0;
	private float crossTiming=7000; // 7000 - 7 sec
	private boolean isFadeInCurr=true;
	private boolean isFadeOutPrev=true;
	private float currentSpeed=1.0f;
	
	// preferences
	private boolean isStartWhenPlug=false;
	/**
	 * These flags are refreshed from shared preferences by readPreferences.
	 */
	private boolean isPauseWhenUnPlug=true;
	private boolean isScrobbleSLS=false;
	private boolean isShowFileName=false;
	private boolean isBatteryWarn=false;
	private boolean isNotificationCover=true;
	private boolean isNotificationBigSize=false;
	private boolean isShowCover=true;
	private boolean isAllowCoverFromTag=true;
	private boolean isAudiobookMode=false;

	/**
	 * batteryCurrentLevel is the last percentage seen, so an action fires once per change.
	 * batteryLevel is the threshold percentage at or below which batteryAction runs.
	 */
	private int batteryCurrentLevel=100;
	private int batteryLevel=15;
	private int batteryAction=Consts.BATTERY_ACTION_SIGNAL; // 0 - none; 1 - vibration; 2 - signal; 3 - vibration + signal; 4 - pause playback

	private MyNotification myNotification=null;
	private MyWidget41 myWidget41Instance=null;
	private SharedPreferences prefs=null;
	private ArtCover currentCover=new ArtCover();
	private Context context;

	private boolean isEqualizer = false;
	private boolean isBassBoost = false;
	private boolean isVirtualizer = false;
	private int currentEqPreset;

	/**
	 * When isSleepTimerFinishCurrentSong is set, the timer only sets sleepTimerStop, and the next
	 * track change then pauses instead of playing.
	 */
	boolean isSleepTimerStarted =false;
	boolean isSleepTimerFinishCurrentSong=true;
	boolean sleepTimerStop=false;

	/**
	 * needResumePlayback is set when a call starts after focus was lost, and a later focus gain
	 * then resumes playback. isSpeaking blocks auto-start on headset plug.
	 */
	private boolean needResumePlayback=false;
	private boolean isLostAudioFocus=false;
	private boolean isSpeaking=false;

	private AudioManager audioManager;
	MyPhoneStateListener phoneListener = new MyPhoneStateListener();
	/**
	 * Only updates the call flags and never pauses by itself; pausing during a call comes from
	 * onAudioFocusChange.
	 */
	class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			super.onCallStateChanged(state, incomingNumber);
			switch (state)
			{
				case TelephonyManager.CALL_STATE_IDLE:
					isSpeaking=false;
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					isSpeaking=true;
					// Resume is only wanted if playback was stopped by a focus loss before or
					// during this call.
					if (isLostAudioFocus) needResumePlayback=true;
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					isSpeaking=true;
					if (isLostAudioFocus) needResumePlayback=true;
					break;
			}
		}
	}
	/**
	 * Handles headset plug events. Both branches call playPause with all flags false, which
	 * toggles: it pauses a playing track and starts a paused one.
	 */
	BroadcastReceiver brHeadsetPlug= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// check initial
			if (intent==null || intent.getAction()==null || !intent.getAction().equals(ACTION_HEADSET_PLUG) || intent.getExtras()==null) return;
			// An extra "state" of 0 means unplugged. Any other value counts as plugged.
			if (intent.getExtras().getInt("state")==0) {
				// unplug
				if (isPauseWhenUnPlug && mpIsPlaying())
					playPause(false,false,false,false);
			}
			else {
				// plug
				if (isStartWhenPlug) {
					// Auto-start is skipped while focus is lost, during a call, or when already
					// playing, so a plug event never pauses playback.
					if (!(isLostAudioFocus || isSpeaking || mpIsPlaying())) {
						playPause(false,false,false,false);
					}
				}
			}
		}
	};
	/**
	 * Registered only in wakeLock and removed in unWakeLock, so it reacts only while playback
	 * holds the wake lock. It ignores charging and threshold-free levels.
	 */
	BroadcastReceiver brBatteryChanged= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// check initial
			if (!isBatteryWarn || intent==null || intent.getAction()==null || !intent.getAction().equals(ACTION_BATTERY_CHANGED) || intent.getExtras()==null) return;
			// no charger
			if (intent.getIntExtra("plugged",0)!=0) return;
			// get battery level
			int level = intent.getIntExtra("level", 0);
			int scale = intent.getIntExtra("scale", 100);
			// Integer percentage, for example level 45 with scale 50 gives 90. Division truncates,
			// so 29 of 200 gives 14.
			int battery = level * 100 / scale;
			// Repeated broadcasts at the same percentage return here, so each action runs once per
			// level drop.
			if (battery==batteryCurrentLevel) return;
			batteryCurrentLevel=battery;
			
			// With a threshold of 15, a level of 16 returns and a level of 15 or less runs the
			// action.
			if (batteryCurrentLevel>batteryLevel) return;
			// do action
			switch (batteryAction) {
				case 0:
					break;
				case Consts.BATTERY_ACTION_VIBRO:
					batteryAction_Vibration();
					break;
				case Consts.BATTERY_ACTION_SIGNAL:
					batteryAction_Signal();
					break;
				case Consts.BATTERY_ACTION_SIGNAL_VIBRO:
					batteryAction_Vibration();
					batteryAction_Signal();
					break;
				// Vibrates only if something is playing, then calls the playPause toggle.
				case Consts.BATTERY_ACTION_STOP:
					if (mpIsPlaying()) batteryAction_Vibration();
					playPause(false,false,false,false);
					break;
			}
		}
	};
	/**
	 * The pattern alternates off and on times in ms: wait 100, vibrate 300, wait 100, vibrate 600.
	 * The -1 means the pattern plays once without repeat.
	 */
	void batteryAction_Vibration() {
		// 0 - wait
		// rest
		long[] pattern = { 100, 300, 100, 600 };
		Vibrator vibrator=(Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(pattern, -1);
	}
	void batteryAction_Signal() {
		if (mpIsPlaying()) {
			// A separate short-lived player plays the beep over the music and releases itself when
			// done.
			MediaPlayer mNotify = MediaPlayer.create(getApplicationContext(), R.raw.beep);
			mNotify.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) { mp.release(); }
			});
			mNotify.start();
		}
	}
	
	protected PowerManager.WakeLock msWakeLock=null;
	/**
	 * The null check keeps a single partial wake lock held, which keeps the CPU running with the
	 * screen off. The battery receiver is registered on every call.
	 */
	private void wakeLock(){
		Log.d(TAG,"wakeLock");
		PowerManager pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
		if (msWakeLock==null) {
			msWakeLock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			msWakeLock.acquire();
		}

		registerReceiver(brBatteryChanged, new IntentFilter(ACTION_BATTERY_CHANGED));
	}
	private void unWakeLock() {
		Log.d(TAG,"unWakeLock");
		// Unregistering a receiver that is not registered throws, so the exception is swallowed
		// here.
		try {unregisterReceiver(brBatteryChanged);}catch (Exception ex){}
		if (msWakeLock!=null) {
			msWakeLock.release();
			msWakeLock = null;
		}
	}
	
	/**
	 * Holds the arguments of a playPause call that is waiting for a fade-out to finish. A non-null
	 * value means a restart is pending.
	 */
	PlayPauseParams playPauseParams = null;
	
	/**
	 * tmp_old_pos is the last position the play timer saw. The timer reschedules itself only while
	 * the position changes, so a paused player stops the tick chain after one repeated reading.
	 */
	int tmp_old_pos=-1;
	int stopPlayer=-1;
	int fadeInTicks=0;
	private int fadeOutTicks=0;
	/**
	 * Set false around track changes to stop stale position broadcasts. HANDLER_CAN_SEND_POS sets
	 * it true again after a delay.
	 */
	boolean canSendPos=true;
	/**
	 * Created without a looper argument, so it binds to the thread constructing the service and
	 * runs every message there. Delayed messages are the service's only timers.
	 */
	Handler mMediaPlayerHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case HANDLER_CAN_SEND_POS:
					canSendPos=true;
					break;
				case HANDLER_NEXT:
					nextSong(true,false);
					break;
				// Acts only if playing. It either marks the stop for the next track boundary or
				// pauses right away.
				case HANDLER_SLEEP_TIMER:
					// Is player running?
					if (playerState==Consts.PLAYER_PLAYED) {
						// Finish current
						if (isSleepTimerFinishCurrentSong) {
							sleepTimerStop=true;
						}
						// Now
						else {
							isSleepTimerStarted = false;
							playPause(false,false,false,false);
						}
					}
					break;
				// Each 10 ms tick lowers the volume by 0.03. Starting at 1.0, about 32 ticks bring
				// it to 0.04 or below, which ends the ramp.
				case HANDLER_FADE_OUT_VOLUME:
					float delta=0.03f;
					currentVolume=currentVolume-delta;
					
					if (currentVolume>0.01f+delta) {
						mpSetVolume(currentVolume);
						mMediaPlayerHandler.sendEmptyMessageDelayed(HANDLER_FADE_OUT_VOLUME,10);
					}
					else {
						// After the ramp, ticks one to four hold the volume at 0, and the fifth
						// tick performs the actual pause.
						fadeOutTicks++;
						if (fadeOutTicks<5) {
							currentVolume=0;
							mpSetVolume(currentVolume);
							mMediaPlayerHandler.sendEmptyMessageDelayed(HANDLER_FADE_OUT_VOLUME,10);
							return;
						}
						fadeOutTicks=0;
						currentVolume=0;
						mpSetVolume(currentVolume);
						// isStopPlayback was stored when mpPause(true, isStop) started the fade,
						// so a stop request still rewinds after fading.
						mpPause(false,isStopPlayback);
						// The player is now paused, so the replayed call finds nothing playing,
						// clears playPauseParams and loads the new song.
						if (playPauseParams != null)
							playPause(playPauseParams.IsNewSong(), playPauseParams.IsCross(), playPauseParams.IsFromNotif(), playPauseParams.IsStop());
					}
					break;
				case HANDLER_NOTIF_CANCEL:
					myNotificationCancel(true,false);
					break;
				// For cue tracks the position is relative to the track's start inside the file.
				case HANDLER_PLAY_TIMER:
					int pos=mpGetCurrentPosition(currentSong.IsCue());
					if (isCrossFade() && !isCrossProcess) {
						// Example: duration 200000 and crossTiming 7000. At position 192900, dif
						// is 7100, which is within 7100, so the crossfade starts.
						int dif = currentSongDuration-pos;
						if (dif<=crossTiming+100) {
							crossPlayer=currentPlayer;
							crossTimingReal=dif;
							crossVolume=1;
							nextSong(true,false);
							// nextSong switched currentPlayer to the incoming player and started
							// it silent. Without fade-in, it jumps straight to full volume.
							if (!isFadeInCurr) {
								currentVolume = 1;
								mpSetVolume(currentPlayer,currentVolume);
							}
							// Starts the 200 ms crossfade steps that lower crossPlayer and raise
							// currentPlayer.
							mMediaPlayerHandler.sendEmptyMessageDelayed(HANDLER_CROSS_PROCESS, 100);
						}
					}

					// send to Activity
					if (canSendPos) {
						// The position goes to the activity as an "int_param" extra in a local
						// broadcast.
						sendApp_setCurrentPos(pos);
					}

					// reschedule timer
					if (tmp_old_pos!=pos) {
						// Removing pending ticks first keeps a single chain of timer messages
						// alive.
						tmp_old_pos=pos;
						removeHandlerPlayTimer();
						mMediaPlayerHandler.sendEmptyMessageDelayed(HANDLER_PLAY_TIMER,500);
					}
					else {
						tmp_old_pos=-1;
					}
					
					// A cue track ends inside one file, so no completion event comes. The service
					// advances by itself within 500 ms of the track's end.
					if (currentSong.IsCue() && !isCrossFade() && pos>=currentSongDuration-500) {
						canSendPos=false;
						// next media file (CUE)
						if (isShuffle || repeatState==Consts.REPEAT_ONCE || isAudiobookMode) {
							// For these modes it stops the player and runs a full nextSong after
							// 300 ms, which loads the next entry from its own path.
							removeHandlerPlayTimer();
							tmp_old_pos=-1;
							mpStop();
							mMediaPlayerHandler.sendEmptyMessageDelayed(HANDLER_NEXT,300);
							mMediaPlayerHandler.sendEmptyMessageDelayed(HANDLER_CAN_SEND_POS, 300);
						}
						else {
							// Otherwise it advances the repository and refreshes song info, the
							// widgets and the notification without touching the running player.
							if (SongRepository.SetNextSong(context,currentSong,isShuffle,repeatState, true)) {
								removeHandlerPlayTimer();
								updateCurrentSong(true,false);
								sendApp_setSongInfo();
								notifyWidgets(false);
								myNotificationNotify(false);
								// A sleep timer that waits for the track to finish pauses exactly
								// at this boundary.
								if (sleepTimerStop) {
									sleepTimerStop=false;
									isSleepTimerStarted=false;
									// pause
									mpPause(false,true);
									// inform activity
									sendApp_setPlayerState(Consts.PLAYER_PAUSED);
									notifyWidgets(false);
									myNotificationNotify(false);
									send_SLS(SLS_PAUSE);
									unWakeLock();
									// return
									break;
								} 
								else {
									// send to SLS
									send_SLS(SLS_START);
								}
								// The timer was removed above, so it is rescheduled here along
								// with re-enabling position broadcasts.
								mMediaPlayerHandler.sendEmptyMessageDelayed(HANDLER_PLAY_TIMER, 500);
								mMediaPlayerHandler.sendEmptyMessageDelayed(HANDLER_CAN_SEND_POS, 500);
							}
						}
					}
					break;
				case HANDLER_FADE_IN_VOLUME:
					// The first tick only counts and applies nothing. From the second tick on, the
					// volume is applied and then raised by 0.01 every 10 ms, so it goes from 0 to
					// 0.98 in about a second before snapping to 1.
					fadeInTicks++;
					if (currentVolume<0.98f) {
						if (fadeInTicks>=2) mpSetVolume(currentVolume);
						mMediaPlayerHandler.sendEmptyMessageDelayed(HANDLER_FADE_IN_VOLUME,10);
					}
					else {
						fadeInTicks=0;
						currentVolume=1;
						mpSetVolume(currentVolume);
					}
					// After the snap, fadeInTicks is 0, so no increment runs past 1.
					if (fadeInTicks>=2) currentVolume=currentVolume+0.01f;
					break;
				case HANDLER_PLAY_PAUSE:
					playPause(false,false,false,false);
					break;
				// Runs every 200 ms. Each step is 200/crossTimingReal, for example about 0.0286
				// for 7000 ms, giving about 35 steps or 7 seconds.
				case HANDLER_CROSS_PROCESS:
					isCrossProcess=true;
					crossVolume=crossVolume-(1/(crossTimingReal/200));
					if (isFadeInCurr) currentVolume=currentVolume+(1/(crossTimingReal/200));
					if (crossVolume>=0) mMediaPlayerHandler.sendEmptyMessageDelayed(HANDLER_CROSS_PROCESS,200);
					else {
						// Once the outgoing volume drops below 0, the outgoing player is stopped
						// and reset, and the incoming one is held at full volume.
						isCrossProcess=false;
						crossVolume=-0.0f;
						currentVolume=1;
						mpStop(crossPlayer);
						mpReset(crossPlayer);
					}
					if (isFadeOutPrev) mpSetVolume(crossPlayer, crossVolume);
					if (isFadeInCurr) mpSetVolume(currentPlayer, currentVolume);
					break;
			}
		}
	};

	/**
	 * Carries the stop flag from a fade-out request to the pause that ends the fade.
	 */
	private boolean isStopPlayback=false;
	
	/**
	 * Returns no binder, so clients control the service only through start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The steps run in order: preferences first, because later steps read them; players before
	 * effects, because effects attach to player session ids; and isReady last, so track changes
	 * are refused until setup ends.
	 */
	@Override
	public void onCreate() {
		Log.d(TAG,"onCreate");

		context=this;

		// Get Api Version
		this.currentApiVersion = Build.VERSION.SDK_INT;

		// Get preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		readPreferences();

		// Get song (current)
		myWidget41Instance=MyWidget41.getInstance();
		// myWidget41Instance must be set first, because this call notifies widgets.
		updateCurrentSong(true, true);

		// Init mp
		mpInit();

		// Init eq
		eqInit();

		// Init bb
		bbInit();

		// Init vr
		vrInit();

		// Register listener phone calls
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Call-state changes only set the flags in MyPhoneStateListener.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		// Register listen buttons (headset)
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		ComponentName cn = new ComponentName(this, MediaButtonReceiver.class);
		// Hardware media buttons are routed to MediaButtonReceiver.
		audioManager.registerMediaButtonEventReceiver(cn);

		// Register headset plug
		registerReceiver(brHeadsetPlug, new IntentFilter(ACTION_HEADSET_PLUG));

		// return
		isReady=true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG,"onConfigurationChanged");
		notifyWidgets(false);
	}

	/**
	 * Returns START_STICKY in every case. An intent without extras does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// check initial
		if (intent==null || intent.getExtras()==null) return START_STICKY;
		// Each known "DO" value is tested in turn. Only the matching branch acts.
		String TODO_WHAT=(String)intent.getExtras().get("DO");
		Log.d(TAG,"onStartCommand - "+TODO_WHAT);
		// Any command clears the focus-lost flag. A call starting later then no longer marks
		// resume, and a headset plug can auto-start again.
		isLostAudioFocus=false;

		// NOTIFICATION
		if (TODO_WHAT.equals("notif_prev")) {
			// Blocks position broadcasts until HANDLER_CAN_SEND_POS, which playPause schedules on
			// start.
			canSendPos=false;
			prevSong(true);
		}
		if (TODO_WHAT.equals("notif_play_pause")) {
			canSendPos=false;
			playPause(false, false, true, false);
		}
		if (TODO_WHAT.equals("notif_next")) {
			canSendPos=false;
			nextSong(false,true);
		}

		// ACTIVITY
		if (TODO_WHAT.equals("activity_set_speed")) {
			// The speed applies right away only while playing. Otherwise it is stored, and mpStart
			// applies it through mpSpeed on the next start.
			float speed = intent.getExtras().getFloat("float_param");
			if (mpIsPlaying()) mpSpeed(speed);
			else currentSpeed = speed;
		}
		// The notification is force-removed only when nothing is playing.
		if (TODO_WHAT.equals("activity_hide_notif")) {
			if (!mpIsPlaying()) {
				myNotificationCancel(true,true);
			}
		}
		if (TODO_WHAT.equals("activity_prev")) {
			canSendPos=false;
			prevSong(false);
		}
		if (TODO_WHAT.equals("activity_play_pause")) {
			canSendPos=false;
			boolean isNewSong=intent.getExtras().getBoolean("bool_param");
			playPause(isNewSong,false,false,false);
		}
		if (TODO_WHAT.equals("activity_next")) {
			canSendPos=false;
			nextSong(false,false);
		}
		if (TODO_WHAT.equals("activity_stop")) {
			playPause(false,false,false,true);
		}
		// The seek goes to the active player with the raw millisecond position given.
		if (TODO_WHAT.equals("activity_seek_to")) {
			int p=intent.getExtras().getInt("int_param");
			mpSeekTo(p);
		}
		// Reloads the song from the repository, notifies widgets and fetches the cover.
		if (TODO_WHAT.equals("activity_update_curr_song")) {
			updateCurrentSong(true,true);
		}
		if (TODO_WHAT.equals("activity_set_shuffle")) {
			isShuffle=intent.getExtras().getBoolean("bool_param");
		}
		if (TODO_WHAT.equals("activity_set_repeat")) {
			repeatState=intent.getExtras().getInt("int_param");
		}
		if (TODO_WHAT.equals("activity_read_preferences")) {
			readPreferences();
		}
		if (TODO_WHAT.equals("activity_get_player_state")) {
			sendApp_setPlayerState(playerState);
			sendApp_displayPlayList();
			sendApp_setSongInfo();
			if (!mpIsPlaying()) myNotificationCancel(true,false);
		}
		if (TODO_WHAT.equals("activity_notify_wdg")) {
			boolean isGetSongCover=intent.getExtras().getBoolean("bool_param");
			if (isGetSongCover) myNotificationCancel(true,true);
			notifyWidgets(isGetSongCover);
			if (playerState==Consts.PLAYER_PLAYED) myNotificationNotify(isGetSongCover);
		}
		if (TODO_WHAT.equals("activity_set_sleep")) {
			sleepTimerStop=false;
			boolean isSleepTimer=intent.getExtras().getBoolean("isSleepTimer");
			if (isSleepTimer) {
				int hour=intent.getExtras().getInt("hour");
				int minute=intent.getExtras().getInt("minute");
				boolean finish_current=intent.getExtras().getBoolean("finish_current");
				isSleepTimerStarted =true;
				isSleepTimerFinishCurrentSong=finish_current;
				mMediaPlayerHandler.removeMessages(HANDLER_SLEEP_TIMER);
				// The delay is hour*3600000 + minute*60000 ms. For example, 1 h 30 min gives
				// 5400000. The removal above keeps a single timer pending.
				mMediaPlayerHandler.sendEmptyMessageDelayed(HANDLER_SLEEP_TIMER, (hour*60*60*1000)+(minute*60*1000));
			}
			else {
				isSleepTimerStarted =false;
				mMediaPlayerHandler.removeMessages(HANDLER_SLEEP_TIMER);
			}
		}
		if (TODO_WHAT.equals("activity_get_sleep_state")) {
			sendApp_sleepState();
		}
		if (TODO_WHAT.equals("activity_pause")) {
			if (mpIsPlaying()) playPause(false, false, false, false);
		}
		if (TODO_WHAT.equals("activity_set_audiobook")) {
			canSendPos=false;

			// Pausing first saves the position through playPause's audiobook branch, while the old
			// mode is still in effect.
			if (mpIsPlaying()) playPause(false, false, false, false);
			// Turning the mode on refills the queue from the repository and reloads the current
			// song without widget or cover updates.
			isAudiobookMode=intent.getExtras().getBoolean("bool_param");
			if (isAudiobookMode) {
				SongRepository.PopulateQueueByAB(context);
				updateCurrentSong(false, false);
			}
			sendApp_displayPlayList();
			sendApp_setSongInfo();
		}

		// WIDGET
		if (TODO_WHAT.equals("widget_prev")) {
			canSendPos=false;
			prevSong(false);
		}
		if (TODO_WHAT.equals("widget_play_pause") || TODO_WHAT.equals("wear_play_pause")) {
			canSendPos=false;
			playPause(false,false,false,false);
		}
		if (TODO_WHAT.equals("widget_next")) {
			canSendPos=false;
			nextSong(false,false);
		}
		if (TODO_WHAT.equals("widget_init")) notifyWidgets(false);
		// Same as the activity's drawer toggles: store the setting, then apply it here.
		if (TODO_WHAT.equals("widget_shuffle")) {
			// Saved so readPreferences keeps the new value. Turning shuffle on reshuffles around
			// the current song's number before the current song is reloaded.
			isShuffle=!isShuffle;
			Utils.SavePreferenceBoolean(context, R.string.pref_key_shuffle, isShuffle);
			if (isShuffle && currentSong!=null) SongRepository.Shuffle(context, currentSong.GetNum());
			updateCurrentSong(true,false);
			sendApp_displayPlayList();
			sendApp_setSongInfo();
		}
		if (TODO_WHAT.equals("widget_repeat")) {
			// Cycles through the values 0, 1 and 2, then back to 0.
			repeatState=(repeatState+1)%3;
			Utils.SavePreferenceInt(context, R.string.pref_key_repeat, repeatState);
			notifyWidgets(false);
		}
		if (TODO_WHAT.equals("widget_crossfade")) {
			// The inverted flag is written to preferences. readPreferences then reloads it along
			// with the crossfade timing and fade options.
			Utils.SavePreferenceBoolean(context, R.string.pref_key_crossfade_enable, !isCrossFade);
			readPreferences();
			notifyWidgets(false);
		}
		if (TODO_WHAT.equals("widget_stop")) {
			playPause(false,false,false,true);
		}

		// AUDIO EFFECTS
		if (TODO_WHAT.equals("EQ_SET_BAND_LEVEL")) {
			// level is an offset above the equalizer's minimum band level. See eqSetBandLevel.
			final short band = intent.getExtras().getShort("band");
			final short level = intent.getExtras().getShort("level");
			eqSetBandLevel(band, level);
		}
		if (TODO_WHAT.equals("EQ_SET_ENABLED")) {
			isEqualizer = intent.getExtras().getBoolean("state");
			eqSetEnabled(isEqualizer);
		}
		if (TODO_WHAT.equals("EQ_SET_PRESET")) {
			// Values below 100 select a built-in preset. Values of 100 and above go through the
			// custom band path in eqSetPreset.
			currentEqPreset = (Integer)intent.getExtras().get("preset");
			eqSetPreset(currentEqPreset);
		}
		if (TODO_WHAT.equals("VR_SET_STRENGTH_LEVEL")) {
			final short level = intent.getExtras().getShort("level");
			vrSetStrength(level);
		}
		if (TODO_WHAT.equals("VR_SET_ENABLED")) {
			isVirtualizer = intent.getExtras().getBoolean("state");
			vrSetEnabled(isVirtualizer);
		}
		if (TODO_WHAT.equals("BB_SET_STRENGTH_LEVEL")) {
			final short level = intent.getExtras().getShort("level");
			bbSetStrength(level);
		}
		if (TODO_WHAT.equals("BB_SET_ENABLED")) {
			isBassBoost = intent.getExtras().getBoolean("state");
			bbSetEnabled(isBassBoost);
		}

		return START_STICKY;
	}

	/**
	 * Teardown releases effects before their players, because each effect is attached to a
	 * player's audio session. The wake lock and battery receiver go last.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG,"onDestroy");

		// phoneListener
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);

		// headset plug
		unregisterReceiver(brHeadsetPlug);

		// audio
		ComponentName cn = new ComponentName(this, MediaButtonReceiver.class);
		audioManager.unregisterMediaButtonEventReceiver(cn);
		// Gives up the focus that mpStart requested on each start.
		audioManager.abandonAudioFocus(this);

		// eq
		if (isEqSupported) {
			// Each pair was fully created only if its first constructor succeeded, and the same
			// flag guards the release here.
			eq1.release(); eq1=null;
			eq2.release(); eq2=null;
		}

		// bb
		if (isBbSupported) {
			bb1.release(); bb1=null;
			bb2.release(); bb2=null;
		}

		// vr
		if (isVrSupported) {
			vr1.release(); vr1=null;
			vr2.release(); vr2=null;
		}

		// mp
		mp1.release(); mp1=null;
		mp2.release(); mp2=null;

		// unWakeLock
		unWakeLock();
	}

	/**
	 * This is the only place playerState changes after its initial value, so widgets and the
	 * notification read the state broadcast here.
	 */
	void sendApp_setPlayerState(int state) {
		playerState=state;

		// Outbound messages use the same "DO" extra convention as incoming commands, sent through
		// the in-process LocalBroadcastManager.
		Intent intent = new Intent("md.android.intent.action.main");
		intent.putExtra("DO", "service_set_player_state");
		intent.putExtra("int_param", state);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	void sendApp_setSongInfo() {
		Intent intent = new Intent("md.android.intent.action.main");
		intent.putExtra("DO", "service_set_song_info");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	void sendApp_displayPlayList() {
		Intent intent = new Intent("md.android.intent.action.main");
		intent.putExtra("DO", "service_display_pl");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	void sendApp_setCurrentPos(int pos) {
		Intent intent = new Intent("md.android.intent.action.main");
		intent.putExtra("DO", "service_set_current_pos");
		intent.putExtra("int_param", pos);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	void sendApp_sleepState() {
		Intent intent = new Intent("md.android.intent.action.main");
		intent.putExtra("DO", "service_sleep_state");
		intent.putExtra("isSleepTimerStarted", isSleepTimerStarted);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	boolean isReady;
	float stopVolume;
	/**
	 * Crossfade never applies in audiobook mode.
	 */
	private boolean isCrossFade() {
		return (isCrossFade && !isAudiobookMode);
	}
	/**
	 * Speed changes apply only in audiobook mode on API 23 (M) or higher, where PlaybackParams
	 * exists.
	 */
	private boolean isChangeSpeed() {
		return (isAudiobookMode && currentApiVersion>=Build.VERSION_CODES.M);
	}
	/**
	 * Central toggle. isNewSong reloads and prepares the repository's current song, isCross swaps
	 * to the other player for a crossfade, isFromNotif keeps the notification for 20 s after a
	 * pause, and isStop rewinds to the start. If playing, it pauses; otherwise it starts.
	 */
	void playPause(boolean isNewSong, boolean isCross, boolean isFromNotif, boolean isStop) {
		Log.d(TAG,"playPause");

		// save current position in audiobook mode
		if (isAudiobookMode && mpIsPlaying()) {
			// In audiobook mode the position is saved before any toggle, so a book can resume
			// where it was.
			setSongPosition(mpGetCurrentPosition(false), false);
		}

		// если песня новая и не переход, но по итогам проверки выяснилось, что трек еще играет
		// то значит сначала его нужно постепенно остановить, а потом заново пойти
		boolean isRun=true;
		// A new song requested while one is playing is deferred: the old one fades out and the
		// handler replays this call.
		if (isNewSong && !isCross) {
			if (mpIsPlaying()) {
				// Only the first such call is deferred. While playPauseParams is set, a further
				// call skips the deferral and runs now.
				if (playPauseParams==null) {
					playPauseParams = new PlayPauseParams(isNewSong, isCross, isFromNotif, isStop);
					mpPause(true, false);
					isRun=false;
				}
			}
			else playPauseParams=null;
		}

		if (isRun) {
			boolean setSongInfo=false;
			// setSongInfo tells the start path to broadcast song info once the new song plays.
			if (currentSong == null || isNewSong) {
				updateCurrentSong(false, true);
				setSongInfo = true;
			}
			// When crossing, the swap happens before the reset below, so the reset hits the
			// incoming player and the outgoing one keeps playing.
			if (isCross) mpChange();

			if (currentSong != null) {
				if (isNewSong) mpReset();

				boolean isSLSResume = true;
				if (isNewSong) {
					// подготовительные вещи
					try {
						// mpNew also sets isReady again, which lets nextSong and prevSong run.
						mpNew();
						mpSetDataSource(currentSong.GetPath());
						mpPrepare();
						currentVolume = 0;
						mpSetVolume(currentVolume);
						if (!isAudiobookMode && currentSong.IsCue()) {
							mpSeekTo(Utils.Time_StrToInt_CUE(currentSong.GetCueIndex01()));
						}
						if (!isNewSong) {
							mpSeekTo(currentSong.GetPosition());
						}
						// SLS
						if (isNewSong) send_SLS(SLS_START);
						else send_SLS(SLS_RESUME);
						// The start event is already sent, so the start path below skips the
						// resume event.
						isSLSResume = false;
					} catch (Exception ex) {
						Log.e(TAG, "playPause error: " + ex);
					}
				}

				// остановка
				if (mpIsPlaying()) {
					// Pausing uses the fade-out path, so the real pause lands about a third of a
					// second later.
					mpPause(true, isStop);
					sendApp_setPlayerState(Consts.PLAYER_PAUSED);
					notifyWidgets(false);
					if (isFromNotif) {
						myNotificationNotify(false);
						// After 20 s, HANDLER_NOTIF_CANCEL removes the notification only if
						// playback has not restarted.
						mMediaPlayerHandler.sendEmptyMessageDelayed(HANDLER_NOTIF_CANCEL,20000);
					}
					else myNotificationCancel(true,false);
					// The position is read at the start of the fade, not after it.
					setSongPosition(mpGetCurrentPosition(false), false);
					send_SLS(SLS_PAUSE);
					unWakeLock();
				}
				// пуск
				else {
					if (!isStop) {
						// AudioBook
						if (isAudiobookMode) {
							// realDuration is the end position within the file. For a cue track,
							// that is the cue start plus the track duration.
							int realDuration=0;
							if (currentSong.IsCue()) realDuration=Utils.Time_StrToInt_CUE(currentSong.GetCueIndex01()) + currentSong.GetDuration();
							else realDuration=currentSong.GetDuration();
							// A book saved exactly at its end restarts from its beginning, or from
							// the cue start. Otherwise playback resumes at the saved position.
							if (currentSong.GetPosition()==realDuration) {
								if (currentSong.IsCue()) setSongPosition(Utils.Time_StrToInt_CUE(currentSong.GetCueIndex01()),true);
								else setSongPosition(0,true);
							}
							else mpSeekTo(currentSong.GetPosition());
						}

						// mpPause and mpStop turn the effects off, so they are turned back on each
						// time playback starts. If the start fails, the next song is tried.
						if (mpStart(isCross)) {
							wakeLock();
							eqSetEnabled(isEqualizer);
							bbSetEnabled(isBassBoost);
							vrSetEnabled(isVirtualizer);
							sendApp_setPlayerState(Consts.PLAYER_PLAYED);
							if (setSongInfo) sendApp_setSongInfo();
							notifyWidgets(false);
							myNotificationNotify(false);
							if (isSLSResume) send_SLS(SLS_RESUME);
							isCrossProcess = false;
							runHandlerPlayTimer();
							mMediaPlayerHandler.sendEmptyMessageDelayed(HANDLER_CAN_SEND_POS, 500);
						}
						else nextSong(false,false);
					}
					else {
						// A stop while not playing rewinds to the start and reports paused at
						// position 0.
						sendApp_setPlayerState(Consts.PLAYER_PAUSED);
						sendApp_setCurrentPos(0);
						if (setSongInfo) sendApp_setSongInfo();
						notifyWidgets(false);
						setSongPosition(0,true);
						unWakeLock();
					}
				}
			}
		}
	}
	
	/**
	 * isFromListener means a natural track end from completion or the play timer, as opposed to a
	 * user skip.
	 */
	void nextSong(boolean isFromListener, boolean isFromNotif) {
		// Blocks re-entry until mpNew or the end-of-list branch sets isReady back to true.
		if (!isReady) return;
		isReady=false;
			
		Log.d(TAG,"nextSong");
		// With REPEAT_ONCE, a natural end reports completion before the same track restarts.
		if (isFromListener && repeatState==Consts.REPEAT_ONCE) send_SLS(SLS_COMPLETE);
		if (currentSong==null) updateCurrentSong(false, false);

		// Advances the repository's current entry. A false result means there is no next entry
		// under the current shuffle and repeat rules.
		if (SongRepository.SetNextSong(context,currentSong,isShuffle,repeatState, isFromListener)) {
			canSendPos = false;
			mMediaPlayerHandler.removeMessages(HANDLER_FADE_IN_VOLUME);
			removeHandlerPlayTimer();
			// currentSong still refers to the track being left, so this saves that track's
			// position.
			nextSong_setSongPosition(isFromListener);

			boolean isStop=false;
			// A finish-current sleep timer turns this change into a stop: the next song is loaded
			// but not started.
			if (sleepTimerStop) {
				sleepTimerStop = false;
				isSleepTimerStarted = false;
				isStop = true;
			}
			
			// Crossfade is used only on a natural end. A user skip goes through the fade-out
			// deferral in playPause.
			if (isCrossFade() && isFromListener) playPause(true,true,isFromNotif,isStop);
			else playPause(true,false,isFromNotif,isStop);
		}
		else {
			// At the end of the list, a natural end stops playback. A user skip that finds no next
			// entry leaves everything as it is.
			isReady = true;
			isCrossProcess = false;
			
			if (isFromListener) {
				unWakeLock();
				nextSong_setSongPosition(isFromListener);
				// PAUSE
				sendApp_setPlayerState(Consts.PLAYER_PAUSED);
				notifyWidgets(false);
				myNotificationCancel(true, false);
				// SLS
				send_SLS(SLS_COMPLETE);
			}
		}
	}
	void nextSong_setSongPosition(boolean isFromListener) {
		// In audiobook mode, a natural end stores the full length, which marks the book finished
		// so playPause rewinds it next time. REPEAT_ONCE stores 0 instead, and a user skip keeps
		// the live position. Outside audiobook mode the position is reset to 0.
		if (isAudiobookMode) {
			if (isFromListener) {
				if (repeatState==Consts.REPEAT_ONCE) setSongPosition(0, false);
				else if (currentSong.IsCue()) setSongPosition(Utils.Time_StrToInt_CUE(currentSong.GetCueIndex01()) + currentSong.GetDuration(), false);
				else setSongPosition(currentSong.GetDuration(), false);
			}
			else setSongPosition(mpGetCurrentPosition(false), false);
		}
		else setSongPosition(0,false);
	}
	void prevSong(boolean isFromNotif) {
		if (!isReady) return;
		isReady=false;
		if (currentSong==null) updateCurrentSong(false, false);

		// Moves the repository to the previous entry. The outgoing track's saved position is reset
		// before the new one loads.
		if (SongRepository.SetPrevSong(context,currentSong,isShuffle)) {
			canSendPos = false;
			mMediaPlayerHandler.removeMessages(HANDLER_FADE_IN_VOLUME);
			removeHandlerPlayTimer();
			setSongPosition(0, false);
			playPause(true, false, isFromNotif, false);
		}
		else isReady = true;
	}

	// HANDLER_PLAY_TIMER
	void removeHandlerPlayTimer() {
		mMediaPlayerHandler.removeMessages(HANDLER_PLAY_TIMER);
	}
	/**
	 * Clearing first ensures a single 500 ms tick chain, however often this is called.
	 */
	void runHandlerPlayTimer() {
		removeHandlerPlayTimer();
		mMediaPlayerHandler.sendEmptyMessageDelayed(HANDLER_PLAY_TIMER,500);
	}
	
	// media player
	private void mpInit() {
		// Natural ends are ignored when crossfade is on, because the play timer then drives
		// transitions. Effects are turned off before advancing.
		mp1 = new MediaPlayer();
		mp1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (isCrossFade()) return;
				// обработка завершения трека
				eqSetEnabled(false);
				bbSetEnabled(false);
				vrSetEnabled(false);
				nextSong(true,false);
			}
		});
		mp2 = new MediaPlayer();
		mp2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (isCrossFade()) return;
				// обработка завершения трека
				eqSetEnabled(false);
				bbSetEnabled(false);
				vrSetEnabled(false);
				nextSong(true,false);
			}
		});
		// The saved song is prepared on player 2 at its saved position, so the first resume can
		// start without reloading.
		if (currentSong != null) {
			mpSetDataSource(currentSong.GetPath());
			mpPrepare();
			mpSeekTo(currentSong.GetPosition());
		}
	}
	private void mpChange() {
		if (currentPlayer==1) currentPlayer=2;
		else currentPlayer=1;
	}
	/**
	 * Resets and mutes the active player so the new source starts silent for the fade-in.
	 */
	private void mpNew() {
		if (currentPlayer == 1) {
			mp1.reset();
			currentVolume=0;
			mp1.setVolume(currentVolume,currentVolume);
		}
		else {
			mp2.reset();
			currentVolume=0;
			mp2.setVolume(currentVolume,currentVolume);
		}
		isReady=true;
	}
	/**
	 * Errors are only logged. The player is left without a source, and playPause carries on to its
	 * start attempt.
	 */
	private void mpSetDataSource(String path) {
		try {
			if (currentPlayer == 1) mp1.setDataSource(path);
			else mp2.setDataSource(path);
		}
		catch (Exception ex) {
			Log.e(TAG,"mpSetDataSource error="+ex.getMessage());
		}
	}
	private void mpPrepare() {
		try {
			if (currentPlayer == 1) mp1.prepare();
			else mp2.prepare();
		}
		catch (Exception ex) {
			Log.e(TAG,"mpPrepare error="+ex.getMessage());
		}
	}
	private void mpSeekTo(int pos) {
		if (currentPlayer == 1) mp1.seekTo(pos);
		else mp2.seekTo(pos);
	}
	private boolean mpIsPlaying() {
		if (currentPlayer == 1) return mp1.isPlaying();
		else return mp2.isPlaying();
	}
	/**
	 * With fade-out, this only schedules the fade. The handler performs the pause about 0.3 s
	 * later using the stored isStop.
	 */
	private void mpPause(boolean isFadeOut, boolean isStop) {
		isStopPlayback=isStop;
		
		if (isFadeOut) {
			mMediaPlayerHandler.sendEmptyMessageDelayed(HANDLER_FADE_OUT_VOLUME,10);
		}
		else {
			if (currentPlayer == 1) {
				mp1.pause();
				
				eqSetEnabled(false);
				bbSetEnabled(false);
				vrSetEnabled(false);
			}
			else {
				mp2.pause();

				eqSetEnabled(false);
				bbSetEnabled(false);
				vrSetEnabled(false);
			}
			// A stop rewinds both the player and the saved position to the start.
			if (isStop) setSongPosition(0,true);
			
			isStopPlayback=false;
		}
	}

	/**
	 * Does nothing when there is no current song.
	 */
	private void setSongPosition(int p, boolean seekTo) {
		if (currentSong==null) return;

		int pos = p;
		// Position 0 on a cue track maps to the track's start inside the file.
		if (p==0 && currentSong.IsCue()) pos = Utils.Time_StrToInt_CUE(currentSong.GetCueIndex01());

		if (seekTo) mpSeekTo(pos);
		currentSong.SetPosition(pos);
		// Stores the position in the repository by song number. In audiobook mode it is also
		// stored by file path and cue index.
		SongRepository.SaveSongPosition(false, context, currentSong.GetNum(), pos);
		
		if (isAudiobookMode)
			SongRepository.SaveAudiobookPosition(context, currentSong.GetPath(), pos, currentSong.GetCueIndex01());
	}
	/**
	 * A non-crossing start begins silent and schedules the fade-in. In a crossfade, the cross
	 * handler sets volumes instead. Audio focus is requested on every start.
	 */
	private boolean mpStart(boolean isCross) {
		boolean isPlaying=false;
		
		if (!isCross) {
			currentVolume=0;
			mpSetVolume(currentVolume);
		}
		
		if (currentPlayer == 1) {
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			mp1.start();
		}
		else {
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			mp2.start();
		}

		if (mpIsPlaying()) {
			isPlaying=true;
			mpSpeed(currentSpeed);
			if (!isCross) mMediaPlayerHandler.sendEmptyMessageDelayed(HANDLER_FADE_IN_VOLUME,10);
		}
		else {
			// If the player did not start, its volume is restored to full and false sends
			// playPause to the next song.
			currentVolume=1;
			mpSetVolume(currentVolume);
		}
		return isPlaying;
	}
	private void mpStop() {
		if (currentPlayer == 1) {
			if (mp1.isPlaying()) {
				mp1.setVolume(0,0);
				mp1.stop();

				eqSetEnabled(false);
				bbSetEnabled(false);
				vrSetEnabled(false);
			}
		}
		else {
			if (mp2.isPlaying()) {
				mp2.setVolume(0,0);
				mp2.stop();

				eqSetEnabled(false);
				bbSetEnabled(false);
				vrSetEnabled(false);
			}
		}
		
		// Resets the active player even when it was not playing.
		mpReset();
	}
	/**
	 * Stops without reset. The crossfade handler resets the outgoing player separately.
	 */
	private void mpStop(int pl) {
		if (pl == 1) mp1.stop();
		else mp2.stop();
	}
	private void mpReset() {
		mpReset(currentPlayer);
	}
	private void mpReset(int pl) {
		switch (pl) {
			case 1:
				mp1.reset();
				break;
			case 2:
				mp2.reset();
				break;
		}
	}
	private int mpGetCurrentPosition(boolean isCue) {
		int res;
		if (currentPlayer == 1) res=mp1.getCurrentPosition();
		else res=mp2.getCurrentPosition();
		
		// Subtracts the cue start. For example, a raw 95000 with a cue start of 60000 gives 35000.
		if (isCue) res=res - Utils.Time_StrToInt_CUE(currentSong.GetCueIndex01());
		
		return res;
	}
	private void mpSetVolume(float level) {
		mpSetVolume(currentPlayer,level);
	}
	private void mpSetVolume(int pl, float level) {
		switch (pl) {
			case 1:
				mp1.setVolume(level,level);
				break;
			case 2:
				mp2.setVolume(level,level);
				break;
		}
	}
	private int mpGetDuration() {
		if (currentPlayer == 1) return mp1.getDuration();
		else return mp2.getDuration();
	}

	// Speed
	private void mpSpeed(float speed) {
		// In audiobook mode on API 23 or higher, the speed is applied and remembered. Otherwise,
		// on those versions the player is forced to normal speed but currentSpeed is kept for
		// later.
		if (isChangeSpeed()) {
			currentSpeed = speed;
			if (currentPlayer == 1)
				mp1.setPlaybackParams(mp1.getPlaybackParams().setSpeed(speed));
			else mp2.setPlaybackParams(mp2.getPlaybackParams().setSpeed(speed));
		}
		else if (currentApiVersion>=Build.VERSION_CODES.M) {
			if (currentSpeed!=1) {
				if (currentPlayer == 1)
					mp1.setPlaybackParams(mp1.getPlaybackParams().setSpeed(1));
				else mp2.setPlaybackParams(mp2.getPlaybackParams().setSpeed(1));
			}
		}
	}

	// Equalizer
	private boolean isEqSupported=true;
	/**
	 * If creating eq1 throws, every equalizer call becomes a no-op. Both equalizers start
	 * disabled, and playPause enables them on start when isEqualizer is set.
	 */
	private void eqInit() {
		try {
			eq1 = new Equalizer(0, mp1.getAudioSessionId());
		}
		catch (Exception ex) {
			isEqSupported=false;
		}
		if (isEqSupported) {
			isEqualizer = prefs.getBoolean(getString(R.string.pref_key_audio_effects_eq), false);
			currentEqPreset = prefs.getInt(getString(R.string.pref_key_audio_effects_eq_preset), 100);
			eq1.setEnabled(false);
			
			eq2 = new Equalizer(0, mp2.getAudioSessionId());
			eq2.setEnabled(false);
			eqSetPreset(currentEqPreset);
		}
	}
	private void eqSetBandLevel(short band, short level) {
		if (isEqSupported) {
			final short[] bandLevelRange = eq1.getBandLevelRange();
			short minEQLevel = bandLevelRange[0];
			// Example: with a minimum of -1500 and an offset of 1500, the band is set to 0
			// millibels.
			short eqLevel = (short) (minEQLevel + level);
			eq1.setBandLevel(band, eqLevel);
			eq2.setBandLevel(band, eqLevel);
		}
	}
	/**
	 * Built-in presets are set on eq1 first. If eq1 rejects the index, the preset falls back to
	 * 100, is saved, and the method re-runs through the custom path.
	 */
	private void eqSetPreset(int preset) {
		if (isEqSupported) {
			String customPreset="";
			if (preset<100) {
				try {
					eq1.usePreset((short) preset);
				} catch (Exception ex) {
					currentEqPreset=100;
					Utils.SavePreferenceInt(context,R.string.pref_key_audio_effects_eq_preset,100);
					eqSetPreset(currentEqPreset);
					return;
				}
			}
			else {
				final short[] bandLevelRange = eq1.getBandLevelRange();
				final short minEQLevel = bandLevelRange[0];
			
				// A custom preset is a comma-separated list whose first five entries are offsets
				// for bands 0 to 4. Each offset is added to the band's minimum level.
				customPreset = Utils.GetCustomEqPreset(context, preset);
				String[] bandLevels = customPreset.split(",");
				eq1.setBandLevel((short) 0, (short) (Integer.parseInt(bandLevels[0]) + minEQLevel));
				eq1.setBandLevel((short) 1, (short) (Integer.parseInt(bandLevels[1]) + minEQLevel));
				eq1.setBandLevel((short) 2, (short) (Integer.parseInt(bandLevels[2]) + minEQLevel));
				eq1.setBandLevel((short) 3, (short) (Integer.parseInt(bandLevels[3]) + minEQLevel));
				eq1.setBandLevel((short) 4, (short) (Integer.parseInt(bandLevels[4]) + minEQLevel));
			}

			if (preset<100) {
				eq2.usePreset((short) preset);
			} 
			else {
				final short[] bandLevelRange = eq2.getBandLevelRange();
				final short minEQLevel = bandLevelRange[0];
			
				customPreset = Utils.GetCustomEqPreset(context, preset);
				String[] bandLevels = customPreset.split(",");
				eq2.setBandLevel((short) 0, (short) (Integer.parseInt(bandLevels[0]) + minEQLevel));
				eq2.setBandLevel((short) 1, (short) (Integer.parseInt(bandLevels[1]) + minEQLevel));
				eq2.setBandLevel((short) 2, (short) (Integer.parseInt(bandLevels[2]) + minEQLevel));
				eq2.setBandLevel((short) 3, (short) (Integer.parseInt(bandLevels[3]) + minEQLevel));
				eq2.setBandLevel((short) 4, (short) (Integer.parseInt(bandLevels[4]) + minEQLevel));
			}
		}
	}
	private void eqSetEnabled(boolean state) {
		if (isEqSupported) {
			eq1.setEnabled(state);
			eq2.setEnabled(state);
		}
	}

	// BassBoost
	private boolean isBbSupported=true;
	/**
	 * Same scheme as eqInit. The default strength of 500 lies in BassBoost's 0 to 1000 range.
	 */
	private void bbInit() {
		try {
			bb1 = new BassBoost(0, mp1.getAudioSessionId());
		}
		catch (Exception ex) {
			isBbSupported=false;
		}
		if (isBbSupported) {
			isBassBoost = prefs.getBoolean(getString(R.string.pref_key_audio_effects_bb), false);
			short bbStrength = (short)prefs.getInt(getString(R.string.pref_key_audio_effects_bb_level), 500);

			bb1.setEnabled(false);
			bb1.setStrength(bbStrength);
		
			bb2 = new BassBoost(0, mp2.getAudioSessionId());
			bb2.setEnabled(false);
			bb2.setStrength(bbStrength);
		}
	}
	private void bbSetEnabled(boolean state) {
		if (isBbSupported) {
			bb1.setEnabled(state);
			bb2.setEnabled(state);
		}
	}
	private void bbSetStrength(short level) {
		if (isBbSupported) {
			bb1.setStrength(level);
			bb2.setStrength(level);
		}
	}

	// Virtualizer
	private boolean isVrSupported=true;
	/**
	 * Same scheme as bbInit, using the virtualizer's 0 to 1000 strength range.
	 */
	private void vrInit() {
		try {
			vr1 = new Virtualizer(0, mp1.getAudioSessionId());
		}
		catch (Exception ex) {
			isVrSupported=false;
		}
		if (isVrSupported) {
			isVirtualizer = prefs.getBoolean(getString(R.string.pref_key_audio_effects_vr), false);
			short vrStrength = (short)prefs.getInt(getString(R.string.pref_key_audio_effects_vr_level), 500);

			vr1.setEnabled(false);
			vr1.setStrength(vrStrength);
		
			vr2 = new Virtualizer(0, mp2.getAudioSessionId());
			vr2.setEnabled(false);
			vr2.setStrength(vrStrength);
		}
	}
	private void vrSetEnabled(boolean state) {
		if (isVrSupported) {
			vr1.setEnabled(state);
			vr2.setEnabled(state);
		}
	}
	private void vrSetStrength(short level) {
		if (isVrSupported) {
			vr1.setStrength(level);
			vr2.setStrength(level);
		}
	}
	
	// other
	private void readPreferences() {
		// Reloads every preference-backed field. Crossfade sub-settings and battery settings are
		// read only when their feature is on, so earlier values stay otherwise.
		Log.d(TAG,"readPreferences");
		isAudiobookMode=prefs.getBoolean(getString(R.string.pref_key_audiobook_mode), false);
		isShuffle=prefs.getBoolean(getString(R.string.pref_key_shuffle), false);
		repeatState=prefs.getInt(getString(R.string.pref_key_repeat), Consts.REPEAT_OFF);
		isCrossFade=prefs.getBoolean(getString(R.string.pref_key_crossfade_enable), false);
		if (isCrossFade) {
			// The preference holds seconds. Concatenating and parsing turns 7 into 7000.0 ms.
			crossTiming=Float.parseFloat(""+prefs.getInt(getString(R.string.pref_key_crossfade_timing),7)*1000);
			isFadeInCurr=prefs.getBoolean(getString(R.string.pref_key_crossfade_fadein_curr), true);
			isFadeOutPrev=prefs.getBoolean(getString(R.string.pref_key_crossfade_fadeout_prev), true);
		}
		isStartWhenPlug=prefs.getBoolean(getString(R.string.pref_key_start_when_plug), false);
		isPauseWhenUnPlug=prefs.getBoolean(getString(R.string.pref_key_pause_when_unplug), true);
		isScrobbleSLS=prefs.getBoolean(getString(R.string.pref_key_scrobble_sls), false);
		isShowFileName=prefs.getBoolean(getString(R.string.pref_key_show_file_name), false);
		isBatteryWarn=prefs.getBoolean(getString(R.string.pref_key_battery_warn), false);
		if (isBatteryWarn) {
			batteryLevel = prefs.getInt(getString(R.string.pref_key_battery_level), 15);
			// The battery action is stored as a string preference and parsed into the numeric
			// codes used by brBatteryChanged.
			batteryAction = Integer.parseInt(prefs.getString(context.getString(R.string.pref_key_battery_action), "2"));
		}
		isNotificationCover=prefs.getBoolean(getString(R.string.pref_key_notification_cover), true);
		isNotificationBigSize=prefs.getBoolean(getString(R.string.pref_key_notification_big_size), false);
		isShowCover=prefs.getBoolean(getString(R.string.pref_key_show_album_cover), true);
		isAllowCoverFromTag=prefs.getBoolean(getString(R.string.pref_key_allow_cover_from_tag), true);
		// Overrides the speed set by any earlier activity command.
		currentSpeed=prefs.getFloat(getString(R.string.pref_key_mp_speed), 1.0f);
	}
	
	private void getSongCover() {
		if (isShowCover) {
			// Requests a cover at size 320, passing the previous cover to the helper.
			currentCover = AlbumArtHelper.GetSongCover(this, isAllowCoverFromTag, false, currentSong, currentCover, 320);
		}
	}
	private void updateCurrentSong(boolean isNotifyWidgets, boolean isGetSongCover) {
		currentSong=SongRepository.GetCurrentSong(context);
		// When the repository has no current song, the previous duration stays as it was.
		if (currentSong!=null) {
			currentSongDuration=currentSong.GetDuration();
			if (isGetSongCover) getSongCover();
		}
		if (isNotifyWidgets) notifyWidgets(false);
	}
	private void notifyWidgets(boolean isGetSongCover) {
		// Widget updates, including a song-count query, run on a new thread per call. That thread
		// reads the service fields at run time.
		new Thread(new Runnable() {
			public void run() {
				if (currentSong != null) {
					String title;
					if (isShowFileName) title = currentSong.GetFileName();
					else title = currentSong.GetTitle();
					String artist;
					if (isShowFileName) artist = null;
					else artist = currentSong.GetArtist();
					// The "<unknown>" artist is shown as no artist.
					if (artist!=null && artist.equals("<unknown>")) artist=null;
					myWidget41Instance.notifyChange((MainService) context, title, artist,playerState);
					// The position label is the song number over the total count, using the
					// shuffled number when shuffle is on; for example "3/12".
					MyWidget42.getInstance().notifyChange((MainService) context, title, artist, (isShuffle ? currentSong.GetNumShf() : currentSong.GetNum()) + "/" + SongRepository.GetSongsCountFromDB(context), playerState, isShuffle, repeatState, isCrossFade, isShowCover ? currentCover.Img : null);
				}
				else {
					myWidget41Instance.notifyChange((MainService) context, null, null,playerState);
					MyWidget42.getInstance().notifyChange((MainService) context, null, null, null, playerState, isShuffle, repeatState, isCrossFade, null);
				}
			}
		}).start();
	}
	/**
	 * A forced cancel always leaves the foreground and drops the notification. Otherwise it is
	 * removed only when the player is not in the played state.
	 */
	private void myNotificationCancel(boolean isNull,boolean forceCancel) {
		if (forceCancel) {
			stopForeground(true);
			myNotification = null;
		}
		else {
			if (myNotification != null && playerState!=Consts.PLAYER_PLAYED) {
				stopForeground(true);
				if (isNull) myNotification = null;
			}
		}
	}
	private void myNotificationNotify(boolean isGetSongCover) {
		Log.d(TAG,"myNotificationNotify");

		if (isGetSongCover) getSongCover();
		
		String title;
		if (isShowFileName) title=currentSong.GetFileName();
		else title=currentSong.GetTitle();
		String artist;
		if (isShowFileName) artist=null;
		else artist=currentSong.GetArtist();
		if (artist!=null && artist.equals("<unknown>")) artist=null;
		
		Bitmap img=null;
		if (isShowCover) img=currentCover.Img;

		Boolean isCover=isShowCover ? isNotificationCover : false;
		
		// The notification is created on first use and updated in place afterwards. It reads
		// currentSong, so a current song must exist.
		if (myNotification==null) myNotification = new MyNotification(this,title, artist,img,isCover,isNotificationBigSize);
		else myNotification.UpdateInfo(title, artist, playerState,img);
	}
	/**
	 * Broadcasts play state only when scrobbling is enabled, using the current song's tags.
	 */
	private void send_SLS(int state) {
		if (isScrobbleSLS) {
			Intent bCast = new Intent("com.adam.aslfms.notify.playstatechanged");
			bCast.putExtra("state", state);
			bCast.putExtra("app-name", "MD Music");
			bCast.putExtra("app-package", "com.md.mdmusic,app");
			bCast.putExtra("artist", currentSong.GetArtist());
			bCast.putExtra("album", currentSong.GetAlbum());
			bCast.putExtra("track", currentSong.GetTitle());
			// The duration is converted to whole seconds, for example 215400 ms gives 215.
			bCast.putExtra("duration", currentSongDuration / 1000);
			sendBroadcast(bCast);
		}
	}
	
	/**
	 * A full or transient loss pauses playback and marks the focus as lost. Other changes, such as
	 * ducking, are ignored.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				isLostAudioFocus=false;
				// Playback resumes only if a call set needResumePlayback. The 1 s delay goes
				// through HANDLER_PLAY_PAUSE.
				if (needResumePlayback) {
					needResumePlayback=false;
					if (!mpIsPlaying()) {
						mMediaPlayerHandler.sendEmptyMessageDelayed(HANDLER_PLAY_PAUSE,1000);
					}
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				if (mpIsPlaying()) {
					isLostAudioFocus=true;
					playPause(false,false,false,false);
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if (mpIsPlaying()) {
					isLostAudioFocus=true;
					playPause(false,false,false,false);
				}
				break;
		}
	}
}
