/*
 * aiot-lib, MQTT and OTA: the natives of com.syterio.aiotcore.AiotMqttClient.
 * MQTT goes through libmosquitto, the sign-in HMAC through OpenSSL, the OTA notice through cJSON
 * and the firmware download through libcurl.
 */
#include "aiot.h"

#include <cJSON.h>
#include <curl/curl.h>
#include <errno.h>
#include <mosquitto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <poll.h>
#include <stdbool.h>
#include <stdio.h>

#define MQTT(name) Java_com_syterio_aiotcore_AiotMqttClient_##name

typedef struct sub {
    char *topic;
    int qos;
    jobject listener;
    struct sub *next;
} sub_t;

typedef struct {
    struct mosquitto *mosq;
    pthread_mutex_t lock;
    JNIEnv *env;                 /* the env of the Java thread now in the library */
    char *host, *pk, *ps, *dn, *ds;
    int port, connack, connected, id;
    sub_t *subs;
    jobject default_listener, ota_listener;
    char ota_topic[256];
    char *ota_url;               /* the pending download, NULL when none */
} mqtt_t;

static void free_sub(JNIEnv *env, sub_t *s) {
    aiot_set_ref(env, &s->listener, NULL);
    free(s->topic);
    free(s);
}

static void mqtt_error(JNIEnv *env, int rc) {
    aiot_throw(env, AIOT_MQTT_EXCEPTION, rc, rc == MOSQ_ERR_ERRNO ? strerror(errno) : mosquitto_strerror(rc));
}

static const char *or_empty(const char *s) {
    return s ? s : "";
}

/* An upgrade notice: {"data":{"version":..,"url":..,"size":..}} becomes the pending download. */
static void ota_notice(mqtt_t *c, const struct mosquitto_message *msg) {
    cJSON *root = cJSON_ParseWithLength(msg->payload, msg->payloadlen);
    cJSON *data = cJSON_GetObjectItem(root, "data");
    char *version = cJSON_GetStringValue(cJSON_GetObjectItem(data, "version"));
    char *url = cJSON_GetStringValue(cJSON_GetObjectItem(data, "url"));
    if (version && url) {
        free(c->ota_url);
        c->ota_url = strdup(url);
        if (c->ota_listener)
            aiot_call(c->env, c->ota_listener, "onNewFirmware", "(Ljava/lang/String;)V",
                      (*c->env)->NewStringUTF(c->env, version));
    }
    cJSON_Delete(root);
}

static void on_connect(struct mosquitto *mosq, void *obj, int rc) {
    ((mqtt_t *)obj)->connack = rc;
}

static void on_message(struct mosquitto *mosq, void *obj, const struct mosquitto_message *msg) {
    mqtt_t *c = obj;
    JNIEnv *env = c->env;
    jobject listener = NULL;
    bool match = false;
    (*env)->PushLocalFrame(env, 8);
    if (strcmp(msg->topic, c->ota_topic) == 0) {
        ota_notice(c, msg);
    } else {
        for (sub_t *s = c->subs; s && !listener; s = s->next)
            if (mosquitto_topic_matches_sub(s->topic, msg->topic, &match) == MOSQ_ERR_SUCCESS && match)
                listener = s->listener;
        if (!listener)
            listener = c->default_listener;
        if (listener)
            aiot_call(env, listener, "publishArrived", "(Ljava/lang/String;I[B)V",
                      (*env)->NewStringUTF(env, msg->topic), msg->qos, aiot_bytes(env, msg->payload, msg->payloadlen));
    }
    (*env)->PopLocalFrame(env, NULL);
}

static mqtt_t *lock(JNIEnv *env, jobject self) {
    mqtt_t *c = aiot_ctx(env, self);
    pthread_mutex_lock(&c->lock);
    c->env = env;
    return c;
}

JNIEXPORT void JNICALL MQTT(mqtt_1init)(JNIEnv *env, jobject self) {
    mqtt_t *c = calloc(1, sizeof *c);
    mosquitto_lib_init();
    curl_global_init(CURL_GLOBAL_DEFAULT);
    aiot_lock_init(&c->lock);
    c->port = 1883;
    aiot_set_ctx(env, self, c);
}

#define SETTER(name, field)                                                \
    JNIEXPORT void JNICALL MQTT(name)(JNIEnv *env, jobject self, jstring s) { \
        mqtt_t *c = lock(env, self);                                       \
        free(c->field);                                                    \
        c->field = aiot_string(env, s);                                    \
        pthread_mutex_unlock(&c->lock);                                    \
    }
SETTER(setHost, host)
SETTER(setProductKey, pk)
SETTER(setProductSecret, ps)
SETTER(setDeviceName, dn)
SETTER(setDeviceSecret, ds)

JNIEXPORT void JNICALL MQTT(setConnInfo)(JNIEnv *env, jobject self, jstring pk, jstring dn, jstring ds) {
    MQTT(setProductKey)(env, self, pk);
    MQTT(setDeviceName)(env, self, dn);
    MQTT(setDeviceSecret)(env, self, ds);
}

JNIEXPORT void JNICALL MQTT(setPort)(JNIEnv *env, jobject self, jint port) {
    ((mqtt_t *)aiot_ctx(env, self))->port = port;
}

JNIEXPORT void JNICALL MQTT(setDefaultListener)(JNIEnv *env, jobject self, jobject listener) {
    mqtt_t *c = lock(env, self);
    aiot_set_ref(env, &c->default_listener, listener);
    pthread_mutex_unlock(&c->lock);
}

JNIEXPORT void JNICALL MQTT(setOtaListener)(JNIEnv *env, jobject self, jobject listener) {
    mqtt_t *c = lock(env, self);
    aiot_set_ref(env, &c->ota_listener, listener);
    pthread_mutex_unlock(&c->lock);
}

/* Signs in as the platform's device sign-in describes, then makes the subscriptions again. */
JNIEXPORT void JNICALL MQTT(mqtt_1connect)(JNIEnv *env, jobject self) {
    mqtt_t *c = lock(env, self);
    const char *pk = or_empty(c->pk), *dn = or_empty(c->dn), *ds = or_empty(c->ds);
    char id[512], user[512], content[1024], host[512], password[2 * EVP_MAX_MD_SIZE + 1];
    unsigned char mac[EVP_MAX_MD_SIZE];
    unsigned int len = 0;
    snprintf(id, sizeof id, "%s.%s|securemode=3,signmethod=hmacsha256|", pk, dn);
    snprintf(user, sizeof user, "%s&%s", dn, pk);
    snprintf(content, sizeof content, "clientId%s.%sdeviceName%sproductKey%s", pk, dn, dn, pk);
    snprintf(host, sizeof host, "%s.iot-as-mqtt.cn-shanghai.aliyuncs.com", pk);
    snprintf(c->ota_topic, sizeof c->ota_topic, "/ota/device/upgrade/%s/%s", pk, dn);
    HMAC(EVP_sha256(), ds, (int)strlen(ds), (unsigned char *)content, strlen(content), mac, &len);
    for (unsigned int i = 0; i < len; i++)
        sprintf(password + 2 * i, "%02x", mac[i]);

    if (c->mosq)
        mosquitto_destroy(c->mosq);
    c->mosq = mosquitto_new(id, true, c);
    mosquitto_threaded_set(c->mosq, true);
    mosquitto_connect_callback_set(c->mosq, on_connect);
    mosquitto_message_callback_set(c->mosq, on_message);
    mosquitto_username_pw_set(c->mosq, user, password);
    c->connack = -1;
    int rc = mosquitto_connect(c->mosq, c->host ? c->host : host, c->port, 60);
    for (int i = 0; rc == MOSQ_ERR_SUCCESS && c->connack < 0 && i < 100; i++)
        rc = mosquitto_loop(c->mosq, 100, 1);
    if (rc != MOSQ_ERR_SUCCESS)
        mqtt_error(env, rc);
    else if (c->connack != 0)
        aiot_throw(env, AIOT_MQTT_EXCEPTION, c->connack < 0 ? MOSQ_ERR_TIMEOUT : c->connack,
                   c->connack < 0 ? "no answer from the broker" : mosquitto_connack_string(c->connack));
    else {
        c->connected = 1;
        mosquitto_subscribe(c->mosq, NULL, c->ota_topic, 0);
        for (sub_t *s = c->subs; s; s = s->next)
            mosquitto_subscribe(c->mosq, NULL, s->topic, s->qos);
    }
    pthread_mutex_unlock(&c->lock);
}

/* One pass of the network loop, reading whatever has arrived. */
JNIEXPORT void JNICALL MQTT(mqtt_1receive)(JNIEnv *env, jobject self) {
    mqtt_t *c = lock(env, self);
    int rc = MOSQ_ERR_NO_CONN;
    struct pollfd in = {.events = POLLIN};
    for (int i = 0; c->mosq && i < 100; i++) {
        rc = mosquitto_loop(c->mosq, 0, 1);
        in.fd = mosquitto_socket(c->mosq);
        if (rc != MOSQ_ERR_SUCCESS || in.fd < 0 || poll(&in, 1, 0) <= 0)
            break;
    }
    if (rc != MOSQ_ERR_SUCCESS)
        mqtt_error(env, rc);
    pthread_mutex_unlock(&c->lock);
}

JNIEXPORT void JNICALL MQTT(mqtt_1disconnect)(JNIEnv *env, jobject self) {
    mqtt_t *c = lock(env, self);
    int rc = c->mosq ? mosquitto_disconnect(c->mosq) : MOSQ_ERR_NO_CONN;
    if (rc == MOSQ_ERR_SUCCESS)
        mosquitto_loop(c->mosq, 100, 1); /* sends what is queued, the DISCONNECT last */
    c->connected = 0;
    if (rc != MOSQ_ERR_SUCCESS)
        mqtt_error(env, rc);
    pthread_mutex_unlock(&c->lock);
}

JNIEXPORT void JNICALL MQTT(publish)(JNIEnv *env, jobject self, jstring topic, jbyteArray message, jint qos) {
    mqtt_t *c = lock(env, self);
    char *t = aiot_string(env, topic);
    jsize len = message ? (*env)->GetArrayLength(env, message) : 0;
    jbyte *data = message ? (*env)->GetByteArrayElements(env, message, NULL) : NULL;
    int rc = c->mosq ? mosquitto_publish(c->mosq, NULL, t, len, data, qos, false) : MOSQ_ERR_NO_CONN;
    if (data)
        (*env)->ReleaseByteArrayElements(env, message, data, JNI_ABORT);
    free(t);
    if (rc != MOSQ_ERR_SUCCESS)
        mqtt_error(env, rc);
    pthread_mutex_unlock(&c->lock);
}

/* The subscription is kept and made again on each connect. */
JNIEXPORT void JNICALL MQTT(subscribe)(JNIEnv *env, jobject self, jstring topic, jint qos, jobject listener) {
    mqtt_t *c = lock(env, self);
    char *t = aiot_string(env, topic);
    sub_t *s = c->subs;
    while (s && strcmp(s->topic, t) != 0)
        s = s->next;
    if (s) {
        free(t);
    } else {
        s = calloc(1, sizeof *s);
        s->topic = t;
        s->next = c->subs;
        c->subs = s;
    }
    s->qos = qos;
    aiot_set_ref(env, &s->listener, listener);
    int rc = c->connected ? mosquitto_subscribe(c->mosq, NULL, s->topic, qos) : MOSQ_ERR_SUCCESS;
    if (rc != MOSQ_ERR_SUCCESS)
        mqtt_error(env, rc);
    pthread_mutex_unlock(&c->lock);
}

JNIEXPORT void JNICALL MQTT(unsubscribe)(JNIEnv *env, jobject self, jstring topic) {
    mqtt_t *c = lock(env, self);
    char *t = aiot_string(env, topic);
    for (sub_t **p = &c->subs; *p; p = &(*p)->next) {
        sub_t *s = *p;
        if (strcmp(s->topic, t) == 0) {
            *p = s->next;
            free_sub(env, s);
            break;
        }
    }
    int rc = c->connected ? mosquitto_unsubscribe(c->mosq, NULL, t) : MOSQ_ERR_SUCCESS;
    free(t);
    if (rc != MOSQ_ERR_SUCCESS)
        mqtt_error(env, rc);
    pthread_mutex_unlock(&c->lock);
}

/* {"id":"<n>","params":{"version":"<version>"}} to the OTA inform topic. */
JNIEXPORT void JNICALL MQTT(report_1version)(JNIEnv *env, jobject self, jstring version) {
    mqtt_t *c = lock(env, self);
    char id[16], topic[256], *v = aiot_string(env, version);
    snprintf(id, sizeof id, "%d", ++c->id);
    snprintf(topic, sizeof topic, "/ota/device/inform/%s/%s", or_empty(c->pk), or_empty(c->dn));
    cJSON *root = cJSON_CreateObject();
    cJSON_AddStringToObject(root, "id", id);
    cJSON_AddStringToObject(cJSON_AddObjectToObject(root, "params"), "version", or_empty(v));
    char *json = cJSON_PrintUnformatted(root);
    int rc = c->mosq ? mosquitto_publish(c->mosq, NULL, topic, strlen(json), json, 0, false) : MOSQ_ERR_NO_CONN;
    cJSON_free(json);
    cJSON_Delete(root);
    free(v);
    if (rc != MOSQ_ERR_SUCCESS)
        mqtt_error(env, rc);
    pthread_mutex_unlock(&c->lock);
}

typedef struct {
    JNIEnv *env;
    jobject listener;
} download_t;

static size_t on_firmware_data(char *data, size_t size, size_t n, void *user) {
    download_t *d = user;
    JNIEnv *env = d->env;
    if (d->listener) {
        jbyteArray bytes = aiot_bytes(env, data, size * n);
        aiot_call(env, d->listener, "onFirmwareData", "([BI)V", bytes, (jint)(size * n));
        (*env)->DeleteLocalRef(env, bytes);
    }
    return size * n;
}

/* Fetches the pending download, if any, handing its bytes to the OTA listener; its end throws. */
JNIEXPORT void JNICALL MQTT(download_1firmware)(JNIEnv *env, jobject self) {
    mqtt_t *c = lock(env, self);
    char *url = c->ota_url;
    download_t d = {env, c->ota_listener ? (*env)->NewGlobalRef(env, c->ota_listener) : NULL};
    c->ota_url = NULL;
    pthread_mutex_unlock(&c->lock);
    if (!url)
        return;
    CURL *curl = curl_easy_init();
    curl_easy_setopt(curl, CURLOPT_URL, url);
    curl_easy_setopt(curl, CURLOPT_FOLLOWLOCATION, 1L);
    curl_easy_setopt(curl, CURLOPT_FAILONERROR, 1L);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, on_firmware_data);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, &d);
    CURLcode rc = curl_easy_perform(curl);
    curl_easy_cleanup(curl);
    free(url);
    if (d.listener)
        (*env)->DeleteGlobalRef(env, d.listener);
    aiot_throw(env, AIOT_MQTT_EXCEPTION, rc, rc == CURLE_OK ? "download finished" : curl_easy_strerror(rc));
}

JNIEXPORT void JNICALL MQTT(mqtt_1close)(JNIEnv *env, jobject self) {
    mqtt_t *c = aiot_ctx(env, self);
    if (!c)
        return;
    while (c->subs) {
        sub_t *s = c->subs;
        c->subs = s->next;
        free_sub(env, s);
    }
    aiot_set_ref(env, &c->default_listener, NULL);
    aiot_set_ref(env, &c->ota_listener, NULL);
    if (c->mosq)
        mosquitto_destroy(c->mosq);
    free(c->host), free(c->pk), free(c->ps), free(c->dn), free(c->ds), free(c->ota_url);
    pthread_mutex_destroy(&c->lock);
    free(c);
    aiot_set_ctx(env, self, NULL);
}
