/*
 * Creates one CryptoManager when this class is initialized and returns that same instance from
 * every getInstance call.
 */
package ru.branora.crypto;

final class CInstanceHolder {

    private static final CryptoManager INSTANCE = new CryptoManager((byte) 0);

    static CryptoManager getInstance() {
        return INSTANCE;
    }
}
