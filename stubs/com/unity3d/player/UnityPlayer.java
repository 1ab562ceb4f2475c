/*
 * Stand-in for the Unity player's UnityPlayer (Unity's classes.jar), which hands a message from the
 * Android side to a method of a Unity scene object. There is no Unity scene here: the messages are
 * kept in the order they arrive, for whoever plays the game's part to read. Not part of the SDK.
 */
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    private static final List<String[]> RECEIVED = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        RECEIVED.add(new String[]{gameObject, methodName, message});
    }

    /** What reached the scene: object, method and message of each call, oldest first. */
    public static List<String[]> received() {
        return RECEIVED;
    }
}
