/*
 * Static helpers that link the main activity to MainService and redraw the activity's playback
 * widgets. Each sendServ_ method builds an explicit Intent for MainService, puts a command string
 * under "DO" plus, for some commands, a "bool_param" or "int_param" extra, and delivers it with
 * startService. The display and setState methods read state held by MainActivity (theme, dock
 * mode, shuffle, repeat, crossfade) and pick text colors or drawables, with theme 2 selecting the
 * light variants. The toggle methods flip one piece of that state, redraw the matching drawer and
 * dock icons, persist the new value, and then notify the service.
 */
package com.md.mdmusic.appfree.Util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.md.mdmusic.appfree.MainActivity;
import com.md.mdmusic.appfree.MainService;
import com.md.mdmusic.appfree.Model.SongItem;
import com.md.mdmusic.appfree.Model.SongRepository;
import com.md.mdmusic.appfree.R;

public class MainUtils {
	
	
	/**
	 * The requested state travels as "bool_param"; startService hands the intent to the running
	 * service, or starts the service first if it is not running.
	 */
	public static void sendServ_palyPause(Context context, boolean setPlayerState) {
		Intent intentPlayPause = new Intent(context, MainService.class);
		intentPlayPause.putExtra("DO", "activity_play_pause");
		intentPlayPause.putExtra("bool_param", setPlayerState);
		context.startService(intentPlayPause);
	}		
	
	public static void sendServ_nextSong(Context context) {
		Intent intentNext = new Intent(context, MainService.class);
		intentNext.putExtra("DO", "activity_next");
		context.startService(intentNext);
	}
	
	public static void sendServ_prevSong(Context context) {
		Intent intentPrev = new Intent(context, MainService.class);
		intentPrev.putExtra("DO", "activity_prev");
		context.startService(intentPrev);
	}
	
	/**
	 * The target position, in milliseconds, travels as "int_param", the same extra key that
	 * sendServ_setRepeat uses for its state.
	 */
	public static void sendServ_seekTo(Context context, int msec) {
		Intent intentSeek = new Intent(context, MainService.class);
		intentSeek.putExtra("DO", "activity_seek_to");
		intentSeek.putExtra("int_param", msec);
		context.startService(intentSeek);
	}
	
	/**
	 * toggleShuffleState sends this right after the shuffle command, before it rereads the current
	 * song from SongRepository.
	 */
	public static void sendServ_updateCurrentSong(Context context) {
		Intent intent = new Intent(context, MainService.class);
		intent.putExtra("DO", "activity_update_curr_song");
		context.startService(intent);			
	}
	
	public static void sendServ_setShuffle(Context context, boolean state) {
		Intent intent = new Intent(context, MainService.class);
		intent.putExtra("DO", "activity_set_shuffle");
		intent.putExtra("bool_param", state);
		context.startService(intent);		
	}
	
	/**
	 * The state uses the same 0/1/2 values that toggleRepeatState cycles through.
	 */
	public static void sendServ_setRepeat(Context context, int state) {
		Intent intent = new Intent(context, MainService.class);
		intent.putExtra("DO", "activity_set_repeat");
		intent.putExtra("int_param", state);
		context.startService(intent);				
	}
	
	public static void sendServ_getPlayerState(Context context) {
		Intent intent = new Intent(context, MainService.class);
		intent.putExtra("DO", "activity_get_player_state");
		context.startService(intent);				
	}
	
	public static void sendServ_readPrefs(Context context) {
		Intent intent = new Intent(context, MainService.class);
		intent.putExtra("DO", "activity_read_preferences");
		context.startService(intent);				
	}	
	
	public static void sendServ_stop(Context context) {
		Intent intent = new Intent(context, MainService.class);
		intent.putExtra("DO", "activity_stop");
		context.startService(intent);				
	}
	
	/**
	 * Like the other commands without a parameter, this sends only the "DO" string.
	 */
	public static void sendServ_notifyWdg(Context context) {
		Intent intent = new Intent(context, MainService.class);
		intent.putExtra("DO", "activity_notify_wdg");
		context.startService(intent);						
	}
	
	public static void sendServ_getSleepTimerState(Context context) {
		Intent intent = new Intent(context, MainService.class);
		intent.putExtra("DO", "activity_get_sleep_state");
		context.startService(intent);						
	}
	
	
	
	/**
	 * A state of 1 shows the pause icon and any other value shows the play icon. Dock mode picks
	 * the _hr drawables and otherwise the 48dp ones; theme 2 picks the light set, so each state
	 * has four possible images.
	 */
	public static void displayPlayPauseButton(MainActivity activity, int state, int currentTheme) {		
		ImageButton ib_play_pause = (ImageButton) activity.findViewById(R.id.ib_play_pause);
		boolean dock = activity.IsDockMode();
		
		if (state == 1) {
			if (currentTheme == 2) {
				ib_play_pause.setImageResource(dock ? R.drawable.btn_pause_light_hr : R.drawable.btn_pause_light_48dp);
			} else {
				ib_play_pause.setImageResource(dock ? R.drawable.btn_pause_hr : R.drawable.btn_pause_48dp);
			}
		} else {
			if (currentTheme == 2) {
				ib_play_pause.setImageResource(dock ? R.drawable.btn_play_light_hr : R.drawable.btn_play_light_48dp);
			} else {
				ib_play_pause.setImageResource(dock ? R.drawable.btn_play_hr : R.drawable.btn_play_48dp);
			}
		}
	}

	/**
	 * Does nothing unless the scroll indicator is enabled. Page 0 lights the first marker and dims
	 * the second; any other page index lights the second marker, so only two markers are ever
	 * distinguished.
	 */
	public static void changePageIndicator(MainActivity activity) {
		if (activity.IsDisplayingScrollIndicator()) {
			int currentPage = activity.GetVP().getCurrentItem();
			if (currentPage == 0) {
				if (activity.GetCurrentTheme() == 2) {
					activity.findViewById(R.id.v_main_page_1).setBackgroundResource(R.color.holo_light_action_enabled);
					activity.findViewById(R.id.v_main_page_2).setBackgroundResource(R.color.holo_light_action_disabled);
				} else {
					activity.findViewById(R.id.v_main_page_1).setBackgroundResource(R.color.holo_action_enabled);
					activity.findViewById(R.id.v_main_page_2).setBackgroundResource(R.color.holo_action_disabled);				
				}
			} else {
				if (activity.GetCurrentTheme() == 2) {
					activity.findViewById(R.id.v_main_page_1).setBackgroundResource(R.color.holo_light_action_disabled);
					activity.findViewById(R.id.v_main_page_2).setBackgroundResource(R.color.holo_light_action_enabled);					
				} else {
					activity.findViewById(R.id.v_main_page_1).setBackgroundResource(R.color.holo_action_disabled);
					activity.findViewById(R.id.v_main_page_2).setBackgroundResource(R.color.holo_action_enabled);						
				}				
			}				
		}
	}
	
	/**
	 * Fills the title, artist, both time labels and the seek bar from one SongItem.
	 */
	public static void displaySongInfo(MainActivity activity, SongItem currentSong) {
		TextView tv_main_title = (TextView) activity.findViewById(R.id.tv_main_title);
		TextView tv_main_artist = (TextView) activity.findViewById(R.id.tv_main_artist);
		TextView tv_main_time_curr = (TextView) activity.findViewById(R.id.tv_main_time_curr);
		TextView tv_main_time_max = (TextView) activity.findViewById(R.id.tv_main_time_max);
		SeekBar sb_progress = (SeekBar) activity.findViewById(R.id.sb_progress);
		
		// File-name mode shows the file name as the title and hides the artist row entirely.
		if (activity.IsShowFileName()) {
			tv_main_title.setText(currentSong.GetFileName());
			tv_main_artist.setVisibility(View.GONE);
		} else {
			tv_main_title.setText(currentSong.GetTitle());
			String artist = currentSong.GetArtist();
			
			// An artist equal to the literal "<unknown>" hides the row rather than printing that
			// placeholder.
			if (!artist.equals("<unknown>")) {
				tv_main_artist.setVisibility(View.VISIBLE);
				tv_main_artist.setText(artist);
			} else {
				tv_main_artist.setVisibility(View.GONE);
			}
		}
		
		tv_main_time_curr.setText(Utils.Time_IntToStr(currentSong.GetPosition()));
		tv_main_time_max.setText(Utils.Time_IntToStr(currentSong.GetDuration()));
		// Max and progress use the same units as the time labels, so the thumb is proportional;
		// for example, position 30000 of duration 120000 places it a quarter of the way along.
		sb_progress.setMax(currentSong.GetDuration());
		sb_progress.setProgress(currentSong.GetPosition());
	}
	
	/**
	 * Shuffle is shown only by the label's color: the default color when on, the disabled color
	 * when off.
	 */
	public static void displayShuffleIndicator(MainActivity activity) {
		TextView tv_main_shuffle = (TextView) activity.findViewById(R.id.tv_main_shuffle);
		
		if (activity.IsShuffle()) {
			tv_main_shuffle.setTextColor(activity.GetDefaultTextColor());
		} else {
			tv_main_shuffle.setTextColor(activity.GetDisabledTextColor());
		}		
	}
	
	public static void displayCrossFadeIndicator(MainActivity activity) {
		TextView tv_main_cross = (TextView) activity.findViewById(R.id.tv_main_cross);

		if (activity.IsCrossFade()) {
			tv_main_cross.setTextColor(activity.GetDefaultTextColor());
		} else {
			tv_main_cross.setTextColor(activity.GetDisabledTextColor());
		}				
	}
	
	/**
	 * State 0 shows "R" dimmed, and state 2 shows "R1" enabled. State 1 only switches the color
	 * and keeps whatever text the label already has. Values outside 0–2 change nothing.
	 */
	public static void displayRepeatIndicator(MainActivity activity) {
		TextView tv_main_repeat = (TextView) activity.findViewById(R.id.tv_main_repeat);
		
		switch (activity.GetRepeatState()) {
			case 0:
				tv_main_repeat.setText("R");
				tv_main_repeat.setTextColor(activity.GetDisabledTextColor());
				break;
				
			case 1:
				tv_main_repeat.setTextColor(activity.GetDefaultTextColor());
				break;
				
			case 2:
				tv_main_repeat.setText("R1");
				tv_main_repeat.setTextColor(activity.GetDefaultTextColor());
				break;
		}				
	}	
	
	public static void displayNumCurr(MainActivity activity, SongItem currentSong) {
		TextView tv_main_num_curr = (TextView) activity.findViewById(R.id.tv_main_num_curr);
		
		// With shuffle on, both numbers are shown: song number 5 with shuffle number 12 gives
		// "5(12)"; with shuffle off it shows just "5".
		tv_main_num_curr.setText((activity.IsShuffle()) ? currentSong.GetNum() + "(" + currentSong.GetNumShf() + ")" : "" + currentSong.GetNum());		
	}	
	
	
	/**
	 * The private setState helpers take a plain View and cast it to ImageView. isHR selects the
	 * _hr drawables used on the dock page, and otherwise the action-bar icons used in the drawer.
	 */
	private static void setStateShuffle(View view, boolean state, int currTheme, boolean isHR) {
		if (state) {
			((ImageView) view).setImageResource((currTheme == 2)
					? (isHR ? R.drawable.ic_shuffle_light_hr : R.drawable.ic_action_shuffle_light)
							: (isHR ? R.drawable.ic_shuffle_dark_hr : R.drawable.ic_action_shuffle_dark));
		} else {
			((ImageView) view).setImageResource((currTheme == 2)
					? (isHR ? R.drawable.ic_shuffle_light_off_hr : R.drawable.ic_action_shuffle_light_off)
							: (isHR ? R.drawable.ic_shuffle_dark_off_hr : R.drawable.ic_action_shuffle_dark_off));
		}
	}
	
	private static void setStateCrossfade(View view, boolean state, int currTheme, boolean isHR) {
		if (state) {
			((ImageView) view).setImageResource((currTheme == 2)
					? (isHR ? R.drawable.ic_crossfade_light_hr : R.drawable.ic_action_crossfade_light)
							: (isHR ? R.drawable.ic_crossfade_dark_hr : R.drawable.ic_action_crossfade_dark));
		} else {
			((ImageView) view).setImageResource((currTheme == 2)
					? (isHR ? R.drawable.ic_crossfade_light_off_hr : R.drawable.ic_action_crossfade_light_off)
							: (isHR ? R.drawable.ic_crossfade_dark_off_hr : R.drawable.ic_action_crossfade_dark_off));
		}		
	}
	
	/**
	 * Repeat states 0, 1 and 2 map to off, repeat and repeat-once icons. Any other value leaves
	 * the image unchanged.
	 */
	private static void setStateRepeat(View view, int state, int currTheme, boolean isHR) {
		switch (state) {
			case 0:
				((ImageView) view).setImageResource((currTheme == 2)
						? (isHR ? R.drawable.ic_repeat_light_off_hr : R.drawable.ic_action_repeat_light_off) 
								: (isHR ? R.drawable.ic_repeat_dark_off_hr : R.drawable.ic_action_repeat_dark_off));
				break;					
					
			case 1:
				((ImageView) view).setImageResource((currTheme == 2)
						? (isHR ? R.drawable.ic_repeat_light_hr : R.drawable.ic_action_repeat_light) 
								: (isHR ? R.drawable.ic_repeat_dark_hr : R.drawable.ic_action_repeat_dark));
				break;
				
			case 2:
				((ImageView) view).setImageResource((currTheme == 2)
						? (isHR ? R.drawable.ic_repeat_once_light_hr : R.drawable.ic_action_repeat_once_light)
								: (isHR ? R.drawable.ic_repeat_once_dark_hr : R.drawable.ic_action_repeat_once_dark));
				break;					
		}		
	}
	
	/**
	 * Dock mode has no _hr variant because only the drawer shows this icon.
	 */
	private static void setStateDockMode(View view, boolean state, int currTheme) {		
		if (state) {
			((ImageView) view).setImageResource((currTheme == 2)
					? R.drawable.ic_action_dock_light : R.drawable.ic_action_dock_dark);
		} else {
			((ImageView) view).setImageResource((currTheme == 2)
					? R.drawable.ic_action_dock_light_off : R.drawable.ic_action_dock_dark_off);			
		}		
	}	
	
	/**
	 * The dock page always uses the _hr icons. Dock mode has no button on this page.
	 */
	public static void initDockButtons(MainActivity activity, View page) {		
		MainUtils.setStateShuffle(page.findViewById(R.id.ib_shuffle), activity.IsShuffle(), activity.GetCurrentTheme(), true);
		MainUtils.setStateRepeat(page.findViewById(R.id.ib_repeat), activity.GetRepeatState(), activity.GetCurrentTheme(), true);		
		MainUtils.setStateCrossfade(page.findViewById(R.id.ib_crossfade), activity.IsCrossFade(), activity.GetCurrentTheme(), true);	
	}
	
	/**
	 * Refreshes all four drawer icons from the activity's current state, using the non-HR
	 * drawables.
	 */
	public static void onDrawerOpen(MainActivity activity) {
		setStateShuffle(activity.findViewById(R.id.iv_drawer_shuffle), activity.IsShuffle(), activity.GetCurrentTheme(), false);
		setStateRepeat(activity.findViewById(R.id.iv_drawer_repeat), activity.GetRepeatState(), activity.GetCurrentTheme(), false);		
		setStateCrossfade(activity.findViewById(R.id.iv_drawer_crossfade), activity.IsCrossFade(), activity.GetCurrentTheme(), false);	
		setStateDockMode(activity.findViewById(R.id.iv_drawer_dock), activity.IsDockMode(), activity.GetCurrentTheme());
	}
		
	/**
	 * Either view may be null; only the views that are passed in are redrawn.
	 */
	public static void toggleShuffleState(MainActivity activity, View drawerView, View dockView) {
		
		if (activity.IsShuffle()) {
			activity.SetIsShuffle(false);
		} else {
			activity.SetIsShuffle(true);			
			// Turning shuffle on reorders the repository starting from the current song's number,
			// and only when a song is loaded.
			if (activity.GetCurrentSong() != null) SongRepository.Shuffle(activity, activity.GetCurrentSong().GetNum());			
		}

		if (drawerView != null) setStateShuffle(drawerView, activity.IsShuffle(), activity.GetCurrentTheme(), false);
		if (dockView != null) setStateShuffle(dockView, activity.IsShuffle(), activity.GetCurrentTheme(), true);
		// Stored in the "settings" table as 1 or 0.
		Utils.WriteToDB_Int(activity, "settings", "shuffle", !activity.IsShuffle() ? 0 : 1);		
		// The service gets the new flag first, and then the update request, before the activity
		// reloads its current song.
		MainUtils.sendServ_setShuffle(activity, activity.IsShuffle());				
		MainUtils.sendServ_updateCurrentSong(activity);
		// The song is reread from the repository so that the shuffle number shown next matches the
		// new order. It may come back null, which the next line guards against.
		activity.SetCurrentSong(SongRepository.GetCurrentSong(activity));
		if (activity.GetCurrentSong() != null) displayNumCurr(activity, activity.GetCurrentSong());
		displayShuffleIndicator(activity);		
	}
	
	/**
	 * Unlike shuffle and repeat, crossfade is kept in SharedPreferences under the crossfade
	 * preference key, not in the settings table.
	 */
	public static void toggleCrossFade(MainActivity activity, View drawerView, View dockView) {
		if (activity.IsCrossFade()) {
			activity.SetIsCrossFade(false);
		} else {
			activity.SetIsCrossFade(true);
		}
		if (drawerView != null) setStateCrossfade(drawerView, activity.IsCrossFade(), activity.GetCurrentTheme(), false);
		if (dockView != null) setStateCrossfade(dockView, activity.IsCrossFade(), activity.GetCurrentTheme(), true);
		SharedPreferences.Editor editor = activity.GetPrefs().edit();
		editor.putBoolean(activity.getString(R.string.pref_key_crossfade_enable), activity.IsCrossFade());
		// commit writes synchronously, so the preference is already stored when the service is
		// asked to reread its preferences on the next line.
		editor.commit();
		MainUtils.sendServ_readPrefs(activity);
		displayCrossFadeIndicator(activity);				
	}

	
	/**
	 * Cycles through the states 0→1→2→0. Any other value is left as it is, but it is still stored,
	 * sent to the service and displayed.
	 */
	public static void toggleRepeatState(MainActivity activity, View drawerView, View dockView) {
		
		switch (activity.GetRepeatState()) {
			case 0:
				activity.SetRepeatState(1);
				break;
					
			case 1:
				activity.SetRepeatState(2);
				break;
			
			case 2:
				activity.SetRepeatState(0);
				break;
		}
		if (drawerView != null) setStateRepeat(drawerView, activity.GetRepeatState(), activity.GetCurrentTheme(), false);
		if (dockView != null) setStateRepeat(dockView, activity.GetRepeatState(), activity.GetCurrentTheme(), true);
		// Stored as the raw state number under "repeat" in the "settings" table.
		Utils.WriteToDB_Int(activity, "settings", "repeat", activity.GetRepeatState());
		MainUtils.sendServ_setRepeat(activity, activity.GetRepeatState());
		displayRepeatIndicator(activity);				
	}	
		
	/**
	 * Dock mode is only stored in SharedPreferences. No command goes to the service, and the
	 * play/pause and dock-page icons are not redrawn here.
	 */
	public static void toggleDockMode(MainActivity activity, View drawerView) {
		if (activity.IsDockMode()) {
			activity.SetIsDockMode(false);
		} else {
			activity.SetIsDockMode(true);
		}		
		if (drawerView != null) setStateDockMode(drawerView, activity.IsDockMode(), activity.GetCurrentTheme());
		SharedPreferences.Editor editor = activity.GetPrefs().edit();
		editor.putBoolean(activity.getString(R.string.pref_key_dock_mode), activity.IsDockMode());
		editor.commit();		
	}	

}
