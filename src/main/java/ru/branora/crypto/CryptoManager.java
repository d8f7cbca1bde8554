/*
 * Wraps a CryptoSession so byte arrays and files are encrypted with one chosen key, while a
 * ReentrantLock serialises access to it. The constructor runs init, which opens the first listed
 * key store with a configured password, picks and binds an alias, caches its certificate and tries
 * to set the PIN, clearing the static available flag if that step fails. Each guarded call
 * rebuilds the session through init when the store field is null, and an encryption failure closes
 * the session and retries once. Once destroy sets the static destroyed flag, init, getCertificate
 * and both process paths throw IllegalStateException.
 */
package ru.branora.crypto;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class CryptoManager {

  private static final Logger LOG = LoggerFactory.getLogger(CryptoManager.class);

  /**
   * Session that all work goes through. It is set by init and set back to null after a failed
   * init, a failed encryption, or destroy closing an open session. A null value makes isReady
   * report false and makes the next guarded call rebuild it.
   */
  private CryptoSession store;

  /**
   * Сертификат выбранного ключа.
   */
  private X509Certificate certificate;

  /**
   * Идентификатор выбранного ключа.
   */
  private String alias;

  /**
   * Set only after init completes every required step, and never cleared. destroy uses it to
   * decide whether an instance exists whose session may need closing.
   */
  private static volatile boolean initialized = false;
  /**
   * Set in destroy's finally block and never cleared, so after the first destroy call init,
   * getCertificate and both process paths throw IllegalStateException.
   */
  private static volatile boolean destroyed   = false;

  /**
   * Путь, передаваемый ключевому хранилищу при инициализации.
   */
  private static String configPath = null;

  /**
   * Instance lock guarding getCertificate, both process methods and getCounter. It is reentrant,
   * so a thread that already holds it can enter another guarded method without blocking.
   */
  private final ReentrantLock lock = new ReentrantLock();

  /**
   * Cleared when setting the PIN fails during init and never set back to true in this class.
   * Because it is static, getCounter returns null from then on for every instance.
   */
  private static boolean available = true;

  /**
   * The constructor opens the session at once, so construction fails with IllegalStateException
   * when destroy has already run or the key store cannot be opened.
   */
  private CryptoManager() {

    init();
  }

  /**
   * Builds a ready session in a fixed order: create the session, open the first key store name,
   * choose and bind an alias, read and cache its certificate, then try to set the PIN. Security
   * and I/O failures set store to null and are wrapped in IllegalStateException.
   */
  private void init() {

    if (destroyed)
        throw new IllegalStateException(e$MonotonicCounter.F(""));

    try {
        LOG.info(e$MonotonicCounter.F(""));
        // A null path, which holds until setConfigPath is called, uses the no-argument session
        // constructor.
        if (configPath == null) {
            store = new CryptoSession();
        } else {
            LOG.debug(e$MonotonicCounter.F(""), configPath);
            store = new CryptoSession(configPath);
        }
        LOG.debug(e$MonotonicCounter.F(""));
        String[] storeNames = (String[]) availableKeyStores();
        // With no key store there is nothing to open. KeyStoreException is a
        // GeneralSecurityException, so the catch below turns it into IllegalStateException and
        // resets store to null.
        if (storeNames.length == 0) {
            LOG.debug(e$MonotonicCounter.F(""));
            throw new KeyStoreException(e$MonotonicCounter.F(""));
        }

        // Only the first name returned by TransCryptWrap.getAvailableKeyStores is ever used.
        String storeName = storeNames[0];

        LOG.debug(stringOf(appendTo(new StringBuilder(e$MonotonicCounter.F("")), storeName)));

        Configuration config = es.programador.transport.a.a.a();

        // Commons Configuration getString falls back to its second argument when the key is
        // absent, so a missing entry does not stop init at this point.
        char[] passwordChars = (char[]) toCharArray(config.getString(e$MonotonicCounter.F(""), e$MonotonicCounter.F("")));
        // Opens the named store on the session through CryptoSession.open, which receives the
        // password characters.
        loadStore(store, storeName, passwordChars);

        LOG.debug(e$MonotonicCounter.F(""));
        char[] keyChars = (char[]) toKeyChars(config.getString(e$MonotonicCounter.F(""), e$MonotonicCounter.F("")));
        // The alias is chosen from every slot the session lists. It must be chosen before useAlias
        // and the certificate read that follow, because both act on the alias currently set on the
        // session.
        alias = selectAlias((String[]) listAliases(store), keyChars);

        LOG.debug(e$MonotonicCounter.F(""), alias);
        useAlias(store, alias);

        this.certificate = getStoreCertificate(store);

        // IllegalArgumentException is not caught by the catch below. A missing certificate
        // therefore propagates as it is, and store keeps the opened session.
        if (certificate == null)
            throw new IllegalArgumentException(e$MonotonicCounter.F(""));

        LOG.debug(e$MonotonicCounter.F(""), certificate);

        // Setting the PIN with the alias is optional. Any Throwable here only clears available, so
        // encryption still works while getCounter returns null.
        try {
            selectCounterAlias(store, alias);
        } catch (Throwable e) {
            available = false;
            LOG.warn(e$MonotonicCounter.F(""), messageOf(e));
            LOG.debug(e$MonotonicCounter.F(""), e);
        }

        // Reached only when every required step succeeded. The flag is static and stays true even
        // if store is later dropped.
        initialized = true;

        LOG.debug(e$MonotonicCounter.F(""));

    } catch (GeneralSecurityException | IOException e) {
        LOG.error(e$MonotonicCounter.F(""), e);
        store = null;

        throw new IllegalStateException(e);
    }
  }

  /**
   * Delegates to CInstanceHolder.getInstance through fetchInstance. Whatever that returns or
   * throws reaches the caller unchanged.
   */
  public static CryptoManager getInstance() {

    return fetchInstance();
  }

  /**
   * Marks the class destroyed whatever happens inside. First, if init has ever succeeded and the
   * session reports itself open, it closes that session. A held lock is only reported with its
   * queue length, not waited for.
   */
  public static void destroy() {

    try {
      if (initialized) {
        // Obtains the instance from CInstanceHolder, the same source getInstance uses.
        CryptoManager manager = fetchCurrent();
        if (isLocked(manager.lock)) {
            LOG.info(i$i.E(""), boxQueueLength(queueLength(manager.lock)));
        }

        // Only an open session is closed and dropped; a closed one stays in the field. A failure
        // in close is logged, and the field is still set to null.
        if (manager.store != null && booleanValue(isStoreReady(manager.store))) {
          LOG.info(i$i.E(""));
          try {
            closeStore(manager.store);
          }
          catch (Exception e) {
            LOG.error(i$i.E(""), e);
          }
          manager.store = null;
        }
      }
      else if (destroyed) {
        LOG.trace(i$i.E(""));
      }
      else {
        LOG.debug(i$i.E(""));
      }
    }
    finally {
      // Kept in finally so that even a failure in the lookup, the lock query or the logging still
      // leaves the class destroyed.
      destroyed = true;
    }
  }

  /**
   * Возвращает сертификат из основного ключевого хранилища.
   * @return Сертификат.
   */
  public final X509Certificate getCertificate() throws GeneralSecurityException, IOException {

    // Checked before taking the lock, so a destroyed manager fails without waiting behind other
    // callers.
    if (destroyed)
        throw new IllegalStateException(e$MonotonicCounter.F(""));

    lockIt(lock);
    try {
      // Rebuilds a session dropped after an earlier failure. If init throws, the finally still
      // releases the lock.
      if (this.store == null) {
        init();
      }

      // Asks the session on every call instead of returning the cached certificate field.
      return readCertificate(store);
    }
    finally {
      unlockIt(lock);
    }
  }

  /**
   * Обрабатывает данные с помощью ключевого хранилища.
   * @param data Данные для обработки.
   * @return Результат обработки.
   */
  public final Parts process(byte[] data) throws GeneralSecurityException, IOException {

    // The hold count logged before locking is nonzero only when the calling thread already holds
    // the lock from an outer guarded call.
    LOG.debug(e$MonotonicCounter.F(""), boxHoldCount(holdCountBefore(lock)));
    lockIt(lock);

    try {
      // Второй аргумент разрешает одну повторную попытку после переинициализации хранилища.
      return processInternal(data, true);
    }
    finally {
      unlockIt(lock);
      // Logged after unlocking, so it shows the holds this thread still keeps: zero for a call
      // that is not nested.
      LOG.debug(e$MonotonicCounter.F(""), boxHoldCountAfter(holdCountAfter(lock)));
    }
  }

  /**
   * Обрабатывает файл с помощью ключевого хранилища.
   * @param in Входной файл.
   * @param out Выходной файл.
   * @return Результат обработки.
   */
  public final Parts process(File in, File out) throws GeneralSecurityException, IOException {

    LOG.debug(i$i.E(""), boxHoldCountFile(holdCountFile(lock)));
    // Same lock as the byte path, so on one instance a file and a byte array are never encrypted
    // at the same time.
    lockFile(lock);
    
    try {
      // Второй аргумент разрешает одну повторную попытку после переинициализации хранилища.
      return processFilesInternal(in, out, true);
    }
    finally {
      unlockFile(lock);
      LOG.debug(i$i.E(""), boxHoldCountFileAfter(holdCountFileAfter(lock)));
    }
  }

  /**
   * Возвращает флаг, указывающий на то, готов ли экземпляр менеджера к использованию.
   * @return {@code true}, если ключевое хранилище существует и находится в рабочем состоянии.
   */
  @SuppressWarnings("SimplifiableIfStatement")
  public final boolean isReady() {

    // A null store counts as not ready without touching the session.
    if (this.store == null)
      return false;

    return isStoreOpen(storeOpenStatus(this.store));
  }

  /**
   * Encrypts with the current session and, on failure, drops it and tries once more with a session
   * rebuilt by init. Example: with retry true, a failing encrypt closes the open session, sets
   * store to null and recurses with retry false. If the second encrypt also fails, the inner call
   * throws IllegalStateException, the outer catch logs it as e2, and the caller receives a new
   * IllegalStateException.
   */
  private Parts processInternal(byte[] data, boolean retry) throws GeneralSecurityException, IOException {

    if (destroyed)
        throw new IllegalStateException(e$MonotonicCounter.F(""));

    // Also reached on the retry, because the first attempt sets store to null just before
    // recursing.
    if (this.store == null)
        init();

    // processBytes rethrows whatever encrypt throws, including checked exceptions, so this catch
    // sees all of them. Errors are not Exceptions and pass through untouched.
    try {
      return processBytes(store, data);
    }
    catch (Exception e) {

      LOG.error(e$MonotonicCounter.F(""), e);
      try {
        // The session is closed only if it still reports itself open. A failure inside isOpen or
        // close jumps to the e2 catch, which skips the retry and falls through to the final throw.
        if (isValid(validStatus(store))) {
          resetStore(store);
        }
        if (retry) {
          store = null;
          LOG.info(e$MonotonicCounter.F(""));
          return processInternal(data, false);
        }
      }
      catch (Exception e2) {
        LOG.error(e$MonotonicCounter.F(""), e2);
      }

      // Reached when retry is false or recovery failed. The session is discarded so that the next
      // call starts with init.
      store = null;

      throw new IllegalStateException(e$MonotonicCounter.F(""));
    }
  }

  /**
   * Same recovery as processInternal, applied to encrypting the file in to out: on failure an open
   * session is closed, and one retry runs with retry false on a session rebuilt by init.
   */
  private Parts processFilesInternal(File in, File out, boolean retry) throws GeneralSecurityException, IOException {

    if (destroyed)
        throw new IllegalStateException(e$MonotonicCounter.F(""));

    if (store == null) {
      init();
    }

    try {
      return processFiles(store, in, out);
    }
    catch (Exception e) {
      LOG.error(e$MonotonicCounter.F(""), e);
      try {
        if(canRecover(recoverableStatus(store))) {
          recoverStore(store);
        }
        if (retry) {
          store = null;
          LOG.info(e$MonotonicCounter.F(""));
          return processFilesInternal(in, out, false);
        }
      }
      catch (Exception e2) {
        LOG.error(e$MonotonicCounter.F(""), e2);
      }

      store = null;

      throw new IllegalStateException(e$MonotonicCounter.F(""));
    }
  }

  /**
   * Устанавливает путь, используемый при следующей инициализации ключевого хранилища.
   * @param path Путь.
   */
  public static void setConfigPath(String path) {

    // Static and read only inside init, so it takes effect at the next session build, not for an
    // existing session.
    configPath = path;
  }

  /**
   * Reads the certificate of each candidate alias and passes the names and certificates on. It
   * then reads certificates again for the names returned and takes the alias returned by the
   * second call. The session is left set to the last alias read, which is why init sets the chosen
   * alias afterwards.
   */
  private String selectAlias(String[] hintAliases, char[] keyChars) throws GeneralSecurityException,
                                                                          IOException {

    String selectedAlias;

    // Null or empty input ends the search before any session call.
    if (hintAliases == null || hintAliases.length == 0)
      throw new IllegalStateException(e$MonotonicCounter.F(""));

    // Indexes match hintAliases, so certs[i] belongs to hintAliases[i], with null where no
    // certificate could be read.
    final X509Certificate[] certs = new X509Certificate[hintAliases.length];
    for (int i = 0; i < hintAliases.length; i++) {
      String subAlias = hintAliases[i];
      selectStoreAlias(store, subAlias);
      try {
        certs[i] = getAliasCertificate(store);
      }
      catch (SecurityException e) {
        // Only a SecurityException whose message matches the pattern is tolerated. Any other is
        // rethrown and propagates out of init, because init catches only security and I/O
        // exceptions.
        if (!matches(exceptionMessage(e), e$MonotonicCounter.F("")))
          throw e;

        // Ожидаемая ошибка не прерывает перебор: ключ остается без сертификата.
        LOG.debug(e$MonotonicCounter.F(""), subAlias, e);
        certs[i] = null;
      }
      catch (CertificateException e) {
        // A certificate that cannot be read is logged and recorded as null, and the loop moves on
        // to the next alias.
        LOG.warn(e$MonotonicCounter.F(""), subAlias, e);
        certs[i] = null;
      }
    }

    // Отбираем ключи по их сертификатам.
    hintAliases = es.programador.transport.util.a.a(hintAliases, certs, false);
    // A fresh array, sized to the list returned by the call above. Unlike in the first loop, a
    // failure to read a certificate here is not caught.
    final X509Certificate[] filteredCerts = new X509Certificate[hintAliases.length];
    for (int i = 0; i < hintAliases.length; i++) {
      String subAlias = hintAliases[i];
      selectStoreAliasAt(store, subAlias);
      filteredCerts[i] = readAliasCertificate(store);
    }

    // Выбираем нужный ключ среди оставшихся.
    selectedAlias = es.programador.transport.util.a.a(hintAliases, filteredCerts);

    // No acceptable alias means init cannot bind a key, so this fails before any certificate is
    // cached.
    if (selectedAlias == null)
      throw new IllegalStateException(e$MonotonicCounter.F(""));

    return selectedAlias;
  }

  /**
   * Returns the value from the most recent init that reached the certificate read, without taking
   * the lock. It is not cleared when store is dropped.
   */
  public final X509Certificate getCachedCertificate() {

    return certificate;
  }

  /**
   * Set by init from selectAlias. Like the cached certificate, it outlives a dropped session.
   */
  public final String getAlias() {

    return alias;
  }

  /**
   * Returns the session's counter under the lock, rebuilding the session if needed. Once available
   * is false, it returns null without locking. The lock is released by hand rather than in
   * finally: the catch unlocks and rethrows any Throwable, and the normal path unlocks after the
   * fetch.
   */
  public final MonotonicCounter getCounter() {

    LOG.debug(i$i.E(""));

    MonotonicCounter counter = null;

    if (available) {
      LOG.debug(i$i.E(""));
      lockCounter(lock);

      try {
        // Rebuilds the session if it was dropped. If init throws, the catch below still releases
        // the lock before rethrowing.
        if (store == null)
          init();
        counter = fetchCounter(store);
      }
      catch (Throwable e) {
        unlockCounterOnError(lock);
        LOG.debug(i$i.E(""));

        if (counter != null) {
          LOG.debug(i$i.E(""), boxCounterValue(counterValue(counter)), counterLabel(counter));
        }
        throw e;
      }

      unlockCounter(lock);
      LOG.debug(i$i.E(""));
      LOG.debug(i$i.E(""), boxCounterValueAfter(counterValueAfter(counter)), counterLabelAfter(counter));
      return counter;
    }

    return null;
  }

  /**
   * Reports the static flag that init clears when setting the PIN fails. It is true before any
   * init has run.
   */
  public static boolean isAvailable() {

    return available;
  }

  /**
   * Ignores its argument and runs the private constructor, and with it init.
   */
  CryptoManager(byte marker) {

    this();
  }

  // Загрузчик точек вызова: расшифровывает описание целевого метода и связывает его с нужным типом.
  private static Object RE(Object lookup, Object keyArg, Object callType, Object encodedArg) {
      int attempt = 0;
      while (attempt == 0) {
          MethodHandle handle;
          try {
              attempt = 2;
              int h0 = 0;
              int h1 = 0;
              int h2 = 0;
              int h3 = 0;
              int[] xor = new int[4];
              int keyAttempt = 0;
              char[] chars;
              while (true) {
                  if (keyAttempt != 0) {
                      chars = ((String) keyArg).toCharArray();
                      break;
                  }
                  try {
                      keyAttempt = 2;
                      chars = (char[]) keyArg;
                  } catch (Exception e) {
                      continue;
                  }
                  break;
              }
              xor[0] = (chars[1] << 16) | chars[0];
              xor[1] = (chars[3] << 16) | chars[2];
              xor[2] = (chars[5] << 16) | chars[4];
              xor[3] = (chars[7] << 16) | chars[6];
              int dataAttempt = 0;
              char[] key;
              while (true) {
                  if (dataAttempt != 0) {
                      key = ((String) encodedArg).toCharArray();
                      break;
                  }
                  try {
                      dataAttempt += 2;
                      key = (char[]) encodedArg;
                  } catch (Exception e) {
                      continue;
                  }
                  break;
              }
              int length = key.length;
              int j = 0;
              while (j < length) {
                  if (j % 8 == 0) {
                      for (int j2 = 0; j2 <= 47; j2++) {
                          h1 += h0 + (h0 << 6 ^ h0 >> 8) + (xor[j2 % 4] + j2);
                          h0 += h1 + (h1 << 6 ^ h1 >> 8) + (xor[j2 % 4] + j2);
                          h3 += h2 + (h2 << 6 ^ h2 >> 8) + (xor[j2 % 4] + j2);
                          h2 += h3 + (h3 << 6 ^ h3 >> 8) + (xor[j2 % 4] + j2);
                      }
                  }
                  switch (j % 8) {
                      case 0:
                      case 4:
                          key[j] = (char) (key[j] ^ (h0 >> 16));
                          break;
                      case 1:
                      case 5:
                          key[j] = (char) (key[j] ^ h1);
                          break;
                      case 2:
                      case 6:
                          key[j] = (char) (key[j] ^ (h2 >> 16));
                          break;
                      case 3:
                      case 7:
                          key[j] = (char) (key[j] ^ h3);
                          break;
                  }
                  j++;
              }
              Class<?> targetClass = Class.forName(new String(key, 2, key[1]));
              MethodHandle found;
              switch (key[0]) {
                  case 184:
                      found = ((MethodHandles.Lookup) lookup).findStatic(targetClass, new String(key, key[1] + 3, key[key[1] + 2]), MethodType.fromMethodDescriptorString(new String(key, key[1] + key[key[1] + 2] + 3, key.length - (key[1] + key[key[1] + 2] + 3)), CryptoManager.class.getClassLoader()));
                      break;
                  default:
                      found = ((MethodHandles.Lookup) lookup).findVirtual(targetClass, new String(key, key[1] + 3, key[key[1] + 2]), MethodType.fromMethodDescriptorString(new String(key, key[1] + key[key[1] + 2] + 3, key.length - (key[1] + key[key[1] + 2] + 3)), CryptoManager.class.getClassLoader()));
                      break;
              }
              handle = found.asType((MethodType) callType);
          } catch (Exception e) {
              continue;
          }
          return new ConstantCallSite(handle);
      }
      throw new BootstrapMethodError();
  }

  private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
          try {
              linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CryptoManager.class, "", bootstrapType()), null);
          } catch (ReflectiveOperationException error) {
              linked = Linkage.keep(1, null, Linkage.failure(error));
          } catch (LinkageError error) {
              linked = Linkage.keep(1, null, error);
          }
      }
      return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() { return MethodType.methodType(Object.class, new Class<?>[] {Object.class, Object.class, Object.class, Object.class}); }

  private static MethodType objectNoArgs() { return MethodType.methodType(Object.class, new Class<?>[] {}); }

  private static MethodType objectToString() { return MethodType.methodType(String.class, new Class<?>[] {Object.class}); }

  private static MethodType objectsToStringBuilder() { return MethodType.methodType(StringBuilder.class, new Class<?>[] {Object.class, Object.class}); }

  private static MethodType objectToObject() { return MethodType.methodType(Object.class, new Class<?>[] {Object.class}); }

  private static MethodType objectsAndCharsToVoid() { return MethodType.methodType(void.class, new Class<?>[] {Object.class, Object.class, char[].class}); }

  private static MethodType twoObjectsToVoid() { return MethodType.methodType(void.class, new Class<?>[] {Object.class, Object.class}); }

  private static MethodType objectToCertificate() { return MethodType.methodType(X509Certificate.class, new Class<?>[] {Object.class}); }

  private static MethodType noArgsToInstance() { return MethodType.methodType(CryptoManager.class, new Class<?>[] {}); }

  private static MethodType objectToBoolean() { return MethodType.methodType(boolean.class, new Class<?>[] {Object.class}); }

  private static MethodType intToInteger() { return MethodType.methodType(Integer.class, new Class<?>[] {int.class}); }

  private static MethodType objectToInt() { return MethodType.methodType(int.class, new Class<?>[] {Object.class}); }

  private static MethodType objectToBooleanObject() { return MethodType.methodType(Boolean.class, new Class<?>[] {Object.class}); }

  private static MethodType objectToVoid() { return MethodType.methodType(void.class, new Class<?>[] {Object.class}); }

  private static MethodType objectAndBytesToResult() { return MethodType.methodType(Parts.class, new Class<?>[] {Object.class, byte[].class}); }

  private static MethodType threeObjectsToResult() { return MethodType.methodType(Parts.class, new Class<?>[] {Object.class, Object.class, Object.class}); }

  private static MethodType twoObjectsToBoolean() { return MethodType.methodType(boolean.class, new Class<?>[] {Object.class, Object.class}); }

  private static MethodType objectToCounter() { return MethodType.methodType(MonotonicCounter.class, new Class<?>[] {Object.class}); }

  private static MethodType longToLong() { return MethodType.methodType(Long.class, new Class<?>[] {long.class}); }

  private static MethodType objectToLong() { return MethodType.methodType(long.class, new Class<?>[] {Object.class}); }

  private static CallSite link(int cell, MethodType type) {
      Linkage linked = Linkage.cells.get(cell);
      if (linked == null) {
          try {
              linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", type, ""), null);
          } catch (LinkageError error) {
              linked = Linkage.keep(cell, null, error);
          }
      }
      return (CallSite) linked.get();
  }

  /**
   * Each helper from here on performs one call, casting its Object arguments to the expected
   * types. Any Throwable is rethrown unchanged through Linkage.pass, and a wrong argument type
   * surfaces as ClassCastException.
   */
  private static Object availableKeyStores() {
      try { return TransCryptWrap.getAvailableKeyStores(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static String stringOf(Object a1) {
      try { return ((StringBuilder) a1).toString(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static StringBuilder appendTo(Object a1, Object a2) {
      try { return ((StringBuilder) a1).append((String) a2); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static Object toCharArray(Object a1) {
      try { return ((String) a1).toCharArray(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static void loadStore(Object a1, Object a2, char[] a3) {
      try { ((CryptoSession) a1).open((String) a2, a3); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static Object toKeyChars(Object a1) {
      try { return ((String) a1).toCharArray(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static Object listAliases(Object a1) {
      try { return ((CryptoSession) a1).getSlots(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static void useAlias(Object a1, Object a2) {
      try { ((CryptoSession) a1).setAlias((String) a2); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static X509Certificate getStoreCertificate(Object a1) {
      try { return ((CryptoSession) a1).getCertificate(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  /**
   * Passes the alias string to CryptoSession.setPin.
   */
  private static void selectCounterAlias(Object a1, Object a2) {
      try { ((CryptoSession) a1).setPin((String) a2); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static String messageOf(Object a1) {
      try { return ((Throwable) a1).getMessage(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  /**
   * fetchInstance and fetchCurrent both return CInstanceHolder.getInstance().
   */
  private static CryptoManager fetchInstance() {
      try { return CInstanceHolder.getInstance(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static boolean isLocked(Object a1) {
      try { return ((ReentrantLock) a1).isLocked(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static CryptoManager fetchCurrent() {
      try { return CInstanceHolder.getInstance(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static Integer boxQueueLength(int a1) {
      try { return Integer.valueOf(a1); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static int queueLength(Object a1) {
      try { return ((ReentrantLock) a1).getQueueLength(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static boolean booleanValue(Object a1) {
      try { return ((Boolean) a1).booleanValue(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static Boolean isStoreReady(Object a1) {
      try { return ((CryptoSession) a1).isOpen(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static void closeStore(Object a1) {
      try { ((CryptoSession) a1).close(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static X509Certificate readCertificate(Object a1) {
      try { return ((CryptoSession) a1).getCertificate(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static Integer boxHoldCount(int a1) {
      try { return Integer.valueOf(a1); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static int holdCountBefore(Object a1) {
      try { return ((ReentrantLock) a1).getHoldCount(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static void lockIt(Object a1) {
      try { ((ReentrantLock) a1).lock(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static void unlockIt(Object a1) {
      try { ((ReentrantLock) a1).unlock(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static Integer boxHoldCountAfter(int a1) {
      try { return Integer.valueOf(a1); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static int holdCountAfter(Object a1) {
      try { return ((ReentrantLock) a1).getHoldCount(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static Integer boxHoldCountFile(int a1) {
      try { return Integer.valueOf(a1); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static int holdCountFile(Object a1) {
      try { return ((ReentrantLock) a1).getHoldCount(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static void lockFile(Object a1) {
      try { ((ReentrantLock) a1).lock(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static void unlockFile(Object a1) {
      try { ((ReentrantLock) a1).unlock(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static Integer boxHoldCountFileAfter(int a1) {
      try { return Integer.valueOf(a1); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static int holdCountFileAfter(Object a1) {
      try { return ((ReentrantLock) a1).getHoldCount(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static boolean isStoreOpen(Object a1) {
      try { return ((Boolean) a1).booleanValue(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static Boolean storeOpenStatus(Object a1) {
      try { return ((CryptoSession) a1).isOpen(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  /**
   * Byte encryption goes through CryptoSession.encrypt(byte[]), and process returns its Parts
   * result as it is.
   */
  private static Parts processBytes(Object a1, byte[] a2) {
      try { return ((CryptoSession) a1).encrypt(a2); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static boolean isValid(Object a1) {
      try { return ((Boolean) a1).booleanValue(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static Boolean validStatus(Object a1) {
      try { return ((CryptoSession) a1).isOpen(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  /**
   * resetStore and recoverStore both only close the session; the next session is built by init.
   */
  private static void resetStore(Object a1) {
      try { ((CryptoSession) a1).close(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static Parts processFiles(Object a1, Object a2, Object a3) {
      try { return ((CryptoSession) a1).encrypt((File) a2, (File) a3); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static boolean canRecover(Object a1) {
      try { return ((Boolean) a1).booleanValue(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static Boolean recoverableStatus(Object a1) {
      try { return ((CryptoSession) a1).isOpen(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static void recoverStore(Object a1) {
      try { ((CryptoSession) a1).close(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static void selectStoreAlias(Object a1, Object a2) {
      try { ((CryptoSession) a1).setAlias((String) a2); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static X509Certificate getAliasCertificate(Object a1) throws CertificateException {
      try { return ((CryptoSession) a1).getCertificate(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static boolean matches(Object a1, Object a2) {
      try { return ((String) a1).matches((String) a2); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static String exceptionMessage(Object a1) {
      try { return ((Throwable) a1).getMessage(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static void selectStoreAliasAt(Object a1, Object a2) {
      try { ((CryptoSession) a1).setAlias((String) a2); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static X509Certificate readAliasCertificate(Object a1) {
      try { return ((CryptoSession) a1).getCertificate(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static void lockCounter(Object a1) {
      try { ((ReentrantLock) a1).lock(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static MonotonicCounter fetchCounter(Object a1) {
      try { return ((CryptoSession) a1).getCounter(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static void unlockCounterOnError(Object a1) {
      try { ((ReentrantLock) a1).unlock(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static Long boxCounterValue(long a1) {
      try { return Long.valueOf(a1); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static long counterValue(Object a1) {
      try { return ((MonotonicCounter) a1).getValue(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static String counterLabel(Object a1) {
      try { return ((MonotonicCounter) a1).getName(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static void unlockCounter(Object a1) {
      try { ((ReentrantLock) a1).unlock(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static Long boxCounterValueAfter(long a1) {
      try { return Long.valueOf(a1); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static long counterValueAfter(Object a1) {
      try { return ((MonotonicCounter) a1).getValue(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static String counterLabelAfter(Object a1) {
      try { return ((MonotonicCounter) a1).getName(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  // Кэш связанных точек вызова и вспомогательные методы связывания.
  private static final class Linkage {
    /**
     * Fixed-size table indexed by cell number. An empty slot means nothing has been stored for
     * that cell, and an index outside the array throws IndexOutOfBoundsException.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(59);
    /**
     * For each entry, get returns value only when error is null; otherwise it throws the stored
     * error.
     */
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
    /**
     * compareAndSet keeps the first entry stored for a cell, so racing threads all end up with the
     * same entry. The returned entry may therefore not be the one just built.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
    }
    /**
     * A cached failure is rethrown on every lookup, so a cell that failed once is never retried.
     */
    Object get() {
        if (error != null) throw error;
        return value;
    }
    /**
     * Calls the bootstrap with the given arguments and accepts only a CallSite whose target type
     * equals args[2]. Any failure other than an Error becomes a BootstrapMethodError with that
     * failure as its cause.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
        try {
            Object callSite = bootstrap.invokeWithArguments(args);
            if (!(callSite instanceof CallSite)) throw new ClassCastException();
            if (!((CallSite) callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
            return callSite;
        } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
    }
    /**
     * Requires a bootstrap with at least two parameters, the first being MethodHandles.Lookup, and
     * passes its result through an identity handle of the class in args[2], which casts it.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
        try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
    }
    /**
     * Returns a LinkageError cause as it is. Otherwise it maps IllegalAccessException to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and anything else to IncompatibleClassChangeError, with the original cause
     * or the exception itself attached.
     */
    static LinkageError failure(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
        if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
        if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
    }
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
  }
}
