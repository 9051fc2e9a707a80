/*
 * Keeps a UDP link to a DCS reflector and bridges its voice traffic to the radio side.
 * link_reflector stores the reflector and host and starts a thread that registers a broadcast
 * receiver, resolves the host, opens a socket and loops on receive until the shared status is
 * STOPPED. A ping timer ticks every 5 s and resends the login while the status is W_LOGIN, falling
 * back to W_LOGIN when no keepalive has arrived for 20 s. Incoming packets are dispatched by
 * length: 14 bytes for login replies, 22 for keepalives that are answered, and 100 for voice
 * frames, which go through mmdvm into bluetoothQueueOut with gap filling; makeFrame builds
 * outgoing voice packets. link() must be called before voice flows, and UI state is reported
 * through broadcasts limited to the app's own package.
 */
package com.norlara.bluedvconnect;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Objects;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class DCSConnection implements java.lang.Runnable {
    /**
     * Static, so it is shared by every instance; the receive thread, the ping timer thread and
     * callers all read and write it, and the receive loop ends only once it becomes STOPPED.
     */
    public static STATUS m_status = STATUS.STOPPED;
    private static final int NOTIFICATION_ID = 1;
    /**
     * Created only inside receiveDataFromDCS; until then send() skips every packet, so a login
     * attempted before the socket exists is not sent.
     */
    private DatagramSocket clientSocket = null;

    /**
     * Sum of the gaps counted by handleMissingNumbers; reset to 0 whenever a received or detected
     * transmission ends.
     */
    private int totalNetworkErrors = 0;
    private InetAddress IPAddress;
    private Thread dcsThread;
    private MMDVM mmdvm;
    private QSOStatus qsoStatus;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Sequence number (0–20) of the last received voice frame; -1 means none, so the next expected
     * number is 0.
     */
    private int lastNumber = -1;
    /**
     * Registered in receiveDataFromDCS and unregistered in unlink_reflector; on request it
     * re-sends the current reflector to the UI.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("com.norlara.bluedvconnect.ACTION_UPDATE_REFLECTOR_STATUS")) {
                    updateReflector(getDestination());
                }
            }

        }
    };
    /**
     * Time of the last received voice frame; endQSOdetect treats a gap of more than 500 ms as the
     * end of a transmission.
     */
    public long voiceTimer = 0;
    private String host = "";
    private int port = 30051;
    private long lastPingTime = 0;
    /**
     * Expected to hold at least 8 characters: the first 7 are the reflector name and the 8th is
     * the module, as the substring(0, 7) and substring(7) calls rely on.
     */
    private String destination = "        "; //Latest linked reflector.
    private Timer pingTimer = null;
    private Timer qsoTimer = null;
    /**
     * Milliseconds without a 22-byte keepalive before checkConnectionStatus drops back to W_LOGIN
     * and logs in again.
     */
    private int PING_TIMEOUT = 20000;
    /**
     * Written little-endian into bytes 43–44 of every outgoing frame; replaced by a random value
     * from 1 to 4000 after each transmission.
     */
    private int session_id_int = 1245;
    /**
     * True once the end of a transmission has been handled, so endQSOdetect does it only once per
     * silence.
     */
    private boolean seenEnd = true;
    private slowData slow;
    /**
     * smallCounter is the 0–20 frame index in byte 45; largeCounter is a running frame count
     * written as 24 bits into bytes 58–60.
     */
    private int smallCounter = 0;
    private int largeCounter = 0;
    /**
     * Session id of the last received stream; a different id marks a new transmission whose header
     * is sent to the radio only once.
     */
    private int oldSessionID = 1234;
    private Context mainCTX;

    public enum STATUS {DISCONNECTED, W_LOGIN, W_AUTHORISATION, W_CONFIG, CONNECTED, STOPPED}

    /**
     * Only stores the context and builds the slow-data decoder; no socket, thread or timer exists
     * until link_reflector or run.
     */
    public DCSConnection(Context mainCTX) {
        this.mainCTX = mainCTX;
        slow = new slowData(mainCTX);
    }


    /**
     * Performs the same work as the thread started by startReceiving, but on whatever thread calls
     * it.
     */
    public void run() {
        Log.d("", "Go to start Thead ");
        Log.d("", "@Run started");
        m_status = STATUS.W_LOGIN;
        startPingTimer();
        receiveDataFromDCS();
    }

    /**
     * Receiving blocks, so it gets its own thread; restarting the ping timer first makes the first
     * login go out about 100 ms later.
     */
    private void startReceiving() {
        Log.d("", "Start receiving");
        Log.d("", "Hostname to connect  :" + host);
        dcsThread = new Thread(() -> {
            startPingTimer();
            receiveDataFromDCS();
        });
        dcsThread.start();
    }

    /**
     * Must be called before voice frames arrive or makeFrame is used, since both dereference
     * qsoStatus and mmdvm.
     */
    public void link(MMDVM mmdvm, QSOStatus qsoStatus) {
        this.mmdvm = mmdvm;
        this.qsoStatus = qsoStatus;
    }

    public static STATUS getStatus() {
        return m_status;
    }

    /**
     * No login is sent here; the ping timer started by startReceiving sends it on its first tick
     * because the status is W_LOGIN. The empty sendMessage clears the slow-data text shown in the
     * UI.
     */
    public void link_reflector(String destination, String host) {
        Log.d("", "" + destination + "] hostname : " + host);
        Log.d("", "" + this.destination + "] hostname : " + host);
        this.destination = destination;
        this.host = host;
        port = 30051;
        sendMessage("");
        startReceiving();
    }

    public String getDestination() {
        return destination;
    }

    /**
     * Setting STOPPED ends the receive loop only after its blocked receive returns.
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, and
     * that case is ignored here.
     */
    public void unlink_reflector() {
        m_status = STATUS.STOPPED;
        connectionStatus(STATUS.STOPPED);
        stopQSOTimer();
        stopPingTimer();
        if (dcsThread != null) {
            dcsThread.interrupt();
        }
        destination = "        ";
        try {
            mainCTX.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
        }
    }

    private void writeLogin() {                                    //send login request
        Log.d("", "LINK:DCS : Login : [" + getDcsLoginString());
        send(getDcsLoginString().getBytes());
    }

    /**
     * The request is the callsign padded to 8, the own module, the reflector module (8th character
     * of destination), a space and the reflector name padded to 8, followed by the HTML block. For
     * example, destination "DCS001 C" gives the module "C" and the name "DCS001 ".
     */
    private String getDcsLoginString() { // this is the DCS login request string, padded to 519 characters
        String request =
                utils.rightPad(information.myDSTARCall.trim(), 8) + information.myDSTARCallModule + destination.substring(7)
                        + " " + utils.rightPad(destination.substring(0, 7), 8);
        request += "<table border=\"0\" width=\"95%\"><tr><td width=\"4%\"><a href=\"http://www.author.example/\">" +
                "<img border=\"0\" src=\"http://www.author.example/bluedvsmall.png\"></td><td width=\"96%\">" +
                "<font size=\"2\"><b>BlueDV Connect</b> by N0CALL</font></td></td></table>";
        return utils.rightPad(request, 519);
    }

    public void increment_session_id() {
        Log.d("", "increment_session_id");
        // nextInt(4000) returns 0–3999, so the id ranges from 1 to 4000; both counters restart so
        // the next outgoing frame carries index 0.
        session_id_int = new Random().nextInt(4000) + 1;
        largeCounter = 0;
        smallCounter = 0;
    }

    /**
     * Clears pending radio output, then sends the unlink packet: callsign padded to 8, module, a
     * space, a NUL and the 7-character reflector name. The send runs on its own thread, which is
     * joined for up to 1 s before the socket closes, so the packet can leave first.
     */
    public void sendDisconnect() {
        bluetoothQueueOut.clearQueue();
        final String ackText = utils.rightPad(information.myDSTARCall, 8) + information.myDSTARCallModule + " \0"
                + destination.substring(0, 7) + " ";
        Thread unlink = new Thread(new Runnable() {
            @Override
            public void run() {
                send(ackText.getBytes());
            }
        });
        unlink.start();
        try {
            unlink.join(1000); // the socket is closed next
        } catch (InterruptedException ignored) {
        }
        if (clientSocket != null) {
            clientSocket.close(); // ends the blocked receive, which interrupt() does not
        }
        m_status = STATUS.STOPPED;
        connectionStatus(STATUS.STOPPED);
        stopPingTimer();
        stopQSOTimer();
        // Blank call and reflector values reset what the UI and the notification show.
        updateCall("        ", "    ");
        updateReflector("        ");
    }

    private void stopPingTimer() {
        if (pingTimer != null) {
            pingTimer.cancel();
        }
    }

    private void startPingTimer() {
        // Cancelling the old timer first keeps repeated starts from stacking several ping tasks.
        stopPingTimer();
        TimerTask pingTask = new TimerTask() {
            public void run() {
                checkConnectionStatus();
            }
        };
        // A daemon timer does not keep the process alive; the first check runs after 100 ms and
        // then every 5000 ms.
        pingTimer = new Timer("", true);
        pingTimer.scheduleAtFixedRate(pingTask, 100, 5000);
    }

    private void checkConnectionStatus() {
        // lastPingTime starts at 0, so the first check always counts as timed out. Example: a
        // keepalive at t and a check at t+25 s give 25000 > 20000, so the status returns to
        // W_LOGIN and a login is sent on that same tick.
        if ((System.currentTimeMillis() - lastPingTime) > PING_TIMEOUT && m_status != STATUS.STOPPED) {
            Log.d("", "Setting status to W_LOGIN. Actual status : " + m_status.toString());
            m_status = STATUS.W_LOGIN;
        }

        // The current status is broadcast on every tick, even when it has not changed.
        connectionStatus(m_status);
        switch (m_status) {
            case W_LOGIN:
                writeLogin();
                break;
        }
    }

    private void stopQSOTimer() {
        if (qsoTimer != null) {
            qsoTimer.cancel();
        }
    }

    private void startQSOTimer() {
        TimerTask qsoTask = new TimerTask() {
            public void run() {
                endQSOdetect();
            }
        };
        qsoTimer = new Timer(true);
        // Checks for the end of a transmission every 30 ms, starting after 10 ms.
        qsoTimer.scheduleAtFixedRate(qsoTask, 10, 30);
    }

    private void endQSOdetect() {
        // Any voice frame within the last 500 ms clears seenEnd, so the next silence longer than
        // 500 ms runs the end handling exactly once.
        if ((System.currentTimeMillis() - voiceTimer) > 500) {
            if (!seenEnd) {         //to prevent multiple ends
                Log.d("", "");
                increment_session_id();
                seenEnd = true;
                totalNetworkErrors = 0;
                networkErrorStatus("0");
                updateCall("        ", "    ");
            }
        } else {
            seenEnd = false;
        }
    }

    private byte[] session_id_byte() {  //2 bytes little-endian session id
        byte[] session_id;
        session_id = new byte[2];
        session_id[0] = (byte) (session_id_int & 0xFF);
        // Example: 1245 is 0x04DD, which gives the bytes {0xDD, 0x04}.
        session_id[1] = (byte) ((session_id_int >> 8) & 0xFF);
        return session_id;
    }

    private void ping_back_timer() {
        lastPingTime = System.currentTimeMillis();
    }

    public void sendEndFrame() {
        // The 12 zero bytes are overwritten by the end pattern in makeFrame; the new session id
        // then applies to the next transmission.
        makeFrame(new byte[12], true);
        increment_session_id();
    }

    /**
     * Builds a 100-byte packet: bytes 0–6 are a fixed prefix, 7–42 the header text, 43–44 the
     * session id, 45 the frame index, 46–57 the voice data, 58–60 the running count, 61–63 fixed
     * bytes and 64–83 text; the remaining bytes stay zero.
     */
    public void makeFrame(byte[] myAMBEData, boolean lastFrame) {
        qsoStatus.txUpdate();
        // The field widths 8+7+1+8+8+4 add up to 36 characters, which the loop copies into bytes
        // 7–42; each char keeps only its low 8 bits.
        String header = utils.rightPad(destination, 8)
                + utils.rightPad(information.myDSTARCall, 7)
                + information.myDSTARCallModule + "CQCQCQ  "
                + utils.rightPad(information.callFromRadio, 8)
                + utils.rightPad(information.callFromRadioSmall, 4);
        byte[] data = new byte[100];
        data[0] = 0x30; //0
        data[1] = 0x30; //0
        data[2] = 0x30; //0
        data[3] = 0x31; //1
        data[4] = (byte) 0x00;
        data[5] = (byte) 0x00;
        data[6] = (byte) 0x00;
        for (int i = 7; i <= 42; i++) {
            data[i] = (byte) header.charAt(i - 7);
        }
        data[43] = session_id_byte()[0];
        data[44] = session_id_byte()[1];
        data[45] = (byte) smallCounter;
        // myAMBEData must hold at least 12 bytes, or arraycopy throws.
        System.arraycopy(myAMBEData, 0, data, 46, 12);    //copy Voice into data packet

        if (lastFrame) {
            Log.d("", "Sending EOT to internet");
            // The 0x40 bit on the index byte marks the end frame; smallCounter becomes -1 so the
            // increment below makes it 0.
            data[45] |= 0x40;                //EOT
            data[46] = (byte) 0x55;
            data[47] = (byte) 0x55;
            data[48] = (byte) 0x55;
            data[49] = (byte) 0x55;
            data[50] = (byte) 0xc8;
            data[51] = (byte) 0x7a;
            data[52] = (byte) 0x00;
            data[53] = (byte) 0x00;
            data[54] = (byte) 0x00;
            data[55] = (byte) 0x55;
            data[56] = (byte) 0x55;
            data[57] = (byte) 0x55;
            smallCounter = -1;
        }
        Log.d("", "Smallcounter2 :" + data[45]);

        data[58] = (byte) (largeCounter & 0xFF);
        data[59] = (byte) ((largeCounter >> 8) & 0xFF);
        data[60] = (byte) ((largeCounter >> 16) & 0xFF);
        data[61] = (byte) 0x01;
        data[62] = (byte) 0x00;
        data[63] = (byte) 0x21;
        // The literal is longer than 20 characters; only its first 20 go into bytes 64–83.
        String slowData = "BlueDV Connect        ";
        for (int i = 0; i <= 19; i++) {
            data[i + 64] = (byte) slowData.charAt(i);
        }

        send(data);
        largeCounter++;
        smallCounter++;
        // Keeps the index in 0–20: after the frame with index 20 it becomes 21 and is reset to 0.
        if (smallCounter == 21) {
            smallCounter = 0;
        }
    }

    /**
     * Runs on dcsThread or on the caller of run(). The socket is unbound, so it gets an ephemeral
     * local port. When sendDisconnect closes the socket, the blocked receive throws
     * SocketException, which ends the method silently.
     */
    private void receiveDataFromDCS() {
        try {
            Log.d("", "Hostname to connect  :" + host);
            Log.d("", "Connect status : " + m_status.toString());
            byte[] message;
            int fieldLength;

            IntentFilter filter = new IntentFilter("com.norlara.bluedvconnect.ACTION_UPDATE_REFLECTOR_STATUS");
            ContextCompat.registerReceiver(mainCTX, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

            m_status = DCSConnection.STATUS.W_LOGIN;
            IPAddress = InetAddress.getByName(host);
            clientSocket = new DatagramSocket();

            // The condition is checked only between packets, because receive blocks until data
            // arrives or the socket closes.
            while (m_status != DCSConnection.STATUS.STOPPED) {
                byte[] receiveData = new byte[1024];
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                clientSocket.receive(receivePacket);
                // Decodes the whole 1024-byte buffer, so the fixed substring offsets used for
                // voice packets stay in range.
                final String packetdata = new String(receivePacket.getData());
                byte[] data;

                fieldLength = receivePacket.getLength();
                data = new byte[fieldLength];
                System.arraycopy(receiveData, 0, data, 0, fieldLength);

                // Packets of two bytes or fewer are ignored.
                if (fieldLength > 2) {
                    switch (fieldLength) { // switch filed on fieldLenght
                        case 14:
                            Log.d("", "LEN 14");

                            // Bytes 10–12 of the 14-byte reply say whether the login was accepted
                            // or rejected.
                            String reply = new String(receivePacket.getData(), 10, 3);
                            if (reply.equals("ACK")) {
                                m_status = STATUS.CONNECTED;
                                connectionStatus(STATUS.CONNECTED);
                                updateReflector(getDestination());
                            }
                            if (reply.equals("NAK")) {
                                updateReflector("       ");
                                Log.d("", "Login Rejected");
                            }
                            break;

                        case 9:
                            break;

                        case 22:
                            Log.d("", "");
                            // Answers the keepalive with the callsign cut to 7 characters, the
                            // module, a space and the destination; resetting lastPingTime keeps
                            // checkConnectionStatus from logging in again.
                            message = (utils.rightPad(information.myDSTARCall.trim(), 7).substring(0, 7) + information.myDSTARCallModule + " "
                                    + destination).getBytes();
                            ping_back_timer(); //reset our ping timeout
                            send(message);
                            break;

                        case 100: // voice data
                            qsoStatus.rxUpdate();
                            // These offsets match the header built in makeFrame: 7+8+7+1+8 = 31
                            // for the 8-character call, followed by the 4-character suffix at
                            // 39–42.
                            String call = packetdata.substring(31, 39).trim();
                            String smallCall = packetdata.substring(39, 43).trim();
                            byte[] newAmbe = new byte[12];
                            byte[] slowDataV = new byte[3];
                            System.arraycopy(data, 46, newAmbe, 0, 12);
                            // The last 3 of the 12 voice bytes (packet bytes 55–57) go to the
                            // slow-data decoder.
                            System.arraycopy(newAmbe, 9, slowDataV, 0, 3);
                            slow.slowDavid(slowDataV);
                            // Decodes the little-endian id in the same byte order that
                            // session_id_byte uses.
                            int sessionID = ((data[43] & 0xFF) | ((data[44] & 0xFF) << 8));

                            if (sessionID != oldSessionID) {                                                        //only print header once
                                byte[] header = new byte[41];
                                System.arraycopy(data, 4, header, 0, 41);
                                updateCall(call, "/" + smallCall);
                                Log.d("", "Sending header");
                                lastheard.add(call);
                                bluetoothQueueOut.add(mmdvm.makeDSTARHeaderMMDVM(header));
                                // Makes processNumber expect this frame's own index. Example:
                                // index 0 gives (0-1)%20 = -1 in Java, so the expected index is 0;
                                // index 5 gives 4, so the expected index is 5.
                                lastNumber = (byte) (((data[45] - 1) % 20));
                                seenEnd = false;
                                status.setCallStatus(call);
                                status.setSmallCallStatus(smallCall);

                                oldSessionID = sessionID;
                            }
                            processNumber(data[45], newAmbe);
                            // Plain indices are 0–20, while a frame with the 0x40 end bit has a
                            // value of at least 64, so only end frames exceed 33.
                            if (data[45] > 33) {
                                seenEnd = true;
                                updateCall("        ", "    ");
                                bluetoothQueueOut.add(mmdvm.setDSTAREndQSO());
                                Log.d("", "End QSO detected by XOR");
                                lastNumber = (-1);
                                totalNetworkErrors = 0;
                                networkErrorStatus("0");
                                increment_session_id();
                                status.setCallStatus("        ");
                                status.setSmallCallStatus("    ");
                            }
                            // Refreshed on every voice frame so endQSOdetect can measure the
                            // silence that follows.
                            voiceTimer = System.currentTimeMillis();
                            break;

                        default:
                            Log.d("", "DCS Receive UNKNOWN LEN : " + fieldLength);
                            break;
                    }
                }

            }
        } catch (UnknownHostException ex) {
            Log.d("", "Unknown host exception");
            // A failed host lookup ends the receive thread and reports a localised error to the
            // UI.
            errorStatus(mainCTX.getResources().getString(R.string.host_hot_resolveable));
        } catch (SocketException se) {
        } catch (IOException e) {
            Log.d("", Objects.requireNonNull(e.getMessage()));
            errorStatus("ERROR: " + Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Queues an in-order frame directly and hands any other frame to the gap handler; either way
     * the received index becomes the new reference.
     */
    public void processNumber(byte recNumber, byte[] newAmbe) {
        int expectedNumber = calculateNextSequenceNumber();
        if (recNumber != expectedNumber) {
            handleMissingNumbers(expectedNumber, recNumber, newAmbe);
        } else {
            // The received number is the next in sequence.
            bluetoothQueueOut.add(mmdvm.makeDSTARVoiceMMDVM(newAmbe));
        }
        lastNumber = recNumber;

    }

    private int calculateNextSequenceNumber() {
        // Example: 20 wraps to 0, and -1 (no frame yet) gives 0.
        return (lastNumber + 1) % 21;
    }

    private void handleMissingNumbers(int expectedNumber, int recNumber, byte[] newAmbe) {
        int missingCount = 0;

        // Example of wrap-around: expected 19 and received 2 give 21-19+2 = 4 missing frames (19,
        // 20, 0, 1).
        if (recNumber < expectedNumber) {
            // Handle the case where recNumber is lower (for example 20 to 1).
            missingCount = 21 - expectedNumber + recNumber;
        } else {
            // Count the missing numbers.
            missingCount = recNumber - expectedNumber;
        }

        // A gap of 10 or more is only logged; neither filler frames nor the received frame are
        // queued, and the error count is unchanged.
        if (missingCount >= 10) {
            // If there are 10 or more consecutive missing numbers, it can't be
            // recovered.
            Log.d("missing6", "Too many missing numbers, can't recover: " + missingCount);
        } else {
            Log.d("missing6", "Missing numbers: " + missingCount);

            // Add empty ambe packages for the amount of missing packets
            for (int i = 0; i < missingCount; i++) {
                int missingIndex = (expectedNumber + i) % 21;

                Log.d("missing6", "Filling in missing number: " + missingIndex);


                if (information.fixUDPerrors) {
                    // Index 0 gets the sync frame and every other missing index a null frame; all
                    // fillers are queued only when fixUDPerrors is set.
                    if (missingIndex == 0) {
                        bluetoothQueueOut.add(mmdvm.makeDSTARVoiceMMDVM(MMDVM.SYNC_FRAME_DATA_BYTES));
                    } else {
                        bluetoothQueueOut.add(mmdvm.makeDSTARVoiceMMDVM(MMDVM.NULL_FRAME_DATA_BYTES));
                    }
                }
                Log.d("missing6", "Sequence corrected up to: " + recNumber);
            }
            totalNetworkErrors = totalNetworkErrors + missingCount;
            networkErrorStatus(Integer.toString(totalNetworkErrors));
            // This branch always has fewer than 10 missing frames, so when fixUDPerrors is set the
            // received frame is queued after its fillers; otherwise it is dropped.
            if (missingCount <= 10) {
                Log.d("missing6", "Sequence in order: " + recNumber);
                if (information.fixUDPerrors) {
                    bluetoothQueueOut.add(mmdvm.makeDSTARVoiceMMDVM(newAmbe));
                }
            }
        }
    }

    /**
     * Sends to the resolved reflector address and current port. Nothing is sent while the socket
     * does not exist, and send errors are logged rather than thrown.
     */
    public void send(byte[] data) {
        Log.d("", "Sending data to DCS len : " + data.length);

        try {
            if (clientSocket != null) {
                DatagramPacket sendPacket = new DatagramPacket(data, data.length, IPAddress, port);
                clientSocket.send(sendPacket);
            }
        } catch (IOException e) {
            Log.d("", "DCS send data IOerror : " + e);
        } catch (Exception e) {
            Log.d("", "DCS send data E error : " + e);
        }
    }

    private void updateCall(String call, String smallCall) {
        // The notification changes only when a builder has been set; the broadcast below is always
        // sent.
        if (notificationBuilder != null) {
            notificationBuilder.setContentText("Call: " + call + " Reflector " + destination);
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
        Intent intent = new Intent("com.norlara.bluedvconnect.UPDATE_CALL");
        intent.setPackage(mainCTX.getPackageName());
        intent.putExtra("call", call);
        intent.putExtra("callsmall", smallCall);

        mainCTX.sendBroadcast(intent);
    }

    private void updateReflector(String reflector) {
        Intent intent = new Intent("com.norlara.bluedvconnect.ACTION_UPDATE_REFLECTOR");
        intent.setPackage(mainCTX.getPackageName());
        intent.putExtra("reflector", reflector);
        mainCTX.sendBroadcast(intent);
    }

    private void connectionStatus(STATUS status) {
        Intent intent = new Intent("com.norlara.bluedvconnect.UPDATE_CONNECTION");
        intent.setPackage(mainCTX.getPackageName());
        // The enum is passed as a Serializable extra.
        intent.putExtra("status", status);

        mainCTX.sendBroadcast(intent);
    }

    private void errorStatus(String errorMessage) {
        Intent intent = new Intent("com.norlara.bluedvconnect.ACTION_UPDATE_ERROR_STATUS");
        intent.setPackage(mainCTX.getPackageName());
        intent.putExtra("error_status", errorMessage);
        mainCTX.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast with a different action and no extras.
     */
    private void connectionStatus() {
        Intent intent = new Intent("com.norlara.bluedvconnect.ACTION_UPDATE_REFLECTOR_STATUS2");
        intent.setPackage(mainCTX.getPackageName());
        mainCTX.sendBroadcast(intent);
    }

    private void networkErrorStatus(String errors) {
        // Stores the count in the shared status holder before telling the UI.
        status.setNetErr(errors);
        Intent intent = new Intent("com.norlara.bluedvconnect.ACTION_UPDATE_NETWORK_ERROR_STATUS");
        intent.setPackage(mainCTX.getPackageName());
        intent.putExtra("network_error_status", errors);
        mainCTX.sendBroadcast(intent);
    }

    /**
     * Passes the slow-data text to the UI; link_reflector sends an empty string to clear it.
     */
    private void sendMessage(String message) {
        Log.d("slow","Message : " + message);
        Intent intent = new Intent("com.norlara.bluedvconnect.ACTION_UPDATE_SLOW");
        intent.setPackage(mainCTX.getPackageName());
        intent.putExtra("MESSAGE", message);
        mainCTX.sendBroadcast(intent);
    }
}
