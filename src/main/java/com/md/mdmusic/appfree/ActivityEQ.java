/*
 * Screen that lets the user set the music volume and switch and tune three audio effects: a
 * five-band equalizer with presets, bass boost and virtualizer. It does not apply effects to
 * playback itself. Each user change is sent as a command intent to MainService and stored in
 * shared preferences, while a private MediaPlayer and Equalizer are kept only to read preset band
 * levels. Touch listeners set the swFromTouch, sbFromTouch and spFromTouch flags before the
 * matching change callback runs, so setChecked, setProgress and setSelection calls made from code
 * during setup are ignored. Band bar values are saved as the custom preset only in onDestroy, and
 * only if a bar was moved since the last preset pick.
 */
package com.md.mdmusic.appfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.md.mdmusic.appfree.Model.MyTheme;
import com.md.mdmusic.appfree.Util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import widget.VerticalSeekBar;

public class ActivityEQ extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener {
    /**
     * Last created instance, so a later launch without an action can finish it; onDestroy clears
     * it only while it still points to that same activity.
     */
    public static Activity Instance = null;
    private static final String TAG = "myLog_ActivityEq";

    private boolean isEqualizer = false;
    private boolean isBassBoost = false;
    private boolean isVirtualizer = false;

    /**
     * Ids from 0 up are device presets, 100 is custom and 101 to 106 are the six extra named
     * presets added in onCreate.
     */
    private int currentEqPresetId = 100; //100 = custom
    /**
     * Maps each spinner label to its preset id; filled in onCreate and read by getCurrPos and the
     * spinner listener.
     */
    private HashMap<String, Integer> eqPairs = new HashMap<String, Integer>();

    /**
     * Default strengths, replaced by the stored levels when the effect is supported; they only set
     * the starting bar positions.
     */
    private short bbStrength = 500;
    private short vrStrength = 500;

    private Context context;
    private AudioManager audioManager;
    private int currentVolumeLevel = 0;
    private int maxVolumeLevel = 0;
    /**
     * Equalizer and player on a private audio session, created only when eqTest passes; here they
     * only read preset band levels and never change what is playing.
     */
    private Equalizer eq;
    private MediaPlayer mp;

    private MyAdapterSpinner myAdapterSpinner;

    /**
     * Set when a band bar is moved by touch and cleared when a preset is picked; while set,
     * onDestroy writes the bar values as the custom preset.
     */
    private boolean flag_needSaveEqPreset = false;

    private SeekBar sb_vol;
    private SeekBar sb_bb;
    private SeekBar sb_vr;
    private VerticalSeekBar sb_eq_band0;
    private VerticalSeekBar sb_eq_band1;
    private VerticalSeekBar sb_eq_band2;
    private VerticalSeekBar sb_eq_band3;
    private VerticalSeekBar sb_eq_band4;

    private Spinner sp_eq;

    /**
     * Intent action kept across recreation; when it is null, onCreate treats the screen as not
     * called from the main activity.
     */
    private String action;

    private boolean swFromTouch = false;    //Eq, Bb a Vb ON/OFF Switch - when it will be false, isChecked will be ignored
    private boolean sbFromTouch = false;    //EQ, Bb a Vb SeekBar - when it will be false, onProgressChanged will be ignored
    private boolean spFromTouch = false;    //EQ preset Spinner - when it will be false, onItemSelected will be ignored

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        //Restore preferences
        SharedPreferences prefsGeneral = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        MyTheme mt = new MyTheme(this);
        setTheme(mt.StyleMain());
        
        boolean callFromMainActivity = true;

        Intent intent = getIntent();
        if (savedInstanceState != null)
            this.action = savedInstanceState.getString("action");
        else
        {
            this.action = intent.getAction();
        }

        // Without an action, the main and choose screens are finished, and so is an older copy of
        // this screen unless this is a recreation from saved state.
        if (this.action == null)
        {
            callFromMainActivity = false;
            
            if (MainActivity.Instance != null)
                MainActivity.Instance.finish();

            if (ActivityEQ.Instance != null)
            {
                if (savedInstanceState != null)
                {
                    //recreated from saved state, nothing to finish
                }
                else
                    ActivityEQ.Instance.finish();
            }

            if (ActivityChoose.Instance != null)
                ActivityChoose.Instance.finish();
        }
        
        boolean fullscreen = prefsGeneral.getBoolean(getString(R.string.pref_key_fullscreen), false);
        boolean isDockMode = prefsGeneral.getBoolean(getString(R.string.pref_key_dock_mode), false);
        // Only a launch with an action honours the fullscreen and dock preferences; any other
        // launch uses the normal screen mode.
        if (callFromMainActivity)
            Utils.SetScreenMode(this, fullscreen, isDockMode);
        else
            Utils.SetScreenMode(this, false, false);

        setContentView(R.layout.activity_eq);
        Log.d(TAG, "eq: onCreate");

        Instance = this;
        context = this;

        int currentapiVersion = Build.VERSION.SDK_INT;
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Below Lollipop the toolbar casts no shadow, so a separate shadow view is shown for light
        // themes.
        if (currentapiVersion < Build.VERSION_CODES.LOLLIPOP)
            if (!mt.IsDarkTheme())
                findViewById(R.id.toolbar_shadow).setVisibility(View.VISIBLE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        /* Aktualni nastaveni hlasitosti */
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        currentVolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolumeLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        sb_vol = (SeekBar)findViewById(R.id.sb_vol);
        // The bar spans 0 to the stream's maximum index, so its progress equals the volume level.
        sb_vol.setMax(maxVolumeLevel);
        sb_vol.setOnSeekBarChangeListener(this);
        // With fromTouch false this moves the bar; the onProgressChanged it triggers then writes
        // the same level to the stream.
        setCurrentVolume(currentVolumeLevel, false);

        /* EQ UI */
        if (eqTest())
        {
            // Both objects live until onDestroy, which releases them.
            mp = new MediaPlayer();
            eq = new Equalizer(0, mp.getAudioSessionId());
            isEqualizer = prefs.getBoolean(getString(R.string.pref_key_audio_effects_eq), false);
            currentEqPresetId = prefs.getInt(getString(R.string.pref_key_audio_effects_eq_preset), 100); //100 = custom
        }

        SwitchCompat sw_eq = (SwitchCompat)findViewById(R.id.sw_eq);
        sw_eq.setOnCheckedChangeListener(eqOnCheckedChangeListener);
        sw_eq.setOnTouchListener(this);
        // swFromTouch is still false here, so the listener ignores this setChecked and nothing is
        // sent or saved.
        sw_eq.setChecked(isEqualizer);

        sp_eq = (Spinner)findViewById(R.id.sp_eq);

        sb_eq_band0 = (VerticalSeekBar)findViewById(R.id.sb_eq_band0);
        sb_eq_band1 = (VerticalSeekBar)findViewById(R.id.sb_eq_band1);
        sb_eq_band2 = (VerticalSeekBar)findViewById(R.id.sb_eq_band2);
        sb_eq_band3 = (VerticalSeekBar)findViewById(R.id.sb_eq_band3);
        sb_eq_band4 = (VerticalSeekBar)findViewById(R.id.sb_eq_band4);

        sb_eq_band0.setOnTouchListener(this);
        sb_eq_band1.setOnTouchListener(this);
        sb_eq_band2.setOnTouchListener(this);
        sb_eq_band3.setOnTouchListener(this);
        sb_eq_band4.setOnTouchListener(this);

        sb_eq_band0.setOnSeekBarChangeListener(this);
        sb_eq_band1.setOnSeekBarChangeListener(this);
        sb_eq_band2.setOnSeekBarChangeListener(this);
        sb_eq_band3.setOnSeekBarChangeListener(this);
        sb_eq_band4.setOnSeekBarChangeListener(this);

        // Disables the preset spinner and its label when the equalizer is off or unsupported.
        eqSetUI();

        /* EQ presety*/
        if (eqTest())
        {
            //set EQ presets
            setEqPresetUI(currentEqPresetId);

            // Custom stays first in the list; device preset names and the six extra names are
            // sorted together and placed after it.
            List<String> tmpNames = new ArrayList<String>();
            List<String> eqPresetNames = new ArrayList<String>();

            eqPresetNames.add("Custom");
            eqPairs.put("Custom", 100);

            for (short i = 0; i < eq.getNumberOfPresets(); i++)
            {
                tmpNames.add(eq.getPresetName(i));
                eqPairs.put(eq.getPresetName(i), ((int)i));
            }

            tmpNames.add("Full Bass");
            tmpNames.add("Full Bass & Treble");
            tmpNames.add("Full Treble");
            tmpNames.add("Reggae");
            tmpNames.add("Soft");
            tmpNames.add("Techno");

            eqPairs.put("Full Bass", 101);
            eqPairs.put("Full Bass & Treble", 102);
            eqPairs.put("Full Treble", 103);
            eqPairs.put("Reggae", 104);
            eqPairs.put("Soft", 105);
            eqPairs.put("Techno", 106);

            Collections.sort(tmpNames);

            eqPresetNames.addAll(tmpNames);

            myAdapterSpinner = new MyAdapterSpinner(this, android.R.layout.simple_spinner_item, eqPresetNames);
            myAdapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp_eq.setAdapter(myAdapterSpinner);

            //pozice ve spinneru
            int curPos = getCurrPos(eqPresetNames);
            // Adapter and spinner get the same position. The listener is attached only afterwards
            // and spFromTouch is false, so this initial selection is never sent to the service.
            myAdapterSpinner.setSelection(curPos);
            sp_eq.setSelection(curPos);

            sp_eq.setOnItemSelectedListener(eqOnItemSelectedListener);
            sp_eq.setOnTouchListener(this);
        }

        /* Bass Boost UI */
        if (bbTest())
        {
            isBassBoost = prefs.getBoolean(getString(R.string.pref_key_audio_effects_bb), false);
            // Levels are stored as int and narrowed to short for the bar and for the service
            // extras.
            bbStrength = (short)prefs.getInt(getString(R.string.pref_key_audio_effects_bb_level), 500);
        }

        SwitchCompat sw_bb = (SwitchCompat)findViewById(R.id.sw_bb);
        sw_bb.setOnCheckedChangeListener(bbOnCheckedChangeListener);
        sw_bb.setOnTouchListener(this);
        sw_bb.setChecked(isBassBoost);

        sb_bb = (SeekBar)findViewById(R.id.sb_bb);
        sb_bb.setProgress(bbStrength);
        sb_bb.setOnSeekBarChangeListener(this);
        sb_bb.setOnTouchListener(this);
        
        bbSetUI();

        /* Virtualizer UI */
        if (vrTest())
        {
            isVirtualizer = prefs.getBoolean(getString(R.string.pref_key_audio_effects_vr), false);
            vrStrength = (short)prefs.getInt(getString(R.string.pref_key_audio_effects_vr_level), 500);
        }

        SwitchCompat sw_vr = (SwitchCompat)findViewById(R.id.sw_vr);
        sw_vr.setOnCheckedChangeListener(vrOnCheckedChangeListener);
        sw_vr.setOnTouchListener(this);
        sw_vr.setChecked(isVirtualizer);

        sb_vr = (SeekBar)findViewById(R.id.sb_vr);
        sb_vr.setProgress(vrStrength);
        sb_vr.setOnSeekBarChangeListener(this);
        sb_vr.setOnTouchListener(this);

        vrSetUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The toolbar up arrow closes the screen, which also plays the slide-right transition set
        // in finish.
        if (id == android.R.id.home)
            this.finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keeps the launch action so a recreated screen picks the same screen mode in onCreate.
        outState.putString("action", this.action);
    }

    //Called when the activity has become visible
    @Override
    public void onStart() {
        super.onStart();

        // Slide-in from the left on entry; finish uses the mirror slide to the right.
        overridePendingTransition(R.animator.trans_left_in, R.animator.trans_left_out);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void finish()
    {
        super.finish();

        overridePendingTransition(R.animator.trans_right_in, R.animator.trans_right_out);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Raw bar positions are stored, the same values sent to the service, together with preset
        // id 100, so the next start loads them through the custom branch of setEqPresetUI.
        if (flag_needSaveEqPreset)
        {
            Utils.SavePreferenceInt(context, R.string.pref_key_audio_effects_eq_band0, sb_eq_band0.getProgress());
            Utils.SavePreferenceInt(context, R.string.pref_key_audio_effects_eq_band1, sb_eq_band1.getProgress());
            Utils.SavePreferenceInt(context, R.string.pref_key_audio_effects_eq_band2, sb_eq_band2.getProgress());
            Utils.SavePreferenceInt(context, R.string.pref_key_audio_effects_eq_band3, sb_eq_band3.getProgress());
            Utils.SavePreferenceInt(context, R.string.pref_key_audio_effects_eq_band4, sb_eq_band4.getProgress());
            Utils.SavePreferenceInt(context, R.string.pref_key_audio_effects_eq_preset, 100); //100 = Custom
        }

        // Releases the private effect before the player whose session it was attached to.
        if (eq != null)
            eq.release();

        if (mp != null)
        {
            mp.release();
            mp = null;
        }
        if (Instance == this) Instance = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean wasHandled = true;

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // The stream is changed first, then volumeUp only moves the bar from the cached
                // level, and the callback chain writes that same level again. Returning true keeps
                // the key from reaching the default handler.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                volumeUp();
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                volumeDown();
                break;

            default:
                wasHandled = super.onKeyDown(keyCode, event);
                break;
        }

        return wasHandled;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Returning true consumes the event so the widget does not react; a case returns false
        // only when the widget may change, after setting the flag its change callback checks.
        boolean retBool = true;

        switch (v.getId())
        {
            case R.id.sw_eq:
                // Unsupported effect: a toast is shown and the touch stays consumed, so the switch
                // cannot be toggled.
                if (!eqTest())
                {
                    Toast.makeText(context, getString(R.string.not_supported), Toast.LENGTH_SHORT).show();
                    break;
                }
                swFromTouch = true;
                retBool = false;
                break;

            case R.id.sp_eq:
                // The spinner is never blocked; the flag only marks the next selection as the
                // user's.
                spFromTouch = true;
                retBool = false;
                break;

            case R.id.sb_bb:
                sbFromTouch = true;
                // While bass boost is off the bar is frozen by consuming the touch, but
                // sbFromTouch stays set until the next progress change or setEqPresetUI clears it.
                if (isBassBoost)
                    retBool = false;
                break;

            case R.id.sw_bb:
                if (!bbTest())
                {
                    Toast.makeText(context, getString(R.string.not_supported), Toast.LENGTH_SHORT).show();
                    break;
                }
                swFromTouch = true;
                retBool = false;
                break;

            case R.id.sb_vr:
                sbFromTouch = true;
                if (isVirtualizer)
                    retBool = false;
                break;

            case R.id.sw_vr:
                if (!vrTest())
                {
                    Toast.makeText(context, getString(R.string.not_supported), Toast.LENGTH_SHORT).show();
                    break;
                }
                swFromTouch = true;
                retBool = false;
                break;

            // Band bars can move only while the equalizer is on; the same rule holds for all five
            // bands.
            case R.id.sb_eq_band0:
                sbFromTouch = true;
                if (isEqualizer)
                    retBool = false;
                break;

            case R.id.sb_eq_band1:
                sbFromTouch = true;
                if (isEqualizer)
                    retBool = false;
                break;

            case R.id.sb_eq_band2:
                sbFromTouch = true;
                if (isEqualizer)
                    retBool = false;
                break;

            case R.id.sb_eq_band3:
                sbFromTouch = true;
                if (isEqualizer)
                    retBool = false;
                break;

            case R.id.sb_eq_band4:
                sbFromTouch = true;
                if (isEqualizer)
                    retBool = false;
                break;

            default:
                // Views without a case handle the touch themselves.
                retBool = false;
                break;
        }

        return retBool;
    }

    /**
     * EQUALIZER - check if EQ is supported
     * @return boolean
     */
    private boolean eqTest()
    {
        // Builds a throwaway player and effect just to see whether construction throws
        // IllegalArgumentException. The effect is released on success, the player always.
        boolean passed = false;

        MediaPlayer mp = new MediaPlayer();
        try
        {
            Equalizer eq = new Equalizer(0, mp.getAudioSessionId());
            eq.release();
            passed =  true;
        }
        catch (IllegalArgumentException e)
        {
            //
        }
        mp.release();

        return passed;
    }

    /**
     * BASS BOOST - check if BB is supported
     * @return boolean
     */
    private boolean bbTest()
    {
        boolean passed = false;

        // Same probe as eqTest, with BassBoost: false when constructing the effect throws
        // IllegalArgumentException.
        MediaPlayer mp = new MediaPlayer();
        try
        {
            BassBoost bb = new BassBoost(0, mp.getAudioSessionId());
            bb.release();
            passed =  true;
        }
        catch (IllegalArgumentException e)
        {
            //
        }
        mp.release();

        return passed;
    }

    /**
     * VIRTUALIZER - check if VR is supported
     * @return boolean
     */
    private boolean vrTest()
    {
        boolean passed = false;

        // Same probe with Virtualizer.
        MediaPlayer mp = new MediaPlayer();
        try
        {
            Virtualizer vr = new Virtualizer(0, mp.getAudioSessionId());
            vr.release();
            passed =  true;
        }
        catch (IllegalArgumentException e)
        {
            //
        }
        mp.release();

        return passed;
    }

    /**
     * SeekBar OnSeekBarChangeListener
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser)
    {
        // Each progress change ends by clearing sbFromTouch, so a touch admits only the change
        // that follows it; during a drag each touch event sets the flag again. Bars moved from
        // code therefore do nothing here, except the volume bar.
        switch(seekBar.getId())
        {
            case R.id.sb_vol:
                // The volume bar has no touch flag: every change, from the user or from
                // setCurrentVolume, takes the stream path.
                setCurrentVolume(progressValue, true);
                break;

            case R.id.sb_eq_band0:
                if (sbFromTouch)
                {
                    // The bar position is sent unchanged; setEqPresetUI sets that position as band
                    // level minus the lowest level of the range.
                    sendServ_eq_setBandLevel((short)0, (short)progressValue);
                    flag_needSaveEqPreset = true;
                }
                break;

            case R.id.sb_eq_band1:
                if (sbFromTouch)
                {
                    sendServ_eq_setBandLevel((short)1, (short)progressValue);
                    flag_needSaveEqPreset = true;
                }
                break;

            case R.id.sb_eq_band2:
                if (sbFromTouch)
                {
                    sendServ_eq_setBandLevel((short)2, (short)progressValue);
                    flag_needSaveEqPreset = true;
                }
                break;

            case R.id.sb_eq_band3:
                if (sbFromTouch)
                {
                    sendServ_eq_setBandLevel((short)3, (short)progressValue);
                    flag_needSaveEqPreset = true;
                }
                break;

            case R.id.sb_eq_band4:
                if (sbFromTouch) {
                    sendServ_eq_setBandLevel((short) 4, (short) progressValue);
                    flag_needSaveEqPreset = true;
                }
                break;

            case R.id.sb_bb:
                if (sbFromTouch) {
                    sendServ_bb_setStrength((short)progressValue);
                    // Bass boost and virtualizer levels are saved on every change, unlike band
                    // levels, which wait for onDestroy.
                    Utils.SavePreferenceInt(context, R.string.pref_key_audio_effects_bb_level, sb_bb.getProgress());
                }
                break;

            case R.id.sb_vr:
                if (sbFromTouch) {
                    sendServ_vr_setStrength((short)progressValue);
                    Utils.SavePreferenceInt(context, R.string.pref_key_audio_effects_vr_level, sb_vr.getProgress());
                }
                break;
        }

        sbFromTouch = false;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //
    }

    /**
     * VOLUME UP
     */
    private void volumeUp()
    {
        // Keeps the step inside the bar range; at the maximum nothing happens.
        if ((currentVolumeLevel + 1) <= maxVolumeLevel)
            setCurrentVolume(currentVolumeLevel + 1, false);
    }

    /**
     * VOLUME DOWN
     */
    private void volumeDown()
    {
        // At zero nothing happens.
        if ((currentVolumeLevel - 1) >= 0)
            setCurrentVolume(currentVolumeLevel - 1, false);
    }

    /**
     * VOLUME - set current volume
     * @param value
     * @param fromTouch
     */
    private void setCurrentVolume(int value, boolean fromTouch)
    {
        int currVolume = value;

        if (!fromTouch) //update the volume SeekBar only
        {
            //-1 = read the current stream volume
            if (currVolume == -1)
            {
                currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }

            // Setting the bar fires onProgressChanged, which re-enters with fromTouch true before
            // currentVolumeLevel is updated; for example volumeUp at 5 arrives with 6, 6 minus 5
            // is 1, so 6 is written to the stream.
            sb_vol.setProgress(currVolume);
        }
        else    //change of the volume SeekBar, apply it to the stream
        {
            //ignore raising by more than one level at once
            if ((currVolume - currentVolumeLevel) > 1)
            {
                // Dragging from 5 to 9 gives 4, which is more than 1, so the bar goes back to 5,
                // its own callback writes 5 to the stream, and this call returns early. Lowering
                // by any amount, or raising by one, is applied.
                sb_vol.setProgress(currentVolumeLevel);
                return;
            }
            else
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVolume, 0);
        }

        // Reached by every path except the rejected raise, so the cache follows the last level
        // applied.
        currentVolumeLevel = currVolume;
    }

    /**
     * OnCheckedChangeListener
     */
    CompoundButton.OnCheckedChangeListener eqOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Only a change right after a touch counts. The flag is shared by all three switches
            // and is cleared either way, so one touch admits one change.
            if (swFromTouch)
            {
                isEqualizer = isChecked;
                eqSetUI();
                sendServ_eq_setEnabled(isEqualizer);
                Utils.SavePreferenceBoolean(context, R.string.pref_key_audio_effects_eq, isEqualizer);
            }

            swFromTouch = false;
        }
    };

    /**
     * OnCheckedChangeListener
     */
    CompoundButton.OnCheckedChangeListener bbOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (swFromTouch)
            {
                // Same order as the equalizer switch: state, label, service command, then
                // preference.
                isBassBoost = isChecked;
                bbSetUI();
                sendServ_bb_setEnabled(isBassBoost);
                Utils.SavePreferenceBoolean(context, R.string.pref_key_audio_effects_bb, isBassBoost);
            }

            swFromTouch = false;
        }
    };

    /**
     * OnCheckedChangeListener
     */
    CompoundButton.OnCheckedChangeListener vrOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (swFromTouch)
            {
                isVirtualizer = isChecked;
                vrSetUI();
                sendServ_vr_setEnabled(isVirtualizer);
                Utils.SavePreferenceBoolean(context, R.string.pref_key_audio_effects_vr, isVirtualizer);
            }

            swFromTouch = false;
        }
    };

    /**
     * OnItemSelectedListener
     */
    AdapterView.OnItemSelectedListener eqOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // spFromTouch filters out selection callbacks caused by selections made in code.
            if (spFromTouch)
            {
                myAdapterSpinner.setSelection(position);
                // A preset pick replaces the bar values, so they are not saved as custom on
                // destroy unless a bar moves again.
                flag_needSaveEqPreset = false;

                String preset = parent.getItemAtPosition(position).toString();
                // Every spinner label was put into eqPairs in onCreate, so the lookup finds an id
                // for any shown item.
                int presetId = eqPairs.get(preset);

                Log.d(TAG, "eqOnItemSelectedListener: " + presetId);

                // Bars are updated here, the service applies the preset, and the id is saved so
                // the next start selects it again.
                setEqPresetUI(presetId);
                Intent sIntent = new Intent(ActivityEQ.this.context, MainService.class);
                sIntent.putExtra("DO", "EQ_SET_PRESET");
                sIntent.putExtra("preset", presetId);
                ActivityEQ.this.startService(sIntent);

                Utils.SavePreferenceInt(context, R.string.pref_key_audio_effects_eq_preset, presetId);
            }

            spFromTouch = false;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            //
        }
    };

    /**
     * EQ - get spinner position
     * @param names List<String>
     * @return Integer
     */
    private int getCurrPos(List<String> names)
    {
        // Walks the labels in spinner order and stops at the first whose id equals
        // currentEqPresetId; a stored id of 100 gives 0 because Custom is first. If nothing
        // matches, the result is the list size.
        int curPos = 0;

        for (String name : names)
        {
            if (eqPairs.get(name) == currentEqPresetId)
                break;

            curPos++;
        }

        return curPos;
    }

    /**
     * EQ - set selected preset
     * @param presetId Integer
     */
    private void setEqPresetUI(int presetId)
    {
        // A refused touch on a bar leaves sbFromTouch set; the moves below are not touches.
        sbFromTouch = false;
        // Ids below 100 are device presets: the private equalizer applies the preset and each bar
        // shows its band level minus the lowest level of the range. With a range from -1500 to
        // 1500, a level of 300 gives progress 1800. Five bands are assumed.
        if (presetId < 100)
        {
            eq.usePreset((short)presetId);

            short lowerEqualizerBandLevel = eq.getBandLevelRange()[0];
            sb_eq_band0.setProgress(eq.getBandLevel((short) 0) - lowerEqualizerBandLevel);
            sb_eq_band1.setProgress(eq.getBandLevel((short) 1) - lowerEqualizerBandLevel);
            sb_eq_band2.setProgress(eq.getBandLevel((short) 2) - lowerEqualizerBandLevel);
            sb_eq_band3.setProgress(eq.getBandLevel((short) 3) - lowerEqualizerBandLevel);
            sb_eq_band4.setProgress(eq.getBandLevel((short) 4) - lowerEqualizerBandLevel);
        }
        else //custom eq
        {
            // Ids from 100 up come from Utils as a comma-separated string whose first five numbers
            // are bar positions, applied in band order.
            String preset = Utils.GetCustomEqPreset(context, presetId);
            String[] parts = preset.split(",");

            sb_eq_band0.setProgress(Integer.parseInt(parts[0]));
            sb_eq_band1.setProgress(Integer.parseInt(parts[1]));
            sb_eq_band2.setProgress(Integer.parseInt(parts[2]));
            sb_eq_band3.setProgress(Integer.parseInt(parts[3]));
            sb_eq_band4.setProgress(Integer.parseInt(parts[4]));
        }
    }

    /**
     * EQ - after init, nastavi zobrazeni prvku UI
     */
    private void eqSetUI()
    {
        // Only the spinner and its label follow the switch; band bars stay enabled, but onTouch
        // freezes them while the equalizer is off.
        sp_eq.setEnabled(isEqualizer);
        findViewById(R.id.tv_eq).setEnabled(isEqualizer);
    }

    /**
     * VR - after init, nastavi zobrazeni prvku UI
     */
    private void vrSetUI()
    {
        findViewById(R.id.tv_vr).setEnabled(isVirtualizer);
    }

    /**
     * BB - after init, nastavi zobrazeni prvku UI
     */
    private void bbSetUI()
    {
        findViewById(R.id.tv_bb).setEnabled(isBassBoost);
    }

    /**
     * Volano pri zmene jednoho ze 5 frekvencnich SeekBaru
     * @param band short
     * @param progressValue short
     */
    private void sendServ_eq_setBandLevel(short band, short progressValue)
    {
        // Each sender starts MainService with a command string under DO plus one value; band and
        // level travel as short extras, states as boolean.
        Intent sIntent = new Intent(this, MainService.class);
        sIntent.putExtra("DO", "EQ_SET_BAND_LEVEL");
        sIntent.putExtra("band", band);
        sIntent.putExtra("level", progressValue);
        startService(sIntent);
    }

    /**
     * Volano pri zapnuti / vypnuti EQ efektu (ON/OFF switch)
     * @param isEqualizer boolean
     */
    private void sendServ_eq_setEnabled(boolean isEqualizer)
    {
        Intent sIntent = new Intent(this, MainService.class);
        sIntent.putExtra("DO", "EQ_SET_ENABLED");
        sIntent.putExtra("state", isEqualizer);
        startService(sIntent);
    }

    /**
     * Volano pri zmene stavu SeekBaru zodpovedajiciho za nastaveni sily efektu VR
     * @param progressValue short
     */
    private void sendServ_vr_setStrength(short progressValue)
    {
        Intent sIntent = new Intent(this, MainService.class);
        sIntent.putExtra("DO", "VR_SET_STRENGTH_LEVEL");
        sIntent.putExtra("level", progressValue);
        startService(sIntent);
    }

    /**
     * Volano pri zapnuti / vypnuti VR efektu (ON/OFF switch)
     * @param isVirtualizer boolean
     */
    private void sendServ_vr_setEnabled(boolean isVirtualizer)
    {
        Intent sIntent = new Intent(this, MainService.class);
        sIntent.putExtra("DO", "VR_SET_ENABLED");
        sIntent.putExtra("state", isVirtualizer);
        startService(sIntent);
    }

    /**
     * Volano pri zmene stavu SeekBaru zodpovedajiciho za nastaveni sily efektu BB
     * @param progressValue short
     */
    private void sendServ_bb_setStrength(short progressValue)
    {
        Intent sIntent = new Intent(this, MainService.class);
        sIntent.putExtra("DO", "BB_SET_STRENGTH_LEVEL");
        sIntent.putExtra("level", progressValue);
        startService(sIntent);
    }

    /**
     * Volano pri zapnuti / vypnuti BB efektu (ON/OFF switch)
     * @param isBassBoost boolean
     */
    private void sendServ_bb_setEnabled(boolean isBassBoost)
    {
        Intent sIntent = new Intent(this, MainService.class);
        sIntent.putExtra("DO", "BB_SET_ENABLED");
        sIntent.putExtra("state", isBassBoost);
        startService(sIntent);
    }
}
