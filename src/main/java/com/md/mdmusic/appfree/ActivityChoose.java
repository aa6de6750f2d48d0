/*
 * Hosts a picker screen that switches, through a toolbar spinner, between a file-choosing fragment
 * and a playlist-choosing fragment, and runs a contextual action mode for multi-selection in
 * whichever one is shown. The spinner listener records the choice in currentFragment and places
 * the fragment in R.id.fragment_content, tagged with its simple class name. get_fr_file and
 * get_fr_pl look fragments up by that same tag and cache them. Options-menu and action-mode
 * commands are forwarded to the cached fragment. startSupportActionMode_file and
 * startSupportActionMode_pl then open, refresh or close the single shared actionMode according to
 * the fragment's checked count.
 */
package com.md.mdmusic.appfree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.md.mdmusic.appfree.Model.MyTheme;
import com.md.mdmusic.appfree.Util.Utils;

public class ActivityChoose extends AppCompatActivity implements FragmentChooseFile.OnFragmentInteractionListener, FragmentChoosePlaylist.OnFragmentInteractionListener {
	static final String TAG = "ActivityChoose";
	/**
	 * Static handle to the live activity. It is set in onCreate and cleared in onDestroy only
	 * while it still points at this object, so other activities and a fresh launch of this one can
	 * finish it.
	 */
	public static Activity Instance = null;
	private MyTheme myTheme;
	/**
	 * Tracks which fragment the spinner last selected, FR_CHOOSE_FILE or FR_CHOOSE_PL;
	 * onPrepareOptionsMenu and onOptionsItemSelected branch on it to pick menus and handlers.
	 */
	private int currentFragment = FR_CHOOSE_FILE;
	boolean isFullscreen = false, isDockMode = false;
	public static final int FR_CHOOSE_FILE = 1;
	public static final int FR_CHOOSE_PL = 2;

	/**
	 * Lazy caches filled by the getters below. Each action mode's onDestroyActionMode resets its
	 * cache to null, so the next lookup queries the fragment manager again.
	 */
	FragmentChooseFile fr_file;
	FragmentChoosePlaylist fr_pl;

	@Override
	public boolean onIsDarkTheme() {
		return myTheme.IsDarkTheme();
	}

	@Override
	public int onCurrentDialogStyle() {
		return myTheme.StyleDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		myTheme = new MyTheme(this);
		setTheme(myTheme.StyleMain());
		setContentView(R.layout.activity_choose);

		boolean isFromMain = true;
		Intent intent = getIntent();
		String action;

		// After recreation the action comes from the bundle written in onSaveInstanceState rather
		// than the intent, so a restored activity reaches the same isFromMain decision as its
		// first launch.
		if (savedInstanceState != null) action = savedInstanceState.getString("action");
		else action = intent.getAction();

		if (action == null) { // nếu không có action thì khởi động từ Activity khác
			isFromMain = false;
			if (MainActivity.Instance != null) MainActivity.Instance.finish();
			// The previous instance is finished only on a fresh launch; when restoring from saved
			// state the old reference is left alone.
			if (Instance != null && savedInstanceState == null) Instance.finish();
			if (ActivityEQ.Instance != null) ActivityEQ.Instance.finish();
		}

		isFullscreen = prefs.getBoolean(getString(R.string.pref_key_fullscreen), false);
		isDockMode = prefs.getBoolean(getString(R.string.pref_key_dock_mode), false);

		// The fullscreen and dock preferences are applied only when an action was present;
		// otherwise both modes are forced off.
		if (isFromMain) {
			Utils.SetScreenMode(this, isFullscreen, isDockMode);
		} else {
			Utils.SetScreenMode(this, false, false);
		}

		// Assigned only after the finish calls above, so the new activity never finishes itself.
		Instance = this;

		// Bóng mờ dưới Toolbar nút điều khiển
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !myTheme.IsDarkTheme()) {
			View toolbar_shadow = findViewById(R.id.toolbar_shadow);
			toolbar_shadow.setVisibility(View.VISIBLE);
		}

		// Tool bar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		//Spinner
		Spinner spinner = (Spinner) findViewById(R.id.spinner_nav);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.array_choose_spinner, android.R.layout.simple_spinner_dropdown_item);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(adapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Position 0 selects files and position 1 selects playlists, following the order
				// of R.array.array_choose_spinner; any other position changes nothing.
				if (position == 0) { // chon file
					currentFragment = FR_CHOOSE_FILE;
					replaceFragment(FragmentChooseFile.class);
				} else if (position == 1) { // chon playlist
					currentFragment = FR_CHOOSE_PL;
					replaceFragment(FragmentChoosePlaylist.class);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
	}

	/**
	 * Looks the fragment up by the tag that replaceFragment uses and caches the result. It returns
	 * null if that fragment has never been added.
	 */
	FragmentChooseFile get_fr_file() {
		if (fr_file == null) {
			fr_file = (FragmentChooseFile) getSupportFragmentManager().findFragmentByTag(FragmentChooseFile.class.getSimpleName());
		}
		return fr_file;
	}

	FragmentChoosePlaylist get_fr_pl() {
		if (fr_pl == null) {
			fr_pl = (FragmentChoosePlaylist) getSupportFragmentManager().findFragmentByTag(FragmentChoosePlaylist.class.getSimpleName());
		}
		return fr_pl;
	}

	// action mode của PL -------------------------------------------------------------------------------------------
	ActionMode actionMode;
	ActionMode.Callback actionModeCallback_pl = new ActionMode.Callback() {
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			menu.clear();
			// Runs on creation and again on every invalidate(). It swaps between the single-item
			// and group menus by checked count, for example one checked row gives the single menu
			// and three give the group menu.
			if (fr_pl.getCheckedCount() == 1) getMenuInflater().inflate(R.menu.fragment_choose_playlist_single, menu);
			else getMenuInflater().inflate(R.menu.fragment_choose_playlist_group, menu);
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.fragment_choose_playlist_single, menu);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
			boolean result = true;

			int id = menuItem.getItemId();
			if (id == R.id.ch_pl_play) {
				get_fr_pl().action_play(false);
			} else if (id == R.id.ch_pl_add_to_queue) {
				get_fr_pl().action_play(true);
			} else if (id == R.id.ch_pl_rename) {
				get_fr_pl().action_rename();
			} else if (id == R.id.ch_pl_delete) {
				get_fr_pl().action_delete();
			} else if (id == R.id.ch_pl_reverse_select) {
				get_fr_pl().action_reverse_select();
				// Reversing or selecting all changes the checked count, so the mode is refreshed
				// to update its title and menu. Deselect all simply ends the mode.
				startSupportActionMode_pl();
			} else if (id == R.id.ch_pl_select_all) {
				get_fr_pl().action_select(true);
				startSupportActionMode_pl();
			} else if (id == R.id.ch_pl_deselect_all) {
				get_fr_pl().action_select(false);
				actionMode.finish();
			} else {
				result = false;
			}
			return result;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Also runs when the user closes the mode with back or the done button. It clears the
			// playlist selection so list checks never outlive the mode.
			actionMode = null;
			get_fr_pl().action_select(false);
			fr_pl = null;
		}
	};

	// action mode của FILE -------------------------------------------------------------------------------------------
	ActionMode.Callback actionModeCallback_file = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.fragment_choose_file_single, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			menu.clear();

			// Unlike the playlist callback, this goes through get_fr_file, so a cache cleared by
			// onDestroyActionMode is looked up again.
			if (get_fr_file().getCheckedCount() == 1) getMenuInflater().inflate(R.menu.fragment_choose_file_single, menu);
			else getMenuInflater().inflate(R.menu.fragment_choose_file_group, menu);

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
			boolean result = true;

			int id = menuItem.getItemId();
			if (id == R.id.ch_file_play) {
				get_fr_file().action_play(false); // play luôn

			} else if (id == R.id.ch_file_add_to_queue) {
				get_fr_file().action_play(true);

			} else if (id == R.id.ch_file_reverse_select) {
				get_fr_file().action_reverse_select();
				startSupportActionMode_file();

			} else if (id == R.id.ch_file_select_all) {
				get_fr_file().action_select(true);
				startSupportActionMode_file();

			} else if (id == R.id.ch_file_deselect_all) {
				get_fr_file().action_select(false);
				// With nothing checked, startSupportActionMode_file takes its zero-count branch
				// and finishes the mode.
				startSupportActionMode_file();
			} else if (id == R.id.ch_file_add_to_playlist) {
				get_fr_file().action_add_to_playlist();
			} else if (id == R.id.ch_file_bookmark) {
				get_fr_file().action_bookmark();
			} else {
				result = false;
			}
			return result;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			actionMode = null;
			// Clears all file checks when the mode ends, then drops the cache.
			get_fr_file().action_deselect_all();
			fr_file = null;
		}
	};

	// Bổ sung thêm ------------------------------------------------------------------------------
	void startSupportActionMode_pl() {
		int selectedCount = get_fr_pl().getCheckedCount();

		// Traced: three checked with no mode starts a mode titled "3"; a later count of 2
		// invalidates it and retitles it "2"; a count of 0 with a mode open finishes it, which
		// also fires onDestroyActionMode.
		if (selectedCount == 0 && actionMode != null) {
			actionMode.finish();
			actionMode = null;
		} else {
			if (actionMode == null) {
				actionMode = startSupportActionMode(actionModeCallback_pl);
			} else {
				actionMode.invalidate();
			}
			// The title shows the bare selection count as text.
			actionMode.setTitle("" + selectedCount);
			Log.d(TAG, "ActivityChoose: startSupportActionMode_pl " + selectedCount);
		}
	}

	void startSupportActionMode_file() {
		int selectedCount = get_fr_file().getCheckedCount();

		if (selectedCount == 0 && actionMode != null) {
			actionMode.finish();
			actionMode = null;
		} else {
			if (actionMode == null) {
				actionMode = startSupportActionMode(actionModeCallback_file);
			} else {
				actionMode.invalidate();
			}

			actionMode.setTitle("" + selectedCount);
			Log.d(TAG, "ActivityChoose: startSupportActionMode_file " + selectedCount);
		}
	}

	// Menu ------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_choose, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Each prepare clears the menu and inflates the menu of the current fragment, so the
		// activity_choose menu from onCreateOptionsMenu is replaced whenever currentFragment holds
		// either known value.
		if (currentFragment == FR_CHOOSE_FILE) {
			menu.clear();
			getMenuInflater().inflate(R.menu.fragment_choose_file, menu);
		}
		if (currentFragment == FR_CHOOSE_PL) {
			menu.clear();
			getMenuInflater().inflate(R.menu.fragment_choose_playlist, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		final int id = item.getItemId();

		//Menu chung
		if (id == R.id.action_settings) return result;
		if (id == android.R.id.home) finish();
		//Menu Folder
		if (currentFragment == FR_CHOOSE_FILE && id == R.id.ch_file_select_all) {
			get_fr_file().action_select(true);
			startSupportActionMode_file();
		} else if (currentFragment == FR_CHOOSE_PL && id == R.id.ch_pl_new_playlist) { //Menu Playlist
			get_fr_pl().action_newPlaylist();
		} else if (currentFragment == FR_CHOOSE_PL && id == R.id.ch_pl_select_all) {
			get_fr_pl().action_select(true);
			startSupportActionMode_pl();
		} else result = super.onOptionsItemSelected(item);
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (Instance == this) Instance = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the intent action that onCreate reads back on recreation to decide isFromMain.
		outState.putString("action", getIntent().getAction());
	}

	@Override
	public void onStart() {
		super.onStart();
		// Slides in from the right on each start; finish() uses the left-side pair for the reverse
		// direction.
		overridePendingTransition(R.animator.trans_right_in, R.animator.trans_right_out);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.animator.trans_left_in, R.animator.trans_left_out);
	}

	/**
	 * Does nothing when a fragment with the class's tag already exists, so reselecting the same
	 * spinner item keeps the current fragment and its selection. The class is created by
	 * newInstance, so it needs a public no-argument constructor.
	 */
	private void replaceFragment(Class fragmentClass) {
		Fragment fragment = null;
		String fr_tag = fragmentClass.getSimpleName();

		Fragment existingFragment = getSupportFragmentManager().findFragmentByTag(fr_tag);
		if (existingFragment == null) {
			Log.d(TAG, this + ": Existing fragment not found.");
			try {
				fragment = (Fragment) fragmentClass.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}

			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.fragment_content, fragment, fr_tag).commit();
		} else {
			Log.d(TAG, this + ": Existing fragment found.");
		}
	}
}
