/* Stand-in for the Google Maps SDK (it draws only through the Play services app, which no machine here has): only what KartaNativna calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: a new target, with a zoom (NaN keeps the current one), or bounds to show. */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        this.target = target; this.zoom = zoom; this.bounds = bounds;
    }
}
