/*
 * Stand-in for Windows data protection (DPAPI) on Linux: the Windows types and error codes
 * shared by the libkernel32.so and libCrypt32.so stand-ins, laid out as JNA (jna-platform
 * WinCrypt, W32APIOptions.UNICODE_OPTIONS) maps them on 64-bit Linux: DWORD/BOOL are 32 bits,
 * pointers 64 bits, WCHAR is the platform wchar_t (32 bits, as JNA's Native.WCHAR_SIZE).
 */
#ifndef DPAPI_STANDIN_WIN_H
#define DPAPI_STANDIN_WIN_H

#include <stddef.h>
#include <stdint.h>
#include <wchar.h>

#define WINAPI_EXPORT __attribute__((visibility("default")))

typedef uint32_t DWORD;
typedef int32_t BOOL;
typedef unsigned int UINT;
typedef size_t SIZE_T;
typedef void *HLOCAL;
typedef wchar_t WCHAR;
typedef WCHAR *LPWSTR;
typedef const WCHAR *LPCWSTR;

#define TRUE 1
#define FALSE 0

typedef struct {
    DWORD cbData;
    uint8_t *pbData;
} DATA_BLOB;

typedef struct {
    DWORD cbSize;
    DWORD dwPromptFlags;
    void *hwndApp;
    LPCWSTR szPrompt;
} CRYPTPROTECT_PROMPTSTRUCT;

#define ERROR_SUCCESS 0u
#define ERROR_FILE_NOT_FOUND 2u
#define ERROR_ACCESS_DENIED 5u
#define ERROR_NOT_ENOUGH_MEMORY 8u
#define ERROR_INVALID_DATA 13u
#define ERROR_NOT_SUPPORTED 50u
#define ERROR_INVALID_PARAMETER 87u
#define ERROR_PASSWORD_RESTRICTION 1325u
#define NTE_BAD_KEY_STATE 0x8009000Bu

#define LMEM_ZEROINIT 0x0040u

/* kernel32 stand-in functions the crypt32 stand-in uses */
WINAPI_EXPORT void SetLastError(DWORD code);
WINAPI_EXPORT DWORD GetLastError(void);
WINAPI_EXPORT HLOCAL LocalAlloc(UINT flags, SIZE_T bytes);
WINAPI_EXPORT HLOCAL LocalFree(HLOCAL memory);

#endif
