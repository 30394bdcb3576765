/*
 * Stand-in for the native audio library (sound card and codec) that NativeAudio calls through JNI.
 * The microphone is a raw PCM file (16-bit little-endian mono) named by NATIVEAUDIO_MIC, given out
 * in real time; recording ends by itself when it runs out. The speaker is a raw PCM file named by
 * NATIVEAUDIO_SPEAKER, emptied at PlayBuffer; queued blocks are played into it in real time, and
 * SetBuffer refuses a block while the queue is full. Faults come out through FunGetError.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define QUEUE 65536

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int rate = 16000, recording, playing, paused, last, level, queued;
static FILE *mic, *speaker;
static double active, since;  /* seconds the clock ran before `since`, when it last started */
static long done;             /* bytes given out or played */
static unsigned char queue[QUEUE];
static char error[300];

static double now(void)
{
  struct timespec t;
  clock_gettime(CLOCK_MONOTONIC, &t);
  return t.tv_sec + t.tv_nsec / 1e9;
}

/* bytes (whole samples) that the clock says are due by now */
static long due(void)
{
  return (long)((active + (paused ? 0 : now() - since)) * rate) * 2;
}

static void start(void)
{
  done = queued = last = paused = 0;
  active = 0;
  since = now();
}

static void closeFiles(void)
{
  if (mic) fclose(mic);
  if (speaker) fclose(speaker);
  mic = speaker = NULL;
}

/* plays what is due from the queue into the speaker file */
static void advance(void)
{
  if (!playing) return;
  long n = due() - done;
  if (n < 0) n = 0;  /* rounding after the clock was set back */
  if (n >= queued) {  /* the queue runs dry: the clock waits for more */
    n = queued;
    active = (done + n) / (2.0 * rate);
    since = now();
  }
  fwrite(queue, 1, n, speaker);
  fflush(speaker);
  memmove(queue, queue + n, queued - n);
  queued -= n;
  done += n;
  if (queued == 0 && last) {
    playing = 0;
    closeFiles();
  }
}

/* what the microphone gave before the stop is all that was recorded */
static void stop(void)
{
  recording = playing = paused = queued = 0;
  closeFiles();
}

/* opens the file that the variable names, or leaves the fault for FunGetError */
static FILE *openDevice(const char *variable, const char *mode, const char *device)
{
  const char *path = getenv(variable);
  FILE *file = path ? fopen(path, mode) : NULL;
  if (!file) snprintf(error, sizeof error, "Cannot open the %s %s", device, path ? path : variable);
  return file;
}

static jboolean putTime(JNIEnv *env, jdoubleArray time, jboolean result)
{
  jdouble t = done / (2.0 * rate);
  (*env)->SetDoubleArrayRegion(env, time, 0, 1, &t);
  return result;
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_NewNativeCodec(JNIEnv *env, jobject self)
{
  pthread_mutex_lock(&lock);
  stop();
  start();
  error[0] = 0;
  pthread_mutex_unlock(&lock);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_DeleteNativeCodec(JNIEnv *env, jobject self)
{
  pthread_mutex_lock(&lock);
  stop();
  pthread_mutex_unlock(&lock);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_SetFormatTag(JNIEnv *env, jobject self, jint tag)
{
  return tag == 1;  /* PCM only */
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_SetSamplesPerSec(JNIEnv *env, jobject self, jint r)
{
  if (r < 8000 || r > 48000) return JNI_FALSE;
  pthread_mutex_lock(&lock);
  rate = r;
  pthread_mutex_unlock(&lock);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_RecordBuffer(JNIEnv *env, jobject self)
{
  pthread_mutex_lock(&lock);
  stop();
  start();
  recording = (mic = openDevice("NATIVEAUDIO_MIC", "rb", "microphone")) != NULL;
  pthread_mutex_unlock(&lock);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_PlayBuffer(JNIEnv *env, jobject self)
{
  pthread_mutex_lock(&lock);
  stop();
  start();
  playing = (speaker = openDevice("NATIVEAUDIO_SPEAKER", "wb", "speaker")) != NULL;
  pthread_mutex_unlock(&lock);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_Stop(JNIEnv *env, jobject self)
{
  pthread_mutex_lock(&lock);
  advance();
  stop();
  pthread_mutex_unlock(&lock);
  return JNI_TRUE;
}

/* toggles; true when now paused */
JNIEXPORT jboolean JNICALL Java_NativeAudio_Pause(JNIEnv *env, jobject self)
{
  pthread_mutex_lock(&lock);
  if (recording || playing) {
    advance();
    if (paused) since = now();
    else active += now() - since;
    paused = !paused;
  }
  jboolean result = paused;
  pthread_mutex_unlock(&lock);
  return result;
}

/* gives out the recorded bytes that are due; 0 when none */
JNIEXPORT jshort JNICALL Java_NativeAudio_GetBuffer(JNIEnv *env, jobject self, jbyteArray buffer)
{
  static unsigned char block[32766];
  pthread_mutex_lock(&lock);
  long n = recording ? due() - done : 0;
  long room = (*env)->GetArrayLength(env, buffer);
  if (n > room) n = room & ~1;
  if (n > (long)sizeof block) n = sizeof block;
  if (n > 0 && mic) {
    long got = fread(block, 1, n, mic);
    if (got < n) {  /* the microphone ran out */
      recording = 0;
      fclose(mic);
      mic = NULL;
    }
    n = got;
    level = 0;
    for (long i = 0; i + 1 < n; i += 2) {
      int sample = abs((short)(block[i] | block[i + 1] << 8));
      if (sample > level) level = sample;
    }
    (*env)->SetByteArrayRegion(env, buffer, 0, n, (jbyte *)block);
    done += n;
  } else n = 0;
  pthread_mutex_unlock(&lock);
  return (jshort)n;
}

/* queues count bytes; last marks the final block */
JNIEXPORT jboolean JNICALL Java_NativeAudio_SetBuffer(JNIEnv *env, jobject self, jbyteArray data, jint count, jboolean isLast)
{
  pthread_mutex_lock(&lock);
  advance();
  jboolean accepted = playing && count >= 0 && queued + count <= QUEUE;
  if (accepted) {
    (*env)->GetByteArrayRegion(env, data, 0, count, (jbyte *)queue + queued);
    queued += count;
    last = isLast;
    advance();
  }
  pthread_mutex_unlock(&lock);
  return accepted;
}

JNIEXPORT jint JNICALL Java_NativeAudio_FunGetMaxSample(JNIEnv *env, jobject self)
{
  return level;
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_FunGetTimeRecording(JNIEnv *env, jobject self, jdoubleArray time)
{
  pthread_mutex_lock(&lock);
  jboolean result = putTime(env, time, JNI_TRUE);
  pthread_mutex_unlock(&lock);
  return result;
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_FunGetTimePlaying(JNIEnv *env, jobject self, jdoubleArray time)
{
  pthread_mutex_lock(&lock);
  advance();
  jboolean result = putTime(env, time, JNI_TRUE);
  pthread_mutex_unlock(&lock);
  return result;
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_FunIsStopRecording(JNIEnv *env, jobject self, jdoubleArray time)
{
  pthread_mutex_lock(&lock);
  jboolean result = putTime(env, time, !recording);
  pthread_mutex_unlock(&lock);
  return result;
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_FunIsStopPlaying(JNIEnv *env, jobject self, jdoubleArray time)
{
  pthread_mutex_lock(&lock);
  advance();
  jboolean result = putTime(env, time, !playing);
  pthread_mutex_unlock(&lock);
  return result;
}

/* true while a stream waits for data: the queue ran dry before the last block */
JNIEXPORT jboolean JNICALL Java_NativeAudio_FunGetIsBuffering(JNIEnv *env, jobject self)
{
  pthread_mutex_lock(&lock);
  advance();
  jboolean result = playing && !paused && queued == 0 && !last;
  pthread_mutex_unlock(&lock);
  return result;
}

/* hands out a pending fault, zero-terminated, once */
JNIEXPORT jboolean JNICALL Java_NativeAudio_FunGetError(JNIEnv *env, jobject self, jbyteArray message)
{
  pthread_mutex_lock(&lock);
  jboolean result = error[0] != 0;
  if (result) {
    jsize n = (*env)->GetArrayLength(env, message) - 1;
    if ((jsize)strlen(error) < n) n = strlen(error);
    (*env)->SetByteArrayRegion(env, message, 0, n, (jbyte *)error);
    jbyte zero = 0;
    (*env)->SetByteArrayRegion(env, message, n, 1, &zero);
    error[0] = 0;
  }
  pthread_mutex_unlock(&lock);
  return result;
}
