package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for an APRS-IS server on the loopback, port 14580 (stubs/hosts points aprs.example
 * here). It greets, reads the login line "user CALL[-SSID] pass CODE vers ...", checks the
 * passcode against the call and answers "# logresp CALL verified|unverified, server ..." as
 * APRS-IS does, then keeps every packet line it receives.
 */
public class AprsServer {
    public static final int PORT = 14580;

    private ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final List<String> logins = new CopyOnWriteArrayList<>();
    private final List<String> packets = new CopyOnWriteArrayList<>();

    public AprsServer() throws IOException {
        up();
    }

    /** Back on the network: connections are accepted again. */
    public synchronized void up() throws IOException {
        server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        Servers.serveEach(server, "APRS-IS stand-in", this::serve);
    }

    /** Down, as a server that goes off the network: its connections drop, new ones are refused. */
    public synchronized void down() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    /** The passcode of a call: its base call, upper case, hashed two characters at a time. */
    static int passcode(String call) {
        String base = call.split("-")[0].toUpperCase();
        int hash = 0x73e2;
        for (int i = 0; i < base.length(); i++) {
            hash ^= base.charAt(i) << (i % 2 == 0 ? 8 : 0);
        }
        return hash & 0x7fff;
    }

    private void serve(Socket socket) {
        clients.add(socket);
        try (Socket client = socket) {
            OutputStream out = client.getOutputStream();
            out.write("# APRS-IS stand-in\r\n".getBytes(StandardCharsets.US_ASCII));
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
            String[] login = in.readLine().split(" ");
            boolean verified = login.length >= 4 && login[0].equals("user") && login[2].equals("pass")
                    && login[3].equals(String.valueOf(passcode(login[1])));
            String call = login.length > 1 ? login[1] : "";
            logins.add(call + (verified ? " verified" : " unverified"));
            out.write(("# logresp " + call + (verified ? " verified" : " unverified")
                    + ", server STANDIN\r\n").getBytes(StandardCharsets.US_ASCII));
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.startsWith("#")) {
                    packets.add(line);
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("APRS-IS stand-in: " + e);
        } finally {
            clients.remove(socket);
        }
    }

    /** Each login so far: "CALL-SSID verified" or "CALL-SSID unverified". */
    public List<String> logins() {
        return logins;
    }

    public List<String> packets() {
        return packets;
    }
}
