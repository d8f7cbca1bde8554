/*
 * Holds a byte array and returns that same array, uncopied, from first; second is not supported
 * and always throws.
 */
package ru.branora.crypto;

import java.io.File;

public class ByteContent implements Parts {

    private final byte[] bytes;

    public ByteContent(final byte[] bytes, final File file) {
        this.bytes = bytes;
    }

    @Override
    public final byte[] first() {
        return bytes;
    }

    @Override
    public final byte[] second() {
        throw new UnsupportedOperationException(i$i.E(""));
    }
}
