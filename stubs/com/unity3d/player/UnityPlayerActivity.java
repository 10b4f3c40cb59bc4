// Stand-in for Unity's player activity, which the Unity engine supplies to the app and which shows
// the game: here a plain activity with nothing in it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
