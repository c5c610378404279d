/*
 * aiot-lib, CoAP: the natives of com.syterio.aiotcore.AiotCoapActivity, AiotCoapServer and
 * AiotCoapClient, handing on to libcoap for the protocol.
 */
#include "aiot.h"

#include <coap3/coap.h>
#include <errno.h>
#include <netdb.h>
#include <stdio.h>

#define COAP_ACTIVITY(name) Java_com_syterio_aiotcore_AiotCoapActivity_##name
#define COAP_SERVER(name) Java_com_syterio_aiotcore_AiotCoapServer_##name
#define COAP_CLIENT(name) Java_com_syterio_aiotcore_AiotCoapClient_##name
#define ROLE_SERVER 0

/* A listener held by the library: a resource's, or a request's until its response comes. */
typedef struct ref {
    jobject listener;
    uint8_t token[8];
    size_t token_len;
    int mid;
    char *path;
    struct ref *next;
} ref_t;

typedef struct {
    coap_context_t *ctx;
    pthread_mutex_t lock;
    JNIEnv *env;               /* the env of the Java thread now in the library */
    int role, port;
    coap_session_t *session;   /* the client's session to its last server */
    coap_pdu_t *response;      /* the response being made by onCoapRequest */
    ref_t *resources, *requests;
} aiot_coap_t;

static void coap_error(JNIEnv *env, int code, const char *what) {
    char msg[256];
    snprintf(msg, sizeof msg, "%s: %s", what, strerror(code));
    aiot_throw(env, AIOT_EXCEPTION, code, msg);
}

static aiot_coap_t *lock(JNIEnv *env, jobject self) {
    aiot_coap_t *c = aiot_ctx(env, self);
    pthread_mutex_lock(&c->lock);
    c->env = env;
    return c;
}

static void free_refs(JNIEnv *env, ref_t *r) {
    while (r) {
        ref_t *next = r->next;
        (*env)->DeleteGlobalRef(env, r->listener);
        free(r->path);
        free(r);
        r = next;
    }
}

static void add_payload(JNIEnv *env, coap_pdu_t *pdu, jbyteArray payload) {
    if (payload) {
        jsize len = (*env)->GetArrayLength(env, payload);
        jbyte *data = (*env)->GetByteArrayElements(env, payload, NULL);
        coap_add_data(pdu, len, (const uint8_t *)data);
        (*env)->ReleaseByteArrayElements(env, payload, data, JNI_ABORT);
    }
}

static void on_request(coap_resource_t *resource, coap_session_t *session, const coap_pdu_t *request,
                       const coap_string_t *query, coap_pdu_t *response) {
    aiot_coap_t *c = coap_get_app_data(coap_session_get_context(session));
    JNIEnv *env = c->env;
    coap_str_const_t *path = coap_resource_get_uri_path(resource);
    char target[512];
    size_t len = 0;
    const uint8_t *data = NULL;
    coap_get_data(request, &len, &data);
    snprintf(target, sizeof target, "/%.*s", (int)path->length, path->s);
    (*env)->PushLocalFrame(env, 8);
    c->response = response;
    aiot_call(env, coap_resource_get_userdata(resource), "onCoapRequest", "(JB[BLjava/lang/String;I)V",
              (jlong)(intptr_t)response, (jbyte)coap_pdu_get_code(request), aiot_bytes(env, data, len),
              (*env)->NewStringUTF(env, target), (jint)coap_pdu_get_mid(request));
    c->response = NULL;
    (*env)->PopLocalFrame(env, NULL);
}

/* A response reaches the listener of the request with the same token. */
static coap_response_t on_response(coap_session_t *session, const coap_pdu_t *sent,
                                   const coap_pdu_t *received, const coap_mid_t mid) {
    aiot_coap_t *c = coap_get_app_data(coap_session_get_context(session));
    JNIEnv *env = c->env;
    coap_bin_const_t token = coap_pdu_get_token(received);
    for (ref_t **p = &c->requests; *p; p = &(*p)->next) {
        ref_t *r = *p;
        if (r->token_len == token.length && memcmp(r->token, token.s, token.length) == 0) {
            size_t len = 0;
            const uint8_t *data = NULL;
            coap_get_data(received, &len, &data);
            *p = r->next;
            r->next = NULL;
            (*env)->PushLocalFrame(env, 8);
            aiot_call(env, r->listener, "onCoapResponse", "([BBLjava/lang/String;I)V", aiot_bytes(env, data, len),
                      (jbyte)coap_pdu_get_code(received), (*env)->NewStringUTF(env, r->path), (jint)r->mid);
            (*env)->PopLocalFrame(env, NULL);
            free_refs(env, r);
            break;
        }
    }
    return COAP_RESPONSE_OK;
}

JNIEXPORT void JNICALL COAP_ACTIVITY(coap_1init)(JNIEnv *env, jobject self) {
    coap_startup();
    aiot_coap_t *c = calloc(1, sizeof *c);
    c->ctx = coap_new_context(NULL);
    if (!c->ctx) {
        free(c);
        coap_error(env, ENOMEM, "coap_new_context");
        return;
    }
    aiot_lock_init(&c->lock);
    coap_set_app_data(c->ctx, c);
    coap_register_response_handler(c->ctx, on_response);
    aiot_set_ctx(env, self, c);
}

JNIEXPORT void JNICALL COAP_ACTIVITY(setRole)(JNIEnv *env, jobject self, jbyte role) {
    ((aiot_coap_t *)aiot_ctx(env, self))->role = role;
}

JNIEXPORT void JNICALL COAP_SERVER(setServerPort)(JNIEnv *env, jobject self, jint port) {
    ((aiot_coap_t *)aiot_ctx(env, self))->port = port;
}

/* The server opens its UDP endpoint; the client needs nothing more. */
JNIEXPORT void JNICALL COAP_ACTIVITY(coap_1connect)(JNIEnv *env, jobject self) {
    aiot_coap_t *c = lock(env, self);
    if (c->role == ROLE_SERVER) {
        coap_address_t addr;
        coap_address_init(&addr);
        addr.addr.sin.sin_family = AF_INET;
        addr.addr.sin.sin_addr.s_addr = htonl(INADDR_ANY);
        addr.addr.sin.sin_port = htons(c->port);
        addr.size = sizeof addr.addr.sin;
        errno = 0;
        if (!coap_new_endpoint(c->ctx, &addr, COAP_PROTO_UDP))
            coap_error(env, errno ? errno : EINVAL, "coap_new_endpoint");
    }
    pthread_mutex_unlock(&c->lock);
}

JNIEXPORT void JNICALL COAP_ACTIVITY(networkRecv)(JNIEnv *env, jobject self) {
    aiot_coap_t *c = lock(env, self);
    errno = 0;
    if (coap_io_process(c->ctx, COAP_IO_NO_WAIT) < 0)
        coap_error(env, errno ? errno : EIO, "coap_io_process");
    pthread_mutex_unlock(&c->lock);
}

JNIEXPORT void JNICALL COAP_ACTIVITY(coap_1deinit)(JNIEnv *env, jobject self) {
    aiot_coap_t *c = aiot_ctx(env, self);
    if (!c)
        return;
    coap_free_context(c->ctx);
    free_refs(env, c->resources);
    free_refs(env, c->requests);
    pthread_mutex_destroy(&c->lock);
    free(c);
    aiot_set_ctx(env, self, NULL);
}

/* GET, POST, PUT and DELETE on path reach the listener's onCoapRequest. */
JNIEXPORT void JNICALL COAP_SERVER(createResource)(JNIEnv *env, jobject self, jstring path, jobject listener) {
    aiot_coap_t *c = lock(env, self);
    char *p = aiot_string(env, path);
    const char *uri = p[0] == '/' ? p + 1 : p;
    coap_resource_t *resource = coap_resource_init(coap_new_str_const((const uint8_t *)uri, strlen(uri)),
                                                   COAP_RESOURCE_FLAGS_RELEASE_URI);
    ref_t *r = calloc(1, sizeof *r);
    r->listener = (*env)->NewGlobalRef(env, listener);
    r->next = c->resources;
    c->resources = r;
    coap_resource_set_userdata(resource, r->listener);
    coap_register_handler(resource, COAP_REQUEST_GET, on_request);
    coap_register_handler(resource, COAP_REQUEST_POST, on_request);
    coap_register_handler(resource, COAP_REQUEST_PUT, on_request);
    coap_register_handler(resource, COAP_REQUEST_DELETE, on_request);
    coap_add_resource(c->ctx, resource);
    free(p);
    pthread_mutex_unlock(&c->lock);
}

/* Answers the request that onCoapRequest is handling; client is that request's handle. */
JNIEXPORT void JNICALL COAP_SERVER(sendResponse)(JNIEnv *env, jobject self, jlong client, jbyteArray payload,
                                                 jbyte code, jstring path, jint mid) {
    aiot_coap_t *c = aiot_ctx(env, self);
    if (!c || (jlong)(intptr_t)c->response != client)
        return;
    coap_pdu_set_code(c->response, (coap_pdu_code_t)(uint8_t)code);
    add_payload(env, c->response, payload);
}

/* A confirmable request to coap://host:port/path; its response goes to the listener. */
JNIEXPORT void JNICALL COAP_CLIENT(sendRequest)(JNIEnv *env, jobject self, jstring uri, jbyteArray payload,
                                                jbyte op, jstring username, jint mid, jobject listener) {
    aiot_coap_t *c = lock(env, self);
    char *text = aiot_string(env, uri), *user = aiot_string(env, username), host[256], port[8], query[512];
    coap_uri_t parts;
    coap_address_t dst;
    struct addrinfo *ai = NULL, hints = {.ai_socktype = SOCK_DGRAM};
    if (coap_split_uri((const uint8_t *)text, strlen(text), &parts) < 0) {
        aiot_throw(env, AIOT_EXCEPTION, -1, "bad CoAP URI");
        goto done;
    }
    snprintf(host, sizeof host, "%.*s", (int)parts.host.length, parts.host.s);
    snprintf(port, sizeof port, "%u", parts.port);
    int rc = getaddrinfo(host, port, &hints, &ai);
    if (rc != 0) {
        aiot_throw(env, AIOT_EXCEPTION, rc, gai_strerror(rc));
        goto done;
    }
    coap_address_init(&dst);
    dst.size = ai->ai_addrlen;
    memcpy(&dst.addr.sa, ai->ai_addr, ai->ai_addrlen);
    freeaddrinfo(ai);
    if (c->session && !coap_address_equals(&dst, coap_session_get_addr_remote(c->session))) {
        coap_session_release(c->session);
        c->session = NULL;
    }
    if (!c->session)
        c->session = coap_new_client_session(c->ctx, NULL, &dst, COAP_PROTO_UDP);
    if (!c->session) {
        coap_error(env, errno ? errno : EIO, "coap_new_client_session");
        goto done;
    }

    ref_t *r = calloc(1, sizeof *r);
    coap_pdu_t *pdu = coap_pdu_init(COAP_MESSAGE_CON, (coap_pdu_code_t)op, (coap_mid_t)mid,
                                    coap_session_max_pdu_size(c->session));
    coap_session_new_token(c->session, &r->token_len, r->token);
    coap_add_token(pdu, r->token_len, r->token);
    uint8_t buf[512], *opt = buf;
    size_t buflen = sizeof buf;
    int segments = coap_split_path(parts.path.s, parts.path.length, buf, &buflen);
    while (segments-- > 0) {
        coap_add_option(pdu, COAP_OPTION_URI_PATH, coap_opt_length(opt), coap_opt_value(opt));
        opt += coap_opt_size(opt);
    }
    if (user && user[0]) {
        snprintf(query, sizeof query, "username=%s", user);
        coap_add_option(pdu, COAP_OPTION_URI_QUERY, strlen(query), (const uint8_t *)query);
    }
    add_payload(env, pdu, payload);
    r->listener = (*env)->NewGlobalRef(env, listener);
    r->mid = mid;
    r->path = malloc(parts.path.length + 2);
    sprintf(r->path, "/%.*s", (int)parts.path.length, parts.path.s);
    if (coap_send(c->session, pdu) == COAP_INVALID_MID) {
        free_refs(env, r);
        coap_error(env, EIO, "coap_send");
    } else {
        r->next = c->requests;
        c->requests = r;
    }
done:
    free(text);
    free(user);
    pthread_mutex_unlock(&c->lock);
}
