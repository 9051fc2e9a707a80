package standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the web servers the app reads: the reflector host lists (plain HTTP) and the
 * radioid.net user look-up (HTTPS). The JVM reaches them through it as its HTTP and HTTPS proxy
 * (http(s).proxyHost/Port, localhost:18080, set in pom.xml). A plain GET is answered with the file
 * stubs/www/HOST/PATH; a CONNECT to radioid.net:443 gets TLS with the certificate in
 * stubs/radioid.p12 (the JVM trusts it through javax.net.ssl.trustStore), and
 * GET /api/dmr/user/?callsign=X answers from stubs/www/radioid.net/users.txt.
 */
public class WebServer {
    public static final int PORT = 18080;

    /** How long each answer takes, as over a slow network. */
    public volatile long latencyMillis = 0;

    private final Path root;
    private final SSLContext tls;
    private final ServerSocket server;

    public WebServer(Path stubs) throws Exception {
        root = stubs.resolve("www");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(stubs.resolve("radioid.p12").toFile())) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        Servers.serveEach(server, "web stand-in", this::serve);
    }

    private void serve(Socket socket) {
        try (Socket plain = socket) {
            String[] request = readHead(plain.getInputStream());
            if (request[0].equals("CONNECT")) {
                plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                String host = request[1].split(":")[0];
                try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, host, 443, true)) {
                    secure.setUseClientMode(false);
                    String[] inner = readHead(secure.getInputStream());
                    answer(secure.getOutputStream(), URI.create("https://" + host + inner[1]));
                }
            } else {
                answer(plain.getOutputStream(), URI.create(request[1]));
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("web stand-in: " + e);
        }
    }

    /** Reads a request's head; returns its method and target. */
    private static String[] readHead(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
        String[] line = reader.readLine().split(" ");
        String header;
        do {
            header = reader.readLine();
        } while (header != null && !header.isEmpty());
        return line;
    }

    private void answer(OutputStream out, URI uri) throws IOException {
        try {
            Thread.sleep(latencyMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String body;
        if (uri.getHost().equals("radioid.net") && uri.getPath().equals("/api/dmr/user/")) {
            body = radioidUser(uri.getQuery().replaceFirst("^callsign=", ""));
        } else {
            Path file = root.resolve(uri.getHost() + uri.getPath()).normalize();
            body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readString(file) : null;
        }
        byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
        String head = (body == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
                + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    /** The look-up's answer: the user of that callsign in users.txt, or no results. */
    private String radioidUser(String callsign) throws IOException {
        List<String> users = Files.readAllLines(root.resolve("radioid.net/users.txt"));
        for (String line : users) {
            String[] user = line.split("\\|");
            if (!line.startsWith("#") && user[0].equalsIgnoreCase(callsign)) {
                return String.format("{\"count\":1,\"results\":[{\"callsign\":\"%s\",\"fname\":\"%s\","
                        + "\"city\":\"%s\",\"state\":\"%s\",\"country\":\"%s\"}]}",
                        user[0], user[1], user[2], user[3], user[4]);
            }
        }
        return "{\"count\":0,\"results\":[]}";
    }
}
