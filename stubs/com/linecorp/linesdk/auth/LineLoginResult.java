/* Stand-in for the LINE SDK: no LINE here. */
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;

/**
 * Unlike the LINE SDK's result, this stub keeps no profile or ID token.
 */
public class LineLoginResult {
    private final LineApiResponseCode code;
    private final LineCredential credential;
    private final LineApiError error;

    LineLoginResult(LineApiResponseCode code, LineCredential credential, LineApiError error) {
        this.code = code;
        this.credential = credential;
        this.error = error;
    }

    public LineApiResponseCode getResponseCode() { return code; }
    public LineCredential getLineCredential() { return credential; }
    public LineApiError getErrorData() { return error; }
}
