/*
 * Stand-in for the native library djcp20: key containers, key-pair generation and GOST R 34.10
 * signatures. A container is a file under the folder that the system property djcp20.store names,
 * named by the container. GOST R 34.10-2001/2012 containers are OpenSSL PEM private keys (encrypted
 * with the PIN when there is one); GOST R 34.10-94, which OpenSSL no longer has, is done here with
 * BIGNUMs on parameter set 1.2.643.2.2.32.2 (CryptoPro A), its container a line of the stand-in's
 * own: "DJCP20-GOST94 <x masked with the PIN's hash> <check>".
 * Public key blobs: a 16-byte header, the DER SEQUENCE of the parameter-set and hash OIDs, then the
 * key octets little-endian as in X.509. Signatures leave here reversed (the Java side reverses them
 * into the form X.509 holds, s || r).
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/bn.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include <openssl/x509.h>
#include "djcp20.h"

enum { GOST94, GOST2001, GOST2012_256, GOST2012_512 };

static const struct alg {
    int pkey_nid, md_nid, key_len;
    unsigned char header[16];
    unsigned char oid[10];     /* DER of the public key algorithm OID */
    unsigned char params[32];  /* DER SEQUENCE of the parameter-set OIDs, for generated keys */
} algs[] = {
    { NID_id_GostR3410_94, NID_id_GostR3411_94, 128,
      { 0x06, 0x20, 0x01, 0x00, 0x1e, 0x2e, 0, 0, 'M', 'A', 'G', '1', 0, 4, 0, 0 },
      { 0x06, 0x06, 0x2a, 0x85, 0x03, 0x02, 0x02, 0x14 },
      { 0x30, 0x12, 0x06, 0x07, 0x2a, 0x85, 0x03, 0x02, 0x02, 0x20, 0x02, 0x06, 0x07, 0x2a, 0x85, 0x03, 0x02, 0x02, 0x1e, 0x01 } },
    { NID_id_GostR3410_2001, NID_id_GostR3411_94, 64,
      { 0x06, 0x20, 0x01, 0x00, 0x23, 0x2e, 0, 0, 'M', 'A', 'G', '1', 0, 2, 0, 0 },
      { 0x06, 0x06, 0x2a, 0x85, 0x03, 0x02, 0x02, 0x13 } },
    { NID_id_GostR3410_2012_256, NID_id_GostR3411_2012_256, 64,
      { 0x06, 0x20, 0, 0, 0x49, 0x2e, 0, 0, 'M', 'A', 'G', '1', 0, 2, 0, 0 },
      { 0x06, 0x08, 0x2a, 0x85, 0x03, 0x07, 0x01, 0x01, 0x01, 0x01 } },
    { NID_id_GostR3410_2012_512, NID_id_GostR3411_2012_512, 128,
      { 0x06, 0x20, 0, 0, 0x3d, 0x2e, 0, 0, 'M', 'A', 'G', '1', 0, 4, 0, 0 },
      { 0x06, 0x08, 0x2a, 0x85, 0x03, 0x07, 0x01, 0x01, 0x01, 0x02 } },
};

/* ---- GOST R 34.10-94, parameter set CryptoPro A (1.2.643.2.2.32.2) ---- */

static const char *P94 =
    "b4e25efb018e3c8b87505e2a67553c5edc56c2914b7e4f89d23f03f03377e70a2903489dd60e78418d3d851edb5317c4"
    "871e40b04228c3b7902963c4b7d85d52b9aa88f2afdbeb28da8869d6df846a1d98924e925561bd69300b9ddd05d247b5"
    "922d967cbb02671881c57d10e5ef72d3e6dad4223dc82aa1f7d0294651a480df";
static const char *Q94 = "972432a437178b30bd96195b773789ab2fff15594b176dd175b63256ee5af2cf";
static const char *A94 =
    "8fd36731237654bbe41f5f1f8453e71ca414ffc22c25d915309e5d2e62a2a26c7111f3fc79568dafa028042fe1a52a04"
    "89805c0de9a1a469c844c7cabbee625c3078888c1d85eea883f1ad5bc4e6776e8e1a0750912df64f79956499f1e18247"
    "5b0b60e2632adcd8cf94e9c54fd1f3b109d81f00bf2ab8cb862adf7d40b9369a";

typedef struct { BIGNUM *p, *q, *a; BN_CTX *bn; } params94;

static void params94_init(params94 *g)
{
    g->p = g->q = g->a = NULL;
    BN_hex2bn(&g->p, P94);
    BN_hex2bn(&g->q, Q94);
    BN_hex2bn(&g->a, A94);
    g->bn = BN_CTX_new();
}

static void params94_free(params94 *g)
{
    BN_free(g->p);
    BN_free(g->q);
    BN_free(g->a);
    BN_CTX_free(g->bn);
}

/* A little-endian byte string as a number, and back into len bytes. */
static BIGNUM *le2bn(const unsigned char *in, int len)
{
    unsigned char *tmp = malloc(len);
    BIGNUM *n;
    memcpy(tmp, in, len);
    reverse(tmp, len);
    n = BN_bin2bn(tmp, len, NULL);
    free(tmp);
    return n;
}

static void bn2le(const BIGNUM *n, unsigned char *out, int len)
{
    BN_bn2binpad(n, out, len);
    reverse(out, len);
}

/* The container's PIN mask: GOST R 34.11-94 of "djcp20" and the PIN. */
static void mask94(const char *pin, unsigned char mask[32])
{
    char *text = malloc(strlen(pin) + 7);
    sprintf(text, "djcp20%s", pin);
    digest(ENGINE_get_digest(gost_engine, NID_id_GostR3411_94), (unsigned char *)text, strlen(text), mask);
    free(text);
}

static int write94(const char *path, const BIGNUM *x, const char *pin)
{
    unsigned char key[32], mask[32], check[32];
    FILE *f = fopen(path, "w");
    int i;
    if (f == NULL)
        return 0;
    BN_bn2binpad(x, key, 32);
    digest(ENGINE_get_digest(gost_engine, NID_id_GostR3411_94), key, 32, check);
    mask94(pin, mask);
    fprintf(f, "DJCP20-GOST94 ");
    for (i = 0; i < 32; i++)
        fprintf(f, "%02x", key[i] ^ mask[i]);
    fprintf(f, " %02x%02x%02x%02x\n", check[0], check[1], check[2], check[3]);
    OPENSSL_cleanse(key, 32);
    return fclose(f) == 0;
}

/* The private key of a GOST R 34.10-94 container; NULL with an exception for a wrong PIN. */
BIGNUM *read94(JNIEnv *env, const char *path, const char *pin)
{
    unsigned char key[32], mask[32], check[32];
    unsigned int stored[36];
    FILE *f = fopen(path, "r");
    int i, n = 0;
    if (f != NULL) {
        if (fscanf(f, "DJCP20-GOST94 ") == 0)
            for (n = 0; n < 36 && fscanf(f, n == 32 ? " %2x" : "%2x", &stored[n]) == 1; n++)
                ;
        fclose(f);
    }
    if (n != 36) {
        fail(env, "not a GOST R 34.10-94 key container");
        return NULL;
    }
    mask94(pin, mask);
    for (i = 0; i < 32; i++)
        key[i] = stored[i] ^ mask[i];
    digest(ENGINE_get_digest(gost_engine, NID_id_GostR3411_94), key, 32, check);
    for (i = 0; i < 4; i++)
        if (check[i] != stored[32 + i]) {
            fail(env, "wrong PIN for the key container");
            return NULL;
        }
    return BN_bin2bn(key, 32, NULL);
}

/* The hash of the message as the number m (mod q, 0 taken as 1). */
static BIGNUM *hash94(params94 *g, const unsigned char *msg, int len)
{
    unsigned char h[32];
    BIGNUM *m;
    digest(ENGINE_get_digest(gost_engine, NID_id_GostR3411_94), msg, len, h);
    m = le2bn(h, 32);
    BN_mod(m, m, g->q, g->bn);
    if (BN_is_zero(m))
        BN_one(m);
    return m;
}

/* Signs as s || r (32 bytes each). */
static int sign94(const BIGNUM *x, const unsigned char *msg, int len, unsigned char sig[64])
{
    params94 g;
    BIGNUM *m, *k = BN_new(), *r = BN_new(), *s = BN_new(), *t = BN_new();
    params94_init(&g);
    m = hash94(&g, msg, len);
    do {
        BN_priv_rand_range(k, g.q);
        BN_mod_exp(r, g.a, k, g.p, g.bn);
        BN_mod(r, r, g.q, g.bn);
        BN_mod_mul(s, x, r, g.q, g.bn);
        BN_mod_mul(t, k, m, g.q, g.bn);
        BN_mod_add(s, s, t, g.q, g.bn);
    } while (BN_is_zero(k) || BN_is_zero(r) || BN_is_zero(s));
    BN_bn2binpad(s, sig, 32);
    BN_bn2binpad(r, sig + 32, 32);
    BN_clear_free(k);
    BN_free(m); BN_free(r); BN_free(s); BN_free(t);
    params94_free(&g);
    return 64;
}

static int verify94(const unsigned char *y_le, const unsigned char *msg, int len, const unsigned char sig[64])
{
    params94 g;
    BIGNUM *m, *s = BN_bin2bn(sig, 32, NULL), *r = BN_bin2bn(sig + 32, 32, NULL), *y = le2bn(y_le, 128);
    BIGNUM *v = BN_new(), *z1 = BN_new(), *z2 = BN_new(), *u = BN_new(), *t = BN_new();
    int ok = 0;
    params94_init(&g);
    m = hash94(&g, msg, len);
    if (!BN_is_zero(r) && !BN_is_zero(s) && BN_cmp(r, g.q) < 0 && BN_cmp(s, g.q) < 0) {
        BN_mod_inverse(v, m, g.q, g.bn);
        BN_mod_mul(z1, s, v, g.q, g.bn);
        BN_sub(z2, g.q, r);
        BN_mod_mul(z2, z2, v, g.q, g.bn);
        BN_mod_exp(u, g.a, z1, g.p, g.bn);
        BN_mod_exp(t, y, z2, g.p, g.bn);
        BN_mod_mul(u, u, t, g.p, g.bn);
        BN_mod(u, u, g.q, g.bn);
        ok = BN_cmp(u, r) == 0;
    }
    BN_free(m); BN_free(s); BN_free(r); BN_free(y);
    BN_free(v); BN_free(z1); BN_free(z2); BN_free(u); BN_free(t);
    params94_free(&g);
    return ok;
}

/* base^x mod p as 128 bytes little-endian: with base NULL the public key y = a^x, with the peer's
 * public key the VKO GOST R 34.10-94 shared value. */
void power94(const unsigned char *base_le, const BIGNUM *x, unsigned char out_le[128])
{
    params94 g;
    BIGNUM *r = BN_new(), *base = base_le ? le2bn(base_le, 128) : NULL;
    params94_init(&g);
    BN_mod_exp(r, base ? base : g.a, x, g.p, g.bn);
    bn2le(r, out_le, 128);
    BN_free(r);
    BN_free(base);
    params94_free(&g);
}

/* ---- OpenSSL containers ---- */

static int pin_callback(char *buf, int size, int rwflag, void *u)
{
    int len = u ? (int)strlen(u) : -1;
    if (len < 0 || len > size)
        return -1;
    memcpy(buf, u, len);
    return len;
}

/* The key of the container; NULL with an exception when it is missing or the PIN is wrong. */
EVP_PKEY *read_container(JNIEnv *env, const char *path, const char *pin)
{
    BIO *in = BIO_new_file(path, "r");
    EVP_PKEY *pk = in ? PEM_read_bio_PrivateKey(in, NULL, pin_callback, (void *)pin) : NULL;
    BIO_free(in);
    if (pk == NULL)
        fail(env, in ? "cannot open the key container (wrong PIN?)" : "no such key container");
    return pk;
}

/* The container name, PIN (NULL when none is needed) and container path of a generator or signer. */
typedef struct { char *container, *pin, *path; } who;

static int who_get(JNIEnv *env, jobject self, who *w)
{
    w->container = get_string(env, self, "container");
    w->pin = get_boolean(env, self, "needpin") ? get_string(env, self, "pincode") : NULL;
    w->path = w->container ? store_path(env, w->container) : NULL;
    if (w->container == NULL)
        fail(env, "no key container named");
    return w->path != NULL;
}

static void who_free(who *w)
{
    free(w->container);
    free(w->pin);
    free(w->path);
}

/* Makes the key in the container, fills publicKey with its blob, sets privateKey to the container. */
static jint generate(JNIEnv *env, jobject self, int type)
{
    const struct alg *al = &algs[type];
    unsigned char blob[256];
    int len = 0;
    who w;

    if (!who_get(env, self, &w)) {
        who_free(&w);
        return 0;
    }
    memcpy(blob, al->header, 16);
    if (type == GOST94) {
        params94 g;
        BIGNUM *x = BN_new();
        params94_init(&g);
        do BN_priv_rand_range(x, g.q); while (BN_is_zero(x));
        params94_free(&g);
        memcpy(blob + 16, al->params, 20);
        power94(NULL, x, blob + 36);
        len = 36 + 128;
        if (!write94(w.path, x, w.pin ? w.pin : ""))
            fail(env, "cannot write the key container");
        BN_clear_free(x);
    } else {
        EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_id(al->pkey_nid, gost_engine);
        EVP_PKEY *pk = NULL;
        X509_PUBKEY *pub = NULL;
        X509_ALGOR *alg;
        const unsigned char *key;
        const ASN1_STRING *params;
        const void *pv;
        int ptype, klen;
        BIO *out = NULL;
        const char *pin = w.pin && *w.pin ? w.pin : NULL;

        if (EVP_PKEY_keygen_init(c) <= 0 || EVP_PKEY_CTX_ctrl_str(c, "paramset", "A") <= 0 || EVP_PKEY_keygen(c, &pk) <= 0
            || !X509_PUBKEY_set(&pub, pk) || !X509_PUBKEY_get0_param(NULL, &key, &klen, &alg, pub)) {
            fail(env, "key generation failed");
        } else {
            X509_ALGOR_get0(NULL, &ptype, &pv, alg);
            params = pv;
            memcpy(blob + 16, ASN1_STRING_get0_data(params), ASN1_STRING_length(params));
            memcpy(blob + 16 + ASN1_STRING_length(params), key + klen - al->key_len, al->key_len);
            len = 16 + ASN1_STRING_length(params) + al->key_len;
            out = BIO_new_file(w.path, "w");
            if (out == NULL || !PEM_write_bio_PrivateKey(out, pk, pin ? EVP_aes_256_cbc() : NULL, NULL, 0, pin_callback, (void *)pin))
                fail(env, "cannot write the key container");
        }
        BIO_free(out);
        X509_PUBKEY_free(pub);
        EVP_PKEY_free(pk);
        EVP_PKEY_CTX_free(c);
    }
    if (!(*env)->ExceptionCheck(env)) {
        fill_bytes_field(env, self, "publicKey", blob, len);
        set_object(env, self, "privateKey", "Ljava/lang/String;", (*env)->NewStringUTF(env, w.container));
    }
    who_free(&w);
    return len;
}

#define GENERATOR(CLS, METHOD, TYPE, RET) \
JNIEXPORT RET JNICALL PKG(crypto_generators_##CLS##_##METHOD)(JNIEnv *env, jobject self) { return (RET)generate(env, self, TYPE); }

GENERATOR(GOST3410KeyPairGenerator, CPgenerateKeyPair, GOST94, void)
GENERATOR(GOSTDHKeyPairGenerator, CPgenerateDHKeyPair, GOST94, void)
GENERATOR(GOST3410ELKeyPairGenerator, CPgenerateKeyPair, GOST2001, void)
GENERATOR(GOSTECDHKeyPairGenerator, CPgenerateECDHKeyPair, GOST2001, void)
GENERATOR(GOST3410v12256KeyPairGenerator, CPgenerateKeyPair, GOST2012_256, jint)
GENERATOR(GOSTv12256DHKeyPairGenerator, CPgeneratev12256DHKeyPair, GOST2012_256, jint)
GENERATOR(GOST3410v12512KeyPairGenerator, CPgenerateKeyPair, GOST2012_512, jint)
GENERATOR(GOSTv12512DHKeyPairGenerator, CPgeneratev12512DHKeyPair, GOST2012_512, jint)

/* ---- signatures ---- */

static int der_header(unsigned char *out, int tag, int len)
{
    out[0] = tag;
    if (len < 128) { out[1] = len; return 2; }
    if (len < 256) { out[1] = 0x81; out[2] = len; return 3; }
    out[1] = 0x82; out[2] = len >> 8; out[3] = len; return 4;
}

/* The EVP_PKEY of a public key blob (header, parameter OIDs, key) of the given algorithm. */
static EVP_PKEY *blob_to_pkey(int type, const unsigned char *blob, int len)
{
    const struct alg *al = &algs[type];
    unsigned char spki[512], algid[128], bits[300];
    int plen = 2 + blob[17], alen, blen, slen;
    const unsigned char *p = spki;

    if (len < 16 + plen + al->key_len || plen > 64)
        return NULL;
    alen = der_header(algid, 0x30, al->oid[1] + 2 + plen);
    memcpy(algid + alen, al->oid, al->oid[1] + 2);
    memcpy(algid + alen + al->oid[1] + 2, blob + 16, plen);
    alen += al->oid[1] + 2 + plen;
    blen = der_header(bits, 0x03, 1 + (al->key_len < 128 ? 2 : 3) + al->key_len);
    bits[blen++] = 0;
    blen += der_header(bits + blen, 0x04, al->key_len);
    memcpy(bits + blen, blob + len - al->key_len, al->key_len);
    blen += al->key_len;
    slen = der_header(spki, 0x30, alen + blen);
    memcpy(spki + slen, algid, alen);
    memcpy(spki + slen + alen, bits, blen);
    return d2i_PUBKEY(NULL, &p, slen + alen + blen);
}

/* hProv of a signer: the container key it holds, with the PIN it was opened with. */
typedef struct { EVP_PKEY *pk; BIGNUM *x94; char *path, *pin; } held_key;

static void release(JNIEnv *env, jobject self)
{
    held_key *h = (held_key *)(intptr_t)get_long(env, self, "hProv");
    if (h != NULL) {
        EVP_PKEY_free(h->pk);
        BN_clear_free(h->x94);
        free(h->path);
        free(h->pin);
        free(h);
    }
    set_long(env, self, "hProv", 0);
}

static int same(const char *a, const char *b)
{
    return (a == NULL && b == NULL) || (a != NULL && b != NULL && strcmp(a, b) == 0);
}

static jbyteArray sign(JNIEnv *env, jobject self, int type, jbyteArray message)
{
    held_key *h = (held_key *)(intptr_t)get_long(env, self, "hProv");
    unsigned char sig[128], *msg;
    size_t slen = sizeof sig;
    int mlen;
    jbyteArray result = NULL;
    who w;

    if (!who_get(env, self, &w)) {
        who_free(&w);
        return NULL;
    }
    if (h == NULL || !same(h->path, w.path) || !same(h->pin, w.pin)) {
        release(env, self);
        h = calloc(1, sizeof *h);
        if (type == GOST94)
            h->x94 = read94(env, w.path, w.pin ? w.pin : "");
        else
            h->pk = read_container(env, w.path, w.pin);
        h->path = strdup(w.path);
        h->pin = w.pin ? strdup(w.pin) : NULL;
        set_long(env, self, "hProv", (jlong)(intptr_t)h);
    }
    msg = bytes_dup(env, message, &mlen);
    if (type == GOST94 && h->x94) {
        slen = sign94(h->x94, msg, mlen, sig);
    } else if (h->pk) {
        EVP_MD_CTX *ctx = EVP_MD_CTX_new();
        if (EVP_DigestSignInit(ctx, NULL, ENGINE_get_digest(gost_engine, algs[type].md_nid), gost_engine, h->pk) <= 0
            || EVP_DigestSign(ctx, sig, &slen, msg, mlen) <= 0)
            slen = 0;
        EVP_MD_CTX_free(ctx);
    } else {
        slen = 0;
    }
    if (slen == 0) {
        release(env, self);
        fail(env, "signing failed");
    } else {
        reverse(sig, slen);
        result = new_bytes(env, sig, slen);
    }
    free(msg);
    who_free(&w);
    return result;
}

static jboolean verify(JNIEnv *env, int type, jbyteArray message, jbyteArray signature, jbyteArray publicKey)
{
    int mlen, slen, klen, ok = 0;
    unsigned char *msg = bytes_dup(env, message, &mlen), *sig = bytes_dup(env, signature, &slen),
                  *blob = bytes_dup(env, publicKey, &klen);
    reverse(sig, slen);
    if (type == GOST94) {
        ok = slen == 64 && klen == 36 + 128 && verify94(blob + 36, msg, mlen, sig);
    } else {
        EVP_PKEY *pk = blob_to_pkey(type, blob, klen);
        EVP_MD_CTX *ctx = EVP_MD_CTX_new();
        if (pk == NULL)
            fail(env, "cannot read the public key");
        else
            ok = EVP_DigestVerifyInit(ctx, NULL, ENGINE_get_digest(gost_engine, algs[type].md_nid), gost_engine, pk) > 0
                 && EVP_DigestVerify(ctx, sig, slen, msg, mlen) == 1;
        EVP_MD_CTX_free(ctx);
        EVP_PKEY_free(pk);
    }
    free(msg);
    free(sig);
    free(blob);
    return ok ? JNI_TRUE : JNI_FALSE;
}

#define SIGNER(CLS, TYPE) \
JNIEXPORT jbyteArray JNICALL PKG(crypto_signers_##CLS##_CPgenerateSignature)(JNIEnv *env, jobject self, jbyteArray m) { return sign(env, self, TYPE, m); } \
JNIEXPORT jboolean JNICALL PKG(crypto_signers_##CLS##_CPverifySignature)(JNIEnv *env, jobject self, jbyteArray m, jbyteArray s, jbyteArray k) { return verify(env, TYPE, m, s, k); } \
JNIEXPORT void JNICALL PKG(crypto_signers_##CLS##_CPreleaseContext)(JNIEnv *env, jobject self) { release(env, self); }

SIGNER(GOST3410Signer, GOST94)
SIGNER(GOST3410ELSigner, GOST2001)
SIGNER(GOST3410v12256Signer, GOST2012_256)
SIGNER(GOST3410v12512Signer, GOST2012_512)
