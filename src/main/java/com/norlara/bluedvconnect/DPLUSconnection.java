/*
 * Keeps a UDP link to a D-STAR reflector on port 20001. It relays received header and voice
 * datagrams to the radio queue and sends the local headers, voice frames and end frames out. link
 * must run first so mmdvm and qsoStatus are set; link_reflector then starts a thread running
 * receiveDataFromDPLUS, which opens the socket, starts a 5 s ping timer and a 30 ms end-of-call
 * timer, and dispatches each datagram by its length. Connection state lives in the shared
 * DCSConnection.m_status, which the receive loop, the ping timer and unlink_reflector all read and
 * write. Setting it to STOPPED and closing the socket ends the loop, and status changes reach the
 * interface as package-scoped broadcasts.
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
import java.util.Arrays;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class DPLUSconnection {
    private static final int NOTIFICATION_ID = 1;
    private String host;
    private int port;
    private Thread dplusThread;

    /**
     * Stream id (datagram bytes 14-15) of the last header accepted for the current destination;
     * received voice and end datagrams are handled only when their bytes 14-15 match it.
     */
    private final byte[] selectedStream = new byte[2];
    /**
     * Stream id of the previously accepted header; a difference from selectedStream marks a new
     * transmission, so the header goes to the radio once per stream.
     */
    private byte[] selectedOldStream = new byte[]{0, 0};

    /**
     * Time of the last voice datagram for the selected stream, written by the receive thread and
     * read every 30 ms by endQSOdetect on the timer thread.
     */
    private long voiceTimer = 0;

    private String destination = "REF707 C";
    /**
     * Outgoing stream id, written low byte first into bytes 14-15 of every outgoing header, voice
     * and end frame; replaced by a random value from 1 to 4000 after a received call ends.
     */
    private int session_id_int = 12345; // will be overriden
    private InetAddress IPAddress;
    private DatagramSocket clientSocket;
    private Timer pingTimer = null;
    private Timer qsoTimer = null;

    /**
     * Time of the last ping reply; when checkConnectionStatus finds more than PING_TIMEOUT ms
     * since then, the link falls back to W_LOGIN and login is resent.
     */
    private long lastPingTime = 0;
    private final int PING_TIMEOUT = 20000;

    private Context mainCTX;
    private MMDVM mmdvm;
    private QSOStatus qsoStatus;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private slowData slow;
    /**
     * Set once endQSOdetect has handled the current silence, so the end actions run once per gap
     * rather than on every 30 ms tick.
     */
    private boolean seenEnd = true;
    /**
     * Sequence counter from 0 to 20 stamped into byte 16 of outgoing voice frames; the value 0
     * makes makeVoiceFrame send headers first.
     */
    private int smallCounter=0;
    private int syncNumber=0;
    private boolean seenNewQso=false;

    /**
     * Received voice frames counted as missing in the current stream; reset when the stream ends.
     */
    private int totalNetworkErrors=0;
    /**
     * Sequence number of the previous received voice frame; -1 makes the next expected number 0.
     */
    private int lastNumber = -1;

    /**
     * Keeps the context for broadcasts and receiver registration; link must still be called before
     * any datagram arrives.
     */
    public DPLUSconnection(Context c) {
        mainCTX = c;
        slow = new slowData(mainCTX);
    }

    public String getDestination() {
        return destination;
    }


    /**
     * Must run before link_reflector, because the receive loop calls mmdvm and qsoStatus on every
     * header and voice datagram.
     */
    public void link(MMDVM mmdvmcon, QSOStatus s) {
        mmdvm = mmdvmcon;
        qsoStatus = s;
    }

    /**
     * Runs checkConnectionStatus on a daemon timer thread, first after 100 ms and then every 5000
     * ms; these ticks drive login retries, authorisation retries and timeout detection.
     */
    private void startPingTimer() {
        Log.d("dplus", "Start Ping timer");
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                checkConnectionStatus();
            }
        };
        pingTimer = new Timer("DPLUSPingTimer", true);
        pingTimer.scheduleAtFixedRate(timerTask, 100, 5000);
    }

    /**
     * Polls endQSOdetect every 30 ms, starting after 10 ms, so a stream that stops without an end
     * datagram is still closed within about half a second.
     */
    private void startQSOTimer() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                endQSOdetect();
            }
        };
        qsoTimer = new Timer("", true);
        qsoTimer.scheduleAtFixedRate(timerTask, 10, 30);
    }

    /**
     * Cancelling and nulling lets a later start create a fresh Timer, since a cancelled
     * java.util.Timer cannot be scheduled again.
     */
    private void stopPingTimer() {
        Log.d("dplus", "Stop Ping timer");
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
    }

    private void stopQSOTimer() {
        if (qsoTimer != null) {
            qsoTimer.cancel();
            qsoTimer = null;
        }
    }

    /**
     * Treats more than 500 ms without a matching voice datagram as the end of a call. Example:
     * last voice at t=1000 and a tick at t=1530 give 530 > 500; if seenEnd is false, a new session
     * id is chosen, the call display is blanked and the outgoing counter is reset. A tick within
     * 500 ms of new voice clears seenEnd again.
     */
    private void endQSOdetect() {
        long endTime = System.currentTimeMillis();
        long timeDiff = endTime - voiceTimer;
        if (timeDiff > 500) { // no voice for more than 500 ms
            if (seenEnd == false) {
                Log.d("DPLUS", "DPLUS: endQSOdetect > 500");
                increment_session_id(); // next streamID for next call
                seenEnd = true;
                updateCall("       ", "    ");
                smallCounter = 0;
            }
        } else {
            seenEnd = false;
        }
    }


    /**
     * Sets the target, fixes the port at 20001 and starts the receive thread; the empty message
     * clears earlier slow-data text such as the busy notice. destination should have 8 characters,
     * because makeControlFrame reads its indices 0 to 7 and header matching compares 8-character
     * fields.
     */
    public void link_reflector(String reflector, String hostname) {
        Log.d("DPLUS", "LINK:DPLYS::: [" + reflector + "] hostname : " + hostname);
        destination = reflector;
        host = hostname;
        port = 20001;
        startReceiving();
       sendMessage("");
    }

    /**
     * Setting STOPPED before closing the socket makes the receive loop exit, since close unblocks
     * receive with a SocketException that is caught silently. stopServer also unregisters the
     * receiver that receiveDataFromDPLUS registered, so this call follows a started link.
     */
    public void unlink_reflector() {
        Log.d("dplus", "unlink_reflector!!!!!!!!!!!!!!!!");
        stopPingTimer();
        DCSConnection.m_status = DCSConnection.STATUS.STOPPED;
        stopServer();
        connectionStatus(DCSConnection.m_status);
        stopQSOTimer();
        // A blank destination means no later header matches the old reflector.
        destination = "        ";
        if(dplusThread != null) {
            dplusThread.interrupt();
        }
    }

    private void stopServer() {
        if (clientSocket != null) {
            clientSocket.close();
            clientSocket = null;
        }
        mainCTX.unregisterReceiver(receiver);
    }

    /**
     * Sends the unlink datagram, waits at most 1 s for it, then marks the link STOPPED and blanks
     * the call and reflector displays. The socket stays open here. The receive thread also calls
     * this when the reflector answers BUSY.
     */
    public void sendDisconnect() {
        // Same as the login packet except the last byte is 0 instead of 1.
        byte[] _disconnect = new byte[]{0x05, 0x00, 0x18, 0x00, 0x00};
        Log.d("dplus", "sendDisconnect");
        Thread unlink = new Thread(new Runnable() {
            public void run() {
                send(_disconnect);
            }
        });
        unlink.start();
        try {
            unlink.join(1000); // unlink_reflector closes the socket next
        } catch (InterruptedException ignored) {
        }
        DCSConnection.m_status = DCSConnection.STATUS.STOPPED;
        connectionStatus(DCSConnection.m_status);
        stopPingTimer();
        stopQSOTimer();
        updateCall("        ", "    ");
        updateReflector("        ");
    }

    /**
     * Sent on each ping tick while the status is W_LOGIN; a 5-byte reply whose last byte is 1
     * moves the link on to authorisation.
     */
    private void writeLogin() {
        Log.d("DPLUS", "DPLUS: Login");
        byte[] _login = new byte[]{0x05, 0x00, 0x18, 0x00, 0x01};
        send(_login);
    }

    /**
     * The status is set to W_LOGIN after the thread starts; the ping timer's first tick, 100 ms
     * after the socket opens, then sends the login.
     */
    private void startReceiving() {
        Log.d("DPLUS", "Start receiving");
        Log.d("DPLUS", "Hostname to connect  :" + host);
        dplusThread = new Thread(() -> {
            receiveDataFromDPLUS();
        });
        dplusThread.start();
        DCSConnection.m_status = DCSConnection.STATUS.W_LOGIN;
    }

    /**
     * Refreshing this timestamp is what keeps checkConnectionStatus from declaring a timeout.
     */
    private void ping_back_timer() {
        lastPingTime = System.currentTimeMillis();
    }

    /**
     * Answers a 3-byte reflector ping and also runs once after a successful login, so the timeout
     * clock starts at connection time.
     */
    private void ping_back() {
        Log.d("dplus", "ping_back");
        byte[] _ping = {0x03, 0x60, 0x00};
        send(_ping);
        ping_back_timer();
    }

    /**
     * Builds the 28-byte authorisation packet. The first byte is the packet length, bytes 4 to 19
     * start as zero padding that the trimmed own callsign overwrites from byte 4 onward, and bytes
     * 20 to 27 are fixed. Each 5 s tick resends it while the status stays W_AUTHORISATION, until
     * the 8-byte login reply arrives.
     */
    private void writeAuthorisation() {
        Log.d("DPLUS", "DPLUS: Auth");
        byte[] _auth = new byte[28];
        _auth[0] = 28;
        _auth[1] = (byte) 0xc0;
        _auth[2] = 0x04;
        _auth[3] = 0x00;
        _auth[4] = 0x00;
        _auth[5] = 0x00;
        _auth[6] = 0x00;
        _auth[7] = 0x00;

        _auth[8] = 0x00;
        _auth[9] = 0x00;
        _auth[10] = 0x00;
        _auth[11] = 0x00;
        _auth[12] = 0x00;
        _auth[13] = 0x00;
        _auth[14] = 0x00;
        _auth[15] = 0x00;
        _auth[16] = 0x00;
        _auth[17] = 0x00;
        _auth[18] = 0x00;
        _auth[19] = 0x00;

        _auth[20] = 0x44;
        _auth[21] = 0x56;
        _auth[22] = 0x30;
        _auth[23] = 0x31;
        _auth[24] = 0x39;
        _auth[25] = 0x39;
        _auth[26] = 0x39;
        _auth[27] = 0x39;

        String trimmedMyCall = information.myDSTARCall.trim(); // trim those
        for (int i = 0; i < trimmedMyCall.length(); i++) { // put them into place
            _auth[i + 4] = (byte) trimmedMyCall.charAt(i); // _auth from position 4
        }
        send(_auth);
    }

    /**
     * Runs on dplusThread for the life of the link. It registers the status receiver, resolves
     * host, opens an unbound datagram socket and starts both timers, then blocks on receive. Each
     * datagram is dispatched by length: 58 header, 29 voice, 32 end, 8 login reply, 5 connect
     * reply, 3 ping. Datagrams of 2 bytes or fewer and all other lengths are ignored. The stop
     * status is checked only between datagrams, so stopping depends on the socket being closed.
     */
    public void receiveDataFromDPLUS() {
        Log.d("DPLUS", "Connecting DPLUS");
        IntentFilter filter = new IntentFilter("com.norlara.bluedvconnect.ACTION_UPDATE_REFLECTOR_STATUS");
        ContextCompat.registerReceiver(mainCTX, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        try {
            IPAddress = InetAddress.getByName(host);
            clientSocket = new DatagramSocket();
            startPingTimer();
            startQSOTimer();

            while (DCSConnection.m_status != DCSConnection.STATUS.STOPPED) {
                // A fresh 1024-byte buffer for each datagram; data then holds only the received
                // length.
                byte[] receiveData = new byte[1024];
                DatagramPacket receivePacket = new DatagramPacket(receiveData,
                        receiveData.length);
                clientSocket.receive(receivePacket);
                String sentence = new String(receivePacket.getData());
                int len = receivePacket.getLength();
                byte[] data = new byte[len];
                System.arraycopy(receiveData, 0, data, 0, len);


                if (len > 2) {
                    switch (len) {
                        case 58: // header
                            byte[] _chopped_header = new byte[38]; // from 20, call fields
                            byte[] _chopped_for_radio = new byte[41]; // from 17, header for the radio

                            System.arraycopy(data, 20, _chopped_header, 0, 36);
                            System.arraycopy(data, 17, _chopped_for_radio, 0, 41);

                            // Offsets in headerText are relative to datagram byte 20: 0-7 and 8-15
                            // are the two 8-character fields compared with destination, 16-22 and
                            // 24-30 are seven-character calls, and 32-35 is the 4-character
                            // suffix.
                            String headerText = new String(_chopped_header);

                            String check_dest = headerText.substring(0, 8);
                            String check_depa = headerText.substring(8, 16);
                            String call_from_radio = headerText.substring(16, 23);
                            String call_dest_from_radio = headerText.substring(24, 31);
                            String call_from_radio_last4 = headerText.substring(32, 36);

                          Log.d("DPLUS", "DPLUS: from: ["+check_dest+""+destination+"]"+" Departure ["+check_depa+""+call_dest_from_radio+"]");
                            if ((check_dest.equals(destination) || (check_depa.equals(destination)))) { // header for current dest
                                // find out which call
                                System.arraycopy(data, 14, selectedStream, 0, 2); // 14-15 stream

                                utils.printWiresharkStyle(selectedStream);
                                utils.printWiresharkStyle(selectedOldStream);

                                if (!Arrays.equals(selectedStream, selectedOldStream)) { // IF has changed, so new stream
                                    Log.d("dplus", "Send Header!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                                    // Only on a new stream id: show the caller, queue the radio
                                    // header built from datagram bytes 17 to 57 and add the call
                                    // to lastheard. Repeated headers of the same stream only
                                    // refresh the status fields below.
                                    updateCall(call_dest_from_radio, "/" + call_from_radio_last4);
                                    bluetoothQueueOut.add(mmdvm.makeDSTARHeaderMMDVM(_chopped_for_radio)); // send the header
                                    lastheard.add(call_dest_from_radio);
                                    seenNewQso = true;
                                }
                                // Stored after the comparison, so the next header of the same
                                // stream compares equal.
                                System.arraycopy(selectedStream, 0, selectedOldStream, 0, 2); // store again
                                status.setCallStatus(call_dest_from_radio);
                                status.setSmallCallStatus("/" + call_from_radio_last4);
                            }
                            break;
                        // Voice datagram: the 12 bytes from offset 17 are forwarded, and byte 16
                        // is the sequence number checked by processNumber. Frames from other
                        // streams are dropped.
                        case 29:
                            if (selectedStream[0] == data[14]) {
                                if (selectedStream[1] == data[15]) {
                                    voiceTimer = System.currentTimeMillis();
                                }
                            }

                            if (selectedStream[0] == data[14]) {
                                if (selectedStream[1] == data[15]) {


                                    // Only frames of the selected stream refresh rx status, feed
                                    // slowData and reach the radio.
                                    qsoStatus.rxUpdate();
                                    byte[] _ambe = new byte[12];
                                    byte[] _slowdata = new byte[3];
                                    System.arraycopy(data, 17, _ambe, 0, 12);
                                    // The last 3 of the 12 bytes are the slow data.
                                    System.arraycopy(_ambe, 9, _slowdata, 0, 3);

                                    slow.slowDavid(_slowdata);

                                    // sync pattern in the slow data bytes
                                    if(_ambe[9]==0x55&&_ambe[10]==0x2d&&_ambe[11]==0x16) {
                                        // Records the sequence position where the sync pattern
                                        // appeared.
                                        Log.d("missing","Found sync on position : "+data[16]);
                                        syncNumber = data[16];
                                    }


                                    // processNumber runs before the end test below, so a frame
                                    // with an out-of-range number is still sequence-checked and
                                    // becomes lastNumber.
                                    processNumber(data[16],_ambe);
                                        // Normal sequence positions are 0 to 20. A counter
                                        // carrying the 0x40 bit, as sendEndFrame writes it, lands
                                        // here; for example 0x40|5 = 69. It is treated as the end
                                        // of the stream: the error count is reset, a new outgoing
                                        // session id is chosen and the call status is blanked.
                                        if (data[16]>21 ) {
                                            lastNumber=-1;
                                            totalNetworkErrors=0;
                                            networkErrorStatus("0");
                                            increment_session_id(); // next streamID for next call
                                            status.setCallStatus("        ");
                                            status.setSmallCallStatus("    ");
                                            networkErrorStatus(Integer.toString(totalNetworkErrors));
                                        }


                                }
                            }
                            break;
                        case 32: // voice end
                            // Only an end datagram for the selected stream ends the call on the
                            // radio and resets sequence tracking, so the next stream starts by
                            // expecting 0.
                            if (selectedStream[0] == data[14])
                                if (selectedStream[1] == data[15]) {
                                    updateCall("        ", "    ");
                                    Log.d("DPLUS", "DPLUS: End seen in len 32 ");

                                    bluetoothQueueOut.add(mmdvm.setDSTAREndQSO());
                                    status.setCallStatus("        ");
                                    status.setSmallCallStatus("    ");
                                    lastNumber=-1;
                                    totalNetworkErrors=0;
                                    networkErrorStatus(Integer.toString(totalNetworkErrors));
                                }
                            break;
                        case 10:
                            Log.d("DPLUS", "DPLUS: End seen in len 10 ");
                            break;
                        case 8: // login reply
                            Log.d("DPLUS", "DPLUS: Logged in :" + sentence);
                                byte[] _taken = new byte[4]; // login status, BUSY when refused
                                System.arraycopy(data, 4, _taken, 0, 4);
                                String busys = new String(_taken);
                                Log.d("DPLUS","Login status : "+busys);

                                // On BUSY the user is told, and sendDisconnect runs on this
                                // receive thread, blocking it for up to 1 s; break skips the
                                // connected path.
                                if(busys.equals("BUSY")) {
                                    updateReflector("BUSY!");
                                    sendMessage(mainCTX.getResources().getString(
                                            R.string.reflector_busy));
                                    sendDisconnect();
                                    break;
                                }

                            // Otherwise the link is up: clear any message, mark CONNECTED, show
                            // the reflector and ping back so the timeout clock starts.
                            sendMessage("");
                            DCSConnection.m_status = DCSConnection.STATUS.CONNECTED;
                            connectionStatus(DCSConnection.m_status);
                            updateReflector(getDestination());
                            ping_back();
                            break;
                        // Connect reply. A last byte of 1 accepts the login and moves to
                        // authorisation, whose packet is sent now and then on each ping tick. A
                        // last byte of 0 marks DISCONNECTED; after that the ping timer sends
                        // nothing until the 20 s timeout sets W_LOGIN again.
                        case 5:
                            if ((data[4] & 0xff) == 1) {
                                Log.d("DPLUS", "DPLUS: Give DPLUS NOW SEND LOGIN!!!!!!!!!!!!!!!!!!!");
                                writeAuthorisation();
                                DCSConnection.m_status = DCSConnection.STATUS.W_AUTHORISATION;
                                connectionStatus(DCSConnection.m_status);
                                updateReflector(getDestination());
                            }
                            if ((data[4] & 0xff) == 0) {
                                Log.d("DPLUS", "DPLUS: Give DPLUS NOW SEND LOGOUT!!!!!!!!!!!!!!!!!!!!!");
                                DCSConnection.m_status = DCSConnection.STATUS.DISCONNECTED;
                                connectionStatus(DCSConnection.m_status);
                            }
                            break;
                        // Reflector ping: reply, which refreshes the timeout clock, and
                        // rebroadcast the current status.
                        case 3:
                            Log.d("DPLUS", "DPLUS: ping from reflector");
                            ping_back();
                            connectionStatus(DCSConnection.m_status);
                            break;

                        default:
                            break;
                    }
                }
            }

        } catch (UnknownHostException e) {
            // Name resolution failed, so the socket, timers and loop were never started.
            Log.d("dplus", "Unknown host exception");
            errorStatus(mainCTX.getResources().getString(R.string.host_hot_resolveable));
        } catch (SocketException e) { // socket closed when stopping
        } catch (Exception e) {
            // Any other failure ends the receive thread and is shown as an error; a
            // SocketException from closing the socket on stop ends it silently instead.
            Log.d("dplus", "Exception :" + e.getMessage());
            errorStatus("ERROR" + e.getMessage());
        }
    }



    /**
     * Compares each received sequence number with the one after lastNumber. A frame in order goes
     * straight to the radio queue; otherwise handleMissingNumbers decides on fillers. Either way
     * lastNumber becomes the received value, so a gap is counted only once. Example: lastNumber 7
     * and received 8 is queued directly; a received 10 instead counts two missing.
     */
    public void processNumber(byte currentNumber,byte _ambe[]) {

        int expectedNumber = calculateNextSequenceNumber();
        if (currentNumber != expectedNumber) {
            handleMissingNumbers(expectedNumber, currentNumber,_ambe);
        } else {
            bluetoothQueueOut.add(mmdvm.makeDSTARVoiceMMDVM(_ambe));
        }
        lastNumber = currentNumber; // Update the last number
    }

    /**
     * Wraps modulo 21: a lastNumber of 20 gives 0, and the initial -1 also gives 0.
     */
    private int calculateNextSequenceNumber() {
        return (lastNumber + 1) % 21;
    }

    /**
     * Counts the skipped positions, wrapping past 20. Example: expected 19 and received 2 give
     * (21-19)+2 = 4, which are positions 19, 20, 0 and 1. With fixUDPerrors on, each skipped
     * position gets a null frame, except position 0, which gets the sync frame, and then the
     * received frame is queued. With it off, neither fillers nor the received frame are queued.
     * Gaps of 10 or more are only logged and not counted.
     */
    private void handleMissingNumbers(int expectedNumber, int currentNumber,byte _ambe[]) {
        int missingCount = 0;
        if (currentNumber < expectedNumber) {
            // Account for wrap-around
            missingCount = (21 - expectedNumber) + currentNumber;
            Log.d("missing6", "missingCount = (21 - expected) + actual; " + missingCount);
        } else {
            missingCount = currentNumber - expectedNumber;
            Log.d("missing6", "missingCount = actual - expected; " + missingCount);
        }
        if (missingCount < 10) {
            Log.d("missing6", "Missing numbers: " + missingCount);
            for (int i = 0; i < missingCount; i++) {
                int missingNumber = (expectedNumber + i) % 21;  // Ensure the wrap-around is handled properly
                Log.d("missing6", "Filling in missing number: " + missingNumber);
                if (information.fixUDPerrors) {
                    if (missingNumber == 0) {
                        bluetoothQueueOut.add(mmdvm.makeDSTARVoiceMMDVM(MMDVM.SYNC_FRAME_DATA_BYTES));
                        Log.d("missing6", "Filling SYNC_FRAME_DATA_BYTES");
                    } else {
                        bluetoothQueueOut.add(mmdvm.makeDSTARVoiceMMDVM(MMDVM.NULL_FRAME_DATA_BYTES));
                        Log.d("missing6", "Filling NULL_FRAME_DATA_BYTES");
                    }

                }
                Log.d("missing6", "Sequence corrected up to: " + currentNumber);
            }
            // Counted whether or not fixUDPerrors is on; the running total goes to status and is
            // broadcast.
            totalNetworkErrors = totalNetworkErrors + missingCount;
            networkErrorStatus(Integer.toString(totalNetworkErrors));


            if (missingCount <= 10) {
                Log.d("missing6", "Sequence in order: " + currentNumber);
                if (information.fixUDPerrors) {
                    bluetoothQueueOut.add(mmdvm.makeDSTARVoiceMMDVM(_ambe));
                }
            }


        } else {
            Log.d("missing6", "Too many missing numbers, can't recover: " + missingCount);
        }
    }

    /**
     * Ping timer tick. It rebroadcasts the status, then forces W_LOGIN in any state if there has
     * been no ping reply for over 20000 ms; because lastPingTime starts at 0, the first tick
     * always takes that path. W_LOGIN resends login and W_AUTHORISATION resends authorisation on
     * every 5 s tick; other states send nothing.
     */
    private void checkConnectionStatus() {
        long round_trip = System.currentTimeMillis();

        Log.d("dplus", "checkConnectionStatus : " + (round_trip - lastPingTime));
        connectionStatus(DCSConnection.m_status);
        if((round_trip-lastPingTime)>PING_TIMEOUT) {
            DCSConnection.m_status = DCSConnection.STATUS.W_LOGIN;
        }

        switch (DCSConnection.m_status) {
            case STOPPED:
                break;
            case CONNECTED:
                break;
            case W_LOGIN:
                writeLogin();
                break;
            case W_AUTHORISATION:
                writeAuthorisation();
                break;
            default:
                break;
        }

    }

    /**
     * Picks a new outgoing stream id from 1 to 4000 using a new Random each time.
     */
    public void increment_session_id() {
        Random r = new Random();
        this.session_id_int = r.nextInt(4000) + 1; // 1 is min and 4000 max number
    }

    /**
     * Splits session_id_int low byte first. Example: 1000 = 0x03E8 gives {0xE8, 0x03}; values up
     * to 4000 always fit in the two bytes.
     */
    public byte[] session_id_byte() {
        // seteza streamid din int
        byte[] session_id_byte = {
                (byte) (session_id_int & 0xFF),

                (byte) ((session_id_int >> 8) & 0xFF)
        };
        return session_id_byte;
    }

    /**
     * Builds and sends the 58-byte outgoing header. It holds a fixed prefix, the session id in
     * bytes 14-15, a flag at 16, the destination at 20-27, the own call with its module at 28-35,
     * a CQCQCQ field at 36-43, the radio call at 44-51 and its suffix at 52-55, then the CRC.
     * makeVoiceFrame sends it twice at each counter wrap.
     */
    public void makeControlFrame() {
        byte[] controlFrame = new byte[58];


        controlFrame[0] = 58;
        controlFrame[1] = (byte) 0b10000000;

        controlFrame[2] = 0x44; // D
        controlFrame[3] = 0x53; // S
        controlFrame[4] = 0x56; // V
        controlFrame[5] = 0x54; // T
        controlFrame[6] = 0x10;
        controlFrame[7] = 0x00;
        controlFrame[8] = 0x00;
        controlFrame[9] = 0x00;
        controlFrame[10] = 0x20;
        controlFrame[11] = 0x00;
        controlFrame[12] = 0x02;
        controlFrame[13] = 0x01;


        controlFrame[14] = this.session_id_byte()[0];
        controlFrame[15] = this.session_id_byte()[1];
        controlFrame[16] = (byte) 0x80; // controll frame

        controlFrame[17] = 0x00;
        controlFrame[18] = 0x00;
        controlFrame[19] = 0x00;


        String controlDest = utils.rightPad(destination, 8); // 8 chars
        controlFrame[20] = (byte) controlDest.charAt(0);
        controlFrame[21] = (byte) controlDest.charAt(1);
        controlFrame[22] = (byte) controlDest.charAt(2);
        controlFrame[23] = (byte) controlDest.charAt(3);
        controlFrame[24] = (byte) controlDest.charAt(4);
        controlFrame[25] = (byte) controlDest.charAt(5);
        controlFrame[26] = (byte) controlDest.charAt(6);
        controlFrame[27] = (byte) controlDest.charAt(7);

        String controlDepa = utils.rightPad(information.myDSTARCall, 8); // 8 chars
        controlFrame[28] = (byte) controlDepa.charAt(0);
        controlFrame[29] = (byte) controlDepa.charAt(1);
        controlFrame[30] = (byte) controlDepa.charAt(2);
        controlFrame[31] = (byte) controlDepa.charAt(3);
        controlFrame[32] = (byte) controlDepa.charAt(4);
        controlFrame[33] = (byte) controlDepa.charAt(5);
        controlFrame[34] = (byte) controlDepa.charAt(6);
        controlFrame[35] = (byte) information.myDSTARCallModule;


        //---------------------------------------------------------------------------
        controlFrame[36] = (byte) 'C';
        controlFrame[37] = (byte) 'Q';
        controlFrame[38] = (byte) 'C';
        controlFrame[39] = (byte) 'Q';

        controlFrame[40] = (byte) 'C';
        controlFrame[41] = (byte) 'Q';
        controlFrame[42] = (byte) ' ';
        controlFrame[43] = (byte) ' ';

        // callFromRadioSmall needs at least 4 characters here or charAt throws; the padded loop
        // below then rewrites bytes 52-54.
        controlFrame[52] = (byte) information.callFromRadioSmall.charAt(0);
        controlFrame[53] = (byte) information.callFromRadioSmall.charAt(1);
        controlFrame[54] = (byte) information.callFromRadioSmall.charAt(2);
        controlFrame[55] = (byte) information.callFromRadioSmall.charAt(3);
        controlFrame[56] = 0x00; // CRC then padding
        controlFrame[57] = 0x0b; // CRC then padding

        // Rewrites bytes 20-27 from the raw destination, so destination must have at least 8
        // characters.
        for (int i = 0; i <= 7; i++) { // set repeater call
            controlFrame[i + 20] = (byte) destination.charAt(i);
        }
        String radioCall = utils.rightPad(information.callFromRadio.trim(),8);
        for (int i = 0; i <= 7; i++) { // set from dongle
            controlFrame[i + 44] = (byte) radioCall.charAt(i);
        }

        String radioCallSmall = utils.rightPad(information.callFromRadioSmall.trim(),4);
        for (int i = 0; i < 3; i++) { // set from dongle last 4 of call
            controlFrame[i + 52] = (byte) radioCallSmall.charAt(i);
        }
        Log.d("ISSUE","Call1 ["+radioCall+"]");
        Log.d("ISSUE","Call2 ["+information.callFromRadio+"]");



        //------------------------------calculate CRC--------------------
        byte[] header = new byte[41]; // header from 17 to 57
        // The CRC covers header bytes 0 to 38, which are frame bytes 17 to 55, and is stored low
        // byte first in bytes 56 and 57, replacing the placeholders set above.
        System.arraycopy(controlFrame, 17, header, 0, 41);
        int crc = utils.crc16DSTAR(header, 39);
        controlFrame[56] = (byte) crc;
        controlFrame[57] = (byte) (crc >> 8);

        Log.d("DPLUS", "Sending header to internet "); utils.printWiresharkStyle(controlFrame);
        send(controlFrame);


    }

    /**
     * Wraps 12 AMBE bytes into a 29-byte voice frame stamped with the session id and smallCounter.
     * When smallCounter is 0, which happens on the first frame after sendEndFrame and on every
     * 21st frame after that, two headers are sent before the frame. Example: a frame sent with
     * counter 20 wraps the counter to 0, so the next frame is preceded by headers.
     */
    public void makeVoiceFrame(byte _ambe[])  {
        byte[] ambeFrame = new byte[29];

        ambeFrame[0] = 29;
        ambeFrame[1] = (byte) 0b10000000;

        ambeFrame[2] = 0x44; // D
        ambeFrame[3] = 0x53; // S
        ambeFrame[4] = 0x56; // V
        ambeFrame[5] = 0x54; // T
        ambeFrame[6] = 0x20;
        ambeFrame[7] = 0x00;
        ambeFrame[8] = 0x00;
        ambeFrame[9] = 0x00;
        ambeFrame[10] = 0x20; // voice frame
        ambeFrame[11] = 0x00;
        ambeFrame[12] = 0x02;
        ambeFrame[13] = 0x01;
        ambeFrame[14] = this.session_id_byte()[0];
        ambeFrame[15] = this.session_id_byte()[1]; // stream

        ambeFrame[16] = (byte) smallCounter; // counter (0-20) set in arrayplace: 16

        System.arraycopy(_ambe, 0, ambeFrame, 17, 12); // packet the ambe in

                if ((smallCounter & 0xFF) == 0) {
                    makeControlFrame();
                    makeControlFrame();
                }


        if (++smallCounter == 21) smallCounter = 0;

        qsoStatus.txUpdate();

        send(ambeFrame);



    }

    /**
     * Sends the 32-byte end datagram with the current counter ORed with 0x40, so counter 5 gives
     * 0x45. It then resets smallCounter so the next transmission starts with headers.
     */
    public void sendEndFrame() {
        Log.d("DPLUS", "DPLUS END FRAME TO INTERNET");

        byte[] endFrame = new byte[]{(byte) 0x20, (byte) 0x80, 0x44, 0x53, 0x56, 0x54, 0x20, 0x00, (byte) 0x81, 0x00,
                0x20, 0x00, 0x01, 0x02, this.session_id_byte()[0], this.session_id_byte()[1],
                (byte) ((0x40 | smallCounter)), 0x55, (byte) 0xC8, 0x7A, 0x55, 0x55, 0x55, 0x55,
                0x55, 0x55, 0x55, 0x55, 0x55, 0x25, 0x1A, (byte) 0xC6}; // counter with end-of-stream bit 0x40

        send(endFrame);
        smallCounter = 0;
    }

    /**
     * Sends one datagram to the resolved reflector address and port. It does nothing when the
     * socket is null and only logs send failures, so callers never see an error.
     */
    public void send(final byte[] data) {
        try {
            if (clientSocket != null) {
                DatagramPacket sendPacket = new DatagramPacket(data,
                        data.length, IPAddress, port);
                clientSocket.send(sendPacket);
                utils.printWiresharkStyle(data);
            } else {
                Log.d("dplus", "clientSock == null");
            }

        } catch (IOException e) {
            Log.e("DPLUS", "DPLUS IOException send data : " + e);
        } catch (Exception e) {
            Log.e("DPLUS", "DPLUS Exception send data : " + e);
        }
    }

    /**
     * Like the other broadcast helpers below, it sets the package so only this app receives the
     * intent; callers blank the display by passing spaces.
     */
    private void updateCall(String c, String csmall) {
        Intent intent = new Intent("com.norlara.bluedvconnect.UPDATE_CALL");
        intent.setPackage(mainCTX.getPackageName());
        intent.putExtra("call", c);
        intent.putExtra("callsmall", csmall);
        mainCTX.sendBroadcast(intent);
    }

    private void updateReflector(String reflector) {
        Intent intent = new Intent("com.norlara.bluedvconnect.ACTION_UPDATE_REFLECTOR");
        intent.setPackage(mainCTX.getPackageName());
        intent.putExtra("reflector", reflector);
        mainCTX.sendBroadcast(intent);
    }

    /**
     * The enum status travels as a Serializable extra under the key status.
     */
    private void connectionStatus(DCSConnection.STATUS connectionStatus) {
        Intent intent = new Intent("com.norlara.bluedvconnect.UPDATE_CONNECTION");
        intent.setPackage(mainCTX.getPackageName());
        intent.putExtra("status", connectionStatus);
        mainCTX.sendBroadcast(intent);
    }

    private void errorStatus(String s) {
        Intent intent = new Intent("com.norlara.bluedvconnect.ACTION_UPDATE_ERROR_STATUS");
        intent.setPackage(mainCTX.getPackageName());
        intent.putExtra("error_status", s);
        mainCTX.sendBroadcast(intent);
    }

    /**
     * Updates the shared status object directly as well as broadcasting the count.
     */
    private void networkErrorStatus(String s) {
        status.setNetErr(s);
        Intent intent = new Intent("com.norlara.bluedvconnect.ACTION_UPDATE_NETWORK_ERROR_STATUS");
        intent.setPackage(mainCTX.getPackageName());
        intent.putExtra("network_error_status", s);
        mainCTX.sendBroadcast(intent);
    }

    private void sendMessage(String message) {
        Log.d("slow", "Message : " + message);
        Intent intent = new Intent("com.norlara.bluedvconnect.ACTION_UPDATE_SLOW");
        intent.setPackage(mainCTX.getPackageName());
        intent.putExtra("MESSAGE", message);
        mainCTX.sendBroadcast(intent);
    }

    /**
     * Registered in receiveDataFromDPLUS and unregistered in stopServer; answers a status request
     * by rebroadcasting the current destination.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("com.norlara.bluedvconnect.ACTION_UPDATE_REFLECTOR_STATUS")) {
                updateReflector(getDestination());
            }
        }
    };


}
