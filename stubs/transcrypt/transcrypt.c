/*
 * Stand-in for the TransCrypt native key-store library, which can't be had here. Built by the
 * Maven build into target/libtranscrypt.so; each JNI function of ru.branora.crypto.TransCryptWrap
 * hands its arguments to the same-named static method of the Java class TransCrypt beside this
 * file, which does the work. A Java exception thrown there reaches the caller as it is.
 */
#include <jni.h>

static jclass standIn(JNIEnv *env) {
    return (*env)->FindClass(env, "TransCrypt");
}

static jmethodID method(JNIEnv *env, jclass type, const char *name, const char *signature) {
    return type == NULL ? NULL : (*env)->GetStaticMethodID(env, type, name, signature);
}

#define WRAP(name) Java_ru_branora_crypto_TransCryptWrap_##name

JNIEXPORT jobjectArray JNICALL WRAP(getAvailableKeyStores)(JNIEnv *env, jclass wrap) {
    jclass type = standIn(env);
    jmethodID m = method(env, type, "getAvailableKeyStores", "()[Ljava/lang/String;");
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, type, m);
}

JNIEXPORT jlong JNICALL WRAP(loadKeystore)(JNIEnv *env, jclass wrap, jstring store, jstring pin) {
    jclass type = standIn(env);
    jmethodID m = method(env, type, "loadKeystore", "(Ljava/lang/String;Ljava/lang/String;)J");
    return m == NULL ? 0 : (*env)->CallStaticLongMethod(env, type, m, store, pin);
}

JNIEXPORT void JNICALL WRAP(unloadKeystore)(JNIEnv *env, jclass wrap, jlong handle) {
    jclass type = standIn(env);
    jmethodID m = method(env, type, "unloadKeystore", "(J)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, type, m, handle);
}

JNIEXPORT jobjectArray JNICALL WRAP(getKeyAliases)(JNIEnv *env, jclass wrap, jlong handle) {
    jclass type = standIn(env);
    jmethodID m = method(env, type, "getKeyAliases", "(J)[Ljava/lang/String;");
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, type, m, handle);
}

JNIEXPORT jbyteArray JNICALL WRAP(getCertificateAsArrayOfByte)(JNIEnv *env, jclass wrap, jlong handle,
                                                               jstring alias) {
    jclass type = standIn(env);
    jmethodID m = method(env, type, "getCertificateAsArrayOfByte", "(JLjava/lang/String;)[B");
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, type, m, handle, alias);
}

JNIEXPORT void JNICALL WRAP(initSignature)(JNIEnv *env, jclass wrap, jlong handle) {
    jclass type = standIn(env);
    jmethodID m = method(env, type, "initSignature", "(J)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, type, m, handle);
}

JNIEXPORT void JNICALL WRAP(updateSignature)(JNIEnv *env, jclass wrap, jlong handle, jbyteArray data,
                                             jint count) {
    jclass type = standIn(env);
    jmethodID m = method(env, type, "updateSignature", "(J[BI)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, type, m, handle, data, count);
}

JNIEXPORT void JNICALL WRAP(selectPrivateKey)(JNIEnv *env, jclass wrap, jlong handle, jstring alias) {
    jclass type = standIn(env);
    jmethodID m = method(env, type, "selectPrivateKey", "(JLjava/lang/String;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, type, m, handle, alias);
}

JNIEXPORT void JNICALL WRAP(selectPrivateKeyForCheckSum)(JNIEnv *env, jclass wrap, jlong handle,
                                                         jstring alias) {
    jclass type = standIn(env);
    jmethodID m = method(env, type, "selectPrivateKeyForCheckSum", "(JLjava/lang/String;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, type, m, handle, alias);
}

JNIEXPORT void JNICALL WRAP(setCounterFields)(JNIEnv *env, jclass wrap, jlong handle, jobject counter) {
    jclass type = standIn(env);
    jmethodID m = method(env, type, "setCounterFields", "(JLjava/lang/Object;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, type, m, handle, counter);
}

JNIEXPORT jbyteArray JNICALL WRAP(getSignatureValue)(JNIEnv *env, jclass wrap, jlong handle) {
    jclass type = standIn(env);
    jmethodID m = method(env, type, "getSignatureValue", "(J)[B");
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, type, m, handle);
}
