package com.norlara.bluedvconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import standin.Host;
import standin.Servers;

/** Jobs 7 and 8: a stream from the reflector reaches the radio, the radio's reaches the reflector. */
@RunWith(RobolectricTestRunner.class)
public class QsoTest {
    /**
     * APRS line sent as slow data: 5216.96N is 52 + 16.96/60 = 52.2827 and 00410.56E is 4 +
     * 10.56/60 = 4.1760, which receive() expects shown as longitude, then latitude.
     */
    static final String GPS = "$$CRC1234,PA0ABC-7>API705,DSTAR*:!5216.96N/00410.56E>test\r";

    @After
    public void tearDown() throws InterruptedException {
        Session.end();
    }

    /** The app linked to the reflector and done announcing it. */
    private static Session linked(String protocol, String reflector, String module) throws Exception {
        Session session = Session.open();
        session.switchOn();
        session.connect(protocol, reflector, module);
        // Type 0x13 frames at the radio mark the end of the announcement's transmission; the idle
        // lets trailing frames arrive before they are cleared.
        Host.waitFor("the announcement", () -> session.radio.count(0x13) > 0, 20000);
        Host.idle(200);
        // Without this clear, the announcement's header and voice frames would be counted in the
        // test's own asserts.
        session.radio.clear();
        return session;
    }

    /**
     * Streams from the peer on its own thread so the test can watch the screen meanwhile; skip
     * holds frame indexes left out of the stream, as the lost-frames test does with 20 and 21.
     */
    private static Thread background(Peer peer, String rpt, int frames, int... skip) {
        Thread thread = new Thread(() -> {
            try {
                peer.stream("PA0ABC", "TEST", rpt, frames, Peer.slowData("Hello from PA0ABC", GPS), skip);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        return thread;
    }

    private static void receive(Session session, Peer peer, String rpt) throws Exception {
        MainActivity app = session.app;
        Thread stream = background(peer, rpt, 84);
        Host.waitFor("the call", () -> Screen.text(app, R.id.DSTARCall).trim().startsWith("PA0ABC"), 5000);
        assertEquals("/TEST", Screen.text(app, R.id.DSTARCallSmall));
        // The slow-data text is padded to 20 characters: 17 for "Hello from PA0ABC" plus three
        // spaces.
        Host.waitFor("the message", () -> Screen.text(app, R.id.messageTextView).equals("Hello from PA0ABC   "), 5000);
        Host.waitFor("the position", () -> Screen.text(app, R.id.gpsTextView).equals("4.1760 52.2827"), 5000);
        stream.join();
        Host.waitFor("the end", () -> session.radio.count(0x13) > 0, 5000);
        Host.waitFor("the call cleared", () -> Screen.text(app, R.id.DSTARCall).trim().isEmpty(), 5000);

        // The first frame the radio got is the header, type 0x10, with the caller's call in bytes
        // 30 to 37; all 84 streamed frames arrive as type 0x11.
        byte[] header = session.radio.received().get(0);
        assertEquals(0x10, header[2]);
        assertEquals("PA0ABC", new String(header, 30, 8).trim());
        assertEquals(84, session.radio.count(0x11));
        assertTrue(lastheard.getList().get(0).startsWith("PA0ABC"));
    }

    @Test
    public void aDcsStreamReachesTheRadioAndTheStatusTab() throws Exception {
        Session session = linked("XLX", "XLX007", "B");
        try (Peer peer = Peer.dcs("PA0ABC", "XLX007 B")) {
            receive(session, peer, "XLX007 B");
        }
    }

    @Test
    public void aDplusStreamReachesTheRadioAndTheStatusTab() throws Exception {
        Session session = linked("REF", "REF001", "C");
        try (Peer peer = Peer.dplus("PA0ABC")) {
            receive(session, peer, "REF001 C");
        }
    }

    @Test
    public void lostFramesAreFilledWithSilenceAndCounted() throws Exception {
        Session session = linked("XLX", "XLX007", "B");
        try (Peer peer = Peer.dcs("PA0ABC", "XLX007 B")) {
            // Sends 63 frames with indexes 20 and 21 left out; the app must count two network
            // errors and still pass 63 voice frames to the radio.
            Thread stream = background(peer, "XLX007 B", 63, 20, 21);
            Host.waitFor("the error count", () -> Screen.text(session.app, R.id.neterrorTextView).equals("2"), 5000);
            stream.join();
            Host.waitFor("the end", () -> session.radio.count(0x13) > 0, 5000);
        }
        List<byte[]> voice = session.radio.received().stream().filter(frame -> frame[2] == 0x11).collect(Collectors.toList());
        assertEquals(63, voice.size());
        // Bytes 3 to 14 are the frame's data. The gap at 20 is filled with the null frame. Index
        // 21 begins a new 21-frame cycle (21 % 21 == 0), so its gap gets the sync frame. From 22
        // the peer's own voice resumes, compared over its first nine bytes only.
        assertArrayEquals(MMDVM.NULL_FRAME_DATA_BYTES, Arrays.copyOfRange(voice.get(20), 3, 15));
        assertArrayEquals(MMDVM.SYNC_FRAME_DATA_BYTES, Arrays.copyOfRange(voice.get(21), 3, 15));
        assertArrayEquals(Peer.VOICE, Arrays.copyOfRange(voice.get(22), 3, 12));
    }

    /**
     * Links, keys up the radio with 42 frames to CQCQCQ and waits until the peer has a packet that
     * end accepts. header and voice are the values counted at the peer: 100 and 100 for DCS, 58
     * and 29 for DPlus. The radio then gets a reply transmission of exactly 22 voice frames and an
     * end frame.
     */
    private static Peer transmit(String protocol, String reflector, String module, int header, int voice,
                                 Predicate<byte[]> end) throws Exception {
        Session session = linked(protocol, reflector, module);
        // REF gets a DPlus peer; any other protocol here gets a DCS peer named by reflector and
        // module.
        Peer peer = protocol.equals("REF") ? Peer.dplus("PA0ABC") : Peer.dcs("PA0ABC", reflector + " " + module);
        session.radio.keyUp("N0CALL", "RADI", "CQCQCQ", 42);
        Host.waitFor("the end at the other station", () -> peer.received.stream().anyMatch(end), 5000);
        assertTrue(peer.count(header) > 0);
        assertTrue(peer.count(voice) >= 42);
        Host.waitFor("the beep back", () -> session.radio.count(0x13) > 0, 5000);
        assertEquals(22, session.radio.count(0x11));
        return peer;
    }

    @Test
    public void theRadiosTransmissionReachesADcsReflector() throws Exception {
        // A 100-byte packet with bit 0x40 of byte 45 set is taken as the stream's end.
        try (Peer peer = transmit("XLX", "XLX007", "B", 100, 100, packet -> packet.length == 100 && (packet[45] & 0x40) != 0)) {
            List<byte[]> packets = peer.received.stream().filter(packet -> packet.length == 100).collect(Collectors.toList());
            byte[] last = packets.get(packets.size() - 1);
            // The radio's own call must appear in bytes 31 to 38 of the last 100-byte packet.
            assertEquals("N0CALL", new String(last, 31, 8).trim());
        }
    }

    @Test
    public void theRadiosTransmissionReachesADplusReflector() throws Exception {
        // For DPlus the header counts by 58, voice by 29, and a 32-byte packet ends the stream.
        transmit("REF", "REF001", "C", 58, 29, packet -> packet.length == 32).close();
    }

    /** Waits until the app has sent the radio nothing for a while. */
    private static void quiet(Session session) {
        // Samples the received count around a 300 ms idle and repeats while it still grows, so a
        // running announcement has finished before the next command.
        int size;
        do {
            size = session.radio.received().size();
            Host.idle(300);
        } while (size != session.radio.received().size());
    }

    @Test
    public void urCommandsLinkUnlinkAndAnnounceTheStatus() throws Exception {
        Session session = Session.open();
        session.switchOn();
        session.radio.keyUp("N0CALL", "RADI", "XLX007BL", 5);
        Host.waitFor("the link", () -> Servers.reflector.links().contains("N0CALL at XLX007 B"), 10000);
        Host.waitFor("the announcement", () -> session.radio.message().startsWith("Linked to XLX007 B"), 20000);
        quiet(session);

        session.radio.keyUp("N0CALL", "RADI", "       U", 5);
        Host.waitFor("the unlink", () -> !Servers.reflector.links().contains("N0CALL at XLX007 B"), 10000);
        quiet(session);

        // Cleared so that earlier announcements cannot satisfy the wait for the status one.
        session.radio.clear();
        session.radio.keyUp("N0CALL", "RADI", "       I", 5);
        Host.waitFor("the status", () -> session.radio.message().startsWith("Not linked"), 20000);
    }
}
