/*
 * A test station on one UDP socket that talks to the reflector on loopback. It either links to a
 * module over DCS or logs in over DPlus, and each factory sends its request, blocks until a reply
 * of the expected length arrives, and then starts a daemon thread that records every later
 * datagram in received. stream() then sends a header and voice frames carrying slow data, leaving
 * out any frames listed as lost. close() sends the unlink and closes the socket, which ends the
 * listening thread.
 */
package com.norlara.bluedvconnect;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Reflector;

/** A second station linked to the stand-in reflector, over DCS or DPlus. */
class Peer implements AutoCloseable {
    /** Voice that is not silence, so that frames filled in by the app can be told apart. */
    static final byte[] VOICE = {1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * The same pattern slowData treats as sync, sent in frame 0 of every 21.
     */
    private static final byte[] SYNC = {0x55, 0x2D, 0x16};

    /**
     * One socket serves linking, sending and listening, so the reflector sees a single station
     * address.
     */
    private final DatagramSocket socket = new DatagramSocket();
    private final boolean dcs;
    /**
     * Filled by the listening thread and read by the test thread.
     */
    final List<byte[]> received = new CopyOnWriteArrayList<>();

    private Peer(boolean dcs) throws IOException {
        this.dcs = dcs;
        // If a reply never comes, expect() fails after 3 s; the listening thread treats the same
        // timeout as a cue to keep listening.
        socket.setSoTimeout(3000);
    }

    static Peer dcs(String call, String reflector) throws IOException {
        Peer peer = new Peer(true);
        // The DCS link request is an 8-character call, 'A', the module letter from character 7 of
        // the reflector string, a space and the 6-character name. For example "PA0ABC", "XLX007 B"
        // gives "PA0ABC  AB XLX007  ", padded with zeros to 519 bytes.
        byte[] link = Arrays.copyOf((String.format("%-8sA%c %-8s", call, reflector.charAt(7), reflector.substring(0, 6)))
                .getBytes(StandardCharsets.US_ASCII), 519);
        peer.send(link);
        // Blocks until a 14-byte reply arrives; datagrams of any other length are skipped.
        peer.expect(14);
        return peer.listen();
    }

    static Peer dplus(String call) throws IOException {
        Peer peer = new Peer(false);
        // DPlus connect request; close() sends the same packet with 0 as its last byte.
        peer.send(new byte[]{0x05, 0x00, 0x18, 0x00, 0x01});
        peer.expect(5);
        // A 28-byte login that carries its own length in byte 0 and the call from offset 4.
        byte[] login = new byte[28];
        login[0] = 28;
        login[1] = (byte) 0xC0;
        login[2] = 0x04;
        // call.length() serves as the byte count, which holds because US-ASCII uses one byte per
        // character.
        System.arraycopy(call.getBytes(StandardCharsets.US_ASCII), 0, login, 4, call.length());
        peer.send(login);
        peer.expect(8);
        return peer.listen();
    }

    /**
     * Discards datagrams of other lengths and throws SocketTimeoutException if 3 s pass with
     * nothing received.
     */
    private void expect(int length) throws IOException {
        byte[] buffer = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        do {
            socket.receive(packet);
        } while (packet.getLength() != length);
    }

    private Peer listen() {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[1024];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    // The buffer is reused, so each packet is copied at its received length.
                    received.add(Arrays.copyOf(buffer, packet.getLength()));
                } catch (SocketTimeoutException e) {
                    // nothing came: listen on
                } catch (IOException e) {
                    // Any other IOException, such as the one thrown when close() shuts the socket,
                    // ends the thread.
                    return;
                }
            }
        });
        // A daemon thread, so a listener left running never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    private void send(byte[] data) throws IOException {
        int port = dcs ? Reflector.DCS_PORT : Reflector.DPLUS_PORT;
        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
    }

    /**
     * Tests tell packet kinds apart by size, so this counts the received packets of one length.
     */
    long count(int length) {
        return received.stream().filter(packet -> packet.length == length).count();
    }

    /**
     * Slow data for a stream: the text message, then a GPS data line, then filler; 3 scrambled
     * bytes for each frame that is not a sync frame.
     */
    static List<byte[]> slowData(String message, String gps) {
        List<byte[]> blocks = new ArrayList<>();
        // The message is padded to 20 characters and cut into four 5-character blocks headed by
        // 0x40 to 0x43.
        String text = String.format("%-20s", message);
        for (int i = 0; i < 4; i++) {
            blocks.add(("" + (char) (0x40 + i) + text.substring(i * 5, i * 5 + 5)).getBytes(StandardCharsets.ISO_8859_1));
        }
        // The GPS line is split into 5-character parts, each headed by 0x30 plus its real length;
        // a 12-character line gives parts of 5, 5 and 2 with headers 0x35, 0x35 and 0x32, and the
        // last part is padded with spaces.
        for (int i = 0; i < gps.length(); i += 5) {
            String part = gps.substring(i, Math.min(gps.length(), i + 5));
            blocks.add(String.format("%c%-5s", (char) (0x30 + part.length()), part).getBytes(StandardCharsets.ISO_8859_1));
        }
        List<byte[]> halves = new ArrayList<>();
        for (byte[] block : blocks) {
            // Each 6-byte block becomes two 3-byte halves XORed with 0x70 0x4F 0x93, the key
            // slowData uses.
            halves.add(new byte[]{(byte) (block[0] ^ 0x70), (byte) (block[1] ^ 0x4F), (byte) (block[2] ^ 0x93)});
            halves.add(new byte[]{(byte) (block[3] ^ 0x70), (byte) (block[4] ^ 0x4F), (byte) (block[5] ^ 0x93)});
        }
        return halves;
    }

    /**
     * Sends a stream of frames voice frames 20 ms apart from myCall/suffix to the reflector
     * module rpt ("XLX007 B"), carrying the slow data; the frames numbered in skip are lost.
     */
    void stream(String myCall, String suffix, String rpt, int frames, List<byte[]> slowData, int... skip) throws Exception {
        // The header is 36 bytes: rpt twice, "CQCQCQ  " and myCall at 8 bytes each, then a 4-byte
        // suffix; rpt must be exactly 8 characters, as "XLX007 B" is.
        byte[] header = String.format("%-8s%-8sCQCQCQ  %-8s%-4s", rpt, rpt, myCall, suffix).getBytes(StandardCharsets.US_ASCII);
        // A fixed stream id, written low byte first.
        int stream = 0x1234;
        if (!dcs) {
            // Only DPlus sends a separate header packet, because each DCS voice packet carries the
            // header itself.
            byte[] packet = dsvt(58, 0x10, stream, 0x80);
            System.arraycopy(header, 0, packet, 20, 36);
            send(packet);
        }
        int slow = 0;
        for (int i = 0; i < frames; i++) {
            byte[] ambe = Arrays.copyOf(VOICE, 12);
            // Frame 0 of every 21 gets sync; the others take the next slow half, then filler,
            // which is 0x66 XORed with the key. The slow index also advances for lost frames, so a
            // lost frame loses its half as well.
            byte[] data = i % 21 == 0 ? SYNC : slow < slowData.size() ? slowData.get(slow++) : new byte[]{0x16, 0x29, (byte) 0xF5};
            System.arraycopy(data, 0, ambe, 9, 3);
            // An effectively final copy of i for the lambda.
            int number = i;
            if (Arrays.stream(skip).noneMatch(lost -> lost == number)) {
                send(dcs ? dcsVoice(header, stream, i % 21, ambe) : dplusVoice(stream, i % 21, ambe));
            }
            // 20 ms is the spacing of voice frames, so a lost frame shows up as a gap in sequence
            // numbers, not in timing.
            Thread.sleep(20);
        }
        byte[] end = {0x55, 0x55, 0x55, 0x55, (byte) 0xC8, 0x7A, 0, 0, 0, 0x55, 0x55, 0x55};
        // The end frame's sequence sets 0x40 on the next number; for example 63 frames give 0x40 |
        // 0 = 0x40.
        send(dcs ? dcsVoice(header, stream, 0x40 | frames % 21, end) : dsvt(32, 0x20, stream, 0x40 | frames % 21));
    }

    private static byte[] dcsVoice(byte[] header, int stream, int sequence, byte[] ambe) {
        // A 100-byte DCS packet: "0001" tag, header at offset 7, stream id at 43 and 44 low byte
        // first, sequence at 45, then 12 bytes of voice and slow data at 46.
        byte[] packet = new byte[100];
        System.arraycopy("0001".getBytes(StandardCharsets.US_ASCII), 0, packet, 0, 4);
        System.arraycopy(header, 0, packet, 7, 36);
        packet[43] = (byte) stream;
        packet[44] = (byte) (stream >> 8);
        packet[45] = (byte) sequence;
        System.arraycopy(ambe, 0, packet, 46, 12);
        return packet;
    }

    private static byte[] dplusVoice(int stream, int sequence, byte[] ambe) {
        // A 29-byte DPlus voice packet with the 12 voice and slow-data bytes at offset 17.
        byte[] packet = dsvt(29, 0x20, stream, sequence);
        System.arraycopy(ambe, 0, packet, 17, 12);
        return packet;
    }

    /** A DPlus packet: length, 0x80, "DSVT", its kind, stream id and sequence. */
    private static byte[] dsvt(int length, int kind, int stream, int sequence) {
        byte[] packet = new byte[length];
        packet[0] = (byte) length;
        packet[1] = (byte) 0x80;
        System.arraycopy("DSVT".getBytes(StandardCharsets.US_ASCII), 0, packet, 2, 4);
        packet[6] = (byte) kind;
        packet[10] = 0x20;
        packet[12] = 0x02;
        packet[13] = 0x01;
        packet[14] = (byte) stream;
        packet[15] = (byte) (stream >> 8);
        packet[16] = (byte) sequence;
        return packet;
    }

    /** Unlinks and closes. */
    @Override
    public void close() throws IOException {
        // The DCS unlink follows the link packet's layout but has a space where the module letter
        // goes and a zero byte after it, padded to 19 bytes.
        send(dcs ? Arrays.copyOf("PA0ABC  A \0".getBytes(StandardCharsets.US_ASCII), 19) : new byte[]{0x05, 0x00, 0x18, 0x00, 0x00});
        // Closing makes the listening thread's receive throw, which ends that thread.
        socket.close();
    }
}
