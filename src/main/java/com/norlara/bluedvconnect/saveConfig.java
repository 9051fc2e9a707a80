/*
 * Keeps user settings in the app's default SharedPreferences, one fixed key per setting. Each
 * setter writes through the shared editor and commits at once, and each getter returns a built-in
 * default when its key was never written. Favorites are held as one JSON string via Gson.
 * fillVariable copies the callsign, device, frequency, both flags and the module char into static
 * fields of information, where the rest of the app reads them.
 */
package com.norlara.bluedvconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class saveConfig {


    /**
     * One editor serves all setters; because each setter commits right away, values are written
     * synchronously, one key per call.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    private Context context;

    public saveConfig(Context c) {
        this.context = c;
        preferences = PreferenceManager.getDefaultSharedPreferences(c);
        editor = preferences.edit();
    }

    public void setCall(String call) {
        // Upper-cases, pads, cuts to 8 chars and trims. For example, "ab1cdefgh" is stored as
        // "AB1CDEFG", while a shorter call loses the trailing padding again through trim.
        editor.putString("call", utils.rightPad(call.toUpperCase(), 8).substring(0, 8).trim()).commit();
    }

    public String getCall() {
        return preferences.getString("call", "N0CALL");
    }

    public void setLastXLXReflector(String reflector) {
        editor.putString("LastXLXReflector", reflector).commit();
    }

    public String getLastXLXReflector() {
        return preferences.getString("LastXLXReflector", "XLX000");
    }
    public void setDevice(String device) {
        editor.putString("device", device).commit();
    }

    public String getDevice() {
        return preferences.getString("device", "00:00:00:00:00:00");
    }


    public void setReflectorModule(String module) {
        editor.putString("reflectorModule", module).commit();
    }

    // XLX000 D or B
    public String getReflectorModule()
    {
        // fillVariable uses only the first char, so an empty stored module would make charAt(0)
        // throw there.
        return preferences.getString("reflectorModule", "D");
    }

    public void setLastXLXReflectorModule(int number) {
        editor.putInt("LastXLXReflectorModule", number).commit();
    }

    public int getLastXLXReflectorModule() {
        // -1 marks that no module number was ever stored.
        return preferences.getInt("LastXLXReflectorModule", -1);
    }



    public void setLastREFReflector(String reflector) {
        editor.putString("LastREFReflector", reflector).commit();
    }

    public String getLastREFReflector() {
        return preferences.getString("LastREFReflector", "REF001");
    }


    public void setLastXRFReflector(String reflector) {
        editor.putString("LastXRFReflector", reflector).commit();
    }

    public String getLastXRFReflector() {
        return preferences.getString("LastXRFReflector", "XRF001");
    }

    public void setLastDCSReflector(String reflector) {
        editor.putString("LastDCSReflector", reflector).commit();
    }

    public String getLastDCSReflector() {
        return preferences.getString("LastDCSReflector", "DCS001");
    }


    public void setLastFAVReflector(String reflector) {
        editor.putString("LastFAVReflector", reflector).commit();
    }

    public String getLastFAVReflector() {
        // Falls back to the same default as the DCS reflector.
        return preferences.getString("LastFAVReflector", "DCS001");
    }

    public void setFavorites(ArrayList<String> fav) {
        Gson gson = new Gson();
        // The list is stored as a single JSON array string.
        String result = gson.toJson(fav);
        editor.putString("favorites", result).commit();
    }

    public ArrayList<String> getFavorites() {
        ArrayList<String> fav = new ArrayList<>();

        // Only a missing or empty string yields the two built-in entries. A saved empty list is
        // stored as "[]" and comes back empty, not as the defaults.
        String list = preferences.getString("favorites", "");
        if (!list.isEmpty()) {
            Gson gson = new Gson();
            // The TypeToken subclass gives Gson the generic element type, so it returns an
            // ArrayList of String.
            return gson.fromJson(list, new TypeToken<ArrayList<String>>() {}.getType());
        } else {
            fav.add("XLX007 B");
            fav.add("XLX076 B");
            return fav;
        }
    }

    public void setFrequency(int frequency) {
        editor.putInt("frequency", frequency).commit();
    }

    public int getFrequency() {
        return preferences.getInt("frequency", 430000000);
    }



    public void setinvertRXTX(boolean use) {
        editor.putBoolean("invertrxtx", use).commit();
    }


    public boolean getinvertRXTX() {
        return preferences.getBoolean("invertrxtx", false);
    }


    public void setAPRS(boolean use) {
        editor.putBoolean("aprs", use).commit();
    }


    public boolean getAPRS() {
        return preferences.getBoolean("aprs", false);
    }



    public void setExtDevice(String dev) {
        editor.putString("extdevice", dev).commit();
    }

    public String getExtDevice() {
        return preferences.getString("extdevice", "BLUETOOTH");
    }

    /**
     * Must run before any code reads these information fields. The external device is only logged
     * here, and the last reflector values are not copied.
     */
    public void fillVariable() {

        information.myDSTARCall = getCall();
        information.btdevice = getDevice();
        information.frequency = getFrequency();
        information.invertRXTX = getinvertRXTX();
        information.aprs = getAPRS();


        Log.d("hja","extdev : "+getExtDevice());

        Log.d("hja","Module : "+getReflectorModule().charAt(0));

        // With nothing stored this is 'D'.
        information.myDSTARCallModule = getReflectorModule().charAt(0); // 	Module char

    }

}
