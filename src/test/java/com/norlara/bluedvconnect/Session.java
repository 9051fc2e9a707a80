package com.norlara.bluedvconnect;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.Radio;
import standin.Servers;

/**
 * The app opened with the stand-ins up: the radio paired and chosen in settings, the host lists
 * downloaded.
 */
class Session {
    final Radio radio;
    final MainActivity app;

    private Session(Radio radio, MainActivity app) {
        this.radio = radio;
        this.app = app;
    }

    static Session open() throws Exception {
        Servers.start();
        Host.phone();
        Radio radio = Radio.pair();
        new saveConfig(RuntimeEnvironment.getApplication()).setDevice(Radio.MAC);
        MainActivity app = Host.launch().get();
        Host.waitFor("the host lists", () -> information.xlxhosts.size() > 0 && information.refhosts.size() > 0
                && information.xrfhosts.size() > 0 && information.dcshosts.size() > 0, 10000);
        return new Session(radio, app);
    }

    /**
     * Ends the test as when the app's process ends: the services go, and so does an
     * announcement still playing, which would otherwise reach the next test's radio.
     */
    static void end() throws InterruptedException {
        Host.stopServices();
        playAMBEfiles.emptyQueue();
        Thread.sleep(100);
    }

    /** Whether a thread still runs code of the class, as a receive loop or a retry loop does. */
    static boolean runs(Class<?> type) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(type.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    void switchOn() {
        Screen.click(app, R.id.onoffSwitch);
        Host.waitFor("the radio's init", () -> radio.count(0x02) > 0, 10000);
        Host.waitFor("the radio's version", () -> Screen.text(app, R.id.mmdvmDeviceTextView).equals(Radio.VERSION), 10000);
    }

    /** Picks the reflector on the main screen and presses Connect; waits until it is linked. */
    void connect(String protocol, String reflector, String module) {
        Screen.select(app, R.id.protocolSpinner, protocol);
        Screen.select(app, R.id.spinner2, reflector);
        if (module != null) {
            Screen.select(app, R.id.spinner3, module);
        }
        Screen.click(app, R.id.connectButton);
        Host.waitFor("the link", () -> icon() == R.drawable.connect_disconnect_icon, 15000);
    }

    /** The link icon that the status tab shows. */
    int icon() {
        ImageView view = app.findViewById(R.id.DSTARConnectImageView);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
