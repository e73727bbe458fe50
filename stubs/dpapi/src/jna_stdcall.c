/*
 * Part of the stand-in for Windows data protection (DPAPI) on Linux, linked into libkernel32.so.
 *
 * jna-platform declares Crypt32 and Kernel32 as StdCallLibrary, so JNA calls them with its
 * "alternate" (stdcall) calling convention, 63. JNA's native dispatch knows that convention only
 * on Windows (on 64-bit Windows it treats it as the default one) and elsewhere refuses every call
 * with "Unrecognized calling convention: 63" before the stand-in is reached. On 64-bit Linux there
 * is one calling convention, so when JNA loads this library, it rebinds the native invoke methods
 * of com.sun.jna.Native (JNI RegisterNatives) to wrappers that pass a stdcall request on as the
 * default convention - what JNA itself does on 64-bit Windows - and hand everything else to JNA's
 * own functions unchanged. Outside a JVM, or when JNA's library is not found, it does nothing.
 */
#include <dlfcn.h>
#include <jni.h>
#include <link.h>
#include <stdlib.h>
#include <string.h>

#define JNA_MASK_CC 0x3F
#define JNA_ALT_CONVENTION 63

static jint fix(jint flags) {
    return (flags & JNA_MASK_CC) == JNA_ALT_CONVENTION ? (flags & ~JNA_MASK_CC) : flags;
}

typedef void (*invoke_void_t)(JNIEnv *, jclass, jobject, jlong, jint, jobjectArray);
typedef jint (*invoke_int_t)(JNIEnv *, jclass, jobject, jlong, jint, jobjectArray);
typedef jlong (*invoke_long_t)(JNIEnv *, jclass, jobject, jlong, jint, jobjectArray);
typedef jfloat (*invoke_float_t)(JNIEnv *, jclass, jobject, jlong, jint, jobjectArray);
typedef jdouble (*invoke_double_t)(JNIEnv *, jclass, jobject, jlong, jint, jobjectArray);
typedef jobject (*invoke_object_t)(JNIEnv *, jclass, jobject, jlong, jint, jobjectArray);
typedef void (*invoke_structure_t)(JNIEnv *, jclass, jobject, jlong, jint, jobjectArray, jlong, jlong);

static invoke_void_t jna_void;
static invoke_int_t jna_int;
static invoke_long_t jna_long, jna_pointer;
static invoke_float_t jna_float;
static invoke_double_t jna_double;
static invoke_object_t jna_object;
static invoke_structure_t jna_structure;

static void JNICALL invoke_void(JNIEnv *e, jclass c, jobject f, jlong p, jint flags, jobjectArray a) {
    jna_void(e, c, f, p, fix(flags), a);
}
static jint JNICALL invoke_int(JNIEnv *e, jclass c, jobject f, jlong p, jint flags, jobjectArray a) {
    return jna_int(e, c, f, p, fix(flags), a);
}
static jlong JNICALL invoke_long(JNIEnv *e, jclass c, jobject f, jlong p, jint flags, jobjectArray a) {
    return jna_long(e, c, f, p, fix(flags), a);
}
static jlong JNICALL invoke_pointer(JNIEnv *e, jclass c, jobject f, jlong p, jint flags, jobjectArray a) {
    return jna_pointer(e, c, f, p, fix(flags), a);
}
static jfloat JNICALL invoke_float(JNIEnv *e, jclass c, jobject f, jlong p, jint flags, jobjectArray a) {
    return jna_float(e, c, f, p, fix(flags), a);
}
static jdouble JNICALL invoke_double(JNIEnv *e, jclass c, jobject f, jlong p, jint flags, jobjectArray a) {
    return jna_double(e, c, f, p, fix(flags), a);
}
static jobject JNICALL invoke_object(JNIEnv *e, jclass c, jobject f, jlong p, jint flags, jobjectArray a) {
    return jna_object(e, c, f, p, fix(flags), a);
}
static void JNICALL invoke_structure(JNIEnv *e, jclass c, jobject f, jlong p, jint flags, jobjectArray a,
                                     jlong memory, jlong type) {
    jna_structure(e, c, f, p, fix(flags), a, memory, type);
}

struct names {
    char **items;
    size_t count, size;
};

static int collect(struct dl_phdr_info *info, size_t size, void *data) {
    (void)size;
    struct names *names = data;
    if (info->dlpi_name == NULL || info->dlpi_name[0] == '\0') return 0;
    if (names->count == names->size) {
        size_t grown = names->size ? names->size * 2 : 64;
        char **items = realloc(names->items, grown * sizeof *items);
        if (items == NULL) return 1;
        names->items = items;
        names->size = grown;
    }
    names->items[names->count] = strdup(info->dlpi_name);
    if (names->items[names->count] != NULL) names->count++;
    return 0;
}

/* JNA unpacks its dispatch library under a temporary name, so it is found by its exported symbol. */
static void *find_jna_dispatch(void) {
    struct names names = {NULL, 0, 0};
    void *found = NULL;
    dl_iterate_phdr(collect, &names);
    for (size_t i = 0; i < names.count; i++) {
        if (found == NULL) {
            void *handle = dlopen(names.items[i], RTLD_LAZY | RTLD_NOLOAD);
            if (handle != NULL && dlsym(handle, "Java_com_sun_jna_Native_invokeInt") != NULL) found = handle;
            else if (handle != NULL) dlclose(handle);
        }
        free(names.items[i]);
    }
    free(names.items);
    return found;
}

__attribute__((constructor)) static void let_jna_call_stdcall_here(void) {
    jint (*created_vms)(JavaVM **, jsize, jsize *) =
        (jint (*)(JavaVM **, jsize, jsize *))dlsym(RTLD_DEFAULT, "JNI_GetCreatedJavaVMs");
    JavaVM *vm = NULL;
    jsize count = 0;
    JNIEnv *env = NULL;
    if (created_vms == NULL || created_vms(&vm, 1, &count) != JNI_OK || count < 1) return;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return;

    void *jna = find_jna_dispatch();
    if (jna == NULL) return;
    jna_void = (invoke_void_t)dlsym(jna, "Java_com_sun_jna_Native_invokeVoid");
    jna_int = (invoke_int_t)dlsym(jna, "Java_com_sun_jna_Native_invokeInt");
    jna_long = (invoke_long_t)dlsym(jna, "Java_com_sun_jna_Native_invokeLong");
    jna_pointer = (invoke_long_t)dlsym(jna, "Java_com_sun_jna_Native_invokePointer");
    jna_float = (invoke_float_t)dlsym(jna, "Java_com_sun_jna_Native_invokeFloat");
    jna_double = (invoke_double_t)dlsym(jna, "Java_com_sun_jna_Native_invokeDouble");
    jna_object = (invoke_object_t)dlsym(jna, "Java_com_sun_jna_Native_invokeObject");
    jna_structure = (invoke_structure_t)dlsym(jna, "Java_com_sun_jna_Native_invokeStructure");
    if (!jna_void || !jna_int || !jna_long || !jna_pointer || !jna_float || !jna_double || !jna_object ||
        !jna_structure)
        return;

    /* called from inside JNA's Native.open, so this finds the Native class of the JNA loading us */
    jclass native = (*env)->FindClass(env, "com/sun/jna/Native");
    if (native == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    const char *plain = "(Lcom/sun/jna/Function;JI[Ljava/lang/Object;)";
    char sig[8][96];
    const char *returns[7] = {"V", "I", "J", "J", "F", "D", "Ljava/lang/Object;"};
    for (int i = 0; i < 7; i++) {
        strcpy(sig[i], plain);
        strcat(sig[i], returns[i]);
    }
    strcpy(sig[7], "(Lcom/sun/jna/Function;JI[Ljava/lang/Object;JJ)V");
    JNINativeMethod methods[8] = {
        {"invokeVoid", sig[0], (void *)invoke_void},       {"invokeInt", sig[1], (void *)invoke_int},
        {"invokeLong", sig[2], (void *)invoke_long},       {"invokePointer", sig[3], (void *)invoke_pointer},
        {"invokeFloat", sig[4], (void *)invoke_float},     {"invokeDouble", sig[5], (void *)invoke_double},
        {"invokeObject", sig[6], (void *)invoke_object},   {"invokeStructure", sig[7], (void *)invoke_structure},
    };
    if ((*env)->RegisterNatives(env, native, methods, 8) != 0) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, native);
}
