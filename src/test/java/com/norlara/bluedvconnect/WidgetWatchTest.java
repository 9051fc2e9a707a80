/*
 * Checks that link state and calls reach the home-screen widget and a paired watch. The widget
 * must show the linked reflector, the caller during a peer's stream, and the cleared state after
 * Disconnect. For the watch, the app's WearableMessageListener is built and fed MessageEvents made
 * by message(). An unknown path must send nothing, and the hello path must bring a full state
 * update.
 */
package com.norlara.bluedvconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;
import java.util.List;

import standin.Host;
import standin.Watch;

/** Jobs 11 and 12: the home-screen widget and the watch. */
@RunWith(RobolectricTestRunner.class)
public class WidgetWatchTest {

    @After
    public void tearDown() throws InterruptedException {
        Session.end();
    }

    @Test
    public void theWidgetShowsTheLinkedReflectorAndTheCall() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // Created before Session.open so the widget already exists when the app first updates it.
        int id = widgets.createWidget(MyAppWidget.class, R.layout.my_app_widget);
        Session session = Session.open();
        session.switchOn();
        session.connect("XLX", "XLX007", "B");
        View widget = widgets.getViewFor(id);
        assertEquals("XLX007 B", ((TextView) widget.findViewById(R.id.reflector_widget)).getText().toString());
        assertEquals(R.drawable.connect_disconnect_icon, icon(widget));

        try (Peer peer = Peer.dcs("PA0ABC", "XLX007 B")) {
            Thread stream = new Thread(() -> {
                try {
                    // 42 frames with empty slow-data text and no position.
                    peer.stream("PA0ABC", "TEST", "XLX007 B", 42, Peer.slowData("", ""));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            stream.start();
            Host.waitFor("the call", () -> call(widgets.getViewFor(id)).startsWith("PA0ABC"), 5000);
            stream.join();
        }

        Screen.click(session.app, R.id.disconnectButton);
        Host.waitFor("the unlink", () -> icon(widgets.getViewFor(id)) == R.drawable.disconnect_disconnect_icon, 5000);
        // Unlinking also clears the call from the widget.
        assertTrue(call(widgets.getViewFor(id)).trim().isEmpty());
    }

    private static int icon(View widget) {
        return shadowOf(((ImageView) widget.findViewById(R.id.reflector_connect_disconnect)).getDrawable()).getCreatedFromResId();
    }

    private static String call(View widget) {
        return ((TextView) widget.findViewById(R.id.widget_Call)).getText().toString();
    }

    /**
     * A MessageEvent with fixed request id, source node and payload; only the path differs between
     * calls.
     */
    private static MessageEvent message(String path) {
        return new MessageEvent() {
            public int getRequestId() {
                return 1;
            }

            public String getPath() {
                return path;
            }

            public byte[] getData() {
                return "hello".getBytes();
            }

            public String getSourceNodeId() {
                return "watch";
            }
        };
    }

    @Test
    public void theWatchGetsTheLinkAndAFullUpdateOnItsHello() throws Exception {
        Session session = Session.open();
        session.switchOn();
        session.connect("XLX", "XLX007", "B");
        Host.waitFor("the link on the watch", () -> Watch.received().contains("/message_path_reflector XLX007 B")
                && Watch.received().contains("/message_path_connectdisconnect CONNECTED"), 5000);
        // Lets the link messages settle so that before counts all of them.
        Host.idle(300);
        WearableMessageListener listener = Robolectric.buildService(WearableMessageListener.class).create().get();

        int before = Watch.received().size();
        listener.onMessageReceived(message("/message_other"));
        Host.idle(300);
        // A path other than hello must send the watch nothing.
        assertEquals(before, Watch.received().size());

        listener.onMessageReceived(message("/message_hello"));
        // Five messages make up the full update; containsAll over those since before accepts them
        // in any order and among other messages.
        List<String> update = Arrays.asList("/message_path_reflector XLX007 B", "/message_path_bluetooth CONNECTED",
                "/message_path_rxtx LISTENING", "/message_path_connectdisconnect CONNECTED", "/message_path " + status.getCallStatus());
        Host.waitFor("the full update", () -> {
            List<String> received = Watch.received();
            return received.subList(before, received.size()).containsAll(update);
        }, 5000);
    }
}
