package com.norlara.bluedvconnect;

public class productSelector {


    static Bluetooth bt;



    public static void link(Bluetooth b) {
        bt = b;
    }


    /**
     * Sends data to the linked Bluetooth device.
     *
     * @param bytes byte[]
     */
    public static void writeData(byte[] bytes) {
        // link() must be called first, since bt is null until then.
        bt.sendByte(bytes);
    }
}
