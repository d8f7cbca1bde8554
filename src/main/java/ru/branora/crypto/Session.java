/*
 * Session keeps a long handle and forwards signing operations for it to static methods of
 * TransCryptWrap. setName checks the name, stores it and starts a signature; update feeds bytes;
 * read returns the signature value; readNamed returns certificate bytes for the stored name.
 * Before its direct call, each private static helper fills one slot of the shared static
 * Linkage.cells array, either with a call site built through bootstrap or with the LinkageError
 * raised while building it. A slot is filled at most once, so linking work happens on the first
 * call through each helper. readNamed passes the stored name, which stays null until setName has
 * succeeded.
 */
package ru.branora.crypto;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Session {

    /**
     * Opaque identifier passed unchanged to every TransCryptWrap call; this class never creates,
     * checks or releases it.
     */
    private final long handle;

    /**
     * The name is checked before anything is stored, so a rejected name leaves both the old name
     * and the signature state as they were.
     */
    public void setName(String name) throws  IllegalArgumentException, SecurityException {
        if (!isEmpty(name)) {
            this.name = name;
        } else {
            throw new IllegalArgumentException(e$MonotonicCounter.F(""));

        }


        // Runs only after a valid name is stored, so every successful setName call starts a new
        // signature for this handle.
        startSignature(this.handle);
    }

    /**
     * Only a zero length is rejected here; negative lengths and lengths beyond array.length are
     * passed on to updateSignature unchecked.
     */
    public void update (byte[] array, int len) throws  IllegalArgumentException {
        if (len != 0) {
            write(handle, array, len);
        } else {
            throw new IllegalArgumentException(i$i.E(""));
        }
    }

    public byte[] read() throws  SecurityException {
        // The helper returns Object; a value that is not a byte[] fails here with
        // ClassCastException.
        return (byte[]) read(handle);
    }

    public byte[] readNamed() throws SecurityException {
        // Uses the name last accepted by setName, or null if setName has not yet succeeded.
        return (byte[]) readNamed(handle,name);
    }

    public Session(long handle) {
        this.handle = handle;
    }

    // Decodes the encoded call-site descriptor and resolves the target method handle.
    private static Object bootstrap(Object lookup, Object name, Object type,
            Object data) {
        // Any exception inside the try sets done to 2 and ends the loop, so the body runs at most
        // once and every failure ends in the BootstrapMethodError below, without its cause.
        int done = 0;

        while(done == 0) {
            try {

                int hash0 = 0;
                int hash1 = 0;
                int hash2 = 0;
                int hash3 = 0;
                int[] key = new int[4];

                // Accepts either a char[] or a String.
                int attempt = 0;
                char[] keyChars;
                while (true) {
                    // The first pass sets attempt and then tries a char[] cast; if that cast
                    // fails, continue re-enters with attempt non-zero and treats the value as a
                    // String instead.
                    if (attempt != 0){
                        keyChars = ((String) name).toCharArray();
                        break;
                    } else {
                        try {
                            attempt = 2;
                            keyChars = (char[]) name;
                        } catch (Exception e) {
                            continue;
                        }
                        break;
                    }
                }

                // Packs eight chars into four ints, the odd-index char in the upper 16 bits: chars
                // 0x41 and 0x42 give key[0] = 0x00420041; fewer than eight chars throws and ends
                // in BootstrapMethodError.
                key[0] = (keyChars[1] << 16 | keyChars[0]);
                key[1] = (keyChars[3] << 16 | keyChars[2]);
                key[2] = (keyChars[5] << 16 | keyChars[4]);
                key[3] = (keyChars[7] << 16 | keyChars[6]);

                attempt = 0;
                char[] chars;
                while (true) {
                    if (attempt != 0){
                        chars = ((String) data).toCharArray();
                        break;
                    } else {
                        try {
                            attempt += 2;
                            // A char[] argument is decoded in place, so the caller's array is
                            // overwritten; a String goes through toCharArray, which yields a new
                            // array.
                            chars = (char[]) data;
                        } catch (Exception e) {
                            continue;
                        }
                        break;
                    }
                }

                int length = chars.length;
                // The four hash words are never reset, so each block's keystream depends on every
                // earlier block as well as on the key.
                for (int i = 0; i < length; i++) {

                    // At the start of each block of eight chars, 48 rounds mix hash0/hash1 and
                    // hash2/hash3 with the key, cycling key[0] to key[3] and adding the round
                    // number j.
                    if (i % 8 == 0) {

                        for (int j = 0; j <= 47; j++) {
                            hash1 += hash0 + ((hash0 << 6) ^ (hash0 >> 8)) + (key[j % 4] + j);
                            hash0 += hash1 + ((hash1 << 6) ^ (hash1 >> 8)) + (key[j % 4] + j);
                            hash3 += hash2 + ((hash2 << 6) ^ (hash2 >> 8)) + (key[j % 4] + j);
                            hash2 += hash3 + ((hash3 << 6) ^ (hash3 >> 8)) + (key[j % 4] + j);
                        }

                    }

                    // Even positions XOR with the upper 16 bits of hash0 or hash2, odd positions
                    // with the low 16 bits of hash1 or hash3 kept by the char cast; positions 4 to
                    // 7 reuse the words of 0 to 3.
                    switch (i % 8) {
                        case 0:
                            chars[i] = (char)((hash0 >> 16) ^ chars[i]);
                            break;
                        case 1:
                            chars[i] = (char)(hash1 ^ chars[i]);
                            break;
                        case 2:
                            chars[i] = (char)((hash2 >> 16) ^ chars[i]);
                            break;
                        case 3:
                            chars[i] = (char)(hash3 ^ chars[i]);
                            break;
                        case 4:
                            chars[i] = (char)((hash0 >> 16) ^ chars[i]);
                            break;
                        case 5:
                            chars[i] = (char)(hash1 ^ chars[i]);
                            break;
                        case 6:
                            chars[i] = (char)((hash2 >> 16) ^ chars[i]);
                            break;
                        case 7:
                            chars[i] = (char)(hash3 ^ chars[i]);
                            break;
                    }

                }


                // Layout: [kind][class length][class][name length][name][descriptor]
                Class owner = Class.forName(new String(chars, 2, chars[1]));

                Object methodHandle;
                // A kind of 0xb8 resolves a static method, any other kind a virtual one. With
                // class length 3 the class occupies chars 2 to 4, the name length sits at index 5,
                // the name starts at 6, and the descriptor is the rest; types resolve through
                // Session's class loader.
                switch (chars[0]) {
                    case 0xb8: {
                        methodHandle = ((MethodHandles.Lookup)lookup).findStatic(
                                owner,
                                new String(chars, 2 + chars[1] + 1, (int) chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars,
                                        2 + chars[1] + chars[chars[1] + 2] + 1,
                                        chars.length - (2 + chars[1] + chars[chars[1] + 2] + 1)),
                                        Session.class.getClassLoader()));
                        break;
                    }
                    default: {
                        methodHandle = ((MethodHandles.Lookup)lookup).findVirtual(
                                owner,
                                new String(chars, 2 + chars[1] + 1, (int) chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars,
                                        2 + chars[1] + chars[chars[1] + 2] + 1,
                                        chars.length - (2 + chars[1] + chars[chars[1] + 2] + 1)),
                                        Session.class.getClassLoader()));
                    }
                }

                // asType adapts the resolved handle to the type the call site requested, and the
                // ConstantCallSite keeps that target permanently.
                return new ConstantCallSite(((MethodHandle)(methodHandle)).asType((MethodType) type));

            } catch (Exception e) {
                done = 2;
            }
        }

        throw new BootstrapMethodError();
    }
    /**
     * Slot 0 is filled before the check; the check itself is StringUtils.isEmpty, true for null or
     * a zero-length String, and a non-String value throws ClassCastException, rethrown unchanged
     * by pass.
     */
    private static boolean isEmpty(Object value) {
        Linkage linked;
        // Fast path: once slot 0 holds anything, even a recorded error, no further linking is
        // attempted.
        if ((linked = Linkage.cells.get(0)) == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",isEmptyType(), ""), null);
            } catch (LinkageError linkageError) {
                // Recording the error makes the slot non-null, so later calls skip linking instead
                // of failing again.
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            return org.apache.commons.lang.StringUtils.isEmpty((String) value);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }

    }

    /**
     * Slot 1 caches the handle to a static Session method of bootstrapType; get() rethrows a
     * recorded error on every call instead of retrying the lookup.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage lazyMethodhandle;
        if ((lazyMethodhandle = Linkage.cells.get(1)) == null) {
            try {
                lazyMethodhandle = Linkage.keep(1, MethodHandles.lookup().findStatic(Session.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException re) {
                // Reflective lookup failures are converted to the matching LinkageError so that
                // Linkage can store them.
                lazyMethodhandle = Linkage.keep(1, null, Linkage.failure(re));
            } catch (LinkageError linkageError) {
                lazyMethodhandle = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)lazyMethodhandle.get();
    }

    private static MethodType bootstrapType() {
        // Four Object parameters, matching the signature of bootstrap above.
        return MethodType.methodType(Object.class, new Class[] { Object.class, Object.class, Object.class, Object.class });
    }

    private static MethodType isEmptyType() {
        // Type that site checks against the target of the call site built for isEmpty.
        return MethodType.methodType(boolean.class, new Class[] { Object.class });
    }

    /**
     * Same pattern as isEmpty, using slot 2 and releaseType.
     */
    private static void startSignature(long id) {
        Linkage linked;
        if ((linked = Linkage.cells.get(2)) == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",releaseType(), ""), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(2, null, linkageError);
            }
        }
        try {
            TransCryptWrap.initSignature(id);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType releaseType() {
        // Type that site checks for the startSignature call site: void, taking one long.
        return MethodType.methodType(void.class, new Class[] { long.class });
    }

    /**
     * Same pattern, using slot 3; the length is forwarded exactly as update received it.
     */
    private static void write(long handle, byte[] array, int len) {
        Linkage linked;
        if ((linked = Linkage.cells.get(3)) == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",writeType(), ""), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            TransCryptWrap.updateSignature(handle, array, len);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType writeType() {
        return MethodType.methodType(void.class, new Class[] { long.class, byte[].class, int.class });
    }

    /**
     * Same pattern, using slot 4.
     */
    private static Object read(long handle) {
        Linkage linked;
        if ((linked = Linkage.cells.get(4)) == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",readType(), ""), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(4, null, linkageError);
            }
        }
        try {
            return TransCryptWrap.getSignatureValue(handle);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType readType() {
        return MethodType.methodType(Object.class, new Class[] { long.class });
    }

    /**
     * Same pattern, using slot 5; a non-String name fails the cast with ClassCastException, which
     * pass rethrows unchanged.
     */
    private static Object readNamed(long handle, Object name) {
        Linkage linked;
        if ((linked = Linkage.cells.get(5)) == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",readNamedType(), ""), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return TransCryptWrap.getCertificateAsArrayOfByte(handle, (String) name);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType readNamedType() {
        return MethodType.methodType(Object.class, new Class[] { long.class, Object.class });
    }



    /**
     * One cache entry holding either a linked value or the LinkageError raised while linking it.
     */
    private static final class Linkage
    {
        static final AtomicReferenceArray<Linkage> cells;

        final Object value;

        final LinkageError error;

        Linkage(final Object value,final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first stored entry, so when threads race, each of them gets
         * back the winning entry and the other values are dropped.
         */
        static Linkage keep(final int i, final Object value, final LinkageError error) {
            Linkage.cells.compareAndSet(i, null, new Linkage(value, error));
            return Linkage.cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The arguments are passed in the order (lookup, name, type, data), so array[2] is the
         * requested type. The result must be a CallSite whose target type equals it; Errors pass
         * through unchanged, and any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments;
                if ((invokeWithArguments = methodHandle.invokeWithArguments(array)) instanceof CallSite) {
                    if (((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                        return invokeWithArguments;
                    }
                    throw new WrongMethodTypeException();
                } else {
                    throw new ClassCastException();
                }
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // Requires at least two parameters with a Lookup first; the identity handle for
                // array[2] then checks that the result has the requested class.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is. Otherwise the last matching instanceof check
            // picks the error type, IncompatibleClassChangeError being the default, and the cause
            // is set to the original cause or, when there is none, to the exception itself.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() != null) ? ex.getCause() : ex);
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // The cast to T is erased, so any Throwable, checked ones included, is rethrown
            // unchanged without being declared; the RuntimeException return type lets callers
            // write throw.
            throw (T) t;
        }

        static {
            // Six slots, one for each index 0 to 5 used by the helpers above.
            cells = new AtomicReferenceArray(6);
        }
    }


    /**
     * Set only by setName to a non-empty value; read by readNamed.
     */
    private String name;
}
