/*
 * Pairs a bonded device's MAC address with its display name.
 */
package com.norlara.bluedvconnect;

class btDevice {
    String macAddress;
    String deviceName;
}
