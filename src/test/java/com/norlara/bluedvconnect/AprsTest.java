/*
 * Robolectric tests of the APRS-IS client against a local server. They check the login line, the
 * forwarding of a GPS report that a DCS peer sends in its slow data, retries while the server is
 * down, and that APRS off means no connection at all.
 */
package com.norlara.bluedvconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.Servers;

/** Job 10: with APRS on, the service logs in to APRS-IS and sends the GPS reports it receives. */
@RunWith(RobolectricTestRunner.class)
public class AprsTest {

    @After
    public void tearDown() throws InterruptedException {
        Session.end();
    }

    @Test
    public void withAprsOnTheLoginIsVerifiedAndReceivedReportsGoOut() throws Exception {
        // Saved before Session.open(), so the app starts with APRS already on.
        new saveConfig(RuntimeEnvironment.getApplication()).setAPRS(true);
        Session session = Session.open();
        session.switchOn();
        Host.waitFor("the login", () -> !Servers.aprs.logins().isEmpty(), 5000);
        // The login must carry N0CALL with a numeric SSID and end in "verified".
        assertTrue(Servers.aprs.logins().get(0).matches("N0CALL-\\d+ verified"));

        session.connect("XLX", "XLX007", "B");
        try (Peer peer = Peer.dcs("PA0ABC", "XLX007 B")) {
            // 63 frames are three rounds of 21: frames 0, 21 and 42 carry sync, and the other 60
            // carry the 8 text halves, the GPS halves and then filler.
            peer.stream("PA0ABC", "TEST", "XLX007 B", 63, Peer.slowData("Hello", QsoTest.GPS));
        }
        Host.waitFor("the report", () -> !Servers.aprs.packets().isEmpty(), 5000);
        // Only the first packet the server received is checked.
        assertEquals("PA0ABC-7>API705,DSTAR*:!5216.96N/00410.56E>test", Servers.aprs.packets().get(0));
    }

    @Test
    public void aServerDownAtTheStartIsTriedAgainAndSwitchingOffEndsTheRetries() throws Exception {
        new saveConfig(RuntimeEnvironment.getApplication()).setAPRS(true);
        Session session = Session.open();
        // Logins are counted first, so only logins made after this point count.
        int logins = Servers.aprs.logins().size();
        Servers.aprs.down();
        try {
            session.switchOn();
            // The server stays down for 1 s so the first attempt fails; finally brings it back up
            // even if the test fails.
            Host.idle(1000);
        } finally {
            Servers.aprs.up();
        }
        // The 30 s limit allows for the client's delay between retries.
        Host.waitFor("the login on the retry", () -> Servers.aprs.logins().size() > logins, 30000);

        Servers.aprs.down();
        try {
            Host.idle(500);
            // Switching off while the server is down stops the client in the middle of retrying;
            // the test passes once no APRSClient runs.
            Screen.click(session.app, R.id.onoffSwitch);
            Host.waitFor("the retries to end", () -> !Session.runs(APRSClient.class), 30000);
        } finally {
            Servers.aprs.up();
        }
    }

    @Test
    public void withAprsOffNoConnectionIsMade() throws Exception {
        Session session = Session.open();
        int logins = Servers.aprs.logins().size();
        session.switchOn();
        Host.idle(1000);
        // After 1 s with APRS off, the login count must not have changed.
        assertEquals(logins, Servers.aprs.logins().size());
    }
}
