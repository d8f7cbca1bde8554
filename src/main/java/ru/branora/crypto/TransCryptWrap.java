/*
 * Declares native entry points for listing and loading keystores, reading key aliases and
 * certificates, selecting private keys and producing a signature value. Every method except
 * getAvailableKeyStores takes a long keystore handle of the kind loadKeystore returns.
 */
package ru.branora.crypto;

public class TransCryptWrap {

    public static native String[] getAvailableKeyStores();

    public static native long loadKeystore(String storeName, String pin);

    public static native void unloadKeystore(long keyStore);

    public static native String[] getKeyAliases(long keyStore);

    public static native byte[] getCertificateAsArrayOfByte(long keyStore, String alias);

    public static native void initSignature(long keyStore);

    public static native void updateSignature(long keyStore, byte[] data, int count);

    public static native void selectPrivateKey(long keyStore, String alias);

    public static native void selectPrivateKeyForCheckSum(long keyStore, String checkSumAliasName);

    public static native void setCounterFields(long keyStore, MonotonicCounter counter);

    public static native byte[] getSignatureValue(long keyStore);
}
