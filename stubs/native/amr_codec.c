/*
 * Stand-in for the SDK's native library "amr-codec" (entity.AmrCodec): a small JNI bridge that
 * hands on to AMR-NB from Debian's opencore-amrnb. Each AmrCodec passes its own mode as the
 * state (0 recorder, 1 last-speech player, 2 pipe); every state keeps its own encoder and
 * decoder, behind a lock, since a state can be set up again while another thread codes with it. Frames are 13 bytes (a header byte, then the mode's speech bits), PCM is 160 samples
 * of 16 bits (320 bytes) per frame.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <opencore-amrnb/interf_enc.h>
#include <opencore-amrnb/interf_dec.h>

#define STATES 3
#define PCM_BYTES 320

static void *encoders[STATES];
static void *decoders[STATES];
static int modes[STATES];
static pthread_mutex_t locks[STATES] = { PTHREAD_MUTEX_INITIALIZER, PTHREAD_MUTEX_INITIALIZER, PTHREAD_MUTEX_INITIALIZER };

JNIEXPORT jint JNICALL Java_com_cymero_sdk_entity_AmrCodec_init(JNIEnv *env, jobject self, jint state, jint mode)
{
	int ok;
	if (state < 0 || state >= STATES)
		return -1;
	pthread_mutex_lock(&locks[state]);
	if (encoders[state])
		Encoder_Interface_exit(encoders[state]);
	if (decoders[state])
		Decoder_Interface_exit(decoders[state]);
	encoders[state] = Encoder_Interface_init(0);
	decoders[state] = Decoder_Interface_init();
	modes[state] = mode;
	ok = encoders[state] && decoders[state];
	pthread_mutex_unlock(&locks[state]);
	return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_cymero_sdk_entity_AmrCodec_encode(JNIEnv *env, jobject self, jint state,
		jbyteArray input, jint inOff, jint inSize, jbyteArray output, jint outOff)
{
	short pcm[PCM_BYTES / 2];
	unsigned char frame[64];
	int n;
	if (state < 0 || state >= STATES || inSize < PCM_BYTES)
		return -1;
	(*env)->GetByteArrayRegion(env, input, inOff, PCM_BYTES, (jbyte *)pcm);
	pthread_mutex_lock(&locks[state]);
	n = encoders[state] ? Encoder_Interface_Encode(encoders[state], (enum Mode)modes[state], pcm, frame, 0) : -1;
	pthread_mutex_unlock(&locks[state]);
	if (n <= 0 || outOff + n > (*env)->GetArrayLength(env, output))
		return -1;
	(*env)->SetByteArrayRegion(env, output, outOff, n, (jbyte *)frame);
	return n;
}

JNIEXPORT jint JNICALL Java_com_cymero_sdk_entity_AmrCodec_decode(JNIEnv *env, jobject self, jint state,
		jbyteArray input, jint inOff, jint inSize, jbyteArray output, jint outOff)
{
	unsigned char frame[64];
	short pcm[PCM_BYTES / 2];
	if (state < 0 || state >= STATES || inSize <= 0 || inSize > (int)sizeof(frame))
		return -1;
	memset(frame, 0, sizeof(frame));
	(*env)->GetByteArrayRegion(env, input, inOff, inSize, (jbyte *)frame);
	pthread_mutex_lock(&locks[state]);
	if (!decoders[state]) {
		pthread_mutex_unlock(&locks[state]);
		return -1;
	}
	Decoder_Interface_Decode(decoders[state], frame, pcm, 0);
	pthread_mutex_unlock(&locks[state]);
	(*env)->SetByteArrayRegion(env, output, outOff, PCM_BYTES, (jbyte *)pcm);
	return PCM_BYTES;
}
