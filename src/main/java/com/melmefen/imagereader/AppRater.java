/*
 * Counts app launches and the time of the first launch in a private SharedPreferences file. Once
 * both limits are passed, it shows a three-button dialog asking for a market rating. app_launched
 * is the only entry point and is meant to run on each launch. The flag stored by the rate or
 * no-thanks button makes every later call return at once, while the later button leaves the
 * counters as they are.
 */
package com.melmefen.imagereader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the launches of the app and, after enough launches and days, asks the user to rate it on the market.
 */
public class AppRater {

    static final int DAYS_UNTIL_PROMPT = 3;

    static final int LAUNCHES_UNTIL_PROMPT = 7;

    public static void app_launched(Context context, String appName, String packageName) {
        SharedPreferences prefs = context.getSharedPreferences(PreferenceKeys.APP_RATER, 0);
        if (prefs.getBoolean(PreferenceKeys.APP_RATER_DONT_SHOW_AGAIN, false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // The count is raised before the check, so the seventh call is the first one that can
        // prompt.
        long launchCount = prefs.getLong(PreferenceKeys.APP_RATER_LAUNCH_COUNT, 0) + 1;
        editor.putLong(PreferenceKeys.APP_RATER_LAUNCH_COUNT, launchCount);

        long dateFirstLaunch = prefs.getLong(PreferenceKeys.APP_RATER_DATE_FIRST_LAUNCH, 0);
        // 0 means no first launch is stored yet; the current time is saved once and kept from then
        // on.
        if (dateFirstLaunch == 0) {
            dateFirstLaunch = System.currentTimeMillis();
            editor.putLong(PreferenceKeys.APP_RATER_DATE_FIRST_LAUNCH, dateFirstLaunch);
        }
        editor.commit();

        // Both limits must hold: with 3 days the prompt waits until 3 * 86,400,000 = 259,200,000
        // ms after the first launch, and the 24L keeps the product in long arithmetic.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= dateFirstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(context, prefs, appName, packageName);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs, String appName,
            final String packageName) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.rateTitle, appName))
                .setMessage(context.getString(R.string.rateMessage, appName))
                .setPositiveButton(context.getString(R.string.rateButton, appName),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Rating and declining both store the flag that makes app_launched
                                // return early on later launches.
                                context.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + packageName)));
                                prefs.edit().putBoolean(PreferenceKeys.APP_RATER_DONT_SHOW_AGAIN, true).commit();
                                dialog.dismiss();
                            }
                        })
                .setNeutralButton(R.string.rateLater, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing is stored here, and the counters already pass both limits, so
                        // the dialog comes back on the next launch.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.rateNoThanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(PreferenceKeys.APP_RATER_DONT_SHOW_AGAIN, true).commit();
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
