/* Stand-in for the LINE SDK: no LINE here.
   Reads the "accessToken" extra the login screen returns. */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;

public class LineLoginApi {
    public static Intent getLoginIntent(Context context, String channelId) {
        return new Intent("com.linecorp.linesdk.LOGIN").putExtra("channelId", channelId);
    }

    /**
     * Reads a plain accessToken extra, treating an empty one as a cancel; the real SDK unpacks its
     * own result object.
     */
    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        if (data == null) {
            LineApiError error = new LineApiError("No result");
            return new LineLoginResult(LineApiResponseCode.AUTHENTICATION_AGENT_ERROR, null, error);
        }
        String token = data.getStringExtra("accessToken");
        if (TextUtils.isEmpty(token)) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, null);
        }
        return new LineLoginResult(LineApiResponseCode.SUCCESS, new LineCredential(new LineAccessToken(token)), null);
    }
}
