/*
 * Stand-in for the Windows Crypt32 data protection API (DPAPI) on Linux, built as libCrypt32.so,
 * which JNA loads for jna-platform's Crypt32 ("Crypt32"). Exports CryptProtectData and
 * CryptUnprotectData with the Windows signatures as JNA maps them on 64-bit Linux.
 *
 * Data is protected for the current user: each blob is sealed with ChaCha20-Poly1305 under a key
 * derived (HMAC-SHA256) from a per-user 32-byte secret, a random salt and the optional entropy.
 * The secret lives in <home>/.dpapi-standin/masterkey (created on first protect, mode 0600, in a
 * 0700 directory; $HOME, else the passwd entry of the effective user). The blob carries the
 * user id and the description; both are authenticated. Another user's blob, a wrong entropy and
 * any change to a blob are refused: FALSE with the last error set, as Windows does.
 *
 * Blob: "DPSB" | version 1 | 3 zero bytes | uid (le32) | salt[16] | nonce[12]
 *       | sealed(desc length in units (le32) | desc as le32 units | data) | tag[16]
 */
#include "aead.h"
#include "win.h"

#include <errno.h>
#include <fcntl.h>
#include <pwd.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/random.h>
#include <sys/stat.h>
#include <unistd.h>

#define CRYPTPROTECT_UI_FORBIDDEN 0x1u
#define CRYPTPROTECT_LOCAL_MACHINE 0x4u

#define MAGIC "DPSB"
#define VERSION 1
#define HEADER_BYTES 40
#define SALT_OFFSET 12
#define NONCE_OFFSET 28
#define MASTER_KEY_BYTES 32
#define KEY_DIR ".dpapi-standin"
#define KEY_FILE "masterkey"

static const char kdf_label[] = "dpapi-standin blob key v1";

static void store32(uint8_t *p, uint32_t v) {
    p[0] = (uint8_t)v; p[1] = (uint8_t)(v >> 8); p[2] = (uint8_t)(v >> 16); p[3] = (uint8_t)(v >> 24);
}

static uint32_t load32(const uint8_t *p) {
    return (uint32_t)p[0] | ((uint32_t)p[1] << 8) | ((uint32_t)p[2] << 16) | ((uint32_t)p[3] << 24);
}

static int random_bytes(uint8_t *out, size_t len) {
    while (len > 0) {
        ssize_t got = getrandom(out, len, 0);
        if (got < 0) {
            if (errno == EINTR) continue;
            return -1;
        }
        out += got;
        len -= (size_t)got;
    }
    return 0;
}

static DWORD error_from_errno(int err) {
    switch (err) {
    case ENOENT: return ERROR_FILE_NOT_FOUND;
    case ENOMEM: return ERROR_NOT_ENOUGH_MEMORY;
    default: return ERROR_ACCESS_DENIED;
    }
}

static int key_dir(char *out, size_t size) {
    const char *home = getenv("HOME");
    char buffer[4096];
    struct passwd entry, *found = NULL;
    if (home == NULL || home[0] != '/') {
        if (getpwuid_r(geteuid(), &entry, buffer, sizeof buffer, &found) != 0 || found == NULL) return -1;
        home = found->pw_dir;
    }
    int written = snprintf(out, size, "%s/%s", home, KEY_DIR);
    return written > 0 && (size_t)written < size ? 0 : -1;
}

/* Reads the per-user secret; with create, makes it on first use. Returns ERROR_SUCCESS or an error. */
static DWORD load_master_key(uint8_t key[MASTER_KEY_BYTES], int create) {
    char dir[4096], path[4200], temp[4300];
    struct stat st;
    if (key_dir(dir, sizeof dir) != 0) return ERROR_ACCESS_DENIED;
    snprintf(path, sizeof path, "%s/%s", dir, KEY_FILE);
    if (create && mkdir(dir, 0700) != 0 && errno != EEXIST) return error_from_errno(errno);
    if (lstat(dir, &st) != 0) return create ? error_from_errno(errno) : NTE_BAD_KEY_STATE;
    if (!S_ISDIR(st.st_mode) || st.st_uid != geteuid() || (st.st_mode & 022) != 0) return ERROR_ACCESS_DENIED;

    int fd = open(path, O_RDONLY | O_NOFOLLOW | O_CLOEXEC);
    if (fd < 0 && errno == ENOENT && create) {
        uint8_t fresh[MASTER_KEY_BYTES], suffix[8];
        if (random_bytes(fresh, sizeof fresh) != 0 || random_bytes(suffix, sizeof suffix) != 0) return ERROR_ACCESS_DENIED;
        snprintf(temp, sizeof temp, "%s.%ld.%02x%02x%02x%02x%02x%02x%02x%02x", path, (long)getpid(),
                 suffix[0], suffix[1], suffix[2], suffix[3], suffix[4], suffix[5], suffix[6], suffix[7]);
        int out = open(temp, O_WRONLY | O_CREAT | O_EXCL | O_NOFOLLOW | O_CLOEXEC, 0600);
        if (out < 0) {
            explicit_bzero(fresh, sizeof fresh);
            return error_from_errno(errno);
        }
        int ok = write(out, fresh, sizeof fresh) == (ssize_t)sizeof fresh && fsync(out) == 0;
        ok = close(out) == 0 && ok;
        explicit_bzero(fresh, sizeof fresh);
        /* link() never replaces: when another process made the secret first, its secret wins */
        if (ok && link(temp, path) != 0 && errno != EEXIST) ok = 0;
        unlink(temp);
        if (!ok) return ERROR_ACCESS_DENIED;
        fd = open(path, O_RDONLY | O_NOFOLLOW | O_CLOEXEC);
    }
    if (fd < 0) return errno == ENOENT ? NTE_BAD_KEY_STATE : error_from_errno(errno);
    DWORD result = ERROR_SUCCESS;
    if (fstat(fd, &st) != 0 || !S_ISREG(st.st_mode) || st.st_uid != geteuid() || (st.st_mode & 077) != 0) {
        result = ERROR_ACCESS_DENIED;
    } else if (st.st_size != MASTER_KEY_BYTES || read(fd, key, MASTER_KEY_BYTES) != MASTER_KEY_BYTES) {
        result = NTE_BAD_KEY_STATE;
    }
    close(fd);
    if (result != ERROR_SUCCESS) explicit_bzero(key, MASTER_KEY_BYTES);
    return result;
}

static void derive_key(const uint8_t master[MASTER_KEY_BYTES], const uint8_t header[HEADER_BYTES],
                       const DATA_BLOB *entropy, uint8_t key[AEAD_KEY_BYTES]) {
    hmac_sha256_ctx mac;
    hmac_sha256_init(&mac, master, MASTER_KEY_BYTES);
    hmac_sha256_update(&mac, (const uint8_t *)kdf_label, sizeof kdf_label - 1);
    hmac_sha256_update(&mac, header, HEADER_BYTES);
    if (entropy != NULL && entropy->cbData > 0) hmac_sha256_update(&mac, entropy->pbData, entropy->cbData);
    hmac_sha256_final(&mac, key);
}

static int blob_ok(const DATA_BLOB *blob) { return blob->cbData == 0 || blob->pbData != NULL; }

static BOOL fail(DWORD code) {
    SetLastError(code);
    return FALSE;
}

/* A prompt cannot be shown here; with UI forbidden a prompt request fails as on Windows. */
static DWORD check_prompt(const CRYPTPROTECT_PROMPTSTRUCT *prompt, DWORD flags) {
    if (prompt == NULL) return ERROR_SUCCESS;
    if (prompt->cbSize != sizeof *prompt) return ERROR_INVALID_PARAMETER;
    if (prompt->dwPromptFlags != 0 && (flags & CRYPTPROTECT_UI_FORBIDDEN)) return ERROR_PASSWORD_RESTRICTION;
    return ERROR_SUCCESS;
}

WINAPI_EXPORT BOOL CryptProtectData(DATA_BLOB *data_in, LPCWSTR description, DATA_BLOB *entropy,
                                    void *reserved, CRYPTPROTECT_PROMPTSTRUCT *prompt, DWORD flags,
                                    DATA_BLOB *data_out) {
    (void)reserved;
    if (data_in == NULL || data_out == NULL || !blob_ok(data_in) || (entropy != NULL && !blob_ok(entropy)))
        return fail(ERROR_INVALID_PARAMETER);
    if (flags & CRYPTPROTECT_LOCAL_MACHINE) return fail(ERROR_NOT_SUPPORTED);
    DWORD status = check_prompt(prompt, flags);
    if (status != ERROR_SUCCESS) return fail(status);

    size_t units = description != NULL ? wcslen(description) : 0;
    uint64_t sealed = 4 + 4 * (uint64_t)units + data_in->cbData;
    uint64_t total = HEADER_BYTES + sealed + AEAD_TAG_BYTES;
    if (total > UINT32_MAX) return fail(ERROR_INVALID_PARAMETER);

    uint8_t master[MASTER_KEY_BYTES], key[AEAD_KEY_BYTES];
    status = load_master_key(master, 1);
    if (status != ERROR_SUCCESS) return fail(status);

    uint8_t *blob = LocalAlloc(0, (size_t)total);
    if (blob == NULL) {
        explicit_bzero(master, sizeof master);
        return fail(ERROR_NOT_ENOUGH_MEMORY);
    }
    memcpy(blob, MAGIC, 4);
    blob[4] = VERSION;
    blob[5] = blob[6] = blob[7] = 0;
    store32(blob + 8, (uint32_t)geteuid());
    if (random_bytes(blob + SALT_OFFSET, 16 + AEAD_NONCE_BYTES) != 0) {
        explicit_bzero(master, sizeof master);
        LocalFree(blob);
        return fail(ERROR_ACCESS_DENIED);
    }
    uint8_t *body = blob + HEADER_BYTES;
    store32(body, (uint32_t)units);
    for (size_t i = 0; i < units; i++) store32(body + 4 + 4 * i, (uint32_t)description[i]);
    if (data_in->cbData > 0) memcpy(body + 4 + 4 * units, data_in->pbData, data_in->cbData);

    derive_key(master, blob, entropy, key);
    aead_seal(key, blob + NONCE_OFFSET, blob, HEADER_BYTES, body, (size_t)sealed, body, body + sealed);
    explicit_bzero(master, sizeof master);
    explicit_bzero(key, sizeof key);

    data_out->cbData = (DWORD)total;
    data_out->pbData = blob;
    return TRUE;
}

WINAPI_EXPORT BOOL CryptUnprotectData(DATA_BLOB *data_in, LPWSTR *description_out, DATA_BLOB *entropy,
                                      void *reserved, CRYPTPROTECT_PROMPTSTRUCT *prompt, DWORD flags,
                                      DATA_BLOB *data_out) {
    (void)reserved;
    if (data_in == NULL || data_out == NULL || !blob_ok(data_in) || (entropy != NULL && !blob_ok(entropy)))
        return fail(ERROR_INVALID_PARAMETER);
    DWORD status = check_prompt(prompt, flags);
    if (status != ERROR_SUCCESS) return fail(status);

    const uint8_t *blob = data_in->pbData;
    if (data_in->cbData < HEADER_BYTES + 4 + AEAD_TAG_BYTES || memcmp(blob, MAGIC, 4) != 0 || blob[4] != VERSION)
        return fail(ERROR_INVALID_DATA);
    /* sealed for another user: that user's secret is not ours */
    if (load32(blob + 8) != (uint32_t)geteuid()) return fail(NTE_BAD_KEY_STATE);

    uint8_t master[MASTER_KEY_BYTES], key[AEAD_KEY_BYTES];
    status = load_master_key(master, 0);
    if (status != ERROR_SUCCESS) return fail(status);
    derive_key(master, blob, entropy, key);
    explicit_bzero(master, sizeof master);

    size_t sealed = data_in->cbData - HEADER_BYTES - AEAD_TAG_BYTES;
    uint8_t *plain = LocalAlloc(0, sealed);
    if (plain == NULL) {
        explicit_bzero(key, sizeof key);
        return fail(ERROR_NOT_ENOUGH_MEMORY);
    }
    int opened = aead_open(key, blob + NONCE_OFFSET, blob, HEADER_BYTES, blob + HEADER_BYTES, sealed,
                           blob + HEADER_BYTES + sealed, plain);
    explicit_bzero(key, sizeof key);
    uint64_t units = opened == 0 ? load32(plain) : 0;
    if (opened != 0 || 4 + 4 * units > sealed) {
        explicit_bzero(plain, sealed);
        LocalFree(plain);
        return fail(ERROR_INVALID_DATA);
    }
    size_t data_len = sealed - 4 - 4 * (size_t)units;
    uint8_t *data = LocalAlloc(0, data_len);
    LPWSTR description = description_out != NULL ? LocalAlloc(0, ((size_t)units + 1) * sizeof(WCHAR)) : NULL;
    if (data == NULL || (description_out != NULL && description == NULL)) {
        LocalFree(data);
        LocalFree(description);
        explicit_bzero(plain, sealed);
        LocalFree(plain);
        return fail(ERROR_NOT_ENOUGH_MEMORY);
    }
    memcpy(data, plain + 4 + 4 * units, data_len);
    if (description != NULL) {
        for (size_t i = 0; i < units; i++) description[i] = (WCHAR)load32(plain + 4 + 4 * i);
        description[units] = 0;
        *description_out = description;
    }
    explicit_bzero(plain, sealed);
    LocalFree(plain);
    data_out->cbData = (DWORD)data_len;
    data_out->pbData = data;
    return TRUE;
}
