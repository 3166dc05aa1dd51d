// Stand-in for Google Play services' ConnectionResult: the outcome of a failed client connection.
// The stand-in client never fails to connect, so nothing here creates one; only the error code is read.
package com.google.android.gms.common;

public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
