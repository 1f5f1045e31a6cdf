/*
 * Stand-in for the native trace agent's JNI library (libatrcj), which these machines lack.
 * It is not the agent: it gives com.brasanex.at.Native's four methods a plain working body so
 * that Eval's jni route and NativeBitmap run. Every id from 128 to 0x3ffff is on, and the
 * records are kept in memory as text lines until a snap writes them to a file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

#define MAPLEN 32768

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *records = NULL;
static size_t used = 0, room = 0, count = 0;

/* Appends one record line; the caller holds lock. */
static void keep(const char *line) {
    size_t len = strlen(line);
    if (used + len + 2 > room) {
        room = (used + len + 2) * 2;
        records = realloc(records, room);
    }
    memcpy(records + used, line, len);
    used += len;
    records[used++] = '\n';
    count++;
}

/* Writes the record's fixed part into line and returns its length. */
static int head(JNIEnv *env, char *line, size_t size, jint prod, jint id, jint subtype,
                jint hash, jstring name) {
    const char *s = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    int n = snprintf(line, size, "prod=%d id=%d subtype=%d thread=%d name=%s",
                     prod, id, subtype, hash, s ? s : "(null)");
    if (s) (*env)->ReleaseStringUTFChars(env, name, s);
    return n;
}

JNIEXPORT jboolean JNICALL Java_com_brasanex_at_Native_getBitmap(JNIEnv *env, jclass cls,
        jint prod, jbyteArray map) {
    static jbyte bits[MAPLEN];
    jsize len = (*env)->GetArrayLength(env, map);
    memset(bits + 128 / 8, 0xff, MAPLEN - 128 / 8);
    (*env)->SetByteArrayRegion(env, map, 0, len < MAPLEN ? len : MAPLEN, bits);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_brasanex_at_Native_trace(JNIEnv *env, jclass cls,
        jint prod, jint id, jint subtype, jint nargs, jobjectArray args, jint hash, jstring name) {
    char line[2048];
    int i, n = head(env, line, sizeof line, prod, id, subtype, hash, name);
    /* Caster's field ids, looked up on the first trace */
    static jfieldID type, I, J, D, L, Z;
    if (type == NULL) {
        jclass caster = (*env)->FindClass(env, "com/brasanex/at/Caster");
        I = (*env)->GetFieldID(env, caster, "I", "I");
        J = (*env)->GetFieldID(env, caster, "J", "J");
        D = (*env)->GetFieldID(env, caster, "D", "D");
        L = (*env)->GetFieldID(env, caster, "L", "Ljava/lang/Object;");
        Z = (*env)->GetFieldID(env, caster, "Z", "Z");
        type = (*env)->GetFieldID(env, caster, "type", "C");
    }

    for (i = 0; i < nargs && n < (int)sizeof line - 64; i++) {
        jobject a = (*env)->GetObjectArrayElement(env, args, i);
        jchar t = (*env)->GetCharField(env, a, type);
        if (t == 'I' || t == 'H')
            n += sprintf(line + n, " %c=%d", t, (*env)->GetIntField(env, a, I));
        else if (t == 'J')
            n += sprintf(line + n, " J=%lld", (long long)(*env)->GetLongField(env, a, J));
        else if (t == 'D')
            n += sprintf(line + n, " D=%g", (*env)->GetDoubleField(env, a, D));
        else if (t == 'L') {
            jobject o = (*env)->GetObjectField(env, a, L);
            n += sprintf(line + n, " L=%d", o != NULL);
        }
        else if (t == 'Z')
            n += sprintf(line + n, " Z=%d", (*env)->GetBooleanField(env, a, Z) != 0);
        (*env)->DeleteLocalRef(env, a);
    }
    pthread_mutex_lock(&lock);
    keep(line);
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_brasanex_at_Native_traceString(JNIEnv *env, jclass cls,
        jint prod, jint id, jint subtype, jstring text, jint hash, jstring name) {
    char line[2048];
    int n = head(env, line, sizeof line, prod, id, subtype, hash, name);
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    snprintf(line + n, sizeof line - n, " text=%s", s);
    (*env)->ReleaseStringUTFChars(env, text, s);
    pthread_mutex_lock(&lock);
    keep(line);
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

/* opts 1 writes even with no records, opts 2 keeps them, as Channel.snap does. */
JNIEXPORT jboolean JNICALL Java_com_brasanex_at_Native_snap(JNIEnv *env, jclass cls,
        jint prod, jstring path, jint opts) {
    jboolean ok = JNI_FALSE;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    if (count > 0 || (opts & 1)) {
        FILE *f = fopen(p, "w");
        if (f != NULL) {
            fwrite(records, 1, used, f);
            ok = fclose(f) == 0;
            if (!(opts & 2))
                used = count = 0;
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok;
}
