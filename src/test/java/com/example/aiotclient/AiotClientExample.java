/*
 * Runs two hand-started scenarios against the aiotcore classes. The first is an MQTT device
 * session: it reports a firmware version, starts OTA, publishes each payload to one topic it has
 * subscribed to, and counts the copies that come back to it. The second is a CoAP server and
 * client in one process on one port, where the server upper-cases each posted text. Each scenario
 * waits on a CountDownLatch sized to the number of messages sent. The await results are never
 * checked, so a timeout only ends the wait and nothing fails.
 */
package com.example.aiotclient;

import com.syterio.aiotcore.AiotCoapClient;
import com.syterio.aiotcore.AiotCoapListener;
import com.syterio.aiotcore.AiotCoapMessage;
import com.syterio.aiotcore.AiotCoapServer;
import com.syterio.aiotcore.AiotMqttClient;
import com.syterio.aiotcore.AiotOtaListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library's example, run by the README's command (not part of the default test run).
 * Settings: mqtt.host, mqtt.port, payloads (more payloads, comma-separated), version (the
 * firmware version reported), wait (seconds to wait for an upgrade message), coap.port and
 * coap.payloads.
 */
@RunWith(RobolectricTestRunner.class)
public class AiotClientExample {

    @Test
    public void mqttAndOta() throws Exception {
        AiotMqttClient client = new AiotMqttClient(IoTConfig.PRODUCT_KEY, IoTConfig.DEVICE_NAME, IoTConfig.DEVICE_SECRET);
        client.setHost(System.getProperty("mqtt.host", "localhost"));
        client.setPort(Integer.getInteger("mqtt.port", 1883));
        // A one-element array, because the anonymous listener cannot assign to a captured local
        // but can change an array slot that the test reads afterwards.
        long[] firmwareBytes = {0};
        client.setOtaListener(new AiotOtaListener() {
            @Override
            public void onNewFirmware(String newVersion) {
                System.out.println("new firmware: " + newVersion);
            }

            @Override
            public void onFirmwareData(byte[] data, int dataLen) {
                // Only the byte count is kept; the firmware data itself is dropped.
                firmwareBytes[0] += dataLen;
            }
        });
        client.connect();
        client.report_version(System.getProperty("version", "1.0.0"));
        client.startOta();

        // List.of is immutable, so it is copied into an ArrayList before the extra payloads are
        // added; with -Dpayloads=a,b the list holds three entries and the latch starts at 3.
        List<String> payloads = new ArrayList<>(List.of(IoTConfig.TOPIC_PAYLOAD));
        String more = System.getProperty("payloads", "");
        // Without this check an empty property would still split into one empty string, which
        // would publish an empty payload and raise the latch count by one.
        if (!more.isEmpty()) {
            payloads.addAll(Arrays.asList(more.split(",")));
        }
        CountDownLatch received = new CountDownLatch(payloads.size());
        // The handler counts messages on the same topic the loop below publishes to, so each count
        // comes from the device's own message being delivered back to it.
        client.subscribe(IoTConfig.TOPIC_NAME, 0, (topic, qos, payload) -> {
            System.out.println("received on " + topic + ": " + new String(payload, StandardCharsets.UTF_8));
            received.countDown();
        });
        for (String payload : payloads) {
            client.publish(IoTConfig.TOPIC_NAME, payload.getBytes(StandardCharsets.UTF_8), 0);
        }
        // The boolean result is ignored: after 10 s the run goes on even if some messages never
        // came back.
        received.await(10, TimeUnit.SECONDS);
        // This gives time for an upgrade notice and download after the echoes; for example,
        // -Dwait=30 sleeps 30 × 1000 = 30000 ms.
        Thread.sleep(Integer.getInteger("wait", 2) * 1000L);
        System.out.println("firmware bytes downloaded: " + firmwareBytes[0]);
        client.disconnect();
    }

    @Test
    public void coap() throws Exception {
        int port = Integer.getInteger("coap.port", 5683);
        AiotCoapServer server = new AiotCoapServer();
        server.setServerPort(port);
        server.createResource("/upper", new AiotCoapListener() {
            @Override
            public void onCoapResponse(byte[] payload, byte code, String topic, int mid) {
            }

            @Override
            public void onCoapRequest(long client, byte op, byte[] payload, String target, int mid) {
                // The answer goes back with the request's target and mid, so the client's response
                // can be matched to its request.
                byte[] answer = new String(payload, StandardCharsets.UTF_8).toUpperCase().getBytes(StandardCharsets.UTF_8);
                server.sendResponse(client, answer, AiotCoapMessage.COAP_CODE_205_CONTENT, target, mid);
            }
        });
        server.establish();

        // The default gives two requests, "hello" and "coap", so the latch starts at 2.
        String[] payloads = System.getProperty("coap.payloads", "hello,coap").split(",");
        CountDownLatch answered = new CountDownLatch(payloads.length);
        AiotCoapClient client = new AiotCoapClient();
        client.establish();
        for (int i = 0; i < payloads.length; i++) {
            // Message ids run from 1, so request i is sent with mid i + 1 and the printed
            // "request" number is 1-based.
            client.sendRequest("coap://localhost:" + port + "/upper", payloads[i].getBytes(StandardCharsets.UTF_8),
                    AiotCoapMessage.COAP_METHOD_POST, IoTConfig.DEVICE_NAME, i + 1, new AiotCoapListener() {
                        @Override
                        public void onCoapResponse(byte[] payload, byte code, String topic, int mid) {
                            // The code byte holds the class in its top 3 bits and the detail in
                            // its low 5. For example, 0x45 (69) prints as 69 >> 5 = 2 and 69 & 31
                            // = 5, that is 2.05. The & 0xff keeps codes of 128 and above from
                            // turning negative before the shift.
                            System.out.printf("CoAP %d.%02d for request %d on %s: %s%n", (code & 0xff) >> 5, code & 31,
                                    mid, topic, new String(payload, StandardCharsets.UTF_8));
                            answered.countDown();
                        }

                        @Override
                        public void onCoapRequest(long client, byte op, byte[] payload, String target, int mid) {
                        }
                    });
        }
        answered.await(10, TimeUnit.SECONDS);
        client.finalize();
        server.finalize();
    }
}
