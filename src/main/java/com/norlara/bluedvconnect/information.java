/*
 * Holds app-wide static state shared across threads and screens: the user's callsign and module,
 * radio settings, debug flags, the selected D-STAR protocol, and the host tables that the download
 * tasks fill and dstarHostLookup reads.
 */
package com.norlara.bluedvconnect;

import java.util.ArrayList;
import java.util.HashMap;

public class information {
    public static String myDSTARCall = "N0CALL";
    public static char myDSTARCallModule = 'D';

    /**
     * Each download task clears its *hosts list and adds one name-to-address map per successful
     * run. The matching *HostList keeps the names in file order.
     */
    public static ArrayList<HashMap<String, String>> xlxhosts = new ArrayList<HashMap<String, String>>();
    public static ArrayList<HashMap<String, String>> refhosts = new ArrayList<HashMap<String, String>>();

    public static ArrayList<String> refHostList = new ArrayList<String>();
    public static ArrayList<String> xlxHostList = new ArrayList<String>();

    public static ArrayList<HashMap<String, String>> dcshosts = new ArrayList<HashMap<String, String>>();
    public static ArrayList<String> dcsHostList = new ArrayList<String>();

    public static ArrayList<HashMap<String, String>> xrfhosts = new ArrayList<HashMap<String, String>>();
    public static ArrayList<String> xrfHostList = new ArrayList<String>();

    public static String callFromRadio = "        ";
    public static String callFromRadioSmall = "    ";
    public static String btdevice = "";
    public static int frequency = 433000000;
    public static boolean invertRXTX = false;
    public static boolean aprs = false;
    public static boolean fixUDPerrors = true;


    /**
     * searchHost only ever returns XLX, REF, XRF or DCS, never FAV or JPN.
     */
    public enum DSTAR {
        REF, XRF, DCS, XLX, FAV, JPN
    }

    public static DSTAR m_dstar_selected = DSTAR.XLX;
    public static DSTAR m_dstar = DSTAR.XLX;

    public static boolean enableBTDebug = false;
    public static boolean enableNetDebug = false;
    public static String debugText = "";
    public static volatile byte dstarbuffer = (byte) 0b01000110; // start with 70


}
