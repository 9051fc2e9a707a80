package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;

import com.norlara.bluedvconnect.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the part of the phone that Robolectric, the host, leaves out. Android's side: the
 * services that the app starts are created, get their start commands and are destroyed after
 * stopSelf, and ActivityManager lists a started service at once, as a phone does
 * (RunningServices, registered in robolectric.properties). The user's side: Bluetooth on or off,
 * the Bluetooth permission, opening the app, and time passing while the app works.
 */
public class Host {
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private static int startId = 0;

    /** ActivityManager's list of running services: those started and not yet stopped. */
    @Implements(ActivityManager.class)
    public static class RunningServices extends ShadowActivityManager {
        @Implementation
        protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
            Set<String> names = new LinkedHashSet<>();
            services.forEach((name, controller) -> {
                if (!shadowOf(controller.get()).isStoppedBySelf()) {
                    names.add(name);
                }
            });
            for (Intent intent : application().getAllStartedServices()) {
                names.add(intent.getComponent().getClassName());
            }
            List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
            for (String name : names) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(RuntimeEnvironment.getApplication(), name);
                running.add(info);
            }
            return running;
        }
    }

    private static ShadowApplication application() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Bluetooth on, the permission granted, then MainActivity opened as from the launcher. */
    public static ActivityController<MainActivity> open() {
        phone();
        return launch();
    }

    /** Bluetooth on and the app's Bluetooth permission granted. */
    public static void phone() {
        bluetooth(true);
        application().grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(200);
        return controller;
    }

    public static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    /** Bluetooth turned off in the phone's settings: the adapter goes off and says so. */
    public static void turnBluetoothOff() {
        bluetooth(false);
        Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    public static Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : controller.get();
    }

    /** The system starting a sticky service again after its process ended: no intent comes. */
    public static void restart(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        services.put(type.getName(), controller);
        controller.get().onStartCommand(null, 0, ++startId);
    }

    /** Runs the start commands that are waiting, then destroys every service stopped by itself. */
    public static void runServices() {
        destroyStopped();
        Intent intent;
        while ((intent = application().getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            destroyStopped();
        }
    }

    private static void destroyStopped() {
        services.values().removeIf(controller -> {
            if (!shadowOf(controller.get()).isStoppedBySelf()) {
                return false;
            }
            controller.destroy();
            return true;
        });
    }

    /** Destroys every running service, as when the app's process ends. */
    public static void stopServices() {
        runServices();
        services.values().forEach(ServiceController::destroy);
        services.clear();
    }

    /** Lets the app work for about ms: the main looper's clock moves on and due work runs. */
    public static void idle(long ms) {
        for (long waited = 0; waited < ms; waited += 20) {
            step();
        }
    }

    /** Lets the app work until the condition holds; fails after timeoutMs of real time. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            step();
        }
    }

    private static void step() {
        runServices();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        runServices();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
