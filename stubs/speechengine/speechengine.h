/*
 * Stand-in for the native speech-engine bridge: the helpers that its two halves, synthesis.c and
 * recognition.c, share (Java callbacks, strings, PCM conversion). They are kept inside the library.
 */
#ifndef SPEECHENGINE_H
#define SPEECHENGINE_H

#include <jni.h>
#include <stddef.h>

#define SHARED __attribute__((visibility("hidden")))

/* Calls the void Java method name (descriptor sig) of self; an exception it throws is printed. */
SHARED void callback(JNIEnv *env, jobject self, const char *name, const char *sig, ...);
SHARED jstring jstr(JNIEnv *env, const char *s);
SHARED char *utf(JNIEnv *env, jstring s);
/* Mono 16-bit PCM at inRate, resampled to rate, bits and channels (8 bit unsigned if unsigned8). */
SHARED unsigned char *convert(const short *in, size_t n, int inRate, int rate, int bits, int channels,
                              int unsigned8, size_t *len);

#endif
