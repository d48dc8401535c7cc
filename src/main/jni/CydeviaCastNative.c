/*
 * libCydeviaCastNative: the JPEG broadcaster behind com.cydevia.cast.CydeviaCastService.
 *
 *   private native void setTag(String tag);
 *   protected native void setIpAddress(String ip);
 *   protected native boolean startBroadcast(int type, int fps, int timeout);
 *   protected native void stopBroadcast();
 *   protected native void enqueueJpegData(byte[] jpegBuffer, int length);
 *
 * Only type 1 (TCP) is served; types 0 (HTTP) and 2 (UDP) make startBroadcast return false.
 * The phone is the server: it listens on CAST_PORT on every address, and the HUD connects to the
 * phone's IP. One HUD is served at a time. Each enqueued JPEG is sent as a 4-byte big-endian
 * length followed by the JPEG bytes; the HUD sends nothing. Frames wait in a small queue that
 * drops its oldest frame when full. The timeout argument is the send timeout in seconds; a HUD
 * that stops reading for that long is dropped and the next one is accepted.
 *
 * There is one broadcaster per process: a second startBroadcast stops the running one first.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define CAST_PORT 7890
#define QUEUE_SIZE 4
#define TYPE_TCP 1

struct frame {
    unsigned char *data;
    uint32_t length;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t queueChanged = PTHREAD_COND_INITIALIZER;
static struct frame queue[QUEUE_SIZE];
static int queueHead;   /* index of the oldest frame */
static int queueCount;

static int running;     /* a server thread exists (set and cleared by start/stop only) */
static int stopping;    /* tells the server thread to end */
static pthread_t serverThread;
static int listenFd = -1;
static int clientFd = -1;
static int sendTimeout;

static char tag[64] = "CydeviaCastNative";
static char ipAddress[INET_ADDRSTRLEN];

static void logd(const char *format, ...)
{
    va_list args;

    va_start(args, format);
    fprintf(stderr, "%s: ", tag);
    vfprintf(stderr, format, args);
    fputc('\n', stderr);
    va_end(args);
}

/* Called with the lock held. */
static void clearQueue(void)
{
    while (queueCount > 0) {
        free(queue[queueHead].data);
        queueHead = (queueHead + 1) % QUEUE_SIZE;
        queueCount--;
    }
    queueHead = 0;
}

static int sendAll(int fd, const unsigned char *data, size_t length)
{
    while (length > 0) {
        ssize_t n = send(fd, data, length, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        data += n;
        length -= (size_t)n;
    }
    return 0;
}

/* The HUD never sends, so a readable socket means it hung up (or failed). */
static int clientHungUp(int fd)
{
    struct pollfd p = { fd, POLLIN, 0 };

    return poll(&p, 1, 0) > 0;
}

/* Accepts one HUD at a time and sends it every queued frame until it goes away or stop. */
static void *serverMain(void *arg)
{
    (void)arg;
    for (;;) {
        struct timeval timeout = { sendTimeout, 0 };
        int fd = accept(listenFd, NULL, NULL);

        if (fd < 0) {
            if (errno == EINTR || errno == ECONNABORTED)
                continue;
            break;  /* the listening socket was shut down by stopBroadcast */
        }
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof(timeout));

        pthread_mutex_lock(&lock);
        if (stopping) {
            pthread_mutex_unlock(&lock);
            close(fd);
            break;
        }
        clientFd = fd;
        logd("HUD connected");
        for (;;) {
            struct frame f;
            unsigned char header[4];
            int failed;

            while (queueCount == 0 && !stopping)
                pthread_cond_wait(&queueChanged, &lock);
            if (stopping || clientHungUp(fd))
                break;
            f = queue[queueHead];
            queueHead = (queueHead + 1) % QUEUE_SIZE;
            queueCount--;
            pthread_mutex_unlock(&lock);

            header[0] = (unsigned char)(f.length >> 24);
            header[1] = (unsigned char)(f.length >> 16);
            header[2] = (unsigned char)(f.length >> 8);
            header[3] = (unsigned char)f.length;
            failed = sendAll(fd, header, 4) != 0 || sendAll(fd, f.data, f.length) != 0;
            free(f.data);

            pthread_mutex_lock(&lock);
            if (failed)
                break;
        }
        clientFd = -1;
        pthread_mutex_unlock(&lock);
        close(fd);
        logd("HUD disconnected");
    }
    return NULL;
}

static void stop(void)
{
    if (!running)
        return;

    pthread_mutex_lock(&lock);
    stopping = 1;
    shutdown(listenFd, SHUT_RDWR);
    if (clientFd >= 0)
        shutdown(clientFd, SHUT_RDWR);
    pthread_cond_broadcast(&queueChanged);
    pthread_mutex_unlock(&lock);

    pthread_join(serverThread, NULL);
    close(listenFd);
    listenFd = -1;

    pthread_mutex_lock(&lock);
    clearQueue();
    stopping = 0;
    pthread_mutex_unlock(&lock);
    running = 0;
    logd("broadcast stopped");
}

JNIEXPORT void JNICALL
Java_com_cydevia_cast_CydeviaCastService_setTag(JNIEnv *env, jobject thiz, jstring jtag)
{
    const char *s;

    (void)thiz;
    if (jtag == NULL || (s = (*env)->GetStringUTFChars(env, jtag, NULL)) == NULL)
        return;
    snprintf(tag, sizeof(tag), "%s", s);
    (*env)->ReleaseStringUTFChars(env, jtag, s);
}

/* Only recorded and logged: the server listens on every address. */
JNIEXPORT void JNICALL
Java_com_cydevia_cast_CydeviaCastService_setIpAddress(JNIEnv *env, jobject thiz, jstring jip)
{
    const char *s;

    (void)thiz;
    if (jip == NULL || (s = (*env)->GetStringUTFChars(env, jip, NULL)) == NULL)
        return;
    snprintf(ipAddress, sizeof(ipAddress), "%s", s);
    (*env)->ReleaseStringUTFChars(env, jip, s);
    logd("ip address %s", ipAddress);
}

JNIEXPORT jboolean JNICALL
Java_com_cydevia_cast_CydeviaCastService_startBroadcast(JNIEnv *env, jobject thiz,
                                                        jint type, jint fps, jint timeout)
{
    struct sockaddr_in address;
    int one = 1;

    (void)env;
    (void)thiz;
    stop();
    if (type != TYPE_TCP) {
        logd("stream type %d is not supported", (int)type);
        return JNI_FALSE;
    }

    listenFd = socket(AF_INET, SOCK_STREAM, 0);
    if (listenFd < 0) {
        logd("socket: %s", strerror(errno));
        return JNI_FALSE;
    }
    setsockopt(listenFd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
    memset(&address, 0, sizeof(address));
    address.sin_family = AF_INET;
    address.sin_addr.s_addr = htonl(INADDR_ANY);
    address.sin_port = htons(CAST_PORT);
    if (bind(listenFd, (struct sockaddr *)&address, sizeof(address)) != 0
            || listen(listenFd, 1) != 0) {
        logd("cannot listen on port %d: %s", CAST_PORT, strerror(errno));
        close(listenFd);
        listenFd = -1;
        return JNI_FALSE;
    }

    sendTimeout = timeout > 0 ? timeout : 0;
    if (pthread_create(&serverThread, NULL, serverMain, NULL) != 0) {
        logd("cannot start the server thread");
        close(listenFd);
        listenFd = -1;
        return JNI_FALSE;
    }
    running = 1;
    logd("broadcast started on port %d (%d fps, timeout %d s)", CAST_PORT, (int)fps, (int)timeout);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_cydevia_cast_CydeviaCastService_stopBroadcast(JNIEnv *env, jobject thiz)
{
    (void)env;
    (void)thiz;
    stop();
}

/* Copies the JPEG into the queue; ignored while no broadcast runs. */
JNIEXPORT void JNICALL
Java_com_cydevia_cast_CydeviaCastService_enqueueJpegData(JNIEnv *env, jobject thiz,
                                                         jbyteArray jpeg, jint length)
{
    unsigned char *data;
    struct frame *slot;

    (void)thiz;
    if (!running || jpeg == NULL || length <= 0 || length > (*env)->GetArrayLength(env, jpeg))
        return;
    data = malloc((size_t)length);
    if (data == NULL)
        return;
    (*env)->GetByteArrayRegion(env, jpeg, 0, length, (jbyte *)data);

    pthread_mutex_lock(&lock);
    if (queueCount == QUEUE_SIZE) {  /* drop the oldest */
        free(queue[queueHead].data);
        queueHead = (queueHead + 1) % QUEUE_SIZE;
        queueCount--;
    }
    slot = &queue[(queueHead + queueCount) % QUEUE_SIZE];
    slot->data = data;
    slot->length = (uint32_t)length;
    queueCount++;
    pthread_cond_broadcast(&queueChanged);
    pthread_mutex_unlock(&lock);
}
