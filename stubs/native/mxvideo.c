/* Stand-in for the native video engine (libmxvideo), which cannot be had: joins and leaves at
 * once, with no camera or stream, and tells MXAVProvider its video status as the engine does. */
#include "mxcommon.h"

/* IMXAVConfig.MXVideoStatus */
#define VIDEO_JOINING 1
#define VIDEO_JOINED 2
#define VIDEO_LEFT 4

static void status(JNIEnv *env, jobject owner, jint value) {
    mx_call_void(env, owner, "onAVStatusNotification", "(IZ)V", value, JNI_TRUE);
}

JNIEXPORT jlong JNICALL Java_com_belrazo_mxvideo_MXAVProvider_CreateNativeAVProvider(JNIEnv *env, jobject thiz,
        jobject ctx, jstring libPath, jobject serverTracer, jobject nativeTracer) {
    mx_provider *p = mx_create(env, thiz, nativeTracer);
    if (p != NULL) {
        mx_log(env, p, "mxvideo", "video engine created (stand-in, no media)");
    }
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL Java_com_belrazo_mxvideo_MXAVProvider_DestroyNativeAVProvider(JNIEnv *env, jobject thiz, jlong handle) {
    mx_destroy(env, handle);
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NJoinVideo(JNIEnv *env, jobject thiz,
        jlong handle, jobject cfg, jobject proxy) {
    mx_provider *p = mx_get(handle);
    jobject owner;
    if (p == NULL) {
        return JNI_FALSE;
    }
    p->joined = 1;
    owner = p->owner;
    status(env, owner, VIDEO_JOINING);
    status(env, owner, VIDEO_JOINED);
    return JNI_TRUE;
}

/* The Java side may release the engine from the "left" callback, so the provider is not touched
 * after it. */
JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NLeaveVideo(JNIEnv *env, jobject thiz, jlong handle) {
    mx_provider *p = mx_get(handle);
    jobject owner;
    if (p == NULL || !p->joined) {
        return JNI_FALSE;
    }
    p->joined = 0;
    p->videoStarted = 0;
    owner = (*env)->NewLocalRef(env, p->owner);
    status(env, owner, VIDEO_LEFT);
    (*env)->DeleteLocalRef(env, owner);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NPreviewCatpure(JNIEnv *env, jobject thiz,
        jlong handle, jlong window) {
    return mx_get(handle) != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NToogleCamera(JNIEnv *env, jobject thiz, jlong handle) {
    mx_provider *p = mx_get(handle);
    if (p == NULL) {
        return JNI_FALSE;
    }
    p->cameraId = p->cameraId == 0 ? 1 : 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NStartMyVideo(JNIEnv *env, jobject thiz,
        jlong handle, jint cameraId) {
    mx_provider *p = mx_get(handle);
    if (p == NULL || !p->joined) {
        return JNI_FALSE;
    }
    p->videoStarted = 1;
    p->cameraId = cameraId;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NStopMyVideo(JNIEnv *env, jobject thiz, jlong handle) {
    mx_provider *p = mx_get(handle);
    if (p == NULL || !p->videoStarted) {
        return JNI_FALSE;
    }
    p->videoStarted = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NPauseMyVideo(JNIEnv *env, jobject thiz, jlong handle) {
    mx_provider *p = mx_get(handle);
    return p != NULL && p->videoStarted ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NResumeMyVideo(JNIEnv *env, jobject thiz, jlong handle) {
    mx_provider *p = mx_get(handle);
    return p != NULL && p->videoStarted ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NIsMyVideoStarted(JNIEnv *env, jobject thiz, jlong handle) {
    mx_provider *p = mx_get(handle);
    return p != NULL && p->videoStarted ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NRequestVideo(JNIEnv *env, jobject thiz,
        jlong handle, jstring rosterId, jobject quality, jobject view) {
    mx_provider *p = mx_get(handle);
    return p != NULL && p->joined ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NUnRequestVideo(JNIEnv *env, jobject thiz,
        jlong handle, jstring rosterId, jobject view) {
    return mx_get(handle) != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NReRequestVideo(JNIEnv *env, jobject thiz,
        jlong handle, jstring rosterId, jobject quality, jobject view) {
    mx_provider *p = mx_get(handle);
    return p != NULL && p->joined ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NGetVideoStatus(JNIEnv *env, jobject thiz, jlong handle) {
    mx_provider *p = mx_get(handle);
    return p == NULL ? 0 : (p->joined ? VIDEO_JOINED : VIDEO_LEFT);
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NSetSpotlight(JNIEnv *env, jobject thiz,
        jlong handle, jstring rosterId) {
    mx_provider *p = mx_get(handle);
    return p != NULL && p->joined ? JNI_TRUE : JNI_FALSE;
}

static jboolean roster_call(jlong handle, jobject roster) {
    mx_provider *p = mx_get(handle);
    return p != NULL && p->joined && roster != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NAppRosterJoined(JNIEnv *env, jobject thiz,
        jlong handle, jobject roster) {
    return roster_call(handle, roster);
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NAppRosterUpdated(JNIEnv *env, jobject thiz,
        jlong handle, jobject roster) {
    return roster_call(handle, roster);
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NAppRosterLeft(JNIEnv *env, jobject thiz,
        jlong handle, jobject roster) {
    return roster_call(handle, roster);
}

JNIEXPORT jint JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NGetGetCurrentCameraId(JNIEnv *env, jobject thiz, jlong handle) {
    mx_provider *p = mx_get(handle);
    return p != NULL ? p->cameraId : -1;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NSetCurrentCameraId(JNIEnv *env, jobject thiz,
        jlong handle, jint cameraId) {
    mx_provider *p = mx_get(handle);
    if (p == NULL) {
        return JNI_FALSE;
    }
    p->cameraId = cameraId;
    return JNI_TRUE;
}
