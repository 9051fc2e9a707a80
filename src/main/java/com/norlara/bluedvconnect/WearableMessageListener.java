/*
 * Turns a wearable message on the path "/message_hello" into a broadcast with the
 * ACTION_UPDATE_WATCH action; messages on other paths are only logged, and the payload is decoded
 * with the platform charset just for the log.
 */
package com.norlara.bluedvconnect;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class WearableMessageListener extends WearableListenerService {

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.d("wear","WEAR received : " + messageEvent.getPath());
        if (messageEvent.getPath().equals("/message_hello")) {
            String data = new String(messageEvent.getData());
            Log.d("wear","WakeUP!!! " +  data);
            updateWatch();
        }
    }
    private void updateWatch() {
        Intent intent = new Intent("com.norlara.bluedvconnect.ACTION_UPDATE_WATCH");
        sendBroadcast(intent);
    }

}
