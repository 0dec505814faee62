/*
 * Stand-in for Unity's player, which the Unity engine brings on a device; the engine is not here.
 * It holds the game's activity, and logs each message sent to the game's C# scripts (tag "Unity"),
 * since those scripts are what would receive it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
