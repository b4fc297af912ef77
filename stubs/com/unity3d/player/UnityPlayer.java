// Stand-in for Unity's UnityPlayer (the engine, not served here): the activity Unity runs in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
