/*
 * Stand-in for the Windows kernel32 library on Linux (built as libkernel32.so, which JNA loads for
 * jna-platform's Kernel32 "kernel32"). Only what Crypt32Util and Kernel32Util use around data
 * protection: the per-thread last error, LocalAlloc/LocalFree and FormatMessageW for the error
 * texts of the codes the crypt32 stand-in sets. Not a general Windows API.
 */
#include "win.h"

#include <stdio.h>
#include <stdlib.h>

#define FORMAT_MESSAGE_ALLOCATE_BUFFER 0x0100u
#define FORMAT_MESSAGE_FROM_SYSTEM 0x1000u

static __thread DWORD last_error;

WINAPI_EXPORT void SetLastError(DWORD code) { last_error = code; }

WINAPI_EXPORT DWORD GetLastError(void) { return last_error; }

WINAPI_EXPORT HLOCAL LocalAlloc(UINT flags, SIZE_T bytes) {
    HLOCAL memory = (flags & LMEM_ZEROINIT) ? calloc(1, bytes ? bytes : 1) : malloc(bytes ? bytes : 1);
    if (memory == NULL) SetLastError(ERROR_NOT_ENOUGH_MEMORY);
    return memory;
}

WINAPI_EXPORT HLOCAL LocalFree(HLOCAL memory) {
    free(memory);
    return NULL;
}

static const char *system_message(DWORD code) {
    /* an HRESULT_FROM_WIN32 value (0x8007xxxx) stands for its Win32 code */
    if ((code & 0xFFFF0000u) == 0x80070000u) code &= 0xFFFFu;
    switch (code) {
    case ERROR_SUCCESS: return "The operation completed successfully.";
    case ERROR_FILE_NOT_FOUND: return "The system cannot find the file specified.";
    case ERROR_ACCESS_DENIED: return "Access is denied.";
    case ERROR_NOT_ENOUGH_MEMORY: return "Not enough memory resources are available to process this command.";
    case ERROR_INVALID_DATA: return "The data is invalid.";
    case ERROR_NOT_SUPPORTED: return "The request is not supported.";
    case ERROR_INVALID_PARAMETER: return "The parameter is incorrect.";
    case ERROR_PASSWORD_RESTRICTION: return "Unable to update the password. The value provided for the new password does not meet the length, complexity, or history requirements of the domain.";
    case NTE_BAD_KEY_STATE: return "Key not valid for use in specified state.";
    default: return NULL;
    }
}

/*
 * DWORD FormatMessageW(DWORD dwFlags, LPCVOID lpSource, DWORD dwMessageId, DWORD dwLanguageId,
 *                      LPWSTR lpBuffer, DWORD nSize, va_list *Arguments)
 * Only FORMAT_MESSAGE_FROM_SYSTEM; with FORMAT_MESSAGE_ALLOCATE_BUFFER lpBuffer receives a
 * LocalAlloc'ed string. Codes without a text here get "Unknown error 0x…".
 */
WINAPI_EXPORT DWORD FormatMessageW(DWORD flags, const void *source, DWORD message_id, DWORD language_id,
                                   LPWSTR buffer, DWORD size, void *arguments) {
    (void)source; (void)language_id; (void)arguments;
    char text[256];
    if (!(flags & FORMAT_MESSAGE_FROM_SYSTEM) || buffer == NULL) {
        SetLastError(ERROR_INVALID_PARAMETER);
        return 0;
    }
    const char *known = system_message(message_id);
    if (known != NULL) snprintf(text, sizeof text, "%s\r\n", known);
    else snprintf(text, sizeof text, "Unknown error 0x%08X.\r\n", message_id);
    size_t length = 0;
    while (text[length] != '\0') length++;
    LPWSTR out;
    if (flags & FORMAT_MESSAGE_ALLOCATE_BUFFER) {
        size_t units = length + 1 > size ? length + 1 : size;
        out = LocalAlloc(0, units * sizeof(WCHAR));
        if (out == NULL) return 0;
        *(LPWSTR *)buffer = out;
    } else {
        if (size < length + 1) {
            SetLastError(122u /* ERROR_INSUFFICIENT_BUFFER */);
            return 0;
        }
        out = buffer;
    }
    for (size_t i = 0; i <= length; i++) out[i] = (WCHAR)(unsigned char)text[i];
    return (DWORD)length;
}
