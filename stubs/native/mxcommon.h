/* Stand-in for the media engines (libmxaudio, libmxvideo, libmxds, libmxtp), which cannot be had:
 * shared helpers. The engines here carry no media; they only answer the Java side the way the
 * engines do (state callbacks, rosters), so the meet code runs unchanged. */
#ifndef MXCOMMON_H
#define MXCOMMON_H

#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <stdarg.h>

#define MX_MAX_PROVIDERS 16

/* One engine instance, addressed from Java by its pointer. */
typedef struct {
    jobject owner;      /* the Java object whose on* methods the engine calls */
    jobject tracer;     /* MXNativeLogTracer, or NULL */
    int joined;
    int muted;
    int videoStarted;
    int cameraId;
    jlong ssrc;
} mx_provider;

/* The live providers. Messages posted to the UI thread may arrive after a provider was
 * destroyed; they are dropped then. */
static mx_provider *mx_live[MX_MAX_PROVIDERS];

static mx_provider *mx_create(JNIEnv *env, jobject owner, jobject tracer) {
    int i;
    mx_provider *p = (mx_provider *) calloc(1, sizeof(mx_provider));
    if (p == NULL) {
        return NULL;
    }
    for (i = 0; i < MX_MAX_PROVIDERS; i++) {
        if (mx_live[i] == NULL) {
            mx_live[i] = p;
            break;
        }
    }
    if (i == MX_MAX_PROVIDERS) {
        free(p);
        return NULL;
    }
    p->owner = (*env)->NewGlobalRef(env, owner);
    p->tracer = tracer != NULL ? (*env)->NewGlobalRef(env, tracer) : NULL;
    return p;
}

static mx_provider *mx_get(jlong handle) {
    int i;
    if (handle == 0) {
        return NULL;
    }
    for (i = 0; i < MX_MAX_PROVIDERS; i++) {
        if (mx_live[i] != NULL && (jlong) (intptr_t) mx_live[i] == handle) {
            return mx_live[i];
        }
    }
    return NULL;
}

static void mx_destroy(JNIEnv *env, jlong handle) {
    int i;
    mx_provider *p = mx_get(handle);
    if (p == NULL) {
        return;
    }
    for (i = 0; i < MX_MAX_PROVIDERS; i++) {
        if (mx_live[i] == p) {
            mx_live[i] = NULL;
        }
    }
    (*env)->DeleteGlobalRef(env, p->owner);
    if (p->tracer != NULL) {
        (*env)->DeleteGlobalRef(env, p->tracer);
    }
    free(p);
}

/* Writes a line to the provider's local log (MXNativeLogTracer.i). */
static void mx_log(JNIEnv *env, mx_provider *p, const char *tag, const char *msg) {
    jclass cls;
    jmethodID mid;
    if (p == NULL || p->tracer == NULL) {
        return;
    }
    cls = (*env)->GetObjectClass(env, p->tracer);
    mid = (*env)->GetMethodID(env, cls, "i", "(Ljava/lang/String;Ljava/lang/String;)V");
    if (mid != NULL) {
        (*env)->CallVoidMethod(env, p->tracer, mid, (*env)->NewStringUTF(env, tag), (*env)->NewStringUTF(env, msg));
    }
    (*env)->DeleteLocalRef(env, cls);
}

/* Hands a message to the Java class's postMessage, which delivers it on the UI thread to its
 * native onPostMessageAtUiThread. */
static void mx_post(JNIEnv *env, const char *switcherClass, mx_provider *p, jlong msg, jlong w, jlong l) {
    jclass cls = (*env)->FindClass(env, switcherClass);
    jmethodID ctor, post;
    jobject switcher;
    if (cls == NULL) {
        return;
    }
    ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    post = (*env)->GetMethodID(env, cls, "postMessage", "(JJJJ)V");
    if (ctor != NULL && post != NULL) {
        switcher = (*env)->NewObject(env, cls, ctor);
        (*env)->CallVoidMethod(env, switcher, post, (jlong) (intptr_t) p, msg, w, l);
        (*env)->DeleteLocalRef(env, switcher);
    }
    (*env)->DeleteLocalRef(env, cls);
}

static void mx_call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    va_list args;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
    if (mid != NULL) {
        va_start(args, sig);
        (*env)->CallVoidMethodV(env, obj, mid, args);
        va_end(args);
    }
    (*env)->DeleteLocalRef(env, cls);
}

#endif
