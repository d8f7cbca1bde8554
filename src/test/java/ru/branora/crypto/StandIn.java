/*
 * Test helper that ties the tests to the library named by the transcrypt.library property and to
 * stores copied into a temporary folder. signingHandle drives TransCryptWrap directly to get a
 * handle with the signer key selected, for tests that build a Session without CryptoSession.
 */
package ru.branora.crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** The key-store stand-in as the tests use it: its library and fresh copies of the test stores. */
final class StandIn {

    static final String STORE = "keys";
    /** The test stores' PIN. */
    static final String PIN = "123456";

    private StandIn() {
    }

    /** The stand-in library's absolute path, which the build passes on. */
    static String library() {
        return System.getProperty("transcrypt.library");
    }

    /** Copies the test stores into the fresh folder and points the stand-in at it. */
    static void useFreshStores(Path folder) throws IOException {
        try (InputStream in = StandIn.class.getResourceAsStream("/stores/" + STORE + ".p12")) {
            // Files.copy refuses an existing target, so each folder can take this call only once,
            // and signingHandle already makes it.
            Files.copy(in, folder.resolve(STORE + ".p12"));
        }
        // The property is JVM-wide, so the most recent call decides which folder is used.
        System.setProperty("transcrypt.home", folder.toString());
    }

    /** Opens the test store in the fresh folder, as CryptoSession does, with its signing key selected. */
    static long signingHandle(Path folder) throws IOException {
        useFreshStores(folder);
        // The session object is dropped; only its construction is needed before the TransCryptWrap
        // calls.
        new CryptoSession(library());
        long handle = TransCryptWrap.loadKeystore(STORE, PIN);
        TransCryptWrap.selectPrivateKey(handle, "signer");
        return handle;
    }

    static boolean verifies(byte[] certificate, byte[] data, byte[] signature) throws Exception {
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate));
        // The algorithm is fixed to SHA256withRSA, so only certificates with RSA keys can verify
        // here.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(x509);
        verifier.update(data);
        return verifier.verify(signature);
    }
}
