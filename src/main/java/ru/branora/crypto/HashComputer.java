/*
 * Computes a message digest over bytes or text passed to the update methods and returns it from
 * digest. The public methods delegate to private static helpers. On first use, each helper links a
 * call site through the bootstrap method and records the outcome in its own slot of Linkage.cells.
 * It then makes the direct MessageDigest, StringUtils or String call and rethrows any failure
 * unchanged through Linkage.pass. One MessageDigest per instance is shared by all calls, so
 * updates accumulate until digest is called.
 */
package ru.branora.crypto;

import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Класс позволяет вычислять хэш от данных.
 */
public final class HashComputer {

    /**
     * Created once in the constructor and accumulates every update until digest(); MessageDigest
     * is not thread-safe, so feeding one instance from several threads needs outside locking.
     */
    private final MessageDigest digest;

    /**
     * Конструктор вычислителя хэша
     *
     * @throws NoSuchAlgorithmException если алгоритм хэширования недоступен
     */
    public HashComputer() throws NoSuchAlgorithmException {
        // The algorithm name comes from e$MonotonicCounter.F; if no provider has that algorithm,
        // getInstance's NoSuchAlgorithmException reaches the caller through Linkage.pass even
        // though createDigest does not declare it.
        digest = createDigest(e$MonotonicCounter.F(""));
    }

    /**
     * Обновляет хэш (шаблон) вычислителя обрабатываемыми данными.
     *
     * @param data   накапливаемые данные для вычисления хэша
     * @param offset смещение накапливаемых данных в массиве
     * @param length размер накапливаемых (обновляемых) данных
     */
    public final void update(final byte[] data, final int offset, final int length) throws IllegalArgumentException {
        // MessageDigest.update rejects a null array, or an offset and length that do not fit
        // inside it, with IllegalArgumentException, which passes through unchanged; e.g. a 10-byte
        // array with offset 8 and length 4 fails.
        updateDigest(digest, data, offset, length);
    }

    /**
     * Обновляет хэш (шаблон) вычислителя обрабатываемыми данными.
     *
     * @param str накапливаемые данные в виде строки
     */
    public final void update(String str) throws IllegalArgumentException {
        // StringUtils.isEmpty is true for both null and a zero-length string, so both are rejected
        // before any bytes reach the digest.
        if (isEmptyText(str)) {
            throw new IllegalArgumentException(i$i.E(""));
        }
        // getBytes uses the platform default charset, so the same text can hash differently on
        // JVMs with different defaults.
        byte[] bytes = (byte[]) textToBytes(str);
        updateBytes(digest, bytes);
    }

    /**
     * Завершает выполнение операций хэширования.
     *
     * @return хэш от накопленных данных
     */
    public final byte[] digest() {
        // MessageDigest.digest finishes the hash and resets the digest, so the next update starts
        // a fresh hash on the same instance.
        return (byte[]) finishDigest(digest);
    }

    // Decodes the owner class, method name and descriptor from the call-site data and binds the call site to that method.
    private static Object bootstrap(Object lookup, Object name, Object type, Object data) {
        MethodHandle handle;
        try {
            // The name argument may arrive as a char array or a String; a failed cast falls back
            // to the String form.
            char[] key;
            try {
                key = (char[]) name;
            } catch (Exception castError) {
                key = ((String) name).toCharArray();
            }
            // Packs the first eight name chars into four 32-bit words, each odd-index char as the
            // high half over the preceding even-index char, e.g. 0x0041 at index 0 and 0x0042 at
            // index 1 give 0x00420041; a name shorter than eight chars throws and ends as
            // BootstrapMethodError.
            int[] keyWords = new int[4];
            keyWords[0] = key[1] << 16 | key[0];
            keyWords[1] = key[3] << 16 | key[2];
            keyWords[2] = key[5] << 16 | key[4];
            keyWords[3] = key[7] << 16 | key[6];
            char[] chars;
            try {
                // When data is a char array it is transformed in place, so that array no longer
                // holds its original contents afterwards.
                chars = (char[]) data;
            } catch (Exception castError) {
                chars = ((String) data).toCharArray();
            }
            // All four state words start at zero, so the same key and data always produce the same
            // output.
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            int length = chars.length;
            for (int i = 0; i < length; i++) {
                // Before chars 0, 8, 16 and so on, 48 mixing rounds advance all four state words,
                // so each block of eight chars is combined with state that depends on the key and
                // on how many blocks came before.
                if (i % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        state1 += state0 + (state0 << 6 ^ state0 >> 8) + (keyWords[round % 4] + round);
                        state0 += state1 + (state1 << 6 ^ state1 >> 8) + (keyWords[round % 4] + round);
                        state3 += state2 + (state2 << 6 ^ state2 >> 8) + (keyWords[round % 4] + round);
                        state2 += state3 + (state3 << 6 ^ state3 >> 8) + (keyWords[round % 4] + round);
                    }
                }
                // Positions 0 to 3 and 4 to 7 of a block reuse the same state words: even
                // positions take the high 16 bits of state0 or state2, odd positions the low 16
                // bits of state1 or state3 through the char cast.
                switch (i % 8) {
                    case 0:
                        chars[i] = (char) (state0 >> 16 ^ chars[i]);
                        break;
                    case 1:
                        chars[i] = (char) (state1 ^ chars[i]);
                        break;
                    case 2:
                        chars[i] = (char) (state2 >> 16 ^ chars[i]);
                        break;
                    case 3:
                        chars[i] = (char) (state3 ^ chars[i]);
                        break;
                    case 4:
                        chars[i] = (char) (state0 >> 16 ^ chars[i]);
                        break;
                    case 5:
                        chars[i] = (char) (state1 ^ chars[i]);
                        break;
                    case 6:
                        chars[i] = (char) (state2 >> 16 ^ chars[i]);
                        break;
                    case 7:
                        chars[i] = (char) (state3 ^ chars[i]);
                        break;
                    // i is never negative, so i % 8 is always 0 to 7 and this branch is not
                    // reached.
                    default:
                        break;
                }
            }
            // The decoded layout: chars[0] picks static or virtual lookup, chars[1] is the owner
            // class name length with the name from index 2, index chars[1] + 2 holds the method
            // name length, then the name, then the descriptor to the end; e.g. chars[1] = 5 and
            // name length 3 put the name at 8 to 10 and the descriptor from 11.
            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            MethodHandle target;
            switch (chars[0]) {
                // 0xB8 is the invokestatic opcode
                case '\u00b8':
                    // The descriptor is resolved with HashComputer's class loader, so every type
                    // it names must be visible to that loader.
                    target = ((MethodHandles.Lookup) lookup)
                            .findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                            chars.length - (chars[1] + chars[chars[1] + 2] + 3)), HashComputer.class.getClassLoader()));
                    break;
                // Any other first char resolves a virtual method on the owner instead.
                default:
                    target = ((MethodHandles.Lookup) lookup)
                            .findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                            chars.length - (chars[1] + chars[chars[1] + 2] + 3)), HashComputer.class.getClassLoader()));
                    break;
            }
            // asType adapts the found method to the call-site type, e.g. casting Object arguments
            // to the real receiver and parameter types; a mismatch it cannot adapt throws and
            // becomes BootstrapMethodError.
            handle = target.asType((MethodType) type);
        } catch (Exception error) {
            // Every failure, including bad casts and index errors from a malformed name or data,
            // is reported the same way and without the original cause.
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite fixes its target permanently, so each site is linked only once.
        return new ConstantCallSite(handle);
    }

    private static java.security.MessageDigest createDigest(java.lang.Object algorithm) {
        // Slot 0 records, once, either the linked call site or the LinkageError from linking; the
        // lookup itself is then done by MessageDigest.getInstance directly.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
            try {
                // Linkage.site calls the bootstrap with a lookup, a name, createDigestType and a
                // data string, and checks that the linked target has exactly createDigestType.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", createDigestType(), ""), null);
            }
            catch (java.lang.LinkageError error)
            {
                // Storing the error means a failed link is not retried on later calls.
                linked = Linkage.keep(0, null, error);
            }
        try
        {
            return MessageDigest.getInstance((String) algorithm);
        } catch (java.lang.Throwable thrown) {
            // pass rethrows the original throwable, checked ones such as NoSuchAlgorithmException
            // included, without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves, once, a static method of HashComputer with the four-Object signature of
     * bootstrapType and keeps it in slot 1; every other helper links through this handle.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(HashComputer.class, "", bootstrapType()), null);
            }
            catch (java.lang.ReflectiveOperationException error)
            {
                // A reflective exception is turned into the matching LinkageError so it can be
                // stored and rethrown unchecked.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (java.lang.LinkageError error)
            {
                linked = Linkage.keep(1, null, error);
            }
        // get rethrows a stored LinkageError on every call, so a failed lookup keeps failing.
        return (java.lang.invoke.MethodHandle)linked.get();
    }

    /**
     * Matches bootstrap's signature: four Object parameters returning Object.
     */
    private static java.lang.invoke.MethodType bootstrapType()
    {
        java.lang.Class<?>[] parameters = { java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, java.lang.Object.class };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }
    /**
     * One Object parameter returning MessageDigest, the shape of createDigest.
     */
    private static java.lang.invoke.MethodType createDigestType()
    {
        java.lang.Class<?>[] parameters = { java.lang.Object.class };
        return java.lang.invoke.MethodType.methodType(java.security.MessageDigest.class, parameters);
    }
    /**
     * Uses slot 2; the range checks on offset and length come from MessageDigest.update.
     */
    private static void updateDigest(java.lang.Object digest, byte[] datas, int offset, int len)
    {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", updateDigestType(), ""), null);
        }
        catch (java.lang.LinkageError error)
        {
            linked = Linkage.keep(2, null, error);
        }
        try
        {
            ((MessageDigest) digest).update(datas, offset, len);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * An Object receiver, a byte array and two ints, returning void, matching updateDigest's
     * parameters.
     */
    private static java.lang.invoke.MethodType updateDigestType()
    {
        java.lang.Class<?>[] parameters = { java.lang.Object.class, byte[].class, java.lang.Integer.TYPE, java.lang.Integer.TYPE };
        return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, parameters);
    }
    /**
     * Uses slot 3; the check itself is StringUtils.isEmpty, true for null or a zero-length string.
     */
    private static boolean isEmptyText(java.lang.Object text)
    {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", isEmptyTextType(), ""), null);
        }
        catch (java.lang.LinkageError error)
        {
            linked = Linkage.keep(3, null, error); }
        try {
            return org.apache.commons.lang.StringUtils.isEmpty((String) text);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType isEmptyTextType() {
        java.lang.Class<?>[] parameters = { java.lang.Object.class };
        return java.lang.invoke.MethodType.methodType(java.lang.Boolean.TYPE, parameters);
    }
    /**
     * Uses slot 4 and shares objectToObjectType with finishDigest, since both map one Object to
     * one Object.
     */
    private static java.lang.Object textToBytes(java.lang.Object text) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null)
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType(), ""), null);
            }
            catch (java.lang.LinkageError error)
            {
                linked = Linkage.keep(4, null, error);
            }
        try
        {
            return ((String) text).getBytes();
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType objectToObjectType() {
        java.lang.Class<?>[] parameters = { java.lang.Object.class };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }
    /**
     * Uses slot 5 and feeds the whole array, so an empty array leaves the digest unchanged.
     */
    private static void updateBytes(java.lang.Object digest, byte[] message) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null)
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", updateBytesType(), ""), null);
            }
            catch (java.lang.LinkageError error)
            {
                linked = Linkage.keep(5, null, error);
            }
        try
        {
            ((MessageDigest) digest).update(message);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType updateBytesType() {
        java.lang.Class<?>[] parameters = { java.lang.Object.class, byte[].class };
        return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, parameters);
    }
    /**
     * Uses slot 6; returns the finished hash array and leaves the digest reset.
     */
    private static java.lang.Object finishDigest(java.lang.Object digest) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null)
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType(), ""), null);
            }
            catch (java.lang.LinkageError error)
            {
                linked = Linkage.keep(6, null, error);
            }
        try
        {
            return ((MessageDigest) digest).digest();
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Per-slot record of one linkage attempt, holding either the linked value or the LinkageError
     * raised while linking.
     */
    private static final class Linkage
    {
        /**
         * Seven slots indexed 0 to 6, one per helper; a null slot means linking has not run yet.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        Linkage(java.lang.Object value, java.lang.LinkageError error)
        {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int id, java.lang.Object value, java.lang.LinkageError error) {
            // compareAndSet lets only the first writer fill a slot; a losing thread gets the
            // winner's entry back, so all callers see one outcome.
            cells.compareAndSet(id, null, new Linkage(value, error));
            return (Linkage)cells.get(id);
        }

        java.lang.Object get()
        {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            try
            {
                java.lang.Object value = bootstrap.invokeWithArguments(args);
                // args are lookup, name, type and data, so args[2] is the expected method type and
                // the linked target must match it exactly.
                if (!(value instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                if (!((java.lang.invoke.CallSite)value).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return value;
            }
            catch (java.lang.Error e)
            {
                // Errors pass through as they are; any other throwable from the bootstrap is
                // wrapped in BootstrapMethodError.
                throw e;
            } catch (java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        /**
         * Needs a bootstrap taking at least two arguments with a Lookup first; args[2] is the
         * expected class, and the identity handle of that type casts the bootstrap result,
         * throwing if it does not fit.
         */
        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) {
                    throw new java.lang.BootstrapMethodError();
                }
                java.lang.Class<?> returnType = (java.lang.Class<?>)args[2];
                return java.lang.invoke.MethodHandles.identity(returnType).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (java.lang.Error e)
            {
                throw e;
            } catch (java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        /**
         * An existing LinkageError cause is returned as is; otherwise IllegalAccessException
         * becomes IllegalAccessError, NoSuchMethodException NoSuchMethodError,
         * NoSuchFieldException NoSuchFieldError, and anything else IncompatibleClassChangeError.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
            if ((e.getCause() instanceof java.lang.LinkageError)) {
                return (java.lang.LinkageError)e.getCause();
            }

            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(e.getMessage());
            if ((e instanceof java.lang.IllegalAccessException)) {
                error = new java.lang.IllegalAccessError(e.getMessage());
            }
            if ((e instanceof java.lang.NoSuchMethodException)) {
                error = new java.lang.NoSuchMethodError(e.getMessage());
            }
            if ((e instanceof java.lang.NoSuchFieldException)) {
                error = new java.lang.NoSuchFieldError(e.getMessage());
            }
            // The cause is the underlying cause when present, else the reflective exception
            // itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so any throwable, checked or not, is thrown as is; the
         * RuntimeException return type only lets callers write throw pass(...) and is never
         * produced.
         */
        @SuppressWarnings("unchecked")
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable t) throws T {
            throw ((T)t);
        }
    }
}
