package hr.gardavia.taksimetar;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.GoogleMap;

import hr.gardavia.taksimetar.zamjena.Posluzitelji;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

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
        FrameLayout k = (FrameLayout) ((FrameLayout) a.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) k.getChildAt(k.getChildCount() - 1);
    }

    private static MainActivity.Most most(MainActivity a) {
        return (MainActivity.Most) Shadows.shadowOf(web(a)).getJavascriptInterface("Taksimetar");
    }

    /** Runs the main looper until the page has been given a script containing tekst. */
    private static String cekajStranicu(MainActivity a, String tekst) throws Exception {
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
        most(a).osvjezi("1");
        assertTrue(cekajStranicu(a, "odgovor(\"1\"").contains("Licenca nije odobrena."));
        most(a).zahtjev("2");
        assertTrue(cekajStranicu(a, "odgovor(\"2\"").contains("Licenca nije odobrena."));
        assertFalse(most(a).pocni());
        assertFalse(new JSONObject(most(a).mjerenje()).getBoolean("aktivna"));
    }

    @Test
    public void stanjeBezTokenaINeispravnogTokena() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("neaktiviran", new JSONObject(most(a).stanje()).getString("razlog"));
        a.getSharedPreferences("licenca", Context.MODE_PRIVATE).edit().putString("token", "abc.def").commit();
        assertEquals("neispravna", new JSONObject(most(a).stanje()).getString("razlog"));
    }

    @Test
    public void dogadajiJavljajuPrijavuStranici() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("licenca", Context.MODE_PRIVATE).edit().putString("prijava", "vozac").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        cekajStranicu(a, "prijava()");
    }

    @Test
    public void dokumentJaviDaSeIzradujeDrugi() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        most(a).dokument("<p>Račun</p>", "racun", "spremi", 1);
        most(a).dokument("<p>Račun</p>", "racun", "spremi", 1);
        cekajStranicu(a, "drugi dokument");
    }

    @Test
    public void plutajuciOkvirSePokazujeIMijenjaCijenu() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowSettings.setCanDrawOverlays(true);
        ShadowWindowManagerImpl wm = Shadow.extract(a.getSystemService(WindowManager.class));
        int prije = wm.getViews().size();
        most(a).pokazi();
        most(a).cijena("12,50 €", true, "3,2 km");
        ShadowLooper.idleMainLooper();
        assertEquals(prije + 1, wm.getViews().size());
        LinearLayout okvir = (LinearLayout) wm.getViews().get(prije);
        StringBuilder tekst = new StringBuilder();
        for (int i = 0; i < okvir.getChildCount(); i++) tekst.append(((TextView) okvir.getChildAt(i)).getText()).append('|');
        assertTrue(tekst.toString(), tekst.toString().contains("12,50 €|") && tekst.toString().contains("FIKSNA CIJENA"));
        most(a).sakrij();
        ShadowLooper.idleMainLooper();
        assertEquals(prije, wm.getViews().size());
    }

    @Test
    public void voznjaNastavljenaNakonPaljenjaMjeriIKartaJeCrta() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("mjerenje", Context.MODE_PRIVATE).edit().putBoolean("aktivna", true).commit();
        MainActivity.ispred = false;
        SystemClock.setCurrentTimeMillis(SystemClock.elapsedRealtime() + 60_000);
        new Paljenje().onReceive(c, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent servis = Shadows.shadowOf((android.app.Application) c).getNextStartedService();
        assertEquals(MjerenjeServis.class.getName(), servis.getComponent().getClassName());
        MjerenjeServis s = Robolectric.buildService(MjerenjeServis.class, servis).create().startCommand(0, 1).get();
        LocationManager lm = c.getSystemService(LocationManager.class);
        for (double lat : new double[] {45.80, 45.81, 45.82}) {
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(lat); l.setLongitude(15.97); l.setBearing(10f);
            l.setTime(System.currentTimeMillis()); l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            Shadows.shadowOf(lm).simulateLocation(l);
            ShadowLooper.idleMainLooper();
        }
        JSONObject st = new JSONObject(MjerenjeServis.stanje(c));
        assertTrue(st.getBoolean("aktivna"));
        assertEquals(3, st.getInt("tocaka"));
        assertTrue(st.getDouble("put") > 2000);

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        most(a).voznja(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        GoogleMap karta = karta(a);
        assertEquals(1, karta.getPolylines().size());
        assertEquals(3, karta.getPolylines().get(0).getPoints().size());
        assertEquals(45.82, karta.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(45.82, karta.getCameraPosition().target.latitude, 1e-9);

        s.onStartCommand(new Intent(c, MjerenjeServis.class).putExtra(MjerenjeServis.RADNJA, "stop"), 0, 2);
        assertFalse(new JSONObject(MjerenjeServis.stanje(c)).getBoolean("aktivna"));
        assertEquals(0, MjerenjeServis.S.zadnjiFixEl);
        assertFalse(c.createDeviceProtectedStorageContext().getSharedPreferences("mjerenje_paljenje", Context.MODE_PRIVATE).getBoolean("aktivna", false));
    }

    @Test
    public void kartaCrtaPomiceKameruIJavljaPracenje() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        most(a).crtaj("{rute:[{tocke:[[45.1,13.6],[45.2,13.7]],crtkano:true}],oznake:[{lat:45.2,lng:13.7}]}");
        most(a).kamera("{lat:45.3,lng:13.8,z:15}");
        ShadowLooper.idleMainLooper();
        GoogleMap karta = karta(a);
        assertEquals(2, karta.getPolylines().size());
        assertNotNull(karta.getPolylines().get(1).pattern);
        assertEquals(1, karta.getMarkers().size());
        assertEquals(15f, karta.getCameraPosition().zoom, 0);
        most(a).prati(false);
        ShadowLooper.idleMainLooper();
        cekajStranicu(a, "pracenje(false)");
    }

    static GoogleMap karta(MainActivity a) throws Exception {
        Field f = MainActivity.class.getDeclaredField("karta");
        f.setAccessible(true);
        Field k = KartaNativna.class.getDeclaredField("karta");
        k.setAccessible(true);
        return (GoogleMap) k.get(f.get(a));
    }
}
