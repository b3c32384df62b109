/* Stand-in for Google Sign-In: no Google services here.
   Reads the "id" and "idToken" extras the sign-in screen returns. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static GoogleSignInClient getClient(Activity a, GoogleSignInOptions o) { return new GoogleSignInClient(o); }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra("idToken");
        if (idToken == null) {
            return new Task<>(null, new ApiException(12501, "Sign-in cancelled or failed"));
        }
        return new Task<>(new GoogleSignInAccount(data.getStringExtra("id"), idToken), null);
    }
}
