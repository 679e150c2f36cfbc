// Stand-in for Google Play services' GoogleAuthException (Play services can't be had here).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
