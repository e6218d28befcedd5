/*
 * Replaces libjnispeex, the JNI library org.talsalio.android.Compressor and Decompressor load
 * (not in the repository, served by no registry): a small glue over Debian's libspeex.
 *
 * PCM is 16-bit little-endian mono, as AudioRecorder reads it and AudioPlayer writes it.
 * compress() encodes each whole frame of the input and writes it as a 2-byte little-endian
 * length followed by the Speex frame, the layout AudioPlayer reads; decompressFrame() decodes
 * one such frame. Quality and other settings are libspeex defaults (the callers set none).
 * Handles are 1-based indexes into a static table, so they fit a Java int; 0 means failure.
 */
#include <jni.h>
#include <pthread.h>
#include <speex/speex.h>

#define MAX_STATES 64
#define MAX_FRAME 640	/* samples; the ultra-wide band frame, the largest */

struct slot {
	void *st;	/* encoder or decoder state, NULL when free */
	int enc;
	int frame;	/* samples per frame */
	SpeexBits bits;
};

static struct slot slots[MAX_STATES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jint open_slot(jint mode, int enc)
{
	const SpeexMode *m = speex_lib_get_mode(mode);
	jint h = 0;
	int i;

	if (m == NULL)
		return 0;
	pthread_mutex_lock(&lock);
	for (i = 0; i < MAX_STATES; i++) {
		struct slot *s = &slots[i];
		if (s->st != NULL)
			continue;
		s->st = enc ? speex_encoder_init(m) : speex_decoder_init(m);
		if (s->st != NULL) {
			s->enc = enc;
			if (enc)
				speex_encoder_ctl(s->st, SPEEX_GET_FRAME_SIZE, &s->frame);
			else
				speex_decoder_ctl(s->st, SPEEX_GET_FRAME_SIZE, &s->frame);
			speex_bits_init(&s->bits);
			h = i + 1;
		}
		break;
	}
	pthread_mutex_unlock(&lock);
	return h;
}

static struct slot *get_slot(jint h, int enc)
{
	if (h < 1 || h > MAX_STATES || slots[h - 1].st == NULL || slots[h - 1].enc != enc)
		return NULL;
	return &slots[h - 1];
}

static void close_slot(jint h, int enc)
{
	struct slot *s;

	pthread_mutex_lock(&lock);
	s = get_slot(h, enc);
	if (s != NULL) {
		if (enc)
			speex_encoder_destroy(s->st);
		else
			speex_decoder_destroy(s->st);
		speex_bits_destroy(&s->bits);
		s->st = NULL;
	}
	pthread_mutex_unlock(&lock);
}

static jint frame_bytes(jint h, int enc)
{
	struct slot *s = get_slot(h, enc);
	return s == NULL ? 0 : s->frame * 2;
}

JNIEXPORT jint JNICALL Java_org_talsalio_android_Compressor_speex_1compressor_1create(JNIEnv *env, jobject self, jint mode)
{
	return open_slot(mode, 1);
}

JNIEXPORT void JNICALL Java_org_talsalio_android_Compressor_speex_1compressor_1close(JNIEnv *env, jobject self, jint h)
{
	close_slot(h, 1);
}

JNIEXPORT jint JNICALL Java_org_talsalio_android_Compressor_speex_1getFrameByteSize(JNIEnv *env, jobject self, jint h)
{
	return frame_bytes(h, 1);
}

/* Returns the bytes written to out, or -1 (bad arguments, or out too small). */
JNIEXPORT jint JNICALL Java_org_talsalio_android_Compressor_speex_1compressor_1compress(JNIEnv *env, jobject self, jint h, jbyteArray in, jint inSz, jbyteArray out)
{
	struct slot *s = get_slot(h, 1);
	spx_int16_t pcm[MAX_FRAME];
	jbyte *src, *dst;
	jint outLen, bytes, pos, i, n, done = 0;

	if (s == NULL || s->frame > MAX_FRAME || in == NULL || out == NULL || inSz < 0 || inSz > (*env)->GetArrayLength(env, in))
		return -1;
	bytes = s->frame * 2;
	outLen = (*env)->GetArrayLength(env, out);
	src = (*env)->GetByteArrayElements(env, in, NULL);
	dst = (*env)->GetByteArrayElements(env, out, NULL);
	for (pos = 0; pos + bytes <= inSz; pos += bytes) {
		for (i = 0; i < s->frame; i++)
			pcm[i] = (spx_int16_t)((src[pos + 2 * i] & 0xFF) | ((src[pos + 2 * i + 1] & 0xFF) << 8));
		speex_bits_reset(&s->bits);
		speex_encode_int(s->st, pcm, &s->bits);
		n = speex_bits_nbytes(&s->bits);
		if (done + 2 + n > outLen) {
			done = -1;
			break;
		}
		dst[done] = (jbyte)(n & 0xFF);
		dst[done + 1] = (jbyte)(n >> 8);
		done += 2 + speex_bits_write(&s->bits, (char *)dst + done + 2, n);
	}
	(*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, out, dst, 0);
	return done;
}

JNIEXPORT jint JNICALL Java_org_talsalio_android_Decompressor_speex_1decompressor_1create(JNIEnv *env, jobject self, jint mode)
{
	return open_slot(mode, 0);
}

JNIEXPORT void JNICALL Java_org_talsalio_android_Decompressor_speex_1decompressor_1close(JNIEnv *env, jobject self, jint h)
{
	close_slot(h, 0);
}

JNIEXPORT jint JNICALL Java_org_talsalio_android_Decompressor_speex_1getFrameByteSize(JNIEnv *env, jobject self, jint h)
{
	return frame_bytes(h, 0);
}

/* Decodes the one frame of aLen bytes at offIn into out at offOut; returns the PCM bytes written, or -1. */
JNIEXPORT jint JNICALL Java_org_talsalio_android_Decompressor_speex_1decompressor_1decompressFrame(JNIEnv *env, jobject self, jint h, jbyteArray in, jint offIn, jint len, jbyteArray out, jint offOut)
{
	struct slot *s = get_slot(h, 0);
	spx_int16_t pcm[MAX_FRAME];
	jbyte buf[2 * MAX_FRAME];
	jbyte *src;
	jint bytes, i, r;

	if (s == NULL || s->frame > MAX_FRAME || in == NULL || out == NULL || offIn < 0 || len < 0 || offOut < 0)
		return -1;
	bytes = s->frame * 2;
	if (len > (*env)->GetArrayLength(env, in) - offIn || bytes > (*env)->GetArrayLength(env, out) - offOut)
		return -1;
	src = (*env)->GetByteArrayElements(env, in, NULL);
	speex_bits_read_from(&s->bits, (char *)src + offIn, len);
	(*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
	r = speex_decode_int(s->st, &s->bits, pcm);
	if (r != 0)
		return -1;
	for (i = 0; i < s->frame; i++) {
		buf[2 * i] = (jbyte)(pcm[i] & 0xFF);
		buf[2 * i + 1] = (jbyte)((pcm[i] >> 8) & 0xFF);
	}
	(*env)->SetByteArrayRegion(env, out, offOut, bytes, buf);
	return bytes;
}
