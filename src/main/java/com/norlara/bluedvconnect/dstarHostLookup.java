/*
 * Resolves a reflector name to an address and a protocol by scanning the host maps that the four
 * download tasks leave in information. searchHost wraps both values in a connect_reflector, so the
 * caller learns where to connect and which D-STAR protocol the name belongs to.
 */
package com.norlara.bluedvconnect;

import android.util.Log;

import java.util.HashMap;

public class dstarHostLookup {

    /**
     * Searches in the order XLX, REF, XRF, DCS, and the first exact, case-sensitive match wins.
     * Returns null while all four lists are empty.
     */
    public static connect_reflector searchHost(String name) {
        if (information.xlxhosts.size() == 0 && information.refhosts.size() == 0
                && information.xrfhosts.size() == 0 && information.dcshosts.size() == 0)
            return null; // nothing in list yet

        // The download tasks leave one map in each list, so these loops scan one map per type. A
        // name present under several types resolves to the first type searched.
        for (HashMap<String, String> map : information.xlxhosts) {
            for (String key : map.keySet()) {
                // name must not be null once any map has entries, because name.equals would then
                // throw a NullPointerException.
                if (name.equals(key)) {
                    Log.d("xlx", " Found XLX------------- " + map.get(key));
                    return new connect_reflector(map.get(key), information.DSTAR.XLX);
                }
            }
        }

        for (HashMap<String, String> map : information.refhosts) {
            for (String key : map.keySet()) {
                if (name.equals(key)) {
                    Log.d("ref", " Found REF------------- " + map.get(key));
                    return new connect_reflector(map.get(key), information.DSTAR.REF);
                }
            }
        }


        for (HashMap<String, String> map : information.xrfhosts) {
            for (String key : map.keySet()) {
                if (name.equals(key)) {
                    Log.d("xrf", " Found XRF------------- " + map.get(key));
                    return new connect_reflector(map.get(key), information.DSTAR.XRF);
                }
            }
        }

        for (HashMap<String, String> map : information.dcshosts) {
            for (String key : map.keySet()) {
                if (name.equals(key)) {
                    Log.d("dcs", " Found DCS------------- " + map.get(key));
                    return new connect_reflector(map.get(key), information.DSTAR.DCS);
                }
            }
        }


        // With at least one list loaded, an unknown name gives an object whose hostname and
        // protocol are both null, unlike the plain null returned above. Callers must check for
        // both.
        return new connect_reflector(null, null);
    }

    public static class connect_reflector {
        private information.DSTAR protocol;
        private String reflector;

        public connect_reflector(String reflector, information.DSTAR protocol) {
            this.reflector = reflector;
            this.protocol = protocol;
        }

        // Getter methods
        public String getHostnameValue() {
            return reflector;
        }

        public information.DSTAR getProtocolValue() {
            return protocol;
        }
    }
}
