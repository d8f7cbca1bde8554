/*
 * Checks Frame's byte layout and the inputs it refuses. The layout is one tag byte, then a
 * two-byte length with the low byte first, then the first count bytes of the data.
 */
package ru.branora.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

class FrameTest {

    @Test
    void writesTagLengthLowFirstAndTheFirstBytes() throws Exception {
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Count 258 of a 300-byte array means only the first 258 bytes may appear.
        new Frame(FrameType.TAG_C, data, 258).write(out);

        byte[] expected = new byte[3 + 258];
        expected[0] = FrameType.TAG_C;
        // 258 is 0x0102, so the low byte 2 comes before the high byte 1.
        expected[1] = 2;
        expected[2] = 1;
        System.arraycopy(data, 0, expected, 3, 258);
        assertArrayEquals(expected, out.toByteArray());
    }

    @Test
    void refusesMissingOrOversizedDataAndMissingStream() {
        assertThrows(IllegalArgumentException.class, () -> new Frame(FrameType.TAG_A, null, 0));
        // This is refused despite count 1, so the array's own length is checked; 16381 bytes is
        // the largest accepted.
        assertThrows(IllegalArgumentException.class, () -> new Frame(FrameType.TAG_A, new byte[16382], 1));
        Frame largest = new Frame(FrameType.TAG_A, new byte[16381], 16381);
        assertThrows(IllegalArgumentException.class, () -> largest.write(null));
    }
}
