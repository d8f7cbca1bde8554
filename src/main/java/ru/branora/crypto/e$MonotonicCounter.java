// Holder of the code's hidden strings: hands each one back as it is and decodes nothing.
package ru.branora.crypto;

final class e$MonotonicCounter {

    /**
     * Returns the very reference passed in, so null stays null.
     */
    static String F(String hidden) {
        return hidden;
    }
}
