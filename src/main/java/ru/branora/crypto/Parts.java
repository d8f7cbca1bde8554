package ru.branora.crypto;

/**
 * Contract for any value that exposes a pair of byte arrays through first() and second().
 */
public interface Parts {

    public abstract byte[] first();

    public abstract byte[] second();

}
