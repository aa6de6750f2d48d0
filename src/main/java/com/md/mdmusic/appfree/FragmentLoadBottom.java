/*
 * Provides the bottom bar of a folder browser: the current path as a row of tappable folder
 * buttons, a go button that a progress spinner replaces during loading, and a menu button. Each
 * click goes to the host activity through ILoadFolderBottomCallback, which onAttach requires the
 * activity to implement and onDetach clears. The vibration flag reaches the fragment through
 * arguments set in newInstance, and onCreateView reads it there and fetches the vibrator only when
 * the flag is on.
 */
package com.md.mdmusic.appfree;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class FragmentLoadBottom extends Fragment 
{	
	final String TAG = "myLog_LoadFolderBottom";
	
	ILoadFolderBottomCallback loadFolderBottomCallback;

	Vibrator vibrator;

	ImageButton ib_go;
	ProgressBar pb_go;

	HorizontalScrollView hsv_path_container;
	LinearLayout ll_path_container;

	/**
	 * Argument key for the vibration flag. onCreateView reads it and falls back to false.
	 */
	static final String IS_VIBRATION = "IsVibration";

	boolean isVibration = false;

	public static FragmentLoadBottom newInstance(boolean isVibration)
	{
		FragmentLoadBottom f = new FragmentLoadBottom();

		Bundle args = new Bundle();
		args.putBoolean(IS_VIBRATION, isVibration);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);

		try 
		{
			// The host activity must implement the callback interface; otherwise attaching throws
			// with a message naming the activity.
			loadFolderBottomCallback = (ILoadFolderBottomCallback) activity;
		} 
		catch (ClassCastException e) 
		{
			throw new ClassCastException(activity.toString() + " must implement ILoadFolderBottomCallback");
		}
	}

	@Override
	public void onDetach() 
	{
		super.onDetach();
		loadFolderBottomCallback = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.fragment_load_folder_bottom, null);
		
		Log.d(TAG, "myLog_LoadFolderBottom: onCreateView");
		
		isVibration = getArguments().getBoolean(IS_VIBRATION, false);
		
		if(isVibration)
			vibrator =  (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);		
		
		ll_path_container = (LinearLayout) v.findViewById(R.id.ll_path_container);
		hsv_path_container = (HorizontalScrollView) v.findViewById(R.id.hsv_path_container);
		ib_go = (ImageButton) v.findViewById(R.id.ib_go);
		pb_go = (ProgressBar) v.findViewById(R.id.pb_go);		
		
		ib_go.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				loadFolderBottomCallback.onGoBtnClick();
			}
		});
		
		v.findViewById(R.id.ib_cmenu).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				loadFolderBottomCallback.onMenuBtnClick();
			}
		});

		return v;
	}
	
	public void addPathButtons(final String currPath)
	{
		LayoutInflater inflater;
		// An absolute path gives an empty first element: "/storage/music" splits into "",
		// "storage" and "music".
		String[] dirs = currPath.split("/");
		
		ll_path_container.removeAllViewsInLayout();

		// e.g. "/" splits to nothing; show the whole path as a single button
		if (dirs.length <= 0) 
			dirs = new String[]{currPath};

		inflater = LayoutInflater.from(getActivity());
		
		final int dp2 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		
		final int count = dirs.length;
		for (int i = 0; i < count; i++) 
		{
			final String dir = dirs[i];
			
			// Empty parts, such as the one before a leading slash, get no button, so no separator
			// appears before the first button.
			if(dir.equals(""))
				continue;
			
			final int clickedIndex = i;
			final String[] dirParts = dirs;
			
			LinearLayout btn = (LinearLayout) inflater.inflate(R.layout.layuot_fm_path_item, null);
			((TextView)btn.getChildAt(0)).setText(dir);

			btn.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					vibration();
					
					String path = "";
					// Rebuilds the path up to the clicked part: in "/storage/music", clicking
					// "storage" (index 1) gives "" + "/" + "storage/" = "/storage/".
					for (int j = 0; j <= clickedIndex; j++) 
						path += dirParts[j] + "/";
					
					// Tapping the folder already shown does nothing: for currPath "/a/b/", the
					// last button builds "/a/b/", which matches and returns.
					if (currPath.equals(path))
						return;

					loadFolderBottomCallback.onPathBtnClick(path);
				}
			});
			
			ll_path_container.addView(btn);
			
			// An arrow follows every button except one built from the last element.
			if(i != (count - 1))
			{
				ImageView iv = new ImageView(getActivity());
				iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
				iv.setPadding(0, dp2, 0, 0);
				iv.setImageResource(R.drawable.ic_navigation_next);
				ll_path_container.addView(iv);
			}
		}
		
		// Posting the scroll lets it run after the new buttons are laid out, so the deepest folder
		// ends up in view.
		hsv_path_container.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				hsv_path_container.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		});
	}

	/**
	 * preExecute and postExecute form a pair: the first hides the go button behind the spinner and
	 * the second restores it.
	 */
	public void preExecute()
	{
		ib_go.setVisibility(View.GONE);
		pb_go.setVisibility(View.VISIBLE);		
	}

	public void postExecute()
	{
		ib_go.setVisibility(View.VISIBLE);
		pb_go.setVisibility(View.GONE);			
	}
	
	void vibration()
	{
		// vibrator is set only when isVibration is true, so this check also keeps a null vibrator
		// from being used.
		if(isVibration)
			vibrator.vibrate(25);
	}
	
	public interface ILoadFolderBottomCallback
	{
		void onPathBtnClick(String path);
		void onGoBtnClick();
		void onMenuBtnClick();
	}
}
