package com.alnenor.sdk.game;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the SDK's results to the game's scripts through Unity.
 */
public class CallbackCenterUnity {
    /** The Unity game object whose scripts receive the messages. */
    public static final String GAME_OBJECT = "QileSDK";

    /**
     * Caches the pair, so that a later login reports it again, and tells the game.
     */
    public static void loginSuccess(String uid, String token) {
        UserInfoManager.inst().setUserInfo(uid, token);
        Map<String, String> message = new HashMap<>();
        message.put("uid", uid);
        message.put("token", token);
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "loginSuccess", new JSONObject(message).toString());
    }

    public static void finishSuccess(String code) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "finishSuccess", code);
    }

    public static void Logout() {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "Logout", "");
    }
}
