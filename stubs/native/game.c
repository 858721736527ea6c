/*
 * A plain stand-in for the game's native library (the engine and the KD runtime), which is not
 * rebuilt. Each JNI function logs its call and its arguments through android.util.Log, as native
 * code logs to logcat, each line led by the calling thread's name, and returns a plain value:
 * false for the boolean callbacks, a positive swap count, and a solid square for the close
 * button's image.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define TAG "libgame"

/* String.valueOf(object), into text. */
static const char *describe(JNIEnv *env, jobject object, char *text, size_t size)
{
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
	jstring value = (jstring) (*env)->CallStaticObjectMethod(env, string, valueOf, object);
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(text, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return text;
}

static void say(JNIEnv *env, const char *format, ...)
{
	char message[2048], thread[256];
	int length;
	va_list args;

	jclass threads = (*env)->FindClass(env, "java/lang/Thread");
	jmethodID current = (*env)->GetStaticMethodID(env, threads, "currentThread", "()Ljava/lang/Thread;");
	jmethodID getName = (*env)->GetMethodID(env, threads, "getName", "()Ljava/lang/String;");
	jobject name = (*env)->CallObjectMethod(env, (*env)->CallStaticObjectMethod(env, threads, current), getName);
	length = snprintf(message, sizeof message, "[%s] ", describe(env, name, thread, sizeof thread));

	va_start(args, format);
	vsnprintf(message + length, sizeof message - length, format, args);
	va_end(args);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, TAG), (*env)->NewStringUTF(env, message));
}

/* Arrays.toString(array), with the signature of its argument. */
static const char *describeArray(JNIEnv *env, jobject array, const char *signature, char *text, size_t size)
{
	jclass arrays = (*env)->FindClass(env, "java/util/Arrays");
	jmethodID toString = (*env)->GetStaticMethodID(env, arrays, "toString", signature);
	return describe(env, (*env)->CallStaticObjectMethod(env, arrays, toString, array), text, size);
}

/* com.g5e.KDNativeContext */

JNIEXPORT void JNICALL Java_com_g5e_KDNativeContext_nativeOnCreate(JNIEnv *env, jclass type, jobject activity)
{
	char a[256];
	say(env, "KDNativeContext.nativeOnCreate(%s)", describe(env, activity, a, sizeof a));
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeContext_nativeOnStart(JNIEnv *env, jclass type, jobject activity)
{
	char a[256];
	say(env, "KDNativeContext.nativeOnStart(%s)", describe(env, activity, a, sizeof a));
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeContext_nativeOnStop(JNIEnv *env, jclass type, jobject activity)
{
	char a[256];
	say(env, "KDNativeContext.nativeOnStop(%s)", describe(env, activity, a, sizeof a));
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeContext_nativeOnActivityResult(JNIEnv *env, jclass type, jobject activity, jint requestCode, jint resultCode, jobject data)
{
	char a[256], d[512];
	say(env, "KDNativeContext.nativeOnActivityResult(%s, %d, %d, %s)", describe(env, activity, a, sizeof a), requestCode, resultCode, describe(env, data, d, sizeof d));
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeContext_nativeOnRequestPermissionsResult(JNIEnv *env, jclass type, jobject activity, jint requestCode, jobjectArray permissions, jintArray grantResults)
{
	char a[256], p[512], g[256];
	say(env, "KDNativeContext.nativeOnRequestPermissionsResult(%s, %d, %s, %s)", describe(env, activity, a, sizeof a), requestCode,
		describeArray(env, permissions, "([Ljava/lang/Object;)Ljava/lang/String;", p, sizeof p),
		describeArray(env, grantResults, "([I)Ljava/lang/String;", g, sizeof g));
}

/* com.g5e.KDNativeWindow */

JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeWindow_nativeOnKeyEvent(JNIEnv *env, jclass type, jlong handle, jint action, jint key, jobject event)
{
	say(env, "KDNativeWindow.nativeOnKeyEvent(%lld, %d, %d)", (long long) handle, action, key);
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeWindow_nativeOnCharEvent(JNIEnv *env, jclass type, jlong handle, jint chr, jobject event)
{
	say(env, "KDNativeWindow.nativeOnCharEvent(%lld, %d)", (long long) handle, chr);
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeWindow_nativeOnPointerEvent(JNIEnv *env, jclass type, jlong handle, jobject event)
{
	char e[1024];
	say(env, "KDNativeWindow.nativeOnPointerEvent(%lld, %s)", (long long) handle, describe(env, event, e, sizeof e));
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeWindow_nativeOnJoystickEvent(JNIEnv *env, jclass type, jlong handle, jobject event)
{
	char e[1024];
	say(env, "KDNativeWindow.nativeOnJoystickEvent(%lld, %s)", (long long) handle, describe(env, event, e, sizeof e));
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeWindow_nativeOnGamepadEvent(JNIEnv *env, jclass type, jlong handle, jint action, jint key, jobject event)
{
	say(env, "KDNativeWindow.nativeOnGamepadEvent(%lld, %d, %d)", (long long) handle, action, key);
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWindow_nativeOnFocusChanged(JNIEnv *env, jclass type, jlong handle, jboolean focus)
{
	say(env, "KDNativeWindow.nativeOnFocusChanged(%lld, %s)", (long long) handle, focus ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWindow_nativeOnSurfaceDestroyed(JNIEnv *env, jclass type, jlong handle)
{
	say(env, "KDNativeWindow.nativeOnSurfaceDestroyed(%lld)", (long long) handle);
}

JNIEXPORT jint JNICALL Java_com_g5e_KDNativeWindow_nativeGetSwapCount(JNIEnv *env, jclass type, jlong handle)
{
	say(env, "KDNativeWindow.nativeGetSwapCount(%lld)", (long long) handle);
	return 1;
}

/* com.g5e.KDNativeUIWindow */

JNIEXPORT void JNICALL Java_com_g5e_KDNativeUIWindow_handleChildClicked(JNIEnv *env, jclass type, jlong handle, jstring action)
{
	char a[512];
	say(env, "KDNativeUIWindow.handleChildClicked(%lld, %s)", (long long) handle, describe(env, action, a, sizeof a));
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeUIWindow_handleLoadCallback(JNIEnv *env, jclass type, jlong handle, jint code)
{
	say(env, "KDNativeUIWindow.handleLoadCallback(%lld, %d)", (long long) handle, code);
}

/* com.g5e.KDNativeWebWindow */

JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeWebWindow_handleUrlLoad(JNIEnv *env, jclass type, jlong handle, jstring url)
{
	char u[1024];
	say(env, "KDNativeWebWindow.handleUrlLoad(%lld, %s)", (long long) handle, describe(env, url, u, sizeof u));
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWebWindow_handlePageStarted(JNIEnv *env, jclass type, jlong handle)
{
	say(env, "KDNativeWebWindow.handlePageStarted(%lld)", (long long) handle);
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWebWindow_handlePageFinished(JNIEnv *env, jclass type, jlong handle)
{
	say(env, "KDNativeWebWindow.handlePageFinished(%lld)", (long long) handle);
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWebWindow_handleReceivedError(JNIEnv *env, jclass type, jlong handle)
{
	say(env, "KDNativeWebWindow.handleReceivedError(%lld)", (long long) handle);
}

/* A solid square, 32 * density pixels wide: the close button's placeholder image. */
JNIEXPORT jobject JNICALL Java_com_g5e_KDNativeWebWindow_getClosePng(JNIEnv *env, jclass type, jint density)
{
	say(env, "KDNativeWebWindow.getClosePng(%d)", density);

	jclass configs = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
	jfieldID argb = (*env)->GetStaticFieldID(env, configs, "ARGB_8888", "Landroid/graphics/Bitmap$Config;");
	jobject config = (*env)->GetStaticObjectField(env, configs, argb);

	jclass bitmaps = (*env)->FindClass(env, "android/graphics/Bitmap");
	jmethodID create = (*env)->GetStaticMethodID(env, bitmaps, "createBitmap", "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
	jobject bitmap = (*env)->CallStaticObjectMethod(env, bitmaps, create, 32 * density, 32 * density, config);
	jmethodID erase = (*env)->GetMethodID(env, bitmaps, "eraseColor", "(I)V");
	(*env)->CallVoidMethod(env, bitmap, erase, (jint) 0xFFC62828);
	return bitmap;
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWebWindow_notify(JNIEnv *env, jobject window, jstring kind)
{
	char k[512];
	say(env, "KDNativeWebWindow.notify(%s)", describe(env, kind, k, sizeof k));
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWebWindow_onScriptResult(JNIEnv *env, jobject window, jlong callback, jstring value)
{
	char v[1024];
	say(env, "KDNativeWebWindow.onScriptResult(%lld, %s)", (long long) callback, describe(env, value, v, sizeof v));
}

/* com.gardeza.engine.KissEngineMovie */

JNIEXPORT void JNICALL Java_com_gardeza_engine_KissEngineMovie_VideoSkipped(JNIEnv *env, jclass type)
{
	say(env, "KissEngineMovie.VideoSkipped()");
}
