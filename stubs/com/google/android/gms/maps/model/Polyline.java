/* Stand-in for the Google Maps SDK (it draws only through the Play services app, which no machine here has): only what KartaNativna calls. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> karta;
    private List<LatLng> points;
    public final int color;
    public final float zIndex;
    public final List<PatternItem> pattern;

    public Polyline(PolylineOptions o, List<Polyline> karta) {
        this.karta = karta; points = o.points; color = o.color; zIndex = o.zIndex; pattern = o.pattern;
    }

    public void remove() { karta.remove(this); }
    public void setPoints(List<LatLng> p) { points = new ArrayList<>(p); }
    public List<LatLng> getPoints() { return points; }
}
