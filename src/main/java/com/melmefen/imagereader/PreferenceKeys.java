/*
 * Holds the string keys of the app's shared-preference entries and reads typed values for them
 * from the default shared preferences, each getter supplying its own default when the key is
 * unset. Every boolean getter defaults to true except isOfflinePrivate, which defaults to false.
 * getNotificationFrequency turns a stored list index into an AlarmManager repeat interval and the
 * time of the first alarm.
 */
package com.melmefen.imagereader;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

/**
 *
 * Keys used by Shared Preferences.
 *
 */
public class PreferenceKeys {
    private static final String TAG = "PreferenceKeys";
    private static final boolean DEBUG = false;


    public static final String VERSION_KEY = "PREFS_VERSION_KEY";

    public static final String OFFLINE_IS_PRIVATE = "offline_is_private_checkbox_preference";
    public static final String DISPLAY_HINT_ARROWS = "display_hint_arrows_checkbox_preference";
    public static final String DISABLE_VERTICAL_MOVEMENT = "disable_vertical_movement";
    public static final String CLEAN_APP_CACHE_AUTO = "clear_app_cache_automatically_preference";
    public static final String ALLOW_ZOOM_AND_PAN = "allow_zoom_and_pan_checkbox_preference";
    public static final String ALLOW_OPEN_IN_OTHER_APPS = "allow_open_in_other_apps_checkbox_preference";
    public static final String BACK_BUTTON_KEEPS_INSIDE_APP = "back_button_keeps_inside_app";
    public static final String ACTIVATE_NOTIFICATIONS = "activate_notifications_checkbox_preference";
    public static final String NOTIFICATION_FREQUENCY = "notification_frequency_listbox_preference";



    public static final String APP_RATER = "apprater";
    public static final String APP_RATER_DONT_SHOW_AGAIN = "dontshowagain";
    public static final String APP_RATER_LAUNCH_COUNT = "launch_count";
    public static final String APP_RATER_DATE_FIRST_LAUNCH = "date_firstlaunch";

    public static final float MAX_INTERNAL_CACHE_RATIO = 0.01f;
    public static final float MAX_EXTERNAL_CACHE_RATIO = 0.01f;

    public static final int MIN_INTERNAL_CAP_MEGABYTES = 8;
    public static final int MIN_EXTERNAL_CAP_MEGABYTES = 12;


    public static final boolean isOfflinePrivate(Context context) {
        SharedPreferences cfg = PreferenceManager.getDefaultSharedPreferences(context);
        // Off unless the user has turned it on.
        return cfg.getBoolean(OFFLINE_IS_PRIVATE, false);
    }

    public static final boolean isAutomaticCleanup(Context context) {
        SharedPreferences cfg = PreferenceManager.getDefaultSharedPreferences(context);
        // Automatic cleanup stays on until the user unchecks it.
        return cfg.getBoolean(CLEAN_APP_CACHE_AUTO, true);
    }

    public static final boolean shouldLaunchImaginatorOnTap(Context context) {
        SharedPreferences cfg = PreferenceManager.getDefaultSharedPreferences(context);
        return cfg.getBoolean(ALLOW_ZOOM_AND_PAN, true);
    }

    public static final boolean shouldLaunchOtherAppOnLongPress(Context context) {
        SharedPreferences cfg = PreferenceManager.getDefaultSharedPreferences(context);
        return cfg.getBoolean(ALLOW_OPEN_IN_OTHER_APPS, true);
    }

    public static final boolean shouldDisplayArrowHints(Context context) {
        SharedPreferences cfg = PreferenceManager.getDefaultSharedPreferences(context);
        return cfg.getBoolean(DISPLAY_HINT_ARROWS, true);
    }

    public static final boolean shouldStayInAppOnBack(Context context) {
        SharedPreferences cfg = PreferenceManager.getDefaultSharedPreferences(context);
        return cfg.getBoolean(BACK_BUTTON_KEEPS_INSIDE_APP, true);
    }

    public static final boolean shouldDisableVerticalMovement(Context context) {
        SharedPreferences cfg = PreferenceManager.getDefaultSharedPreferences(context);
        return cfg.getBoolean(DISABLE_VERTICAL_MOVEMENT, true);
    }

    public static final boolean isNotificationsEnabled(Context context) {
        SharedPreferences cfg = PreferenceManager.getDefaultSharedPreferences(context);
        return cfg.getBoolean(ACTIVATE_NOTIFICATIONS, true);
    }

    /**
     * Returns a two-element array: index 0 is the repeat interval in milliseconds and index 1 is
     * the first trigger time as epoch milliseconds, offset from the current time.
     */
    public static long[] getNotificationFrequency(Context context) {
        SharedPreferences cfg = PreferenceManager.getDefaultSharedPreferences(context);

        // The value is stored as a string, so it is parsed here; when the key is unset, "2"
        // selects the hourly case.
        int notificationFrequencyValue =
                Integer.valueOf(cfg.getString(NOTIFICATION_FREQUENCY, "2"));

        //in milliseconds
        long frequency = AlarmManager.INTERVAL_HOUR;

        //start time of the first alarm
        Calendar calendar = Calendar.getInstance();

        // Example: a stored "1" gives INTERVAL_HALF_HOUR (1,800,000 ms) and a first alarm 20
        // minutes from now. Any other number outside 0 to 4 falls to the default, which matches
        // case 2.
        switch(notificationFrequencyValue) {
            case 0: frequency = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
                    calendar.add(Calendar.MINUTE, 5);
                break;
            case 1: frequency = AlarmManager.INTERVAL_HALF_HOUR;
                calendar.add(Calendar.MINUTE, 20);
                break;
            case 2: frequency = AlarmManager.INTERVAL_HOUR;
                calendar.add(Calendar.MINUTE, 50);
                break;
            case 3: frequency = AlarmManager.INTERVAL_HALF_DAY;
                // Half-day and daily alarms both first fire one hour from now; add carries past
                // the end of the day into the date.
                calendar.add(Calendar.HOUR, 1);
                break;
            case 4: frequency = AlarmManager.INTERVAL_DAY;
                calendar.add(Calendar.HOUR, 1);
                break;
            default:
                frequency = AlarmManager.INTERVAL_HOUR;
                calendar.add(Calendar.MINUTE, 50);
        }

        // The interval comes first and the start time second, the order callers must read them in.
        return new long[]{frequency, calendar.getTimeInMillis()};
    }
}
