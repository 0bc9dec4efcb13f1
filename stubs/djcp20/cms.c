/*
 * Stand-in for the native library djcp20: CMS message encryption (com.ixtator.trusted.jni.cipher).
 * CPEncryptMessage makes a DER CMS EnvelopedData, its content encrypted with GOST 28147-89 (gost89),
 * for every certificate in the PKCS#12 blob (opened with an empty password). `controls` is not read:
 * the cipher and the recipients are always these. CPDecryptMessagelowlevel gives the content back
 * with the key of the named container, and fails when that key is no recipient's.
 */
#include <stdlib.h>
#include <openssl/cms.h>
#include <openssl/err.h>
#include <openssl/pkcs12.h>
#include "djcp20.h"

static jbyteArray bio_bytes(JNIEnv *env, BIO *out)
{
    char *data;
    long len = BIO_get_mem_data(out, &data);
    return new_bytes(env, (unsigned char *)data, (int)len);
}

JNIEXPORT jbyteArray JNICALL PKG(jni_cipher_CPEncryptMessage)(JNIEnv *env, jclass cls, jbyteArray buf, jintArray controls, jbyteArray pfx)
{
    int dlen = 0, plen = 0;
    unsigned char *data = bytes_dup(env, buf, &dlen), *p12der = bytes_dup(env, pfx, &plen);
    const unsigned char *p = p12der;
    PKCS12 *p12 = p12der ? d2i_PKCS12(NULL, &p, plen) : NULL;
    EVP_PKEY *key = NULL;
    X509 *cert = NULL;
    STACK_OF(X509) *certs = NULL;
    BIO *in = BIO_new_mem_buf(data, dlen), *out = BIO_new(BIO_s_mem());
    CMS_ContentInfo *cms = NULL;
    jbyteArray result = NULL;

    if (p12 == NULL || !(PKCS12_parse(p12, "", &key, &cert, &certs) || PKCS12_parse(p12, NULL, &key, &cert, &certs)))
        fail(env, "cannot read the PKCS#12 blob");
    else {
        if (certs == NULL)
            certs = sk_X509_new_null();
        if (cert != NULL)
            sk_X509_push(certs, X509_dup(cert));
        /* recipients added with CMS_KEY_PARAM, so that each gets its key context before the GOST
         * engine sets up its key transport */
        int i, ok = sk_X509_num(certs) > 0;
        cms = CMS_encrypt(NULL, in, ENGINE_get_cipher(gost_engine, NID_id_Gost28147_89), CMS_BINARY | CMS_PARTIAL);
        for (i = 0; ok && cms && i < sk_X509_num(certs); i++)
            ok = CMS_add1_recipient_cert(cms, sk_X509_value(certs, i), CMS_BINARY | CMS_PARTIAL | CMS_KEY_PARAM) != NULL;
        if (!ok || cms == NULL || !CMS_final(cms, in, NULL, CMS_BINARY)) {
            CMS_ContentInfo_free(cms);
            cms = NULL;
        }
        if (cms == NULL || !i2d_CMS_bio(out, cms))
            fail(env, "CMS encryption failed");
        else
            result = bio_bytes(env, out);
    }
    CMS_ContentInfo_free(cms);
    sk_X509_pop_free(certs, X509_free);
    X509_free(cert);
    EVP_PKEY_free(key);
    PKCS12_free(p12);
    BIO_free(in);
    BIO_free(out);
    free(data);
    free(p12der);
    return result;
}

JNIEXPORT jbyteArray JNICALL PKG(jni_cipher_CPDecryptMessagelowlevel)(JNIEnv *env, jclass cls, jbyteArray buf, jstring container, jstring pincode)
{
    int len = 0;
    unsigned char *data = bytes_dup(env, buf, &len);
    char *name = jstring_dup(env, container), *pin = jstring_dup(env, pincode), *path = name ? store_path(env, name) : NULL;
    EVP_PKEY *key = path ? read_container(env, path, pin && *pin ? pin : NULL) : NULL;
    BIO *in = BIO_new_mem_buf(data, len), *out = BIO_new(BIO_s_mem());
    CMS_ContentInfo *cms = key ? d2i_CMS_bio(in, NULL) : NULL;
    jbyteArray result = NULL;

    if (key != NULL) {
        /* CMS_DEBUG_DECRYPT: fail when the key is no recipient's, instead of decrypting with a random key */
        if (cms == NULL || !CMS_decrypt(cms, key, NULL, NULL, out, CMS_BINARY | CMS_DEBUG_DECRYPT))
            fail(env, "CMS decryption failed");
        else
            result = bio_bytes(env, out);
    }
    CMS_ContentInfo_free(cms);
    EVP_PKEY_free(key);
    BIO_free(in);
    BIO_free(out);
    free(data);
    free(name);
    free(pin);
    free(path);
    return result;
}
