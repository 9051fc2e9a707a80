/*
 * Pings the radio by writing mmdvm.getDeviceStatus() through productSelector.writeData, starting
 * as soon as the object is constructed: first after 100 ms, then every 5 seconds on the Timer's
 * own non-daemon thread.
 */
package com.norlara.bluedvconnect;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

public class deviceDetector  {
    Bluetooth bluetooth;
    MMDVM mmdvm;
    Timer timer;
    Context ctx;

    public deviceDetector(Bluetooth btin, MMDVM mmin, Context ct) {
        ctx = ct;
        bluetooth = btin;
        mmdvm = mmin;
        // Ping the device every five seconds
        timer = new Timer();
        TimerTask bluetoothQueueTask = new TimerTask() {
            @Override
            public void run() {
                pingDevice();
            }
        };
        timer.scheduleAtFixedRate(bluetoothQueueTask, 100, 5000);
    }

    private void pingDevice() {
        productSelector.writeData(mmdvm.getDeviceStatus());
    }

    /**
     * A cancelled Timer cannot be rescheduled, so resuming pings needs a new deviceDetector.
     */
    public void stop() {
        if(timer !=null) {
            timer.cancel();
        }
    }

}
