/*
 * Checks AlarmReceiver's static calls against Robolectric's alarm and notification managers, with
 * MainActivity launched before every test. A test schedules an alarm with SetNotificationAlarm and
 * fires it by sending its PendingIntent. It then inspects the notification the receiver posts, or
 * clears or cancels it.
 */
package com.belvovo.friendsScpuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationAlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void launch() {
        Robolectric.buildActivity(MainActivity.class).setup();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void alarmGoesOff() throws Exception {
        // Sends the earliest scheduled alarm's PendingIntent directly; idling the main looper lets
        // the broadcast reach AlarmReceiver and post its notification.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmShowsTheNotificationThatOpensTheGame() throws Exception {
        long time = System.currentTimeMillis() + 60000;
        // A trigger time already past (now + 60 s − 120 s, one minute ago) schedules nothing.
        AlarmReceiver.SetNotificationAlarm(7, time - 120000, "Hearts are full");
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        AlarmReceiver.SetNotificationAlarm(7, time, "Hearts are full");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // RTC_WAKEUP means the alarm fires at the given wall-clock time and wakes the device.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(time, alarm.triggerAtTime);

        alarmGoesOff();
        // The notification is posted under id 18, not under the alarm id 7.
        android.app.Notification shown = notifications.getNotification(18);
        assertEquals("Friends Puzzle", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Hearts are full", shown.extras.getString(android.app.Notification.EXTRA_TEXT));
        // The small icon is the drawable named app_icon_white, looked up by name at run time.
        assertEquals(app.getResources().getIdentifier("app_icon_white", "drawable", app.getPackageName()), shown.getSmallIcon().getResId());
        // The content PendingIntent opens MainActivity when the notification is tapped.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void emptyBodyShowsNothing() {
        // An empty body makes the receiver post nothing, even though a title is given.
        new AlarmReceiver().onReceive(app, new Intent().putExtra("title", "Friends Puzzle").putExtra("body", ""));
        assertEquals(0, notifications.size());
    }

    @Test
    public void cancelLeavesNoAlarmAndNoNotification() throws Exception {
        AlarmReceiver.SetNotificationAlarm(7, System.currentTimeMillis() + 60000, "Hearts are full");
        alarmGoesOff();
        // The alarm is set again after the first one fired; cancelling must remove that alarm and
        // also the notification the first firing posted.
        AlarmReceiver.SetNotificationAlarm(7, System.currentTimeMillis() + 60000, "Hearts are full");
        AlarmReceiver.CancelNotificationAlarm(7);
        assertEquals(List.of(), alarms.getScheduledAlarms());
        assertEquals(0, notifications.size());
    }

    @Test
    public void clearRemovesShownNotifications() throws Exception {
        AlarmReceiver.SetNotificationAlarm(7, System.currentTimeMillis() + 60000, "Hearts are full");
        alarmGoesOff();
        assertEquals(1, notifications.size());
        AlarmReceiver.ClearReceivedNotification();
        assertEquals(0, notifications.size());
    }
}
