/* Stand-in for the Unity engine view: no Unity engine here.
   Logs the engine calls and the messages the game would receive. */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Activity activity) { super(activity); }
    public void quit() { Log.i("UnityPlayer", "quit"); }
    public void pause() { Log.i("UnityPlayer", "pause"); }
    public void resume() { Log.i("UnityPlayer", "resume"); }
    public void configurationChanged(Configuration c) { Log.i("UnityPlayer", "configurationChanged " + c); }
    public void windowFocusChanged(boolean hasFocus) { Log.i("UnityPlayer", "windowFocusChanged " + hasFocus); }
    public boolean injectEvent(InputEvent event) { Log.i("UnityPlayer", "injectEvent " + event); return true; }

    /**
     * Logs and prints here, where Unity would call the named method on the named GameObject.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + ": " + message;
        Log.i("Unity", line);
        System.out.println(line);
    }
}
