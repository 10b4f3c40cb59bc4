// Stand-in for Unity's player class, which the Unity engine supplies to the app: it only logs each
// message that the Android code sends to the game, under the tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    /** Calls methodName on the game object with the message; here the call is logged as "object/method: message". */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "/" + methodName + ": " + message);
    }
}
