/*
 * Holds app-wide state in static volatile fields: each setter publishes one value that other
 * threads see right away, but nothing ties fields together, so a reader can see a new latitude
 * alongside the previous longitude. The setters store what they are given as is, with no padding,
 * trimming or null check.
 */
package com.norlara.bluedvconnect;

/**
 * App-wide state shared by the screens, the widget, the watch and the connections. Each field has
 * a default that its readers can show before anything is set.
 */
public class status {
    /**
     * Eight spaces, the width of a callsign field, so padded displays keep their layout before a
     * call is set.
     */
    private static volatile String call = "        ";
    /**
     * Four spaces, the width of the call suffix.
     */
    private static volatile String smallCall = "    ";
    private static volatile String reflectorName = "        ";
    /**
     * Stays STOPPED until a reflector connection reports a different state.
     */
    private static volatile DCSConnection.STATUS reflectorStatus = DCSConnection.STATUS.STOPPED;
    /**
     * Plain text, not the numeric Bluetooth STATE_ constants.
     */
    private static volatile String bluetoothStatus = "NONE";
    private static volatile QSOStatus.QSOSTATUS rxtxStatus = QSOStatus.QSOSTATUS.LISTENING;
    /**
     * Both coordinates stay empty until a received position is decoded; slowData then stores them
     * as signed decimal degrees with four places.
     */
    private static volatile String gpsLat = "";
    private static volatile String gpsLon = "";
    private static volatile String message = "";
    /**
     * Kept as text, starting at "0".
     */
    private static volatile String netErr = "0";

    public static String getCallStatus() {
        return call;
    }

    /**
     * The value replaces the old one as given, so callers must pad it themselves if they want the
     * fixed width.
     */
    public static void setCallStatus(String call) {
        status.call = call;
    }

    public static String getSmallCallStatus() {
        return smallCall;
    }

    public static void setSmallCallStatus(String smallCall) {
        status.smallCall = smallCall;
    }

    public static String getReflectorNameStatus() {
        return reflectorName;
    }

    public static void setReflectorNameStatus(String reflectorName) {
        status.reflectorName = reflectorName;
    }

    public static DCSConnection.STATUS getReflectorStatus() {
        return reflectorStatus;
    }

    public static void setReflectorStatus(DCSConnection.STATUS reflectorStatus) {
        status.reflectorStatus = reflectorStatus;
    }

    public static String getBluetoothStatus() {
        return bluetoothStatus;
    }

    public static void setBluetoothStatus(String bluetoothStatus) {
        status.bluetoothStatus = bluetoothStatus;
    }

    public static QSOStatus.QSOSTATUS getRXTXStatus() {
        return rxtxStatus;
    }

    public static void setRXTXStatus(QSOStatus.QSOSTATUS rxtxStatus) {
        status.rxtxStatus = rxtxStatus;
    }

    public static String getGPSlat() {
        return gpsLat;
    }

    public static void setGPSlat(String gpsLat) {
        status.gpsLat = gpsLat;
    }

    public static String getGPSlon() {
        return gpsLon;
    }

    public static void setGPSlon(String gpsLon) {
        status.gpsLon = gpsLon;
    }

    public static String getMessage() {
        return message;
    }

    public static void setMessage(String message) {
        status.message = message;
    }

    public static String getNetErr() {
        return netErr;
    }

    public static void setNetErr(String netErr) {
        status.netErr = netErr;
    }
}
