/*
 * Holds three public integer tag constants, 1 to 3, also gathered in a private array.
 */
package ru.branora.crypto;

public final class FrameType {
    public static final int TAG_A = 1;
    public static final int TAG_B = 2;
    public static final int TAG_C = 3;

    private static final int[] TAGS = {TAG_A, TAG_B, TAG_C};

}
