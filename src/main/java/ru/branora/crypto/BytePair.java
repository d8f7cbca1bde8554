package ru.branora.crypto;

/**
 * Holds two byte arrays given to the constructor and returns those same array references from
 * first() and second(), with no copying or null checks.
 */
public final class BytePair implements Parts {


    private final byte[] first;
    private final byte[] second;

    public BytePair (byte[] first, byte[] second){
        this.first = first;
        this.second = second;
    }

    @Override public final byte[] first() {
        return first;
    }

    @Override public final byte[] second() {
        return second;
    }


}
