/*
 * Checks that getNotificationFrequency turns each stored frequency choice into a pair: the repeat
 * interval and the first start time. The first start time is the current time plus a delay. Each
 * setting is written to the default preferences, and the result is bounded by clock readings taken
 * around the call.
 */
package com.melmefen.imagereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceKeysTest {

    private long[] frequencyFor(String setting) {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PreferenceKeys.NOTIFICATION_FREQUENCY, setting).commit();
        return PreferenceKeys.getNotificationFrequency(context);
    }

    private void assertFrequency(String setting, long interval, long firstStartDelay) {
        long before = System.currentTimeMillis();
        long[] frequency = frequencyFor(setting);
        long after = System.currentTimeMillis();
        assertEquals(interval, frequency[0]);
        // The current time is read inside the call, so the first start must lie between before
        // plus delay and after plus delay; for "0", that is five minutes past one of those
        // readings.
        assertTrue(frequency[1] >= before + firstStartDelay && frequency[1] <= after + firstStartDelay);
    }

    @Test
    public void notificationFrequencyChoosesIntervalAndFirstStartPerSetting() {
        long minute = 60 * 1000L;
        assertFrequency("0", AlarmManager.INTERVAL_FIFTEEN_MINUTES, 5 * minute);
        assertFrequency("1", AlarmManager.INTERVAL_HALF_HOUR, 20 * minute);
        assertFrequency("2", AlarmManager.INTERVAL_HOUR, 50 * minute);
        assertFrequency("3", AlarmManager.INTERVAL_HALF_DAY, 60 * minute);
        assertFrequency("4", AlarmManager.INTERVAL_DAY, 60 * minute);
        // "7" is none of the five choices, and it gets the same hourly interval and 50-minute
        // first start as "2".
        assertFrequency("7", AlarmManager.INTERVAL_HOUR, 50 * minute);
    }
}
