/*
 * Stand-in for Unity's native game activity; the engine is not here. Starting it starts the player:
 * UnityPlayer.currentActivity becomes this activity. It extends Activity, not android.app.NativeActivity,
 * whose onCreate cannot run under Robolectric.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
