/*
 * Robolectric tests that drive the app through the same Most bridge the page uses, then read the
 * outcome from shadows: scripts given to the WebView, started services and activities, added
 * windows, notifications and the map. Posluzitelji is given ports 18081 and 18082 once before all
 * tests. Answers from mreza threads are caught by cekajStranicu, which advances the main looper
 * until the expected script appears. Reflection reaches private state: Paljenje's last resume time
 * and the GoogleMap inside KartaNativna.
 */
package hr.gardavia.taksimetar;

import static org.junit.Assert.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.GoogleMap;

import hr.gardavia.taksimetar.zamjena.IspisZamjena;
import hr.gardavia.taksimetar.zamjena.Posluzitelji;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PosloviTest {

    @BeforeClass
    public static void posluzitelji() throws Exception {
        Posluzitelji.licenca(18081);
        Posluzitelji.flota(18082);
    }

    static WebView web(MainActivity a) {
        // android.R.id.content holds the activity's root FrameLayout at index 0; the page's
        // WebView is that root's last child, with the other layers beneath it.
        FrameLayout k = (FrameLayout) ((FrameLayout) a.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) k.getChildAt(k.getChildCount() - 1);
    }

    /** Paljenje skips a resume within 20 s of the last one; each test boots anew. */
    private static void novoPaljenje() throws Exception {
        // Zeroing Paljenje's private zadnjeMs by reflection and putting the wall clock 60 s ahead
        // of elapsed realtime leaves the last resume well outside the 20 s window.
        Field f = Paljenje.class.getDeclaredField("zadnjeMs");
        f.setAccessible(true);
        f.setLong(null, 0);
        SystemClock.setCurrentTimeMillis(SystemClock.elapsedRealtime() + 60_000);
    }

    private static MainActivity.Most most(MainActivity a) {
        // Calling these methods straight from the test does what a page call would, except that it
        // runs on the test thread.
        return (MainActivity.Most) Shadows.shadowOf(web(a)).getJavascriptInterface("Taksimetar");
    }

    /** Runs the main looper until the page has been given a script containing tekst. */
    private static String cekajStranicu(MainActivity a, String tekst) throws Exception {
        // Up to 200 rounds: each advances the main looper by 100 ms, delivering posted javi
        // scripts, then sleeps 50 ms of real time so mreza threads can finish. Only the latest
        // evaluated script is checked each round.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            String js = Shadows.shadowOf(web(a)).getLastEvaluatedJavascript();
            if (js != null && js.contains(tekst)) return js;
            Thread.sleep(50);
        }
        fail("stranica nije dobila: " + tekst);
        return null;
    }

    @Test
    public void licencniPosluziteljOdbijaSvakuRadnjuINemaVoznje() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The licence server refuses, so the answer comes with rezultat null and the message as
        // greska.
        most(a).osvjezi("1");
        assertTrue(cekajStranicu(a, "odgovor(\"1\"").contains("Licenca nije odobrena."));
        most(a).zahtjev("2");
        assertTrue(cekajStranicu(a, "odgovor(\"2\"").contains("Licenca nije odobrena."));
        // Without a licence, pocni returns false before any service is started, so the ride stays
        // inactive.
        assertFalse(most(a).pocni());
        assertFalse(new JSONObject(most(a).mjerenje()).getBoolean("aktivna"));
    }

    @Test
    public void stanjeBezTokenaINeispravnogTokena() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no token stored, the reason is neaktiviran; a token Licenca cannot accept gives
        // neispravna.
        assertEquals("neaktiviran", new JSONObject(most(a).stanje()).getString("razlog"));
        a.getSharedPreferences("licenca", Context.MODE_PRIVATE).edit().putString("token", "abc.def").commit();
        assertEquals("neispravna", new JSONObject(most(a).stanje()).getString("razlog"));
    }

    @Test
    public void dogadajiJavljajuPrijavuStranici() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The prijava value is stored before the activity starts; the page is then expected to
        // receive prijava(), the call made by Dogadaji's callback.
        c.getSharedPreferences("licenca", Context.MODE_PRIVATE).edit().putString("prijava", "vozac").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        cekajStranicu(a, "prijava()");
    }

    @Test
    public void dokumentJaviDaSeIzradujeDrugi() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second request arrives while the first is still being built, since Robolectric's
        // WebView never finishes loading, and the page is expected to be told so through poruka.
        most(a).dokument("<p>Račun</p>", "racun", "spremi", 1);
        most(a).dokument("<p>Račun</p>", "racun", "spremi", 1);
        cekajStranicu(a, "drugi dokument");
    }

    /** Robolectric's WebView loads nothing, so the test tells Dokument's client that the page is ready. */
    private static void izradi(MainActivity a, String radnja) {
        // The name racun/1 ends up as the file racun-1.pdf, as the assertions below show; two
        // pages are asked for.
        most(a).dokument("<p>Račun</p>", "racun/1", radnja, 2);
        ShadowLooper.idleMainLooper();
        // Dokument's WebView is the root's first child once a document is under way; firing
        // onPageFinished on it by hand lets the PDF be made.
        WebView pdf = (WebView) ((FrameLayout) web(a).getParent()).getChildAt(0);
        Shadows.shadowOf(pdf).getWebViewClient().onPageFinished(pdf, "file:///android_asset/");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void dokumentSeSpremaSaljeIIspisuje() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        izradi(a, "spremi");
        assertTrue(cekajStranicu(a, "PDF").contains("PDF spremljen u Preuzimanja › Taksimetar (racun-1.pdf)"));
        // The save goes through MediaStore: the first insert's values place the file under
        // Download/Taksimetar.
        ContentValues preuzimanja = Shadows.shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Download/Taksimetar", preuzimanja.getAsString(MediaStore.Downloads.RELATIVE_PATH));

        izradi(a, "posalji");
        Intent odabir;
        // Started activities are skipped until the share chooser, since other starts may be queued
        // before it.
        do odabir = Shadows.shadowOf(a).getNextStartedActivity(); while (!Intent.ACTION_CHOOSER.equals(odabir.getAction()));
        // The chooser wraps the send intent, whose EXTRA_STREAM is a content URI under the app's
        // own authority.
        Uri uri = ((Intent) odabir.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://hr.gardavia.taksimetar.datoteke/racun-1.pdf", uri.toString());
        byte[] pdf;
        try (InputStream ulaz = a.getContentResolver().openInputStream(uri)) { pdf = ulaz.readAllBytes(); }
        try (Cursor c = a.getContentResolver().query(uri, null, null, null, null);
             PDDocument d = Loader.loadPDF(pdf)) {
            // The provider's query gives the display name in column 0 and the size in column 1,
            // which must equal the bytes read.
            assertTrue(c.moveToFirst());
            assertEquals("racun-1.pdf", c.getString(0));
            assertEquals(pdf.length, c.getLong(1));
            // Two pages, as requested in izradi; the second, at index 1, is 842 points tall.
            assertEquals(2, d.getNumberOfPages());
            assertEquals(842f, d.getPage(1).getMediaBox().getHeight(), 0);
        }

        izradi(a, "ispisi");
        // Printing must hand over exactly the file saved in Dokument.mapa, compared byte for byte
        // with IspisZamjena.zadnji.
        assertArrayEquals(Files.readAllBytes(new File(Dokument.mapa(a), "racun-1.pdf").toPath()),
                Files.readAllBytes(IspisZamjena.zadnji.toPath()));
    }

    @Test
    public void plutajuciOkvirSePokazujeIMijenjaCijenu() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Overlay permission is granted so pokazi shows the window instead of opening the settings
        // page.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowWindowManagerImpl wm = Shadow.extract(a.getSystemService(WindowManager.class));
        int prije = wm.getViews().size();
        most(a).pokazi();
        most(a).cijena("12,50 €", true, "3,2 km");
        ShadowLooper.idleMainLooper();
        assertEquals(prije + 1, wm.getViews().size());
        LinearLayout okvir = (LinearLayout) wm.getViews().get(prije);
        StringBuilder tekst = new StringBuilder();
        // Joining the texts with | lets the check find 12,50 € as the end of one view's text.
        for (int i = 0; i < okvir.getChildCount(); i++) tekst.append(((TextView) okvir.getChildAt(i)).getText()).append('|');
        assertTrue(tekst.toString(), tekst.toString().contains("12,50 €|") && tekst.toString().contains("FIKSNA CIJENA"));
        while (Shadows.shadowOf(a).getNextStartedActivity() != null) { }
        // A down and an up at (5, 5) make a tap on the window, which must open MainActivity.
        okvir.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        okvir.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        most(a).sakrij();
        ShadowLooper.idleMainLooper();
        assertEquals(prije, wm.getViews().size());
    }

    @Test
    public void voznjaNastavljenaNakonPaljenjaMjeriIKartaJeCrta() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // With aktivna set and no RADNJA extra, MjerenjeServis resumes the ride instead of ending
        // it.
        c.getSharedPreferences("mjerenje", Context.MODE_PRIVATE).edit().putBoolean("aktivna", true).commit();
        // ispred false makes the boot look like one with the activity in the background.
        MainActivity.ispred = false;
        ShadowSettings.setCanDrawOverlays(true);
        novoPaljenje();
        new Paljenje().onReceive(c, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent servis = Shadows.shadowOf((android.app.Application) c).getNextStartedService();
        assertEquals(MjerenjeServis.class.getName(), servis.getComponent().getClassName());
        MjerenjeServis s = Robolectric.buildService(MjerenjeServis.class, servis).create().startCommand(0, 1).get();
        LocationManager lm = c.getSystemService(LocationManager.class);
        // Three fixes 0.01° of latitude apart, about 1.11 km each: the first adds nothing because
        // zadnjiFixEl is still 0, and the other two add about 2.2 km, hence put > 2000.
        for (double lat : new double[] {45.80, 45.81, 45.82}) {
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(lat); l.setLongitude(15.97); l.setBearing(10f);
            l.setTime(System.currentTimeMillis()); l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            Shadows.shadowOf(lm).simulateLocation(l);
            ShadowLooper.idleMainLooper();
        }
        // After this boot with the activity in the background, MainActivity is expected to have
        // been started.
        Intent naprijed = Shadows.shadowOf((android.app.Application) c).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), naprijed.getComponent().getClassName());
        JSONObject st = new JSONObject(MjerenjeServis.stanje(c));
        assertTrue(st.getBoolean("aktivna"));
        assertEquals(3, st.getInt("tocaka"));
        assertTrue(st.getDouble("put") > 2000);

        // A fresh activity is expected to draw the ride from MjerenjeServis.S: one polyline of the
        // three points, with the marker and the camera at the last fix, 45.82.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        most(a).voznja(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        GoogleMap karta = karta(a);
        assertEquals(1, karta.getPolylines().size());
        assertEquals(3, karta.getPolylines().get(0).getPoints().size());
        assertEquals(45.82, karta.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(45.82, karta.getCameraPosition().target.latitude, 1e-9);

        // Stopping runs zavrsi: aktivna is cleared, S.iznova(0) zeroes zadnjiFixEl, and the mirror
        // flag in device-protected storage is expected to be false.
        s.onStartCommand(new Intent(c, MjerenjeServis.class).putExtra(MjerenjeServis.RADNJA, "stop"), 0, 2);
        assertFalse(new JSONObject(MjerenjeServis.stanje(c)).getBoolean("aktivna"));
        assertEquals(0, MjerenjeServis.S.zadnjiFixEl);
        assertFalse(c.createDeviceProtectedStorageContext().getSharedPreferences("mjerenje_paljenje", Context.MODE_PRIVATE).getBoolean("aktivna", false));
    }

    @Test
    public void zakljucanoPaljenjeCekaOtkljucavanjePaObavjestava() throws Exception {
        android.app.Application c = RuntimeEnvironment.getApplication();
        // Both the ride flag and its device-protected mirror are set, and the user is locked, as
        // during a locked boot.
        c.getSharedPreferences("mjerenje", Context.MODE_PRIVATE).edit().putBoolean("aktivna", true).commit();
        c.createDeviceProtectedStorageContext().getSharedPreferences("mjerenje_paljenje", Context.MODE_PRIVATE)
                .edit().putBoolean("aktivna", true).commit();
        UserManager um = c.getSystemService(UserManager.class);
        Shadows.shadowOf(um).setUserUnlocked(false);
        MainActivity.ispred = false;
        novoPaljenje();
        new Paljenje().onReceive(c, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        Intent cekanje = Shadows.shadowOf(c).getNextStartedService();
        // While the user is locked, Paljenje starts Otkljucavanje instead of the ride service, and
        // starting it starts nothing further yet.
        assertEquals(Otkljucavanje.class.getName(), cekanje.getComponent().getClassName());
        Robolectric.buildService(Otkljucavanje.class, cekanje).create().startCommand(0, 1);
        assertNull(Shadows.shadowOf(c).peekNextStartedService());

        Shadows.shadowOf(um).setUserUnlocked(true);
        c.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        ShadowLooper.idleMainLooper();
        assertEquals(MjerenjeServis.class.getName(), Shadows.shadowOf(c).getNextStartedService().getComponent().getClassName());
        // After unlock, ten simulated seconds later a notification on channel nastavak is
        // expected, and no activity start.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Notification n = Shadows.shadowOf(c.getSystemService(NotificationManager.class)).getNotification(Paljenje.OBAVIJEST);
        assertEquals("nastavak", n.getChannelId());
        assertNull(Shadows.shadowOf(c).getNextStartedActivity());
    }

    @Test
    public void kartaCrtaPomiceKameruIJavljaPracenje() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        most(a).crtaj("{rute:[{tocke:[[45.1,13.6],[45.2,13.7]],crtkano:true}],oznake:[{lat:45.2,lng:13.7}]}");
        most(a).kamera("{lat:45.3,lng:13.8,z:15}");
        ShadowLooper.idleMainLooper();
        GoogleMap karta = karta(a);
        // One dashed route is expected to give two polylines, the second with a pattern.
        assertEquals(2, karta.getPolylines().size());
        assertNotNull(karta.getPolylines().get(1).pattern);
        assertEquals(1, karta.getMarkers().size());
        assertEquals(15f, karta.getCameraPosition().zoom, 0);
        // prati(false) is expected to come back to the page as pracenje(false) through
        // KartaNativna's callback.
        most(a).prati(false);
        ShadowLooper.idleMainLooper();
        cekajStranicu(a, "pracenje(false)");
    }

    static GoogleMap karta(MainActivity a) throws Exception {
        // Reaches the GoogleMap through two private fields, MainActivity.karta and then
        // KartaNativna.karta; this works only when a map was made.
        Field f = MainActivity.class.getDeclaredField("karta");
        f.setAccessible(true);
        Field k = KartaNativna.class.getDeclaredField("karta");
        k.setAccessible(true);
        return (GoogleMap) k.get(f.get(a));
    }
}
