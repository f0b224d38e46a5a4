package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine, which loads this library and is not rebuilt here: it only logs
 * each message it is sent, under the tag "Unity".
 */
public class UnityPlayer {
    /**
     * Unity delivers the message to the named method of the named GameObject; this class only logs
     * it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
