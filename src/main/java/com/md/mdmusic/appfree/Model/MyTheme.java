/*
 * Reads the saved theme number from preferences and turns it into three style resource ids and a
 * dark flag, all in the constructor. Each switch case sets the main, dialog and preferences styles
 * together, so the three always come from the same theme family. After construction the getters
 * only read the stored values, and nothing changes them. A new object must be built to pick up a
 * changed preference.
 */
package com.md.mdmusic.appfree.Model;

import android.content.Context;

import com.md.mdmusic.appfree.Consts;
import com.md.mdmusic.appfree.R;
import com.md.mdmusic.appfree.Util.Utils;

public class MyTheme {
    /**
     * Keeps the parsed number even when it matches no case. CurrentTheme can therefore return an
     * unknown value while the styles fall back to the MD set.
     */
    private int currentTheme;
    private int styleMain;
    private int styleDialog;
    private int stylePreferences;
    private boolean isDarkTheme;

    public int CurrentTheme() {return currentTheme;}
    public int StyleMain() {return styleMain;}
    public int StyleDialog() {return styleDialog;}
    public int StylePreferences() {
        return stylePreferences;
    }
    public boolean IsDarkTheme() {
        return isDarkTheme;
    }

    /**
     * The stored preference is a string, and "0" is passed as the value to use when nothing is
     * stored. If the stored text is not a decimal integer, Integer.parseInt throws
     * NumberFormatException and no object is built.
     */
    public MyTheme(Context context) {
        currentTheme = Integer.parseInt(
                Utils.ReadPreferenceString(
                        context, R.string.pref_key_theme, "0"));

        // Only THEME_MD sets the dark flag. Every other theme, including the fallback, stays light.
        isDarkTheme = false;
        // Switch cases need constant ints, so every Consts theme value must be a distinct
        // compile-time constant. Adding a theme means adding a case that sets all three styles. If
        // a style is missing from a case, that field stays 0.
        switch(currentTheme) {
            case Consts.THEME_MD:
                //Default theme:
                styleMain = R.style.AppTheme_MD_NoActionBar;
                styleDialog = R.style.AppTheme_Dialog_MD;
                stylePreferences = R.style.AppTheme_MD;
                isDarkTheme = true;
                break;
            case Consts.THEME_RED:
                styleMain = R.style.AppTheme_Red_NoActionBar;
                styleDialog = R.style.AppTheme_Dialog_Red;
                stylePreferences = R.style.AppTheme_Red;
                break;
            case Consts.THEME_PURPLE:
                styleMain = R.style.AppTheme_Purple_NoActionBar;
                styleDialog = R.style.AppTheme_Dialog_Purple;
                stylePreferences = R.style.AppTheme_Purple;
                break;
            case Consts.THEME_DEEP_PURPLE:
                styleMain = R.style.AppTheme_DeepPurple_NoActionBar;
                styleDialog = R.style.AppTheme_Dialog_DeepPurple;
                stylePreferences = R.style.AppTheme_DeepPurple;
                break;
            case Consts.THEME_INDIGO:
                styleMain = R.style.AppTheme_Indigo_NoActionBar;
                styleDialog = R.style.AppTheme_Dialog_Indigo;
                stylePreferences = R.style.AppTheme_Indigo;
                break;
            case Consts.THEME_BLUE:
                styleMain = R.style.AppTheme_Blue_NoActionBar;
                styleDialog = R.style.AppTheme_Dialog_Blue;
                stylePreferences = R.style.AppTheme_Blue;
                break;
            case Consts.THEME_LIGHT_BLUE:
                styleMain = R.style.AppTheme_LightBlue_NoActionBar;
                styleDialog = R.style.AppTheme_Dialog_LightBlue;
                stylePreferences = R.style.AppTheme_LightBlue;
                break;
            case Consts.THEME_TEAL:
                styleMain = R.style.AppTheme_Teal_NoActionBar;
                styleDialog = R.style.AppTheme_Dialog_Teal;
                stylePreferences = R.style.AppTheme_Teal;
                break;
            case Consts.THEME_GREEN:
                styleMain = R.style.AppTheme_Green_NoActionBar;
                styleDialog = R.style.AppTheme_Dialog_Green;
                stylePreferences = R.style.AppTheme_Green;
                break;
            case Consts.THEME_LIME:
                styleMain = R.style.AppTheme_Lime_NoActionBar;
                styleDialog = R.style.AppTheme_Dialog_Lime;
                stylePreferences = R.style.AppTheme_Lime;
                break;
            case Consts.THEME_ORANGE:
                styleMain = R.style.AppTheme_Orange_NoActionBar;
                styleDialog = R.style.AppTheme_Dialog_Orange;
                stylePreferences = R.style.AppTheme_Orange;
                break;
            case Consts.THEME_BROWN:
                styleMain = R.style.AppTheme_Brown_NoActionBar;
                styleDialog = R.style.AppTheme_Dialog_Brown;
                stylePreferences = R.style.AppTheme_Brown;
                break;
            case Consts.THEME_BLUE_GREY:
                styleMain = R.style.AppTheme_BlueGrey_NoActionBar;
                styleDialog = R.style.AppTheme_Dialog_BlueGrey;
                stylePreferences = R.style.AppTheme_BlueGrey;
                break;
            // Unknown numbers get the same styles as THEME_MD, but isDarkTheme stays false.
            default:
                styleMain = R.style.AppTheme_MD_NoActionBar;
                styleDialog = R.style.AppTheme_Dialog_MD;
                stylePreferences = R.style.AppTheme_MD;
                break;
        }
    }
}
