/*
 * Holds a key store counter's value and name for reading. The class itself never assigns the
 * fields, and its getters are final.
 */
package ru.branora.crypto;

/**
 * Монотонный счетчик ключевого хранилища: его значение и имя заполняет нативная сторона
 * ({@link TransCryptWrap#setCounterFields(long, MonotonicCounter)}).
 */
public class MonotonicCounter {

    private long value;

    private String name;

    public final long getValue() {
        return value;
    }

    public final String getName() {
        return name;
    }
}
