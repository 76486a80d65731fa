/* Stand-in for Google Play services' Scope: an OAuth scope a client asks for; the stand-in
 * services grant every scope. */
package com.google.android.gms.common.api;

public final class Scope {

    public Scope(String scopeUri) {
    }
}
