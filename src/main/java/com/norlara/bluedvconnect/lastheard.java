/*
 * Keeps the ten callsigns heard most recently, newest first, and notifies one registered listener
 * after each addition.
 */
package com.norlara.bluedvconnect;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class lastheard {
    // Define a public interface for the callbacks
    public interface CallDownloadListener {
        void onCallAdded(CopyOnWriteArrayList<String> lastHeardList);

    }


    private static CopyOnWriteArrayList<String> lastHeardList = new CopyOnWriteArrayList<>();
    // Define a member variable to hold the callback instance
    private static CallDownloadListener listener;

    /**
     * Only one listener is kept, so a later call replaces the earlier one.
     */
    public static void setListener(CallDownloadListener listener) {
        lastheard.listener = listener;
    }

    public static void add(String call) {
        lastHeardList.add(0,call);
        // Adding an eleventh call drops the oldest, so the size stays at 10.
        if (lastHeardList.size() > 10) {
            lastHeardList.remove(lastHeardList.size()-1);
        }

        Log.d("lastheard", "Adding : " + call + " Size  :" + lastheard.lastHeardList.size());
        if (listener != null) {
            // The listener gets the live list itself, not a copy, on the thread that called add.
            listener.onCallAdded(lastHeardList);
        }


    }

    public static CopyOnWriteArrayList<String> getList() {
        Log.d("lastheard", "getting " + lastHeardList.size());
        return lastHeardList;
    }
}
