/*
 * Runs an aiotcore CoAP server and client in one process over loopback UDP. The first test
 * registers /echo, whose handler answers with the request's op, target, mid and payload
 * upper-cased. It expects the client listener to receive that answer with 2.05 Content, then 404
 * Not Found for an unregistered path. The second test checks that a client dropped without
 * finalize lets its polling thread end once collected.
 */
package com.syterio.aiotcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AiotCoapTest {

    @Test
    public void requestGetsTheResourcesAnswerAndUnknownPathGets404() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free UDP port; the socket is closed again so the
        // server can bind that port.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            port = socket.getLocalPort();
        }
        AiotCoapServer server = new AiotCoapServer();
        server.setServerPort(port);
        server.createResource("/echo", new AiotCoapListener() {
            @Override
            public void onCoapResponse(byte[] payload, byte code, String topic, int mid) {
            }

            @Override
            public void onCoapRequest(long client, byte op, byte[] payload, String target, int mid) {
                // For the request below this builds "2 /echo 7 hi", which upper-cases to "2 /ECHO
                // 7 HI"; POST arrives here as op 2.
                String answer = op + " " + target + " " + mid + " " + new String(payload, StandardCharsets.UTF_8);
                server.sendResponse(client, answer.toUpperCase().getBytes(StandardCharsets.UTF_8),
                        AiotCoapMessage.COAP_CODE_205_CONTENT, target, mid);
            }
        });
        server.establish();

        // Responses arrive through the listener and are handed to the test thread through this
        // queue; poll returns null after 5 s, which then fails the assertEquals.
        BlockingQueue<String> responses = new LinkedBlockingQueue<>();
        AiotCoapClient client = new AiotCoapClient();
        client.establish();
        AiotCoapListener listener = new AiotCoapListener() {
            @Override
            public void onCoapResponse(byte[] payload, byte code, String topic, int mid) {
                responses.add(code + " " + topic + " " + mid + " " + new String(payload, StandardCharsets.UTF_8));
            }

            @Override
            public void onCoapRequest(long client, byte op, byte[] payload, String target, int mid) {
            }
        };
        String uri = "coap://127.0.0.1:" + port;
        client.sendRequest(uri + "/echo", "hi".getBytes(StandardCharsets.UTF_8), AiotCoapMessage.COAP_METHOD_POST,
                "device", 7, listener);
        // The expected response has the 2.05 code, the path as topic, the request's mid 7, and the
        // server's body.
        assertEquals(AiotCoapMessage.COAP_CODE_205_CONTENT + " /echo 7 2 /ECHO 7 HI", responses.poll(5, TimeUnit.SECONDS));

        // A GET with a null payload and an empty device name, sent to a path with no resource.
        client.sendRequest(uri + "/nothing", null, AiotCoapMessage.COAP_METHOD_GET, "", 8, listener);
        assertEquals(AiotCoapMessage.COAP_CODE_404_NOT_FOUND + " /nothing 8 Not Found", responses.poll(5, TimeUnit.SECONDS));
        client.finalize();
        server.finalize();
    }

    @Test
    public void droppedClientStopsPolling() throws Exception {
        // No reference is kept, so the client is unreachable at once; threadEnds then runs the
        // collector until no thread is running the named connect-thread class.
        new AiotCoapClient().establish();
        assertTrue("the poll thread goes on", AiotMqttClientTest.threadEnds("AiotCoapActivity$1ConnectThread"));
    }
}
