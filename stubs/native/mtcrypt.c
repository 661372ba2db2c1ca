/*
 * Stand-in for the native library "mtcrypt" that com.renvozo.secret.MtSecret loads, which can't be had:
 * only the native MtSecret calls (mtDesEncode). It encrypts with Triple DES (CBC, PKCS#7 padding) through
 * OpenSSL's libcrypto, the key and IV taken from SHA-256 of the secret, and writes Base64; decrypting
 * reverses it and gives null for text that is not such a cipher text.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/sha.h>

static unsigned char *crypt_bytes(const unsigned char *in, int len, const char *secret, int enc, int *outLen) {
    unsigned char digest[SHA256_DIGEST_LENGTH];
    SHA256((const unsigned char *) secret, strlen(secret), digest);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    unsigned char *out = malloc(len + 16);
    int n = 0, tail = 0;
    int ok = ctx && out && EVP_CipherInit_ex(ctx, EVP_des_ede3_cbc(), NULL, digest, digest + 24, enc)
            && EVP_CipherUpdate(ctx, out, &n, in, len) && EVP_CipherFinal_ex(ctx, out + n, &tail);
    EVP_CIPHER_CTX_free(ctx);
    if (!ok) {
        free(out);
        return NULL;
    }
    *outLen = n + tail;
    return out;
}

JNIEXPORT jstring JNICALL Java_com_renvozo_secret_MtSecret_mtDesEncode(JNIEnv *env, jclass cls, jstring val,
        jstring secret, jboolean doEncode, jboolean isZipArray) {
    const char *text = (*env)->GetStringUTFChars(env, val, NULL);
    const char *key = secret ? (*env)->GetStringUTFChars(env, secret, NULL) : "";
    int textLen = strlen(text), outLen = 0;
    unsigned char *result = NULL;
    char *printable = NULL;
    if (!doEncode) {
        unsigned char *cipher = crypt_bytes((const unsigned char *) text, textLen, key, 1, &outLen);
        if (cipher) {
            printable = malloc(4 * ((outLen + 2) / 3) + 1);
            EVP_EncodeBlock((unsigned char *) printable, cipher, outLen);
            free(cipher);
        }
    } else if (textLen % 4 == 0) {
        unsigned char *raw = malloc(textLen / 4 * 3 + 1);
        int rawLen = EVP_DecodeBlock(raw, (const unsigned char *) text, textLen);
        if (rawLen >= 0) {
            while (textLen > 0 && text[textLen - 1] == '=' && rawLen > 0) {
                textLen--;
                rawLen--;
            }
            result = crypt_bytes(raw, rawLen, key, 0, &outLen);
        }
        free(raw);
        if (result) {
            printable = malloc(outLen + 1);
            memcpy(printable, result, outLen);
            printable[outLen] = 0;
            free(result);
        }
    }
    (*env)->ReleaseStringUTFChars(env, val, text);
    if (secret) {
        (*env)->ReleaseStringUTFChars(env, secret, key);
    }
    jstring answer = printable ? (*env)->NewStringUTF(env, printable) : NULL;
    free(printable);
    return answer;
}
