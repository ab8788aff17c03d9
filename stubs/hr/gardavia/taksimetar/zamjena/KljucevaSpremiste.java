/*
 * Stand-in for the device's "AndroidKeyStore" provider, which Robolectric lacks: EC keys that
 * Licenca asks for are made with the JDK and kept in memory for the life of the process. Domacin
 * installs it.
 */
package hr.gardavia.taksimetar.zamjena;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class KljucevaSpremiste extends Provider {
    private static final Map<String, KeyPair> KLJUCEVI = new ConcurrentHashMap<>();

    public KljucevaSpremiste() {
        super("AndroidKeyStore", "1.0", "zamjena za AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Spremiste.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /** The public key's only holder, as Licenca reads it through getCertificate. */
    private static Certificate potvrda(PublicKey javni) {
        // This is not a real X.509 certificate: getEncoded gives the bare public key and verify
        // accepts anything, unlike the self-signed certificate the Android keystore keeps.
        return new Certificate("X.509") {
            @Override public byte[] getEncoded() { return javni.getEncoded(); }
            @Override public void verify(PublicKey k) { }
            @Override public void verify(PublicKey k, String p) { }
            @Override public String toString() { return "potvrda " + javni; }
            @Override public PublicKey getPublicKey() { return javni; }
        };
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("treba KeyGenParameterSpec");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("treba KeyGenParameterSpec");
            spec = (KeyGenParameterSpec) params;
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
                // Only the algorithm parameters and alias are taken from the spec; restrictions
                // the Android keystore enforces are ignored.
                g.initialize(spec.getAlgorithmParameterSpec());
                // The private key is a plain JDK key whose encoding is readable, unlike Android
                // keystore keys.
                KeyPair par = g.generateKeyPair();
                KLJUCEVI.put(spec.getKeystoreAlias(), par);
                return par;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Spremiste extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyPair p = KLJUCEVI.get(alias);
            return p == null ? null : p.getPrivate();
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[] {c};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            KeyPair p = KLJUCEVI.get(alias);
            return p == null ? null : potvrda(p.getPublic());
        }
        /**
         * Always null; the Android keystore gives the entry's creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { KLJUCEVI.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KLJUCEVI.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KLJUCEVI.containsKey(alias); }
        @Override public int engineSize() { return KLJUCEVI.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KLJUCEVI.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
