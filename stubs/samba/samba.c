/*
 * Stand-in for the native SMB library "samba" (libsamba.so) behind
 * com.zennolor.samba.SmbCifs, which is not in the repo. It implements every
 * native method of SmbCifs over Debian's libsmbclient, following how the app's
 * callers use them (shared/notes/photos.md §5, upload.md §10), not the declared
 * parameter names.
 *
 * Sessions: each logon creates its own libsmbclient context (SMBCCTX), kept in
 * a table whose index + 1 is stored in the instance's `sid` field. The table
 * lock is held only briefly, never across network I/O or Java callbacks, so
 * instances run concurrently and a readFile callback may use another instance.
 * A session is freed by logoff (once no call is still using it), or at a later
 * logon once its SmbCifs object has been garbage collected.
 *
 * Debian's libsmbclient is built without its thread support (smbc_thread_posix
 * is not exported), and its per-call scratch memory is process-global, so every
 * libsmbclient call is made under one lock (CALL/SMB below). The lock is held for
 * one call only, never across a Java callback, so sessions still interleave.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <libsmbclient.h>
#include <pthread.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <arpa/inet.h>

struct creds { char host[256], user[256], pass[256], share[256]; };

struct sess {
    struct creds cr;            /* first, so the auth callback can take either */
    SMBCCTX *ctx;
    jweak owner;                /* the SmbCifs object */
    int refs, closed;
    char err[512];              /* last error of this instance, "" = none */
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;    /* session table */
static pthread_mutex_t smblock = PTHREAD_MUTEX_INITIALIZER; /* every libsmbclient call */
#define SMB(x) ({ pthread_mutex_lock(&smblock); __typeof__(x) r_ = (x); pthread_mutex_unlock(&smblock); r_; })
#define CALL(c, fn, ...) SMB(smbc_getFunction##fn(c)(c, __VA_ARGS__))
static struct sess **tab;
static int ntab;
static volatile int cancelled;  /* cancelFile: transfers fail until next logon */

/* ---- libsmbclient contexts ---- */

static void auth(SMBCCTX *c, const char *srv, const char *shr, char *wg, int wglen,
                 char *un, int unlen, char *pw, int pwlen)
{
    struct creds *cr = smbc_getOptionUserData(c);
    snprintf(un, unlen, "%s", cr->user);   /* "" = anonymous (guest) */
    snprintf(pw, pwlen, "%s", cr->pass);
}

static SMBCCTX *new_ctx(struct creds *cr)
{
    pthread_mutex_lock(&smblock);
    SMBCCTX *c = smbc_new_context();
    if (c) {
        smbc_setOptionUserData(c, cr);
        smbc_setFunctionAuthDataWithContext(c, auth);
        smbc_setOptionNoAutoAnonymousLogin(c, 1); /* a wrong password must fail */
        smbc_setOptionFullTimeNames(c, 1);        /* CREATE_TIME etc. in setxattr */
        if (!smbc_init_context(c)) {
            smbc_free_context(c, 0);
            c = NULL;
        }
    }
    pthread_mutex_unlock(&smblock);
    return c;
}

static void free_ctx(SMBCCTX *c)
{
    if (!c)
        return;
    pthread_mutex_lock(&smblock);
    smbc_free_context(c, 1);
    pthread_mutex_unlock(&smblock);
}

/* smb://host/share/<dir>/<name>: empty and repeated '/' dropped, each segment
 * percent-encoded (libsmbclient decodes it; names are UTF-8). */
static void seg(char **p, const char *s)
{
    while (*s) {
        while (*s == '/')
            s++;
        if (!*s)
            break;
        *(*p)++ = '/';
        for (; *s && *s != '/'; s++) {
            unsigned char c = *s;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
                strchr("-._~", c))
                *(*p)++ = c;
            else
                *p += sprintf(*p, "%%%02X", c);
        }
    }
    **p = 0;
}

static char *mkurl(struct creds *cr, const char *dir, const char *name)
{
    char *u = malloc(16 + strlen(cr->host) + 3 * (strlen(cr->share) + strlen(dir) + strlen(name) + 3));
    char *p = u + sprintf(u, "smb://%s", cr->host);
    seg(&p, cr->share);
    seg(&p, dir);
    seg(&p, name);
    return u;
}

/* ---- JNI helpers ---- */

/* Java String -> malloc'd UTF-8 (real UTF-8, not JNI's modified UTF-8). */
static char *jstr(JNIEnv *e, jstring s)
{
    if (!s)
        return strdup("");
    jclass k = (*e)->GetObjectClass(e, s);
    jstring cs = (*e)->NewStringUTF(e, "UTF-8");
    jbyteArray b = (*e)->CallObjectMethod(e, s, (*e)->GetMethodID(e, k, "getBytes", "(Ljava/lang/String;)[B"), cs);
    jsize n = (*e)->GetArrayLength(e, b);
    char *r = malloc(n + 1);
    (*e)->GetByteArrayRegion(e, b, 0, n, (jbyte *)r);
    r[n] = 0;
    (*e)->DeleteLocalRef(e, b);
    (*e)->DeleteLocalRef(e, cs);
    (*e)->DeleteLocalRef(e, k);
    return r;
}

static jbyteArray mkbytes(JNIEnv *e, const char *s)
{
    jsize n = strlen(s);
    jbyteArray b = (*e)->NewByteArray(e, n);
    (*e)->SetByteArrayRegion(e, b, 0, n, (const jbyte *)s);
    return b;
}

/* UTF-8 -> Java String */
static jstring mkstr(JNIEnv *e, const char *s)
{
    jclass k = (*e)->FindClass(e, "java/lang/String");
    jbyteArray b = mkbytes(e, s);
    jstring cs = (*e)->NewStringUTF(e, "UTF-8");
    jstring r = (*e)->NewObject(e, k, (*e)->GetMethodID(e, k, "<init>", "([BLjava/lang/String;)V"), b, cs);
    (*e)->DeleteLocalRef(e, b);
    (*e)->DeleteLocalRef(e, cs);
    (*e)->DeleteLocalRef(e, k);
    return r;
}

static void seti(JNIEnv *e, jobject o, const char *f, jint v)
{
    jclass k = (*e)->GetObjectClass(e, o);
    (*e)->SetIntField(e, o, (*e)->GetFieldID(e, k, f, "I"), v);
    (*e)->DeleteLocalRef(e, k);
}

static void seto(JNIEnv *e, jobject o, const char *f, const char *sig, jobject v)
{
    jclass k = (*e)->GetObjectClass(e, o);
    (*e)->SetObjectField(e, o, (*e)->GetFieldID(e, k, f, sig), v);
    (*e)->DeleteLocalRef(e, v);
    (*e)->DeleteLocalRef(e, k);
}

static jint geti(JNIEnv *e, jobject o, const char *f)
{
    jclass k = (*e)->GetObjectClass(e, o);
    jint v = (*e)->GetIntField(e, o, (*e)->GetFieldID(e, k, f, "I"));
    (*e)->DeleteLocalRef(e, k);
    return v;
}

static jint static_int(JNIEnv *e, jobject o, const char *f)
{
    jclass k = (*e)->GetObjectClass(e, o);
    jint v = (*e)->GetStaticIntField(e, k, (*e)->GetStaticFieldID(e, k, f, "I"));
    (*e)->DeleteLocalRef(e, k);
    return v;
}

/* FILETIME (100 ns since 1601) <-> Unix time */
static void setft(JNIEnv *e, jobject o, const char *low, const char *high, struct timespec t)
{
    long long v = (t.tv_sec || t.tv_nsec) ? (t.tv_sec + 11644473600LL) * 10000000LL + t.tv_nsec / 100 : 0;
    seti(e, o, low, (jint)(unsigned int)v);
    seti(e, o, high, (jint)(v >> 32));
}

static long long getft(JNIEnv *e, jobject o, const char *low, const char *high)
{
    unsigned long long v = ((unsigned long long)(unsigned int)geti(e, o, high) << 32) | (unsigned int)geti(e, o, low);
    return v ? (long long)(v / 10000000ULL) - 11644473600LL : 0;
}

/* A FileInfo with both the Strings and the UTF-8 byte arrays set.
 * t = creation, access, write, change. */
static jobject mkinfo(JNIEnv *e, const char *name, const char *path, int attrs,
                      unsigned long long size, const struct timespec *t)
{
    jclass k = (*e)->FindClass(e, "com/zennolor/samba/FileInfo");
    jobject o = (*e)->NewObject(e, k, (*e)->GetMethodID(e, k, "<init>", "()V"));
    (*e)->DeleteLocalRef(e, k);
    seto(e, o, "fileNameByte", "[B", mkbytes(e, name));
    seto(e, o, "pathByte", "[B", mkbytes(e, path));
    seto(e, o, "fileName", "Ljava/lang/String;", mkstr(e, name));
    seto(e, o, "path", "Ljava/lang/String;", mkstr(e, path));
    seti(e, o, "fileNameLength", strlen(name));
    seti(e, o, "directory", (attrs & SMBC_DOS_MODE_DIRECTORY) ? 1 : 0);
    seti(e, o, "extFileAttributes", attrs);
    seti(e, o, "lowEndOfFile", (jint)(unsigned int)size);
    seti(e, o, "highEndOfFile", (jint)(size >> 32));
    jclass c = (*e)->GetObjectClass(e, o);
    (*e)->SetLongField(e, o, (*e)->GetFieldID(e, c, "fileSize", "J"), (jlong)size);
    (*e)->DeleteLocalRef(e, c);
    setft(e, o, "lowCreationTime", "highCreationTime", t[0]);
    setft(e, o, "lowLastAccessTime", "highLastAccessTime", t[1]);
    setft(e, o, "lowLastWriteTime", "highLastWriteTime", t[2]);
    setft(e, o, "lowLastChangeTime", "highLastChangeTime", t[3]);
    return o;
}

static jobject new_list(JNIEnv *e)
{
    jclass k = (*e)->FindClass(e, "java/util/ArrayList");
    jobject l = (*e)->NewObject(e, k, (*e)->GetMethodID(e, k, "<init>", "()V"));
    (*e)->DeleteLocalRef(e, k);
    return l;
}

static void list_add(JNIEnv *e, jobject l, jobject o)
{
    jclass k = (*e)->GetObjectClass(e, l);
    (*e)->CallBooleanMethod(e, l, (*e)->GetMethodID(e, k, "add", "(Ljava/lang/Object;)Z"), o);
    (*e)->DeleteLocalRef(e, k);
    (*e)->DeleteLocalRef(e, o);
}

/* ---- session table ---- */

static void destroy(JNIEnv *e, struct sess *s)
{
    free_ctx(s->ctx);
    (*e)->DeleteWeakGlobalRef(e, s->owner);
    free(s);
}

/* The instance's session with a reference taken, or NULL when it has none. */
static struct sess *get(JNIEnv *e, jobject self)
{
    pthread_mutex_lock(&lock);
    int sid = geti(e, self, "sid");
    struct sess *s = (sid > 0 && sid <= ntab) ? tab[sid - 1] : NULL;
    if (s)
        s->refs++;
    pthread_mutex_unlock(&lock);
    return s;
}

static void put(JNIEnv *e, struct sess *s)
{
    pthread_mutex_lock(&lock);
    int last = --s->refs == 0 && s->closed;
    pthread_mutex_unlock(&lock);
    if (last)
        destroy(e, s);
}

/* Takes slot i out of the table (lock held); returns s if nobody uses it. */
static struct sess *unlink_slot(int i)
{
    struct sess *s = tab[i];
    tab[i] = NULL;
    s->closed = 1;
    return s->refs == 0 ? s : NULL;
}

static void fail(struct sess *s, const char *what)
{
    snprintf(s->err, sizeof s->err, "%s: %s", what, errno ? strerror(errno) : "failed");
}

/* Start of every per-instance call: the session, with its last error cleared;
 * NULL without a session (or when logon could not even set up a context). */
static struct sess *begin(JNIEnv *e, jobject self)
{
    struct sess *s = get(e, self);
    if (s && !s->ctx) {
        put(e, s);
        return NULL;
    }
    if (s)
        s->err[0] = 0;
    return s;
}

static int transfer_stopped(struct sess *s)
{
    if (!cancelled && !s->closed)
        return 0;
    snprintf(s->err, sizeof s->err, "transfer cancelled");
    return 1;
}

/* ---- SmbCifs natives ---- */

#define FN(name) JNICALL Java_com_zennolor_samba_SmbCifs_##name

JNIEXPORT void FN(logoff)(JNIEnv *e, jobject self)
{
    struct sess *s = NULL;
    pthread_mutex_lock(&lock);
    int sid = geti(e, self, "sid");
    if (sid > 0 && sid <= ntab && tab[sid - 1])
        s = unlink_slot(sid - 1);
    seti(e, self, "sid", 0);
    pthread_mutex_unlock(&lock);
    if (s)
        destroy(e, s);
}

/* logon(host, user, password): 3 = logged on. An empty user logs on as guest. */
JNIEXPORT jint FN(logon)(JNIEnv *e, jobject self, jstring host, jstring user, jstring pass)
{
    Java_com_zennolor_samba_SmbCifs_logoff(e, self);
    cancelled = 0;

    /* Free the sessions of SmbCifs objects that were collected without logoff. */
    for (int i = 0; i < ntab; i++) {
        struct sess *dead = NULL;
        pthread_mutex_lock(&lock);
        if (tab[i] && (*e)->IsSameObject(e, tab[i]->owner, NULL))
            dead = unlink_slot(i);
        pthread_mutex_unlock(&lock);
        if (dead)
            destroy(e, dead);
    }

    struct sess *s = calloc(1, sizeof *s);
    char *h = jstr(e, host), *u = jstr(e, user), *p = jstr(e, pass);
    snprintf(s->cr.host, sizeof s->cr.host, "%s", h);
    snprintf(s->cr.user, sizeof s->cr.user, "%s", u);
    snprintf(s->cr.pass, sizeof s->cr.pass, "%s", p);
    free(h), free(u), free(p);
    s->owner = (*e)->NewWeakGlobalRef(e, self);
    s->refs = 1;

    pthread_mutex_lock(&lock);
    int i = 0;
    while (i < ntab && tab[i])
        i++;
    if (i == ntab) {
        tab = realloc(tab, (ntab + 16) * sizeof *tab);
        memset(tab + ntab, 0, 16 * sizeof *tab);
        ntab += 16;
    }
    tab[i] = s;
    seti(e, self, "sid", i + 1);
    pthread_mutex_unlock(&lock);

    /* Logging on = listing the host's shares with these credentials. */
    int ok = 0;
    errno = 0;
    s->ctx = new_ctx(&s->cr);
    if (s->ctx) {
        char *url = malloc(strlen(s->cr.host) + 8);
        sprintf(url, "smb://%s/", s->cr.host);
        SMBCFILE *d = CALL(s->ctx, Opendir, url);
        free(url);
        if (d) {
            CALL(s->ctx, Closedir, d);
            ok = 1;
        }
    }
    if (!ok)
        fail(s, "logon");
    put(e, s);
    return ok ? 3 : 0;
}

/* connectShare(share): 1 = connected. Later paths are relative to it. */
JNIEXPORT jint FN(connectShare)(JNIEnv *e, jobject self, jstring share)
{
    struct sess *s = begin(e, self);
    if (!s)
        return 0;
    char *sh = jstr(e, share);
    struct creds c = s->cr;
    snprintf(c.share, sizeof c.share, "%s", sh);
    free(sh);
    char *url = mkurl(&c, "", "");
    errno = 0;
    SMBCFILE *d = c.share[0] ? CALL(s->ctx, Opendir, url) : NULL;
    free(url);
    if (d) {
        CALL(s->ctx, Closedir, d);
        memcpy(s->cr.share, c.share, sizeof c.share);
    } else {
        s->cr.share[0] = 0;
        fail(s, "connectShare");
    }
    put(e, s);
    return d ? 1 : 0;
}

/* The host's shares, whatever the path. directory holds the share type:
 * 0 disk, 1 printer, 2 device, 3 IPC. */
JNIEXPORT jobject FN(obtainFolderShare)(JNIEnv *e, jobject self, jstring path)
{
    struct sess *s = begin(e, self);
    if (!s)
        return NULL;
    char *url = malloc(strlen(s->cr.host) + 8);
    sprintf(url, "smb://%s/", s->cr.host);
    errno = 0;
    SMBCFILE *d = CALL(s->ctx, Opendir, url);
    free(url);
    jobject list = NULL;
    if (d) {
        list = new_list(e);
        struct smbc_dirent *de;
        struct timespec t[4] = {{0}};
        while ((de = CALL(s->ctx, Readdir, d))) {
            int type = de->smbc_type == SMBC_FILE_SHARE ? 0 : de->smbc_type == SMBC_PRINTER_SHARE ? 1 :
                       de->smbc_type == SMBC_COMMS_SHARE ? 2 : de->smbc_type == SMBC_IPC_SHARE ? 3 : -1;
            if (type < 0)
                continue;
            jobject o = mkinfo(e, de->name, "", 0, 0, t);
            seti(e, o, "directory", type);
            list_add(e, list, o);
        }
        CALL(s->ctx, Closedir, d);
    } else {
        fail(s, "obtainFolderShare");
    }
    put(e, s);
    return list;
}

/* Lists dir with libsmbclient's readdirplus2 (the one call that reports the
 * creation time as the server keeps it): every entry into a new list, or, when
 * name is given, just the entry of that name (NULL if none). */
static jobject scan(JNIEnv *e, struct sess *s, const char *dir, const char *name)
{
    char *url = mkurl(&s->cr, dir, "");
    errno = 0;
    SMBCFILE *d = s->cr.share[0] ? CALL(s->ctx, Opendir, url) : NULL;
    free(url);
    if (!d)
        return NULL;
    jobject r = name ? NULL : new_list(e);
    const struct libsmb_file_info *fi;
    struct stat st;
    while ((fi = CALL(s->ctx, ReaddirPlus2, d, &st))) {
        if (!strcmp(fi->name, ".") || !strcmp(fi->name, "..") || (name && strcasecmp(fi->name, name)))
            continue;
        struct timespec t[4] = {fi->btime_ts, fi->atime_ts, fi->mtime_ts, fi->ctime_ts};
        jobject o = mkinfo(e, fi->name, dir, fi->attrs, fi->size, t);
        if (name) {
            r = o;
            break;
        }
        list_add(e, r, o);
    }
    CALL(s->ctx, Closedir, d);
    if (name && !r)
        errno = ENOENT;
    return r;
}

/* The whole folder in one page (endOfSearch is set); null if it can't be listed. */
JNIEXPORT jobject FN(obtainItemListFirst)(JNIEnv *e, jobject self, jstring jpath)
{
    seti(e, self, "endOfSearch", 1);
    struct sess *s = begin(e, self);
    if (!s)
        return NULL;
    char *path = jstr(e, jpath);
    jobject list = scan(e, s, path, NULL);
    if (!list)
        fail(s, "obtainItemList");
    free(path);
    put(e, s);
    return list;
}

JNIEXPORT jobject FN(obtainItemListNext)(JNIEnv *e, jobject self, jstring path)
{
    seti(e, self, "endOfSearch", 1);
    return NULL;
}

/* Nothing stays open between the listing calls. */
JNIEXPORT jint FN(closeSearch)(JNIEnv *e, jobject self, jstring path)
{
    return 1;
}

/* readAttributesFile(dir, type, name): null when it does not exist. The name is
 * looked up in a listing of dir, so this takes as long as listing dir. */
JNIEXPORT jobject FN(readAttributesFile)(JNIEnv *e, jobject self, jstring jdir, jint type, jstring jname)
{
    struct sess *s = begin(e, self);
    if (!s)
        return NULL;
    char *dir = jstr(e, jdir), *name = jstr(e, jname);
    char *full = malloc(strlen(dir) + strlen(name) + 2);   /* a name may hold '/' */
    sprintf(full, "%s/%s", dir, name);
    for (char *p = full + strlen(full) - 1; p > full && *p == '/'; p--)
        *p = 0;
    char *leaf = strrchr(full, '/');
    *leaf++ = 0;
    jobject o = leaf[0] ? scan(e, s, full, leaf) : NULL;
    if (!o)
        fail(s, "readAttributesFile");
    free(dir), free(name), free(full);
    put(e, s);
    return o;
}

/* Writes the creation/access/write/change times of finf (0 = leave as is).
 * The server keeps whole seconds; it does not let the change time be set. */
JNIEXPORT jint FN(setAttributesFile)(JNIEnv *e, jobject self, jstring jdir, jint type, jstring jname, jobject finf)
{
    struct sess *s = begin(e, self);
    if (!s)
        return 0;
    char *dir = jstr(e, jdir), *name = jstr(e, jname), *url = mkurl(&s->cr, dir, name);
    static const char *f[4][3] = {
        {"CREATE_TIME", "lowCreationTime", "highCreationTime"},
        {"ACCESS_TIME", "lowLastAccessTime", "highLastAccessTime"},
        {"WRITE_TIME", "lowLastWriteTime", "highLastWriteTime"},
        {"CHANGE_TIME", "lowLastChangeTime", "highLastChangeTime"}};
    char v[256] = "MODE:0";     /* 0 = attributes unchanged */
    for (int i = 0; finf && i < 4; i++) {
        long long t = getft(e, finf, f[i][1], f[i][2]);
        if (t)
            sprintf(v + strlen(v), ",%s:%lld", f[i][0], t);
    }
    errno = 0;
    int r = s->cr.share[0] && name[0] ?
            CALL(s->ctx, Setxattr, url, "system.dos_attr.*", v, strlen(v), 0) : -1;
    if (r < 0)
        fail(s, "setAttributesFile");
    free(dir), free(name), free(url);
    put(e, s);
    return r < 0 ? 0 : 1;
}

/* readFile(dir, name, expectedSize, cb): cb.callBack(chunk, totalSize,
 * offsetAfterChunk, name) on this thread, chunks of at most MAX_READ_SIZE;
 * an empty file gives one empty chunk. 1 = success, 0 = failure. */
JNIEXPORT jint FN(readFile)(JNIEnv *e, jobject self, jstring jdir, jstring jname, jint size, jobject cb)
{
    struct sess *s = begin(e, self);
    if (!s)
        return 0;
    char *dir = jstr(e, jdir), *name = jstr(e, jname), *url = mkurl(&s->cr, dir, name);
    SMBCCTX *c = s->ctx;
    int ok = 0;
    errno = 0;
    SMBCFILE *f = NULL;
    struct stat st;
    if (!transfer_stopped(s) && s->cr.share[0] && (f = CALL(c, Open, url, O_RDONLY, 0)) &&
        CALL(c, Fstat, f, &st) == 0) {
        jclass k = (*e)->GetObjectClass(e, cb);
        jmethodID m = (*e)->GetMethodID(e, k, "callBack", "([BIILjava/lang/String;)V");
        (*e)->DeleteLocalRef(e, k);
        long long total = st.st_size, off = 0, max = static_int(e, self, "MAX_READ_SIZE");
        char *buf = malloc(max > 0 ? max : 1);
        ok = 1;
        do {
            long long want = total - off < max ? total - off : max, n = 0;
            while (ok && n < want) {
                ssize_t r = CALL(c, Read, f, buf + n, want - n);
                if (r <= 0 || transfer_stopped(s))
                    ok = 0;
                else
                    n += r;
            }
            if (!ok)
                break;
            off += n;
            jbyteArray b = (*e)->NewByteArray(e, n);
            (*e)->SetByteArrayRegion(e, b, 0, n, (const jbyte *)buf);
            (*e)->CallVoidMethod(e, cb, m, b, (jint)total, (jint)off, jname);
            (*e)->DeleteLocalRef(e, b);
            if ((*e)->ExceptionCheck(e))
                ok = 0;
        } while (ok && off < total);
        free(buf);
        if (!ok && !s->err[0])
            fail(s, "readFile");
    } else if (!s->err[0]) {
        fail(s, "readFile");
    }
    if (f)
        CALL(c, Close, f);
    free(dir), free(name), free(url);
    put(e, s);
    return ok;
}

/* uploadFile(dir, name, size, cb): creates or overwrites dir/name with size
 * bytes pulled through cb.callBackUpload(offset, len) (null = abort). 1 = success. */
JNIEXPORT jint FN(uploadFile)(JNIEnv *e, jobject self, jstring jdir, jstring jname, jlong size, jobject cb)
{
    struct sess *s = begin(e, self);
    if (!s)
        return 0;
    char *dir = jstr(e, jdir), *name = jstr(e, jname), *url = mkurl(&s->cr, dir, name);
    SMBCCTX *c = s->ctx;
    int ok = 0;
    errno = 0;
    SMBCFILE *f = NULL;
    if (!transfer_stopped(s) && s->cr.share[0] && name[0] &&
        (f = CALL(c, Open, url, O_WRONLY | O_CREAT | O_TRUNC, 0644))) {
        jclass k = (*e)->GetObjectClass(e, cb);
        jmethodID m = (*e)->GetMethodID(e, k, "callBackUpload", "(JI)[B");
        (*e)->DeleteLocalRef(e, k);
        long long off = 0, max = static_int(e, self, "MAX_WRITE_SIZE");
        char *buf = malloc(max > 0 ? max : 1);
        ok = 1;
        while (ok && off < size) {
            jint len = size - off < max ? size - off : max;
            jbyteArray b = transfer_stopped(s) ? NULL : (*e)->CallObjectMethod(e, cb, m, (jlong)off, len);
            if (!b || (*e)->ExceptionCheck(e)) {
                ok = 0;
                break;
            }
            jint n = (*e)->GetArrayLength(e, b);
            if (n > len)
                n = len;    /* the callback pads past the end */
            (*e)->GetByteArrayRegion(e, b, 0, n, (jbyte *)buf);
            (*e)->DeleteLocalRef(e, b);
            if (n <= 0)
                ok = 0;
            for (jint w = 0; ok && w < n;) {
                ssize_t r = CALL(c, Write, f, buf + w, n - w);
                if (r <= 0)
                    ok = 0;
                else
                    w += r;
            }
            off += n;
        }
        free(buf);
    }
    if (f && CALL(c, Close, f) < 0)
        ok = 0;
    if (!ok && !s->err[0])
        fail(s, "uploadFile");
    free(dir), free(name), free(url);
    put(e, s);
    return ok;
}

/* One file (type 0) or empty folder (type 1). Nonzero = deleted. */
static int delete1(struct sess *s, const char *dir, int type, const char *name)
{
    char *url = mkurl(&s->cr, dir, name);
    errno = 0;
    int r = s->cr.share[0] && name[0] ?
            (type == 1 ? CALL(s->ctx, Rmdir, url) : CALL(s->ctx, Unlink, url)) : -1;
    if (r < 0)
        fail(s, "delete");
    free(url);
    return r == 0;
}

JNIEXPORT jint FN(deleteItem)(JNIEnv *e, jobject self, jstring jdir, jint type, jstring jname)
{
    struct sess *s = begin(e, self);
    if (!s)
        return 0;
    char *dir = jstr(e, jdir), *name = jstr(e, jname);
    int ok = delete1(s, dir, type, name);
    free(dir), free(name);
    put(e, s);
    return ok;
}

/* deleteItems(dir, type, names): 1 when every String in names was deleted. */
JNIEXPORT jint FN(deleteItems)(JNIEnv *e, jobject self, jstring jdir, jint type, jobjectArray data)
{
    struct sess *s = begin(e, self);
    if (!s)
        return 0;
    char *dir = jstr(e, jdir);
    int ok = 1, n = data ? (*e)->GetArrayLength(e, data) : 0;
    jclass str = (*e)->FindClass(e, "java/lang/String");
    for (int i = 0; i < n; i++) {
        jobject o = (*e)->GetObjectArrayElement(e, data, i);
        if (o && (*e)->IsInstanceOf(e, o, str)) {
            char *name = jstr(e, o);
            ok &= delete1(s, dir, type, name);
            free(name);
        } else {
            ok = 0;
        }
        (*e)->DeleteLocalRef(e, o);
    }
    free(dir);
    put(e, s);
    return ok;
}

JNIEXPORT jint FN(renameItem)(JNIEnv *e, jobject self, jstring jdir, jstring jold, jstring jnew)
{
    struct sess *s = begin(e, self);
    if (!s)
        return 0;
    char *dir = jstr(e, jdir), *o = jstr(e, jold), *n = jstr(e, jnew);
    char *u1 = mkurl(&s->cr, dir, o), *u2 = mkurl(&s->cr, dir, n);
    errno = 0;
    int r = s->cr.share[0] && o[0] && n[0] ? CALL(s->ctx, Rename, u1, s->ctx, u2) : -1;
    if (r < 0)
        fail(s, "renameItem");
    free(dir), free(o), free(n), free(u1), free(u2);
    put(e, s);
    return r == 0;
}

JNIEXPORT jint FN(createNewFolder)(JNIEnv *e, jobject self, jstring jdir, jstring jname)
{
    struct sess *s = begin(e, self);
    if (!s)
        return 0;
    char *dir = jstr(e, jdir), *name = jstr(e, jname), *url = mkurl(&s->cr, dir, name);
    errno = 0;
    int r = s->cr.share[0] && name[0] ? CALL(s->ctx, Mkdir, url, 0755) : -1;
    if (r < 0)
        fail(s, "createNewFolder");
    free(dir), free(name), free(url);
    put(e, s);
    return r == 0;
}

/* The app passes its package name; nothing here depends on it. */
JNIEXPORT void FN(settext)(JNIEnv *e, jobject self, jstring text)
{
}

/* The last call's error on this instance; null when it had none, or when the
 * instance has no session. */
JNIEXPORT jstring FN(getErrorMessage)(JNIEnv *e, jobject self)
{
    struct sess *s = get(e, self);
    if (!s)
        return NULL;
    jstring r = s->err[0] ? mkstr(e, s->err) : NULL;
    put(e, s);
    return r;
}

/* Makes running and later transfers of every instance fail until the next logon. */
JNIEXPORT void FN(cancelFile)(JNIEnv *e, jobject self)
{
    cancelled = 1;
}

/* ---- streaming server: GET /<url-encoded path>/<url-encoded name> from the share ---- */

static struct {
    pthread_mutex_t m;
    int fd, running;
    volatile int gen;           /* bumped by stop: connections of an older one end */
    pthread_t th;
    struct creds cr;
} srv = {PTHREAD_MUTEX_INITIALIZER};

struct conn { int fd, gen; struct creds cr; };

static void urldecode(char *s)
{
    char *o = s;
    for (; *s; s++) {
        unsigned int c;
        if (*s == '%' && sscanf(s + 1, "%2x", &c) == 1)
            *o++ = c, s += 2;
        else
            *o++ = *s == '+' ? ' ' : *s;
    }
    *o = 0;
}

static int sendall(int fd, const char *p, size_t n)
{
    while (n) {
        ssize_t r = send(fd, p, n, MSG_NOSIGNAL);
        if (r <= 0)
            return -1;
        p += r, n -= r;
    }
    return 0;
}

static const char *ctype(const char *path)
{
    const char *x = strrchr(path, '.');
    if (x && !strcasecmp(x, ".mov"))
        return "video/quicktime";
    if (x && !strcasecmp(x, ".3gp"))
        return "video/3gpp";
    return "video/mp4";
}

static void *serve(void *arg)
{
    struct conn *k = arg;
    char req[8192] = "", method[16], target[4096], head[512];
    int n = 0;
    while (n < (int)sizeof req - 1 && !strstr(req, "\r\n\r\n")) {
        ssize_t r = recv(k->fd, req + n, sizeof req - 1 - n, 0);
        if (r <= 0)
            break;
        req[n += r] = 0;
    }
    req[n] = 0;
    SMBCCTX *c = NULL;
    SMBCFILE *f = NULL;
    struct stat st;
    if (sscanf(req, "%15s %4095s", method, target) != 2 || (strcmp(method, "GET") && strcmp(method, "HEAD"))) {
        sendall(k->fd, head, sprintf(head, "HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"));
        goto out;
    }
    strtok(target, "?#");
    urldecode(target);
    char *url = mkurl(&k->cr, target, "");
    if (!(c = new_ctx(&k->cr)) || !(f = CALL(c, Open, url, O_RDONLY, 0)) ||
        CALL(c, Fstat, f, &st) < 0) {
        free(url);
        sendall(k->fd, head, sprintf(head, "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"));
        goto out;
    }
    free(url);
    long long size = st.st_size, a = 0, b = size - 1;
    char *rg = strcasestr(req, "\nRange:");
    int partial = 0;
    if (rg) {
        rg += 7;
        while (*rg == ' ')
            rg++;
        long long x, y;
        if (sscanf(rg, "bytes=-%lld", &x) == 1)
            a = x < size ? size - x : 0, partial = 1;
        else if (sscanf(rg, "bytes=%lld-%lld", &x, &y) == 2)
            a = x, b = y < size ? y : size - 1, partial = 1;
        else if (sscanf(rg, "bytes=%lld-", &x) == 1)
            a = x, partial = 1;
        if (partial && (a >= size || a > b)) {
            sendall(k->fd, head, sprintf(head, "HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */%lld\r\n"
                                         "Content-Length: 0\r\nConnection: close\r\n\r\n", size));
            goto out;
        }
    }
    char cr[128] = "";
    if (partial)
        sprintf(cr, "Content-Range: bytes %lld-%lld/%lld\r\n", a, b, size);
    if (sendall(k->fd, head, sprintf(head, "HTTP/1.1 %s\r\nContent-Type: %s\r\nContent-Length: %lld\r\n"
                                     "Accept-Ranges: bytes\r\n%sConnection: close\r\n\r\n",
                                     partial ? "206 Partial Content" : "200 OK", ctype(target), b - a + 1, cr)) < 0 ||
        !strcmp(method, "HEAD") || CALL(c, Lseek, f, a, SEEK_SET) < 0)
        goto out;
    static const int CH = 64 * 1024;
    char *buf = malloc(CH);
    for (long long left = b - a + 1; left > 0 && k->gen == srv.gen;) {
        ssize_t r = CALL(c, Read, f, buf, left < CH ? left : CH);
        if (r <= 0 || sendall(k->fd, buf, r) < 0)
            break;
        left -= r;
    }
    free(buf);
out:
    if (f)
        CALL(c, Close, f);
    free_ctx(c);
    close(k->fd);
    free(k);
    return NULL;
}

static void *accept_loop(void *arg)
{
    for (;;) {
        int fd = accept(srv.fd, NULL, NULL);
        if (fd < 0) {
            if (errno == EINTR || errno == ECONNABORTED)
                continue;
            return NULL;    /* stopServer shut the socket down */
        }
        struct conn *k = malloc(sizeof *k);
        k->fd = fd;
        k->gen = srv.gen;
        k->cr = srv.cr;
        pthread_t t;
        pthread_attr_t at;
        pthread_attr_init(&at);
        pthread_attr_setdetachstate(&at, PTHREAD_CREATE_DETACHED);
        if (pthread_create(&t, &at, serve, k)) {
            close(fd);
            free(k);
        }
        pthread_attr_destroy(&at);
    }
}

JNIEXPORT void FN(stopServer)(JNIEnv *e, jclass cls)
{
    pthread_mutex_lock(&srv.m);
    if (srv.running) {
        srv.running = 0;
        srv.gen++;
        shutdown(srv.fd, SHUT_RDWR);
        pthread_join(srv.th, NULL);
        close(srv.fd);
    }
    pthread_mutex_unlock(&srv.m);
}

/* startServer(host, user, password, share, port): returns at once with the
 * server listening on 127.0.0.1:port (1), or 0 when it could not listen.
 * A running server is stopped first. */
JNIEXPORT jint FN(startServer)(JNIEnv *e, jclass cls, jstring host, jstring user, jstring pass, jstring share, jint port)
{
    Java_com_zennolor_samba_SmbCifs_stopServer(e, cls);
    pthread_mutex_lock(&srv.m);
    char *v[4] = {jstr(e, host), jstr(e, user), jstr(e, pass), jstr(e, share)};
    snprintf(srv.cr.host, sizeof srv.cr.host, "%s", v[0]);
    snprintf(srv.cr.user, sizeof srv.cr.user, "%s", v[1]);
    snprintf(srv.cr.pass, sizeof srv.cr.pass, "%s", v[2]);
    snprintf(srv.cr.share, sizeof srv.cr.share, "%s", v[3]);
    for (int i = 0; i < 4; i++)
        free(v[i]);
    int one = 1, fd = socket(AF_INET, SOCK_STREAM, 0);
    struct sockaddr_in sa = {.sin_family = AF_INET, .sin_port = htons(port)};
    sa.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (fd < 0 || bind(fd, (struct sockaddr *)&sa, sizeof sa) < 0 || listen(fd, 16) < 0) {
        if (fd >= 0)
            close(fd);
    } else {
        srv.fd = fd;
        if (pthread_create(&srv.th, NULL, accept_loop, NULL) == 0)
            srv.running = 1;
        else
            close(fd);
    }
    int ok = srv.running;
    pthread_mutex_unlock(&srv.m);
    return ok;
}

/* No caller; its meaning is unknown, so it claims nothing. */
JNIEXPORT jint FN(precheck)(JNIEnv *e, jclass cls, jstring ourip)
{
    return 0;
}

/* No caller: resets the streaming server to not running. */
JNIEXPORT void FN(resetServer)(JNIEnv *e, jclass cls)
{
    Java_com_zennolor_samba_SmbCifs_stopServer(e, cls);
}
