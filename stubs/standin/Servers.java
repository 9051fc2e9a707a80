package standin;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Starts the stand-in servers once for the JVM, all on the loopback: the web stand-in (host
 * lists, radioid.net), the reflectors (DCS, DPlus) and APRS-IS.
 */
public class Servers {
    public static WebServer web;
    public static Reflector reflector;
    public static AprsServer aprs;

    public static synchronized void start() throws Exception {
        if (web == null) {
            web = new WebServer(Path.of("stubs"));
            reflector = new Reflector();
            aprs = new AprsServer();
        }
    }

    /** Accepts connections until the server closes, serving each on a thread of its own. */
    static void serveEach(ServerSocket server, String name, Consumer<Socket> serve) {
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread connection = new Thread(() -> serve.accept(socket), name + " connection");
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, name);
        accept.setDaemon(true);
        accept.start();
    }
}
