/*
 * Stand-in for the host's native module mosjvm.dso: the modelling-language host and its module
 * can't be had here. Standard output and standard error stand for the host's output and error
 * streams, the working directory for the sandbox that the host's path check keeps a run in, and
 * SIGINT (Ctrl-C) for a user's interrupt of a run.
 */
#include <jni.h>
#include <errno.h>
#include <limits.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static jobject mosJvm = NULL;
static volatile sig_atomic_t interrupted = 0;

static jobject JNICALL get(JNIEnv *env, jclass cls)
{
	return mosJvm;
}

static void JNICALL set(JNIEnv *env, jclass cls, jobject newMosJvm)
{
	jobject old = mosJvm;
	mosJvm = newMosJvm == NULL ? NULL : (*env)->NewGlobalRef(env, newMosJvm);
	if(old != NULL)
		(*env)->DeleteGlobalRef(env, old);
}

/* Writes bytes[offset, offset+length) to fd; throws exceptionClass when the write fails. */
static void writeBytes(JNIEnv *env, int fd, jbyteArray bytes, jint offset, jint length,
                       const char *exceptionClass)
{
	jbyte *buffer;
	jint done = 0;
	if(length <= 0)
		return;
	buffer = malloc(length);
	if(buffer == NULL)
	{
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "mosjvm.dso");
		return;
	}
	(*env)->GetByteArrayRegion(env, bytes, offset, length, buffer);
	while(!(*env)->ExceptionCheck(env) && done < length)
	{
		ssize_t n = write(fd, buffer + done, length - done);
		if(n < 0 && errno != EINTR)
			(*env)->ThrowNew(env, (*env)->FindClass(env, exceptionClass), strerror(errno));
		else if(n > 0)
			done += n;
	}
	free(buffer);
}

static void JNICALL writeToOutputStream(JNIEnv *env, jclass cls, jlong ctx, jlong dsoCtx,
                                        jbyteArray bytes, jint offset, jint length)
{
	writeBytes(env, STDOUT_FILENO, bytes, offset, length, "java/io/IOException");
}

static void JNICALL writeToErrorStream(JNIEnv *env, jclass cls, jlong ctx, jlong dsoCtx,
                                       jbyteArray bytes, jint offset, jint length)
{
	writeBytes(env, STDERR_FILENO, bytes, offset, length, "java/lang/IllegalStateException");
}

/* Resolves "." and ".." and repeated '/' in an absolute path, in place, without following links. */
static void normalize(char *path)
{
	char *in = path, *out = path;
	while(*in != '\0')
	{
		char *end;
		size_t len;
		while(*in == '/')
			in++;
		end = in;
		while(*end != '\0' && *end != '/')
			end++;
		len = end - in;
		if(len == 0 || (len == 1 && in[0] == '.'))
		{
			/* nothing to add */
		} else if(len == 2 && in[0] == '.' && in[1] == '.')
		{
			while(out > path && *--out != '/')
				;
		} else
		{
			*out++ = '/';
			memmove(out, in, len);
			out += len;
		}
		in = end;
	}
	if(out == path)
		*out++ = '/';
	*out = '\0';
}

/* True when the path is the working directory or lies below it. */
static jboolean JNICALL pathcheck(JNIEnv *env, jclass cls, jlong ctx, jlong dsoCtx,
                                  jstring path, jboolean isWrite)
{
	char cwd[PATH_MAX];
	char *normalized;
	const char *chars;
	size_t cwdLength;
	jboolean result = JNI_FALSE;
	if(path == NULL || getcwd(cwd, sizeof(cwd)) == NULL)
		return JNI_FALSE;
	chars = (*env)->GetStringUTFChars(env, path, NULL);
	if(chars == NULL)
		return JNI_FALSE;
	normalized = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, path, chars);
	if(normalized == NULL || normalized[0] != '/')
	{
		free(normalized);
		return JNI_FALSE;
	}
	normalize(normalized);
	cwdLength = strlen(cwd);
	if(strcmp(cwd, "/") == 0)
		result = JNI_TRUE;
	else if(strncmp(normalized, cwd, cwdLength) == 0 &&
	        (normalized[cwdLength] == '\0' || normalized[cwdLength] == '/'))
		result = JNI_TRUE;
	free(normalized);
	return result;
}

static jboolean JNICALL chkinterrupt(JNIEnv *env, jclass cls, jlong ctx, jlong dsoCtx)
{
	return interrupted ? JNI_TRUE : JNI_FALSE;
}

static void onInterrupt(int signal)
{
	interrupted = 1;
}

static const JNINativeMethod implMethods[] = {
	{ "get", "()Lcom/ellelin/xpress/mosjvm/MosJvmSecure;", (void *)get },
	{ "set", "(Lcom/ellelin/xpress/mosjvm/MosJvmSecure;)V", (void *)set },
};

static const JNINativeMethod nativeMethods[] = {
	{ "writeToOutputStream", "(JJ[BII)V", (void *)writeToOutputStream },
	{ "writeToErrorStream", "(JJ[BII)V", (void *)writeToErrorStream },
	{ "pathcheck", "(JJLjava/lang/String;Z)Z", (void *)pathcheck },
	{ "chkinterrupt", "(JJ)Z", (void *)chkinterrupt },
};

static jint registerNatives(JNIEnv *env, const char *className, const JNINativeMethod *methods, jint count)
{
	jclass cls = (*env)->FindClass(env, className);
	if(cls == NULL)
		return JNI_ERR;
	return (*env)->RegisterNatives(env, cls, methods, count);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	struct sigaction action;
	if((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_8) != JNI_OK)
		return JNI_ERR;
	/* Registering loads MosJvmNative now, before any security manager is installed. */
	if(registerNatives(env, "com/ellelin/xpress/mosjvm/MosJvmImpl", implMethods, 2) != JNI_OK ||
	   registerNatives(env, "com/ellelin/xpress/mosjvm/MosJvmNative", nativeMethods, 4) != JNI_OK)
		return JNI_ERR;
	memset(&action, 0, sizeof(action));
	action.sa_handler = onInterrupt;
	sigemptyset(&action.sa_mask);
	sigaction(SIGINT, &action, NULL);
	return JNI_VERSION_1_8;
}
