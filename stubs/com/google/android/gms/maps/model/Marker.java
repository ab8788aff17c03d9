/* Stand-in for the Google Maps SDK (it draws only through the Play services app, which no machine here has): only what KartaNativna calls. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> karta;
    private LatLng position;
    private float rotation;
    public final float zIndex;

    public Marker(MarkerOptions o, List<Marker> karta) { this.karta = karta; position = o.position; zIndex = o.zIndex; }

    public void remove() { karta.remove(this); }
    public void setPosition(LatLng p) { position = p; }
    public LatLng getPosition() { return position; }
    public void setRotation(float r) { rotation = r; }
    public float getRotation() { return rotation; }
}
