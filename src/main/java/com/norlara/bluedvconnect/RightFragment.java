/*
 * Edits the radio and connection settings kept in saveConfig. onCreateView fills the call sign,
 * frequency, invert and APRS boxes and the module spinner from the stored values, then lists
 * bonded Bluetooth devices into the device spinner; the save button writes every field back and
 * then calls fillVariable. The device is stored as a MAC address, and deviceListFull maps it to
 * and from a spinner position. onResume reselects the stored device each time the fragment
 * returns, so it relies on deviceSpinner having been assigned in onCreateView.
 */
package com.norlara.bluedvconnect;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Set;

public class RightFragment extends Fragment {
    private EditText call,frequency;
    private CheckBox invertRXTX,aprs;
    private static final int REQUEST_BLUETOOTH_CONNECT_PERMISSION = 1;

    private Button saveButton;

    private Spinner deviceSpinner,reflectorModuleSpinner;
    /**
     * Display names shown in the device spinner; index i matches deviceListFull index i because
     * both are filled in the same loop, so a spinner position can be used directly to fetch a MAC
     * address.
     */
    ArrayList<String> deviceList = new ArrayList<>();

    ArrayList<btDevice> deviceListFull = new ArrayList<>();
    int selectedPosition = -1; // Default to -1 meaning no selection

    /**
     * The APRS box is not touched.
     */
    private void enable_input(Boolean enabled) {
        call.setEnabled(enabled);
        frequency.setEnabled(enabled);
        invertRXTX.setEnabled(enabled);
        saveButton.setEnabled(enabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("rightFragment","onResume");
        // A fresh saveConfig is read so that a device saved since the view was built is shown; if
        // its MAC is not among the bonded devices, position 0 is selected instead.
        saveConfig config = new saveConfig(getContext());
        deviceSpinner.setSelection(getMacPosition(config.getDevice()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {// Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_right, container, false);
        super.onViewCreated(rootView, savedInstanceState);
        saveConfig config = new saveConfig(rootView.getContext());
        call = rootView.findViewById(R.id.callEditText);
        frequency = rootView.findViewById(R.id.frequencyEditText);
        invertRXTX = rootView.findViewById(R.id.invertRXTXCheckBox);
        aprs = rootView.findViewById(R.id.APRSCheckBox);
        saveButton = rootView.findViewById(R.id.saveButton);
        reflectorModuleSpinner = rootView.findViewById(R.id.moduleSpinner);
        call.setText(config.getCall());
        frequency.setText(Integer.toString(config.getFrequency()));
        invertRXTX.setChecked(config.getinvertRXTX());
        aprs.setChecked(config.getAPRS());

        // Module choices come from the dstarModules array; the stored module is then selected by
        // matching its text, and the spinner stays on its first item when no entry matches.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),R.array.dstarModules, R.layout.default_spinner_item);
        adapter.setDropDownViewResource(R.layout.default_spinner_item);
        reflectorModuleSpinner.setAdapter(adapter);
        selectSpinnerItemByValue(reflectorModuleSpinner,config.getReflectorModule());



        BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();
        // The permission request is asynchronous, so the bonded-device listing below runs whether
        // or not the permission has been granted yet.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_CONNECT_PERMISSION);
        }

        deviceSpinner = rootView.findViewById(R.id.deviceSpinner);
        // A missing adapter or any failure while listing is only logged, leaving the device
        // spinner without an adapter; with no bonded devices the spinner is likewise left without
        // entries.
        try {
            ArrayAdapter<String> arrayAdapter = null;
            Set<BluetoothDevice> bondedDevices = blueAdapter.getBondedDevices();
            deviceListFull.clear();
            deviceList.clear();
            if (!bondedDevices.isEmpty()) {
                for (BluetoothDevice bluetoothDevice : bondedDevices) {
                    btDevice device = new btDevice();
                    device.deviceName = bluetoothDevice.getName();
                    device.macAddress = bluetoothDevice.getAddress();
                    deviceListFull.add(device);
                    deviceList.add(bluetoothDevice.getName());
                }
                arrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.default_spinner_item, deviceList);
                arrayAdapter.setDropDownViewResource(R.layout.default_spinner_item);

                deviceSpinner.setAdapter(arrayAdapter);
                arrayAdapter.notifyDataSetChanged();
                Log.d("rightFragment","device" + config.getDevice() + " pos : " + getMacPosition(config.getDevice()));
                deviceSpinner.setSelection(getMacPosition(config.getDevice()));
            }
        } catch (Exception e) {
            Log.d("rightFragment","ERORR" + e.getMessage());
        }
        Log.d("temp", "Is service running  " + mainService.isServiceRunning());

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                config.setCall(call.getText().toString().toUpperCase());
                try {
                    // Only values strictly between 144000000 and 450000000 are stored, so
                    // 145500000 is saved while 144000000 or text like 145.5 shows the error toast;
                    // either way the remaining fields below are still saved and the saved toast
                    // still appears.
                    if (Integer.parseInt(frequency.getText().toString()) > 144000000 && Integer.parseInt(frequency.getText().toString()) < 450000000) {
                        config.setFrequency(Integer.parseInt(frequency.getText().toString()));

                    } else {
                        Toast.makeText(v.getContext(), "Frequency incorrect!", Toast.LENGTH_LONG).show();
                    }
                } catch (NumberFormatException exception) {
                    Toast.makeText(v.getContext(), "Frequency incorrect!", Toast.LENGTH_LONG).show();
                }
                config.setinvertRXTX(invertRXTX.isChecked());
                config.setAPRS(aprs.isChecked());
                // Position -1 means the spinner has no selection, for example when no device was
                // listed, and the stored MAC is then kept.
                if(deviceSpinner.getSelectedItemPosition() != -1) {
                    config.setDevice(deviceListFull.get(deviceSpinner.getSelectedItemPosition()).macAddress);
                }
                Toast.makeText(v.getContext(), R.string.saved, Toast.LENGTH_SHORT).show();
                config.setReflectorModule(reflectorModuleSpinner.getSelectedItem().toString());
                Log.d("hja","Module : " + reflectorModuleSpinner.getSelectedItem().toString());
                config.fillVariable();
            }
        });

        deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                Log.d("rightFragment","OnSelectedSpinner : " + position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        Log.d("leftFragment","onCreateView");
        return rootView;
    }
    /**
     * Linear search for the stored MAC; returns 0 both when it is absent and when the list is
     * empty, so a missing device falls back to the first entry without notice.
     */
    private int getMacPosition(String mac) {
        for (int i = 0; i < deviceListFull.size(); i++) {
            btDevice item = deviceListFull.get(i);
            if (item.macAddress.equals(mac)) {
                return i;
            }
        }
        return 0;
    }
    /**
     * Selects the first adapter item equal to value; the spinner's adapter must be an
     * ArrayAdapter, and with no match the current selection stays as it is.
     */
    public void selectSpinnerItemByValue(Spinner spinner, String value) {
        ArrayAdapter<CharSequence> adapter = (ArrayAdapter<CharSequence>) spinner.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItem(position).equals(value)) {
                spinner.setSelection(position);
                return;
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_BLUETOOTH_CONNECT_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                int secondResult = grantResults[1];
            }
        }
    }
}
