/* Stand-in for Google Play services (not on these machines): only what KartaNativna calls. */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability JEDAN = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() { return JEDAN; }

    /** The stand-in map below is always there. */
    public int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }
}
