/*
 * Robolectric tests drive the main screen's menu, the preferences screen, cache clearing, the
 * rating prompt and the alarm for new-post checks. Each test checks the intents, stored values or
 * alarms that these produce. Intents are read back from the application shadow's queues of started
 * activities and services, so a test drains earlier entries before it asserts on the next one. The
 * rater test keeps the latest launch in a field and tears it down before each relaunch, so every
 * launch is judged on its own dialog.
 */
package com.melmefen.imagereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.melmefen.imagereader.client.help.HelpActivity;
import com.melmefen.imagereader.content.images.CachedFilesContentProvider;
import com.melmefen.imagereader.client.notice.NoticeActivity;
import com.melmefen.imagereader.content.impl.TumblrFastHelper;
import com.melmefen.imagereader.content.impl.TumblrHelper;
import com.melmefen.imagereader.content.impl.TumblrPhoto;
import com.melmefen.imagereader.content.impl.TumblrPhotoAltSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class MenuAndPreferencesTest {

    /**
     * Pops the next queued activity start, or returns null when none is queued; the tests also
     * call it only to discard a start they don't check.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void menuActionsStartTheirIntents() throws Exception {
        AppHost host = new AppHost();
        MainActivity activity = AppHost.launch();
        MainActivityTest test = new MainActivityTest();
        // selectMenuItem on MainActivityTest works on that class's "activity" field, so the
        // launched activity is injected by reflection.
        ReflectionHelpers.setField(test, "activity", activity);
        // Drops any activity start queued by the launch itself, so the next call returns the menu
        // item's intent.
        nextStarted();

        test.selectMenuItem(R.id.itemOpenInBrowser);
        assertEquals("http://imagereaderdemo.tumblr.com", nextStarted().getDataString());
        test.selectMenuItem(R.id.itemRate);
        assertEquals("market://details?id=com.melmefen.imagereader", nextStarted().getDataString());
        test.selectMenuItem(R.id.itemNotice);
        assertEquals(NoticeActivity.class.getName(), nextStarted().getComponent().getClassName());
        test.selectMenuItem(R.id.itemPreferences);
        assertEquals(MyPreferencesActivity.class.getName(), nextStarted().getComponent().getClassName());
        // reload on the landing page downloads the newest posts again, once five seconds have passed
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        test.selectMenuItem(R.id.itemReload);
        // Reload is sent as a service start rather than an activity, so it is read from the
        // started-service queue.
        Intent reload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("initDatabase", reload.getAction());

        // in the gallery, the post's own url
        AppHost.pager(activity).moveToItem(7, "test");
        // Moving to item 7 reaches the post with id 1002; the 300 ms settle lets the page change
        // finish before the menu reads the current post.
        AppHost.settle(300);
        test.selectMenuItem(R.id.itemOpenInBrowser);
        assertEquals("http://imagereaderdemo.tumblr.com/post/1002", nextStarted().getDataString());
        test.selectMenuItem(R.id.itemShare);
        // Share wraps the send intent in a chooser, so the test unwraps EXTRA_INTENT to reach
        // ACTION_SEND and its text.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only checks that the shared text includes the post url and leaves any surrounding text
        // free.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://imagereaderdemo.tumblr.com/post/1002"));
        host.stop();

        // the notice and help screens show their texts
        assertNotNull(Robolectric.buildActivity(NoticeActivity.class).setup().get().findViewById(android.R.id.content));
        // setup() runs create through resume, so a non-null content root shows each screen built
        // without throwing.
        assertNotNull(Robolectric.buildActivity(HelpActivity.class).setup().get().findViewById(android.R.id.content));
    }

    @Test
    public void preferencesShowEveryKeyWithTheCodesDefault() {
        Context context = RuntimeEnvironment.getApplication();
        // The getters run before the screen is built, so they report what the code returns from a
        // fresh test's preferences, and the checkboxes must then match.
        boolean[] codeDefaults = { PreferenceKeys.isOfflinePrivate(context), PreferenceKeys.shouldDisplayArrowHints(context),
                PreferenceKeys.shouldDisableVerticalMovement(context), PreferenceKeys.isAutomaticCleanup(context),
                PreferenceKeys.shouldLaunchImaginatorOnTap(context), PreferenceKeys.shouldLaunchOtherAppOnLongPress(context),
                PreferenceKeys.shouldStayInAppOnBack(context), PreferenceKeys.isNotificationsEnabled(context) };
        // Must stay in the same order as codeDefaults, since index i pairs a getter with its key.
        String[] keys = { PreferenceKeys.OFFLINE_IS_PRIVATE, PreferenceKeys.DISPLAY_HINT_ARROWS,
                PreferenceKeys.DISABLE_VERTICAL_MOVEMENT, PreferenceKeys.CLEAN_APP_CACHE_AUTO,
                PreferenceKeys.ALLOW_ZOOM_AND_PAN, PreferenceKeys.ALLOW_OPEN_IN_OTHER_APPS,
                PreferenceKeys.BACK_BUTTON_KEEPS_INSIDE_APP, PreferenceKeys.ACTIVATE_NOTIFICATIONS };
        // Element 0 is the repeat interval; it is captured before the screen exists so the later
        // check shows that building the screen leaves it unchanged.
        long defaultInterval = PreferenceKeys.getNotificationFrequency(context)[0];

        MyPreferencesActivity screen = Robolectric.buildActivity(MyPreferencesActivity.class).setup().get();
        for (int i = 0; i < keys.length; i++) {
            // The key is the assertion message, so a failure names the preference.
            assertEquals(keys[i], codeDefaults[i], ((CheckBoxPreference) screen.findPreference(keys[i])).isChecked());
        }
        ListPreference frequency = (ListPreference) screen.findPreference(PreferenceKeys.NOTIFICATION_FREQUENCY);
        // "2" is the stored default among five choices; PreferenceKeysTest maps it to an hourly
        // interval.
        assertEquals("2", frequency.getValue());
        assertEquals(5, frequency.getEntryValues().length);
        assertEquals(defaultInterval, PreferenceKeys.getNotificationFrequency(context)[0]);
        assertNotNull(screen.findPreference("clearGalleryCache"));
        assertNotNull(screen.findPreference("clearAllCache"));
    }

    @Test
    public void clearingTheCacheResetsTheStoredFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost();
        // Private offline storage is switched on before any download, so the downloads below run
        // with it set.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PreferenceKeys.OFFLINE_IS_PRIVATE, true).commit();
        // initDatabase then updateDatabase run in that order for the demo blog and fill the
        // database before one image is fetched.
        for (String action : new String[] { "initDatabase", "updateDatabase" }) {
            AppHost.runService(new Intent(action, null, context, com.melmefen.imagereader.service.TumblrDownloadIntentService.class)
                    .putExtra("blogShortName", "imagereaderdemo").putExtra("blogIdentifier", "imagereaderdemo.tumblr.com"));
        }
        // Limit 1 at offset 0 takes the first post of the list, and from it the first photo.
        TumblrPhoto photo = TumblrFastHelper.queryForPostListWithLimitOffset(context,
                TumblrHelper.queryForBlog(context, "imagereaderdemo"), 1, 0).get(0).getPhotos().get(0);
        AppHost.runService(new Intent("downloadImage", photo.getEntryUri(), context,
                com.melmefen.imagereader.service.TumblrDownloadIntentService.class).putExtra("blogShortName", "imagereaderdemo"));
        // queryForContent fills the instance it is given instead of returning one, so each read
        // needs a fresh TumblrPhoto.
        TumblrPhoto stored = new TumblrPhoto();
        TumblrHelper.queryForContent(context, photo.getEntryUri(), stored);
        // Kept beyond the clearing because its uri's authority later names the cache directory to
        // query.
        TumblrPhotoAltSize original = stored.getOriginal_size();
        assertNotNull(original.getLocal_file_uri());

        MyPreferencesActivity screen = Robolectric.buildActivity(MyPreferencesActivity.class).setup().get();
        screen.onPreferenceTreeClick(screen.getPreferenceScreen(), screen.findPreference("clearAllCache"));
        // Clearing finishes asynchronously, so the loop polls up to 50 times with 100 ms settles,
        // about five seconds in all, and rereads the photo until its local uri is null.
        for (int i = 0; i < 50 && stored.getOriginal_size().getLocal_file_uri() != null; i++) {
            AppHost.settle(100);
            stored = new TumblrPhoto();
            TumblrHelper.queryForContent(context, photo.getEntryUri(), stored);
        }
        assertNull(stored.getOriginal_size().getLocal_file_uri());
        assertNull(stored.getAlt_sizes().get(0).getLocal_file_uri());
        // Queries the cache photos directory under the earlier file's authority; zero rows means
        // no cached file is left.
        android.database.Cursor cached = context.getContentResolver().query(
                CachedFilesContentProvider.buildCachePhotosDirectoryUri(original.getLocal_file_uri().getAuthority()),
                null, null, null, null);
        assertEquals(0, cached.getCount());
        cached.close();
        host.stop();
    }

    /**
     * The latest launch in the rater test, kept so the next launch can close it first.
     */
    private ActivityController<MainActivity> launched;

    /** Launches the app again, after closing the previous launch, and gives the rater's dialog if one shows. */
    private AlertDialog launchAndGetDialog() {
        if (launched != null) {
            launched.pause().stop().destroy();
        }
        // Resetting first means a null result shows that this launch opened no dialog, not that an
        // older one is returned.
        ShadowAlertDialog.reset();
        launched = Robolectric.buildActivity(MainActivity.class).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        // Idling the main looper runs work the click posted, such as starting the store page,
        // before the caller asserts.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theRaterAsksAfterEnoughLaunchesAndDaysUntilRatedOrRefused() throws Exception {
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences(PreferenceKeys.APP_RATER, 0);
        // the last of these launches is enough, but the first one was today
        for (int launch = 1; launch <= AppRater.LAUNCHES_UNTIL_PROMPT; launch++) {
            assertNull(launchAndGetDialog());
        }
        // Backdating the first launch by DAYS_UNTIL_PROMPT days plus one second meets the day
        // condition; the launch count is already reached, so the next launch prompts.
        rater.edit().putLong(PreferenceKeys.APP_RATER_DATE_FIRST_LAUNCH,
                System.currentTimeMillis() - AppRater.DAYS_UNTIL_PROMPT * AlarmManager.INTERVAL_DAY - 1000).commit();
        AlertDialog dialog = launchAndGetDialog();
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        // After the neutral answer at most one activity start is queued: the first call drains it
        // and the second must find none.
        nextStarted();
        assertNull(nextStarted());

        // After the neutral answer the dialog shows again on the very next launch.
        dialog = launchAndGetDialog();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.melmefen.imagereader", nextStarted().getDataString());
        assertNull(launchAndGetDialog());

        // Setting don't-show-again back to false brings the dialog back, so that flag is what kept
        // it away after the positive answer.
        rater.edit().putBoolean(PreferenceKeys.APP_RATER_DONT_SHOW_AGAIN, false).commit();
        dialog = launchAndGetDialog();
        // The negative answer also stops later prompts.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertNull(launchAndGetDialog());
    }

    @Test
    public void theNewPostCheckIsScheduledOrCancelledBySetting() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // With default settings a launch schedules exactly one alarm, repeating hourly, which
        // matches the default choice "2".
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        assertEquals("checkForUpdate", shadowOf(alarm.operation).getSavedIntent().getAction());

        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit()
                .putBoolean(PreferenceKeys.ACTIVATE_NOTIFICATIONS, false).commit();
        // Pausing and resuming makes the activity read the changed setting, and the alarm is then
        // cancelled.
        controller.pause().resume();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }
}
