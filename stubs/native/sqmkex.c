/* Stand-in for the ixvatro library's native "sqmkex" library (its source is not part of this
 * project), the natives of stubs/java/.../utils/Ugh.java. Nothing is decoded: www returns its
 * argument, and the stream calls copy the bytes as they are. A Java exception thrown by a stream
 * or the listener ends the copy and reaches the caller. */
#include <jni.h>

#define BLOCK 8192

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

/* Copies up to limit bytes (all when limit < 0) and tells listener after each block; returns -1
 * when Java threw. */
static jlong copy(JNIEnv *env, jobject in, jobject out, jlong limit, jobject listener, jlong max)
{
    jbyteArray buf = (*env)->NewByteArray(env, BLOCK);
    jmethodID read = method(env, in, "read", "([BII)I");
    jmethodID write = method(env, out, "write", "([BII)V");
    jmethodID onRead = listener ? method(env, listener, "onRead", "(JJ)V") : NULL;
    jlong count = 0;
    while (limit < 0 || count < limit) {
        jint want = (limit >= 0 && limit - count < BLOCK) ? (jint) (limit - count) : BLOCK;
        jint n = (*env)->CallIntMethod(env, in, read, buf, 0, want);
        if ((*env)->ExceptionCheck(env)) return -1;
        if (n < 0) break;
        (*env)->CallVoidMethod(env, out, write, buf, 0, n);
        if ((*env)->ExceptionCheck(env)) return -1;
        count += n;
        if (onRead) {
            (*env)->CallVoidMethod(env, listener, onRead, count, max);
            if ((*env)->ExceptionCheck(env)) return -1;
        }
    }
    return count;
}

JNIEXPORT void JNICALL
Java_net_ixvatro_sqmk_android_lib_utils_Ugh_thx(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jstring JNICALL
Java_net_ixvatro_sqmk_android_lib_utils_Ugh_www(JNIEnv *env, jclass cls, jstring hex)
{
    return hex;
}

JNIEXPORT void JNICALL
Java_net_ixvatro_sqmk_android_lib_utils_Ugh_ktkr(JNIEnv *env, jclass cls, jbyteArray key, jobject in, jobject out, jlong length)
{
    copy(env, in, out, length, NULL, length);
}

JNIEXPORT void JNICALL
Java_net_ixvatro_sqmk_android_lib_utils_Ugh_kwsk(JNIEnv *env, jclass cls, jbyteArray key, jobject in, jobject out)
{
    copy(env, in, out, -1, NULL, -1);
}

JNIEXPORT jlong JNICALL
Java_net_ixvatro_sqmk_android_lib_utils_Ugh_pgr2(JNIEnv *env, jclass cls, jobject in, jobject out, jobject listener, jint partsNo, jboolean isPRTS)
{
    jbyte header[8];
    jbyteArray buf = (*env)->NewByteArray(env, 8);
    jmethodID read = method(env, in, "read", "([BII)I");
    jint got = 0;
    jlong length = 0;
    while (got < 8) {
        jint n = (*env)->CallIntMethod(env, in, read, buf, got, 8 - got);
        if ((*env)->ExceptionCheck(env)) return -1;
        if (n < 0) {
            (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/EOFException"), "no length header");
            return -1;
        }
        got += n;
    }
    (*env)->GetByteArrayRegion(env, buf, 0, 8, header);
    for (int i = 7; i >= 0; i--) {
        length = (length << 8) | (unsigned char) header[i];
    }
    copy(env, in, out, -1, listener, length);
    return length;
}
