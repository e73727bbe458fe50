/*
 * Self-test of the DPAPI stand-in (run by `make check`): the primitives against published vectors
 * (FIPS 180-2, RFC 4231, RFC 8439) and the exported CryptProtectData/CryptUnprotectData, with
 * HOME pointed at scratch directories under build/.
 */
#include "aead.h"
#include "win.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

BOOL CryptProtectData(DATA_BLOB *, LPCWSTR, DATA_BLOB *, void *, CRYPTPROTECT_PROMPTSTRUCT *, DWORD, DATA_BLOB *);
BOOL CryptUnprotectData(DATA_BLOB *, LPWSTR *, DATA_BLOB *, void *, CRYPTPROTECT_PROMPTSTRUCT *, DWORD, DATA_BLOB *);
DWORD FormatMessageW(DWORD, const void *, DWORD, DWORD, LPWSTR, DWORD, void *);

static int failures;

#define CHECK(cond, what)                                    \
    do {                                                     \
        if (!(cond)) {                                       \
            fprintf(stderr, "selftest FAILED: %s\n", what);  \
            failures++;                                      \
        }                                                    \
    } while (0)

static void hex(const char *text, uint8_t *out) {
    for (size_t i = 0; text[2 * i]; i++) sscanf(text + 2 * i, "%2hhx", &out[i]);
}

static void vectors(void) {
    uint8_t out[32], expected[128], key[32], nonce[12], aad[12], ct[114], tag[16];
    sha256_ctx sha;
    sha256_init(&sha);
    sha256_update(&sha, (const uint8_t *)"abc", 3);
    sha256_final(&sha, out);
    hex("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", expected);
    CHECK(memcmp(out, expected, 32) == 0, "SHA-256 abc");

    hmac_sha256_ctx mac;
    hmac_sha256_init(&mac, (const uint8_t *)"Jefe", 4);
    hmac_sha256_update(&mac, (const uint8_t *)"what do ya want for nothing?", 28);
    hmac_sha256_final(&mac, out);
    hex("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", expected);
    CHECK(memcmp(out, expected, 32) == 0, "HMAC-SHA256 RFC 4231 case 2");

    uint8_t long_key[131];
    memset(long_key, 0xaa, sizeof long_key);
    hmac_sha256_init(&mac, long_key, sizeof long_key);
    hmac_sha256_update(&mac, (const uint8_t *)"Test Using Larger Than Block-Size Key - Hash Key First", 54);
    hmac_sha256_final(&mac, out);
    hex("60e431591ee0b67f0d8a26aacbf5b77f8e0bc6213728c5140546040f0ee37f54", expected);
    CHECK(memcmp(out, expected, 32) == 0, "HMAC-SHA256 RFC 4231 case 6");

    hex("85d6be7857556d337f4452fe42d506a80103808afb0db2fd4abff6af4149f51b", key);
    poly1305_mac(key, (const uint8_t *)"Cryptographic Forum Research Group", 34, tag);
    hex("a8061dc1305136c6c22b8baf0c0127a9", expected);
    CHECK(memcmp(tag, expected, 16) == 0, "Poly1305 RFC 8439 2.5.2");

    const char *plain = "Ladies and Gentlemen of the class of '99: If I could offer you only one tip for "
                        "the future, sunscreen would be it.";
    for (int i = 0; i < 32; i++) key[i] = (uint8_t)(0x80 + i);
    hex("070000004041424344454647", nonce);
    hex("50515253c0c1c2c3c4c5c6c7", aad);
    aead_seal(key, nonce, aad, 12, (const uint8_t *)plain, 114, ct, tag);
    hex("d31a8d34648e60db7b86afbc53ef7ec2a4aded51296e08fea9e2b5a736ee62d63dbea45e8ca9671282fafb69da92728b"
        "1a71de0a9e060b2905d6a5b67ecd3b3692ddbd7f2d778b8c9803aee328091b58fab324e4fad675945585808b4831d7bc"
        "3ff4def08e4b7a9de576d26586cec64b6116", expected);
    CHECK(memcmp(ct, expected, 114) == 0, "ChaCha20-Poly1305 RFC 8439 2.8.2 ciphertext");
    hex("1ae10b594f09e26a7e902ecbd0600691", expected);
    CHECK(memcmp(tag, expected, 16) == 0, "ChaCha20-Poly1305 RFC 8439 2.8.2 tag");
    uint8_t back[114];
    CHECK(aead_open(key, nonce, aad, 12, ct, 114, tag, back) == 0 && memcmp(back, plain, 114) == 0, "AEAD open");
    ct[0] ^= 1;
    CHECK(aead_open(key, nonce, aad, 12, ct, 114, tag, back) != 0, "AEAD refuses a changed ciphertext");
}

static void api(const char *home, const char *other_home) {
    char text[] = "{\"token\":\"secret\"}";
    DATA_BLOB in = {(DWORD)strlen(text), (uint8_t *)text}, sealed = {0, NULL}, out = {0, NULL};
    DATA_BLOB entropy = {5, (uint8_t *)"salty"}, wrong = {5, (uint8_t *)"sweet"};
    LPWSTR description = NULL;

    setenv("HOME", home, 1);
    CHECK(CryptProtectData(&in, L"session \u0436", &entropy, NULL, NULL, 0, &sealed), "protect");
    char key_path[4200];
    struct stat st;
    snprintf(key_path, sizeof key_path, "%s/.dpapi-standin/masterkey", home);
    CHECK(stat(key_path, &st) == 0 && (st.st_mode & 0777) == 0600 && st.st_size == 32, "secret is 0600, 32 bytes");

    CHECK(CryptUnprotectData(&sealed, &description, &entropy, NULL, NULL, 0, &out), "unprotect");
    CHECK(out.cbData == in.cbData && memcmp(out.pbData, text, in.cbData) == 0, "round trip");
    CHECK(description != NULL && wcscmp(description, L"session \u0436") == 0, "description");
    LocalFree(out.pbData);
    LocalFree(description);

    CHECK(!CryptUnprotectData(&sealed, NULL, &wrong, NULL, NULL, 0, &out) && GetLastError() == ERROR_INVALID_DATA,
          "wrong entropy refused");
    CHECK(!CryptUnprotectData(&sealed, NULL, NULL, NULL, NULL, 0, &out) && GetLastError() == ERROR_INVALID_DATA,
          "missing entropy refused");
    int refused = 1;
    for (DWORD i = 0; i < sealed.cbData; i++) {
        sealed.pbData[i] ^= 0x20;
        SetLastError(0);
        if (CryptUnprotectData(&sealed, NULL, &entropy, NULL, NULL, 0, &out) || GetLastError() == 0) refused = 0;
        sealed.pbData[i] ^= 0x20;
    }
    CHECK(refused, "every changed byte refused");
    DATA_BLOB cut = {sealed.cbData - 1, sealed.pbData};
    CHECK(!CryptUnprotectData(&cut, NULL, &entropy, NULL, NULL, 0, &out), "truncated blob refused");

    setenv("HOME", other_home, 1);
    CHECK(!CryptUnprotectData(&sealed, NULL, &entropy, NULL, NULL, 0, &out) && GetLastError() == NTE_BAD_KEY_STATE,
          "no secret: refused");
    DATA_BLOB other = {0, NULL};
    CHECK(CryptProtectData(&in, NULL, NULL, NULL, NULL, 0, &other), "protect for the other secret");
    CHECK(!CryptUnprotectData(&sealed, NULL, &entropy, NULL, NULL, 0, &out) && GetLastError() == ERROR_INVALID_DATA,
          "another secret does not unprotect");
    LocalFree(other.pbData);
    LocalFree(sealed.pbData);

    LPWSTR message = NULL;
    DWORD length = FormatMessageW(0x1300, NULL, 0x8007000Du, 0, (LPWSTR)&message, 0, NULL);
    CHECK(length > 0 && wcscmp(message, L"The data is invalid.\r\n") == 0, "FormatMessageW");
    LocalFree(message);
}

int main(int argc, char **argv) {
    if (argc != 3) {
        fprintf(stderr, "usage: selftest HOME OTHER_HOME\n");
        return 2;
    }
    vectors();
    api(argv[1], argv[2]);
    if (failures == 0) printf("dpapi stand-in selftest: ok\n");
    return failures == 0 ? 0 : 1;
}
