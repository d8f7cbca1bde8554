package ru.branora.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Instances hold mutable session state: the handle, both aliases and the last signature. No method
 * synchronizes, so concurrent calls on one instance can overwrite each other's signature and
 * handle.
 */
public final class CryptoSession {

    /**
     * Loads the native library from an explicit file path with System.load, which requires an
     * absolute path. A null, empty or whitespace-only path is rejected before any loading.
     */
    public CryptoSession(String libraryPath) throws IllegalArgumentException {
        if (isBlank(libraryPath)) {
            throw new IllegalArgumentException(e$MonotonicCounter.F(""));
        }
        // Zero marks the session as closed, and the methods that need a session test this value
        // before calling into the native code.
        handle = 0;
        // A library that cannot be loaded surfaces here as the UnsatisfiedLinkError from
        // System.load, rethrown unchanged.
        loadLibraryFile(libraryPath);
    }

    /**
     * Loads the library by name via System.loadLibrary, which maps the name to a platform file and
     * searches java.library.path.
     */
    public CryptoSession() {
        handle = 0;
        loadLibrary(i$i.E(""));
    }

    /**
     * Native session handle returned by TransCryptWrap.loadKeystore; 0 means no keystore is open.
     */
    private long handle;
    /**
     * Signature left by the most recent cipher step. applyCipher and applyCipherToFile overwrite
     * it, and each encrypt overload reads it right after its cipher step.
     */
    private byte[] signature;
    /**
     * Key alias handed to the native side by setAlias and passed to each cipher run and to the
     * certificate lookup. Both encrypt overloads refuse a null or blank value.
     */
    private String alias;
    /**
     * Alias last handed to TransCryptWrap.selectPrivateKeyForCheckSum by setPin.
     */
    private String counterAlias;

    /**
     * Reports whether a native handle is held. A loadKeystore failure inside open leaves this
     * false, because close has already reset the handle by then.
     */
    public final Boolean isOpen() {
        return box(handle != 0);
    }

    /**
     * Opens the named keystore, replacing any session already held. A null or empty name is
     * rejected, but a whitespace-only name passes, since this check uses isEmpty rather than
     * isBlank. A null pin throws NullPointerException from the length check, and an empty pin
     * throws IllegalArgumentException.
     */
    public final void open(String storeName, char[] pin) throws SecurityException, IllegalArgumentException {
        if (isNullOrEmpty(storeName)) {
            throw new IllegalArgumentException(i$i.E(""));
        }
        if (pin.length == 0) {
            throw new IllegalArgumentException(i$i.E(""));
        }
        // Without this step the old native handle would be overwritten below and never passed to
        // unloadKeystore. If loadKeystore then throws, handle stays 0.
        close();
        // The PIN characters are copied into a String for the native call.
        handle = openSession(storeName, new String(pin));
    }

    /**
     * Only a nonzero handle is passed to unloadKeystore, so repeated calls do nothing. If
     * unloadKeystore throws, handle is not reset, so isOpen stays true and a later close calls
     * unloadKeystore again.
     */
    public final void close() throws SecurityException {
        if (handle != 0) {
            closeSession(handle);
            handle = 0;
        }
    }

    /**
     * Returns the key aliases reported by the open keystore, cast to String[]; a result of any
     * other array type would throw ClassCastException here.
     */
    public final String[] getSlots() throws SecurityException, IllegalStateException {
        if (handle == 0) {
            throw new IllegalStateException(e$MonotonicCounter.F(""));
        }
        return (String[])listSlots(handle);
    }

    /**
     * Selects the private key for later cipher calls. The field is written before the native call,
     * so if selectPrivateKey throws, alias already holds the new value. A null alias is accepted
     * here; encrypt rejects it later.
     */
    public final void setAlias(String alias) throws SecurityException, IllegalStateException {
        if (handle == 0) {
            throw new IllegalStateException(e$MonotonicCounter.F(""));
        }
        this.alias = alias;
        applyAlias(handle, this.alias);
    }

    /**
     * Stores the given alias and passes it to selectPrivateKeyForCheckSum. As with setAlias, the
     * field changes even when the native call fails.
     */
    public final void setPin(String counterAlias) throws SecurityException, IllegalStateException {
        if (handle == 0) {
            throw new IllegalStateException(e$MonotonicCounter.F(""));
        }
        this.counterAlias = counterAlias;
        applyCounterAlias(handle, this.counterAlias);
    }

    /**
     * Returns a fresh MonotonicCounter whose fields the native layer fills from the open session
     * through setCounterFields.
     */
    public final MonotonicCounter getCounter() throws SecurityException, IllegalStateException {
        if (handle == 0) {
            throw new IllegalStateException(i$i.E(""));
        }
        MonotonicCounter counter = new MonotonicCounter();
        fillCounter(handle, counter);
        return counter;
    }

    /**
     * The checks run in a fixed order: null input, then a closed session, then a null alias, then
     * a blank one, and each throws before any native work. The bytes then go through applyCipher,
     * whose output is fed to digest. The result pairs the signature captured by the cipher step
     * with the digest output; the intermediate cipher bytes are not returned.
     */
    public final Parts encrypt(byte[] bytes)
            throws SecurityException, IllegalStateException, NullPointerException, IOException, NoSuchAlgorithmException {
        if (bytes == null) {
            throw new NullPointerException(i$i.E(""));
        }
        if (handle == 0) {
            throw new IllegalStateException(i$i.E(""));
        } else {
            if (alias == null) {
                throw new IllegalStateException(i$i.E(""));
            } else {
                if (isAliasBlank(alias)) {
                    throw new IllegalStateException(i$i.E(""));
                } else {
                    // This must run before the pair is built, because it is what sets the
                    // signature field read below.
                    byte[] cipher = applyCipher(bytes);
                    byte[] digest = digest(cipher);
                    return new BytePair(signature, digest);
                }
            }
        }
    }

    /**
     * The input is ciphered into a temporary file beside it, that file is run through the digest
     * stage into out, and the temporary file is then deleted. Returns the signature with out as
     * the content; out is created or truncated.
     */
    public final Parts encrypt(File in, File out)
            throws SecurityException, IllegalStateException, NullPointerException, IOException, NoSuchAlgorithmException {
        if (in == null || out == null) {
            throw new NullPointerException(i$i.E(""));
        }
        if (handle == 0) {
            throw new IllegalStateException(i$i.E(""));
        }
        if (alias == null) {
            throw new IllegalStateException(i$i.E(""));
        }
        if (isAliasBlankFile(alias)) {
            throw new IllegalStateException(i$i.E(""));
        }
        // Overwrites signature as a side effect, just as the byte path does.
        File tmp = applyCipherToFile(in);
        File digest = digestFile(tmp, out);
        // Reached only when both stages have returned; the boolean result of File.delete is
        // ignored.
        deleteFile(tmp);
        return new ByteContent(signature, digest);
    }

    /**
     * Streams the bytes through CipherTransfer using the current handle and alias, and collects
     * the output in memory. The signature is read from the transfer after it finishes and before
     * the streams close.
     */
    private byte[] applyCipher(byte[] bytes) throws IOException, SecurityException {
        try (InputStream in = new ByteArrayInputStream(bytes)) {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                CipherTransfer cipher = new CipherTransfer(in, out);
                // Session wraps the handle value that is current at this moment.
                runCipher(cipher, new Session(handle), this.alias);
                signature = (byte[])cipherResult(cipher);
                return (byte[])toByteArray(out);
            }
        }
    }

    /**
     * Builds the temporary path from the absolute form of in: the same parent directory, with the
     * file name followed by the suffix from e$MonotonicCounter.F. For example, /work/data.bin
     * gives /work/data.bin followed by that suffix.
     */
    private File applyCipherToFile(File in) throws IOException, SecurityException {
        File path = absoluteFile(in);
        File output = new File(parentOf(path), text(appendText(appendName(new StringBuilder(), nameOf(in)), e$MonotonicCounter.F(""))));

        // The output is opened before the input, so the temporary file is created or truncated
        // even if opening in then fails.
        try (OutputStream out = new FileOutputStream(output)) {
            try (InputStream in2 = new FileInputStream(in)) {
                CipherTransfer cipher = new CipherTransfer(in2, out);
                runFileCipher(cipher, new Session(handle), alias);
                // Read inside the inner block, while both streams are still open.
                signature = (byte[])fileCipherResult(cipher);
            }
        }
        return output;
    }

    /**
     * Runs the bytes through StreamTransfer driven by a new HashComputer and returns whatever that
     * writes to the in-memory output. It is static because it needs no session state.
     */
    private static byte[] digest(byte[] bytes) throws IOException, NoSuchAlgorithmException {
        try (InputStream in = new ByteArrayInputStream(bytes)) {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                runDigest(new StreamTransfer(in, out), new HashComputer());
                return (byte[])digestResult(out);
            }
        }
    }

    /**
     * Runs the same digest stage on files: it reads in and writes to out, which is created or
     * truncated. It returns out itself so encrypt can put it in the result.
     */
    private static File digestFile(File in, File out) throws IOException, NoSuchAlgorithmException {
        try (InputStream in2 = new FileInputStream(in)) {
            try (OutputStream out2 = new FileOutputStream(out)) {
                runFileDigest(new StreamTransfer(in2, out2), new HashComputer());
            }
        }
        return out;
    }

    /**
     * Fetches the encoded certificate for the current alias from the native side and parses it
     * with a CertificateFactory of the type named by i$i.E. A closed session throws, but a null
     * alias returns null rather than throwing, and a blank alias is passed on to the native call.
     */
    public final X509Certificate getCertificate() throws SecurityException, IOException, IllegalStateException, CertificateException {
        if (handle == 0) {
            throw new IllegalStateException(i$i.E(""));
        } else {
            if (alias == null) {
                return null;
            } else {
                InputStream in = new ByteArrayInputStream((byte[])getCertificateBytes(handle, alias));
                // The parsed Certificate is cast to X509Certificate; a factory that yields another
                // certificate type would throw ClassCastException here.
                return (X509Certificate)generateCertificate(getCertificateFactory(i$i.E("")), in);
            }
        }
    }

    // Bootstrap for the invokedynamic sites: decodes the packed owner, name and descriptor
    // of the target method and binds it to a constant call site.
    private static Object ep(Object lookup, Object key, Object type, Object encoded) {
        // lookup must be a MethodHandles.Lookup and type a MethodType; key and encoded may each be
        // a String or a char[]. Any exception along the way, including one from a short key or a
        // bad layout, ends as a BootstrapMethodError with no cause.
        MethodHandle target;
        try {
            // Four 32-bit mixing registers that are never reset between blocks, so the key stream
            // of each eight-character block depends on all earlier rounds.
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            // Packs the first eight key characters into four ints, with the lower-indexed
            // character in the low half: key characters 0x0041 and 0x0042 give seed[0] =
            // 0x00420041. A key shorter than eight characters throws and fails the bootstrap.
            int[] seed = new int[4];
            char[] keyChars = key instanceof char[] ? (char[]) key : ((String) key).toCharArray();
            seed[0] = keyChars[1] << 16 | keyChars[0];
            seed[1] = keyChars[3] << 16 | keyChars[2];
            seed[2] = keyChars[5] << 16 | keyChars[4];
            seed[3] = keyChars[7] << 16 | keyChars[6];
            // A char[] argument is decoded in place and is therefore changed for the caller; a
            // String is first copied by toCharArray.
            char[] chars = encoded instanceof char[] ? (char[]) encoded : ((String) encoded).toCharArray();
            int length = chars.length;
            for (int index = 0; index < length; index++) {
                // the key stream is refreshed every eight characters
                if (index % 8 == 0) {
                    // Each block gets 48 rounds. Each round adds seed[round % 4] + round into all
                    // four registers, and within each pair one register is updated from the other.
                    for (int round = 0; round <= 47; round++) {
                        // Sums wrap on overflow, as Java int arithmetic does. The >> shift keeps
                        // the sign bit, but the char casts below keep only 16 bits, so the
                        // extended bits never reach the result.
                        state1 += state0 + (state0 << 6 ^ state0 >> 8) + (seed[round % 4] + round);
                        state0 += state1 + (state1 << 6 ^ state1 >> 8) + (seed[round % 4] + round);
                        state3 += state2 + (state2 << 6 ^ state2 >> 8) + (seed[round % 4] + round);
                        state2 += state3 + (state3 << 6 ^ state3 >> 8) + (seed[round % 4] + round);
                    }
                }
                // Positions 0 and 4 of a block take the high 16 bits of state0 and positions 2 and
                // 6 those of state2. Positions 1 and 5 take the low 16 bits of state1, and 3 and 7
                // those of state3, through the char cast. XOR is its own inverse, so applying the
                // same stream twice restores the input.
                switch (index % 8) {
                    case 0:
                        chars[index] = (char) (state0 >> 16 ^ chars[index]);
                        break;
                    case 1:
                        chars[index] = (char) (state1 ^ chars[index]);
                        break;
                    case 2:
                        chars[index] = (char) (state2 >> 16 ^ chars[index]);
                        break;
                    case 3:
                        chars[index] = (char) (state3 ^ chars[index]);
                        break;
                    case 4:
                        chars[index] = (char) (state0 >> 16 ^ chars[index]);
                        break;
                    case 5:
                        chars[index] = (char) (state1 ^ chars[index]);
                        break;
                    case 6:
                        chars[index] = (char) (state2 >> 16 ^ chars[index]);
                        break;
                    case 7:
                        chars[index] = (char) (state3 ^ chars[index]);
                        break;
                    default:
                        break;
                }
            }
            // layout: kind, owner length, owner, name length, name, descriptor
            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            // Example: with chars[1] = 3, the owner name is chars[2..4], the name length sits at
            // chars[5] and the name starts at index 6. A name length of 4 puts the descriptor
            // start at 3 + 4 + 3 = 10, and the descriptor runs to the end of the array.
            int nameLength = chars[chars[1] + 2];
            String name = new String(chars, chars[1] + 3, nameLength);
            int descriptorStart = chars[1] + nameLength + 3;
            // The descriptor's class names are resolved against the class loader of CryptoSession.
            MethodType methodType = MethodType.fromMethodDescriptorString(
                    new String(chars, descriptorStart, chars.length - descriptorStart),
                    CryptoSession.class.getClassLoader());
            MethodHandle handle;
            // One kind character selects a static lookup; any other value falls back to a virtual
            // lookup on owner.
            switch (chars[0]) {
                case '\u00b8':
                    handle = ((MethodHandles.Lookup) lookup).findStatic(owner, name, methodType);
                    break;
                default:
                    handle = ((MethodHandles.Lookup) lookup).findVirtual(owner, name, methodType);
                    break;
            }
            // Adapts the found handle to the call site's type, so boxing and casts between Object
            // and the exact parameter types happen here. An incompatible type throws and fails the
            // bootstrap.
            target = handle.asType((MethodType) type);
        } catch (Exception failure) {
            // The original exception is dropped; the error carries no cause or message.
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite never relinks, so each site does this lookup once.
        return new ConstantCallSite(target);
    }

    /**
     * Matches the four Object parameters and Object result of ep; lookupHandle uses it to find the
     * bootstrap method.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
    }

    private static MethodType objectToBooleanType() {
        return MethodType.methodType(boolean.class, Object.class);
    }
    /**
     * Pattern shared by the helpers below. The first call links a call site for the helper's fixed
     * cell index, here 0, through createSite with the bootstrap from lookupHandle. It keeps the
     * site, or the LinkageError from linking, in MhUtils.cells, and later calls find the cell
     * filled and skip linking. The call itself then runs directly, and passThrough rethrows any
     * Throwable unchanged. Here the result is commons-lang isBlank, which is true for null, empty
     * or whitespace-only text.
     */
    private static boolean isBlank(Object chars) {
        MhUtils linked = MhUtils.cells.get(0);
        if (linked == null)
            try {
                linked = MhUtils.keep(0, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(0, null, _e);
            }
        try {
            return org.apache.commons.lang.StringUtils.isBlank((String) chars);
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle itself, a static method of this class found with
     * bootstrapType. Unlike the other helpers, this one returns the stored value via get. A failed
     * lookup, converted by failureOf, is therefore rethrown on every later call, and the calling
     * helper stores that error in its own cell.
     */
    private static MethodHandle lookupHandle() {
        MhUtils linked = MhUtils.cells.get(1);
        if (linked == null)
            try {
                linked = MhUtils.keep(1, MethodHandles.lookup().findStatic(CryptoSession.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException _e) {
                linked = MhUtils.keep(1, null, MhUtils.failureOf(_e));
            } catch (LinkageError _e) {
                linked = MhUtils.keep(1, null, _e);
            }
        return (MethodHandle)linked.get();
    }

    private static MethodType objectToVoidType() {
        return MethodType.methodType(void.class, Object.class);
    }
    /**
     * Cell 2: System.load with the given path, which throws UnsatisfiedLinkError if the file
     * cannot be loaded.
     */
    private static void loadLibraryFile(Object chars) {
        MhUtils linked = MhUtils.cells.get(2);
        if (linked == null)
            try {
                linked = MhUtils.keep(2, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(2, null, _e);
            }
        try {
            System.load((String) chars);
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    /**
     * Cell 3: System.loadLibrary with a library name rather than a path.
     */
    private static void loadLibrary(Object chars) {
        MhUtils linked = MhUtils.cells.get(3);
        if (linked == null)
            try {
                linked = MhUtils.keep(3, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(3, null, _e);
            }
        try {
            System.loadLibrary((String) chars);
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    /**
     * Cell 4: boxes the value through Boolean.valueOf, which returns the shared TRUE or FALSE
     * instance.
     */
    private static Boolean box(boolean b) {
        MhUtils linked = MhUtils.cells.get(4);
        if (linked == null)
            try {
                linked = MhUtils.keep(4, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", booleanToBoxedType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(4, null, _e);
            }
        try {
            return Boolean.valueOf(b);
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    private static MethodType booleanToBoxedType() {
        return MethodType.methodType(Boolean.class, boolean.class);
    }
    /**
     * Cell 5: commons-lang isEmpty, true only for null or zero length, so whitespace counts as
     * content.
     */
    private static boolean isNullOrEmpty(Object chars) {
        MhUtils linked = MhUtils.cells.get(5);
        if (linked == null)
            try {
                linked = MhUtils.keep(5, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(5, null, _e);
            }
        try {
            return org.apache.commons.lang.StringUtils.isEmpty((String) chars);
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    private static MethodType objectsToLongType() {
        return MethodType.methodType(long.class, Object.class, Object.class);
    }
    /**
     * Cell 6: opens the keystore by name and PIN and returns the native handle, which open stores.
     */
    private static long openSession(Object chars, Object chars1) {
        MhUtils linked = MhUtils.cells.get(6);
        if (linked == null)
            try {
                linked = MhUtils.keep(6, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", objectsToLongType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(6, null, _e);
            }
        try {
            return TransCryptWrap.loadKeystore((String) chars, (String) chars1);
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    private static MethodType longToVoidType() {
        return MethodType.methodType(void.class, long.class);
    }
    /**
     * Cell 7: releases a handle obtained from openSession.
     */
    private static void closeSession(long l) {
        MhUtils linked = MhUtils.cells.get(7);
        if (linked == null)
            try {
                linked = MhUtils.keep(7, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", longToVoidType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(7, null, _e);
            }
        try {
            TransCryptWrap.unloadKeystore(l);
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    private static MethodType longToObjectType() {
        return MethodType.methodType(Object.class, long.class);
    }
    /**
     * Cell 8: returns the alias list as Object, and getSlots casts it.
     */
    private static Object listSlots(long l) {
        MhUtils linked = MhUtils.cells.get(8);
        if (linked == null)
            try {
                linked = MhUtils.keep(8, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", longToObjectType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(8, null, _e);
            }
        try {
            return TransCryptWrap.getKeyAliases(l);
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    private static MethodType longObjectToVoidType() {
        return MethodType.methodType(void.class, long.class, Object.class);
    }
    /**
     * Cell 9: selects the private key by alias on the native side.
     */
    private static void applyAlias(long l, Object chars) {
        MhUtils linked = MhUtils.cells.get(9);
        if (linked == null)
            try {
                linked = MhUtils.keep(9, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", longObjectToVoidType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(9, null, _e);
            }
        try {
            TransCryptWrap.selectPrivateKey(l, (String) chars);
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    /**
     * Cell 10: has the same void(long, Object) type as applyAlias but calls
     * selectPrivateKeyForCheckSum.
     */
    private static void applyCounterAlias(long l, Object chars) {
        MhUtils linked = MhUtils.cells.get(10);
        if (linked == null)
            try {
                linked = MhUtils.keep(10, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", longObjectToVoidType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(10, null, _e);
            }
        try {
            TransCryptWrap.selectPrivateKeyForCheckSum(l, (String) chars);
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    /**
     * Cell 11: the Object argument must be a MonotonicCounter, otherwise the cast throws
     * ClassCastException, which is rethrown unchanged.
     */
    private static void fillCounter(long l, Object chars) {
        MhUtils linked = MhUtils.cells.get(11);
        if (linked == null)
            try {
                linked = MhUtils.keep(11, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", longObjectToVoidType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(11, null, _e);
            }
        try {
            TransCryptWrap.setCounterFields(l, (MonotonicCounter) chars);
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    /**
     * Cell 12: the same isBlank test as cell 0, kept under its own cell for the byte overload of
     * encrypt.
     */
    private static boolean isAliasBlank(Object chars) {
        MhUtils linked = MhUtils.cells.get(12);
        if (linked == null)
            try {
                linked = MhUtils.keep(12, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(12, null, _e);
            }
        try {
            return org.apache.commons.lang.StringUtils.isBlank((String) chars);
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    /**
     * Cell 13: the same isBlank test, used by the file overload of encrypt.
     */
    private static boolean isAliasBlankFile(Object chars) {
        MhUtils linked = MhUtils.cells.get(13);
        if (linked == null)
            try {
                linked = MhUtils.keep(13, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(13, null, _e);
            }
        try {
            return org.apache.commons.lang.StringUtils.isBlank((String) chars);
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    /**
     * Cell 14: File.delete, which returns false when nothing was removed.
     */
    private static boolean deleteFile(Object path) {
        MhUtils linked = MhUtils.cells.get(14);
        if (linked == null)
            try {
                linked = MhUtils.keep(14, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(14, null, _e);
            }
        try {
            return ((File) path).delete();
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    private static MethodType threeObjectsToVoidType() {
        return MethodType.methodType(void.class, Object.class, Object.class, Object.class);
    }
    /**
     * Cell 15: runs CipherTransfer.transfer for the in-memory path with a Session and the alias.
     */
    private static void runCipher(Object object, Object object1, Object object2) {
        MhUtils linked = MhUtils.cells.get(15);
        if (linked == null)
            try {
                linked = MhUtils.keep(15, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", threeObjectsToVoidType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(15, null, _e);
            }
        try {
            ((CipherTransfer) object).transfer((Session) object1, (String) object2);
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    private static MethodType objectToObjectType() {
        return MethodType.methodType(Object.class, Object.class);
    }
    /**
     * Cell 16: reads the signature the transfer produced; the caller casts it to byte[].
     */
    private static Object cipherResult(Object object) {
        MhUtils linked = MhUtils.cells.get(16);
        if (linked == null)
            try {
                linked = MhUtils.keep(16, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", objectToObjectType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(16, null, _e);
            }
        try {
            return ((CipherTransfer) object).getSignature();
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    /**
     * Cell 17: a copy of all bytes written to the ByteArrayOutputStream so far.
     */
    private static Object toByteArray(Object stream) {
        MhUtils linked = MhUtils.cells.get(17);
        if (linked == null)
            try {
                linked = MhUtils.keep(17, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", objectToObjectType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(17, null, _e);
            }
        try {
            return ((ByteArrayOutputStream) stream).toByteArray();
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    private static MethodType objectsToVoidType() {
        return MethodType.methodType(void.class, Object.class, Object.class);
    }

    private static MethodType objectToFileType() {
        return MethodType.methodType(File.class, Object.class);
    }
    /**
     * Cell 26: the absolute form of the path, resolved against the working directory when the path
     * is relative.
     */
    private static File absoluteFile(Object path) {
        MhUtils linked = MhUtils.cells.get(26);
        if (linked == null)
            try {
                linked = MhUtils.keep(26, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", objectToFileType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(26, null, _e);
            }
        try {
            return ((File) path).getAbsoluteFile();
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    /**
     * Cell 27: the parent of the path, or null when it has none.
     */
    private static File parentOf(Object path) {
        MhUtils linked = MhUtils.cells.get(27);
        if (linked == null)
            try {
                linked = MhUtils.keep(27, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", objectToFileType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(27, null, _e);
            }
        try {
            return ((File) path).getParentFile();
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    private static MethodType objectToStringType() {
        return MethodType.methodType(String.class, Object.class);
    }
    /**
     * Cell 28: turns the name built in applyCipherToFile into a String.
     */
    private static String text(Object object) {
        MhUtils linked = MhUtils.cells.get(28);
        if (linked == null)
            try {
                linked = MhUtils.keep(28, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(28, null, _e);
            }
        try {
            return ((StringBuilder) object).toString();
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    private static MethodType objectsToStringBuilderType() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }
    /**
     * Cell 29: appends the suffix after the name and returns the same builder; a null String
     * appends the text null.
     */
    private static StringBuilder appendText(Object object, Object object1) {
        MhUtils linked = MhUtils.cells.get(29);
        if (linked == null)
            try {
                linked = MhUtils.keep(29, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", objectsToStringBuilderType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(29, null, _e);
            }
        try {
            return ((StringBuilder) object).append((String) object1);
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    /**
     * Cell 30: appends the input file's name; it has the same body as appendText but its own cell.
     */
    private static StringBuilder appendName(Object object, Object object1) {
        MhUtils linked = MhUtils.cells.get(30);
        if (linked == null)
            try {
                linked = MhUtils.keep(30, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", objectsToStringBuilderType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(30, null, _e);
            }
        try {
            return ((StringBuilder) object).append((String) object1);
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    /**
     * Cell 31: the last element of the path, without its directories.
     */
    private static String nameOf(Object path) {
        MhUtils linked = MhUtils.cells.get(31);
        if (linked == null)
            try {
                linked = MhUtils.keep(31, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(31, null, _e);
            }
        try {
            return ((File) path).getName();
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    /**
     * Cell 32: the file-path counterpart of runCipher, making the same transfer call on file
     * streams.
     */
    private static void runFileCipher(Object object, Object object1, Object object2) {
        MhUtils linked = MhUtils.cells.get(32);
        if (linked == null)
            try {
                linked = MhUtils.keep(32, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", threeObjectsToVoidType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(32, null, _e);
            }
        try {
            ((CipherTransfer) object).transfer((Session) object1, (String) object2);
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    /**
     * Cell 33: the signature after the file transfer.
     */
    private static Object fileCipherResult(Object object) {
        MhUtils linked = MhUtils.cells.get(33);
        if (linked == null)
            try {
                linked = MhUtils.keep(33, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", objectToObjectType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(33, null, _e);
            }
        try {
            return ((CipherTransfer) object).getSignature();
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    /**
     * Cell 42: runs StreamTransfer.transfer with the HashComputer for the in-memory digest.
     */
    private static void runDigest(Object object, Object object1) {
        MhUtils linked = MhUtils.cells.get(42);
        if (linked == null)
            try {
                linked = MhUtils.keep(42, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", objectsToVoidType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(42, null, _e);
            }
        try {
            ((StreamTransfer) object).transfer((HashComputer) object1);
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    /**
     * Cell 43: returns the digest output bytes.
     */
    private static Object digestResult(Object object) {
        MhUtils linked = MhUtils.cells.get(43);
        if (linked == null)
            try {
                linked = MhUtils.keep(43, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", objectToObjectType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(43, null, _e);
            }
        try {
            return ((ByteArrayOutputStream) object).toByteArray();
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    /**
     * Cell 52: the file-path counterpart of runDigest.
     */
    private static void runFileDigest(Object object, Object object1) {
        MhUtils linked = MhUtils.cells.get(52);
        if (linked == null)
            try {
                linked = MhUtils.keep(52, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", objectsToVoidType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(52, null, _e);
            }
        try {
            ((StreamTransfer) object).transfer((HashComputer) object1);
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    private static MethodType longObjectToObjectType() {
        return MethodType.methodType(Object.class, long.class, Object.class);
    }
    /**
     * Cell 61: the encoded certificate bytes for the alias, which getCertificate casts to byte[].
     */
    private static Object getCertificateBytes(long l, Object chars) {
        MhUtils linked = MhUtils.cells.get(61);
        if (linked == null)
            try {
                linked = MhUtils.keep(61, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", longObjectToObjectType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(61, null, _e);
            }
        try {
            return TransCryptWrap.getCertificateAsArrayOfByte(l, (String) chars);
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    private static MethodType objectsToCertificateType() {
        return MethodType.methodType(Certificate.class, Object.class, Object.class);
    }
    /**
     * Cell 62: parses one certificate from the stream; a CertificateException reaches the caller
     * of getCertificate unchanged.
     */
    private static Certificate generateCertificate(Object object, Object object1) {
        MhUtils linked = MhUtils.cells.get(62);
        if (linked == null)
            try {
                linked = MhUtils.keep(62, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", objectsToCertificateType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(62, null, _e);
            }
        try {
            return ((CertificateFactory) object).generateCertificate((InputStream) object1);
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    private static MethodType objectToCertificateFactoryType() {
        return MethodType.methodType(CertificateFactory.class, Object.class);
    }
    /**
     * Cell 63: looks up the factory by type name and throws CertificateException when no provider
     * supports that type.
     */
    private static CertificateFactory getCertificateFactory(Object chars) {
        MhUtils linked = MhUtils.cells.get(63);
        if (linked == null)
            try {
                linked = MhUtils.keep(63, MhUtils.createSite(lookupHandle(), MethodHandles.lookup(), "", objectToCertificateFactoryType(), ""), null);
            } catch (LinkageError _e) {
                linked = MhUtils.keep(63, null, _e);
            }
        try {
            return CertificateFactory.getInstance((String) chars);
        } catch (Throwable thrown) {
            throw MhUtils.passThrough(thrown);
        }
    }

    // Lazily linked call sites, one cell per site; a linkage failure is kept and rethrown on every use.
    private static final class MhUtils {
        /**
         * Holds 64 slots, indexed by the fixed cell numbers the helpers use; an index outside 0 to
         * 63 would throw IndexOutOfBoundsException. A slot only goes from null to an entry and
         * never back.
         */
        static final AtomicReferenceArray<MhUtils> cells = new AtomicReferenceArray<>(64);
        /**
         * As keep is called, an entry holds either a linked site or handle with error null, or a
         * LinkageError with value null.
         */
        final Object value;
        final LinkageError error;

        MhUtils(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores an entry only if the cell is still empty, then returns whatever the cell holds.
         * When two threads link the same cell at once, both get the first entry stored and the
         * second is dropped.
         */
        static MhUtils keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new MhUtils(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the stored value, or rethrows the stored LinkageError on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with arguments in the order lookup, name, type, extra;
         * arguments[2] must be the requested MethodType. The result must be a CallSite whose
         * target has exactly that type. Errors pass through as they are, while other throwables,
         * including the ClassCastException and WrongMethodTypeException raised here, become a
         * BootstrapMethodError, which the helpers catch as a LinkageError.
         */
        static Object createSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap that has at least two parameters, the first a Lookup. It passes the
         * bootstrap's result through an identity handle for the class in arguments[2], which casts
         * the result to that class. Failures are wrapped as in createSite.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError. A LinkageError cause is
         * returned as it is. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError, each keeping
         * the message.
         */
        static LinkageError failureOf(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the reflective exception's own cause when present, otherwise the
            // exception itself; initCause succeeds because the error was just built without one.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable unchanged, checked ones included: the cast to T is unchecked, so
         * Java requires no throws clause for checked types. The RuntimeException return type lets
         * callers write throw passThrough(x), although the method never returns.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException passThrough(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
