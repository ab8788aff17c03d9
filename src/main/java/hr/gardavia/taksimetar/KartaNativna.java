/*
 * Shows a native map view beneath a web layer and drives it from JSON commands sent by the page's
 * script. okvir sets the view's position, size and top padding, and hands its frame and blocked
 * rectangles to prolaz. crtaj draws routes and markers, while kamera and obuhvati move the camera.
 * Commands that arrive before getMapAsync delivers the map are kept in the ceka fields and
 * replayed once it is ready. During a ride, a one-second main-thread tick copies position, heading
 * and trail from MjerenjeServis.S and redraws them, and the camera follows until a user drag turns
 * following off and reports it through Prati.
 */
package hr.gardavia.taksimetar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nativna Google Maps karta ispod web sloja. Polozaj, velicinu i blokirana podrucja
 * salje web stranica iz JS-a; ruta se crta kao nativne polilinije.
 */
final class KartaNativna {

    /**
     * Told when camera following changes, either through prati() or when the user drags the map.
     */
    interface Prati {
        void promjena(boolean ukljuceno);
    }

    private final Activity activity;
    private final MainActivity.Prolaz prolaz;
    private final Prati javi;
    private final float density;
    /**
     * Created once in the constructor and kept GONE until okvir reports the map as visible.
     */
    private MapView mv;
    /**
     * Stays null until the getMapAsync callback runs, so every drawing method checks it first.
     */
    private GoogleMap karta;
    /**
     * Trail polyline, created the first time the trail has at least two points and removed
     * whenever voznja is called.
     */
    private Polyline put;
    private Marker vozilo;
    private BitmapDescriptor ikonaVozila;
    /**
     * Holds two polylines per route, an outline and a fill, so crtaj can remove all of them before
     * it redraws.
     */
    private final List<Polyline> rute = new ArrayList<>();
    private final List<Marker> oznake = new ArrayList<>();
    private boolean prati = true;
    /**
     * When true, the next follow step jumps straight to zoom 16 instead of animating.
     */
    private boolean prviPomak = true;
    private boolean mojPomak;
    /**
     * Top map padding in device pixels, kept so the callback in the constructor can apply it once
     * the map exists.
     */
    private int gore;
    private boolean uVoznji;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Commands received before the map is ready; a later call of the same kind overwrites the
     * earlier one, so only the newest is replayed.
     */
    private JSONObject cekaCrtaj, cekaKamera;
    private JSONArray cekaObuhvati;

    /**
     * Reposts itself every 1000 ms on the main thread only while uVoznji is set; voznja and
     * onResume remove it before posting so that only one chain runs.
     */
    private final Runnable kucaj = new Runnable() {
        @Override public void run() {
            if (uVoznji) {
                osvjeziVoznju();
                handler.postDelayed(this, 1000);
            }
        }
    };

    KartaNativna(Activity act, FrameLayout koren, final MainActivity.Prolaz prolaz, Bundle spremljeno, final Prati javi) {
        this.activity = act;
        this.prolaz = prolaz;
        this.javi = javi;
        // Multiplier that turns the CSS pixels sent from the web side into device pixels in px().
        this.density = act.getResources().getDisplayMetrics().density;
        MapsInitializer.initialize(act.getApplicationContext());
        GoogleMapOptions opcije = new GoogleMapOptions()
                .camera(new CameraPosition(new LatLng(45.4343, 13.5206), 13f, 0f, 0f))
                .compassEnabled(true)
                .mapToolbarEnabled(false)
                .zoomControlsEnabled(false)
                .tiltGesturesEnabled(false);
        mv = new MapView(act, opcije);
        // Added at child index 0 so it sits below the web layer, and starts at 1x1 until okvir
        // gives it a real frame.
        mv.setVisibility(View.GONE);
        koren.addView(mv, 0, new FrameLayout.LayoutParams(1, 1));
        // MapView needs its onCreate, with any saved state, before it is used.
        mv.onCreate(spremljeno);
        mv.getMapAsync(k -> {
            karta = k;
            primijeniTemu();
            k.getUiSettings().setRotateGesturesEnabled(true);
            k.setPadding(0, gore, 0, 0); // gornji razmak ispod web trake
            // Only REASON_GESTURE turns following off; the animations started by kamera and
            // osvjeziVoznju report other reasons, so they leave it on.
            k.setOnCameraMoveStartedListener(razlog -> {
                // korisnik je sam povukao kartu — ugasi pracenje
                if (razlog == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE && prati) {
                    prati = false;
                    javi.promjena(false);
                }
            });
            // Pending commands replay in order: routes, then camera, then bounds. The bounds field
            // is cleared before the call because obuhvati may store it again.
            if (cekaCrtaj != null) { crtaj(cekaCrtaj); cekaCrtaj = null; }
            if (cekaKamera != null) { kamera(cekaKamera); cekaKamera = null; }
            if (cekaObuhvati != null) { JSONArray ceka = cekaObuhvati; cekaObuhvati = null; obuhvati(ceka); }
            if (uVoznji) osvjeziVoznju();
        });
    }

    /** Da li se uopce ima smisla dizati nativna karta (dostupne Google Play usluge). */
    static boolean moguce(Activity act) {
        return !BuildConfig.MAPS_KEY.isEmpty()
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(act) == ConnectionResult.SUCCESS;
    }

    // --- javascript -> android -------------------------------------------------------------------
    private boolean tamna = true;

    /** Tamna ili svijetla tema karte. */
    void tema(boolean tamna) {
        // Stored so that primijeniTemu can apply the theme again when the map arrives.
        this.tamna = tamna;
        primijeniTemu();
    }

    private void primijeniTemu() {
        GoogleMap k = karta;
        if (k == null) return;
        try {
            // A null style restores the default light map; a failure to load the dark style is
            // ignored and leaves the current style in place.
            k.setMapStyle(tamna ? MapStyleOptions.loadRawResourceStyle(activity, R.raw.karta_tamna) : null);
        } catch (Exception ignore) { }
    }

    /** Web šalje okvir karte i podrucja iznad nje koja joj ne pripadaju. */
    void okvir(JSONObject o) {
        // A hidden map also clears the frame sent to prolaz by passing nulls.
        boolean vidljiva = o.optBoolean("vidljiva");
        if (!vidljiva) {
            mv.setVisibility(View.GONE);
            prolaz.postavi(null, null);
            return;
        }
        // For example, x=10 at density 2.75 gives 27.5, which rounds to 28 px.
        int x = px(o.optInt("x")), y = px(o.optInt("y"));
        int w = px(o.optInt("w")), h = px(o.optInt("h"));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mv.getLayoutParams();
        // Layout params are reassigned only when something changed, which avoids a layout pass on
        // each repeated message.
        if (lp.leftMargin != x || lp.topMargin != y || lp.width != w || lp.height != h) {
            lp.leftMargin = x; lp.topMargin = y; lp.width = w; lp.height = h;
            mv.setLayoutParams(lp);
        }
        mv.setVisibility(View.VISIBLE);
        int noviGore = px(o.optInt("gore"));
        if (noviGore != gore) {
            gore = noviGore;
            if (karta != null) karta.setPadding(0, gore, 0, 0);
        }
        List<RectF> blok = new ArrayList<>();
        JSONArray blokArr = o.optJSONArray("blok");
        if (blokArr != null) {
            for (int i = 0; i < blokArr.length(); i++) {
                JSONObject b = blokArr.optJSONObject(i);
                // Edges are summed in CSS units and each is scaled separately: x=10, w=20 at
                // density 1.5 gives left 15 and right 45.
                blok.add(new RectF(px(b.optInt("x")), px(b.optInt("y")),
                        px(b.optInt("x") + b.optInt("w")), px(b.optInt("y") + b.optInt("h"))));
            }
        }
        // The frame rectangle is in device pixels, the same units as the blocked rectangles.
        prolaz.postavi(new RectF(x, y, x + w, y + h), blok);
    }

    private int px(int css) { return Math.round(css * density); }

    /** Ruta i oznake. {rute:[{tocke:[[lat,lng],..], boja, sirina, crtkano}], oznake:[{lat,lng,boja,vozilo}]}. */
    void crtaj(JSONObject o) {
        // Only the newest drawing is kept while the map is unavailable.
        if (karta == null) { cekaCrtaj = o; return; }
        // Each call is a full redraw, so every earlier route and marker is removed first.
        for (Polyline p : rute) p.remove();
        for (Marker m : oznake) m.remove();
        rute.clear(); oznake.clear();
        JSONArray rArr = o.optJSONArray("rute");
        if (rArr != null) {
            for (int i = 0; i < rArr.length(); i++) {
                JSONObject r = rArr.optJSONObject(i);
                List<LatLng> tocke = tocke(r.optJSONArray("tocke"));
                // Color.parseColor throws IllegalArgumentException on a colour string it cannot
                // parse.
                int boja = Color.parseColor(r.optString("boja", "#e8d58f"));
                // With the default width 5 at density 2, the fill is 10 px and the outline is
                // 10+8=18 px, which leaves a 2 dp border on each side.
                float sirina = (float) r.optDouble("sirina", 5.0) * density;
                // tamni obrub ispod + ispuna
                rute.add(karta.addPolyline(new PolylineOptions().addAll(tocke)
                        .width(sirina + 4f * density).color(0xCC16181B).zIndex(1f)));
                // zIndex 2 puts the fill above its outline at 1; the trail uses 3, markers 5 and
                // the ride vehicle 6.
                PolylineOptions opt = new PolylineOptions().addAll(tocke).width(sirina).color(boja).zIndex(2f)
                        .startCap(new RoundCap()).endCap(new RoundCap());
                if (r.optBoolean("crtkano")) {
                    // Dashed routes are drawn as dots separated by 8 dp gaps.
                    opt.pattern(Arrays.<PatternItem>asList(new Dot(), new Gap(8f * density)));
                }
                rute.add(karta.addPolyline(opt));
            }
        }
        JSONArray oArr = o.optJSONArray("oznake");
        if (oArr != null) {
            for (int i = 0; i < oArr.length(); i++) {
                JSONObject m = oArr.optJSONObject(i);
                LatLng ll = new LatLng(m.optDouble("lat"), m.optDouble("lng"));
                // Vehicle markers share the cached arrow icon and are flat so they turn with the
                // map; every other marker gets a newly drawn dot.
                BitmapDescriptor ikona = m.optBoolean("vozilo") ? ikonaVozila()
                        : tocka(Color.parseColor(m.optString("boja", "#e8d58f")));
                oznake.add(karta.addMarker(new MarkerOptions().position(ll).icon(ikona)
                        .anchor(0.5f, 0.5f).flat(m.optBoolean("vozilo")).zIndex(5f)));
            }
        }
    }

    void kamera(JSONObject o) {
        if (karta == null) { cekaKamera = o; return; }
        LatLng c = new LatLng(o.optDouble("lat"), o.optDouble("lng"));
        // A missing or zero z pans without changing the zoom.
        int z = o.optInt("z");
        mojPomak = true;
        karta.animateCamera(z > 0 ? CameraUpdateFactory.newLatLngZoom(c, z) : CameraUpdateFactory.newLatLng(c));
    }

    void obuhvati(JSONArray koords) {
        // karta jos nije spremna ili nema velicinu: zapamti i pokusaj ponovno malo kasnije
        if (karta == null || mv.getWidth() < 10) { cekaObuhvati = koords; if (karta != null) { handler.postDelayed(() -> { if (cekaObuhvati != null) { JSONArray k = cekaObuhvati; cekaObuhvati = null; obuhvati(k); } }, 200); } return; }
        List<LatLng> tocke = tocke(koords);
        // An empty or malformed coordinate list leaves the camera where it is.
        if (tocke.isEmpty()) return;
        LatLngBounds.Builder gran = LatLngBounds.builder();
        for (LatLng t : tocke) gran.include(t);
        try {
            // Uses 36 dp of padding; newLatLngBounds throws if the map has no layout yet, and that
            // exception is ignored.
            karta.animateCamera(CameraUpdateFactory.newLatLngBounds(gran.build(), Math.round(36 * density)));
        } catch (Exception ignore) { }
    }

    /** Ukljucuje ili iskljucuje prikaz voznje. */
    void voznja(boolean ukljuceno) {
        uVoznji = ukljuceno;
        handler.removeCallbacks(kucaj);
        // The trail and vehicle are cleared on both on and off, so a new ride starts with a fresh
        // trail.
        if (put != null) { put.remove(); put = null; }
        if (vozilo != null) { vozilo.remove(); vozilo = null; }
        if (ukljuceno) {
            // Turning a ride on restores following and makes the first move a snap, and the tick
            // runs immediately.
            prati = true;
            prviPomak = true;
            handler.post(kucaj);
        }
    }

    void prati(boolean ukljuceno) {
        prati = ukljuceno;
        // The listener is notified even when the value does not change.
        javi.promjena(ukljuceno);
        // Turning following back on snaps straight to the vehicle instead of waiting for the next
        // tick.
        if (ukljuceno) { prviPomak = true; osvjeziVoznju(); }
    }

    // --- voznja: nativni put + vozilo + pracenje. Mjesto/smjer/trag citaju se iz MjerenjeServis.S -----
    private void osvjeziVoznju() {
        if (karta == null) return;
        MjerenjeServis.Stanje S = MjerenjeServis.S;
        final double lat, lng; final float smjer; final JSONArray trag;
        // The four values are copied under the same lock so they form one consistent snapshot;
        // nothing is drawn while zadnjiFixEl is zero or less.
        synchronized (MjerenjeServis.class) {
            if (S.zadnjiFixEl <= 0) return;
            lat = S.lat; lng = S.lng; smjer = S.smjer; trag = S.trag;
        }
        LatLng vrh = new LatLng(lat, lng);
        List<LatLng> t = tocke(trag);
        // A trail with fewer than two points leaves any existing polyline showing its previous
        // points.
        if (t.size() > 1) {
            if (put == null) {
                put = karta.addPolyline(new PolylineOptions().width(6f * density)
                        .color(Color.rgb(0x4d, 0xa3, 0xff)).zIndex(3f)
                        .startCap(new RoundCap()).endCap(new RoundCap()));
            }
            put.setPoints(t);
        }
        if (vozilo == null) {
            vozilo = karta.addMarker(new MarkerOptions().position(vrh).icon(ikonaVozila())
                    .anchor(0.5f, 0.5f).flat(true).zIndex(6f));
        }
        vozilo.setPosition(vrh);
        // The arrow points up, so setting rotation to the heading in degrees turns the flat marker
        // relative to map north.
        vozilo.setRotation(smjer);
        if (prati) {
            mojPomak = true;
            if (prviPomak) {
                // The first follow jumps to zoom 16. Later steps pan over 900 ms, which fits
                // inside the 1000 ms tick and keeps any zoom the user chose.
                karta.moveCamera(CameraUpdateFactory.newLatLngZoom(vrh, 16f));
                prviPomak = false;
            } else {
                karta.animateCamera(CameraUpdateFactory.newLatLng(vrh), 900, null);
            }
        }
    }

    /**
     * Each entry must be an array of at least two values, [lat,lng], and extra values are ignored.
     * Shorter or non-array entries are skipped, and a null input gives an empty list.
     */
    private static List<LatLng> tocke(JSONArray arr) {
        List<LatLng> r = new ArrayList<>();
        if (arr == null) return r;
        for (int i = 0; i < arr.length(); i++) {
            JSONArray p = arr.optJSONArray(i);
            if (p != null && p.length() > 1) r.add(new LatLng(p.optDouble(0), p.optDouble(1)));
        }
        return r;
    }

    /**
     * Drawn once per instance and then cached; for example, a 44 dp square at density 2 is 88 px.
     */
    private BitmapDescriptor ikonaVozila() {
        if (ikonaVozila != null) return ikonaVozila;
        int s = Math.round(44f * density);
        Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // strelica usmjerena gore — zlatna, na tamnom krugu s plavim halom
        p.setColor(Color.argb(60, 0x4d, 0xa3, 0xff));
        // Draws a translucent blue halo across the full square with a dark disc of radius 0.34 of
        // the side over it.
        c.drawCircle(s / 2f, s / 2f, s / 2f, p);
        p.setColor(Color.rgb(0x16, 0x18, 0x1b));
        c.drawCircle(s / 2f, s / 2f, s * 0.34f, p);
        android.graphics.Path pth = new android.graphics.Path();
        // The arrow's tip is at 20% of the height, the outer corners at 72%/28% width and 74%
        // height, and a notch at 62% height.
        pth.moveTo(s / 2f, s * 0.20f); pth.lineTo(s * 0.72f, s * 0.74f);
        pth.lineTo(s / 2f, s * 0.62f); pth.lineTo(s * 0.28f, s * 0.74f); pth.close();
        p.setColor(Color.rgb(0xe8, 0xd5, 0x8f));
        c.drawPath(pth, p);
        ikonaVozila = BitmapDescriptorFactory.fromBitmap(b);
        return ikonaVozila;
    }

    /**
     * A 22 dp dot of the given colour inside a 3 dp dark rim; it is not cached.
     */
    private BitmapDescriptor tocka(int boja) {
        int s = Math.round(22f * density);
        Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(0x16, 0x18, 0x1b));
        c.drawCircle(s / 2f, s / 2f, s / 2f, p);
        p.setColor(boja);
        c.drawCircle(s / 2f, s / 2f, s / 2f - 3f * density, p);
        return BitmapDescriptorFactory.fromBitmap(b);
    }

    // --- zivotni ciklus -----------------------------------------------------------------------------
    void onStart() { mv.onStart(); }
    /**
     * Removing the tick before posting it keeps a resume from starting a second chain.
     */
    void onResume() { mv.onResume(); if (uVoznji) { handler.removeCallbacks(kucaj); handler.post(kucaj); } }
    /**
     * The ride tick stops while paused and onResume restarts it.
     */
    void onPause() { mv.onPause(); handler.removeCallbacks(kucaj); }
    void onStop() { mv.onStop(); }
    /**
     * The tick is removed before the map is destroyed so that no queued redraw runs afterwards.
     */
    void onDestroy() { handler.removeCallbacks(kucaj); mv.onDestroy(); }
    void onSave(Bundle b) { mv.onSaveInstanceState(b); }
    void onLowMemory() { mv.onLowMemory(); }
}
