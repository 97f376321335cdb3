package com.belvovo.friendsScpuzzle;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class SendMessageClass
{	
	/**
	 * Calls the method named message on the Unity object "PluginMessageReceiver". A null data is
	 * sent as an empty string. Nothing is sent unless the current activity is a MainActivity.
	 */
	public static void SendMessage(String message, String data)
	{		
		Activity activity = UnityPlayer.currentActivity;
		if (activity==null)
		{
			Log.d("Friends",  "no unity player activity");
			return;
		}
		
		if (data==null)
			data = "";
		
		if (activity instanceof MainActivity)
		{
			Log.d("Friends",  "MainActivity found. " + message + " : " + data);
			UnityPlayer.UnitySendMessage("PluginMessageReceiver", message, data);
		}
		else
			Log.d("Friends", "MainActivity not found. cancelled.");
	}		
}
