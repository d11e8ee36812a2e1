/*
 * Stand-in for the native engine library libFramework, which is not rebuilt here.
 * It holds the JNI functions that DDMRenderer and PlistParser declare native: each one
 * prints one line to stderr naming the call and its arguments and does nothing else;
 * createDict and createArray hand back distinct non-zero handles.
 */
#include <jni.h>
#include <stdio.h>

static jlong nextHandle = 0;

static void printString(JNIEnv *env, jstring s) {
    if (s == NULL) {
        fprintf(stderr, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    fprintf(stderr, "\"%s\"", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

JNIEXPORT void JNICALL Java_com_fennenia_framework_DDMRenderer_nativeInit(JNIEnv *env, jobject self) {
    fprintf(stderr, "engine: nativeInit()\n");
}

JNIEXPORT void JNICALL Java_com_fennenia_framework_DDMRenderer_nativeExit(JNIEnv *env, jobject self) {
    fprintf(stderr, "engine: nativeExit()\n");
}

JNIEXPORT void JNICALL Java_com_fennenia_framework_DDMRenderer_nativeOnBackKey(JNIEnv *env, jobject self) {
    fprintf(stderr, "engine: nativeOnBackKey()\n");
}

JNIEXPORT void JNICALL Java_com_fennenia_framework_DDMRenderer_nativeResize(JNIEnv *env, jobject self, jint width, jint height, jfloat scale) {
    fprintf(stderr, "engine: nativeResize(%d, %d, %g)\n", width, height, scale);
}

JNIEXPORT void JNICALL Java_com_fennenia_framework_DDMRenderer_nativeRender(JNIEnv *env, jobject self) {
    fprintf(stderr, "engine: nativeRender()\n");
}

JNIEXPORT void JNICALL Java_com_fennenia_framework_DDMRenderer_nativeDoCallBack(JNIEnv *env, jobject self, jint callbackId, jboolean succeed) {
    fprintf(stderr, "engine: nativeDoCallBack(%d, %s)\n", callbackId, succeed ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_fennenia_framework_DDMRenderer_nativeTouchBegin(JNIEnv *env, jobject self, jint id, jint x, jint y) {
    fprintf(stderr, "engine: nativeTouchBegin(%d, %d, %d)\n", id, x, y);
}

JNIEXPORT void JNICALL Java_com_fennenia_framework_DDMRenderer_nativeTouchEnd(JNIEnv *env, jobject self, jint id, jint x, jint y) {
    fprintf(stderr, "engine: nativeTouchEnd(%d, %d, %d)\n", id, x, y);
}

JNIEXPORT void JNICALL Java_com_fennenia_framework_DDMRenderer_nativeTouchMove(JNIEnv *env, jobject self, jint id, jint x, jint y) {
    fprintf(stderr, "engine: nativeTouchMove(%d, %d, %d)\n", id, x, y);
}

JNIEXPORT jlong JNICALL Java_com_fennenia_framework_PlistParser_createDict(JNIEnv *env, jclass cls) {
    jlong handle = ++nextHandle;
    fprintf(stderr, "engine: createDict() = %lld\n", (long long) handle);
    return handle;
}

JNIEXPORT jlong JNICALL Java_com_fennenia_framework_PlistParser_createArray(JNIEnv *env, jclass cls) {
    jlong handle = ++nextHandle;
    fprintf(stderr, "engine: createArray() = %lld\n", (long long) handle);
    return handle;
}

JNIEXPORT void JNICALL Java_com_fennenia_framework_PlistParser_setKeyValue(JNIEnv *env, jclass cls, jlong dict, jstring key, jstring val, jint type) {
    fprintf(stderr, "engine: setKeyValue(%lld, ", (long long) dict);
    printString(env, key);
    fprintf(stderr, ", ");
    printString(env, val);
    fprintf(stderr, ", %d)\n", type);
}

JNIEXPORT void JNICALL Java_com_fennenia_framework_PlistParser_setKeyObject(JNIEnv *env, jclass cls, jlong dict, jstring key, jlong value) {
    fprintf(stderr, "engine: setKeyObject(%lld, ", (long long) dict);
    printString(env, key);
    fprintf(stderr, ", %lld)\n", (long long) value);
}

JNIEXPORT void JNICALL Java_com_fennenia_framework_PlistParser_addValue(JNIEnv *env, jclass cls, jlong array, jstring val, jint type) {
    fprintf(stderr, "engine: addValue(%lld, ", (long long) array);
    printString(env, val);
    fprintf(stderr, ", %d)\n", type);
}

JNIEXPORT void JNICALL Java_com_fennenia_framework_PlistParser_addValueObj(JNIEnv *env, jclass cls, jlong array, jlong value) {
    fprintf(stderr, "engine: addValueObj(%lld, %lld)\n", (long long) array, (long long) value);
}
