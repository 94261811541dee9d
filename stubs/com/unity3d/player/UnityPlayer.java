// Stand-in for the Unity engine's UnityPlayer (Unity is not rebuilt): only the field the plug-in
// reads. The host (Unity, or the example and tests here) sets it to the game's activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
