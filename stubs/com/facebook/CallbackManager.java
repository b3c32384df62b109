/* Stand-in for the Facebook SDK: no Facebook here.
   Reads the "token" extra the login screen returns. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import com.facebook.login.LoginResult;

public interface CallbackManager {
    int LOGIN_REQUEST_CODE = 10083;

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() { return new Impl(); }
    }

    class Impl implements CallbackManager {
        public FacebookCallback<LoginResult> callback;

        /**
         * Reads a plain token extra from the result intent; the real SDK gets the result from its
         * own login screen.
         */
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != LOGIN_REQUEST_CODE || callback == null) {
                return false;
            }
            String token = data == null ? null : data.getStringExtra("token");
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (!TextUtils.isEmpty(token)) {
                callback.onSuccess(new LoginResult(new AccessToken(token)));
            } else {
                callback.onError(new FacebookException("No access token"));
            }
            return true;
        }
    }
}
