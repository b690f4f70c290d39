/* Stand-in for the native screen-share engine (libmxds), which cannot be had: a conference starts
 * at once, with no capture or network, and MXDSProvider hears "starting" and "started" on the UI
 * thread as from the engine. */
#include "mxcommon.h"

#define MSG_STARTING 1
#define MSG_STARTED 2

#define SWITCHER "com/belrazo/mxds/MXJniUtils"

JNIEXPORT void JNICALL Java_com_belrazo_mxds_MXJniUtils_onPostMessageAtUiThread(JNIEnv *env, jobject thiz,
        jlong srcObj, jlong msg, jlong w, jlong l) {
    mx_provider *p = mx_get(srcObj);
    if (p == NULL || !p->joined) {
        return;
    }
    if (msg == MSG_STARTING) {
        mx_call_void(env, p->owner, "onDSConferenceStatusStarting", "()V");
    } else if (msg == MSG_STARTED) {
        mx_call_void(env, p->owner, "onDSConferenceStatusStarted", "()V");
    }
}

JNIEXPORT jlong JNICALL Java_com_belrazo_mxds_MXDSProvider_NCreateNativeProvider(JNIEnv *env, jobject thiz,
        jobject context, jstring modulePath, jobject serverTracer, jobject clientTracer) {
    mx_provider *p = mx_create(env, thiz, clientTracer);
    if (p != NULL) {
        mx_log(env, p, "mxds", "screen share engine created (stand-in, no capture)");
    }
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL Java_com_belrazo_mxds_MXDSProvider_NDestroyNativeProvider(JNIEnv *env, jobject thiz, jlong handle) {
    mx_destroy(env, handle);
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxds_MXDSProvider_NSDSsendAnnotation(JNIEnv *env, jobject thiz,
        jlong handle, jint type, jint color, jint lineWidth, jobject points) {
    return mx_get(handle) != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxds_MXDSProvider_NStartDS(JNIEnv *env, jobject thiz,
        jlong handle, jobject config, jobject proxy, jstring presenterRosterId) {
    mx_provider *p = mx_get(handle);
    if (p == NULL) {
        return JNI_FALSE;
    }
    p->joined = 1;
    mx_log(env, p, "mxds", "start conference");
    mx_post(env, SWITCHER, p, MSG_STARTING, 0, 0);
    mx_post(env, SWITCHER, p, MSG_STARTED, 0, 0);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_belrazo_mxds_MXDSProvider_NStopDS(JNIEnv *env, jobject thiz, jlong handle) {
    mx_provider *p = mx_get(handle);
    if (p != NULL) {
        p->joined = 0;
    }
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxds_MXDSProvider_NCaptureData(JNIEnv *env, jobject thiz,
        jlong handle, jint width, jint height, jobject buffer) {
    mx_provider *p = mx_get(handle);
    return p != NULL && p->joined ? JNI_TRUE : JNI_FALSE;
}
