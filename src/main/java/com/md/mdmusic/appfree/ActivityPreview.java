/*
 * Plays one audio file, named by the path of the launching intent's data URI, on a dialog-styled
 * screen, loops it under a seek bar and lets the user act on that file. onCreate splits the path
 * into file and folder parts, prepares a MediaPlayer, requests transient audio focus and starts a
 * 500 ms handler loop that copies the playback position onto the seek bar. onDestroy releases the
 * player and the focus. A button either returns a PREVIEW_RESULT_* code to the caller and
 * finishes, or, when isInternal was not set, writes a new queue to the database and hands playback
 * to MainService.
 */
package com.md.mdmusic.appfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.md.mdmusic.appfree.Model.MyTheme;
import com.md.mdmusic.appfree.Model.SongItem;
import com.md.mdmusic.appfree.Model.SongRepository;
import com.md.mdmusic.appfree.Util.Utils;

import java.io.File;
import java.util.ArrayList;

public class ActivityPreview extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	final String TAG = "myLog_ActivityPreview";
	
	/**
	 * onCreate fills all four from the data URI. sendServ_play builds a one-song queue from path,
	 * fileName and folderName, or a folder queue from folderPath.
	 */
	String path;
	String folderPath;
	String fileName;
	String folderName;
    
	private MyTheme myTheme;

	Handler mHandler;

    MediaPlayer mp;
    SeekBar sb;
    
    AudioManager audioManager;
    AFListener afListener;
	
	/**
	 * Comes from the "isInternal" extra and stays false when the intent has no extras, which
	 * selects the external button set.
	 */
	boolean isInternal = false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);

        myTheme = new MyTheme(this);
        setTheme(myTheme.StyleDialog());
        
        setContentView(R.layout.activity_preview);

        final int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        
        Intent intent = getIntent();
        if(intent != null)
        {
        	if(intent.getExtras() != null)
        	{
        		isInternal = intent.getExtras().getBoolean("isInternal");
        	}
        }            
        
        // getParentFile() is dereferenced, so the path needs a parent: "/sdcard/Music/a.mp3" gives
        // folderPath "/sdcard/Music" and folderName "Music".
        Uri uriData = intent.getData(); 
        File file = new File(uriData.getPath());
        
        path       = file.getPath();
        fileName   = file.getName();
        folderPath = file.getParentFile().getPath();
        folderName = file.getParentFile().getName();
        
        ((TextView)findViewById(R.id.tv_file_name)).setText(file.getName());
        
        // Internal callers keep all buttons but relabel three. External callers lose the ones that
        // only make sense as results returned to this app; their open buttons play the file or
        // its folder.
        if(isInternal)
        {
        	((Button)findViewById(R.id.btn_open_file)).setText(getString(R.string.add_to_queue_short));
        	((Button)findViewById(R.id.btn_open_folder)).setText(getString(R.string.add_folder_to_queue_short));
        	((Button)findViewById(R.id.btn_ringtone)).setText(getString(R.string.as_ringtone));
        }
        else
        {        	
	        findViewById(R.id.btn_check).setVisibility(View.GONE);
	        findViewById(R.id.btn_delete).setVisibility(View.GONE);	        
	        
	        findViewById(R.id.btn_to_playlist).setVisibility(View.GONE);
	        findViewById(R.id.btn_folder_to_playlist).setVisibility(View.GONE);
        }
        
        // The toolbar shadow view is shown only before Lollipop and only with a light theme.
        if(currentApiVersion < android.os.Build.VERSION_CODES.LOLLIPOP && !myTheme.IsDarkTheme())
        	findViewById(R.id.toolbar_shadow).setVisibility(View.VISIBLE);

        sb = (SeekBar) findViewById(R.id.sb_progress); 
        sb.setOnSeekBarChangeListener(this);
        if(currentApiVersion < android.os.Build.VERSION_CODES.LOLLIPOP)
        	sb.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // Message 1 is the position tick, handled on the main thread so the seek bar can be
        // updated directly.
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) 
            {
                switch (msg.what)
	                {
	                case 1:
	                	if(mp != null)
	                	{
	                		sb.setProgress(mp.getCurrentPosition());
	                		// Queued ticks are cleared before the next one is scheduled, so a
	                		// duplicate tick cannot start a second chain.
	                		mHandler.removeMessages(1);
	                		mHandler.sendEmptyMessageDelayed(1, 500);
	                	}
	                	else
	                	{
	                		mHandler.removeMessages(1);
	                	}
	                	break;
	                }
	            }
	        };
        
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
	    // prepare() runs synchronously. On failure the screen shows a toast and finishes, and the
	    // return keeps the code below from using an unprepared player.
	    mp = new MediaPlayer();
	    try 
	    {
	    	mp.setDataSource(path);
	    	mp.prepare();            	
	    } 
	    catch (Exception e) 
	    {
	    	Log.e(TAG, "onCreate Error: ");
	    	Toast.makeText(getBaseContext(), getString(R.string.failed), Toast.LENGTH_SHORT).show();
	    	finish();
	    	return;
	    } 
        
	    // The listener holds a reference to this player.
	    afListener = new AFListener(mp);
	    // Focus is requested as transient and given up in onDestroy. The listener only logs
	    // changes, so playback is not paused or ducked when focus is lost.
	    audioManager.requestAudioFocus(afListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	    
        // The seek bar range is the duration in milliseconds, so a progress value can be passed
        // straight to seekTo.
        sb.setMax(mp.getDuration());
        mp.setLooping(true);
        mp.start();
        
        // Starts the tick loop, which then reschedules itself every 500 ms.
        mHandler.sendEmptyMessageDelayed(1, 500);           
	}

	@Override
	protected void onDestroy() 
	{		
		super.onDestroy();
		
		// The player is released here, and mp set to null makes any tick still queued end the loop
		// rather than read a released player.
		if(mp != null)
		{
			if(mp.isPlaying())
		    {
	    		mp.pause();
	    		mHandler.removeMessages(1);
		    } 
			mp.reset();
			mp.release(); 
			mp = null;
		}		
		audioManager.abandonAudioFocus(afListener);
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.btn_open_file:
				// Preview playback and its seek-bar updates stop before the result is returned or
				// playback moves to the service.
				mp.pause();
				mHandler.removeMessages(1);
	    		if(isInternal)
        			setResult(Consts.PREVIEW_RESULT_ADD_TO_QUEUE);
	    		else
	    			sendServ_play(false);
				finish();
				break;
				
			case R.id.btn_open_folder:
				mp.pause();
				mHandler.removeMessages(1);
				if(isInternal)
        			setResult(Consts.PREVIEW_RESULT_ADD_FOLDER_TO_QUEUE);
				else
					sendServ_play(true);
				finish();
				break;
				
			case R.id.btn_ringtone:
				// Looks the song up by its path in the content resolver and sets it as the
				// ringtone. A toast reports the outcome, and the screen finishes either way.
				if(Utils.SetAsRingtone(this, SongRepository.GetSongFromContentResolver(this, path)))
					Toast.makeText(getBaseContext(), getString(R.string.successfully), Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(getBaseContext(), getString(R.string.failed), Toast.LENGTH_SHORT).show();
				finish();
				break;

			// This button and the three below it stay visible only for internal callers; each
			// returns a result code and finishes.
			case R.id.btn_to_playlist:
				setResult(Consts.PREVIEW_RESULT_ADD_TO_PL);
				finish();
				break;
				
			case R.id.btn_folder_to_playlist:
				setResult(Consts.PREVIEW_RESULT_ADD_FOLDER_TO_PL);
				finish();
				break;
				
			case R.id.btn_delete:
				setResult(Consts.PREVIEW_RESULT_DELETE);
				finish();
				break;
			case R.id.btn_check:
				setResult(Consts.PREVIEW_RESULT_CHECK);
				finish();
	    		break;
	    		
			case R.id.btn_cancel:
				finish();
	    		break;
		}		
	}
	
	@Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
    {   
    	// Only user drags seek. The handler's own setProgress calls arrive with fromUser false and
    	// are ignored.
    	if(fromUser)
        	switch (seekBar.getId()) 
	        {
		        case R.id.sb_progress:
		        	mp.seekTo(progress);
		            break;
	        }
    }

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
	
	/**
	 * Builds the queue from either the whole folder or just this file and writes it to the
	 * database. Only if that write succeeds does it send ACTION_ACT_PLAY_PAUSE with bool_param
	 * true to MainService and open MainActivity; otherwise nothing is started.
	 */
	void sendServ_play(boolean isFolder)
	{
		ArrayList<SongItem> queue = new ArrayList<SongItem>();
		if(isFolder)
    		queue = SongRepository.PopulateFromDir(folderPath, true);
    	else
    		queue.add(new SongItem(path, fileName, folderName));

		if(SongRepository.WriteQueueToDB(this, queue, false, false))
		{
			Intent intServ = new Intent(this, MainService.class);
			intServ.putExtra("DO", Consts.ACTION_ACT_PLAY_PAUSE);
			intServ.putExtra("bool_param", true);
			startService(intServ);

			Intent intApp = new Intent(this, MainActivity.class);
        	startActivity(intApp);					
		}
	}
	
	/**
	 * Turns a focus change code into its constant name and logs it. Codes outside the four cases
	 * are logged with an empty name.
	 */
	class AFListener implements AudioManager.OnAudioFocusChangeListener
	{
		MediaPlayer mp;
		
		public AFListener(MediaPlayer mp)
		{
			this.mp = mp;
		}	

	    @Override
	    public void onAudioFocusChange(int focusChange) 
	    {
	    	String what = "";
	    	switch (focusChange) 
	        {
	        case AudioManager.AUDIOFOCUS_GAIN:
	            what = "AUDIOFOCUS_GAIN";
	            break;
	        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
	            what = "AUDIOFOCUS_LOSS_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            	what = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;		                
	        case AudioManager.AUDIOFOCUS_LOSS:
	        	what = "AUDIOFOCUS_LOSS";
	        	break;		           
	        }
	    	
	    	Log.d(TAG, "onAudioFocusChange: " + what);
	    }
	}
}
