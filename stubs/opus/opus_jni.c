/*
 * Stand-in for the native codec libraries "opus-lib" and "opusstd-lib" (the app's own JNI code,
 * not in the first commit), written over Debian's libopus. Built twice by pom.xml: CODEC_CLASS names
 * the Java class (AudioCodecOpus or AudioCodecOpusStd) and COMPRESS_NAME its compress method.
 *
 * PCM is 16-bit little-endian mono at the init sample rate. Compress cuts it into 20 ms frames
 * (the last one padded with silence) and writes each Opus packet behind a 2-byte big-endian length;
 * extract reads that stream back into PCM. errcode[0] is 0 on success, else an Opus error code.
 */
#include <jni.h>
#include <opus/opus.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define JNI_NAME2(cls, name) Java_cn_gardario_utils_##cls##_##name
#define JNI_NAME(cls, name) JNI_NAME2(cls, name)

typedef struct {
    OpusEncoder *encoder;
    OpusDecoder *decoder;
    int samplerate;
} Codec;

static void set_error(JNIEnv *env, jintArray errcode, int value) {
    if (errcode != NULL && (*env)->GetArrayLength(env, errcode) > 0) {
        jint v = value;
        (*env)->SetIntArrayRegion(env, errcode, 0, 1, &v);
    }
}

JNIEXPORT jint JNICALL JNI_NAME(CODEC_CLASS, OpusInit)(JNIEnv *env, jobject self, jlongArray handle,
                                                        jint complevel, jint samplerate) {
    int err;
    Codec *codec = calloc(1, sizeof(Codec));
    if (codec == NULL) return OPUS_ALLOC_FAIL;
    codec->samplerate = samplerate;
    codec->encoder = opus_encoder_create(samplerate, 1, OPUS_APPLICATION_VOIP, &err);
    if (err == OPUS_OK) {
        opus_encoder_ctl(codec->encoder, OPUS_SET_COMPLEXITY(complevel));
        codec->decoder = opus_decoder_create(samplerate, 1, &err);
    }
    if (err != OPUS_OK) {
        if (codec->encoder != NULL) opus_encoder_destroy(codec->encoder);
        free(codec);
        return err;
    }
    jlong h = (jlong) (intptr_t) codec;
    (*env)->SetLongArrayRegion(env, handle, 0, 1, &h);
    return 0;
}

JNIEXPORT jint JNICALL JNI_NAME(CODEC_CLASS, OpusFini)(JNIEnv *env, jobject self, jlong handle) {
    Codec *codec = (Codec *) (intptr_t) handle;
    if (codec == NULL) return OPUS_BAD_ARG;
    opus_encoder_destroy(codec->encoder);
    opus_decoder_destroy(codec->decoder);
    free(codec);
    return 0;
}

JNIEXPORT jbyteArray JNICALL JNI_NAME(CODEC_CLASS, COMPRESS_NAME)(JNIEnv *env, jobject self, jlong handle,
                                                                  jbyteArray data, jintArray errcode) {
    Codec *codec = (Codec *) (intptr_t) handle;
    if (codec == NULL) {
        set_error(env, errcode, OPUS_BAD_ARG);
        return NULL;
    }
    jsize length = (*env)->GetArrayLength(env, data);
    int frame = codec->samplerate / 50;
    int samples = length / 2;
    int frames = (samples + frame - 1) / frame;
    jbyte *pcm = (*env)->GetByteArrayElements(env, data, NULL);
    opus_int16 *in = calloc((size_t) (frames > 0 ? frames : 1) * frame, sizeof(opus_int16));
    unsigned char *out = malloc((size_t) frames * (2 + 1275) + 1);
    for (int i = 0; i < samples; i++) {
        in[i] = (opus_int16) (((uint8_t) pcm[2 * i]) | (((uint8_t) pcm[2 * i + 1]) << 8));
    }
    (*env)->ReleaseByteArrayElements(env, data, pcm, JNI_ABORT);
    size_t used = 0;
    int err = 0;
    for (int f = 0; f < frames; f++) {
        int n = opus_encode(codec->encoder, in + (size_t) f * frame, frame, out + used + 2, 1275);
        if (n < 0) {
            err = n;
            break;
        }
        out[used] = (unsigned char) (n >> 8);
        out[used + 1] = (unsigned char) n;
        used += 2 + n;
    }
    jbyteArray result = NULL;
    if (err == 0) {
        result = (*env)->NewByteArray(env, (jsize) used);
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) used, (jbyte *) out);
    }
    free(in);
    free(out);
    set_error(env, errcode, err);
    return result;
}

JNIEXPORT jbyteArray JNICALL JNI_NAME(CODEC_CLASS, OpusExtract)(JNIEnv *env, jobject self, jlong handle,
                                                               jbyteArray data, jintArray errcode) {
    Codec *codec = (Codec *) (intptr_t) handle;
    if (codec == NULL) {
        set_error(env, errcode, OPUS_BAD_ARG);
        return NULL;
    }
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    const unsigned char *in = (const unsigned char *) bytes;
    int max_frame = codec->samplerate * 120 / 1000;
    size_t capacity = (size_t) max_frame * 2;
    size_t used = 0;
    unsigned char *out = malloc(capacity);
    opus_int16 *pcm = malloc((size_t) max_frame * sizeof(opus_int16));
    int err = 0;
    jsize pos = 0;
    while (pos < length) {
        if (pos + 2 > length) {
            err = OPUS_INVALID_PACKET;
            break;
        }
        int n = (in[pos] << 8) | in[pos + 1];
        pos += 2;
        if (n <= 0 || pos + n > length) {
            err = OPUS_INVALID_PACKET;
            break;
        }
        int got = opus_decode(codec->decoder, in + pos, n, pcm, max_frame, 0);
        if (got < 0) {
            err = got;
            break;
        }
        pos += n;
        if (used + (size_t) got * 2 > capacity) {
            capacity = (used + (size_t) got * 2) * 2;
            out = realloc(out, capacity);
        }
        for (int i = 0; i < got; i++) {
            out[used++] = (unsigned char) (pcm[i] & 0xff);
            out[used++] = (unsigned char) ((pcm[i] >> 8) & 0xff);
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    jbyteArray result = NULL;
    if (err == 0) {
        result = (*env)->NewByteArray(env, (jsize) used);
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) used, (jbyte *) out);
    }
    free(pcm);
    free(out);
    set_error(env, errcode, err);
    return result;
}
