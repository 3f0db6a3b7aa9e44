// Stand-in for Unity's game activity, which the Unity engine provides in a game; not part of the plug-ins' jar.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only records the activity, whereas Unity's also creates the player and shows its view.
        UnityPlayer.currentActivity = this;
    }
}
