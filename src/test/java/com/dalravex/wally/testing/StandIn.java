package com.dalravex.wally.testing;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * The stand-in backend and hub server (stubs/server, standin.StandInServer) for tests: start() runs
 * it once per test JVM on the address the hosts file (-Djdk.net.hosts.file) gives the app's hosts,
 * control() plays the outside world through https://api.backend.example/_control/.
 */
public final class StandIn {
    private static final String CONTROL = "https://api.backend.example/_control/";
    private static Process process;

    private StandIn() {
    }

    /** Uses a server already answering on port 443 of that address, else starts one as a child process. */
    public static synchronized void start() {
        if (process != null || answers()) {
            return;
        }
        // the trust store is <project>/stubs/tls/truststore.p12; the server runs from <project>
        File base = new File(System.getProperty("javax.net.ssl.trustStore")).getAbsoluteFile().getParentFile().getParentFile().getParentFile();
        File log = new File(base, "target/standin.log");
        try {
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                    "standin.StandInServer", "--hosts", System.getProperty("jdk.net.hosts.file"))
                    .directory(base).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-in server", e);
        }
        final Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        for (long end = System.currentTimeMillis() + 30000; !answers(); ) {
            if (!started.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("the stand-in server did not start, see " + log);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean answers() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(InetAddress.getByName("api.backend.example"), 443), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Back to the initial state (stubs/server/state.json). */
    public static void reset() {
        control("POST", "reset", null);
    }

    /** The whole server state, to check what the app saved. */
    public static JsonObject state() {
        return control("GET", "state", null).getAsJsonObject();
    }

    /** Calls a control endpoint, e.g. control("POST", "sensors/S1001/leak", "{\"leak\":true}"); fails on a non-2xx answer. */
    public static JsonElement control(String method, String path, String json) {
        try {
            HttpsURLConnection c = (HttpsURLConnection) new URL(CONTROL + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Content-Type", "application/json");
            if (json != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                byte[] buf = new byte[8192];
                for (int n; in != null && (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
            String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
            if (status >= 300) {
                throw new IllegalStateException(method + " " + path + ": " + status + " " + text);
            }
            return text.trim().isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
        } catch (IOException e) {
            throw new IllegalStateException(method + " " + path, e);
        }
    }
}
