/*
 * Sends queued packets through the linked DCSConnection from one scheduled thread, one packet per
 * run. link must be called before any packet is sent. add enqueues from any thread, startme begins
 * the send loop, and stopme cancels it and drops whatever is still waiting.
 */
package com.norlara.bluedvconnect;

import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class internetQueueOut {
    /**
     * offer discards a packet without any error while 3000 are already waiting.
     */
    private static final ArrayBlockingQueue<byte[]> queuePrio = new ArrayBlockingQueue<>(3000);
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private static DCSConnection dcs;

    public static void link(DCSConnection dcsx) {
        dcs = dcsx;
    }

    public static void add(byte[] data) {
        queuePrio.offer(data);
    }

    public static void startme() {
        if (scheduler.isShutdown()) {
            scheduler = Executors.newScheduledThreadPool(1);
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                emptyQueue();

                // poll slowly while idle, quickly while data is waiting
                if (queuePrio.isEmpty()) {
                    // At one packet per 10 ms run, 50 waiting packets drain in about half a
                    // second.
                    scheduler.schedule(this, 1000, TimeUnit.MILLISECONDS);
                } else {
                    scheduler.schedule(this, 10, TimeUnit.MILLISECONDS);
                }
            }
        };

        scheduler.schedule(task, 0, TimeUnit.MILLISECONDS);
    }

    public static void stopme() {
        // A later startme makes a new scheduler.
        scheduler.shutdownNow();
        clearQueue();
    }

    public static void clearQueue() {
        queuePrio.clear();
    }

    /**
     * Sends at most one packet per call, so the delays chosen in startme set the send rate.
     */
    private static void emptyQueue() {
        if (!queuePrio.isEmpty()) {
            try {
                Log.d("queuei", "Queue size : " + queuePrio.size());
                byte[] data = queuePrio.take();
                dcs.send(data);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Log.e("queuei", "Interrupted while sending data", e);
            }
        }
    }
}
