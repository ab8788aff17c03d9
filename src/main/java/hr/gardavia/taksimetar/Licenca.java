/*
 * Manages a device licence built on an EC P-256 signing key kept in the Android KeyStore. The
 * public half is sent to the server, and its SHA-256 hash is the device ID. The private half signs
 * server challenges as "purpose:challenge". Network actions post JSON to fixed server paths and
 * store the replies in the "licenca" SharedPreferences. A licence token is a base64url body and a
 * signature joined by a dot, checked offline against the built-in issuer key, key ID and device
 * ID. stanje reads only these preferences and the token to decide whether a new ride may start,
 * and most network actions end by returning its fresh result.
 */
package hr.gardavia.taksimetar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.OffsetDateTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Licenca uređaja: uređaj ima ključ u Android KeyStoreu. Privatni ključ nikad
 * ne napušta uređaj; poslužitelju se šalju javni ključ i potpisi izazova.
 * ID uređaja izveden je iz javnog ključa.
 *
 * Token licence potpisuje izdavatelj, a provjerava se lokalno, bez mreže.
 */
final class Licenca {

    /**
     * Base URL that every path in post is appended to; the system property taksimetar.licenca
     * points it elsewhere.
     */
    static final String POSLUZITELJ = System.getProperty("taksimetar.licenca", "https://licenca.example");
    /**
     * KeyStore entry for the device key; noviKljuc deletes it, which changes id() and invalidates
     * every token bound to the old ID.
     */
    private static final String ALIAS = "taksimetar-uredaj";
    // javni ključ izdavatelja tokena
    private static final String SPKI = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEj/K30xdyFd4ZozYw2ZM/0oB1cLPAwGXHiO/ej9pl3CHb1N3f3+7Iyq9LOrisYPXyvPm3R6HJa9+QSPe0MgykYw==";
    /**
     * The token payload's "kid" must equal this exactly, or provjeriToken rejects the token.
     */
    private static final String KID = "9625d5ebc93a1d7d";

    private Licenca() {}

    /**
     * Each call returns a fresh handle; load(null) is required before the AndroidKeyStore can be
     * queried.
     */
    private static KeyStore ks() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks;
    }

    /** Stvori uređajni ključ ako ne postoji. */
    static synchronized void osiguraj() throws Exception {
        // Idempotent: once the entry exists the same key is reused, so the device ID stays stable;
        // synchronized so two threads cannot both generate a key.
        if (ks().containsAlias(ALIAS)) return;
        KeyPairGenerator g = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        // Signing-only key with SHA-256 digest, matching the SHA256withECDSA used in potpisi.
        g.initialize(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256).build());
        g.generateKeyPair();
    }

    /** Obriši postojeći identitet uređaja i stvori novi. */
    static synchronized void noviKljuc() throws Exception {
        // Synchronized together with osiguraj, so no caller can see the alias missing between the
        // delete and the regeneration.
        KeyStore k = ks();
        if (k.containsAlias(ALIAS)) k.deleteEntry(ALIAS);
        osiguraj();
    }

    /**
     * Calls osiguraj first so the certificate is guaranteed to exist before it is read.
     */
    private static PublicKey javni() throws Exception {
        osiguraj();
        return ks().getCertificate(ALIAS).getPublicKey();
    }

    /**
     * X.509 SubjectPublicKeyInfo encoding as single-line base64, sent as "javniKljuc" by zahtjev.
     */
    static String javniB64() throws Exception {
        return Base64.encodeToString(javni().getEncoded(), Base64.NO_WRAP);
    }

    /** Stabilan ID uređaja: skraćeni SHA-256 javnog ključa. */
    static String id() throws Exception {
        // Hashes the same encoded bytes that javniB64 sends, so the server can derive the same ID;
        // the first 16 bytes give 32 hex characters, e.g. leading bytes 0x0a, 0xff give "0aff…",
        // with %02x keeping the zero.
        byte[] h = MessageDigest.getInstance("SHA-256").digest(javni().getEncoded());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) sb.append(String.format("%02x", h[i]));
        return sb.toString();
    }

    /**
     * Signs the UTF-8 bytes with the device private key and returns standard base64, unlike the
     * URL-safe signature format of tokens.
     */
    private static String potpisi(String poruka) throws Exception {
        osiguraj();
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign((PrivateKey) ks().getKey(ALIAS, null));
        s.update(poruka.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
    }

    /**
     * All licence state lives in this one private file; ponovo clears it entirely.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("licenca", Context.MODE_PRIVATE);
    }

    /** Trenutno stanje licence (čita lokalni token, ne zove mrežu). */
    static JSONObject stanje(Context c) {
        // Filled step by step; if anything throws, the fields added so far are kept and the catch
        // adds moze=false and razlog="greska".
        JSONObject out = new JSONObject();
        try {
            String uredajId = id();
            out.put("uredajId", uredajId);
            SharedPreferences p = prefs(c);
            out.put("kod", p.getString("kod", ""));
            out.put("kodIstjece", p.getString("kodIstjece", ""));
            out.put("zadnjaProvjera", p.getLong("zadnjaProvjera", 0));
            out.put("poruka", p.getString("poruka", ""));
            out.put("firma", p.getString("firma", ""));
            out.put("zadnjaVoznja", p.getLong("zadnjaVoznja", 0));
            out.put("prijava", p.getString("prijava", ""));
            // Vehicles are stored as JSON array text defaulting to "[]"; trenutni and prijavljen
            // are stored as "" when absent and reported as JSON null.
            out.put("vozila", new JSONArray(p.getString("vozila", "[]")));
            out.put("trenutni", p.getString("trenutni", "").isEmpty() ? JSONObject.NULL
                    : new JSONObject(p.getString("trenutni", "")));
            out.put("prijavljen", p.getString("prijavljen", "").isEmpty() ? JSONObject.NULL
                    : new JSONObject(p.getString("prijavljen", "")));
            // True once osvjezi or spremiToken has recorded a check time.
            out.put("provjereno", p.getLong("zadnjaProvjera", 0) > 0);
            String token = p.getString("token", "");
            // Without a token, the method returns before "do", "rok" and "vozac" are added.
            if (token.isEmpty()) {
                out.put("moze", false);
                out.put("razlog", "neaktiviran");
                return out;
            }
            // A bad signature, wrong version, wrong kid or another device's ID all end here as
            // "neispravna".
            JSONObject tk = provjeriToken(token, uredajId);
            if (tk == null) { out.put("moze", false); out.put("razlog", "neispravna"); return out; }
            out.put("aktiviran", true);
            out.put("payload", tk);
            // Reports the higher of the locally recorded ride number and the one in the token, so
            // neither source lowers the value.
            out.put("zadnjaVoznja", Math.max(p.getLong("zadnjaVoznja", 0),
                    tk.optLong("zadnjaVoznja", 0)));
            long sada = System.currentTimeMillis();
            JSONObject proizvodi = tk.optJSONObject("proizvodi");
            // Expiry is read from proizvodi.TAKSIMETAR; if it is missing or unparsable, konacno is
            // 0 and the licence counts as expired.
            String ist = proizvodi == null ? "" : proizvodi.optString("TAKSIMETAR", "");
            long konacno = ist.isEmpty() ? 0 : parseTimeMillis(ist);
            // "rok" is the deadline for the next online check; if it is missing it parses to 0,
            // which makes razlog "provjera" unless the licence has already expired.
            long rok = parseTimeMillis(tk.optString("rok", ""));
            String razlog = "";
            out.put("do", ist);
            Object prijavljenVozac = tk.opt("vozac");
            out.put("vozac", prijavljenVozac instanceof JSONObject ? prijavljenVozac : JSONObject.NULL);
            out.put("rok", tk.optString("rok", ""));
            // Precedence is istekla, then provjera, then vozac; e.g. a future expiry with a past
            // rok gives "provjera", and the driver check runs only when both times are in the
            // future.
            if (konacno <= sada) razlog = "istekla"; else if (rok <= sada) razlog = "provjera";
            // u načinu prijave vozača token mora imati vozača koji nije odjavljen
            else if ("vozac".equals(p.getString("prijava", ""))
                    && (!(prijavljenVozac instanceof JSONObject) || p.getBoolean("odjavljen", false)))
                razlog = "vozac";
            // A ride may start only if no reason was found.
            out.put("moze", razlog.isEmpty());
            out.put("razlog", razlog);
            return out;
        } catch (Exception e) {
            // Nested try because put can throw JSONException; String.valueOf turns a null message
            // into "null".
            try { out.put("moze", false); out.put("razlog", "greska");
                out.put("poruka", String.valueOf(e.getMessage())); } catch (Exception ignored) { }
            return out;
        }
    }

    /**
     * Any failure inside stanje yields moze=false, so this returns false.
     */
    static boolean mozeNovuVoznju(Context c) {
        return stanje(c).optBoolean("moze", false);
    }

    /**
     * Expects ISO-8601 text with an offset; anything else yields 0, which callers treat as already
     * past.
     */
    private static long parseTimeMillis(String s) {
        try { return OffsetDateTime.parse(s).toInstant().toEpochMilli(); }
        catch (Exception e) { return 0; }
    }

    /** Lokalna provjera potpisa tokena i njegove pripadnosti ovom uređaju. */
    static JSONObject provjeriToken(String token, String uredajId) {
        try {
            // Requires "body.signature"; d <= 0 rejects a missing dot or an empty body.
            int d = token.indexOf('.');
            if (d <= 0) return null;
            String body = token.substring(0, d);
            String sig = token.substring(d + 1);
            KeyFactory kf = KeyFactory.getInstance("EC");
            PublicKey k = kf.generatePublic(new X509EncodedKeySpec(
                    Base64.decode(SPKI, Base64.DEFAULT)));
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(k);
            // The signature covers the ASCII text of the base64url body, so it is verified before
            // the body is decoded.
            s.update(body.getBytes(StandardCharsets.US_ASCII));
            // The signature is base64url without padding, unlike the standard base64 used for the
            // issuer key.
            if (!s.verify(Base64.decode(sig, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING))) return null;
            JSONObject tk = new JSONObject(new String(
                    Base64.decode(body, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8));
            // optInt defaults to 0, so a missing version fails; the token must also name this key
            // ID and this exact device.
            if (tk.optInt("v") != 1 || !KID.equals(tk.optString("kid"))
                    || !uredajId.equals(tk.optString("uredaj"))) return null;
            return tk;
        } catch (Exception e) {
            // Any decode, parse or crypto failure is treated the same as a bad signature.
            return null;
        }
    }

    // ---- mrežne akcije ----

    private static JSONObject post(String put, JSONObject tijelo) throws Exception {
        // Each call opens a new connection, with an 8 s connect timeout and a 15 s read timeout.
        HttpURLConnection con = (HttpURLConnection) new URL(POSLUZITELJ + put).openConnection();
        con.setConnectTimeout(8000);
        con.setReadTimeout(15000);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        con.setRequestProperty("User-Agent", "Taksimetar/0.42");
        int kod;
        String tekst = "";
        try {
            try (OutputStream os = con.getOutputStream()) {
                os.write(tijelo.toString().getBytes(StandardCharsets.UTF_8));
            }
            kod = con.getResponseCode();
            // Status 400 or above reads the error stream, which may be null; the body text then
            // stays empty.
            try (InputStream is = kod < 400 ? con.getInputStream() : con.getErrorStream();
                 ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while (is != null && (n = is.read(buf)) > 0) bos.write(buf, 0, n);
                tekst = bos.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            con.disconnect();
        }
        // An empty body becomes an empty object, so callers' optString calls return "".
        JSONObject j;
        try {
            j = tekst.isEmpty() ? new JSONObject() : new JSONObject(tekst);
        } catch (JSONException e) {
            // An error page that is not JSON (e.g. a proxy's HTML) falls back to the status text.
            if (kod < 400) throw e;
            j = new JSONObject();
        }
        // Prefers the server's "greska" message, then "poruka"; e.g. a 500 with an empty or
        // non-JSON body throws "Poslužitelj: 500".
        if (kod >= 400) throw new Exception(j.optString("greska",
                j.optString("poruka", "Poslužitelj: " + kod)));
        return j;
    }

    /** Zatraži aktivacijski kod za ovaj uređaj. */
    static JSONObject zahtjev(Context c) throws Exception {
        // Device description sent with the activation request, alongside the public key.
        JSONObject podaci = new JSONObject()
                .put("proizvodac", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("android", Build.VERSION.RELEASE)
                .put("aplikacija", "Taksimetar 0.42");
        JSONObject j = post("/api/uredaj/zahtjev", new JSONObject()
                .put("javniKljuc", javniB64())
                .put("naziv", Build.MANUFACTURER + " " + Build.MODEL)
                .put("podaci", podaci)
                .put("proizvod", "TAKSIMETAR"));
        // Stores the activation code and its expiry text for stanje to show; the full server reply
        // is returned.
        prefs(c).edit()
                .putString("kod", j.optString("kod"))
                .putString("kodIstjece", j.optString("istjece"))
                .apply();
        return j;
    }

    /** Osvježi stanje s poslužitelja: podaci o vozačima i, ako je uređaj
     *  aktiviran, novi token licence. Baca izuzetak ako poslužitelj nije dostupan. */
    static JSONObject osvjezi(Context c) throws Exception {
        // Fetches the server state, saves the driver data, and if the device is activated,
        // requests a challenge, signs "token:<challenge>" and fetches a new token.
        String uredajId = id();
        JSONObject st = post("/api/uredaj/stanje", new JSONObject().put("uredajId", uredajId));
        // Applied at once in its own editor, so the driver data is kept even if the token steps
        // below throw.
        SharedPreferences.Editor ed = prefs(c).edit();
        spremiVozace(ed, st);
        ed.apply();
        // vrijeme provjere bilježi se i kad uređaj nije aktiviran
        SharedPreferences.Editor p = prefs(c).edit()
                .putLong("zadnjaProvjera", System.currentTimeMillis());
        if (st.optBoolean("aktiviran", false)) {
            String izazov = post("/api/uredaj/izazov", new JSONObject().put("uredajId", uredajId))
                    .optString("izazov");
            JSONObject tijelo = new JSONObject()
                    .put("uredajId", uredajId)
                    .put("potpis", potpisi("token:" + izazov));
            // The last ride number is sent only if one has been recorded.
            long zadnja = prefs(c).getLong("zadnjaVoznja", 0);
            if (zadnja > 0) tijelo.put("zadnjaVoznja", zadnja);
            String token = post("/api/uredaj/licenca-token", tijelo).optString("token");
            // On failure the editor p is never applied, so the old token and the old check time
            // are kept.
            if (provjeriToken(token, uredajId) == null) throw new Exception("Potvrda licence nije ispravno potpisana.");
            // A stored token replaces the activation code; poruka becomes "name · company", or
            // just the name when the company is empty.
            p.putString("token", token).remove("kod").remove("kodIstjece")
                    .putString("firma", st.optString("firma", ""))
                    .putString("poruka", st.optString("ime", "")
                            + (st.optString("firma", "").isEmpty() ? "" : " · " + st.optString("firma")));
        } else {
            // Not activated: the token is dropped, so stanje reports "neaktiviran"; the driver
            // check is skipped.
            p.remove("token").putString("poruka", "").apply();
            return stanje(c);
        }
        p.apply();
        // Runs after apply so that oznaciPrijavljenog reads the newly stored token.
        oznaciPrijavljenog(c, uredajId, st);
        return stanje(c);
    }

    /** Uređaj je „odjavljen“ ako na poslužitelju nije prijavljen isti vozač
     *  kao u tokenu na uređaju. Vraća je li prijava usklađena. */
    private static boolean oznaciPrijavljenog(Context c, String uredajId, JSONObject st) {
        // Outside "vozac" login mode, odjavljen is always cleared and the method reports a match.
        SharedPreferences p = prefs(c);
        if (!"vozac".equals(p.getString("prijava", ""))) {
            p.edit().putBoolean("odjavljen", false).apply();
            return true;
        }
        JSONObject tk = provjeriToken(p.getString("token", ""), uredajId);
        JSONObject uredaj = tk == null ? null : tk.optJSONObject("vozac");
        JSONObject prijavljen = st.optJSONObject("prijavljen");
        // Compares only the "ime" of the token's driver with the server's logged-in driver; if
        // either is missing, odjavljen becomes true and stanje reports "vozac".
        boolean ok = uredaj != null && prijavljen != null
                && prijavljen.optString("ime").equals(uredaj.optString("ime"));
        p.edit().putBoolean("odjavljen", !ok).apply();
        return ok;
    }

    /** Provjeri je li na poslužitelju prijavljen isti vozač kao na uređaju.
     *  Vraća i novo stanje licence. */
    static JSONObject provjeriPrijavu(Context c) throws Exception {
        // Same state request as osvjezi but without a token refresh; the result adds "prijavaOk".
        String uredajId = id();
        JSONObject st = post("/api/uredaj/stanje", new JSONObject().put("uredajId", uredajId));
        SharedPreferences.Editor ed = prefs(c).edit();
        spremiVozace(ed, st);
        ed.apply();
        boolean ok = oznaciPrijavljenog(c, uredajId, st);
        JSONObject stanje = stanje(c);
        stanje.put("prijavaOk", ok);
        return stanje;
    }

    /**
     * Only raises the stored ride number; equal or smaller values are ignored.
     */
    static void voznjaBroj(Context c, long b) {
        SharedPreferences p = prefs(c);
        if (b > p.getLong("zadnjaVoznja", 0)) p.edit().putLong("zadnjaVoznja", b).apply();
    }

    /** Spremi u prefs podatke o prijavi vozača i vozilima (iz odgovora o stanju). */
    private static void spremiVozace(SharedPreferences.Editor ed, JSONObject st) {
        // A JSON null "prijava" is stored as "", the same as a missing one, so stanje treats it as
        // not being in driver mode.
        ed.putString("prijava", st.isNull("prijava") ? "" : st.optString("prijava", ""));
        JSONArray v = st.optJSONArray("vozila");
        ed.putString("vozila", v == null ? "[]" : v.toString());
        JSONObject tek = st.optJSONObject("trenutni");
        ed.putString("trenutni", tek == null ? "" : tek.toString());
        JSONObject prijavljen = st.optJSONObject("prijavljen");
        ed.putString("prijavljen", prijavljen == null ? "" : prijavljen.toString());
        ed.putBoolean("aktiviranPosluzitelj", st.optBoolean("aktiviran", false));
    }

    /** Spremi svježi token s poslužiteljskog odgovora. */
    private static JSONObject spremiToken(Context c, String uredajId, JSONObject odgovor) throws Exception {
        // Validated before storing; a stored token also stamps the check time and clears
        // odjavljen.
        String token = odgovor.optString("token", "");
        if (provjeriToken(token, uredajId) == null)
            throw new Exception("Potvrda licence nije ispravno potpisana.");
        prefs(c).edit().putString("token", token)
                .putLong("zadnjaProvjera", System.currentTimeMillis())
                .putBoolean("odjavljen", false)
                .apply();
        return stanje(c);
    }

    /** Potpiše svrhu zajedno sa svježim izazovom s poslužitelja. */
    private static String potpisSvrhe(String uredajId, String svrha) throws Exception {
        // Each signature uses a fresh challenge, costing one extra request; e.g. the purpose
        // "vozac" signs "vozac:<challenge>".
        String izazov = post("/api/uredaj/izazov", new JSONObject().put("uredajId", uredajId))
                .optString("izazov");
        return potpisi(svrha + ":" + izazov);
    }

    /**
     * With nastavi set, the "nastavi" flag is sent instead of the PIN; the plate is always sent.
     */
    static JSONObject prijavaVozaca(Context c, String pin, boolean nastavi, String tablica) throws Exception {
        String uredajId = id();
        JSONObject tijelo = new JSONObject()
                .put("uredajId", uredajId)
                .put("potpis", potpisSvrhe(uredajId, "vozac"))
                .put("registracija", tablica);
        if (nastavi) tijelo.put("nastavi", true);
        else tijelo.put("pin", pin);
        // The reply's token is checked and stored, and the new stanje is returned.
        return spremiToken(c, uredajId, post("/api/uredaj/prijava-vozaca", tijelo));
    }

    /** Potpisani zahtjev za predaju fiskalu. */
    static JSONObject predajaFiskalu(Context c) throws Exception {
        // Returns the server reply unchanged and stores nothing locally.
        String uredajId = id();
        return post("/api/uredaj/predaja-fiskalu", new JSONObject()
                .put("uredajId", uredajId)
                .put("potpis", potpisSvrhe(uredajId, "predaja")));
    }

    /** Dohvati tarife s poslužitelja. */
    static JSONObject tarife(Context c) throws Exception {
        // Returns the server reply unchanged and stores nothing locally.
        String uredajId = id();
        return post("/api/uredaj/tarife", new JSONObject()
                .put("uredajId", uredajId)
                .put("potpis", potpisSvrhe(uredajId, "tarife")));
    }

    /** Javi poslužitelju broj vožnje i je li vožnja u tijeku (uToku). */
    static JSONObject voznjaUToku(Context c, long broj, boolean u) throws Exception {
        // The flag u is sent as "uToku" together with the ride number.
        String uredajId = id();
        return post("/api/uredaj/voznja-broj", new JSONObject()
                .put("uredajId", uredajId)
                .put("potpis", potpisSvrhe(uredajId, "voznja"))
                .put("broj", broj)
                .put("uToku", u));
    }

    static JSONObject odjavaVozaca(Context c) throws Exception {
        try {
            // An active ride blocks logout; only a JSONException from parsing the meter state is
            // ignored, so the "ride in progress" exception still propagates.
            if (new JSONObject(MjerenjeServis.stanje(c)).optBoolean("aktivna"))
                throw new Exception("Vožnja je u tijeku: najprije je završite.");
        } catch (JSONException ignored) { }
        String uredajId = id();
        spremiToken(c, uredajId,
                post("/api/uredaj/odjava-vozaca", new JSONObject()
                        .put("uredajId", uredajId)
                        .put("potpis", potpisSvrhe(uredajId, "odjava"))));
        // Runs only after the new token is stored; it clears the current vehicle so the returned
        // stanje reports it as null.
        prefs(c).edit().putString("trenutni", "").apply();
        return stanje(c);
    }

    /** Zamijeni uređajni ključ, obriši spremljeno stanje i zatraži nov kod. */
    static JSONObject ponovo(Context c) throws Exception {
        // The new key comes first so that zahtjev sends the new public key; clear() removes the
        // token, codes, driver data and ride number.
        noviKljuc();
        prefs(c).edit().clear().apply();
        return zahtjev(c);
    }
}
