/* Stand-in for Google Sign-In: no Google services here. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /**
     * Holds no scopes, unlike the real default, which requests id and profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);

    final String clientId;

    GoogleSignInOptions(String clientId) { this.clientId = clientId; }

    public static class Builder {
        private String clientId;

        public Builder(GoogleSignInOptions options) { clientId = options.clientId; }
        public Builder requestIdToken(String clientId) { this.clientId = clientId; return this; }
        public GoogleSignInOptions build() { return new GoogleSignInOptions(clientId); }
    }
}
