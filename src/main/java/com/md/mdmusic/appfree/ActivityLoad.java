/*
 * Runs the screen where the user picks music to load, switching through a navigation drawer
 * between a playlist list and a folder browser, each shown in content_frame above a bottom bar in
 * bottom_frame. The list fragments report loading state, titles and paths back through callback
 * methods, and the bottom bar's go, menu and path buttons are forwarded to whichever list fragment
 * currentScreen names. The chosen screen is saved under "pref_key_current_screen" and restored on
 * the next create. The folder screen fills the drawer with storage and bookmark rows built by a
 * background task, while the playlist screen empties them. A static Instance lets a fresh launch
 * close an earlier copy of this activity.
 */
package com.md.mdmusic.appfree;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.md.mdmusic.appfree.Model.FmBookmark;
import com.md.mdmusic.appfree.Model.MyTheme;
import com.md.mdmusic.appfree.Util.Utils;

import java.util.ArrayList;

public class ActivityLoad extends Activity implements
ListFragmentLoadFolder.ILoadFolderCallbacks, 
ListFragmentLoadPlayList.ILoadPlayListCallbacks, 
FragmentLoadBottom.ILoadFolderBottomCallback
{
	final String TAG = "myLog_Load";
	
	/**
	 * Set once the layout is inflated in onCreate and cleared in onDestroy only while it still
	 * points at that instance, so a newer copy is never cleared by an older one.
	 */
	public static Activity Instance = null;
	Context context;
	ListFragmentLoadFolder listFragmentLoadFolder;
	ListFragmentLoadPlayList listFragmentLoadPlayList;
	FragmentLoadBottom fragmentLoadBottom;
	BookmarkTask bookmarkTask;
	FragmentManager fragmentManager;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	String[] mFragTitles; 
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	String action;
	private boolean isDrawerLocked = false;
	Vibrator vibrator;
	SharedPreferences prefs = null;
	boolean isVibration = false;
	int currentTheme = 0;
	boolean isFullscreen = false;
    boolean isDockMode = false;
	
    /**
     * These values double as drawer row positions: mFragTitles puts playlists at 0 and folders at
     * 1.
     */
    final int SCREEN_PL = 0;
    final int SCREEN_FOLDER = 1;
    int currentScreen = SCREEN_FOLDER;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// LoadTheme
		prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
	    currentTheme = new MyTheme(this).IsDarkTheme() ? 0 : 2; // dark theme: MD, light themes: Holo Light
	    switch (currentTheme) {
	    	case 0:
	    		setTheme(R.style.My_Theme_MD);
	    		break;
	    	case 1:
	    		setTheme(R.style.My_Theme_Holo);
	    		break;
	    	case 2:
	    		setTheme(R.style.My_Theme_Holo_Light);
	    		break;
	    	default:
	    		setTheme(R.style.My_Theme_Holo);
	    }
	    boolean isFromMain = true;
	    Intent intent = getIntent();
	    // The action is restored from the saved state so a recreated activity decides isFromMain
	    // the same way it did at first launch; a null action means the activity was not opened
	    // from the main screen, so fullscreen and dock mode are forced off below.
	    if (savedInstanceState != null) action = savedInstanceState.getString("action");
	    	else action = intent.getAction();
		if (action == null) {
			isFromMain = false;
			if (MainActivity.Instance != null) MainActivity.Instance.finish(); 
			// Only on a fresh launch is an earlier ActivityLoad finished; Instance is not yet this
			// object here, so it can only refer to another copy.
			if (Instance != null && savedInstanceState == null) Instance.finish();
		}
		// LoadFullscreenAndDockMode
	    isFullscreen = prefs.getBoolean(getString(R.string.pref_key_fullscreen), false);
	    isDockMode = prefs.getBoolean(getString(R.string.pref_key_dock_mode), false);
	    if (isFromMain) 
	    	Utils.SetScreenMode(this, isFullscreen, isDockMode);
	    else
	    	Utils.SetScreenMode(this, false, false);

	    setContentView(R.layout.activity_load);
	    Log.d(TAG, TAG + ": onCreate");

	    Instance = this;
	    context = this;	    
	    
	    // The vibrator is fetched only when vibration is enabled, which is why vibration() checks
	    // the flag before using it.
	    isVibration = prefs.getBoolean(getString(R.string.pref_key_vibration), false);
	    if (isVibration) vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
	    
	    currentScreen = prefs.getInt("pref_key_current_screen", SCREEN_FOLDER);
	    fragmentManager = getFragmentManager();
	    // After a recreation the fragment manager has already restored both fragments, so they are
	    // looked up by container rather than created; on a fresh launch these lookups find nothing
	    // until selectDrawerItem at the end of onCreate replaces them.
	    if (currentScreen == SCREEN_FOLDER) {
	    	fragmentLoadBottom = (FragmentLoadBottom) fragmentManager.findFragmentById(R.id.bottom_frame);
	    	listFragmentLoadFolder = (ListFragmentLoadFolder) fragmentManager.findFragmentById(R.id.content_frame);
		    // On a fresh folder launch selectDrawerItem calls addBookmarks again, but that second
		    // call finds the first task RUNNING and does nothing.
		    addBookmarks();
	    } 
    	if (currentScreen == SCREEN_PL) {
    		fragmentLoadBottom = (FragmentLoadBottom) fragmentManager.findFragmentById(R.id.bottom_frame);
    		listFragmentLoadPlayList = (ListFragmentLoadPlayList) fragmentManager.findFragmentById(R.id.content_frame);
    		clearBookmarks();
    	}
    	
	    mTitle = mDrawerTitle = getTitle();
	    // The order here must match SCREEN_PL and SCREEN_FOLDER because the clicked row position
	    // is passed straight to selectDrawerItem.
	    mFragTitles = new String[] {getString(R.string.playlists), getString(R.string.folders)};
	    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.lv_drawer);
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
	    		R.layout.line_load_drawer, mFragTitles);
	    mDrawerList.setAdapter(adapter);
	    mDrawerList.setOnItemClickListener(onDrawerItemClickListener);
	    
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);	    
	    
	    // The drawer callbacks swap between the activity title and mTitle, which onSetTitle keeps
	    // up to date from the list fragments.
	    mDrawerToggle = new ActionBarDrawerToggle(
	    			this,                 
	                mDrawerLayout,
	                R.drawable.ic_drawer,
	                0,
	                0) {
	            /** Called when a drawer has settled in a completely closed state. */
	            public void onDrawerClosed(View view) {
	                getActionBar().setTitle(mTitle);
	                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
	            }

	            /** Called when a drawer has settled in a completely open state. */
	            public void onDrawerOpened(View drawerView) {
	                getActionBar().setTitle(mDrawerTitle);
	                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
	            }
	        };
	    // Only a fresh launch builds the fragments; a recreation keeps the ones the fragment
	    // manager restored.
	    if (savedInstanceState == null) selectDrawerItem(currentScreen);
	    
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (Instance == this) Instance = null;
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    outState.putString("action", action);  
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Slides in from the right here and out to the left in finish(), so opening and leaving
		// the screen animate as a pair.
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}	

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        Log.d(TAG, TAG + ": onPostCreate isDrawerLocked="+isDrawerLocked);
        // Syncing after the saved state is restored makes the drawer indicator match whether the
        // drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        Log.d(TAG, TAG + ": onConfigurationChanged isDrawerLocked="+isDrawerLocked);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, TAG + ": onResume");
		FrameLayout content_frame = (FrameLayout)findViewById(R.id.content_frame);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) content_frame.getLayoutParams();		
		// A left margin on content_frame equal to drawer_size is taken to mean the drawer is
		// always visible: it is locked closed, its dimming scrim is removed, the up arrow is
		// hidden and the toggle is not attached as listener; otherwise the drawer is unlocked and
		// closed.
		if (params.leftMargin == (int) getResources().getDimension(R.dimen.drawer_size) ) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
			mDrawerLayout.setScrimColor(0);			
			isDrawerLocked = true;
		} 
		else {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
			mDrawerLayout.closeDrawer(GravityCompat.START);
			mDrawerToggle.syncState();
		}
		if (!isDrawerLocked) {
			mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
			mDrawerLayout.setDrawerListener(mDrawerToggle);			
		} 
		else {
			getActionBar().setDisplayHomeAsUpEnabled(false);
		}
		mDrawerLayout.setFocusableInTouchMode(false);
	}
	
	@Override
  	public void onBackPressed() {
		Log.d(TAG, TAG + ": onBackPressed");
		// Back first closes an open slide-out drawer; a locked drawer is never treated as open
		// here.
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START) && !isDrawerLocked) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
		} 
		else {
			super.onBackPressed();
		}			 
  	};
	
	@Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
		boolean isAction = false;
		// The Menu key toggles the drawer only when it is not locked; every other key, or Menu
		// with a locked drawer, goes to the default handling.
		if (!isDrawerLocked) {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
   			if (mDrawerLayout.isDrawerOpen(Gravity.LEFT))  {
   				mDrawerLayout.closeDrawer(Gravity.LEFT); 
   	   		} 
   	   		else { 
   	   			mDrawerLayout.openDrawer(Gravity.LEFT); 
   	   		}
   	   		isAction = true;
   	    }
        } 
   	  	if (!isAction) { 
   	  		return super.onKeyDown(keyCode, event); 
   	  	}
   	  	return isAction; 
    }
	
	 @Override
	 public void finish() {
		 super.finish();
		 Log.d(TAG, TAG + ": finish");
		 overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
	 }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (!isDrawerLocked) {
			// The toggle consumes taps on the home icon to open or close the drawer, which only
			// makes sense when the drawer is not locked.
			if (mDrawerToggle.onOptionsItemSelected(item)) {				
				return true;
			}
		}
		switch (item.getItemId()) {
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private AdapterView.OnItemClickListener onDrawerItemClickListener = new AdapterView.OnItemClickListener() {
	  	@Override
	  	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	  		vibration();
	  		// Drawer clicks are ignored while a list fragment is loading, between its onPreExecute
	  		// and onPostExecute callbacks, so the screen is not swapped mid-load; the vibration
	  		// still fires.
	  		if (!beingProcessed) { 
	  			selectDrawerItem(position);
	  		}
	  	}
	};	

	/**
	 * Each switch creates new list and bottom fragments and replaces both containers in one
	 * transaction, so the bottom bar always pairs with the current list; the folder screen
	 * rebuilds the drawer bookmarks and the playlist screen removes them, then the row is checked,
	 * a slide-out drawer closed and the choice saved.
	 */
	private void selectDrawerItem(int position) {
		if (position == SCREEN_PL) {
			currentScreen = SCREEN_PL;
			listFragmentLoadPlayList = new ListFragmentLoadPlayList();
  			fragmentLoadBottom = FragmentLoadBottom.newInstance(isVibration);
			fragmentManager.beginTransaction().replace(R.id.bottom_frame, fragmentLoadBottom)
				.replace(R.id.content_frame, listFragmentLoadPlayList).commit();
			clearBookmarks();
		} 
		else if (position == SCREEN_FOLDER) {
    		currentScreen = SCREEN_FOLDER;
			listFragmentLoadFolder = new ListFragmentLoadFolder();
  			fragmentLoadBottom = FragmentLoadBottom.newInstance(isVibration);
			fragmentManager.beginTransaction().replace(R.id.bottom_frame, fragmentLoadBottom)
				.replace(R.id.content_frame, listFragmentLoadFolder).commit();
			addBookmarks();
	    }
		mDrawerList.setItemChecked(position, true);
		if (!isDrawerLocked) mDrawerLayout.closeDrawer(GravityCompat.START);
		saveCurrentScreen();
  	}
	
 	@Override
  	public void onDisplayFolders(String path) {
  		Log.d(TAG, TAG + ": displayFolders path=" + path);
  		// The bottom fragment turns the path into buttons; each button reports back through
  		// onPathBtnClick.
  		fragmentLoadBottom.addPathButtons(path);
  	}
	
	/**
	 * Raised and lowered by the list fragments' loading callbacks below and read by the drawer
	 * click listener.
	 */
	boolean beingProcessed = false;
 	@Override
  	public void onPreExecute() {
		beingProcessed = true;
		fragmentLoadBottom.preExecute();
  	}
 	
 	@Override
  	public void onPostExecute() {
		beingProcessed = false;
		fragmentLoadBottom.postExecute();
  	}	
 	
 	@Override
 	public void onBookmark() {
 		addBookmarks();
 	}
 	
 	@Override
 	public void onSetTitle(String title) {
 		mTitle = title;
 		getActionBar().setTitle(title);
 	}
 	
  	@Override
 	public void onPathBtnClick(String path) {
  		Log.d(TAG, TAG + ": pathBtnClick path=" + path);
		// Path buttons always drive the folder fragment, loading the tapped path asynchronously.
		listFragmentLoadFolder.displayListViewAsync(path, true, false);
 	}
 	
 	@Override
 	public void onGoBtnClick() {
 		Log.d(TAG, TAG + ": goBtnClick");
 		// Go and menu buttons are routed by currentScreen, so it must be set before the matching
 		// fragment is shown, as selectDrawerItem does.
 		if (currentScreen == SCREEN_FOLDER) {
 			listFragmentLoadFolder.clickGo();
 		} 
 		else {
 			listFragmentLoadPlayList.clickGo();
 		}
 	}

 	@Override
 	public void onMenuBtnClick() {
 		Log.d(TAG, TAG + ": menuBtnClick");
 		if (currentScreen == SCREEN_FOLDER) {
 			listFragmentLoadFolder.clickMenu();
 		} 
 		else {
 			listFragmentLoadPlayList.clickMenu();
 		}
 	}	
	
	/**
	 * An AsyncTask can be executed only once, so a FINISHED task is replaced and a RUNNING one is
	 * left alone: the first call runs a new task, a second call during that run is skipped, and a
	 * call after it ends starts a fresh task.
	 */
	void addBookmarks() {
		if (bookmarkTask == null) {
			bookmarkTask = new BookmarkTask();
		}
		if (bookmarkTask.getStatus() == AsyncTask.Status.FINISHED) {
			bookmarkTask = new BookmarkTask();
		}
		if (bookmarkTask.getStatus() != AsyncTask.Status.RUNNING) {
			bookmarkTask.execute();
		}		
	}
	
	void clearBookmarks() {
		LinearLayout ll_drawer_container = (LinearLayout) findViewById(R.id.ll_drawer_container);
		// Removes the header row as well, leaving the drawer with only the screen list.
		ll_drawer_container.removeAllViews();
	}
	
    void saveCurrentScreen() {
    	SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_key_current_screen", currentScreen);
		// commit writes synchronously, so the saved screen is on disk before this returns.
		editor.commit();    	
    }	
    
    void vibration() {
       // Vibrates for 25 ms.
       if (isVibration) vibrator.vibrate(25);
   }
	
	/**
	 * Runs in three phases: onPreExecute on the UI thread clears the drawer container and adds a
	 * header, doInBackground builds one row per entry, and onProgressUpdate appends each row on
	 * the UI thread in the order it was published.
	 */
	private class BookmarkTask extends AsyncTask<Void, View, Void> {
		LinearLayout ll_drawer_container;
 		
		@Override
		protected void onPreExecute() {
			ll_drawer_container = (LinearLayout) findViewById(R.id.ll_drawer_container);
			ll_drawer_container.removeAllViews();
			// Converts 6 dp to pixels; at a display density of 2.0 this gives 12 px of left and
			// top padding.
			int padding_px = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
			TextView tv = new TextView(context);
			tv.setText(getString(R.string.bookmarks) + ":");
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tv.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
		            LinearLayout.LayoutParams.WRAP_CONTENT));
			tv.setPadding(padding_px, padding_px, 0, 0);
			ll_drawer_container.addView(tv);
		}

		@Override
		protected Void doInBackground(Void... params) {
            // The parent directory of external storage becomes the first entry, with the external
            // storage directory itself second and the database bookmarks after them.
            String storagePath = Environment.getExternalStorageDirectory().getParentFile().getPath();
            ArrayList<FmBookmark> FmBookmarks = new ArrayList<FmBookmark>();
            // The two built-in entries are created with ID -1 and false, so they get no delete
            // handler below.
            FmBookmarks.add(new FmBookmark(-1, getString(R.string.storage), storagePath, false));	        
	        FmBookmarks.add(new FmBookmark(-1, getString(R.string.sd_card), Environment.getExternalStorageDirectory().getPath(), false));
	        FmBookmarks.addAll(Utils.ReadBokkmarksFromDB(context));
	        View v_bookmark;
			LayoutInflater inflater = LayoutInflater.from(context);
			// Counting from 1 picks the layout: row 1 uses the storage layout, row 2 the SD card
			// layout, and every later row the bookmark layout.
			int i = 0;
			for (final FmBookmark fmBookmark : FmBookmarks) {
				i++;
				final int ind = i;
				int res = R.layout.line_fm_bookmark;
				if (i == 1) res = R.layout.line_fm_storage;
				if (i == 2) res = R.layout.line_fm_sdcard;
				v_bookmark = inflater.inflate(res, null);
				((TextView) v_bookmark.findViewById(R.id.tv_fm_drawer_bookmark_name)).setText(fmBookmark.GetName());
				((TextView) v_bookmark.findViewById(R.id.tv_fm_drawer_bookmark_path)).setText(fmBookmark.GetPath());
				// The row is given its position as view ID so the delete handler can find it again
				// in the container; the first database bookmark, third overall, gets ID 3.
				v_bookmark.findViewById(R.id.ll_fm_drawer_bookmark).setId(ind);
				v_bookmark.findViewById(ind).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						vibration();
						if (!isDrawerLocked) mDrawerLayout.closeDrawer(GravityCompat.START);
						// Tapping a row closes a slide-out drawer and opens that path in the
						// folder fragment.
						listFragmentLoadFolder.displayListView(fmBookmark.GetPath(), true, false);
					}
				});
				if (fmBookmark.IsCanBeDeleted()) {
					v_bookmark.findViewById(R.id.iv_fm_drawer_bookmark_del).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							vibration();
							// The row leaves the drawer only when the database delete succeeds;
							// otherwise it stays and a short message is shown.
							if (Utils.DelBookmarkFromDB(context, fmBookmark.GetID())) {
								ll_drawer_container.removeView(ll_drawer_container.findViewById(ind));
							} else {
								Toast.makeText(getBaseContext(), getString(R.string.del_bookmark_fail), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
				// Hands the finished row to onProgressUpdate so it is added to the container on
				// the UI thread.
				publishProgress(v_bookmark);
			}
			return null;
		}
		
	    @Override
	    protected void onProgressUpdate(View... values) {
	        super.onProgressUpdate(values);
	        // Each publishProgress call carries exactly one row, so only the first value is added.
	        ll_drawer_container.addView(values[0]);
	    }
	}	

}
