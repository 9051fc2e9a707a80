/*
 * Opens an RFCOMM link to one radio on a background thread and keeps it open by retrying after any
 * failure. The volatile started flag is shared by the caller's thread and the link thread, so
 * start() must run before connectDevice(), or the thread finds the flag false and ends at once.
 * sendByte() writes through whatever output stream is current and may be called from any thread.
 * close() sets that stream to null first, so writes made while the link is down are dropped rather
 * than queued. stopme() ends the loop from outside by clearing the flag, closing the socket and
 * interrupting the thread.
 */
package com.norlara.bluedvconnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The serial-port (RFCOMM) link to the radio. What the radio sends goes block by block to
 * bluetoothQueueIn, which hands it to MMDVM. A failed or lost link is tried again with the same
 * device until stopme(). Every state change goes to the handler (what 1, arg1 the state) and out
 * as ACTION_UPDATE_BLUETOOTH_STATUS.
 */
public class Bluetooth {
    /**
     * These values travel as arg1 of the handler message and as EXTRA_BTSTATUS. LISTEN is reported
     * both after start() and during each pause between attempts.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /**
     * The standard Serial Port Profile service UUID, which the radio's serial service is expected
     * to offer.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * A connect that fails at once is therefore retried about once a second.
     */
    private static final long RETRY_MILLIS = 1000;

    private final Context context;
    private final Handler handler;
    /**
     * Volatile because the UI side writes it and the link thread polls it in both of its loops.
     */
    private volatile boolean started = false;
    /**
     * Written by the link thread and closed by stopme() on another thread.
     */
    private volatile BluetoothSocket socket;
    /**
     * Null whenever no link is up; sendByte() reads it only once per call.
     */
    private volatile OutputStream out;
    /**
     * Holds only the thread started by the latest connectDevice() call; that is the thread
     * stopme() interrupts.
     */
    private Thread link;

    /**
     * @param mmdvm the radio's protocol; what it sends reaches it through bluetoothQueueIn
     */
    public Bluetooth(Context context, Handler handler, MMDVM mmdvm) {
        this.context = context;
        this.handler = handler;
    }

    public void start() {
        started = true;
        setState(STATE_LISTEN);
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Every call starts a new thread that keeps trying the given address until stopme().
     */
    public void connectDevice(String mac) {
        link = new Thread(() -> keepLinked(mac), "Bluetooth");
        link.start();
    }

    private void keepLinked(String mac) {
        // The buffer is reused for every read, so each block is copied at its read length, e.g. a
        // read of 300 bytes queues a 300-byte array.
        byte[] buffer = new byte[1024];
        while (started) {
            setState(STATE_CONNECTING);
            try {
                socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                        .createRfcommSocketToServiceRecord(SERIAL_PORT);
                socket.connect();
                InputStream in = socket.getInputStream();
                out = socket.getOutputStream();
                setState(STATE_CONNECTED);
                int length;
                // A read of -1 (end of stream) leaves the loop and goes through the same
                // close-and-retry path as an exception.
                while (started && (length = in.read(buffer)) >= 0) {
                    bluetoothQueueIn.add(Arrays.copyOf(buffer, length));
                }
            } catch (IOException | RuntimeException e) {
                Log.d("Bluetooth", "Link to " + mac + " lost: " + e.getMessage());
            }
            // Runs on every pass, so each new attempt starts with no open stream.
            close();
            // Skipped after stopme(), so a stopped link ends without reporting LISTEN.
            if (started) {
                setState(STATE_LISTEN);
                try {
                    Thread.sleep(RETRY_MILLIS);
                } catch (InterruptedException e) {
                    // An interrupt from stopme() ends the thread without waiting out the pause.
                    return;
                }
            }
        }
    }

    /**
     * Writes to the radio; while no link is up the bytes are dropped.
     */
    public synchronized void sendByte(byte[] bytes) {
        // Read once into a local so that a concurrent close() cannot null the field partway
        // through the write; synchronized keeps two callers' arrays from interleaving.
        OutputStream stream = out;
        if (stream == null) {
            Log.d("Bluetooth", "Not linked, dropped " + bytes.length + " bytes");
            return;
        }
        try {
            stream.write(bytes);
            stream.flush();
        } catch (IOException e) {
            Log.d("Bluetooth", "Write failed: " + e.getMessage());
        }
    }

    /**
     * The order matters: clearing the flag stops any retry, closing the socket makes a blocked
     * connect or read throw, and the interrupt cuts the retry sleep short.
     */
    public void stopme() {
        started = false;
        close();
        if (link != null) {
            link.interrupt();
        }
        setState(STATE_NONE);
    }

    private void close() {
        // Cleared before the socket closes, so no new write can start on a socket that is closing.
        out = null;
        BluetoothSocket current = socket;
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                Log.d("Bluetooth", "Close failed: " + e.getMessage());
            }
        }
    }

    /**
     * Called from both the UI thread and the link thread; setPackage limits the broadcast to this
     * app.
     */
    private void setState(int state) {
        Log.d("Bluetooth", "State : " + state);
        handler.obtainMessage(1, state, -1).sendToTarget();
        Intent intent = new Intent(MainActivity.ACTION_UPDATE_BLUETOOTH_STATUS);
        intent.setPackage(context.getPackageName());
        intent.putExtra(MainActivity.EXTRA_BTSTATUS, state);
        context.sendBroadcast(intent);
    }
}
