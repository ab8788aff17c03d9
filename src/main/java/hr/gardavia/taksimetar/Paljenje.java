/*
 * Resumes an active meter ride after the device boots or the app package is replaced. A boot
 * broadcast is checked against a ride flag, then nastavi starts MjerenjeServis in the foreground
 * and schedules attempts on the main thread at 0, 3 and 8 seconds to bring MainActivity forward.
 * If MainActivity.ispred is still false 2 seconds after the last attempt, a notification is
 * posted. The flag "aktivna" is read from the normal "mjerenje" preferences, and zastavica mirrors
 * it into device-protected storage, which is the copy readable during a locked boot.
 */
package hr.gardavia.taksimetar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Paljenje extends BroadcastReceiver {
    /**
     * Notification ID; posting again with the same ID replaces the earlier resume notification
     * instead of stacking a new one.
     */
    static final int OBAVIJEST = 8;

    // Odgode pokušaja otvaranja aplikacije nakon paljenja (ms).
    private static final long[] POKUSAJI_MS = {0, 3000, 8000};
    /**
     * Wall-clock time of the last accepted resume. It starts at zero, so the first call in a
     * process always passes the 20 s check; being static, it resets when the process restarts.
     */
    private static volatile long zadnjeMs;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String akcija = intent.getAction();

        // Paljenje prije otključavanja: nastavlja se samo ako je vožnja bila
        // aktivna. Ako uređaj još nije otključan, pokreće se usluga koja
        // čeka otključavanje.
        if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(akcija)) {
            // With no device-protected flag, the locked-boot broadcast does nothing.
            if (!activeBeforeUnlock(ctx)) {
                return;
            }
            // If the user is already unlocked, the normal resume path runs at once.
            if (otkljucan(ctx)) {
                resumeAsync(ctx);
                return;
            }
            // Otherwise Otkljucavanje runs as a foreground service. A start failure is swallowed
            // and this broadcast then ends without resuming.
            try {
                ctx.startForegroundService(new Intent(ctx, Otkljucavanje.class));
            } catch (Exception ignored) {
            }
            return;
        }

        // Only full boot, the two quick-boot power-on actions and the app's own replacement
        // continue; any other action, including a null one, returns here.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(akcija)
                && !"android.intent.action.QUICKBOOT_POWERON".equals(akcija)
                && !"com.htc.intent.action.QUICKBOOT_POWERON".equals(akcija)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(akcija)) {
            return;
        }
        resumeAsync(ctx);
    }

    // Prijemnik ostaje živ (goAsync) dok ne završi zadnji pokušaj.
    private void resumeAsync(Context ctx) {
        // The pending result keeps the broadcast alive after onReceive returns, until nastavi
        // calls finish. The application context is passed because the delayed tasks use it after
        // onReceive has returned.
        nastavi(ctx.getApplicationContext(), goAsync());
    }

    // Nastavak aktivne vožnje: foreground usluga, nekoliko pokušaja otvaranja
    // glavne aktivnosti i obavijest nakon zadnjeg pokušaja.
    static void nastavi(Context ctx) {
        nastavi(ctx, null);
    }

    private static void nastavi(final Context ctx, final PendingResult pr) {
        boolean aktivna = false;
        try {
            // Any exception while reading leaves aktivna false, so nothing is resumed.
            aktivna = ctx.getSharedPreferences("mjerenje", Context.MODE_PRIVATE)
                    .getBoolean("aktivna", false);
        } catch (Exception ignored) {
        }
        // Ponovljeni poziv unutar 20 s se zanemaruje.
        long sad = System.currentTimeMillis();
        // Every skip path finishes the pending result so the broadcast is not left open. Example:
        // accepted calls at t=0 and t=15000 ms, so the second is skipped (15000 < 20000), while a
        // call at t=25000 ms proceeds.
        if (!aktivna || MainActivity.ispred || sad - zadnjeMs < 20000) {
            if (pr != null) {
                pr.finish();
            }
            return;
        }
        // The timestamp is updated only when a resume is actually accepted.
        zadnjeMs = sad;
        // Copies the active flag to device-protected storage so the next locked boot can see it.
        zastavica(ctx, true);
        try {
            ctx.startForegroundService(new Intent(ctx, MjerenjeServis.class));
        } catch (Exception ignored) {
        }

        final Handler h = new Handler(Looper.getMainLooper());
        for (int i = 0; i < POKUSAJI_MS.length; i++) {
            // Captured per iteration: true only for the final delay, index 2 with the current
            // array.
            final boolean zadnji = (i == POKUSAJI_MS.length - 1);
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                    // Each attempt checks ispred again, so an attempt does nothing once the
                    // activity is in front, but the remaining attempts still run.
                    if (!MainActivity.ispred) {
                        otvoriAplikaciju(ctx);
                    }
                    // Earlier attempts end here; their finally block does nothing because zadnji
                    // is false.
                    if (!zadnji) {
                        return;
                    }
                    // Dvije sekunde nakon zadnjeg pokušaja, ako aplikacija
                    // još nije ispred, prikazuje se obavijest.
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!MainActivity.ispred) {
                                prikaziObavijest(ctx);
                            }
                        }
                    }, 2000);
                    } finally {
                        // Finishing in finally releases the broadcast even if opening throws. It
                        // happens at about 8 s, before the 2-second notification task, which runs
                        // on the Handler without the broadcast.
                        if (zadnji && pr != null) {
                            pr.finish();
                        }
                    }
                }
            }, POKUSAJI_MS[i]);
        }
    }

    /**
     * When no UserManager is available, the user is treated as unlocked.
     */
    static boolean otkljucan(Context ctx) {
        android.os.UserManager um = ctx.getSystemService(android.os.UserManager.class);
        return um == null || um.isUserUnlocked();
    }

    // Zastavica u device-protected spremištu, čitljiva i prije otključavanja.
    static void zastavica(Context ctx, boolean aktivna) {
        try {
            Context de = ctx.createDeviceProtectedStorageContext();
            de.getSharedPreferences("mjerenje_paljenje", Context.MODE_PRIVATE)
                    .edit().putBoolean("aktivna", aktivna).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * A missing key or any exception gives false, so a locked boot resumes nothing.
     */
    private static boolean activeBeforeUnlock(Context ctx) {
        try {
            Context de = ctx.createDeviceProtectedStorageContext();
            return de.getSharedPreferences("mjerenje_paljenje", Context.MODE_PRIVATE)
                    .getBoolean("aktivna", false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Request code 1 with FLAG_UPDATE_CURRENT gives the opener and the notification the same
     * immutable PendingIntent.
     */
    private static android.app.PendingIntent pokreniIntent(Context ctx) {
        return android.app.PendingIntent.getActivity(ctx, 1,
                new Intent(ctx, MainActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT
                        | android.app.PendingIntent.FLAG_IMMUTABLE);
    }

    // Na API 34+ aktivnost se otvara preko PendingIntenta s dopuštenim
    // pokretanjem iz pozadine; inače, ili ako to ne uspije, izravno.
    private static void otvoriAplikaciju(Context ctx) {
        // Without overlay permission, no start is attempted, not even the direct one below.
        if (!android.provider.Settings.canDrawOverlays(ctx)) {
            return;
        }
        try {
            if (android.os.Build.VERSION.SDK_INT >= 34) {
                android.app.ActivityOptions aopt = android.app.ActivityOptions.makeBasic();
                // API 36 and above use ALLOW_ALWAYS; API 34–35 use ALLOWED.
                if (android.os.Build.VERSION.SDK_INT >= 36) {
                    // 3 is MODE_BACKGROUND_ACTIVITY_START_ALLOW_ALWAYS, which the SDK 35 jar lacks.
                    aopt.setPendingIntentBackgroundActivityStartMode(3);
                } else {
                    aopt.setPendingIntentBackgroundActivityStartMode(
                            android.app.ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                }
                pokreniIntent(ctx).send(ctx, 0, null, null, null, null, aopt.toBundle());
                return;
            }
            ctx.startActivity(new Intent(ctx, MainActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            return;
        } catch (Exception ignored) {
        }
        // Reached only when the first try threw; retries a plain direct start.
        try {
            ctx.startActivity(new Intent(ctx, MainActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } catch (Exception ignored) {
        }
    }

    // Obavijest za nastavak mjerenja; fullScreenIntent samo ako je dopušten.
    private static void prikaziObavijest(Context ctx) {
        android.app.NotificationManager nm =
                ctx.getSystemService(android.app.NotificationManager.class);
        if (nm == null) {
            return;
        }
        // Creating an existing channel again does not change its importance, so repeating this on
        // each call keeps the first settings.
        nm.createNotificationChannel(new android.app.NotificationChannel("nastavak",
                "Nastavak vožnje", android.app.NotificationManager.IMPORTANCE_HIGH));
        android.app.PendingIntent pi = pokreniIntent(ctx);
        android.app.Notification.Builder b =
                new android.app.Notification.Builder(ctx, "nastavak")
                        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                        .setContentTitle("Vožnja u tijeku")
                        .setContentText(ctx.getString(R.string.app_name)
                                + ": dodirnite za nastavak mjerenja.")
                        .setCategory(android.app.Notification.CATEGORY_NAVIGATION)
                        .setAutoCancel(true)
                        .setContentIntent(pi);
        // Below API 34 the full-screen intent is always set; from 34 it is set only when
        // canUseFullScreenIntent allows it.
        if (android.os.Build.VERSION.SDK_INT < 34 || nm.canUseFullScreenIntent()) {
            b.setFullScreenIntent(pi, true);
        }
        nm.notify(OBAVIJEST, b.build());
    }
}
