/*
 * Keeps a TCP connection to a server, logs in with a callsign and the passcode from doHash, and
 * writes text lines to it. connect() opens the socket on a background thread and then starts a
 * ConnectionMonitor, which reads and discards incoming bytes until the stream ends or fails and
 * then calls reconnect(). reconnect() closes the socket and retries connect() every 20 s until
 * connected or until disconnect() has set its flag. The socket, writer and flags are shared across
 * these threads. sendData() drops lines while not connected.
 */
package com.norlara.bluedvconnect;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Random;

public class APRSClient {
    private final String serverAddress;
    private final int port;
    /**
     * Replaced on each successful connect() and cleared by disconnect(); read from other threads
     * by sendData() and the monitor.
     */
    private Socket socket;
    private PrintWriter out;

    /**
     * Gates sendData() and the monitor loop, and ends the retry loop in reconnect() once a
     * connect() succeeds.
     */
    private volatile boolean isConnected = false;
    private Thread connectionMonitorThread;

    /**
     * Once set by disconnect(), it stops the retry loop; nothing in this class clears it.
     */
    private volatile boolean disconnect = false;

    public APRSClient(String serverAddress, int port) {
        this.serverAddress = serverAddress;
        this.port = port;
    }


    /**
     * Returns at once. Failures are only logged and passed on to reconnect().
     */
    public void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The retry loop calls this repeatedly, so the previous socket is closed
                    // before it is replaced.
                    if (socket != null && socket.isConnected()){
                        socket.close();
                    }
                    socket = new Socket(serverAddress, port);
                    isConnected = true;
                    Log.d("aprs" , "Connected to APRS server.");
                    out = new PrintWriter(socket.getOutputStream(), true);
                    connectionMonitorThread = new Thread(new ConnectionMonitor());
                    connectionMonitorThread.start();

                    Random random = new Random();
                    // nextInt(20) yields 0..19, so the SSID is 1..20.
                    String ssid = String.valueOf(random.nextInt(20) + 1);




                   // With callsign N0CALL and SSID 7, this gives "user N0CALL-7 pass
                   // <doHash(N0CALL)> vers BlueDV Connect". The passcode is computed from the call
                   // without the SSID.
                   String loginString = "user " + information.myDSTARCall.trim()  + "-" +ssid +   " pass " + APRSClient.doHash(information.myDSTARCall.trim()) + " vers BlueDV Connect";
                   Log.d("aprs" , "Login : user " + information.myDSTARCall.trim() + "-" + ssid);
                    // isConnected is already true here, so the check in sendData() passes.
                    sendData(loginString);

                } catch (IOException e) {
                    Log.d("aprs", "Error connecting to APRS server: " + e.getMessage());
                    isConnected = false;
                    reconnect();
                }
            }
        }).start();
    }


    public void sendData(String data) {
        if (socket != null && isConnected) {
            // Captured so the write uses the writer current at call time, even if disconnect()
            // later nulls out.
            PrintWriter writer = out;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The writer was built with autoflush, so println pushes the line to the
                    // socket.
                    writer.println(data);
                    Log.d("aprs" , "Data sent: " + data);

                }

            }).start();
        } else {
            Log.d("aprs" , "Not connected. Cannot send data.");
        }
    }

    private void reconnect() {
        // A first attempt that failed left no socket; an unconnected one stands in for it, so that
        // the retry loop below starts. Does nothing once the socket is closed.
        if (socket == null) {
            socket = new Socket();
        }
        // If the socket was already closed, for example by disconnect(), no retry thread starts.
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException e) {
                // A close failure surfaces unchecked on the calling thread, which is the connect
                // or monitor thread.
                throw new RuntimeException(e);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Waits 20 s before each attempt. connect() returns before connecting, so the
                    // loop keeps going until a connection succeeds or disconnect() is called.
                    while (!isConnected && !disconnect) {
                        try {
                            if (!disconnect) {
                                Log.d("aprs", "Attempting to reconnect...");
                                Thread.sleep(20000); // 20 sec delay
                                connect();
                            }
                        } catch (InterruptedException e) {
                            Log.d("aprs", "Reconnection thread interrupted: " + e.getMessage());
                        }
                    }
                }
            }).start();
        }
    }


    public void disconnect() {
        // Set on the caller's thread before any closing, so a running retry loop sees it at its
        // next check.
        disconnect = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (socket != null && !socket.isClosed()) {
                        socket.close();
                        Log.d("aprs","Disconnected from APRS server.");
                    }
                } catch (IOException e) {
                    Log.d("aprs","Error while disconnecting: " + e.getMessage());
                } finally {
                    isConnected = false;
                    socket = null;
                    if (out != null) {
                        out.close();
                        out = null;
                    }
                    if (connectionMonitorThread != null) {
                        // The monitor's blocked read ends when the socket closes. Its call to
                        // reconnect() then finds the socket closed, or finds disconnect already
                        // true.
                        connectionMonitorThread.interrupt();
                        connectionMonitorThread = null;
                    }
                }
            }
        }).start();
    }


    private class ConnectionMonitor implements Runnable {
        @Override
        public void run() {
            try {
                InputStream inputStream = socket.getInputStream();
                while (isConnected && !Thread.currentThread().isInterrupted()) {
                    // Blocks for one byte. Interrupting the thread alone does not unblock it;
                    // closing the socket does.
                    if (inputStream.read() == -1) {
                        // End of stream is turned into an exception so both loss paths share the
                        // recovery below.
                        throw new IOException("Connection lost.");
                    }
                }
            } catch (IOException e) {
                Log.d("aprs","Connection lost. Reconnecting: " + e.getMessage());
                isConnected = false;
                reconnect();
            }
        }
    }


    // APRS-IS passcode: XOR of the upper-cased base callsign, two characters at a time
    public static int doHash(String call) {
        int hashV = 0x73e2;
        String baseCall=call;
        // The suffix is stripped only when the '-' is not the first character: "N0CALL-9" becomes
        // "N0CALL".
        if (call.indexOf('-') > 0) {
            baseCall=call.substring(0, call.indexOf('-'));
        }
        String uCall =baseCall.toUpperCase();
        int len = uCall.length();
        // For "AB": 0x73e2 ^ ('A'<<8 = 0x4100) gives 0x32e2, and ^ 'B' (0x42) gives 0x32a0. With
        // an odd length, the last character only affects the high byte.
        for(int iCnt=0; iCnt<len; iCnt+=2)
        {
            hashV ^= uCall.charAt(iCnt) << 8;
            if(iCnt + 1<len) {
                hashV ^= uCall.charAt(iCnt + 1);
            }
        }
        // Keeps 15 bits, so the result is 0..32767. For "AB" it is 0x32a0, which is 12960.
        return hashV&0x7fff;
    }



}
