package ru.branora.crypto;

final class CInstanceHolder {

    private static final c INSTANCE = new c((byte) 0);

    static c getInstance() {
        return INSTANCE;
    }
}
