/*
 * Stand-in for the shop server that the app calls at SharedPreferencesUserDetails.getDomain(), and for
 * the two legacy registration/OTP hosts (registration.example, otp.service.example) that the app
 * reaches through the http proxy settings. Not the real server: a small HTTP/1.1 listener on the
 * loopback address that hands each request to ShopApi, which works on in-memory data seeded from
 * the classpath resource /shopserver/shop-data.json.
 *
 * Request targets are taken as the JVM sends them: raw spaces and JSON characters, doubled and
 * empty path segments, and proxy-style absolute targets (http://host/path). A form-encoded body
 * (the passwords and OTPs that the app posts) is handed on with the target.
 */
package shopserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShopServer {
    private static final String DATA = "/shopserver/shop-data.json";

    private final ServerSocket serverSocket;
    private final ExecutorService pool;
    private final ShopApi api;

    private ShopServer(int port) throws IOException {
        InputStream data = ShopServer.class.getResourceAsStream(DATA);
        if (data == null) {
            throw new IOException("missing classpath resource " + DATA);
        }
        try (InputStreamReader reader = new InputStreamReader(data, StandardCharsets.UTF_8)) {
            api = new ShopApi(reader);
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "shop-server");
            t.setDaemon(true);
            return t;
        });
        pool.execute(this::acceptLoop);
    }

    /** Starts a server with fresh seed data; port 0 picks a free port. */
    public static ShopServer start(int port) throws IOException {
        return new ShopServer(port);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public String getDomain() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The last OTP sent to this mobile number, or null. */
    public String lastOtp(String mobile) {
        return api.lastOtp(mobile);
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        ShopServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Shop server stand-in listening on " + server.getDomain());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                try {
                    pool.execute(() -> serve(socket));
                } catch (RuntimeException e) {
                    socket.close(); // pool shut down by stop(): no client is left waiting
                    return;
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            String form = readBody(in, headers);
            // METHOD, then the target (which may hold spaces), then HTTP/1.x as the last token.
            int first = requestLine.indexOf(' ');
            int last = requestLine.lastIndexOf(' ');
            String json;
            if (first < 0 || last <= first || !requestLine.substring(last + 1).startsWith("HTTP/")) {
                json = ShopApi.failText("Bad request line");
            } else {
                String target = new String(requestLine.substring(first + 1, last).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                String host = headers.getOrDefault("host", "127.0.0.1:" + getPort());
                json = api.handle(target, form, "http://" + host + "/");
            }
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n";
            OutputStream out = s.getOutputStream();
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (IOException | RuntimeException ignored) {
            // the client went away or sent a malformed body
        }
    }

    /** One header line as ISO-8859-1 text without its line end; null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        String text = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    /** Reads a request body (Content-Length or chunked) as UTF-8 text; empty when there is none. */
    private static String readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (String size = readLine(in); size != null; size = readLine(in)) {
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    for (String trailer = readLine(in); trailer != null && !trailer.isEmpty(); trailer = readLine(in)) {
                        // trailers are ignored
                    }
                    break;
                }
                body.write(in.readNBytes(n));
                in.readNBytes(2);
            }
        } else {
            String length = headers.get("content-length");
            if (length != null) {
                try {
                    body.write(in.readNBytes(Integer.parseInt(length.trim())));
                } catch (NumberFormatException ignored) {
                    // no body to read
                }
            }
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }
}
