/*
 * Stand-in, not the real services: a plain stand-in for the Wally backend (REST at
 * https://api.backend.example, websocket wss://api.backend.example/stream/user?token=...) and for
 * the hub's LAN API and Wi-Fi pages (https://gateway.webapp.example), so the app's own code can
 * run against its fixed hosts on this machine. One TLS socket on port 443, bound to the address
 * the hosts file gives those names; the Host header tells the backend from the hub. A small
 * HTTP/1.1 reader (keep-alive, Content-Length or chunked bodies) and RFC 6455 text frames (with
 * ping/pong and close) sit on an SSLServerSocket, since the JDK's HttpsServer cannot serve a
 * websocket. Answers are computed from State; the routes are in Routes.
 *
 * java -cp <classes + gson> standin.StandInServer [--hosts stubs/tls/hosts] [--port 443]
 *     [--keystore stubs/tls/server.p12] [--state stubs/server/state.json]
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class StandInServer {
    static final String PASSWORD = "standin";

    final Routes routes;
    final List<WebSocket> sockets = new CopyOnWriteArrayList<>();

    StandInServer(State state) {
        routes = new Routes(state, this);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        opt.put("--hosts", "stubs/tls/hosts");
        opt.put("--port", "443");
        opt.put("--keystore", "stubs/tls/server.p12");
        opt.put("--state", "stubs/server/state.json");
        for (int i = 0; i + 1 < args.length; i += 2) {
            opt.put(args[i], args[i + 1]);
        }
        InetAddress ip = addressOf(opt.get("--hosts"));
        int port = Integer.parseInt(opt.get("--port"));
        new StandInServer(new State(Paths.get(opt.get("--state")))).listen(ip, port, opt.get("--keystore"));
        System.out.println("stand-in server listening on " + ip.getHostAddress() + ":" + port);
    }

    /** The address the hosts file gives api.backend.example. */
    static InetAddress addressOf(String hostsFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(hostsFile))) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < f.length; i++) {
                if (f[i].equalsIgnoreCase("api.backend.example")) {
                    return InetAddress.getByName(f[0]);
                }
            }
        }
        throw new IOException("api.backend.example is not in " + hostsFile);
    }

    void listen(InetAddress ip, int port, String keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        final SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50, ip);
        Thread accept = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        final Socket s = server.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                serve(s);
                            }
                        }, "standin-conn").start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "standin-accept");
        accept.start();
        // Pings keep the app's websocket (10 s read timeout) busy between its own pings.
        new Timer("standin-ping", true).schedule(new TimerTask() {
            public void run() {
                for (WebSocket ws : sockets) {
                    ws.send(9, "standin".getBytes(StandardCharsets.UTF_8));
                }
            }
        }, 5000, 5000);
    }

    // ---- HTTP/1.1 ---------------------------------------------------------------------------

    static final class Request {
        String method, path, host, token;
        final Map<String, String> headers = new HashMap<>();
        final Map<String, String> query = new HashMap<>();
        String body = "";
    }

    static final class Response {
        final int status;
        final String type;
        final byte[] body;

        Response(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        }
    }

    void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            while (true) {
                String line = readLine(in);
                if (line == null) {
                    return;
                }
                if (line.isEmpty()) {
                    continue;
                }
                String[] first = line.split(" ");
                Request r = new Request();
                r.method = first[0];
                for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                    int c = h.indexOf(':');
                    r.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
                }
                r.body = new String(readBody(in, r.headers), StandardCharsets.UTF_8);
                String target = first[1];
                int q = target.indexOf('?');
                r.path = q < 0 ? target : target.substring(0, q);
                if (q >= 0) {
                    for (String kv : target.substring(q + 1).split("&")) {
                        int e = kv.indexOf('=');
                        if (e > 0) {
                            r.query.put(decode(kv.substring(0, e)), decode(kv.substring(e + 1)));
                        }
                    }
                }
                String host = r.headers.get("host");
                r.host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
                String auth = r.headers.get("authorization");
                r.token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;

                if ("websocket".equalsIgnoreCase(r.headers.get("upgrade"))) {
                    webSocket(r, in, out);
                    return;
                }
                Response res = routes.handle(r);
                boolean close = "close".equalsIgnoreCase(r.headers.get("connection")) || first[2].equals("HTTP/1.0");
                write(out, res, close);
                if (close) {
                    return;
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client went away or sent something this reader does not take: drop the connection
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                return b.size() == 0 ? null : b.toString("ISO-8859-1");
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString("ISO-8859-1");
    }

    static byte[] readBody(DataInputStream in, Map<String, String> h) throws IOException {
        if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                byte[] chunk = new byte[n];
                in.readFully(chunk);
                b.write(chunk);
            }
            for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) {
                // trailers are ignored
            }
            return b.toByteArray();
        }
        byte[] body = new byte[h.containsKey("content-length") ? Integer.parseInt(h.get("content-length")) : 0];
        in.readFully(body);
        return body;
    }

    static void write(OutputStream out, Response res, boolean close) throws IOException {
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(res.status).append(' ').append(reason(res.status)).append("\r\n");
        if (res.status != 204) {
            h.append("Content-Type: ").append(res.type).append("\r\nContent-Length: ").append(res.body.length).append("\r\n");
        }
        h.append(close ? "Connection: close\r\n" : "").append("\r\n");
        out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (res.status != 204) {
            out.write(res.body);
        }
        out.flush();
    }

    static String reason(int status) {
        switch (status) {
            case 101: return "Switching Protocols";
            case 200: return "OK";
            case 204: return "No Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 409: return "Conflict";
            case 423: return "Locked";
            case 429: return "Too Many Requests";
            default: return "Status";
        }
    }

    // ---- websocket (RFC 6455) ---------------------------------------------------------------

    final class WebSocket {
        final String accountId;
        final OutputStream out;

        WebSocket(String accountId, OutputStream out) {
            this.accountId = accountId;
            this.out = out;
        }

        /** Sends one unmasked frame; a socket that fails is dropped. */
        synchronized void send(int opcode, byte[] p) {
            try {
                out.write(0x80 | opcode);
                if (p.length < 126) {
                    out.write(p.length);
                } else {
                    // Only the 16-bit extended length is written, so a payload of 65536 bytes or
                    // more gets a wrong length field, unlike RFC 6455, which sends such lengths in
                    // the 8-byte form that follows 127.
                    out.write(126);
                    out.write(p.length >> 8);
                    out.write(p.length & 255);
                }
                out.write(p);
                out.flush();
            } catch (IOException e) {
                sockets.remove(this);
            }
        }
    }

    void webSocket(Request r, DataInputStream in, OutputStream out) throws IOException {
        String accountId = routes.webSocketAccount(r);
        if (accountId == null) {
            write(out, new Response(r.path.equals("/stream/user") ? 401 : 404, "text/plain", "no stream"), true);
            return;
        }
        String accept;
        try {
            // The handshake takes any request that has an Upgrade: websocket header, whereas an
            // RFC 6455 server rejects one that lacks Sec-WebSocket-Key or has a
            // Sec-WebSocket-Version other than 13; this stub checks neither header.
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
                    (r.headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        WebSocket ws = new WebSocket(accountId, out);
        sockets.add(ws);
        try {
            while (true) {
                int b0 = in.read();
                if (b0 < 0) {
                    return;
                }
                int b1 = in.readUnsignedByte();
                long len = b1 & 127;
                if (len == 126) {
                    len = in.readUnsignedShort();
                } else if (len == 127) {
                    len = in.readLong();
                }
                byte[] mask = new byte[4];
                // Unmasked client frames are accepted and read as they are, while RFC 6455 has the
                // server close the connection when a client frame is not masked.
                if ((b1 & 128) != 0) {
                    in.readFully(mask);
                }
                byte[] p = new byte[(int) len];
                in.readFully(p);
                for (int i = 0; i < p.length; i++) {
                    p[i] ^= mask[i % 4];
                }
                // The FIN bit is ignored and continuation frames get no handling, so this stub
                // never joins a fragmented message, which RFC 6455 reassembles from its fragments.
                int op = b0 & 15;
                if (op == 8) {
                    ws.send(8, p.length >= 2 ? new byte[]{p[0], p[1]} : new byte[0]);
                    return;
                } else if (op == 9) {
                    ws.send(10, p);
                }
                // text from the app, and pongs, are not used
            }
        } finally {
            sockets.remove(ws);
        }
    }

    /** Ends every open socket's connection without a close frame, as a network failure does. */
    void drop() {
        for (WebSocket ws : sockets) {
            try {
                ws.out.close();
            } catch (IOException e) {
                // already gone
            }
        }
    }

    /** Sends a text frame to every open socket of the account. */
    void push(String accountId, String text) {
        for (WebSocket ws : sockets) {
            if (ws.accountId.equals(accountId)) {
                ws.send(1, text.getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
