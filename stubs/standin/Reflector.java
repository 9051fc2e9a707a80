package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the D-STAR reflectors, on the loopback: DCS on UDP 30051 and DPlus on UDP 20001,
 * for every reflector name. It does a reflector's work: it accepts a link, keeps it alive (its own
 * keepalives every second; a client silent for 30 s is dropped), relays streams between the
 * clients linked to the same place, and unlinks.
 * <p>
 * DCS: a 519-byte link request (call, module, reflector module, ' ', reflector) gets a 14-byte
 * reply with "ACK" at bytes 10-12 ("NAK" for a module that is no letter); 100-byte voice packets
 * go to the other clients of that reflector and module; 11 or 19 bytes with ' ' at byte 9
 * unlink. DPlus: link 05 00 18 00 01 is echoed, the 28-byte login gets the 8-byte "OKRW" reply,
 * keepalive 03 60 00; 58-byte headers, 29-byte voice and 32-byte end packets go to the other
 * linked clients; 05 00 18 00 00 unlinks and is echoed.
 */
public class Reflector {
    public static final int DCS_PORT = 30051;
    public static final int DPLUS_PORT = 20001;
    private static final long TIMEOUT_MILLIS = 30000;

    private static class Client {
        final String call;
        final String place;
        volatile boolean linked;
        volatile long heard = System.currentTimeMillis();

        Client(String call, String place, boolean linked) {
            this.call = call;
            this.place = place;
            this.linked = linked;
        }
    }

    private final DatagramSocket dcs;
    private final DatagramSocket dplus;
    private final Map<SocketAddress, Client> dcsClients = new ConcurrentHashMap<>();
    private final Map<SocketAddress, Client> dplusClients = new ConcurrentHashMap<>();

    public Reflector() throws IOException {
        dcs = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), DCS_PORT));
        dplus = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), DPLUS_PORT));
        daemon("DCS stand-in", () -> receive(dcs, this::dcsPacket));
        daemon("DPlus stand-in", () -> receive(dplus, this::dplusPacket));
        daemon("reflector keepalive", this::keepAlive);
    }

    private static void daemon(String name, Runnable work) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        thread.start();
    }

    private interface Handler {
        void packet(byte[] data, SocketAddress from) throws IOException;
    }

    private static void receive(DatagramSocket socket, Handler handler) {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                handler.packet(Arrays.copyOf(buffer, packet.getLength()), packet.getSocketAddress());
            } catch (IOException e) {
                System.out.println("reflector stand-in: " + e);
            }
        }
    }

    private static String text(byte[] data, int from, int length) {
        return new String(data, from, length, StandardCharsets.US_ASCII);
    }

    private void dcsPacket(byte[] data, SocketAddress from) throws IOException {
        Client client = dcsClients.get(from);
        if (data.length == 519) {
            char module = (char) data[9];
            boolean letter = module >= 'A' && module <= 'Z';
            byte[] reply = Arrays.copyOf(data, 14);
            System.arraycopy((letter ? "ACK" : "NAK").getBytes(StandardCharsets.US_ASCII), 0, reply, 10, 3);
            reply[13] = 0;
            if (letter) {
                String reflector = text(data, 11, 8).trim();
                dcsClients.put(from, new Client(text(data, 0, 8).trim(), reflector + " " + module, true));
            }
            dcs.send(new DatagramPacket(reply, reply.length, from));
        } else if (client == null) {
            return;
        } else if ((data.length == 11 || data.length == 19) && data[9] == ' ') {
            dcsClients.remove(from);
        } else if (data.length == 100) {
            client.heard = System.currentTimeMillis();
            relay(dcs, dcsClients, client, from, data);
        } else {
            client.heard = System.currentTimeMillis();
        }
    }

    private void dplusPacket(byte[] data, SocketAddress from) throws IOException {
        Client client = dplusClients.get(from);
        if (data.length == 5 && data[0] == 0x05 && data[2] == 0x18) {
            if (data[4] == 1) {
                dplusClients.put(from, new Client("", "DPlus", false));
            } else {
                dplusClients.remove(from);
            }
            dplus.send(new DatagramPacket(data, data.length, from));
        } else if (client == null) {
            return;
        } else if (data.length == 28) {
            Client loggedIn = new Client(text(data, 4, 8).replace('\0', ' ').trim(), client.place, true);
            dplusClients.put(from, loggedIn);
            byte[] okrw = {0x08, (byte) 0xC0, 0x04, 0x00, 'O', 'K', 'R', 'W'};
            dplus.send(new DatagramPacket(okrw, okrw.length, from));
        } else {
            client.heard = System.currentTimeMillis();
            if (client.linked && (data.length == 58 || data.length == 29 || data.length == 32)) {
                relay(dplus, dplusClients, client, from, data);
            }
        }
    }

    private static void relay(DatagramSocket socket, Map<SocketAddress, Client> clients, Client sender,
                              SocketAddress from, byte[] data) throws IOException {
        for (Map.Entry<SocketAddress, Client> other : clients.entrySet()) {
            if (!other.getKey().equals(from) && other.getValue().linked && other.getValue().place.equals(sender.place)) {
                socket.send(new DatagramPacket(data, data.length, other.getKey()));
            }
        }
    }

    private void keepAlive() {
        while (!dcs.isClosed()) {
            long now = System.currentTimeMillis();
            dcsClients.values().removeIf(client -> now - client.heard > TIMEOUT_MILLIS);
            dplusClients.values().removeIf(client -> now - client.heard > TIMEOUT_MILLIS);
            try {
                for (Map.Entry<SocketAddress, Client> entry : dcsClients.entrySet()) {
                    byte[] ping = Arrays.copyOf((entry.getValue().place + " " + entry.getValue().call)
                            .getBytes(StandardCharsets.US_ASCII), 22);
                    dcs.send(new DatagramPacket(ping, ping.length, entry.getKey()));
                }
                for (Map.Entry<SocketAddress, Client> entry : dplusClients.entrySet()) {
                    if (entry.getValue().linked) {
                        dplus.send(new DatagramPacket(new byte[]{0x03, 0x60, 0x00}, 3, entry.getKey()));
                    }
                }
                Thread.sleep(1000);
            } catch (IOException e) {
                System.out.println("reflector stand-in: " + e);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The linked clients, as "call at place" (place: DCS reflector and module, or DPlus). */
    public TreeSet<String> links() {
        TreeSet<String> links = new TreeSet<>();
        dcsClients.values().forEach(client -> links.add(client.call + " at " + client.place));
        dplusClients.values().stream().filter(client -> client.linked)
                .forEach(client -> links.add(client.call + " at " + client.place));
        return links;
    }
}
