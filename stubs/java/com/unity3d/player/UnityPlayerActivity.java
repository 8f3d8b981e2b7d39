// Stand-in for the Unity engine's player activity: the engine itself is not rebuilt here, so the
// game's activity runs as a plain Activity.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty here, unlike Unity's, which creates and shows its player view.
 */
public class UnityPlayerActivity extends Activity
{
}
