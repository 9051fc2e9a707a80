package com.norlara.bluedvconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Host;
import standin.Servers;
import standin.Watch;

/** Jobs 2, 6 and the FAV part of 4: host lists, Connect and Disconnect. */
@RunWith(RobolectricTestRunner.class)
public class ReflectorTest {

    @After
    public void tearDown() throws InterruptedException {
        Session.end();
    }

    @Test
    public void theDownloadedListsFillThePickerOfTheChosenProtocol() throws Exception {
        Servers.start();
        Servers.web.latencyMillis = 1000; // the lists arrive after the picker was filled
        Session session;
        try {
            session = Session.open();
        } finally {
            // Reset in finally so a failing open cannot leave the delay set for later tests.
            Servers.web.latencyMillis = 0;
        }
        Spinner reflectors = session.app.findViewById(R.id.spinner2);
        Host.idle(100);
        // With XLX preselected, the picker holds XLX007, XLX076 and XLX999 once the late lists
        // have arrived.
        assertEquals(3, reflectors.getCount());
        assertEquals("XLX007", reflectors.getSelectedItem());
        // The first entry of each row is the protocol to choose; the rest are the reflectors
        // expected, in order.
        String[][] lists = {{"REF", "REF001"}, {"XRF", "XRF001"}, {"DCS", "DCS001"}, {"XLX", "XLX007", "XLX076", "XLX999"}};
        for (String[] list : lists) {
            Screen.select(session.app, R.id.protocolSpinner, list[0]);
            String[] shown = new String[reflectors.getCount()];
            for (int i = 0; i < shown.length; i++) {
                shown[i] = reflectors.getItemAtPosition(i).toString();
            }
            assertEquals(Arrays.asList(list).subList(1, list.length), Arrays.asList(shown));
        }
    }

    private void linkAndUnlink(String protocol, String reflector, String module, String place) throws Exception {
        Session session = Session.open();
        session.switchOn();
        session.radio.clear();
        session.connect(protocol, reflector, module);
        Host.waitFor("the reflector's name", () -> Screen.text(session.app, R.id.reflectorTextView).equals(reflector + " " + module), 5000);
        assertTrue(Screen.enabled(session.app, R.id.disconnectButton));
        assertFalse(Screen.enabled(session.app, R.id.connectButton));
        assertTrue(Servers.reflector.links().contains("N0CALL at " + place));

        Host.waitFor("the spoken announcement", () -> session.radio.count(0x13) > 0, 20000);
        // The announcement is one header, over a hundred voice frames and an end frame; its text
        // is padded to 20, e.g. "Linked to XLX007 B" is 18 characters plus two spaces.
        assertEquals(1, session.radio.count(0x10));
        assertTrue(session.radio.count(0x11) > 100);
        assertEquals(String.format("%-20s", "Linked to " + reflector + " " + module), session.radio.message());

        Screen.click(session.app, R.id.disconnectButton);
        Host.waitFor("the unlink", () -> session.icon() == R.drawable.disconnect_disconnect_icon, 5000);
        Host.waitFor("the reflector to drop the link", () -> !Servers.reflector.links().contains("N0CALL at " + place), 5000);
        assertTrue(Screen.enabled(session.app, R.id.connectButton));
        // No thread may still run code of either connection class, so no receive or retry loop
        // outlives the link.
        Host.waitFor("the receive thread to end", () -> !Session.runs(DCSConnection.class) && !Session.runs(DPLUSconnection.class), 5000);
    }

    @Test
    public void afterAStickyRestartTheServiceLinksAReflector() throws Exception {
        Session session = Session.open();
        Host.restart(mainService.class);
        session.switchOn();
        session.connect("XLX", "XLX007", "B");
        Host.waitFor("the link at the reflector", () -> Servers.reflector.links().contains("N0CALL at XLX007 B"), 5000);
    }

    @Test
    public void aDcsFamilyReflectorIsLinkedAnnouncedAndUnlinked() throws Exception {
        linkAndUnlink("XLX", "XLX007", "B", "XLX007 B");
    }

    @Test
    public void aDplusFamilyReflectorIsLinkedAnnouncedAndUnlinked() throws Exception {
        linkAndUnlink("REF", "REF001", "C", "DPlus");
    }

    @Test
    public void aFavouriteConnectsToItsReflectorAndModule() throws Exception {
        Session session = Session.open();
        session.switchOn();
        // A favourite's entry carries reflector and module together, so no module is picked.
        session.connect("FAV", "XLX076 B", null);
        assertTrue(Servers.reflector.links().contains("N0CALL at XLX076 B"));
    }

    @Test
    public void anUnresolvableHostIsReportedAndANameInNoListOrARefusedLinkLinksNothingNorUnsettlesALaterLink() throws Exception {
        new saveConfig(RuntimeEnvironment.getApplication()).setFavorites(new ArrayList<>(Arrays.asList("NOWHERE A", "XLX007 1")));
        Session session = Session.open();
        session.switchOn();
        Screen.select(session.app, R.id.protocolSpinner, "XLX");
        // XLX999 is in the list, but its host cannot be resolved, so the host_hot_resolveable text
        // must appear somewhere in the window.
        Screen.select(session.app, R.id.spinner2, "XLX999");
        Screen.click(session.app, R.id.connectButton);
        String message = session.app.getString(R.string.host_hot_resolveable);
        Host.waitFor("the message", () -> Screen.shows(session.app, message), 5000);

        Screen.select(session.app, R.id.protocolSpinner, "FAV");
        // Connect on the favourite first shown in the picker must link nothing and leave the
        // reconnect icon.
        Screen.click(session.app, R.id.connectButton);
        Host.idle(1000);
        assertTrue(Servers.reflector.links().isEmpty());
        assertEquals(R.drawable.disconnect_reconnect_icon, session.icon());

        Screen.select(session.app, R.id.spinner2, "XLX007 1");
        Screen.click(session.app, R.id.connectButton);
        Host.idle(500);
        // Switching tabs away and back shows the status tab afresh while the refused login is
        // being retried.
        Screen.tab(session.app, R.id.navigation_info);
        Screen.tab(session.app, R.id.navigation_left);
        Host.waitFor("the reflector's name", () -> Screen.text(session.app, R.id.reflectorTextView).equals("XLX007 1"), 2000);
        // the login is tried again every 5 s and refused again
        Host.waitFor("the refusal", () -> Screen.text(session.app, R.id.reflectorTextView).trim().isEmpty(), 8000);
        assertTrue(Servers.reflector.links().isEmpty());
        assertEquals(R.drawable.disconnect_reconnect_icon, session.icon());

        // The switch goes off and on before a normal link, to check that the refused one left
        // nothing behind that disturbs it.
        Screen.click(session.app, R.id.onoffSwitch);
        Host.idle(200);
        session.radio.clear();
        session.switchOn();
        session.connect("XLX", "XLX007", "B");
        Host.waitFor("the link on the watch", () -> Watch.received().contains("/message_path_connectdisconnect CONNECTED"), 5000);
        Host.idle(300);
        // Messages sent to the watch up to here; only those after this point are checked.
        int linked = Watch.received().size();
        // a little more than one ping period (5 s): the link never goes back to logging in
        long end = System.currentTimeMillis() + 5500;
        // Idles in 20 ms steps until 5.5 s of wall-clock time has passed, so the app's timed pings
        // run in between.
        while (System.currentTimeMillis() < end) {
            Host.idle(20);
        }
        Host.idle(300);
        List<String> received = Watch.received();
        List<String> since = received.subList(linked, received.size());
        assertFalse(since.toString(), since.contains("/message_path_connectdisconnect CONNECTING"));
    }
}
