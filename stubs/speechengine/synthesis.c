/*
 * Stand-in for the native speech-engine bridge, synthesis half: the JNI natives of
 * com.cloudgarden.speech.CGSynthesizer that Java calls (the SAPI5 set; the *4 natives, the SAPI4
 * main loop and the licence, registration and version natives are not implemented). The Windows
 * speech engines behind the original bridge cannot run here, so synthesis hands on to
 * libespeak-ng: its voices are listed through addSynthVoice, rate, volume and voice are espeak-ng
 * parameters, and the text Java passes (plain text, or the XML that XMLTag.render(5) makes, turned
 * into SSML) is spoken with its words, bookmarks and visemes (from espeak-ng's phonemes) reported
 * back through the Java callbacks, in the order CGSynthesizer expects. The audio goes to the default device, which is not played but
 * paced in real time, to a WAV file, or to the stream that CGAudioManager reads.
 * Recognition is in recognition.c beside this one; speechengine.h has the helpers both use.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>
#include <time.h>
#include <espeak-ng/speak_lib.h>
#include "speechengine.h"

enum { OUT_DEVICE, OUT_FILE, OUT_STREAM };

/* One msSpeak5 call: the text as Java passed it, and its stream number. */
typedef struct request {
    struct request *next;
    jlong stream;
    jchar *text;
    jsize len;
    volatile int cancelled;
} request;

typedef struct {
    pthread_mutex_t lock;
    pthread_cond_t cond;
    request *head, *tail, *cur;
    int quit, paused;
    long voice;
    int rate, volume;          /* SAPI5 scales: rate -10..10, volume 0..100 */
    int out;
    FILE *file;
    int fileRate, fileBits;
    long fileBytes;
    unsigned char *buf;        /* stream output not yet read */
    size_t bufLen, bufCap;
    int eos;
    int streamRate, streamBits, streamChannels;
} engine;

typedef struct {
    char *id, *name, *lang;
    int gender, age;
} voice;

typedef struct lexword {
    struct lexword *next;
    char *word, *pron;
    jlong category;
} lexword;

static pthread_mutex_t enginesLock = PTHREAD_MUTEX_INITIALIZER;
static engine **engines;
static int engineCount;
static jlong lastStream;

/* espeak-ng keeps one global state: every use of it holds espeakLock. */
static pthread_mutex_t espeakLock = PTHREAD_MUTEX_INITIALIZER;
static int sampleRate;
static voice *voices;
static int voiceCount;
static long defaultVoice = 1;
static long currentVoice;

static pthread_mutex_t lexLock = PTHREAD_MUTEX_INITIALIZER;
static lexword *lexicon;

/* ---- Java callbacks ---- */

void callback(JNIEnv *env, jobject self, const char *name, const char *sig, ...)
{
    va_list args;
    jclass c = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    if (m != NULL) {
        va_start(args, sig);
        (*env)->CallVoidMethodV(env, self, m, args);
        va_end(args);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

jstring jstr(JNIEnv *env, const char *s)
{
    return s == NULL ? NULL : (*env)->NewStringUTF(env, s);
}

char *utf(JNIEnv *env, jstring s)
{
    const char *c;
    char *r;
    if (s == NULL) return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* ---- voices: espeak-ng's, each with the Windows language id that LangToLocale reads ---- */

static const char *langIds[][2] = {
    {"en-us", "409"}, {"en-029", "2409"}, {"en", "809"}, {"es-419", "80A"}, {"es", "40A"},
    {"fr-be", "80C"}, {"fr-ch", "100C"}, {"fr", "40C"}, {"pt-br", "416"}, {"pt", "816"},
    {"ar", "401"}, {"bg", "402"}, {"ca", "403"}, {"cs", "405"}, {"da", "406"}, {"de", "407"},
    {"el", "408"}, {"fi", "40B"}, {"he", "40D"}, {"hu", "40E"}, {"is", "40F"}, {"it", "410"},
    {"ja", "411"}, {"ko", "412"}, {"nl", "413"}, {"nb", "414"}, {"pl", "415"}, {"ro", "418"},
    {"ru", "419"}, {"sk", "41B"}, {"sq", "41C"}, {"sv", "41D"}, {"th", "41E"}, {"tr", "41F"},
    {"uk", "422"}, {"sl", "424"}, {"et", "425"}, {"lt", "427"}, {"mk", "42F"}, {"sr", "81A"},
    {"cmn", "804"}, {"yue", "C04"}, {NULL, NULL}
};

/* The id for an espeak-ng language such as "en-gb-scotland", or NULL. */
static const char *langId(const char *lang)
{
    int i;
    size_t n;
    for (i = 0; langIds[i][0] != NULL; i++) {
        n = strlen(langIds[i][0]);
        if (strncasecmp(lang, langIds[i][0], n) == 0 && (lang[n] == 0 || lang[n] == '-'))
            return langIds[i][1];
    }
    return NULL;
}

static int synthCallback(short *wav, int n, espeak_EVENT *ev);

/*
 * Starts espeak-ng once and takes the voices of the languages that have an id (the Java side
 * knows voices by it); the default voice is en-us. Called with espeakLock held.
 */
static void startEspeak(void)
{
    const espeak_VOICE **list;
    const char *lang;
    int i, n;
    if (sampleRate > 0) return;
    sampleRate = espeak_Initialize(AUDIO_OUTPUT_SYNCHRONOUS, 200, NULL, espeakINITIALIZE_DONT_EXIT | espeakINITIALIZE_PHONEME_EVENTS);
    if (sampleRate <= 0) {
        fprintf(stderr, "speechengine: espeak-ng could not start\n");
        sampleRate = 22050;
        return;
    }
    espeak_SetSynthCallback(synthCallback);
    list = espeak_ListVoices(NULL);
    for (n = 0; list[n] != NULL; n++);
    voices = calloc(n, sizeof(voice));
    for (i = 0; i < n; i++) {
        if ((lang = langId(list[i]->languages + 1)) == NULL) continue;
        voices[voiceCount].id = strdup(list[i]->identifier);
        voices[voiceCount].name = strdup(list[i]->name);
        voices[voiceCount].lang = strdup(lang);
        voices[voiceCount].gender = list[i]->gender;
        voices[voiceCount].age = list[i]->age;
        if (strcmp(list[i]->languages + 1, "en-us") == 0) defaultVoice = voiceCount + 1;
        voiceCount++;
    }
}

static void useVoice(long id)
{
    if (id < 1 || id > voiceCount) id = defaultVoice;
    if (id != currentVoice && id <= voiceCount) {
        espeak_SetVoiceByName(voices[id - 1].id);
        currentVoice = id;
    }
}

static engine *getEngine(jint id)
{
    engine *e = NULL;
    pthread_mutex_lock(&enginesLock);
    if (id >= 0 && id < engineCount) e = engines[id];
    pthread_mutex_unlock(&enginesLock);
    return e;
}

static void wake(engine *e)
{
    pthread_cond_broadcast(&e->cond);
}

/* ---- the text espeak-ng reads, and for each of its characters the span of Java text ---- */

typedef struct {
    char *s;
    size_t n, cap;
    int *from, *to;
    size_t chars, charCap;
    int phonemes;
} text;

static void put(text *t, unsigned int c, int from, int to)
{
    if (t->n + 5 > t->cap) {
        t->cap = t->cap * 2 + 64;
        t->s = realloc(t->s, t->cap);
    }
    if (t->chars + 1 > t->charCap) {
        t->charCap = t->charCap * 2 + 64;
        t->from = realloc(t->from, t->charCap * sizeof(int));
        t->to = realloc(t->to, t->charCap * sizeof(int));
    }
    if (c < 0x80) t->s[t->n++] = (char)c;
    else if (c < 0x800) {
        t->s[t->n++] = (char)(0xC0 | (c >> 6));
        t->s[t->n++] = (char)(0x80 | (c & 0x3F));
    } else if (c < 0x10000) {
        t->s[t->n++] = (char)(0xE0 | (c >> 12));
        t->s[t->n++] = (char)(0x80 | ((c >> 6) & 0x3F));
        t->s[t->n++] = (char)(0x80 | (c & 0x3F));
    } else {
        t->s[t->n++] = (char)(0xF0 | (c >> 18));
        t->s[t->n++] = (char)(0x80 | ((c >> 12) & 0x3F));
        t->s[t->n++] = (char)(0x80 | ((c >> 6) & 0x3F));
        t->s[t->n++] = (char)(0x80 | (c & 0x3F));
    }
    t->s[t->n] = 0;
    t->from[t->chars] = from;
    t->to[t->chars++] = to;
}

/* Writes UTF-8 s, every character standing for the Java span from..to. */
static void puts8(text *t, const char *s, int from, int to)
{
    const unsigned char *p = (const unsigned char *)s;
    unsigned int c;
    while (*p) {
        c = *p++;
        if (c >= 0xC0) {
            int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : 1;
            c &= 0x3F >> more;
            while (more-- > 0 && (*p & 0xC0) == 0x80) c = (c << 6) | (*p++ & 0x3F);
        }
        put(t, c, from, to);
    }
}

static int wordChar(jchar c)
{
    return c >= 0x80 || isalnum(c) || c == '\'';
}

/* The value of attribute name inside the tag text tag[0..len), or NULL. */
static char *attribute(const jchar *tag, int len, const char *name)
{
    size_t n = strlen(name);
    int i, j, k;
    char *v;
    for (i = 0; i + (int)n < len; i++) {
        for (k = 0; k < (int)n && toupper(tag[i + k]) == toupper((unsigned char)name[k]); k++);
        if (k < (int)n || (i > 0 && wordChar(tag[i - 1]))) continue;
        j = i + (int)n;
        while (j < len && tag[j] == ' ') j++;
        if (j >= len || tag[j] != '=') continue;
        j++;
        while (j < len && tag[j] == ' ') j++;
        if (j >= len || (tag[j] != '"' && tag[j] != '\'')) continue;
        v = malloc(len);
        for (k = 0, j++; j < len && tag[j] != '"' && tag[j] != '\''; j++) v[k++] = (char)tag[j];
        v[k] = 0;
        return v;
    }
    return NULL;
}

static int named(const jchar *tag, int len, const char *name)
{
    int k, n = (int)strlen(name);
    if (len < n || (len > n && wordChar(tag[n]))) return 0;
    for (k = 0; k < n; k++) if (toupper(tag[k]) != name[k]) return 0;
    return 1;
}

static int number(const jchar *tag, int len, const char *name, int otherwise)
{
    char *v = attribute(tag, len, name);
    int r = v ? atoi(v) : otherwise;
    free(v);
    return r;
}

/*
 * One SAPI tag (text between < and >) as SSML: the open tag is written and the matching close
 * tag returned, "" where espeak-ng has nothing for it (its words are still spoken).
 */
static const char *ssmlTag(text *t, const jchar *tag, int len, int at, int rate)
{
    char b[300];
    char *v;
    int n;
    b[0] = 0;
    if (named(tag, len, "SAPI")) {
        puts8(t, "<speak>", at, at);
        return "</speak>";
    }
    if (named(tag, len, "BOOKMARK") && (v = attribute(tag, len, "MARK")) != NULL) {
        snprintf(b, sizeof b, "<mark name=\"%.250s\"/>", v);
        free(v);
    } else if (named(tag, len, "SILENCE")) {
        snprintf(b, sizeof b, "<break time=\"%dms\"/>", number(tag, len, "MSEC", 0));
    } else if (named(tag, len, "EMPH")) {
        puts8(t, "<emphasis>", at, at);
        return "</emphasis>";
    } else if (named(tag, len, "SPELL")) {
        puts8(t, "<say-as interpret-as=\"characters\">", at, at);
        return "</say-as>";
    } else if (named(tag, len, "CONTEXT") && (v = attribute(tag, len, "ID")) != NULL) {
        n = strcmp(v, "number_digit") == 0;
        free(v);
        if (n) {
            puts8(t, "<say-as interpret-as=\"tts:digits\">", at, at);
            return "</say-as>";
        }
    } else if (named(tag, len, "RATE")) {
        /* rates as CGSynthesizer counts them: 160 words a minute, 15 more a step */
        n = number(tag, len, "ABSSPEED", rate + number(tag, len, "SPEED", 0));
        n = n < -10 ? -10 : n > 10 ? 10 : n;
        snprintf(b, sizeof b, "<prosody rate=\"%d%%\">", 100 * (160 + 15 * n) / (160 + 15 * rate));
    } else if (named(tag, len, "VOLUME")) {
        n = number(tag, len, "LEVEL", 100);
        snprintf(b, sizeof b, "<prosody volume=\"%d%%\">", n < 0 ? 0 : n > 100 ? 100 : n);
    } else if (named(tag, len, "PITCH")) {
        n = number(tag, len, "ABSMIDDLE", number(tag, len, "MIDDLE", 0));
        snprintf(b, sizeof b, "<prosody pitch=\"%+d%%\">", 5 * n);
    }
    puts8(t, b, at, at);
    return strncmp(b, "<prosody", 8) == 0 ? "</prosody>" : "";
}

/* A word of the user lexicon at s[i..], written as espeak-ng phonemes; the end of it, or i. */
static int lexiconWord(text *t, const jchar *s, int i, int len)
{
    int k = i, n = 0;
    char w[256];
    lexword *l;
    while (k < len && wordChar(s[k])) k++;
    if (lexicon == NULL || k - i > 60) return i;
    {
        text u = {0};
        for (n = i; n < k; n++) put(&u, s[n], 0, 0);
        snprintf(w, sizeof w, "%s", u.s);
        free(u.s); free(u.from); free(u.to);
    }
    pthread_mutex_lock(&lexLock);
    for (l = lexicon; l != NULL && strcasecmp(l->word, w) != 0; l = l->next);
    if (l != NULL) {
        puts8(t, " [[", i, k);
        puts8(t, l->pron, i, k);
        puts8(t, "]] ", i, k);
        t->phonemes = 1;
    }
    pthread_mutex_unlock(&lexLock);
    return l != NULL ? k : i;
}

/*
 * Turns the text of one request into what espeak-ng reads. Like SAPI, text that starts with '<'
 * is markup: the SAPI tags in it become SSML; other text is spoken as it is.
 */
static int makeText(text *t, const jchar *s, int len, int rate)
{
    const char *closing[64];
    int depth = 0, i = 0, j, xml;
    unsigned int c;
    while (i < len && (s[i] == ' ' || s[i] == '\n' || s[i] == '\r' || s[i] == '\t')) i++;
    xml = i < len && s[i] == '<';
    for (i = 0; i < len;) {
        if (xml && s[i] == '<') {
            for (j = i + 1; j < len && s[j] != '>'; j++);
            if (s[i + 1] == '/') {
                if (depth > 0) puts8(t, closing[--depth], i, i);
            } else if (s[i + 1] != '?' && s[i + 1] != '!') {
                const char *close = ssmlTag(t, s + i + 1, j - i - 1, i, rate);
                if (s[j - 1] != '/' && depth < 64) closing[depth++] = close;
            }
            i = j + 1;
            continue;
        }
        if (wordChar(s[i]) && (i == 0 || !wordChar(s[i - 1]))) {
            j = lexiconWord(t, s, i, len);
            if (j > i) {
                i = j;
                continue;
            }
        }
        c = s[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < len) {
            c = 0x10000 + ((c - 0xD800) << 10) + (s[i + 1] - 0xDC00);
            put(t, c, i, i + 2);
            i += 2;
        } else {
            put(t, c, i, i + 1);
            i++;
        }
    }
    while (depth > 0) puts8(t, closing[--depth], len, len);
    if (t->s == NULL) put(t, ' ', 0, 0);
    return xml;
}

/* ---- synthesis into memory ---- */

typedef struct {
    int type, pos, len, ms;
    char *name;
} event;

typedef struct {
    short *pcm;
    size_t n, cap;
    event *ev;
    size_t events, evCap;
    request *req;
} speech;

static speech *synthesizing;

/* The viseme (0..21, as CGSpeakableEvent numbers them) of an espeak-ng phoneme: its longest name here. */
static int viseme(const char *p)
{
    static const char *names[] = {"_", "a @ V", "A", "0 O", "e E U", "3", "i I j y", "u w", "o", "aU", "OI", "aI", "h",
                                  "r", "l L", "s z", "S Z tS dZ", "T D", "f v", "t d n", "k g N x", "p b m"};
    int v, best = 0;
    size_t n, bestLen = 0;
    const char *s;
    for (v = 0; v < 22; v++)
        for (s = names[v]; *s; s += n + (s[n] == ' ')) {
            n = strcspn(s, " ");
            if (n > bestLen && strncmp(p, s, n) == 0) {
                best = v;
                bestLen = n;
            }
        }
    return best;
}

static int synthCallback(short *wav, int n, espeak_EVENT *ev)
{
    speech *o = synthesizing;
    if (o == NULL) return 1;
    if (wav != NULL && n > 0) {
        if (o->n + n > o->cap) {
            o->cap = (o->n + n) * 2;
            o->pcm = realloc(o->pcm, o->cap * sizeof(short));
        }
        memcpy(o->pcm + o->n, wav, n * sizeof(short));
        o->n += n;
    }
    for (; ev != NULL && ev->type != espeakEVENT_LIST_TERMINATED; ev++) {
        if (ev->type != espeakEVENT_WORD && ev->type != espeakEVENT_MARK && ev->type != espeakEVENT_PHONEME) continue;
        if (o->events == o->evCap) {
            o->evCap = o->evCap * 2 + 16;
            o->ev = realloc(o->ev, o->evCap * sizeof(event));
        }
        o->ev[o->events].type = ev->type;
        o->ev[o->events].pos = ev->text_position;
        o->ev[o->events].len = ev->type == espeakEVENT_PHONEME ? viseme(ev->id.string) : ev->length;
        o->ev[o->events].ms = ev->audio_position;
        o->ev[o->events++].name = ev->type == espeakEVENT_MARK && ev->id.name ? strdup(ev->id.name) : NULL;
    }
    return o->req->cancelled;
}

static void synthesize(engine *e, request *r, text *t, speech *o)
{
    int xml, rate, volume;
    long v;
    pthread_mutex_lock(&e->lock);
    rate = e->rate;
    volume = e->volume;
    v = e->voice;
    pthread_mutex_unlock(&e->lock);
    xml = makeText(t, r->text, r->len, rate);
    o->req = r;
    pthread_mutex_lock(&espeakLock);
    useVoice(v);
    rate = 160 + 15 * rate;
    espeak_SetParameter(espeakRATE, rate < 80 ? 80 : rate, 0);
    espeak_SetParameter(espeakVOLUME, volume, 0);
    synthesizing = o;
    espeak_Synth(t->s, t->n + 1, 0, POS_CHARACTER, 0,
                 espeakCHARS_UTF8 | (xml ? espeakSSML : 0) | (t->phonemes ? espeakPHONEMES : 0), NULL, NULL);
    synthesizing = NULL;
    pthread_mutex_unlock(&espeakLock);
}

/* ---- output ---- */

/*
 * The PCM (inRate) resampled (linear) to rate, bits and channels; 8-bit samples are unsigned in a
 * WAV file and signed in the stream, which Java reads as signed.
 */
unsigned char *convert(const short *in, size_t n, int inRate, int rate, int bits, int channels, int unsigned8,
                       size_t *len)
{
    size_t frames = n == 0 ? 0 : (size_t)((double)n * rate / inRate), i;
    int bytes = bits / 8, c;
    unsigned char *out = malloc(frames * bytes * channels + 1), *p = out;
    for (i = 0; i < frames; i++) {
        double x = (double)i * inRate / rate;
        size_t k = (size_t)x;
        int s = k + 1 < n ? (int)(in[k] + (in[k + 1] - in[k]) * (x - k)) : in[n - 1];
        for (c = 0; c < channels; c++) {
            if (bytes == 1) *p++ = (unsigned char)((s >> 8) + (unsigned8 ? 128 : 0));
            else {
                *p++ = (unsigned char)(s & 0xFF);
                *p++ = (unsigned char)((s >> 8) & 0xFF);
            }
        }
    }
    *len = p - out;
    return out;
}

static void le(unsigned char *p, unsigned int v, int n)
{
    while (n-- > 0) {
        *p++ = v & 0xFF;
        v >>= 8;
    }
}

static void wavHeader(engine *e)
{
    unsigned char h[44];
    memcpy(h, "RIFF", 4);
    le(h + 4, 36 + e->fileBytes, 4);
    memcpy(h + 8, "WAVEfmt ", 8);
    le(h + 16, 16, 4);
    le(h + 20, 1, 2);
    le(h + 22, 1, 2);
    le(h + 24, e->fileRate, 4);
    le(h + 28, e->fileRate * e->fileBits / 8, 4);
    le(h + 32, e->fileBits / 8, 2);
    le(h + 34, e->fileBits, 2);
    memcpy(h + 36, "data", 4);
    le(h + 40, e->fileBytes, 4);
    fseek(e->file, 0, SEEK_SET);
    fwrite(h, 1, 44, e->file);
    fseek(e->file, 0, SEEK_END);
}

static int closeFile(engine *e)
{
    int r = 0;
    if (e->file != NULL) {
        wavHeader(e);
        r = fclose(e->file);
        e->file = NULL;
        e->out = OUT_DEVICE;
    }
    return r;
}

/* Hands the speech to the file or stream; called with e->lock held. */
static void output(engine *e, speech *o)
{
    size_t n;
    unsigned char *b;
    if (e->out == OUT_FILE && e->file != NULL) {
        b = convert(o->pcm, o->n, sampleRate, e->fileRate, e->fileBits, 1, 1, &n);
        e->fileBytes += fwrite(b, 1, n, e->file);
        fflush(e->file);
        free(b);
    } else if (e->out == OUT_STREAM) {
        b = convert(o->pcm, o->n, sampleRate, e->streamRate, e->streamBits, e->streamChannels, 0, &n);
        if (e->bufLen + n > e->bufCap) {
            e->bufCap = (e->bufLen + n) * 2;
            e->buf = realloc(e->buf, e->bufCap);
        }
        memcpy(e->buf + e->bufLen, b, n);
        e->bufLen += n;
        free(b);
        wake(e);
    }
}

/* The words of the request's text in from..at, outside tags, reported at time ms. */
static void skipped(JNIEnv *env, jobject self, request *r, int from, int at, long ms)
{
    int i = from, j;
    while (i < at) {
        if (r->text[i] == '<') {
            while (i < at && r->text[i] != '>') i++;
        } else if (wordChar(r->text[i])) {
            for (j = i; j < at && wordChar(r->text[j]); j++);
            callback(env, self, "wordReached", "(JJJ)V", (jlong)ms, (jlong)i, (jlong)(j - i));
            i = j;
            continue;
        }
        i++;
    }
}

/*
 * Reports word, mark and viseme events up to (not including) time ms; returns the next event.
 * lastEnd: where the last word reported ends in the Java text.
 */
static size_t report(JNIEnv *env, jobject self, speech *o, text *t, size_t k, long ms, int *lastEnd)
{
    for (; k < o->events && o->ev[k].ms < ms; k++) {
        event *ev = &o->ev[k];
        if (ev->type == espeakEVENT_MARK) {
            jstring name = jstr(env, ev->name);
            callback(env, self, "markerReached", "(JLjava/lang/String;)V", (jlong)ev->ms, name);
            (*env)->DeleteLocalRef(env, name);
        } else if (ev->type == espeakEVENT_PHONEME) {
            callback(env, self, "visemeReached", "(J)V", (jlong)ev->len);
        } else if (ev->pos >= 1 && (size_t)ev->pos <= t->chars && ev->len > 0) {
            /*
             * espeak-ng may give several events for one word (numbers): only the first counts;
             * it gives none for some unstressed words ("from the"): they come with the next one
             */
            int at = t->from[ev->pos - 1], last = ev->pos - 2 + ev->len;
            int end = t->to[(size_t)last < t->chars ? last : (int)t->chars - 1];
            if (at >= *lastEnd) {
                skipped(env, self, o->req, *lastEnd, at, ev->ms);
                *lastEnd = end > at ? end : at + 1;
                callback(env, self, "wordReached", "(JJJ)V", (jlong)ev->ms, (jlong)at,
                         (jlong)(end > at ? end - at : -1));
            }
        }
    }
    return k;
}

/*
 * Delivers one request's speech: on the default device in real time (20 ms steps, held while
 * paused, stopped by a cancel or quit), else all at once to the file or stream.
 */
static void deliver(JNIEnv *env, jobject self, engine *e, request *r, speech *o, text *t)
{
    size_t k = 0, done = 0, step = sampleRate / 50;
    int lastEnd = 0, stop = 0;
    struct timespec at;
    pthread_mutex_lock(&e->lock);
    if (e->out != OUT_DEVICE) {
        pthread_mutex_unlock(&e->lock);
        report(env, self, o, t, 0, 0x7fffffff, &lastEnd);
        pthread_mutex_lock(&e->lock);
        if (!r->cancelled) output(e, o);
        pthread_mutex_unlock(&e->lock);
        return;
    }
    clock_gettime(CLOCK_MONOTONIC, &at);
    while (done < o->n && !stop) {
        while (e->paused && !r->cancelled && !e->quit) {
            pthread_cond_wait(&e->cond, &e->lock);
            clock_gettime(CLOCK_MONOTONIC, &at);
        }
        if (r->cancelled || e->quit) break;
        pthread_mutex_unlock(&e->lock);
        k = report(env, self, o, t, k, (long)(done * 1000 / sampleRate) + 1, &lastEnd);
        done += step;
        at.tv_nsec += 20000000;
        if (at.tv_nsec >= 1000000000) {
            at.tv_nsec -= 1000000000;
            at.tv_sec++;
        }
        pthread_mutex_lock(&e->lock);
        while (!r->cancelled && !e->quit && !e->paused
               && pthread_cond_timedwait(&e->cond, &e->lock, &at) == 0);
        stop = r->cancelled || e->quit;
    }
    pthread_mutex_unlock(&e->lock);
    if (!stop && !r->cancelled) report(env, self, o, t, k, 0x7fffffff, &lastEnd);
}

static void freeRequest(request *r)
{
    free(r->text);
    free(r);
}

/* ---- the natives ---- */

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGSynthesizer_create5(JNIEnv *env, jobject self)
{
    engine *e = calloc(1, sizeof(engine));
    pthread_condattr_t ca;
    int id;
    pthread_mutex_lock(&espeakLock);
    startEspeak();
    pthread_mutex_unlock(&espeakLock);
    pthread_mutex_init(&e->lock, NULL);
    pthread_condattr_init(&ca);
    pthread_condattr_setclock(&ca, CLOCK_MONOTONIC);
    pthread_cond_init(&e->cond, &ca);
    e->voice = defaultVoice;
    e->volume = 100;
    e->streamRate = sampleRate;
    e->streamBits = 16;
    e->streamChannels = 1;
    pthread_mutex_lock(&enginesLock);
    engines = realloc(engines, (engineCount + 1) * sizeof(engine *));
    id = engineCount;
    engines[engineCount++] = e;
    pthread_mutex_unlock(&enginesLock);
    return id;
}

/* Lists every espeak-ng voice; the default one's locale last, so its mode heads the list. */
JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGSynthesizer_getSynthesizers5(JNIEnv *env, jobject self)
{
    static const char *ages[] = {NULL, "Child", "Teen", "Adult", "Senior"};
    const char *last;
    int pass, i;
    pthread_mutex_lock(&espeakLock);
    startEspeak();
    pthread_mutex_unlock(&espeakLock);
    last = voices != NULL ? voices[defaultVoice - 1].lang : "";
    for (pass = 0; pass < 3; pass++) {
        for (i = 0; i < voiceCount; i++) {
            voice *v = &voices[i];
            int defaultLang = strcmp(v->lang, last) == 0, age;
            jstring a, s, g, m, l;
            if (pass != (defaultLang ? (i + 1 == defaultVoice ? 1 : 2) : 0)) continue;
            age = v->age == 0 ? 0 : v->age < 13 ? 1 : v->age < 20 ? 2 : v->age < 60 ? 3 : 4;
            a = jstr(env, ages[age]);
            s = jstr(env, v->name);
            g = jstr(env, v->gender == 1 ? "Male" : v->gender == 2 ? "Female" : NULL);
            m = jstr(env, "eSpeak NG");
            l = jstr(env, v->lang);
            callback(env, self, "addSynthVoice",
                     "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
                     (jlong)(i + 1), a, s, g, m, l);
            (*env)->DeleteLocalRef(env, a);
            (*env)->DeleteLocalRef(env, s);
            (*env)->DeleteLocalRef(env, g);
            (*env)->DeleteLocalRef(env, m);
            (*env)->DeleteLocalRef(env, l);
        }
    }
    return voiceCount;
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGSynthesizer_nallocate5(JNIEnv *env, jobject self, jint id, jlong voiceId)
{
    engine *e = getEngine(id);
    if (e == NULL) return -1;
    pthread_mutex_lock(&e->lock);
    e->quit = 0;
    e->paused = 0;
    if (voiceId > 0) e->voice = voiceId;
    pthread_mutex_unlock(&e->lock);
    return 0;
}

/*
 * The engine's event loop, on the Java ListenThread: reports the engine ready, then speaks the
 * requests in turn, each between streamStarted and streamEnded (cancelled ones too), until quit5.
 */
JNIEXPORT void JNICALL Java_com_cloudgarden_speech_CGSynthesizer_listen5(JNIEnv *env, jobject self, jint id)
{
    engine *e = getEngine(id);
    request *r;
    if (e == NULL) return;
    callback(env, self, "listenCallback", "(J)V", (jlong)1);
    for (;;) {
        speech o = {0};
        text t = {0};
        size_t i;
        int quit;
        pthread_mutex_lock(&e->lock);
        while (!e->quit && e->head == NULL) pthread_cond_wait(&e->cond, &e->lock);
        if (e->quit) {
            pthread_mutex_unlock(&e->lock);
            break;
        }
        r = e->head;
        e->head = r->next;
        if (e->head == NULL) e->tail = NULL;
        e->cur = r;
        pthread_mutex_unlock(&e->lock);
        callback(env, self, "streamStarted", "(J)V", r->stream);
        if (!r->cancelled) {
            synthesize(e, r, &t, &o);
            deliver(env, self, e, r, &o, &t);
        }
        for (i = 0; i < o.events; i++) free(o.ev[i].name);
        free(o.ev);
        free(o.pcm);
        free(t.s);
        free(t.from);
        free(t.to);
        pthread_mutex_lock(&e->lock);
        e->cur = NULL;
        quit = e->quit;
        pthread_mutex_unlock(&e->lock);
        if (!quit) callback(env, self, "streamEnded", "(J)V", r->stream);
        freeRequest(r);
    }
    pthread_mutex_lock(&e->lock);
    while ((r = e->head) != NULL) {
        e->head = r->next;
        freeRequest(r);
    }
    e->tail = NULL;
    pthread_mutex_unlock(&e->lock);
}

/* Makes listen5 return; a reader of the stream gets its end. */
JNIEXPORT void JNICALL Java_com_cloudgarden_speech_CGSynthesizer_quit5(JNIEnv *env, jobject self, jint id)
{
    engine *e = getEngine(id);
    if (e == NULL) return;
    pthread_mutex_lock(&e->lock);
    e->quit = 1;
    if (e->cur != NULL) e->cur->cancelled = 1;
    if (e->out == OUT_STREAM) e->eos = 1;
    wake(e);
    pthread_mutex_unlock(&e->lock);
}

/* Queues text; purge cancels what is speaking or waiting. Returns the stream number (never 0). */
JNIEXPORT jlong JNICALL Java_com_cloudgarden_speech_CGSynthesizer_msSpeak5(JNIEnv *env, jobject self, jint id,
        jstring s, jboolean purge, jboolean force, jboolean isXML, jint length)
{
    engine *e = getEngine(id);
    request *r, *q;
    if (e == NULL || s == NULL) return 0;
    r = calloc(1, sizeof(request));
    r->len = (*env)->GetStringLength(env, s);
    r->text = malloc((r->len + 1) * sizeof(jchar));
    (*env)->GetStringRegion(env, s, 0, r->len, r->text);
    r->text[r->len] = 0;
    pthread_mutex_lock(&enginesLock);
    r->stream = ++lastStream;
    pthread_mutex_unlock(&enginesLock);
    pthread_mutex_lock(&e->lock);
    if (purge) {
        if (e->cur != NULL) e->cur->cancelled = 1;
        for (q = e->head; q != NULL; q = q->next) q->cancelled = 1;
    }
    if (e->tail != NULL) e->tail->next = r;
    else e->head = r;
    e->tail = r;
    e->eos = 0;
    wake(e);
    pthread_mutex_unlock(&e->lock);
    return r->stream;
}

JNIEXPORT void JNICALL Java_com_cloudgarden_speech_CGSynthesizer_npause5(JNIEnv *env, jobject self, jint id)
{
    engine *e = getEngine(id);
    if (e == NULL) return;
    pthread_mutex_lock(&e->lock);
    e->paused = 1;
    wake(e);
    pthread_mutex_unlock(&e->lock);
}

JNIEXPORT void JNICALL Java_com_cloudgarden_speech_CGSynthesizer_nresume5(JNIEnv *env, jobject self, jint id)
{
    engine *e = getEngine(id);
    if (e == NULL) return;
    pthread_mutex_lock(&e->lock);
    e->paused = 0;
    wake(e);
    pthread_mutex_unlock(&e->lock);
}

JNIEXPORT void JNICALL Java_com_cloudgarden_speech_CGSynthesizer_setVoiceByID5(JNIEnv *env, jobject self, jint id, jlong voiceId)
{
    engine *e = getEngine(id);
    if (e == NULL || voiceId < 1 || voiceId > voiceCount) return;
    pthread_mutex_lock(&e->lock);
    e->voice = voiceId;
    pthread_mutex_unlock(&e->lock);
}

JNIEXPORT void JNICALL Java_com_cloudgarden_speech_CGSynthesizer_setRate5(JNIEnv *env, jobject self, jint id, jint rate)
{
    engine *e = getEngine(id);
    if (e == NULL) return;
    pthread_mutex_lock(&e->lock);
    e->rate = rate < -10 ? -10 : rate > 10 ? 10 : rate;
    pthread_mutex_unlock(&e->lock);
}

JNIEXPORT void JNICALL Java_com_cloudgarden_speech_CGSynthesizer_setVolume5(JNIEnv *env, jobject self, jint id, jint volume)
{
    engine *e = getEngine(id);
    if (e == NULL) return;
    pthread_mutex_lock(&e->lock);
    e->volume = volume < 0 ? 0 : volume > 100 ? 100 : volume;
    pthread_mutex_unlock(&e->lock);
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGSynthesizer_getRate5(JNIEnv *env, jobject self, jint id)
{
    engine *e = getEngine(id);
    return e == NULL ? 0 : e->rate;
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGSynthesizer_getVolume5(JNIEnv *env, jobject self, jint id)
{
    engine *e = getEngine(id);
    return e == NULL ? 0 : e->volume;
}

/* Speech goes to a WAV file; frequency is 8, 11, 16, 22 or 44 (kHz). "NONE" ends file output. */
JNIEXPORT jlong JNICALL Java_com_cloudgarden_speech_CGSynthesizer_setOutputFile5(JNIEnv *env, jobject self, jint id,
        jstring name, jint frequency, jint bits)
{
    engine *e = getEngine(id);
    char *path;
    FILE *f = NULL;
    if (e == NULL || name == NULL) return -1;
    path = utf(env, name);
    if (strcmp(path, "NONE") != 0 && (f = fopen(path, "w+b")) == NULL) {
        free(path);
        return -1;
    }
    free(path);
    pthread_mutex_lock(&e->lock);
    closeFile(e);
    if (f != NULL) {
        e->file = f;
        e->fileRate = frequency == 11 ? 11025 : frequency == 22 ? 22050 : frequency == 44 ? 44100 : frequency * 1000;
        e->fileBits = bits == 8 ? 8 : 16;
        e->fileBytes = 0;
        e->out = OUT_FILE;
        wavHeader(e);
    }
    pthread_mutex_unlock(&e->lock);
    return 0;
}

/* Finishes the WAV file, or ends the stream: its reader gets what is left, then 0. */
JNIEXPORT jlong JNICALL Java_com_cloudgarden_speech_CGSynthesizer_closeOutputFile5(JNIEnv *env, jobject self, jint id)
{
    engine *e = getEngine(id);
    int r = 0;
    if (e == NULL) return -1;
    pthread_mutex_lock(&e->lock);
    if (e->file != NULL) r = closeFile(e);
    else if (e->out == OUT_STREAM) {
        e->eos = 1;
        wake(e);
    }
    pthread_mutex_unlock(&e->lock);
    return r;
}

/* 1: speech goes to the stream read by readFromStream5; -1: back to the default device. */
JNIEXPORT jlong JNICALL Java_com_cloudgarden_speech_CGSynthesizer_setOutputStream5(JNIEnv *env, jobject self, jint id, jint start)
{
    engine *e = getEngine(id);
    if (e == NULL) return -1;
    pthread_mutex_lock(&e->lock);
    closeFile(e);
    if (start == 1) {
        e->out = OUT_STREAM;
        e->bufLen = 0;
        e->eos = 0;
    } else {
        if (e->out == OUT_STREAM) e->eos = 1;
        e->out = OUT_DEVICE;
    }
    wake(e);
    pthread_mutex_unlock(&e->lock);
    return 0;
}

/* Blocks until there is speech to read, or the stream has ended (then returns 0). */
JNIEXPORT jlong JNICALL Java_com_cloudgarden_speech_CGSynthesizer_readFromStream5(JNIEnv *env, jobject self, jint id,
        jbyteArray buffer, jint length)
{
    engine *e = getEngine(id);
    size_t n;
    if (e == NULL || buffer == NULL) return 0;
    pthread_mutex_lock(&e->lock);
    while (e->bufLen == 0 && !e->eos) pthread_cond_wait(&e->cond, &e->lock);
    n = e->bufLen < (size_t)length ? e->bufLen : (size_t)length;
    if (n == 0) e->eos = 0;
    else {
        (*env)->SetByteArrayRegion(env, buffer, 0, (jsize)n, (const jbyte *)e->buf);
        memmove(e->buf, e->buf + n, e->bufLen - n);
        e->bufLen -= n;
    }
    pthread_mutex_unlock(&e->lock);
    return (jlong)n;
}

JNIEXPORT jlong JNICALL Java_com_cloudgarden_speech_CGSynthesizer_getAudioFormat5(JNIEnv *env, jobject self, jint id)
{
    engine *e = getEngine(id);
    if (e == NULL) return -1;
    callback(env, self, "synAudioFormat", "(JJJ)V", (jlong)e->streamChannels, (jlong)e->streamRate,
             (jlong)e->streamBits);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_cloudgarden_speech_CGSynthesizer_setAudioFormat5(JNIEnv *env, jobject self, jint id,
        jint frequency, jint sampleSize, jint channels)
{
    engine *e = getEngine(id);
    if (e == NULL || frequency < 1000 || (sampleSize != 8 && sampleSize != 16) || channels < 1 || channels > 2)
        return -1;
    pthread_mutex_lock(&e->lock);
    e->streamRate = frequency;
    e->streamBits = sampleSize;
    e->streamChannels = channels;
    pthread_mutex_unlock(&e->lock);
    return 0;
}

/* The default device is always there (its stand-in plays nothing). */
JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGSynthesizer_audioDeviceValid5(JNIEnv *env, jobject self, jint id)
{
    return 1;
}

/* No engine dialogs here. */
JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGSynthesizer_uiAvailable5(JNIEnv *env, jobject self, jint id, jint ui)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGSynthesizer_displayUI5(JNIEnv *env, jobject self, jint id, jint ui)
{
    return -1;
}

/* ---- lexicon: the user's words, spoken as the espeak-ng phonemes given for them ---- */

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGSynthesizer_addWordToLexicon5(JNIEnv *env, jobject self, jint id,
        jstring word, jstring pron, jint category)
{
    lexword *l;
    if (word == NULL || pron == NULL || (*env)->GetStringLength(env, word) == 0) return -1;
    l = calloc(1, sizeof(lexword));
    l->word = utf(env, word);
    l->pron = utf(env, pron);
    l->category = category;
    pthread_mutex_lock(&lexLock);
    l->next = lexicon;
    lexicon = l;
    pthread_mutex_unlock(&lexLock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGSynthesizer_removeWordFromLexicon5(JNIEnv *env, jobject self, jint id,
        jstring word, jint category)
{
    char *w = utf(env, word);
    lexword **p, *l;
    int removed = 0;
    if (w == NULL) return -1;
    pthread_mutex_lock(&lexLock);
    for (p = &lexicon; (l = *p) != NULL;) {
        if (strcasecmp(l->word, w) == 0) {
            *p = l->next;
            free(l->word);
            free(l->pron);
            free(l);
            removed++;
        } else p = &l->next;
    }
    pthread_mutex_unlock(&lexLock);
    free(w);
    return removed > 0 ? 0 : -1;
}

/*
 * Reports the user's pronunciations of word (every entry for ""); a word the user has not given
 * gets espeak-ng's own pronunciation in the engine's voice.
 */
JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGSynthesizer_getWordFromLexicon5(JNIEnv *env, jobject self, jint id,
        jstring word, jint langId)
{
    char *w = utf(env, word);
    engine *e = getEngine(id);
    lexword *l;
    int count = 0;
    const char *p;
    const void *in;
    if (w == NULL) return 0;
    pthread_mutex_lock(&lexLock);
    for (l = lexicon; l != NULL; l = l->next) {
        if (*w == 0 || strcasecmp(l->word, w) == 0) {
            jstring a = jstr(env, l->word), b = jstr(env, l->pron);
            callback(env, self, "addWordPron", "(Ljava/lang/String;Ljava/lang/String;JJ)V", a, b, l->category,
                     (jlong)1);
            (*env)->DeleteLocalRef(env, a);
            (*env)->DeleteLocalRef(env, b);
            count++;
        }
    }
    pthread_mutex_unlock(&lexLock);
    if (count == 0 && *w != 0) {
        char *pron;
        pthread_mutex_lock(&espeakLock);
        useVoice(e != NULL ? e->voice : defaultVoice);
        in = w;
        p = espeak_TextToPhonemes(&in, espeakCHARS_UTF8, 0);
        pron = strdup(p != NULL ? p : "");
        pthread_mutex_unlock(&espeakLock);
        {
            jstring a = jstr(env, w), b = jstr(env, pron);
            callback(env, self, "addWordPron", "(Ljava/lang/String;Ljava/lang/String;JJ)V", a, b, (jlong)0, (jlong)1);
            (*env)->DeleteLocalRef(env, a);
            (*env)->DeleteLocalRef(env, b);
        }
        free(pron);
        count = 1;
    }
    free(w);
    return count;
}
