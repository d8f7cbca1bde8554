/*
 * Frame holds a tag, a byte buffer and a length, and write serializes them as one tag byte, then
 * the length as two bytes with the low byte first, then the first length bytes of the buffer. Each
 * of the three output steps goes through a static helper that first tries, once, to build a call
 * site through the bootstrap handle. The helper stores either that site or the LinkageError it
 * raised in a shared four-cell atomic array, and then writes to the stream directly. pg is that
 * bootstrap: it derives a key from the call-site name, runs a keystream over the descriptor
 * characters and resolves a static or virtual method from the result. Cells 0, 2 and 3 belong to
 * the write helpers, and cell 1 caches the bootstrap handle itself.
 */
package ru.branora.crypto;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class Frame {
    /**
     * Largest buffer size the constructor accepts; it bounds data.length, not the length argument.
     */
    static final int MAX_LENGTH = 16381;

    private final byte[] data;
    private final int tag;
    private final int length;

    /**
     * The buffer is stored as given, not copied, so later changes by the caller show up in what
     * write emits.
     */
    public Frame(int tag, byte[] data, int length) throws IllegalArgumentException {
        if (data == null)
            throw new IllegalArgumentException(e$MonotonicCounter.F(""));
        if (data.length > MAX_LENGTH)
            throw new IllegalArgumentException(e$MonotonicCounter.F(""));
        this.data = data;
        this.tag = tag;
        this.length = length;
    }

    public final void write(OutputStream stream) throws IOException, IllegalArgumentException {
        if (stream == null)
            throw new IllegalArgumentException(e$MonotonicCounter.F(""));
        // OutputStream.write(int) keeps only the low 8 bits, so a tag of 1 is written as the
        // single byte 0x01.
        writeByte(stream, tag);
        // Little-endian 16-bit length: 300 (0x012C) becomes the bytes 0x2C then 0x01; bits above
        // 16 are dropped.
        writeBytes(stream, new byte[]{(byte) length, (byte) (length >> 8)});
        writeRange(stream, data, 0, length);
    }

    // Bootstrap for the call sites below: decodes the target class, method name and
    // descriptor from the encoded descriptor and binds the resolved method.
    private static Object pg(Object lookup, Object name, Object type, Object descriptor) {
        // Set to 2 at the top of the try, so any exception ends the loop after one pass and falls
        // through to the BootstrapMethodError at the end.
        int attempted = 0;
        while (attempted == 0) {
            MethodHandle target;
            try {
                attempted = 2;
                int s0 = 0;
                int s1 = 0;
                int s2 = 0;
                int s3 = 0;
                int[] key = new int[4];
                int nameAttempt = 0;
                char[] nameChars;
                // Accepts the name as either a char[] or a String: the first pass tries the array
                // cast, and a failed cast retries with nameAttempt already set, taking the String
                // branch.
                while (true) {
                    if (nameAttempt != 0) {
                        nameChars = ((String) name).toCharArray();
                        break;
                    }
                    try {
                        nameAttempt = 2;
                        nameChars = (char[]) name;
                    } catch (Exception castFailure) {
                        continue;
                    }
                    break;
                }
                // Each key word packs two name characters, the even one in the low 16 bits: 'a'
                // (0x61) then 'b' (0x62) give 0x00620061. Names shorter than eight characters fail
                // here and end as BootstrapMethodError.
                key[0] = nameChars[1] << Character.SIZE | nameChars[0];
                key[1] = nameChars[3] << Character.SIZE | nameChars[2];
                key[2] = nameChars[5] << Character.SIZE | nameChars[4];
                key[3] = nameChars[7] << Character.SIZE | nameChars[6];
                int descriptorAttempt = 0;
                char[] chars;
                // Same char[]-or-String handling as for the name; a char[] descriptor is decoded
                // in place, overwriting the caller's array.
                while (true) {
                    if (descriptorAttempt != 0) {
                        chars = ((String) descriptor).toCharArray();
                        break;
                    }
                    try {
                        descriptorAttempt += 2;
                        chars = (char[]) descriptor;
                    } catch (Exception castFailure) {
                        continue;
                    }
                    break;
                }
                int index = 0;
                int count = chars.length;
                while (index < count) {
                    // Every eight characters the four state words are stirred through 48 rounds,
                    // each using key word round % 4 plus the round number; the state carries over
                    // between blocks, so each block gets fresh keystream.
                    if (index % 8 == 0) {
                        int round = 0;
                        while (round <= 47) {
                            s1 += s0 + (s0 << 6 ^ s0 >> 8) + (key[round % 4] + round);
                            s0 += s1 + (s1 << 6 ^ s1 >> 8) + (key[round % 4] + round);
                            s3 += s2 + (s2 << 6 ^ s2 >> 8) + (key[round % 4] + round);
                            s2 += s3 + (s3 << 6 ^ s3 >> 8) + (key[round % 4] + round);
                            ++round;
                        }
                    }
                    // Positions 0 and 4 take the high 16 bits of s0, 1 and 5 the low 16 bits of
                    // s1, 2 and 6 the high bits of s2, and 3 and 7 the low bits of s3, each XORed
                    // into the character.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (s0 >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (s1 ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (s2 >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (s3 ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (s0 >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (s1 ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (s2 >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (s3 ^ chars[index]);
                            break;
                    }
                    index++;
                }
                // Decoded layout: chars[1] is the class-name length n with the name at 2,
                // chars[n+2] is the method-name length m with the name at n+3, and the descriptor
                // runs from n+m+3 to the end. With n=5 and m=4 the class is chars 2..6, m sits at
                // 7, the name is 8..11 and the descriptor starts at 12.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle resolved;
                // The first decoded character picks the lookup: the listed constant selects
                // findStatic, and anything else selects findVirtual.
                switch (chars[0]) {
                    case '\u00b8':
                        resolved = ((MethodHandles.Lookup) lookup).findStatic(
                                owner,
                                new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars,
                                                chars[1] + chars[chars[1] + 2] + 3,
                                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                        Frame.class.getClassLoader()));
                        break;
                    default:
                        resolved = ((MethodHandles.Lookup) lookup).findVirtual(
                                owner,
                                new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars,
                                                chars[1] + chars[chars[1] + 2] + 3,
                                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                        Frame.class.getClassLoader()));
                        break;
                }
                // Adapts the resolved handle to the type the call site asked for, so a mismatch
                // surfaces here as an exception.
                target = resolved.asType((MethodType) type);
            } catch (Exception failure) {
                continue;
            }
            return new ConstantCallSite(target);
        }
        throw new BootstrapMethodError();
    }

    private static void writeByte(Object stream, int value) {
        // Cell 0 is filled only on the first call, or by whichever thread wins the compareAndSet
        // in keep.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", writeByteType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                // A failed link is remembered as well, so later calls skip the bootstrap and go
                // straight to the write.
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            ((OutputStream) stream).write(value);
        } catch (Throwable thrown) {
            // Rethrows the stream's IOException unchecked, since this helper declares no checked
            // exceptions.
            throw Linkage.pass(thrown);
        }
    }

    private static void writeBytes(Object stream, byte[] bytes) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", writeBytesType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try {
            ((OutputStream) stream).write(bytes);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void writeRange(Object stream, byte[] bytes, int offset, int count) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", writeRangeType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            ((OutputStream) stream).write(bytes, offset, count);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        /**
         * One slot per cached link, indexed as described at the top of the file; a null slot means
         * not yet attempted.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        /**
         * Calls the bootstrap with (lookup, name, type, descriptor) and requires a CallSite whose
         * target type equals the requested type in args[2]. Errors pass through unchanged, and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object built = bootstrap.invokeWithArguments(args);
                if (!(built instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) built).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return built;
            } catch (Error error) { throw error; } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) { throw error; } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first value stored in a cell survives; the re-read makes every racing
            // caller return that same winner.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every read, so one failed link keeps failing the
            // same way.
            if (error != null) throw error;
            return value;
        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype; later checks override
         * earlier ones, and the default is IncompatibleClassChangeError. A LinkageError cause is
         * returned as is, and otherwise the deepest available cause is attached.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle or the error from the first lookup, and both paths end in
        // linkage.get(), so a failure is thrown from here.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage != null) return (MethodHandle) linkage.get();
        try {
            // Looks up a static method of Frame whose signature is four Objects returning Object,
            // the same shape as pg.
            MethodHandle handle = java.lang.invoke.MethodHandles.lookup().findStatic(
                Frame.class, "", bootstrapType());
            linkage = Linkage.keep(1, handle, null);
        } catch (ReflectiveOperationException error) {
            linkage = Linkage.keep(1, null, Linkage.failure(error));
        } catch (LinkageError error) {
            linkage = Linkage.keep(1, null, error);
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Every parameter is Object so that the bootstrap can take the name and descriptor either
        // as String or as char[].
        Class<?>[] parameters = {
            java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, java.lang.Object.class
        };
        return MethodType.methodType(java.lang.Object.class, parameters);
    }

    private static MethodType writeByteType() {
        // These types must match the helper signatures exactly, because site compares the
        // call-site target type with them using equals.
        Class<?>[] parameters = {java.lang.Object.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodType writeBytesType() {
        Class<?>[] parameters = {java.lang.Object.class, byte[].class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodType writeRangeType() {
        Class<?>[] parameters = {java.lang.Object.class, byte[].class, int.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }
}
