/*
 * Turns a chosen reflector into in-app broadcasts on the D-STAR connect/disconnect action. link
 * stores the Context that connect and disconnect both use for the package name and the send, so it
 * must be called first. connect looks up the reflector by its name part and sends section 1 with
 * hostname and protocol. disconnect sends section 2 with the current protocol, but only while the
 * DCS connection is connected or logging in.
 */
package com.norlara.bluedvconnect;

import android.content.Context;
import android.content.Intent;
import android.util.Log;


public class DSTARSelector {

    Context ctx;

    public DSTARSelector() {
    }

    public void link(Context context) {
        this.ctx = context;
    }

    /**
     * reflector must hold at least 7 characters, because the name is cut before the try and a
     * shorter string throws out of this method. For "XLX307 C" the lookup key is "XLX307", while
     * the full string, module letter included, goes into the intent.
     */
    public void connect(String reflector)  {
        Log.d("sell", "connect DSTARSelector [" + reflector + "][" + reflector.substring(0, 7).trim() + "]");

        String hostname;
        dstarHostLookup.connect_reflector reflectorinfo = null;

        // Look up the reflector by the first 7 characters of its name (without module)
        reflectorinfo = dstarHostLookup.searchHost(reflector.substring(0, 7).trim());
        // Any exception raised inside this block is swallowed without a log line.
        try {
            // Before any list is loaded the lookup gives null; then, as for an unknown name,
            // nothing is sent and "Not found" is logged.
            if (reflectorinfo != null && reflectorinfo.getHostnameValue() != null) {
                hostname = reflectorinfo.getHostnameValue();

                // Request a connect to the found reflector
                Intent intent=new Intent("com.norlara.bluedvconnect.ACTION_PUSH_DSTAR_CONNECT_DISCONNECT");
                intent.setPackage(ctx.getPackageName());
                intent.putExtra ("reflector",reflector);
                intent.putExtra ("hostname",hostname);
                intent.putExtra ("section",1);
                intent.putExtra ("protocol",reflectorinfo.getProtocolValue().toString());
                ctx.sendBroadcast(intent);
            } else {
                Log.d("sell", "Not found " );
            }
        } catch (Exception e) {
        }
    }

    public void disconnect() {

        // In any other status the call sends nothing.
        if (DCSConnection.m_status == DCSConnection.STATUS.CONNECTED || DCSConnection.m_status == DCSConnection.STATUS.W_LOGIN || DCSConnection.m_status == DCSConnection.STATUS.W_AUTHORISATION) {

            Intent intent=new Intent("com.norlara.bluedvconnect.ACTION_PUSH_DSTAR_CONNECT_DISCONNECT");
            intent.setPackage(ctx.getPackageName());
            intent.putExtra ("section",2);
            // A mode matching none of these four cases adds no protocol extra.
            switch (information.m_dstar) {
                case DCS -> intent.putExtra("protocol", "DCS");
                case XRF -> intent.putExtra("protocol", "XRF");
                case REF -> intent.putExtra("protocol", "REF");
                case XLX -> intent.putExtra("protocol", "XLX");
            }
            ctx.sendBroadcast(intent);
        }
    }
}
