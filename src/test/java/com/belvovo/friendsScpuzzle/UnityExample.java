/*
 * Runs the whole app once, in order, and prints a transcript instead of asserting. First, two
 * items go on sale, the billing service is bound, and the disk stats mirror the real files
 * directory. Then MainActivity launches from a stage link. The calls the other tests check follow:
 * the type read twice, a purchase that is cancelled, an alarm fired into notification 18 and
 * cleared, then a second alarm set and cancelled. printed keeps its place in the Unity log, so
 * each printUnityMessages call shows only the messages sent since the last one.
 */
package com.belvovo.friendsScpuzzle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: Android (Robolectric) starts MainActivity from a link, and this class does Unity's part,
 * printing each value returned and each message that reaches Unity. Run: mvn -B -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * Index of the first Unity log entry not yet printed; it only grows during the run.
     */
    private int printed = 0;

    private void printUnityMessages() {
        // ShadowLog keeps every message from the run, so the loop resumes from printed instead of
        // from 0.
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG);
        for (; printed < messages.size(); printed++) {
            System.out.println("  to Unity: " + messages.get(printed).msg);
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInBillingService billing = new StandInBillingService(app);
        billing.sell("gem10", "1,100", "KRW");
        billing.sell("heart5", "2,200", "KRW");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), billing);
        File disk = app.getFilesDir();
        // registerStats takes block counts, so each real byte count is divided by BLOCK_SIZE, and
        // the cast drops the remainder; with a BLOCK_SIZE of 4096, 10,000 usable bytes become 2
        // blocks, and GetDiskSpace reports 8,192.
        ShadowStatFs.registerStats(disk, (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("app://open?type=stage")).setClass(app, MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();

        System.out.println("GetExecuteType() = " + activity.GetExecuteType());
        // Prints null, since the first call already took the type.
        System.out.println("GetExecuteType() = " + activity.GetExecuteType());
        System.out.println("GetPackageName() = " + activity.GetPackageName());
        System.out.println("GetDiskSpace(" + disk + ") = " + activity.GetDiskSpace(disk.getPath()));

        System.out.println("PurchaseItem(gem10, payload)");
        activity.PurchaseItem("gem10", "payload");
        printUnityMessages();
        System.out.println("store answers: cancelled");
        // Answers the store flow started above as cancelled, which sends Error5 to Unity.
        activity.onActivityResult(1299, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        printUnityMessages();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("SetNotificationAlarm(1, a minute ahead, Hearts are full)");
        AlarmReceiver.SetNotificationAlarm(1, System.currentTimeMillis() + 60000, "Hearts are full");
        System.out.println("  alarms set: " + alarms.getScheduledAlarms().size());
        System.out.println("the alarm goes off");
        alarms.getNextScheduledAlarm().operation.send();
        // Idling the main looper lets the broadcast reach AlarmReceiver before notification 18 is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Id 18 is where the receiver posts, whatever the alarm id (1 here).
        Notification shown = shadowOf(notifications).getNotification(18);
        System.out.println("  notification 18: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / " + shown.extras.getString(Notification.EXTRA_TEXT));

        System.out.println("ClearReceivedNotification()");
        AlarmReceiver.ClearReceivedNotification();
        System.out.println("  notifications shown: " + shadowOf(notifications).size());
        System.out.println("SetNotificationAlarm(2, a minute ahead, Come back and play), then CancelNotificationAlarm(2)");
        AlarmReceiver.SetNotificationAlarm(2, System.currentTimeMillis() + 60000, "Come back and play");
        System.out.println("  alarms set: " + alarms.getScheduledAlarms().size());
        AlarmReceiver.CancelNotificationAlarm(2);
        System.out.println("  alarms set: " + alarms.getScheduledAlarms().size());
    }
}
