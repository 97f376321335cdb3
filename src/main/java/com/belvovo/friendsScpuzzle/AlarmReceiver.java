/*
 * Schedules, cancels and shows local notifications for the Unity game. SetNotificationAlarm
 * registers a wall-clock alarm that later broadcasts back to this receiver, carrying a title and a
 * body. onReceive passes them to Notification.ShowNotification. All static entry points reach the
 * system services through UnityPlayer.currentActivity and do nothing while no activity is present.
 */
package com.belvovo.friendsScpuzzle;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive( Context context, Intent intent ) {
		Log.d("tantan",  "BroadcastReceiver");
		String title = intent.getStringExtra("title");
		String content = intent.getStringExtra("body");
 
		if (title==null || content==null || title.equals("") || content.equals(""))
			return;
		
		Notification.ShowNotification(context, title, content);
	}
 
	/**
	 * The uniqueCode is the PendingIntent request code, so each code identifies one alarm, and
	 * CancelNotificationAlarm must be given the same code. Timestamps are epoch milliseconds.
	 */
	public static void SetNotificationAlarm(int uniqueCode, long timestamp, String contents) {
		Activity activity = UnityPlayer.currentActivity;
		if (activity==null)
			return;
		
		Context context = activity.getApplicationContext();
		if (context==null)
			return;
		
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
		if (alarmManager==null)
			return;
		
		// Ignores times already in the past rather than firing immediately.
		if (timestamp<System.currentTimeMillis())
			return;
		
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		// The notification title is the application's label string resource, so callers supply
		// only the body.
		int stringId = applicationInfo.labelRes;
		
		Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		alarmIntent.putExtra("title", context.getString(stringId));
		alarmIntent.putExtra("body", contents);
		PendingIntent sender = PendingIntent.getBroadcast(context, uniqueCode, alarmIntent, PendingIntent.FLAG_ONE_SHOT);
		// RTC_WAKEUP measures against wall-clock time and wakes the device when the alarm is due.
		alarmManager.set(AlarmManager.RTC_WAKEUP, timestamp, sender);
	}
	
	public static void CancelNotificationAlarm(int uniqueCode) {
		Activity activity = UnityPlayer.currentActivity;
		if (activity==null)
			return;
		
		Context context = activity.getApplicationContext();
		if (context==null)
			return;
		
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
		if (alarmManager==null)
			return;
		
		// PendingIntent matching ignores extras, so this bare intent with the same request code
		// matches the alarm built in SetNotificationAlarm.
		Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, uniqueCode, alarmIntent, PendingIntent.FLAG_ONE_SHOT);
		if (sender==null)
		{
			Log.d("tantan",  "no canceled");
			return;
		}
		
		alarmManager.cancel(sender);
		sender.cancel();
		
		// Removes every notification this app has posted, not only the one tied to this code.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		
		Log.d("tantan",  "canceled.");
	}	
	
	/**
	 * Clears every notification this app is currently showing.
	 */
	public static void ClearReceivedNotification() {
		Activity activity = UnityPlayer.currentActivity;
		if (activity==null)
			return;
		
		Context context = activity.getApplicationContext();
		if (context==null)
			return;
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}
}
