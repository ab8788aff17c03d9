/*
 * Keeps a server-sent-events connection open on a daemon thread and calls Signal.prijava when the
 * stream opens and at the end of each event block of type prijava. pokreni and zaustavi are
 * synchronized and toggle the volatile radi flag. zaustavi also disconnects the connection held in
 * veza and interrupts the thread, so a blocked read or sleep ends early. Outside driver mode,
 * which is read from the licenca preferences on every pass, the loop only waits and checks again.
 */
package hr.gardavia.taksimetar;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * SSE kanal prema poslužitelju (/api/uredaj/dogadaji). Na otvaranje kanala i na
 * događaj «prijava» javlja se {@link Signal#prijava()}.
 *
 * Radi samo u vozačkom režimu, u pozadinskoj niti; prekinuta veza ili greška mreže
 * tiho se obnavlja nakon pauze.
 */
final class Dogadaji {

  interface Signal { void prijava(); }

  private final Context c;
  private final Signal signal;
  /**
   * The loop thread reads this on every pass, hence volatile; clearing it ends the loop at its
   * next check.
   */
  private volatile boolean radi;
  private Thread nit;
  /**
   * The loop publishes the live connection here so that zaustavi, on another thread, can
   * disconnect a blocked read.
   */
  private volatile HttpURLConnection veza;

  Dogadaji(Context c, Signal signal) {
    this.c = c.getApplicationContext();
    this.signal = signal;
  }

  synchronized void pokreni() {
    // A call while already running returns without starting another thread.
    if (radi) return;
    radi = true;
    nit = new Thread(this::petlja, "dogadaji");
    nit.setDaemon(true);
    nit.start();
  }

  synchronized void zaustavi() {
    radi = false;
    HttpURLConnection v = veza;
    if (v != null) { try { v.disconnect(); } catch (Exception ignored) {} }
    if (nit != null) nit.interrupt();
    nit = null;
  }

  private boolean vozackiRezim() {
    return "vozac".equals(c.getSharedPreferences("licenca", Context.MODE_PRIVATE)
        .getString("prijava", ""));
  }

  private void petlja() {
    while (radi) {
      // The final pause is 5 s after a closed stream, an error or a code other than 200 and 404;
      // it is 60 s outside driver mode and 120 s after a 404.
      long pauza = 5000; // pauza prije ponovnog spajanja
      try {
        if (!vozackiRezim()) { pauza = 60_000; } // izvan vozačkog režima samo rjeđe provjeravamo
        else {
        HttpURLConnection con = (HttpURLConnection)
            new URL(BuildConfig.POSLUZITELJ + "/api/uredaj/dogadaji?uredajId="
                + URLEncoder.encode(Licenca.id(), "UTF-8")).openConnection();
        veza = con;
        con.setConnectTimeout(15000);
        con.setReadTimeout(90000);
        con.setRequestProperty("Accept", "text/event-stream");
        int kod = con.getResponseCode();
        if (kod == 404) { pauza = 120_000; } // duža pauza
        else if (kod != 200) {
          // ostali kodovi — kratka pauza, pa ponovni pokušaj
        } else {
          signal.prijava(); // odmah po otvaranju kanala
          try (BufferedReader r = new BufferedReader(new InputStreamReader(
              con.getInputStream(), StandardCharsets.UTF_8))) {
            // An SSE block ends with an empty line: "event:" sets the pending type, and the blank
            // line dispatches it and resets it. A block without an event line therefore triggers
            // nothing, and data lines are never read.
            String linija, vrsta = "";
            while (radi && (linija = r.readLine()) != null) {
              if (linija.startsWith("event:")) vrsta = linija.substring(6).trim();
              else if (linija.isEmpty()) {
                if ("prijava".equals(vrsta)) signal.prijava();
                vrsta = "";
              }
            }
          }
        }
        con.disconnect();
        }
      } catch (Exception ex) {
        // greška mreže — ponovni pokušaj nakon pauze
      }
      veza = null;
      if (!radi) break;
      // An interrupt from zaustavi during the pause ends the thread directly.
      try { Thread.sleep(pauza); } catch (InterruptedException e) { return; } // zaustavljanje
    }
  }
}
