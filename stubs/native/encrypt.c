/* Stand-in for the app's native "encrypt" library (its source is not part of this project).
 * The hidden encoding is not rebuilt: Encode leaves the bytes as they are. */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_valvirio_android_1googleplay_chrono_ResourceDLActivity_Encode(JNIEnv *env, jclass cls, jbyteArray save, jint mode)
{
}
