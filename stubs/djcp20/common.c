/*
 * Stand-in for the native crypto library djcp20 (the JNI wrapper over a native GOST crypto
 * service provider), written on OpenSSL 3 and its GOST engine, which it loads itself.
 * This file: loading, shared helpers, the GOST R 34.11 hashes, GOST 28147-89 cipher and MAC.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/err.h>
#include "djcp20.h"

ENGINE *gost_engine = NULL;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    gost_engine = ENGINE_by_id("gost");
    if (gost_engine == NULL || !ENGINE_init(gost_engine)) {
        fprintf(stderr, "djcp20: the OpenSSL GOST engine cannot be loaded\n");
        return JNI_ERR;
    }
    ENGINE_set_default(gost_engine, ENGINE_METHOD_ALL);
    return JNI_VERSION_1_8;
}

void throw_error(JNIEnv *env, const char *cls, const char *msg)
{
    char text[512];
    unsigned long err = ERR_get_error();
    if ((*env)->ExceptionCheck(env))
        return;
    if (err)
        snprintf(text, sizeof text, "%s: %s", msg, ERR_reason_error_string(err) ? ERR_reason_error_string(err) : "OpenSSL error");
    else
        snprintf(text, sizeof text, "%s", msg);
    ERR_clear_error();
    (*env)->ThrowNew(env, (*env)->FindClass(env, cls ? cls : "java/lang/RuntimeException"), text);
}

jlong get_long(JNIEnv *env, jobject obj, const char *field)
{
    return (*env)->GetLongField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "J"));
}

void set_long(JNIEnv *env, jobject obj, const char *field, jlong value)
{
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "J"), value);
}

jobject get_object(JNIEnv *env, jobject obj, const char *field, const char *sig)
{
    return (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, sig));
}

void set_object(JNIEnv *env, jobject obj, const char *field, const char *sig, jobject value)
{
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, sig), value);
}

jboolean get_boolean(JNIEnv *env, jobject obj, const char *field)
{
    return (*env)->GetBooleanField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "Z"));
}

char *jstring_dup(JNIEnv *env, jstring s)
{
    const char *utf;
    char *copy;
    if (s == NULL)
        return NULL;
    utf = (*env)->GetStringUTFChars(env, s, NULL);
    copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

char *get_string(JNIEnv *env, jobject obj, const char *field)
{
    return jstring_dup(env, get_object(env, obj, field, "Ljava/lang/String;"));
}

unsigned char *bytes_dup(JNIEnv *env, jbyteArray a, int *len)
{
    unsigned char *buf;
    if (a == NULL)
        return NULL;
    *len = (*env)->GetArrayLength(env, a);
    buf = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *)buf);
    return buf;
}

jbyteArray new_bytes(JNIEnv *env, const unsigned char *buf, int len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)buf);
    return a;
}

void fill_bytes_field(JNIEnv *env, jobject obj, const char *field, const unsigned char *buf, int len)
{
    jbyteArray a = get_object(env, obj, field, "[B");
    int n = (*env)->GetArrayLength(env, a);
    (*env)->SetByteArrayRegion(env, a, 0, len < n ? len : n, (const jbyte *)buf);
}

char *store_path(JNIEnv *env, const char *name)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    char *store = jstring_dup(env, (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "djcp20.store")));
    char *path;
    if (store == NULL) {
        fail(env, "djcp20: the system property djcp20.store is not set");
        return NULL;
    }
    path = malloc(strlen(store) + strlen(name) + 2);
    sprintf(path, "%s/%s", store, name);
    free(store);
    return path;
}

void reverse(unsigned char *buf, int len)
{
    int i;
    for (i = 0; i < len / 2; i++) {
        unsigned char t = buf[i];
        buf[i] = buf[len - 1 - i];
        buf[len - 1 - i] = t;
    }
}

int digest(const EVP_MD *md, const unsigned char *in, size_t len, unsigned char *out)
{
    unsigned int n = 0;
    return EVP_Digest(in, len, out, &n, md, gost_engine) ? (int)n : -1;
}

/* ---- GOST R 34.11-94 and 34.11-2012 hashes: hHash holds the EVP_MD_CTX. ---- */

static void digest_init(JNIEnv *env, jobject self, int nid)
{
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    if (!EVP_DigestInit_ex(ctx, ENGINE_get_digest(gost_engine, nid), gost_engine)) {
        EVP_MD_CTX_free(ctx);
        fail(env, "hash init failed");
        return;
    }
    set_long(env, self, "hHash", (jlong)(intptr_t)ctx);
}

static void digest_duplicate(JNIEnv *env, jobject self, jlong h)
{
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    if (!EVP_MD_CTX_copy_ex(ctx, (EVP_MD_CTX *)(intptr_t)h)) {
        EVP_MD_CTX_free(ctx);
        fail(env, "hash copy failed");
        return;
    }
    set_long(env, self, "hHash", (jlong)(intptr_t)ctx);
}

/* The EVP_MD_CTX in hHash; NULL, with an exception, before init or after destroy. */
static EVP_MD_CTX *hash_of(JNIEnv *env, jobject self)
{
    EVP_MD_CTX *ctx = (EVP_MD_CTX *)(intptr_t)get_long(env, self, "hHash");
    if (ctx == NULL)
        fail(env, "no hash handle: not initialised or destroyed");
    return ctx;
}

static void digest_update(JNIEnv *env, jobject self, jbyteArray b)
{
    int len;
    unsigned char *buf = bytes_dup(env, b, &len);
    EVP_MD_CTX *ctx = hash_of(env, self);
    if (ctx != NULL && !EVP_DigestUpdate(ctx, buf, len))
        fail(env, "hash update failed");
    free(buf);
}

static jint digest_final(JNIEnv *env, jobject self)
{
    unsigned char out[EVP_MAX_MD_SIZE];
    unsigned int n = 0;
    EVP_MD_CTX *ctx = hash_of(env, self);
    if (ctx == NULL || !EVP_DigestFinal_ex(ctx, out, &n)) {
        fail(env, "hash final failed");
        return 0;
    }
    fill_bytes_field(env, self, "value", out, n);
    return n;
}

static void digest_reset(JNIEnv *env, jobject self, int nid)
{
    EVP_MD_CTX *ctx = hash_of(env, self);
    if (ctx != NULL && !EVP_DigestInit_ex(ctx, ENGINE_get_digest(gost_engine, nid), gost_engine))
        fail(env, "hash reset failed");
}

static void digest_destroy(JNIEnv *env, jobject self)
{
    EVP_MD_CTX_free((EVP_MD_CTX *)(intptr_t)get_long(env, self, "hHash"));
    set_long(env, self, "hHash", 0);
}

#define DIGEST_NATIVES(CLS, NID) \
JNIEXPORT void JNICALL PKG(crypto_digests_##CLS##_CPinit)(JNIEnv *env, jobject self) { digest_init(env, self, NID); } \
JNIEXPORT void JNICALL PKG(crypto_digests_##CLS##_CPDublicateHash)(JNIEnv *env, jobject self, jlong h) { digest_duplicate(env, self, h); } \
JNIEXPORT void JNICALL PKG(crypto_digests_##CLS##_CPupdate)(JNIEnv *env, jobject self, jbyteArray b) { digest_update(env, self, b); } \
JNIEXPORT jint JNICALL PKG(crypto_digests_##CLS##_CPdoFinal)(JNIEnv *env, jobject self) { return digest_final(env, self); } \
JNIEXPORT void JNICALL PKG(crypto_digests_##CLS##_CPreset)(JNIEnv *env, jobject self) { digest_reset(env, self, NID); } \
JNIEXPORT void JNICALL PKG(crypto_digests_##CLS##_CPdestroy)(JNIEnv *env, jobject self) { digest_destroy(env, self); } \
JNIEXPORT jint JNICALL PKG(crypto_digests_##CLS##_CPgetDigestSize)(JNIEnv *env, jobject self) { return EVP_MD_size(ENGINE_get_digest(gost_engine, NID)); }

DIGEST_NATIVES(GOST3411Digest, NID_id_GostR3411_94)
DIGEST_NATIVES(GOST3411v12256Digest, NID_id_GostR3411_2012_256)
DIGEST_NATIVES(GOST3411v12512Digest, NID_id_GostR3411_2012_512)

/* ---- GOST 28147-89 cipher: hWorkingKey holds a gost_key. ---- */

gost_key *gost_key_new(const unsigned char key[32], int owned)
{
    gost_key *k = calloc(1, sizeof *k);
    memcpy(k->key, key, 32);
    k->ctx = EVP_CIPHER_CTX_new();
    k->owned = owned;
    return k;
}

int gost89_cfb(const unsigned char key[32], const unsigned char iv[8], const unsigned char *in, int len, unsigned char *out, int enc)
{
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int n = 0, ok = EVP_CipherInit_ex(ctx, ENGINE_get_cipher(gost_engine, NID_id_Gost28147_89), gost_engine, key, iv, enc)
                    && EVP_CipherUpdate(ctx, out, &n, in, len) && n == len;
    EVP_CIPHER_CTX_free(ctx);
    return ok;
}

int gost89_mac(const unsigned char key[32], const unsigned char *in, int len, unsigned char out[4])
{
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    unsigned int n = 0;
    int ok = EVP_DigestInit_ex(ctx, ENGINE_get_digest(gost_engine, NID_id_Gost28147_89_MAC), gost_engine)
             && EVP_MD_CTX_ctrl(ctx, EVP_MD_CTRL_SET_KEY, 32, (void *)key) > 0
             && EVP_DigestUpdate(ctx, in, len) && EVP_DigestFinal_ex(ctx, out, &n) && n == 4;
    EVP_MD_CTX_free(ctx);
    return ok;
}

JNIEXPORT jint JNICALL PKG(crypto_engines_GOST28147Engine_CPgetBlockSize)(JNIEnv *env, jobject self)
{
    return 8;
}

JNIEXPORT jlong JNICALL PKG(crypto_engines_GOST28147Engine_CPgenerateWorkingKey)(JNIEnv *env, jobject self, jbyteArray key)
{
    int len;
    unsigned char *raw = bytes_dup(env, key, &len);
    gost_key *k;
    if (len != 32) {
        free(raw);
        throw_error(env, "java/lang/IllegalArgumentException", "GOST 28147-89 key must be 32 bytes");
        return 0;
    }
    k = gost_key_new(raw, 1);
    free(raw);
    return (jlong)(intptr_t)k;
}

/*
 * Sets the engine's mode and IV on its working key. ECB runs as CBC with a zero IV restarted at
 * every block, CFB is the engine's gost89, OFB its gamma mode gost89-cnt, CBC gost89-cbc, all on
 * the parameter set CryptoPro A whatever CRYPT_PARAMS holds, as the MAC. A mode other than ECB
 * needs an 8-byte IV; without one nothing changes and the call fails.
 */
JNIEXPORT jboolean JNICALL PKG(crypto_engines_GOST28147Engine_CPSetIV)(JNIEnv *env, jobject self)
{
    gost_key *k = (gost_key *)(intptr_t)get_long(env, self, "hWorkingKey");
    char *mode = get_string(env, self, "mode");
    jbyteArray ivArray = get_object(env, self, "IV", "[B");
    unsigned char iv[8] = {0};
    int nid = NID_gost89_cbc, ok;

    if (k == NULL || mode == NULL) {
        free(mode);
        return JNI_FALSE;
    }
    if (strcmp(mode, "ECB") != 0) {
        if (ivArray == NULL || (*env)->GetArrayLength(env, ivArray) != 8) {
            free(mode);
            fail(env, "GOST 28147-89 in this mode needs an 8-byte IV");
            return JNI_FALSE;
        }
        (*env)->GetByteArrayRegion(env, ivArray, 0, 8, (jbyte *)iv);
        nid = strcmp(mode, "CFB") == 0 ? NID_id_Gost28147_89 : strcmp(mode, "OFB") == 0 ? NID_gost89_cnt : NID_gost89_cbc;
    }
    k->ecb = strcmp(mode, "ECB") == 0;
    free(mode);
    EVP_CIPHER_CTX_reset(k->ctx);
    ok = EVP_CipherInit_ex(k->ctx, ENGINE_get_cipher(gost_engine, nid), gost_engine, k->key, iv,
                           get_boolean(env, self, "forEncryption") ? 1 : 0)
         && EVP_CIPHER_CTX_ctrl(k->ctx, EVP_CTRL_SET_SBOX, 0, "id-Gost28147-89-CryptoPro-A-ParamSet") > 0;
    EVP_CIPHER_CTX_set_padding(k->ctx, 0);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL PKG(crypto_engines_GOST28147Engine_CPGOST28147Func)(JNIEnv *env, jobject self, jbyteArray inOut, jint offset, jint len)
{
    gost_key *k = (gost_key *)(intptr_t)get_long(env, self, "hWorkingKey");
    static const unsigned char zero[8] = {0};
    unsigned char *buf = malloc(len + 8), *out = malloc(len + 8);
    int done = 0, n = 0;

    (*env)->GetByteArrayRegion(env, inOut, offset, len, (jbyte *)buf);
    if (k->ecb) {
        for (; done + 8 <= len; done += 8) {
            if (!EVP_CipherInit_ex(k->ctx, NULL, NULL, NULL, zero, -1) || !EVP_CipherUpdate(k->ctx, out + done, &n, buf + done, 8))
                break;
        }
    } else if (EVP_CipherUpdate(k->ctx, out, &n, buf, len)) {
        done = n;
    }
    (*env)->SetByteArrayRegion(env, inOut, offset, done, (jbyte *)out);
    free(buf);
    free(out);
    return done;
}

JNIEXPORT void JNICALL PKG(crypto_engines_GOST28147Engine_CPdestroy)(JNIEnv *env, jobject self)
{
    gost_key *k = (gost_key *)(intptr_t)get_long(env, self, "hWorkingKey");
    if (k != NULL && k->owned) {
        EVP_CIPHER_CTX_free(k->ctx);
        OPENSSL_cleanse(k->key, 32);
        free(k);
    }
    set_long(env, self, "hWorkingKey", 0);
}

/* ---- GOST 28147-89 MAC (imitovstavka): hHash holds the engine's gost-mac context. ---- */

static void mac_start(JNIEnv *env, jobject self, EVP_MD_CTX *ctx)
{
    int len = 0;
    unsigned char *key = bytes_dup(env, get_object(env, self, "workingKey", "[B"), &len);
    if (key == NULL || len != 32 || !EVP_DigestInit_ex(ctx, ENGINE_get_digest(gost_engine, NID_id_Gost28147_89_MAC), gost_engine)
        || EVP_MD_CTX_ctrl(ctx, EVP_MD_CTRL_SET_KEY, 32, key) <= 0)
        fail(env, "GOST 28147-89 MAC needs a 32-byte key");
    free(key);
}

JNIEXPORT void JNICALL PKG(crypto_macs_GOST28147Mac_CPinit)(JNIEnv *env, jobject self)
{
    EVP_MD_CTX *ctx = (EVP_MD_CTX *)(intptr_t)get_long(env, self, "hHash");
    if (ctx == NULL) {
        ctx = EVP_MD_CTX_new();
        set_long(env, self, "hHash", (jlong)(intptr_t)ctx);
    }
    mac_start(env, self, ctx);
}

JNIEXPORT void JNICALL PKG(crypto_macs_GOST28147Mac_CPupdate)(JNIEnv *env, jobject self, jbyteArray b)
{
    digest_update(env, self, b);
}

JNIEXPORT jint JNICALL PKG(crypto_macs_GOST28147Mac_CPdoFinal)(JNIEnv *env, jobject self)
{
    return digest_final(env, self);
}

JNIEXPORT void JNICALL PKG(crypto_macs_GOST28147Mac_CPreset)(JNIEnv *env, jobject self)
{
    EVP_MD_CTX *ctx = (EVP_MD_CTX *)(intptr_t)get_long(env, self, "hHash");
    if (ctx != NULL)
        mac_start(env, self, ctx);
}

/* ---- utilities ---- */

JNIEXPORT jboolean JNICALL PKG(util_AddutilCP_CPisWindows)(JNIEnv *env, jclass cls)
{
#ifdef _WIN32
    return JNI_TRUE;
#else
    return JNI_FALSE;
#endif
}
