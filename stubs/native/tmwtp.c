/*
 * Stand-in for libtmwtp, the native URL-rating helper behind
 * com.pelsavio.tmmssuite.wtp.urlcheck.jni.TmmsJni, which cannot be had.
 *
 * getURLInfo(url)      splits "[scheme://]host[:port][/path]" into host and path and hands them to
 *                      TmmsJni.cb_tmmsGetHostPath; 0 on success, -1 for an unusable URL.
 * getRequestURL(host, path, port, upEnabled, puUrl)
 *                      builds the query URL for the rating service at puUrl:
 *                      <puUrl>?host=<host>&path=<path>&port=<port>&up=<upEnabled> (values
 *                      percent-encoded); null when puUrl is empty.
 * parseResponse(body)  reads the service's answer, lines "type=<n>", "score=<n>", "risk=<n>"
 *                      (any order, '&' or ';' also separate), and hands the three numbers to
 *                      TmmsJni.cb_tmmsGetReputationResult; 0 when all three are present, -1
 *                      otherwise.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>


static char *dup_range(const char *start, size_t len) {
    char *s = malloc(len + 1);
    if (s == NULL) return NULL;
    memcpy(s, start, len);
    s[len] = '\0';
    return s;
}

static char *get_chars(JNIEnv *env, jstring js) {
    if (js == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, js, NULL);
    if (c == NULL) return NULL;
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, js, c);
    return copy;
}

/* Appends src to the buffer, percent-encoding all but unreserved characters. */
static void append_encoded(char *out, size_t *pos, const char *src) {
    static const char hex[] = "0123456789ABCDEF";
    for (const unsigned char *p = (const unsigned char *) src; *p; p++) {
        if (isalnum(*p) || *p == '-' || *p == '.' || *p == '_' || *p == '~') {
            out[(*pos)++] = (char) *p;
        } else {
            out[(*pos)++] = '%';
            out[(*pos)++] = hex[*p >> 4];
            out[(*pos)++] = hex[*p & 0xf];
        }
    }
    out[*pos] = '\0';
}

static void append_raw(char *out, size_t *pos, const char *src) {
    size_t len = strlen(src);
    memcpy(out + *pos, src, len);
    *pos += len;
    out[*pos] = '\0';
}

JNIEXPORT jint JNICALL
Java_com_pelsavio_tmmssuite_wtp_urlcheck_jni_TmmsJni_getURLInfo(JNIEnv *env, jclass cls, jstring jurl) {
    char *url = get_chars(env, jurl);
    if (url == NULL) return -1;

    const char *start = url;
    const char *scheme_end = strstr(url, "://");
    if (scheme_end != NULL) start = scheme_end + 3;

    size_t host_len = strcspn(start, "/?#");
    const char *rest = start + host_len;
    /* the port travels separately, so it is not part of the host */
    const char *colon = memchr(start, ':', host_len);
    size_t name_len = colon != NULL ? (size_t) (colon - start) : host_len;
    if (name_len == 0) {
        free(url);
        return -1;
    }

    char *host = dup_range(start, name_len);
    for (char *p = host; p && *p; p++) *p = (char) tolower((unsigned char) *p);
    size_t path_len = strcspn(rest, "#");
    char *path = path_len == 0 ? strdup("/") : dup_range(rest, path_len);
    free(url);
    if (host == NULL || path == NULL) {
        free(host);
        free(path);
        return -1;
    }

    jmethodID cb = (*env)->GetStaticMethodID(env, cls, "cb_tmmsGetHostPath", "(Ljava/lang/String;Ljava/lang/String;)V");
    if (cb == NULL) {
        free(host);
        free(path);
        return -1;
    }
    jstring jhost = (*env)->NewStringUTF(env, host);
    jstring jpath = (*env)->NewStringUTF(env, path);
    free(host);
    free(path);
    (*env)->CallStaticVoidMethod(env, cls, cb, jhost, jpath);
    if ((*env)->ExceptionCheck(env)) return -1;
    return 0;
}

JNIEXPORT jstring JNICALL
Java_com_pelsavio_tmmssuite_wtp_urlcheck_jni_TmmsJni_getRequestURL(JNIEnv *env, jclass cls, jstring jhost,
        jstring jpath, jstring jport, jstring jup, jstring jpu) {
    char *pu = get_chars(env, jpu);
    if (pu == NULL || pu[0] == '\0') {
        free(pu);
        return NULL;
    }
    char *host = get_chars(env, jhost);
    char *path = get_chars(env, jpath);
    char *port = get_chars(env, jport);
    char *up = get_chars(env, jup);
    const char *h = host ? host : "", *pa = path ? path : "", *po = port ? port : "", *u = up ? up : "false";

    size_t size = strlen(pu) + 3 * (strlen(h) + strlen(pa) + strlen(po) + strlen(u)) + 32;
    char *out = malloc(size);
    jstring result = NULL;
    if (out != NULL) {
        size_t pos = 0;
        out[0] = '\0';
        append_raw(out, &pos, pu);
        append_raw(out, &pos, strchr(pu, '?') ? "&host=" : "?host=");
        append_encoded(out, &pos, h);
        append_raw(out, &pos, "&path=");
        append_encoded(out, &pos, pa);
        append_raw(out, &pos, "&port=");
        append_encoded(out, &pos, po);
        append_raw(out, &pos, "&up=");
        append_encoded(out, &pos, u);
        result = (*env)->NewStringUTF(env, out);
        free(out);
    }
    free(pu);
    free(host);
    free(path);
    free(port);
    free(up);
    return result;
}

/* Reads "name=<int>" from body; returns 1 when found. */
static int find_value(const char *body, const char *name, int *value) {
    size_t name_len = strlen(name);
    const char *p = body;
    while (*p) {
        while (*p == '\n' || *p == '\r' || *p == '&' || *p == ';' || *p == ' ' || *p == '\t') p++;
        if (strncmp(p, name, name_len) == 0 && p[name_len] == '=') {
            char *end;
            long v = strtol(p + name_len + 1, &end, 10);
            if (end != p + name_len + 1) {
                *value = (int) v;
                return 1;
            }
        }
        p += strcspn(p, "\n\r&;");
    }
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_pelsavio_tmmssuite_wtp_urlcheck_jni_TmmsJni_parseResponse(JNIEnv *env, jclass cls, jstring jbody) {
    char *body = get_chars(env, jbody);
    if (body == NULL) return -1;
    int type, score, risk;
    int ok = find_value(body, "type", &type) && find_value(body, "score", &score) && find_value(body, "risk", &risk);
    free(body);
    if (!ok) return -1;

    jmethodID cb = (*env)->GetStaticMethodID(env, cls, "cb_tmmsGetReputationResult", "(III)V");
    if (cb == NULL) return -1;
    (*env)->CallStaticVoidMethod(env, cls, cb, (jint) type, (jint) score, (jint) risk);
    if ((*env)->ExceptionCheck(env)) return -1;
    return 0;
}
