/*
 * Paces data sent to the radio: add queues byte arrays, and a daemon timer ticking every 10 ms
 * after a 100 ms delay writes at most one of them through productSelector.writeData, only while
 * information.dstarbuffer is above 32. That caps output at 100 arrays per second. While data
 * waits, a device status request is also written directly every 21 ticks (210 ms), bypassing the
 * queue. link must set mmdvm before startme.
 */
package com.norlara.bluedvconnect;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class bluetoothQueueOut {
    private static final ArrayBlockingQueue<byte[]> queuePrio = new ArrayBlockingQueue<>(1000);
    private static Timer timer = null;
    private static volatile int counter = 0;
    private static Bluetooth bluetooth;
    private static MMDVM mmdvm;


    public static void link(Bluetooth btin,MMDVM mmin) {
        bluetooth = btin;
        mmdvm = mmin;
    }

    public static void add(byte[] message) {
        // offer does not block: once 1000 arrays are waiting, a new one is dropped without notice.
        queuePrio.offer(message);
    }

    public static void startme() {
        // Start the bluetoothQueue function in a loop with a short interval

        TimerTask bluetoothQueueTask = new TimerTask() {
            @Override
            public void run() {
                emptyQueue();
            }
        };

        timer = new Timer("bluetoothQueue", true);
        timer.scheduleAtFixedRate(bluetoothQueueTask, 100, 10);
    }

    /**
     * Pending arrays are discarded, not flushed, when stopping.
     */
    public static void stopme() {
        clearQueue();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public static void clearQueue() {
        queuePrio.clear();
    }

    private static void emptyQueue(){
        if(!queuePrio.isEmpty()) {
            // At 32 or less nothing is sent this tick and the array stays queued for a later tick.
            if (information.dstarbuffer > 32) {
                try {
                    // poll, not take: a clearQueue since the check above leaves nothing to wait for
                    byte[] message = queuePrio.poll(0, TimeUnit.MILLISECONDS);
                    if (message != null) productSelector.writeData(message);
                } catch (InterruptedException e) {

                }
            } else {
                Log.d("remmen", "Remmen!! " + (int) information.dstarbuffer + "In buffer : " + queuePrio.size());
            }
        }
        // every 21st tick, request the device status while data is still queued
        if((counter == 0) && (!queuePrio.isEmpty())) {
            productSelector.writeData(mmdvm.getDeviceStatus());
        }
        counter = counter + 1;
        if(counter == 21) {
            counter = 0;
        }
    }

}
