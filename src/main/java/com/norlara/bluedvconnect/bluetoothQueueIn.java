/*
 * Hands byte arrays received from the radio to a single consumer thread, which feeds every byte,
 * in arrival order, to mmdvm.parseFromRadio. link must have set mmdvm before the thread started by
 * startme takes its first array. add blocks the caller once 1024 arrays are waiting. stopme
 * interrupts the thread, which finishes the array it is parsing and exits when take throws or the
 * loop sees the flag.
 */
package com.norlara.bluedvconnect;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class bluetoothQueueIn {

    private static class QueueHolder {
        private static final int CAPACITY = 1024;
        private static final BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(CAPACITY);
    }
    private static Bluetooth bluetooth;
    private static MMDVM mmdvm;
    private static Thread consumerThread;


    public static void startme() {
        consumerThread = new Thread(new Consumer());
        consumerThread.start();
    }

    public static void stopme() {
        if (consumerThread != null) {
            // Interrupting does not empty the queue; arrays still waiting are parsed by the next
            // consumer that startme creates unless clearQueue is called.
            consumerThread.interrupt();
        }
        consumerThread = null;
    }

    public static void clearQueue() {
        QueueHolder.queue.clear();
    }

    public static void link(Bluetooth btin,MMDVM mmin) {
        bluetooth = btin;
        mmdvm = mmin;
    }

    public static void add(byte[] message) {
        try {
            QueueHolder.queue.put(message); // Blocks if the queue is full
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // Restore the interrupted status
        }
    }

    private static class Consumer implements Runnable {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    byte[] data = QueueHolder.queue.take();
                    for (int i = 0; i < data.length; i++) {
                        mmdvm.parseFromRadio(data[i]);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt(); // Restore the interrupted status
                }
            }
        }
    }



}
