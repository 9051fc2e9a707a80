/*
 * Checks the radio side of the service. Switching on starts a foreground service and sends the
 * init frames in a fixed order, and switching off stops it. A dropped radio link is reopened with
 * the init sent again, and Bluetooth going off stops the service. Each test opens its own session
 * in setUp and ends it in tearDown.
 */
package com.norlara.bluedvconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.Host;
import standin.Radio;

/** Job 5: the on/off switch links and initialises the radio; job 14: Bluetooth turned off. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    private Session session;
    private Radio radio;
    private MainActivity app;

    @Before
    public void setUp() throws Exception {
        session = Session.open();
        radio = session.radio;
        app = session.app;
    }

    @After
    public void tearDown() throws InterruptedException {
        Session.end();
    }

    private void assertInitSent() {
        List<byte[]> init = radio.received();
        // The first frame must be exactly E0 03 00, then frames of type 0x04 and 0x02 in that
        // order, the type being byte 2.
        assertArrayEquals(new byte[]{(byte) 0xE0, 3, 0x00}, init.get(0));
        assertEquals(0x04, init.get(1)[2]);
        assertEquals(0x02, init.get(2)[2]);
    }

    @Test
    public void theSwitchLinksAndInitialisesTheRadioAndStopsItAll() {
        session.switchOn();
        Service service = Host.service(mainService.class);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertInitSent();
        assertEquals(app.getString(R.string.connected), Screen.text(app, R.id.bluetoothStatusTextView2));
        assertTrue(Screen.enabled(app, R.id.connectButton));

        app.findViewById(R.id.onoffSwitch).performClick();
        assertFalse(Screen.enabled(app, R.id.connectButton)); // at once, while the service stops
        Host.idle(300);
        assertNull(Host.service(mainService.class));
        // Once the service has stopped, both link buttons stay disabled and the radio status text
        // is blank.
        assertFalse(Screen.enabled(app, R.id.connectButton));
        assertFalse(Screen.enabled(app, R.id.disconnectButton));
        assertEquals("", Screen.text(app, R.id.bluetoothStatusTextView2));
    }

    @Test
    public void aDroppedLinkComesBackAndTheInitIsSentAgain() throws Exception {
        session.switchOn();
        // Cleared first so assertInitSent reads the resent init from index 0, not the first one.
        radio.clear();
        radio.drop();
        Host.waitFor("the init again", () -> radio.count(0x02) > 0, 10000);
        assertInitSent();
    }

    @Test
    public void bluetoothTurnedOffStopsTheService() {
        session.switchOn();
        Host.turnBluetoothOff();
        Host.idle(200);
        assertNull(Host.service(mainService.class));
    }
}
