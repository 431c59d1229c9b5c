/*
 * Stand-in for the game's native side (the cocos2d-x game library is not rebuilt here).
 * Each native method of the Java code lands here and hands "name(arguments)" to
 * standin.NativeSide.print, which prints it on standard output.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void print_line(JNIEnv *env, const char *line) {
	jclass cls = (*env)->FindClass(env, "standin/NativeSide");
	if (cls == NULL) {
		fprintf(stderr, "[native] %s\n", line);
		fflush(stderr);
		return;
	}
	jmethodID print = (*env)->GetStaticMethodID(env, cls, "print", "(Ljava/lang/String;)V");
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticVoidMethod(env, cls, print, text);
}

/* Appends the text of s (or "null") to buf. */
static void append(JNIEnv *env, char *buf, size_t size, jstring s) {
	if (s == NULL) {
		strncat(buf, "null", size - strlen(buf) - 1);
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	strncat(buf, chars, size - strlen(buf) - 1);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

static void append_array(JNIEnv *env, char *buf, size_t size, jobjectArray a) {
	strncat(buf, "[", size - strlen(buf) - 1);
	jsize n = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
	for (jsize i = 0; i < n; i++) {
		if (i > 0)
			strncat(buf, ", ", size - strlen(buf) - 1);
		append(env, buf, size, (jstring) (*env)->GetObjectArrayElement(env, a, i));
	}
	strncat(buf, "]", size - strlen(buf) - 1);
}

#define LINE_SIZE 8192

static void print_strings(JNIEnv *env, const char *name, int count, jstring *args) {
	char buf[LINE_SIZE];
	snprintf(buf, sizeof buf, "%s(", name);
	for (int i = 0; i < count; i++) {
		if (i > 0)
			strncat(buf, ", ", sizeof buf - strlen(buf) - 1);
		append(env, buf, sizeof buf, args[i]);
	}
	strncat(buf, ")", sizeof buf - strlen(buf) - 1);
	print_line(env, buf);
}

JNIEXPORT void JNICALL Java_com_platform_AndroidPlatform_responseAccessToken(JNIEnv *env, jclass cls, jstring token, jint error) {
	char buf[LINE_SIZE];
	snprintf(buf, sizeof buf, "responseAccessToken(");
	append(env, buf, sizeof buf, token);
	snprintf(buf + strlen(buf), sizeof buf - strlen(buf), ", %d)", (int) error);
	print_line(env, buf);
}

JNIEXPORT void JNICALL Java_com_platform_AndroidPlatform_responseGetAccountName(JNIEnv *env, jclass cls, jstring name) {
	print_strings(env, "responseGetAccountName", 1, &name);
}

JNIEXPORT void JNICALL Java_com_platform_AndroidPlatform_responseReferrerDownloadSource(JNIEnv *env, jclass cls, jstring referrer) {
	print_strings(env, "responseReferrerDownloadSource", 1, &referrer);
}

JNIEXPORT void JNICALL Java_com_quadeno_Downloader_SampleDownloaderActivity_startLoadGame(JNIEnv *env, jclass cls) {
	print_line(env, "startLoadGame()");
}

JNIEXPORT void JNICALL Java_com_quadeno_Downloader_SampleDownloaderActivity_setText(JNIEnv *env, jclass cls, jstring text) {
	print_strings(env, "setText", 1, &text);
}

JNIEXPORT void JNICALL Java_com_quadeno_Downloader_SampleDownloaderActivity_setPercent(JNIEnv *env, jclass cls, jint percent) {
	char buf[64];
	snprintf(buf, sizeof buf, "setPercent(%d)", (int) percent);
	print_line(env, buf);
}

JNIEXPORT void JNICALL Java_com_zaltatia_social_FacebookConnector_nativeLoadDataUserDone(JNIEnv *env, jclass cls,
		jstring name, jstring uid, jstring avatarUrl, jstring link) {
	jstring args[4] = { name, uid, avatarUrl, link };
	print_strings(env, "nativeLoadDataUserDone", 4, args);
}

JNIEXPORT void JNICALL Java_com_zaltatia_social_FacebookConnector_nativeLoadDataFriendDone(JNIEnv *env, jclass cls,
		jobjectArray names, jobjectArray uids, jobjectArray avatarUrls) {
	char buf[LINE_SIZE];
	snprintf(buf, sizeof buf, "nativeLoadDataFriendDone(");
	append_array(env, buf, sizeof buf, names);
	strncat(buf, ", ", sizeof buf - strlen(buf) - 1);
	append_array(env, buf, sizeof buf, uids);
	strncat(buf, ", ", sizeof buf - strlen(buf) - 1);
	append_array(env, buf, sizeof buf, avatarUrls);
	strncat(buf, ")", sizeof buf - strlen(buf) - 1);
	print_line(env, buf);
}
