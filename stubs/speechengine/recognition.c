/*
 * Stand-in for the native speech-engine bridge, recognition half: the JNI natives of
 * com.cloudgarden.speech.CGRecognizer that Java calls (the SAPI5 set; the *4 natives, the SAPI4
 * rule graph and listen loop, the vendor profile import/export and the licence natives are not
 * implemented). The Windows recognizers behind the original bridge cannot run here, so
 * recognition hands on to libpocketsphinx with its en-us acoustic model and dictionary: the
 * grammar text that CGRuleGrammar builds is turned into JSGF, dictation uses the en-us language
 * model, spelling a grammar of letters. Audio comes from a WAV file, from PCM that Java pushes, or
 * from the default ALSA capture device; the recognizer's main event loop (the Java thread in
 * enterMainEventLoop) hears it, finds speech start and end and the VU level from the samples, and
 * reports hypotheses, results, rejections and alternatives through the Java callbacks in the order
 * CGRecognizer expects. There is one speaker profile, "Default".
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>
#include <math.h>
#include <time.h>
#include <stdint.h>
#include <alsa/asoundlib.h>
#include <pocketsphinx.h>
#include "speechengine.h"

#define MODEL "/usr/share/pocketsphinx/model/en-us/"
#define RATE 16000
#define FRAME 160               /* 10 ms */
#define CHUNK 1600              /* 100 ms: one VU level */
#define PREROLL 30              /* frames kept from before speech starts */
#define SPEECH_LEVEL 330        /* RMS (about -40 dBFS) from which a frame is speech */
#define UNCOVERED 200           /* a frame of speech that no word covers scores -UNCOVERED */
#define MARGIN 10               /* frames of silence decoded around speech */
#define DICTATION_ID 100001
#define MAX_WORDS 62
#define MAX_ALTS 16

enum { IN_DEVICE, IN_FILE, IN_STREAM };
enum { IT_WORD, IT_REF, IT_ANY, IT_NULL, IT_VOID };
enum { ONCE, OPT, ONE_PLUS, ZERO_PLUS };
enum { EV_START, EV_END, EV_VU, EV_HYPO, EV_RECO, EV_FAILED, EV_CONF };

/* ---- grammars: the rules of CGRuleGrammar's text, rules[0] being <Start> ---- */

typedef struct {
    int kind, count, ref;
    char *word;
} item;

typedef struct {
    item *items;
    int n;
} alt;

typedef struct {
    char *name;
    alt *alts;
    int n, target;              /* target: the rule a reference by this name stands for, or -1 */
} rule;

typedef struct {
    int id, active;
    rule *rules;
    int n;
} grammar;

typedef struct {
    int type;
    char *text;
    jlong id, words, duration, start, end;
} event;

typedef struct {
    event *ev;
    int n, cap;
} events;

typedef struct {
    jobject obj;
    ps_decoder_t *ps;
    int ready, enabled, paused, dictation, spelling, dirty, hasGrammar, wild;
    grammar *grammars;
    int grammarCount, nextGrammar;
    long props[9];
    int retain;
    const char *profile;
    /* input */
    int input, fileRead, eos, finalize;
    char *file;
    short *queue;
    size_t queued, queueCap;
    long position;              /* samples taken from the input since it was set */
    int capturing, stopCapture, captureFailed;
    /* what is being heard: before speech starts, the last PREROLL frames */
    short *utt;
    size_t uttLen, uttCap, heardLen;
    int inSpeech, speechRun, silenceRun, complete, hypoSent;
    const char *search;
    long uttStart;
    char *lastHyp;
    /* the last result */
    short *audio;
    size_t audioLen;
    int *segFrom, *segTo, segments, resultId;
    size_t skipped;             /* frames of what is heard before what was decoded */
    char *alts[MAX_ALTS];
    double altFit[MAX_ALTS];
    int altCount;
} engine;

static pthread_mutex_t recoLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t recoCond = PTHREAD_COND_INITIALIZER;
static engine **engines;
static int engineCount;
static int looping, quitLoop;
static pthread_t mainThread;

/* the user's words, added to every decoder */
typedef struct recoword {
    struct recoword *next;
    char *word, *phones;
    int category;
} recoword;

static recoword *words;

static const char *phones[] = {"AA", "AE", "AH", "AO", "AW", "AY", "B", "CH", "D", "DH", "EH", "ER", "EY", "F",
    "G", "HH", "IH", "IY", "JH", "K", "L", "M", "N", "NG", "OW", "OY", "P", "R", "S", "SH", "T", "TH", "UH", "UW",
    "V", "W", "Y", "Z", "ZH", NULL};

static engine *getEngine(jint h)
{
    engine *e = NULL;
    pthread_mutex_lock(&recoLock);
    if (h >= 0 && h < engineCount) e = engines[h];
    pthread_mutex_unlock(&recoLock);
    return e;
}

static void wakeLoop(void)
{
    pthread_cond_broadcast(&recoCond);
}

static char *lower(const char *s)
{
    char *r = strdup(s), *p;
    for (p = r; *p; p++) *p = (char)tolower((unsigned char)*p);
    return r;
}

/* ---- the grammar text: "<name>= body" lines; [opt] [1+] [0+] qualify the next item ---- */

static int ruleIndex(grammar *g, const char *name)
{
    int i;
    for (i = 0; i < g->n; i++) if (strcmp(g->rules[i].name, name) == 0) return i;
    g->rules = realloc(g->rules, (g->n + 1) * sizeof(rule));
    memset(&g->rules[g->n], 0, sizeof(rule));
    g->rules[g->n].name = strdup(name);
    return g->n++;
}

static int parseBody(grammar *g, alt *a, char *body)
{
    char *t, *save = NULL;
    int count = ONCE;
    for (t = strtok_r(body, " \t\r", &save); t != NULL; t = strtok_r(NULL, " \t\r", &save)) {
        item it = {IT_WORD, count, -1, NULL};
        size_t n = strlen(t);
        if (strcmp(t, "[opt]") == 0 || strcmp(t, "[1+]") == 0 || strcmp(t, "[0+]") == 0) {
            count = t[1] == 'o' ? OPT : t[1] == '1' ? ONE_PLUS : ZERO_PLUS;
            continue;
        }
        if (strcmp(t, "...") == 0 || strcmp(t, "...2") == 0) it.kind = IT_ANY;
        else if (t[0] == '<') {
            if (n < 3 || t[n - 1] != '>') return -1;
            t[n - 1] = 0;
            if (strcmp(t + 1, "NULL") == 0) it.kind = IT_NULL;
            else if (strcmp(t + 1, "VOID") == 0) it.kind = IT_VOID;
            else {
                it.kind = IT_REF;
                it.ref = ruleIndex(g, t + 1);
            }
        } else it.word = lower(t);
        a->items = realloc(a->items, (a->n + 1) * sizeof(item));
        a->items[a->n++] = it;
        count = ONCE;
    }
    return 0;
}

/* Reads the text into g; 1 if it is not grammar text. */
static int parseGrammar(grammar *g, const char *text)
{
    char *copy = strdup(text), *line, *save = NULL, *eq, *close;
    int i, j, r = 0;
    ruleIndex(g, "Start");
    for (line = strtok_r(copy, "\n", &save); line != NULL && r == 0; line = strtok_r(NULL, "\n", &save)) {
        rule *ru;
        while (*line == ' ') line++;
        if (*line != '<') continue;
        close = strchr(line, '>');
        eq = close != NULL ? close + 1 : NULL;
        while (eq != NULL && *eq == ' ') eq++;
        if (eq == NULL || *eq != '=') {
            r = 1;
            break;
        }
        *close = 0;
        i = ruleIndex(g, line + 1); /* before g->rules is read: it may move it */
        ru = &g->rules[i];
        ru->alts = realloc(ru->alts, (ru->n + 1) * sizeof(alt));
        memset(&ru->alts[ru->n], 0, sizeof(alt));
        /* the alternative stays where it is when parseBody adds rules */
        if (parseBody(g, &ru->alts[ru->n++], eq + 1) != 0) r = 1;
    }
    free(copy);
    /* a public rule is written as <Gn.rule> but referred to as <grammar.rule>: same simple name */
    for (i = 0; i < g->n; i++) {
        const char *s = strrchr(g->rules[i].name, '.');
        g->rules[i].target = g->rules[i].n > 0 ? i : -1;
        for (j = 0; j < g->n && g->rules[i].target < 0; j++) {
            const char *o = strrchr(g->rules[j].name, '.');
            if (g->rules[j].n > 0 && strcmp(s ? s + 1 : g->rules[i].name, o ? o + 1 : g->rules[j].name) == 0)
                g->rules[i].target = j;
        }
    }
    return r;
}

static void freeGrammar(grammar *g)
{
    int i, j, k;
    for (i = 0; i < g->n; i++) {
        for (j = 0; j < g->rules[i].n; j++) {
            for (k = 0; k < g->rules[i].alts[j].n; k++) free(g->rules[i].alts[j].items[k].word);
            free(g->rules[i].alts[j].items);
        }
        free(g->rules[i].alts);
        free(g->rules[i].name);
    }
    free(g->rules);
    g->rules = NULL;
    g->n = 0;
}

/* ---- does a grammar say these words? Sets of positions (bit p: p words taken) ---- */

static uint64_t matchRule(grammar *g, int r, uint64_t from, char **w, int n, int depth);

static uint64_t matchOnce(grammar *g, item *it, uint64_t from, char **w, int n, int depth)
{
    uint64_t to = 0;
    int p;
    switch (it->kind) {
    case IT_WORD:
        for (p = 0; p < n; p++)
            if ((from >> p & 1) && strcasecmp(w[p], it->word) == 0) to |= (uint64_t)1 << (p + 1);
        return to;
    case IT_REF:
        return g->rules[it->ref].target < 0 ? 0 : matchRule(g, g->rules[it->ref].target, from, w, n, depth + 1);
    case IT_ANY:
        for (p = 0; p < n && !(from >> p & 1); p++);
        for (p++; p <= n; p++) to |= (uint64_t)1 << p;
        return to;
    case IT_NULL:
        return from;
    }
    return 0;
}

static uint64_t matchItem(grammar *g, item *it, uint64_t from, char **w, int n, int depth)
{
    uint64_t once = matchOnce(g, it, from, w, n, depth), all = once, next = once;
    if (it->count == ONCE) return once;
    if (it->count == OPT) return from | once;
    while ((next = matchOnce(g, it, next, w, n, depth) & ~all) != 0) all |= next;
    return it->count == ONE_PLUS ? all : all | from;
}

static uint64_t matchRule(grammar *g, int r, uint64_t from, char **w, int n, int depth)
{
    uint64_t to = 0, s;
    int i, k;
    if (depth > 50) return 0;
    for (i = 0; i < g->rules[r].n; i++) {
        alt *a = &g->rules[r].alts[i];
        for (s = from, k = 0; k < a->n && s != 0; k++) s = matchItem(g, &a->items[k], s, w, n, depth);
        to |= s;
    }
    return to;
}

/* The id of the first active grammar that says text (a run of "..." words counts as a wildcard), or 0. */
static int grammarFor(engine *e, const char *text)
{
    char *copy = strdup(text), *w[MAX_WORDS + 1], *save = NULL, *t;
    int n = 0, i, id = 0;
    for (t = strtok_r(copy, " ", &save); t != NULL && n <= MAX_WORDS; t = strtok_r(NULL, " ", &save)) w[n++] = t;
    for (i = 0; i < e->grammarCount && id == 0 && n > 0 && n <= MAX_WORDS; i++)
        if (e->grammars[i].active && e->grammars[i].n > 0 && (matchRule(&e->grammars[i], 0, 1, w, n, 0) >> n & 1))
            id = e->grammars[i].id;
    free(copy);
    return id;
}

/* ---- the JSGF that pocketsphinx reads: every active grammar's rules, <Start> of each public ---- */

typedef struct {
    char *s;
    size_t n, cap;
} buffer;

static void add(buffer *b, const char *s)
{
    size_t n = strlen(s);
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->n, s, n + 1);
    b->n += n;
}

static void addItem(buffer *b, grammar *g, int gi, item *it)
{
    char name[40];
    static const char *opening[] = {"", "[", "(", "("}, *closing[] = {"", "]", ")+", ")*"};
    add(b, opening[it->count]);
    if (it->kind == IT_WORD) add(b, it->word);
    else if (it->kind == IT_REF && g->rules[it->ref].target >= 0) {
        snprintf(name, sizeof name, "<r%d_%d>", gi, g->rules[it->ref].target);
        add(b, name);
    } else add(b, it->kind == IT_ANY ? "<any>" : it->kind == IT_NULL ? "<NULL>" : "<VOID>");
    add(b, closing[it->count]);
    add(b, " ");
}

static char *jsgf(engine *e)
{
    buffer b = {0};
    char name[40];
    int i, j, k, first = 1;
    e->wild = 0;
    add(&b, "#JSGF V1.0;\ngrammar recognizer;\npublic <s> = ");
    for (i = 0; i < e->grammarCount; i++) {
        if (!e->grammars[i].active || e->grammars[i].n == 0 || e->grammars[i].rules[0].n == 0) continue;
        snprintf(name, sizeof name, "%s<r%d_0>", first ? "" : " | ", i);
        add(&b, name);
        first = 0;
    }
    if (first) {
        free(b.s);
        return NULL;
    }
    add(&b, ";\n");
    for (i = 0; i < e->grammarCount; i++) {
        grammar *g = &e->grammars[i];
        if (!g->active) continue;
        for (j = 0; j < g->n; j++) {
            if (g->rules[j].n == 0) continue;
            snprintf(name, sizeof name, "<r%d_%d> = ", i, j);
            add(&b, name);
            for (k = 0; k < g->rules[j].n; k++) {
                alt *a = &g->rules[j].alts[k];
                int m;
                if (k > 0) add(&b, "| ");
                if (a->n == 0) add(&b, "<NULL> ");
                for (m = 0; m < a->n; m++) {
                    addItem(&b, g, i, &a->items[m]);
                    e->wild |= a->items[m].kind == IT_ANY;
                }
            }
            add(&b, ";\n");
        }
    }
    if (e->wild) {
        /* a wildcard is any run of phones, each a word "...<phone>" of the dictionary */
        add(&b, "<any> = (");
        for (i = 0; phones[i] != NULL; i++) {
            snprintf(name, sizeof name, "%s...%s", i ? " | " : "", phones[i]);
            add(&b, name);
        }
        add(&b, ")+;\n");
    }
    return b.s;
}

/* ---- decoders ---- */

static void addWords(ps_decoder_t *ps)
{
    recoword *w;
    char word[8];
    int i;
    for (w = words; w != NULL; w = w->next) ps_add_word(ps, w->word, w->phones, FALSE);
    for (i = 0; phones[i] != NULL; i++) {
        snprintf(word, sizeof word, "...%s", phones[i]);
        ps_add_word(ps, word, phones[i], phones[i + 1] == NULL);
    }
}

/* The words pocketsphinx heard, a run of wildcard phones ("...AA ...N") as one "...". */
static char *heard(const char *h)
{
    char *copy = strdup(h != NULL ? h : ""), *t, *save = NULL;
    buffer b = {0};
    int wild = 0, w;
    add(&b, "");
    for (t = strtok_r(copy, " ", &save); t != NULL; t = strtok_r(NULL, " ", &save), wild = w) {
        w = strncmp(t, "...", 3) == 0;
        if (w && wild) continue;
        if (b.n > 0) add(&b, " ");
        add(&b, w ? "..." : t);
    }
    free(copy);
    return b.s;
}

static ps_decoder_t *newDecoder(void)
{
    cmd_ln_t *c = cmd_ln_init(NULL, ps_args(), TRUE, "-hmm", MODEL "en-us", "-dict", MODEL "cmudict-en-us.dict",
                              "-logfn", "/dev/null", "-compallsen", "yes", NULL);
    ps_decoder_t *ps = c != NULL ? ps_init(c) : NULL;
    if (c != NULL) cmd_ln_free_r(c);
    if (ps == NULL) fprintf(stderr, "speechengine: pocketsphinx could not load its model from " MODEL "\n");
    else addWords(ps);
    return ps;
}

/*
 * Builds the "grammar" search from the active grammars, with wide beams so that its n-best list
 * holds other sentences; not while an utterance is being heard with it.
 */
static void rebuild(engine *e)
{
    cmd_ln_t *c;
    char *text;
    double beam, wbeam, pbeam;
    if (!e->dirty || e->ps == NULL || e->inSpeech) return;
    c = ps_get_config(e->ps);
    beam = cmd_ln_float_r(c, "-beam");
    wbeam = cmd_ln_float_r(c, "-wbeam");
    pbeam = cmd_ln_float_r(c, "-pbeam");
    text = jsgf(e);
    cmd_ln_set_float_r(c, "-beam", 1e-80);
    cmd_ln_set_float_r(c, "-wbeam", 1e-60);
    cmd_ln_set_float_r(c, "-pbeam", 1e-80);
    e->hasGrammar = text != NULL && ps_set_jsgf_string(e->ps, "grammar", text) == 0;
    cmd_ln_set_float_r(c, "-beam", beam);
    cmd_ln_set_float_r(c, "-wbeam", wbeam);
    cmd_ln_set_float_r(c, "-pbeam", pbeam);
    free(text);
    e->dirty = 0;
}

/* The search to hear with: the grammars, else spelling, else dictation; after: past the grammars. */
static const char *search(engine *e, int after)
{
    const char *s = NULL;
    if (e->hasGrammar && !after) s = "grammar";
    else if (e->spelling) s = "spelling";
    else if (e->dictation) s = "dictation";
    if (s == NULL) return s;
    if (strcmp(s, "spelling") == 0 && ps_get_fsg(e->ps, s) == NULL)
        ps_set_jsgf_string(e->ps, s, "#JSGF V1.0;\ngrammar spelling;\npublic <s> = (a | b | c | d | e | f | g | h | i | "
                           "j | k | l | m | n | o | p | q | r | s | t | u | v | w | x | y | z)+;\n");
    if (strcmp(s, "dictation") == 0 && ps_get_lm(e->ps, s) == NULL) ps_set_lm_file(e->ps, s, MODEL "en-us.lm.bin");
    return s;
}

static int listening(engine *e)
{
    return e->ready && e->enabled && !e->paused && (e->hasGrammar || e->dictation || e->spelling);
}

/* ---- hearing: speech start and end from the level of each 10 ms frame ---- */

static void post(events *out, int type, const char *text, jlong id, jlong words, jlong duration, jlong start, jlong end)
{
    event *v;
    if (out->n == out->cap) {
        out->cap = out->cap * 2 + 8;
        out->ev = realloc(out->ev, out->cap * sizeof(event));
    }
    v = &out->ev[out->n++];
    v->type = type;
    v->text = text != NULL ? strdup(text) : NULL;
    v->id = id;
    v->words = words;
    v->duration = duration;
    v->start = start;
    v->end = end;
}

static int wordCount(const char *s)
{
    int n = 0, in = 0;
    for (; *s; s++) {
        if (*s != ' ' && !in) n++;
        in = *s != ' ';
    }
    return n;
}

static int firstGrammar(engine *e)
{
    int i;
    for (i = 0; i < e->grammarCount; i++) if (e->grammars[i].active && e->grammars[i].n > 0) return e->grammars[i].id;
    return DICTATION_ID;
}

/* 1 if frame k of what is being heard is at the level of speech */
static int speechFrame(engine *e, int k)
{
    double sum = 0;
    size_t i;
    for (i = (size_t)k * FRAME; i < (size_t)(k + 1) * FRAME && i < e->uttLen; i++) sum += (double)e->utt[i] * e->utt[i];
    return sqrt(sum / FRAME) >= SPEECH_LEVEL;
}

/*
 * How well the words of the hypothesis fit what is heard: their acoustic score a frame (each
 * frame's relative to the best senone of all, which enabling other grammars does not change),
 * a frame of speech that the hypothesis gives to silence or a filler counting as UNCOVERED.
 * The words' frames are kept for the result audio. Dictation's words come from its lattice,
 * whose acoustic scores pocketsphinx gives shifted left by 10 bits.
 */
static double fit(engine *e, int dictation)
{
    int32 a, l, b;
    int sf, ef, frames = 0, uncovered = 0, first = -1;
    long ascr = 0;
    ps_seg_t *seg;
    e->segments = 0;
    for (seg = ps_seg_iter(e->ps); seg != NULL; seg = ps_seg_next(seg)) {
        const char *w = ps_seg_word(seg);
        /* frames count on from the utterances before: the first segment starts what was decoded */
        ps_seg_frames(seg, &sf, &ef);
        first = first < 0 ? sf : first;
        sf += (int)e->skipped - first;
        ef += (int)e->skipped - first;
        if (strchr("<[(", w[0]) != NULL) {
            for (; sf <= ef; sf++) uncovered += speechFrame(e, sf);
            continue;
        }
        ps_seg_prob(seg, &a, &l, &b);
        ascr += dictation ? a >> 10 : a;
        frames += ef - sf + 1;
        e->segFrom = realloc(e->segFrom, (e->segments + 1) * sizeof(int));
        e->segTo = realloc(e->segTo, (e->segments + 1) * sizeof(int));
        e->segFrom[e->segments] = sf;
        e->segTo[e->segments++] = ef;
    }
    return frames > 0 ? (double)(ascr - UNCOVERED * uncovered) / (frames + uncovered) : -1e9;
}

/*
 * The hypothesis of the search just ended with its fit and its words' frames; its n-best, each
 * with a fit: the best's less the gap between their n-best scores spread over the utterance.
 */
static char *ended(engine *e, int grammarSearch, double *score)
{
    int32 s, best = 0;
    int k, found = 0;
    double ref;
    ps_nbest_t *nb;
    char *text = heard(ps_get_hyp(e->ps, &s));
    *score = fit(e, strcmp(ps_get_search(e->ps), "dictation") == 0);
    for (k = 0; k < e->altCount; k++) free(e->alts[k]);
    e->altCount = 0;
    e->altFit[0] = *score;
    if (*text) e->alts[e->altCount++] = strdup(text);
    /* the n-best search is slow on wildcard phones: none is made then */
    nb = !grammarSearch || !e->wild ? ps_nbest(e->ps) : NULL;
    for (k = 0; nb != NULL && k < 100 && e->altCount < MAX_ALTS; nb = ps_nbest_next(nb), k++) {
        char *t = heard(ps_nbest_hyp(nb, &s));
        int i, seen = *t == 0 || (grammarSearch && grammarFor(e, t) == 0);
        if (!found && strcmp(t, text) == 0) best = s, found = 1;
        for (i = 0; i < e->altCount && !seen; i++) seen = strcmp(e->alts[i], t) == 0;
        if (!seen) {
            e->altFit[e->altCount] = s;
            e->alts[e->altCount++] = t;
        } else free(t);
    }
    if (nb != NULL) ps_nbest_free(nb);
    ref = found ? best : e->altCount > 1 ? e->altFit[1] : 0;
    for (k = 1; k < e->altCount; k++) e->altFit[k] = *score + (e->altFit[k] - ref) / (ps_get_n_frames(e->ps) + 1);
    return text;
}

/*
 * Hears the utterance so far with search s, as a whole (once pocketsphinx has heard anything in
 * pieces, its n-best lists lose the other sentences); with score: the result's words, their
 * score and the n-best list.
 */
static char *decode(engine *e, const char *s, double *score)
{
    int32 best;
    size_t first, last, end;
    int trim = strcmp(s, "grammar") == 0;
    /*
     * a grammar hears from MARGIN frames before the first frame of speech to MARGIN after the
     * last: the silence around it would move pocketsphinx's cepstral mean, and so every score
     * (the bar of rejection), as it grows; dictation and spelling hear the utterance whole
     */
    for (first = 0; first < e->uttLen / FRAME && !speechFrame(e, (int)first); first++);
    for (last = e->uttLen / FRAME; last > first && !speechFrame(e, (int)last - 1); last--);
    e->skipped = trim && first > MARGIN ? first - MARGIN : 0;
    end = trim && (last + MARGIN) * FRAME < e->uttLen ? (last + MARGIN) * FRAME : e->uttLen;
    ps_set_search(e->ps, s);
    ps_start_utt(e->ps);
    ps_process_raw(e->ps, e->utt + e->skipped * FRAME, end - e->skipped * FRAME, FALSE, TRUE);
    ps_end_utt(e->ps);
    return score != NULL ? ended(e, trim, score) : heard(ps_get_hyp(e->ps, &best));
}

/*
 * The end of an utterance: a grammar sentence whose words score well enough is accepted, else
 * the utterance is heard with spelling or dictation if they are active; what is left is
 * rejected (after a hypothesis, which Java needs first).
 */
static void endUtterance(engine *e, events *out)
{
    double score;
    const char *s = e->search;
    int id = DICTATION_ID, k, accepted;
    char *text;
    jlong start = e->uttStart * 1000 / RATE, end = e->position * 1000 / RATE;
    text = decode(e, s, &score);
    if (strcmp(s, "grammar") == 0) {
        id = grammarFor(e, text);
        /* the reject level (0..100, 100 less the confidence level) sets the bar of the fit */
        if (id != 0 && score < -42 - e->props[3]) id = 0;
        if (id == 0 && (s = search(e, 1)) != NULL) {
            free(text);
            text = decode(e, s, &score);
            id = DICTATION_ID;
        }
    }
    post(out, EV_END, NULL, 0, 0, 0, 0, 0);
    accepted = id != 0 && *text;
    id = id != 0 ? id : firstGrammar(e);
    /* the result (after a hypothesis, which Java needs first) and the confidences of its sentences */
    if (!e->hypoSent) post(out, EV_HYPO, text, id, wordCount(text), 0, start, end);
    for (k = 0; k < e->altCount; k++) {
        /* the confidence level (hundredths) up to which it passes the bar; the engine's: the fit */
        double level = 142 + e->altFit[k];
        post(out, EV_CONF, NULL, level < 1 ? 1 : level > 100 ? 100 : (jlong)level, lround(e->altFit[k]), k, 0, 0);
    }
    if (accepted) post(out, EV_RECO, text, id, wordCount(text), end - start, start, end);
    else post(out, EV_FAILED, NULL, id, 0, 0, 0, 0);
    free(text);
    e->resultId = id;
    free(e->audio);
    e->audio = NULL;
    if (e->retain) {
        e->audio = e->utt;
        e->audioLen = e->uttLen;
        e->utt = NULL;
        e->uttCap = 0;
    }
    e->uttLen = 0;
    e->inSpeech = 0;
    e->speechRun = 0;
    free(e->lastHyp);
    e->lastHyp = NULL;
}

static void startUtterance(engine *e, events *out)
{
    if ((e->search = search(e, 0)) == NULL) return;
    e->inSpeech = 1;
    e->silenceRun = 0;
    e->complete = 0;
    e->hypoSent = 0;
    e->heardLen = 0;
    e->uttStart = e->position - (long)e->uttLen;
    post(out, EV_START, NULL, 0, 0, 0, 0, 0);
}

/*
 * Hears n samples: VU level, speech start and end, and a hypothesis when it changes, looked for
 * after 0.3 s of speech (1 s for dictation), then less often as the utterance grows; end: the
 * input ended.
 */
static void hear(engine *e, const short *pcm, size_t n, int end, events *out)
{
    size_t i, k;
    double peak = 0;
    for (i = 0; i < n; i += FRAME) {
        size_t len = n - i < FRAME ? n - i : FRAME;
        double sum = 0, rms;
        int speech;
        for (k = 0; k < len; k++) sum += (double)pcm[i + k] * pcm[i + k];
        rms = sqrt(sum / len);
        speech = rms >= SPEECH_LEVEL;
        peak = rms > peak ? rms : peak;
        if (e->uttLen + len > e->uttCap) {
            e->uttCap = (e->uttLen + len) * 2;
            e->utt = realloc(e->utt, e->uttCap * sizeof(short));
        }
        memcpy(e->utt + e->uttLen, pcm + i, len * sizeof(short));
        e->uttLen += len;
        e->position += len;
        if (!e->inSpeech) {
            if (e->uttLen > PREROLL * FRAME) {
                memmove(e->utt, e->utt + e->uttLen - PREROLL * FRAME, PREROLL * FRAME * sizeof(short));
                e->uttLen = PREROLL * FRAME;
            }
            e->speechRun = speech ? e->speechRun + 1 : 0;
            if (e->speechRun >= 3) startUtterance(e, out);
        } else {
            /* silence ends it after the complete or the incomplete timeout (hundredths of a second) */
            e->silenceRun = speech ? 0 : e->silenceRun + 1;
            if (e->silenceRun >= e->props[e->complete ? 5 : 6] || e->uttLen >= 30 * RATE) endUtterance(e, out);
        }
    }
    if (e->inSpeech && !end
        && e->uttLen >= e->heardLen + (strcmp(e->search, "dictation") ? 30 : 100) * FRAME + e->heardLen / 2) {
        char *h = decode(e, e->search, NULL);
        e->heardLen = e->uttLen;
        if (*h && (e->lastHyp == NULL || strcmp(h, e->lastHyp) != 0)) {
            int id = strcmp(e->search, "grammar") == 0 ? grammarFor(e, h) : DICTATION_ID;
            e->complete = id != 0;
            e->hypoSent = 1;
            post(out, EV_HYPO, h, id != 0 ? id : firstGrammar(e), wordCount(h), 0, e->uttStart * 1000 / RATE,
                 e->position * 1000 / RATE);
            free(e->lastHyp);
            e->lastHyp = h;
        } else free(h);
    }
    if (e->inSpeech && end) endUtterance(e, out);
    if (end && !e->inSpeech) e->uttLen = 0;
    /* the level in dB: -60 dBFS and less is 0, full scale 100 */
    k = peak < 32.768 ? 0 : (size_t)((20 * log10(peak / 32768) + 60) * 100 / 60);
    if (n > 0) post(out, EV_VU, NULL, k > 100 ? 100 : (jlong)k, 0, 0, 0, 0);
}

/* CGResult.setConfidences on the result being heard */
static void setConfidences(JNIEnv *env, jobject obj, jint conf, jint engine, jint index)
{
    jobject r = (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "currentResult",
                                                                 "Lcom/cloudgarden/speech/CGResult;"));
    if (r != NULL) callback(env, r, "setConfidences", "(III)V", conf, engine, index);
}

static void deliver(JNIEnv *env, jobject obj, events *out)
{
    int i;
    for (i = 0; i < out->n; i++) {
        event *v = &out->ev[i];
        jstring t;
        (*env)->PushLocalFrame(env, 16);
        t = jstr(env, v->text);
        switch (v->type) {
        case EV_START: callback(env, obj, "soundStarted", "()V"); break;
        case EV_END: callback(env, obj, "soundEnded", "()V"); break;
        case EV_VU: callback(env, obj, "vuMeter", "(J)V", v->id); break;
        case EV_HYPO:
            callback(env, obj, "hypoResult", "(Ljava/lang/String;JJJJJJJ)V", t, v->id, v->words, (jlong)0, v->id,
                     (jlong)0, v->start, v->end);
            break;
        case EV_RECO:
            callback(env, obj, "recoResult", "(Ljava/lang/String;JJJJJJJ)V", t, v->id, v->words, v->duration, v->id,
                     (jlong)0, v->start, v->end);
            break;
        case EV_FAILED: callback(env, obj, "failedRecoResult", "(J)V", v->id); break;
        case EV_CONF: setConfidences(env, obj, (jint)v->id, (jint)v->words, (jint)v->duration); break;
        }
        (*env)->PopLocalFrame(env, NULL);
        free(v->text);
    }
    out->n = 0;
}

/* ---- input ---- */

static void append(engine *e, const short *pcm, size_t n)
{
    if (e->queued + n > e->queueCap) {
        e->queueCap = (e->queued + n) * 2;
        e->queue = realloc(e->queue, e->queueCap * sizeof(short));
    }
    memcpy(e->queue + e->queued, pcm, n * sizeof(short));
    e->queued += n;
    wakeLoop();
}

static unsigned int le(const unsigned char *p, int n)
{
    unsigned int v = 0;
    while (n-- > 0) v = v << 8 | p[n];
    return v;
}

/* The samples of a PCM WAV file as 16 kHz mono, or NULL. */
static short *readWav(const char *path, size_t *n)
{
    FILE *f = fopen(path, "rb");
    unsigned char *d = NULL, *data = NULL;
    long size;
    size_t at = 12, len = 0, frames, i, bytes;
    int rate = 0, bits = 0, channels = 0, c;
    short *mono;
    unsigned char *out;
    if (f == NULL) return NULL;
    fseek(f, 0, SEEK_END);
    size = ftell(f);
    fseek(f, 0, SEEK_SET);
    d = malloc(size > 0 ? size : 1);
    size = (long)fread(d, 1, size > 0 ? size : 0, f);
    fclose(f);
    if (size < 12 || memcmp(d, "RIFF", 4) != 0 || memcmp(d + 8, "WAVE", 4) != 0) size = 0;
    while (at + 8 <= (size_t)size) {
        size_t chunk = le(d + at + 4, 4);
        if (memcmp(d + at, "fmt ", 4) == 0 && chunk >= 16 && le(d + at + 8, 2) == 1) {
            channels = le(d + at + 10, 2);
            rate = le(d + at + 12, 4);
            bits = le(d + at + 22, 2);
        } else if (memcmp(d + at, "data", 4) == 0) {
            data = d + at + 8;
            len = chunk < size - at - 8 ? chunk : size - at - 8;
        }
        at += 8 + chunk + (chunk & 1);
    }
    if (data == NULL || rate <= 0 || channels < 1 || (bits != 8 && bits != 16)) {
        free(d);
        return NULL;
    }
    bytes = bits / 8;
    frames = len / (bytes * channels);
    mono = malloc((frames + 1) * sizeof(short));
    for (i = 0; i < frames; i++) {
        long sum = 0;
        for (c = 0; c < channels; c++) {
            const unsigned char *p = data + (i * channels + c) * bytes;
            sum += bits == 8 ? (p[0] - 128) << 8 : (short)le(p, 2);
        }
        mono[i] = (short)(sum / channels);
    }
    free(d);
    out = convert(mono, frames, rate, RATE, 16, 1, 0, &bytes);
    free(mono);
    *n = bytes / 2;
    return (short *)out;
}

/*
 * Reads the default capture device, no faster than real time, from the engine's allocation on
 * while it is the input; what comes while the engine does not listen is dropped.
 */
static void *capture(void *arg)
{
    engine *e = arg;
    snd_pcm_t *pcm = NULL;
    short b[CHUNK];
    long got = 0;
    struct timespec t0, t;
    int stop = 0;
    if (snd_pcm_open(&pcm, "default", SND_PCM_STREAM_CAPTURE, 0) < 0
        || snd_pcm_set_params(pcm, SND_PCM_FORMAT_S16_LE, SND_PCM_ACCESS_RW_INTERLEAVED, 1, RATE, 1, 500000) < 0) {
        fprintf(stderr, "speechengine: cannot open the default capture device\n");
        pthread_mutex_lock(&recoLock);
        e->captureFailed = 1;
        stop = 1;
    }
    clock_gettime(CLOCK_MONOTONIC, &t0);
    while (!stop) {
        long r, ahead;
        memset(b, 0, sizeof b);
        r = snd_pcm_readi(pcm, b, CHUNK);
        if (r < 0) r = snd_pcm_recover(pcm, (int)r, 1) < 0 ? -1 : 0;
        got += r > 0 ? r : 0;
        clock_gettime(CLOCK_MONOTONIC, &t);
        ahead = got * 1000 / RATE - ((t.tv_sec - t0.tv_sec) * 1000 + (t.tv_nsec - t0.tv_nsec) / 1000000);
        if (ahead > 0) {
            struct timespec d = {ahead / 1000, ahead % 1000 * 1000000};
            nanosleep(&d, NULL);
        }
        pthread_mutex_lock(&recoLock);
        if (r > 0 && e->input == IN_DEVICE && listening(e)) append(e, b, (size_t)r);
        stop = e->stopCapture || r < 0;
        if (!stop) pthread_mutex_unlock(&recoLock);
    }
    e->capturing = 0;
    wakeLoop();
    pthread_mutex_unlock(&recoLock);
    if (pcm != NULL) snd_pcm_close(pcm);
    return NULL;
}

/* Starts or stops the capture thread as the engine's input needs it; recoLock held. */
static void device(engine *e)
{
    int want = e->ready && e->input == IN_DEVICE && !e->captureFailed && !quitLoop;
    pthread_t t;
    if (want && !e->capturing) {
        e->capturing = 1;
        e->stopCapture = 0;
        if (pthread_create(&t, NULL, capture, e) == 0) pthread_detach(t);
        else e->capturing = 0;
    } else if (!want && e->capturing) e->stopCapture = 1;
}

static void setInput(engine *e, int input, char *file)
{
    e->stopCapture = 1;
    e->input = input;
    free(e->file);
    e->file = file;
    e->fileRead = 0;
    e->queued = 0;
    e->eos = 0;
    e->position = 0;
    e->captureFailed = 0;
    wakeLoop();
}

/* ---- the main event loop ---- */

static int hasWork(engine *e)
{
    return e->finalize || (listening(e) && (e->queued > 0 || e->eos || (e->input == IN_FILE && !e->fileRead)));
}

/* One step of engine e's input, recoLock held (released while reading files and calling Java). */
static void step(JNIEnv *env, engine *e)
{
    events out = {0};
    short *pcm;
    size_t n;
    int end, finalize = e->finalize;
    if (e->input == IN_FILE && !e->fileRead && !finalize) {
        char *path = strdup(e->file);
        short *s;
        e->fileRead = 1;
        pthread_mutex_unlock(&recoLock);
        s = readWav(path, &n);
        if (s == NULL) fprintf(stderr, "speechengine: cannot read the WAV file %s\n", path);
        pthread_mutex_lock(&recoLock);
        if (s != NULL && e->input == IN_FILE && strcmp(path, e->file) == 0) {
            append(e, s, n);
            e->eos = 1;
        }
        free(s);
        free(path);
        return;
    }
    n = e->queued < CHUNK ? e->queued : CHUNK;
    pcm = malloc((n + 1) * sizeof(short));
    memcpy(pcm, e->queue, n * sizeof(short));
    memmove(e->queue, e->queue + n, (e->queued - n) * sizeof(short));
    e->queued -= n;
    end = finalize || (e->queued == 0 && e->eos);
    if (e->queued == 0) e->eos = 0;
    if (e->ps != NULL) hear(e, pcm, n, end, &out);
    free(pcm);
    pthread_mutex_unlock(&recoLock);
    deliver(env, e->obj, &out);
    free(out.ev);
    pthread_mutex_lock(&recoLock);
    if (finalize) {
        e->finalize = 0;
        wakeLoop();
    }
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_enterMainEventLoop(JNIEnv *env, jclass cls)
{
    int i, next = 0;
    pthread_mutex_lock(&recoLock);
    mainThread = pthread_self();
    looping = 1;
    quitLoop = 0;
    while (!quitLoop) {
        engine *e = NULL;
        for (i = 0; i < engineCount; i++) {
            rebuild(engines[i]);
            device(engines[i]);
        }
        for (i = 0; i < engineCount && e == NULL; i++)
            if (hasWork(engines[(next + i) % engineCount])) e = engines[(next + i) % engineCount];
        if (e == NULL) {
            pthread_cond_wait(&recoCond, &recoLock);
            continue;
        }
        next = (next + 1) % engineCount;
        step(env, e);
    }
    for (i = 0; i < engineCount; i++) device(engines[i]);
    looping = 0;
    wakeLoop();
    pthread_mutex_unlock(&recoLock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_quitMainEventLoop(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&recoLock);
    quitLoop = 1;
    wakeLoop();
    pthread_mutex_unlock(&recoLock);
    return 0;
}

/* ---- engines ---- */

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_nallocate(JNIEnv *env, jobject self, jint pos, jint sapi)
{
    engine *e = calloc(1, sizeof(engine));
    static const long props[9] = {0, 50, 50, 50, 50, 50, 200, 0, 50};
    int h;
    e->obj = (*env)->NewGlobalRef(env, self);
    e->paused = 1;
    e->profile = "";
    memcpy(e->props, props, sizeof props);
    pthread_mutex_lock(&recoLock);
    engines = realloc(engines, (engineCount + 1) * sizeof(engine *));
    h = engineCount;
    engines[engineCount++] = e;
    pthread_mutex_unlock(&recoLock);
    return h;
}

/* The one engine: pocketsphinx, US English, with dictation. */
JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_getRecognizers(JNIEnv *env, jobject self, jint h)
{
    jstring id = jstr(env, "PocketSphinx"), lang = jstr(env, "409"), vendor = jstr(env, "CMU Sphinx"),
        model = jstr(env, "en-us");
    callback(env, self, "addRecognizer", "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;J)V",
             (jlong)0, id, lang, vendor, model, (jlong)5);
    return 1;
}

/* Loads the decoder (once an engine); the engine is then ready, listening once enabled and resumed. */
JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_init(JNIEnv *env, jobject self, jint h, jint pos)
{
    engine *e = getEngine(h);
    ps_decoder_t *ps;
    if (e == NULL) return -1;
    pthread_mutex_lock(&recoLock);
    ps = e->ps;
    pthread_mutex_unlock(&recoLock);
    if (ps == NULL && (ps = newDecoder()) == NULL) return -1;
    pthread_mutex_lock(&recoLock);
    e->ps = ps;
    e->ready = 1;
    e->enabled = 0;
    e->paused = 1;
    e->dirty = 1;
    wakeLoop();
    pthread_mutex_unlock(&recoLock);
    return 0;
}

/* Stops listening; what is being heard is dropped. Grammars stay for the next allocation. */
JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_quit(JNIEnv *env, jobject self, jint h)
{
    engine *e = getEngine(h);
    if (e == NULL) return -1;
    pthread_mutex_lock(&recoLock);
    e->ready = 0;
    e->inSpeech = 0;
    e->uttLen = 0;
    e->queued = 0;
    wakeLoop();
    pthread_mutex_unlock(&recoLock);
    return 0;
}

static jint setFlag(jint h, size_t offset, int value)
{
    engine *e = getEngine(h);
    if (e == NULL) return -1;
    pthread_mutex_lock(&recoLock);
    *(int *)((char *)e + offset) = value;
    wakeLoop();
    pthread_mutex_unlock(&recoLock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_enable(JNIEnv *env, jobject self, jint h)
{
    return setFlag(h, offsetof(engine, enabled), 1);
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_disable(JNIEnv *env, jobject self, jint h)
{
    return setFlag(h, offsetof(engine, enabled), 0);
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_resume(JNIEnv *env, jobject self, jint h)
{
    return setFlag(h, offsetof(engine, paused), 0);
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_pause(JNIEnv *env, jobject self, jint h)
{
    return setFlag(h, offsetof(engine, paused), 1);
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_enableDict(JNIEnv *env, jobject self, jint h)
{
    return setFlag(h, offsetof(engine, dictation), 1);
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_disableDict(JNIEnv *env, jobject self, jint h)
{
    return setFlag(h, offsetof(engine, dictation), 0);
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_enableSpelling(JNIEnv *env, jobject self, jint h)
{
    return setFlag(h, offsetof(engine, spelling), 1);
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_disableSpelling(JNIEnv *env, jobject self, jint h)
{
    return setFlag(h, offsetof(engine, spelling), 0);
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_retainAudio(JNIEnv *env, jobject self, jint h, jint flag)
{
    return setFlag(h, offsetof(engine, retain), flag == 1);
}

/*
 * Ends what is being heard now, so that its result comes before this returns (unless this is
 * the main loop's own thread, or it takes more than 3 s).
 */
JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_forceFinalize(JNIEnv *env, jobject self, jint h, jint suspend)
{
    engine *e = getEngine(h);
    struct timespec t;
    if (e == NULL) return -1;
    pthread_mutex_lock(&recoLock);
    if (e->inSpeech && looping) {
        e->finalize = 1;
        wakeLoop();
        clock_gettime(CLOCK_REALTIME, &t);
        t.tv_sec += 3;
        while (e->finalize && looping && !pthread_equal(pthread_self(), mainThread)
               && pthread_cond_timedwait(&recoCond, &recoLock, &t) == 0);
    }
    pthread_mutex_unlock(&recoLock);
    return 0;
}

/*
 * The default capture device is taken as there (opening it here could wait for the writer of a
 * fifo behind the sound stand-in); the capture thread reports when it cannot be opened.
 */
JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_audioDeviceValid(JNIEnv *env, jobject self, jint h)
{
    return 1;
}

/* ---- grammars ---- */

static grammar *findGrammar(engine *e, jint id)
{
    int i;
    for (i = 0; i < e->grammarCount; i++) if (e->grammars[i].id == id) return &e->grammars[i];
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_addGrammar(JNIEnv *env, jobject self, jint h)
{
    engine *e = getEngine(h);
    int id;
    if (e == NULL) return -1;
    pthread_mutex_lock(&recoLock);
    e->grammars = realloc(e->grammars, (e->grammarCount + 1) * sizeof(grammar));
    memset(&e->grammars[e->grammarCount], 0, sizeof(grammar));
    id = e->grammars[e->grammarCount++].id = ++e->nextGrammar;
    pthread_mutex_unlock(&recoLock);
    return id;
}

static jint changeGrammar(jint h, jint id, int active, int clear, int remove)
{
    engine *e = getEngine(h);
    grammar *g;
    int r = -1;
    if (e == NULL) return -1;
    pthread_mutex_lock(&recoLock);
    if ((g = findGrammar(e, id)) != NULL) {
        if (active >= 0 && g->active != active) e->dirty = 1;
        if (active >= 0) g->active = active;
        if (clear || remove) {
            e->dirty |= g->active;
            freeGrammar(g);
        }
        if (remove) *g = e->grammars[--e->grammarCount];
        r = 0;
    }
    wakeLoop();
    pthread_mutex_unlock(&recoLock);
    return r;
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_enableGrammar(JNIEnv *env, jobject self, jint h, jint id)
{
    return changeGrammar(h, id, 1, 0, 0);
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_disableGrammar(JNIEnv *env, jobject self, jint h, jint id)
{
    return changeGrammar(h, id, 0, 0, 0);
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_clearGrammar(JNIEnv *env, jobject self, jint h, jint id)
{
    return changeGrammar(h, id, -1, 1, 0);
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_deleteRuleGrammar(JNIEnv *env, jobject self, jint h, jint id)
{
    return changeGrammar(h, id, 0, 0, 1);
}

/*
 * Takes the grammar text Java compiled. 1: it is not grammar text; 2: a word is missing from the
 * dictionary (it can be added with addWordToLexicon).
 */
JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_loadGrammarFromString(JNIEnv *env, jobject self, jint h,
        jint id, jstring text, jlong length)
{
    engine *e = getEngine(h);
    char *s = utf(env, text);
    grammar *g, parsed = {0};
    int r = s == NULL || parseGrammar(&parsed, s) != 0, i, j, k;
    free(s);
    if (e == NULL) return -1;
    pthread_mutex_lock(&recoLock);
    for (i = 0; i < parsed.n && r == 0; i++)
        for (j = 0; j < parsed.rules[i].n && r == 0; j++)
            for (k = 0; k < parsed.rules[i].alts[j].n && r == 0; k++) {
                const char *w = parsed.rules[i].alts[j].items[k].word;
                char *p = w != NULL && e->ps != NULL ? ps_lookup_word(e->ps, w) : NULL;
                if (w != NULL && e->ps != NULL && p == NULL) {
                    fprintf(stderr, "speechengine: \"%s\" is not in the recognizer's dictionary\n", w);
                    r = 2;
                }
                ckd_free(p);
            }
    if (r == 0 && (g = findGrammar(e, id)) != NULL) {
        freeGrammar(g);
        g->rules = parsed.rules;
        g->n = parsed.n;
        e->dirty = 1;
    } else freeGrammar(&parsed);
    wakeLoop();
    pthread_mutex_unlock(&recoLock);
    return r;
}

/* US English (0x409). */
JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_getLangID(JNIEnv *env, jobject self, jint h)
{
    return 0x409;
}

/* ---- results ---- */

/*
 * The alternatives of the last result, best first: whole sentences (count 0), or the words
 * start..start+count of each; at most max of them.
 */
JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_getAltText(JNIEnv *env, jobject self, jint h, jlong result,
        jlong start, jlong count, jlong max)
{
    engine *e = getEngine(h);
    char *texts[MAX_ALTS];
    int n = 0, i, j, id;
    if (e == NULL) return 0;
    pthread_mutex_lock(&recoLock);
    id = e->resultId;
    for (i = 0; i < e->altCount && n < max; i++) {
        char *copy = strdup(e->alts[i]), *t, *save = NULL;
        buffer b = {0};
        int w = 0, seen = 0;
        for (t = strtok_r(copy, " ", &save); t != NULL; t = strtok_r(NULL, " ", &save), w++)
            if (count <= 0 || (w >= start && w < start + count)) {
                if (b.n > 0) add(&b, " ");
                add(&b, t);
            }
        free(copy);
        for (j = 0; j < n && b.s != NULL; j++) seen |= strcmp(texts[j], b.s) == 0;
        if (b.s != NULL && !seen) texts[n++] = b.s;
        else free(b.s);
    }
    pthread_mutex_unlock(&recoLock);
    for (i = 0; i < n; i++) {
        jstring t = jstr(env, texts[i]);
        callback(env, self, "altCallback", "(Ljava/lang/String;JJJJJ)V", t, (jlong)i, (jlong)0, (jlong)n, (jlong)id,
                 (jlong)0);
        (*env)->DeleteLocalRef(env, t);
        free(texts[i]);
    }
    return n;
}

/* The engine does not learn from corrections. */
JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_correctText(JNIEnv *env, jobject self, jint h,
        jlong result, jobjectArray text)
{
    return 0;
}

/* Drops the audio kept for the last result (flag 2); there is no training information (flag 1). */
JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_releaseRecoEvent(JNIEnv *env, jobject self, jint h,
        jlong result, jint flag)
{
    engine *e = getEngine(h);
    if (e == NULL) return -1;
    pthread_mutex_lock(&recoLock);
    if (flag == 2) {
        free(e->audio);
        e->audio = NULL;
        e->audioLen = 0;
    }
    pthread_mutex_unlock(&recoLock);
    return 0;
}

/*
 * The words that tokens first..first+count of the last result hold, from the spoken text of its
 * tokens (a token of a rule can be several words, "hello world"); count 0 without such tokens.
 */
static void tokenWords(JNIEnv *env, jobject self, jint *first, jint *count)
{
    jclass c = (*env)->GetObjectClass(env, self);
    jobject r = (*env)->GetObjectField(env, self,
                                       (*env)->GetFieldID(env, c, "currentResult", "Lcom/cloudgarden/speech/CGResult;"));
    jobjectArray t = NULL;
    jint i, n, words = 0, from = 0;
    if (r != NULL) {
        c = (*env)->GetObjectClass(env, r);
        t = (*env)->CallObjectMethod(env, r,
                                     (*env)->GetMethodID(env, c, "getBestTokens", "()[Ljavax/speech/recognition/ResultToken;"));
    }
    n = t != NULL ? (*env)->GetArrayLength(env, t) : 0;
    for (i = 0; i < n && i < *first + *count; i++) {
        jobject token;
        char *text;
        (*env)->PushLocalFrame(env, 4);
        token = (*env)->GetObjectArrayElement(env, t, i);
        c = (*env)->GetObjectClass(env, token);
        text = utf(env, (*env)->CallObjectMethod(env, token,
                                                 (*env)->GetMethodID(env, c, "getSpokenText", "()Ljava/lang/String;")));
        from = i == *first ? words : from;
        words += text != NULL ? wordCount(text) : 0;
        free(text);
        (*env)->PopLocalFrame(env, NULL);
    }
    *count = i == *first + *count ? words - from : 0;
    *first = from;
}

/* Plays the last result's audio, or that of its tokens first..first+count, on the default device. */
JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_speakAudio(JNIEnv *env, jobject self, jint h,
        jlong result, jint first, jint count)
{
    engine *e = getEngine(h);
    snd_pcm_t *pcm;
    short *s = NULL;
    size_t from = 0, to = 0;
    if (e == NULL) return -1;
    if (count > 0 && first >= 0) tokenWords(env, self, &first, &count);
    pthread_mutex_lock(&recoLock);
    if (e->audio != NULL) {
        to = e->audioLen;
        if (count > 0 && first >= 0 && first + count <= e->segments) {
            /* frames count from the start of the utterance, the pre-roll included */
            from = (size_t)e->segFrom[first] * FRAME;
            to = (size_t)(e->segTo[first + count - 1] + 1) * FRAME;
            to = to < e->audioLen ? to : e->audioLen;
            from = from < to ? from : to;
        }
        s = malloc((to - from + 1) * sizeof(short));
        memcpy(s, e->audio + from, (to - from) * sizeof(short));
    }
    pthread_mutex_unlock(&recoLock);
    if (s == NULL) return -1;
    if (snd_pcm_open(&pcm, "default", SND_PCM_STREAM_PLAYBACK, 0) < 0) {
        free(s);
        return -1;
    }
    if (snd_pcm_set_params(pcm, SND_PCM_FORMAT_S16_LE, SND_PCM_ACCESS_RW_INTERLEAVED, 1, RATE, 1, 500000) == 0) {
        size_t done = 0, len = to - from;
        while (done < len) {
            snd_pcm_sframes_t w = snd_pcm_writei(pcm, s + done, len - done);
            if (w < 0 && snd_pcm_recover(pcm, (int)w, 1) < 0) break;
            done += w > 0 ? (size_t)w : 0;
        }
        snd_pcm_drain(pcm);
    }
    snd_pcm_close(pcm);
    free(s);
    return 0;
}

/* ---- input natives ---- */

/* Recognition hears the WAV file name; "NONE" goes back to the default device. */
JNIEXPORT jlong JNICALL Java_com_cloudgarden_speech_CGRecognizer_setInputFile(JNIEnv *env, jobject self, jint h,
        jstring name, jint flags0, jint flags1)
{
    engine *e = getEngine(h);
    char *path = utf(env, name);
    FILE *f;
    if (e == NULL || path == NULL) return -1;
    if (strcmp(path, "NONE") != 0 && (f = fopen(path, "rb")) == NULL) {
        free(path);
        return -2;
    } else if (strcmp(path, "NONE") != 0) fclose(f);
    pthread_mutex_lock(&recoLock);
    if (strcmp(path, "NONE") == 0) {
        free(path);
        setInput(e, IN_DEVICE, NULL);
    } else setInput(e, IN_FILE, path);
    pthread_mutex_unlock(&recoLock);
    return 0;
}

/* 1: recognition hears what writeToStream brings; -1: the default device. */
JNIEXPORT jlong JNICALL Java_com_cloudgarden_speech_CGRecognizer_setInputStream(JNIEnv *env, jobject self, jint h, jint stream)
{
    engine *e = getEngine(h);
    if (e == NULL) return -1;
    pthread_mutex_lock(&recoLock);
    setInput(e, stream == 1 ? IN_STREAM : IN_DEVICE, NULL);
    pthread_mutex_unlock(&recoLock);
    return 0;
}

/* The stream ends: what is being heard is finished. */
JNIEXPORT jlong JNICALL Java_com_cloudgarden_speech_CGRecognizer_closeInputStream(JNIEnv *env, jobject self, jint h)
{
    engine *e = getEngine(h);
    if (e == NULL) return -1;
    pthread_mutex_lock(&recoLock);
    if (e->input == IN_STREAM) e->eos = 1;
    wakeLoop();
    pthread_mutex_unlock(&recoLock);
    return 0;
}

/* PCM in the recognizer's format (16 kHz, 16 bit, mono); length -1 ends the stream. */
JNIEXPORT jlong JNICALL Java_com_cloudgarden_speech_CGRecognizer_writeToStream(JNIEnv *env, jobject self, jint h,
        jbyteArray data, jint length)
{
    engine *e = getEngine(h);
    jbyte *b;
    if (e == NULL) return -1;
    if (length < 0) return Java_com_cloudgarden_speech_CGRecognizer_closeInputStream(env, self, h);
    b = malloc(length + 2);
    (*env)->GetByteArrayRegion(env, data, 0, length, b);
    pthread_mutex_lock(&recoLock);
    if (e->input == IN_STREAM) {
        short *s = malloc((length / 2 + 1) * sizeof(short));
        int i;
        for (i = 0; i < length / 2; i++) s[i] = (short)le((unsigned char *)b + 2 * i, 2);
        append(e, s, length / 2);
        free(s);
    }
    pthread_mutex_unlock(&recoLock);
    free(b);
    return length;
}

JNIEXPORT jlong JNICALL Java_com_cloudgarden_speech_CGRecognizer_getAudioFormat(JNIEnv *env, jobject self, jint h)
{
    callback(env, self, "recoAudioFormat", "(III)V", (jint)1, (jint)RATE, (jint)16);
    return 0;
}

/* ---- properties: keys 1..8 as CGRecognizerProperties stores them (hundredths) ---- */

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_setProperty(JNIEnv *env, jobject self, jint h, jlong key,
        jlong value)
{
    engine *e = getEngine(h);
    if (e == NULL || key < 1 || key > 8) return -1;
    pthread_mutex_lock(&recoLock);
    e->props[key] = value;
    pthread_mutex_unlock(&recoLock);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_cloudgarden_speech_CGRecognizer_getProperty(JNIEnv *env, jobject self, jint h, jlong key)
{
    engine *e = getEngine(h);
    return e == NULL || key < 1 || key > 8 ? 0 : e->props[key];
}

/* Java asks for as many alternatives as it wants with each getAltText. */
JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_setMaxAlts(JNIEnv *env, jobject self, jint h, jlong max)
{
    return 0;
}

/* No engine dialogs, no speaker guessing, no use for dictation context here. */
JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_uiAvailable(JNIEnv *env, jobject self, jint h, jint ui)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_displayUI(JNIEnv *env, jobject self, jint h, jint ui)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_allowGuessingOfSpeaker(JNIEnv *env, jobject self, jint h,
        jint flag)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_setContext(JNIEnv *env, jobject self, jint h,
        jstring left, jstring right)
{
    return 0;
}

/* ---- speaker profiles: the one, "Default", which Java makes each engine's current one ---- */

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_getRecoSpeakers(JNIEnv *env, jobject self, jint h)
{
    jstring s = jstr(env, "Default");
    callback(env, self, "addRecoProfile", "(Ljava/lang/String;)V", s);
    (*env)->DeleteLocalRef(env, s);
    return 1;
}

JNIEXPORT jstring JNICALL Java_com_cloudgarden_speech_CGRecognizer_getProfile(JNIEnv *env, jobject self, jint h)
{
    engine *e = getEngine(h);
    jstring s;
    pthread_mutex_lock(&recoLock);
    s = jstr(env, e != NULL ? e->profile : "");
    pthread_mutex_unlock(&recoLock);
    return s;
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_setProfile(JNIEnv *env, jobject self, jint h, jstring name)
{
    engine *e = getEngine(h);
    char *s = utf(env, name);
    int r = e != NULL && s != NULL && strcmp(s, "Default") == 0 ? 0 : -1;
    free(s);
    pthread_mutex_lock(&recoLock);
    if (r == 0) e->profile = "Default";
    pthread_mutex_unlock(&recoLock);
    return r;
}

/* ---- lexicon: the user's words, with phones of the en-us model ("h eh 1 l ow" or "HH EH L OW") ---- */

static char *modelPhones(const char *pron)
{
    char *copy = strdup(pron), *t, *save = NULL, *p;
    buffer b = {0};
    for (t = strtok_r(copy, " \t", &save); t != NULL; t = strtok_r(NULL, " \t", &save)) {
        for (p = t; *p; p++) *p = isdigit((unsigned char)*p) ? 0 : (char)toupper((unsigned char)*p);
        if (*t == 0) continue;
        if (b.n > 0) add(&b, " ");
        add(&b, strcmp(t, "H") == 0 ? "HH" : strcmp(t, "AX") == 0 ? "AH" : t);
    }
    free(copy);
    return b.s;
}

JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_addWordToLexicon(JNIEnv *env, jobject self, jint h,
        jstring word, jstring pron, jint category)
{
    char *w = utf(env, word), *p = utf(env, pron), *phones = p != NULL ? modelPhones(p) : NULL, *lw;
    int i, r = -1;
    free(p);
    if (w == NULL || phones == NULL || *w == 0) {
        free(w);
        free(phones);
        return -1;
    }
    lw = lower(w);
    free(w);
    pthread_mutex_lock(&recoLock);
    for (i = 0; i < engineCount; i++)
        if (engines[i]->ps != NULL) r = ps_add_word(engines[i]->ps, lw, phones, TRUE) < 0 && r != 0 ? -2 : 0;
    if (r != -2) {
        recoword *n = calloc(1, sizeof(recoword));
        n->word = lw;
        n->phones = phones;
        n->category = category;
        n->next = words;
        words = n;
        for (i = 0; i < engineCount; i++) engines[i]->dirty = 1;
        r = 0;
    } else {
        free(lw);
        free(phones);
    }
    pthread_mutex_unlock(&recoLock);
    return r;
}

/* The dictionary is loaded again without the word (and the other user words added back). */
JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_removeWordFromLexicon(JNIEnv *env, jobject self, jint h,
        jstring word, jint category)
{
    char *w = utf(env, word);
    recoword **p, *l;
    int i, removed = 0;
    if (w == NULL) return -1;
    pthread_mutex_lock(&recoLock);
    for (p = &words; (l = *p) != NULL;) {
        if (strcasecmp(l->word, w) == 0) {
            *p = l->next;
            free(l->word);
            free(l->phones);
            free(l);
            removed++;
        } else p = &l->next;
    }
    for (i = 0; i < engineCount && removed > 0; i++)
        if (engines[i]->ps != NULL && !engines[i]->inSpeech) {
            ps_load_dict(engines[i]->ps, MODEL "cmudict-en-us.dict", NULL, NULL);
            addWords(engines[i]->ps);
            engines[i]->dirty = 1;
        }
    pthread_mutex_unlock(&recoLock);
    free(w);
    return removed > 0 ? 0 : -1;
}

/* Reports the user's words matching word ("" for all), else the dictionary's pronunciation. */
JNIEXPORT jint JNICALL Java_com_cloudgarden_speech_CGRecognizer_getWordFromLexicon(JNIEnv *env, jobject self, jint h,
        jstring word, jint flags)
{
    engine *e = getEngine(h);
    char *w = utf(env, word), *lw, *found[64], *pron[64];
    long cat[64];
    recoword *l;
    int n = 0, i;
    if (w == NULL) return 0;
    lw = lower(w);
    pthread_mutex_lock(&recoLock);
    for (l = words; l != NULL && n < 64; l = l->next)
        if (*lw == 0 || strcmp(l->word, lw) == 0) {
            found[n] = strdup(l->word);
            cat[n] = l->category;
            pron[n++] = strdup(l->phones);
        }
    if (n == 0 && *lw && e != NULL && e->ps != NULL && (pron[0] = ps_lookup_word(e->ps, lw)) != NULL) {
        char *p = strdup(pron[0]);
        ckd_free(pron[0]);
        pron[0] = p;
        found[0] = strdup(w);
        cat[n++] = 0;
    }
    pthread_mutex_unlock(&recoLock);
    for (i = 0; i < n; i++) {
        jstring a = jstr(env, found[i]), b = jstr(env, pron[i]);
        callback(env, self, "addWordPron", "(Ljava/lang/String;Ljava/lang/String;JJ)V", a, b, (jlong)cat[i], (jlong)1);
        (*env)->DeleteLocalRef(env, a);
        (*env)->DeleteLocalRef(env, b);
        free(found[i]);
        free(pron[i]);
    }
    free(w);
    free(lw);
    return n;
}
