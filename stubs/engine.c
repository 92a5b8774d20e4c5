/*
 * STAND-IN for the port's native game engine (the library GameActivity.loadEngine loads). The real
 * engine and renderer are not part of this project and are not rebuilt here. This plain stand-in
 * keeps the state that GameActivity, GameControls, GyroInput and PhysicalInput drive through their
 * natives: a game thread that renders empty frames paced by the fps cap, a menu with two items
 * (play in the upper half, quit in the lower half), a level with weapons and aim, a chat line, and
 * the port's options replies read from <userdata>/port-reply.txt. Every answer comes from the calls
 * and files it was given. It logs what it is told (not the polls) to stderr and to the game log in
 * <userdata>. PORT_ENGINE_FAIL=renderer|device-lost|crash makes a start fail as a device can.
 */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_org_brinovik_port_GameActivity_##name
#define RING 256
#define NONE 1
#define WORLD 2
#define MENU 3

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t game;
static int game_alive;
static jclass activity_class;

static struct {
    int quit, paused, surface, stop;
    int status;
    int context, in_level, level_started;
    float cursor_x, cursor_y;
    int cursor_visible, pointer_pressed;
    int buttons, pad_buttons;
    unsigned char held[256];
    int slots, active, last;
    int aim;
    int editor_kind, editor_serial, editor_channel;
    char editor_text[512];
    int settings_page_controls;
    int difficulty;
    float cap, display_hz, rates[16];
    int rate_count;
    long long frames;
    int ring[RING];
    char userdata[PATH_MAX];
    char problem[PATH_MAX + 16];
    char fail[32];
    int exit_pending, exit_code;
    int renderer_pending, renderer_lost;
    char renderer_reason[128];
    char port_values[4096];
    FILE *log;
} s;

static void say(const char *format, ...) {
    va_list args;
    va_start(args, format);
    fprintf(stderr, "engine stand-in: ");
    vfprintf(stderr, format, args);
    fputc('\n', stderr);
    va_end(args);
    if (s.log) {
        va_start(args, format);
        vfprintf(s.log, format, args);
        fputc('\n', s.log);
        fflush(s.log);
        va_end(args);
    }
}

static long long now_us(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (long long) t.tv_sec * 1000000 + t.tv_nsec / 1000;
}

/* Finds name in folder case-insensitively; writes the full path to out. */
static int find(const char *folder, const char *name, char *out, size_t size) {
    DIR *dir = opendir(folder);
    struct dirent *entry;
    int found = 0;
    if (!dir)
        return 0;
    while (!found && (entry = readdir(dir)) != NULL) {
        if (strcasecmp(entry->d_name, name) == 0) {
            snprintf(out, size, "%s/%s", folder, entry->d_name);
            found = 1;
        }
    }
    closedir(dir);
    return found;
}

/* Sets s.problem when the game folder cannot be the game's: an .exe in Bin that is no Windows
 * image, or an empty Data folder. */
static void check_image(const char *assets) {
    char bin[PATH_MAX], data[PATH_MAX], path[PATH_MAX * 2];
    DIR *dir;
    struct dirent *entry;
    s.problem[0] = 0;
    if (find(assets, "Bin", bin, sizeof bin) && (dir = opendir(bin)) != NULL) {
        while (!s.problem[0] && (entry = readdir(dir)) != NULL) {
            size_t length = strlen(entry->d_name);
            char head[2] = {0, 0};
            FILE *file;
            if (length < 4 || strcasecmp(entry->d_name + length - 4, ".exe") != 0)
                continue;
            snprintf(path, sizeof path, "%s/%s", bin, entry->d_name);
            file = fopen(path, "rb");
            if (!file || fread(head, 1, 2, file) != 2 || head[0] != 'M' || head[1] != 'Z')
                snprintf(s.problem, sizeof s.problem, "mismatch\tBin/%s", entry->d_name);
            if (file)
                fclose(file);
        }
        closedir(dir);
    }
    if (s.problem[0])
        return;
    dir = find(assets, "Data", data, sizeof data) ? opendir(data) : NULL;
    int empty = 1;
    while (dir && empty && (entry = readdir(dir)) != NULL)
        empty = strcmp(entry->d_name, ".") == 0 || strcmp(entry->d_name, "..") == 0;
    if (dir)
        closedir(dir);
    if (empty)
        snprintf(s.problem, sizeof s.problem, "missing\tData");
}

/* The frame interval for the cap: 0 or 1000 and above mean the display's rate. */
static long long interval_us(void) {
    float rate = s.cap > 0 && s.cap < 999.5f ? s.cap : s.display_hz > 0 ? s.display_hz : 60;
    return (long long) (1000000 / rate);
}

static void *game_thread(void *unused) {
    long long previous = 0;
    int code = INT_MIN;
    pthread_mutex_lock(&lock);
    if (s.problem[0]) {
        say("game: %s", s.problem);
        code = 2;
    } else if (strcmp(s.fail, "renderer") == 0) {
        snprintf(s.renderer_reason, sizeof s.renderer_reason, "the renderer could not start (PORT_ENGINE_FAIL=renderer)");
        s.renderer_pending = 1;
        s.renderer_lost = 0;
        say("renderer failed before the first frame");
    }
    while (code == INT_MIN && !s.stop) {
        long long wait = interval_us();
        if (s.quit) {
            code = 0;
            break;
        }
        if (!s.paused && s.surface && !s.renderer_pending && s.renderer_reason[0] == 0) {
            long long t = now_us();
            s.ring[s.frames % RING] = previous ? (int) (t - previous) : (int) wait;
            previous = t;
            s.frames++;
            if (s.frames == 1) {
                s.status = INT_MAX;
                s.context = MENU;
                say("first frame: menu");
            } else if (s.frames == 3 && strcmp(s.fail, "device-lost") == 0) {
                snprintf(s.renderer_reason, sizeof s.renderer_reason, "the GPU device was lost (PORT_ENGINE_FAIL=device-lost)");
                s.renderer_pending = 1;
                s.renderer_lost = 1;
                say("renderer lost its device");
            } else if (s.frames == 3 && strcmp(s.fail, "crash") == 0) {
                s.exit_pending = 1;
                s.exit_code = 3;
                say("game calls exit(3)");
                code = 3;
                break;
            }
        } else {
            previous = 0;
        }
        pthread_mutex_unlock(&lock);
        usleep(wait);
        pthread_mutex_lock(&lock);
    }
    if (code != INT_MIN) {
        s.status = code;
        say("game thread returns %d", code);
    }
    pthread_mutex_unlock(&lock);
    return NULL;
}

static const char *string(JNIEnv *env, jstring value, char *out, size_t size) {
    const char *chars;
    out[0] = 0;
    if (!value)
        return NULL;
    chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return out;
}

static void play(void) {
    s.context = WORLD;
    s.in_level = 1;
    if (!s.level_started) {
        s.level_started = 1;
        s.slots = 0x0f;
        s.active = 0;
        s.last = 0;
        say("menu: new level");
    } else {
        say("menu: resume level");
    }
}

static void open_menu(void) {
    s.context = MENU;
    s.in_level = 0;
    say(s.settings_page_controls ? "menu opened at the control settings" : "menu opened");
    s.settings_page_controls = 0;
}

/* A press in the menu at the cursor: the upper half plays, the lower half quits. */
static void menu_press(void) {
    if (s.context != MENU)
        return;
    if (s.cursor_y < 0.5f) {
        play();
    } else {
        say("menu: quit");
        s.quit = 1;
    }
}

static void select_weapon(int slot) {
    if (slot < 0 || slot > 6 || !(s.slots & 1 << slot) || slot == s.active)
        return;
    s.last = s.active;
    s.active = slot;
    say("weapon %d", slot + 1);
}

static void cycle_weapon(int step) {
    for (int i = 1; i <= 7; i++) {
        int slot = ((s.active + step * i) % 7 + 7) % 7;
        if (s.slots & 1 << slot) {
            select_weapon(slot);
            return;
        }
    }
}

static void close_editor(int send) {
    if (!s.editor_kind)
        return;
    if (send)
        say("chat (%s): %s", s.editor_channel == 64 ? "team" : "all", s.editor_text);
    else
        say("chat cancelled");
    s.editor_kind = 0;
    s.editor_text[0] = 0;
}

/* Removes the chat line's last UTF-8 character. */
static void erase_last(void) {
    size_t length = strlen(s.editor_text);
    while (length > 0 && ((unsigned char) s.editor_text[--length] & 0xc0) == 0x80)
        ;
    s.editor_text[length] = 0;
}

/* Applies the buttons of a touch or pad report: rising edges act once. */
static void buttons(int now) {
    int pressed = now & ~s.buttons;
    s.buttons = now;
    if (s.context != WORLD)
        return;
    s.aim = (s.aim & ~2) | (now & 1 ? 2 : 0);
    if (pressed & 16)
        s.aim ^= 1;
    if (pressed & 32)
        cycle_weapon(-1);
    if (pressed & 64)
        cycle_weapon(1);
    for (int slot = 0; slot < 7; slot++)
        if (pressed & 0x200 << slot)
            select_weapon(slot);
    if (pressed & 128)
        open_menu();
    if (pressed & ~(16 | 32 | 64 | 128 | 0xfe00))
        say("buttons 0x%x", now);
}

static void escape(void) {
    if (s.editor_kind)
        close_editor(0);
    else if (s.context == WORLD)
        open_menu();
    else if (s.context == MENU && s.level_started)
        play();
}

static int locked(const int *field) {
    int value;
    pthread_mutex_lock(&lock);
    value = *field;
    pthread_mutex_unlock(&lock);
    return value;
}

JNIEXPORT void JNICALL FN(nativeExitCallback)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (activity_class)
        (*env)->DeleteGlobalRef(env, activity_class);
    activity_class = (*env)->NewGlobalRef(env, cls);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL FN(nativeStart)(JNIEnv *env, jclass cls, jstring assets, jstring images,
        jstring userdata, jobject manager, jboolean skipIntro, jint renderScale, jint width, jint height,
        jboolean fsrWorld, jboolean fsrUi) {
    char game_dir[PATH_MAX], images_dir[PATH_MAX], path[PATH_MAX + 64], line[512];
    const char *fail = getenv("PORT_ENGINE_FAIL");
    FILE *loader;
    if (game_alive) {
        pthread_mutex_lock(&lock);
        s.stop = 1;
        pthread_mutex_unlock(&lock);
        pthread_join(game, NULL);
        game_alive = 0;
    }
    pthread_mutex_lock(&lock);
    if (s.log)
        fclose(s.log);
    {
        /* A fresh game: everything but what the activity set up before the start. */
        float cap = s.cap, hz = s.display_hz, rates[16];
        int surface = s.surface, paused = s.paused, rate_count = s.rate_count;
        char values[sizeof s.port_values];
        memcpy(values, s.port_values, sizeof values);
        memcpy(rates, s.rates, sizeof rates);
        memset(&s, 0, sizeof s);
        memcpy(s.rates, rates, sizeof rates);
        s.rate_count = rate_count;
        s.cap = cap;
        s.display_hz = hz;
        s.surface = surface;
        s.paused = paused;
        memcpy(s.port_values, values, sizeof values);
    }
    s.status = INT_MIN;
    s.context = NONE;
    s.cursor_x = s.cursor_y = 0.25f;
    string(env, assets, game_dir, sizeof game_dir);
    string(env, images, images_dir, sizeof images_dir);
    string(env, userdata, s.userdata, sizeof s.userdata);
    snprintf(s.fail, sizeof s.fail, "%s", fail ? fail : "");
    snprintf(path, sizeof path, "%s/painkiller.log", s.userdata);
    s.log = fopen(path, "w");
    if (!s.log || !game_dir[0]) {
        pthread_mutex_unlock(&lock);
        fprintf(stderr, "engine stand-in: cannot start: log %s\n", path);
        return 5;
    }
    say("start game=%s images=%s userdata=%s skipIntro=%d renderScale=%d size=%dx%d fsrWorld=%d fsrUi=%d",
            game_dir, images_dir, s.userdata, skipIntro, renderScale, width, height, fsrWorld, fsrUi);
    say("fps cap %.0f, display %.1f Hz, %d rates", s.cap, s.display_hz, s.rate_count);
    say("port values:\n%s", s.port_values);
    snprintf(path, sizeof path, "%s/overlay/Data/LScripts/Loader.lua", s.userdata);
    loader = fopen(path, "r");
    while (loader && fgets(line, sizeof line, loader))
        if (strncmp(line, "local launcherLanguage", 22) == 0)
            say("language: %s", strtok(line, "\n"));
    if (loader)
        fclose(loader);
    check_image(game_dir);
    game_alive = pthread_create(&game, NULL, game_thread, NULL) == 0;
    pthread_mutex_unlock(&lock);
    return game_alive ? 0 : 11;
}

/* Polled: delivers the pending callbacks on this thread, then returns the game's status. */
JNIEXPORT jint JNICALL FN(nativeStatus)(JNIEnv *env, jclass cls) {
    int exit_pending, code, renderer_pending, lost, status;
    char reason[128];
    pthread_mutex_lock(&lock);
    exit_pending = s.exit_pending;
    code = s.exit_code;
    renderer_pending = s.renderer_pending;
    lost = s.renderer_lost;
    snprintf(reason, sizeof reason, "%s", s.renderer_reason);
    s.exit_pending = s.renderer_pending = 0;
    pthread_mutex_unlock(&lock);
    if (activity_class && exit_pending) {
        jmethodID method = (*env)->GetStaticMethodID(env, activity_class, "onGameExit", "(I)V");
        (*env)->CallStaticVoidMethod(env, activity_class, method, code);
    }
    if (activity_class && renderer_pending) {
        jmethodID method = (*env)->GetStaticMethodID(env, activity_class, "onRendererFailed",
                "(Ljava/lang/String;ZZ)V");
        (*env)->CallStaticVoidMethod(env, activity_class, method, (*env)->NewStringUTF(env, reason),
                (jboolean) lost, JNI_FALSE);
    }
    pthread_mutex_lock(&lock);
    status = s.status;
    pthread_mutex_unlock(&lock);
    return status;
}

JNIEXPORT jstring JNICALL FN(nativeImageProblem)(JNIEnv *env, jclass cls) {
    jstring result = NULL;
    pthread_mutex_lock(&lock);
    if (s.problem[0])
        result = (*env)->NewStringUTF(env, s.problem);
    pthread_mutex_unlock(&lock);
    return result;
}

/* Returns, once, the text of <userdata>/port-reply.txt: the engine's options menu answering. */
JNIEXPORT jstring JNICALL FN(nativePortPoll)(JNIEnv *env, jclass cls) {
    char path[PATH_MAX + 32], text[8192];
    size_t length = 0;
    FILE *file;
    pthread_mutex_lock(&lock);
    snprintf(path, sizeof path, "%s/port-reply.txt", s.userdata);
    file = s.userdata[0] ? fopen(path, "r") : NULL;
    if (!file) {
        pthread_mutex_unlock(&lock);
        return NULL;
    }
    length = fread(text, 1, sizeof text - 1, file);
    fclose(file);
    unlink(path);
    text[length] = 0;
    say("port reply:\n%s", text);
    for (char *line = text; line && *line; line = strchr(line, '\n') ? strchr(line, '\n') + 1 : NULL)
        if (strncmp(line, "difficulty=", 11) == 0)
            s.difficulty = atoi(line + 11);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jlong JNICALL FN(nativeFrameTimes)(JNIEnv *env, jclass cls, jintArray out) {
    jsize length = (*env)->GetArrayLength(env, out);
    jint *values = (*env)->GetIntArrayElements(env, out, NULL);
    long long count;
    pthread_mutex_lock(&lock);
    count = s.frames;
    for (jsize i = 0; i < length; i++) {
        long long index = count - length + i;
        values[i] = index >= 0 && index >= count - RING ? s.ring[index % RING] : 0;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseIntArrayElements(env, out, values, 0);
    return count;
}

JNIEXPORT void JNICALL FN(nativeDisplayRates)(JNIEnv *env, jclass cls, jfloatArray rates, jfloat current) {
    pthread_mutex_lock(&lock);
    s.display_hz = current;
    s.rate_count = (*env)->GetArrayLength(env, rates);
    if (s.rate_count > 16)
        s.rate_count = 16;
    (*env)->GetFloatArrayRegion(env, rates, 0, s.rate_count, s.rates);
    say("display %.1f Hz, %d rates", current, s.rate_count);
    pthread_mutex_unlock(&lock);
}

/* The cap to use: a saved cap stays (clamped to 0..1000; -2 and -3 are kept), an old platform
 * index picks that display rate, nothing saved means unlimited (1000). changed[0] says whether
 * the result differs from the saved value. */
JNIEXPORT jfloat JNICALL FN(nativeResolveCap)(JNIEnv *env, jclass cls, jfloat saved, jint platform,
        jfloat current, jintArray changed) {
    float result;
    if (saved == -2 || saved == -3)
        result = saved;
    else if (saved >= 0)
        result = saved > 1000 ? 1000 : saved;
    else if (platform >= 0 && platform < s.rate_count)
        result = s.rates[platform];
    else
        result = 1000;
    if (changed && (*env)->GetArrayLength(env, changed) > 0) {
        jint differs = result != saved;
        (*env)->SetIntArrayRegion(env, changed, 0, 1, &differs);
    }
    return result;
}

JNIEXPORT jint JNICALL FN(nativeConfigure)(JNIEnv *env, jclass cls, jfloat cap) {
    pthread_mutex_lock(&lock);
    s.cap = cap;
    say("fps cap %.0f", cap);
    pthread_mutex_unlock(&lock);
    return (jint) (1000000 / interval_us());
}

JNIEXPORT void JNICALL FN(nativePortSync)(JNIEnv *env, jclass cls, jboolean touch, jfloat hz) {
    pthread_mutex_lock(&lock);
    say("port sync touch=%d display=%.1f", touch, hz);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nativePortValues)(JNIEnv *env, jclass cls, jstring values) {
    pthread_mutex_lock(&lock);
    string(env, values, s.port_values, sizeof s.port_values);
    if (s.log)
        say("port values:\n%s", s.port_values);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nativePreviousExit)(JNIEnv *env, jclass cls, jint reason) {
    pthread_mutex_lock(&lock);
    say("previous exit reason %d", reason);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nativePause)(JNIEnv *env, jclass cls, jboolean paused) {
    pthread_mutex_lock(&lock);
    if (s.paused != paused)
        say(paused ? "pause" : "resume");
    s.paused = paused;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nativeSurface)(JNIEnv *env, jclass cls, jobject surface) {
    pthread_mutex_lock(&lock);
    if (s.surface != (surface != NULL))
        say(surface ? "surface" : "no surface");
    s.surface = surface != NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL FN(nativeTouchContext)(JNIEnv *env, jclass cls) {
    return (jlong) locked(&s.context);
}

JNIEXPORT jboolean JNICALL FN(nativeInLevel)(JNIEnv *env, jclass cls) {
    return (jboolean) locked(&s.in_level);
}

/* 0 before the first frame, 1 in the menu, 2 in a level, 3 after the game thread returned. */
JNIEXPORT jint JNICALL FN(nativeGameState)(JNIEnv *env, jclass cls) {
    jint value;
    pthread_mutex_lock(&lock);
    value = s.status != INT_MIN && s.status != INT_MAX ? 3 : s.context == NONE ? 0 : s.in_level ? 2 : 1;
    pthread_mutex_unlock(&lock);
    return value;
}

JNIEXPORT jint JNICALL FN(nativeWeaponState)(JNIEnv *env, jclass cls) {
    jint value = 0;
    pthread_mutex_lock(&lock);
    if (s.level_started)
        value = s.slots | (s.active + 1) << 8 | (s.last + 1) << 16 | s.slots << 20;
    pthread_mutex_unlock(&lock);
    return value;
}

JNIEXPORT jint JNICALL FN(nativeAimState)(JNIEnv *env, jclass cls) {
    jint value;
    pthread_mutex_lock(&lock);
    value = s.in_level ? s.aim : 0;
    pthread_mutex_unlock(&lock);
    return value;
}

JNIEXPORT jboolean JNICALL FN(nativeTouchZoomSupported)(JNIEnv *env, jclass cls) {
    return (jboolean) locked(&s.in_level);
}

JNIEXPORT jboolean JNICALL FN(nativeMenuKeyCapture)(JNIEnv *env, jclass cls) {
    /* The stand-in's menu binds no keys. */
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(nativeBackAction)(JNIEnv *env, jclass cls, jboolean settings, jboolean editor,
        jboolean running) {
    return settings ? 1 : editor ? 2 : running ? 3 : 0;
}

/* Touch: movement, look and the button mask, in the touch context it was meant for. */
JNIEXPORT jboolean JNICALL FN(nativeTouch)(JNIEnv *env, jclass cls, jfloat moveX, jfloat moveY, jfloat lookX,
        jfloat lookY, jint mask, jlong context) {
    jboolean accepted;
    pthread_mutex_lock(&lock);
    accepted = s.context != NONE && context == s.context;
    if (accepted && s.context == WORLD) {
        if (moveX != 0 || moveY != 0 || lookX != 0 || lookY != 0)
            say("touch move %.2f %.2f look %.1f %.1f", moveX, moveY, lookX, lookY);
        buttons(mask);
    } else if (accepted) {
        int press = mask & 1 && !(s.buttons & 1);
        s.buttons = mask;
        if (press) {
            say("menu press at %.2f %.2f", s.cursor_x, s.cursor_y);
            menu_press();
        }
    }
    pthread_mutex_unlock(&lock);
    return accepted;
}

JNIEXPORT void JNICALL FN(nativeTouchReset)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (s.buttons)
        say("touch reset");
    s.buttons = 0;
    s.aim &= ~2;
    pthread_mutex_unlock(&lock);
}

/* UI actions: 2 pause, 4 screenshot, 32 chat with everyone, 64 team chat, 512 flashlight. */
JNIEXPORT void JNICALL FN(nativeTouchUiAction)(JNIEnv *env, jclass cls, jint kind, jlong context) {
    pthread_mutex_lock(&lock);
    say("ui action %d", kind);
    if (context == s.context && s.context == WORLD) {
        if (kind == 2)
            open_menu();
        else if (kind == 32 || kind == 64) {
            s.editor_kind = 1;
            s.editor_channel = kind;
            s.editor_serial++;
            s.editor_text[0] = 0;
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL FN(nativeTextEditorTarget)(JNIEnv *env, jclass cls) {
    jlong target;
    pthread_mutex_lock(&lock);
    target = s.editor_kind ? (jlong) s.editor_kind << 32 | (jlong) s.editor_serial : 0;
    pthread_mutex_unlock(&lock);
    return target;
}

JNIEXPORT void JNICALL FN(nativeTextEditorClose)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    close_editor(1);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nativeText)(JNIEnv *env, jclass cls, jstring text) {
    char value[512];
    string(env, text, value, sizeof value);
    pthread_mutex_lock(&lock);
    if (s.editor_kind) {
        if (strcmp(value, "\n") == 0)
            close_editor(1);
        else if (strcmp(value, "\x7f") != 0)
            strncat(s.editor_text, value, sizeof s.editor_text - strlen(s.editor_text) - 1);
    } else {
        say("text ignored: no editor");
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nativeDelete)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    erase_last();
    pthread_mutex_unlock(&lock);
}

/* Keys as Windows virtual-key codes. */
JNIEXPORT void JNICALL FN(nativeKey)(JNIEnv *env, jclass cls, jint key, jboolean down) {
    pthread_mutex_lock(&lock);
    say("key %d %s", key, down ? "down" : "up");
    /* As a Windows program: a down of a key that is held already is a repeat, not a press. */
    if (key >= 0 && key < 256) {
        int repeat = down && s.held[key];
        s.held[key] = down;
        if (repeat)
            down = 0;
    }
    if (down) {
        if (key == 27)
            escape();
        else if (s.editor_kind && key == 13)
            close_editor(1);
        else if (s.editor_kind && key == 8)
            erase_last();
        else if (s.context == MENU && key == 13)
            play();
        else if (s.context == WORLD && key >= '1' && key <= '7')
            select_weapon(key - '1');
    }
    pthread_mutex_unlock(&lock);
}

/* A gamepad, raw: A jumps, L1/R1 cycle weapons, L2/R2 fire, Start opens the menu; in the menu A
 * plays. */
JNIEXPORT jboolean JNICALL FN(nativePad)(JNIEnv *env, jclass cls, jfloat lx, jfloat ly, jfloat rx, jfloat ry,
        jint pad, jlong context) {
    int pressed;
    pthread_mutex_lock(&lock);
    pressed = pad & ~s.pad_buttons;
    s.pad_buttons = pad;
    say("pad %.2f %.2f %.2f %.2f buttons 0x%x", lx, ly, rx, ry, pad);
    if (s.context == MENU && pressed & 1)
        play();
    else if (s.context == WORLD) {
        int mask = (pad & 1 ? 4 : 0) | (pad & 1 << 4 ? 32 : 0) | (pad & 1 << 5 ? 64 : 0)
                | (pad & 1 << 6 ? 2 : 0) | (pad & 1 << 7 ? 1 : 0) | (pad & 1 << 8 ? 128 : 0);
        buttons(mask);
    } else if (s.context == MENU && pressed & 1 << 8 && s.level_started)
        play();
    pressed = s.context != NONE;
    pthread_mutex_unlock(&lock);
    return pressed;
}

JNIEXPORT void JNICALL FN(nativePadReset)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    say("pad reset");
    s.pad_buttons = 0;
    if (s.context == WORLD)
        buttons(0);
    pthread_mutex_unlock(&lock);
}

/* Devices that report gamepad sources without being one: fingerprint readers and virtual uinput
 * devices. */
JNIEXPORT jboolean JNICALL FN(nativeFalseGamepad)(JNIEnv *env, jclass cls, jstring device) {
    char name[256];
    string(env, device, name, sizeof name);
    for (char *c = name; *c; c++)
        *c = (char) tolower((unsigned char) *c);
    return strstr(name, "fingerprint") || strstr(name, "uinput") ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(nativeMenuCursor)(JNIEnv *env, jclass cls, jboolean visible) {
    pthread_mutex_lock(&lock);
    if (s.cursor_visible != visible)
        say(visible ? "menu cursor shown" : "menu cursor hidden");
    s.cursor_visible = visible;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL FN(nativePointer)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jboolean pressed) {
    jboolean accepted;
    pthread_mutex_lock(&lock);
    accepted = s.context == MENU;
    if (accepted) {
        s.cursor_x = x;
        s.cursor_y = y;
        if (pressed && !s.pointer_pressed) {
            say("menu press at %.2f %.2f", x, y);
            menu_press();
        }
        s.pointer_pressed = pressed;
    }
    pthread_mutex_unlock(&lock);
    return accepted;
}

JNIEXPORT void JNICALL FN(nativeMouseMove)(JNIEnv *env, jclass cls, jfloat dx, jfloat dy) {
    pthread_mutex_lock(&lock);
    say("mouse move %.1f %.1f", dx, dy);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nativeMouseButton)(JNIEnv *env, jclass cls, jint button, jboolean down) {
    pthread_mutex_lock(&lock);
    say("mouse button %d %s", button, down ? "down" : "up");
    if (s.context == MENU && button == 0 && down)
        menu_press();
    else if (s.context == WORLD && button == 0)
        s.aim = (s.aim & ~2) | (down ? 2 : 0);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nativeMouseWheel)(JNIEnv *env, jclass cls, jfloat clicks) {
    pthread_mutex_lock(&lock);
    say("mouse wheel %.1f", clicks);
    if (s.context == WORLD && clicks != 0)
        cycle_weapon(clicks > 0 ? 1 : -1);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nativeGyro)(JNIEnv *env, jclass cls, jfloat pitch, jfloat yaw, jlong context) {
    pthread_mutex_lock(&lock);
    if (context == s.context && s.context == WORLD)
        say("gyro %.3f %.3f", pitch, yaw);
    pthread_mutex_unlock(&lock);
}

/* Cheats work in a level on the first two difficulties (0 and 1). */
JNIEXPORT jboolean JNICALL FN(nativeCheat)(JNIEnv *env, jclass cls, jint index) {
    jboolean done;
    pthread_mutex_lock(&lock);
    done = s.in_level && s.difficulty <= 1;
    say("cheat %d %s", index, done ? "applied" : "refused");
    if (done && index == 1)
        s.slots = 0x7f;
    pthread_mutex_unlock(&lock);
    return done;
}

JNIEXPORT void JNICALL FN(nativeControlOptions)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    say("control options requested");
    s.settings_page_controls = 1;
    pthread_mutex_unlock(&lock);
}
