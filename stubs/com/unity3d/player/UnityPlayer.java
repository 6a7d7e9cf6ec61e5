// Stand-in for Unity's engine, which can't be had here: it only prints each message sent to the game.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("[UnityPlayer] UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
