/* Stand-in for Google Play services (not on these machines): only what KartaNativna calls. */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
