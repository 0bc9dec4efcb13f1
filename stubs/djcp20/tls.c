/*
 * Stand-in for the native library djcp20: GOST TLS on OpenSSL's SSL with the GOST engine, at most
 * TLS 1.2. A session context holds an SSL_CTX (ctx), a socket an SSL (ssl) working on the socket's
 * own file descriptor, a session an SSL_SESSION (sess). Identities are PEM certificate and key files.
 */
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/err.h>
#include <openssl/ssl.h>
#include <openssl/x509.h>
#include "djcp20.h"

#define SSL_OF(env, self) ((SSL *)(intptr_t)get_long(env, self, "ssl"))
#define CTX_OF(env, self) ((SSL_CTX *)(intptr_t)get_long(env, self, "ctx"))

static void throw_io(JNIEnv *env, const char *msg)
{
    throw_error(env, "javax/net/ssl/SSLException", msg);
}

/* ---- DigtSSLSessionContext ---- */

JNIEXPORT void JNICALL PKG(jsse_provider_DigtSSLSessionContext_nativeSetup)(JNIEnv *env, jobject self, jint verifyMode, jstring id)
{
    SSL_CTX *ctx = SSL_CTX_new(TLS_method());
    if (ctx == NULL) {
        fail(env, "cannot make an SSL context");
        return;
    }
    SSL_CTX_set_max_proto_version(ctx, TLS1_2_VERSION);
    SSL_CTX_set_security_level(ctx, 0); /* level 1 rates GOST R 34.11-94, the hash of GOST 2001 CAs, as too weak */
    SSL_CTX_set_options(ctx, SSL_OP_NO_TICKET);
    SSL_CTX_set_session_cache_mode(ctx, verifyMode ? SSL_SESS_CACHE_SERVER : SSL_SESS_CACHE_CLIENT);
    SSL_CTX_set_session_id_context(ctx, (const unsigned char *)"djcp20", 6);
    set_long(env, self, "ctx", (jlong)(intptr_t)ctx);
}

JNIEXPORT void JNICALL PKG(jsse_provider_DigtSSLSessionContext_nativeSetCacheParams)(JNIEnv *env, jobject self, jint timeout, jint limit)
{
    SSL_CTX *ctx = CTX_OF(env, self);
    if (timeout > 0)
        SSL_CTX_set_timeout(ctx, timeout);
    SSL_CTX_sess_set_cache_size(ctx, limit);
}

JNIEXPORT void JNICALL PKG(jsse_provider_DigtSSLSessionContext_nativeFlush)(JNIEnv *env, jobject self)
{
    SSL_CTX_flush_sessions(CTX_OF(env, self), time(NULL));
}

JNIEXPORT void JNICALL PKG(jsse_provider_DigtSSLSessionContext_nativeRelease)(JNIEnv *env, jobject self)
{
    SSL_CTX_free(CTX_OF(env, self));
    set_long(env, self, "ctx", 0);
}

JNIEXPORT void JNICALL PKG(jsse_provider_DigtSSLSessionContext_nativeSetIdentity)(JNIEnv *env, jobject self, jstring cert, jstring key, jstring password)
{
    SSL_CTX *ctx = CTX_OF(env, self);
    char *certFile = jstring_dup(env, cert), *keyFile = jstring_dup(env, key), *pass = jstring_dup(env, password);
    SSL_CTX_set_default_passwd_cb_userdata(ctx, pass);
    if (SSL_CTX_use_certificate_chain_file(ctx, certFile) != 1
        || SSL_CTX_use_PrivateKey_file(ctx, keyFile && *keyFile ? keyFile : certFile, SSL_FILETYPE_PEM) != 1
        || SSL_CTX_check_private_key(ctx) != 1)
        fail(env, "cannot use the certificate and key files");
    SSL_CTX_set_default_passwd_cb_userdata(ctx, NULL);
    free(certFile);
    free(keyFile);
    free(pass);
}

/* ---- DigtSSLSocket ---- */

/* The file descriptor of a java.net.Socket's connection. */
static int socket_fd(JNIEnv *env, jobject socket)
{
    jobject impl = get_object(env, socket, "impl", "Ljava/net/SocketImpl;"), fd;
    jmethodID getFd = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/net/SocketImpl"), "getFileDescriptor", "()Ljava/io/FileDescriptor;");
    if (impl == NULL)
        return -1;
    fd = (*env)->CallObjectMethod(env, impl, getFd);
    return fd == NULL ? -1 : (*env)->GetIntField(env, fd, (*env)->GetFieldID(env, (*env)->FindClass(env, "java/io/FileDescriptor"), "fd", "I"));
}

JNIEXPORT void JNICALL PKG(jsse_provider_DigtSSLSocket_nativeSetup)(JNIEnv *env, jobject self)
{
    SSL *ssl = SSL_new(CTX_OF(env, self));
    if (ssl == NULL)
        throw_io(env, "cannot make an SSL connection");
    set_long(env, self, "ssl", (jlong)(intptr_t)ssl);
}

JNIEXPORT void JNICALL PKG(jsse_provider_DigtSSLSocket_nativeSetEnabledCipherSuites)(JNIEnv *env, jobject self, jstring suites)
{
    char *list = jstring_dup(env, suites);
    if (SSL_set_cipher_list(SSL_OF(env, self), list) != 1)
        throw_io(env, "no cipher suite of the list is known");
    free(list);
}

/* Loads CA certificates (crl 0) or CRLs (crl 1) from a file (dir 0) or a hashed folder (dir 1). */
static void load_trust(JNIEnv *env, jobject self, jstring name, int dir, int crl)
{
    SSL *ssl = SSL_OF(env, self);
    char *path = jstring_dup(env, name);
    X509_STORE *store = SSL_CTX_get_cert_store(SSL_get_SSL_CTX(ssl));
    X509_LOOKUP *lookup = X509_STORE_add_lookup(store, dir ? X509_LOOKUP_hash_dir() : X509_LOOKUP_file());
    int ok = 1;
    if (path != NULL && *path) {
        if (dir)
            ok = X509_LOOKUP_add_dir(lookup, path, X509_FILETYPE_PEM);
        else if (crl)
            ok = X509_load_crl_file(lookup, path, X509_FILETYPE_PEM) > 0;
        else {
            STACK_OF(X509_NAME) *names = SSL_load_client_CA_file(path);
            ok = X509_load_cert_file(lookup, path, X509_FILETYPE_PEM) > 0;
            if (names != NULL)
                SSL_set_client_CA_list(ssl, names);
        }
        if (crl)
            X509_VERIFY_PARAM_set_flags(SSL_get0_param(ssl), X509_V_FLAG_CRL_CHECK);
        if (!ok)
            throw_io(env, "cannot load the CA or CRL file");
    }
    free(path);
}

JNIEXPORT void JNICALL PKG(jsse_provider_DigtSSLSocket_nativeSetCACertFile)(JNIEnv *env, jobject self, jstring f) { load_trust(env, self, f, 0, 0); }
JNIEXPORT void JNICALL PKG(jsse_provider_DigtSSLSocket_nativeSetCACertPath)(JNIEnv *env, jobject self, jstring f) { load_trust(env, self, f, 1, 0); }
JNIEXPORT void JNICALL PKG(jsse_provider_DigtSSLSocket_nativeSetCARevocationFile)(JNIEnv *env, jobject self, jstring f) { load_trust(env, self, f, 0, 1); }
JNIEXPORT void JNICALL PKG(jsse_provider_DigtSSLSocket_nativeSetCARevocationPath)(JNIEnv *env, jobject self, jstring f) { load_trust(env, self, f, 1, 1); }

/* Attaches the SSL to the socket's connection, or to the layered socket's. */
JNIEXPORT void JNICALL PKG(jsse_provider_DigtSSLSocket_nativeBind)(JNIEnv *env, jobject self)
{
    jobject layered = get_object(env, self, "layeredSocket", "Ljava/net/Socket;");
    int fd = socket_fd(env, layered ? layered : self);
    if (fd < 0) {
        throw_io(env, "the socket is not connected");
        return;
    }
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
    SSL_set_fd(SSL_OF(env, self), fd);
}

JNIEXPORT void JNICALL PKG(jsse_provider_DigtSSLSocket_nativeConnect)(JNIEnv *env, jobject self)
{
    if (SSL_connect(SSL_OF(env, self)) != 1)
        throw_io(env, "TLS handshake failed");
}

JNIEXPORT void JNICALL PKG(jsse_provider_DigtSSLSocket_nativeAccept)(JNIEnv *env, jobject self)
{
    SSL *ssl = SSL_OF(env, self);
    jint mode = (*env)->GetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "serverAuthMode", "I"));
    SSL_set_verify(ssl, mode == 0 ? SSL_VERIFY_NONE : mode == 1 ? SSL_VERIFY_PEER : SSL_VERIFY_PEER | SSL_VERIFY_FAIL_IF_NO_PEER_CERT, NULL);
    if (SSL_accept(ssl) != 1)
        throw_io(env, "TLS handshake failed");
}

JNIEXPORT void JNICALL PKG(jsse_provider_DigtSSLSocket_nativeClose)(JNIEnv *env, jobject self)
{
    SSL *ssl = SSL_OF(env, self);
    SSL_shutdown(ssl);
    SSL_free(ssl);
    set_long(env, self, "ssl", 0);
}

static jbyteArray cert_der(JNIEnv *env, X509 *cert)
{
    unsigned char *der = NULL;
    int len = cert ? i2d_X509(cert, &der) : -1;
    jbyteArray result = len > 0 ? new_bytes(env, der, len) : NULL;
    OPENSSL_free(der);
    return result;
}

JNIEXPORT jbyteArray JNICALL PKG(jsse_provider_DigtSSLSocket_nativeGetPeerCertificate)(JNIEnv *env, jobject self)
{
    X509 *peer = SSL_get1_peer_certificate(SSL_OF(env, self));
    jbyteArray result = cert_der(env, peer);
    X509_free(peer);
    return result;
}

JNIEXPORT jlong JNICALL PKG(jsse_provider_DigtSSLSocket_nativeGetSession)(JNIEnv *env, jobject self)
{
    return (jlong)(intptr_t)SSL_get1_session(SSL_OF(env, self));
}

JNIEXPORT jbyteArray JNICALL PKG(jsse_provider_DigtSSLSocket_nativeGetId)(JNIEnv *env, jobject self, jlong sess)
{
    unsigned int len = 0;
    const unsigned char *id = sess ? SSL_SESSION_get_id((SSL_SESSION *)(intptr_t)sess, &len) : NULL;
    return new_bytes(env, id, len);
}

/* ---- DigtSSLSession ---- */

#define SESS_OF(env, self) ((SSL_SESSION *)(intptr_t)get_long(env, self, "sess"))

JNIEXPORT jlong JNICALL PKG(jsse_provider_DigtSSLSession_nativeGetCreationTime)(JNIEnv *env, jobject self)
{
    return SESS_OF(env, self) ? SSL_SESSION_get_time(SESS_OF(env, self)) : 0;
}

/* OpenSSL keeps no access time: a session counts as used when it was made. */
JNIEXPORT jlong JNICALL PKG(jsse_provider_DigtSSLSession_nativeGetLastAccessedTime)(JNIEnv *env, jobject self)
{
    return SESS_OF(env, self) ? SSL_SESSION_get_time(SESS_OF(env, self)) : 0;
}

JNIEXPORT void JNICALL PKG(jsse_provider_DigtSSLSession_nativeInvalidate)(JNIEnv *env, jobject self)
{
    if (SESS_OF(env, self) && CTX_OF(env, self))
        SSL_CTX_remove_session(CTX_OF(env, self), SESS_OF(env, self));
}

JNIEXPORT jobjectArray JNICALL PKG(jsse_provider_DigtSSLSession_nativeGetPeerCertificateChain)(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->FindClass(env, "javax/security/cert/X509Certificate");
    jmethodID getInstance = (*env)->GetStaticMethodID(env, cls, "getInstance", "([B)Ljavax/security/cert/X509Certificate;");
    X509 *peer = SESS_OF(env, self) ? SSL_SESSION_get0_peer(SESS_OF(env, self)) : NULL;
    jbyteArray der = cert_der(env, peer);
    jobjectArray chain;
    if (der == NULL) {
        throw_error(env, "javax/net/ssl/SSLPeerUnverifiedException", "peer not authenticated");
        return NULL;
    }
    chain = (*env)->NewObjectArray(env, 1, cls, NULL);
    (*env)->SetObjectArrayElement(env, chain, 0, (*env)->CallStaticObjectMethod(env, cls, getInstance, der));
    return chain;
}

/* ---- streams ---- */

static int ssl_read(JNIEnv *env, jobject self, unsigned char *buf, int len)
{
    int n = SSL_read(SSL_OF(env, self), buf, len);
    if (n <= 0) {
        int err = SSL_get_error(SSL_OF(env, self), n);
        if (err != SSL_ERROR_ZERO_RETURN && err != SSL_ERROR_SYSCALL)
            throw_error(env, "java/io/IOException", "TLS read failed");
        ERR_clear_error();
        return 0;
    }
    return n;
}

JNIEXPORT jint JNICALL PKG(jsse_provider_DigtSSLSocketInputStream_nativeRead)(JNIEnv *env, jobject self)
{
    unsigned char b;
    return ssl_read(env, self, &b, 1) == 1 ? b : -1;
}

JNIEXPORT jint JNICALL PKG(jsse_provider_DigtSSLSocketInputStream_nativeAvailable)(JNIEnv *env, jobject self)
{
    return SSL_pending(SSL_OF(env, self));
}

JNIEXPORT jint JNICALL PKG(jsse_provider_DigtSSLSocketInputStream_nativeReadArray)(JNIEnv *env, jobject self, jbyteArray b, jint off, jint len)
{
    unsigned char *buf = malloc(len);
    int n = ssl_read(env, self, buf, len);
    if (n > 0)
        (*env)->SetByteArrayRegion(env, b, off, n, (jbyte *)buf);
    free(buf);
    return n;
}

static void ssl_write(JNIEnv *env, jobject self, const unsigned char *buf, int len)
{
    if (len > 0 && SSL_write(SSL_OF(env, self), buf, len) != len)
        throw_error(env, "java/io/IOException", "TLS write failed");
}

JNIEXPORT void JNICALL PKG(jsse_provider_DigtSSLSocketOutputStream_nativeWrite)(JNIEnv *env, jobject self, jint b)
{
    unsigned char c = (unsigned char)b;
    ssl_write(env, self, &c, 1);
}

JNIEXPORT void JNICALL PKG(jsse_provider_DigtSSLSocketOutputStream_nativeWriteArray)(JNIEnv *env, jobject self, jbyteArray b, jint off, jint len)
{
    unsigned char *buf = malloc(len > 0 ? len : 1);
    (*env)->GetByteArrayRegion(env, b, off, len, (jbyte *)buf);
    ssl_write(env, self, buf, len);
    free(buf);
}
