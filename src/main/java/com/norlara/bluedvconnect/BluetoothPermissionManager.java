/*
 * Decides which Bluetooth permission the running Android version needs, checks it on an activity,
 * asks for it with request code 1, and reads the answer to that one request.
 */
package com.norlara.bluedvconnect;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The Bluetooth permission that the link to the radio needs: BLUETOOTH_CONNECT from Android 12
 * on, BLUETOOTH before. Requests use request code 1.
 */
public class BluetoothPermissionManager {
    public static final int REQUEST_CODE = 1;

    private final Activity activity;

    public BluetoothPermissionManager(Activity activity) {
        this.activity = activity;
    }

    private static String[] permissions() {
        // From API 31 (S), Bluetooth connections need the runtime permission BLUETOOTH_CONNECT;
        // older versions use the install-time BLUETOOTH permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.BLUETOOTH};
    }

    /**
     * True only when every listed permission is granted; the list always holds a single entry.
     */
    public boolean checkBluetoothPermissions() {
        for (String permission : permissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestBluetoothPermissions() {
        ActivityCompat.requestPermissions(activity, permissions(), REQUEST_CODE);
    }

    /**
     * @return true when the answer to request code 1 grants every permission asked for
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An answer to any other request code also returns false, so a false result alone does not
        // show whether this request was denied.
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Log.d("permission", "Denied : " + permissions[i]);
                return false;
            }
        }
        // An empty answer, which Android gives when the request is interrupted, counts as not
        // granted.
        return permissions.length > 0;
    }
}
