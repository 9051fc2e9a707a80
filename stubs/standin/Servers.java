package standin;

import java.nio.file.Path;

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
}
