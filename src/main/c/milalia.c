/*
 * libmilalia: the native side of cn.milalia.recorder.MilaLiaNative.
 *
 * createColorConverter / convertColor turn RGB_565 frames into the YUV 4:2:0 layout the H.264
 * encoder takes (BT.601, limited range); captureFrame reads the current GL frame buffer.
 * GLES and EGL are not linked: they are opened at run time, and without them, or without a
 * current GL context, captureFrame leaves the buffer blank.
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* createColorConverter modes (CodecSelector.MODE_*) */
#define MODE_SEMI_PLANAR 1
#define MODE_FLIP 2

static int conv_width;
static int conv_height;
static int conv_mode;
static int conv_uv_swapped;

JNIEXPORT void JNICALL Java_cn_milalia_recorder_MilaLiaNative_createColorConverter(JNIEnv *env, jclass cls,
		jint width, jint height, jint mode, jboolean uvSwapped) {
	conv_width = width;
	conv_height = height;
	conv_mode = mode;
	conv_uv_swapped = uvSwapped ? 1 : 0;
}

static inline void rgb565(uint16_t p, int *r, int *g, int *b) {
	int r5 = (p >> 11) & 0x1f, g6 = (p >> 5) & 0x3f, b5 = p & 0x1f;
	*r = (r5 << 3) | (r5 >> 2);
	*g = (g6 << 2) | (g6 >> 4);
	*b = (b5 << 3) | (b5 >> 2);
}

/*
 * input: RGB_565 frame (native byte order, as Bitmap.copyPixelsToBuffer and glReadPixels give it);
 * output: the encoder's input buffer; buffer: work area of width*height/2 bytes holding the U and
 * V planes before they are laid out. Rows are taken bottom-up when the mode has MODE_FLIP.
 */
JNIEXPORT void JNICALL Java_cn_milalia_recorder_MilaLiaNative_convertColor(JNIEnv *env, jclass cls,
		jobject input, jobject output, jobject buffer) {
	const uint16_t *rgb = (*env)->GetDirectBufferAddress(env, input);
	uint8_t *yuv = (*env)->GetDirectBufferAddress(env, output);
	uint8_t *work = (*env)->GetDirectBufferAddress(env, buffer);
	int w = conv_width, h = conv_height, cw = w / 2, ch = h / 2;
	/* a frame or buffer of another size than the converter's is left alone */
	if (rgb == NULL || yuv == NULL || work == NULL
			|| (*env)->GetDirectBufferCapacity(env, input) < (jlong) w * h * 2
			|| (*env)->GetDirectBufferCapacity(env, output) < (jlong) w * h + 2 * cw * ch
			|| (*env)->GetDirectBufferCapacity(env, buffer) < (jlong) 2 * cw * ch) {
		return;
	}
	int flip = conv_mode & MODE_FLIP;
	uint8_t *uPlane = work, *vPlane = work + cw * ch;
	for (int y = 0; y < h; y++) {
		const uint16_t *row = rgb + (size_t) (flip ? h - 1 - y : y) * w;
		uint8_t *out = yuv + (size_t) y * w;
		for (int x = 0; x < w; x++) {
			int r, g, b;
			rgb565(row[x], &r, &g, &b);
			out[x] = (uint8_t) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
		}
	}
	for (int y = 0; y < ch; y++) {
		const uint16_t *row0 = rgb + (size_t) (flip ? h - 1 - 2 * y : 2 * y) * w;
		const uint16_t *row1 = rgb + (size_t) (flip ? h - 2 - 2 * y : 2 * y + 1) * w;
		for (int x = 0; x < cw; x++) {
			int r = 0, g = 0, b = 0, pr, pg, pb;
			rgb565(row0[2 * x], &pr, &pg, &pb); r += pr; g += pg; b += pb;
			rgb565(row0[2 * x + 1], &pr, &pg, &pb); r += pr; g += pg; b += pb;
			rgb565(row1[2 * x], &pr, &pg, &pb); r += pr; g += pg; b += pb;
			rgb565(row1[2 * x + 1], &pr, &pg, &pb); r += pr; g += pg; b += pb;
			r >>= 2; g >>= 2; b >>= 2;
			uPlane[y * cw + x] = (uint8_t) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
			vPlane[y * cw + x] = (uint8_t) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
		}
	}
	uint8_t *chroma = yuv + (size_t) w * h;
	const uint8_t *first = conv_uv_swapped ? vPlane : uPlane;
	const uint8_t *second = conv_uv_swapped ? uPlane : vPlane;
	if (conv_mode & MODE_SEMI_PLANAR) {
		for (int i = 0; i < cw * ch; i++) {
			chroma[2 * i] = first[i];
			chroma[2 * i + 1] = second[i];
		}
	} else {
		memcpy(chroma, first, (size_t) cw * ch);
		memcpy(chroma + cw * ch, second, (size_t) cw * ch);
	}
}

#define GL_PACK_ALIGNMENT 0x0D05
#define GL_RGB 0x1907
#define GL_RGBA 0x1908
#define GL_UNSIGNED_BYTE 0x1401
#define GL_UNSIGNED_SHORT_5_6_5 0x8363
/* android.graphics.PixelFormat.RGB_565 */
#define PIXEL_FORMAT_RGB_565 4

typedef void *(*GetCurrentContextFn)(void);
typedef void (*PixelStoreiFn)(unsigned int, int);
typedef void (*ReadPixelsFn)(int, int, int, int, unsigned int, unsigned int, void *);

static void *open_library(const char *name, const char *altName) {
	void *lib = dlopen(name, RTLD_LAZY);
	return lib != NULL ? lib : dlopen(altName, RTLD_LAZY);
}

/*
 * Reads the width x height frame buffer of the GL context current on this thread into the direct
 * buffer (RGB_565, or RGBA_8888 for any other pixelFormat), rows flipped when asked (GL rows run
 * bottom-up).
 */
JNIEXPORT void JNICALL Java_cn_milalia_recorder_MilaLiaNative_captureFrame(JNIEnv *env, jclass cls,
		jint width, jint height, jint pixelFormat, jboolean flipVertically, jobject buffer) {
	static GetCurrentContextFn getCurrentContext;
	static PixelStoreiFn pixelStorei;
	static ReadPixelsFn readPixels;
	static int loaded;
	uint8_t *pixels = (*env)->GetDirectBufferAddress(env, buffer);
	int bpp = pixelFormat == PIXEL_FORMAT_RGB_565 ? 2 : 4;
	size_t stride = (size_t) width * bpp;
	if (pixels == NULL || (*env)->GetDirectBufferCapacity(env, buffer) < (jlong) (stride * height)) {
		return;
	}
	if (!loaded) {
		void *egl = open_library("libEGL.so", "libEGL.so.1");
		void *gles = open_library("libGLESv2.so", "libGLESv2.so.2");
		if (egl != NULL && gles != NULL) {
			getCurrentContext = (GetCurrentContextFn) dlsym(egl, "eglGetCurrentContext");
			pixelStorei = (PixelStoreiFn) dlsym(gles, "glPixelStorei");
			readPixels = (ReadPixelsFn) dlsym(gles, "glReadPixels");
		}
		loaded = 1;
	}
	if (getCurrentContext == NULL || pixelStorei == NULL || readPixels == NULL || getCurrentContext() == NULL) {
		memset(pixels, 0, stride * height);
		return;
	}
	pixelStorei(GL_PACK_ALIGNMENT, 1);
	if (bpp == 2) {
		readPixels(0, 0, width, height, GL_RGB, GL_UNSIGNED_SHORT_5_6_5, pixels);
	} else {
		readPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
	}
	if (flipVertically) {
		uint8_t *row = malloc(stride);
		for (int y = 0; y < height / 2; y++) {
			uint8_t *top = pixels + y * stride, *bottom = pixels + (height - 1 - y) * stride;
			memcpy(row, top, stride);
			memcpy(top, bottom, stride);
			memcpy(bottom, row, stride);
		}
		free(row);
	}
}
