/*
 * Stand-in for the native room bridge (drabenor-live-bridge.dll) on Linux. It is not a media
 * server and joins no real room: pal_live_connect "joins" at once and reports, from the room's own
 * event thread, the connection state and the local participant with the event codes and flag bits
 * that drabenor.windows.live.PalNativeRoomLauncher decodes:
 *   3 participant joined/updated (flags: 1 microphone, 2 camera, 4 local participant)
 *   7 connection state (message "connecting"/"connected"/"disconnected"), or with an empty message
 *     the local media state (flags: 1 microphone, 2 camera, 8 background audio)
 *   2 disconnected (reported when the room is destroyed)
 * Pushed audio and video are accepted and dropped: nobody else is in the room to hear them.
 */
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define EXPORT __attribute__((visibility("default")))

typedef void (*pal_live_callback)(void *context, int type, const char *identity, const char *name,
                                  const void *data, int size, int width, int height, int rotation,
                                  int rate, int channels, int frames, int flags, const char *message);

struct event {
    struct event *next;
    int type;
    int flags;
    char message[32];
};

struct room {
    pal_live_callback callback;
    void *context;
    pthread_t thread;
    pthread_mutex_t lock;
    pthread_cond_t wake;
    struct event *head, *tail;
    int stopping;
    int connected;
    int microphone, camera, background;
    char identity[129];
    char name[129];
};

EXPORT int pal_live_bridge_abi_version(void) { return 1; }

EXPORT const char *pal_live_bridge_sdk_version(void) { return "1.8.0-release"; }

/* Queues one event for the room's event thread; the caller holds the lock. */
static void post(struct room *room, int type, int flags, const char *message) {
    struct event *event = calloc(1, sizeof *event);
    if (!event) return;
    event->type = type;
    event->flags = flags;
    strncpy(event->message, message, sizeof event->message - 1);
    if (room->tail) room->tail->next = event; else room->head = event;
    room->tail = event;
    pthread_cond_signal(&room->wake);
}

static int local_flags(const struct room *room) {
    return (room->microphone ? 1 : 0) | (room->camera ? 2 : 0) | 4;
}

/* The room's native event thread: every callback comes from here, in the order posted. */
static void *event_loop(void *argument) {
    struct room *room = argument;
    pthread_mutex_lock(&room->lock);
    for (;;) {
        while (!room->head && !room->stopping) pthread_cond_wait(&room->wake, &room->lock);
        struct event *event = room->head;
        if (!event) break;
        room->head = event->next;
        if (!room->head) room->tail = NULL;
        pthread_mutex_unlock(&room->lock);
        int participant = event->type == 3;
        room->callback(room->context, event->type, participant ? room->identity : "",
                       participant ? room->name : "", NULL, 0, 0, 0, 0, 0, 0, 0, event->flags,
                       event->message);
        free(event);
        pthread_mutex_lock(&room->lock);
    }
    pthread_mutex_unlock(&room->lock);
    return NULL;
}

/* Reads the string claim "key" from a JSON object text; only plain (unescaped) values. */
static void json_claim(const char *json, const char *key, char *out, size_t size) {
    char pattern[32];
    size_t length = strlen(key);
    if (length + 3 > sizeof pattern) return;
    pattern[0] = '"';
    memcpy(pattern + 1, key, length);
    pattern[length + 1] = '"';
    pattern[length + 2] = 0;
    const char *at = strstr(json, pattern);
    if (!at) return;
    at += length + 2;
    while (*at == ' ' || *at == ':') at++;
    if (*at++ != '"') return;
    size_t n = 0;
    while (at[n] && at[n] != '"' && at[n] != '\\') n++;
    if (at[n] != '"' || n == 0 || n >= size) return;
    memcpy(out, at, n);
    out[n] = 0;
}

/* A room token is a JWT whose payload names the participant ("sub", "name"); base64url decode it. */
static void token_identity(const char *token, char *identity, size_t identity_size, char *name,
                           size_t name_size) {
    const char *start = strchr(token, '.');
    if (!start) return;
    start++;
    const char *end = strchr(start, '.');
    if (!end) return;
    size_t length = (size_t)(end - start);
    char *json = calloc(length + 1, 1);
    if (!json) return;
    size_t out = 0;
    uint32_t bits = 0;
    int count = 0;
    for (size_t i = 0; i < length; i++) {
        char c = start[i];
        int value = c >= 'A' && c <= 'Z' ? c - 'A' : c >= 'a' && c <= 'z' ? c - 'a' + 26
                  : c >= '0' && c <= '9' ? c - '0' + 52 : c == '-' || c == '+' ? 62
                  : c == '_' || c == '/' ? 63 : -1;
        if (value < 0) break;
        bits = (bits << 6) | (uint32_t)value;
        count += 6;
        if (count >= 8) {
            count -= 8;
            json[out++] = (char)((bits >> count) & 0xFF);
        }
    }
    json[out] = 0;
    json_claim(json, "sub", identity, identity_size);
    json_claim(json, "name", name, name_size);
    free(json);
}

EXPORT void *pal_live_create(pal_live_callback callback, void *context) {
    if (!callback) return NULL;
    struct room *room = calloc(1, sizeof *room);
    if (!room) return NULL;
    room->callback = callback;
    room->context = context;
    pthread_mutex_init(&room->lock, NULL);
    pthread_cond_init(&room->wake, NULL);
    if (pthread_create(&room->thread, NULL, event_loop, room) != 0) {
        pthread_cond_destroy(&room->wake);
        pthread_mutex_destroy(&room->lock);
        free(room);
        return NULL;
    }
    return room;
}

EXPORT int pal_live_connect(void *handle, const char *endpoint, const char *token, int audio,
                            int video) {
    (void)audio;
    (void)video;
    struct room *room = handle;
    if (!room || !endpoint || strncmp(endpoint, "wss://", 6) != 0 || !token || !*token) return 0;
    pthread_mutex_lock(&room->lock);
    if (!room->connected) {
        strcpy(room->identity, "local");
        room->name[0] = 0;
        token_identity(token, room->identity, sizeof room->identity, room->name, sizeof room->name);
        room->connected = 1;
        post(room, 7, 0, "connecting");
        post(room, 7, 0, "connected");
        post(room, 3, local_flags(room), "");
    }
    pthread_mutex_unlock(&room->lock);
    return 1;
}

EXPORT int pal_live_set_media(void *handle, int microphone, int camera, int background) {
    struct room *room = handle;
    if (!room) return 0;
    pthread_mutex_lock(&room->lock);
    int ok = room->connected;
    if (ok) {
        room->microphone = microphone != 0;
        room->camera = camera != 0;
        room->background = background != 0;
        post(room, 7, (room->microphone ? 1 : 0) | (room->camera ? 2 : 0) | (room->background ? 8 : 0), "");
        post(room, 3, local_flags(room), "");
    }
    pthread_mutex_unlock(&room->lock);
    return ok;
}

static int accepts_pcm(struct room *room, const int16_t *samples, int rate, int channels, int frames,
                       int background) {
    if (!room || !samples || rate <= 0 || channels <= 0 || frames <= 0) return 0;
    pthread_mutex_lock(&room->lock);
    int ok = room->connected && (background ? room->background : room->microphone);
    pthread_mutex_unlock(&room->lock);
    return ok;
}

EXPORT int pal_live_push_microphone_pcm16(void *handle, const int16_t *samples, int rate,
                                          int channels, int frames) {
    return accepts_pcm(handle, samples, rate, channels, frames, 0);
}

EXPORT int pal_live_push_background_pcm16(void *handle, const int16_t *samples, int rate,
                                          int channels, int frames) {
    return accepts_pcm(handle, samples, rate, channels, frames, 1);
}

EXPORT int pal_live_push_video_i420(void *handle, const uint8_t *y, int stride_y, const uint8_t *u,
                                    int stride_u, const uint8_t *v, int stride_v, int width,
                                    int height, int64_t timestamp_us, int rotation) {
    (void)timestamp_us;
    (void)rotation;
    struct room *room = handle;
    if (!room || !y || !u || !v || width < 2 || height < 2 || stride_y < width ||
        stride_u < width / 2 || stride_v < width / 2) return 0;
    pthread_mutex_lock(&room->lock);
    int ok = room->connected && room->camera;
    pthread_mutex_unlock(&room->lock);
    return ok;
}

EXPORT void pal_live_destroy(void *handle) {
    struct room *room = handle;
    if (!room) return;
    pthread_mutex_lock(&room->lock);
    if (room->connected) {
        room->connected = 0;
        post(room, 2, 0, "");
    }
    room->stopping = 1;
    pthread_cond_signal(&room->wake);
    pthread_mutex_unlock(&room->lock);
    /* The event thread delivers what is queued, then ends; destroy from a callback cannot wait for it. */
    if (pthread_equal(pthread_self(), room->thread)) {
        pthread_detach(room->thread);
        return;
    }
    pthread_join(room->thread, NULL);
    pthread_cond_destroy(&room->wake);
    pthread_mutex_destroy(&room->lock);
    free(room);
}
