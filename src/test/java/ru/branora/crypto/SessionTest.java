/*
 * Signs two partial updates with the store's signer key. It checks that the signature covers only
 * the counted bytes and that readNamed returns the signer's certificate, then checks that an empty
 * name and a zero count are refused.
 */
package ru.branora.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionTest {

    @TempDir
    Path folder;

    @Test
    void signsTheFirstBytesOfEachPieceWithTheNamedKey() throws Exception {
        Session session = new Session(StandIn.signingHandle(folder));
        session.setName("signer");
        // 13 bytes is all of "first piece, ", while 12 bytes of the second string is just "second
        // piece". Together they make the message verified below.
        session.update("first piece, ".getBytes(), 13);
        session.update("second piece and more".getBytes(), 12);
        byte[] signature = session.read();

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/stores/keys.p12")) {
            store.load(in, StandIn.PIN.toCharArray());
        }
        byte[] certificate = session.readNamed();
        // readNamed gives the DER encoding of the certificate for the name set above.
        assertArrayEquals(store.getCertificate("signer").getEncoded(), certificate);
        assertTrue(StandIn.verifies(certificate, "first piece, second piece".getBytes(), signature));
    }

    @Test
    void refusesNoBytesAndNoName() throws Exception {
        Session session = new Session(StandIn.signingHandle(folder));
        assertThrows(IllegalArgumentException.class, () -> session.setName(""));
        session.setName("signer");
        assertThrows(IllegalArgumentException.class, () -> session.update(new byte[4], 0));
    }
}
