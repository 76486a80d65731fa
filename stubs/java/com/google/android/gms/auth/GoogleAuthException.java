/* Stand-in for Google Play services' GoogleAuthException: no token for the account. */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
