/*
 * Stand-in for the TransCrypt native key store, which can't be had here: libtranscrypt.so
 * (transcrypt.c) hands each TransCryptWrap call to the same-named method below, which does the
 * work with java.security on the PKCS#12 stores NAME.p12 in the folder that the system
 * property transcrypt.home names. Counters are kept in that folder in NAME.counters.
 */

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps each opened store in a shared map under a handle counted up from 1, which every later call
 * passes back; unloadKeystore drops it from the map. Signing needs an order: selectPrivateKey,
 * then initSignature (SHA256 with the key's algorithm, EC becoming ECDSA), then updateSignature
 * calls, then getSignatureValue. selectPrivateKeyForCheckSum must come before setCounterFields,
 * which adds one to that alias's count in the counters file, starting from 0, saves the file, and
 * writes the new count and the alias into the given object's fields named value and name. Failures
 * reach the caller as SecurityException.
 */
public final class TransCrypt {

    private static final Map<Long, Store> STORES = new ConcurrentHashMap<>();
    private static final AtomicLong HANDLES = new AtomicLong();

    private static final class Store {
        final String name;
        final KeyStore keys;
        final char[] pin;
        PrivateKey signingKey;
        String counterAlias;
        Signature signature;

        Store(String name, KeyStore keys, char[] pin) {
            this.name = name;
            this.keys = keys;
            this.pin = pin;
        }
    }

    private interface Work<T> {
        T run() throws Exception;
    }

    /** Runs the work, passing a failure on as the key store's SecurityException. */
    private static <T> T call(Work<T> work) {
        try {
            return work.run();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new SecurityException(e.getMessage(), e);
        }
    }

    private static File home() {
        String home = System.getProperty("transcrypt.home");
        if (home == null) {
            throw new SecurityException("transcrypt.home is not set");
        }
        return new File(home);
    }

    private static Store store(long handle) {
        Store store = STORES.get(handle);
        if (store == null) {
            throw new SecurityException("unknown key store handle " + handle);
        }
        return store;
    }

    private static PrivateKey privateKey(Store store, String alias) {
        Key key = call(() -> store.keys.isKeyEntry(alias) ? store.keys.getKey(alias, store.pin) : null);
        if (!(key instanceof PrivateKey)) {
            throw new SecurityException("no private key under alias " + alias);
        }
        return (PrivateKey) key;
    }

    public static String[] getAvailableKeyStores() {
        String[] files = home().list((dir, file) -> file.endsWith(".p12"));
        String[] names = new String[files == null ? 0 : files.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = files[i].substring(0, files[i].length() - ".p12".length());
        }
        Arrays.sort(names);
        return names;
    }

    public static long loadKeystore(String name, String pin) {
        File file = new File(home(), name + ".p12");
        if (!file.isFile()) {
            throw new SecurityException("unknown key store " + name);
        }
        KeyStore keys = call(() -> KeyStore.getInstance("PKCS12"));
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, pin.toCharArray());
        } catch (Exception e) {
            throw new SecurityException("key store " + name + " refused to open: " + e.getMessage(), e);
        }
        long handle = HANDLES.incrementAndGet();
        STORES.put(handle, new Store(name, keys, pin.toCharArray()));
        return handle;
    }

    public static void unloadKeystore(long handle) {
        store(handle);
        STORES.remove(handle);
    }

    public static String[] getKeyAliases(long handle) {
        Store store = store(handle);
        return call(() -> Collections.list(store.keys.aliases()).toArray(new String[0]));
    }

    public static byte[] getCertificateAsArrayOfByte(long handle, String alias) {
        Store store = store(handle);
        Certificate certificate = call(() -> store.keys.getCertificate(alias));
        if (certificate == null) {
            throw new SecurityException("no certificate under alias " + alias);
        }
        return call(certificate::getEncoded);
    }

    public static void selectPrivateKey(long handle, String alias) {
        Store store = store(handle);
        store.signingKey = privateKey(store, alias);
    }

    public static void selectPrivateKeyForCheckSum(long handle, String alias) {
        Store store = store(handle);
        privateKey(store, alias);
        store.counterAlias = alias;
    }

    public static void initSignature(long handle) {
        Store store = store(handle);
        if (store.signingKey == null) {
            throw new SecurityException("no signing key selected");
        }
        store.signature = call(() -> {
            String algorithm = store.signingKey.getAlgorithm();
            Signature signature = Signature.getInstance(
                    "SHA256with" + ("EC".equals(algorithm) ? "ECDSA" : algorithm));
            signature.initSign(store.signingKey);
            return signature;
        });
    }

    private static Signature signature(long handle) {
        Signature signature = store(handle).signature;
        if (signature == null) {
            throw new SecurityException("no signature started");
        }
        return signature;
    }

    public static void updateSignature(long handle, byte[] data, int count) {
        Signature signature = signature(handle);
        call(() -> {
            signature.update(data, 0, count);
            return null;
        });
    }

    public static byte[] getSignatureValue(long handle) {
        return call(signature(handle)::sign);
    }

    public static void setCounterFields(long handle, Object counter) {
        Store store = store(handle);
        if (store.counterAlias == null) {
            throw new SecurityException("no counter key selected");
        }
        call(() -> {
            File file = new File(home(), store.name + ".counters");
            Properties counters = new Properties();
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    counters.load(in);
                }
            }
            long value = Long.parseLong(counters.getProperty(store.counterAlias, "0")) + 1;
            counters.setProperty(store.counterAlias, Long.toString(value));
            try (OutputStream out = new FileOutputStream(file)) {
                counters.store(out, null);
            }
            set(counter, "value", value);
            set(counter, "name", store.counterAlias);
            return null;
        });
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
