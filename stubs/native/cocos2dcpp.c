/* Stand-in for the game's native library "cocos2dcpp" (the game's C++ code is not part of this
 * project). The engine stand-in loads it by the manifest's android.app.lib_name. It holds the
 * natives of GifAccess: a small GIF decoder (GIF87a/89a) for the first image of a file.
 * The colour count is the number of palette entries the image uses (its highest index + 1), so a
 * 200-colour image in a 256-entry table counts 200 and its colour table is cut to 200 entries.
 * The colour table index is the byte offset of the table the image uses (its local table, else
 * the global one), -1 when it has none. usePalette changes nothing: the pixels are always
 * palette indices. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

typedef struct
{
    int width, height, x, y;
    int table, tableSize, colors, transparent;
    unsigned char *pixels;
} Gif;

static int u16(const unsigned char *p)
{
    return p[0] | p[1] << 8;
}

/* The row that the r-th decoded row fills: interlaced images come in four passes. */
static int row(int r, int height, int interlaced)
{
    static const int start[] = { 0, 4, 2, 1 }, step[] = { 8, 8, 4, 2 };
    for (int pass = 0; interlaced && pass < 4; pass++)
    {
        int rows = (height - start[pass] + step[pass] - 1) / step[pass];
        if (r < rows)
            return start[pass] + r * step[pass];
        r -= rows;
    }
    return r;
}

/* Decodes the LZW image data at pos into gif->pixels; data that ends early leaves the rest 0. */
static void lzw(const unsigned char *d, int len, int pos, int interlaced, Gif *gif)
{
    unsigned short prefix[4096];
    unsigned char suffix[4096], stack[4097];
    int minSize = pos < len ? d[pos++] : 0;
    if (minSize < 1 || minSize > 11)
        return;
    int clear = 1 << minSize, size = minSize + 1, next = clear + 2, prev = -1, first = 0;
    int block = 0, bits = 0, count = 0, n = 0, total = gif->width * gif->height;
    unsigned int buffer = 0;
    for (int i = 0; i < clear; i++)
        suffix[i] = i;
    while (n < total)
    {
        while (bits < size)
        {
            if (block == 0 && (pos >= len || (block = d[pos++]) == 0))
                return;
            if (pos >= len)
                return;
            buffer |= (unsigned int) d[pos++] << bits;
            bits += 8;
            block--;
        }
        int code = buffer & ((1 << size) - 1), in = code;
        buffer >>= size;
        bits -= size;
        if (code == clear)
        {
            size = minSize + 1;
            next = clear + 2;
            prev = -1;
            continue;
        }
        if (code == clear + 1 || code > next || (prev < 0 && code > clear))
            return;
        count = 0;
        if (prev >= 0 && code == next)
        {
            stack[count++] = first;
            code = prev;
        }
        while (code > clear)
        {
            stack[count++] = suffix[code];
            code = prefix[code];
        }
        stack[count++] = first = code;
        if (prev >= 0 && next < 4096)
        {
            prefix[next] = prev;
            suffix[next] = first;
            if (++next == 1 << size && size < 12)
                size++;
        }
        prev = in;
        while (count > 0 && n < total)
        {
            unsigned char index = stack[--count];
            gif->pixels[row(n / gif->width, gif->height, interlaced) * gif->width + n % gif->width] = index;
            if (index >= gif->colors)
                gif->colors = index + 1;
            n++;
        }
    }
}

/* Reads the header, the tables and extensions up to the first image, and decodes that image.
 * Returns 0 when the data is no GIF or holds no image. */
static int decode(const unsigned char *d, int len, Gif *gif)
{
    memset(gif, 0, sizeof *gif);
    gif->table = gif->transparent = -1;
    if (len < 13 || (memcmp(d, "GIF87a", 6) != 0 && memcmp(d, "GIF89a", 6) != 0))
        return 0;
    int pos = 13;
    if (d[10] & 0x80)
    {
        gif->table = pos;
        gif->tableSize = 2 << (d[10] & 7);
        pos += 3 * gif->tableSize;
    }
    while (pos < len && d[pos] == 0x21)
    {
        /* A graphic control extension with its transparency flag names the transparent index. */
        if (pos + 6 < len && d[pos + 1] == 0xF9 && (d[pos + 3] & 1))
            gif->transparent = d[pos + 6];
        for (pos += 2; pos < len && d[pos] != 0; pos += d[pos] + 1)
            ;
        pos++;
    }
    if (pos + 10 > len || d[pos] != 0x2C)
        return 0;
    gif->x = u16(d + pos + 1);
    gif->y = u16(d + pos + 3);
    gif->width = u16(d + pos + 5);
    gif->height = u16(d + pos + 7);
    int flags = d[pos + 9];
    pos += 10;
    if (flags & 0x80)
    {
        gif->table = pos;
        gif->tableSize = 2 << (flags & 7);
        pos += 3 * gif->tableSize;
    }
    /* A frame must fit in a Java array. */
    if (pos > len || gif->width * (double) gif->height > 0x7FFFFFF0 ||
        (gif->pixels = calloc((size_t) gif->width * gif->height + 1, 1)) == NULL)
        return 0;
    lzw(d, len, pos, flags & 0x40, gif);
    if (gif->colors > gif->tableSize)
        gif->colors = gif->tableSize;
    return 1;
}

JNIEXPORT jbyteArray JNICALL
Java_com_valvirio_android_1googleplay_chrono_graphics_GifAccess_getGifPixels(JNIEnv *env, jclass cls, jbyteArray data, jintArray header, jboolean usePalette)
{
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jint info[6] = { 0, 0, 0, -1, 0, 0 };
    jbyteArray pixels = NULL;
    Gif gif;
    if (decode((unsigned char *) bytes, len, &gif))
    {
        jint found[6] = { gif.width, gif.height, gif.colors, gif.table, gif.x, gif.y };
        memcpy(info, found, sizeof info);
        if ((pixels = (*env)->NewByteArray(env, gif.width * gif.height)) != NULL)
            (*env)->SetByteArrayRegion(env, pixels, 0, gif.width * gif.height, (jbyte *) gif.pixels);
    }
    free(gif.pixels);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    (*env)->SetIntArrayRegion(env, header, 0, 6, info);
    return pixels;
}

/* The colour table at colorTableIndex, 4 bytes RGBA per entry the image uses; the transparent
 * index has alpha 0, every other entry 255. NULL when there is no table. */
JNIEXPORT jbyteArray JNICALL
Java_com_valvirio_android_1googleplay_chrono_graphics_GifAccess_getGifByteColors(JNIEnv *env, jclass cls, jbyteArray data, jboolean usePalette, jint colorTableIndex)
{
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    const unsigned char *d = (unsigned char *) bytes;
    jbyteArray colors = NULL;
    unsigned char rgba[256 * 4];
    Gif gif;
    if (decode(d, len, &gif) && colorTableIndex >= 0 && colorTableIndex + 3 * gif.colors <= len)
    {
        for (int i = 0; i < gif.colors; i++)
        {
            memcpy(rgba + i * 4, d + colorTableIndex + i * 3, 3);
            rgba[i * 4 + 3] = i == gif.transparent ? 0 : 255;
        }
        colors = (*env)->NewByteArray(env, gif.colors * 4);
        (*env)->SetByteArrayRegion(env, colors, 0, gif.colors * 4, (jbyte *) rgba);
    }
    free(gif.pixels);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return colors;
}
