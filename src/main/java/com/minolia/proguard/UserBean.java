/*
 * Holds one saved account as public fields with zero or empty defaults. USER_FIELDS lists the
 * field names in declaration order, and toString prints every field, the token included.
 */
package com.minolia.proguard;

/**
 * 用户
 */
public class UserBean {

    public static final String[] USER_FIELDS = {
            "uid", "token", "uname", "email", "loginType", "lastLoginTime"
    };

    public long uid = 0L;
    public String token = "";
    public String uname = "";
    public String email = "";
    public int loginType = 0;
    public long lastLoginTime = 0L;

    public int getLoginType() {
        return loginType;
    }

    @Override
    public String toString() {
        return "UserBean{" +
                "uid=" + uid +
                ", token='" + token + '\'' +
                ", uname='" + uname + '\'' +
                ", email='" + email + '\'' +
                ", loginType=" + loginType +
                ", lastLoginTime=" + lastLoginTime +
                '}';
    }
}
