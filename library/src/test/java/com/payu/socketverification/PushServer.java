/*
 * Runs a Node push server (server.js in the folder named by PUSH_SERVER_DIR) as a child process
 * and learns its HTTPS base URL from the first line it prints. A daemon thread then copies every
 * later output line into a thread-safe list that lives for the whole JVM, so lines from all tests
 * pile up there. Tests get the one shared instance through get(), settle payments with payment(),
 * and check what the server printed with count() and linesStarting(), both of which match by line
 * prefix.
 */
package com.payu.socketverification;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

/**
 * The push-service stand-in (stubs/push-server), started once on a free port for the test run.
 * Its stdout lines, one per request and socket event, are kept for the tests to read.
 */
final class PushServer {

    /**
     * Created on the first get() call and kept for the rest of the JVM; get() is synchronized so
     * two test threads calling it first cannot start two Node processes.
     */
    private static PushServer instance;

    final String url;
    final List<String> lines = new CopyOnWriteArrayList<>();

    static synchronized PushServer get() {
        if (instance == null) {
            try {
                instance = new PushServer();
            } catch (IOException e) {
                // A start failure becomes unchecked, so it surfaces where the static field in
                // SocketTestBase is first initialised and fails that test class.
                throw new IllegalStateException("push-server stand-in did not start", e);
            }
        }
        return instance;
    }

    private PushServer() throws IOException {
        ProcessBuilder builder = new ProcessBuilder("node", "server.js")
                .directory(new File(System.getenv("PUSH_SERVER_DIR")))
                .redirectErrorStream(true);
        // With port 0 the port is not known in advance, which is why the URL has to be read back
        // from the server's first output line below.
        builder.environment().put("PORT", "0");
        Process process = builder.start();
        // Kills the Node process when the JVM exits; nothing else ever stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = reader.readLine();
        if (first == null || !first.contains("https://")) {
            throw new IOException("unexpected start: " + first);
        }
        url = first.substring(first.indexOf("https://"));
        // The same reader carries on after the first line, so lines never arrive twice; as a
        // daemon thread it does not keep the JVM alive.
        Thread pump = new Thread(() -> reader.lines().forEach(lines::add), "push-server-out");
        pump.setDaemon(true);
        pump.start();
    }

    /** The control route: settles the payment (pending when status is null). */
    void payment(String payuId, String status, boolean push, boolean socket) {
        // A null status leaves the status key out, which keeps the payment pending: payment("p1",
        // null, true, false) sends {"payuId":"p1","push":true,"socket":false}.
        String json = "{\"payuId\":\"" + payuId + "\",\"push\":" + push + ",\"socket\":" + socket
                + (status == null ? "" : ",\"status\":\"" + status + "\"") + "}";
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url + "/test/payment").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response waits until the server has handled the request; with
            // HttpURLConnection an error status throws IOException here, and that is rethrown as
            // IllegalStateException.
            try (InputStream in = connection.getInputStream()) {
                in.readAllBytes();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Counts across every line printed since the server started, so callers need prefixes that
     * carry a payuId unique to their test.
     */
    long count(String start) {
        return lines.stream().filter(line -> line.startsWith(start)).count();
    }

    List<String> linesStarting(String start) {
        return lines.stream().filter(line -> line.startsWith(start)).collect(java.util.stream.Collectors.toList());
    }
}
