/*
 * Stand-in for the native KDlib library that SubTransApplication loads (built for this machine by
 * build/prepare.sh). The licence check stays in force: isn always refuses and gfk makes no key.
 */
#include <jni.h>
#include <string.h>

/* True for the dictionary's trial letters, "q" and "z". */
JNIEXPORT jboolean JNICALL Java_com_ixlavio_SubTrans_SubTransApplication_iekce(JNIEnv *env, jobject self, jstring value) {
    const char *s = (*env)->GetStringUTFChars(env, value, NULL);
    jboolean trial = strcmp(s, "q") == 0 || strcmp(s, "z") == 0;
    (*env)->ReleaseStringUTFChars(env, value, s);
    return trial;
}

/* The licence is always refused. */
JNIEXPORT jboolean JNICALL Java_com_ixlavio_SubTrans_SubTransApplication_isn(JNIEnv *env, jobject self, jstring first, jstring second) {
    return JNI_FALSE;
}

/* No licence key is made. */
JNIEXPORT jstring JNICALL Java_com_ixlavio_SubTrans_SubTransApplication_gfk(JNIEnv *env, jobject self, jstring first, jstring second) {
    return NULL;
}

/* The shared key that the dictionary's free entries are encrypted with. */
JNIEXPORT jstring JNICALL Java_com_ixlavio_SubTrans_SubTransApplication_gtk(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "SubTransSharedK1");
}
