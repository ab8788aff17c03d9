/* Stand-in for the Google Maps SDK (it draws only through the Play services app, which no machine here has): only what KartaNativna calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/** Keeps what it is given, so it can be read back; camera moves end at once. */
public final class GoogleMap {
    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    private final UiSettings ui = new UiSettings();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private OnCameraMoveStartedListener slusa;
    private CameraPosition kamera;
    private MapStyleOptions stil;
    private int gore;

    GoogleMap(CameraPosition kamera) { this.kamera = kamera; }

    public UiSettings getUiSettings() { return ui; }
    /**
     * Only the top padding is kept, unlike the SDK, which applies all four sides to the map.
     */
    public void setPadding(int left, int top, int right, int bottom) { gore = top; }
    public int getPaddingTop() { return gore; }
    public boolean setMapStyle(MapStyleOptions style) { stil = style; return true; }
    public MapStyleOptions getMapStyle() { return stil; }
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { slusa = listener; }
    public CameraPosition getCameraPosition() { return kamera; }
    public List<Polyline> getPolylines() { return polylines; }
    public List<Marker> getMarkers() { return markers; }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options, polylines);
        polylines.add(p);
        return p;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options, markers);
        markers.add(m);
        return m;
    }

    public void moveCamera(CameraUpdate update) {
        pomak(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        // A bounds update only recentres the camera and keeps its zoom, ignoring padding; the SDK
        // zooms to fit the bounds.
        kamera = new CameraPosition(update.bounds != null ? update.bounds.getCenter() : update.target,
                Float.isNaN(update.zoom) ? kamera.zoom : update.zoom, kamera.tilt, kamera.bearing);
    }

    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    /**
     * The duration is ignored and onFinish runs before this returns, while the SDK animates and
     * calls back afterwards.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    void pomak(int razlog) { if (slusa != null) slusa.onCameraMoveStarted(razlog); }
}
