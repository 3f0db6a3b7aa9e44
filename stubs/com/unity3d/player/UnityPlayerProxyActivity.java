// Stand-in for Unity's launcher activity, which the Unity engine provides in a game; not part of the plug-ins' jar.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty here, whereas Unity's starts the game activity and then finishes itself.
 */
public class UnityPlayerProxyActivity extends Activity {
}
