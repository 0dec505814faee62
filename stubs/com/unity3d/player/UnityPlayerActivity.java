/*
 * Stand-in for Unity's Java game activity; the engine is not here. Starting it starts the player:
 * UnityPlayer.currentActivity becomes this activity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
