/*
 * Copies an input stream to an output stream inside a small frame and digests the payload along
 * the way. `transfer` writes a header, a 4-byte int, every chunk read from the input, and finally
 * the digest bytes as a trailer. Each stream or digest step goes through a private static helper.
 * On first use, the helper links a call site through `bootstrap` and stores the result in its own
 * cell of the shared `Linkage.cells` array; it then performs the operation directly. Any throwable
 * from these steps is rethrown unchanged through `Linkage.pass`, so checked `IOException`s reach
 * the caller of `transfer`.
 */
package ru.branora.crypto;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds one input/output pair; neither stream is closed or flushed here, so the caller keeps
 * ownership of both.
 */
public final class StreamTransfer {

   private final InputStream input;
   private final OutputStream output;

   /**
    * Rejects a null stream with `IllegalArgumentException`, checking the input first, so a
    * half-built transfer can never exist.
    */
   public StreamTransfer(InputStream in, OutputStream out) {
      if (in == null) {
         throw new IllegalArgumentException(e$MonotonicCounter.F(""));
      }
      if (out == null) {
         throw new IllegalArgumentException(e$MonotonicCounter.F(""));
      }
      this.input  = in;
      this.output = out;
   }

   public void transfer(HashComputer digest) throws IOException {
      // The header is the platform-default-charset encoding of a string built by
      // `e$MonotonicCounter.F`.
      byte[] header = (byte[]) headerBytes(e$MonotonicCounter.F(""));
      writeHeader(output, header);
      // `DataOutputStream` adds no buffering, so the 4-byte big-endian int lands directly between
      // the header and the payload chunks.
      DataOutputStream payload = new DataOutputStream(output);
      writeInt(payload, 1);
      // The digest is seeded with a string before any payload bytes, so the trailer covers that
      // string plus the payload but never the header or the int.
      initDigest(digest, e$MonotonicCounter.F(""));
      byte[] buffer = new byte[8192];
      int bytesRead;
      // `read` returns -1 only at end of stream; a 0-byte read just runs the loop again, and each
      // chunk is hashed before it is written.
      while ((bytesRead = readChunk(input, buffer, 0, buffer.length)) != -1) {
         updateDigest(digest, buffer, 0, bytesRead);
         writeChunk(output, buffer, 0, bytesRead);
      }
      // The trailer is whatever `digest()` returns, written last with no length prefix.
      byte[] trailer = (byte[]) finishDigest(digest);
      writeTrailer(output, trailer);
   }

   // Decodes the packed owner, name and descriptor of the call target and links it as a constant call site
   private static Object bootstrap(Object lookup, Object seed, Object callType, Object encoded) {
	    MethodHandle handle;
	    try {
	        // A `char[]` seed is used as is; a `String` fails the cast and falls back to
	        // `toCharArray()`.
	        char[] seedChars;
	        try {
	            seedChars = (char[]) seed;
	        } catch (Exception e) {
	            seedChars = ((String) seed).toCharArray();
	        }
	        // Each key word packs two chars, with the odd-indexed one on top; for example, chars
	        // 0x0001 and 0x0002 give k0 = 0x00020001. The seed therefore needs at least eight
	        // chars.
	        int k0 = seedChars[1] << 16 | seedChars[0];
	        int k1 = seedChars[3] << 16 | seedChars[2];
	        int k2 = seedChars[5] << 16 | seedChars[4];
	        int k3 = seedChars[7] << 16 | seedChars[6];
	        int[] key = new int[]{k0, k1, k2, k3};

	        // A `char[]` argument is decoded in place, so the caller's array is overwritten.
	        char[] data;
	        try {
	            data = (char[]) encoded;
	        } catch (Exception e) {
	            data = ((String) encoded).toCharArray();
	        }
	        // Four 32-bit state words start at zero, so the output depends only on the key and the
	        // char position.
	        int a = 0, b = 0, c = 0, d = 0;
	        for (int i = 0, n = data.length; i < n; ++i) {
	            // the key stream state is stirred once per block of eight chars
	            if (i % 8 == 0) {
	                for (int round = 0; round <= 47; round++) {
	                    b += a + (a << 6 ^ a >> 8) + (key[round % 4] + round);
	                    a += b + (b << 6 ^ b >> 8) + (key[round % 4] + round);
	                    d += c + (c << 6 ^ c >> 8) + (key[round % 4] + round);
	                    c += d + (d << 6 ^ d >> 8) + (key[round % 4] + round);
	                }
	            }
	            // Even slots XOR with the high 16 bits of `a` or `c`; odd slots XOR with the low
	            // 16 bits of `b` or `d`, because the `char` cast drops the upper half. For
	            // example, `b` = 0x12345678 masks slot 1 with 0x5678.
	            switch (i % 8) {
	                case 0: data[i] = (char) (a >> 16 ^ data[i]); break;
	                case 1: data[i] = (char) (b ^ data[i]); break;
	                case 2: data[i] = (char) (c >> 16 ^ data[i]); break;
	                case 3: data[i] = (char) (d ^ data[i]); break;
	                case 4: data[i] = (char) (a >> 16 ^ data[i]); break;
	                case 5: data[i] = (char) (b ^ data[i]); break;
	                case 6: data[i] = (char) (c >> 16 ^ data[i]); break;
	                case 7: data[i] = (char) (d ^ data[i]); break;
	                default: break;
	            }
	        }

	        // Decoded layout: `data[0]` selects the lookup kind and `data[1]` holds the owner name
	        // length L, with the owner text from index 2.
	        Class<?> owner = Class.forName(new String(data, 2, data[1]));
	        // `data[L+2]` holds the method name length M, with the name from index L+3. For
	        // example, L=3 and M=2 put the name at 6..7.
	        String name = new String(data, data[1] + 3, data[data[1] + 2]);
	        // The descriptor fills the rest, starting at L+M+3 (index 8 in the example above).
	        String descStr = new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3));

	        MethodHandle target;
	        // Any selector other than 0xB8 is resolved as a virtual method, whose receiver becomes
	        // the handle's first parameter.
	        switch (data[0]) {
	            // 0xB8 is the invokestatic opcode
	            case '\u00b8': target = ((MethodHandles.Lookup) lookup).findStatic(owner, name, MethodType.fromMethodDescriptorString(descStr, StreamTransfer.class.getClassLoader())); break;
	            default: target = ((MethodHandles.Lookup) lookup).findVirtual(owner, name, MethodType.fromMethodDescriptorString(descStr, StreamTransfer.class.getClassLoader())); break;
	        }
	        // `asType` adapts the found handle to the call-site type, for example boxing or
	        // casting `Object` parameters.
	        handle = target.asType((MethodType) callType);
	    } catch (Exception e) {
	        throw new BootstrapMethodError();
	    }

	    return new ConstantCallSite(handle);
	}

   /**
    * Fills its cell with a call site typed `(Object)Object` the first time, then returns the bytes
    * of the given string.
    */
   private static Object headerBytes(Object o1) {
	      Object h1 = Linkage.cells.get("".length()); 	      
	      		  Object linkage;
	      		  if (h1 == null) {
	      			  try {
	      				  linkage = Linkage.keep("".length(), 
	      						  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",objectToObjectType(),""), null);
	      		  } catch (LinkageError e){
	      			linkage = Linkage.keep("".length(), null, e);
	      		  }
	      		  } else {
	      			  linkage = h1;
	      		  }
	      		try {
	      			return ((String) o1).getBytes();
	      		} catch (Throwable t) {
	      			throw Linkage.pass(t);
	      		}
   }

   /**
    * Resolves a static method of this class with the four-`Object` bootstrap shape and stores it
    * in its own cell. Lookup failures are mapped by `Linkage.failure` and stored, so every later
    * call rethrows the same error from `get()`.
    */
   private static MethodHandle bootstrapHandle() {
	   Object h2 = Linkage.cells.get("".length() + 1);
	   Object linkage;
	   if (h2 == null) {
		   try {
			   linkage = Linkage.keep("".length() + 1, MethodHandles.lookup().findStatic(StreamTransfer.class, "", bootstrapType()), null);
		   } catch (ReflectiveOperationException o1) {
			   linkage = Linkage.keep("".length() + 1, null, Linkage.failure(o1));
		   } catch (LinkageError o2){
			   linkage = Linkage.keep("".length() + 1, null, o2);  
		   }
	   } else {
		   linkage = h2;
	   }
	   return (MethodHandle)((Linkage) linkage).get();
   }

   /**
    * Shape shared by the bootstrap target and its caller: four `Object` arguments in, `Object`
    * out.
    */
   private static MethodType bootstrapType() { 
      return MethodType.methodType(Object.class, new Class<?>[] {Object.class, Object.class, 
    		  Object.class, Object.class});
   }

   private static MethodType objectToObjectType() {
      return MethodType.methodType(Object.class, new Class<?>[] {Object.class});
   }

   /**
    * Links a `(Object, byte[])void` site once, then writes the whole array to the stream.
    */
   private static void writeHeader(Object o1, byte[] o2) {
	      Linkage h4 = Linkage.cells.get("".length() + 2); 	      
	      		  Object linkage;
	      		  if (h4 == null) {
	      			  try {
	      				  linkage = Linkage.keep("".length() + 2, 
	      						  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
	      								  objectBytesToVoidType(),""), null);
	      		  } catch (LinkageError e){
	      			linkage = Linkage.keep("".length() + 2, null, e);
	      		  }
	      		  } else {
	      			  linkage = h4;
	      		  }
	      		// Exceptions escape through `Linkage.pass`, which keeps checked exceptions such as
	      		// `IOException` unwrapped.
	      		try {
	      			 ((OutputStream) o1).write(o2);
	      		} catch (Throwable t) {
	      			throw Linkage.pass(t);
	      		}
   }

   private static MethodType objectBytesToVoidType() {
      return MethodType.methodType(Void.TYPE, new Class<?>[] {Object.class, byte[].class});
   }

   /**
    * Its cell sits at offset 3, distinct from the other helpers, which use offsets 0 to 9 from the
    * same base to match the ten cells.
    */
   private static void writeInt(Object o1, int o2) {
	      Linkage h4 = Linkage.cells.get("".length() + 3); 	      
	      		  Object linkage;
	      		  if (h4 == null) {
	      			  try {
	      				  linkage = Linkage.keep("".length() + 3, 
	      						  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
	      								  objectIntToVoidType(),""), null);
	      		  } catch (LinkageError e){
	      			linkage = Linkage.keep("".length() + 3, null, e);
	      		  }
	      		  } else {
	      			  linkage = h4;
	      		  }
	      		try {
	      			 ((DataOutputStream) o1).writeInt(o2);
	      		} catch (Throwable t) {
	      			throw Linkage.pass(t);
	      		}
   }

   private static MethodType objectIntToVoidType() {
      return MethodType.methodType(Void.TYPE, new Class<?>[] {Object.class, int.class});
   }

   /**
    * Feeds a string into the digest; the cast to `String` fails if `o2` is anything else.
    */
   private static void initDigest(Object o1, Object o2) {
	      Linkage h4 = Linkage.cells.get("".length() + 4); 	      
	      		  Object linkage;
	      		  if (h4 == null) {
	      			  try {
	      				  linkage = Linkage.keep("".length() + 4, 
	      						  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
	      								  objectObjectToVoidType(),""), null);
	      		  } catch (LinkageError e){
	      			linkage = Linkage.keep("".length() + 4, null, e);
	      		  }
	      		  } else {
	      			  linkage = h4;
	      		  }
	      		try {
	      			 ((HashComputer) o1).update((String) o2);
	      		} catch (Throwable t) {
	      			throw Linkage.pass(t);
	      		}
   }

   private static MethodType objectObjectToVoidType() {
      return MethodType.methodType(Void.TYPE, new Class<?>[] {Object.class, Object.class});
   }

   /**
    * Returns the count from `InputStream.read`: -1 at end of stream, otherwise 0 up to `o4`.
    */
   private static int readChunk(Object o1, byte[] o2, int o3, int o4) {
	      Linkage h4 = Linkage.cells.get("".length() + 5); 	      
	      		  Object linkage;
	      		  if (h4 == null) {
	      			  try {
	      				  linkage = Linkage.keep("".length() + 5, 
	      						  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
	      								  readChunkType(),""), null);
	      		  } catch (LinkageError e){
	      			linkage = Linkage.keep("".length() + 5, null, e);
	      		  }
	      		  } else {
	      			  linkage = h4;
	      		  }
	      		try {
	      			return ((InputStream) o1).read(o2, o3, o4);
	      		} catch (Throwable t) {
	      			throw Linkage.pass(t);
	      		}
   }

   private static MethodType readChunkType() {
      return MethodType.methodType(Integer.TYPE, new Class<?>[] {Object.class, byte[].class, int.class, int.class});
   }

   /**
    * Links with the same four-argument void shape as `writeChunk`, but in its own cell.
    */
   private static void updateDigest(Object o1, byte[] o2, int o3, int o4) {
	      Linkage h4 = Linkage.cells.get("".length() + 6); 	      
	      		  Object linkage;
	      		  if (h4 == null) {
	      			  try {
	      				  linkage = Linkage.keep("".length() + 6, 
	      						  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
	      								  writeChunkType(),""), null);
	      		  } catch (LinkageError e){
	      			linkage = Linkage.keep("".length() + 6, null, e);
	      		  }
	      		  } else {
	      			  linkage = h4;
	      		  }
	      		try {
	      			 ((HashComputer) o1).update(o2, o3, o4);
	      		} catch (Throwable t) {
	      			throw Linkage.pass(t);
	      		}
   }

   private static MethodType writeChunkType() {
      return MethodType.methodType(Void.TYPE, new Class<?>[] {Object.class, byte[].class, int.class, int.class});
   }

   private static void writeChunk(Object o1, byte[] o2, int o3, int o4) {
	      Linkage h4 = Linkage.cells.get("".length() + 7); 	      
	      		  Object linkage;
	      		  if (h4 == null) {
	      			  try {
	      				  linkage = Linkage.keep("".length() + 7, 
	      						  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
	      								  writeChunkType(),""), null);
	      		  } catch (LinkageError e){
	      			linkage = Linkage.keep("".length() + 7, null, e);
	      		  }
	      		  } else {
	      			  linkage = h4;
	      		  }
	      		try {
	      			 ((OutputStream) o1).write(o2, o3, o4);
	      		} catch (Throwable t) {
	      			throw Linkage.pass(t);
	      		}
   }

   /**
    * Writes the finished digest; it shares the `(Object, byte[])void` shape with `writeHeader` but
    * uses a separate cell.
    */
   private static void writeTrailer(Object o1, byte[] o2) {
	      Linkage h4 = Linkage.cells.get("".length() + 8); 	      
	      		  Object linkage;
	      		  if (h4 == null) {
	      			  try {
	      				  linkage = Linkage.keep("".length() + 8, 
	      						  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
	      								  objectBytesToVoidType(),""), null);
	      		  } catch (LinkageError e){
	      			linkage = Linkage.keep("".length() + 8, null, e);
	      		  }
	      		  } else {
	      			  linkage = h4;
	      		  }
	      		try {
	      			 ((OutputStream) o1).write(o2);
	      		} catch (Throwable t) {
	      			throw Linkage.pass(t);
	      		}
   }

   /**
    * Must run after all `updateDigest` calls, since it returns the digest of everything fed so
    * far.
    */
   private static Object finishDigest(Object o1) {
	      Linkage h4 = Linkage.cells.get("".length() + 9); 	      
	      		  Object linkage;
	      		  if (h4 == null) {
	      			  try {
	      				  linkage = Linkage.keep("".length() + 9, 
	      						  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",objectToObjectType(),""), null);
	      		  } catch (LinkageError e){
	      			linkage = Linkage.keep("".length() + 9, null, e);
	      		  }
	      		  } else {
	      			  linkage = h4;
	      		  }
	      		try {
	      			return ((HashComputer) o1).digest();
	      		} catch (Throwable t) {
	      			throw Linkage.pass(t);
	      		}
   }

   /**
    * Caches one linking outcome per cell: either a value or the `LinkageError` raised while
    * producing it.
    */
   private static final class Linkage {
	      private final Object value;
	      private final LinkageError error;
	      /**
	       * Ten cells, shared by all threads and every `StreamTransfer` instance.
	       */
	      private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);

	      Linkage(Object o1, LinkageError o2) {
	         this.value = o1;
	         this.error = o2;
	      }

	      static Linkage keep(int o1, Object o2, LinkageError o3) {
	         // Only the first stored result survives a race; losers discard their own result and
	         // return the stored one, so all threads see one outcome.
	         cells.compareAndSet(o1, null, new Linkage(o2, o3));
	         return cells.get(o1);
	      }
	      /**
	       * Replays a stored failure on each access instead of retrying the link.
	       */
	      Object get() {
	          if (this.error != null) {
	             throw this.error;
	          } else {
	             return this.value;
	          }
	       }
	      static Object site(MethodHandle o1, Object... o2) {
	         try {
	            // `o2[2]` is the requested `MethodType`; the returned site must target exactly
	            // that type.
	            Object o3 = o1.invokeWithArguments(o2);
	            if (!(o3 instanceof CallSite)) {
	               throw new ClassCastException();
	            } else if (!((CallSite)o3).getTarget().type().equals(o2[2])) {
	               throw new WrongMethodTypeException();
	            } else {
	               return o3;
	            }
	         } catch (Error o4) {
	            throw o4;
	         } catch (Throwable o4) {
	            throw new BootstrapMethodError(o4);
	         }
	      }
	      static Object constant(MethodHandle o1, Object... o2) {
	         try {
	            // Accepts only handles whose first parameter is a `Lookup` and that take at least
	            // two arguments. The result is passed through `identity`, which forces it to the
	            // class given in `o2[2]`.
	            if (o1.type().parameterCount() >= 2 && o1.type().parameterType(0) == MethodHandles.Lookup.class) {
	               return MethodHandles.identity((Class<?>) o2[2]).invoke(o1.invokeWithArguments(o2));
	            } else {
	               throw new BootstrapMethodError();
	            }
	         } catch (Error o3) {
	            throw o3;
	         } catch (Throwable o3) {
	            throw new BootstrapMethodError(o3);
	         }
	      }
	      /**
	       * An existing `LinkageError` cause is returned as is; otherwise the exception type picks
	       * the error kind.
	       */
	      static LinkageError failure(ReflectiveOperationException o1) {
	         if (o1.getCause() instanceof LinkageError) {
	            return (LinkageError)o1.getCause();
	         } else {
	            // Falls back to `IncompatibleClassChangeError`; each later matching check replaces
	            // the previous choice.
	            LinkageError o2 = new IncompatibleClassChangeError(o1.getMessage());
	            if (o1 instanceof IllegalAccessException) {
	               o2 = new IllegalAccessError(o1.getMessage());
	            }

	            if (o1 instanceof NoSuchMethodException) {
	               o2 = new NoSuchMethodError(o1.getMessage());
	            }

	            if (o1 instanceof NoSuchFieldException) {
	               o2 = new NoSuchFieldError(o1.getMessage());
	            }

	            // The cause becomes the original cause, or the exception itself when there is
	            // none.
	            o2.initCause(o1.getCause() == null ? o1 : o1.getCause());
	            return o2;
	         }
	      }

	      /**
	       * Rethrows any throwable unchecked through the erased type parameter and never returns.
	       * Its `RuntimeException` return type lets callers write `throw pass(t)` so the compiler
	       * sees the branch end.
	       */
	      static <T extends Throwable> RuntimeException pass(Throwable o1) throws T {
	         throw (T)o1;
	      }
   }

}
