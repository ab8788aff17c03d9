/*
 * A short foreground service that waits until the user unlocks the device, then calls
 * Paljenje.nastavi once and stops. It posts a high-importance notification and enters the
 * foreground, using the short-service type on API 34 and above. If Paljenje.otkljucan already
 * reports the device unlocked, it continues at once. Otherwise it registers for USER_UNLOCKED and
 * USER_PRESENT. zavrseno guards against continuing twice, and onDestroy unregisters the receiver.
 */
package hr.gardavia.taksimetar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Kratka usluga u prvom planu koja čeka da korisnik otključa uređaj.
 *
 * Ako je uređaj već otključan, odmah nastavlja. Inače čeka USER_UNLOCKED
 * ili USER_PRESENT i tada nastavlja preko Paljenje.nastavi.
 */
public class Otkljucavanje extends Service {

    /**
     * Notification ID passed to startForeground.
     */
    static final int OBAVIJEST = 9;

    private BroadcastReceiver slusac;
    private boolean zavrseno;

    @Override
    public int onStartCommand(Intent intent, int fl, int pokretanje) {
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel("nastavak", "Nastavak vožnje",
                            NotificationManager.IMPORTANCE_HIGH));
            Notification n = new Notification.Builder(this, "nastavak")
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                    .setContentTitle("Vožnja u tijeku")
                    .setContentText("Otključajte tablet – " + getString(R.string.app_name) + " se otvara sam.")
                    .build();
            // API 34 and above needs an explicit foreground type; a short service is time-limited,
            // and onTimeout handles that.
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(OBAVIJEST, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            else startForeground(OBAVIJEST, n);
        } catch (Exception e) { stopSelf(); return START_NOT_STICKY; }

        // Ako je već otključano, odmah dalje.
        if (Paljenje.otkljucan(this)) { gotovo(); return START_NOT_STICKY; }

        // The null check stops repeated start commands from registering a second receiver.
        if (slusac == null) {
            slusac = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) { gotovo(); }
            };
            IntentFilter f = new IntentFilter(Intent.ACTION_USER_UNLOCKED);
            f.addAction(Intent.ACTION_USER_PRESENT);
            if (Build.VERSION.SDK_INT >= 33)
                registerReceiver(slusac, f, Context.RECEIVER_EXPORTED);
            else registerReceiver(slusac, f);
        }
        return START_NOT_STICKY;
    }

    private void gotovo() {
        // Both broadcasts can arrive for one unlock; the flag ensures nastavi runs only once.
        if (zavrseno) return;
        zavrseno = true;

        // Nastavi vožnju i ugasi uslugu.
        Paljenje.nastavi(getApplicationContext());
        stopSelf();
    }

    /** Isteklo vrijeme kratke usluge: ugasi se. */
    @Override public void onTimeout(int startId) { stopSelf(); }
    /**
     * On a short-service timeout the service stops without continuing the ride.
     */
    @Override public void onTimeout(int startId, int tip) { stopSelf(); }

    @Override public void onDestroy() {
        // Unregistration errors are ignored so that super.onDestroy still runs.
        if (slusac != null) { try { unregisterReceiver(slusac); } catch (Exception e) { } }
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
