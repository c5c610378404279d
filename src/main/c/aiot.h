/* aiot-lib: the JNI helpers that the MQTT and CoAP parts share. */
#ifndef AIOT_H
#define AIOT_H

#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define AIOT_EXCEPTION "com/syterio/aiotcore/AiotException"
#define AIOT_MQTT_EXCEPTION "com/syterio/aiotcore/AiotMqttException"

/* Throws cls(code, msg), an AiotException or a subclass of it. */
static inline void aiot_throw(JNIEnv *env, const char *cls, int code, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(ILjava/lang/String;)V");
    (*env)->Throw(env, (*env)->NewObject(env, c, init, code, (*env)->NewStringUTF(env, msg)));
}

/* The native context kept in the Java object's field ctxHandle. */
static inline void *aiot_ctx(JNIEnv *env, jobject self) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "ctxHandle", "J");
    return (void *)(intptr_t)(*env)->GetLongField(env, self, f);
}

static inline void aiot_set_ctx(JNIEnv *env, jobject self, void *ctx) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "ctxHandle", "J");
    (*env)->SetLongField(env, self, f, (jlong)(intptr_t)ctx);
}

/* A malloc'd copy of a Java string, NULL for null. */
static inline char *aiot_string(JNIEnv *env, jstring s) {
    if (s == NULL)
        return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

static inline jbyteArray aiot_bytes(JNIEnv *env, const void *data, size_t len) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize)len);
    (*env)->SetByteArrayRegion(env, a, 0, (jsize)len, (const jbyte *)data);
    return a;
}

/* Replaces a global reference with one to obj (or none). */
static inline void aiot_set_ref(JNIEnv *env, jobject *ref, jobject obj) {
    if (*ref)
        (*env)->DeleteGlobalRef(env, *ref);
    *ref = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
}

/* Calls a listener's void method; what it throws is printed and cleared, so the loop goes on. */
static inline void aiot_call(JNIEnv *env, jobject listener, const char *name, const char *sig, ...) {
    va_list args;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), name, sig);
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, listener, m, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* A recursive lock: a listener called under it may call back into the library. */
static inline void aiot_lock_init(pthread_mutex_t *lock) {
    pthread_mutexattr_t attr;
    pthread_mutexattr_init(&attr);
    pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(lock, &attr);
    pthread_mutexattr_destroy(&attr);
}

#endif
