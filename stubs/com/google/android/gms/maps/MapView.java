/* Stand-in for the Google Maps SDK (it draws only through the Play services app, which no machine here has): only what KartaNativna calls. */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** A plain view; getMapAsync hands over the map on the main thread, and a drag reports a gesture. */
public class MapView extends FrameLayout {
    private final GoogleMap karta;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        setBackgroundColor(Color.rgb(0x21, 0x21, 0x21));
        karta = new GoogleMap(options.camera);
    }

    public void getMapAsync(OnMapReadyCallback callback) { post(() -> callback.onMapReady(karta)); }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) karta.pomak(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        return true;
    }

    public void onCreate(Bundle savedInstanceState) { }
    public void onStart() { }
    public void onResume() { }
    public void onPause() { }
    public void onStop() { }
    public void onDestroy() { }
    public void onSaveInstanceState(Bundle outState) { }
    public void onLowMemory() { }
}
