package ru.branora.crypto;

import java.io.File;

public class ByteContent implements g {

    private final byte[] bytes;

    public ByteContent(final byte[] bytes, final File file) {
        this.bytes = bytes;
    }

    @Override
    public final byte[] a() {
        return bytes;
    }

    @Override
    public final byte[] b() {
        throw new UnsupportedOperationException(i$i.E(""));
    }
}
