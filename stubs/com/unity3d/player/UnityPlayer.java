/*
 * Stand-in for the Unity engine's player view (the engine is not rebuilt here). It keeps the
 * activity that hosts it, and UnitySendMessage logs each message under the tag "Unity": that log
 * is what the game's scripts would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    public void quit() {
        if (currentActivity == getContext()) {
            currentActivity = null;
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
