/*
 * Stand-in for the native library libAlderelEncrypt (the vendor's SDBI cipher DLL/.so)
 * that dortalor.AlderelEncrypt loads with System.loadLibrary("AlderelEncrypt").
 * It implements the two natives by handing the work to the project's own
 * com.alderel.safeengine.Sdbi class (the same cipher) through JNI.
 * Built by the Maven build with gcc into ${project.build.directory}/native.
 */
#include <jni.h>

static jbyteArray callSdbi(JNIEnv *env, const char *name, jbyteArray in, jbyteArray key)
{
    jclass cls = (*env)->FindClass(env, "com/alderel/safeengine/Sdbi");
    if (cls == NULL) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jmethodID mid = (*env)->GetMethodID(env, cls, name, "([B[B)[B");
    if (ctor == NULL || mid == NULL) return NULL;
    jobject sdbi = (*env)->NewObject(env, cls, ctor);
    if (sdbi == NULL) return NULL;
    return (jbyteArray) (*env)->CallObjectMethod(env, sdbi, mid, in, key);
}

JNIEXPORT jbyteArray JNICALL Java_dortalor_AlderelEncrypt_SDBIEncryptData(JNIEnv *env, jclass clazz, jbyteArray in, jbyteArray key)
{
    return callSdbi(env, "SDBIEncryptData", in, key);
}

JNIEXPORT jbyteArray JNICALL Java_dortalor_AlderelEncrypt_SDBIDecryptData(JNIEnv *env, jclass clazz, jbyteArray in, jbyteArray key)
{
    return callSdbi(env, "SDBIDecryptData", in, key);
}
