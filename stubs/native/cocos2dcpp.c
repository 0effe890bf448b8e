/*
 * Stand-in for the cocos2d-x game's native library libcocos2dcpp: the six native methods of
 * com.tencent.tmgp.zlcq.ll.msanguo. Each prints what it received through System.out (a JNI
 * call, so the output goes through Java's stream like any other line).
 */
#include <jni.h>
#include <stdio.h>

static void println(JNIEnv *env, const char *text)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, outField);
	jclass stream = (*env)->GetObjectClass(env, out);
	jmethodID method = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
	jstring line = (*env)->NewStringUTF(env, text);
	(*env)->CallVoidMethod(env, out, method, line);
}

/* Prints "engine: <name>(<a>[, <b>])"; a null argument prints as null. */
static void report(JNIEnv *env, const char *name, jstring a, jstring b, int count)
{
	char text[1024];
	const char *sa = a ? (*env)->GetStringUTFChars(env, a, NULL) : NULL;
	const char *sb = b ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
	if (count == 0)
		snprintf(text, sizeof text, "engine: %s()", name);
	else if (count == 1)
		snprintf(text, sizeof text, "engine: %s(%s)", name, sa ? sa : "null");
	else
		snprintf(text, sizeof text, "engine: %s(%s, %s)", name, sa ? sa : "null", sb ? sb : "null");
	if (sa)
		(*env)->ReleaseStringUTFChars(env, a, sa);
	if (sb)
		(*env)->ReleaseStringUTFChars(env, b, sb);
	println(env, text);
}

JNIEXPORT void JNICALL Java_com_tencent_tmgp_zlcq_ll_msanguo_nativeSetDeviceInfo(JNIEnv *env, jclass cls, jstring platform, jstring phoneVersion)
{
	report(env, "nativeSetDeviceInfo", platform, phoneVersion, 2);
}

JNIEXPORT void JNICALL Java_com_tencent_tmgp_zlcq_ll_msanguo_nativeSetDeviceId(JNIEnv *env, jclass cls, jstring id)
{
	report(env, "nativeSetDeviceId", id, NULL, 1);
}

JNIEXPORT void JNICALL Java_com_tencent_tmgp_zlcq_ll_msanguo_nativeSendNotification(JNIEnv *env, jclass cls)
{
	report(env, "nativeSendNotification", NULL, NULL, 0);
}

JNIEXPORT void JNICALL Java_com_tencent_tmgp_zlcq_ll_msanguo_nativeSetInfo(JNIEnv *env, jclass cls, jstring token)
{
	report(env, "nativeSetInfo", token, NULL, 1);
}

JNIEXPORT void JNICALL Java_com_tencent_tmgp_zlcq_ll_msanguo_nativePaySuccCallback(JNIEnv *env, jclass cls)
{
	report(env, "nativePaySuccCallback", NULL, NULL, 0);
}

JNIEXPORT void JNICALL Java_com_tencent_tmgp_zlcq_ll_msanguo_nativePayFailCallback(JNIEnv *env, jclass cls)
{
	report(env, "nativePayFailCallback", NULL, NULL, 0);
}
