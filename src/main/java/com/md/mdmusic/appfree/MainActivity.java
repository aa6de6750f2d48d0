/*
 * Runs the main player screen. It reads display and playback settings from the default shared
 * preferences, then builds a cover page and a queue list, either as ViewPager pages (portrait or
 * dock mode) or side by side (plain landscape). It controls playback only through Utils.sendServ_*
 * requests to a separate service. The service answers with local broadcasts whose "DO" extra
 * selects an action, and mMessageReceiver turns these into updates of the play button, seek bar,
 * queue and current song. songItems must be loaded before currentSong's list index can be found,
 * and delayed Handler messages run drawer actions and activity restarts.
 */
package com.md.mdmusic.appfree;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.md.mdmusic.appfree.Dialog.DialogSleep;
import com.md.mdmusic.appfree.Dialog.DialogTheme;
import com.md.mdmusic.appfree.Model.ArtCover;
import com.md.mdmusic.appfree.Model.MyTheme;
import com.md.mdmusic.appfree.Model.PlRepository;
import com.md.mdmusic.appfree.Model.SongItem;
import com.md.mdmusic.appfree.Model.SongRepository;
import com.md.mdmusic.appfree.Util.AddToPlaylistHelper;
import com.md.mdmusic.appfree.Util.AlbumArtHelper;
import com.md.mdmusic.appfree.Util.ChooseUtils;
import com.md.mdmusic.appfree.Util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Acts as its own listener for drawer items, view clicks (dispatched by view id in onClick) and
 * the progress seek bar.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "myLog_ActivityMain";

    /**
     * Request code passed with the storage read permission request made in onCreate.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;

    /**
     * Ids for context menu items, dispatched by the switch in onContextItemSelected, so each must
     * be distinct. CM_SEND and CM_DELETE are submenu headers; only their children carry actions.
     */
    final int CM_USE_AS_RINGTONE = 1;
    final int CM_SEARCH_VIDEO = 2;
    final int CM_SEARCH_WEB = 7;
    final int CM_SEND = 3;
    final int CM_SEND_TEXT = 4;
    final int CM_SEND_COVER = 5;
    final int CM_SEND_AUDIO = 6;
    final int CM_DELETE = 8;
    final int CM_DELETE_FROM_QUEUE = 9;
    final int CM_DELETE_FROM_PL = 10;
    final int CM_DELETE_FROM_SD = 11;
    final int CM_SAVE_QUEUE = 12;
    final int CM_ADD_TO_PL = 13;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this object. After
     * restartActivity the new instance may be created before the old one is destroyed, and the
     * guard keeps the old one from clearing it.
     */
    public static Activity Instance = null;

    private Context context;
    private NavigationView navigationView;
    /**
     * Snapshot read from SongRepository. Its pos is an index into songItems and is valid only
     * after setPosCurrentSong has run against the current list.
     */
    private SongItem currentSong;
    /**
     * Queue as last read by displayPlayList(true). displayPlayList(false) rebuilds the adapter
     * from this same list.
     */
    private ArrayList<SongItem> songItems;
    /**
     * First visible row (pl_fp) and that row's top offset in pixels (pl_fpf), stored by
     * saveListPlPos and reapplied by restoreListPlPos. Both stay -1 until the first save.
     */
    private int pl_fp = -1;
    private int pl_fpf = -1;
    /**
     * Set by a tap on the list, so the next markPlPos keeps the user's scroll position instead of
     * jumping; markPlPos clears it.
     */
    private boolean isClick = false;
    /**
     * True when the queue holds a cue track; the "save queue" context item is then left out.
     */
    private boolean isCueInQueue = false;
    private SharedPreferences prefs = null;
    /**
     * Set just before opening preferences. onStop then skips the hide-notification request, and
     * onResume re-reads the changed settings and clears it.
     */
    private boolean isPreferences = false;
    boolean isShowFileName = false;
    boolean isHideArtist = false;
    boolean isSplitList = false;
    private boolean isFullscreen = false;
    private boolean isDockMode = false;
    private boolean isDockMode_KeepScreenOn = false;
    private boolean isShowScrollIndicator = true;
    boolean isAudiobookMode = false;
    /**
     * Whether this layout shows the page indicator: false in plain landscape and whenever the
     * cover page or the indicator setting is off. When true, vp is always non-null.
     */
    private boolean isDisplayingScrollIndicator = true;

    /**
     * Passed into AlbumArtHelper.GetSongCover as the previous cover and replaced by its result on
     * each load.
     */
    private ArtCover currentCover = new ArtCover();

    private boolean isAllowCoverFromTag = true;
    private String rootFolder;
    private boolean isShuffle = false;
    private int repeatState = Consts.REPEAT_OFF;
    private boolean isCrossFade = false;

    /**
     * Time in ms of the last list scroll state change, or -1 when none counts. markPlPos leaves
     * the list where it is for 11 s after a scroll.
     */
    private long lastScrollTime = -1;

    /**
     * Seek steps in ms. These defaults are overwritten in onCreate by the saved setting times
     * 10000.
     */
    private int stepRewind1 = 10000;
    private int stepRewind2 = 30000;

    private ListView lv_songs;
    private AudioManager audio_manager;
    private TextView tv_main_time_curr;
    private ViewPager vp;
    private ImageView iv_cover;
    private SeekBar sb_progress;
    private ImageButton ib_play_pause;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Message codes for mHandler. Drawer actions post them with a 300 ms delay; HDL_SET_PLAY_IMG
     * uses 220 ms.
     */
    final int HDL_START_PREFERENCES = 1;
    final int HDL_DLG_SLEEP_TIMER = 3;
    final int HDL_RESTART_ACTIVITY = 7;
    final int HDL_SET_PLAY_IMG = 8;
    final int HDL_DLG_THEME = 9;
    final int HDL_TOGGLE_AUDIOBOOK_MODE = 10;

    private int currentApiVersion;
    /**
     * Last state reported by the service. It decides whether the seek bar accepts touches and how
     * displaySongInfo sets the progress.
     */
    private int playerState = Consts.PLAYER_PAUSED;
    private MyTheme myTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "main: onCreate");

        // Preferences and theme must be read before setTheme, and setTheme must run before
        // setContentView so the layout inflates with the chosen style.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        myTheme = new MyTheme(this);
        setTheme(myTheme.StyleMain());

        isFullscreen = prefs.getBoolean(getString(R.string.pref_key_fullscreen),false);
        isDockMode = prefs.getBoolean(getString(R.string.pref_key_dock_mode),false);
        // Keep-screen-on applies only in dock mode; otherwise the flag stays false whatever the
        // stored setting is.
        if(isDockMode) isDockMode_KeepScreenOn = prefs.getBoolean(getString(R.string.pref_key_keep_screen_on),true);
        isAudiobookMode = prefs.getBoolean(getString(R.string.pref_key_audiobook_mode),false);
        Utils.SetScreenMode(this, isFullscreen, isDockMode_KeepScreenOn);

        // Publishes this instance and finishes the EQ and chooser activities if their Instance
        // fields are set.
        Instance = this;
        if(ActivityEQ.Instance != null) ActivityEQ.Instance.finish();
        if(ActivityChoose.Instance != null) ActivityChoose.Instance.finish();

        // Dock mode has its own layout, which is why toggling dock mode needs a restart.
        if (isDockMode) setContentView(R.layout.activity_main_d);
        else setContentView(R.layout.activity_main);

        context = this;

        currentApiVersion = Build.VERSION.SDK_INT;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // On pre-Lollipop devices with a light theme, a separate shadow view is shown under the
        // toolbar.
        if(currentApiVersion < Build.VERSION_CODES.LOLLIPOP && !myTheme.IsDarkTheme()){
            View toolbar_shadow = findViewById(R.id.toolbar_shadow);
            toolbar_shadow.setVisibility(View.VISIBLE);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Syncs the toolbar's drawer icon with the drawer's current open or closed state.
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Asks for the permission only when it is missing and no rationale should be shown; if a
        // rationale is due, nothing is requested here.
        if(!Utils.SelfPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)){
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
        }

        audio_manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        tv_main_time_curr = (TextView) findViewById(R.id.tv_main_time_curr);
        sb_progress = (SeekBar) findViewById(R.id.sb_progress);
        sb_progress.setOnSeekBarChangeListener(this);
        // sbOnTouchListener consumes touches while the player is paused, so the bar can be dragged
        // only in other states.
        sb_progress.setOnTouchListener(sbOnTouchListener);
        // Pre-Lollipop progress drawables are tinted white with a colour filter.
        if(currentApiVersion < Build.VERSION_CODES.LOLLIPOP) sb_progress.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        isShowCover = prefs.getBoolean(getString(R.string.pref_key_show_album_cover),true);
        isAllowCoverFromTag = prefs.getBoolean(getString(R.string.pref_key_allow_cover_from_tag),true);
        // The scroll indicator needs the cover page; with one page there is nothing to indicate.
        isShowScrollIndicator = isShowCover && prefs.getBoolean(getString(R.string.pref_key_show_scroll_indicator),true);
        isDisplayingScrollIndicator = isShowScrollIndicator;

        //------ opredelyaem shirinu imageView ------------
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width_px = size.x;
        int height_px = size.y;
        int orientation = getResources().getConfiguration().orientation;
        Log.d(TAG, "main:  orientation=" + orientation);
        // Target width for the loaded cover: the full screen width in portrait and half of it in
        // landscape, e.g. 1920 px wide gives 960. Plain landscape with a cover recomputes it
        // below.
        if(orientation == Configuration.ORIENTATION_PORTRAIT) imageViewWidth = width_px; else imageViewWidth = width_px / 2;

        //------ nachinaem zapolnennie ------------
        View v_cover = null;
        // ViewPager layout for portrait and for docked landscape. The cover page, if shown, is
        // page 0, and the list is always the last page.
        if (orientation == Configuration.ORIENTATION_PORTRAIT || (orientation == Configuration.ORIENTATION_LANDSCAPE && isDockMode)){
            if (isShowCover) {
                v_cover = getLayoutInflater().inflate(R.layout.line_cover, null);
                iv_cover = (ImageView) v_cover.findViewById(R.id.iv_cover);
            }

            // In this branch the list is created in code as a pager page rather than taken from
            // the layout.
            lv_songs = new ListView(context);
            lv_songs.setDrawSelectorOnTop(true);

            Vector<View> pages = new Vector<View>();
            if (isShowCover) pages.add(v_cover);
            pages.add(lv_songs);

            vp = (ViewPager) findViewById(R.id.viewpager);
            CustomPagerAdapter adapter = new CustomPagerAdapter(context, pages);
            vp.setAdapter(adapter);
            // Restores the page index last stored by savePage.
            vp.setCurrentItem(prefs.getInt(getString(R.string.pref_key_main_page), 0));
            vp.setOnPageChangeListener(onPageChangeListener);
        } else {            // landscape
            // Plain landscape takes the list and cover from the layout, side by side, with no
            // pager and no page indicator.
            isDisplayingScrollIndicator = false;
            lv_songs = (ListView) findViewById(R.id.lv_songs);
            RelativeLayout rl_cover = (RelativeLayout) findViewById(R.id.rl_cover);
            iv_cover = (ImageView) findViewById(R.id.iv_cover);

            if (isShowCover) {
                int width_dp = getResources().getConfiguration().screenWidthDp;
                int height_dp = getResources().getConfiguration().screenHeightDp;
                Log.d(TAG, "main:  width_dp=" + width_dp);
                Log.d(TAG, "main:  height_dp=" + height_dp);
                // k is pixels per dp, e.g. 1920 px over 640 dp gives 3.
                float k = (float) width_px / width_dp;
                Log.d(TAG, "main:  k=" + k);
                // The cover's width is set to the screen height in dp minus fixed amounts (56, 48,
                // 26 unless fullscreen, and 2), converted back to px. Example: height 1080 px at k
                // 3 is 360 dp, minus 132 is 228 dp, so the width is 684 px; in fullscreen it is
                // 254 dp, or 762 px.
                float rlCoverWidth = (height_px / k - 56 - 48 - (isFullscreen ? 0:26) - 2 ) * k; // px = dp * k;
                Log.d(TAG, "main:  rlCoverWidth=" + rlCoverWidth);
                imageViewWidth = Math.round(rlCoverWidth);
                rl_cover.getLayoutParams().width = imageViewWidth;
            }
            else
                rl_cover.setVisibility(View.GONE);
        }

        // Single choice mode lets setItemChecked highlight the current song.
        lv_songs.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        isShuffle = prefs.getBoolean(getString(R.string.pref_key_shuffle),false);
        repeatState = prefs.getInt(getString(R.string.pref_key_repeat),Consts.REPEAT_OFF);
        isCrossFade = prefs.getBoolean(getString(R.string.pref_key_crossfade_enable),false);
        isShowFileName = prefs.getBoolean(getString(R.string.pref_key_show_file_name),false);
        isHideArtist = prefs.getBoolean(getString(R.string.pref_key_hide_artist),false);
        isSplitList = prefs.getBoolean(getString(R.string.pref_key_split_list),false);
        // When no root folder is saved, the external storage root is used.
        rootFolder =  prefs.getString(getString(R.string.pref_key_root_folder),Environment.getExternalStorageDirectory().getPath());
        // Steps are stored in tens of seconds: the defaults 1 and 3 give 10000 and 30000 ms.
        stepRewind1 = prefs.getInt(getString(R.string.pref_key_rewind_step1),1) * 10 * 1000;
        stepRewind2 = prefs.getInt(getString(R.string.pref_key_rewind_step2),3) * 10 * 1000;

        // In dock mode, a root still equal to the storage root is replaced by
        // Utils.GetRootMusicFolder and saved.
        if(isDockMode) determineRootMusicFolder();

        // Brings the drawer items' check and enabled states in line with the loaded settings.
        setShuffleStateUI();
        setRepeatStateUI();
        setCrossfadeStateUI();
        setFullscreenModeUI();
        setDockModeUI();
        setAudiobookModeUI();
        setBtnSpeedUI();

        // onCreate itself never draws the queue or the current song; displayPlayList and
        // displayCurrentSong run later from mMessageReceiver or onActivityResult.
        Utils.sendServ_getPlayerState(context);

        // Only acts when isDisplayingScrollIndicator is true, which guarantees vp was set above.
        changePageIndicator();

        lv_songs.setOnItemClickListener(songsItemClickListener);
        lv_songs.setOnScrollListener(songsItemScrollListener);
        lv_songs.setOnCreateContextMenuListener(this);
        // The cover gets the same context menu; onCreateContextMenu tells the cover and the list
        // apart by view id.
        if(isShowCover) iv_cover.setOnCreateContextMenuListener(this);

        // Receives service messages on this action; unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter("md.android.intent.action.main"));

        ib_play_pause = (ImageButton) findViewById(R.id.ib_play_pause);
        ib_play_pause.setOnLongClickListener(playPauseOnLongClickListener);

        // Snackbar parent for AddToPlaylistHelper, laid over the screen; it is empty, so touches
        // pass through.
        coordinatorLayout = new CoordinatorLayout(context);
        addContentView(coordinatorLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    //==============================================================================
    //=== menu
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        boolean isCloseDrawer = true;
        // Each case either acts at once or posts a delayed handler message; the drawer is closed
        // afterwards unless isCloseDrawer is cleared.
        int id = item.getItemId();

        switch (id){
            case R.id.nav_shuffle:      toggleShuffleState();
                break;
            case R.id.nav_repeat:       toggleRepeatState();
                                        // Repeat keeps the drawer open, so repeated taps cycle
                                        // through the three states with the icon visible.
                                        isCloseDrawer = false;
                break;
            case R.id.nav_crossfade:    toggleCrossfadeState();
                break;
            // Fullscreen takes effect immediately through SetScreenMode, without a restart.
            case R.id.nav_fullscreen_mode:  isFullscreen = !isFullscreen;
                                            navigationView.getMenu().findItem(R.id.nav_fullscreen_mode).setChecked(isFullscreen);
                                            Utils.SavePreferenceBoolean(context, R.string.pref_key_fullscreen, isFullscreen);
                                            Utils.SetScreenMode(context, isFullscreen, isDockMode_KeepScreenOn);
                break;
            case R.id.nav_dock_mode:        toggleDockMode();
                break;
            case R.id.nav_audiobook_mode: {
                                                // These actions run 300 ms later through mHandler,
                                                // after this method has begun closing the drawer.
                                                mHandler.sendEmptyMessageDelayed(HDL_TOGGLE_AUDIOBOOK_MODE, 300);
                }
                break;
            case R.id.nav_sleep_timer:  mHandler.sendEmptyMessageDelayed(HDL_DLG_SLEEP_TIMER,300);
                break;
            case R.id.nav_theme:        mHandler.sendEmptyMessageDelayed(HDL_DLG_THEME,300);
                break;
            // The flag is set before preferences open, so onStop and onResume treat the trip as a
            // visit to settings.
            case R.id.nav_prefs:    isPreferences = true;
                                    mHandler.sendEmptyMessageDelayed(HDL_START_PREFERENCES,300);
                    break;
            default:            break;
        }

        if (isCloseDrawer) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }
        return true;
    }

    /**
     * Flips and saves the flag, reshuffles the repository around the current song only when
     * turning shuffle on with a song current, and informs the service. It then re-reads the
     * current song, because displayNumCurr shows the shuffled number when shuffle is on.
     */
    private void toggleShuffleState(){
        isShuffle = !isShuffle;
        setShuffleStateUI();
        // save
        Utils.SavePreferenceBoolean(context, R.string.pref_key_shuffle, isShuffle);
        // Shuffle
        int currentSongNum = SongRepository.GetCurrentSongNum(context);
        if (isShuffle && currentSongNum != -1)  SongRepository.Shuffle(context, currentSongNum);
        Utils.sendServ_setShuffle(context, isShuffle);
        Utils.sendServ_updateCurrentSong(context);
        currentSong = SongRepository.GetCurrentSong(context);
        if(currentSong != null) displayNumCurr();
    }

    /**
     * Cycles OFF, ON, ONCE, then back to OFF; any other stored value is left unchanged. The new
     * value is saved and sent to the service.
     */
    private void toggleRepeatState(){
        if(repeatState == Consts.REPEAT_OFF) repeatState = Consts.REPEAT_ON;
        else if(repeatState == Consts.REPEAT_ON) repeatState = Consts.REPEAT_ONCE;
        else if(repeatState == Consts.REPEAT_ONCE) repeatState = Consts.REPEAT_OFF;
        setRepeatStateUI();
        // save
        Utils.SavePreferenceInt(context, R.string.pref_key_repeat, repeatState);
        Utils.sendServ_setRepeat(context, repeatState);
    }

    /**
     * The service learns the new crossfade state by re-reading preferences, so the value has to be
     * saved before sendServ_readPrefs.
     */
    private void toggleCrossfadeState(){
        isCrossFade = !isCrossFade;
        setCrossfadeStateUI();
        Utils.SavePreferenceBoolean(context, R.string.pref_key_crossfade_enable, isCrossFade);
        Utils.sendServ_readPrefs(context);
    }

    /**
     * The new value is saved, and the activity restarts 300 ms later so onCreate inflates the
     * matching layout.
     */
    private void toggleDockMode(){
        if(isDockMode) {
            isDockMode = false;
        } else {
            isDockMode = true;
        }
        Utils.SavePreferenceBoolean(context, R.string.pref_key_dock_mode, isDockMode);
        // restart activitya
        mHandler.sendEmptyMessageDelayed(HDL_RESTART_ACTIVITY,300);
    }

    /**
     * Flips the mode, updates the drawer and the bottom bar, saves the setting and tells the
     * service.
     */
    private void toggleAudiobookMode(){
        isAudiobookMode = !isAudiobookMode;
        setAudiobookModeUI();
        Utils.SavePreferenceBoolean(context, R.string.pref_key_audiobook_mode, isAudiobookMode);
        Utils.sendServ_setAudiobook(context, isAudiobookMode);
    }

    private void setShuffleStateUI(){
        navigationView.getMenu().findItem(R.id.nav_shuffle).setChecked(isShuffle);
    }

    /**
     * Repeat shows as checked for both ON and ONCE; ONCE also switches to the repeat-one icon.
     */
    private void setRepeatStateUI(){
        navigationView.getMenu().findItem(R.id.nav_repeat).setChecked(repeatState == Consts.REPEAT_ON || repeatState == Consts.REPEAT_ONCE);
        if (repeatState == Consts.REPEAT_ONCE)  navigationView.getMenu().findItem(R.id.nav_repeat).setIcon(R.drawable.ic_repeat_one_24dp);
        else  navigationView.getMenu().findItem(R.id.nav_repeat).setIcon(R.drawable.ic_repeat_24dp);
    }

    private void setCrossfadeStateUI(){
        navigationView.getMenu().findItem(R.id.nav_crossfade).setChecked(isCrossFade);
    }

    private void setFullscreenModeUI(){
        navigationView.getMenu().findItem(R.id.nav_fullscreen_mode).setChecked(isFullscreen);
    }

    /**
     * Audiobook mode cannot be toggled while in dock mode.
     */
    private void setDockModeUI(){
        navigationView.getMenu().findItem(R.id.nav_dock_mode).setChecked(isDockMode);
        navigationView.getMenu().findItem(R.id.nav_audiobook_mode).setEnabled(!isDockMode);
    }

    /**
     * In dock mode only the check state changes. Otherwise audiobook mode disables the crossfade
     * and dock items and shows the audiobook bar, with the speed button only on API 23 and later.
     */
    private void setAudiobookModeUI(){
        navigationView.getMenu().findItem(R.id.nav_audiobook_mode).setChecked(isAudiobookMode);
        if (!isDockMode) {
            navigationView.getMenu().findItem(R.id.nav_crossfade).setEnabled(!isAudiobookMode);
            navigationView.getMenu().findItem(R.id.nav_dock_mode).setEnabled(!isAudiobookMode);
            LinearLayout ll = (LinearLayout) findViewById(R.id.ll_bottom_audio_book);
            ll.setVisibility(isAudiobookMode ? View.VISIBLE : View.GONE);
            if (isAudiobookMode && currentApiVersion >= Build.VERSION_CODES.M)
                findViewById(R.id.ib_speed).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the saved speed with two decimals and an "x", e.g. 1.0 becomes "1.00x". This runs only
     * where the speed button is shown.
     */
    private void setBtnSpeedUI(){
        if (isAudiobookMode  && currentApiVersion >= Build.VERSION_CODES.M) {
            float speed = prefs.getFloat(getString(R.string.pref_key_mp_speed), 1.0f);
            Button btn = (Button) findViewById(R.id.ib_speed);
            btn.setText(String.format("%.2f",speed) + "x");
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does it leave the
        // activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    //==============================================================================
    //=== context menu
    AdapterView.AdapterContextMenuInfo acmi = null;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        SongItem songItem = null;
        String title = "";
        // The cover menu acts on currentSong; a list menu acts on the row under the long press.
        if (v.getId() == R.id.iv_cover){
            songItem = currentSong;
            acmi = null;
        } else {
            ListView lv = (ListView) v;
            acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            songItem = (SongItem) lv.getItemAtPosition(acmi.position);
        }
        if (songItem != null) {
            // The header names the file or the title, following the same setting as the list.
            title = getString(R.string.file) + " '" + (isShowFileName ? songItem.GetFileName() : songItem.GetTitle()) + "'";
            View v_header = getLayoutInflater().inflate(R.layout.context_menu_header, null);
            TextView tv_title = (TextView) v_header.findViewById(R.id.tv_title);
            tv_title.setText(title);
            menu.setHeaderView(v_header);
            menu.add(Menu.NONE, CM_USE_AS_RINGTONE, Menu.NONE, R.string.menu_use_as_ringtone);
            menu.add(Menu.NONE, CM_SEARCH_VIDEO, Menu.NONE, R.string.search_video);
            menu.add(Menu.NONE, CM_SEARCH_WEB, Menu.NONE, R.string.search_web);
            SubMenu mnu_send = menu.addSubMenu(Menu.NONE, CM_SEND, Menu.NONE, getString(R.string.send));
            mnu_send.add(1, CM_SEND_TEXT, 0, getString(R.string.send_text));
            if(isShowCover) mnu_send.add(1, CM_SEND_COVER, 0, getString(R.string.send_cover));
            mnu_send.add(1, CM_SEND_AUDIO, 0, getString(R.string.send_audio));
            menu.add(Menu.NONE, CM_ADD_TO_PL, Menu.NONE, R.string.add_to_playlist);
            // The "save queue" item is left out while the queue holds a cue track.
            if (!isCueInQueue) menu.add(Menu.NONE, CM_SAVE_QUEUE, Menu.NONE, R.string.save_queue);
            SubMenu mnu_del = menu.addSubMenu(Menu.NONE, CM_DELETE, Menu.NONE, getString(R.string.delete));
            mnu_del.add(1, CM_DELETE_FROM_QUEUE, 0, getString(R.string.from_queue));
            // "From playlist" appears only for items with a non-zero playlist id, and its label
            // names that playlist.
            if (songItem.GetPlID() != 0) mnu_del.add(1, CM_DELETE_FROM_PL, 0, getString(R.string.from_playlist) + " \"" + songItem.GetPlName() + "\"");
            mnu_del.add(1, CM_DELETE_FROM_SD, 0, getString(R.string.from_sdcard));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        final SongItem songItem;
        // Resolves the target again from the stored list position at the time of selection.
        if (acmi != null)   songItem = (SongItem) lv_songs.getItemAtPosition(acmi.position);
        else                songItem = currentSong;

        switch (item.getItemId()) {
            // Cue tracks are refused for ringtone, send audio, queue or storage deletion and
            // adding to a playlist, each with the same toast. Searches, send text, send cover,
            // playlist removal and saving the queue accept them.
            case CM_USE_AS_RINGTONE:
                if (!songItem.IsCue()){
                    if (Utils.SetAsRingtone(this, songItem))    Toast.makeText(getBaseContext(), getString(R.string.successfully), Toast.LENGTH_SHORT).show();
                    else                                        Toast.makeText(getBaseContext(), getString(R.string.failed), Toast.LENGTH_SHORT).show();
                } else                                          Toast.makeText(getBaseContext(), getString(R.string.impossible_cue), Toast.LENGTH_SHORT).show();
                break;
            case CM_SEARCH_VIDEO:
                // Tries a search intent aimed at the video app's package. If no activity resolves
                // it, the mobile video site's results page opens in a browser instead.
                Intent intentSearch = new Intent("android.intent.action.SEARCH");
                intentSearch.setPackage("com.google.android.youtube");
                intentSearch.putExtra("query", songItem.GetArtist() + "+" + songItem.GetTitle());
                intentSearch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (intentSearch.resolveActivity(getPackageManager()) != null)  startActivity(intentSearch);
                else {
                    // Artist and title are encoded separately and joined with '+', the same shape
                    // as the web search URL below.
                    String videoUrl = "http://m.youtube.com/#/results?q=" + Uri.encode(songItem.GetArtist()) + "+" + Uri.encode(songItem.GetTitle());
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)));
                }
                break;
            case CM_SEARCH_WEB:
                String searchUrl = "http://google.com/search?q=" + Uri.encode(songItem.GetArtist()) + "+" + Uri.encode(songItem.GetTitle());
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(searchUrl)));
                break;
            case CM_SEND_TEXT:      Utils.SendText(context, songItem);
                break;
            case CM_SEND_COVER:     Utils.SendCover(context, songItem, isAllowCoverFromTag);
                break;
            case CM_SEND_AUDIO:     if (!songItem.IsCue())  Utils.SendAudio(context, songItem);
                                    else                    Toast.makeText(getBaseContext(), getString(R.string.impossible_cue), Toast.LENGTH_SHORT).show();
                break;
            case CM_DELETE_FROM_QUEUE:  if (!songItem.IsCue())  action_delete(songItem, false, false);
                                        else                    Toast.makeText(getBaseContext(), getString(R.string.impossible_cue), Toast.LENGTH_SHORT).show();
                break;
            // Removes the item from the queue and from its playlist, with no storage deletion.
            case CM_DELETE_FROM_PL:  action_delete(songItem, true, false);
                break;
            // Deleting from storage also removes the item from its playlist when it has a playlist
            // id.
            case CM_DELETE_FROM_SD:     if (!songItem.IsCue())  action_delete(songItem, songItem.GetPlID() != 0, true);
                                        else                    Toast.makeText(getBaseContext(), getString(R.string.impossible_cue), Toast.LENGTH_SHORT).show();
                break;
            case CM_ADD_TO_PL:  if (!songItem.IsCue())  {
                                    AddToPlaylistHelper addToPlaylistHelper = new AddToPlaylistHelper(context, coordinatorLayout, myTheme.StyleDialog());
                                    addToPlaylistHelper.AddToPlaylist(songItem, null);
                                } else                  Toast.makeText(getBaseContext(), getString(R.string.impossible_cue), Toast.LENGTH_SHORT).show();
                break;
            // Saving the queue passes the whole songItems list with a null song; adding one song
            // passes the song with a null list.
            case CM_SAVE_QUEUE: {
                                AddToPlaylistHelper addToPlaylistHelper2 = new AddToPlaylistHelper(context, coordinatorLayout, myTheme.StyleDialog());
                                addToPlaylistHelper2.AddToPlaylist(null, songItems);
                            }
                break;
            // Any other id, such as a submenu header, is passed to the superclass.
            default:    handled = super.onContextItemSelected(item);
                        break;
        }
        return handled;
    }

    //==============================================================================
    //=== callbacks
    void action_delete(final SongItem songItem, boolean fromPL, boolean fromSD) {
        // Songs are matched by GetNum, and currentSong must be set because it is dereferenced
        // here.
        if (songItem.GetNum() != currentSong.GetNum()) {
            // The scroll position is saved before the list is rebuilt and restored right after, so
            // deleting a row does not move the view.
            saveListPlPos();

            SongRepository.SetDeletedSong(context, songItem.GetNum());
            displayPlayList(true);
            restoreListPlPos();

            // Indices shift after a removal, so the current song's index is worked out again.
            // Example: deleting index 3 while the current song is at index 5 moves it to index 4
            // before setItemChecked runs.
            currentSong = SongRepository.GetCurrentSong(context);
            setPosCurrentSong();
            lv_songs.setItemChecked(currentSong.GetPos(), true);

            if (fromPL) PlRepository.RemoveFromPlaylist(context, songItem.GetPlID(), songItem.GetAudioID());

            if (fromSD) {
                AlertDialog.Builder adb = new AlertDialog.Builder(context, myTheme.StyleDialog());
                adb.setTitle(getString(R.string.delete_title));
                adb.setMessage(getString(R.string.delete_confirm) + " " + getString(R.string.of_object) + " \"" + songItem.GetFileName() + "\"");
                adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the file at the song's path through ChooseUtils.DeleteRecursive
                        // and reports the result in a toast.
                        if (ChooseUtils.DeleteRecursive(new File(songItem.GetPath()))) Toast.makeText(context, getString(R.string.delete_successfully), Toast.LENGTH_SHORT).show();
                        else                                                           Toast.makeText(context, getString(R.string.delete_fail), Toast.LENGTH_SHORT).show();
                    }
                });
                // Cancel leaves the file in place, but the song stays removed from the queue.
                adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                adb.show();
            }
        } else Toast.makeText(getBaseContext(), getString(R.string.song_cant_deleted), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Seek buttons take the bar's progress plus or minus a step and pass it through
            // seekBarProgress with clamping. Example: progress 5000 minus the 10000 step is -5000,
            // which becomes the track start.
            case R.id.ib_ff_rewind:     Utils.sendServ_seekTo(context, seekBarProgress(sb_progress.getProgress() - stepRewind2, true));
                break;
            case R.id.ib_f_rewind:      Utils.sendServ_seekTo(context, seekBarProgress(sb_progress.getProgress() - stepRewind1, true));
                break;
            // Opens a speed menu. A chosen item's title, with its last character dropped, is
            // parsed as the speed (e.g. "1.25x" gives 1.25), sent to the service, shown on the
            // button and saved.
            case R.id.ib_speed:         PopupMenu popup = new PopupMenu(this, findViewById(R.id.ib_speed));
                                        MenuInflater inflater = popup.getMenuInflater();
                                        inflater.inflate(R.menu.popup_main_speed, popup.getMenu());
                                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                            public boolean onMenuItemClick(MenuItem item) {
                                                CharSequence val = item.getTitle();
                                                float speed = Float.parseFloat(val.subSequence(0, val.length() - 1).toString());
                                                Utils.sendServ_setSpeed(context, speed);
                                                Button btn = (Button) findViewById(R.id.ib_speed);
                                                btn.setText(val);
                                                Utils.SavePreferenceFloat(context, R.string.pref_key_mp_speed, speed);
                                                return true;
                                            }
                                        });
                                        popup.show();
                                        // Checks the second item of the shown speed menu.
                                        popup.getMenu().getItem(1).setChecked(true);
                break;
            case R.id.ib_f_forward:     Utils.sendServ_seekTo(context, seekBarProgress(sb_progress.getProgress() + stepRewind1, true));
                break;
            case R.id.ib_ff_forward:    Utils.sendServ_seekTo(context, seekBarProgress(sb_progress.getProgress() + stepRewind2, true));
                break;
            // The chooser runs for a result; on RESULT_OK onActivityResult reloads the queue and
            // the current song.
            case R.id.ib_open:          Intent intentLoad = new Intent("com.md.mdmusic.appfree.ActivityChoose");
                                        startActivityForResult(intentLoad, Consts.REQUEST_CODE_CHOOSE);
                break;
            case R.id.ib_prev:          Utils.sendServ_prevSong(context);
                break;
            case R.id.ib_play_pause:    Utils.sendServ_playPause(context, false);
                break;
            case R.id.ib_next:          Utils.sendServ_nextSong(context);
                break;
            case R.id.ib_eq:            Intent intent_eq = new Intent("com.md.mdmusic.appfree.ActivityEQ");
                                        startActivityForResult(intent_eq, Consts.REQUEST_CODE_EQ);
                break;
            // Starts from the current song's folder, or from the root folder with no song.
            // PrevDirectory gives "" when there is nothing to move to; otherwise the queue is
            // replaced by that folder's songs, redrawn, and playback is requested.
            case R.id.ib_folder_prev:   Thread t3 = new Thread(new Runnable(){
                    public void run(){
                        runOnUiThread(new Runnable() {
                            public void run() {
                                String p = ChooseUtils.PrevDirectory((currentSong != null) ? new File(currentSong.GetPath()).getParentFile().getPath() : rootFolder, rootFolder, false);
                                if (!p.equals("")) {
                                    SongRepository.WriteQueueToDB(context, SongRepository.PopulateFromDir(p, false), false, isAudiobookMode);
                                    displayPlayList(true);
                                    Utils.sendServ_playPause(context, true);
                                }
                            }
                        });
                    }
                });
                t3.start();
                break;
            // Same as the previous-folder case but moves forward, passing true as the last
            // argument to NextDirectory.
            case R.id.ib_folder_next:   Thread t4 = new Thread(new Runnable(){
                    public void run(){
                        runOnUiThread(new Runnable() {
                            public void run() {
                                String s = ChooseUtils.NextDirectory((currentSong != null) ? new File(currentSong.GetPath()).getParentFile().getPath() : rootFolder, rootFolder, true);
                                if (!s.equals("")) {
                                    SongRepository.WriteQueueToDB(context, SongRepository.PopulateFromDir(s, false), false, isAudiobookMode);
                                    displayPlayList(true);
                                    Utils.sendServ_playPause(context, true);
                                }
                            }
                        });
                    }
                });
                t4.start();
                break;
        }
    }

    /**
     * Replaces the root folder only while it still equals the external storage root, and saves the
     * new one.
     */
    void determineRootMusicFolder(){
        if (rootFolder.equals(Environment.getExternalStorageDirectory().getPath())){
            rootFolder =  Utils.GetRootMusicFolder(context, rootFolder);
            Utils.SavePreferenceString(context, R.string.pref_key_root_folder, rootFolder);
        }
    }

    //==============================================================================
    //=== activity lifecycle
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // если пришли из настроек
        if (isPreferences) {
            // Keep-screen-on counts only in dock mode, as in onCreate.
            boolean tmp = isDockMode && prefs.getBoolean(getString(R.string.pref_key_keep_screen_on), true);
            if (tmp != isDockMode_KeepScreenOn) {
                isDockMode_KeepScreenOn = tmp;
                Utils.SetScreenMode(this, isFullscreen, isDockMode_KeepScreenOn);
            }
            tmp = prefs.getBoolean(getString(R.string.pref_key_show_file_name), false);
            if (tmp != isShowFileName) {
                isShowFileName = tmp;
                displayPlayList(false);
                displayCurrentSong();
                Utils.sendServ_notifyWdg(context, false);
            }
            tmp = prefs.getBoolean(getString(R.string.pref_key_show_album_cover), true);
            // A change of the cover setting alters the page layout, so the activity restarts; the
            // new instance reads the setting again, and the rest of this method still runs first.
            if (tmp != isShowCover) {
                Utils.sendServ_notifyWdg(context, true);
                // restart activity
                restartActivity();
            }
            tmp = prefs.getBoolean(getString(R.string.pref_key_allow_cover_from_tag), true);
            if (tmp != isAllowCoverFromTag) {
                isAllowCoverFromTag = tmp;
                Utils.sendServ_notifyWdg(context, true);
            }
            tmp = prefs.getBoolean(getString(R.string.pref_key_hide_artist), false);
            if (tmp != isHideArtist) {
                isHideArtist = tmp;
                displayPlayList(false);
                displayCurrentSong();
            }
            tmp = prefs.getBoolean(getString(R.string.pref_key_split_list), false);
            if (tmp != isSplitList) {
                isSplitList = tmp;
                displayPlayList(false);
                displayCurrentSong();
            }
            tmp = prefs.getBoolean(getString(R.string.pref_key_show_scroll_indicator), true);
            if (tmp != isShowScrollIndicator) {
                isShowScrollIndicator = tmp;
                // Visibility is changed only in layouts that show the indicator at all.
                if (isDisplayingScrollIndicator) {
                    if (!isShowScrollIndicator)
                        findViewById(R.id.ll_main_page_indicator).setVisibility(View.GONE);
                    else
                        findViewById(R.id.ll_main_page_indicator).setVisibility(View.VISIBLE);
                }
            }
            // The root folder and both seek steps are re-read every time, whether or not they
            // changed.
            rootFolder = prefs.getString(getString(R.string.pref_key_root_folder), Environment.getExternalStorageDirectory().getPath());
            int tmpInt = prefs.getInt(getString(R.string.pref_key_rewind_step1), 1) * 10 * 1000;
            if (tmpInt != stepRewind1) stepRewind1 = tmpInt;
            tmpInt = prefs.getInt(getString(R.string.pref_key_rewind_step2), 3) * 10 * 1000;
            if (tmpInt != stepRewind2) stepRewind2 = tmpInt;

            isPreferences = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // Unless going to preferences, asks MainService with the "activity_hide_notif" action when
        // the screen stops.
        if (!isPreferences){
            Intent intent = new Intent(context, MainService.class);
            intent.putExtra("DO", "activity_hide_notif");
            startService(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Stores the current pager page for the next onCreate before unregistering the receiver.
        savePage();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        if (Instance == this) Instance = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // Returning from the chooser always clears lastScrollTime, so the next markPlPos scrolls
        // to the current song; only RESULT_OK reloads the queue and the song.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Consts.REQUEST_CODE_CHOOSE:     lastScrollTime = -1;
                            displayPlayList(true);
                            displayCurrentSong();
                    break;
                default:    break;
            }
        }  else {
            switch (requestCode) {
                case Consts.REQUEST_CODE_CHOOSE:     lastScrollTime = -1;
                    break;
                default:    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) return true;
        return super.onOptionsItemSelected(item);
    }

    //==============================================================================
    //=== listeners
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        boolean handled = false;
        // The hardware menu key toggles the drawer instead of opening an options menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START);
            else                                          drawer.openDrawer(GravityCompat.START);
            handled = true;
        } else handled = super.onKeyDown(keyCode, e);
        return handled;
    }

    //-------- SeekBar ----------
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        // Only user drags seek. Progress set from service updates has fromTouch false, so it is
        // never sent back as a seek.
        if (fromTouch){
            switch(seekBar.getId()){
                case R.id.sb_progress:      Utils.sendServ_seekTo(context, seekBarProgress(progress, false));
                    break;

            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Dispatches service messages by the "DO" extra. Each action is tested on its own, and numeric
     * payloads come in "int_param".
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null ) {
                String action = (String) intent.getExtras().get("DO");
                if (action != null) {
                    if (action.equals("service_set_player_state")) {
                        Log.d(TAG, "Got message: " + action);
                        int state = intent.getExtras().getInt("int_param");
                        // The state is stored before the button is redrawn, because the seek bar's
                        // touch guard and displaySongInfo read playerState.
                        playerState = state;
                        displayPlayPauseButton(state);
                    }
                    if (action.equals("service_set_current_pos")) {
                        int pos = intent.getExtras().getInt("int_param");
                        displayCurrentPos(pos);
                    }
                    if (action.equals("service_display_pl")) {
                        Log.d(TAG, "Got message: " + action);
                        displayPlayList(true);
                    }
                    if (action.equals("service_set_song_info")) {
                        Log.d(TAG, "Got message: " + action);
                        displayCurrentSong();
                    }
                    // The sleep dialog opens when the service reports the timer state;
                    // HDL_DLG_SLEEP_TIMER asks for that state.
                    if (action.equals("service_sleep_state")) {
                        boolean isSleepTimerStarted = intent.getExtras().getBoolean("isSleepTimerStarted");
                        DialogFragment dlgSleep = DialogSleep.newInstance(isSleepTimerStarted, myTheme.StyleDialog(), myTheme.IsDarkTheme());
                        dlgSleep.show(getFragmentManager(), "dlgSleep");
                    }
                    // A theme choice restarts the activity so onCreate applies the new style.
                    if (action.equals("dialog_theme")) {
                        restartActivity();
                    }
                }
            }
        }
    };

    /**
     * Turns a seek bar value, which is relative to the track, into a seek target. For a cue track
     * the INDEX 01 time from Time_StrToInt_CUE is added: if it gives 180000 ms, progress 5000
     * becomes 185000. Without a current song the value passes through unchanged.
     */
    int seekBarProgress(int progress, boolean check){
        int value = progress;

        if (currentSong != null){
            if (currentSong.IsCue()) {
                value = progress + Utils.Time_StrToInt_CUE(currentSong.GetCueIndex01());
            }
            if (check){
                if (progress < 0) value = value - progress;
                // The clamp is applied only to button jumps (check == true). Results under 0
                // become the track's start, and results at or past the end become duration - 500 ms
                // (both past a cue track's INDEX 01). Example:
                // progress 290000 in a 300000 ms track plus a 30000 step is 320000, so the value
                // becomes 299500.
                if (progress >= currentSong.GetDuration()) value = value - progress + currentSong.GetDuration() - 500;
            }
        }
        return value;
    }

    //==============================================================================
    //=== visual components
    void displayPlayList(boolean readSongItems) {
        Log.d(TAG, "main: displayPlayList");
        // Every call with readSongItems true re-reads the queue from the repository.
        if (readSongItems) songItems = SongRepository.ReadQueueFromDB(this);
        MyAdapterQUEUE dataAdapter = new MyAdapterQUEUE(this, R.layout.line_fm, songItems);
        lv_songs.setAdapter(dataAdapter);
        ((TextView) findViewById(R.id.tv_main_num_max)).setText("" + dataAdapter.getCount());
        cueCheck();
    }

    void displayCurrentSong() {
        Log.d(TAG, "main: displayCurrentSong");
        // The song's index is set only when a list is loaded, and it has to be set before
        // markPlPos reads it.
        currentSong = SongRepository.GetCurrentSong(context);
        if (currentSong != null) {
            if (songItems != null) setPosCurrentSong();
            displayCurrentCover();
            markPlPos(currentSong.GetPos());
            displaySongInfo();
            displayNumCurr();
        }
    }

    void displaySongInfo(){
        TextView tv_main_title = (TextView) findViewById(R.id.tv_main_title);
        TextView tv_main_artist = (TextView) findViewById(R.id.tv_main_artist);
        TextView tv_main_time_curr = (TextView) findViewById(R.id.tv_main_time_curr);
        TextView tv_main_time_max = (TextView) findViewById(R.id.tv_main_time_max);
        SeekBar sb_progress = (SeekBar) findViewById(R.id.sb_progress);

        // In file-name mode the artist line is hidden.
        if (isShowFileName){
            tv_main_title.setText(currentSong.GetFileName());
            tv_main_artist.setVisibility(View.GONE);
        } else {
            tv_main_title.setText(currentSong.GetTitle());
            tv_main_artist.setText(currentSong.GetArtist());
            tv_main_artist.setVisibility(View.VISIBLE);
        }

        tv_main_time_max.setText(Utils.Time_IntToStr(currentSong.GetDuration()));
        // The bar's range is the track duration in ms.
        sb_progress.setMax(currentSong.GetDuration());

        if (!currentSong.IsCue()) {
            tv_main_time_curr.setText(Utils.Time_IntToStr(currentSong.GetPosition()));
            // For a normal track, the saved position shows on the bar only in audiobook mode or
            // while paused; otherwise the bar starts at 0 until the service sends a position.
            if (isAudiobookMode || playerState == Consts.PLAYER_PAUSED) sb_progress.setProgress(currentSong.GetPosition());
            else                                     sb_progress.setProgress(0);
        } else {
            // Cue tracks always show their cue position.
            int pos = currentSong.GetCuePosition();
            tv_main_time_curr.setText(Utils.Time_IntToStr(pos));
            sb_progress.setProgress(pos);
        }
    }

    /**
     * Linear search by GetNum. If no item matches, currentSong keeps its old pos. Example: a match
     * at the third item sets pos to 2.
     */
    void setPosCurrentSong(){
        int pos = 0;
        for (SongItem songItem : songItems){
            if (songItem.GetNum() == currentSong.GetNum()){
                currentSong.SetPos(pos);
                break;
            }
            pos++;
        }
    }

    /**
     * Sets isCueInQueue on the first cue item found.
     */
    void cueCheck(){
        for (SongItem songItem : songItems){
            if (songItem.IsCue()){
                isCueInQueue = true;
                break;
            }
        }
    }

    /**
     * Moves the bar and the time label. In audiobook mode it also writes the position into the
     * queue item of the current song (and its cue position for cue tracks), then refreshes the
     * list.
     */
    void displayCurrentPos(int pos){
        if (currentSong != null) {
            sb_progress.setProgress(pos);
            tv_main_time_curr.setText(Utils.Time_IntToStr(pos));
            if (isAudiobookMode){
                SongItem songItem = (SongItem) lv_songs.getAdapter().getItem(currentSong.GetPos());
                songItem.SetPosition(pos);
                if (songItem.IsCue()) songItem.SetCuePosition(pos);
                ((MyAdapterQUEUE)lv_songs.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Read once in onCreate; a change restarts the activity rather than updating this field.
     */
    private boolean isShowCover = true;
    int imageViewWidth;

    /**
     * The lookup and setImageBitmap run inside the runnable posted with runOnUiThread. The
     * previous cover and the target width go to AlbumArtHelper, and the result becomes
     * currentCover.
     */
    void displayCurrentCover(){
        if (isShowCover){
            Thread t2 = new Thread(new Runnable(){
                public void run(){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            currentCover = AlbumArtHelper.GetSongCover(context, isAllowCoverFromTag, false, currentSong, currentCover, imageViewWidth);
                            // Display cover
                            iv_cover.setImageBitmap(currentCover.Img);
                        }
                    });
                }
            });
            t2.start();
        }
    }

    /**
     * The first call shows a static image; after that plState holds the last state drawn, so only
     * real changes animate. plState is -1 before the first call.
     */
    private boolean isFirstInitPlayPause = true;
    private int plState = -1;

    void displayPlayPauseButton(int newState){
        // Pre-Lollipop devices get static images only.
        if(currentApiVersion < Build.VERSION_CODES.LOLLIPOP){
            if (newState == Consts.PLAYER_PLAYED) ib_play_pause.setImageResource(isDockMode ? R.drawable.ic_pause_144dp : R.drawable.ic_pause_24dp);
            else               ib_play_pause.setImageResource(isDockMode ? R.drawable.ic_play_144dp : R.drawable.ic_play_24dp);
        } else {
            AnimatedVectorDrawable avdPausePlay;
            AnimatedVectorDrawable avdPlayPause;
            // нулевой показ, без анимации
            if(isFirstInitPlayPause) {
                isFirstInitPlayPause = false;
                plState = newState;
                if (newState == Consts.PLAYER_PLAYED) ib_play_pause.setImageResource(isDockMode ? R.drawable.ic_pause5_144dp : R.drawable.ic_pause5_24dp);
                else               ib_play_pause.setImageResource(isDockMode ? R.drawable.ic_play_144dp : R.drawable.ic_play_24dp);
            } else {
                // Playing animates play to pause. Any other state animates pause to play, and
                // PAUSED also swaps in the static play image 220 ms later through
                // HDL_SET_PLAY_IMG.
                if(plState != newState) {
                    avdPausePlay = (AnimatedVectorDrawable) getDrawable(isDockMode ? R.drawable.anim_pause_play_144dp : R.drawable.anim_pause_play_24dp);
                    avdPlayPause = (AnimatedVectorDrawable) getDrawable(isDockMode ? R.drawable.anim_play_pause_144dp : R.drawable.anim_play_pause_24dp);
                    if (newState == Consts.PLAYER_PLAYED) {
                        ib_play_pause.setImageDrawable(avdPlayPause);
                        avdPlayPause.start();
                    } else {
                        ib_play_pause.setImageDrawable(avdPausePlay);
                        avdPausePlay.start();
                        if (newState == Consts.PLAYER_PAUSED) mHandler.sendEmptyMessageDelayed(HDL_SET_PLAY_IMG, 220);
                    }
                    plState = newState;
                }
            }
        }
    }

    /**
     * Pads the current number to the character count of the total. The shuffled number is shown
     * while shuffle is on, so shuffle changes must re-read currentSong first.
     */
    void displayNumCurr() {
        int lenght = ((TextView) findViewById(R.id.tv_main_num_max)).getText().length();
        ((TextView) findViewById(R.id.tv_main_num_curr)).setText(Utils.StrLeadZero(isShuffle ? "" + currentSong.GetNumShf() : "" + currentSong.GetNum(), lenght));
    }

    /**
     * Page 0 lights the first dot and any other page lights the second, using dark or light
     * colours to match the theme.
     */
    void changePageIndicator() {
        if(isDisplayingScrollIndicator) {
            int currentPage = vp.getCurrentItem();
            if (currentPage == 0) {
                findViewById(R.id.v_main_page_1).setBackgroundResource(myTheme.IsDarkTheme() ? R.color.page_ind_dark_on : R.color.page_ind_light_on);
                findViewById(R.id.v_main_page_2).setBackgroundResource(myTheme.IsDarkTheme() ? R.color.page_ind_dark_off : R.color.page_ind_light_off);
            } else {
                findViewById(R.id.v_main_page_1).setBackgroundResource(myTheme.IsDarkTheme() ? R.color.page_ind_dark_off : R.color.page_ind_light_off);
                findViewById(R.id.v_main_page_2).setBackgroundResource(myTheme.IsDarkTheme() ? R.color.page_ind_dark_on : R.color.page_ind_light_on);
            }
        }
    }

    /**
     * Checks the current row and then picks the scroll: after a tap the saved position is
     * restored, within 11 s of a scroll it is restored too, and otherwise the list moves to the
     * current song. Example: a scroll 5 s ago keeps the view; one 12 s ago jumps.
     */
    void markPlPos(int pos) {
        Log.d(TAG, "main: markPlPos");
        saveListPlPos();
        lv_songs.setItemChecked(currentSong.GetPos(), true);
        if (isClick) {
            // если был выбор в списке
            restoreListPlPos();
            isClick = false;
        } else if (lastScrollTime != -1 && System.currentTimeMillis() - lastScrollTime < 11000) {
            // время скролла не прошло, восст. позиции
            restoreListPlPos();
        } else {
            // постовляем на место с текущей композицией
            gotoPlPos(pos);
            lastScrollTime = -1;
        }
    }

    /**
     * Posted so it runs after the list has laid out its new rows. The list moves only when pos is
     * outside the visible rows, with the last visible row counted as outside, and the selection
     * lands one row above the song. Example: pos 20 selects 19; pos 0 stays 0.
     */
    void gotoPlPos(final int pos){
        lv_songs.post(new Runnable() {
            @Override
            public void run() {
                if (pos < lv_songs.getFirstVisiblePosition() || pos > lv_songs.getLastVisiblePosition() - 1) {
                    int i = pos;
                    if (pos != 0) i = pos - 1;
                    lv_songs.setSelection(i);
                }
            }
        });
    }

    void saveListPlPos() {
        pl_fp = lv_songs.getFirstVisiblePosition();
        View cv = lv_songs.getChildAt(0);
        // With no child rows only pl_fp is updated, and pl_fpf keeps its earlier value.
        if (cv != null) pl_fpf = cv.getTop();
    }

    void restoreListPlPos() {
        lv_songs.setSelectionFromTop(pl_fp, pl_fpf);
    }

    void savePage(){
        if (vp != null){
            Utils.SavePreferenceInt(context, R.string.pref_key_main_page, vp.getCurrentItem());
        }
    }

    /**
     * Relaunches with the same intent that started this activity, after calling finish.
     */
    void restartActivity(){
        //Restart
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    //=== objects
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HDL_START_PREFERENCES:     startActivity(new Intent(context, ActivityPreferences.class));
                    break;
                case HDL_DLG_SLEEP_TIMER:       Utils.sendServ_getSleepTimerState(context);
                    break;
                case HDL_RESTART_ACTIVITY:      restartActivity();
                    break;
                case HDL_SET_PLAY_IMG:          ib_play_pause.setImageResource(isDockMode ? R.drawable.ic_play_144dp : R.drawable.ic_play_24dp);
                    break;
                case HDL_DLG_THEME:         DialogFragment dialogTheme = DialogTheme.newInstance(myTheme.StyleDialog(), myTheme.CurrentTheme());
                                            dialogTheme.show(getFragmentManager(), "dlgSleep");
                    break;
                case HDL_TOGGLE_AUDIOBOOK_MODE: toggleAudiobookMode();
                    break;
            }
        }
    };

    //=== listeners
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            changePageIndicator();
            savePage();
        }
        @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
        @Override public void onPageScrollStateChanged(int state) { }
    };

    AdapterView.OnItemClickListener songsItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // isClick is set before the current song changes, so the coming markPlPos keeps the
            // user's scroll.
            isClick = true;
            SongItem item = (SongItem) lv_songs.getAdapter().getItem(position);
            SongRepository.SetCurrentSong(context, item.GetNum(), false);
            Utils.sendServ_playPause(context, true);
        }
    };

    AbsListView.OnScrollListener songsItemScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Any scroll state change, including returning to idle, restarts the 11 s window in
            // markPlPos.
            lastScrollTime = System.currentTimeMillis();
        }
    };

    View.OnLongClickListener playPauseOnLongClickListener = new View.OnLongClickListener() {
        // A long press stops playback; returning true keeps the same press from also firing the
        // play/pause click.
        public boolean onLongClick(View v) {
            Utils.sendServ_stop(context);
            Toast.makeText(getBaseContext(), "STOP", Toast.LENGTH_SHORT).show();
            return true;
        }
    };

    View.OnTouchListener sbOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes the touch, so the bar ignores drags while paused and handles
            // them in every other state.
            return  playerState == Consts.PLAYER_PAUSED;
        }
    };
}
