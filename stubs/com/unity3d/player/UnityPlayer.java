// Stand-in for Unity's player, which the Unity engine provides in a game; not part of the plug-ins' jar.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    /** The activity that shows the game, set by UnityPlayerActivity.onCreate. */
    public static Activity currentActivity;

    /** Unity calls method on the named object with message; here the message goes to the log, tag "Unity". */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
