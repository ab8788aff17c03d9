/*
 * The app's one activity. A root FrameLayout holds the web layer, a WebView on BuildConfig.WEB,
 * and beneath it the native map and Dokument's hidden WebView. The page reaches every part through
 * the JavaScript interface "Taksimetar", JSON text in and out. Network calls run on their own
 * thread and answer through window.odgovor(id, rezultat, greska); other news reaches the page as
 * window.poruka(tekst), window.pracenje(ukljuceno) and window.prijava().
 */
package hr.gardavia.taksimetar;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /** True while the activity is in the foreground; Paljenje reads it after a boot. */
    static volatile boolean ispred;

    /** Takes the map's frame and the rectangles the page still covers above it, or nulls. */
    interface Prolaz {
        void postavi(RectF okvir, List<RectF> blok);
    }

    private FrameLayout korijen;
    private WebView web;
    private KartaNativna karta;
    private Dokument dokument;
    private PlutajuciOkvir plutajuci;
    private Dogadaji dogadaji;
    /**
     * Written by the Prolaz callback handed to KartaNativna and read by dispatchTouchEvent on each
     * touch; volatile so a touch sees the latest reference set from another thread. While it is
     * null, no touch is routed to the map.
     */
    private volatile RectF okvir;
    private volatile List<RectF> blok;

    @Override
    protected void onCreate(Bundle spremljeno) {
        super.onCreate(spremljeno);
        korijen = new FrameLayout(this);
        web = new WebView(this);
        // JavaScript must be on for the page and for the Most bridge; DOM storage gives the page
        // its localStorage.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // The page reaches Most as the global object Taksimetar; the tests look it up by this same
        // name.
        web.addJavascriptInterface(new Most(), "Taksimetar");
        korijen.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(korijen);
        // When KartaNativna.moguce is false, karta stays null, so every later use of karta, in
        // naKarti and the lifecycle methods, checks for null first.
        if (KartaNativna.moguce(this)) {
            // The first callback stores the frame and the covered rectangles for
            // dispatchTouchEvent; the second passes the following state to window.pracenje as a
            // bare true or false.
            karta = new KartaNativna(this, korijen, (o, b) -> { okvir = o; blok = b; }, spremljeno,
                    u -> javi("pracenje", String.valueOf(u)));
        }
        // JSONObject.quote turns the text into a JavaScript string literal, so quotes or line
        // breaks in a message cannot break the script that javi builds.
        dokument = new Dokument(this, korijen, t -> javi("poruka", JSONObject.quote(t)));
        plutajuci = new PlutajuciOkvir(this);
        dogadaji = new Dogadaji(this, () -> javi("prijava", ""));
        // Fine location, coarse location and notifications are asked for together, with request
        // code 1, and only while fine location is not yet granted.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        // The page loads after addJavascriptInterface, so Taksimetar already exists when its
        // scripts run.
        web.loadUrl(BuildConfig.WEB);
    }

    /** Touches inside the map's frame and outside every covered rectangle go to the map. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Each field is read once into a local, so one touch works with a single frame and a
        // single list even if the map reports new ones meanwhile.
        RectF o = okvir;
        if (o == null) return super.dispatchTouchEvent(e);
        List<RectF> b = blok;
        int[] xy = new int[2];
        korijen.getLocationInWindow(xy);
        float x = e.getX() - xy[0], y = e.getY() - xy[1];
        boolean naKarti = o.contains(x, y);
        // A point inside any covered rectangle, such as a page control drawn over the map, goes to
        // the page instead; the choice is made anew for each event of a gesture.
        if (naKarti && b != null) for (RectF r : b) if (r.contains(x, y)) naKarti = false;
        if (!naKarti) return super.dispatchTouchEvent(e);
        View k = korijen.getChildAt(0);
        MotionEvent m = MotionEvent.obtain(e);
        // Moves the copy from window coordinates into the first child's. Example: root at (0, 63)
        // in the window, child at (0, 0) in the root, and a touch at (200, 300) arrives at (200,
        // 237); the copy is recycled after use.
        m.offsetLocation(-xy[0] - k.getLeft(), -xy[1] - k.getTop());
        boolean r = k.dispatchTouchEvent(m);
        m.recycle();
        return r;
    }

    /** Calls window.funkcija(argumenti) on the page, from any thread. */
    private void javi(String funkcija, String argumenti) {
        // evaluateJavascript runs on the WebView's thread, hence the post. The script first tests
        // that window.funkcija exists, so a function the page has not defined is skipped quietly.
        // argumenti is pasted in as raw script text: javi("pracenje", "false") runs
        // window.pracenje && pracenje(false).
        web.post(() -> web.evaluateJavascript(
                "window." + funkcija + " && " + funkcija + "(" + argumenti + ")", null));
    }

    private interface Posao {
        Object radi() throws Exception;
    }

    /** Runs a network action off the main thread; its result or error message goes to odgovor. */
    private void mreza(String id, Posao posao) {
        new Thread(() -> {
            // Both start as the script literal null, so on the page only one of rezultat and
            // greska is set, unless radi itself returns null, when both stay null.
            String rezultat = "null", greska = "null";
            try {
                // The result's toString is pasted unquoted into the script, so it must print as
                // valid JavaScript, such as JSONObject text.
                rezultat = String.valueOf(posao.radi());
            } catch (Exception e) {
                greska = JSONObject.quote(String.valueOf(e.getMessage()));
            }
            // Example: a refused call with id "1" ends as odgovor("1", null, "Licenca nije
            // odobrena."), which PosloviTest checks.
            javi("odgovor", JSONObject.quote(id) + ", " + rezultat + ", " + greska);
        }, "mreza").start();
    }

    private interface Naredba {
        void izvrsi(KartaNativna k) throws JSONException;
    }

    /** Map commands run on the main thread, and only when there is a map. */
    private void naKarti(Naredba n) {
        // JavascriptInterface methods are called off the main thread, so map work is posted to it;
        // karta is checked there, and a command with no map is dropped without reply.
        runOnUiThread(() -> {
            if (karta == null) return;
            try {
                n.izvrsi(karta);
            } catch (JSONException e) {
                // The lambdas parse the page's JSON text inside izvrsi, so malformed input ends
                // here and reaches the page through window.poruka.
                javi("poruka", JSONObject.quote(String.valueOf(e.getMessage())));
            }
        });
    }

    /** The page's side of the app. */
    final class Most {
        /**
         * Answers synchronously: the page gets the JSON text as the call's return value, without
         * odgovor.
         */
        @JavascriptInterface public String stanje() { return Licenca.stanje(MainActivity.this).toString(); }
        /**
         * Each id-taking call returns at once; its outcome comes later through window.odgovor with
         * the same id, so the page can match replies to requests.
         */
        @JavascriptInterface public void zahtjev(String id) { mreza(id, () -> Licenca.zahtjev(MainActivity.this)); }
        @JavascriptInterface public void osvjezi(String id) { mreza(id, () -> Licenca.osvjezi(MainActivity.this)); }
        @JavascriptInterface public void provjeriPrijavu(String id) { mreza(id, () -> Licenca.provjeriPrijavu(MainActivity.this)); }
        @JavascriptInterface public void prijavaVozaca(String id, String pin, boolean nastavi, String tablica) {
            mreza(id, () -> Licenca.prijavaVozaca(MainActivity.this, pin, nastavi, tablica));
        }
        @JavascriptInterface public void odjavaVozaca(String id) { mreza(id, () -> Licenca.odjavaVozaca(MainActivity.this)); }
        @JavascriptInterface public void predajaFiskalu(String id) { mreza(id, () -> Licenca.predajaFiskalu(MainActivity.this)); }
        @JavascriptInterface public void tarife(String id) { mreza(id, () -> Licenca.tarife(MainActivity.this)); }
        @JavascriptInterface public void voznjaUToku(String id, long broj, boolean u) {
            mreza(id, () -> Licenca.voznjaUToku(MainActivity.this, broj, u));
        }
        @JavascriptInterface public void voznjaBroj(long broj) { Licenca.voznjaBroj(MainActivity.this, broj); }
        @JavascriptInterface public void ponovo(String id) { mreza(id, () -> Licenca.ponovo(MainActivity.this)); }

        @JavascriptInterface public void tema(boolean tamna) { naKarti(k -> k.tema(tamna)); }
        @JavascriptInterface public void okvir(String o) { naKarti(k -> k.okvir(new JSONObject(o))); }
        @JavascriptInterface public void crtaj(String o) { naKarti(k -> k.crtaj(new JSONObject(o))); }
        @JavascriptInterface public void kamera(String o) { naKarti(k -> k.kamera(new JSONObject(o))); }
        @JavascriptInterface public void obuhvati(String koords) { naKarti(k -> k.obuhvati(new JSONArray(koords))); }
        @JavascriptInterface public void voznja(boolean u) { naKarti(k -> k.voznja(u)); }
        @JavascriptInterface public void prati(boolean u) { naKarti(k -> k.prati(u)); }

        @JavascriptInterface public void dokument(String html, String naziv, String radnja, int stranice) {
            runOnUiThread(() -> dokument.izradi(html, naziv, radnja, stranice));
        }

        /** Without overlay permission the settings page for it opens instead. */
        @JavascriptInterface public void pokazi() {
            runOnUiThread(() -> {
                if (Settings.canDrawOverlays(MainActivity.this)) plutajuci.pokazi();
                else startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            });
        }
        @JavascriptInterface public void sakrij() { runOnUiThread(plutajuci::sakrij); }
        @JavascriptInterface public void cijena(String tekst, boolean fiksna, String jedinice) {
            runOnUiThread(() -> plutajuci.cijena(tekst, fiksna, jedinice));
        }

        /** A new ride starts only when the licence allows it. */
        @JavascriptInterface public boolean pocni() {
            // The licence check runs on the calling thread; only a true result starts the service,
            // and the page learns the outcome from the returned boolean.
            if (!Licenca.mozeNovuVoznju(MainActivity.this)) return false;
            // With "start", MjerenjeServis marks the ride active, records a new start time and
            // resets the distance to 0.
            startForegroundService(new Intent(MainActivity.this, MjerenjeServis.class)
                    .putExtra(MjerenjeServis.RADNJA, "start"));
            return true;
        }
        @JavascriptInterface public void zavrsi() {
            // With "stop", onStartCommand goes straight to zavrsi, which clears the flag, start
            // time, distance and S, then stops the service.
            startService(new Intent(MainActivity.this, MjerenjeServis.class).putExtra(MjerenjeServis.RADNJA, "stop"));
        }
        @JavascriptInterface public String mjerenje() { return MjerenjeServis.stanje(MainActivity.this); }
    }

    @Override protected void onStart() { super.onStart(); if (karta != null) karta.onStart(); dogadaji.pokreni(); }
    /**
     * ispred turns true in onResume and false in onPause before super, bracketing the time the
     * activity is in front.
     */
    @Override protected void onResume() { super.onResume(); ispred = true; if (karta != null) karta.onResume(); }
    @Override protected void onPause() { ispred = false; if (karta != null) karta.onPause(); super.onPause(); }
    @Override protected void onStop() { dogadaji.zaustavi(); if (karta != null) karta.onStop(); super.onStop(); }
    @Override protected void onDestroy() { plutajuci.sakrij(); if (karta != null) karta.onDestroy(); super.onDestroy(); }
    /**
     * The map's state goes into the same bundle that onCreate hands back to KartaNativna on
     * recreation.
     */
    @Override protected void onSaveInstanceState(Bundle b) { super.onSaveInstanceState(b); if (karta != null) karta.onSave(b); }
    @Override public void onLowMemory() { super.onLowMemory(); if (karta != null) karta.onLowMemory(); }
}
