/*
 * Stand-in for the native library djcp20: the system certificate stores. The store "Location/Name"
 * is the folder <djcp20.store>/<Location>/<Name>/; its files hold certificates and CRLs as openssl
 * writes them (PEM, one or more to a file, or DER).
 */
#include <dirent.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/pem.h>
#include <openssl/x509.h>
#include "djcp20.h"

/* Appends the DER of every certificate (or CRL) in the file to the list. */
static void read_file(const char *path, int crls, unsigned char ***list, int **lens, int *count)
{
    BIO *in = BIO_new_file(path, "rb");
    void *item;
    int found = 0;
    while (in != NULL) {
        unsigned char *der = NULL;
        int len;
        item = crls ? (void *)PEM_read_bio_X509_CRL(in, NULL, NULL, NULL) : (void *)PEM_read_bio_X509(in, NULL, NULL, NULL);
        if (item == NULL && !found) {
            /* not PEM: one DER item */
            BIO_reset(in);
            item = crls ? (void *)d2i_X509_CRL_bio(in, NULL) : (void *)d2i_X509_bio(in, NULL);
            found = -1;
        }
        if (item == NULL)
            break;
        len = crls ? i2d_X509_CRL(item, &der) : i2d_X509(item, &der);
        crls ? X509_CRL_free(item) : X509_free(item);
        *list = realloc(*list, (*count + 1) * sizeof **list);
        *lens = realloc(*lens, (*count + 1) * sizeof **lens);
        (*list)[*count] = der;
        (*lens)[(*count)++] = len;
        if (found < 0)
            break;
        found = 1;
    }
    ERR_clear_error();
    BIO_free(in);
}

JNIEXPORT jobjectArray JNICALL PKG(jce_provider_CAPICertStore_CPenumStore)(JNIEnv *env, jclass cls, jstring location, jstring name, jboolean crls)
{
    char *loc = jstring_dup(env, location), *nm = jstring_dup(env, name), *sub, *dir;
    unsigned char **list = NULL;
    int *lens = NULL, count = 0, i;
    jobjectArray result = NULL;
    struct dirent *e;
    DIR *d;

    sub = malloc(strlen(loc) + strlen(nm) + 2);
    sprintf(sub, "%s/%s", loc, nm);
    dir = store_path(env, sub);
    d = dir ? opendir(dir) : NULL;
    if (dir != NULL && d == NULL)
        throw_error(env, "java/lang/IllegalStateException", "no such certificate store");
    while (d != NULL && (e = readdir(d)) != NULL) {
        char *path;
        if (e->d_name[0] == '.')
            continue;
        path = malloc(strlen(dir) + strlen(e->d_name) + 2);
        sprintf(path, "%s/%s", dir, e->d_name);
        read_file(path, crls, &list, &lens, &count);
        free(path);
    }
    if (d != NULL) {
        closedir(d);
        result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "[B"), NULL);
        for (i = 0; i < count; i++)
            (*env)->SetObjectArrayElement(env, result, i, new_bytes(env, list[i], lens[i]));
    }
    for (i = 0; i < count; i++)
        OPENSSL_free(list[i]);
    free(list);
    free(lens);
    free(loc);
    free(nm);
    free(sub);
    free(dir);
    return result;
}
