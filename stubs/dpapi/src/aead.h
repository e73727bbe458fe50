/*
 * Stand-in for Windows data protection (DPAPI) on Linux: the cryptographic primitives.
 * Self-contained SHA-256, HMAC-SHA256 (RFC 2104) and the ChaCha20-Poly1305 AEAD (RFC 8439),
 * so the stand-in needs nothing but a C compiler. Checked against the RFC vectors by `make check`.
 */
#ifndef DPAPI_STANDIN_AEAD_H
#define DPAPI_STANDIN_AEAD_H

#include <stddef.h>
#include <stdint.h>

#define AEAD_KEY_BYTES 32
#define AEAD_NONCE_BYTES 12
#define AEAD_TAG_BYTES 16
#define SHA256_BYTES 32

typedef struct {
    uint32_t state[8];
    uint64_t length;
    uint8_t block[64];
    size_t used;
} sha256_ctx;

void sha256_init(sha256_ctx *ctx);
void sha256_update(sha256_ctx *ctx, const uint8_t *data, size_t len);
void sha256_final(sha256_ctx *ctx, uint8_t out[SHA256_BYTES]);

typedef struct {
    sha256_ctx inner;
    uint8_t outer_key[64];
} hmac_sha256_ctx;

void hmac_sha256_init(hmac_sha256_ctx *ctx, const uint8_t *key, size_t key_len);
void hmac_sha256_update(hmac_sha256_ctx *ctx, const uint8_t *data, size_t len);
void hmac_sha256_final(hmac_sha256_ctx *ctx, uint8_t out[SHA256_BYTES]);

void chacha20_xor(const uint8_t key[32], uint32_t counter, const uint8_t nonce[12],
                  const uint8_t *in, uint8_t *out, size_t len);
void poly1305_mac(const uint8_t key[32], const uint8_t *msg, size_t len, uint8_t tag[16]);

/* Encrypts in place-safe (in may equal out) and writes the 16-byte tag. */
void aead_seal(const uint8_t key[AEAD_KEY_BYTES], const uint8_t nonce[AEAD_NONCE_BYTES],
               const uint8_t *aad, size_t aad_len, const uint8_t *in, size_t len,
               uint8_t *out, uint8_t tag[AEAD_TAG_BYTES]);
/* Returns 0 and decrypts when the tag is right; returns -1 and writes nothing otherwise. */
int aead_open(const uint8_t key[AEAD_KEY_BYTES], const uint8_t nonce[AEAD_NONCE_BYTES],
              const uint8_t *aad, size_t aad_len, const uint8_t *in, size_t len,
              const uint8_t tag[AEAD_TAG_BYTES], uint8_t *out);

#endif
