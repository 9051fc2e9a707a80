/*
 * Runs a TCP client on its own thread. run connects to a fixed host and port, then logs each chunk
 * it receives as hex until an error ends the read loop, closing the socket on the way out. send
 * writes to the same socket from the caller's thread, and only once run has created the output
 * stream; before that it logs and drops the bytes. Received data is only logged.
 */
package com.norlara.bluedvconnect;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class ser2net extends Thread {

    /**
     * Both streams are set by run once connected; send treats a null output stream as not yet
     * connected.
     */
    private InputStream mBufferIn;
    private OutputStream mBufferOut;
    /**
     * Keeps the read loop in run going; each catch and the finally block set it back to false.
     */
    private boolean mRun = false;

    DCSConnection dcs;

    public ser2net(DCSConnection dcs) {
        super("ser2net");
        this.dcs = dcs;
    }


    /**
     * Logs the bytes as hex, then writes and flushes them. The flush is needed because the stream
     * is buffered and would otherwise hold small writes. Write errors are printed and not passed
     * to the caller.
     */
    public void send(byte[] bytes) {
        if (mBufferOut != null) {
            try {

                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    sb.append(String.format("%02X ", b));
                }
                Log.d("ser2net", sb.toString());

                mBufferOut.write(bytes, 0, bytes.length);
                mBufferOut.flush();

            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            Log.d("ser2net", "mBufferOut = null");
        }
    }

    @Override
    public void run() {
        Log.d("ser2net", "ser2net running");

        mRun = true;

        try {

            // Resolving and connecting both happen on this thread. If either fails, the outer
            // catch logs it and run ends without a socket.
            InetAddress serverAddr = InetAddress.getByName("172.16.87.77");

            Log.d("ser2net", "C: Connecting...");

            /*
             * Create a client socket with the host and port.
             */
            Socket socket = new Socket(serverAddr,
                    2001);

            // The Socket constructor returns only once it is connected, so this logs true.
            Log.d("ser2net", "ser2net status : " + socket.isConnected());

            try {
                /*
                 * Create buffers to receive and send data
                 */
                mBufferOut = new BufferedOutputStream(socket.getOutputStream());
                mBufferIn = new BufferedInputStream(socket.getInputStream());
                /*
                 * Listen for the message
                 */
                int bytesRead;

                while (mRun) {

                    // A fresh 1024-byte buffer per read. read blocks until data arrives, the
                    // stream ends or the socket fails.
                    byte[] buffer = new byte[1024];

                    bytesRead = mBufferIn.read(buffer);

                    if (bytesRead > 0) {
                        byte bytes[] = new byte[bytesRead];
                        // Copies only the bytes actually read; a 12-byte reply gives a 12-byte
                        // array.
                        System.arraycopy(buffer, 0, bytes, 0, bytesRead);


                        StringBuilder sb = new StringBuilder();
                        for (byte b : bytes) {
                            sb.append(String.format("%02X ", b));
                        }
                        Log.d("ser2net", "From : " + sb.toString());


                    }

                    // read returns -1 once the peer has closed its side of the connection.
                    if (bytesRead < 0) {
                        Log.d("ser2net", "DISCONNECTED!!!");
                        socket.close();
                        Thread.currentThread().interrupt();
                    }
                }
            } catch (SocketException e) {

                // A closed or reset socket lands here; the finally block still runs afterwards.
                Log.d("TCP", "S: Error", e);
                mRun = false;
                Thread.currentThread().interrupt();

            } catch (Exception e) {

                Log.d("TCP", "S: Error", e);
                mRun = false;
                socket.close();
                Thread.currentThread().interrupt();

            } finally {
                /*
                 * Always stop and close the socket when done
                 */
                mRun = false;
                // Runs after the loop ends by any path, including the catches above. An
                // IOException from close here reaches the outer catch.
                socket.close();
                Thread.currentThread().interrupt();

            }
        } catch (Exception e) {
            // Reached when resolving or connecting fails, or when a close in the inner block
            // throws.
            Log.d("TCP", "C: Error", e);
            mRun = false;
            Thread.currentThread().interrupt();
        }

    }


}
