/* Stand-in for the native audio engine (libmxaudio), which cannot be had: joins, leaves and mutes
 * at once, with no media, and reports them to AudioControllerImpl on the UI thread the way the
 * engine does (session state, then the rosters), and to the meet server as the audio server does. */
#include "mxcommon.h"

#define RET_PENDING (-2)
#define RET_NO_ERROR 0

#define STATE_JOINING 1
#define STATE_JOINED 2
#define STATE_LEFT 4

/* Messages of the UI-thread switcher; below 10 the message is the session state. */
#define MSG_ROSTER 10

#define SWITCHER "com/belrazo/audio/UIThreadSwitcher"

static jlong next_ssrc = 1001;

static void post(JNIEnv *env, mx_provider *p, jlong msg, jlong ssrc, jlong muted) {
    mx_post(env, SWITCHER, p, msg, ssrc, muted);
}

/* AudioControllerImpl.onACRostersUpdate with one roster. */
static void report_roster(JNIEnv *env, mx_provider *p, jlong ssrc, jboolean muted) {
    jclass listCls = (*env)->FindClass(env, "java/util/ArrayList");
    jclass rosterCls = (*env)->FindClass(env, "com/belrazo/audio/AudioRoster");
    jobject list, roster;
    if (listCls == NULL || rosterCls == NULL) {
        return;
    }
    list = (*env)->NewObject(env, listCls, (*env)->GetMethodID(env, listCls, "<init>", "()V"));
    roster = (*env)->NewObject(env, rosterCls, (*env)->GetMethodID(env, rosterCls, "<init>", "(JZ)V"), ssrc, muted);
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, listCls, "add", "(Ljava/lang/Object;)Z"), roster);
    mx_call_void(env, p->owner, "onACRostersUpdate", "(Ljava/util/List;)V", list);
}

/* As the audio server does, tells the meet server a stream's state (the app's one client,
 * IsdkClient.reportAudioStream), so its roster shows the stream in VoIP and (un)muted. */
static void report_to_meet_server(JNIEnv *env, jlong ssrc, jboolean inVoip, jboolean muted) {
    jclass provider = (*env)->FindClass(env, "com/belrazo/binder/model/ClientProvider");
    jmethodID get, report;
    jobject client;
    if (provider == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    get = (*env)->GetStaticMethodID(env, provider, "getInstance", "()Lcom/belrazo/isdk/IsdkClient;");
    client = get != NULL ? (*env)->CallStaticObjectMethod(env, provider, get) : NULL;
    if (client != NULL) {
        report = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, client), "reportAudioStream", "(JZZ)V");
        if (report != NULL) {
            (*env)->CallVoidMethod(env, client, report, ssrc, inVoip, muted);
        }
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
}

JNIEXPORT void JNICALL Java_com_belrazo_audio_UIThreadSwitcher_onPostMessageAtUiThread(JNIEnv *env, jobject thiz,
        jlong srcObj, jlong msg, jlong w, jlong l) {
    mx_provider *p = mx_get(srcObj);
    if (p == NULL) {
        return;
    }
    if (msg == MSG_ROSTER) {
        report_to_meet_server(env, w, JNI_TRUE, l ? JNI_TRUE : JNI_FALSE);
        report_roster(env, p, w, l ? JNI_TRUE : JNI_FALSE);
    } else {
        if (msg == STATE_LEFT) {
            report_to_meet_server(env, p->ssrc, JNI_FALSE, JNI_FALSE);
        }
        mx_call_void(env, p->owner, "onACStatusNotification", "(I)V", (jint) msg);
    }
}

JNIEXPORT jlong JNICALL Java_com_belrazo_audio_AudioControllerImpl_nativeCreateNativeProvider(JNIEnv *env, jobject thiz,
        jobject context, jstring libPath, jobject serverTracer, jobject clientTracer) {
    mx_provider *p = mx_create(env, thiz, clientTracer);
    if (p == NULL) {
        return 0;
    }
    p->ssrc = next_ssrc++;
    mx_log(env, p, "mxaudio", "audio engine created (stand-in, no media)");
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL Java_com_belrazo_audio_AudioControllerImpl_nativeDestroyNativeProvider(JNIEnv *env, jobject thiz,
        jlong handle) {
    mx_destroy(env, handle);
}

/* The conference gives a roster's stream the SSRC the meet server shows on that roster: its roster
 * id's String.hashCode, made positive. 0 when the config names no roster. */
static jlong roster_ssrc(JNIEnv *env, jobject cfg) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, cfg), "tpConfig", "Lcom/belrazo/mxtp/TPConfig;");
    jobject tp = f != NULL ? (*env)->GetObjectField(env, cfg, f) : NULL;
    jstring id;
    const jchar *chars;
    jsize i, n;
    jint hash = 0;
    if (tp == NULL) {
        return 0;
    }
    f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, tp), "rosterId", "Ljava/lang/String;");
    id = f != NULL ? (jstring) (*env)->GetObjectField(env, tp, f) : NULL;
    if (id == NULL) {
        return 0;
    }
    n = (*env)->GetStringLength(env, id);
    chars = (*env)->GetStringChars(env, id, NULL);
    for (i = 0; i < n; i++) {
        hash = (jint) (31u * (unsigned int) hash + chars[i]);
    }
    (*env)->ReleaseStringChars(env, id, chars);
    return (jlong) (hash & 0x7fffffff);
}

JNIEXPORT jint JNICALL Java_com_belrazo_audio_AudioControllerImpl_nativeJoinAudio(JNIEnv *env, jobject thiz,
        jlong handle, jobject cfg, jobject proxy) {
    mx_provider *p = mx_get(handle);
    jclass cls;
    jfieldID muted;
    jlong ssrc;
    if (p == NULL) {
        return 2; /* INVALID_STATE */
    }
    ssrc = roster_ssrc(env, cfg);
    if (ssrc != 0) {
        p->ssrc = ssrc;
    }
    cls = (*env)->GetObjectClass(env, cfg);
    muted = (*env)->GetFieldID(env, cls, "bJoinMuted", "Z");
    p->muted = muted != NULL && (*env)->GetBooleanField(env, cfg, muted);
    p->joined = 1;
    mx_log(env, p, "mxaudio", "joinAudio");
    post(env, p, STATE_JOINING, 0, 0);
    post(env, p, STATE_JOINED, 0, 0);
    post(env, p, MSG_ROSTER, p->ssrc, p->muted);
    return RET_PENDING;
}

JNIEXPORT jint JNICALL Java_com_belrazo_audio_AudioControllerImpl_nativeLeaveAudio(JNIEnv *env, jobject thiz,
        jlong handle) {
    mx_provider *p = mx_get(handle);
    if (p == NULL) {
        return 2;
    }
    p->joined = 0;
    mx_log(env, p, "mxaudio", "leaveAudio");
    post(env, p, STATE_LEFT, 0, 0);
    return RET_PENDING;
}

static jint set_muted(JNIEnv *env, jlong handle, int muted) {
    mx_provider *p = mx_get(handle);
    if (p == NULL || !p->joined) {
        return 2;
    }
    p->muted = muted;
    post(env, p, MSG_ROSTER, p->ssrc, muted);
    return RET_PENDING;
}

JNIEXPORT jint JNICALL Java_com_belrazo_audio_AudioControllerImpl_nativeMuteSelf(JNIEnv *env, jobject thiz, jlong handle) {
    return set_muted(env, handle, 1);
}

JNIEXPORT jint JNICALL Java_com_belrazo_audio_AudioControllerImpl_nativeUnmuteSelf(JNIEnv *env, jobject thiz, jlong handle) {
    return set_muted(env, handle, 0);
}

static jint set_peer_muted(JNIEnv *env, jlong handle, jlong ssrc, int muted) {
    mx_provider *p = mx_get(handle);
    if (p == NULL || !p->joined) {
        return 2;
    }
    post(env, p, MSG_ROSTER, ssrc, muted);
    return RET_PENDING;
}

JNIEXPORT jint JNICALL Java_com_belrazo_audio_AudioControllerImpl_nativeMutePeer(JNIEnv *env, jobject thiz,
        jlong handle, jlong ssrc) {
    return set_peer_muted(env, handle, ssrc, 1);
}

JNIEXPORT jint JNICALL Java_com_belrazo_audio_AudioControllerImpl_nativeUnmutePeer(JNIEnv *env, jobject thiz,
        jlong handle, jlong ssrc) {
    return set_peer_muted(env, handle, ssrc, 0);
}

JNIEXPORT jint JNICALL Java_com_belrazo_audio_AudioControllerImpl_nativeMuteAll(JNIEnv *env, jobject thiz, jlong handle) {
    mx_provider *p = mx_get(handle);
    return p != NULL && p->joined ? RET_NO_ERROR : 2;
}

JNIEXPORT jint JNICALL Java_com_belrazo_audio_AudioControllerImpl_nativeSendDTMF(JNIEnv *env, jobject thiz,
        jlong handle, jchar tone) {
    mx_provider *p = mx_get(handle);
    return p != NULL && p->joined ? RET_NO_ERROR : 2;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_audio_AudioControllerImpl_nativeIsMuted(JNIEnv *env, jobject thiz,
        jlong handle) {
    mx_provider *p = mx_get(handle);
    return p != NULL && p->muted ? JNI_TRUE : JNI_FALSE;
}

/* AudioController.AudioStatus: 0 not joined, 1 muted, 2 unmuted. Only the own stream is known. */
JNIEXPORT jint JNICALL Java_com_belrazo_audio_AudioControllerImpl_nativeGetPeerAudioStatus(JNIEnv *env, jobject thiz,
        jlong handle, jlong ssrc) {
    mx_provider *p = mx_get(handle);
    if (p == NULL || !p->joined || ssrc != p->ssrc) {
        return 0;
    }
    return p->muted ? 1 : 2;
}

JNIEXPORT jint JNICALL Java_com_belrazo_audio_AudioControllerImpl_nativeSetEcStatus(JNIEnv *env, jobject thiz,
        jlong handle, jint mode) {
    return RET_NO_ERROR;
}

JNIEXPORT jint JNICALL Java_com_belrazo_audio_AudioControllerImpl_nativeSetAecmMode(JNIEnv *env, jobject thiz,
        jlong handle, jint mode, jboolean b) {
    return RET_NO_ERROR;
}

JNIEXPORT jlong JNICALL Java_com_belrazo_audio_AudioControllerImpl_nativeGetSSRC(JNIEnv *env, jobject thiz, jlong handle) {
    mx_provider *p = mx_get(handle);
    return p != NULL ? p->ssrc : 0;
}
