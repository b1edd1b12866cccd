/*
 * Stand-in for the USB dash camera's native library jni_msccamera (the camera can't be had here).
 *
 * A plain simulation of the device behind com.dorvodex.usbcamera.mscCamera, with only the native
 * methods that the app calls. The camera's TF card is a folder: the part before
 * "/Android/data/" of the path handed to GMInitFd, which answers 0 when that path exists.
 *
 * Card layout (see stubs/card for a sample):
 *   camera.conf         key=value lines: version (firmware string; none -> GMGetDevVersion returns
 *                       null), resolution (0 = 1920x1080 at 25 fps, 1 = 1280x720 at 30), rear (1 = a
 *                       rear camera is plugged in: each clip gets a "ch1" twin)
 *   DCIM/               the media folder: the TF card counts as present while it exists
 *   DCIM/Movie          normal clips (list type 0)   MOV_<start>_<end>.MP4, rear MOVch1_...
 *   DCIM/Event          locked clips (list type 1)   EMR_<start>_<end>.MP4, rear EMRch1_...
 *   DCIM/Photo          snapshots (list type 3)      IMG_<time>.JPG
 *   DCIM/Launch         launch files (list type 4)   listed only; the camera writes none
 * Times are yyyyMMddHHmmss on the camera's clock (GMSetTime). A clip holds one placeholder line,
 * "DVRCLIP w=.. h=.. fps=.. sec=.. mic=..", from which playback makes its frames. Snapshots are
 * real (grayscale, DC-only baseline) JPEGs of the simulated scene.
 *
 * Frames reach Java from the library's own threads: frameCallback(data, len, type) with placeholder
 * H.264 access units (type 1: 00 00 00 01 67 SPS + 68 PPS + 65 IDR, once a second; type 2: 41
 * slice) and, during playback, placeholder AAC frames (type 4; ADTS-framed at 16 kHz when the
 * version holds "UAN", raw at 8 kHz otherwise); frameCallback_MJ(data, len) with 848x480 NV21
 * frames; upgradeCallback(done, total) while flashing. No licence key exists: GMGetKeyValue and
 * GMGetAdasUUID return null.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_dorvodex_usbcamera_mscCamera_##name

#define PATH_LEN 1024
#define CONF_FILE "camera.conf"
#define MEDIA_DIR "DCIM"
#define N_TYPES 5
#define MJ_W 848
#define MJ_H 480

#define FRAME_KEY 1
#define FRAME_P 2
#define FRAME_AUDIO 4

#define FORMAT_BUSY 160
#define FORMAT_DONE 161
#define FORMAT_NO_CARD 163

/* Folder of each list type (UsbDeviceMgr.TYPE_*); type 2 has none on this camera. */
static const char *const type_dirs[N_TYPES] = {
    MEDIA_DIR "/Movie", MEDIA_DIR "/Event", NULL, MEDIA_DIR "/Photo", MEDIA_DIR "/Launch"
};

struct worker {
    pthread_t th;
    int on;
    unsigned gen; /* a thread runs while the generation it was started with is current */
};

static struct {
    int connected;
    char card[PATH_LEN];
    /* settings */
    int res, rear, loop_min, freq, gsensor, flip, mirror, tvout, target_y;
    /* recording */
    int recording, locked, mic, snap_ok;
    long long rec_start; /* camera seconds */
    int format;
    /* clock: camera time (ms, broken down as UTC) = base + monotonic ms since mono */
    long long clock_base, clock_mono;
    /* live streams */
    int live_w, live_h, live_fps;
    /* selected file list */
    char *list;
    /* file read */
    FILE *rd;
    /* playback */
    struct {
        int w, h, fps, sec, mic, adts, frame, seek, paused, card_ok;
    } pl;
    int upgrading;
    jobject preview;
} st;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static struct worker w_main, w_mj, w_play;

static JavaVM *vm;
static jclass cam_class;
static jmethodID mid_frame, mid_mj, mid_upgrade;

/* ---------- time ---------- */

static long long mono_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static void sleep_ms(int ms)
{
    struct timespec ts = { ms / 1000, (ms % 1000) * 1000000L };
    while (nanosleep(&ts, &ts) != 0 && errno == EINTR)
        ;
}

/* camera seconds */
static long long cam_now(void)
{
    return (st.clock_base + mono_ms() - st.clock_mono) / 1000;
}

static void set_clock(struct tm *tm)
{
    st.clock_base = timegm(tm) * 1000LL;
    st.clock_mono = mono_ms();
}

static void stamp(long long t, char out[15])
{
    time_t tt = (time_t)t;
    struct tm tm;
    gmtime_r(&tt, &tm);
    strftime(out, 15, "%Y%m%d%H%M%S", &tm);
}

/* ---------- Java callbacks (from the library's threads) ---------- */

static JNIEnv *attach(const char *name)
{
    JNIEnv *env = NULL;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, (char *)name, NULL };
    if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, &args) != JNI_OK)
        return NULL;
    return env;
}

static void detach(void)
{
    (*vm)->DetachCurrentThread(vm);
}

static void check_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* type < 0: a second-stream frame for frameCallback_MJ */
static void send_frame(JNIEnv *env, const unsigned char *data, int len, int type)
{
    jbyteArray a = (*env)->NewByteArray(env, len);
    if (a == NULL) {
        check_exception(env);
        return;
    }
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)data);
    if (type < 0)
        (*env)->CallStaticVoidMethod(env, cam_class, mid_mj, a, len);
    else
        (*env)->CallStaticVoidMethod(env, cam_class, mid_frame, a, len, type);
    check_exception(env);
    (*env)->DeleteLocalRef(env, a);
}

/* ---------- threads ---------- */

/* caller holds mu */
static int worker_start(struct worker *w, void *(*fn)(void *))
{
    if (w->on)
        pthread_detach(w->th); /* a concurrent start: the old thread sees its generation gone */
    w->gen++;
    w->on = pthread_create(&w->th, NULL, fn, (void *)(uintptr_t)w->gen) == 0;
    return w->on ? 0 : -1;
}

/* caller must not hold mu */
static void worker_stop(struct worker *w)
{
    pthread_t th;
    int on;
    pthread_mutex_lock(&mu);
    on = w->on;
    th = w->th;
    w->on = 0;
    w->gen++;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
    if (!on)
        return;
    if (pthread_equal(th, pthread_self()))
        pthread_detach(th);
    else
        pthread_join(th, NULL);
}

/* ---------- the card ---------- */

static void card_path(char *out, const char *rel)
{
    snprintf(out, PATH_LEN, "%s/%s", st.card, rel);
}

static int is_dir(const char *path)
{
    struct stat sb;
    return stat(path, &sb) == 0 && S_ISDIR(sb.st_mode);
}

static int card_present(void)
{
    char p[PATH_LEN];
    if (!st.card[0])
        return 0;
    card_path(p, MEDIA_DIR);
    return is_dir(p);
}

static void make_media_dirs(void)
{
    char p[PATH_LEN];
    int t;
    for (t = 0; t < N_TYPES; t++) {
        if (type_dirs[t]) {
            card_path(p, type_dirs[t]);
            mkdir(p, 0775);
        }
    }
}

static int conf_get(const char *key, char *out, size_t n)
{
    char path[PATH_LEN], line[256];
    size_t kl = strlen(key);
    int found = 0;
    FILE *f;
    card_path(path, CONF_FILE);
    if ((f = fopen(path, "r")) == NULL)
        return 0;
    while (!found && fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        if (strncmp(line, key, kl) == 0 && line[kl] == '=') {
            snprintf(out, n, "%s", line + kl + 1);
            found = 1;
        }
    }
    fclose(f);
    return found;
}

static int conf_int(const char *key, int def)
{
    char v[32];
    return conf_get(key, v, sizeof v) ? atoi(v) : def;
}

static int safe_name(const char *name)
{
    return name[0] && name[0] != '.' && strchr(name, '/') == NULL;
}

/* Finds a card file by name: in the folder of its type first, then in the other media folders. */
static int find_file(const char *name, int type, char *out)
{
    struct stat sb;
    int i;
    if (!safe_name(name))
        return 0;
    for (i = -1; i < N_TYPES; i++) {
        int t = i < 0 ? type : i;
        char rel[PATH_LEN];
        if (t < 0 || t >= N_TYPES || type_dirs[t] == NULL)
            continue;
        snprintf(rel, sizeof rel, "%s/%s", type_dirs[t], name);
        card_path(out, rel);
        if (stat(out, &sb) == 0 && S_ISREG(sb.st_mode))
            return 1;
    }
    return 0;
}

static int cmp_desc(const void *a, const void *b)
{
    return strcmp(*(char *const *)b, *(char *const *)a);
}

/* Collects the file names of one folder, newest (greatest) name first; caller frees. */
static int list_names(int type, char ***names)
{
    char p[PATH_LEN];
    struct dirent *e;
    DIR *d;
    int n = 0, cap = 0;
    *names = NULL;
    if (type < 0 || type >= N_TYPES || type_dirs[type] == NULL || !card_present())
        return 0;
    card_path(p, type_dirs[type]);
    if ((d = opendir(p)) == NULL)
        return 0;
    while ((e = readdir(d)) != NULL) {
        char f[PATH_LEN];
        struct stat sb;
        if (!safe_name(e->d_name))
            continue;
        snprintf(f, sizeof f, "%s/%s", p, e->d_name);
        if (stat(f, &sb) != 0 || !S_ISREG(sb.st_mode))
            continue;
        if (n == cap) {
            cap = cap ? cap * 2 : 16;
            *names = realloc(*names, cap * sizeof **names);
        }
        (*names)[n++] = strdup(e->d_name);
    }
    closedir(d);
    qsort(*names, n, sizeof **names, cmp_desc);
    return n;
}

static void free_names(char **names, int n)
{
    while (n > 0)
        free(names[--n]);
    free(names);
}

/* ---------- clips ---------- */

static void res_format(int res, int *w, int *h, int *fps)
{
    *w = res == 1 ? 1280 : 1920;
    *h = res == 1 ? 720 : 1080;
    *fps = res == 1 ? 30 : 25;
}

static void write_clip(const char *dir, const char *prefix, long long start, long long end,
                       int w, int h, int fps)
{
    char s[15], e[15], rel[PATH_LEN], p[PATH_LEN];
    FILE *f;
    stamp(start, s);
    stamp(end, e);
    snprintf(rel, sizeof rel, "%s/%s_%s_%s.MP4", dir, prefix, s, e);
    card_path(p, rel);
    if ((f = fopen(p, "w")) == NULL)
        return;
    fprintf(f, "DVRCLIP w=%d h=%d fps=%d sec=%lld mic=%d\n", w, h, fps, end - start, st.mic);
    fclose(f);
}

static int read_clip(const char *path, int *w, int *h, int *fps, int *sec, int *mic)
{
    FILE *f = fopen(path, "r");
    int ok;
    if (f == NULL)
        return 0;
    ok = fscanf(f, "DVRCLIP w=%d h=%d fps=%d sec=%d mic=%d", w, h, fps, sec, mic) == 5
         && *fps > 0 && *sec >= 0;
    fclose(f);
    return ok;
}

/* Closes one recorded segment: a clip in the normal or (when locked) the locked folder. */
static void close_segment(long long start, long long end)
{
    int w, h, fps;
    const char *dir = type_dirs[st.locked ? 1 : 0];
    const char *front = st.locked ? "EMR" : "MOV", *rear = st.locked ? "EMRch1" : "MOVch1";
    if (end - start < 1)
        return;
    res_format(st.res, &w, &h, &fps);
    write_clip(dir, front, start, end, w, h, fps);
    if (st.rear)
        write_clip(dir, rear, start, end, 1280, 720, 30);
    st.locked = 0;
}

/* Brings the recording up to now: a clip is closed each loop length; no card stops it. */
static void rec_tick(void)
{
    long long loop = st.loop_min * 60LL;
    if (!st.recording)
        return;
    if (!card_present()) {
        st.recording = st.locked = 0;
        return;
    }
    while (cam_now() - st.rec_start >= loop) {
        close_segment(st.rec_start, st.rec_start + loop);
        st.rec_start += loop;
    }
}

static int stop_recording(void)
{
    int was = st.recording;
    rec_tick();
    if (st.recording)
        close_segment(st.rec_start, cam_now());
    st.recording = st.locked = 0;
    return was;
}

/* ---------- pictures ---------- */

struct look {
    int flip, mirror, target_y;
};

static struct look cur_look(void)
{
    struct look l = { st.flip, st.mirror, st.target_y };
    return l;
}

/* The simulated road scene: sky brightening to the right around the brightness target, a darker
 * road below, and a post passing every 4 s; flip and mirror turn it over. */
static int scene_luma(const struct look *l, int x, int y, int w, int h, long long ms)
{
    int v, post;
    if (l->mirror)
        x = w - 1 - x;
    if (l->flip)
        y = h - 1 - y;
    v = l->target_y - 30 + 60 * x / w;
    if (y > h * 2 / 3)
        v -= 40;
    post = (int)(ms % 4000 * w / 4000);
    if (x >= post && x < post + w / 32)
        v = 235;
    return v < 16 ? 16 : v > 235 ? 235 : v;
}

static void nv21_frame(unsigned char *buf, const struct look *l, long long ms)
{
    int x, y;
    for (y = 0; y < MJ_H; y++)
        for (x = 0; x < MJ_W; x++)
            buf[y * MJ_W + x] = (unsigned char)scene_luma(l, x, y, MJ_W, MJ_H, ms);
    memset(buf + MJ_W * MJ_H, 128, MJ_W * MJ_H / 2);
}

struct bitw {
    FILE *f;
    unsigned acc;
    int nb;
};

static void put_bits(struct bitw *b, unsigned v, int n)
{
    while (n-- > 0) {
        b->acc = (b->acc << 1) | ((v >> n) & 1);
        if (++b->nb == 8) {
            fputc(b->acc, b->f);
            if (b->acc == 0xFF)
                fputc(0, b->f); /* byte stuffing */
            b->acc = 0;
            b->nb = 0;
        }
    }
}

/* Writes the scene as a grayscale baseline JPEG: each 8x8 block one flat level (DC only). */
static int write_jpeg(const char *path, int w, int h, const struct look *l, long long ms)
{
    /* quantisation 8 everywhere (table body written below), so a quantised DC is level - 128 */
    static const unsigned char dqt[] = { 0xFF, 0xD8, 0xFF, 0xDB, 0, 67, 0 };
    /* the standard luminance DC table (JPEG Annex K.3): counts of code lengths, categories 0..11 */
    static const unsigned char dht_dc[] = { 0xFF, 0xC4, 0, 31, 0x00, 0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0,
                                            0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
    /* AC table: the end-of-block code "0" alone */
    static const unsigned char dht_ac[] = { 0xFF, 0xC4, 0, 20, 0x10, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                            0, 0, 0, 0, 0, 0x00 };
    static const unsigned char sos[] = { 0xFF, 0xDA, 0, 8, 1, 1, 0x00, 0, 63, 0 };
    unsigned char sof[] = { 0xFF, 0xC0, 0, 11, 8, h >> 8, h & 0xFF, w >> 8, w & 0xFF, 1, 1, 0x11, 0 };
    const unsigned char *dc_counts = dht_dc + 5;
    unsigned codes[12];
    int lens[12], code = 0, k = 0, i, len, bx, by, prev = 0;
    struct bitw b = { NULL, 0, 0 };
    FILE *f = fopen(path, "wb");
    if (f == NULL)
        return 0;
    for (len = 1; len <= 16; len++) { /* canonical Huffman codes from the counts */
        for (i = 0; i < dc_counts[len - 1]; i++) {
            codes[k] = code++;
            lens[k++] = len;
        }
        code <<= 1;
    }
    fwrite(dqt, 1, sizeof dqt, f);
    for (i = 0; i < 64; i++)
        fputc(8, f);
    fwrite(sof, 1, sizeof sof, f);
    fwrite(dht_dc, 1, sizeof dht_dc, f);
    fwrite(dht_ac, 1, sizeof dht_ac, f);
    fwrite(sos, 1, sizeof sos, f);
    b.f = f;
    for (by = 0; by < (h + 7) / 8; by++) {
        for (bx = 0; bx < (w + 7) / 8; bx++) {
            int x = bx * 8 + 4 < w ? bx * 8 + 4 : w - 1, y = by * 8 + 4 < h ? by * 8 + 4 : h - 1;
            int dc = scene_luma(l, x, y, w, h, ms) - 128, diff = dc - prev, mag, cat = 0;
            prev = dc;
            mag = diff < 0 ? -diff : diff;
            while (mag >> cat)
                cat++;
            put_bits(&b, codes[cat], lens[cat]);
            if (cat)
                put_bits(&b, diff < 0 ? (unsigned)(diff + (1 << cat) - 1) : (unsigned)diff, cat);
            put_bits(&b, 0, 1);
        }
    }
    if (b.nb)
        put_bits(&b, 0x7F, 8 - b.nb); /* pad with ones */
    fputc(0xFF, f);
    fputc(0xD9, f);
    return fclose(f) == 0;
}

/* ---------- placeholder stream units ---------- */

/* Real start codes and NAL headers around a few bytes naming the picture (no decoder can show it):
 * a key unit is SPS (67) + PPS (68) + IDR slice (65), any other unit a P slice (41). */
static int build_au(unsigned char *p, int key, int w, int h, unsigned n)
{
    /* SPS: Baseline, level 4.0, then the size; PPS */
    static const unsigned char sps[] = { 0, 0, 0, 1, 0x67, 0x42, 0x00, 0x28 };
    static const unsigned char pps[] = { 0, 0, 0, 1, 0x68, 0xCE, 0x3C, 0x80 };
    int len = 0;
    if (key) {
        memcpy(p, sps, sizeof sps);
        len = sizeof sps;
        p[len++] = w >> 8;
        p[len++] = w & 0xFF;
        p[len++] = h >> 8;
        p[len++] = h & 0xFF;
        memcpy(p + len, pps, sizeof pps);
        len += sizeof pps;
    }
    memcpy(p + len, sps, 4); /* start code */
    len += 4;
    p[len++] = key ? 0x65 : 0x41;
    p[len++] = 0x88;
    p[len++] = 0x80 | (n >> 14 & 0x7F);
    p[len++] = 0x80 | (n >> 7 & 0x7F);
    p[len++] = 0x80 | (n & 0x7F);
    return len;
}

#define AUDIO_PAYLOAD 24

static int build_audio(unsigned char *p, int adts, unsigned n)
{
    int len = 0, i;
    if (adts) { /* MPEG-4 AAC LC, 16 kHz, mono, no CRC */
        int fl = 7 + AUDIO_PAYLOAD;
        p[0] = 0xFF;
        p[1] = 0xF1;
        p[2] = 0x60;
        p[3] = 0x40 | (fl >> 11 & 3);
        p[4] = fl >> 3 & 0xFF;
        p[5] = (fl & 7) << 5 | 0x1F;
        p[6] = 0xFC;
        len = 7;
    }
    for (i = 0; i < AUDIO_PAYLOAD; i++)
        p[len++] = (unsigned char)(0x21 + (n + i) % 64);
    return len;
}

static void *main_stream(void *arg)
{
    unsigned gen = (unsigned)(uintptr_t)arg, n = 0;
    unsigned char au[64];
    JNIEnv *env = attach("msc-main-stream");
    if (env == NULL)
        return NULL;
    for (;;) {
        int w, h, fps, key, len;
        pthread_mutex_lock(&mu);
        if (w_main.gen != gen) {
            pthread_mutex_unlock(&mu);
            break;
        }
        w = st.live_w;
        h = st.live_h;
        fps = st.live_fps;
        pthread_mutex_unlock(&mu);
        key = n % fps == 0;
        len = build_au(au, key, w, h, n++);
        send_frame(env, au, len, key ? FRAME_KEY : FRAME_P);
        sleep_ms(1000 / fps);
    }
    detach();
    return NULL;
}

static void *mj_stream(void *arg)
{
    unsigned gen = (unsigned)(uintptr_t)arg;
    unsigned char *buf = malloc(MJ_W * MJ_H * 3 / 2);
    JNIEnv *env = buf ? attach("msc-mj-stream") : NULL;
    if (env == NULL) {
        free(buf);
        return NULL;
    }
    for (;;) {
        struct look l;
        int fps;
        pthread_mutex_lock(&mu);
        if (w_mj.gen != gen) {
            pthread_mutex_unlock(&mu);
            break;
        }
        l = cur_look();
        fps = st.live_fps;
        pthread_mutex_unlock(&mu);
        nv21_frame(buf, &l, mono_ms());
        send_frame(env, buf, MJ_W * MJ_H * 3 / 2, -1);
        sleep_ms(1000 / fps);
    }
    free(buf);
    detach();
    return NULL;
}

/* Streams the clip from its position to its end, then waits for a seek or the stop. */
static void *play_stream(void *arg)
{
    unsigned gen = (unsigned)(uintptr_t)arg;
    unsigned char buf[64];
    long long audio_ms = 0;
    JNIEnv *env = attach("msc-playback");
    if (env == NULL)
        return NULL;
    pthread_mutex_lock(&mu);
    while (w_play.gen == gen) {
        int fps = st.pl.fps, w = st.pl.w, h = st.pl.h, mic = st.pl.mic, adts = st.pl.adts;
        int n, key, len;
        if (st.pl.seek >= 0) {
            st.pl.frame = st.pl.seek * fps;
            audio_ms = st.pl.seek * 1000LL;
            st.pl.seek = -1;
        }
        if (st.pl.paused || !st.pl.card_ok || st.pl.frame >= st.pl.sec * fps) {
            pthread_cond_wait(&cv, &mu);
            continue;
        }
        n = st.pl.frame++;
        key = n % fps == 0;
        if (key && !card_present()) { /* the card was pulled: nothing more can be read */
            st.pl.card_ok = 0;
            continue;
        }
        pthread_mutex_unlock(&mu);
        len = build_au(buf, key, w, h, (unsigned)n);
        send_frame(env, buf, len, key ? FRAME_KEY : FRAME_P);
        for (; mic && audio_ms <= n * 1000LL / fps; audio_ms += adts ? 64 : 128) {
            len = build_audio(buf, adts, (unsigned)n);
            send_frame(env, buf, len, FRAME_AUDIO);
        }
        sleep_ms(1000 / fps);
        pthread_mutex_lock(&mu);
    }
    pthread_mutex_unlock(&mu);
    detach();
    return NULL;
}

static void *format_card(void *arg)
{
    int t;
    sleep_ms(1500);
    pthread_mutex_lock(&mu);
    for (t = 0; t < N_TYPES; t++) {
        char **names;
        int n = list_names(t, &names), i;
        for (i = 0; i < n; i++) {
            char rel[PATH_LEN], p[PATH_LEN];
            snprintf(rel, sizeof rel, "%s/%s", type_dirs[t], names[i]);
            card_path(p, rel);
            unlink(p);
        }
        free_names(names, n);
    }
    if (card_present()) {
        make_media_dirs();
        st.format = FORMAT_DONE;
    } else {
        st.format = FORMAT_NO_CARD;
    }
    pthread_mutex_unlock(&mu);
    return NULL;
}

/* Reads the firmware image in steps, reporting (bytes done, bytes in all). */
static void *upgrade(void *arg)
{
    char *path = arg, chunk[4096];
    JNIEnv *env = attach("msc-upgrade");
    FILE *f = fopen(path, "rb");
    long total = 0, done = 0, step;
    if (f && fseek(f, 0, SEEK_END) == 0)
        total = ftell(f);
    if (env && f && total > 0) {
        rewind(f);
        step = total / 20 > 0 ? total / 20 : 1;
        while (done < total) {
            long want = total - done < step ? total - done : step, got = 0;
            while (got < want) {
                long ask = want - got < (long)sizeof chunk ? want - got : (long)sizeof chunk;
                size_t r = fread(chunk, 1, (size_t)ask, f);
                if (r == 0)
                    break;
                got += (long)r;
            }
            if (got == 0)
                break;
            done += got;
            sleep_ms(150);
            (*env)->CallStaticVoidMethod(env, cam_class, mid_upgrade, (jint)done, (jint)total);
            check_exception(env);
        }
    }
    if (f)
        fclose(f);
    free(path);
    pthread_mutex_lock(&mu);
    st.upgrading = 0;
    pthread_mutex_unlock(&mu);
    if (env)
        detach();
    return NULL;
}

static int start_detached(void *(*fn)(void *), void *arg)
{
    pthread_t th;
    if (pthread_create(&th, NULL, fn, arg) != 0)
        return 0;
    pthread_detach(th);
    return 1;
}

/* ---------- JNI ---------- */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
    JNIEnv *env;
    jclass c;
    time_t now = time(NULL);
    struct tm tm;
    vm = jvm;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    if ((c = (*env)->FindClass(env, "com/dorvodex/usbcamera/mscCamera")) == NULL)
        return JNI_ERR;
    cam_class = (*env)->NewGlobalRef(env, c);
    mid_frame = (*env)->GetStaticMethodID(env, c, "frameCallback", "([BII)V");
    mid_mj = (*env)->GetStaticMethodID(env, c, "frameCallback_MJ", "([BI)V");
    mid_upgrade = (*env)->GetStaticMethodID(env, c, "upgradeCallback", "(II)V");
    if (!mid_frame || !mid_mj || !mid_upgrade)
        return JNI_ERR;
    /* the camera's own clock runs on local time until the app sets it */
    localtime_r(&now, &tm);
    set_clock(&tm);
    st.res = -1;
    st.loop_min = 3;
    st.gsensor = 2;
    st.target_y = 80;
    st.mic = 1;
    st.live_w = 1280;
    st.live_h = 720;
    st.live_fps = 30;
    return JNI_VERSION_1_6;
}

JNI(jint, GMInitFd)(JNIEnv *env, jclass c, jint type, jint clientId, jint count, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    const char *cut;
    struct stat sb;
    int ok;
    if (p == NULL)
        return -1;
    ok = stat(p, &sb) == 0;
    if (ok) {
        pthread_mutex_lock(&mu);
        cut = strstr(p, "/Android/data/");
        snprintf(st.card, sizeof st.card, "%.*s", cut ? (int)(cut - p) : (int)strlen(p), p);
        st.res = conf_int("resolution", -1);
        st.rear = conf_int("rear", 0);
        if (card_present())
            make_media_dirs();
        st.connected = 1;
        pthread_mutex_unlock(&mu);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok ? 0 : -1;
}

JNI(void, GMDeinit)(JNIEnv *env, jclass c)
{
    worker_stop(&w_main);
    worker_stop(&w_mj);
    worker_stop(&w_play);
    pthread_mutex_lock(&mu);
    if (st.rd) {
        fclose(st.rd);
        st.rd = NULL;
    }
    if (st.preview) {
        (*env)->DeleteGlobalRef(env, st.preview);
        st.preview = NULL;
    }
    st.connected = 0;
    pthread_mutex_unlock(&mu);
}

JNI(jstring, GMGetDevVersion)(JNIEnv *env, jclass c)
{
    char v[128];
    int found;
    pthread_mutex_lock(&mu);
    found = conf_get("version", v, sizeof v);
    pthread_mutex_unlock(&mu);
    return found ? (*env)->NewStringUTF(env, v) : NULL;
}

JNI(jint, GMGetDevResolution)(JNIEnv *env, jclass c)
{
    return st.res;
}

JNI(jboolean, GMChangeMode)(JNIEnv *env, jclass c, jint mode)
{
    pthread_mutex_lock(&mu);
    if (mode == 2) /* the host reads the card: recording stops */
        stop_recording();
    pthread_mutex_unlock(&mu);
    return JNI_TRUE;
}

/* ----- live streams ----- */

JNI(jint, GMStartStream)(JNIEnv *env, jclass c, jint w, jint h, jint fps)
{
    int r = -1;
    worker_stop(&w_main);
    pthread_mutex_lock(&mu);
    if (st.connected) {
        st.live_w = w;
        st.live_h = h;
        st.live_fps = fps > 0 ? fps : 25;
        r = worker_start(&w_main, main_stream);
    }
    pthread_mutex_unlock(&mu);
    return r;
}

JNI(jint, GMChangeStream)(JNIEnv *env, jclass c, jint type)
{
    int r = -1;
    pthread_mutex_lock(&mu);
    if (type == 1 && st.connected)
        r = w_mj.on ? 0 : worker_start(&w_mj, mj_stream);
    pthread_mutex_unlock(&mu);
    return r;
}

JNI(void, GMStopSpecStream)(JNIEnv *env, jclass c, jint type)
{
    if (type == 0 || type == 4)
        worker_stop(&w_main);
    if (type == 1 || type == 4)
        worker_stop(&w_mj);
    if (type == 2 || type == 4)
        worker_stop(&w_play);
}

JNI(jint, GMSetFormat)(JNIEnv *env, jclass c, jint w, jint h, jint fps)
{
    pthread_mutex_lock(&mu);
    st.live_w = w;
    st.live_h = h;
    st.live_fps = fps > 0 ? fps : 25;
    pthread_mutex_unlock(&mu);
    return 0;
}

JNI(jint, GMSetPreviewDisplay)(JNIEnv *env, jclass c, jobject surface, jint w, jint h, jint mode)
{
    int r;
    pthread_mutex_lock(&mu);
    /* kept as the window of the second stream; the stand-in draws nothing into it */
    if (st.preview)
        (*env)->DeleteGlobalRef(env, st.preview);
    st.preview = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
    r = st.connected ? 0 : -1;
    pthread_mutex_unlock(&mu);
    return r;
}

/* ----- status ----- */

JNI(jboolean, GMGetTFCardStatus)(JNIEnv *env, jclass c)
{
    int r;
    pthread_mutex_lock(&mu);
    r = card_present();
    pthread_mutex_unlock(&mu);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNI(jboolean, GMGetTFCardStatusForce)(JNIEnv *env, jclass c)
{
    return Java_com_dorvodex_usbcamera_mscCamera_GMGetTFCardStatus(env, c);
}

JNI(jboolean, GMGetVideoStatus)(JNIEnv *env, jclass c)
{
    int r;
    pthread_mutex_lock(&mu);
    rec_tick();
    r = st.recording;
    pthread_mutex_unlock(&mu);
    return r ? JNI_TRUE : JNI_FALSE;
}

/* true while the clip being recorded is locked (by hand here; no G-sensor shock happens) */
JNI(jboolean, GMGetGsensorStatus)(JNIEnv *env, jclass c)
{
    int r;
    pthread_mutex_lock(&mu);
    rec_tick();
    r = st.recording && st.locked;
    pthread_mutex_unlock(&mu);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNI(jboolean, GMGetAudioStatus)(JNIEnv *env, jclass c)
{
    return st.mic ? JNI_TRUE : JNI_FALSE;
}

JNI(jboolean, GMGetSnapShotStatus)(JNIEnv *env, jclass c)
{
    return st.snap_ok ? JNI_TRUE : JNI_FALSE;
}

/* ----- recording, mic, lock, snapshot ----- */

JNI(jboolean, GMStartRecord)(JNIEnv *env, jclass c)
{
    int r;
    pthread_mutex_lock(&mu);
    rec_tick();
    r = card_present();
    if (r && !st.recording) {
        st.recording = 1;
        st.locked = 0;
        st.rec_start = cam_now();
    }
    pthread_mutex_unlock(&mu);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNI(jboolean, GMStopRecord)(JNIEnv *env, jclass c)
{
    int r;
    pthread_mutex_lock(&mu);
    r = stop_recording();
    pthread_mutex_unlock(&mu);
    return r ? JNI_TRUE : JNI_FALSE;
}

/* 1: microphone on, 0: off */
JNI(jboolean, GMAudioCtrl)(JNIEnv *env, jclass c, jint on)
{
    pthread_mutex_lock(&mu);
    st.mic = on != 0;
    pthread_mutex_unlock(&mu);
    return JNI_TRUE;
}

JNI(void, GMSetLockManual)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&mu);
    rec_tick();
    if (st.recording)
        st.locked = 1;
    pthread_mutex_unlock(&mu);
}

JNI(jboolean, GMSnapshot)(JNIEnv *env, jclass c)
{
    char s[15], rel[PATH_LEN], p[PATH_LEN];
    int w, h, fps, ok = 0;
    struct look l;
    pthread_mutex_lock(&mu);
    if (card_present()) {
        stamp(cam_now(), s);
        snprintf(rel, sizeof rel, "%s/IMG_%s.JPG", type_dirs[3], s);
        card_path(p, rel);
        res_format(st.res, &w, &h, &fps);
        l = cur_look();
        ok = write_jpeg(p, w, h, &l, mono_ms());
    }
    st.snap_ok = ok;
    pthread_mutex_unlock(&mu);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* the newest picture on the card */
JNI(jstring, GMSnapshotGetPath)(JNIEnv *env, jclass c)
{
    char **names;
    jstring r = NULL;
    int n;
    pthread_mutex_lock(&mu);
    n = list_names(3, &names);
    if (n > 0)
        r = (*env)->NewStringUTF(env, names[0]);
    free_names(names, n);
    pthread_mutex_unlock(&mu);
    return r;
}

/* ----- settings ----- */

#define SETTER(name, field)                                              \
    JNI(jboolean, name)(JNIEnv *env, jclass c, jint v)                   \
    {                                                                    \
        pthread_mutex_lock(&mu);                                         \
        st.field = v;                                                    \
        pthread_mutex_unlock(&mu);                                       \
        return JNI_TRUE;                                                 \
    }
#define GETTER(name, field)                                              \
    JNI(jint, name)(JNIEnv *env, jclass c)                               \
    {                                                                    \
        return st.field;                                                 \
    }

SETTER(GMSetRes, res)
SETTER(GMSetFreq, freq)
SETTER(GMSetGsensorStatus, gsensor)
SETTER(GMSetImageMirror, mirror)
SETTER(GMSetImageReversal, flip)
SETTER(GMSetTargetY, target_y)
GETTER(GMGetRecordLength, loop_min)
GETTER(GMGetFrequence, freq)
GETTER(GMGetGsensorValueStatus, gsensor)
GETTER(GMGetImageMirrorStatus, mirror)
GETTER(GMGetImageReversalStatus, flip)
GETTER(GMGetTvOutStatus, tvout)
GETTER(GMGetTargetY, target_y)

/* loop length in minutes */
JNI(jboolean, GMSetRecordLength)(JNIEnv *env, jclass c, jint minutes)
{
    if (minutes <= 0)
        return JNI_FALSE;
    pthread_mutex_lock(&mu);
    rec_tick();
    st.loop_min = minutes;
    pthread_mutex_unlock(&mu);
    return JNI_TRUE;
}

JNI(jboolean, GMSetTime)(JNIEnv *env, jclass c, jint year, jint month, jint day, jint hour,
                         jint min, jint sec)
{
    struct tm tm;
    long long before;
    memset(&tm, 0, sizeof tm);
    tm.tm_year = year - 1900;
    tm.tm_mon = month - 1;
    tm.tm_mday = day;
    tm.tm_hour = hour;
    tm.tm_min = min;
    tm.tm_sec = sec;
    pthread_mutex_lock(&mu);
    rec_tick();
    before = cam_now();
    set_clock(&tm);
    st.rec_start += cam_now() - before; /* a clip being recorded keeps its length */
    pthread_mutex_unlock(&mu);
    return JNI_TRUE;
}

/* ----- format ----- */

JNI(jboolean, GMFormatCard)(JNIEnv *env, jclass c)
{
    int r = 1;
    pthread_mutex_lock(&mu);
    if (!card_present()) {
        st.format = FORMAT_NO_CARD;
        r = 0;
    } else if (st.format != FORMAT_BUSY) {
        st.format = FORMAT_BUSY;
        st.recording = st.locked = 0; /* formatting ends the recording; its clip goes with the card */
        if (!start_detached(format_card, NULL)) {
            st.format = 0;
            r = 0;
        }
    }
    pthread_mutex_unlock(&mu);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNI(jint, GMGetFormatProgress)(JNIEnv *env, jclass c)
{
    return st.format;
}

/* ----- files ----- */

/* Selects the list of a type for GMGetFileName and answers its length. */
JNI(jint, GMGetFileNum)(JNIEnv *env, jclass c, jint type)
{
    char **names;
    size_t size = 1;
    int n, i;
    pthread_mutex_lock(&mu);
    rec_tick();
    n = list_names(type, &names);
    for (i = 0; i < n; i++)
        size += strlen(names[i]) + 2;
    free(st.list);
    st.list = malloc(size);
    st.list[0] = 0;
    for (i = 0; i < n; i++) {
        strcat(st.list, names[i]);
        strcat(st.list, i + 1 < n ? ";-" : ";");
    }
    free_names(names, n);
    pthread_mutex_unlock(&mu);
    return n;
}

/* the selected list as "name;-name;...;" */
JNI(jstring, GMGetFileName)(JNIEnv *env, jclass c, jint type, jint index)
{
    jstring r;
    pthread_mutex_lock(&mu);
    r = (*env)->NewStringUTF(env, st.list ? st.list : "");
    pthread_mutex_unlock(&mu);
    return r;
}

/* 12 bytes, little-endian ints: resolution (0 = 1080p, 1 = 720p), frame rate, seconds */
JNI(jbyteArray, GMGetFileInfo)(JNIEnv *env, jclass c, jstring name, jint type)
{
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    char p[PATH_LEN];
    int w, h, fps, sec, mic, ok, i;
    jbyteArray r = NULL;
    if (n == NULL)
        return NULL;
    pthread_mutex_lock(&mu);
    ok = find_file(n, type, p) && read_clip(p, &w, &h, &fps, &sec, &mic);
    pthread_mutex_unlock(&mu);
    (*env)->ReleaseStringUTFChars(env, name, n);
    if (ok && (r = (*env)->NewByteArray(env, 12)) != NULL) {
        int v[3] = { h >= 1080 ? 0 : 1, fps, sec };
        jbyte b[12];
        for (i = 0; i < 12; i++)
            b[i] = (jbyte)(v[i / 4] >> (8 * (i % 4)));
        (*env)->SetByteArrayRegion(env, r, 0, 12, b);
    }
    return r;
}

JNI(jboolean, GMOpenReadFile)(JNIEnv *env, jclass c, jstring name, jint type)
{
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    char p[PATH_LEN];
    int ok;
    if (n == NULL)
        return JNI_FALSE;
    pthread_mutex_lock(&mu);
    if (st.rd)
        fclose(st.rd);
    st.rd = find_file(n, type, p) ? fopen(p, "rb") : NULL;
    ok = st.rd != NULL;
    pthread_mutex_unlock(&mu);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNI(jint, GMGetReadFileLength)(JNIEnv *env, jclass c, jstring name, jint type)
{
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    char p[PATH_LEN];
    struct stat sb;
    int r = -1;
    if (n == NULL)
        return -1;
    pthread_mutex_lock(&mu);
    if (find_file(n, type, p) && stat(p, &sb) == 0)
        r = (int)sb.st_size;
    pthread_mutex_unlock(&mu);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return r;
}

/* the next length bytes of the open file (0: all the rest); null when nothing is left */
JNI(jbyteArray, GMGetReadFileData)(JNIEnv *env, jclass c, jint length)
{
    jbyteArray r = NULL;
    char *buf = NULL;
    long pos, end, want;
    size_t got = 0;
    pthread_mutex_lock(&mu);
    if (st.rd && (pos = ftell(st.rd)) >= 0 && fseek(st.rd, 0, SEEK_END) == 0
        && (end = ftell(st.rd)) >= 0 && fseek(st.rd, pos, SEEK_SET) == 0) {
        want = length > 0 && length < end - pos ? length : end - pos;
        if (want > 0 && (buf = malloc(want)) != NULL)
            got = fread(buf, 1, want, st.rd);
    }
    pthread_mutex_unlock(&mu);
    if (got > 0 && (r = (*env)->NewByteArray(env, (jsize)got)) != NULL)
        (*env)->SetByteArrayRegion(env, r, 0, (jsize)got, (const jbyte *)buf);
    free(buf);
    return r;
}

JNI(void, GMCloseReadFile)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&mu);
    if (st.rd) {
        fclose(st.rd);
        st.rd = NULL;
    }
    pthread_mutex_unlock(&mu);
}

/* ----- playback ----- */

JNI(jboolean, GMPlayFile)(JNIEnv *env, jclass c, jstring name, jint type)
{
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    char p[PATH_LEN], version[128];
    int ok;
    if (n == NULL)
        return JNI_FALSE;
    worker_stop(&w_play);
    pthread_mutex_lock(&mu);
    ok = find_file(n, type, p)
         && read_clip(p, &st.pl.w, &st.pl.h, &st.pl.fps, &st.pl.sec, &st.pl.mic);
    if (ok) {
        st.pl.adts = conf_get("version", version, sizeof version) && strstr(version, "UAN") != NULL;
        st.pl.frame = 0;
        st.pl.seek = -1;
        st.pl.paused = 0;
        st.pl.card_ok = 1;
        ok = worker_start(&w_play, play_stream) == 0;
    }
    pthread_mutex_unlock(&mu);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return ok ? JNI_TRUE : JNI_FALSE;
}

static jboolean play_control(int paused, int seek)
{
    int on;
    pthread_mutex_lock(&mu);
    on = w_play.on;
    if (on) {
        st.pl.paused = paused;
        if (seek >= 0)
            st.pl.seek = seek < st.pl.sec ? seek : st.pl.sec;
        pthread_cond_broadcast(&cv);
    }
    pthread_mutex_unlock(&mu);
    return on ? JNI_TRUE : JNI_FALSE;
}

JNI(jboolean, GMPausePlayFile)(JNIEnv *env, jclass c)
{
    return play_control(1, -1);
}

JNI(jboolean, GMResumePlayFile)(JNIEnv *env, jclass c)
{
    return play_control(0, -1);
}

/* seconds from the start; playing goes on from there */
JNI(jboolean, GMSeekPlayTime)(JNIEnv *env, jclass c, jint seconds)
{
    return play_control(0, seconds > 0 ? seconds : 0);
}

JNI(jboolean, GMStopPlayFile)(JNIEnv *env, jclass c)
{
    worker_stop(&w_play);
    return JNI_TRUE;
}

/* ----- firmware ----- */

JNI(void, GMUpgrade)(JNIEnv *env, jclass c, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    char *copy;
    if (p == NULL)
        return;
    copy = strdup(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    pthread_mutex_lock(&mu);
    if (st.upgrading || copy == NULL || !start_detached(upgrade, copy))
        free(copy);
    else
        st.upgrading = 1;
    pthread_mutex_unlock(&mu);
}

/* ----- licence: this camera holds no key ----- */

JNI(jbyteArray, GMGetKeyValue)(JNIEnv *env, jclass c)
{
    return NULL;
}

JNI(jstring, GMGetAdasUUID)(JNIEnv *env, jclass c)
{
    return NULL;
}
