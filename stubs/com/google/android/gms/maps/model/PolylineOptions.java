/* Stand-in for the Google Maps SDK (it draws only through the Play services app, which no machine here has): only what KartaNativna calls. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int color;
    float width, zIndex;
    List<PatternItem> pattern;

    public PolylineOptions addAll(Iterable<LatLng> p) { for (LatLng t : p) points.add(t); return this; }
    public PolylineOptions width(float w) { width = w; return this; }
    public PolylineOptions color(int c) { color = c; return this; }
    public PolylineOptions zIndex(float z) { zIndex = z; return this; }
    public PolylineOptions startCap(Cap c) { return this; }
    public PolylineOptions endCap(Cap c) { return this; }
    public PolylineOptions pattern(List<PatternItem> p) { pattern = p; return this; }
}
