/*
 * Checks the certificate helpers against the aliases of the PKCS12 test store: which aliases
 * survive filtering with and without the validity check, and which alias has the latest end date.
 */
package es.programador.transport.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import org.junit.jupiter.api.Test;

class CertificateChoiceTest {

    /** The test store's PIN. */
    static final String PIN = "123456";

    @Test
    void dropsKeysWithoutValidCertificateAndTakesTheLatest() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/stores/keys.p12")) {
            store.load(in, PIN.toCharArray());
        }
        // The assertions below require that secret gets no certificate from the store, that
        // expired has one outside its validity period, and that signer has a valid one.
        String[] aliases = {"secret", "expired", "signer"};
        X509Certificate[] certs = new X509Certificate[aliases.length];
        for (int i = 0; i < aliases.length; i++) {
            certs[i] = (X509Certificate) store.getCertificate(aliases[i]);
        }

        assertArrayEquals(new String[] {"signer"}, a.a(aliases, certs, false));
        assertArrayEquals(new String[] {"expired", "signer"}, a.a(aliases, certs, true));

        assertEquals("signer", a.a(aliases, certs));
        // Reversing the order still picks signer, so the choice follows dates, not position.
        assertEquals("signer", a.a(new String[] {"signer", "expired"}, new X509Certificate[] {certs[2], certs[1]}));
        assertEquals("expired", a.a(new String[] {"secret", "expired"}, new X509Certificate[] {null, certs[1]}));
        assertNull(a.a(new String[] {"secret"}, new X509Certificate[] {null}));
    }
}
