/*
 * Stand-in for the native library djcp20: session-key transport (GOSTDHAgreement). The key-encryption
 * key is agreed by VKO GOST R 34.10-94 between the container's key x and the peer's public key y:
 * KEK = GOST R 34.11-94(y^x mod p, little-endian, || UKM). The exported blob is
 * UKM (8 random bytes) || the 32-byte session key encrypted under the KEK (GOST 28147-89 CFB, IV UKM)
 * || its GOST 28147-89 MAC under the KEK (4 bytes), which the import checks.
 */
#include <stdlib.h>
#include <string.h>
#include <openssl/rand.h>
#include "djcp20.h"

#define BLOB_LEN (8 + 32 + 4)

/* The KEK between the agreement's container and the peer's public key blob (36-byte header, y). */
static int kek(JNIEnv *env, jobject self, jstring container, jbyteArray peer, const unsigned char ukm[8], unsigned char out[32])
{
    char *name = jstring_dup(env, container), *path = name ? store_path(env, name) : NULL;
    char *pin = get_boolean(env, self, "needpin") ? get_string(env, self, "pincode") : NULL;
    int len = 0, ok = 0;
    unsigned char *blob = bytes_dup(env, peer, &len), shared[128 + 8];
    BIGNUM *x = path ? read94(env, path, pin ? pin : "") : NULL;

    if (x != NULL && len != 36 + 128)
        fail(env, "the peer's key is not a GOST R 34.10-94 key");
    else if (x != NULL) {
        power94(blob + 36, x, shared);
        memcpy(shared + 128, ukm, 8);
        ok = digest(ENGINE_get_digest(gost_engine, NID_id_GostR3411_94), shared, sizeof shared, out) == 32;
        OPENSSL_cleanse(shared, sizeof shared);
    }
    BN_clear_free(x);
    free(blob);
    free(name);
    free(path);
    free(pin);
    return ok;
}

/* Wraps the key of hKey (a fresh random one when hKey is 0) for the peer. */
JNIEXPORT jbyteArray JNICALL PKG(crypto_agreement_GOSTDHAgreement_CPexportSessionKey)(JNIEnv *env, jobject self, jstring container, jbyteArray peer)
{
    gost_key *k = (gost_key *)(intptr_t)get_long(env, self, "hKey");
    unsigned char out[BLOB_LEN], key[32], kek_[32];
    jbyteArray result = NULL;

    if (k != NULL)
        memcpy(key, k->key, 32);
    else
        RAND_priv_bytes(key, 32);
    RAND_bytes(out, 8);
    if (kek(env, self, container, peer, out, kek_)) {
        if (gost89_cfb(kek_, out, key, 32, out + 8, 1) && gost89_mac(kek_, key, 32, out + 40))
            result = new_bytes(env, out, BLOB_LEN);
        else
            fail(env, "session key export failed");
    }
    OPENSSL_cleanse(key, 32);
    OPENSSL_cleanse(kek_, 32);
    return result;
}

/* Unwraps a session key from the peer; its MAC must match, or the key pair is not the right one. */
JNIEXPORT jlong JNICALL PKG(crypto_agreement_GOSTDHAgreement_CPimportSessionKey)(JNIEnv *env, jobject self, jstring container, jbyteArray peer, jbyteArray received)
{
    int len = 0;
    unsigned char *blob = bytes_dup(env, received, &len), key[32], kek_[32], mac[4];
    jlong handle = 0;

    if (blob == NULL || len != BLOB_LEN)
        fail(env, "not an exported session key");
    else if (kek(env, self, container, peer, blob, kek_)) {
        if (gost89_cfb(kek_, blob, blob + 8, 32, key, 0) && gost89_mac(kek_, key, 32, mac) && memcmp(mac, blob + 40, 4) == 0)
            handle = (jlong)(intptr_t)gost_key_new(key, 0);
        else
            fail(env, "session key import failed: the MAC does not match");
    }
    OPENSSL_cleanse(key, 32);
    OPENSSL_cleanse(kek_, 32);
    free(blob);
    return handle;
}
