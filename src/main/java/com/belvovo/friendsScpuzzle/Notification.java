package com.belvovo.friendsScpuzzle;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Posts the notification that opens MainActivity when tapped.
 */
public class Notification
{
	public static void ShowNotification(Context context, String title, String contents)
	{
		Intent intent = new Intent();
		intent.setClass(context, MainActivity.class);
		// SINGLE_TOP with CLEAR_TOP reuses a running MainActivity through onNewIntent instead of
		// stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_UPDATE_CURRENT updates the extras of an existing matching PendingIntent instead of
		// creating another one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,  PendingIntent.FLAG_UPDATE_CURRENT);		
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
	    .setSmallIcon(Notification.getNotificationIcon(context))
	    .setColor(Color.rgb(120,190,56))
	    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(context.getApplicationContext().getPackageName() + ":drawable/app_icon", null, null)))
	    .setContentTitle(title)
	    .setContentText(contents)
	    .setAutoCancel(true)
	    .setContentIntent(pendingIntent);
		
	    android.app.Notification notification = builder.build();
	    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    
	    if ( notificationManager != null ) {
	    	// The fixed id 18 means each new notification replaces the one already shown.
	    	notificationManager.notify(18, notification);
	    }
	}
	
	/**
	 * Before Lollipop it uses the full-color app_icon. From Lollipop on it uses app_icon_white,
	 * since small icons there are drawn as a silhouette. getIdentifier returns 0 if the drawable
	 * is not found.
	 */
	private static int getNotificationIcon(Context context)
	{
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
	        return context.getResources().getIdentifier(context.getApplicationContext().getPackageName() + ":drawable/app_icon", null, null);
	    }
	    else
	    {
	    	return context.getResources().getIdentifier("app_icon_white", "drawable", context.getApplicationContext().getPackageName());
	    }
	}	
}
