/* Stand-in for the Google Maps SDK (it draws only through the Play services app, which no machine here has): only what KartaNativna calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {
    CameraPosition camera;

    public GoogleMapOptions camera(CameraPosition camera) { this.camera = camera; return this; }
    public GoogleMapOptions compassEnabled(boolean enabled) { return this; }
    public GoogleMapOptions mapToolbarEnabled(boolean enabled) { return this; }
    public GoogleMapOptions zoomControlsEnabled(boolean enabled) { return this; }
    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) { return this; }
}
