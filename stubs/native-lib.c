/*
 * Stand-in for native-lib, the app's native snow renderer and hidden-string store, which is not
 * rebuilt here. It draws nothing and decodes nothing: getStr gives back the caller's default,
 * and every other call prints its name and what it got on stderr (System.err), so that a run
 * shows what reached the renderer.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *text) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID errField = (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;");
    jobject err = (*env)->GetStaticObjectField(env, system, errField);
    jclass printStream = (*env)->GetObjectClass(env, err);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_eu_dranovo_utils_Native_init(JNIEnv *env, jclass cls, jobject assets) {
    say(env, "native-lib: init");
}

JNIEXPORT void JNICALL Java_eu_dranovo_utils_Native_loadSnow(JNIEnv *env, jclass cls, jobject bitmap) {
    char text[64];
    if (bitmap == NULL) {
        say(env, "native-lib: loadSnow null");
        return;
    }
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    snprintf(text, sizeof text, "native-lib: loadSnow %dx%d", (int) width, (int) height);
    say(env, text);
}

JNIEXPORT jstring JNICALL Java_eu_dranovo_utils_Native_getStr(JNIEnv *env, jclass cls, jstring name, jstring value) {
    return value;
}

JNIEXPORT void JNICALL Java_eu_dranovo_utils_Native_notifyInt(JNIEnv *env, jclass cls, jstring name, jint value) {
    char text[128];
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    snprintf(text, sizeof text, "native-lib: %s %d", chars, (int) value);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    say(env, text);
}

JNIEXPORT void JNICALL Java_eu_dranovo_snowoverlay_OverlayRenderer_onDraw(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_eu_dranovo_snowoverlay_OverlayRenderer_onSurfaceChanged(JNIEnv *env, jclass cls, jint width, jint height) {
}

JNIEXPORT void JNICALL Java_eu_dranovo_snowoverlay_OverlayRenderer_onSurfaceCreated(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_eu_dranovo_snowoverlay_OverlaySurfaceView_onResumeNative(JNIEnv *env, jclass cls) {
    say(env, "native-lib: onResumeNative");
}

JNIEXPORT void JNICALL Java_eu_dranovo_snowoverlay_OverlaySurfaceView_onPauseNative(JNIEnv *env, jclass cls) {
    say(env, "native-lib: onPauseNative");
}
