/*
 * Starts a password-protected mosquitto broker as a child process and runs AiotMqttClient against
 * it. The tests cover subscription routing, reconnecting, refused connects, receive-thread
 * shutdown when a client is dropped, and an OTA round. In the OTA round a second client,
 * "Platform", plays the cloud side: it hears the device's version report, then publishes an
 * upgrade notice that points at a local file. The broker process and port are static, set once in
 * startBroker and shared by every test. mosquitto and mosquitto_passwd must be on the path.
 */
package com.syterio.aiotcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.example.aiotclient.IoTConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The device session against a mosquitto broker that the test starts on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class AiotMqttClientTest {
    /**
     * One broker process for the whole class, stopped in stopBroker.
     */
    private static Process broker;
    private static int port;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The broker lets in only the devices that sign in with the platform's password rule. */
    @BeforeClass
    public static void startBroker() throws Exception {
        // The system picks the port; the probe socket is closed before mosquitto binds it.
        port = freePort();
        Path dir = Files.createTempDirectory("broker");
        Path passwords = dir.resolve("passwd");
        // The file is created empty first, since mosquitto_passwd -b without -c adds to an
        // existing file.
        Files.write(passwords, new byte[0]);
        // Two accounts: the test device, and "Platform", which the OTA test uses to play the cloud
        // side.
        for (String deviceName : new String[] {IoTConfig.DEVICE_NAME, "Platform"}) {
            String user = deviceName + "&" + IoTConfig.PRODUCT_KEY;
            // waitFor makes sure each entry is written before the next one and before the broker
            // reads the file.
            new ProcessBuilder("mosquitto_passwd", "-b", passwords.toString(), user, password(deviceName))
                    .inheritIO().start().waitFor();
        }
        Path config = dir.resolve("mosquitto.conf");
        // The listener binds only to loopback, and with allow_anonymous false only the users in
        // the password file can connect.
        Files.write(config, ("user root\nlistener " + port + " 127.0.0.1\nallow_anonymous false\npassword_file "
                + passwords + "\n").getBytes(StandardCharsets.UTF_8));
        // Output is discarded so the child can never block on a full, unread pipe.
        broker = new ProcessBuilder("mosquitto", "-c", config.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Probes up to 100 times at 100 ms intervals, about 10 s in all, until the broker accepts
        // a TCP connection.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        fail("mosquitto did not start");
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.destroy();
        broker.waitFor();
    }

    /**
     * The password is HMAC-SHA256, keyed with the device secret, over "clientId" + productKey +
     * "." + deviceName + "deviceName" + deviceName + "productKey" + productKey. The MAC is read as
     * a positive BigInteger and printed as lowercase hex. %064x pads the result back to 64 digits
     * when the MAC starts with zero bytes.
     */
    private static String password(String deviceName) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(IoTConfig.DEVICE_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String content = "clientId" + IoTConfig.PRODUCT_KEY + "." + deviceName + "deviceName" + deviceName
                + "productKey" + IoTConfig.PRODUCT_KEY;
        return String.format("%064x", new BigInteger(1, mac.doFinal(content.getBytes(StandardCharsets.UTF_8))));
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Points a new client at the test broker; it is not connected yet.
     */
    private static AiotMqttClient client(String deviceName) throws AiotMqttException {
        AiotMqttClient client = new AiotMqttClient(IoTConfig.PRODUCT_KEY, deviceName, IoTConfig.DEVICE_SECRET);
        client.setHost("127.0.0.1");
        client.setPort(port);
        return client;
    }

    /** Keeps what a listener hears as "topic payload". */
    static class Inbox implements AiotMqttListener {
        /**
         * A blocking queue lets the client's callback and the test thread exchange messages
         * safely.
         */
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

        @Override
        public void publishArrived(String topic, int qos, byte[] payload) {
            messages.add(topic + " " + new String(payload, StandardCharsets.UTF_8));
        }

        /**
         * Returns null when nothing arrives in time; next(0) only checks what is already queued.
         */
        String next(long millis) throws InterruptedException {
            return messages.poll(millis, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void sessionDeliversBySubscriptionAndConnectsAgain() throws Exception {
        AiotMqttClient client = client(IoTConfig.DEVICE_NAME);
        Inbox subscribed = new Inbox();
        Inbox fallback = new Inbox();
        client.setDefaultListener(fallback);
        client.connect();
        client.subscribe("sensor/+", 0, subscribed);
        // This subscription has a null listener, so its messages are expected at the default
        // listener, as the assertion on other/b shows.
        client.subscribe("other/#", 0, null);

        client.publish("sensor/a", IoTConfig.TOPIC_PAYLOAD.getBytes(StandardCharsets.UTF_8), 1);
        // The client receives its own publish back because it is subscribed to sensor/+.
        assertEquals("sensor/a content", subscribed.next(5000));
        client.publish("other/b", "x".getBytes(StandardCharsets.UTF_8), 0);
        assertEquals("other/b x", fallback.next(5000));

        client.unsubscribe("sensor/+");
        client.publish("sensor/a", "late".getBytes(StandardCharsets.UTF_8), 0);
        // After unsubscribing, nothing may reach the subscription's inbox within 1 s, and the
        // check below shows the message did not go to the default listener instead.
        assertNull(subscribed.next(1000));
        assertNull(fallback.next(0));

        client.disconnect();
        client.connect();
        // Nothing is subscribed again, so the other/# route is expected to work after
        // reconnecting.
        client.publish("other/c", "again".getBytes(StandardCharsets.UTF_8), 0);
        assertEquals("other/c again", fallback.next(5000));
        client.disconnect();
    }

    @Test
    public void refusedConnectThrowsAndCanBeTriedAgain() throws Exception {
        AiotMqttClient client = client(IoTConfig.DEVICE_NAME);
        // A port that was just freed has no listener, so the connect is refused.
        client.setPort(freePort());
        assertConnectFails(client);
        client.setPort(port);
        // A wrong secret yields a password the broker rejects.
        client.setDeviceSecret("wrong");
        assertConnectFails(client);
        client.setDeviceSecret(IoTConfig.DEVICE_SECRET);
        // After two failed connects, the same object is expected to connect normally.
        client.connect();
        client.disconnect();
    }

    private static void assertConnectFails(AiotMqttClient client) {
        try {
            client.connect();
            fail("connected");
        } catch (AiotMqttException e) {
            // Only a non-zero error code is required; its exact value is not checked.
            assertTrue(e.getErrCode() != 0);
        }
    }

    @Test(expected = AiotMqttException.class)
    public void disconnectBeforeConnectIsRefusedNatively() throws Exception {
        client(IoTConfig.DEVICE_NAME).disconnect();
    }

    @Test
    public void droppedClientStopsItsReceiveThread() throws Exception {
        // The connected client is dropped at once without disconnect; its receive thread is
        // expected to end once the client is collected.
        client(IoTConfig.DEVICE_NAME).connect();
        assertTrue("the receive thread goes on", threadEnds("AiotMqttClient$1ConnectThread"));
    }

    /** Runs the collector until no thread runs the given class, for at most 5 s. */
    static boolean threadEnds(String className) throws InterruptedException {
        // Up to 50 passes of 100 ms each, which is the 5 s limit.
        for (int i = 0; i < 50; i++) {
            System.gc();
            Thread.sleep(100); // also lets a thread that was just started reach its loop
            if (!threadRuns(className))
                return true;
        }
        return false;
    }

    private static boolean threadRuns(String className) {
        // Looks through every live thread's stack. A suffix match lets a short name such as
        // "OtaThread" or "AiotMqttClient$1ConnectThread" match without its package.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().endsWith(className));
    }

    @Test
    public void otaReportsVersionAndDownloadsNewFirmware() throws Exception {
        // Random bytes from a fixed seed, so every run downloads the same 200 000-byte firmware.
        byte[] firmware = new byte[200_000];
        new Random(1).nextBytes(firmware);
        File file = folder.newFile("firmware.bin");
        Files.write(file.toPath(), firmware);

        AiotMqttClient platform = client("Platform");
        Inbox inform = new Inbox();
        platform.connect();
        platform.subscribe("/ota/device/inform/ProductKey/DeviceName", 0, inform);
        Thread.sleep(500); // the subscription goes out with the platform's next receive pass

        BlockingQueue<String> versions = new LinkedBlockingQueue<>();
        ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
        AiotMqttClient device = client(IoTConfig.DEVICE_NAME);
        device.setOtaListener(new AiotOtaListener() {
            @Override
            public void onNewFirmware(String newVersion) {
                versions.add(newVersion);
            }

            @Override
            public void onFirmwareData(byte[] data, int dataLen) {
                // Chunks arrive on the OTA download thread while the test thread reads the buffer
                // later, so both sides lock on it.
                synchronized (downloaded) {
                    downloaded.write(data, 0, dataLen);
                }
            }
        });
        device.connect();
        device.report_version("1.0.0");
        // The report appears on the inform topic with id "1" and the version under params.
        assertEquals("/ota/device/inform/ProductKey/DeviceName {\"id\":\"1\",\"params\":{\"version\":\"1.0.0\"}}",
                inform.next(5000));

        device.startOta();
        String notice = "{\"data\":{\"version\":\"2.0.0\",\"url\":\"file://" + file.getAbsolutePath()
                + "\",\"size\":" + firmware.length + "}}";
        platform.publish("/ota/device/upgrade/ProductKey/DeviceName", notice.getBytes(StandardCharsets.UTF_8), 1);
        assertEquals("2.0.0", versions.poll(5, TimeUnit.SECONDS));
        // Waiting for the OTA thread to end means the download is finished before the bytes are
        // compared.
        assertTrue("the OTA thread goes on", threadEnds("OtaThread"));
        synchronized (downloaded) {
            assertArrayEquals(firmware, downloaded.toByteArray());
        }
        device.disconnect();
        platform.disconnect();
    }
}
