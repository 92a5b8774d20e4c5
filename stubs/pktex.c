/*
 * STAND-IN for libpktex.so, the port's native texture converter, which is not part of this project
 * and is not rebuilt here. It finds the game's .dds textures and reads their FourCC (DXT1/3/5 as
 * bits 2/8/32), and keeps what was converted in a .pktex file in the write folder: mode, textures,
 * bytes and formats. It converts no pixels: a conversion reads each chosen texture, reporting
 * progress, and paces itself at 25 ms a texture so that progress and Stop can be seen. Stop leaves
 * nothing changed. It logs what it is told to stderr.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

#define FN(name) Java_org_brinovik_port_TextureCache_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int cancelled;
static long long progress[4];
static char message[PATH_MAX + 64];

struct walk {
    int formats;            /* the formats to take, 0 for all */
    int convert;            /* read each texture, with progress and cancel */
    long long textures, bytes, files, found;
    int unreadable, stopped;
};

/* The DXT bit of a .dds file's FourCC, 0 for other formats, -1 when it cannot be read. */
static int dds_format(const char *path) {
    unsigned char header[88];
    FILE *file = fopen(path, "rb");
    size_t read = file ? fread(header, 1, sizeof header, file) : 0;
    if (file)
        fclose(file);
    if (read < sizeof header || memcmp(header, "DDS ", 4) != 0)
        return -1;
    if (memcmp(header + 84, "DXT1", 4) == 0)
        return 2;
    if (memcmp(header + 84, "DXT2", 4) == 0 || memcmp(header + 84, "DXT3", 4) == 0)
        return 8;
    if (memcmp(header + 84, "DXT4", 4) == 0 || memcmp(header + 84, "DXT5", 4) == 0)
        return 32;
    return 0;
}

static void walk(const char *folder, struct walk *w) {
    DIR *dir = opendir(folder);
    struct dirent *entry;
    char path[PATH_MAX];
    if (!dir)
        return;
    while (!w->stopped && (entry = readdir(dir)) != NULL) {
        struct stat info;
        size_t length = strlen(entry->d_name);
        if (entry->d_name[0] == '.')
            continue;
        snprintf(path, sizeof path, "%s/%s", folder, entry->d_name);
        if (stat(path, &info) != 0)
            continue;
        if (S_ISDIR(info.st_mode)) {
            walk(path, w);
            continue;
        }
        if (length < 4 || strcasecmp(entry->d_name + length - 4, ".dds") != 0)
            continue;
        w->files++;
        int format = dds_format(path);
        if (format < 0) {
            w->unreadable = 1;
            continue;
        }
        if (format == 0 || (w->formats && !(w->formats & format)))
            continue;
        w->found |= format;
        if (w->convert) {
            FILE *file = fopen(path, "rb");
            char buffer[65536];
            while (file && fread(buffer, 1, sizeof buffer, file) > 0)
                ;
            if (file)
                fclose(file);
            usleep(25000);
            if (cancelled) {
                w->stopped = 1;
                return;
            }
            pthread_mutex_lock(&lock);
            progress[0]++;
            progress[2] += info.st_size;
            pthread_mutex_unlock(&lock);
        }
        w->textures++;
        w->bytes += info.st_size;
    }
    closedir(dir);
}

/* Sets the text that nativeMessage returns. */
static void set_message(const char *format, ...) {
    va_list args;
    va_start(args, format);
    pthread_mutex_lock(&lock);
    vsnprintf(message, sizeof message, format, args);
    pthread_mutex_unlock(&lock);
    va_end(args);
}

static void state_path(const char *write, char *out, size_t size) {
    snprintf(out, size, "%s/.pktex", write);
}

static const char *chars(JNIEnv *env, jstring value, char *out, size_t size) {
    out[0] = 0;
    if (value) {
        const char *text = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(out, size, "%s", text);
        (*env)->ReleaseStringUTFChars(env, value, text);
    }
    return out;
}

/* [0] textures, [1] bytes, [2] converted mode, [3] converted textures, [4] converted bytes,
 * [5] formats, [6] originals deleted (never here), [7] .dds files seen, [8] unreadable texture,
 * [9] resource version, [10] converted formats. */
JNIEXPORT jlongArray JNICALL FN(nativeScan)(JNIEnv *env, jclass cls, jstring read, jstring write,
        jstring fixes, jint resources) {
    char from[PATH_MAX], to[PATH_MAX], path[PATH_MAX + 8];
    struct walk w = {0};
    long long mode = 0, textures = 0, bytes = 0, formats = 0;
    jlong values[11];
    FILE *state;
    jlongArray result;
    chars(env, read, from, sizeof from);
    chars(env, write, to, sizeof to);
    fprintf(stderr, "pktex stand-in: scan %s\n", from);
    struct stat info;
    if (stat(from, &info) != 0 || !S_ISDIR(info.st_mode)) {
        set_message("%s: %s", from, strerror(ENOTDIR));
        return NULL;
    }
    walk(from, &w);
    state_path(to, path, sizeof path);
    state = fopen(path, "r");
    if (state) {
        if (fscanf(state, "%lld %lld %lld %lld", &mode, &textures, &bytes, &formats) != 4)
            mode = textures = bytes = formats = 0;
        fclose(state);
    }
    values[0] = w.textures;
    values[1] = w.bytes;
    values[2] = mode;
    values[3] = textures;
    values[4] = bytes;
    values[5] = w.found;
    values[6] = 0;
    values[7] = w.files;
    values[8] = w.unreadable;
    values[9] = resources;
    values[10] = formats;
    result = (*env)->NewLongArray(env, 11);
    (*env)->SetLongArrayRegion(env, result, 0, 11, values);
    return result;
}

/* 0 done, 1 stopped, 5 failed (nativeMessage says why). */
JNIEXPORT jint JNICALL FN(nativeConvert)(JNIEnv *env, jclass cls, jstring source, jstring output, jint mode,
        jint threads, jint formats, jstring fixes, jint resources) {
    char from[PATH_MAX], to[PATH_MAX], path[PATH_MAX + 8];
    struct walk count = {0}, w = {0};
    FILE *state;
    chars(env, source, from, sizeof from);
    chars(env, output, to, sizeof to);
    fprintf(stderr, "pktex stand-in: convert %s mode %d threads %d formats 0x%x\n", from, mode, threads, formats);
    cancelled = 0;
    count.formats = w.formats = formats;
    walk(from, &count);
    pthread_mutex_lock(&lock);
    message[0] = 0;
    progress[0] = progress[2] = 0;
    progress[1] = count.textures;
    progress[3] = count.bytes;
    pthread_mutex_unlock(&lock);
    if (count.textures == 0) {
        set_message("no textures to convert in %s", from);
        return 5;
    }
    w.convert = 1;
    walk(from, &w);
    if (w.stopped) {
        fprintf(stderr, "pktex stand-in: stopped\n");
        return 1;
    }
    state_path(to, path, sizeof path);
    state = fopen(path, "w");
    if (!state) {
        set_message("%s: %s", path, strerror(errno));
        return 5;
    }
    fprintf(state, "%d %lld %lld %lld\n", mode, w.textures, w.bytes, w.found);
    fclose(state);
    return 0;
}

JNIEXPORT jint JNICALL FN(nativeRemove)(JNIEnv *env, jclass cls, jstring assets) {
    char folder[PATH_MAX], path[PATH_MAX + 8];
    chars(env, assets, folder, sizeof folder);
    fprintf(stderr, "pktex stand-in: remove %s\n", folder);
    state_path(folder, path, sizeof path);
    if (unlink(path) != 0 && errno != ENOENT) {
        set_message("%s: %s", path, strerror(errno));
        return 5;
    }
    return 0;
}

JNIEXPORT void JNICALL FN(nativeCancel)(JNIEnv *env, jclass cls) {
    fprintf(stderr, "pktex stand-in: cancel\n");
    cancelled = 1;
}

JNIEXPORT jlongArray JNICALL FN(nativeProgress)(JNIEnv *env, jclass cls) {
    jlong values[4];
    jlongArray result = (*env)->NewLongArray(env, 4);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < 4; i++)
        values[i] = progress[i];
    pthread_mutex_unlock(&lock);
    (*env)->SetLongArrayRegion(env, result, 0, 4, values);
    return result;
}

JNIEXPORT jstring JNICALL FN(nativeMessage)(JNIEnv *env, jclass cls) {
    jstring result;
    pthread_mutex_lock(&lock);
    result = (*env)->NewStringUTF(env, message);
    pthread_mutex_unlock(&lock);
    return result;
}
