/*
 * Robolectric tests of the framework package: local notification alarms and their grouped
 * notifications and unread lists, locale number formats, network watching, URL decoding and email
 * checks. Tests schedule alarms through the notifier and fire them with the shadow AlarmManager.
 * They then idle the main looper so the receiver runs, and read either the shadow
 * NotificationManager or the "Unity" log lines written by UnityPlayer.UnitySendMessage. setUp
 * resets the static Unity activity and background mode, which would otherwise carry over between
 * tests.
 */
package com.alnolia.framework;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import com.alnolia.wordroyale.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

    private Application application;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE));
        // A MainActivity built by an earlier test would stay here, and the tests below expect
        // alarms to reach Unity only while an activity is set.
        UnityPlayer.currentActivity = null;
        LocalNotificationNotifier.setBackgroundMode(false);
    }

    /**
     * Game messages logged by UnityPlayer.UnitySendMessage, in order, each in the form
     * object.method(argument).
     */
    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Schedules a local notification and fires its alarm as Android would. */
    private void fire(int id, String message) {
        // The delay is in seconds: in the first test, 20 gives a trigger 20000 ms ahead. The
        // earliest alarm is fired and the looper idled, so the alarm's broadcast is handled before
        // the caller checks anything.
        LocalNotificationNotifier.setLocalNotification(application, id, 10, "Word Royale", message);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<CharSequence> lines(Notification notification) {
        return Arrays.asList(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }

    @Test
    public void localNotificationAlarmIsScheduledReplacedAndCancelledById() {
        LocalNotificationNotifier.setLocalNotification(application, 2000, 10, "Solo", "Back to the game");
        // The test expects a second call with the same id to replace the 10-second alarm rather
        // than add another.
        LocalNotificationNotifier.setLocalNotification(application, 2000, 20, "Solo", "Back to the game");
        LocalNotificationNotifier.setLocalNotification(application, 2001, 30, "Solo", "Daily prize");

        assertEquals(2, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, first.getType());
        // Robolectric's clock does not move on its own, so elapsedRealtime() here equals the time
        // of scheduling and the sum is exact.
        assertEquals(SystemClock.elapsedRealtime() + 20000, first.getTriggerAtMs());

        LocalNotificationNotifier.cancelNotification(application, 2000);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(SystemClock.elapsedRealtime() + 30000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void alarmWithoutUnityPostsGroupedInboxNotification() {
        fire(1001, "a");
        fire(1998, "b");
        fire(1000, "c");
        fire(1999, "d");

        // 1001, 1998 and 1000 share notification 1000, with lines in firing order and the latest
        // message as its text; 1999 gets a notification of its own.
        assertEquals(2, notifications.size());
        Notification group = notifications.getNotification(1000);
        assertEquals("Word Royale", group.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("c", group.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Arrays.<CharSequence>asList("a", "b", "c"), lines(group));
        assertEquals(Arrays.<CharSequence>asList("d"), lines(notifications.getNotification(1999)));
        // The group's unread list keeps every message joined by ||.
        assertEquals("a||b||c", LocalNotificationReceiver.getUnReadNotifications(application, 1000));

        // Android refuses a notification without a small icon: the app's icon stands in.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData.remove(CommonUtilities.SMALL_ICON);
        fire(2000, "e");
        assertEquals(application.getApplicationInfo().icon, notifications.getNotification(2000).getSmallIcon().getResId());
    }

    @Test
    public void alarmInForegroundGoesToUnityAndBackgroundModeNotifies() {
        // UnityPlayer's constructor sets currentActivity to the built activity; with it set, the
        // test expects a showTopNotification message and no posted notification.
        Robolectric.buildActivity(MainActivity.class).setup();
        fire(5, "Your chest is ready");
        assertEquals(0, notifications.size());
        assertTrue(unityMessages().contains("GameController.showTopNotification(Your chest is ready)"));

        // Background mode makes the same alarm post a notification even while the activity is
        // present.
        LocalNotificationNotifier.setBackgroundMode(true);
        fire(5, "Your chest is ready");
        assertEquals(1, notifications.size());
    }

    @Test
    public void tapClearsItsOwnNotificationAndUnreadList() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        LocalNotificationNotifier.setBackgroundMode(true);
        // 1500 is posted under notification 1000, so the one tap below covers it, while 7 stays
        // separate.
        fire(1500, "first");
        fire(7, "seven");

        // Delivering the notification's saved intent through newIntent is what a tap does to the
        // running activity.
        Intent tap = shadowOf(notifications.getNotification(1000).contentIntent).getSavedIntent();
        controller.newIntent(tap);
        shadowOf(Looper.getMainLooper()).idle();

        // Only the tapped group loses its notification and unread list; notification 7 and its
        // list are kept.
        assertNull(notifications.getNotification(1000));
        assertEquals("", LocalNotificationReceiver.getUnReadNotifications(application, 1000));
        assertEquals(Arrays.<CharSequence>asList("seven"), lines(notifications.getNotification(7)));
        assertEquals("seven", LocalNotificationReceiver.getUnReadNotifications(application, 7));
    }

    @Test
    public void cancelAllAndAppOpenClearEveryUnreadList() {
        Robolectric.buildActivity(MainActivity.class).setup();
        LocalNotificationNotifier.setBackgroundMode(true);
        fire(1500, "first");
        fire(7, "seven");

        // CancelAll removes every posted notification and empties every unread list.
        LocalNotificationNotifier.CancelAll(application);
        assertEquals(0, notifications.size());
        assertEquals("", LocalNotificationReceiver.getUnReadNotifications(application, 1000));
        assertEquals("", LocalNotificationReceiver.getUnReadNotifications(application, 7));

        fire(7, "again");
        // Opening the app also empties the unread list of a notification fired after CancelAll.
        LocalNotificationNotifier.ClearNotificationOnAppOpen(application);
        assertEquals("", LocalNotificationReceiver.getUnReadNotifications(application, 7));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void numbersFollowTheDeviceLocale() {
        PluginInterface plugin = PluginInterface.getInstance();
        // The config qualifier gives the device a German locale, and setLocale passes it to the
        // plugin before any formatting.
        plugin.setLocale(application);

        // German formats group digits with dots, put a no-break space before the euro sign, and
        // show 3.14159 as 3,14.
        assertEquals("1.234.567\u00a0€", plugin.formatNumber(1234567));
        assertEquals("1.234.567", plugin.formatNumberWithoutCurrency(1234567));
        assertEquals("3,14", plugin.formatNumberWithoutCurrencyInFloat(3.14159f));
    }

    @Test
    public void networkStateAndChangesReachUnityUntilReceiverIsDestroyed() {
        PluginInterface plugin = PluginInterface.getInstance();
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(plugin.isNetworkAvailable(application));

        assertTrue(plugin.registerNetworkReceiver(application));
        // Removing the active network and broadcasting the change should make the registered
        // receiver report false to Unity exactly once.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(plugin.isNetworkAvailable(application));
        assertEquals(Arrays.asList("GameController.OnNetworkChange(false)"), unityMessages());

        // Once the receiver is destroyed, a broadcast logs nothing new, and destroying again
        // returns false.
        assertTrue(plugin.destroyNetworkReceiver(application));
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, unityMessages().size());
        assertFalse(plugin.destroyNetworkReceiver(application));
    }

    @Test
    public void destroyingWithNothingRegisteredSucceeds() {
        // A new instance with no receiver registered returns true, unlike the second destroy
        // above.
        assertTrue(new PluginInterface().destroyNetworkReceiver(application));
    }

    @Test
    public void urlsAreDecodedAndEmailsChecked() {
        // Both %20 and + decode to a space.
        assertEquals("a b c", PluginInterface.getInstance().decodeUrl("a%20b+c"));
        assertTrue(NumberFormatter.isValidEmail("player@example.com"));
        assertFalse(NumberFormatter.isValidEmail(""));
        assertFalse(NumberFormatter.isValidEmail("player@"));
    }
}
