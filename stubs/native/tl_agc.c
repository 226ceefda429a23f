/*
 * Stand-in for the SDK's native library "tl_agc" (entity.AudioAgc): a plain automatic gain
 * control. Each 16-bit PCM frame is scaled toward a steady RMS level; the gain moves smoothly
 * from frame to frame and stays within a cap.
 */
#include <jni.h>
#include <math.h>

#define TARGET_RMS 3000.0
#define MAX_GAIN 8.0
#define MIN_GAIN 0.25
#define SILENCE_RMS 100.0

static double gain = 1.0;

JNIEXPORT jint JNICALL Java_com_cymero_sdk_entity_AudioAgc_init(JNIEnv *env, jobject self, jint fragNumber, jint fragSize, jint version)
{
	gain = 1.0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_cymero_sdk_entity_AudioAgc_process(JNIEnv *env, jobject self, jbyteArray in, jint length, jbyteArray out)
{
	int samples = length / 2, i;
	double sum = 0, want;
	jshort *pcm = (jshort *)(*env)->GetByteArrayElements(env, in, NULL);
	jshort *res = (jshort *)(*env)->GetByteArrayElements(env, out, NULL);
	for (i = 0; i < samples; i++)
		sum += (double)pcm[i] * pcm[i];
	double rms = samples > 0 ? sqrt(sum / samples) : 0;
	/* silence keeps the current gain, so noise is not pumped up */
	if (rms > SILENCE_RMS) {
		want = TARGET_RMS / rms;
		if (want > MAX_GAIN)
			want = MAX_GAIN;
		if (want < MIN_GAIN)
			want = MIN_GAIN;
		gain = gain * 0.8 + want * 0.2;
	}
	for (i = 0; i < samples; i++) {
		double v = pcm[i] * gain;
		res[i] = (jshort)(v > 32767 ? 32767 : (v < -32768 ? -32768 : v));
	}
	(*env)->ReleaseByteArrayElements(env, in, (jbyte *)pcm, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, out, (jbyte *)res, 0);
	return samples;
}

JNIEXPORT jint JNICALL Java_com_cymero_sdk_entity_AudioAgc_release(JNIEnv *env, jobject self)
{
	gain = 1.0;
	return 0;
}
