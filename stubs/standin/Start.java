package standin;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationBarView;
import com.norlara.bluedvconnect.MainActivity;
import com.norlara.bluedvconnect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity run in Robolectric, the host, with the stand-ins up. As a user would,
 * it turns Bluetooth on, grants the permission, pairs the radio and chooses it in Settings, turns
 * the switch on and links the first XLX reflector, printing the status screen and what the watch
 * stand-in has received after each step.
 * Run it with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private MainActivity app;

    @Test
    public void start() throws Exception {
        Servers.start();
        Host.phone();
        Radio.pair();
        app = Host.launch().get();
        NavigationBarView tabs = app.findViewById(R.id.navigation);
        tabs.setSelectedItemId(R.id.navigation_right);
        Host.idle(200);
        app.findViewById(R.id.saveButton).performClick();
        tabs.setSelectedItemId(R.id.navigation_left);
        Host.idle(200);
        Spinner reflectors = app.findViewById(R.id.spinner2);
        Host.waitFor("the host lists", () -> reflectors.getCount() > 0, 10000);
        print("Opened");

        app.findViewById(R.id.onoffSwitch).performClick();
        Host.waitFor("the radio", () -> text(R.id.mmdvmDeviceTextView).equals(Radio.VERSION), 10000);
        print("Switched on");

        app.findViewById(R.id.connectButton).performClick();
        Host.waitFor("the link", () -> !text(R.id.reflectorTextView).isBlank(), 10000);
        Host.idle(500);
        print("Connect pressed");
        Host.stopServices();
    }

    private String text(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    private void print(String step) {
        int icon = shadowOf(((ImageView) app.findViewById(R.id.DSTARConnectImageView)).getDrawable()).getCreatedFromResId();
        String link = icon == R.drawable.connect_disconnect_icon ? "linked"
                : icon == R.drawable.disconnect_reconnect_icon ? "linking" : "not linked";
        System.out.println("== " + step + " ==\n"
                + "Reflector: " + text(R.id.reflectorTextView) + " (" + link + ")\n"
                + "Call:      " + text(R.id.DSTARCall) + " " + text(R.id.DSTARCallSmall) + "\n"
                + "Message:   " + text(R.id.messageTextView) + "\n"
                + "GPS:       " + text(R.id.gpsTextView) + "\n"
                + "Bluetooth: " + text(R.id.bluetoothStatusTextView2) + "\n"
                + "Radio:     " + text(R.id.mmdvmDeviceTextView) + "\n"
                + "Errors:    " + text(R.id.neterrorTextView) + "\n"
                + "Watch:     " + String.join(" | ", Watch.received()) + "\n"
                + "Switch " + (app.findViewById(R.id.onoffSwitch).isEnabled() ? "enabled" : "disabled")
                + ", Connect " + (app.findViewById(R.id.connectButton).isEnabled() ? "enabled" : "disabled")
                + ", Disconnect " + (app.findViewById(R.id.disconnectButton).isEnabled() ? "enabled" : "disabled"));
    }
}
