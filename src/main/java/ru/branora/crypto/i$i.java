// Holder of the code's hidden strings: hands each one back as it is and decodes nothing.
package ru.branora.crypto;

final class i$i {

    /**
     * Returns the very reference passed in, so null stays null.
     */
    static String E(String hidden) {
        return hidden;
    }
}
