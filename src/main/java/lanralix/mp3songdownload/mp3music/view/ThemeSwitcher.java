/*
 * Reads a dark-mode flag from the default shared preferences and maps it to one of two app themes,
 * either applying the theme or returning its resource id.
 */
package lanralix.mp3songdownload.mp3music.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import lanralix.mp3songdownload.mp3music.R;

public class ThemeSwitcher {

    /**
     * Applies AppTheme_1 when the flag is true, otherwise AppTheme_0, and returns the flag read.
     */
    public static boolean setTheme(Context context) {
        boolean theme = getTheme(context);
        if (theme) {
            context.setTheme(R.style.AppTheme_1);
        } else {
            context.setTheme(R.style.AppTheme_0);
        }
        return theme;
    }

    public static boolean getTheme(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An unset preference reads as false, so the light theme is the default.
        return sharedPreferences.getBoolean(context.getString(R.string.pref_key_dark_mode), false);
    }

    public static int getThemeResource(Context context) {
        return getTheme(context) ? R.style.AppTheme_1 : R.style.AppTheme_0;
    }
}
