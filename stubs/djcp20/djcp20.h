/*
 * Stand-in for the native crypto library djcp20 (the JNI wrapper over a native GOST crypto
 * service provider), written on OpenSSL 3 and its GOST engine. Shared helpers.
 */
#ifndef DJCP20_H
#define DJCP20_H

#include <jni.h>
#include <openssl/engine.h>
#include <openssl/evp.h>
#include <openssl/bn.h>

#define PKG(name) Java_com_ixtator_trusted_##name

/* The GOST engine's digest control that sets a MAC key. */
#ifndef EVP_MD_CTRL_SET_KEY
#define EVP_MD_CTRL_SET_KEY (EVP_MD_CTRL_ALG_CTRL + 4)
#endif

extern ENGINE *gost_engine;

/* Throws a java.lang.RuntimeException (or cls) with the message and OpenSSL's last error. */
void throw_error(JNIEnv *env, const char *cls, const char *msg);
#define fail(env, msg) throw_error(env, NULL, msg)

jlong get_long(JNIEnv *env, jobject obj, const char *field);
void set_long(JNIEnv *env, jobject obj, const char *field, jlong value);
jobject get_object(JNIEnv *env, jobject obj, const char *field, const char *sig);
void set_object(JNIEnv *env, jobject obj, const char *field, const char *sig, jobject value);
jboolean get_boolean(JNIEnv *env, jobject obj, const char *field);
/* A String field as a new C string (free it), NULL when the field is null. */
char *get_string(JNIEnv *env, jobject obj, const char *field);
char *jstring_dup(JNIEnv *env, jstring s);
/* A byte[] as a new buffer (free it); *len gets its length. NULL for a null array. */
unsigned char *bytes_dup(JNIEnv *env, jbyteArray a, int *len);
jbyteArray new_bytes(JNIEnv *env, const unsigned char *buf, int len);
/* Copies len bytes into the start of the byte[] field (at most its length). */
void fill_bytes_field(JNIEnv *env, jobject obj, const char *field, const unsigned char *buf, int len);

/* <djcp20.store>/<name> in a new buffer; NULL (with an exception) when the setting is missing. */
char *store_path(JNIEnv *env, const char *name);

void reverse(unsigned char *buf, int len);
int digest(const EVP_MD *md, const unsigned char *in, size_t len, unsigned char *out);

/* GOST 28147-89 working key: what hWorkingKey and hKey hold. */
typedef struct {
    unsigned char key[32];
    EVP_CIPHER_CTX *ctx;
    int ecb;
    int owned;  /* made from raw bytes by the engine, which frees it */
} gost_key;

gost_key *gost_key_new(const unsigned char key[32], int owned);
/* GOST 28147-89 in CFB mode, and its 4-byte MAC; 1 on success. */
int gost89_cfb(const unsigned char key[32], const unsigned char iv[8], const unsigned char *in, int len, unsigned char *out, int enc);
int gost89_mac(const unsigned char key[32], const unsigned char *in, int len, unsigned char out[4]);

/* keys.c: container keys. NULL with an exception when missing or the PIN is wrong. */
EVP_PKEY *read_container(JNIEnv *env, const char *path, const char *pin);
BIGNUM *read94(JNIEnv *env, const char *path, const char *pin);
void power94(const unsigned char *base_le, const BIGNUM *x, unsigned char out_le[128]);

#endif
