/* Stand-in for libnetapi, the native VPN engine, which can't be had. It keeps the identity and the
 * options that it is given and answers them by key, switches on and off, and reads the tun device
 * until it is switched off or the stream ends. It opens no connection to anything. */
#include <jni.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_KEYS 64

static struct { char *key, *value; } props[MAX_KEYS];
static int count;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int running;

/* Keeps value under key, or with append adds it to the values already there, comma-joined. */
static void put(const char *key, const char *value, int append) {
    pthread_mutex_lock(&lock);
    int i = 0;
    while (i < count && strcmp(props[i].key, key)) i++;
    if (i == count && count < MAX_KEYS) {
        props[count].key = strdup(key);
        props[count++].value = strdup(value);
    } else if (i < count) {
        char *old = props[i].value;
        if (append && *old) {
            props[i].value = malloc(strlen(old) + strlen(value) + 2);
            sprintf(props[i].value, "%s,%s", old, value);
        } else {
            props[i].value = strdup(value);
        }
        free(old);
    }
    pthread_mutex_unlock(&lock);
}

static void put_java(JNIEnv *env, const char *key, jstring value, int append) {
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    put(key, v, append);
    (*env)->ReleaseStringUTFChars(env, value, v);
}

JNIEXPORT jstring JNICALL Java_com_lorlatec_app_Tunnel_00024Companion_getTunnelVer(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "netapi-stand-in 1.0");
}

/* A new identity starts the engine's settings afresh. */
JNIEXPORT void JNICALL Java_com_lorlatec_app_Tunnel_00024Companion_netInit(JNIEnv *env, jobject self,
        jstring app, jstring name, jstring brand, jstring model, jstring os) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < count; i++) {
        free(props[i].key);
        free(props[i].value);
    }
    count = 0;
    pthread_mutex_unlock(&lock);
    put_java(env, "app", app, 0);
    put_java(env, "name", name, 0);
    put_java(env, "brand", brand, 0);
    put_java(env, "model", model, 0);
    put_java(env, "os", os, 0);
}

JNIEXPORT void JNICALL Java_com_lorlatec_app_VPNetwork_00024Companion_netOption(JNIEnv *env, jobject self,
        jstring key, jstring value) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    put_java(env, k, value, !strcmp(k, "CIDRRules"));
    (*env)->ReleaseStringUTFChars(env, key, k);
}

JNIEXPORT jstring JNICALL Java_com_lorlatec_app_Tunnel_00024Companion_netProperty(JNIEnv *env, jobject self,
        jstring key) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    pthread_mutex_lock(&lock);
    jstring value = NULL;
    for (int i = 0; i < count && !value; i++)
        if (!strcmp(props[i].key, k)) value = (*env)->NewStringUTF(env, props[i].value);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return value ? value : (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_lorlatec_app_Tunnel_00024Companion_netOn(JNIEnv *env, jobject self) {
    running = 1;
    put("State", "on", 0);
}

JNIEXPORT void JNICALL Java_com_lorlatec_app_Tunnel_00024Companion_netOff(JNIEnv *env, jobject self) {
    running = 0;
    put("State", "off", 0);
}

/* Takes the packets that the tun device gives; this engine forwards none of them. */
JNIEXPORT void JNICALL Java_com_lorlatec_app_Tunnel_00024Companion_netRun(JNIEnv *env, jobject self, jint fd) {
    char packet[65536];
    while (running) {
        struct pollfd p = {fd, POLLIN, 0};
        int ready = poll(&p, 1, 100);
        if (ready < 0 || (ready > 0 && read(fd, packet, sizeof packet) <= 0)) break;
    }
}
