/*
 * Speaks short status messages to the radio as prerecorded voice frames. A background thread loads
 * the raw resource into memory. playString maps each character to a clip of 9-byte frames and
 * queues them as 12-byte frames carrying sync or slow-data bytes. pushAMBEtoRadio then sends a
 * header and one frame every 20 ms through productSelector. The static queue is the state these
 * steps share, and it also acts as a busy flag, because playString refuses new text while the
 * queue holds frames; a message is abandoned as soon as the status reports RX.
 */
package com.norlara.bluedvconnect;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

public class playAMBEfiles {

    /**
     * Shared by all instances and by the static emptyQueue, and capped at 5000 frames. While it is
     * non-empty, a message is prepared or being sent.
     */
    private final static ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<byte[]>(5000);
    Context context;
    /**
     * Reset on each pushAMBEtoRadio call so that the first timer tick sends the header once,
     * before any voice frame.
     */
    boolean sendStart = false;
    MMDVM mmdvm;
    Bluetooth bt;
    byte[] rawAMBE;
    /**
     * Position in the 21-frame cycle; 0 means the next frame carries the sync bytes. It is reset
     * per message but not per character, so the cycle runs on across clips.
     */
    private int counter;
    /**
     * Read by the delayed runnable when it fires rather than captured when it is posted. If
     * playString runs twice within the delay, both runnables speak the newest text, and the later
     * one returns early if the queue still holds frames.
     */
    private String lastText = "";
    Timer timer;


    public playAMBEfiles(Context c, MMDVM m, Bluetooth b) {
        this.context = c;
        this.mmdvm = m;
        this.bt = b;

        // Loading runs on its own thread, so the constructor returns before rawAMBE holds the
        // whole resource.
        ambeTalk();

    }


    /**
     * Read raw AMBE file And convert it to byte[]
     *
     *
     */
    private void ambeTalk() {

        final InputStream pis = context.getResources().openRawResource(R.raw.en_us);

        try {
            Log.d("AMBEspeak", Integer.toString(pis.available()));
            // rawAMBE is first the read buffer, then the whole resource that play() indexes.
            rawAMBE = new byte[pis.available()];

            // Reads in chunks as large as the first available() estimate and appends them to a
            // growing buffer until read returns -1. The result is therefore the full stream even
            // if available() reported less than its length.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

                    int len = 0;

                    try {
                        while ((len = pis.read(rawAMBE)) != -1) {
                            byteBuffer.write(rawAMBE, 0, len);
                        }
                        // From here on, the offsets used in play refer to the whole resource
                        // rather than the read buffer.
                        rawAMBE = byteBuffer.toByteArray();

                        byteBuffer.close();


                        pis.close();

                    } catch (IOException j) {
                        Log.d("error", "Exception error");
                    }

                }
            });
            thread.start();

        } catch (IOException e) {
            // Only available() can throw here; the reads run on the loader thread and are handled
            // there.
            e.printStackTrace();
        }
    }

    /**
     * PlayString is a Function that is called with
     * chars that need to be "spoken".
     *
     * @param text text to speak; its first char selects the status text
     */
    public void playString(final String text) {
        Log.d("playAMBEString", "PlayString: [" + text + "]");

        // A non-empty queue means a message is already queued or being sent, so the new text is
        // dropped rather than merged.
        if (queue.size() > 0) {
            Log.d("playAMBEString", "Queue size : [" + queue.size() + "]");
            Log.d("playAMBEString", "Queue first return!");
            return;
        }

        // text must be non-empty. Its first char chooses the slow-data status text and also stays
        // in the spoken text, where lookupAMBE gives '!', '#' and '@' clips of their own. For
        // example, "!XLX007 B" sets "Linked to XLX007 B" and speaks the '!' clip, then X, L, X, 0,
        // 0, 7, B.
        switch (text.charAt(0)) {

            case '@':
                String statusNotLinked = "Not linked";
                slowData.make_free_text(statusNotLinked);
                break;

            case '!':
                String statusLinked = "Linked to " + text.substring(1);
                slowData.make_free_text(statusLinked);
                break;

            case '#':
                String statusLinking = "Linking to " + text.substring(1);
                slowData.make_free_text(statusLinking);
                break;

            // Any other first char leaves the slow-data text as it was.
            default:
                break;
        }


        // just in case there may be something in queue
        bluetoothQueueOut.clearQueue();

        emptyQueue();

        lastText = text;

        // Wait 3 seconds before TXing message.
        // Hold at eye on status RXTXStatus because we don't
        // want to obstruct an ongoing QSO.

        final Handler handler = new Handler();
        // new Handler() binds to the calling thread's Looper, so playString must be called on a
        // thread that has one; the runnable runs on that same thread 3000 ms later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {


                // Checked again because another call may have filled the queue during the delay.
                if (queue.size() > 0) {
                    Log.d("playAMBEString", " INdelay queue > 0 "); // TX already in progress
                    return;
                }

                Log.d("playAMBEString", status.getRXTXStatus().toString());
                // Incoming traffic cancels the message before anything is queued, so there is
                // nothing to clear.
                if (status.getRXTXStatus() == QSOStatus.QSOSTATUS.RX) {
                    Log.d("playAMBEString", " InDelay Status return ");
                    return;

                }

                counter = 0;
                // Characters with no case in lookupAMBE, such as lowercase letters or spaces, add
                // no frames. If none match, the queue stays empty and pushAMBEtoRadio sends only
                // the header and the end marker.
                for (int i = 0; i <= lastText.length() - 1; i++) {
                    lookupAMBE(lastText.charAt(i));
                }

                Log.d("playAMBEString", "Now going to play : " + lastText);

                pushAMBEtoRadio();
            }
        }, 3000);

    }

    /**
     * Look up the char in AMBE file and prepare it in queue
     *
     * @param thisChar char
     */
    private void lookupAMBE(final char thisChar) {

        Log.d("playAMBEchar", String.valueOf(thisChar));

        // Each case passes the clip's start, counted in 9-byte frames, and a length from which
        // play sends 2*length+1 frames. For example, '0' queues 41 frames and 'T' queues 37.
        switch (thisChar) {

            case '0':
                play(89, 20);
                break;

            case '1':
                play(146, 20);
                break;

            case '2':
                play(202, 20);
                break;
            case '3':
                play(246, 20);
                break;
            case '4':
                play(294, 20);
                break;

            case '5':
                play(345, 20);
                break;

            case '6':
                play(409, 20);
                break;
            case '7':
                play(466, 20);
                break;
            case '8':
                play(521, 20);
                break;
            case '9':
                play(568, 20);
                break;

            case '!':
                play(2637, 14);
                break;

            case '#':
                play(2779, 14);
                break;

            case '@':
                play(2710, 25);
                break;

            case '$':
                play(2872, 30);
                break;


            case 'A':
                play(833, 15);
                break;

            case 'B':
                play(870, 17);
                break;

            case 'C':
                play(938, 17);
                break;

            case 'D':
                play(1009, 17);
                break;

            case 'E':
                play(1076, 17);
                break;

            case 'F':
                play(1148, 17);
                break;

            case 'G':
                play(1221, 17);
                break;

            case 'H':
                play(1290, 17);
                break;

            case 'I':
                play(1363, 17);
                break;

            case 'J':
                play(1432, 17);
                break;

            case 'K':
                play(1510, 17);
                break;

            case 'L':
                play(1578, 17);
                break;

            case 'M':
                play(1644, 17);
                break;

            case 'N':
                play(1715, 17);
                break;

            case 'O':
                play(1785, 17);
                break;

            case 'P':
                play(1858, 17);
                break;

            case 'Q':
                play(1927, 17);
                break;

            case 'R':
                play(1993, 17);
                break;

            case 'S':
                play(2063, 17);
                break;

            case 'T':
                play(2139, 18);
                break;

            case 'U':
                play(2208, 17);
                break;

            case 'V':
                play(2273, 17);
                break;

            case 'W':
                play(2344, 17);
                break;

            case 'X':
                play(2420, 17);
                break;

            case 'Y':
                play(2489, 17);
                break;

            case 'Z':
                play(2561, 17);
                break;

        }

    }

    /**
     * Play function Play adds data into Queue that later
     * will be sent to radio.
     *
     * @param pos int
     * @param length int
     */
    private void play(int pos, int length) {
        // Frames are 9 bytes each, so pos becomes a byte offset; for '0', pos 89 gives 801.
        int startpos = pos * 9;

        Log.d("playAMBE", "Startpos : " + Integer.toString(pos) + ": length : " + Integer.toString(length));

        // The bound is inclusive: length 20 gives frames 0 to 40, 41 in all.
        for (int frame = 0; frame <= length * 2; frame++) {
            byte[] send = new byte[12];

            // Every read is shifted 4 bytes past the frame start. For pos 89, frame 0 copies bytes
            // 805 to 813 and frame 40 copies bytes 1165 to 1173, so rawAMBE must reach past the
            // last clip or this throws ArrayIndexOutOfBoundsException.
            send[0] = rawAMBE[4 + frame * 9 + startpos];
            send[1] = rawAMBE[1 + 4 + frame * 9 + startpos];
            send[2] = rawAMBE[2 + 4 + frame * 9 + startpos];
            send[3] = rawAMBE[3 + 4 + frame * 9 + startpos];
            send[4] = rawAMBE[4 + 4 + frame * 9 + startpos];
            send[5] = rawAMBE[5 + 4 + frame * 9 + startpos];
            send[6] = rawAMBE[6 + 4 + frame * 9 + startpos];
            send[7] = rawAMBE[7 + 4 + frame * 9 + startpos];
            send[8] = rawAMBE[8 + 4 + frame * 9 + startpos];

            if (counter == 0 ) {
                // sync pattern, sent every 21 frames
                 send[9] = 0x55;
                 send[10] = 0x2d;
                 send[11] = 0x16;
            } else {
                // As a result, one frame in every 21 carries sync and the other 20 carry 3
                // slow-data bytes.
                System.arraycopy(slowData.makeSlowDataFromtext(), 0, send, 9, 3);
            }

            // offer does not block: when the queue already holds 5000 frames it returns false and
            // this frame is lost.
            queue.offer(send);
            // Wraps over 0..20 and keeps running across play calls. After the 41 frames of '0' it
            // is 41 % 21 = 20, so the next clip starts one frame before a sync frame.
            counter = (counter + 1) % 21;
            Log.d("playAMBEString","AMBE counter : "+Integer.toString(counter));
        }
    }

    /**
     * sendHeader is a function that sends
     * the DSTAR header to the radio.
     *
     */
    private void sendHeader() {

        // Callsign padded to 7 chars plus the module char. The copy loops below read 8 chars, so
        // each of these strings must be at least that long.
        String mycall = utils.rightPad(information.myDSTARCall.trim(), 7) + information.myDSTARCallModule;
        String mycallG = utils.rightPad(information.myDSTARCall.trim(), 7) + "G";
        String mycallPadded = utils.rightPad(information.myDSTARCall.trim(), 8);
        String suffix = utils.rightPad("BLDV", 4);

        // Bytes 6..41 and the CRC in 42..43 are overwritten below.
        byte[] header_bytes = {
                (byte) 0xe0,
                (byte) 0x2c,
                0x10,
                0x40,
                0x00,
                0x00,
                0x50,
                0x41,
                0x37,
                0x4c,
                0x49,
                0x4d,
                0x20,
                0x47,
                0x50,
                0x41,
                0x37,
                0x4c,
                0x49,
                0x4d,
                0x20,
                0x44,
                0x43,
                0x51,
                0x43,
                0x51,
                0x43,
                0x51,
                0x20,
                0x20,
                0x50,
                0x41,
                0x37,
                0x4c,
                0x49,
                0x4d,
                0x20,
                0x20,
                0x37,
                0x30,
                0x35,
                0x20,
                0x01,
                (byte) 0xcd
        };

        // Each field goes into a fixed slot, one char per byte: 6..13, 14..21, 22..29, 30..37 and
        // 38..41. The (byte) cast keeps only the low 8 bits of each char.
        for (int i = 0; i < 8; i++) {
            header_bytes[6 + i] = (byte) mycall.charAt(i);
        }

        for (int i = 0; i < 8; i++) {
            header_bytes[14 + i] = (byte) mycallG.charAt(i);
        }

        for (int i = 0; i < 8; i++) {
            header_bytes[22 + i] = (byte) "CQCQCQ  ".charAt(i);
        }

        for (int i = 0; i < 8; i++) {
            header_bytes[30 + i] = (byte) mycallPadded.charAt(i);
        }
        for (int i = 0; i < 4; i++) {
            header_bytes[38 + i] = (byte) suffix.charAt(i);  // "BLDV" last 4 bytes
        }

        // Calculate CRC and put in last bytes
        int crc = utils.crc16DSTAR(header_bytes, 3, 42);

        Log.d("CRC", "CRCCC : " + Integer.toHexString(crc) + " : " + crc);
        // The CRC is taken after every field is written and is stored low byte first: 0x1234 puts
        // 0x34 in byte 42 and 0x12 in byte 43.
        header_bytes[42] = (byte) (crc & 0xff);
        header_bytes[43] = (byte) ((crc >> 8) & 0xff);

        utils.printWiresharkStyle(header_bytes);
        // Written directly, ahead of the first voice frame that the same timer tick sends.
        productSelector.writeData(header_bytes);
    }


    /**
     * This is where the audio that is stored will be sent to your radio.
     * A timer sends the header first and then one queued frame every 20 ms.
     */
    private void pushAMBEtoRadio() {

        //send header first

        sendStart = false;
        final TimerTask doAsynchronousTask;
        // The task cancels itself through this field, so it is assigned before scheduling.
        timer = new Timer();
        doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {

                // Checked on every 20 ms tick, so incoming traffic stops the message within one
                // tick. The queue is cleared so that playString accepts text again, and no end
                // marker is sent on this path.
                if (status.getRXTXStatus() == QSOStatus.QSOSTATUS.RX) {
                    Log.d("playAMBEString", "Cancel Queue due active QSO ");
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (queue != null) {
                        queue.clear();
                    }
                    timer = null;
                    return; // got new traffic, this TX must abort
                }

                // On the first tick the header goes out, and the same tick then sends the first
                // voice frame.
                if (!sendStart) {
                    sendHeader();
                    sendStart = true;
                    Log.d("playAMBEString", "Sending D-STAR Header ");

                }

                if (!queue.isEmpty()) {

                    try {
                        byte[] frame = queue.take();

                        // Each 12-byte frame is wrapped by mmdvm before writing.
                        productSelector.writeData(mmdvm.makeDSTARVoiceMMDVM(frame));

                        Log.d("playAMBEString", Integer.toString(queue.size()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else { // Check if queue is done sending

                    // An empty queue ends the message: the timer stops and the end marker follows
                    // the last frame. playString accepts new text from here on.
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = null;
                    productSelector.writeData(mmdvm.setDSTAREndQSO());
                    Log.d("playAMBEString", "timer canceled");
                }
            }
        };

        // Runs once at once and then every 20 ms at a fixed rate. The 41 frames of '0' take about
        // 820 ms, plus one more tick that sends the end marker.
        timer.scheduleAtFixedRate(doAsynchronousTask, 0, 20);

    }

    /**
     * Clears the queue shared by every instance. A running timer then finds it empty on its next
     * tick, stops and sends the end marker.
     */
    public static void emptyQueue() {
        Log.d("playAMBEString", "Queue clear");
        queue.clear();
    }
}
