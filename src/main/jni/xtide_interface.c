/*
 * libXTideInterface: the native side of com.weltevo.library (HarmonicsFile,
 * StationRef, xtide.Station, xtide.Tide, xtide.Current).
 *
 * libtcd reads the harmonics (.tcd) file.  It keeps one open database in
 * global state, so every libtcd call is made under g_lock.  Each Java object
 * owns a plain C struct (its mPeer) that copies all it needs, so predictions
 * run without the lock and without libtcd.
 *
 * Prediction: a reference station's level is the harmonic sum
 *     datum_offset + sum f * A * cos(speed * t + V - G)
 * over its constituents, with t the hours since the start of the UTC year,
 * f and V that year's node factor and equilibrium argument, and G the
 * Greenwich epoch.  A subordinate station takes its reference's curve with
 * the record's time and level offsets applied at the reference's extremes
 * (and slacks), the curve between them mapped from the reference's.
 *
 * Units out: metres for tides, signed knots for currents (flood positive),
 * UTC epoch milliseconds for times.
 */

#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <tcd.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

/* From astro.c */
void astro_rise_set(int moon, double t, double lat, double lon,
                    int *has_rise, double *rise, int *has_set, double *set);
int astro_moon_phase(double t);

#define HOUR_MS 3600000.0
#define DAY_MS 86400000.0
#define STEP_MS 180000          /* 3-minute prediction samples */
#define SAMPLES_PER_DAY 480
#define SCAN_MS 600000.0        /* event search step, 10 minutes */
#define FEET_TO_METRES 0.3048

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

/* A malloc'd copy of s (strdup is not in ISO C). */
static char *dup_string(const char *s)
{
    size_t n = strlen(s) + 1;
    return memcpy(malloc(n), s, n);
}

/* ------------------------------------------------------------------ */
/* Constituent tables, one per file, loaded once and never changed     */
/* ------------------------------------------------------------------ */

typedef struct ConstTable {
    char *path;
    int start_year, num_years, count;
    double *speed;            /* degrees per hour, [constituent] */
    float *equilibrium;       /* degrees, [constituent * num_years + year] */
    float *node_factor;       /* [constituent * num_years + year] */
    struct ConstTable *next;
} ConstTable;

static ConstTable *g_tables;     /* every file loaded so far */
static ConstTable *g_open;       /* the file libtcd has open now */

/*
 * Makes path the open database and returns its constituent table, or NULL
 * when the file can't be opened.  Caller holds g_lock.
 */
static ConstTable *open_file(const char *path)
{
    ConstTable *tab;
    DB_HEADER_PUBLIC hdr;
    int c;

    if (path == NULL)
        return NULL;
    if (g_open != NULL && strcmp(g_open->path, path) == 0)
        return g_open;
    g_open = NULL;
    if (!open_tide_db((NV_CHAR *)path))
        return NULL;
    for (tab = g_tables; tab != NULL; tab = tab->next) {
        if (strcmp(tab->path, path) == 0)
            return g_open = tab;
    }

    hdr = get_tide_db_header();
    tab = calloc(1, sizeof *tab);
    tab->path = dup_string(path);
    tab->start_year = hdr.start_year;
    tab->num_years = (int)hdr.number_of_years;
    tab->count = (int)hdr.constituents;
    tab->speed = malloc(sizeof(double) * tab->count);
    tab->equilibrium = malloc(sizeof(float) * tab->count * tab->num_years);
    tab->node_factor = malloc(sizeof(float) * tab->count * tab->num_years);
    for (c = 0; c < tab->count; c++) {
        tab->speed[c] = get_speed(c);
        memcpy(tab->equilibrium + c * tab->num_years, get_equilibriums(c),
               sizeof(float) * tab->num_years);
        memcpy(tab->node_factor + c * tab->num_years, get_node_factors(c),
               sizeof(float) * tab->num_years);
    }
    tab->next = g_tables;
    g_tables = tab;
    return g_open = tab;
}

/* ------------------------------------------------------------------ */
/* Calendar                                                            */
/* ------------------------------------------------------------------ */

/* Leap years from 1 AD up to, not including, year y (y >= 1). */
static long leap_years_before(long y)
{
    return (y - 1) / 4 - (y - 1) / 100 + (y - 1) / 400;
}

/* Days from 1970-01-01 to the first of January of year y. */
static long days_to_year(long y)
{
    return 365 * (y - 1970) + leap_years_before(y) - leap_years_before(1970);
}

/* The UTC year holding the time ms. */
static int year_of(double ms)
{
    long y = 1970 + (long)floor(ms / (365.2425 * DAY_MS));
    while (days_to_year(y) * DAY_MS > ms)
        y--;
    while (days_to_year(y + 1) * DAY_MS <= ms)
        y++;
    return (int)y;
}

/* ------------------------------------------------------------------ */
/* Reference station harmonics                                         */
/* ------------------------------------------------------------------ */

typedef struct {
    const ConstTable *tab;
    int n;
    int *index;          /* constituent numbers in tab */
    double *amplitude;   /* in the station's level units */
    double *phase;       /* Greenwich epoch G, degrees */
    double datum;        /* datum_offset */
    double scale;        /* to metres (feet) or 1 */
    int squared;         /* knots^2: signed square root at the end */
} Harmonics;

/* Decodes an offset written as hours * 100 + minutes, into hours. */
static double hhmm_hours(int v)
{
    int a = abs(v);
    double h = a / 100 + (a % 100) / 60.0;
    return v < 0 ? -h : h;
}

/*
 * Copies a reference record's constituents.  The record's epochs are phase
 * lags against its time meridian (zone_offset, local time = UTC + zone);
 * against UTC the lag is G = epoch - speed * zone.
 */
static void harmonics_from_record(Harmonics *h, const ConstTable *tab,
                                  const TIDE_RECORD *rec)
{
    const char *units = get_level_units(rec->level_units);
    double zone = hhmm_hours(rec->zone_offset);
    int c;

    memset(h, 0, sizeof *h);
    h->tab = tab;
    h->index = malloc(sizeof(int) * tab->count);
    h->amplitude = malloc(sizeof(double) * tab->count);
    h->phase = malloc(sizeof(double) * tab->count);
    for (c = 0; c < tab->count && c < MAX_CONSTITUENTS; c++) {
        if (rec->amplitude[c] <= 0)
            continue;
        h->index[h->n] = c;
        h->amplitude[h->n] = rec->amplitude[c];
        h->phase[h->n] = rec->epoch[c] - tab->speed[c] * zone;
        h->n++;
    }
    h->datum = rec->datum_offset;
    h->scale = strcmp(units, "feet") == 0 ? FEET_TO_METRES : 1.0;
    h->squared = strcmp(units, "knots^2") == 0;
}

static void harmonics_free(Harmonics *h)
{
    free(h->index);
    free(h->amplitude);
    free(h->phase);
}

/*
 * The harmonic sum at time ms, in the station's own units, and its rate of
 * change per hour in *rate when rate is not NULL.  Node factors and
 * equilibrium arguments come from the sample's own year; outside the
 * file's years the nearest year's table is used.
 */
static double harmonic_sum(const Harmonics *h, double ms, double *rate)
{
    const ConstTable *tab = h->tab;
    int y = year_of(ms) - tab->start_year;
    double hours, sum = h->datum, dsum = 0;
    int i;

    if (y < 0)
        y = 0;
    if (y >= tab->num_years)
        y = tab->num_years - 1;
    hours = (ms - days_to_year(tab->start_year + y) * DAY_MS) / HOUR_MS;
    for (i = 0; i < h->n; i++) {
        int c = h->index[i];
        double f = tab->node_factor[c * tab->num_years + y];
        double v = tab->equilibrium[c * tab->num_years + y];
        double arg = fmod(tab->speed[c] * hours + v - h->phase[i], 360.0) * (M_PI / 180.0);
        sum += f * h->amplitude[i] * cos(arg);
        dsum -= f * h->amplitude[i] * tab->speed[c] * (M_PI / 180.0) * sin(arg);
    }
    if (rate != NULL)
        *rate = dsum;
    return sum;
}

/* The sum in output units: metres, or signed knots. */
static double harmonic_value(const Harmonics *h, double ms)
{
    double v = harmonic_sum(h, ms, NULL);
    if (h->squared)
        return v < 0 ? -sqrt(-v) : sqrt(v);
    return v * h->scale;
}

/* ------------------------------------------------------------------ */
/* Events                                                              */
/* ------------------------------------------------------------------ */

enum { EV_HIGH, EV_LOW, EV_SLACK };

typedef struct {
    double t, value;   /* time ms, level in output units */
    int kind;
} Event;

typedef struct {
    Event *e;
    int n, cap;
} EventList;

static void events_add(EventList *l, double t, double value, int kind)
{
    if (l->n == l->cap) {
        l->cap = l->cap ? 2 * l->cap : 64;
        l->e = realloc(l->e, sizeof(Event) * l->cap);
    }
    l->e[l->n].t = t;
    l->e[l->n].value = value;
    l->e[l->n].kind = kind;
    l->n++;
}

/*
 * The highs and lows of a reference station's curve in [a, b): the zeros of
 * its rate, scanned in 10-minute steps and each refined by bisection to
 * under half a second.
 */
static void harmonic_extremes(const Harmonics *h, double a, double b, EventList *out)
{
    double t0 = a, r0;

    harmonic_sum(h, t0, &r0);
    while (t0 < b) {
        double t1 = t0 + SCAN_MS, r1;
        harmonic_sum(h, t1, &r1);
        if ((r0 > 0 && r1 <= 0) || (r0 < 0 && r1 >= 0)) {
            double lo = t0, hi = t1, x;
            int rising = r0 < 0;
            while (hi - lo > 500.0) {
                double mid = 0.5 * (lo + hi), rm;
                harmonic_sum(h, mid, &rm);
                if ((rm < 0) == rising)
                    lo = mid;
                else
                    hi = mid;
            }
            x = floor(0.5 * (lo + hi) + 0.5);
            if (x >= a && x < b)
                events_add(out, x, harmonic_value(h, x), rising ? EV_LOW : EV_HIGH);
        }
        t0 = t1;
        r0 = r1;
    }
}

/* ------------------------------------------------------------------ */
/* Stations                                                            */
/* ------------------------------------------------------------------ */

typedef struct {
    char *name;          /* Latin-1, as in the file */
    char *ref_name;      /* the reference station's name */
    char *datum;
    double lat, lon;
    int is_reference, is_current;
    double flood_dir, ebb_dir;
    Harmonics h;         /* the reference station's harmonics */

    /* Subordinate offsets: times in ms, levels in output units. */
    double high_time, low_time, flood_begins, ebb_begins;
    int has_flood_begins, has_ebb_begins;
    double high_mul, low_mul, high_add, low_add;
} Station;

/*
 * The points where a subordinate station's curve is tied to its reference:
 * the reference's extremes (and slacks, where the record gives their
 * offsets) moved by the record's offsets.  ref_* are the reference's time
 * and level, sub_* the subordinate's.
 */
typedef struct {
    int n;
    double *ref_t, *ref_v, *sub_t, *sub_v;
    int *kind;
} Anchors;

/* Widest time offset in the file is about 12 h; 2 days covers it. */
#define ANCHOR_MARGIN (2 * DAY_MS)

/* Appends an anchor, unless offsets put it before the previous one. */
static void anchor_push(Anchors *an, double ref_t, double ref_v,
                        double sub_t, double sub_v, int kind)
{
    int j = an->n;
    sub_t = floor(sub_t + 0.5);
    if (j > 0 && sub_t <= an->sub_t[j - 1])
        return;
    an->ref_t[j] = ref_t;
    an->ref_v[j] = ref_v;
    an->sub_t[j] = sub_t;
    an->sub_v[j] = sub_v;
    an->kind[j] = kind;
    an->n++;
}

static void anchors_build(const Station *s, double a, double b, Anchors *an)
{
    EventList ext = {0};
    int i, cap;

    harmonic_extremes(&s->h, a - ANCHOR_MARGIN, b + ANCHOR_MARGIN, &ext);
    cap = 2 * ext.n + 1;            /* each extreme and at most one slack */
    an->n = 0;
    an->ref_t = malloc(sizeof(double) * cap);
    an->ref_v = malloc(sizeof(double) * cap);
    an->sub_t = malloc(sizeof(double) * cap);
    an->sub_v = malloc(sizeof(double) * cap);
    an->kind = malloc(sizeof(int) * cap);

    for (i = 0; i < ext.n; i++) {
        const Event *e = &ext.e[i];
        /* Tides: high and low water.  Currents: flood side (speed >= 0)
           and ebb side, whatever the turn. */
        if (s->is_current ? e->value >= 0 : e->kind == EV_HIGH)
            anchor_push(an, e->t, e->value, e->t + s->high_time,
                        e->value * s->high_mul + s->high_add, e->kind);
        else
            anchor_push(an, e->t, e->value, e->t + s->low_time,
                        e->value * s->low_mul + s->low_add, e->kind);

        /* A current's slack before the next extreme, when its offset is given. */
        if (s->is_current && i + 1 < ext.n
            && (e->value < 0) != (ext.e[i + 1].value < 0)) {
            int rising = e->value < 0;      /* ebb to flood: flood begins */
            if (rising ? s->has_flood_begins : s->has_ebb_begins) {
                double lo = e->t, hi = ext.e[i + 1].t, x;
                while (hi - lo > 500.0) {
                    double mid = 0.5 * (lo + hi);
                    if ((harmonic_value(&s->h, mid) < 0) == rising)
                        lo = mid;
                    else
                        hi = mid;
                }
                x = 0.5 * (lo + hi);
                anchor_push(an, x, 0.0,
                            x + (rising ? s->flood_begins : s->ebb_begins), 0.0, EV_SLACK);
            }
        }
    }
    free(ext.e);
}

static void anchors_free(Anchors *an)
{
    free(an->ref_t);
    free(an->ref_v);
    free(an->sub_t);
    free(an->sub_v);
    free(an->kind);
}

/*
 * A subordinate station's level at t: between two anchors the time maps
 * linearly onto the reference's matching span, and the reference's level
 * there maps linearly from its two anchor levels onto the subordinate's.
 */
static double anchors_value(const Station *s, const Anchors *an, double t)
{
    int lo = 0, hi = an->n - 1;
    double tau, r, dr;

    if (an->n < 2)
        return harmonic_value(&s->h, t);
    if (t <= an->sub_t[0])
        return an->sub_v[0];
    if (t >= an->sub_t[hi])
        return an->sub_v[hi];
    while (hi - lo > 1) {           /* sub_t[lo] <= t < sub_t[hi] */
        int mid = (lo + hi) / 2;
        if (an->sub_t[mid] <= t)
            lo = mid;
        else
            hi = mid;
    }
    tau = an->ref_t[lo] + (t - an->sub_t[lo]) * (an->ref_t[hi] - an->ref_t[lo])
                          / (an->sub_t[hi] - an->sub_t[lo]);
    r = harmonic_value(&s->h, tau);
    dr = an->ref_v[hi] - an->ref_v[lo];
    if (fabs(dr) < 1e-9)
        return an->sub_v[lo];
    return an->sub_v[lo] + (r - an->ref_v[lo]) / dr * (an->sub_v[hi] - an->sub_v[lo]);
}

/* The station's level at t; an is the anchor set for subordinates. */
static double station_value(const Station *s, const Anchors *an, double t)
{
    return s->is_reference ? harmonic_value(&s->h, t) : anchors_value(s, an, t);
}

/* Levels at n samples from t, 3 minutes apart. */
static double *station_samples(const Station *s, double t, int n)
{
    double *v = malloc(sizeof(double) * (n > 0 ? n : 1));
    Anchors an = {0};
    int i;

    if (!s->is_reference)
        anchors_build(s, t, t + (double)n * STEP_MS, &an);
    for (i = 0; i < n; i++)
        v[i] = station_value(s, &an, t + (double)i * STEP_MS);
    if (!s->is_reference)
        anchors_free(&an);
    return v;
}

/*
 * The events in [t, t + 24 h): highs and lows (for currents, extremes of
 * either sign), then for currents the slacks, the zeros of the curve.
 */
static void station_events(const Station *s, double t, EventList *out)
{
    double end = t + DAY_MS;
    Anchors an = {0};
    int i;

    if (s->is_reference) {
        harmonic_extremes(&s->h, t, end, out);
    } else {
        anchors_build(s, t, end, &an);
        for (i = 0; i < an.n; i++) {
            if (an.kind[i] != EV_SLACK && an.sub_t[i] >= t && an.sub_t[i] < end)
                events_add(out, an.sub_t[i], an.sub_v[i], an.kind[i]);
        }
    }

    if (s->is_current) {
        double t0 = t, v0 = station_value(s, &an, t0);
        while (t0 < end) {
            double t1 = t0 + SCAN_MS, v1 = station_value(s, &an, t1);
            if ((v0 < 0) != (v1 < 0)) {
                double lo = t0, hi = t1, x;
                int rising = v0 < 0;
                while (hi - lo > 500.0) {
                    double mid = 0.5 * (lo + hi);
                    if ((station_value(s, &an, mid) < 0) == rising)
                        lo = mid;
                    else
                        hi = mid;
                }
                x = floor(0.5 * (lo + hi) + 0.5);
                if (x >= t && x < end)
                    events_add(out, x, station_value(s, &an, x), EV_SLACK);
            }
            t0 = t1;
            v0 = v1;
        }
    }
    if (!s->is_reference)
        anchors_free(&an);
}

static int is_current_units(int level_units)
{
    return strncmp(get_level_units(level_units), "knots", 5) == 0;
}

static double direction_or_zero(int d)
{
    return (d >= 0 && d <= 360) ? d : 0.0;
}

/*
 * Reads record number `record` of the file at path into a new Station, or
 * returns NULL.  Takes g_lock for libtcd.
 */
static Station *station_load(const char *path, int record)
{
    TIDE_RECORD *rec = malloc(sizeof *rec), *ref = malloc(sizeof *ref);
    ConstTable *tab;
    Station *s = NULL;

    pthread_mutex_lock(&g_lock);
    tab = open_file(path);
    if (tab != NULL && record >= 0 && read_tide_record(record, rec) == record) {
        int ok = 1;
        if (rec->header.record_type == REFERENCE_STATION)
            memcpy(ref, rec, sizeof *ref);
        else
            ok = rec->header.reference_station >= 0
                 && read_tide_record(rec->header.reference_station, ref)
                    == rec->header.reference_station;
        if (ok) {
            double add_scale = strcmp(get_level_units(rec->level_units), "feet") == 0
                               ? FEET_TO_METRES : 1.0;
            s = calloc(1, sizeof *s);
            s->name = dup_string(rec->header.name);
            s->ref_name = dup_string(ref->header.name);
            s->datum = dup_string(get_datum(rec->datum));
            s->lat = rec->header.latitude;
            s->lon = rec->header.longitude;
            s->is_reference = rec->header.record_type == REFERENCE_STATION;
            s->is_current = is_current_units(rec->level_units);
            s->flood_dir = direction_or_zero(rec->max_direction);
            s->ebb_dir = direction_or_zero(rec->min_direction);
            harmonics_from_record(&s->h, tab, ref);
            if (!s->is_reference) {
                s->high_time = hhmm_hours(rec->max_time_add) * HOUR_MS;
                s->low_time = hhmm_hours(rec->min_time_add) * HOUR_MS;
                s->has_flood_begins = rec->flood_begins != NULLSLACKOFFSET;
                s->has_ebb_begins = rec->ebb_begins != NULLSLACKOFFSET;
                s->flood_begins = hhmm_hours(rec->flood_begins) * HOUR_MS;
                s->ebb_begins = hhmm_hours(rec->ebb_begins) * HOUR_MS;
                /* A multiplier of 0 means none was given. */
                s->high_mul = rec->max_level_multiply != 0 ? rec->max_level_multiply : 1.0;
                s->low_mul = rec->min_level_multiply != 0 ? rec->min_level_multiply : 1.0;
                s->high_add = rec->max_level_add * add_scale;
                s->low_add = rec->min_level_add * add_scale;
            }
        }
    }
    pthread_mutex_unlock(&g_lock);
    free(rec);
    free(ref);
    return s;
}

static void station_free(Station *s)
{
    free(s->name);
    free(s->ref_name);
    free(s->datum);
    harmonics_free(&s->h);
    free(s);
}

/* ------------------------------------------------------------------ */
/* JNI helpers                                                         */
/* ------------------------------------------------------------------ */

static jfieldID peer_field(JNIEnv *env, jobject obj)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, cls, "mPeer", "J");
    (*env)->DeleteLocalRef(env, cls);
    return f;
}

static void *get_peer(JNIEnv *env, jobject obj)
{
    return (void *)(intptr_t)(*env)->GetLongField(env, obj, peer_field(env, obj));
}

static void set_peer(JNIEnv *env, jobject obj, void *p)
{
    (*env)->SetLongField(env, obj, peer_field(env, obj), (jlong)(intptr_t)p);
}

/* The file's strings are Latin-1; Java strings are UTF-16. */
static jstring latin1_to_jstring(JNIEnv *env, const char *s)
{
    jsize n = (jsize)strlen(s), i;
    jchar *buf = malloc(sizeof(jchar) * (n + 1));
    jstring js;
    for (i = 0; i < n; i++)
        buf[i] = (unsigned char)s[i];
    js = (*env)->NewString(env, buf, n);
    free(buf);
    return js;
}

static char *jstring_to_latin1(JNIEnv *env, jstring js)
{
    jsize n, i;
    const jchar *chars;
    char *s;

    if (js == NULL)
        return dup_string("");
    n = (*env)->GetStringLength(env, js);
    chars = (*env)->GetStringChars(env, js, NULL);
    s = malloc(n + 1);
    for (i = 0; i < n; i++)
        s[i] = chars[i] < 256 ? (char)chars[i] : '?';
    s[n] = 0;
    (*env)->ReleaseStringChars(env, js, chars);
    return s;
}

static char *jstring_to_path(JNIEnv *env, jstring js)
{
    const char *utf;
    char *s;

    if (js == NULL)
        return NULL;
    utf = (*env)->GetStringUTFChars(env, js, NULL);
    s = dup_string(utf);
    (*env)->ReleaseStringUTFChars(env, js, utf);
    return s;
}

static jobject box_long(JNIEnv *env, double ms)
{
    jclass cls = (*env)->FindClass(env, "java/lang/Long");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, cls, "valueOf", "(J)Ljava/lang/Long;");
    jobject o = (*env)->CallStaticObjectMethod(env, cls, valueOf, (jlong)floor(ms + 0.5));
    (*env)->DeleteLocalRef(env, cls);
    return o;
}

/* ------------------------------------------------------------------ */
/* HarmonicsFile                                                       */
/* ------------------------------------------------------------------ */

typedef struct {
    char *path;
    int next;           /* record number getNextStationRef reads next */
} FileInfo;

/* What a StationRef holds. */
typedef struct {
    char *path;
    int record;
    char *name, *tz;    /* Latin-1 */
    double lat, lon;
    int is_reference, is_current;
} RefInfo;

static RefInfo *ref_new(const char *path, int record, const char *name,
                        double lat, double lon, const char *tz,
                        int is_reference, int is_current)
{
    RefInfo *r = calloc(1, sizeof *r);
    r->path = path ? dup_string(path) : NULL;
    r->record = record;
    r->name = dup_string(name);
    r->tz = dup_string(tz);
    r->lat = lat;
    r->lon = lon;
    r->is_reference = is_reference;
    r->is_current = is_current;
    return r;
}

static void ref_free(RefInfo *r)
{
    free(r->path);
    free(r->name);
    free(r->tz);
    free(r);
}

JNIEXPORT void JNICALL
Java_com_weltevo_library_HarmonicsFile_init(JNIEnv *env, jobject self, jstring jpath)
{
    FileInfo *f = calloc(1, sizeof *f);
    f->path = jstring_to_path(env, jpath);
    pthread_mutex_lock(&g_lock);
    open_file(f->path);
    pthread_mutex_unlock(&g_lock);
    set_peer(env, self, f);
}

JNIEXPORT jobject JNICALL
Java_com_weltevo_library_HarmonicsFile_getNextStationRef(JNIEnv *env, jobject self)
{
    FileInfo *f = get_peer(env, self);
    TIDE_RECORD *rec;
    RefInfo *r = NULL;
    jobject obj = NULL;

    if (f == NULL)
        return NULL;
    rec = malloc(sizeof *rec);
    pthread_mutex_lock(&g_lock);
    if (open_file(f->path) != NULL
        && f->next < (int)get_tide_db_header().number_of_records
        && read_tide_record(f->next, rec) == f->next) {
        r = ref_new(f->path, rec->header.record_number, rec->header.name,
                    rec->header.latitude, rec->header.longitude,
                    get_tzfile(rec->header.tzfile),
                    rec->header.record_type == REFERENCE_STATION,
                    is_current_units(rec->level_units));
        f->next++;
    }
    pthread_mutex_unlock(&g_lock);
    free(rec);

    if (r != NULL) {
        /* The constructor's init(long) copies r into the new object's own peer. */
        jclass cls = (*env)->FindClass(env, "com/weltevo/library/StationRef");
        jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(JLjava/lang/String;Z)V");
        jstring name = latin1_to_jstring(env, r->name);
        obj = (*env)->NewObject(env, cls, ctor, (jlong)(intptr_t)r, name,
                                (jboolean)r->is_reference);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, cls);
        ref_free(r);
    }
    return obj;
}

JNIEXPORT void JNICALL
Java_com_weltevo_library_HarmonicsFile_free(JNIEnv *env, jobject self)
{
    FileInfo *f = get_peer(env, self);
    if (f != NULL) {
        set_peer(env, self, NULL);
        free(f->path);
        free(f);
    }
}

/* ------------------------------------------------------------------ */
/* StationRef                                                          */
/* ------------------------------------------------------------------ */

JNIEXPORT void JNICALL
Java_com_weltevo_library_StationRef_init__Ljava_lang_String_2ILjava_lang_String_2FFLjava_lang_String_2ZZ(
    JNIEnv *env, jobject self, jstring jpath, jint record, jstring jname,
    jfloat lat, jfloat lon, jstring jtz, jboolean reference, jboolean current)
{
    char *path = jstring_to_path(env, jpath);
    char *name = jstring_to_latin1(env, jname);
    char *tz = jstring_to_latin1(env, jtz);
    set_peer(env, self, ref_new(path, record, name, lat, lon, tz, reference, current));
    free(path);
    free(name);
    free(tz);
}

JNIEXPORT void JNICALL
Java_com_weltevo_library_StationRef_init__J(JNIEnv *env, jobject self, jlong peer)
{
    RefInfo *src = (RefInfo *)(intptr_t)peer;
    if (src != NULL)
        set_peer(env, self, ref_new(src->path, src->record, src->name, src->lat,
                                    src->lon, src->tz, src->is_reference,
                                    src->is_current));
}

JNIEXPORT void JNICALL
Java_com_weltevo_library_StationRef_free(JNIEnv *env, jobject self)
{
    RefInfo *r = get_peer(env, self);
    if (r != NULL) {
        set_peer(env, self, NULL);
        ref_free(r);
    }
}

JNIEXPORT jboolean JNICALL
Java_com_weltevo_library_StationRef_isCurrent(JNIEnv *env, jobject self)
{
    RefInfo *r = get_peer(env, self);
    return r != NULL && r->is_current;
}

JNIEXPORT jboolean JNICALL
Java_com_weltevo_library_StationRef_isReference(JNIEnv *env, jobject self)
{
    RefInfo *r = get_peer(env, self);
    return r != NULL && r->is_reference;
}

JNIEXPORT jfloat JNICALL
Java_com_weltevo_library_StationRef_getLatitude(JNIEnv *env, jobject self)
{
    RefInfo *r = get_peer(env, self);
    return r != NULL ? (jfloat)r->lat : 0;
}

JNIEXPORT jfloat JNICALL
Java_com_weltevo_library_StationRef_getLongitude(JNIEnv *env, jobject self)
{
    RefInfo *r = get_peer(env, self);
    return r != NULL ? (jfloat)r->lon : 0;
}

JNIEXPORT jstring JNICALL
Java_com_weltevo_library_StationRef_getName(JNIEnv *env, jobject self)
{
    RefInfo *r = get_peer(env, self);
    return r != NULL ? latin1_to_jstring(env, r->name) : NULL;
}

JNIEXPORT jint JNICALL
Java_com_weltevo_library_StationRef_getRecordNumber(JNIEnv *env, jobject self)
{
    RefInfo *r = get_peer(env, self);
    return r != NULL ? r->record : -1;
}

JNIEXPORT jstring JNICALL
Java_com_weltevo_library_StationRef_getTimeZone(JNIEnv *env, jobject self)
{
    RefInfo *r = get_peer(env, self);
    return r != NULL ? latin1_to_jstring(env, r->tz) : NULL;
}

/* ------------------------------------------------------------------ */
/* xtide.Station                                                       */
/* ------------------------------------------------------------------ */

JNIEXPORT void JNICALL
Java_com_weltevo_library_xtide_Station_init(JNIEnv *env, jobject self, jobject file, jlong peer)
{
    RefInfo *r = (RefInfo *)(intptr_t)peer;
    char *path = NULL;

    if (r == NULL)
        return;
    if (r->path != NULL) {
        path = dup_string(r->path);
    } else if (file != NULL) {
        jclass cls = (*env)->GetObjectClass(env, file);
        jmethodID m = (*env)->GetMethodID(env, cls, "getFilePath", "()Ljava/lang/String;");
        jstring js = (*env)->CallObjectMethod(env, file, m);
        path = jstring_to_path(env, js);
        (*env)->DeleteLocalRef(env, cls);
    }
    set_peer(env, self, station_load(path, r->record));
    free(path);
}

JNIEXPORT void JNICALL
Java_com_weltevo_library_xtide_Station_free(JNIEnv *env, jobject self)
{
    Station *s = get_peer(env, self);
    if (s != NULL) {
        set_peer(env, self, NULL);
        station_free(s);
    }
}

JNIEXPORT jstring JNICALL
Java_com_weltevo_library_xtide_Station_getStationName(JNIEnv *env, jobject self)
{
    Station *s = get_peer(env, self);
    return s != NULL ? latin1_to_jstring(env, s->name) : NULL;
}

JNIEXPORT jstring JNICALL
Java_com_weltevo_library_xtide_Station_getMetadataByName(JNIEnv *env, jobject self, jstring jkey)
{
    Station *s = get_peer(env, self);
    const char *key, *value = NULL;
    jstring out = NULL;

    if (s == NULL || jkey == NULL)
        return NULL;
    key = (*env)->GetStringUTFChars(env, jkey, NULL);
    if (strcmp(key, "Type") == 0)
        value = s->is_reference ? "Reference station" : "Subordinate station";
    else if (strcmp(key, "Reference") == 0)
        value = s->ref_name;
    else if (strcmp(key, "Datum") == 0)
        value = s->datum;
    (*env)->ReleaseStringUTFChars(env, jkey, key);
    if (value != NULL)
        out = latin1_to_jstring(env, value);
    return out;
}

static jobject rise_and_set(JNIEnv *env, jobject self, int moon, jlong time)
{
    Station *s = get_peer(env, self);
    jclass cls = (*env)->FindClass(env, "com/weltevo/library/IStation$RiseAndSet");
    jobject obj = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    int has_rise, has_set;
    double rise, set;

    if (s != NULL) {
        astro_rise_set(moon, (double)time, s->lat, s->lon, &has_rise, &rise, &has_set, &set);
        if (has_rise) {
            jobject v = box_long(env, rise);
            (*env)->SetObjectField(env, obj,
                (*env)->GetFieldID(env, cls, "riseTime", "Ljava/lang/Long;"), v);
            (*env)->DeleteLocalRef(env, v);
        }
        if (has_set) {
            jobject v = box_long(env, set);
            (*env)->SetObjectField(env, obj,
                (*env)->GetFieldID(env, cls, "setTime", "Ljava/lang/Long;"), v);
            (*env)->DeleteLocalRef(env, v);
        }
    }
    (*env)->DeleteLocalRef(env, cls);
    return obj;
}

JNIEXPORT jobject JNICALL
Java_com_weltevo_library_xtide_Station_getSunsetAndSunrise(JNIEnv *env, jobject self, jlong time)
{
    return rise_and_set(env, self, 0, time);
}

JNIEXPORT jobject JNICALL
Java_com_weltevo_library_xtide_Station_getMoonsetAndMoonrise(JNIEnv *env, jobject self, jlong time)
{
    return rise_and_set(env, self, 1, time);
}

JNIEXPORT jint JNICALL
Java_com_weltevo_library_xtide_Station_getMoonPhase(JNIEnv *env, jobject self, jlong time)
{
    return astro_moon_phase((double)time);
}

/* ------------------------------------------------------------------ */
/* xtide.Tide                                                          */
/* ------------------------------------------------------------------ */

JNIEXPORT jfloat JNICALL
Java_com_weltevo_library_xtide_Tide_getPrediction(JNIEnv *env, jobject self, jlong time)
{
    Station *s = get_peer(env, self);
    double v;
    Anchors an = {0};

    if (s == NULL)
        return NAN;
    if (s->is_reference)
        return (jfloat)harmonic_value(&s->h, (double)time);
    anchors_build(s, (double)time, (double)time, &an);
    v = anchors_value(s, &an, (double)time);
    anchors_free(&an);
    return (jfloat)v;
}

JNIEXPORT jfloatArray JNICALL
Java_com_weltevo_library_xtide_Tide_getArbitraryDaysTidePrediction(JNIEnv *env, jobject self,
                                                                    jlong time, jint days)
{
    Station *s = get_peer(env, self);
    int n = days > 0 ? days * SAMPLES_PER_DAY : 0, i;
    jfloatArray arr = (*env)->NewFloatArray(env, n);

    if (s != NULL && n > 0) {
        double *v = station_samples(s, (double)time, n);
        jfloat *f = malloc(sizeof(jfloat) * n);
        for (i = 0; i < n; i++)
            f[i] = (jfloat)v[i];
        (*env)->SetFloatArrayRegion(env, arr, 0, n, f);
        free(f);
        free(v);
    }
    return arr;
}

JNIEXPORT jfloatArray JNICALL
Java_com_weltevo_library_xtide_Tide_getWeekTidePrediction(JNIEnv *env, jobject self, jlong time)
{
    return Java_com_weltevo_library_xtide_Tide_getArbitraryDaysTidePrediction(env, self, time, 7);
}

/* A TideSample[] of the events of one kind. */
static jobjectArray tide_samples(JNIEnv *env, const EventList *l, int kind)
{
    jclass cls = (*env)->FindClass(env, "com/weltevo/library/ITide$TideSample");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(FJ)V");
    int i, n = 0, k = 0;
    jobjectArray arr;

    for (i = 0; i < l->n; i++)
        n += l->e[i].kind == kind;
    arr = (*env)->NewObjectArray(env, n, cls, NULL);
    for (i = 0; i < l->n; i++) {
        if (l->e[i].kind == kind) {
            jobject o = (*env)->NewObject(env, cls, ctor, (jfloat)l->e[i].value,
                                          (jlong)l->e[i].t);
            (*env)->SetObjectArrayElement(env, arr, k++, o);
            (*env)->DeleteLocalRef(env, o);
        }
    }
    (*env)->DeleteLocalRef(env, cls);
    return arr;
}

JNIEXPORT jobjectArray JNICALL
Java_com_weltevo_library_xtide_Tide_getDailyEvents(JNIEnv *env, jobject self, jlong time)
{
    Station *s = get_peer(env, self);
    EventList l = {0};
    jclass cls = (*env)->FindClass(env, "[Lcom/weltevo/library/ITide$TideSample;");
    jobjectArray out = (*env)->NewObjectArray(env, 2, cls, NULL);
    jobjectArray lows, highs;

    if (s != NULL)
        station_events(s, (double)time, &l);
    lows = tide_samples(env, &l, EV_LOW);
    highs = tide_samples(env, &l, EV_HIGH);
    (*env)->SetObjectArrayElement(env, out, 0, lows);
    (*env)->SetObjectArrayElement(env, out, 1, highs);
    free(l.e);
    return out;
}

/* ------------------------------------------------------------------ */
/* xtide.Current                                                       */
/* ------------------------------------------------------------------ */

/* A CurrentSample: flood direction for positive speeds, ebb for negative. */
static jobject current_sample(JNIEnv *env, jclass cls, jmethodID ctor,
                              const Station *s, double speed, double t)
{
    return (*env)->NewObject(env, cls, ctor, (jdouble)speed,
                             (jdouble)(speed < 0 ? s->ebb_dir : s->flood_dir),
                             (jlong)t);
}

#define CURRENT_SAMPLE "com/weltevo/library/ICurrent$CurrentSample"

JNIEXPORT jobject JNICALL
Java_com_weltevo_library_xtide_Current_getPrediction(JNIEnv *env, jobject self, jlong time)
{
    Station *s = get_peer(env, self);
    jclass cls;
    jobject o;
    double *v;

    if (s == NULL)
        return NULL;
    cls = (*env)->FindClass(env, CURRENT_SAMPLE);
    v = station_samples(s, (double)time, 1);
    o = current_sample(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(DDJ)V"),
                       s, v[0], (double)time);
    free(v);
    (*env)->DeleteLocalRef(env, cls);
    return o;
}

JNIEXPORT jobjectArray JNICALL
Java_com_weltevo_library_xtide_Current_getArbitraryDaysCurrentPrediction(JNIEnv *env, jobject self,
                                                                          jlong time, jint days)
{
    Station *s = get_peer(env, self);
    jclass cls = (*env)->FindClass(env, CURRENT_SAMPLE);
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(DDJ)V");
    int n = (days > 0 && s != NULL) ? days * SAMPLES_PER_DAY : 0, i;
    jobjectArray arr = (*env)->NewObjectArray(env, n, cls, NULL);

    if (n > 0) {
        double *v = station_samples(s, (double)time, n);
        for (i = 0; i < n; i++) {
            jobject o = current_sample(env, cls, ctor, s, v[i],
                                       (double)time + (double)i * STEP_MS);
            (*env)->SetObjectArrayElement(env, arr, i, o);
            (*env)->DeleteLocalRef(env, o);
        }
        free(v);
    }
    (*env)->DeleteLocalRef(env, cls);
    return arr;
}

JNIEXPORT jobjectArray JNICALL
Java_com_weltevo_library_xtide_Current_getWeekCurrentPrediction(JNIEnv *env, jobject self, jlong time)
{
    return Java_com_weltevo_library_xtide_Current_getArbitraryDaysCurrentPrediction(env, self, time, 7);
}

/*
 * A CurrentSample[] of flood maxima (want 0), ebb maxima (1) or slacks (2).
 * A flood maximum is a high of positive speed, an ebb maximum a low of
 * negative speed; weaker turns inside a flood or an ebb are neither.
 */
static jobjectArray current_events(JNIEnv *env, const Station *s, const EventList *l, int want)
{
    jclass cls = (*env)->FindClass(env, CURRENT_SAMPLE);
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(DDJ)V");
    int i, n = 0, k = 0, pass;
    jobjectArray arr = NULL;

    for (pass = 0; pass < 2; pass++) {
        for (i = 0; i < l->n; i++) {
            const Event *e = &l->e[i];
            int which = e->kind == EV_SLACK ? 2
                      : (e->kind == EV_HIGH && e->value > 0) ? 0
                      : (e->kind == EV_LOW && e->value < 0) ? 1 : -1;
            if (which != want)
                continue;
            if (pass == 0) {
                n++;
            } else {
                jobject o = current_sample(env, cls, ctor, s, e->value, e->t);
                (*env)->SetObjectArrayElement(env, arr, k++, o);
                (*env)->DeleteLocalRef(env, o);
            }
        }
        if (pass == 0)
            arr = (*env)->NewObjectArray(env, n, cls, NULL);
    }
    (*env)->DeleteLocalRef(env, cls);
    return arr;
}

static int event_time_order(const void *a, const void *b)
{
    double ta = ((const Event *)a)->t, tb = ((const Event *)b)->t;
    return ta < tb ? -1 : ta > tb;
}

JNIEXPORT jobjectArray JNICALL
Java_com_weltevo_library_xtide_Current_getDailyEvents(JNIEnv *env, jobject self, jlong time)
{
    Station *s = get_peer(env, self);
    EventList l = {0};
    jclass cls = (*env)->FindClass(env, "[L" CURRENT_SAMPLE ";");
    jobjectArray out = (*env)->NewObjectArray(env, 3, cls, NULL);
    int i;

    if (s != NULL) {
        station_events(s, (double)time, &l);
        qsort(l.e, l.n, sizeof(Event), event_time_order);
    }
    for (i = 0; i < 3; i++) {
        jobjectArray a = current_events(env, s, &l, i);
        (*env)->SetObjectArrayElement(env, out, i, a);
        (*env)->DeleteLocalRef(env, a);
    }
    free(l.e);
    return out;
}
