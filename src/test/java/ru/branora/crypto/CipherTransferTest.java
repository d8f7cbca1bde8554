/*
 * Runs CipherTransfer over 20000 seeded random bytes with StandIn's signing key and parses the
 * output back into frames. It checks the frame order, that the data frames rebuild the input, and
 * that the signature verifies against the certificate frame.
 */
package ru.branora.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CipherTransferTest {

    @TempDir
    Path folder;

    @Test
    void writesDataFramesThenSignatureAndCertificate() throws Exception {
        // 20000 bytes exceed one frame's data limit, so two TAG_A frames are expected.
        byte[] input = new byte[20000];
        new Random(7).nextBytes(input);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CipherTransfer transfer = new CipherTransfer(new ByteArrayInputStream(input), out);
        transfer.transfer(new Session(StandIn.signingHandle(folder)), "signer");

        List<Integer> tags = new ArrayList<>();
        List<byte[]> bodies = new ArrayList<>();
        DataInputStream frames = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        while (frames.available() > 0) {
            tags.add(frames.readUnsignedByte());
            // The length is two bytes, low byte first: Java evaluates the left read before the
            // shifted one.
            byte[] body = new byte[frames.readUnsignedByte() | frames.readUnsignedByte() << 8];
            frames.readFully(body);
            bodies.add(body);
        }
        assertEquals(List.of(FrameType.TAG_A, FrameType.TAG_A, FrameType.TAG_B, FrameType.TAG_C), tags);

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(bodies.get(0));
        data.write(bodies.get(1));
        assertArrayEquals(input, data.toByteArray());
        assertArrayEquals(transfer.getSignature(), bodies.get(2));
        // The key in the certificate frame must verify the signature over the whole input.
        assertTrue(StandIn.verifies(bodies.get(3), input, bodies.get(2)));
    }
}
