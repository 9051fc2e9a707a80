package com.norlara.bluedvconnect;

import android.util.Log;

/**
 * Helpers for D-STAR fields: padding, the header CRC and hex dumps for the log.
 */
public class utils {

    /**
     * Pads with spaces on the right up to length; a longer text is returned as it is.
     */
    public static String rightPad(String text, int length) {
        StringBuilder padded = new StringBuilder(text);
        while (padded.length() < length) {
            padded.append(' ');
        }
        return padded.toString();
    }

    /**
     * D-STAR header CRC (CRC-CCITT, reflected, start 0xFFFF, inverted) over bytes from..to-1.
     * Callers store the low byte first.
     */
    public static int crc16DSTAR(byte[] data, int from, int to) {
        int crc = 0xFFFF;
        for (int i = from; i < to; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
            }
        }
        return ~crc & 0xFFFF;
    }

    /**
     * D-STAR header CRC over the first len bytes.
     */
    public static int crc16DSTAR(byte[] data, int len) {
        return crc16DSTAR(data, 0, len);
    }

    /**
     * Logs the bytes as a hex dump: offset, 16 bytes a line, then their printable characters.
     */
    public static void printWiresharkStyle(byte[] data) {
        StringBuilder dump = new StringBuilder();
        for (int line = 0; line < data.length; line += 16) {
            StringBuilder text = new StringBuilder();
            dump.append(String.format("%04x  ", line));
            for (int i = line; i < line + 16; i++) {
                if (i < data.length) {
                    dump.append(String.format("%02x ", data[i]));
                    text.append(data[i] >= 0x20 && data[i] < 0x7F ? (char) data[i] : '.');
                } else {
                    dump.append("   ");
                }
            }
            dump.append(' ').append(text).append('\n');
        }
        Log.d("wireshark", dump.toString());
    }

    /**
     * The call suffix as the radio sends it, with every character that is not printable ASCII
     * turned into a space and letters in upper case.
     */
    public static String cleanAndConvertStringForSuffix(String suffix) {
        StringBuilder clean = new StringBuilder();
        for (char c : suffix.toCharArray()) {
            clean.append(c >= 0x20 && c < 0x7F ? Character.toUpperCase(c) : ' ');
        }
        return clean.toString();
    }
}
