/* Stand-in for Google Play services' GoogleSignInAccount: the device's Google account; its name is
 * the email, the display name the part before the '@'; it has no photo. */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public final class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return email.split("@")[0];
    }

    /** A stable id made from the email. */
    public String getId() {
        return String.valueOf(email.hashCode() & 0x7fffffff);
    }

    public Uri getPhotoUrl() {
        return null;
    }
}
