package com.norlara.bluedvconnect;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * D-STAR slow data: 3 bytes at the end of every voice frame, scrambled, two frames making a
 * 6-byte block whose first byte gives its kind. Frame 0 of every 21 carries the sync pattern.
 * <p>
 * Sending (static, for the spoken announcements): the 20-character text message as blocks
 * 0x40..0x43, then filler. Receiving (an instance for each stream source): the text message into
 * status and ACTION_UPDATE_SLOW, GPS data lines into ACTION_UPDATE_RAWGPS and the position.
 */
public class slowData {

    private static final byte[] SCRAMBLER = {0x70, 0x4F, (byte) 0x93};
    private static final byte[] SYNC = {0x55, 0x2D, 0x16};
    private static final int TEXT = 0x40;
    private static final int GPS = 0x30;
    private static final byte FILLER = 0x66;
    /**
     * Degrees and minutes of latitude, then of longitude, as in APRS ("5216.96N/00410.56E") and
     * NMEA ("5216.9600,N,00410.5600,E").
     */
    private static final Pattern POSITION =
            Pattern.compile("(\\d{2})(\\d{2}\\.\\d+),?([NS]).(\\d{3})(\\d{2}\\.\\d+),?([EW])");

    private static String freeText = utils.rightPad("", 20);
    private static int sendPosition = 0;

    private final Context context;
    private boolean synced = false;
    private boolean secondHalf = false;
    private final byte[] block = new byte[6];
    private final char[] text = new char[20];
    private int textParts = 0;
    private final StringBuilder gpsLine = new StringBuilder();

    public slowData(Context context) {
        this.context = context;
    }

    /**
     * Sets the text message that makeSlowDataFromtext sends from its next block 0 on.
     */
    public static synchronized void make_free_text(String text) {
        freeText = utils.rightPad(text, 20).substring(0, 20);
        sendPosition = 0;
    }

    /**
     * The scrambled slow data of the next voice frame after a sync frame: 20 frames carry the
     * four text blocks, then filler, and the count starts again.
     */
    public static synchronized byte[] makeSlowDataFromtext() {
        int blockNumber = sendPosition / 2;
        byte[] full = new byte[6];
        if (blockNumber < 4) {
            full[0] = (byte) (TEXT | blockNumber);
            for (int i = 0; i < 5; i++) {
                full[i + 1] = (byte) freeText.charAt(blockNumber * 5 + i);
            }
        } else {
            Arrays.fill(full, FILLER);
        }
        byte[] out = new byte[3];
        for (int i = 0; i < 3; i++) {
            out[i] = (byte) (full[(sendPosition % 2) * 3 + i] ^ SCRAMBLER[i]);
        }
        sendPosition = (sendPosition + 1) % 20;
        return out;
    }

    /**
     * Takes the slow data of one voice frame. Halves are paired from the last sync frame on.
     */
    public void slowDavid(byte[] data) {
        if (data[0] == SYNC[0] && data[1] == SYNC[1] && data[2] == SYNC[2]) {
            synced = true;
            secondHalf = false;
            return;
        }
        if (!synced) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            block[(secondHalf ? 3 : 0) + i] = (byte) (data[i] ^ SCRAMBLER[i]);
        }
        secondHalf = !secondHalf;
        if (!secondHalf) {
            readBlock();
        }
    }

    private void readBlock() {
        int kind = block[0] & 0xF0;
        int low = block[0] & 0x0F;
        if (kind == TEXT && low < 4) {
            for (int i = 0; i < 5; i++) {
                text[low * 5 + i] = (char) (block[i + 1] & 0xFF);
            }
            textParts |= 1 << low;
            if (textParts == 0x0F) {
                textParts = 0;
                String message = new String(text);
                Log.d("slow", "Message : " + message);
                status.setMessage(message);
                Intent intent = new Intent(MainActivity.ACTION_UPDATE_SLOW);
                intent.putExtra(MainActivity.EXTRA_SLOW_MESSAGE, message);
                send(intent);
            }
        } else if (kind == GPS) {
            for (int i = 1; i <= Math.min(low, 5); i++) {
                char c = (char) (block[i] & 0xFF);
                if (c == '\r' || c == '\n') {
                    readGpsLine(gpsLine.toString());
                    gpsLine.setLength(0);
                } else if (gpsLine.length() < 256) {
                    gpsLine.append(c);
                }
            }
        }
    }

    /**
     * A D-PRS line ("$$CRCxxxx," and an APRS packet) goes out as ACTION_UPDATE_RAWGPS without its
     * CRC field; the position of any line goes to status and ACTION_UPDATE_SLOW.
     */
    private void readGpsLine(String line) {
        Log.d("slow", "GPS : " + line);
        if (line.startsWith("$$CRC") && line.indexOf(',') > 0) {
            Intent intent = new Intent(MainActivity.ACTION_UPDATE_RAWGPS);
            intent.putExtra(MainActivity.EXTRA_GPS_MESSAGE, line.substring(line.indexOf(',') + 1));
            send(intent);
        }
        Matcher position = POSITION.matcher(line);
        if (position.find()) {
            String lat = degrees(position.group(1), position.group(2), position.group(3).equals("S"));
            String lon = degrees(position.group(4), position.group(5), position.group(6).equals("W"));
            status.setGPSlat(lat);
            status.setGPSlon(lon);
            Intent intent = new Intent(MainActivity.ACTION_UPDATE_SLOW);
            intent.putExtra(MainActivity.EXTRA_SLOW_LAT, lat);
            intent.putExtra(MainActivity.EXTRA_SLOW_LON, lon);
            send(intent);
        }
    }

    private static String degrees(String degrees, String minutes, boolean negative) {
        double value = Integer.parseInt(degrees) + Double.parseDouble(minutes) / 60;
        return String.format(Locale.US, "%.4f", negative ? -value : value);
    }

    private void send(Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
