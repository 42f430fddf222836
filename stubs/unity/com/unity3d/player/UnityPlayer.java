package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayer, which the Unity engine (the host program) provides on a
 * device. Only the member the plug-in reads: the host sets it to its player activity.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
