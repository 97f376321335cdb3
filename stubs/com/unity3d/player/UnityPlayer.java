// Stand-in for the Unity engine's UnityPlayer, which no registry serves: it holds the running
// activity and logs each message handed to a C# object, so that a run can read it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String LOG_TAG = "Unity";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(LOG_TAG, gameObject + "." + methodName + ": " + message);
    }
}
