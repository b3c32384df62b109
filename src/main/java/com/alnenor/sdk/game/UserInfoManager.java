package com.alnenor.sdk.game;

/**
 * The uid and token of the last login reported to the game.
 */
public class UserInfoManager {
    private static final UserInfoManager manager = new UserInfoManager();
    private String uid;
    private String token;

    public static UserInfoManager inst() {
        return manager;
    }

    public void setUserInfo(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }
}
