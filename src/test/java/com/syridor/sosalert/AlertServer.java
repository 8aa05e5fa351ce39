/*
 * Starts stubs/alert-server.js under node on a port picked once, and watches its output to learn
 * when it listens and each time a phone registers. Tests post JSON events to it over HTTP, use a
 * /stop request that answers 200 to tell whether a phone is connected, and call awaitRegistered to
 * pump the app's main looper until that holds. stop and start may be called again on the same
 * object, which keeps the port, so a client can reconnect to the same address.
 */
package com.syridor.sosalert;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs the stand-in alert server, stubs/alert-server.js, on a free port of 127.0.0.1. */
class AlertServer {

    /**
     * Fixed for the object's life so a restarted server listens where the service already points.
     */
    final int port;
    private Process node;
    /**
     * Counts every registered line across restarts; stop does not reset it.
     */
    private final AtomicInteger registrations = new AtomicInteger();

    AlertServer() throws Exception {
        // Port 0 asks the system for any free port; the socket is closed at once so node can bind
        // that number.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        start();
    }

    String url() { return "http://127.0.0.1:" + port; }

    void start() throws Exception {
        // Merging stderr into stdout lets one reader thread see every line, including failures.
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/alert-server.js").redirectErrorStream(true);
        builder.environment().put("PORT", String.valueOf(port));
        // A 200 ms ping cycle lets a test sit through several pings in a second or two of real
        // time.
        builder.environment().put("PING_INTERVAL", "200");
        node = builder.start();
        CountDownLatch listening = new CountDownLatch(1);
        // The reader must run apart from the test thread, which blocks on the latch below while
        // node prints.
        Thread output = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(node.getInputStream()))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    System.out.println("alert-server: " + line);
                    if (line.contains("listening")) listening.countDown();
                    if (line.startsWith("registered")) registrations.incrementAndGet();
                }
            } catch (Exception ignored) {}
        });
        // A daemon thread cannot keep the JVM alive once node's output ends or the test run
        // finishes.
        output.setDaemon(true);
        output.start();
        // Fails the test if no line containing listening appears within 10 seconds.
        assertTrue("the alert server did not start", listening.await(10, TimeUnit.SECONDS));
    }

    /**
     * Waiting for exit keeps a following start from racing the old process for the port.
     */
    void stop() throws Exception { node.destroy(); node.waitFor(); }

    /** Asks the server to send an event; answers its HTTP status. */
    int post(String path, String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url() + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        try (OutputStream body = http.getOutputStream()) { body.write(json.getBytes(StandardCharsets.UTF_8)); }
        // getResponseCode sends the request and blocks for the status.
        return http.getResponseCode();
    }

    boolean isRegistered(String phone) throws Exception {
        // Only status 200 counts as registered; the probe is itself a /stop request addressed to
        // that phone.
        return post("/stop", "{\"to\":\"" + phone + "\"}") == 200;
    }

    /** How many times a phone has registered, one socket each. */
    int registrations() { return registrations.get(); }

    /** Runs the app's main looper, its clock a second on at each turn, until the phone is registered. */
    void awaitRegistered(String phone) throws Exception {
        // At most 200 rounds: each advances the looper clock one second and sleeps 50 ms so socket
        // threads can run, about 10 s real and 200 s of looper time before failing.
        for (int i = 0; i < 200; i++) {
            if (isRegistered(phone)) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        fail(phone + " did not register");
    }
}
