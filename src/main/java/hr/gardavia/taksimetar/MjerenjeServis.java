/*
 * The foreground service that measures a meter ride. RADNJA "start" begins a ride, "stop" ends it,
 * and a start without extras (Paljenje.nastavi after a boot) resumes the ride that the "mjerenje"
 * preferences mark as active. Each fix from the platform's LocationManager goes into S: position,
 * heading, trail and distance. The flag, the start time and the distance are kept in the
 * preferences so that a resumed ride goes on from them; Paljenje.zastavica mirrors the flag.
 */
package hr.gardavia.taksimetar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MjerenjeServis extends Service implements LocationListener {

    static final String RADNJA = "radnja";
    private static final int OBAVIJEST = 7;

    /** The ride as the fixes give it; read and written under MjerenjeServis.class. */
    static final class Stanje {
        /** Elapsed realtime of the last fix in ms, 0 before the first. */
        long zadnjiFixEl;
        double lat, lng;
        float smjer;
        /** The ride's points, each [lat,lng]. */
        JSONArray trag = new JSONArray();
        /** Distance travelled in metres. */
        double put;

        /** A fresh trail with no fix yet, from the distance already travelled. */
        void iznova(double put) {
            zadnjiFixEl = 0;
            trag = new JSONArray();
            this.put = put;
        }
    }

    static final Stanje S = new Stanje();

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("mjerenje", Context.MODE_PRIVATE);
    }

    /** {aktivna, pocetak (ms since epoch), trajanje (ms), put (m), tocaka}. */
    static String stanje(Context c) {
        SharedPreferences p = prefs(c);
        boolean aktivna = p.getBoolean("aktivna", false);
        long pocetak = p.getLong("pocetak", 0);
        try {
            synchronized (MjerenjeServis.class) {
                return new JSONObject().put("aktivna", aktivna).put("pocetak", pocetak)
                        .put("trajanje", aktivna ? System.currentTimeMillis() - pocetak : 0)
                        .put("put", S.put).put("tocaka", S.trag.length()).toString();
            }
        } catch (JSONException e) {
            return "{}";
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String radnja = intent == null ? null : intent.getStringExtra(RADNJA);
        SharedPreferences p = prefs(this);
        if ("stop".equals(radnja) || (radnja == null && !p.getBoolean("aktivna", false))) {
            zavrsi();
            return START_NOT_STICKY;
        }
        uPrviPlan();
        synchronized (MjerenjeServis.class) {
            if ("start".equals(radnja)) {
                p.edit().putBoolean("aktivna", true).putLong("pocetak", System.currentTimeMillis())
                        .putFloat("put", 0).apply();
                Paljenje.zastavica(this, true);
            }
            S.iznova(p.getFloat("put", 0));
        }
        try {
            getSystemService(LocationManager.class).requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
        } catch (SecurityException bezDozvole) {
            // Without location permission the ride runs on, with no fixes.
        }
        return START_STICKY;
    }

    private void uPrviPlan() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("mjerenje", "Vožnja",
                NotificationManager.IMPORTANCE_LOW));
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, "mjerenje")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Vožnja u tijeku")
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= 29) startForeground(OBAVIJEST, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        else startForeground(OBAVIJEST, n);
    }

    @Override
    public void onLocationChanged(Location l) {
        double put;
        synchronized (MjerenjeServis.class) {
            if (S.zadnjiFixEl > 0) {
                float[] m = new float[1];
                Location.distanceBetween(S.lat, S.lng, l.getLatitude(), l.getLongitude(), m);
                S.put += m[0];
            }
            S.lat = l.getLatitude();
            S.lng = l.getLongitude();
            if (l.hasBearing()) S.smjer = l.getBearing();
            S.trag.put(new JSONArray(Arrays.asList(S.lat, S.lng)));
            S.zadnjiFixEl = SystemClock.elapsedRealtime();
            put = S.put;
        }
        prefs(this).edit().putFloat("put", (float) put).apply();
    }

    /**
     * Ends the ride: clears the flag, its mirror and S, and leaves the foreground; onDestroy stops
     * the location updates.
     */
    private void zavrsi() {
        prefs(this).edit().putBoolean("aktivna", false).remove("pocetak").remove("put").apply();
        Paljenje.zastavica(this, false);
        synchronized (MjerenjeServis.class) {
            S.iznova(0);
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        getSystemService(LocationManager.class).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
