/* Stand-in for the native engine of the mitavik RTR SDK (the vendor's library can't be had here).
 * It answers the native methods of ImagingCoreAPI and ImageCaptureService, computing each answer
 * from the pixels it is given: a document is the region clearly brighter than the rest. */
#include <jni.h>
#include <limits.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define API(name) Java_com_mitavik_mobile_rtr_ImagingCoreAPI_##name
#define CAPTURE(name) Java_com_mitavik_mobile_rtr_ImageCaptureService_##name
#define STEADY_FRAMES 3

typedef struct { int w, h; jint *px; } Img;

static jbyteArray buffer_array(JNIEnv *env, jobject buffer) {
    jmethodID array = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, buffer), "array", "()[B");
    return (*env)->CallObjectMethod(env, buffer, array);
}

static unsigned char *read_buffer(JNIEnv *env, jobject buffer, int offset, int len) {
    unsigned char *data = malloc(len);
    (*env)->GetByteArrayRegion(env, buffer_array(env, buffer), offset, len, (jbyte *) data);
    return data;
}

static unsigned char *luminance(const Img *im) {
    unsigned char *y = malloc((size_t) im->w * im->h);
    for (int i = 0; i < im->w * im->h; i++) {
        unsigned int p = (unsigned int) im->px[i];
        y[i] = (unsigned char) ((((p >> 16) & 255) * 77 + ((p >> 8) & 255) * 150 + (p & 255) * 29) >> 8);
    }
    return y;
}

/* corners (top-left, top-right, bottom-right, bottom-left) of the pixels brighter than midway between
 * the darkest and the brightest within [l,r)x[t,b); 0 when the area is flat or has no such region */
static int detect(const unsigned char *y, int w, int h, int l, int t, int r, int b, int pts[8]) {
    int lo = 255, hi = 0, best[4] = {INT_MAX, INT_MIN, INT_MIN, INT_MAX};
    long count = 0;
    if (l < 0) l = 0;
    if (t < 0) t = 0;
    if (r > w) r = w;
    if (b > h) b = h;
    if (r <= l || b <= t)
        return 0;
    for (int j = t; j < b; j++)
        for (int i = l; i < r; i++) {
            int v = y[j * w + i];
            if (v < lo) lo = v;
            if (v > hi) hi = v;
        }
    if (hi - lo < 48)
        return 0;
    for (int j = t; j < b; j++)
        for (int i = l; i < r; i++) {
            if (y[j * w + i] <= (lo + hi) / 2)
                continue;
            count++;
            if (i + j < best[0]) best[0] = i + j, pts[0] = i, pts[1] = j;
            if (i - j > best[1]) best[1] = i - j, pts[2] = i, pts[3] = j;
            if (i + j > best[2]) best[2] = i + j, pts[4] = i, pts[5] = j;
            if (i - j < best[3]) best[3] = i - j, pts[6] = i, pts[7] = j;
        }
    long area = (long) (r - l) * (b - t);
    if (count >= area / 100 && count <= area * 95 / 100)
        return 1;
    memset(pts, 0, 8 * sizeof(int));
    return 0;
}

/* bounding box [left, top, right, bottom) of the corners within the image; the whole image without corners */
static void bounds(const int pts[8], int w, int h, int rect[4]) {
    if (!(pts[0] | pts[2] | pts[4] | pts[6])) {
        rect[0] = rect[1] = 0, rect[2] = w, rect[3] = h;
        return;
    }
    rect[0] = rect[1] = INT_MAX, rect[2] = rect[3] = INT_MIN;
    for (int k = 0; k < 8; k += 2) {
        int x = pts[k] < 0 ? 0 : pts[k] >= w ? w - 1 : pts[k];
        int y = pts[k + 1] < 0 ? 0 : pts[k + 1] >= h ? h - 1 : pts[k + 1];
        if (x < rect[0]) rect[0] = x;
        if (y < rect[1]) rect[1] = y;
        if (x + 1 > rect[2]) rect[2] = x + 1;
        if (y + 1 > rect[3]) rect[3] = y + 1;
    }
}

/* 0..100 from the standard deviation of the luminance within the rectangle */
static int contrast(const unsigned char *y, int w, const int rect[4]) {
    double sum = 0, squares = 0, n = 0;
    for (int j = rect[1]; j < rect[3]; j++)
        for (int i = rect[0]; i < rect[2]; i++) {
            int v = y[j * w + i];
            sum += v, squares += v * v, n++;
        }
    if (n == 0)
        return 0;
    int quality = (int) (sqrt(squares / n - (sum / n) * (sum / n)) * 100 / 64);
    return quality > 100 ? 100 : quality;
}

static jobject new_status(JNIEnv *env, int state, int dx, int dy, int quality, const int pts[8], const int rect[4]) {
    jclass cls = (*env)->FindClass(env, "com/mitavik/mobile/rtr/ImageCaptureService$Status");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(IIIIF" "IIIIIIII" "I)V");
    jobject status = (*env)->NewObject(env, cls, init, state, dx, dy, quality, (jfloat) (quality / 100.0),
                                       pts[0], pts[1], pts[2], pts[3], pts[4], pts[5], pts[6], pts[7], 1);
    jmethodID addBlock = (*env)->GetMethodID(env, cls, "AddBlock", "(IIIIIII)V");
    (*env)->CallVoidMethod(env, status, addBlock, 0, 0, quality, rect[0], rect[1], rect[2], rect[3]);
    return status;
}

JNIEXPORT jlong JNICALL API(nativeLoadBuffer)(JNIEnv *env, jobject self, jobject buffer, jint offset,
                                              jint width, jint height, jint stride) {
    Img *im = malloc(sizeof(Img));
    unsigned char *data = read_buffer(env, buffer, offset, stride * (height - 1) + width);
    im->w = width, im->h = height, im->px = malloc(sizeof(jint) * width * height);
    for (int j = 0; j < height; j++)
        for (int i = 0; i < width; i++)
            im->px[j * width + i] = (jint) (0xFF000000u | data[j * stride + i] * 0x010101u);
    free(data);
    return (jlong) (intptr_t) im;
}

JNIEXPORT jlong JNICALL API(nativeLoadBitmap)(JNIEnv *env, jobject self, jobject bitmap) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    Img *im = malloc(sizeof(Img));
    im->w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    im->h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    im->px = malloc(sizeof(jint) * im->w * im->h);
    jintArray pixels = (*env)->NewIntArray(env, im->w * im->h);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           pixels, 0, im->w, 0, 0, im->w, im->h);
    (*env)->GetIntArrayRegion(env, pixels, 0, im->w * im->h, im->px);
    return (jlong) (intptr_t) im;
}

JNIEXPORT jobject JNICALL API(nativeGetResultAsBitmap)(JNIEnv *env, jobject self, jlong handle) {
    Img *im = (Img *) (intptr_t) handle;
    jclass bitmap = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass config = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb = (*env)->GetStaticObjectField(env, config,
        (*env)->GetStaticFieldID(env, config, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jintArray pixels = (*env)->NewIntArray(env, im->w * im->h);
    (*env)->SetIntArrayRegion(env, pixels, 0, im->w * im->h, im->px);
    jmethodID create = (*env)->GetStaticMethodID(env, bitmap, "createBitmap",
        "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    return (*env)->CallStaticObjectMethod(env, bitmap, create, pixels, im->w, im->h, argb);
}

JNIEXPORT void JNICALL API(nativeRelease)(JNIEnv *env, jobject self, jlong handle) {
    Img *im = (Img *) (intptr_t) handle;
    free(im->px);
    free(im);
}

JNIEXPORT jboolean JNICALL API(nativeDetectDocumentBoundary)(JNIEnv *env, jobject self, jlong handle,
        jint left, jint top, jint right, jint bottom, jint flags, jintArray coordinates) {
    Img *im = (Img *) (intptr_t) handle;
    unsigned char *y = luminance(im);
    int pts[8] = {0}, found = detect(y, im->w, im->h, left, top, right, bottom, pts);
    free(y);
    if (found)
        (*env)->SetIntArrayRegion(env, coordinates, 0, 8, pts);
    return (jboolean) found;
}

JNIEXPORT jint JNICALL API(nativeCropImage)(JNIEnv *env, jobject self, jlong handle,
        jint x0, jint y0, jint x1, jint y1, jint x2, jint y2, jint x3, jint y3, jint documentWidth, jint documentHeight) {
    Img *im = (Img *) (intptr_t) handle;
    int pts[8] = {x0, y0, x1, y1, x2, y2, x3, y3}, rect[4];
    bounds(pts, im->w, im->h, rect);
    int w = rect[2] - rect[0], h = rect[3] - rect[1];
    jint *px = malloc(sizeof(jint) * w * h);
    for (int j = 0; j < h; j++)
        memcpy(px + j * w, im->px + (rect[1] + j) * im->w + rect[0], sizeof(jint) * w);
    free(im->px);
    im->px = px, im->w = w, im->h = h;
    return documentWidth > 0 ? (jint) lround(w * 25.4 / documentWidth) : 0;
}

JNIEXPORT void JNICALL API(nativeRotateImage)(JNIEnv *env, jobject self, jlong handle, jint degrees) {
    Img *im = (Img *) (intptr_t) handle;
    for (int turn = ((degrees / 90) % 4 + 4) % 4; turn > 0; turn--) {
        jint *px = malloc(sizeof(jint) * im->w * im->h);
        for (int j = 0; j < im->h; j++)
            for (int i = 0; i < im->w; i++)
                px[i * im->h + (im->h - 1 - j)] = im->px[j * im->w + i];
        free(im->px);
        im->px = px;
        int w = im->w;
        im->w = im->h, im->h = w;
    }
}

JNIEXPORT jobject JNICALL API(nativeIsSuitableForOcr)(JNIEnv *env, jobject self, jlong handle,
        jint x0, jint y0, jint x1, jint y1, jint x2, jint y2, jint x3, jint y3) {
    Img *im = (Img *) (intptr_t) handle;
    int pts[8] = {x0, y0, x1, y1, x2, y2, x3, y3}, rect[4];
    unsigned char *y = luminance(im);
    bounds(pts, im->w, im->h, rect);
    int quality = contrast(y, im->w, rect);
    free(y);
    return new_status(env, 0, 0, 0, quality, pts, rect);
}

/* PDF: the pages' JPEG data are kept until close, then the whole file is written */
typedef struct { unsigned char *jpeg; int length, pageWidth, pageHeight, imageWidth, imageHeight; } Page;
typedef struct { jobject output; Page *pages; int count; char *info[7]; } PdfWriter;
typedef struct { char *data; size_t length, capacity; } Out;

static void put(Out *out, const void *data, size_t length) {
    if (out->length + length > out->capacity) {
        out->capacity = (out->length + length) * 2;
        out->data = realloc(out->data, out->capacity);
    }
    memcpy(out->data + out->length, data, length);
    out->length += length;
}

static void putf(Out *out, const char *format, ...) {
    char text[256];
    va_list args;
    va_start(args, format);
    put(out, text, vsnprintf(text, sizeof text, format, args));
    va_end(args);
}

JNIEXPORT jlong JNICALL API(nativeCreateImagePdfWriter)(JNIEnv *env, jobject self, jobject output) {
    PdfWriter *pdf = calloc(1, sizeof(PdfWriter));
    pdf->output = (*env)->NewGlobalRef(env, output);
    return (jlong) (intptr_t) pdf;
}

JNIEXPORT void JNICALL API(nativeSetPdfInfo)(JNIEnv *env, jobject self, jlong writer, jstring title, jstring author,
        jstring company, jstring creator, jstring producer, jstring subject, jstring keywords) {
    PdfWriter *pdf = (PdfWriter *) (intptr_t) writer;
    jstring fields[7] = {title, author, company, creator, producer, subject, keywords};
    for (int k = 0; k < 7; k++) {
        if (fields[k] == NULL)
            continue;
        const char *text = (*env)->GetStringUTFChars(env, fields[k], NULL);
        free(pdf->info[k]);
        pdf->info[k] = strdup(text);
        (*env)->ReleaseStringUTFChars(env, fields[k], text);
    }
}

JNIEXPORT void JNICALL API(nativeImagePdfWriterAddPage)(JNIEnv *env, jobject self, jlong writer,
        jint pageWidth, jint pageHeight, jint imageWidth, jint imageHeight, jobject buffer, jint offset, jint length) {
    PdfWriter *pdf = (PdfWriter *) (intptr_t) writer;
    pdf->pages = realloc(pdf->pages, sizeof(Page) * (pdf->count + 1));
    Page page = {read_buffer(env, buffer, offset, length), length, pageWidth, pageHeight, imageWidth, imageHeight};
    pdf->pages[pdf->count++] = page;
}

JNIEXPORT void JNICALL API(nativeCloseImagePdfWriter)(JNIEnv *env, jobject self, jlong writer) {
    static const char *names[7] = {"Title", "Author", "Company", "Creator", "Producer", "Subject", "Keywords"};
    PdfWriter *pdf = (PdfWriter *) (intptr_t) writer;
    int info = 3 + 3 * pdf->count, size = info + 1;
    long *offsets = calloc(size, sizeof(long));
    Out out = {0};
    putf(&out, "%%PDF-1.4\n");
    offsets[1] = out.length;
    putf(&out, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
    offsets[2] = out.length;
    putf(&out, "2 0 obj\n<< /Type /Pages /Count %d /Kids [", pdf->count);
    for (int i = 0; i < pdf->count; i++)
        putf(&out, " %d 0 R", 3 + 3 * i);
    putf(&out, " ] >>\nendobj\n");
    for (int i = 0; i < pdf->count; i++) {
        Page *page = &pdf->pages[i];
        int id = 3 + 3 * i;
        char content[96];
        int contentLength = snprintf(content, sizeof content, "q %d 0 0 %d 0 0 cm /Im0 Do Q", page->pageWidth, page->pageHeight);
        offsets[id] = out.length;
        putf(&out, "%d 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %d %d] /Resources << /XObject << /Im0 %d 0 R >> >>"
                   " /Contents %d 0 R >>\nendobj\n", id, page->pageWidth, page->pageHeight, id + 1, id + 2);
        offsets[id + 1] = out.length;
        putf(&out, "%d 0 obj\n<< /Type /XObject /Subtype /Image /Width %d /Height %d /ColorSpace /DeviceRGB"
                   " /BitsPerComponent 8 /Filter /DCTDecode /Length %d >>\nstream\n", id + 1, page->imageWidth, page->imageHeight, page->length);
        put(&out, page->jpeg, page->length);
        putf(&out, "\nendstream\nendobj\n");
        offsets[id + 2] = out.length;
        putf(&out, "%d 0 obj\n<< /Length %d >>\nstream\n%s\nendstream\nendobj\n", id + 2, contentLength, content);
        free(page->jpeg);
    }
    offsets[info] = out.length;
    putf(&out, "%d 0 obj\n<<", info);
    for (int k = 0; k < 7; k++) {
        if (pdf->info[k] == NULL)
            continue;
        putf(&out, " /%s (", names[k]);
        for (const char *c = pdf->info[k]; *c; c++) {
            if (*c == '(' || *c == ')' || *c == '\\')
                put(&out, "\\", 1);
            put(&out, c, 1);
        }
        put(&out, ")", 1);
        free(pdf->info[k]);
    }
    putf(&out, " >>\nendobj\n");
    long xref = out.length;
    putf(&out, "xref\n0 %d\n0000000000 65535 f \n", size);
    for (int k = 1; k < size; k++)
        putf(&out, "%010ld 00000 n \n", offsets[k]);
    putf(&out, "trailer\n<< /Size %d /Root 1 0 R /Info %d 0 R >>\nstartxref\n%ld\n%%%%EOF\n", size, info, xref);

    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) out.length);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) out.length, (jbyte *) out.data);
    jmethodID write = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, pdf->output), "write", "([B)V");
    (*env)->CallVoidMethod(env, pdf->output, write, bytes);
    (*env)->DeleteGlobalRef(env, pdf->output);
    free(out.data);
    free(offsets);
    free(pdf->pages);
    free(pdf);
}

/* capture: a result is ready once the document has held still for STEADY_FRAMES frames */
static struct {
    int orientation, areaOfInterest[4], steady, found, centerX, centerY, pts[8], rect[4], quality;
    jboolean isDocumentSize;
    float documentWidth, documentHeight;
    unsigned char *frame;
    int frameLength;
} capture;

JNIEXPORT void JNICALL CAPTURE(nativeImageCaptureServiceClose)(JNIEnv *env, jobject self) {
    free(capture.frame);
    memset(&capture, 0, sizeof capture);
}

JNIEXPORT void JNICALL CAPTURE(nativeImageCaptureServiceInitialize)(JNIEnv *env, jobject self, jobject assetManager,
        jint orientation, jint left, jint top, jint right, jint bottom,
        jboolean isDocumentSize, jfloat documentWidth, jfloat documentHeight) {
    capture.orientation = orientation;
    capture.areaOfInterest[0] = left, capture.areaOfInterest[1] = top;
    capture.areaOfInterest[2] = right, capture.areaOfInterest[3] = bottom;
    capture.isDocumentSize = isDocumentSize;
    capture.documentWidth = documentWidth, capture.documentHeight = documentHeight;
}

JNIEXPORT jobject JNICALL CAPTURE(nativeImageCaptureServiceAddImage)(JNIEnv *env, jobject self, jobject buffer,
        jint offset, jint width, jint height) {
    int length = width * height * 3 / 2, *roi = capture.areaOfInterest, pts[8] = {0}, rect[4];
    unsigned char *frame = read_buffer(env, buffer, offset, length);
    int found = roi[2] > roi[0] && roi[3] > roi[1]
        ? detect(frame, width, height, roi[0], roi[1], roi[2], roi[3], pts)
        : detect(frame, width, height, 0, 0, width, height, pts);
    bounds(pts, width, height, rect);
    int quality = contrast(frame, width, rect);
    int centerX = (pts[0] + pts[2] + pts[4] + pts[6]) / 4, centerY = (pts[1] + pts[3] + pts[5] + pts[7]) / 4;
    int dx = found && capture.found ? centerX - capture.centerX : 0;
    int dy = found && capture.found ? centerY - capture.centerY : 0;
    capture.steady = found && capture.found && abs(dx) <= 2 && abs(dy) <= 2 ? capture.steady + 1 : 0;
    capture.found = found, capture.centerX = centerX, capture.centerY = centerY;
    int state = found ? 1 : 0;
    if (capture.steady >= STEADY_FRAMES) {
        state = 2;
        capture.steady = 0;
        free(capture.frame);
        capture.frame = frame, capture.frameLength = length, capture.quality = quality;
        memcpy(capture.pts, pts, sizeof pts);
        memcpy(capture.rect, rect, sizeof rect);
        frame = NULL;
    }
    free(frame);
    return new_status(env, state, dx, dy, quality, pts, rect);
}

JNIEXPORT jobject JNICALL CAPTURE(nativeImageCaptureServiceGetResult)(JNIEnv *env, jobject self, jobject buffer,
        jint offset, jint width, jint height) {
    int length = width * height * 3 / 2;
    (*env)->SetByteArrayRegion(env, buffer_array(env, buffer), offset,
                               length < capture.frameLength ? length : capture.frameLength, (jbyte *) capture.frame);
    return new_status(env, 2, 0, 0, capture.quality, capture.pts, capture.rect);
}
