/* Stand-in for the native ELS library (libels) that uniffi.els loads through JNA: one TCP
 * connection per UniElsConnection to the push gateway at "host:port", with reconnects.
 * Build: gcc -shared -fPIC -O2 -pthread -o libels.so els.c
 *
 * Frame, both ways: u32 length of the rest, u8 type, u8 bizId, u32 msgId, u8 mode, payload
 * (integers big-endian). HELLO carries "key=value" lines; the gateway answers WELCOME, or CLOSE
 * with the close reason in mode. REQUEST/PING wait for the ANSWER with their msgId; PUSH is a
 * message to the app, answered with ANSWER or ACK as its mode (UniBizMode) asks. */
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

typedef struct { uint64_t capacity, len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;
typedef void (*FreeFn)(uint64_t handle);
typedef void (*ReasonFn)(uint64_t handle, RustBuffer reason, void *out, RustCallStatus *status);
typedef void (*EventFn)(uint64_t handle, void *out, RustCallStatus *status);
typedef struct { ReasonFn on_closed, on_disconnected; EventFn on_connecting, on_connected; FreeFn free; } EventVtable;
typedef struct {
    void (*on_message)(uint64_t handle, uint32_t msg_id, uint8_t biz_id, RustBuffer data, RustBuffer mode, void *out, RustCallStatus *status);
    FreeFn free;
} MsgVtable;
typedef struct {
    void (*on_log)(uint64_t handle, RustBuffer level, RustBuffer tag, RustBuffer message, void *out, RustCallStatus *status);
    FreeFn free;
} LogVtable;
typedef void (*ContinuationFn)(uint64_t data, int8_t poll);

enum { HELLO = 1, WELCOME, CLOSE, REQUEST, ANSWER, PUSH, ACK, PING, EVENT };
enum { CONNECT_FAILED = 1, NOT_CONNECTED, TIMEOUT };             /* UniElsException */
enum { L_DEBUG = 1, L_INFO, L_WARN, L_ERROR };                     /* UniLogLevel */
enum { CONNECTING = 1, CONNECTED, DISCONNECTED, CLOSED };          /* UniElsEvent */

static const EventVtable *event_vtable;
static const MsgVtable *msg_vtable;
static const LogVtable *log_vtable;
static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static int log_set;
static uint64_t log_handle;

RustBuffer ffi_els_rustbuffer_alloc(uint64_t size, RustCallStatus *status) {
    (void)status;
    RustBuffer b = { size, size, calloc(size ? size : 1, 1) };
    return b;
}

void ffi_els_rustbuffer_free(RustBuffer buf, RustCallStatus *status) {
    (void)status;
    free(buf.data);
}

static RustBuffer buffer(const void *bytes, uint64_t n) {
    RustBuffer b = ffi_els_rustbuffer_alloc(n, NULL);
    if (n) memcpy(b.data, bytes, n);
    return b;
}

static void put32(uint8_t *p, uint32_t v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }
static uint32_t get32(const uint8_t *p) { return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }

/* A flat enum value: its 1-based position as i32. */
static RustBuffer enum_buffer(int value) { uint8_t b[4]; put32(b, value); return buffer(b, 4); }
static int enum_value(RustBuffer b) { int v = b.len >= 4 ? (int)get32(b.data) : 0; free(b.data); return v; }

/* A ByteArray: i32 length, then the bytes. */
static RustBuffer bytes_buffer(const uint8_t *bytes, uint32_t n) {
    RustBuffer b = ffi_els_rustbuffer_alloc(4 + (uint64_t)n, NULL);
    put32(b.data, n);
    memcpy(b.data + 4, bytes, n);
    return b;
}

/* A flat error: i32 variant, then the message as i32 length and UTF-8. */
static RustBuffer error_buffer(int variant, const char *message) {
    uint32_t n = strlen(message);
    RustBuffer b = ffi_els_rustbuffer_alloc(8 + (uint64_t)n, NULL);
    put32(b.data, variant);
    put32(b.data + 4, n);
    memcpy(b.data + 8, message, n);
    return b;
}

static void check(RustCallStatus *status) {
    if (status->code) free(status->error_buf.data); /* the callback threw; its message is dropped */
}

static int64_t now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (int64_t)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

/* ---- futures: one per async call; Kotlin polls, completes and frees it ---- */

typedef struct {
    pthread_mutex_t lock;
    int refs, ready, freed; /* refs: Kotlin's and the producer's */
    ContinuationFn waker;
    uint64_t waker_data;
    int8_t code;
    RustBuffer error, value;
    uint32_t u32;
} Future;

static Future *future_new(void) {
    Future *f = calloc(1, sizeof *f);
    pthread_mutexattr_t a;
    pthread_mutexattr_init(&a);
    pthread_mutexattr_settype(&a, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&f->lock, &a);
    f->refs = 2;
    return f;
}

static void future_unref(Future *f) {
    if (__atomic_sub_fetch(&f->refs, 1, __ATOMIC_ACQ_REL)) return;
    free(f->error.data);
    free(f->value.data);
    pthread_mutex_destroy(&f->lock);
    free(f);
}

/* Sets the result and wakes the poller, unless Kotlin has freed the future (a cancelled call). */
static void future_finish(Future *f, int variant, const char *message, uint32_t u32, RustBuffer value) {
    pthread_mutex_lock(&f->lock);
    if (variant) { f->code = 1; f->error = error_buffer(variant, message); }
    f->u32 = u32;
    f->value = value;
    f->ready = 1;
    if (f->waker && !f->freed) f->waker(f->waker_data, 0);
    f->waker = NULL;
    pthread_mutex_unlock(&f->lock);
    future_unref(f);
}

static uint64_t future_done(int variant, const char *message, uint32_t u32, RustBuffer value) {
    Future *f = future_new();
    future_finish(f, variant, message, u32, value);
    return (uint64_t)(uintptr_t)f;
}

static RustBuffer no_value;

static void future_poll(uint64_t handle, ContinuationFn waker, uint64_t data) {
    Future *f = (Future *)(uintptr_t)handle;
    pthread_mutex_lock(&f->lock);
    int ready = f->ready;
    if (!ready) { f->waker = waker; f->waker_data = data; }
    pthread_mutex_unlock(&f->lock);
    if (ready) waker(data, 0);
}

static RustBuffer future_take(uint64_t handle, RustCallStatus *status, uint32_t *u32) {
    Future *f = (Future *)(uintptr_t)handle;
    pthread_mutex_lock(&f->lock);
    RustBuffer value = f->value;
    f->value = no_value;
    if (f->code) { status->code = f->code; status->error_buf = f->error; f->error = no_value; }
    *u32 = f->u32;
    pthread_mutex_unlock(&f->lock);
    return value;
}

static void future_free(uint64_t handle) {
    Future *f = (Future *)(uintptr_t)handle;
    pthread_mutex_lock(&f->lock);
    f->freed = 1;
    pthread_mutex_unlock(&f->lock);
    future_unref(f);
}

void uniffi_els_fn_poll_void(uint64_t h, ContinuationFn w, uint64_t d) { future_poll(h, w, d); }
void uniffi_els_fn_poll_u32(uint64_t h, ContinuationFn w, uint64_t d) { future_poll(h, w, d); }
void uniffi_els_fn_poll_rust_buffer(uint64_t h, ContinuationFn w, uint64_t d) { future_poll(h, w, d); }
void uniffi_els_fn_complete_void(uint64_t h, RustCallStatus *s) { uint32_t u; free(future_take(h, s, &u).data); }
uint32_t uniffi_els_fn_complete_u32(uint64_t h, RustCallStatus *s) { uint32_t u; free(future_take(h, s, &u).data); return u; }
RustBuffer uniffi_els_fn_complete_rust_buffer(uint64_t h, RustCallStatus *s) { uint32_t u; return future_take(h, s, &u); }
void uniffi_els_fn_free_void(uint64_t h) { future_free(h); }
void uniffi_els_fn_free_u32(uint64_t h) { future_free(h); }
void uniffi_els_fn_free_rust_buffer(uint64_t h) { future_free(h); }

/* ---- callbacks into Kotlin ---- */

void uniffi_els_fn_init_callback_vtable_unieventcallback(const EventVtable *v) { event_vtable = v; }
void uniffi_els_fn_init_callback_vtable_unimsgcallback(const MsgVtable *v) { msg_vtable = v; }
void uniffi_els_fn_init_callback_vtable_unilogcallback(const LogVtable *v) { log_vtable = v; }

void uniffi_els_fn_func_set_log_callback(uint64_t handle, RustCallStatus *status) {
    (void)status;
    pthread_mutex_lock(&log_lock);
    if (log_set) log_vtable->free(log_handle);
    log_handle = handle;
    log_set = 1;
    pthread_mutex_unlock(&log_lock);
}

/* Logs at level when the connection's log level (0 none, 1 warn, 2 info, 3 debug) lets it through. */
static void elog(int log_level, int level, const char *format, ...) {
    if ((level == L_DEBUG ? 3 : level == L_INFO ? 2 : 1) > log_level) return;
    char message[512];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    pthread_mutex_lock(&log_lock);
    if (log_set) {
        RustCallStatus status = { 0 };
        char out;
        log_vtable->on_log(log_handle, enum_buffer(level), buffer("els", 3), buffer(message, strlen(message)), &out, &status);
        check(&status);
    }
    pthread_mutex_unlock(&log_lock);
}

/* ---- connections ---- */

typedef struct Pending { struct Pending *next; uint32_t msg_id; int64_t deadline; Future *future; } Pending;

typedef struct {
    pthread_mutex_t lock;
    int refs;           /* Kotlin's own, one per call in flight, the reader thread's */
    int running;        /* neither freed by Kotlin nor disconnected */
    int fd, event, connected, started, has_event, has_msg, log_level;
    uint64_t event_handle, msg_handle;
    uint32_t next_id;
    char host[256], port[16], hello[2048];
    Pending *pending;
} Conn;

static void conn_unref(Conn *c) {
    if (__atomic_sub_fetch(&c->refs, 1, __ATOMIC_ACQ_REL)) return;
    if (c->has_event) event_vtable->free(c->event_handle);
    if (c->has_msg) msg_vtable->free(c->msg_handle);
    if (c->fd >= 0) close(c->fd);
    pthread_mutex_destroy(&c->lock);
    free(c);
}

static int dial(Conn *c, unsigned timeout_ms) {
    struct addrinfo hints = { 0 }, *res;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(c->host, c->port, &hints, &res)) return -1;
    int fd = socket(res->ai_family, SOCK_STREAM, 0);
    struct timeval tv = { timeout_ms / 1000, timeout_ms % 1000 * 1000 };
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv); /* bounds connect() */
    if (fd >= 0 && connect(fd, res->ai_addr, res->ai_addrlen)) { close(fd); fd = -1; }
    freeaddrinfo(res);
    return fd;
}

/* Writes one frame; the caller holds c->lock. */
static int send_frame(Conn *c, int type, int biz_id, uint32_t msg_id, int mode, const uint8_t *payload, uint32_t n) {
    if (c->fd < 0) return -1;
    uint8_t *frame = malloc(11 + (size_t)n);
    put32(frame, 7 + n);
    frame[4] = type;
    frame[5] = biz_id;
    put32(frame + 6, msg_id);
    frame[10] = mode;
    if (n) memcpy(frame + 11, payload, n);
    size_t done = 0, total = 11 + (size_t)n;
    while (done < total) {
        ssize_t w = send(c->fd, frame + done, total - done, MSG_NOSIGNAL);
        if (w <= 0) break;
        done += w;
    }
    free(frame);
    return done == total ? 0 : -1;
}

static int read_full(int fd, uint8_t *p, size_t n) {
    while (n) {
        ssize_t r = recv(fd, p, n, 0);
        if (r <= 0) return -1;
        p += r;
        n -= r;
    }
    return 0;
}

/* Reads one frame into header[7] and a malloc'd payload. */
static int read_frame(int fd, uint8_t *header, uint8_t **payload, uint32_t *n) {
    uint8_t len[4];
    if (read_full(fd, len, 4) || get32(len) < 7 || get32(len) > (16u << 20) || read_full(fd, header, 7)) return -1;
    *n = get32(len) - 7;
    *payload = malloc(*n + 1);
    if (read_full(fd, *payload, *n)) { free(*payload); return -1; }
    return 0;
}

/* Ends the waits matching msg_id (all when all is set) with value or the error variant. */
static void finish_pending(Conn *c, int all, uint32_t msg_id, int variant, const char *message, const uint8_t *value, uint32_t n) {
    Pending *done = NULL;
    pthread_mutex_lock(&c->lock);
    int64_t now = now_ms();
    for (Pending **p = &c->pending; *p;) {
        Pending *q = *p;
        if (all || (variant == TIMEOUT ? q->deadline <= now : q->msg_id == msg_id)) {
            *p = q->next;
            q->next = done;
            done = q;
        } else {
            p = &q->next;
        }
    }
    pthread_mutex_unlock(&c->lock);
    while (done) {
        Pending *q = done;
        done = q->next;
        future_finish(q->future, variant, message, 0, variant ? no_value : bytes_buffer(value, n));
        free(q);
    }
}

static int alive(Conn *c) {
    pthread_mutex_lock(&c->lock);
    int running = c->running;
    pthread_mutex_unlock(&c->lock);
    return running;
}

static void set_state(Conn *c, int event, int connected) {
    pthread_mutex_lock(&c->lock);
    c->event = event;
    c->connected = connected;
    pthread_mutex_unlock(&c->lock);
}

static void fire(Conn *c, int event, int reason, const char *text) {
    if (!alive(c)) return;
    RustCallStatus status = { 0 };
    char out;
    if (event == CONNECTING) event_vtable->on_connecting(c->event_handle, &out, &status);
    if (event == CONNECTED) event_vtable->on_connected(c->event_handle, &out, &status);
    if (event == DISCONNECTED) event_vtable->on_disconnected(c->event_handle, buffer(text, strlen(text)), &out, &status);
    if (event == CLOSED) event_vtable->on_closed(c->event_handle, enum_buffer(reason), &out, &status);
    check(&status);
}

/* Handshakes, reads frames and reconnects until Kotlin frees the connection or the gateway closes it. */
static void *reader(void *arg) {
    Conn *c = arg;
    int reason = 0;
    while (!reason && alive(c)) {
        set_state(c, CONNECTING, 0);
        fire(c, CONNECTING, 0, NULL);
        pthread_mutex_lock(&c->lock);
        int fd = c->fd;
        int failed = fd < 0 || send_frame(c, HELLO, 0, 0, 0, (uint8_t *)c->hello, strlen(c->hello));
        pthread_mutex_unlock(&c->lock);
        uint8_t header[7], *payload;
        uint32_t n;
        while (!failed) {
            struct pollfd p = { fd, POLLIN, 0 };
            int ready = poll(&p, 1, 100);
            finish_pending(c, 0, 0, TIMEOUT, "No answer in time", NULL, 0);
            if (ready == 0) continue;
            if (ready < 0 ? errno != EINTR : read_frame(fd, header, &payload, &n)) break;
            if (ready < 0) continue;
            uint32_t msg_id = get32(header + 2);
            if (header[0] == WELCOME) {
                elog(c->log_level, L_INFO, "connected to %s:%s", c->host, c->port);
                set_state(c, CONNECTED, 1);
                fire(c, CONNECTED, 0, NULL);
            } else if (header[0] == CLOSE) {
                reason = header[6];
            } else if (header[0] == ANSWER) {
                finish_pending(c, 0, msg_id, 0, NULL, payload, n);
            } else if (header[0] == PUSH && alive(c)) {
                elog(c->log_level, L_DEBUG, "push %u for biz %u", msg_id, header[1]);
                RustCallStatus status = { 0 };
                char out;
                msg_vtable->on_message(c->msg_handle, msg_id, header[1], bytes_buffer(payload, n), enum_buffer(header[6]), &out, &status);
                check(&status);
            }
            free(payload);
            if (reason) break;
        }
        pthread_mutex_lock(&c->lock);
        c->connected = 0;
        if (c->fd >= 0) close(c->fd);
        c->fd = -1;
        pthread_mutex_unlock(&c->lock);
        finish_pending(c, 1, 0, NOT_CONNECTED, "Connection lost", NULL, 0);
        if (reason || !alive(c)) break;
        elog(c->log_level, L_WARN, "connection to %s:%s lost", c->host, c->port);
        set_state(c, DISCONNECTED, 0);
        fire(c, DISCONNECTED, 0, "connection lost");
        for (int i = 0; i < 20 && alive(c); i++) usleep(100000);
        int next = alive(c) ? dial(c, 10000) : -1;
        pthread_mutex_lock(&c->lock);
        c->fd = next;
        pthread_mutex_unlock(&c->lock);
    }
    if (reason) {
        elog(c->log_level, L_WARN, "closed by the gateway, reason %d", reason);
        set_state(c, CLOSED, 0);
        fire(c, CLOSED, reason, NULL);
    }
    conn_unref(c);
    return NULL;
}

static void copy_string(char *dst, size_t size, RustBuffer b) {
    size_t n = b.len < size - 1 ? b.len : size - 1;
    memcpy(dst, b.data, n);
    dst[n] = 0;
    free(b.data);
}

void *uniffi_els_fn_constructor_unielsconnection_build_connection(
        RustBuffer host, int64_t app_key, int8_t is_ios, RustBuffer device_id, RustBuffer app_version,
        RustBuffer bundle_id, RustBuffer os_version, RustBuffer network_type, RustBuffer app_secret,
        RustBuffer brand, RustBuffer model, int32_t log_level, uint32_t connect_timeout,
        RustBuffer wrapper_version, RustCallStatus *status) {
    Conn *c = calloc(1, sizeof *c);
    pthread_mutex_init(&c->lock, NULL);
    c->refs = c->running = 1;
    c->log_level = log_level;
    c->event = CONNECTING;
    char address[256], fields[8][128];
    RustBuffer values[] = { device_id, app_version, bundle_id, os_version, network_type, brand, model, wrapper_version };
    for (int i = 0; i < 8; i++) copy_string(fields[i], sizeof fields[i], values[i]);
    free(app_secret.data); /* the gateway does not ask for it */
    copy_string(address, sizeof address, host);
    char *colon = strrchr(address, ':');
    snprintf(c->port, sizeof c->port, "%s", colon ? colon + 1 : "5223");
    if (colon) *colon = 0;
    snprintf(c->host, sizeof c->host, "%s", address);
    snprintf(c->hello, sizeof c->hello,
             "appKey=%lld\nos=%s\ndeviceId=%s\nappVersion=%s\nbundleId=%s\nosVersion=%s\nnetworkType=%s\nbrand=%s\nmodel=%s\nwrapperVersion=%s\n",
             (long long)app_key, is_ios ? "ios" : "android", fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6], fields[7]);
    c->fd = dial(c, connect_timeout);
    if (c->fd < 0) {
        char message[320];
        snprintf(message, sizeof message, "Cannot connect to %s:%s", c->host, c->port);
        elog(log_level, L_ERROR, "%s", message);
        status->code = 1;
        status->error_buf = error_buffer(CONNECT_FAILED, message);
        conn_unref(c);
        return NULL;
    }
    return c;
}

void *uniffi_els_fn_clone_unielsconnection(void *ptr, RustCallStatus *status) {
    (void)status;
    __atomic_add_fetch(&((Conn *)ptr)->refs, 1, __ATOMIC_ACQ_REL);
    return ptr;
}

/* Kotlin lets go: the socket is shut so the reader ends, and no event follows. */
void uniffi_els_fn_free_unielsconnection(void *ptr, RustCallStatus *status) {
    (void)status;
    Conn *c = ptr;
    pthread_mutex_lock(&c->lock);
    c->running = 0;
    if (c->fd >= 0) shutdown(c->fd, SHUT_RDWR);
    pthread_mutex_unlock(&c->lock);
    conn_unref(c);
}

/* Ends the connection for good, as a free does, but keeps the object. */
uint64_t uniffi_els_fn_method_unielsconnection_disconnect(void *ptr) {
    Conn *c = ptr;
    pthread_mutex_lock(&c->lock);
    c->running = 0;
    if (c->fd >= 0) shutdown(c->fd, SHUT_RDWR);
    pthread_mutex_unlock(&c->lock);
    conn_unref(c);
    return future_done(0, NULL, 0, no_value);
}

uint64_t uniffi_els_fn_method_unielsconnection_gen_message_id(void *ptr) {
    Conn *c = ptr;
    uint32_t id = __atomic_add_fetch(&c->next_id, 1, __ATOMIC_ACQ_REL);
    conn_unref(c);
    return future_done(0, NULL, id, no_value);
}

uint64_t uniffi_els_fn_method_unielsconnection_query_current_event(void *ptr) {
    Conn *c = ptr;
    pthread_mutex_lock(&c->lock);
    int event = c->event;
    pthread_mutex_unlock(&c->lock);
    conn_unref(c);
    return future_done(0, NULL, 0, enum_buffer(event));
}

/* Sends one frame now; the future carries NotConnected when it cannot. */
static uint64_t send_now(Conn *c, int type, int biz_id, uint32_t msg_id, int mode, RustBuffer data) {
    const uint8_t *bytes = data.len >= 4 ? data.data + 4 : NULL;
    pthread_mutex_lock(&c->lock);
    int failed = !c->connected || send_frame(c, type, biz_id, msg_id, mode, bytes, bytes ? get32(data.data) : 0);
    pthread_mutex_unlock(&c->lock);
    free(data.data);
    conn_unref(c);
    return future_done(failed ? NOT_CONNECTED : 0, "Not connected", 0, no_value);
}

/* Sends one frame and waits for the ANSWER with msg_id, read_timeout ms at most. */
static uint64_t send_and_wait(Conn *c, int type, int biz_id, uint32_t msg_id, int mode, RustBuffer data, uint32_t read_timeout) {
    Future *f = future_new();
    Pending *p = calloc(1, sizeof *p);
    p->msg_id = msg_id;
    p->deadline = now_ms() + read_timeout;
    p->future = f;
    const uint8_t *bytes = data.len >= 4 ? data.data + 4 : NULL;
    pthread_mutex_lock(&c->lock);
    int failed = !c->connected || send_frame(c, type, biz_id, msg_id, mode, bytes, bytes ? get32(data.data) : 0);
    if (!failed) { p->next = c->pending; c->pending = p; }
    pthread_mutex_unlock(&c->lock);
    free(data.data);
    if (failed) { future_finish(f, NOT_CONNECTED, "Not connected", 0, no_value); free(p); }
    conn_unref(c);
    return (uint64_t)(uintptr_t)f;
}

uint64_t uniffi_els_fn_method_unielsconnection_report_app_event(void *ptr, RustBuffer event_type, uint32_t write_timeout) {
    (void)write_timeout;
    return send_now(ptr, EVENT, 0, 0, enum_value(event_type), no_value);
}

uint64_t uniffi_els_fn_method_unielsconnection_send_ack(void *ptr, uint8_t biz_id, uint32_t msg_id, uint32_t write_timeout) {
    (void)write_timeout;
    return send_now(ptr, ACK, biz_id, msg_id, 0, no_value);
}

uint64_t uniffi_els_fn_method_unielsconnection_send_answer(void *ptr, uint8_t biz_id, RustBuffer data, uint32_t msg_id, uint32_t write_timeout) {
    (void)write_timeout;
    return send_now(ptr, ANSWER, biz_id, msg_id, 0, data);
}

uint64_t uniffi_els_fn_method_unielsconnection_send_biz_message(void *ptr, uint8_t biz_id, RustBuffer data, RustBuffer serialize_alg,
        RustBuffer biz_mode, uint32_t msg_id, uint32_t write_timeout, uint32_t read_timeout) {
    (void)write_timeout;
    free(serialize_alg.data);
    return send_and_wait(ptr, REQUEST, biz_id, msg_id, enum_value(biz_mode), data, read_timeout);
}

uint64_t uniffi_els_fn_method_unielsconnection_send_ping(void *ptr, uint32_t write_timeout, uint32_t read_timeout) {
    (void)write_timeout;
    Conn *c = ptr;
    return send_and_wait(c, PING, 0, __atomic_add_fetch(&c->next_id, 1, __ATOMIC_ACQ_REL), 0, no_value, read_timeout);
}

/* The reader starts once both callbacks are set, so no event or message finds one missing. */
static uint64_t set_callback(Conn *c, int *has, uint64_t *slot, FreeFn free_old, uint64_t handle) {
    pthread_mutex_lock(&c->lock);
    if (*has) free_old(*slot);
    *slot = handle;
    *has = 1;
    int start = c->has_event && c->has_msg && !c->started && c->running;
    if (start) { c->started = 1; __atomic_add_fetch(&c->refs, 1, __ATOMIC_ACQ_REL); }
    pthread_mutex_unlock(&c->lock);
    if (start) {
        pthread_t t;
        pthread_create(&t, NULL, reader, c);
        pthread_detach(t);
    }
    conn_unref(c);
    return future_done(0, NULL, 0, no_value);
}

uint64_t uniffi_els_fn_method_unielsconnection_set_uni_event_call_back(void *ptr, uint64_t handle) {
    Conn *c = ptr;
    return set_callback(c, &c->has_event, &c->event_handle, event_vtable->free, handle);
}

uint64_t uniffi_els_fn_method_unielsconnection_set_uni_msg_call_back(void *ptr, uint64_t handle) {
    Conn *c = ptr;
    return set_callback(c, &c->has_msg, &c->msg_handle, msg_vtable->free, handle);
}
