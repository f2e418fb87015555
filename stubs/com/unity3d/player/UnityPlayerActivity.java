/*
 * Stand-in for Unity's host activity (the engine is not rebuilt here): it makes the player, shows
 * it, and quits it when the activity goes.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Pause, resume and focus reach the player in Unity's activity, but not here.
 */
public class UnityPlayerActivity extends Activity {

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }

    @Override
    protected void onDestroy() {
        mUnityPlayer.quit();
        super.onDestroy();
    }
}
