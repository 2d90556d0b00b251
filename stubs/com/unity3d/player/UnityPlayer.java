package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer: Unity, the host engine, is not rebuilt here. It holds the
 * game's activity, prints each message sent to the game and keeps them in order in MESSAGES.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static final List<String> MESSAGES = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + ": " + message);
        MESSAGES.add(message);
    }
}
