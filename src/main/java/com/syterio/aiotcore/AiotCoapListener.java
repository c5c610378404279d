/*
 * Callbacks that native CoAP code invokes with a received response or request.
 */
package com.syterio.aiotcore;

public interface AiotCoapListener {

    void onCoapResponse(byte[] payload, byte code, String topic, int mid);

    void onCoapRequest(long client, byte op, byte[] payload, String target, int mid);
}
