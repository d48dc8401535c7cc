/*
 * libNetworkUtils: the native methods of com.cydevia.hudcontrol.HudMainActivity.
 *
 *   private static native void nativeInit();
 *   native private ArrayList<NetworkInfo> getNetworkInfoList();
 *
 * getNetworkInfoList lists, through getifaddrs, every non-loopback interface that has an IPv4
 * broadcast address, as com.cydevia.cast.NetworkInfo objects (ifName, broadCastAddress).
 */
#include <jni.h>

#include <arpa/inet.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netinet/in.h>
#include <stddef.h>

static jclass arrayListClass;
static jmethodID arrayListInit;
static jmethodID arrayListAdd;
static jclass networkInfoClass;
static jmethodID networkInfoInit;
static jfieldID ifNameField;
static jfieldID broadCastAddressField;

/* Runs in HudMainActivity's static initializer: caches the classes, methods and fields. */
JNIEXPORT void JNICALL
Java_com_cydevia_hudcontrol_HudMainActivity_nativeInit(JNIEnv *env, jclass clazz)
{
    jclass cls;

    (void)clazz;
    cls = (*env)->FindClass(env, "java/util/ArrayList");
    if (cls == NULL)
        return;
    arrayListClass = (*env)->NewGlobalRef(env, cls);
    (*env)->DeleteLocalRef(env, cls);
    arrayListInit = (*env)->GetMethodID(env, arrayListClass, "<init>", "()V");
    arrayListAdd = (*env)->GetMethodID(env, arrayListClass, "add", "(Ljava/lang/Object;)Z");

    cls = (*env)->FindClass(env, "com/cydevia/cast/NetworkInfo");
    if (cls == NULL)
        return;
    networkInfoClass = (*env)->NewGlobalRef(env, cls);
    (*env)->DeleteLocalRef(env, cls);
    networkInfoInit = (*env)->GetMethodID(env, networkInfoClass, "<init>", "()V");
    ifNameField = (*env)->GetFieldID(env, networkInfoClass, "ifName", "Ljava/lang/String;");
    broadCastAddressField = (*env)->GetFieldID(env, networkInfoClass, "broadCastAddress", "Ljava/lang/String;");
}

/* Returns an ArrayList<NetworkInfo>, or null if getifaddrs fails. */
JNIEXPORT jobject JNICALL
Java_com_cydevia_hudcontrol_HudMainActivity_getNetworkInfoList(JNIEnv *env, jobject thiz)
{
    struct ifaddrs *list, *ifa;
    jobject result;

    (void)thiz;
    if (getifaddrs(&list) != 0)
        return NULL;

    result = (*env)->NewObject(env, arrayListClass, arrayListInit);
    for (ifa = list; result != NULL && ifa != NULL; ifa = ifa->ifa_next) {
        char address[INET_ADDRSTRLEN];
        jobject info;
        jstring name, broadcast;

        if (ifa->ifa_addr == NULL || ifa->ifa_addr->sa_family != AF_INET)
            continue;
        if ((ifa->ifa_flags & IFF_LOOPBACK) || !(ifa->ifa_flags & IFF_BROADCAST))
            continue;
        if (ifa->ifa_broadaddr == NULL || ifa->ifa_broadaddr->sa_family != AF_INET)
            continue;
        if (inet_ntop(AF_INET, &((struct sockaddr_in *)ifa->ifa_broadaddr)->sin_addr,
                      address, sizeof(address)) == NULL)
            continue;

        info = (*env)->NewObject(env, networkInfoClass, networkInfoInit);
        name = (*env)->NewStringUTF(env, ifa->ifa_name);
        broadcast = (*env)->NewStringUTF(env, address);
        if (info == NULL || name == NULL || broadcast == NULL) {
            result = NULL;  /* an OutOfMemoryError is pending */
            break;
        }
        (*env)->SetObjectField(env, info, ifNameField, name);
        (*env)->SetObjectField(env, info, broadCastAddressField, broadcast);
        (*env)->CallBooleanMethod(env, result, arrayListAdd, info);
        (*env)->DeleteLocalRef(env, broadcast);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, info);
    }

    freeifaddrs(list);
    return result;
}
