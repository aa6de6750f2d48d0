/*
 * Shows a sleep-timer dialog with hour and minute pickers and a "finish current track" checkbox,
 * then starts MainService with an "activity_set_sleep" command that switches the timer on or off.
 * newInstance packs the started flag, dialog style and dark flag into the arguments, and onCreate
 * reads them back. onCreateView builds the views that sendServ and the save helpers read later, so
 * clicks depend on onCreateView having run first. The last chosen values are kept in the default
 * SharedPreferences and preload the pickers the next time the dialog opens.
 */
package com.md.mdmusic.appfree.Dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.md.mdmusic.appfree.MainService;
import com.md.mdmusic.appfree.R;
import com.md.mdmusic.appfree.Util.Utils;

public class DialogSleep extends DialogFragment implements View.OnClickListener {
    /**
     * Argument bundle keys: newInstance writes them and onCreate reads them, so both must use
     * these same constants.
     */
    private static final String IS_STARTED = "param1";
    private static final String CURR_DIALOG_STYLE = "param2";
    private static final String IS_DARK = "param3";

    private NumberPicker np_hour;
    private NumberPicker np_minute;
    private CheckBox cb_finish_playing;
    private SharedPreferences sPref;
    private View rootView;
    private boolean isSleepTimerStarted;
    private boolean isDarkTheme;

    public DialogSleep() {
    }

    /**
     * currDialog is a style resource handed to setStyle as the dialog theme, and isStarted decides
     * whether the Off button is shown.
     */
    public static DialogSleep newInstance(boolean isStarted, int currDialog, boolean isDark) {
        DialogSleep fragment = new DialogSleep();
        Bundle args = new Bundle();
        args.putBoolean(IS_STARTED, isStarted);
        args.putInt(CURR_DIALOG_STYLE, currDialog);
        args.putBoolean(IS_DARK, isDark);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both flags stay false and the default style is kept, so the Off button
        // stays hidden and the dividers use the accent color.
        if (getArguments() != null) {
            isSleepTimerStarted = getArguments().getBoolean(IS_STARTED);
            isDarkTheme = getArguments().getBoolean(IS_DARK);
            setStyle(STYLE_NORMAL, getArguments().getInt(CURR_DIALOG_STYLE));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_sleep, null);

        // Must be assigned before the load helpers below run, because they read from sPref.
        sPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        getDialog().setTitle(R.string.sleep_timer);
        rootView.findViewById(R.id.btn_on).setOnClickListener(this);
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.btn_off).setOnClickListener(this);

        np_hour = (NumberPicker) rootView.findViewById(R.id.np_hour);
        // Hours range from 0 to 4 and minutes from 0 to 59, so the longest timer the pickers allow
        // is 4 h 59 min.
        np_hour.setMaxValue(4);
        np_hour.setMinValue(0);
        np_hour.setValue(loadHour());
        np_hour.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        /*
        Это убирает фокус с NumberPicker'а, если тапнуть на нем
        без этой строки текст не виден при нажатии
         */

        np_minute = (NumberPicker) rootView.findViewById(R.id.np_min);
        np_minute.setMaxValue(59);
        np_minute.setMinValue(0);
        np_minute.setValue(loadMinute());
        np_minute.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        cb_finish_playing = (CheckBox) rootView.findViewById(R.id.cb_finish_playing);
        cb_finish_playing.setChecked(loadFinish());

        int accentColor = Utils.GetThemeAccentColor(getActivity());
        // With the dark theme the picker dividers are drawn white, otherwise they use the theme's
        // accent color.
        Utils.SetDividerColor(np_hour, isDarkTheme ? Color.WHITE : accentColor);
        Utils.SetDividerColor(np_minute, isDarkTheme ? Color.WHITE : accentColor);
        // The Off button is made visible only when the caller reported that a timer is already
        // running.
        if (isSleepTimerStarted) {
            rootView.findViewById(R.id.btn_off).setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            // sendServ reads the pickers directly, so it does not depend on the saves after it;
            // the saves turn this choice into the preset for the next time the dialog opens.
            case R.id.btn_on:
                sendServ(true);
                saveHour(np_hour.getValue());
                saveMinute(np_minute.getValue());
                saveFinish(cb_finish_playing.isChecked());
                Toast.makeText(getActivity(), getActivity().getString(R.string.sleep_timer_on),
                        Toast.LENGTH_SHORT).show();
                dismiss();
                break;
            // Off still sends the current picker values, but with isSleepTimer false, and these
            // values are not saved as the preset.
            case R.id.btn_off:
                sendServ(false);
                Toast.makeText(getActivity(), getActivity().getString(R.string.sleep_timer_off),
                        Toast.LENGTH_SHORT).show();
                dismiss();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    /**
     * Builds the command MainService reads: "DO" selects the action, and the other extras carry
     * the on/off flag, hours, minutes and whether to finish the current track. For example, 1 h 15
     * min with the box ticked sends hour=1, minute=15, finish_current=true.
     */
    void sendServ(boolean isSleepTimer){
        Intent service = new Intent(getActivity(), MainService.class);
        service.putExtra("DO", "activity_set_sleep");
        service.putExtra("isSleepTimer", isSleepTimer);
        service.putExtra("hour", np_hour.getValue());
        service.putExtra("minute", np_minute.getValue());
        service.putExtra("finish_current", cb_finish_playing.isChecked());
        getActivity().startService(service);

    }

    /**
     * Each save helper writes one key with apply(), which updates memory at once and writes to
     * disk in the background; keys come from string resources, so other code using the same ids
     * sees the same values.
     */
    void saveHour(int value) {
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(getActivity().getString(R.string.pref_key_sleep_timer_hour), value);
        ed.apply();
    }

    /**
     * First-run defaults are 0 hours, 30 minutes and finish-current checked, so on first use the
     * dialog offers a 30-minute timer.
     */
    int loadHour() {
        return sPref.getInt(getActivity().getString(R.string.pref_key_sleep_timer_hour), 0);
    }

    void saveMinute(int value) {
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(getActivity().getString(R.string.pref_key_sleep_timer_minute), value);
        ed.apply();
    }

    int loadMinute() {
        return sPref.getInt(getActivity().getString(R.string.pref_key_sleep_timer_minute), 30);
    }

    void saveFinish(boolean isFinish) {
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(getActivity().getString(R.string.pref_key_sleep_timer_finish), isFinish);
        ed.apply();
    }

    boolean loadFinish() {
        return sPref.getBoolean(getActivity().getString(R.string.pref_key_sleep_timer_finish), true);
    }
}
