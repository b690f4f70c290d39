/* Stand-in for the native transport engine (libmxtp), which cannot be had: a session joins and
 * leaves at once, with no network. */
#include <jni.h>

static int joined = 0;

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxtp_TPProvider_NJoinSession(JNIEnv *env, jobject thiz,
        jobject config, jobject proxy, jstring nativeLibPath) {
    joined = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxtp_TPProvider_NLeaveSession(JNIEnv *env, jobject thiz) {
    int was = joined;
    joined = 0;
    return was ? JNI_TRUE : JNI_FALSE;
}
